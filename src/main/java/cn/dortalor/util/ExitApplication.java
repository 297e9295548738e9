/*
 * A process-wide list of activities. Each screen adds itself, and exit finishes every listed
 * screen and empties the list. The shown code removes no single entry, so finished screens stay
 * listed until exit.
 */
package cn.dortalor.util;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the app's open screens so that logout can close them all.
 */
public class ExitApplication {
	private static ExitApplication instance = new ExitApplication();
	private ArrayList<Activity> mActivities = new ArrayList<Activity>();

	public static ExitApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public void exit() {
		for (Activity activity : mActivities) {
			activity.finish();
		}
		mActivities.clear();
	}
}
