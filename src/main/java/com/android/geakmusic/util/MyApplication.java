package com.android.geakmusic.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * App-wide bookkeeping of the screens, kept apart from the Application class
 * (app.MusicApplication). It remembers the activities that registered so quitting can finish
 * them all, and counts the started ones so the service knows whether the app is in the
 * foreground.
 */
public class MyApplication {
	private static MyApplication instance;

	private List<Activity> activityList = new ArrayList<Activity>();
	private int startedCount = 0;

	private MyApplication() {
	}

	public static synchronized MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	/**
	 * Registers an activity from its onCreate. Activities already finishing are dropped from the
	 * list at the same time, and one activity is kept only once.
	 */
	public synchronized void addActivity(Activity activity) {
		for (int i = activityList.size() - 1; i >= 0; i--) {
			if (activityList.get(i).isFinishing()) {
				activityList.remove(i);
			}
		}
		if (activity != null && !activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	/**
	 * Called with 0 from each screen's onStart and with 1 from its onStop. Starts and stops are
	 * counted, so moving from one screen to the next, whose onStart runs before the old one's
	 * onStop, never reads as leaving the app.
	 */
	public synchronized void addFlag(int flag) {
		if (flag == 0) {
			startedCount++;
		} else if (flag == 1 && startedCount > 0) {
			startedCount--;
		}
	}

	/**
	 * True while at least one screen of the app is started, that is while the app is in the
	 * foreground.
	 */
	public synchronized boolean getFlag() {
		return startedCount > 0;
	}

	/**
	 * Finishes every registered activity that is not finishing yet and forgets them all.
	 */
	public synchronized void exit() {
		for (Activity activity : activityList) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}
}
