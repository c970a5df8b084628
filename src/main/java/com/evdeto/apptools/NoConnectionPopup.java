/*
 * Shows at most one connection-error dialog at a time, through a single instance created on first
 * use and shared by every caller. The outer check skips the call for a null or finishing activity
 * or a dialog already on screen. The dialog is then built and shown on the caller's UI thread.
 */
package com.evdeto.apptools;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.dialog.WLDialog;
import com.evdeto.whitelabel.R;

public class NoConnectionPopup
{
	private static String TAG = NoConnectionPopup.class.getSimpleName();
	private static NoConnectionPopup instance = null;
	private WLDialog dialog = null;

	public static NoConnectionPopup getInstance()
	{
		if (instance == null)
		{
			instance = new NoConnectionPopup();
		}
		return instance;
	}

	private  NoConnectionPopup()
	{
	}

	public void showNoConnectionPopup(final AppCompatActivity caller, final String debugStr)
	{
		if (caller != null && caller.isFinishing() == false && (dialog == null || (dialog != null && dialog.isShowing() == false)))
		{
			try
			{
				caller.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again on the UI thread because two calls made before either
						// runnable runs both pass the outer check; the second runnable then finds
						// the first dialog showing and returns.
						if (dialog != null && dialog.isShowing())
						{
							return;
						}
						dialog = new WLDialog(caller, R.style.PauseDialog);
						dialog.setTitle(R.string.connection_error_title);
						dialog.setMessage(R.string.connection_error_details);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						Tools.Log(TAG, "is now showing "+ debugStr);
						dialog.show();
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
							}
						});
					}
				});
			}
			catch (Exception e)
			{
				Tools.Log(e);
			}
		}
	}

}
