/*
 * Checked exception that keeps an origin label and an optional wrapped cause; printStackTrace logs
 * both through Tools under the "ServerException" tag instead of printing a trace.
 */
package com.evdeto.exception;

import com.evdeto.apptools.Tools;

public class  BranchLocationNullException extends Exception {
	private static final long serialVersionUID = 1L;
	String origin = null;
	Exception exception = null;
	public BranchLocationNullException(String orig, Exception e){
		origin = orig;
		exception = e;
	}
	public void printStackTrace(){
		Tools.Log("ServerException", "origin:" + origin);
		if (exception != null){
			Tools.Log(exception);
		}
	}
}
