// Stand-in for the ZooZ payment SDK's add-payment-method request.
package com.zooz.api.external.requests;

import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.common.client.ecomm.beans.Address;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;

import java.util.UUID;

public class AddPaymentMethod extends AbstractPaymentMethod
{
	/**
	 * This stub ignores every argument, unlike the ZooZ SDK's request, which posts them to its
	 * server.
	 */
	public AddPaymentMethod(String paymentToken, String email, Address address,
			ClientPaymentMethodDetails details, boolean getPaymentToken, ControllerConfiguration conf)
	{
	}

	@Override
	protected ZoozResponseObject paidResponse()
	{
		return new AddPaymentMethodResponse("pm-" + UUID.randomUUID().toString());
	}
}
