package com.evdeto.model.order;

import java.io.Serializable;

/**
 * Price breakdown of an order. The app reads nothing from it.
 */
public class DetailedPrice implements Serializable {

	private static final long serialVersionUID = 1L;
}
