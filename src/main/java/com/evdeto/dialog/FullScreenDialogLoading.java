/*
 * Full-screen, dimmed loading overlay with a spinning image, kept as one instance per activity in
 * a static map. Callers obtain it through getInstance and pair each show with a smartCancel. A
 * static counter shared by every instance counts outstanding shows, and the overlay is dismissed
 * only when that counter drops to zero, while cancel dismisses at once and zeroes the count. When
 * the DebugLoading resource is true, a text view shows caller details.
 */
package com.evdeto.dialog;

import android.app.Dialog;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdeto.whitelabel.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FullScreenDialogLoading extends Dialog {
	
	private static Map<AppCompatActivity, FullScreenDialogLoading> activityToFSD = new HashMap<AppCompatActivity, FullScreenDialogLoading>(); 
	/**
	 * Static, so it is shared by all instances across activities rather than kept per dialog.
	 */
	private static int refCount = 0;
	
	
	private AppCompatActivity context;
	private String debugText;
	
	
	public static FullScreenDialogLoading getInstance(AppCompatActivity context, String debugString){
		if (context != null) 
		{
			Iterator<AppCompatActivity> it = activityToFSD.keySet().iterator();
			while (it.hasNext()) {
				AppCompatActivity a = it.next();
				// The requested activity itself is never removed here, even if it is finishing, so
				// it gets its cached dialog back.
				if (a != context && (a.isFinishing()
						|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && a.isDestroyed()))) {
					it.remove();
				}
			}
			if (!activityToFSD.containsKey(context)) 
			{
				FullScreenDialogLoading fsd = new FullScreenDialogLoading(context, debugString);
				activityToFSD.put(context,fsd);	
			}
		
			// The debug string reaches only a newly created dialog; later calls for the same
			// activity return the cached one with its first string.
			return activityToFSD.get(context);
		}
		
		else
		{
			return null;
		}
	}

	
	
	protected FullScreenDialogLoading(AppCompatActivity context, String debugString) {
		super(context,R.style.PauseDialog);
		this.context = context;
		debugText = debugString;
		init();
	}


	protected FullScreenDialogLoading(AppCompatActivity context, int theme,  String debugString) {
		super(context, theme);
		this.context = context;
		debugText = debugString;
		init();
	}
	
	private void init(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		
		lp.dimAmount = 0.7f;
		lp.height = WindowManager.LayoutParams.MATCH_PARENT;
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.verticalMargin = 0;
		lp.horizontalMargin = 0 ;

		setContentView(R.layout.loading);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		if (context.getResources().getBoolean(R.bool.DebugLoading)) {
			
			TextView tv = (TextView) findViewById(R.id.loading_tag);
			//SET THIS DEBUG STRING to tell who call this dialog
			tv.setText(debugText);
			
		}
	}

	
	@Override
	public void show() {

		if(!context.isFinishing()
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !context.isDestroyed())){
			// Dialog.cancel is called directly, bypassing this class's cancel, so refCount is not
			// reset before the new show.
			super.cancel();
			super.show();	
		}
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (context.getResources().getBoolean(R.bool.DebugLoading)) {
					
					TextView tv = (TextView) findViewById(R.id.loading_tag);
					// In debug mode the tag is overwritten with the file, method and line of stack
					// frame 5 of the thread running this Runnable.
					tv.setText(
							Thread.currentThread().getStackTrace()[5].getFileName()+ "::\n"+
							Thread.currentThread().getStackTrace()[5].getMethodName()+ "::\n"+
							Thread.currentThread().getStackTrace()[5].getLineNumber());
				}
				
			}
		});
		
		// Rotates the image from 0 to 350 degrees about its centre, linearly, every 1500 ms,
		// without end.
		RotateAnimation anim =  new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF, 0.5f,
			     Animation.RELATIVE_TO_SELF, 0.5f);
		
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatCount(Animation.INFINITE);
		anim.setDuration(1500);
		ImageView splash = (ImageView)findViewById(R.id.loading_image);
		splash.startAnimation(anim);
		
		//this is use to count the amount of the instances that call this dialog (if the previous call is still valid)
		refCount++;
		
	    
		
	}
	
	public void smartCancel(){
		// Example: two shows raise the count to 2; the first smartCancel leaves 1 and the overlay
		// stays, and the second reaches 0 and cancels. The count rises on every show call,
		// including calls skipped because the activity was finishing.
		refCount --;
		if (refCount <= 0) {
			cancel();
		}
	}
	
	@Override
	public void cancel() {
		if (isShowing() && !context.isFinishing()
				&& ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !context.isDestroyed())) {
			super.cancel();	
		}
		// Zeroed even when the guard skipped dismissal, so a later smartCancel drops the count to
		// -1, calls cancel, and returns it to zero.
		refCount = 0;
		
	}
	
	@Override
	@Deprecated
	public void hide() {
		// Hiding leaves refCount unchanged; only cancel and smartCancel lower it.
		super.hide();
	}
	

}
