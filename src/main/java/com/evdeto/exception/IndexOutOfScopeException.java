package com.evdeto.exception;

import com.evdeto.apptools.Tools;

public class  IndexOutOfScopeException extends Exception {
	private static final long serialVersionUID = 1L;
	String origin = null;
	Exception exception = null;
	public IndexOutOfScopeException(String orig, Exception ex){
		origin = orig;
		exception = ex;
	}
	public void printStackTrace(){
		// Logs under the "ServerException" tag. The standard stack trace is not printed.
		Tools.Log("ServerException", "origin:" + origin);
		if (exception != null){
			Tools.Log(exception);
		}
	}
}
