/*
 * Hosts the gift card steps in order: contact picker, form, credit card payment and exit screen,
 * all registered in init(). It listens for the giftcardverify action and, when it arrives, marks
 * the flow data of each view as verified. Whenever navigation lands back on the contact picker,
 * the views are reinitialised and the picker gets fresh flow data that keeps only the card
 * instance and the user. finish() stops the listener and then finishes the host activity.
 */
package com.evdeto.views.giftcard;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.InnerActionListener;
import com.evdeto.apptools.Tools;
import com.evdeto.data.GiftCardFlowData;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.R;

public class GiftCardFlipperView extends BaseFlipperView<GiftCardFlowData> {

	private static final String TAG = GiftCardFlipperView.class.getSimpleName();
	/**
	 * Created lazily in show(data) and added as the first view; getData() returns null until then.
	 */
	private GiftCardContactPickerView giftCardContactPickerView = null;
	private GiftCardPaymentVerified giftCardPaymentVerified = null;

	class GiftCardPaymentVerified extends InnerActionListener {
		public GiftCardPaymentVerified(BaseFlipperView<?> fliiperView, int resouceActionString) {
			super(fliiperView, resouceActionString);
		}

		@Override
		public void onRecieveAction(Context context, Intent intent) {
			// fliiperView is the flipper passed in by init(), so the cast below always targets
			// this class.
			Tools.Log(TAG, "onRecieveAction " + fliiperView.toString());
			((GiftCardFlipperView) fliiperView).giftCardTarnsactionIsVerify();
		}
	}

	public void giftCardTarnsactionIsVerify() {
		Tools.Log(TAG, "giftCardTarnsactionIsVerify " + toString());

		// Sets the verify flag on the flow data of every view currently held in views.
		for (int i = 0; i < views.size(); i++) {
			views.get(i).getFlowData().setVerify(true);
		}
	}

	public GiftCardFlipperView(Context context, AttributeSet attrs, BaseActivityAnalytics activity,
			StackFlipperView container) {
		super(context, attrs, activity, container);
		init();
	}

	public GiftCardFlipperView(Context context, BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, activity, container);
		init();
	}

	public GiftCardFlowData getData() {
		return giftCardContactPickerView != null ? giftCardContactPickerView.getFlowData() : null;
	}

	public String getGiftCardId() {
		// Reads from the view at currentViewIdx, so it needs at least one view and a valid index.
		return views.get(currentViewIdx).getFlowData().getGiftCardPurchaseEventId();
	}

	@Override
	public void show(GiftCardFlowData data) {
		Tools.Log(TAG, "show()");
		// The picker is added only once, so repeated show calls reuse it.
		if (giftCardContactPickerView == null) {
			giftCardContactPickerView = new GiftCardContactPickerView(this, getActivity());
			addView(giftCardContactPickerView);
		}
		super.show(data);
		initViews();

	}

	@Override
	public void show() {
		// Starts the flow with empty data.
		show(new GiftCardFlowData());
	}

	@Override
	public void finishWork() {

	}

	@Override
	public void finish() {
		if (giftCardPaymentVerified != null) {
			// Stops receiving the verify action before the activity goes away.
			giftCardPaymentVerified.stopListen();
		}
		getActivity().finish();
	}

	public void init() {
		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		addViewClass(GiftCardContactPickerView.class);
		addViewClass(GiftCardFormView.class);
		addViewClass(CreditCardView.class);
		addViewClass(GiftCardExitView.class);
		// Listening starts at construction, because both constructors call init().
		giftCardPaymentVerified = new GiftCardPaymentVerified(this, R.string.giftcardverify);
		giftCardPaymentVerified.startListen();
	}

	@Override
	public void showNext(GiftCardFlowData data) {
		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		super.showNext(data);

		// Back on the first screen: start a fresh flow, keeping only card and user
		if ((views != null) && (currentViewIdx < views.size())
				&& (views.get(currentViewIdx).getClass() == GiftCardContactPickerView.class)) {
			initViews();

			// The card instance and user are read from the old data before it is replaced; every
			// other field starts from a new GiftCardFlowData.
			OpenChargeCardInstance cardInstance = views.get(currentViewIdx).getFlowData().getCardInstance();

			GiftCardFlowData gcfd = new GiftCardFlowData();
			gcfd.setCardInstance(cardInstance);
			gcfd.setUser(views.get(currentViewIdx).getFlowData().getUser());
			views.get(currentViewIdx).setFlowData(gcfd);

		}
	}

	@Override
	public void showPrevious(GiftCardFlowData data) {
		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		super.showPrevious(data);
		// The same reset as in showNext(), so going back to the picker also starts a fresh flow.
		if ((views != null) && (currentViewIdx < views.size())
				&& (views.get(currentViewIdx).getClass() == GiftCardContactPickerView.class)) {
			initViews();

			OpenChargeCardInstance cardInstance = views.get(currentViewIdx).getFlowData().getCardInstance();

			GiftCardFlowData gcfd = new GiftCardFlowData();
			gcfd.setCardInstance(cardInstance);
			gcfd.setUser(views.get(currentViewIdx).getFlowData().getUser());
			views.get(currentViewIdx).setFlowData(gcfd);

		}
	}

}
