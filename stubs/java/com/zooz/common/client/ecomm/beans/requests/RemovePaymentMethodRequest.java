// Stand-in for the ZooZ payment SDK's RemovePaymentMethodRequest bean.
package com.zooz.common.client.ecomm.beans.requests;

public class RemovePaymentMethodRequest
{
	public RemovePaymentMethodRequest(String paymentToken, String paymentMethodToken)
	{
	}
}
