/*
 * Builds a share menu from the share_with layout, which holds four button rows: email, SMS,
 * Facebook and cancel. Each row contains a title TextView with the same id, button_line1_tv_title.
 * init gives all four a white background and fixed English titles. It colours the first three
 * titles alike, gives cancel a darker colour and hides the Facebook row. Callers attach click
 * handling per row through setButton, using the ShareWithButtons enum to pick the row.
 */
package com.evdeto.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdeto.whitelabel.R;

public class ShareWithView extends LinearLayout {

	/**
	 * Identifies each share row by a fixed integer, 0 to 3, kept in the errorCode field and
	 * returned by getValue.
	 */
	public enum ShareWithButtons{
		EMAIL_B(0), SMS_B(1), FACEBOOK_B(2), CANCEL_B(3);
		private final int errorCode;   
		private ShareWithButtons(int value) {
			this.errorCode = value;
		}
		public int getValue(){
			return errorCode;
		}
		@Override
		public String toString(){
			// Returns the number rather than the constant name, so concatenating FACEBOOK_B into a
			// string yields "2".
			return Integer.toString(errorCode);
		}
	}




	View emailView;
	View smsView;
	View facebookView;
	View cancelView;

	public ShareWithView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ShareWithView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ShareWithView(Context context) {
		super(context);
		init();
	}

	private void init() {

		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		// Inflating with this as root attaches the layout to this view, so the lookups below
		// search the merged tree.
		View mainView = layoutInflater.inflate(R.layout.share_with, this);


		emailView = mainView.findViewById(R.id.share_with_email);
		smsView = mainView.findViewById(R.id.share_with_sms);
		facebookView = mainView.findViewById(R.id.share_with_facebook);
		cancelView = mainView.findViewById(R.id.share_with_cancel);

		int bgColor = getResources().getColor(android.R.color.white);
		emailView.setBackgroundColor(bgColor);
		smsView.setBackgroundColor(bgColor);
		facebookView.setBackgroundColor(bgColor);
		cancelView.setBackgroundColor(bgColor);
		
		((TextView)emailView.findViewById(R.id.button_line1_tv_title) ).setText("Email");
		((TextView)smsView.findViewById(R.id.button_line1_tv_title) ).setText("SMS");
		((TextView)facebookView.findViewById(R.id.button_line1_tv_title) ).setText("Share on Facebook");
		((TextView)cancelView.findViewById(R.id.button_line1_tv_title) ).setText("Cancel");

		
		// The Facebook title is coloured too, even though its row is hidden below.
		int textColor = getResources().getColor(R.color.NewsDividier);
		((TextView)emailView.findViewById(R.id.button_line1_tv_title) ).setTextColor(textColor);
		((TextView)smsView.findViewById(R.id.button_line1_tv_title) ).setTextColor(textColor);
		((TextView)facebookView.findViewById(R.id.button_line1_tv_title) ).setTextColor(textColor);

		
		textColor = getResources().getColor(R.color.DarkGrey);
		((TextView)cancelView.findViewById(R.id.button_line1_tv_title) ).setTextColor(textColor);

		
		// Hidden after setup. A listener set through setButton for FACEBOOK_B stays attached but
		// cannot be clicked while the row is GONE.
		facebookView.setVisibility(View.GONE);
	}



	/**
	 * Passing null as the listener clears that row's click handling. A null button throws, because
	 * switching on a null enum throws NullPointerException.
	 */
	public void setButton(ShareWithButtons button, OnClickListener onClickListener){
		switch (button) {
		case EMAIL_B:
			emailView.setOnClickListener(onClickListener);
			break;
		case SMS_B:
			smsView.setOnClickListener(onClickListener);
			break;
		case FACEBOOK_B:
			facebookView.setOnClickListener(onClickListener);
			break;
		case CANCEL_B:
			cancelView.setOnClickListener(onClickListener);
			break;

		default:
			break;
		}
	}




}
