/*
 * Sends add-card and remove-card requests to the ZooZ payment service off the main thread and
 * hands the outcome to a DataRunnable supplied by the caller. Each public call picks the sandbox
 * or live server and builds a ControllerConfiguration and the matching request object. It then
 * starts a fresh AsyncTask with that request. The task posts the request in doInBackground and
 * keeps any ZoozException in a field. In onPostExecute it wraps the response object, or null on
 * failure, in a data holder, sets it on the runnable and runs it. One shared instance is reached
 * through getManager.
 */
package com.evdeto.apptools;

import android.content.Context;
import android.os.AsyncTask;

import com.evdeto.data.DataRunnable;
import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.external.requests.AbstractPaymentMethod;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.api.external.requests.RemovePaymentMethod;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.Address;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.requests.RemovePaymentMethodRequest;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.RemovePaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;

public class ZooZManager
{
	private static final String TAG = "ZooZManager";
	private static String zoozServerSandbox = "https://sandbox.zooz.co";
	private static String zoozServer = "https://app.zooz.com";
	private static ZooZManager manager = null;
	private double amount = 0;

	/**
	 * Chooses the live server only when realZooz is true, and false selects the sandbox, so both
	 * request methods switch environment through this one flag.
	 */
	private static String getZoozServer(boolean realZooz)
	{
		if (realZooz)
			return zoozServer;
		return zoozServerSandbox;
	}

	/**
	 * Creates the shared instance on first use and returns that same object on every later call.
	 */
	public static ZooZManager getManager()
	{
		if (manager == null)
		{
			manager = new ZooZManager();
		}
		return manager;
	}

	/**
	 * Starts an asynchronous removal of the card named by paymentMethodToken. The method returns
	 * at once, and the result reaches removePaymentMethodRunner later, on the UI thread, through
	 * ZoozPostExecuteRemove.
	 */
	public void ECommRemovePaymentMethod(
			DataRunnable<RemovePaymentMethodData> removePaymentMethodRunner,
			String zoozUniqueID, String openPaymentToken,
			String paymentMethodToken, boolean realZooz, Context context)
	{
		String zoozToGo = getZoozServer(realZooz);

		ControllerConfiguration conf = new ControllerConfiguration(zoozToGo,
				zoozUniqueID, openPaymentToken, context);
		RemovePaymentMethodRequest removePaymentMethodRequest = new RemovePaymentMethodRequest(
				openPaymentToken, paymentMethodToken);
		AbstractPaymentMethod apm = new RemovePaymentMethod(openPaymentToken,
				paymentMethodToken, conf);
		// A new task is built for each call because an AsyncTask instance can be executed only
		// once.
		ZoozPostExecuteRemove zp = new ZoozPostExecuteRemove(
				removePaymentMethodRunner);
		zp.execute(apm);
	}

	/**
	 * Starts an asynchronous card registration. The card fields and userIdNumber are packed into
	 * ClientPaymentMethodDetails, getPaymentToken is passed to AddPaymentMethod unchanged, and no
	 * billing address is sent. The email also goes to the task, so the callback receives it
	 * alongside the server reply.
	 */
	public void ECommAddPaymnetMethos(
			DataRunnable<AddPaymentMethodData> getPaymentMethodTokenAndLoad,
			String zoozUniqueID, String openPaymentToken, Context context,
			String cardHolderName, String cardExMm, String cardExYyyy,
			String CVV, String cardNumber, String userIdNumber, String email,
			boolean getPaymentToken, boolean realZooz)
	{
		String zoozToGo = getZoozServer(realZooz);

		ControllerConfiguration conf = new ControllerConfiguration(zoozToGo, zoozUniqueID,openPaymentToken, context);
		Address address = null;
		ClientPaymentMethodDetails paymentMethodDetails = new ClientPaymentMethodDetails(cardHolderName, cardExMm, cardExYyyy, CVV, cardNumber);
		paymentMethodDetails.setUserIdNumber(userIdNumber);
		
		AbstractPaymentMethod apm = new AddPaymentMethod(openPaymentToken, email,address, paymentMethodDetails, getPaymentToken, conf);
		ZoozPostExecute zp = new ZoozPostExecute(getPaymentMethodTokenAndLoad, email);

		zp.execute(apm);
	}

	/**
	 * Runs one add request and delivers an AddPaymentMethodData to the callback. AsyncTask runs
	 * doInBackground before onPostExecute, so zoozException carries the failure from the
	 * background step to the UI step.
	 */
	private class ZoozPostExecute extends
			AsyncTask<AbstractPaymentMethod, Void, ZoozServerResponse<? extends ZoozResponseObject>>
	{
		private DataRunnable<AddPaymentMethodData> getPaymentMethodTokenAndLoad;
		private String email = "";
		private ZoozException zoozException;

		public ZoozPostExecute(
				DataRunnable<AddPaymentMethodData> getPaymentMethodTokenAndLoad, String email)
		{
			this.getPaymentMethodTokenAndLoad = getPaymentMethodTokenAndLoad;
			this.email = email;
		}

		/*
		 * This is the real act of adding a payment method - the request is
		 * posted to ZooZ
		 */
		@Override
		protected ZoozServerResponse<? extends ZoozResponseObject> doInBackground(
				AbstractPaymentMethod... arg0)
		{
			ZoozServerResponse<? extends ZoozResponseObject> zoozServerResponse = null;
			AbstractPaymentMethod paymentMethodRequest = arg0[0];
			// Cleared first so that a null here later means postToZooz returned without throwing.
			zoozException = null;
			try
			{
				zoozServerResponse = paymentMethodRequest.postToZooz();
				Tools.Log(TAG, "zoozServerResponse "
						+ zoozServerResponse.getResponseStatus());
				if (zoozServerResponse.getResponseObject() != null)
				{
					Tools.Log(TAG,
							"zoozServerResponse "
									+ zoozServerResponse.getResponseObject()
											.getErrorDescription());

					Tools.Log(TAG,
							"zoozServerResponse "
									+ zoozServerResponse.getResponseObject()
											.getResponseErrorCode());
				}
			}
			catch (ZoozException e)
			{
				// The exception is kept rather than rethrown, and the response stays null.
				// onPostExecute turns this into a null add response for the callback.
				zoozException = e;
			}
			return zoozServerResponse;
		}

		/*
		 * Once the payment method has been added we get the payment token, and
		 * run the load to server runnable passed to us
		 */
		protected void onPostExecute(
				ZoozServerResponse<? extends ZoozResponseObject> zoozResponse)
		{
			super.onPostExecute(zoozResponse);
			AddPaymentMethodData data = new AddPaymentMethodData();
			// A caught ZoozException yields null in the data so the callback can tell a failed
			// post apart. Otherwise the response object is cast to the add-reply type.
			if (zoozException != null)
				data.setZoozAddResponse(null);
			else
				data.setZoozAddResponse((AddPaymentMethodResponse) zoozResponse
						.getResponseObject());
			data.setEmail(email);
			// With no runnable the result is built and dropped. setData must come before run so
			// the runnable sees this result.
			if (this.getPaymentMethodTokenAndLoad != null)
			{
				this.getPaymentMethodTokenAndLoad.setData(data);
				this.getPaymentMethodTokenAndLoad.run();
			}
		}
	}

	/**
	 * Follows the same flow as ZoozPostExecute but for removals, and the result carries only the
	 * remove reply, with no email.
	 */
	private class ZoozPostExecuteRemove
			extends
			AsyncTask<AbstractPaymentMethod, Void, ZoozServerResponse<? extends ZoozResponseObject>>
	{
		private DataRunnable<RemovePaymentMethodData> removePaymentMethodDataRunnable;
		private ZoozException zoozException;

		public ZoozPostExecuteRemove(
				DataRunnable<RemovePaymentMethodData> removePaymentMethodDataRunnable)
		{
			this.removePaymentMethodDataRunnable = removePaymentMethodDataRunnable;
		}

		@Override
		protected ZoozServerResponse<? extends ZoozResponseObject> doInBackground(
				AbstractPaymentMethod... arg0)
		{
			ZoozServerResponse<? extends ZoozResponseObject> zoozServerResponse = null;
			AbstractPaymentMethod paymentMethodRequest = arg0[0];
			zoozException = null;
			try
			{
				zoozServerResponse = paymentMethodRequest.postToZooz();
				Tools.Log(TAG, "zoozServerResponse "
						+ zoozServerResponse.getResponseStatus());
				if (zoozServerResponse.getResponseObject() != null)
				{
					Tools.Log(TAG,
							"zoozServerResponse "
									+ zoozServerResponse.getResponseObject()
											.getErrorDescription());

					Tools.Log(TAG,
							"zoozServerResponse "
									+ zoozServerResponse.getResponseObject()
											.getResponseErrorCode());
				}
			}
			catch (ZoozException e)
			{
				zoozException = e;
			}
			return zoozServerResponse;
		}

		protected void onPostExecute(
				ZoozServerResponse<? extends ZoozResponseObject> zoozResponse)
		{
			super.onPostExecute(zoozResponse);
			RemovePaymentMethodData data = new RemovePaymentMethodData();
			// As with adding, a ZoozException becomes a null remove response for the callback.
			if (zoozException != null)
				data.setZoozRemoveResponse(null);
			else
				data.setZoozRemoveResponse((RemovePaymentMethodResponse) zoozResponse
						.getResponseObject());
			if (this.removePaymentMethodDataRunnable != null)
			{
				this.removePaymentMethodDataRunnable.setData(data);
				this.removePaymentMethodDataRunnable.run();
			}
		}
	}
}
