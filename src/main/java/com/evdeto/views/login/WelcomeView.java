/*
 * Shows the splash layout and checks the connection through NetworkProvider.
 * ConnectionAliveRunnable receives the answer. When the connection is alive, afterWelcome runs at
 * once. When it is not, a non-cancellable error dialog appears, and its OK button still calls
 * afterWelcome. afterWelcome waits one second, then sends registered users to HomeActivity or
 * MainActivity, or hands unregistered users to the container's finishWork.
 */
package com.evdeto.views.login;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.FlowData;
import com.evdeto.data.NetworkProvider;
import com.evdeto.dialog.WLDialog;
import com.evdeto.push.GcmIntentService;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

public class WelcomeView extends BaseView<FlowData>{
	private static String TAG = WelcomeView.class.getSimpleName();
	
	public WelcomeView(BaseFlipperView<FlowData> father, BaseActivityAnalytics context) {
		super(father,context);
		init( R.layout.splash);
	}
	
	@Override
	public void onAppear() {
		super.onAppear();
		GuiUtils.hideHeader(getContext() , R.id.login_header);
	}
	

	@Override
	public void show( FlowData data) {
		super.show(data);
		setFlowData(data);
		// The rest of the splash flow continues only from the ConnectionAliveRunnable callback.
		NetworkProvider.getInstance().isConnectionAlive(getContext(), new ConnectionAliveRunnable());
	}
	
	private void afterWelcome() {
		try {
			// Pauses one second before reading the registration flag. An interruption is only
			// logged and does not stop the flow.
			Thread.sleep( 1000 );
		} catch( InterruptedException e ) {
			Tools.Log( e );
		}
		boolean isRegistered = AppPreferences.getBoolean(getContext() , R.string.pref_user_registered);
		Tools.Log(TAG , "afterWelcome" + isRegistered);
		
		if (isRegistered) {
			Intent origIntent = getContext().getIntent();
			Intent newIntent;
			// UseHomeActivity selects which activity registered users land in.
			if(getResources().getBoolean(R.bool.UseHomeActivity))
				newIntent = new Intent(getContext().getApplicationContext() , HomeActivity.class);
			else
				newIntent = new Intent(getContext().getApplicationContext() ,MainActivity.class);
			NotificationManager mNotificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Each notification extra is checked on its own, so several can be forwarded together.
			// A present id cancels the notification posted under its hashCode and is copied into
			// the new intent.
			if (origIntent.hasExtra("fromNotification")) {
				Tools.Log(TAG, "OnCreate fromNotification");
				String purchaseEventId = origIntent.getExtras().getString(
						"purchaseEventId");
				Tools.Log(TAG, "OnCreate purchaseEventId:" + purchaseEventId);
				
				if (purchaseEventId != null) {
					mNotificationManager.cancel(purchaseEventId.hashCode());
					newIntent.putExtra("purchaseEventId", purchaseEventId);
				}
			}
			if (origIntent.hasExtra("fromMessage")) {
				Tools.Log(TAG, "OnCreate fromMessage");
				String messageId = origIntent.getExtras().getString(
						"messageId");
				Tools.Log(TAG, "OnCreate messageId:" + messageId);
			
				if (messageId != null) {
					mNotificationManager.cancel(messageId.hashCode());
					newIntent.putExtra("messageId", messageId);
				}
			}
			if (origIntent.hasExtra("fromCouponNotification")) {
				Tools.Log(TAG, "OnCreate fromCouponNotification");
				String couponInstanceId = origIntent.getExtras().getString(
						"couponInstanceId");
				// numUnseen defaults to 1 when the extra is missing. It is forwarded only when a
				// coupon id is present.
				int numUnseen = origIntent.getExtras().getInt(
						"numUnseen" , 1);
				Tools.Log(TAG, "OnCreate couponInstanceId:" + couponInstanceId);
				
				if (couponInstanceId != null) {
					mNotificationManager.cancel(couponInstanceId.hashCode());
					newIntent.putExtra("couponInstanceId", couponInstanceId);
					newIntent.putExtra("numUnseen", numUnseen);
				}
			}
			// Two further notifications, with fixed ids, are cleared on every registered launch.
			mNotificationManager.cancel(57238);
			mNotificationManager.cancel(GcmIntentService.cancelPurchaseMessageId);
			// The stored latest card amount is reset to 0 before the next activity starts.
			AppWrapper.getAppWrapper().setLatestAmountOnCard(0);
			getContext().startActivity(newIntent);
			getContext().overridePendingTransition(R.anim.switcher, R.anim.switcher);
			getContext().analyticsEvent("OpenCard", "OpenCard", "OpenCardView", "Start", 0);
		} else {
			// Unregistered users move on to the container's next flipper.
			getContainer().finishWork();
		}
	}
	
	
	/**
	 * Treats a null answer the same as false. In either case the error dialog is shown, and the
	 * flow still goes on to afterWelcome once OK is pressed.
	 */
	class ConnectionAliveRunnable extends DataRunnable<Boolean> {
		public void onRun() {
			boolean connetionAlive = false;
			if (getData() != null && getData().booleanValue()) {
				connetionAlive = true;
			}
			Tools.Log(TAG, "onRun() connetionAlive:" + connetionAlive);
			if (connetionAlive) {
				afterWelcome();
			} else {
				WLDialog d = new WLDialog(getContext() , R.style.PauseDialog);
				d.setTitle(R.string.connection_error_title);
				d.setMessage(getContext().getResources().getString( R.string.connection_error_details));
				d.setCancelable(false);
				d.setButton(-1, R.string.ok, new PositiveClick(d));
				d.show();
			}
		}
		
		/**
		 * Does nothing, so with no result the splash stays on screen and afterWelcome never runs.
		 */
		public void onRunNull() {
		}
		
		class PositiveClick implements View.OnClickListener {
			private WLDialog dialog;
			
			public PositiveClick( WLDialog dialog ){
				this.dialog = dialog;
			}
			
			/**
			 * The dialog closes first, then the flow continues exactly as if the connection were
			 * alive.
			 */
			public void onClick( View v ) {
				dialog.cancel();
				afterWelcome();
			}
		}
	}

}
