/*
 * Drives the app through Robolectric from the main page into settings, then checks each result on
 * the Speaker object taken from Speakers or in the phone's Wi-Fi state. Each test starts either
 * with onMainPage or by putting a speaker into its set-up access-point mode and launching
 * GeakMusicActivity. It then taps views, answers dialogs and polls with waitUntil, which moves the
 * phone's clock forward in 100 ms steps. The private helpers at the end wrap the time picker, the
 * way into a settings row, and waits on the joined SSID or on screen text. All of them go through
 * the phone object and the click and waitForView helpers inherited from AppCase.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.geakmusic.cooee.CooeeConfigActivity;
import com.android.geakmusic.fragment.AddNewDeviceFragment;
import com.android.geakmusic.fragment.BaiduAccountFragment;
import com.android.geakmusic.fragment.settings.ManualAddWifiActivity;
import com.android.geakmusic.fragment.settings.RenameAPWiFiNameActivity;
import com.android.geakmusic.ui.APModeTitleActivity;
import com.android.geakmusic.ui.GeakMusicActivity;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.ui.TitleMainActivity;
import com.broadcom.cooee.Cooee;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import standin.Speaker;
import standin.Speakers;

/** Alarms, accounts, the speaker's Wi-Fi and the set-up of a new speaker. */
public class SettingsTwoTest extends AppCase {

	@Test
	public void alarmIsCreatedFromTheSpeakersClockEditedSwitchedAndDeleted() throws Exception {
		Speaker sp = onMainPage("Kitchen");
		// Seeds slot 0 with one track so that the tone picker has a row showing this list's name;
		// the tone text checked below depends on it.
		sp.setList(0, 0, "Morning mix", "Song", "http://127.0.0.1/song.mp3");
		openSettingsRow(R.id.alarm_clock);
		click(R.id.create_alarm_image);
		TextView time = waitForView(R.id.start_time_text, TextView.class, 5000);
		// Before a time is picked the field shows hours, minutes and seconds; after pickTime it
		// shows only HH:MM, as the next assertion checks.
		assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));

		pickTime(7, 30);
		assertEquals("07:30", time.getText().toString());

		click(R.id.alarm_recurrence);
		click(R.id.monday);
		click(R.id.friday);
		// The same create_right_image id confirms the recurrence page here and saves the whole
		// alarm further down.
		click(R.id.create_right_image);
		assertEquals("Mon,Fri", waitForView(R.id.alarm_recurrence_text, TextView.class, 3000).getText().toString());

		click(R.id.alarm_tone);
		ListView tones = waitForView(R.id.alarm_tone_list, ListView.class, 5000);
		click(tones, 2);
		assertEquals("Morning mix", waitForView(R.id.alarm_tone_text, TextView.class, 3000).getText().toString());

		click(R.id.create_right_image);
		ListView alarms = waitForView(R.id.alarm_list, ListView.class, 5000);
		assertNotNull(alarms);
		// Passing phone.screen() as the message prints the visible text if the assertion fails.
		assertTrue(phone.screen(), phone.screen().contains("07:30") && phone.screen().contains("Mon,Fri"));
		// The alarm is read back as the speaker stores it, so these strings are what the app sent,
		// not what the screen shows.
		Map<String, String> a = sp.getAlarms().get(0);
		assertEquals("34", a.get("Recurrence"));
		// ProgramURI joins the chosen list name and a tone name with a pipe.
		assertEquals("Morning mix|default_clock_tone", a.get("ProgramURI"));
		assertEquals("0", a.get("UrlType"));

		// Tapping the saved row edits that alarm in place; the later checks still read index 0, so
		// a second alarm must not appear.
		click(alarms, 0);
		pickTime(18, 5);
		click(R.id.alarm_tone);
		click(waitForView(R.id.alarm_tone_list, ListView.class, 5000), 1); // the radio row
		for (int page = 0; page < 3; page++) { // radio pages down to a station
			click(waitForView(R.id.qingting_channel_list, ListView.class, 8000), 0);
		}
		click(R.id.create_right_image);
		// The save reaches the speaker asynchronously, so the speaker's StartTime is awaited
		// before the screen is checked.
		waitUntil(() -> "18:05".equals(sp.getAlarms().get(0).get("StartTime")), 3000);
		waitText("18:05", 3000);
		a = sp.getAlarms().get(0);
		assertEquals("34", a.get("Recurrence"));
		assertEquals("7", a.get("UrlType"));
		// After a station is picked, ProgramURI keeps the name|value shape, but the part after the
		// pipe is now an http URL.
		assertTrue(a.get("ProgramURI"), a.get("ProgramURI").matches("[^|]+\\|http.+"));
		alarms = waitForView(R.id.alarm_list, ListView.class, 3000);

		// getChildAt(0) finds the row because the only alarm is at the top of the list.
		CheckBox enabled = (CheckBox) alarms.getChildAt(0).findViewById(R.id.alarm_enable);
		enabled.performClick();
		// Unticking sends Enabled "0" to the speaker; the checkbox is checked only after the
		// speaker has changed.
		waitUntil(() -> "0".equals(sp.getAlarms().get(0).get("Enabled")), 3000);
		assertFalse(enabled.isChecked());

		click(alarms, 0);
		click(R.id.delete_alarm_button);
		waitUntil(() -> sp.getAlarms().isEmpty(), 3000);
		// With no alarms left, the list container is expected to be hidden once the page has had
		// 500 ms to refresh.
		phone.run(500);
		assertFalse(phone.current().findViewById(R.id.alarm_list_linearlayout).isShown());

		// + and back without saving: the deleted alarm does not come back.
		click(R.id.create_alarm_image);
		assertNotNull(waitForView(R.id.start_time_text, TextView.class, 5000));
		// The back button leaves the create page without saving, so no alarm may reappear.
		click(R.id.settings_back_btn);
		phone.run(500);
		assertFalse(phone.screen(), phone.current().findViewById(R.id.alarm_list_linearlayout).isShown());
		assertFalse(phone.screen(), phone.screen().contains("18:05"));
	}

	@Test
	public void accountsShowTheActiveOnePerServiceAndSwitch() throws Exception {
		Speaker sp = onMainPage("Kitchen");
		// Two type-5 accounts with only alice active, plus one type-1 account; the page shows
		// alice and fm-listener.
		sp.addAccount(5, "alice", "pw-a", true);
		sp.addAccount(5, "bob", "pw-b", false);
		sp.addAccount(1, "fm-listener", "pw-f", true);
		openSettingsRow(R.id.account_login);
		waitText("alice", 5000);
		assertTrue(phone.screen().contains("fm-listener"));

		// This row opens the type-5 accounts, where alice is row 0 and bob is row 1.
		click(R.id.douban_account);
		ListView list = waitForView(R.id.account_list, ListView.class, 3000);
		click(list, 1);
		// The pattern needs a JSON object in which flag 1 comes before user_id "bob"; the next
		// line checks that alice's flag was cleared at the same time.
		waitUntil(() -> sp.getAccounts().matches(".*\\{[^}]*\"flag\":1[^}]*\"user_id\":\"bob\".*"), 3000);
		assertEquals(0, new JSONArray(sp.getAccounts()).getJSONObject(0).getInt("flag"));
		// The success toast is posted after the switch, so the clock moves 300 ms before the toast
		// is read.
		phone.run(300);
		assertEquals(str(R.string.add_new_account_correct), ShadowToast.getTextOfLatestToast());
		assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.device_item_check_button)).isChecked());

		// A sign-in with empty fields is refused before anything is sent.
		click(R.id.add_account_image);
		// Login with both fields of the new-account form left empty.
		click(R.id.login);
		assertEquals(str(R.string.new_account_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void baiduAccountPageReadsAndSavesTheSpeakersAccount() {
		Speaker sp = onMainPage("Kitchen");
		TitleMainActivity main = (TitleMainActivity) phone.current();
		openBaiduPage(main);
		EditText user = (EditText) main.findViewById(R.id.baidu_account);
		// The speaker has no stored account yet, so the name field starts empty.
		assertEquals("", user.getText().toString());
		user.setText("listener");
		((EditText) main.findViewById(R.id.baidu_password)).setText("pass-1234");
		click(R.id.login);
		// The user name and password reach the speaker as a pair, in that order.
		assertEquals("[listener, pass-1234]", java.util.Arrays.toString(sp.getBaiduAccount()));
		// Popping and reopening builds a new fragment, so the name seen next has to be read back
		// from the speaker.
		main.getSupportFragmentManager().popBackStack();
		openBaiduPage(main);
		assertEquals("listener", ((EditText) main.findViewById(R.id.baidu_account)).getText().toString());
	}

	/** Nothing in the app opens this page; it belongs in the main page's container (its title is 81 there). */
	private void openBaiduPage(TitleMainActivity main) {
		// Committing and then settling lets the fragment's views exist before findViewById is
		// called.
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_page, new BaiduAccountFragment()).addToBackStack(null).commit();
		phone.settle();
	}

	@Test
	public void newDevicePageListsTheSetUpNetworksThatAScanFinds() {
		onMainPage("Kitchen");
		click(R.id.title_settings_btn);
		SettingsTitleActivity settings = phone.waitFor(SettingsTitleActivity.class, 5000);
		// Only the SSID is set; the shadow WifiManager hands both entries back as scan results.
		ScanResult speaker = new ScanResult();
		speaker.SSID = "geak_1A2B";
		ScanResult home = new ScanResult();
		home.SSID = "HomeWiFi";
		shadowOf(wifi()).setScanResults(Arrays.asList(speaker, home));
		// Nothing in the app opens this page: placed in the settings page as its siblings are.
		settings.getSupportFragmentManager().beginTransaction()
				.replace(R.id.settings_fragment_page, new AddNewDeviceFragment()).addToBackStack(null).commit();
		phone.settle();
		waitText("geak_1A2B", 5000);
		assertTrue(phone.screen(), phone.screen().contains("geak_1A2B"));
		// Two rows, one network plus the footer, means HomeWiFi is left out and only the set-up
		// network is listed.
		assertEquals(2, waitForView(R.id.wifi_list, ListView.class, 1000).getCount()); // the row and the refresh footer
	}

	@Test
	public void speakerJoinsAPickedNetworkAndThePhoneFollows() {
		Speaker sp = onMainPage("Kitchen");
		// The speaker reports two networks; the key given with each is the one it accepts.
		sp.addVisibleNetwork("HomeWiFi", -40, 2, "home-pass");
		sp.addVisibleNetwork("Office", -60, 2, "office-pass");
		TitleMainActivity main = (TitleMainActivity) phone.current();
		openSettingsRow(R.id.wlan_set);
		assertTrue(phone.screen().contains("Kitchen"));
		click(R.id.current_device);
		ListView nets = waitForView(R.id.wifi_list, ListView.class, 8000);
		assertTrue(phone.screen().contains("Office"));
		// Row 1 is Office, which the previous line confirmed is on screen.
		click(nets, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView connect = (TextView) dialog.findViewById(R.id.connect);
		((EditText) dialog.findViewById(R.id.password_edittext)).setText("office-pass");
		// Connect sends the typed key; the speaker must record Office as joined, and the phone
		// must move to Office too.
		connect.performClick();
		phoneIsOn("Office", 10000);
		assertEquals("[Office]", sp.getJoinedSsids().toString());
		// After the phone changes network, a new main page must replace the old one and find the
		// speaker again.
		backOnANewMainPage(main);
	}

	@Test
	public void networkListOfASpeakerThatDoesNotAnswerYetIsPolledUntilItDoes() {
		Speaker sp = onMainPage("Kitchen");
		openSettingsRow(R.id.wlan_set);
		// The speaker is switched off after the Wi-Fi page opens, so the first network-list
		// request gets no answer.
		sp.powerOff();
		click(R.id.current_device);
		phone.run(4000);
		// The list must still appear within 8 s of power returning, so the app has to keep asking
		// after the 4 s of silence.
		sp.powerOn();
		sp.addVisibleNetwork("Office", -60, 2, "office-pass");
		assertNotNull(waitForView(R.id.wifi_list, ListView.class, 8000));
		assertTrue(phone.screen().contains("Office"));
	}

	@Test
	public void hiddenNetworkIsAddedByHandWithItsPasswordChecked() {
		Speaker sp = onMainPage("Kitchen");
		sp.addVisibleNetwork("HomeWiFi", -40, 2, "home-pass");
		// A hidden network is not in the list, so it can only be joined through the manual form.
		sp.addHiddenNetwork("Lab", 2, "lab-secret");
		TitleMainActivity main = (TitleMainActivity) phone.current();
		openSettingsRow(R.id.wlan_set);
		click(R.id.current_device);
		waitForView(R.id.wifi_list, ListView.class, 8000);
		click(R.id.manual_add_wifi);
		assertNotNull(phone.waitFor(ManualAddWifiActivity.class, 3000));
		((EditText) phone.current().findViewById(R.id.ssid_name_text)).setText("Lab");
		click(R.id.wifi_type_layout);
		// Choosing item 2 of the security dialog is what makes the password field visible.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		EditText pwd = (EditText) phone.current().findViewById(R.id.password_name_text);
		assertTrue(pwd.isShown());
		// A five-character key is refused with the password-error toast and nothing is joined.
		pwd.setText("short");
		click(R.id.finish_image);
		assertEquals(str(R.string.wlan_passwork_error_tips), ShadowToast.getTextOfLatestToast());
		pwd.setText("lab-secret");
		click(R.id.finish_image);
		phoneIsOn("Lab", 10000);
		assertTrue(sp.getJoinedSsids().contains("Lab"));
		backOnANewMainPage(main);
	}

	@Test
	public void speakersOwnNetworkIsRenamedWithItsRulesChecked() {
		// Clearing isFirstIn skips the first-run flow so that the launch goes straight to the
		// device search.
		prefs().edit().putBoolean("isFirstIn", false).commit();
		Speaker sp = Speakers.add("Kitchen");
		sp.startApMode();
		// The phone sits on the speaker's own access point, which makes the app open the AP-mode
		// page.
		phone.connectWifi(sp.getAccessPointSsid());
		phone.launch(GeakMusicActivity.class);
		assertNotNull(phone.waitFor(APModeTitleActivity.class, 15000));
		// Skipping set-up reaches the main page while the phone is still on the speaker's network.
		click(R.id.ap_mode_ignor_text_set);
		assertNotNull(phone.waitFor(TitleMainActivity.class, 5000));
		// The device info row shows only on the speaker's own network.
		openSettingsRow(R.id.device_info);
		assertNotNull(waitForView(R.id.ap_wifi_rename_layout, View.class, 3000));
		click(R.id.ap_wifi_rename_layout);
		assertNotNull(phone.waitFor(RenameAPWiFiNameActivity.class, 3000));
		EditText ssid = waitForView(R.id.ssid_name_text, EditText.class, 3000);
		// The rename page fills the SSID from the speaker's current access-point name, which
		// starts as the speaker name.
		waitUntil(() -> "Kitchen".equals(ssid.getText().toString()), 3000);
		click(R.id.wifi_type_layout);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		EditText pwd = (EditText) phone.current().findViewById(R.id.password_name_text);
		// Seven characters is still too short for this security type.
		pwd.setText("1234567");
		click(R.id.finish_image);
		assertEquals(str(R.string.wlan_passwork_error_tips), ShadowToast.getTextOfLatestToast());
		pwd.setText("ap-secret-1");
		// A name with non-ASCII characters is refused with the ssid_filtration toast.
		ssid.setText("厨房音箱");
		click(R.id.finish_image);
		assertEquals(str(R.string.ssid_filtration), ShadowToast.getTextOfLatestToast());
		ssid.setText("KitchenSpeakerNetwork");
		// The field keeps only 16 characters: the 21-character name is cut to "KitchenSpeakerNe".
		assertEquals("KitchenSpeakerNe", ssid.getText().toString());
		click(R.id.finish_image);
		// The rename takes effect only after the confirmation dialog's positive button, and the
		// app then returns to the settings page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "KitchenSpeakerNe".equals(sp.getAccessPointSsid()), 3000);
		assertTrue(phone.current() instanceof SettingsTitleActivity);
	}

	@Test
	public void newSpeakerInSetUpModeJoinsTheHomeNetworkAndThePhoneFollows() {
		prefs().edit().putBoolean("isFirstIn", false).commit();
		Speaker sp = Speakers.add("New Speaker");
		sp.startApMode();
		sp.addVisibleNetwork("HomeWiFi", -40, 2, "home-pass");
		phone.connectWifi(sp.getAccessPointSsid());
		phone.launch(GeakMusicActivity.class);
		assertNotNull(phone.waitFor(APModeTitleActivity.class, 15000));
		// The AP-mode page is opened with the FragmentMode extra "APMode".
		assertEquals("APMode", phone.current().getIntent().getStringExtra("FragmentMode"));

		click(R.id.set_ap_button);
		ListView nets = waitForView(R.id.wifi_list, ListView.class, 8000);
		// A wrong key: the speaker refuses it, the app retries and says it could not join.
		click(nets, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password_edittext)).setText("wrong-pass");
		dialog.findViewById(R.id.connect).performClick();
		// The speaker refuses the wrong key; the app retries and then shows set_network_error, so
		// the wait allows 8 s.
		waitUntil(() -> str(R.string.set_network_error).equals(ShadowToast.getTextOfLatestToast()), 8000);
		assertTrue(sp.isInApMode());
		// WifiInfo returns the SSID in double quotes, so the phone must still be on the speaker's
		// access point.
		assertEquals("\"" + sp.getAccessPointSsid() + "\"", wifi().getConnectionInfo().getSSID());
		click(nets, 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password_edittext)).setText("home-pass");
		dialog.findViewById(R.id.connect).performClick();
		phoneIsOn("HomeWiFi", 10000);
		assertEquals("[HomeWiFi]", sp.getJoinedSsids().toString());
		// The speaker must leave AP mode and come online before the app can find it from the home
		// network.
		waitUntil(() -> !sp.isInApMode() && sp.isOnline(), 5000);
		assertNotNull(phone.waitFor(TitleMainActivity.class, 20000));
		// The app saves the uuid of the speaker it settled on under "uuid", the same key that
		// onMainPage reads.
		assertEquals(sp.getUuid(), prefs().getString("uuid", null));
	}

	@Test
	public void cooeeSendsTheNetworkUntilStoppedAndNeedsALongEnoughPassword() {
		onMainPage("Kitchen");
		// Clearing the recorded sends makes the counts below start from zero.
		Cooee.clearSends();
		openSettingsRow(R.id.wlan_set);
		click(R.id.add_new_device);
		assertNotNull(phone.waitFor(CooeeConfigActivity.class, 3000));
		// The config page is filled in with the network the phone is on.
		assertTrue(phone.screen().contains("HomeWiFi"));
		EditText pwd = (EditText) phone.current().findViewById(R.id.wifi_password);
		// A seven-character password is refused and nothing is sent.
		pwd.setText("seven77");
		click(R.id.simple_config_set);
		assertEquals(str(R.string.wlan_passwork_error_tips), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Cooee.getSendCount());

		pwd.setText("home-pass");
		click(R.id.simple_config_set);
		// Sending repeats until it is stopped, so more than three sends are expected within 3 s.
		waitUntil(() -> Cooee.getSendCount() > 3, 3000);
		Cooee.Send s = Cooee.getSends().get(0);
		assertEquals("HomeWiFi", s.ssid);
		assertEquals("home-pass", s.password);
		assertEquals(0x0100007f, s.ip); // the phone's 127.0.0.1, as WifiInfo.getIpAddress gives it
		// While sending, the same button reads as cancel, and pressing it again stops the sending.
		assertEquals(str(R.string.cancel_simple_config_set), ((TextView) phone.current().findViewById(R.id.simple_config_set)).getText().toString());
		click(R.id.simple_config_set);
		// 300 ms lets a send already under way finish; after that the count must not grow for
		// another 500 ms.
		phone.run(300);
		int sent = Cooee.getSendCount();
		phone.run(500);
		assertEquals(sent, Cooee.getSendCount());
	}

	// ---- the user's way in, and the OS's part ----

	private void pickTime(int hour, int minute) {
		click(R.id.start_time);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// updateTime sets the picker directly, and the positive button then passes that time to
		// the app.
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		phone.settle();
	}

	private Speaker onMainPage(String name) {
		// startOnMainPage picks a speaker; its uuid is then read from the app's preferences to
		// find the matching Speaker.
		startOnMainPage(name);
		return Speakers.get(prefs().getString("uuid", ""));
	}

	/** From the main page: the settings button, then a row of the settings page. */
	private void openSettingsRow(int row) {
		click(R.id.title_settings_btn);
		assertNotNull(phone.waitFor(SettingsTitleActivity.class, 5000));
		assertNotNull(waitForView(row, View.class, 5000));
		click(row);
		// 300 ms gives the chosen row time to open its page.
		phone.run(300);
	}

	/** Waits for the phone to be on that network, which the OS joins once the app enables it. */
	private void phoneIsOn(String ssid, long ms) {
		// The phone's SSID is compared in the double-quoted form that WifiInfo returns.
		waitUntil(() -> ("\"" + ssid + "\"").equals(wifi().getConnectionInfo().getSSID()), ms);
	}

	/** After the phone has joined: a new device search (APModeTitleActivity) finds the speaker again. */
	private void backOnANewMainPage(TitleMainActivity before) {
		// Polls for up to 100 steps of 100 ms, so 10 s, until a TitleMainActivity other than the
		// old one is in front.
		for (int t = 0; t < 100 && (phone.current() == before || !(phone.current() instanceof TitleMainActivity)); t++) {
			phone.run(100);
		}
		assertTrue(phone.screen(), phone.current() instanceof TitleMainActivity && phone.current() != before);
		assertTrue(phone.screen().contains("Kitchen"));
	}

	private WifiManager wifi() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private void waitText(String text, long ms) {
		waitUntil(() -> phone.screen().contains(text), ms);
	}

	private void waitUntil(java.util.function.BooleanSupplier done, long ms) {
		// Checks the condition before each 100 ms step, so a condition that is already true costs
		// no clock time.
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
			phone.run(100);
		}
		// Fails with the screen text as the message if the condition is still false when time runs
		// out.
		assertTrue(phone.screen(), done.getAsBoolean());
	}

	private String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
