package com.evdeto.apptools;

import android.support.v7.app.AppCompatActivity;

import com.evdeto.whitelabel.AppWrapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base of every activity: reports screens and user actions to the app's analytics tracker.
 */
public class BaseActivityAnalytics extends AppCompatActivity {

	/**
	 * Log tag of the activity, its simple class name.
	 */
	protected final String TAG = getClass().getSimpleName();

	/**
	 * Sends one event, e.g. ("Settings", "Settings", "LanguageView", "Start", 0): the screen it
	 * happened on, then the event's category, action and label, and a value.
	 */
	public void analyticsEvent(String screenName, String category, String action, String label, long value) {
		Tools.Log("analyticsEvent", screenName + "/" + category + "/" + action + "/" + label + "/" + value);
		Tracker tracker = AppWrapper.getAppWrapper().getTracker(AppWrapper.TrackerName.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)
				.setValue(value).build());
	}
}
