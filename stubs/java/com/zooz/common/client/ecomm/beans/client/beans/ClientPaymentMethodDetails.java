// Stand-in for the ZooZ payment SDK's ClientPaymentMethodDetails (the card being added).
package com.zooz.common.client.ecomm.beans.client.beans;

public class ClientPaymentMethodDetails
{
	public ClientPaymentMethodDetails(String cardHolderName, String expirationMonth,
			String expirationYear, String cvv, String cardNumber)
	{
	}

	public void setUserIdNumber(String userIdNumber)
	{
	}
}
