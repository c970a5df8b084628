/*
 * Handles a failed card load on the card screen. It is run through ExceptionRunnable.run at
 * lowered thread priority. It dismisses the loading dialog, optionally shows the no-connection
 * popup, greys the amount on the visible card face, and turns the pay and buy-credit buttons into
 * a connection-error state. It then schedules a retry through CardProvider whose failure handler
 * is another instance of this class, so the popup is shown only on the first failure.
 */
package com.evdeto.exception;

import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.provider.CardProvider;
import com.evdeto.views.card.CardView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class CardServerException extends ExceptionRunnable<ServerException>{

	private static String TAG = CardServerException.class.getSimpleName();
	private boolean showNoConnectionPopup;
	private FullScreenDialogLoading pd;
	private CardView cardView;
	
	
	public CardServerException(FullScreenDialogLoading pd, boolean showNoConnectionPopup, CardView cardView) {
		this.cardView = cardView;
		this.showNoConnectionPopup = showNoConnectionPopup;
		this.pd = pd;
	}


	@Override
	public void onRun() {
		// The loading dialog is optional; cancelling it first keeps it from covering the popup or
		// the error state.
		if (this.pd != null) {
			this.pd.cancel();
		}
		Tools.Log(TAG, "onRun showNoConnectionPopup:" + this.showNoConnectionPopup);
		if (showNoConnectionPopup)
				NoConnectionPopup.getInstance().showNoConnectionPopup(cardView.getContext(), TAG);
		
		// DarkGrey is the default, and only the old design (NewDesign false) switches to plain
		// Grey.
		int numberColor;
		View rl =  this.cardView.getCurrent();
		numberColor = this.cardView.getCurrent().getResources().getColor(R.color.DarkGrey);
		if(!cardView.getContext().getResources().getBoolean(R.bool.NewDesign)){
			numberColor = this.cardView.getCurrent().getResources().getColor(R.color.Grey);
		}
		// The flipper alternates between two card faces, so only the face on screen is updated: if
		// view_1 is current it is changed, and any other current id falls back to view_2.
		ViewFlipper vf = (ViewFlipper) this.cardView.getCurrent().findViewById(R.id.full_card_card).findViewById(R.id.card_animation_vf);
		int current = vf.getCurrentView().getId();
		
		int viewToUpdateId = R.id.card_animation_view_2;
		if(current == R.id.card_animation_view_1)
			viewToUpdateId = R.id.card_animation_view_1;

		TextView tv = (TextView)this.cardView.getCurrent().findViewById(R.id.full_card_rl).findViewById(R.id.full_card_card).findViewById(viewToUpdateId).findViewById(R.id.card_tv_amount);
		tv.setTextColor(numberColor);
		
		tv = (TextView)this.cardView.getCurrent().findViewById(R.id.full_card_rl).findViewById(R.id.full_card_card).findViewById(viewToUpdateId).findViewById(R.id.card_tv_currencysign);
		tv.setTextColor(numberColor);

		boolean newDesign = cardView.getContext().getResources().getBoolean(R.bool.NewDesign);
		View buttonPay = rl.findViewById(R.id.full_card_use_credit);
		// Only when pay-now-with-code is enabled is the pay button hidden, its listener removed
		// and its title replaced by the hidden connection-error text.
		if(AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCanPayNowWithCode()) {
			rl.findViewById(R.id.full_card_use_credit).setVisibility(View.INVISIBLE);
			buttonPay = rl.findViewById(R.id.full_card_use_credit);
			rl.findViewById(R.id.full_card_use_credit).setOnClickListener(null);
			TextView buttonPayTitle = (TextView) buttonPay.findViewById(R.id.button_line1_tv_title);
			buttonPayTitle.setText(cardView.getContext().getResources().getString(R.string.connection_error_title));
			buttonPayTitle.setVisibility(View.INVISIBLE);
		}

	
		// The how-it-works button and image keep working listeners, so help stays reachable while
		// offline.
		View buttonHIW = rl.findViewById(R.id.full_card_how_it_works);
		buttonHIW.setOnClickListener(cardView.new HowItWorksClickListener());

		View hiwHIW = rl.findViewById(R.id.full_card_hiw_image);
		hiwHIW.setOnClickListener(cardView.new HowItWorksClickListener());

		// Buy credit loses its listener, shows the connection-error title and hides its subtext,
		// so no purchase can start without a card.
		View buttonBuyCredit = rl.findViewById(R.id.full_card_buy_credit);
		buttonBuyCredit.setOnClickListener(null);
		TextView buttoncreditBuyTitle = (TextView) buttonBuyCredit.findViewById(R.id.button_line2_tv_title);
		buttoncreditBuyTitle.setText(cardView.getContext().getResources().getString(R.string.connection_error_title));
		TextView buttoncreditBuySubText = (TextView) buttonBuyCredit.findViewById(R.id.button_line2_tv_subtext);
		buttoncreditBuySubText.setVisibility(View.GONE);


		// In the new design the pay button's enabled and activated state is left untouched; buy
		// credit is always disabled and deactivated.
		if(!newDesign){
			buttonPay.setEnabled(false);
		}
		buttonBuyCredit.setEnabled(false);

		if(!newDesign){
			buttonPay.setActivated(false);
		}
		buttonBuyCredit.setActivated(false);

		// The retry waits twice the configured refresh time; for example a value of 3000 gives a
		// 6000 ms delay.
		int delay = cardView.getContext().getResources().getInteger(R.integer.time_to_refrech_cancel_pe_ms) * 2;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// A failed retry schedules another one, so this repeats every delay until the card
				// loads or its screen is closing.
				if (cardView.getContext().isFinishing()) {
					return;
				}
				// The retry reuses the same loading dialog and passes false, so later failures
				// refresh the error state without showing the popup again.
				CardProvider.getInstance().getOpenChargeCardInstance(cardView.getContext(), cardView.new CardRunnable(pd), new CardServerException(pd, false, cardView));
			}
		}, delay);
	}
}
