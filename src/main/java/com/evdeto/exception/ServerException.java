/*
 * Checked exception for failed server calls, holding an origin label and the underlying cause,
 * which printStackTrace logs through Tools.
 */
package com.evdeto.exception;

import com.evdeto.apptools.Tools;

public class ServerException extends Exception {
	private static final long serialVersionUID = 1L;
	String origin = null;
	Exception exception = null;
	public ServerException(String orig, Exception ex){
		origin = orig;
		exception = ex;
	}
	public void printStackTrace(){
		Tools.Log("ServerException", "origin:" + origin);
		if (exception != null){
			Tools.Log(exception);
		}
	}
}
