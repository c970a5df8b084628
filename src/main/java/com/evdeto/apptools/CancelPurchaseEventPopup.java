/*
 * Shows a cancellable dialog telling the user the purchase was cancelled, through a single
 * instance created on first use. The instance keeps the last dialog, so a new one is built only
 * when none is on screen. Building and showing the dialog run on the caller's UI thread.
 */
package com.evdeto.apptools;

import android.support.v7.app.AppCompatActivity;

import com.evdeto.dialog.WLDialog;
import com.evdeto.whitelabel.R;

public class CancelPurchaseEventPopup
{
	private static String TAG = NoConnectionPopup.class.getSimpleName();
	private static CancelPurchaseEventPopup instance = null;
	private WLDialog dialog = null;

	public static CancelPurchaseEventPopup getInstance()
	{
		if (instance == null)
		{
			instance = new CancelPurchaseEventPopup();
		}
		return instance;
	}

	private CancelPurchaseEventPopup()
	{

	}

	public void showCancelPurchaseEventPopup(final AppCompatActivity caller, final String debugStr)
	{
		// A null or finishing caller, or a dialog already on screen, makes the call do nothing.
		if (caller != null && caller.isFinishing() == false && (dialog == null || (dialog != null && dialog.isShowing() == false)))
		{
			try
			{
				caller.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Tools.Log(TAG, "showCancelPurchaseEventPopup");
						dialog = new WLDialog(caller, R.style.PauseDialog);
						dialog.setCancelable(true);
						dialog.setTitle(R.string.cancel_by_pos_title);
						dialog.setMessage(R.string.cancel_by_pos_text);
						dialog.setCanceledOnTouchOutside(true);
						dialog.show();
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
