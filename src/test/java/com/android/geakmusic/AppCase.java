package com.android.geakmusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.geakmusic.ui.GeakMusicActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;
import standin.Speakers;

import static org.junit.Assert.assertNotNull;

/** Base of the app's tests: a phone on Wi-Fi, the stand-in speakers, and the ways in to the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	protected Phone phone;

	@Before
	public void newPhone() {
		// The app keeps its service and its debounce times in static fields, and the clock starts
		// again with each test: each test starts on a new phone, as a new process would.
		GeakMusicService.mMusicService = null;
		for (String f : new String[] { "lastClickTime", "lastConnectTime", "lastDisconnectTime",
				"lastWifiApConnectTime", "lastWifiApDisconnectTime", "lastRefreshMusic" }) {
			ReflectionHelpers.setStaticField(Util.class, f, 0L);
		}
		Speakers.clear();
		standin.ContentServer.start();
		phone = new Phone();
	}

	protected SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
	}

	/** A later run (guide seen) with the speaker on the network: launch, pick it, main page. */
	protected TitleMainActivity startOnMainPage(String speaker) {
		prefs().edit().putBoolean("isFirstIn", false).commit();
		Speakers.add(speaker);
		phone.connectWifi("HomeWiFi");
		phone.launch(GeakMusicActivity.class);
		ListView renderers = waitForView(R.id.renderer_list, ListView.class, 10000);
		assertNotNull("device list\n" + phone.screen(), renderers);
		click(renderers, 0);
		TitleMainActivity main = phone.waitFor(TitleMainActivity.class, 10000);
		assertNotNull("main page", main);
		phone.run(500);
		return main;
	}

	/** Waits for a view of the foreground activity to show with at least one row if it is a list. */
	protected <T extends View> T waitForView(int id, Class<T> type, long ms) {
		for (long t = 0; t <= ms; t += 100) {
			View v = phone.current() == null ? null : phone.current().findViewById(id);
			if (type.isInstance(v) && v.isShown() && (!(v instanceof AdapterView) || ((AdapterView<?>) v).getCount() > 0)) {
				return type.cast(v);
			}
			phone.run(100);
		}
		return null;
	}

	/** Taps a row of a list, as a finger would. */
	protected void click(AdapterView<?> list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		phone.settle();
	}

	protected void click(int viewId) {
		phone.current().findViewById(viewId).performClick();
		phone.settle();
	}
}
