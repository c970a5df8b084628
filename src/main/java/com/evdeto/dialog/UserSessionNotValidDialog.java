/*
 * Keeps one session dialog per activity in a static map. getInstance first drops entries for other
 * activities that are destroyed (API 17 and later) or finishing (earlier versions). It then
 * creates a dialog for the given activity if none is stored and returns the stored one. The dialog
 * starts with its title, message and both buttons hidden, and its show and cancel skip activities
 * that are finishing or destroyed.
 */
package com.evdeto.dialog;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserSessionNotValidDialog extends WLDialog {

	
	private AppCompatActivity context;
	private String debugText;
	
	/**
	 * One dialog per activity, kept in this map. Entries of destroyed activities are removed in getInstance.
	 */
	private static Map<AppCompatActivity, UserSessionNotValidDialog> activityToFSD = new HashMap<AppCompatActivity, UserSessionNotValidDialog>();
	public static UserSessionNotValidDialog getInstance(AppCompatActivity context, String debugString) {
		Iterator<AppCompatActivity> it = activityToFSD.keySet().iterator();
		while (it.hasNext()) {
			AppCompatActivity a = it.next();
			// The calling activity is never removed here, even when it is finishing, so its entry
			// stays until a call from another activity clears it.
			if (a != context && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? a.isDestroyed() : a.isFinishing())) {
				it.remove();
			}
		}
		// An existing entry is returned as is, so a new debugString is ignored for an activity
		// that already has a dialog.
		if (!activityToFSD.containsKey(context)) {
			UserSessionNotValidDialog fsd = new UserSessionNotValidDialog(context, debugString);
			activityToFSD.put(context, fsd);
		}
		return activityToFSD.get(context);
	}
	
	protected UserSessionNotValidDialog(AppCompatActivity context, String debugString) {
		super(context, R.style.PauseDialog);
		this.context = context;
		this.debugText = debugString;
		init();
	}
	
	protected UserSessionNotValidDialog(AppCompatActivity context, int theme, String debugString) {
		super(context, theme);
		this.context = context;
		this.debugText = debugString;
		init();
	}
	
	/**
	 * Repeats the layout setup that the WLDialog constructor also performs.
	 */
	private void init() {
		getWindow().getAttributes();
		Tools.setDimToDialog(this);
		getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setContentView(R.layout.dialog);
		findViewById(R.id.dialog_title_tv).setVisibility(View.GONE);
		findViewById(R.id.dialog_title_content).setVisibility(View.GONE);
		findViewById(R.id.dialog_button_right_bg_ll).setVisibility(View.GONE);
		findViewById(R.id.dialog_button_left_bg_ll).setVisibility(View.GONE);
	}

	@Override
	public void show() {
		if (!isShowing() && !context.isFinishing()) {
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){ 
	            super.show(); 
	        }   
	    }
	}
	
	@Override
	public void cancel() {
	    if (isShowing() && !context.isFinishing()) {
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){  
	            super.cancel(); 
	        }   
	    } 
	}
	
	@Deprecated
	@Override
	public void hide() {
		super.hide();
	}
}
