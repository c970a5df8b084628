package com.evdeto.model.order;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Answer to an order approval: status 1 = approved, -1 = rejected; message explains a rejection.
 */
public class OrderApprovalResult implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	private Integer status;
	@Expose
	private String transactionId;
	@Expose
	private String message;

	public Integer getStatus() {
		return status;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getMessage() {
		return message;
	}
}
