// Stand-in for the ZooZ payment SDK's ZoozException (a failed payment request).
package com.zooz.api.internal.exceptions;

public class ZoozException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ZoozException(String message)
	{
		super(message);
	}
}
