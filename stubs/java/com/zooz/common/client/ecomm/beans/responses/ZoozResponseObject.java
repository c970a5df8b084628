// Stand-in for the ZooZ payment SDK's ZoozResponseObject (error fields shared by its answers).
package com.zooz.common.client.ecomm.beans.responses;

public class ZoozResponseObject
{
	private String errorDescription;
	private int responseErrorCode;

	public String getErrorDescription()
	{
		return errorDescription;
	}

	public int getResponseErrorCode()
	{
		return responseErrorCode;
	}
}
