/*
 * Drives one screen of a gift card purchase flow: showing it loads the current user and then the
 * open charge card instance, fills the form, and lets the user send a gift to the recipient held
 * in the shared GiftCardFlowData. Each step is an async provider call whose DataRunnable callback
 * starts the next one, so the loading dialog created in show() is passed along the chain and
 * cancelled by the last callback or by a failure. Sending creates a purchase event, stores its id
 * in the flow data, and asks the server whether the card can be loaded before moving to the next
 * view. When a payment activity returns, onActivityResult polls the flow data every second until
 * it is marked verified, then advances.
 */
package com.evdeto.views.giftcard;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.GiftCardFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.CanLoadReply;
import com.evdeto.model.GiftCardPurchaseEvent;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.User;
import com.evdeto.provider.CardProvider;
import com.evdeto.provider.UserProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class GiftCardFormView extends BaseView<GiftCardFlowData> {

	private static final String TAG = GiftCardFormView.class.getSimpleName();
	/**
	 * Request code checked in onActivityResult; only a RESULT_OK result with this code moves the
	 * flow on.
	 */
	private static final int RESULT_ZOOZ_LOAD_TO_GIFT_CARD = 4894;
	

	public GiftCardFormView(BaseFlipperView<GiftCardFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		// Inflates this screen's layout; the views looked up later through getCurrent() come from
		// it.
		init(R.layout.giftcard_form_new);
	}
	
	
	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();
		GuiUtils.ShowBack(getContext(),R.id.settings_header, R.color.Grey, android.R.color.transparent);	
		// The NewDesign flag chooses the header style; the other branch sizes header_ref to the
		// general header height before showing the header.
		if (getContext().getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.showHeader(getContext(), R.id.settings_header);
			GuiUtils.hideHeaderBG(getContext(), R.id.settings_header);
			GuiUtils.hideHeaderIcon(getContext(), R.id.settings_header);
		}else{
			View headerRef = (View) getContext().findViewById(R.id.header_ref);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerRef.getLayoutParams();
			lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.header_general_height);
			headerRef.setLayoutParams(lp);
			GuiUtils.showHeader(getContext(), R.id.settings_header);
		}		
		
	}
	
	/**
	 * Fills the form once both the user and the card instance are in the flow data, so it must run
	 * after GetCardInstance stores the instance. It also runs again when the blocked-card dialog
	 * is cancelled.
	 */
	private void onLayoutReady() {		
		// The format puts the currency string first, then the amount padded to width 2 with no
		// decimals; for example, 25.0 gives "25" and 7.0 gives " 7" after the currency.
		String loadAmount = String.format("%1$s%2$2.0f", Tools.getCurrency(getFlowData().getCardInstance()) , getFlowData().getCardInstance().getChargeCard().getCardAmount().getAmount());
		String payAmount =  String.format("%1$s%2$2.0f", Tools.getCurrency(getFlowData().getCardInstance()) ,  getFlowData().getCardInstance().getChargeCard().getPrice().getAmount());
		
		
		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_texttitle)).setText(Html.fromHtml(String.format(getCurrent().getResources().getString(R.string.giftcard_texttitile), "<font color=#c0c0c0>" ,"</font>")));
		

		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_textmandatory)).setText(String.format(getCurrent().getResources().getString(R.string.giftcard_mandatory_text), loadAmount, getCurrent().getResources().getString(R.string.app_name)));
		
		((EditText) getCurrent().findViewById(R.id.giftcard_form_new_textbox)).setHint(getCurrent().getResources().getString(R.string.giftcard_optional_text));
		((EditText) getCurrent().findViewById(R.id.giftcard_form_new_textbox)).setCursorVisible(true);
		
		((EditText) getCurrent().findViewById(R.id.giftcard_form_new_sneder)).setHint(getFlowData().getUser().getName());		
		((EditText) getCurrent().findViewById(R.id.giftcard_form_new_sneder)).setCursorVisible(true);
		
		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_sendermandatory)).setText(getFlowData().getUser().getPhoneNumber());		
		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_sneder)).setHintTextColor(getCurrent().getResources().getColor(R.color.Grey));
		
		ButtonWText b = ((ButtonWText) getCurrent().findViewById(R.id.giftcard_form_new_action));
		b.getFirstLine().setText(getCurrent().getResources().getString(R.string.giftcard_sendaction));
		b.getSecondLine().setText(String.format(getCurrent().getResources().getString(R.string.load_gift_b_subtext), payAmount,loadAmount));
		// The send action is wired only after the data is loaded, so it cannot fire before the
		// card instance exists.
		b.setOnClickListener(new SendToFriendGift());
		
		
	
	}
	
	@Override
	public void show(GiftCardFlowData data) {
		Tools.Log(TAG, "show()");
		// Flow data is stored before super.show() and before any callback reads it through
		// getFlowData().
		setFlowData(data);
		super.show(data);
		FullScreenDialogLoading pd = FullScreenDialogLoading.getInstance(getContext(),
				getClass().getSimpleName());
		pd.show();
		
		// Starts the chain: user load, then card instance load, then onLayoutReady. The lines
		// after this run before any reply arrives.
		UserProvider.getInstance().loadUser(getContext(), new LoadUserRunnable(pd), 
				new DefaultServerExceptionRunnable(getContext(), null, true, TAG));
		((TextView)getCurrent().findViewById(R.id.giftcard_form_new_title).findViewById(R.id.title_tv_text)).setText(String.format(getCurrent().getResources().getString(R.string.giftcard_form_title), getFlowData().getSendToName()));
		((TextView)getCurrent().findViewById(R.id.giftcard_form_new_title).findViewById(R.id.title_tv_text)).setTextColor(getCurrent().getResources().getColor(R.color.GiftCardTitleTextColor));
		getCurrent().findViewById(R.id.giftcard_form_new_title).findViewById(R.id.title_tv_text).setVisibility(View.VISIBLE);
		getCurrent().findViewById(R.id.giftcard_form_new_title).findViewById(R.id.title_view_left).setBackgroundColor(getCurrent().getResources().getColor(R.color.GiftCardTitleLine));
		getCurrent().findViewById(R.id.giftcard_form_new_title).findViewById(R.id.title_view_right).setBackgroundColor(getCurrent().getResources().getColor(R.color.GiftCardTitleLine));
		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_texttitle)).setText("");	
		((EditText) getCurrent().findViewById(R.id.giftcard_form_new_textbox)).setHint("");
		((EditText) getCurrent().findViewById(R.id.giftcard_form_new_sneder)).setHint("");		
		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_sendermandatory)).setText("");	
		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_texttitle)).setText("");
		((TextView) getCurrent().findViewById(R.id.giftcard_form_new_textmandatory)).setText("");
		ButtonWText b = ((ButtonWText) getCurrent().findViewById(R.id.giftcard_form_new_action));
		b.getFirstLine().setText("");
		b.getSecondLine().setText("");
	}


	/**
	 * Empty, so the call in onBackPressed releases nothing.
	 */
	@Override
	public void finish() {			
	}

	

	@Override
	public void onBackPressed() {
		// Goes back with the same flow data object, so values set on this screen stay in it.
		getContainer().showPrevious(getFlowData());
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	
		Tools.Log("onActivityResult", "resultCode:" + resultCode  + " requestCode:" + requestCode);
		switch (requestCode) {		
		
		case RESULT_ZOOZ_LOAD_TO_GIFT_CARD:
			if (resultCode == Activity.RESULT_OK) { 
				// If verification has already arrived, the flow advances at once with no loading
				// dialog.
				if (getFlowData().isVerify()) {
					getContainer().showNext(getFlowData());
				}else{
					FullScreenDialogLoading dialog = FullScreenDialogLoading.getInstance(getContext(),
							getClass().getSimpleName());
					dialog.show();
					// Otherwise it shows a dialog and waits, polling the verify flag.
					waitForGiftCardVeirfy(dialog);
				}
			}
			
			
		default:
			break;
		}
	}
	
	
	/**
	 * Schedules a single check one second later; the check calls this again until the flag is set,
	 * so polling continues until verification arrives.
	 */
	public void waitForGiftCardVeirfy(FullScreenDialogLoading dialog) {
		Tools.Log("waitForGiftCardVeirfy", "waitForGiftCardVeirfy");
		Tools.Log("waitForGiftCardVeirfy", "getFlowData().isVerify():" + getFlowData().isVerify());
		// The Handler is bound to the calling thread's looper, so the check runs on that thread.
		Handler h = new Handler();
		h.postDelayed(new WaitForGiftCardVeirfy(dialog), 1000);
	}
	
	/**
	 * One poll step, carrying the dialog to close once verification is seen.
	 */
	class WaitForGiftCardVeirfy implements Runnable {
		private FullScreenDialogLoading dialog;
		WaitForGiftCardVeirfy(FullScreenDialogLoading dialog) {
			this.dialog = dialog;
		}

		@Override
		public void run() {
			Tools.Log("WaitForGiftCardVeirfy", "run " + getContainer().toString() );
			Tools.Log("WaitForGiftCardVeirfy", "getFlowData().isVerify():" + getFlowData().isVerify());
			if (getFlowData().isVerify()) {
				// The dialog is cancelled only if it is still showing, and its reference is
				// dropped before the flow advances.
				if (dialog.isShowing()) {
					dialog.cancel();
					dialog = null;
				}
				getContainer().showNext(getFlowData());
			}else{
				waitForGiftCardVeirfy(dialog);	
			}
		}
	}
	
	/**
	 * Handles the server's answer on whether the new gift card purchase can be loaded.
	 */
	public class CanLoadChargeCardRunnable extends DataRunnable<CanLoadReply> {
		private FullScreenDialogLoading pd;

		public CanLoadChargeCardRunnable(FullScreenDialogLoading pd) {
			this.pd = pd;
		}

		@Override
		public void onRun() {
			CanLoadReply clr = getData();
			if (clr.getIsApproved()) {
				if (pd != null) {
					pd.cancel();
				}
				// Resets the card id to load to the purchase event id, the same value
				// AfterCreateGiftCardPurchaseEventId stored.
				getFlowData().setChargeCardInstanceIdToLoad(getFlowData().getGiftCardPurchaseEventId());
				getContainer().showNext(getFlowData());
				
			} else {
				// If the load is not approved, the server's message is shown. The dialog can be
				// dismissed by touching outside it, and cancelling it rebuilds the form, so the
				// user stays on this screen.
				WLDialog dialog = new WLDialog(getContext(), R.style.PauseDialog);
				dialog.setTitle(R.string.card_blocked_title);
				dialog.setMessage(clr.getMessage());
				if (pd != null) {
					pd.cancel();
				}
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onLayoutReady();
					}
				});
				dialog.show();
			}
		}

		@Override
		public void onRunNull() {
			if (pd != null) {
				pd.cancel();
			}
			NoConnectionPopup.getInstance().showNoConnectionPopup(
					getContext(), TAG);

		}

	}


	/**
	 * Receives the id of the newly created purchase event and continues with the can-load check.
	 */
	public class AfterCreateGiftCardPurchaseEventId extends DataRunnable<String> {
		private FullScreenDialogLoading pd;
		public AfterCreateGiftCardPurchaseEventId(FullScreenDialogLoading pd) {
			this.pd = pd;
		}

		@Override
		public void onRun() {
			getFlowData().setGiftCardPurchaseEventId(getData());
			// The purchase event id is used both as the event id and as the charge card instance
			// id to load.
			getFlowData().setChargeCardInstanceIdToLoad(getData());
			CardProvider.getInstance().canLoadChargeCard(getContext(), new CanLoadChargeCardRunnable(pd),
					new DefaultServerExceptionRunnable( getContext(), null, false , GiftCardExitView.class.getSimpleName()), getFlowData().getGiftCardPurchaseEventId());
		}

		@Override
		public void onRunNull() {
			if (pd != null) {
				pd.cancel();
			}
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}

	}
	
	/**
	 * Builds the gift purchase event from the form and the flow data, then sends it.
	 */
	class SendToFriendGift implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			FullScreenDialogLoading pd = FullScreenDialogLoading.getInstance(getContext(), this.getClass().getSimpleName());
			 
			String msgTextBox = ((EditText) getCurrent().findViewById(R.id.giftcard_form_new_textbox)).getEditableText().toString();
			// An empty personal message falls back to the default optional text.
			if (Tools.isStringEmpty(msgTextBox)) {
				msgTextBox = getCurrent().getResources().getString(R.string.giftcard_optional_text);
			} 
			// The flow data keeps the message with only the mandatory line appended. The event
			// message below also gets a sender line, for example "text\nmandatory\nsender line\n".
			msgTextBox += "\n" + ((TextView) getCurrent().findViewById(R.id.giftcard_form_new_textmandatory)).getText();
			
			getFlowData().setMessage(msgTextBox);
			pd.show();
			GiftCardPurchaseEvent giftCardPurchaseEvent = new GiftCardPurchaseEvent();
			giftCardPurchaseEvent.setBusinessId(Tools.getBusinessId());
			giftCardPurchaseEvent.setFromUserId(Tools.getUserId());
			String  name = ((EditText) getCurrent().findViewById(R.id.giftcard_form_new_sneder)).getEditableText().toString();
			// An empty sender field falls back to the user's name.
			if (Tools.isStringEmpty(name)) {
				name = getFlowData().getUser().getName();
			}
			String msgName = String.format(getCurrent().getResources().getString(R.string.giftcard_name_fromat), name, getFlowData().getUser().getPhoneNumber());
			giftCardPurchaseEvent.setFromUserName(name);
			giftCardPurchaseEvent.setToUserName(getFlowData().getSendToName());
			giftCardPurchaseEvent.setToUserPhoneNumber(getFlowData().getSendToPhone());
			giftCardPurchaseEvent.setChargeCardId(getFlowData().getCardInstance().getChargeCardId());
			giftCardPurchaseEvent.setMessage(msgTextBox + "\n" + msgName  + "\n");
			CardProvider.getInstance().createGiftPurchaseEvent(getContext(), new AfterCreateGiftCardPurchaseEventId(pd),
					new DefaultServerExceptionRunnable(getContext(), pd, true, TAG), giftCardPurchaseEvent);
		}
		
	}
	
	
	/**
	 * Last step of the load chain: stores the card instance, fills the form, and closes the dialog
	 * from show().
	 */
	class GetCardInstance extends DataRunnable<OpenChargeCardInstance> {
		FullScreenDialogLoading pd = null;
		public GetCardInstance(FullScreenDialogLoading pd) {
			this.pd = pd;
		}
		
		
		@Override
		public void onRun() {
			getFlowData().setCardInstance(getData());
			onLayoutReady();
			// The dialog is cancelled only after the form is filled, so the user never sees it
			// half empty.
			pd.cancel();
		
		}
		
		@Override
		public void onRunNull() {
			pd.cancel();
			NoConnectionPopup.getInstance().showNoConnectionPopup(
					getContext(), TAG);
		}
	}
	
	/**
	 * Stores the loaded user and then requests the card instance, passing the same dialog along.
	 */
	class LoadUserRunnable extends DataRunnable<User> {
		FullScreenDialogLoading pd = null;

		public LoadUserRunnable(FullScreenDialogLoading pd){
			this.pd = pd;
		}
		
		@Override
		public void onRun() {
			getFlowData().setUser(getData());
			CardProvider.getInstance().getOpenChargeCardInstance(getContext(), 
					new GetCardInstance(pd), new DefaultServerExceptionRunnable(getContext(), null, true, TAG));	
		}
		
		@Override
		public void onRunNull() {
			// With no reply, the popup is shown and the dialog is closed, and the chain stops
			// before the card instance load.
			NoConnectionPopup.getInstance().showNoConnectionPopup(
					getContext(), TAG);
			pd.cancel();
		}
	}
}
