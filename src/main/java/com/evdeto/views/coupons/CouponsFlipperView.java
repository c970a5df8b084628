/*
 * Hosts the coupon screens, opening on CouponsView, and keeps the footer news badge showing the
 * number of unseen coupon instances. init starts polling: MyCouponsLoaderTimer asks
 * CouponsProvider for the count and reposts itself on loaderHandler after a resource-defined
 * delay. show stops the polling while the screen is visible, onBackground fetches at once and
 * restarts it, and finish stops it and unregisters the listener. NotificationListener takes local
 * broadcasts about notifications that arrive while the app runs, updates the badge, reloads the
 * list when shown, and collects instance ids whose notifications it later cancels.
 */
package com.evdeto.views.coupons;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CouponsFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class CouponsFlipperView extends BaseFlipperView<CouponsFlowData>
{
	private static String TAG = "CouponsFlipperView";
	private CouponsView couponsView = null;
	/**
	 * Built with no Looper argument in init, so the timer runs on the looper of the thread that
	 * constructs this view.
	 */
	public Handler loaderHandler = null;
	/**
	 * Extends TimerTask but is only scheduled through loaderHandler here.
	 */
	private MyCouponsLoaderTimer loaderTimer = null;
	private NotificationListener notificationListener = null;
	/**
	 * True between show and finish or onBackground; decides whether a broadcast reloads the list
	 * and clears notifications.
	 */
	private boolean isShown = false;

	public CouponsFlipperView(Context context, AttributeSet attrs, BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, attrs, activity, container);
		init();
	}

	public CouponsFlipperView(Context context, BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, activity, container);
		init();
	}


	public void init()
	{
		addViewClass(CouponsView.class);

		addViewClass(CouponPolicyDetails.class);
		addViewClass(CouponShareChooseView.class);
		addViewClass(CouponShareMessageView.class);
		addViewClass(CouponShareThankView.class);

		loaderTimer = new MyCouponsLoaderTimer();
		loaderHandler = new Handler();
		// The first count request runs on the next loop pass; later ones are reposted by the task
		// itself.
		loaderHandler.post(loaderTimer);
		
		notificationListener = new NotificationListener();
		notificationListener.startListen();
	}

	public void show(CouponsFlowData data)
	{
		super.preShow();
		if (getResources().getBoolean(R.bool.NewDesign))
		{
			GuiUtils.hideHeader(getActivity(), R.id.header_ref);

			GuiUtils.setColorBGToMain(getActivity(), R.id.main_rl, R.color.CouponsBG);		
		}
		// Polling pauses while the coupons screen is visible; onBackground restarts it.
		loaderHandler.removeCallbacks(loaderTimer);

		GuiUtils.MarkCurrent((MainActivity) getActivity(), MainActivityTabs.NEWS_TAB);
		
		// Reuses the existing CouponsView unless the base class's views list has been emptied.
		if ((couponsView == null) || (views.size() == 0))
		{
			couponsView = new CouponsView(this, getActivity());
			addView(couponsView);
		}

		super.show(data);
		initViews();

		this.isShown = true;
		// Notifications that arrived before the screen was shown are dismissed now that the user
		// is looking at the list.
		notificationListener.cancelAllNotifications();
	}
	
	
	@Override
	public void finishWork()
	{
		initViews();
		// Resets to the first view before switching the container to the card tab.
		currentViewIdx = 0;
	
		getContainer().setDisplayedChild(MainActivityTabs.CARD_TAB);
	}
	@Override
	public void finish()
	{
		this.isShown = false;
		
		Tools.Log(TAG, "finish");
		loaderHandler.removeCallbacks(loaderTimer);		
		
		notificationListener.stopListen();
	}

	@Override
	public void onBackground()
	{
		this.isShown = false;
		
		updateNumMyUnseenCoupons();
		
		// removeCallbacks removes every queued post of loaderTimer, so show stops all pending
		// runs.
		loaderHandler.postDelayed(loaderTimer, getContext().getResources().getInteger(R.integer.time_to_refresh_num_unseen_coupons_ms));
	}	
	

	public void setNumMyUnseenCouponInstances(int numUnseen)
	{
		GuiUtils.SetFooterNewsBadge(getActivity(), numUnseen);		
	}

	private void onNotifyNumUnseen(int numUnseen)
	{
		setNumMyUnseenCouponInstances(numUnseen);

		if (isShown)
		{
			if (couponsView != null)
			{
				couponsView.loadMyCouponInstances();
			}
			
			notificationListener.cancelAllNotifications();
		}
	}

	class MyCouponsLoaderTimer extends TimerTask
	{
		@Override
		public void run()
		{
			Tools.Log("MyCouponsLoaderTimer ", "run");

			CouponsProvider.getInstance().getNumMyUnseenCouponInstances(getActivity(), new updateNumMyUnseenCouponsRunnable(),
					new DefaultServerExceptionRunnable(getActivity(), null, false, TAG + " MyCouponsLoaderTimer"));

			// Reposts after each request whatever its outcome, giving a fixed-interval poll until
			// removeCallbacks is called.
			loaderHandler.postDelayed(this, getContext().getResources().getInteger(R.integer.time_to_refresh_num_unseen_coupons_ms));
		}
	}
	
	private void updateNumMyUnseenCoupons()
	{
		CouponsProvider.getInstance().getNumMyUnseenCouponInstances(getActivity(), new updateNumMyUnseenCouponsRunnable(),
																						new DefaultServerExceptionRunnable(getActivity(), null, false, TAG + " updateNumMyUnseenCoupons"));
	}
	
	/**
	 * Updates the footer badge with the fetched count, or hides the counter when no count comes
	 * back.
	 */
	private class updateNumMyUnseenCouponsRunnable extends DataRunnable<Integer>
	{
		@Override
		public void onRun()
		{
			int numUnseen = getData();
			setNumMyUnseenCouponInstances(numUnseen);
		}

		@Override
		public void onRunNull()
		{
			GuiUtils.HideFooterNewsCounter(getActivity());
		}
	}	
	
	class NotificationListener extends BroadcastReceiver
	{
		private static final String TAG = "CouponNotificationListener";
		/**
		 * Guards against registering twice or unregistering a receiver that is not registered.
		 */
		private boolean isRegister = false;
		
		private List<String> ciIds2Cancel;
		
		public NotificationListener()
		{
			this.isRegister = false;
			ciIds2Cancel = new ArrayList<String>();
		}
		
		public void startListen()
		{
			resumeListen();
		}
		
		public void stopListen()
		{
			pauseListen();
		}
		
		public void pauseListen()
		{
			Tools.Log(TAG, "pauseListen");
			if (isRegister)
			{
				this.isRegister = false;
				try
				{
					LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
				}
				catch (IllegalArgumentException e)
				{
					Tools.Log(e);
				}
			}
		}
		
		public void resumeListen()
		{
			Tools.Log(TAG, "resumeListen");
			if (!isRegister)
			{
				LocalBroadcastManager.getInstance(getActivity())
					.registerReceiver(
							this, new IntentFilter(
									getContext().getResources().getString(
											R.string.intent_notification_while_app_running)));
				this.isRegister = true;
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Tools.Log(TAG, "onReceive " + intent.getAction());			

			// The IntentFilter already limits the action, so this check repeats it.
			if (intent.getAction().equals(getContext().getResources().getString(R.string.intent_notification_while_app_running)))
			{
				// Broadcasts without couponInstanceId are ignored; a missing numUnseen counts as
				// 0.
				if (intent.hasExtra("couponInstanceId"))
				{
					String couponInstanceId = intent.getStringExtra("couponInstanceId");
					int numUnseen = intent.getIntExtra("numUnseen", 0);
					Tools.Log(TAG, "onReceive couponInstanceId:" + couponInstanceId);
					
					// Ids pile up until cancelAllNotifications runs, either on show or on a
					// broadcast while the screen is shown.
					ciIds2Cancel.add(couponInstanceId);
					
					onNotifyNumUnseen(numUnseen);					
				}
			}
		}
		
		public void cancelAllNotifications()
		{
			NotificationManager mNotificationManager = ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE));
			
			for (String couponInstanceId : ciIds2Cancel)
			{
				// The notification id used for cancel is the hashCode of the instance id string.
				mNotificationManager.cancel(couponInstanceId.hashCode());
				Tools.Log("cancelAllNotifications ", "cancelled Notification for couponInstanceId: " + couponInstanceId);
			}
			
			ciIds2Cancel.clear();
		}
	}

	/**
	 * Shows the coupon flow with empty flow data.
	 */
	public void show()
	{
		show(new CouponsFlowData());
	}

}
