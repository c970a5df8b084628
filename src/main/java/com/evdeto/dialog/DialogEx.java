/*
 * Base dialog whose show and cancel act only when the owning activity is neither finishing nor
 * destroyed. It keeps the id of a list view so that its inner VerifyMaxHeight listener can shrink
 * that list. Subclasses pass the list id to the constructor and register VerifyMaxHeight on their
 * content view.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class DialogEx extends Dialog {

	private AppCompatActivity context;
	private int lvResourceId;
    
    public AppCompatActivity getActivityContext(){
    	return this.context;
    }
    
	public DialogEx(AppCompatActivity context, int theme, int lvResourceId) {
		super(context, theme);
	    this.context = context;
	    this.lvResourceId = lvResourceId;
	}

	@SuppressLint("NewApi")
	@Override
	public void show() {
		// isDestroyed exists only from API 17, so the version check comes first and short-circuits
		// on older systems; the isShowing check keeps a repeat call from showing the dialog twice.
		if(!isShowing() && !context.isFinishing()
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !context.isDestroyed())){
			super.show();	
		}
		
	}
	@SuppressLint("NewApi")
	@Override
	public void cancel() {
		if(isShowing() && !context.isFinishing()
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !context.isDestroyed())){
			super.cancel();
		}
	}
	
	public boolean getUseTitle(){
		return false;
	}

	/**
	 * Shrinks the list so the dialog content stays within 52% of the screen height.
	 */
	public class VerifyMaxHeight implements View.OnLayoutChangeListener{
		@SuppressLint("NewApi")
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int height = v.getHeight();
			ListView lv = (ListView)findViewById(lvResourceId);
			int contentHeight = lv.getHeight();
			
			Display display = context.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			int h;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
				h = size.y;
			}
			else
			{
				h = display.getHeight();
			}
			
			// Multiplying before dividing keeps integer precision: on a 2000 px screen the limit
			// is 1040, so a 1200 px view gives needHeight 160, and an 800 px list is set to 640.
			int needHeight = height - h * 52/100;
			if (needHeight > 0)
			{
				ViewGroup.LayoutParams lp = lv.getLayoutParams();
				lp.height = contentHeight - needHeight;
				lv.setLayoutParams(lp);
			}
		}		
	}
	
	
    
}
