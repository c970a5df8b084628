/*
 * Lets the user type the amount to charge to a card in a card flow and confirm it before the flow
 * moves on. show() wires the layout, fills in any amount already held in the flow data, and
 * attaches a TextWatcher. That watcher reformats each edit, snaps it to a multiple of 0.05, and
 * keeps chargeAmount and the pay button colors in step. The pay button checks chargeAmount against
 * the card's remaining balance and minimum payment, then shows either an error dialog or a
 * confirmation dialog. Only the confirmation's positive button writes chargeAmount back to the
 * flow data and moves the container to the next view.
 */
package com.evdeto.views.card;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CardFlowData;
import com.evdeto.dialog.WLDialog;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class AmountView extends BaseView<CardFlowData>{
	private static String TAG = "AmountView";	
	/**
	 * Latest amount parsed from the field by PayAmountChange. It is zero when the field is empty
	 * or unparsable, and it is the value the pay button validates and the dialogs report.
	 */
	private double chargeAmount;
	/**
	 * Assigned in show() before the watcher is attached. PayAmountChange recolors through these
	 * two fields, so the watcher must not fire before show() has run.
	 */
	EditText etPayText = null;
	TextView tvCurrencySign = null;
	private final PayAmountChange payAmountChange = new PayAmountChange();
		
	public AmountView(BaseFlipperView<CardFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.pay);
		Tools.Log(TAG,"AmountView");
		
	}
	@Override 
	public void onBackPressed()
	{
		Tools.Log(TAG,"onBackPressed");
			// Hides the keyboard using the amount field looked up in the current layout, before
			// the base class handles navigation.
			InputMethodManager imm = (InputMethodManager) getContext()     
				.getSystemService(Context.INPUT_METHOD_SERVICE);    
				View v = getCurrent();
				EditText etPayText = ((EditText) v.findViewById(R.id.card_et_tv_amount));
				if (etPayText != null)
					imm.hideSoftInputFromWindow(etPayText.getWindowToken(), 0);
				super.onBackPressed();
		
	}	
	
	@Override
	public boolean isSettingsActive() {
		return false;
	}
	@Override
	public void onAppear()
	{
		Tools.Log(TAG,"onAppear()");		
		super.onAppear();
		GuiUtils.ShowBack(getContext(),R.id.header_ref,R.color.HIWBack,R.color.HIWBackBG);	
		getCurrent().setBackgroundColor(getCurrent().getResources().getColor(R.color.NotCardBG));
		GuiUtils.HideFooter(getContext());
	}

	
	@Override 
	public void show(CardFlowData data) {
		super.show(data);
		initCurrencySign();
		Tools.Log(TAG,"Show()");
		
		setFlowData(data);
		
		RelativeLayout rl = (RelativeLayout)getCurrent();
		TextView tvPayTitle = (TextView)rl.findViewById(R.id.card_et_title).findViewById(R.id.title_tv_text); 
		tvPayTitle.setVisibility(View.VISIBLE);
		tvPayTitle.setText(getContext().getResources().getString(R.string.pay_card_title));
		tvPayTitle.setTextColor(getContext().getResources().getColor(R.color.AmountTitle));	
		rl.findViewById(R.id.card_et_title).findViewById(R.id.title_view_left).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
		rl.findViewById(R.id.card_et_title).findViewById(R.id.title_view_right).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
		rl.findViewById(R.id.card_et_line).findViewById(R.id.line_view).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
				
				//payment button
		TextView tvPayButton = (TextView)rl.findViewById(R.id.pay_button).findViewById(R.id.button_line1_tv_title);
		tvPayButton.setText(getContext().getResources().getString(R.string.pay_now_title));
		tvPayButton.setTextColor(getContext().getResources().getColor(R.color.AmountButtonText));
		RelativeLayout rlPay = (RelativeLayout)rl.findViewById(R.id.pay_button);
		rlPay.setOnClickListener(new PayAmountOnClickListener());
				//currency
		tvCurrencySign = (TextView)rl.findViewById(R.id.card_tv_currencysign);
		tvCurrencySign.setText(Tools.getCurrency(getFlowData().getCardInstance()));
				//amount
		etPayText = (EditText)rl.findViewById(R.id.card_et_tv_amount); 
		
		
		// Removing the watcher before adding it keeps a single watcher registered when show() runs
		// again for the same view, so each edit is reformatted once.
		etPayText.removeTextChangedListener(payAmountChange);
		etPayText.addTextChangedListener(payAmountChange);
		// Setting the text runs PayAmountChange, which also sets chargeAmount. For example, a
		// stored 12.5 becomes the text "12.5" and chargeAmount 12.5, so the user can pay without
		// editing.
		if (getFlowData().getChargeAmount() > 0){
			etPayText.setText(String.valueOf(getFlowData().getChargeAmount()));
			etPayText.setTextColor(getCurrent().getResources().getColor(R.color.AmountDarkGrey));	
			tvCurrencySign.setTextColor(getCurrent().getResources().getColor(R.color.AmountDarkGrey));
		}
		else{
			// Empty text also runs the watcher's clear branch, which resets chargeAmount to 0.
			etPayText.setText(""); 
			etPayText.setTextColor(getCurrent().getResources().getColor(R.color.AmountLightGrey));	
			tvCurrencySign.setTextColor(getCurrent().getResources().getColor(R.color.AmountLightGrey));
		}
		GuiUtils.showKeyboard(getContext(), etPayText);
		rl.findViewById(R.id.pay_button).setActivated(false);
		
	}
	
	// Parses the amount and rounds the hundredths down to 0 or 5
	private double getNumberFromString(String source)
	{
		// Works in whole hundredths. "12.37" gives 1237, split into tens part 123 and last digit
		// 7; the 7 becomes 5, so the result is 1235/100 = 12.35, while "12.34" gives 12.30. rint
		// removes the floating error of tmp*100 before the long casts.
		double ret;
		try {
		  double tmp = Double.valueOf(source);
		  double removeMili = Math.rint(tmp * 100);
		  long hundredth = ((long) removeMili % 10);
		  long number = ((long) removeMili / 10);
		  hundredth = hundredth < 5 ? 0 : 5;
		  ret = (hundredth + number * 10) / 100d;
		} catch (NumberFormatException  e) {
			// An unparsable string yields 0 unless the branch below replaces it.
			ret = 0;
			
			if(source.startsWith("."))
			{
				ret = 0;
			}
			if(source.contains(".."))
			{
				String[] split = source.split("..");
				if(split.length > 1)
				{
					long beforeDot = Long.valueOf(split[0]);
					long afterDot = Long.valueOf(split[1]);
					ret = beforeDot + (afterDot / 100d);
				}
			}
			
 		}	
		return ret;
	};
	
	class PayAmountOnClickListener implements  OnClickListener{
		@Override
		public void onClick(View v) {
			getContext().analyticsEvent("OpenCard", "OpenCard", "EnterAmountView", "OK Button Pressed", 0L);
			GuiUtils.hideKeyboard(getContext());
			Tools.Log("PayAmountOnClickListener","onClick:"+chargeAmount);
			// A zero amount, for example from an empty field, makes the button do nothing after
			// the analytics event and the keyboard hide.
			if(chargeAmount > 0)
			{
				double amountLeft = Tools.getLeftAmountFromCard(getFlowData().getCardInstance());
				double minAmountToCharge = getFlowData().getCardInstance().getChargeCard().getMinimumPaymentAmount();
				
				// The balance check runs first, and only amounts within the balance are compared
				// with the minimum payment.
				if(chargeAmount > amountLeft){
					notEnoughMoney();
				}
				else if ((chargeAmount < minAmountToCharge))
				{
					underMinimum();
				}else
				{
					approvePayment();
				}
			}
		}
	}
	
	class PayAmountChange implements TextWatcher
	{

		@Override
		public void afterTextChanged(Editable s) {
			String str;
			if(s != null && s.length() != 0)
			{
				str = s.toString();
				
				
				// Counts the characters from the dot to the end, dot included, so "12.34" gives 3.
				// With no dot, indexOf returns -1, the count becomes length + 1, and it goes
				// unused because the dot branch is skipped.
				int countAfterDot = str.length() - str.indexOf(".");
				
				Tools.Log("PayAmountChange","afterTextChanged:"+str);
				Tools.Log("PayAmountChange","countAfterDot:"+countAfterDot);
				double num = getNumberFromString(str);
				
				DecimalFormat format;
				// US symbols keep '.' as the decimal separator, so the formatted text can match
				// what was typed and parses again with Double.valueOf.
				DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
				
				if(str.contains(".") && str.charAt(str.length()-1) != '.')
				{
					// Exactly two decimals keep both digits, so a snapped zero stays visible:
					// "3.14" becomes "3.10". One decimal, or more than two, uses "#0.0#": "5.678"
					// snaps to 5.65 and shows "5.65".
					if(countAfterDot == 3)
					{
						format = new DecimalFormat("#0.00", symbols);
					}
					else
					{
						format = new DecimalFormat("#0.0#", symbols);
					}
				}
				else
				{
					// With no dot, or with a trailing dot, whole numbers print without decimals
					// and leading zeros are dropped, so "007" becomes "7".
					format = new DecimalFormat("##.##", symbols);
				}
								
				String numStr = format.format(num);
				
				// Putting the trailing dot back lets the user keep typing decimals after "12.".
				if(str.charAt(str.length()-1) == '.')
				{
					numStr += ".";
				}
				
				// Replacing the text calls this watcher again with the new text. That second pass
				// formats to the same string, so the equality check ends the recursion.
				if(!str.equals(numStr))
				{
					s.clear();
					s.append(numStr);
				}
				
				chargeAmount = num;
				// Positive amounts switch on the pay button colors and darken the text; zero
				// leaves both light grey.
				if(chargeAmount > 0)
				{
					GuiUtils.SetButtonColors(getCurrent().findViewById(R.id.pay_button), true);
					etPayText.setTextColor(getCurrent().getResources().getColor(R.color.AmountDarkGrey));
					tvCurrencySign.setTextColor(getCurrent().getResources().getColor(R.color.AmountDarkGrey));
				}else{
					GuiUtils.SetButtonColors(getCurrent().findViewById(R.id.pay_button), false);
					
					etPayText.setTextColor(getCurrent().getResources().getColor(R.color.AmountLightGrey));	
					tvCurrencySign.setTextColor(getCurrent().getResources().getColor(R.color.AmountLightGrey));
				}
			}
			else //clear the amount
			{
				chargeAmount = 0;
				GuiUtils.SetButtonColors(getCurrent().findViewById(R.id.pay_button), false);
				etPayText.setTextColor(getCurrent().getResources().getColor(R.color.AmountLightGrey));	
				tvCurrencySign.setTextColor(getCurrent().getResources().getColor(R.color.AmountLightGrey));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Tools.Log("PayAmountChange","beforeTextChanged:"+s+" start:"+start+" count:"+count);
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Tools.Log("PayAmountChange","onTextChanged:"+s+" start:"+start+" count:"+count);
			
	}};

	private void approvePayment()
	{
		// Hides the keyboard from whichever view currently has focus before the dialog opens.
		InputMethodManager imm = (InputMethodManager) getContext()     
			.getSystemService(Context.INPUT_METHOD_SERVICE);    
			if (getContext().getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(getContext().getCurrentFocus().getWindowToken(), 0);
		
		final WLDialog d = new WLDialog(getContext(), R.style.PauseDialog);	
		d.setTitle(R.string.ok_for_pay);
		d.setCancelable(true);

		String msg;		
		msg = getContext().getResources().getString(R.string.approve_payment_1)+" "+getContext().getResources().getString(R.string.approve_payment_amount);
		msg += " "+Tools.getCurrency(getFlowData().getCardInstance())+" "+getContext().getResources().getString(R.string.approve_payment_2);
		// The assembled resource text is used as a format string, with chargeAmount as its
		// argument.
		d.setMessage(String.format(msg, chargeAmount));
		d.setButton(DialogInterface.BUTTON_NEGATIVE,R.string.no,new NegativeButton(d));
		d.setButton(DialogInterface.BUTTON_POSITIVE,R.string.yes, new PositiveButton(d));
		d.show();	
		
	}
	
	class NegativeButton implements OnClickListener{
		private WLDialog dialog;
		NegativeButton(WLDialog d) {
			dialog = d;
		}
		@Override
		public void onClick(View v) {
			getContext().analyticsEvent("OpenCard-EnterAmountView", "OpenCard", "EnterAmountView", "Not Approved Pressed", 0L);
			dialog.cancel();

		}
	}

	class PositiveButton implements OnClickListener{
		
		private WLDialog dialog;
		
		PositiveButton(WLDialog d) {
			dialog = d;
		}	
	
		@Override
		public void onClick(View v) {
		dialog.cancel();
		// The amount reaches the flow data only here, after confirmation, so the next view
		// receives the confirmed value.
		getFlowData().setChargeAmount(chargeAmount);
		
		getContainer().showNext(getFlowData());
		
	}
	}
	
	/**
	 * Error dialog for an amount above the card's remaining balance. Its OK button only closes it,
	 * leaving the field as typed for correction.
	 */
	public void notEnoughMoney()
	{
		getContext().analyticsEvent("OpenCard", "OpenCard", "Error", "Not Enough Money", 0L);
		final WLDialog d = new WLDialog(getContext(), R.style.PauseDialog);	
		d.setTitle(R.string.error_title);
		d.setMessage(getContext().getResources().getString(R.string.error_amount_gt_amount_left));
		d.setButton(DialogInterface.BUTTON_POSITIVE,R.string.ok,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		d.show();
	}

	public void underMinimum()
	{
		getContext().analyticsEvent("OpenCard", "OpenCard", "Error", "Less Than Minimum", 0L);
		final WLDialog d = new WLDialog(getContext(), R.style.PauseDialog);	
		d.setTitle(R.string.error_title);
		String msg = getContext().getResources().getString(R.string.error_amount_lt_minimum_amount_part1)+" ";
		// The minimum payment is formatted into the second resource string, and the card's
		// currency is appended after it.
		msg += String.format(getContext().getResources().getString(R.string.error_amount_lt_minimum_amount_part2),getFlowData().getCardInstance().getChargeCard().getMinimumPaymentAmount())+" ";
		msg += Tools.getCurrency(getFlowData().getCardInstance());
		d.setMessage(msg);
		d.setButton(DialogInterface.BUTTON_POSITIVE,R.string.ok,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				d.cancel();
			}
		});
		d.show();
	}	
}
