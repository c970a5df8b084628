package com.evdeto.model.order;

/**
 * Approval of an order that is paid in cash on pickup or delivery.
 */
public class CashPaymentOrderApprovalRequest extends OrderApprovalRequest {

	private static final long serialVersionUID = 1L;
}
