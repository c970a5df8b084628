// Stand-in for the ZooZ payment SDK's payment-method request; it reaches no server.
// PAID: false (default) = every request fails with a ZoozException; only a test sets AbstractPaymentMethod.PAID = true to make requests succeed.
package com.zooz.api.external.requests;

import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

public abstract class AbstractPaymentMethod
{
	public static boolean PAID = false;

	public ZoozServerResponse<? extends ZoozResponseObject> postToZooz() throws ZoozException
	{
		if (!PAID)
			throw new ZoozException("Payment service stand-in: request declined (unpaid)");
		return new ZoozServerResponse<ZoozResponseObject>(0, paidResponse());
	}

	/** The answer given when PAID is set. */
	protected abstract ZoozResponseObject paidResponse();
}
