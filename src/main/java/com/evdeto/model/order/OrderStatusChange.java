package com.evdeto.model.order;

import java.io.Serializable;

/**
 * One entry of an order's status log. The app reads nothing from it.
 */
public class OrderStatusChange implements Serializable {

	private static final long serialVersionUID = 1L;
}
