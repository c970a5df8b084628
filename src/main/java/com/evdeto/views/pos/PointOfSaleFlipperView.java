/*
 * Hosts the point-of-sale flow as a stack of views, registering the sale view, the credit card
 * view and, when viral flow is enabled, the thanks view. A payment starts through show(data) with
 * a purchase event id, which comes from a local broadcast, from purchaseEventIdFormNotification or
 * from a polling task that loads purchases and reacts to a pending one. The duringPayment flag,
 * guarded by a class-wide lock, lets only one payment run at a time; while it runs, the broadcast
 * receiver is unregistered and polling is stopped. onBackground clears the views, restarts
 * polling, clears the flag and registers the receiver again.
 */
package com.evdeto.views.pos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.PointOfSaleFlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.PurchaseEvent;
import com.evdeto.model.PurchaseEventStatus;
import com.evdeto.provider.PointOfSaleProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.TimerTask;

public class PointOfSaleFlipperView extends
		BaseFlipperView<PointOfSaleFlowData> {

	private static String TAG = "PointOfSaleFlipperView";

	/**
	 * The lock is static, so the payment check in show is serialized across every instance of this
	 * class, not just one.
	 */
	private static final Object lockObject = new Object();
	private Handler loaderPEHandler = null;
	private LoaderPETimer loaderTimer = null;

	/**
	 * True from the moment show starts a payment until onBackground; any show call in between does
	 * nothing beyond its header setup.
	 */
	private boolean duringPayment = false;

	private NotificationListener notificationListener = null;

	public PointOfSaleFlipperView(Context context, AttributeSet attrs,
			BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, attrs, activity, container);
		this.init();
	}

	public PointOfSaleFlipperView(Context context,
			BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, activity, container);
		this.init();
	}

	public void purchaseEventIdFormNotification(String eventId) {
		Tools.Log("purchaseEventIdFormNotification", "eventId:" + eventId);
		// Empty ids are ignored; otherwise the POS tab is selected without running its own show,
		// the flow starts, and the id is saved under the payment preference.
		if (!Tools.isStringEmpty(eventId)) {
			PointOfSaleFlowData data = new PointOfSaleFlowData();
			data.setPurchaseEventId(eventId);
			this.getContainer().setDisplayedChildWithoutShow(
					MainActivityTabs.POS_TAB.getValue());
			show(data);

			AppPreferences.setString(AppWrapper.getAppWrapper(),
					R.string.pref_payment, eventId);
		}
	}

	@Override
	public void show(PointOfSaleFlowData data) {
		super.preShow();

		if (getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.showHeader(getActivity(), R.id.header_ref);
			GuiUtils.hideHeaderBG(getActivity(), R.id.header_ref);
			GuiUtils.setImageBGToMain(getActivity(), R.id.main_rl);
		}

		Tools.Log(TAG, "duringPayment:" + this.duringPayment);
		synchronized (lockObject) {
			if (!this.duringPayment) {
				this.duringPayment = true;
				// Stops the other two entry points, broadcasts and polling, so they cannot start a
				// second payment while this one runs.
				this.notificationListener.pauseListen();
				loaderPEHandler.removeCallbacks(loaderTimer);

				// A fresh sale view is added for each payment, since initViews removes every view
				// when the flow goes to the background.
				PointOfSaleView posView = new PointOfSaleView(this,
						this.getActivity());
				this.addView(posView);
				super.show(data);
			}
		}
	}

	@Override
	public void showNext(PointOfSaleFlowData data) {
		super.showNext(data);
	}

	@Override
	public void showPrevious(PointOfSaleFlowData data) {
		super.showPrevious(data);
	}

	@Override
	public void show() {
		show(new PointOfSaleFlowData());
	}

	@Override
	public void initViews() {
		// remove the views
		int numOfViews = this.views.size();
		// Removing from the last index down keeps the lower indices valid, so the views list and
		// the child views stay aligned.
		for (int idx = numOfViews - 1; idx >= 0; idx--) {
			this.views.remove(idx);
			this.removeViewAt(idx);
		}
		this.currentViewIdx = 0;
	}

	@Override
	public void hideView() {
		this.getContainer().setDisplayedChild(MainActivityTabs.CARD_TAB);
	}

	@Override
	public void onBackground() {
		Tools.Log(TAG, "onBackground");
		
		initViews();
		// Polling starts here right away; init only creates the task, so no purchase polling
		// happens before the first onBackground.
		this.loaderPEHandler.post(this.loaderTimer);
		this.duringPayment = false;
		this.notificationListener.resumeListen();
	}

	@Override
	public void finish() {
		Tools.Log(TAG, "finish");

		// Unregisters the receiver and cancels pending polling before finishing only the first
		// view in the stack.
		this.notificationListener.stopListen();
		this.loaderPEHandler.removeCallbacks(this.loaderTimer);

		// finish the first view in the stack
		if (this.getViews().size() > 0) {
			((BaseView) this.getViews().get(0)).finish();
		}
	}

	@Override
	public void finishWork() {

	}

	public void init() {
		Tools.Log("PointOfSaleFlipperView", "init");
		this.setInAnimation(this.getContext(), R.anim.switcher);
		this.setOutAnimation(this.getContext(), R.anim.switcher);

		this.addViewClass(PointOfSaleView.class);
		this.addViewClass(CreditCardView.class);
		// The thanks view is registered only when the UseViralFlow resource is set.
		if (this.getResources().getBoolean(R.bool.UseViralFlow)) {
			this.addViewClass(PointOdSaleThanksView.class);
		}

		this.loaderPEHandler = new Handler();
		this.loaderTimer = new LoaderPETimer();

		this.notificationListener = new NotificationListener();
		this.notificationListener.startListen();
	}

	class LoaderPERunnable extends
			DataRunnable<ArrayList<PurchaseEvent>> {

		@Override
		public void onRun() {
			Tools.Log("LoaderPERunnable", "onRun");
			// A payment starts only when the business configuration enables pending-event checks
			// and the first loaded event exists, has an id and is pending; later events in the
			// list are not examined, and the guard in show still drops the call if a payment is
			// already running.
			if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
					.getCheckForPendingPurchaseEvents()
					&& getData() != null
					&& getData().size() > 0
					&& getData().get(0) != null
					&& getData().get(0).getId() != null
					&& getData().get(0).getStatus() == PurchaseEventStatus.PENDING
							.getValue()) {

				PointOfSaleFlowData data = new PointOfSaleFlowData();
				data.setPurchaseEventId(getData().get(0).getId());
				PointOfSaleFlipperView.this.getContainer().setDisplayedChildWithoutShow(
						MainActivityTabs.POS_TAB.getValue());
				PointOfSaleFlipperView.this.show(data);
			}
		}

		@Override
		public void onRunNull() {
		}
	}

	class LoaderPETimer extends TimerTask {
		@Override
		public void run() {
			Tools.Log("LoaderPETimer ", "run");

			PointOfSaleProvider.getInstance().loadPurchases(getActivity(),
					new LoaderPERunnable(),
					new DefaultServerExceptionRunnable(getActivity(), null,
							false, TAG + " LoaderPETimer"));
			// Reschedules itself after time_to_refrech_pe_ms on each run, so polling continues
			// until removeCallbacks in show or finish stops it.
			loaderPEHandler
					.postDelayed(
							this,
							getContext().getResources().getInteger(
									R.integer.time_to_refrech_pe_ms));
		}

	}

	class NotificationListener extends BroadcastReceiver {
		private static final String TAG = "NotificationListener";

		/**
		 * Tracks registration so that repeated pause or resume calls do not unregister or register
		 * twice.
		 */
		private boolean isRegister = false;

		public NotificationListener() {
			this.isRegister = false;
		}

		public void startListen() {
			this.resumeListen();
		}

		public void pauseListen() {
			Tools.Log("NotificationListener", "pauseListen");

			if (this.isRegister) {
				this.isRegister = false;
				// The flag is cleared first; an IllegalArgumentException from unregistering is
				// logged and not rethrown.
				try {
					LocalBroadcastManager.getInstance(
							PointOfSaleFlipperView.this.getActivity())
							.unregisterReceiver(this);
				} catch (IllegalArgumentException e) {
					Tools.Log(e);
				}
			}
		}

		public void resumeListen() {
			Tools.Log("NotificationListener", "resumeListen");

			if (!this.isRegister) {
				LocalBroadcastManager.getInstance(getActivity())
						.registerReceiver(
								this,
								new IntentFilter(getContext()
										.getResources()
										.getString(
												R.string.intent_notification_while_app_running)));
				this.isRegister = true;
			}
		}

		public void stopListen() {
			pauseListen();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Tools.Log("NotificationListener", "onReceive "
					+ intent.getAction());
			if (intent
					.getAction()
					.equals(getContext()
							.getResources()
							.getString(
									R.string.intent_notification_while_app_running))) {
				// The extra key is read exactly as spelled, "purchaseEvenetId"; broadcasts without
				// it are ignored.
				if (intent.hasExtra("purchaseEvenetId")) {
					String eventId = intent.getStringExtra("purchaseEvenetId");
					Tools.Log("NotificationListener", "onReceive eventId:"
							+ eventId);
					PointOfSaleFlowData data = new PointOfSaleFlowData();
					data.setPurchaseEventId(eventId);
					getContainer().setDisplayedChildWithoutShow(
							MainActivityTabs.POS_TAB.getValue());
					show(data);
				}
			}
		}

	}

	class NotificationPERunnable extends
			DataRunnable<PurchaseEvent> {

		@Override
		public void onRun() {
			// Starts the flow only for a pending event, the same status check the polling path
			// makes.
			if (getData().getStatus() == PurchaseEventStatus.PENDING.getValue()) {
				PointOfSaleFlowData data = new PointOfSaleFlowData();
				data.setPurchaseEventId(getData().getId());
				PointOfSaleFlipperView.this.getContainer().setDisplayedChildWithoutShow(
						MainActivityTabs.POS_TAB.getValue());
				PointOfSaleFlipperView.this.show(data);
			}
		}

		@Override
		public void onRunNull() {

		}
	}
}
