/*
 * Plain dialog with the same guards as DialogEx: cancel runs only while the dialog is showing and
 * show only while it is not. Either call is skipped once the activity is finishing or, on API 17
 * and later, destroyed.
 */
package com.evdeto.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

public class EmptyDialog extends Dialog {
	
	/**
	 * Kept only so that the guards can check the activity's state.
	 */
	private AppCompatActivity context;

	public EmptyDialog(AppCompatActivity context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}

	public EmptyDialog(AppCompatActivity context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public EmptyDialog(AppCompatActivity context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public void cancel(){
		if (isShowing() && !context.isFinishing()
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !context.isDestroyed()))
		 {
			super.cancel();
		}
		
	}
	
	@Override
	public void show(){
		if (!isShowing() && !context.isFinishing()
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !context.isDestroyed()))
		 {
			super.show();
		}
		
	}
	
	
}
