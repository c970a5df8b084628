/*
 * Shows a cancellable user-error dialog through a single instance created on first use. The call
 * is skipped when the activity is null or finishing, or when the last dialog is still showing.
 * Building and showing happen on the caller's UI thread.
 */
package com.evdeto.apptools;

import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.dialog.WLDialog;
import com.evdeto.whitelabel.R;

public class NoUserPopup
{
	private static String TAG = NoUserPopup.class.getSimpleName();
	private static NoUserPopup instance = null;
	private WLDialog dialog = null;

	public static NoUserPopup getInstance()
	{
		if (instance == null)
		{
			instance = new NoUserPopup();
		}
		return instance;
	}

	private NoUserPopup()
	{

	}

	public void showNoUserPopup(final AppCompatActivity caller, final String debugStr)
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
						dialog = new WLDialog(caller, R.style.PauseDialog);
						dialog.setTitle(R.string.user_error_title);
						dialog.setMessage(R.string.user_error_details);
						dialog.setCancelable(true);
						dialog.setCanceledOnTouchOutside(true);
						Tools.Log(TAG, "is now showing " + debugStr);
						dialog.show();
						// Cancelling the dialog, by the back key or a touch outside, finishes the
						// calling activity; dismissing it in code does not trigger this listener.
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								caller.finish();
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
