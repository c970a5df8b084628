/*
 * Payment step of an order flow: on show it raises a full-screen loading dialog and fetches the
 * user's open charge card asynchronously. When the card arrives, it is stored in the shared
 * OrderFlowData and doneLoading fills in the price, remaining credit, receipt amount and branch or
 * delivery details, then wires the approve buttons according to the prepayment and
 * one-time-payment configuration flags. Approving either sends the order to OrderProvider and
 * fires local broadcasts, or writes payment details into the flow data and moves to screen 4. The
 * card must be loaded before doneLoading runs, because doneLoading reads the card instance from
 * the flow data.
 */
package com.evdeto.views.order;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.InnerActionListener;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.OrderFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.exception.MustImplementException;
import com.evdeto.model.Branch;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.order.OrderApprovalRequest;
import com.evdeto.model.order.OrderApprovalResult;
import com.evdeto.model.order.ServingOption;
import com.evdeto.provider.CardProvider;
import com.evdeto.provider.OrderProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.List;

public class PaymentOrderView extends BaseView<OrderFlowData> {

	/**
	 * Used as the log tag and as a prefix for the labels passed to the server error handlers.
	 */
	private static String TAG = PaymentOrderView.class.getSimpleName();
	private boolean otp = false;

	/**
	 * A coupon-adjusted price takes precedence when it is non-null; otherwise the order's final
	 * price is used, which may itself be null (doneLoading maps that to 0).
	 */
	private Double getPriceForOrderAfterCouponsDiscount() {
		return getFlowData().getPriceUpdatedByCoupons() != null ? getFlowData().getPriceUpdatedByCoupons() : getFlowData().getOrder().getFinalPrice();
	}
	public PaymentOrderView(BaseFlipperView<OrderFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		// Inflates the payment layout, so the view lookups through getCurrent below can find their
		// views.
		init(R.layout.order_payment_main);
	}

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();
		GuiUtils.hideHeader(getContext(),R.id.header_ref);
		GuiUtils.HideFooter(getContext());
		// With the NewDesign resource flag, the main background is also recoloured to the menu
		// colour.
		if(getResources().getBoolean(R.bool.NewDesign)){
			GuiUtils.hideHeader(getContext(),R.id.header_ref);

			GuiUtils.setColorBGToMain(getContext(),R.id.main_rl,R.color.MenuBG);
		}
	}

	@Override
	public void show(OrderFlowData o) {
		Tools.Log(TAG, "show " + o.getMenuItemId());
		Tools.Log(TAG, "show " + o.getOrder());
		// The order may be null here, so its id is logged only when present.
		if(o.getOrder()!= null)
			Tools.Log(TAG, "show " + o.getOrder().getId());

		super.show(o);
		getContext().analyticsEvent("Order", "Payment", "show", "", 0l);
		// Flow data is stored before the card request starts, because CardLoadRunnable ignores the
		// result when the flow data is null.
		setFlowData(o);
		// This dialog is cancelled in doneLoading, which runs after the card request returns
		// with flow data set, or when the card request fails.
		FullScreenDialogLoading.getInstance(getContext(), "").show();
		// index of this screen in the order flow
		getFlowData().setLatestIdxScreeneHisrtory(3);
		// Hides only this view's inline loader; the full-screen dialog stays up until the card
		// result arrives.
		Tools.HideLoading(getCurrent());


		// Success goes to CardLoadRunnable, which stores the card and calls doneLoading; the error
		// handler receives the same dialog instance so it can dismiss it on failure.
		CardProvider.getInstance().getOpenChargeCardInstance(
				getContext(),
				new CardLoadRunnable(),
				new DefaultServerExceptionRunnable(getContext(), FullScreenDialogLoading.getInstance(getContext(), ""), false, TAG + "show"));
		((TextViewFont)getCurrent().findViewById(R.id.order_header_back_tv)).setText(getCurrent().getResources().getString(R.string.back_button));
		((View)getCurrent().findViewById(R.id.order_header_back_iv)).setOnClickListener(new GoBack());
		((View)getCurrent().findViewById(R.id.order_header_back_tv)).setOnClickListener(new GoBack());
		((View)getCurrent().findViewById(R.id.order_header_go_to_menu)).setOnClickListener(new GoToMenu());

	}

	/**
	 * Runs once card data is in the flow data, either from show or from reloadCard, and redraws
	 * the whole screen from it.
	 */
	private void doneLoading() {

		FullScreenDialogLoading.getInstance(getContext(), "").cancel();
		Double finalPrice =  getPriceForOrderAfterCouponsDiscount();
		// A missing price is shown and treated as zero; for example, 12.5 is shown as "12.50"
		// through the "%2.2f" format below.
		if (finalPrice == null)
			finalPrice = 0.0;
		updateBranch();
		initCurrencySign();
		((TextViewFont)getCurrent().findViewById(R.id.card_simple_amount)).setText(String.format("%2.2f", finalPrice));
		((TextViewFont) getCurrent().findViewById(R.id.card_simple_amount)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
		((TextViewFont) getCurrent().findViewById(R.id.card_simple_amount_cs)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
		// Remaining credit is computed from the card instance; it is unboxed later in the
		// shortfall comparison.
		Double leftAmountOnCard = Tools.getLeftAmountFromCard(getFlowData().getCardInstance());
		boolean usePurchase = AppWrapper.getAppWrapper().getBusinessAppConfiguration().getPrePaymentEnabled();
		boolean useOtp = AppWrapper.getAppWrapper().getBusinessAppConfiguration().getOneTimePaymentEnabled();
		// Credit-left text appears only with prepayment enabled; inside that branch, the receipt
		// line is shown only when one-time payment is disabled, and it is hidden otherwise.
		if(usePurchase) {
			((TextViewFont) getCurrent().findViewById(R.id.order_payment_left_on_card)).setText(String.format(getCurrent().getResources().getString(R.string.pos_credit_left), Tools.getCurrency(getFlowData().getCardInstance()), leftAmountOnCard));
			((TextViewFont) getCurrent().findViewById(R.id.order_payment_left_on_card)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
		if(!useOtp) {


			// A coupon receipt price wins; otherwise it is final price minus discount, for example
			// 50 − 5 = 45. If either amount is missing it is null and the receipt text is left
			// unchanged.
			Double receiptPrice = getFlowData().getReceiptPriceUpdatedByCoupons() != null ? getFlowData().getReceiptPriceUpdatedByCoupons() : (getFlowData().getOrder().getFinalPrice() != null && getFlowData().getOrder().getFinalDiscountAmount() != null ? Double.valueOf(getFlowData().getOrder().getFinalPrice() - getFlowData().getOrder().getFinalDiscountAmount()) : null);

			if (receiptPrice != null)
				((TextViewFont) getCurrent().findViewById(R.id.order_payment_receipt)).setText(String.format(getCurrent().getResources().getString(R.string.pos_charge_at_receipt), Tools.getCurrency(getFlowData().getCardInstance()), receiptPrice));
			((TextViewFont) getCurrent().findViewById(R.id.order_payment_receipt)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
		}else
			getCurrent().findViewById(R.id.order_payment_receipt).setVisibility(View.INVISIBLE);
		}else
			getCurrent().findViewById(R.id.order_payment_left_on_card).setVisibility(View.INVISIBLE);

		// Runs whatever the flags are, rewriting the receipt text whenever both amounts exist; any
		// visibility set above is left as it was.
		if (getFlowData().getOrder().getFinalPrice() != null && getFlowData().getOrder().getFinalDiscountAmount() != null) {
			Double receiptPrice = getFlowData().getReceiptPriceUpdatedByCoupons() !=null ? getFlowData().getReceiptPriceUpdatedByCoupons() : getFlowData().getOrder().getFinalPrice() - getFlowData().getOrder().getFinalDiscountAmount();
			((TextViewFont) getCurrent().findViewById(R.id.order_payment_receipt)).setText(String.format(getCurrent().getResources().getString(R.string.pos_charge_at_receipt), Tools.getCurrency(getFlowData().getCardInstance()), receiptPrice));
			((TextViewFont) getCurrent().findViewById(R.id.order_payment_receipt)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
		}

		ButtonWText bApprove = ((ButtonWText) getCurrent().findViewById(R.id.order_payment_approve));
		if(usePurchase) {
			// A free order gets a plain approve button with no icon and skips the credit check.
			if (finalPrice == 0) {
				bApprove.hideIcon();
				bApprove.getFirstLine().setText(R.string.order_approve);
				bApprove.getSecondLine().setTextWithCD(null);
				bApprove.setOnClickListener(new ApproveOrderToPayment());
			} else {
				bApprove.showIcon();
				// Shortfall case: with price 30 and credit 20, requiredBalance is 10. That value
				// and the load amount Tools derives from the card are stored in the flow data for
				// the card screen.
				if (leftAmountOnCard < finalPrice) { //Need to buy some credit

					double requiredBalance = finalPrice - leftAmountOnCard;
					bApprove.getFirstLine().setTextWithCD(R.string.load_title);
					bApprove.getSecondLine().setTextWithCD(Tools.getBuyCreditTextFromCard(getFlowData().getCardInstance(), requiredBalance));
					getFlowData().setRequiredBalanceInCard(requiredBalance);
					getFlowData().setRequiredLoadAmount(Tools.calcRequiredLoadAmountFromCard(getFlowData().getCardInstance(), requiredBalance));
					bApprove.setOnClickListener(new GoToCardView());

				} else { // Regular payment
					// Credit covers the price, so the button approves the order directly.
					bApprove.getFirstLine().setText(R.string.order_approve_prepaid);
					bApprove.getSecondLine().setTextWithCD(null);
					bApprove.setOnClickListener(new ApproveOrderToPayment());
				}
			}
		}else
			bApprove.setVisibility(View.GONE);
		// Enabled in every case, including when the button is hidden.
		bApprove.setEnabled(true);
		ButtonWText bApproveOtp = ((ButtonWText) getCurrent().findViewById(R.id.order_payment_approve_otp));
		// The one-time-payment button is shown only when that option is enabled and the price is
		// positive.
		if(useOtp && finalPrice > 0.0){
			bApproveOtp.getFirstLine().setText(R.string.order_approve_otp);
			bApproveOtp.getSecondLine().setTextWithCD(null);
			// The small threshold sends near-zero prices, such as rounding leftovers, to direct
			// approval instead of the card screen.
			if(getPriceForOrderAfterCouponsDiscount() > 0.0001)
				bApproveOtp.setOnClickListener(new GoToCardViewOTP());
			else
				bApproveOtp.setOnClickListener(new ApproveOrderToPayment());
		}else bApproveOtp.setVisibility(View.GONE);
		bApproveOtp.setEnabled(true);
		ButtonWText bCancel = ((ButtonWText) getCurrent().findViewById(R.id.order_payment_cancel));
		bCancel.setOnClickListener(new CancelOrder());
	}

	/**
	 * Same path as the hardware back button, so analytics, navigation and listener cleanup stay
	 * identical.
	 */
	class GoBack implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PaymentOrderView.this.onBackPressed();
		}

	}
	/**
	 * Jumps to screen 0 of the flow, keeping the current flow data.
	 */
	class GoToMenu implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PaymentOrderView.this.getContext().analyticsEvent("Order", "Payment", "GoToMenu", "", 0l);



			PaymentOrderView.this.getContainer().showSpecificView(
					0,
					PaymentOrderView.this.getFlowData());
			// getInstance creates the shared listener if none exists yet, so this call may create
			// one only to stop it immediately.
			ReloadCardNotificationListener.getInstance(getContainer(),R.string.orderreloadcard,PaymentOrderView.this).stopListen();

		}
	}
	class CancelOrder implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			PaymentOrderView.this.getContext().analyticsEvent("Order", "Payment", "CancelOrder", "", 0l);
			PaymentOrderView.this.onBackPressed();
		}
	}

	/**
	 * Sends the approval request with order id, user id and coupon batch index; serving option and
	 * order id are captured now for the result handler.
	 */
	class ApproveOrderToPayment implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			PaymentOrderView.this.getContext().analyticsEvent("Order", "Payment", "ApproveOrder", "", 0l);

			FullScreenDialogLoading pdl = FullScreenDialogLoading
					.getInstance(PaymentOrderView.this.getContext(), this.getClass().getSimpleName());
			pdl.show();
			PaymentOrderView.this.getContainer().finishWork();
			OrderApprovalRequest oaReq = new OrderApprovalRequest();
			oaReq.setOrderId(PaymentOrderView.this.getFlowData().getOrder().getId());
			oaReq.setUserId(Tools.getUserId());
			oaReq.setCouponsBatchIndex(PaymentOrderView.this.getFlowData().getCouponBatchIndex());
			OrderProvider
					.getInstance()
					.approveOrder(
							PaymentOrderView.this.getContext(),
							new ApproveOrderResult(pdl, PaymentOrderView.this.getFlowData().getServingOptionString(),PaymentOrderView.this.getFlowData().getOrder().getId(),PaymentOrderView.this.getContext()),
							oaReq,
							new DefaultServerExceptionRunnable(PaymentOrderView.this.getContext(), pdl, false, TAG + "ApproveOrderToPayment"));
			// Action names are the package name plus a resource string; the reload-card broadcast
			// goes out straight away, without waiting for the server reply.
			String act = AppWrapper.getAppWrapper().getPackageName() + AppWrapper.getAppWrapper().getResources().getString(R.string.reloadcard);
			Tools.Log(TAG, "send broadcast:" + act);
			LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(new Intent().setAction(act));

			//Show status

			AppWrapper.getAppWrapper().addOrderIdToShowStatus(getFlowData().getOrder().getId());

			String actOrder = AppWrapper.getAppWrapper().getPackageName() + AppWrapper.getAppWrapper().getResources().getString(R.string.order_approved);
			Tools.Log(TAG, "send broadcast:" + actOrder);
			// The approved broadcast carries an empty order number here; a second broadcast with
			// the transaction id follows from ApproveOrderResult when one is returned.
			Intent i = new Intent().setAction(actOrder);
			i.putExtra("servingOptionStr",getFlowData().getServingOptionString());
			i.putExtra("orderNumStr","");
			Tools.Log(TAG, "servingOptionStr:" +getFlowData().getServingOptionString());
			Tools.Log(TAG, "orderNumStr:  " );
			LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(i);
			// The dialog closes right after sending, so the server reply is handled without a
			// visible loader.
			pdl.cancel();
		}

	}

	/**
	 * Prepares a one-time payment and moves to screen 4; when coupons were applied, the order's
	 * final price is overwritten with the coupon price so the next screen sees the discounted
	 * amount.
	 */
	class GoToCardViewOTP implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(getFlowData().getCouponBatchIndex() != null && getFlowData().getPriceUpdatedByCoupons() != null) {
				getFlowData().getOrder().setFinalPrice(getFlowData().getPriceUpdatedByCoupons());
			}
			getFlowData().setOneTimePayment(true);
			getFlowData().setOneTimePaymentAmount(getPriceForOrderAfterCouponsDiscount());
			getFlowData().setOrderId(getFlowData().getOrder().getId());
			getFlowData().setCouponBatchIndex(getFlowData().getCouponBatchIndex());
			getFlowData().setPurchaseEventId(getFlowData().getOrder().getPurchaseEventId());
			getFlowData().setCouponBatchIndex(getFlowData().getCouponBatchIndex());
			getContainer().showSpecificView(
					4,
					getFlowData());
		}

	}
	/**
	 * Same hand-off to screen 4 as the one-time-payment path, but for a credit load, so
	 * oneTimePayment is set to false.
	 */
	class GoToCardView implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(getFlowData().getCouponBatchIndex() != null && getFlowData().getPriceUpdatedByCoupons() != null) {
				getFlowData().getOrder().setFinalPrice(getFlowData().getPriceUpdatedByCoupons());
			}
			getFlowData().setOneTimePayment(false);
			getFlowData().setOneTimePaymentAmount(getPriceForOrderAfterCouponsDiscount());
			getFlowData().setOrderId(getFlowData().getOrder().getId());
			getFlowData().setCouponBatchIndex(getFlowData().getCouponBatchIndex());
			getFlowData().setPurchaseEventId(getFlowData().getOrder().getPurchaseEventId());
			getContainer().showSpecificView(
					4,
					getFlowData());
		}

	}

	/**
	 * Handles the server's approval reply, using the serving option and order id captured when the
	 * request was made.
	 */
	class ApproveOrderResult extends DataRunnable<OrderApprovalResult> {

		FullScreenDialogLoading pdl;
		AppCompatActivity context;
		String servingOptionStr = null;
		String orderId = null;

		public ApproveOrderResult(FullScreenDialogLoading fullScreenDialogLoading, String servingOptionStr,String orderId,AppCompatActivity activity) {
			this.pdl = fullScreenDialogLoading;
			this.servingOptionStr = servingOptionStr;
			this.orderId = orderId;
			this.context = activity;
		}
		@Override
		public void onRun() {
			OrderApprovalResult oar = (OrderApprovalResult) getData();
			Tools.Log(TAG, "ApproveOrderResult:" + oar.getStatus());
			// Uses the order from the current flow data, not the captured orderId field.
			AppWrapper.getAppWrapper().addOrderIdToShowStatus(getFlowData().getOrder().getId());
			// A null status or any value other than -1 counts as success, but broadcasts are sent
			// only when a transaction id is present, which then becomes the order number.
			if (oar.getStatus() == null || oar.getStatus() != -1) {
				if(oar.getTransactionId() !=null){
					String act = AppWrapper.getAppWrapper().getPackageName() + AppWrapper.getAppWrapper().getResources().getString(R.string.order_approved);
					Tools.Log(TAG, "send broadcast:" + act);
					Intent i = new Intent().setAction(act);
					i.putExtra("servingOptionStr",servingOptionStr);
					i.putExtra("orderNumStr",oar.getTransactionId());
					Tools.Log(TAG, "servingOptionStr:" + servingOptionStr);
					Tools.Log(TAG, "orderNumStr:" + oar.getTransactionId());
					LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(i);
					// Clears the remembered latest order before asking listeners to reload the
					// card.
					Tools.cleanLatestOrderId();
					String actToReload = AppWrapper.getAppWrapper().getPackageName() + AppWrapper.getAppWrapper().getResources().getString(R.string.reloadcard);
					Tools.Log(TAG, "send broadcast:" + act);
					LocalBroadcastManager.getInstance(AppWrapper.getAppWrapper()).sendBroadcast(new Intent().setAction(actToReload));
				}
			}

		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(
					PaymentOrderView.this.getContext(), TAG
			);
		}
	}

	/**
	 * Shared by show and reloadCard; a fetched card replaces the one in the flow data and the
	 * screen is redrawn.
	 */
	class CardLoadRunnable extends DataRunnable<OpenChargeCardInstance> {

		@Override
		public void onRun() {
			if(getFlowData() != null) {
				getFlowData().setCardInstance(getData());
				doneLoading();
			}
		}

		@Override
		public void onRunNull() {
			// A null card dismisses the loading dialog raised in show before showing the popup.
			FullScreenDialogLoading.getInstance(getContext(), "").cancel();
			NoConnectionPopup.getInstance().showNoConnectionPopup(
					PaymentOrderView.this.getContext(), TAG
			);
		}
	}
	/**
	 * Fills in pickup branch and timing, or the delivery address; it returns early, leaving those
	 * fields untouched, when branches, order or branch id are missing.
	 */
	private void updateBranch(){
		if(((OrderFlowData)getFlowData()).getBranches() == null || getFlowData().getOrder()==null || getFlowData().getOrder().getBranchId()==null)
			return;

		String bId = getFlowData().getOrder().getBranchId();
		List<Branch> branches = ((OrderFlowData)getFlowData()).getBranches();
		// There is no break, so if several branches share the id, the last match sets the text.
		for(Branch b : branches){
			if(bId.equals(b.getId())){
				((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_branchname)).setText(String.format(getCurrent().getResources().getString(R.string.order_pickup_from),b.getName()));
				((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_branchname)).setTextColor(getCurrent().getResources().getColor(R.color.SettingsHistoryRefund));
			}
		}
		ServingOption servingOption = getFlowData().getServingOption();
		// Delivery options replace the branch text with the serving option tag and show the
		// address in the time field.
		if(servingOption.getNeedsAddress()!= null && servingOption.getNeedsAddress()){
			((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_branchname)).setText(servingOption.getServingOptionTag());
			((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_branchname)).setTextColor(getCurrent().getResources().getColor(R.color.SettingsHistoryRefund));
			if(getFlowData().getOrder().getDeliveryAddress()!= null){
				((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_time)).setText(getFlowData().getOrder().getDeliveryAddress().toString());
			}
			else {

				// Without a delivery address, the user is sent back a screen and the hiding of the
				// branch controls below is skipped.
				onBackPressed();
				return;
			}

		}else {
			String timeStr = getFlowData().getServingOptionString();
			// Under one second means ready now; otherwise whole minutes are shown by integer
			// division, so 150000 ms shows as 2.
			if (getFlowData().getOrder().getMsToOrderReady() < 1000) {
				((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_time)).setText(String.format(getCurrent().getResources().getString(R.string.order_time_to_pickup_now), timeStr));
			} else
				((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_time)).setText(String.format(getCurrent().getResources().getString(R.string.order_time_to_pickup), timeStr, String.valueOf(getFlowData().getOrder().getMsToOrderReady() / 60000)));
		}
		((TextViewFont) getCurrent().findViewById(R.id.order_branch_view_time)).setTextColor(getResources().getColor(R.color.MenuHeaderText));
		// The branch picker and bottom area are hidden because the branch is fixed at this step.
		getCurrent().findViewById(R.id.order_branch_view_ddbranchlist).setVisibility(View.INVISIBLE);
		getCurrent().findViewById(R.id.order_branch_view_bottom).setVisibility(View.INVISIBLE);
	}

	/**
	 * Goes to the previous screen with the same flow data, hides the keyboard and stops the shared
	 * reload listener.
	 */
	@Override
	public void onBackPressed() {
		Tools.Log(TAG, "onBackPressed");
		getContext().analyticsEvent("Order", "Payment", "OnBackPressed", "", 0l);
		getContainer().showPrevious(getFlowData());
		GuiUtils.hideKeyboard(getContext());
		ReloadCardNotificationListener.getInstance(getContainer(),R.string.orderreloadcard,this).stopListen();
	}

	@Override
	public boolean isSettingsActive() {
		return false;
	}
	/**
	 * Refetches the card with no dialog passed to the error handler; on success doneLoading
	 * redraws the screen and cancels the shared dialog instance.
	 */
	public void reloadCard() {
		CardProvider.getInstance().getOpenChargeCardInstance(
				getContext(),
				new CardLoadRunnable(),
				new DefaultServerExceptionRunnable(getContext(), null, false, TAG + "show"));

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result for request code 5231 reloads the card, whatever the result code.
		if (requestCode== 5231) {
			Tools.Log(TAG, "onActivityResult ZooZ_Activity_ID");
			Tools.Log(TAG, "resultCode " + resultCode);

			reloadCard();
		}
	}

	/**
	 * Static singleton that reloads the card when its action arrives; the first getInstance call
	 * fixes the flipper view and the PaymentOrderView, and later calls return that same instance
	 * even if they pass a different view.
	 */
	static class ReloadCardNotificationListener extends InnerActionListener{
		private static ReloadCardNotificationListener instance=null;
		private static String TAG = ReloadCardNotificationListener.class.getSimpleName();

		private PaymentOrderView pov;
		protected ReloadCardNotificationListener(BaseFlipperView<?> fliiperView, int resouceActionString,PaymentOrderView pov){
			super(fliiperView, resouceActionString);
			Tools.Log(TAG, "ReloadCardNotificationListener");
			this.pov = pov;
		}
		public static ReloadCardNotificationListener getInstance(BaseFlipperView<?> fliiperView, int resouceActionString, PaymentOrderView pov) {
			if (instance == null) {
				instance = new ReloadCardNotificationListener(fliiperView, resouceActionString,pov);
			}
			return instance;
		}

		@Override
		public void onRecieveAction(Context context, Intent intent) throws MustImplementException {
			Tools.Log(TAG, "onRecieveAction");
			pov.reloadCard();
			stopListen();
		}

	}

}
