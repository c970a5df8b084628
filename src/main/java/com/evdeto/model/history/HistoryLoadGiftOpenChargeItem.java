package com.evdeto.model.history;

/**
 * A load sent as a gift; adds the receiver's user name.
 */
public class HistoryLoadGiftOpenChargeItem extends HistoryLoadOpenChargeItem {

	private String toUserName;

	public String getToUserName() {
		return toUserName;
	}
}
