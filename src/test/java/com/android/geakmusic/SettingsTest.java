/*
 * Drives the settings pages from the main page's title button and checks each choice against the
 * speaker model, the app's prefs, the service's control-point calls or the intents it starts.
 * openSettings opens the page and returns the speaker the app chose. view and text read the
 * current activity. pickInDialog and confirmDialog act on the latest dialog Robolectric recorded,
 * so each must be called right after its dialog opens. Fixed phone.run waits after steps give the
 * app time to answer before asserts read state.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geakmusic.bootpage.BootPageActivity;
import com.android.geakmusic.db.OnlineDBManager;
import com.android.geakmusic.fragment.online.DeviceOnlineInfo;
import com.android.geakmusic.ui.CopyrightActivity;
import com.android.geakmusic.ui.FeedBackActivity;
import com.android.geakmusic.ui.GeakMusicActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.List;

import standin.Speaker;
import standin.Speakers;
import standin.UpdateSource;

/** Settings: speaker options, device info, clock, sleep timer, device groups, about. */
public class SettingsTest extends AppCase {

	/** From the main page, the title bar's settings button; the page has read the speaker. */
	private Speaker openSettings(String name) {
		startOnMainPage(name);
		click(R.id.title_settings_btn);
		assertNotNull(phone.waitFor(SettingsTitleActivity.class, 5000));
		// The 1000 ms run lets the page load the speaker's settings before a test reads its
		// switches.
		phone.run(1000);
		return Speakers.get(prefs().getString("uuid", null));
	}

	/**
	 * Unchecked cast to whatever type the caller assigns; a wrong type fails with
	 * ClassCastException at the caller, and an id not in the current layout gives null.
	 */
	private <T extends View> T view(int id) {
		@SuppressWarnings("unchecked")
		T v = (T) phone.current().findViewById(id);
		return v;
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Taps row i of the dialog on screen, as a finger would. */
	private void pickInDialog(int i) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
		// The 500 ms run lets the item listener's work reach the speaker before the caller
		// asserts.
		phone.run(500);
	}

	/** Presses the confirm button of the dialog on screen. */
	private void confirmDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.run(800);
	}

	private void open(int rowId) {
		click(rowId);
		phone.run(1500);
	}

	private void back() {
		phone.current().onBackPressed();
		phone.run(800);
	}

	private String uuid() {
		return prefs().getString("uuid", null);
	}

	/** The speaker's weekly shutdown, as the app reads it. */
	private JSONObject weekly() throws Exception {
		// Queries the service with action_type 9, the same code the weekly shutdown JSON in a
		// later test carries, and returns the Paramater object of the reply's metadata.
		return new JSONObject(GeakMusicService.mMusicService.ctrlPointGetExtraInterface(uuid(),
				"{\"ActionType\":{\"action_type\":9}}").getMetadata()).getJSONObject("Paramater");
	}

	@Test
	public void speakerOptionsReachTheSpeakerAndTheStreamRateOutlivesALaunch() {
		Speaker den = openSettings("Den");
		CheckBox lock = view(R.id.lock_device_keys);
		CheckBox tone = view(R.id.audio_tone);
		CheckBox autoPlay = view(R.id.lock_auto_play);
		assertFalse(lock.isChecked());
		assertTrue(phone.screen(), phone.screen().contains("Sound source"));
		assertEquals("Speaker", text(R.id.device_linein_text));

		lock.performClick();
		tone.performClick();
		autoPlay.performClick();
		phone.run(500);
		assertEquals(1, den.getHold());
		assertEquals(1, den.getOutPut(2));
		assertEquals(1, den.getOutPut(3));

		click(R.id.linein_source);
		pickInDialog(1);
		assertEquals(1, den.getLinein());
		assertEquals("Line-in", text(R.id.device_linein_text));

		click(R.id.music_stream_set);
		pickInDialog(0);
		assertEquals("64 kbps", text(R.id.music_stream_text));
		assertEquals("64", prefs().getString("MusicStream", null));

		view(R.id.app_help).performClick();
		// The help row starts an outside activity; Robolectric does not run it but queues its
		// intent for reading here.
		Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString().startsWith("http://"));

		click(R.id.quit_app);
		// After quit the activity is finishing or gone, so the prefs check after relaunch shows
		// the rate was kept across launches.
		assertTrue(phone.current() == null || phone.current().isFinishing());
		phone.launch(GeakMusicActivity.class);
		assertEquals("64", prefs().getString("MusicStream", null));
	}

	@Test
	public void refusedKeyLockPutsTheSwitchBack() {
		Speaker den = openSettings("Den");
		CheckBox lock = view(R.id.lock_device_keys);
		// With the speaker off the lock command is refused, and the page must undo the click:
		// switch unchecked, hold left at 0.
		den.powerOff();
		lock.performClick();
		phone.run(800);
		assertFalse(lock.isChecked());
		assertEquals(0, den.getHold());
	}

	@Test
	public void deviceInfoShowsTheSpeakerAndRenamesUpgradesAndResetsIt() {
		Speaker den = openSettings("Den");
		// Set before the info page opens, so the page finds a newer firmware and a battery level
		// on its first read.
		den.setNewFirmware("2.0.0");
		den.setBattery(80);
		open(R.id.device_info);
		assertEquals("Den", text(R.id.device_name));
		assertEquals("1.0.0", text(R.id.device_software_version));
		assertTrue(text(R.id.device_mac_address).startsWith("02:00:00:00:"));
		assertEquals("80%", text(R.id.device_power_status));
		assertEquals(View.VISIBLE, view(R.id.new_soft_version_image).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.new_device_id_image).getVisibility());
		CheckBox cue = view(R.id.alarm_enable);
		assertTrue(cue.isChecked());
		cue.performClick();
		phone.run(500);
		assertEquals(1, den.getOutPut(4));

		click(R.id.rename_device_name);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.device_new_name)).setText("Kitchen");
		confirmDialog();
		assertEquals("Kitchen", den.getName());
		assertEquals("Kitchen", text(R.id.device_name));

		click(R.id.reset_device);
		confirmDialog();
		// Reset brings back the speaker's own name, undoing the rename just made.
		assertEquals("Den", den.getName());
		// The loop asserts nothing: it waits up to 40 steps of 100 ms for the speaker to come back
		// online after the reset, and the firmware check after the upgrade is what fails if it
		// never does.
		for (int t = 0; t < 40 && !den.isOnline(); t++) {
			phone.run(100);
		}
		click(R.id.upgrade_softversion);
		confirmDialog();
		assertEquals("2.0.0", den.getFirmware());
	}

	@Test
	public void restartSwitchesTheSpeakerOffAndOn() {
		Speaker den = openSettings("Den");
		open(R.id.device_info);
		click(R.id.restart_device);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Checks at 300 ms and again 2500 ms later: the speaker must be offline during the restart
		// and back online within that time.
		phone.run(300);
		assertFalse(den.isOnline());
		phone.run(2500);
		assertTrue(den.isOnline());
	}

	@Test
	public void dateTimeAndZoneAreSetOnTheSpeaker() throws Exception {
		openSettings("Den");
		open(R.id.date_time_set);
		assertTrue(((CheckBox) view(R.id.auto_set_checked)).isChecked());
		click(R.id.auto_set_date_and_time);
		phone.run(500);
		assertEquals(0, GeakMusicService.mMusicService.ctrlPointGetInternetTime(uuid()));

		click(R.id.date_set);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2030, 0, 15);
		confirmDialog();
		click(R.id.time_set);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(7, 30);
		confirmDialog();
		assertEquals("2030-01-15", text(R.id.date_text));
		assertEquals("07:30:00", text(R.id.time_text));
		String clock = GeakMusicService.mMusicService.ctrlPointGetTimeNow(uuid()).getMetadata();
		// Only the tens digit of the minute is fixed, so seconds or a few minutes passing between
		// setting and reading the clock still pass.
		assertTrue(clock, clock.startsWith("2030-01-15 07:3"));

		click(R.id.timezone_set);
		ListView zones = waitForView(R.id.zone_picker, ListView.class, 3000);
		// Scans rows by their shown text until Tokyo, so the test does not depend on where the
		// zone sits in the list.
		int tokyo = 0;
		while (!"Tokyo".equals(((TextView) zones.getAdapter().getView(tokyo, null, zones)
				.findViewById(R.id.zone_picker_text1)).getText().toString())) {
			tokyo++;
		}
		click(zones, tokyo);
		phone.run(1500);
		assertEquals("Asia/Tokyo", Speakers.get(uuid()).getTimeZoneId());
		assertTrue(text(R.id.timezone_text), text(R.id.timezone_text).startsWith("GMT+09:00"));
	}

	@Test
	public void sleepTimerAndWeeklyShutdownAreSetToggledAndCancelled() throws Exception {
		openSettings("Den");
		open(R.id.timing_shutdown);
		assertEquals("No shutdown planned", text(R.id.time_left));
		click(R.id.thirty_minute);
		phone.run(1500);
		int left = GeakMusicService.mMusicService.ctrlPointGetTiming(uuid());
		// Thirty minutes is 1800 s; the lower bound leaves about 10 s for the run after the click,
		// and the label reads 29:5x once a few seconds have passed.
		assertTrue(left > 1790 && left <= 1800);
		assertTrue(text(R.id.time_left), text(R.id.time_left).startsWith("Shuts down in 29:5"));

		click(R.id.create_custom_time);
		click(R.id.start_time);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(22, 15);
		confirmDialog();
		click(R.id.alarm_recurrence);
		click(R.id.friday);
		click(R.id.saturday);
		click(R.id.create_right_image);
		phone.run(300);
		// The first confirm only closes the recurrence picker and shows the days; the second one
		// below saves the shutdown.
		assertEquals("Fri,Sat", text(R.id.alarm_recurrence_text));
		click(R.id.create_right_image);
		phone.run(800);
		JSONObject w = weekly();
		assertEquals("22:15", w.getString("StartTime"));
		// The next test's comment has 16 for Thursday, so with one bit per day Friday is 32 and
		// Saturday 64, giving 96.
		assertEquals(96, w.getInt("Recurrence"));
		assertEquals(1, w.getInt("Enabled"));
		assertEquals("22:15", text(R.id.alarm_time_name));
		assertEquals("Fri,Sat", text(R.id.alarm_recurrent_name));

		click(R.id.alarm_enable);
		phone.run(500);
		// The switch only disables the weekly entry: Enabled becomes 0 while weekly() still reads
		// the entry.
		assertEquals(0, weekly().getInt("Enabled"));
		click(R.id.close_set);
		phone.run(800);
		// close_set cancels the timer; the service then reports -88 for the remaining time and the
		// label returns to none planned.
		assertEquals(-88, GeakMusicService.mMusicService.ctrlPointGetTiming(uuid()));
		assertEquals("No shutdown planned", text(R.id.time_left));
	}

	@Test
	public void weeklyShutdownTomorrowShowsWhenItComesBeforeTheTimer() {
		openSettings("Den");
		GeakMusicService svc = GeakMusicService.mMusicService;
		// Wednesday 23:50 on the speaker, its weekly shutdown on Thursdays at 00:30: 40 minutes away.
		svc.ctrlPointSetTimeNow(uuid(), "2030-01-16 23:50:00");
		// Both are set through the service before the page opens, so the page reads the clock and
		// the weekly entry on first load.
		svc.ctrlPointSetExtraInterface(uuid(), "{\"Paramater\":{\"action_type\":9,\"StartTime\":\"00:30\",\"Recurrence\":16,\"Enabled\":1}}");
		open(R.id.timing_shutdown);
		click(R.id.ninety_minute);
		phone.run(1500);
		// The 90 minute timer would end after the weekly shutdown, so the label shows the weekly
		// day and time instead of a countdown.
		assertEquals("Thu 00:30", text(R.id.time_left));
	}

	@Test
	public void deviceGroupsMoveDevicesAndTheStrongestSignalServes() {
		openSettings("Den");
		open(R.id.device_line);
		ListView groups = waitForView(R.id.group_list, ListView.class, 3000);
		assertTrue(phone.screen(), phone.screen().contains("line1"));
		click(groups, 0);
		ListView devices = waitForView(R.id.shared_list, ListView.class, 3000);
		assertEquals(3, devices.getAdapter().getCount());
		// Reads the app's group tables straight from its database to check membership and which
		// device serves.
		OnlineDBManager db = new OnlineDBManager(RuntimeEnvironment.getApplication());

		click(devices, 1); // line2 serves line1 too: refused
		// A device that serves a group with other members cannot leave it; this toast is what the
		// app shows then.
		assertEquals("这是组长机，请先删除其他组员...", ShadowToast.getTextOfLatestToast());
		click(devices, 0); // line1 leaves
		click(devices, 1); // line2, alone now, leaves
		assertEquals(0, db.queryGroupNameList().size());
		click(devices, 0); // line1 (70) founds a group
		click(devices, 2); // line3 (90) joins and takes over
		List<DeviceOnlineInfo> group = db.queryGroupDeviceList("line3...uuid");
		assertEquals(2, group.size());
		// After line3 joins, its 90 beats line1's 70, so only line3 has isServer 1.
		for (DeviceOnlineInfo d : group) {
			assertEquals(d.getUuid().equals("line3...uuid") ? 1 : 0, d.getIsServer());
		}
		click(devices, 1); // line2 (80) joins: weaker than line3, which keeps serving
		group = db.queryGroupDeviceList("line3...uuid");
		assertEquals(3, group.size());
		for (DeviceOnlineInfo d : group) {
			assertEquals(d.getUuid(), d.getUuid().equals("line3...uuid") ? 1 : 0, d.getIsServer());
		}
	}

	/** Lets the main looper run without starting what the app asked for; returns what it asked to start. */
	private Intent nextStartedActivity(long ms) throws InterruptedException {
		// Each step sleeps 100 ms of wall time and then idles the main looper for 100 ms, so work
		// off the main thread gets real time while posted main-thread tasks run. The first started
		// intent ends the wait, and null means none came within ms.
		for (long t = 0; t < ms; t += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (i != null) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void aboutChecksTheVersionAndDownloadsANewerOne() throws Exception {
		openSettings("Den");
		open(R.id.about_app);
		assertEquals("1.0", text(R.id.app_software_version));
		// No newer release is known yet, so the new-version marker is hidden and the check answers
		// with the latest-version dialog.
		assertEquals(View.GONE, view(R.id.new_app_soft_version_image).getVisibility());
		click(R.id.check_new_version);
		assertEquals("You already have the latest version.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		ShadowDialog.getLatestDialog().dismiss();

		// Publishes version 2 with an 8192-byte package; the page reads it only when reopened,
		// hence back and open.
		UpdateSource.release(2, "2.0", 8192);
		back();
		open(R.id.about_app);
		for (long t = 0; t < 5000 && view(R.id.new_app_soft_version_image).getVisibility() != View.VISIBLE; t += 100) {
			phone.run(100); // the page asks the update server on opening
		}
		assertEquals(View.VISIBLE, view(R.id.new_app_soft_version_image).getVisibility());
		click(R.id.check_new_version);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming starts the download; the installer intent is caught here instead of launched.
		Intent install = nextStartedActivity(5000);
		assertNotNull(install);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer, another app, reads the package through a granted content URI.
		assertEquals("content", install.getData().getScheme());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream apk = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
			// Reading all 8192 bytes through the content resolver shows the URI resolves and the
			// whole package was written.
			assertEquals(8192, apk.readAllBytes().length);
		}
	}

	@Test
	public void aboutOpensThePagesTheFeedbackAndTheGuide() throws Exception {
		openSettings("Den");
		open(R.id.about_app);
		click(R.id.copyright);
		CopyrightActivity page = phone.waitFor(CopyrightActivity.class, 3000);
		assertEquals("Copyright", text(R.id.web_page_title));
		assertEquals("file:///android_asset/copyright_page.html",
				shadowOf((WebView) view(R.id.webView)).getLastLoadedUrl());
		// Opening the asset throws if the file is not bundled, so this checks the file the WebView
		// was told to load.
		page.getAssets().open("copyright_page.html").close();
		click(R.id.copyright_title_back);
		click(R.id.common_problem);
		assertEquals("Common questions", text(R.id.web_page_title));
		phone.current().getAssets().open("common_problem.html").close();
		back();

		click(R.id.help_feedback);
		assertNotNull(phone.waitFor(FeedBackActivity.class, 3000));
		((EditText) view(R.id.feedback)).setText("The clock is late");
		((EditText) view(R.id.contact_info)).setText("me@example.com");
		click(R.id.send_comments);
		phone.run(1500);
		assertEquals("Thank you, your feedback was sent.", ShadowToast.getTextOfLatestToast());
		// The feedback is form-encoded, spaces as plus signs, and sending returns to the settings
		// page.
		assertTrue(UpdateSource.feedback().get(0).contains("content=The+clock+is+late"));
		assertTrue(phone.current() instanceof SettingsTitleActivity);

		click(R.id.guide_activity);
		BootPageActivity guide = phone.waitFor(BootPageActivity.class, 3000);
		// The true default means a missing extra fails the check: the guide must be opened with
		// isGuide set to false.
		assertFalse(guide.getIntent().getBooleanExtra("isGuide", true));
	}
}
