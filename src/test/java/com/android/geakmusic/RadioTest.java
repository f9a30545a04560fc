/*
 * Drives the app through its radio catalogue pages and checks what reaches the speaker: the stream
 * URI it plays, its queue, its alarms and the JSON bound to a hardware key. Each test starts on
 * the main page. It walks nested lists by waiting for a known title with listShowing and then
 * tapping a row. It polls the speaker through waitUntil, because playback and binding land after
 * the tap. bindToKey covers the shared last step: the add popup, a tap on a key row, and a wait
 * for that key's title count.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.geakmusic.ui.SettingsTitleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.Speaker;
import standin.Speakers;

/** Radio catalogues through the content stand-in: Qingting stations, Lizhi FM, Duotin albums. */
public class RadioTest extends AppCase {

	private static final String MEDIA = "http://media.standin.example";

	/**
	 * Polls done once per phone.run(100) until it holds or ms is used up, then returns one last
	 * check, so a condition met on the final step still counts. With ms 5000, t goes 0, 100, ...,
	 * 5000 inclusive, so phone.run is called at most 51 times.
	 */
	private boolean waitUntil(BooleanSupplier done, long ms) {
		for (long t = 0; t <= ms && !done.getAsBoolean(); t += 100) {
			phone.run(100);
		}
		return done.getAsBoolean();
	}

	/** Waits for a text on the screen, then gives the list of that id now shown. */
	private ListView listShowing(int id, String text) {
		// The screen text is the failure message, so a timeout shows what was on screen instead of
		// the awaited title.
		assertTrue(phone.screen(), waitUntil(() -> phone.screen().contains(text), 8000));
		return waitForView(id, ListView.class, 3000);
	}

	private Speaker onMainPage() {
		startOnMainPage("Kitchen");
		return Speakers.get(prefs().getString("uuid", ""));
	}

	/** The "add" popup the service shows: a tap on key row binds the list to that key. */
	private void bindToKey(Speaker speaker, int key, int count) {
		// popup() is null until any popup has been shown, so the null check comes first inside the
		// poll.
		assertTrue(waitUntil(() -> popup() != null && popup().isShowing(), 5000));
		click((ListView) popup().getContentView().findViewById(R.id.binding_btn_list), key);
		// Waiting on the key's title count, not on the click, confirms the binding reached the
		// speaker; count is one for a single station and two for a whole list of two tracks.
		assertTrue(waitUntil(() -> speaker.getListTitles(key).size() == count, 5000));
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void qingtingCategoryOpensItsRegionsWhoseStationPlaysAsHlsAndBindsToAKey() {
		Speaker speaker = onMainPage();
		click(R.id.qingting_music_list);
		// Every level is shown in a list with the same id, so waiting for that level's title is
		// what tells the levels apart before each tap.
		click(listShowing(R.id.qingting_channel_list, "Local radio"), 0);
		click(listShowing(R.id.qingting_channel_list, "Beijing"), 0);
		ListView stations = listShowing(R.id.qingting_channel_list, "Good Morning Shanghai");
		click(stations, 1);
		assertTrue(waitUntil(() -> "http://m.hz.qingting.fm/live/387/64k.m3u8".equals(speaker.getUri()), 5000));

		// The row's image, not the row, opens the add popup; the view for row 0 is built from the
		// adapter and its image clicked.
		stations.getAdapter().getView(0, null, stations).findViewById(R.id.single_line_image).performClick();
		bindToKey(speaker, 2, 1);
		JSONObject bind = speaker.getBinding(2);
		assertEquals(1, bind.optInt("type"));
		assertEquals("http://api.qingting.fm/api/sdzmkj/qtradiov2/items", bind.optString("base_url"));
		assertEquals("1131", bind.optString("id"));
		assertEquals("Shanghai News Radio", bind.optString("fm_name"));
	}

	@Test
	public void localRadioIsTheRegionFoundAtStartAndASpeakerOfAnotherMakeGetsThePlainStream() {
		Speaker tv = Speakers.addOtherRenderer("Living Room TV");
		startOnMainPage("Kitchen");
		assertEquals(tv.getUuid(), prefs().getString("uuid", ""));
		// The -999 default keeps the wait going until a channel id has been stored at start.
		assertTrue(waitUntil(() -> prefs().getInt("LocalChannelId", -999) == 1131, 5000));
		assertEquals("Shanghai", prefs().getString("RegionName", ""));

		click(R.id.qingting_music_list);
		click(listShowing(R.id.qingting_channel_list, "Local radio"), 2);
		click(listShowing(R.id.qingting_channel_list, "Shanghai News Radio"), 0);
		// For this renderer the expected URI is an mp3 stream, where the first test's speaker got
		// an m3u8 playlist.
		assertTrue(waitUntil(() -> "http://http.hz.qingting.fm/live/386.mp3".equals(tv.getUri()), 5000));
	}

	@Test
	public void anAlarmsTonePageTakesAStationFromTheSameRadioPages() {
		Speaker speaker = onMainPage();
		click(R.id.title_settings_btn);
		assertNotNull(phone.waitFor(SettingsTitleActivity.class, 5000));
		click(waitForView(R.id.alarm_clock, View.class, 5000).getId());
		click(R.id.create_alarm_image);
		assertNotNull(waitForView(R.id.start_time_text, TextView.class, 5000));
		click(R.id.alarm_tone);
		click(waitForView(R.id.alarm_tone_list, ListView.class, 5000), 1);
		click(listShowing(R.id.qingting_channel_list, "Music radio"), 1);
		click(listShowing(R.id.qingting_channel_list, "Easy Music FM"), 0);
		TextView tone = waitForView(R.id.alarm_tone_text, TextView.class, 3000);
		assertNotNull(phone.screen(), tone);
		assertEquals("Easy Music FM", tone.getText().toString());

		click(R.id.create_right_image);
		assertTrue(waitUntil(() -> !speaker.getAlarms().isEmpty(), 5000));
		Map<String, String> alarm = speaker.getAlarms().get(0);
		assertEquals("7", alarm.get("UrlType"));
		// contains rather than equals lets ProgramURI carry more than the stream address.
		assertTrue(alarm.toString(), alarm.get("ProgramURI").contains("http://m.hz.qingting.fm/live/395/64k.m3u8"));
	}

	@Test
	public void lizhiHotRadiosOpenTheirProgramsWhichPlayWholeAndBindWithTheSigningKey() {
		Speaker speaker = onMainPage();
		click(R.id.lz_fm_hot_list);
		ListView radios = listShowing(R.id.qingting_channel_list, "Night Talk");
		assertEquals(2, radios.getCount());
		assertTrue(phone.screen().indexOf("Tea and Tales") < phone.screen().indexOf("Night Talk"));
		click(radios, 1);
		ListView programs = listShowing(R.id.listAllMusic, "Night Talk 13: Rain on the Roof");
		click(programs, 1);
		assertTrue(waitUntil(() -> (MEDIA + "/audio/5002-mp3.mp3").equals(speaker.getUri()), 5000));

		click(R.id.playallmusic);
		// Play all queues every program in list order, so the queue starts with the first track
		// even though the second was playing.
		assertTrue(waitUntil(() -> speaker.getQueueUrls().equals(Arrays.asList(
				MEDIA + "/audio/5001-mp3.mp3", MEDIA + "/audio/5002-mp3.mp3")), 5000));

		click(R.id.add_all_menu_image);
		bindToKey(speaker, 1, 2);
		JSONObject bind = speaker.getBinding(1);
		assertEquals(11, bind.optInt("type"));
		assertEquals("http://open.lizhi.fm/v1/radio/programs", bind.optString("base_url"));
		assertEquals("5201", bind.optString("id"));
		assertEquals("radio_id", bind.optString("id_name"));
	}

	@Test
	public void duotinCategoryToAlbumTracksPlaysOneThenAllAndBindsTheAlbum() {
		Speaker speaker = onMainPage();
		click(R.id.duotin_music_list);
		click(listShowing(R.id.qingting_channel_list, "History"), 0);
		click(listShowing(R.id.qingting_channel_list, "Fairy tales"), 0);
		click(listShowing(R.id.qingting_channel_list, "Morning Stories"), 0);
		ListView tracks = listShowing(R.id.listAllMusic, "Morning Stories: The Old Bridge");
		assertEquals(2, tracks.getCount());
		click(tracks, 1);
		assertTrue(waitUntil(() -> (MEDIA + "/audio/3002-mp3.mp3").equals(speaker.getUri()), 5000));

		click(R.id.playallmusic);
		assertTrue(waitUntil(() -> speaker.getQueueUrls().equals(Arrays.asList(
				MEDIA + "/audio/3001-mp3.mp3", MEDIA + "/audio/3002-mp3.mp3")), 5000));

		click(R.id.add_all_menu_image);
		bindToKey(speaker, 1, 2);
		JSONObject bind = speaker.getBinding(1);
		assertEquals(4, bind.optInt("type"));
		assertEquals("http://a2m.duotin.com/platform/album/track", bind.optString("base_url"));
		assertEquals("5331", bind.optString("id"));
	}

	@Test
	public void aDuotinSubCategoryWithoutAlbumsShowsTheEmptyPicture() {
		onMainPage();
		click(R.id.duotin_music_list);
		click(listShowing(R.id.qingting_channel_list, "History"), 0);
		click(listShowing(R.id.qingting_channel_list, "Fairy tales"), 1);
		// A subcategory with no albums shows this picture instead of a list; only its presence is
		// checked.
		assertNotNull(waitForView(R.id.down_none_music_image, ImageView.class, 5000));
	}
}
