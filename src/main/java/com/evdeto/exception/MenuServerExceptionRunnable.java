/*
 * Menu variant of the default handler that, after the default dialog and popup handling, marks the
 * tagged view's menu state as false.
 */
package com.evdeto.exception;

import android.app.Dialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evdeto.whitelabel.R;

public class MenuServerExceptionRunnable extends DefaultServerExceptionRunnable{


	View taggedView;
	public MenuServerExceptionRunnable(AppCompatActivity activity, Dialog dialog, boolean showNoConnectionPopup, View taggedView, String caller) {
		// The class name is prefixed to the caller so the popup tag shows this handler.
		super(activity, dialog, showNoConnectionPopup, "MenuServerExceptionRunnable " + caller);
		this.taggedView = taggedView;
	}

	@Override
	public void onRun(){ 
		super.onRun();
		// taggedView must not be null here; resetting the tag to false records that the menu
		// request did not succeed.
		taggedView.setTag(R.string.menu_state,false);
	}
}
