/*
 * Provides a dimmed, wrap-content dialog that holds a Tooltip view, closes on a touch outside it,
 * and is placed vertically from the screen position of an attached view. Every constructor runs
 * init, which builds the content and exposes the Tooltip through getTooltip. show computes the
 * window's y from the attached view, so it needs viewToAttach, which only the three-argument
 * constructor sets.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import com.evdeto.apptools.Tools;
import com.evdeto.design.Tooltip;
import com.evdeto.whitelabel.R;

public class TooltipDialog extends Dialog {

	private Tooltip tooltip;
	private View viewToAttach;
	private AppCompatActivity context;
	
	public Tooltip getTooltip() {
		return tooltip;
	}
	
	public TooltipDialog(AppCompatActivity context) {
		super(context);
		this.context = context;
		init();
	}
	
	public TooltipDialog(AppCompatActivity context, int themeResId, View viewToAttach) {
		super(context, themeResId);
		this.context = context;
		this.viewToAttach = viewToAttach;
		init();
	}
	
	public TooltipDialog(AppCompatActivity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
		init();
	}

	@SuppressLint("NewApi")
	@Override
	public void show() {
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.gravity = Gravity.NO_GRAVITY;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay(); 
		Point size = new Point();
		int width = 0;
		// size is filled only on API 13 and later; on older versions it stays at zero, so the last
		// term of the y formula below drops out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		// Position the dialog vertically relative to the attached view
		int[] l = new int[2];
		viewToAttach.getLocationOnScreen(l);
		// Example: a view top at 800, a height of 100 and a display height of 1920 give 1600 + 50
		// - 960 = 690.
		wmlp.y = l[1] * 2 + viewToAttach.getHeight() / 2 - size.y / 2;
	    
		if (!isShowing() && !context.isFinishing()) {
		    if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){ 
		        super.show(); 
		    }   
		}   
	}
	
	@Override
	@SuppressLint("NewApi")
	public void cancel() {
	    if (isShowing() && !context.isFinishing()) {
	        // Same guard as show: cancelling is skipped once the activity is finishing or, from
	        // API 17, destroyed.
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){  
	            super.cancel(); 
	        }   
	    } 
	}
	
	@SuppressLint("NewApi")
	private void init() {
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Tools.setDimToDialog(this);
		setContentView(R.layout.tooltip_dialog);
		// Callers fetch this view through getTooltip to fill in the tooltip's content.
		tooltip = (Tooltip) findViewById(R.id.tooltip_dialog_tooltip);
		setCancelable(true);
		setCanceledOnTouchOutside(true);

	}
}
