/*
 * Registers a GPS proximity alert and a matching BranchProximityReceiver for each of the user's
 * branches that has coordinates, and tears them all down in onDestroy. When the UseProximity flag
 * is set, onCreate loads the branches on a background task, which then calls branchProximityAlert.
 * Additions and teardown both lock the receivers list. The destroyed flag stops a load that
 * finishes late from registering anything after the service is gone.
 */
package com.evdeto.push;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.IBinder;

import com.evdeto.apptools.Task;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Branch;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class BranchProximityService extends Service {
	private static String TAG = BranchProximityService.class.getSimpleName();
	/**
	 * Prefix of every alert action; the branch id follows a colon, and BranchProximityReceiver
	 * splits it back out.
	 */
	private static final String PROX_ALERT_INTENT = "com.beengome.wl.ProximityAlert";
	
	public class LoadBrnachesForProximity implements Runnable {

		@Override
		public void run() {
			try {
				ArrayList<Branch> branches = BusinessBackend.getBranchesForUser(Tools.getBusinessId(), Tools.getUserId());
				// A null or empty list registers nothing.
				if (branches != null && branches.size() > 0) {
					branchProximityAlert(branches);
				}
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				Tools.Log(e);
			}
		}
		
	}
	
	private ArrayList<BranchProximityReceiver> receivers = new ArrayList<BranchProximityReceiver>();
	
	/**
	 * Intents of the proximity alerts added here, so onDestroy can remove them. Guarded by receivers.
	 */
	private ArrayList<PendingIntent> alertIntents = new ArrayList<PendingIntent>();
	
	/**
	 * Set in onDestroy; no alerts or receivers are added afterwards. Guarded by receivers.
	 */
	private boolean destroyed = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		Tools.Log(TAG,"onCreate");
		if (getResources().getBoolean(R.bool.UseProximity)) {
			Task.run(new LoadBrnachesForProximity());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		synchronized (receivers) {
			destroyed = true;
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (lm != null) {
				for (PendingIntent pi : alertIntents) {
					lm.removeProximityAlert(pi);
				}
			}
			alertIntents.clear();
			for (BranchProximityReceiver br : receivers) {
				unregisterReceiver(br);
			}
			receivers.clear();
		}
		super.onDestroy();
	}
	
	public void branchProximityAlert (ArrayList<Branch> branches) {
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// If GPS is disabled at this moment no alert is registered, and nothing retries later.
		if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			for (Branch b : branches) {
				// An expiration of -1 makes the alert never expire.
				long flag = -1;
				// The action differs per branch, so PendingIntent.getBroadcast with the same
				// request code 0 yields a distinct PendingIntent for each branch instead of
				// reusing one.
				Intent itProxAlert = new Intent(PROX_ALERT_INTENT+":"+b.getId());
				itProxAlert.putExtra("branchId", b.getId());
				PendingIntent proximityIntent = PendingIntent.getBroadcast(this, 0, itProxAlert, 0);
				if (b.getLatitude()!=null && b.getLongitude()!=null) {
					Tools.Log(TAG,"Add branch to proximity alert" + b.getName());
					Tools.Log(TAG,"in " + b.getLatitude() + " " + b.getLongitude());
					synchronized (receivers) {
						// Returns instead of skipping, so once the service is destroyed the
						// remaining branches are dropped.
						if (destroyed) return;
						if (PermissionsManager.getInstance().isPermissionGranted(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION))
							lm.addProximityAlert(b.getLatitude(), b.getLongitude(), 10f, flag, proximityIntent);
						alertIntents.add(proximityIntent);
						BranchProximityReceiver br = new BranchProximityReceiver();
						receivers.add(br);
						// The filter accepts only this branch's action, so an alert reaches only
						// the receiver registered for that branch.
						registerReceiver(br, new IntentFilter(PROX_ALERT_INTENT+":"+b.getId()));
					}
				}
			}
		}
	}
	
}
