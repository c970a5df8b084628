/*
 * Base failure handler for server calls: it closes a dialog that is still showing and, when asked
 * to and an activity exists, shows the shared no-connection popup tagged with the caller.
 * Subclasses call onRun and then add their own cleanup.
 */
package com.evdeto.exception;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.NoConnectionPopup;

public class  DefaultServerExceptionRunnable extends ExceptionRunnable<ServerException>{

	private static String TAG = DefaultServerExceptionRunnable.class.getSimpleName();
	protected boolean showNoConnectionPopup;
	protected Dialog dialog;
	protected AppCompatActivity activity;
	protected String caller;
	
	
	public DefaultServerExceptionRunnable(AppCompatActivity activity, Dialog dialog, boolean showNoConnectionPopup, String caller) {
		this.activity = activity;
		this.dialog = dialog;
		this.showNoConnectionPopup = showNoConnectionPopup;
		this.caller = caller;
	}


	@Override
	public void onRun() {
		// Cancelling only a showing dialog avoids acting on one already closed.
		if (this.dialog != null && this.dialog.isShowing()) {
			dialog.cancel();
		}
		// Both a non-null activity and the flag are needed; the caller text is appended to the tag
		// to identify which request failed.
		if (this.activity != null && this.showNoConnectionPopup)
				NoConnectionPopup.getInstance().showNoConnectionPopup(activity, TAG + " " + this.caller);

	}
}
