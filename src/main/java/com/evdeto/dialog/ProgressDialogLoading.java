/*
 * Provides a dimmed progress dialog with no title or message, whose show and cancel do nothing
 * once the owning activity is finishing or, from API 17, destroyed.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.evdeto.whitelabel.R;

public class ProgressDialogLoading extends ProgressDialog {

	private AppCompatActivity context;
	
	@SuppressWarnings("deprecation")
	public ProgressDialogLoading(AppCompatActivity context) {
		super(context, R.style.PauseDialog);
		this.context = context;
		// Dims the screen behind the dialog by 70 percent.
		getWindow().getAttributes().dimAmount = 0.7f;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		setTitle("");
		setMessage("");
	}
	
	@SuppressLint("NewApi")
	@Override
	public void show() {
		if (!isShowing() && !context.isFinishing()) {
	        // isDestroyed exists only from API 17, so older versions rely on the isFinishing check
	        // alone.
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){ 
	            super.show(); 
	        }   
	    } 
	}
	
	@SuppressLint("NewApi")
	@Override
	public void cancel() {
	    if (isShowing() && !context.isFinishing()) {
	        if (        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !context.isDestroyed() || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){  
	            super.cancel(); 
	        }   
	    } 
	}
}
