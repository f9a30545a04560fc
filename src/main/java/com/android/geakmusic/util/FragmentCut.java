package com.android.geakmusic.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Opens a page inside an activity: the fragment replaces whatever the container shows and the
 * change goes on the support back stack, so Back returns to the previous page. The new page
 * sends its own title message from onStart.
 */
public class FragmentCut {

	/**
	 * Does nothing when the activity is gone (a fragment detached before a background result
	 * arrived) or is finishing.
	 */
	public static void fragmentCut(FragmentActivity activity, Fragment fragment, int containerId) {
		if (activity == null || activity.isFinishing() || fragment == null) {
			return;
		}
		FragmentTransaction transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(containerId, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * As above, handing the fragment its arguments first.
	 */
	public static void fragmentCut(FragmentActivity activity, Fragment fragment, int containerId,
			Bundle bundle) {
		if (fragment != null && bundle != null) {
			fragment.setArguments(bundle);
		}
		fragmentCut(activity, fragment, containerId);
	}
}
