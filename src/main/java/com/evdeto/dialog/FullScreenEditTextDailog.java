/*
 * Text entry dialog that spans the screen width. The public constructor sets the field's input
 * type and hint, and show wires the send and cancel buttons and opens the keyboard on the field.
 * After dismissal the caller checks isOKClicked before using getTextForDialog.
 */
package com.evdeto.dialog;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class FullScreenEditTextDailog extends DialogEx {
	
	private AppCompatActivity context;
	private String hintText;
	
	private boolean isOKClicked = false;

	protected FullScreenEditTextDailog(AppCompatActivity context, int theme,
			int lvResourceId) {
		super(context, theme, lvResourceId);
		this.context = context;
		setContentView(R.layout.full_screen_dialog_et);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		ViewGroup.LayoutParams params = getWindow().getAttributes(); 
        params.width = WindowManager.LayoutParams.MATCH_PARENT; 
        // WRAP_CONTENT here replaces the MATCH_PARENT height just given by setLayout, so the
        // window is only as tall as its content.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT; 
        getWindow().setAttributes((WindowManager.LayoutParams) params); 
	}
	
	public FullScreenEditTextDailog(AppCompatActivity context, int theme,
			int lvResourceId,int inputType, String hintText) {
		this(context, theme, lvResourceId);
		EditText et = (EditText)findViewById(R.id.dialog_text);
		et.setInputType(inputType);
		// The hint is stored here and applied only in show.
		this.hintText = hintText;
		
	}
	
	
	@Override
	public void show() {
		super.show();
		EditText et =(EditText)findViewById(R.id.dialog_text);
		View send = findViewById(R.id.dialog_send);
		View cancel = findViewById(R.id.dialog_cancel);
		
		et.setHint(hintText);
		// The float overload of setTextSize takes scaled pixels, so this is 30 sp.
		et.setTextSize(30);
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOKClicked = true;

				GuiUtils.hideKeyboard(context, findViewById(R.id.dialog_text));				
				cancel();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuiUtils.hideKeyboard(context, findViewById(R.id.dialog_text));
				cancel();
			}
		});
		et.setSelected(true);
		et.setActivated(true);
		et.setCursorVisible(true);
		et.callOnClick();
		et.requestFocus();
		// Focus, cursor and keyboard are forced so that typing can begin without tapping the
		// field.
		GuiUtils.showKeyboard(getContext(), et);
		
		
	}

	
	public String getTextForDialog(){
		// Returns the field's text whichever button closed the dialog.
		return ((EditText)findViewById(R.id.dialog_text)).getText().toString();
	}
	
	public boolean isOKClicked() {
		return isOKClicked;
	}
	
}
