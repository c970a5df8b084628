// Stand-in for the ZooZ payment SDK's AddPaymentMethodResponse.
package com.zooz.common.client.ecomm.beans.responses;

public class AddPaymentMethodResponse extends ZoozResponseObject
{
	private final String paymentMethodToken;

	public AddPaymentMethodResponse(String paymentMethodToken)
	{
		this.paymentMethodToken = paymentMethodToken;
	}

	public String getPaymentMethodToken()
	{
		return paymentMethodToken;
	}
}
