/*
 * Defines a custom dialog layout with a title, a message and up to two buttons, all hidden at
 * construction and each shown only when its setter is called. Titles and messages accept text or
 * string resources. setButton maps the positive type to the right button with themed colors and
 * the negative type to the left button. show acts only while the dialog is hidden and cancel only
 * while it is showing, and both require the owning activity to be neither finishing nor, from API
 * 17, destroyed.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

@SuppressLint("NewApi")
public class WLDialog extends Dialog {

	private AppCompatActivity context;
	
	public WLDialog(AppCompatActivity context, int theme) {
		super(context, theme);
		this.context = context;
		Tools.setDimToDialog(this);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.dialog);
		findViewById(R.id.dialog_title_tv).setVisibility(View.GONE);
		findViewById(R.id.dialog_title_content).setVisibility(View.GONE);
		findViewById(R.id.dialog_button_right_bg_ll).setVisibility(View.GONE);
		findViewById(R.id.dialog_button_left_bg_ll).setVisibility(View.GONE);
	}
	
	@Override
	public void setTitle(CharSequence text) {
		// A null or empty title hides the title view; the view still receives the text, so it is
		// cleared.
		if (text == null || text.length() == 0) {
			findViewById(R.id.dialog_title_tv).setVisibility(View.GONE);
		} else {
			findViewById(R.id.dialog_title_tv).setVisibility(View.VISIBLE);
		}
		((TextView) findViewById(R.id.dialog_title_tv)).setText(text);
	}
	
	@Override
	public void setTitle(int resourceString) {
		// Unlike the text version, a resource title always makes the title view visible.
		findViewById(R.id.dialog_title_tv).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.dialog_title_tv)).setText(resourceString);
	}
	
	/**
	 * The message view is shown even for a null or empty string.
	 */
	public void setMessage(String message) {
		findViewById(R.id.dialog_title_content).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.dialog_title_content)).setText(message);
	}
	
	public void setMessage(int resourceString) {
		findViewById(R.id.dialog_title_content).setVisibility(View.VISIBLE);
		String message = getContext().getResources().getString(resourceString);
		((TextView) findViewById(R.id.dialog_title_content)).setText(message);
	}
	
	/**
	 * Only BUTTON_POSITIVE and BUTTON_NEGATIVE are handled; other types change nothing. The
	 * listener is set on the button's background layout, so the whole button area responds to
	 * clicks.
	 */
	public void setButton(int type, int resourceString, android.view.View.OnClickListener click) {
		switch(type) {
			case DialogInterface.BUTTON_POSITIVE:
				findViewById(R.id.dialog_button_right_bg_ll).setVisibility(View.VISIBLE);
				
				// From API 23 getColor takes a theme; earlier versions use the overload without
				// one.
				if (Build.VERSION.SDK_INT >= 23)
					findViewById(R.id.dialog_button_right_bg_ll).setBackgroundColor(getContext().getResources().getColor(R.color.PopupPositioveButtonBG,getContext().getTheme()));
				else
					findViewById(R.id.dialog_button_right_bg_ll).setBackgroundColor(getContext().getResources().getColor(R.color.PopupPositioveButtonBG));
				
				findViewById(R.id.dialog_button_right_bg_ll).setOnClickListener(click);
				((TextView) findViewById(R.id.dialog_button_right_content_tv)).setText(resourceString);
				if (Build.VERSION.SDK_INT >= 23)
					((TextView) findViewById(R.id.dialog_button_right_content_tv)).setTextColor(getContext().getResources().getColor(R.color.PopupPositioveButtonText, getContext().getTheme()));
				else
					((TextView) findViewById(R.id.dialog_button_right_content_tv)).setTextColor(getContext().getResources().getColor(R.color.PopupPositioveButtonText));
				break;
			// The left button keeps its layout colors; only its text and listener are set.
			case DialogInterface.BUTTON_NEGATIVE:
				findViewById(R.id.dialog_button_left_bg_ll).setVisibility(View.VISIBLE);
				findViewById(R.id.dialog_button_left_bg_ll).setOnClickListener(click);
				((TextView) findViewById(R.id.dialog_button_left_content_tv)).setText(resourceString);
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("NewApi")
	@Override
	public void show() {
		// Showing requires a hidden dialog and a live activity; isDestroyed is checked only from
		// API 17, where it exists.
		if (!isShowing() && !context.isFinishing()) {
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){ 
	            super.show(); 
	        }   
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("NewApi")
	@Override
	public void cancel() {
	    // Cancelling applies only to a showing dialog, with the same activity checks as show.
	    if (isShowing() && !context.isFinishing()) {
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){  
	            super.cancel(); 
	        }   
	    } 
	}
}
