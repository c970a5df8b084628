/*
 * Reply to an order creation: the id of the created order and a list of validation results from
 * checking it.
 */
package com.evdeto.model.order;

import java.io.Serializable;
import java.util.List;

public class OrderCreationReply implements Serializable{
	
	private static final long serialVersionUID = 1L;
		private String orderId;
		/**
		 * May be null when the reply carries no validation results.
		 */
		private List<OrderValidationResult> orderValidationResults;
		
		public String getOrderId() {
			return orderId;
		}
		
		public void setOrderId(String orderId) {
			this.orderId = orderId;
		}
		
		public List<OrderValidationResult> getOrderValidationResults() {
			return orderValidationResults;
		}
		
		public void setOrderValidationResults(
				List<OrderValidationResult> orderValidationResults) {
			this.orderValidationResults = orderValidationResults;
		}
		
}
