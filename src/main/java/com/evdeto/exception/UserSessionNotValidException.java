/*
 * Responds to an invalid user session. Handle shows a dialog on the UI thread and clears the
 * stored session and user preferences. When the dialog is cancelled, an alarm relaunches the app
 * about 100 ms later and the current activity finishes.
 */
package com.evdeto.exception;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.dialog.UserSessionNotValidDialog;
import com.evdeto.whitelabel.R;

import java.security.SecureRandom;

public class UserSessionNotValidException extends Exception {

	public static void Handle(final AppCompatActivity activity) {
		// A null activity means nothing is shown and no preferences are cleared.
		if(activity!=null){

			// Dialogs must be created and shown on the UI thread, so the work is posted there.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					final UserSessionNotValidDialog notValidDialog = UserSessionNotValidDialog.getInstance(activity,"");
					notValidDialog.setTitle(R.string.user_session_invalid_title);
					notValidDialog.setMessage(R.string.user_session_invalid_content);
					notValidDialog.show();

					// Preferences are cleared right after the dialog appears, without waiting for
					// the user to respond.
					AppPreferences.removeKey(activity, R.string.pref_session_id);
					AppPreferences.removeKey(activity, R.string.pref_user_macaddress);
					AppPreferences.removeKey(activity, R.string.pref_user_phone);
					AppPreferences.removeKey(activity, R.string.pref_user_email);
					AppPreferences.removeKey(activity, R.string.pref_user_birthday);
					AppPreferences.removeKey(activity, R.string.pref_user_buy_notification);
					AppPreferences.removeKey(activity, R.string.pref_user_email_isapproved);
	                AppPreferences.removeKey(activity, R.string.pref_user_id);
	                AppPreferences.removeKey(activity, R.string.pref_login_phase);
	                AppPreferences.removeKey(activity, R.string.pref_user_registered);
	                // Only cancelling the dialog triggers the relaunch; a plain dismiss does not.
	                notValidDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	            		
	        			@Override
	        			public void onCancel(DialogInterface dialog) {
	        					// The launch intent of the app's own package restarts it at its
	        					// entry activity.
	        					Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
	        					
	        					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        	
	        					
	        			        // Generate a random mId for the pending intent
	        			        int mPendingIntentId = (new SecureRandom()).nextInt(50000);  
	        			         
	        			        // Create a PendingIntent to relaunch the app
	        			        PendingIntent mPendingIntent = PendingIntent.getActivity(activity, mPendingIntentId, i, PendingIntent.FLAG_CANCEL_CURRENT);  
	        			        // Schedule the relaunch with the alarm manager
	        			        AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	        			        // RTC uses wall-clock time and does not wake the device.
	        			        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
	        			        
	        					// Finishing after the alarm is set lets the relaunch start from a
	        					// fresh task.
	        					activity.finish();	
	        			}
	                	
	                });
	                

				}
			});  
		}
	}
}
