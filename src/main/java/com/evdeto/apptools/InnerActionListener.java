/*
 * Receives local broadcasts for one action string and hands matching ones to onRecieveAction,
 * which subclasses override. The base version throws MustImplementException, which onReceive
 * catches and logs. The action is the activity's package name followed by a string resource, built
 * once from the flipper view's activity. startListen and resumeListen register with
 * LocalBroadcastManager, and stopListen and pauseListen unregister. The isRegister flag makes
 * repeated calls of either pair do nothing.
 */
package com.evdeto.apptools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.evdeto.exception.MustImplementException;
import com.evdeto.views.BaseFlipperView;

public class InnerActionListener extends BroadcastReceiver {

	private static final String TAG = InnerActionListener.class
			.getSimpleName();

	private boolean isRegister = false;
	protected BaseFlipperView<?> fliiperView = null;
	private String actionString = null;

	protected InnerActionListener(BaseFlipperView<?> fliiperView, int resouceActionString) {
		this.fliiperView = fliiperView;
		// fliiperView must be non-null and return an activity here, since both parts of the action
		// string are read from it.
		this.actionString = fliiperView.getActivity().getPackageName() + fliiperView.getActivity().getResources().getString(resouceActionString);
	}

	public void startListen() {
		resumeListen();
	}

	public void pauseListen() {
		Tools.Log(TAG, "pauseListen");
		Tools.Log(TAG, "actionString:" + actionString);
		if (isRegister) {
			isRegister = false;
			// The flag is cleared before unregistering, so if the manager throws
			// IllegalArgumentException for a receiver it does not know, the exception is logged
			// and the listener still counts as stopped.
			try {
				LocalBroadcastManager.getInstance(fliiperView.getActivity()).unregisterReceiver(this);
			} catch (IllegalArgumentException e) {
				Tools.Log(e);
			}
		}

	}

	public void resumeListen() {
		Tools.Log(TAG, "resumeListen");
		Tools.Log(TAG, "actionString:" + actionString);
		if (!isRegister) {
			LocalBroadcastManager.getInstance(fliiperView.getActivity()).registerReceiver(this, new IntentFilter(actionString));
			isRegister = true;
		}
	}

	public void stopListen() {
		pauseListen();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Tools.Log(TAG, "onReceive " + intent.getAction());
		Tools.Log(TAG, "actionString:" + actionString);
		if (intent.getAction().equals(actionString)) {
			try {
				onRecieveAction(context, intent);
			} catch (MustImplementException e) {
				Tools.Log(TAG, "Must implement");
			}
		}

	}

	public void onRecieveAction(Context context, Intent intent) throws MustImplementException {
		throw new MustImplementException();
	}

}
