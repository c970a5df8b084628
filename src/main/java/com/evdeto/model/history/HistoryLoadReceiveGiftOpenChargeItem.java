/*
 * Load history entry for a received gift, carrying the sender's user name on top of all inherited
 * load fields.
 */
package com.evdeto.model.history;

public class HistoryLoadReceiveGiftOpenChargeItem extends HistoryLoadOpenChargeItem {

	private String fromUserName;

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
	

}
