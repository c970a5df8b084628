/*
 * Shows the code returned for a charge. show(data) turns on code mode in preferences, requests a
 * code for the flow's card, amount and branch behind a loading dialog, and fills the layout with
 * the code field left blank. When a non-empty code arrives, it is stored in the flow data and
 * displayed, the AnimDraw animation starts, the apply button gets its click listener, and a Timer
 * re-requests the code at a fixed interval taken from a resource. finish(), reached from back
 * press or the apply button, returns the container to a fresh flow, cancels the timer, stops the
 * animation and clears code mode.
 */
package com.evdeto.views.card;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CardFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.AnimDraw;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.MarkRequestResponse;
import com.evdeto.provider.CardProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.Timer;
import java.util.TimerTask;

public class CodeView extends BaseView<CardFlowData> {
	private static String TAG = "CodeView";
	/**
	 * Created only after the first non-empty code arrives; finish cancels it and sets it back to
	 * null.
	 */
	private Timer codeRefreshTimer;
	
	public CodeView(BaseFlipperView<CardFlowData> father,
			BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.code);
	}
	
	@Override
	public void init(int layoutId) {
		super.init(layoutId);
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The code is written into the card_tv_amount field, which this layout reuses for the code;
	 * the currency sign next to it is hidden.
	 */
	private void UpdateCode() {
		RelativeLayout rl = (RelativeLayout) getCurrent();
		TextView tvCodeText = (TextView) rl.findViewById(R.id.card_tv_amount);
		tvCodeText.setText(getFlowData().getLastCode());
	}

	/**
	 * The container shows a fresh CardFlowData before the timer is cancelled and code mode is
	 * cleared, so CardFlipperView.show(data) runs while the flag is still true.
	 */
	@Override
	public void finish() {

		AppWrapper.getAppWrapper().setAmountChanges(true);

		getContainer().show(new CardFlowData());
		
		// The null check lets finish run more than once, for example a back press after the apply
		// button, without failing on the timer.
		if (codeRefreshTimer != null) {
			codeRefreshTimer.cancel();
			codeRefreshTimer=null;
		}
		stopCodeAnimation();
		AppPreferences.setBoolean(getContext(), R.string.pref_codemode, false);
		

	}

	@Override
	public boolean isSettingsActive() {
		return false;
	}

	@Override
	public void onAppear()
	{
		Tools.Log(TAG, "viewMe");
		super.onAppear();
		GuiUtils.HideSettingsAndBack(getContext(), R.id.header_ref);
		getCurrent().setBackgroundColor(
				getCurrent().getResources().getColor(R.color.NotCardBG));
		GuiUtils.HideFooter(getContext());
	}
	/**
	 * Runs only after a code arrives. Beyond what onLayoutInit sets, it colours the title and
	 * lines and attaches the click listener to the apply button and enables it.
	 */
	private void onLayoutReady()
	{
		RelativeLayout rl = (RelativeLayout) getCurrent();
		TextView tvCodeTitle = (TextView) rl.findViewById(R.id.card_title).findViewById(R.id.title_tv_text);
		tvCodeTitle.setVisibility(View.VISIBLE);
		tvCodeTitle.setText(getContext().getResources().getString(R.string.code_title));
		
		tvCodeTitle.setTextColor(getContext().getResources().getColor(R.color.AmountTitle));
		rl.findViewById(R.id.card_title).findViewById(R.id.title_view_left).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
		rl.findViewById(R.id.card_title).findViewById(R.id.title_view_right).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
		rl.findViewById(R.id.card_line).findViewById(R.id.line_view).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
		rl.findViewById(R.id.card_tv_currencysign).setVisibility(View.GONE);
		
		TextView tvCodeButton = (TextView) rl.findViewById(R.id.code_button).findViewById(R.id.button_line1_tv_title);
		tvCodeButton.setText(getContext().getResources().getString(R.string.apply_button));
		tvCodeButton.setTextColor(getContext().getResources().getColor(R.color.CardActiveButtonText));
		RelativeLayout rlCode = (RelativeLayout) rl.findViewById(R.id.code_button);
		rlCode.setOnClickListener(new ApproveOnClickListener());
		rlCode.setActivated(true);
		rlCode.setEnabled(true);
		
		
		RelativeLayout rlChargeAmount = (RelativeLayout) rl.findViewById(R.id.code_charge_amount);
		TextView chargeAmountTitle = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_title);
		chargeAmountTitle.setText(getContext().getResources().getString(R.string.charge_amount_title));
		TextView chargeAmountValid = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_valid);
		chargeAmountValid.setText(getContext().getResources().getString(R.string.charge_amount_valid));
		TextView chargeAmountAmount = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_amount); 
		// %1$2.2f formats with two decimals and a minimum width of 2 in the default locale; for
		// example 12.5 becomes "12.50".
		chargeAmountAmount.setText(String.format("%1$2.2f", getFlowData().getChargeAmount()));
		TextView chargeAmountCurrencySign = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_currencysign);
		chargeAmountCurrencySign.setText(Tools.getCurrency(getFlowData().getCardInstance()));
		
	}
	/**
	 * Runs right after the charge request is issued, so the screen shows the amount and title
	 * while the code field is blanked.
	 */
	private void onLayoutInit()
	{
		initCurrencySign();
		RelativeLayout rl = (RelativeLayout) getCurrent();
		TextView tvCodeTitle = (TextView) rl.findViewById(R.id.card_title).findViewById(R.id.title_tv_text);
		tvCodeTitle.setVisibility(View.VISIBLE);
		tvCodeTitle.setText(getContext().getResources().getString(R.string.code_title));
		
		rl.findViewById(R.id.card_tv_currencysign).setVisibility(View.GONE);
		
		TextView tvCodeButton = (TextView) rl.findViewById(R.id.code_button).findViewById(R.id.button_line1_tv_title);
		tvCodeButton.setText(getContext().getResources().getString(R.string.apply_button));
		tvCodeButton.setTextColor(getContext().getResources().getColor(R.color.CardActiveButtonText));
		
		RelativeLayout rlChargeAmount = (RelativeLayout) rl.findViewById(R.id.code_charge_amount);
		TextView chargeAmountTitle = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_title);
		chargeAmountTitle.setText(getContext().getResources().getString(R.string.charge_amount_title));
		TextView chargeAmountValid = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_valid);
		chargeAmountValid.setText(getContext().getResources().getString(R.string.charge_amount_valid));
		TextView chargeAmountAmount = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_amount); 
		chargeAmountAmount.setText(String.format("%1$2.2f", getFlowData().getChargeAmount()));
		TextView chargeAmountCurrencySign = (TextView)rlChargeAmount.findViewById(R.id.charge_amount_currencysign);
		chargeAmountCurrencySign.setText(Tools.getCurrency(getFlowData().getCardInstance()));
		
		TextView amount = (TextView) rl.findViewById(R.id.card_tv_amount);
		amount.setText("");
	}
	
	@Override
	public void show(CardFlowData data) {
		super.show(data);
		// Setting code mode first makes CardFlipperView.show() leave this screen in place instead
		// of resetting the flow.
		AppPreferences.setBoolean(getContext(), R.string.pref_codemode, true);
		setFlowData(data);
		FullScreenDialogLoading pd = FullScreenDialogLoading.getInstance(getContext(),getClass().getSimpleName());
		pd.show();
		
		// The loading dialog is passed to both callbacks: the success runnable cancels it, and the
		// exception runnable also receives it.
		CardProvider.getInstance().markRequestResponseCharge(getContext(), 
				new WaitForCodeAfterPay(pd), 
				new DefaultServerExceptionRunnable(getContext(),pd,false,TAG+" show"), 
				(getFlowData().getCardInstance().getId()),
				(float)getFlowData().getChargeAmount(),
				(getFlowData().getBranchId()));

		onLayoutInit();
		
		
	}

	public void startCodeAnimation()
	{
		AnimDraw iv = (AnimDraw) getCurrent().findViewById(R.id.code_charge_amount).findViewById(R.id.charge_amount_cup);
		iv.startAnim();
	}
	public void stopCodeAnimation()
	{
		AnimDraw iv = (AnimDraw) getCurrent().findViewById(R.id.code_charge_amount).findViewById(R.id.charge_amount_cup);
		iv.stopAnim();
	}
	
	/**
	 * Handles the charge response.
	 */
	class WaitForCodeAfterPay extends DataRunnable<MarkRequestResponse> {
		FullScreenDialogLoading pd;

		public WaitForCodeAfterPay(FullScreenDialogLoading pd) {
			this.pd = pd;
		}

		@Override
		public void onRun() {
			GuiUtils.hideKeyboard(getContext());
			String code = getData().getReturnCode();
			// Every step below, including dismissing the loading dialog, happens only when the
			// returned code is non-empty.
			if (!Tools.isStringEmpty(code)) 
			{
				getFlowData().setLastCode(code);
				startCodeAnimation();	
				UpdateCode();
				onLayoutReady();
				
				// Periodically refresh the code while it is displayed
				codeRefreshTimer = new Timer();
				TimerTask task = new CodeRefreshTimerTask();
				int msToRefersh = getContext().getResources().getInteger(R.integer.time_to_refresh_code_ms); 
				// The first refresh fires one interval after the code is shown and then repeats at
				// that interval; java.util.Timer rejects a period that is zero or negative.
				codeRefreshTimer.scheduleAtFixedRate(task, msToRefersh,msToRefersh);
				pd.cancel();
			}
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}

	}
	
	class ApproveOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// Sends an analytics event before leaving the screen, then finish() ends code mode.
			getContext().analyticsEvent("OpenCard","OpenCard","CodeView","OK Button Pressed",0L);
			
			Tools.Log("ApproveOnClickListener","onClick:");
			finish();
		}
	}

	/**
	 * Runs on the Timer's own thread, not the UI thread.
	 */
	class CodeRefreshTimerTask extends TimerTask {

		@Override
		public void run() {
			// The refresh sends the last code held in the flow data, so each reply builds on the
			// code from the one before.
			CardProvider.getInstance().markRequestResponseRefresh(
					getContext(),
					new UpdateCodeRunnable(),
					new DefaultServerExceptionRunnable(getContext(), null,false,TAG + " CodeRefreshTimerTask"),
					(getFlowData().getCardInstance().getId()),
					(getFlowData().getLastCode()),
					(getFlowData()
							.getBranchId()));

		}

	}
	
	class UpdateCodeRunnable extends DataRunnable<MarkRequestResponse> {

		@Override
		public void onRun() {
			String code = getData().getReturnCode();
			// An empty reply keeps the code already on screen.
			if (!Tools.isStringEmpty(code)) {
				getFlowData().setLastCode(code);
				UpdateCode();
			}
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance()
					.showNoConnectionPopup(getContext(), TAG);

		}
	}
}
