package com.evdeto.model.history;

/**
 * Common base for payment (stamp) history entries.
 */
public abstract class HistoryStampChargeItem extends HistoryChargeItem {

	private static final long serialVersionUID = 1L;

}
