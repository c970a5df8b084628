// Stand-in for the ZooZ payment SDK's remove-payment-method request.
package com.zooz.api.external.requests;

import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.common.client.ecomm.beans.responses.RemovePaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;

public class RemovePaymentMethod extends AbstractPaymentMethod
{
	/**
	 * This stub drops both tokens and the configuration; the SDK's request uses them to name the
	 * card to remove.
	 */
	public RemovePaymentMethod(String paymentToken, String paymentMethodToken, ControllerConfiguration conf)
	{
	}

	@Override
	protected ZoozResponseObject paidResponse()
	{
		return new RemovePaymentMethodResponse();
	}
}
