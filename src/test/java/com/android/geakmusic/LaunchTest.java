/*
 * Launches the app on a fresh phone per test, as AppCase sets up, and checks where each start
 * leads. A first run goes through the guide, then to the device list or to a new speaker's set-up
 * page. Tapping a speaker opens the main page, and the no-device page shows when none answers.
 * Tests read the saved choice back from the "last_select_device" preferences: "isFirstIn" marks
 * whether the guide was seen and "uuid" holds the picked speaker. Waits advance the phone through
 * run or waitFor, with limits in milliseconds.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.android.geakmusic.bootpage.BootPageActivity;
import com.android.geakmusic.fragment.MainContentFragment;
import com.android.geakmusic.ui.APModeTitleActivity;
import com.android.geakmusic.ui.GeakMusicActivity;
import com.android.geakmusic.ui.SearchDeviceResultActivity;
import com.android.geakmusic.ui.TitleMainActivity;

import org.junit.Test;

import standin.Speaker;
import standin.Speakers;

/** Launch and route: guide, device list, main page, the no-device page and its guide. */
public class LaunchTest extends AppCase {

	@Test
	public void firstRunGoesThroughTheGuideToTheDeviceListAndTheMainPage() {
		// The speaker is on the network before Wi-Fi connects, so the device search after the
		// guide can find it.
		Speaker kitchen = Speakers.add("Kitchen");
		phone.connectWifi("HomeWiFi");
		throughTheGuide();
		// Finishing the guide must clear the first-run flag; the default true makes a missing key
		// fail too.
		assertFalse(prefs().getBoolean("isFirstIn", true));

		APModeTitleActivity devices = phone.waitFor(APModeTitleActivity.class, 5000);
		assertNotNull(devices);
		// The device list opens in its "Normal" mode, as opposed to the "APMode" the next test
		// expects.
		assertEquals("Normal", devices.getIntent().getStringExtra("FragmentMode"));
		ListView list = waitForView(R.id.renderer_list, ListView.class, 5000);
		assertTrue(phone.screen().contains("Kitchen"));
		// Tapping the only row picks Kitchen; its uuid must then be saved and fragment_page must
		// hold MainContentFragment.
		click(list, 0);

		TitleMainActivity main = phone.waitFor(TitleMainActivity.class, 5000);
		assertNotNull(main);
		phone.run(500);
		assertEquals(kitchen.getUuid(), prefs().getString("uuid", null));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_page) instanceof MainContentFragment);
		assertTrue(phone.screen(), phone.screen().contains("Kitchen"));
	}

	@Test
	public void firstRunOnANewSpeakersOwnNetworkOpensItsSetUpFromTheGuide() {
		Speaker fresh = Speakers.add("New Speaker");
		// The speaker runs its own access point and the phone joins that network, so the app
		// should open set-up instead of listing the speaker.
		fresh.startApMode();
		phone.connectWifi(fresh.getAccessPointSsid());
		throughTheGuide();
		APModeTitleActivity setUp = phone.waitFor(APModeTitleActivity.class, 5000);
		assertNotNull(setUp);
		assertEquals("APMode", setUp.getIntent().getStringExtra("FragmentMode"));
		assertEquals(fresh.getUuid(), prefs().getString("uuid", null));
	}

	/** Launches on a first run, swipes to the guide's last page and taps its start button. */
	private void throughTheGuide() {
		phone.launch(GeakMusicActivity.class);
		BootPageActivity guide = phone.waitFor(BootPageActivity.class, 5000);
		assertNotNull("guide on first run", guide);
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.findViewById(R.id.boot_view_pager);
		// Jumps straight to the last page, where the start button iv_start_app is, instead of
		// swiping through each page.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		phone.settle();
		click(R.id.iv_start_app);
	}

	@Test
	public void backOnTheLaunchScreenQuitsAndNothingOpensAfterwards() {
		phone.connectWifi("HomeWiFi");
		phone.launch(GeakMusicActivity.class);
		phone.run(500);
		// Back comes before the guide's delay ends; if nothing is on screen 3 s later, the delayed
		// start opened no page after quitting.
		phone.current().onBackPressed();
		phone.run(3000); // past the guide's 2 s wait
		assertNull(phone.screen(), phone.current());
	}

	@Test
	public void laterRunSkipsTheGuide() {
		startOnMainPage("Study");
		assertTrue(phone.screen().contains("Study"));
	}

	@Test
	public void thePickedSpeakerStaysChosenWithOthersOnTheNetwork() {
		prefs().edit().putBoolean("isFirstIn", false).commit();
		Speakers.add("First");
		Speakers.add("Second");
		Speaker third = Speakers.add("Third");
		phone.connectWifi("HomeWiFi");
		phone.launch(GeakMusicActivity.class);
		ListView list = waitForView(R.id.renderer_list, ListView.class, 10000);
		// Speakers may answer one at a time, so this waits up to 5 s for all three rows before
		// tapping the third.
		for (long t = 0; t < 5000 && list.getCount() < 3; t += 100) {
			phone.run(100);
		}
		click(list, 2);
		assertNotNull(phone.waitFor(TitleMainActivity.class, 5000));
		phone.run(12000); // past the automatic pick that follows the service's DLNA start
		// The saved uuid and the screen must still name Third, so the later automatic pick has not
		// replaced the user's choice.
		assertEquals(third.getUuid(), prefs().getString("uuid", null));
		assertTrue(phone.screen(), phone.screen().contains("Third"));
	}

	@Test
	public void noSpeakerOpensTheNoDevicePageWhoseRetryFindsOneThatAppearsLater() {
		prefs().edit().putBoolean("isFirstIn", false).commit();
		phone.connectWifi("HomeWiFi");
		phone.launch(GeakMusicActivity.class);
		assertNotNull(phone.waitFor(SearchDeviceResultActivity.class, 10000));

		// Added only after the no-device page shows, so only the retry can find it.
		Speakers.add("Late Speaker");
		click(R.id.refresh_search);
		// The retry gets up to 15 s to reach the device list.
		assertNotNull(phone.waitFor(APModeTitleActivity.class, 15000));
		assertNotNull(waitForView(R.id.renderer_list, ListView.class, 5000));
		assertTrue(phone.screen().contains("Late Speaker"));
	}

	@Test
	public void operatingGuideOpensFromTheNoDevicePage() {
		prefs().edit().putBoolean("isFirstIn", false).commit();
		phone.connectWifi("HomeWiFi");
		phone.launch(GeakMusicActivity.class);
		assertNotNull(phone.waitFor(SearchDeviceResultActivity.class, 10000));
		click(R.id.goto_operating_guide);
		BootPageActivity guide = phone.waitFor(BootPageActivity.class, 3000);
		assertNotNull(guide);
		// The guide opened from here must carry isGuide false; the default true makes a missing
		// extra fail.
		assertFalse(guide.getIntent().getBooleanExtra("isGuide", true));
	}
}
