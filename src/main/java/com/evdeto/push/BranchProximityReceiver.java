/*
 * Reacts to a proximity alert for one branch by reporting the user's distance and speed to the
 * backend and showing a short-lived notification. onReceive only parses the branch id out of the
 * intent action and hands a GetBranchForProximity job to Task.run. The job loads the branch, reads
 * the last GPS fix, builds a UserBranchNotifier and sends it. It then posts a notice that a
 * CancelPurchaseEventTimer removes two minutes later. If coordinates, the GPS provider, permission
 * or a last fix are missing, the job ends without reporting or notifying.
 */
package com.evdeto.push;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Task;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.UserBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Branch;
import com.evdeto.model.UserBranchNotifier;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

public class BranchProximityReceiver extends BroadcastReceiver {

	private static final int NOTIFICATION_ID = 1000;
	private static final String TAG =BranchProximityReceiver.class.getSimpleName(); 

	@Override
	public void onReceive(Context context, Intent intent) {
		String key = LocationManager.KEY_PROXIMITY_ENTERING;
		Tools.Log(TAG,"action:"+intent.getAction());
		// The entering flag is only logged; entering and exiting both run the same lookup.
		Boolean entering = intent.getBooleanExtra(key, false);
		if (entering) {
			Tools.Log(TAG,"entering");
		} else {
			Tools.Log(TAG,"exiting");
		}
		
		if (intent.getAction() != null) {
			// The action has the form prefix:branchId, as built by BranchProximityService, so
			// "com.beengome.wl.ProximityAlert:42" yields "42"; the branchId extra is not read
			// here.
			String[] parts = intent.getAction().split(":");
			String branchId = parts[1];
			Tools.Log(TAG,"branchId:"+branchId);
			Task.run(new GetBranchForProximity(branchId,context));
		} else {
			Tools.Log(TAG,"no branch id");
		}
	}
	
	/**
	 * An inner class so it can use the receiver's TAG; it keeps the Context only for the
	 * permission check.
	 */
	class GetBranchForProximity implements Runnable {
		private Context context;

		public GetBranchForProximity (String branchId, Context context) {
			this.context = context;
			this.branchId = branchId;
		}
		private String branchId;

		@Override
		public void run() {
			try {
				Branch b = BusinessBackend.getBranch(branchId);
				Tools.Log(TAG,"got branch");
				if (b != null && b.getLatitude() != null && b.getLongitude()!=null) {
					Tools.Log(TAG,"got branch with ll");
					LocationManager lm = (LocationManager) AppWrapper.getAppWrapper().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
					// getProvider tests that a GPS provider exists, not that it is currently
					// enabled.
					if (lm.getProvider(LocationManager.GPS_PROVIDER)!=null) {
						Tools.Log(TAG,"got branch with ll and GPS is ON");
						Location l = null;
						// Without fine-location permission the fix stays null, and nothing is
						// reported or shown.
						if (PermissionsManager.getInstance().isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION))
							l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						// Speed stays 0 when the fix carries none.
						float speed = 0;
						if (l != null) {
							if (l.hasSpeed()) {
								Tools.Log(TAG,"got branch with ll and GPS is ON and speed");
								speed = l.getSpeed();
							}
							// Copying the user's fix and replacing only its coordinates gives a
							// Location that distanceTo can measure against, in meters.
							Location branchL = new Location(l);
							branchL.setLatitude(b.getLatitude());
							branchL.setLongitude(b.getLongitude());
							double distanceInMeters = l.distanceTo(branchL);
							UserBranchNotifier userBranchNotifier = new UserBranchNotifier();
							userBranchNotifier.setBranchId(branchId);
							userBranchNotifier.setBusinessId(Tools.getBusinessId());
							userBranchNotifier.setDistanceFromBranch(distanceInMeters);
							userBranchNotifier.setSpeed((double) speed);
							userBranchNotifier.setUserId(Tools.getUserId());
							Tools.Log(TAG,"got branch with ll and GPS is ON call updateUserBranchNotifier");
							// The report is sent before the notification; if it throws, the catch
							// blocks below skip the notification as well.
							UserBackend.updateUserBranchNotifier(userBranchNotifier);
							Uri soundUri = Uri.parse("android.resource://"+AppWrapper.getAppWrapper().getPackageName()+"/"+R.raw.notification);
							int notificationFlags = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
							if (AppPreferences.getBoolean(AppWrapper.getAppWrapper(), R.string.pref_user_sound_alarms)) {
								soundUri = null;
							}
							NotificationManager mNotificationManager = (NotificationManager) AppWrapper.getAppWrapper().getSystemService(Context.NOTIFICATION_SERVICE);
							RemoteViews contentView = new RemoteViews(AppWrapper.getAppWrapper().getPackageName(), R.layout.notification_thank);
							// The text is a literal English phrase plus the branch name, not a
							// string resource.
							contentView.setTextViewText(R.id.notification_text, "Close to branch "+b.getName());
							PendingIntent contentIntent = PendingIntent.getActivity(AppWrapper.getAppWrapper().getApplicationContext(), 0, new Intent(AppWrapper.getAppWrapper().getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), 0);
							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AppWrapper.getAppWrapper().getApplicationContext()).setSmallIcon(R.drawable.ic_stat_card_icon).setContent(contentView).setContentTitle(AppWrapper.getAppWrapper().getResources().getString(R.string.app_name)).setOngoing(false).setUsesChronometer(true).setDefaults(notificationFlags).setSound(soundUri);
							mBuilder.setContentIntent(contentIntent);
							try {
								// Each branch gets its own id, its string hash plus 1000, so a
								// repeat alert for the same branch replaces its notice. For "42"
								// the hash is 1662 and the id 2662; sums past Integer.MAX_VALUE
								// wrap around.
								mNotificationManager.notify(branchId.hashCode()+NOTIFICATION_ID, mBuilder.build());
								// Inside the try, so removal is scheduled only when posting
								// succeeded.
								new Thread(new CancelPurchaseEventTimer(AppWrapper.getAppWrapper().getApplicationContext(), branchId.hashCode()+NOTIFICATION_ID)).start();
							} catch (SecurityException se) {
								// not allowed to post notifications, ignore
							}
						}
					}
				}
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				Tools.Log(e);
			}
		}
	}
}
