/*
 * Full-screen dialog for typing a free-text order remark, filled in beforehand with the current
 * one. The keyboard is requested through the window's soft-input state, through showSoftInput when
 * the dialog attaches to its window, and through focus on the field. The dialog hides the keyboard
 * and closes on the editor's done action, on an Enter key-down, or on the back action that the
 * field forwards through setActionToBack. Show and cancel carry the same activity-state guards as
 * DialogEx, and the caller reads the result with getTextFromUser.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evdeto.apptools.Tools;
import com.evdeto.design.EditTextFont;
import com.evdeto.design.OnBackPressedInterface;
import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

public class OrderRemarkDialog extends Dialog {

	View headerView;
	AppCompatActivity context;
	EditTextFont content;
	
	public OrderRemarkDialog(AppCompatActivity context, int theme,
			String currentRemark) {
		super(context , theme);
		this.context = context;
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		setContentView(R.layout.order_reamrk_dialog);
		
		
		TextViewFont title = (TextViewFont) findViewById(R.id.order_remakr_dialog_title);
		
		title.setTextWithCD(R.string.order_remaek_title);
		content = (EditTextFont) findViewById(R.id.order_remark_dialog_remarktext);
		// An empty remark clears the field; otherwise the cursor is placed after the last
		// character, for example at 5 for a five-letter remark.
		if (Tools.isStringEmpty(currentRemark))
		{
			content.setText(null);
		}
		else
		{
			content.setText(currentRemark);
			content.setSelection(currentRemark.length());
		}
		content.setFocusable(true);
		content.setActivated(true);
		content.setSelected(true);
		content.setCursorVisible(true);
		
		content.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{   
			
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		    {
		    	if(event!= null)
		    	{
		    		Tools.Log("OrderRemarkDialog","onEditorAction event->action:"+event.getAction()+" event->keyCode:" + event.getKeyCode());
		    	}
		    	Tools.Log("OrderRemarkDialog","onEditorAction actionId:"+ actionId);
		    	
		    	// && binds tighter than ||, so this means the done action, or a non-null event
		    	// that is an Enter key-down; the event is null for plain keyboard actions.
		    	if (actionId == EditorInfo.IME_ACTION_DONE
		        || event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
		           event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		    	{
		    		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	            imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
		    		
		    		
		           
		    		cancel();
		    		
		    	    // Returning true consumes the action; any other action returns false and falls
		    	    // through to the default handling.
		    	    return true;
		    	}
		      
		    	
		      
		        return false;
		    }
		});
	
		content.setActionToBack(new onBackPressed());
	}

	public String getTextFromUser()
	{
		// Returns the text as typed, whichever way the dialog was closed.
		return content.getEditableText().toString();
	}
	
	public EditTextFont getContent(){
		return content;
	}

	@Override
	public void onAttachedToWindow()
	{
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT asks for the keyboard without forcing it, before the default attach
		// handling runs.
		imm.showSoftInput(content, InputMethodManager.SHOW_IMPLICIT);
		super.onAttachedToWindow();
	}

@SuppressLint("NewApi")
@Override
public void show() {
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
	class onPositiveButtonPressed implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			
		}
	}
	
	class onNegativeButtonPressed implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			
		}
	}
	
	class onBackPressed implements OnBackPressedInterface{

		@Override
		public void action() {
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Back on the field hides the keyboard before closing, in the same way as the done-key
            // path.
            imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
			cancel();
		}
		
	}

	
}
