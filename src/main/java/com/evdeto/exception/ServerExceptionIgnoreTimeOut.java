/*
 * Default handler variant that skips all handling when the wrapped cause of the server exception
 * is a socket timeout.
 */
package com.evdeto.exception;

import android.support.v7.app.AppCompatActivity;

import java.net.SocketTimeoutException;

public class ServerExceptionIgnoreTimeOut extends DefaultServerExceptionRunnable{
	
	public ServerExceptionIgnoreTimeOut(AppCompatActivity activity, String caller){
		// No dialog is passed and the popup flag is false, so super.onRun shows nothing.
		super(activity, null, false, caller);
	}
	
	@Override
	public void onRun(){
		// setException must have been called before run, since getException is dereferenced to
		// read the wrapped cause.
		if(!(getException().exception instanceof SocketTimeoutException))
			super.onRun();
	}

}
