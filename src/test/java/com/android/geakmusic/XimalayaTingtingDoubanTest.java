/*
 * Walks the app's catalogue pages down to single tracks and checks what reaches the speaker: the
 * URI it plays, its queue and, for add-all, the key binding it stores. Pages are opened by title
 * through tap and row, which search the shown list's Music items, so the tests do not depend on
 * row positions. playOneAllAndBind holds the play-one, play-all and bind-to-key-1 sequence that
 * three catalogues share. Paging is shown by row counts that go past a first page. The account
 * test places the sign-in page by hand and drives logIn twice.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.geakmusic.custom.Music;
import com.android.geakmusic.fragment.douban.DoubanNewAccountFragment;
import com.android.geakmusic.ui.TitleMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.Speaker;
import standin.Speakers;

/** Ximalaya (SDK lists and announcers), Tingting music and FM, Douban channels and account. */
public class XimalayaTingtingDoubanTest extends AppCase {

	/**
	 * The prefix on which every expected track and stream URL is built.
	 */
	private static final String MEDIA = "http://media.standin.example";

	private boolean waitUntil(BooleanSupplier done, long ms) {
		for (long t = 0; t <= ms && !done.getAsBoolean(); t += 100) {
			phone.run(100);
		}
		return done.getAsBoolean();
	}

	/** Waits for a row with this title in the list on screen and taps it. */
	private ListView tap(int listId, String title) {
		// Waits up to 8 s for the title, because each page loads its list asynchronously.
		assertTrue(title, waitUntil(() -> row(listId, title) >= 0, 8000));
		ListView list = (ListView) phone.current().findViewById(listId);
		click(list, row(listId, title));
		return list;
	}

	private int row(int listId, String title) {
		ListView list = (ListView) phone.current().findViewById(listId);
		// Gives -1 while the list is missing or hidden, so a list from an earlier page that is
		// still in the view tree never matches. Every item must be a Music for the cast to
		// succeed.
		for (int i = 0; list != null && list.isShown() && i < list.getCount(); i++) {
			if (title.equals(((Music) list.getItemAtPosition(i)).getTitle())) {
				return i;
			}
		}
		return -1;
	}

	/** The key list shown by add-all or a bind button: binds the speaker's key at this row. */
	private void bindKey(int row) {
		// The key popup opens asynchronously after the tap, so it is awaited before its list is
		// used.
		assertTrue(waitUntil(() -> popup() != null && popup().isShowing(), 5000));
		click((ListView) popup().getContentView().findViewById(R.id.binding_btn_list), row);
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Play one, play all and add all of the track list on screen, checked on the speaker. */
	private void playOneAllAndBind(Speaker speaker, int tap, String tapUrl, int count, int type, String baseUrl, String id) {
		ListView tracks = waitForView(R.id.listAllMusic, ListView.class, 8000);
		assertNotNull(tracks);
		// The count is awaited because later pages may still be loading.
		assertTrue(waitUntil(() -> tracks.getCount() == count, 8000));
		click(tracks, tap);
		assertTrue(speaker.getUri(), waitUntil(() -> tapUrl.equals(speaker.getUri()), 5000));
		click(R.id.playallmusic);
		// Play all must put every track of the list in the speaker's queue.
		assertTrue(waitUntil(() -> speaker.getQueueUrls().size() == count, 5000));
		click(R.id.add_all_menu_image);
		bindKey(1);
		// Row 1 of the key popup binds key 1, and the speaker must then hold both the binding and
		// all the tracks.
		assertTrue(waitUntil(() -> speaker.getBinding(1) != null && speaker.getListTitles(1).size() == count, 5000));
		JSONObject bind = speaker.getBinding(1);
		assertEquals(type, bind.optInt("type"));
		assertEquals(baseUrl, bind.optString("base_url"));
		assertEquals(id, bind.optString("id"));
	}

	@Test
	public void ximalayaCategoriesToTracksAndAnnouncersToTheirAlbumsPlayOnTheSpeaker() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		click(R.id.ximalaya_music_list);
		tap(R.id.qingting_channel_list, "Languages");
		// 60 albums under a tag: the SDK's page of 50, then the second page.
		tap(R.id.qingting_channel_list, "Vocabulary");
		// "Word Box 60" at index 59 means 60 rows, so the 10 albums of the second page were
		// appended to the first 50.
		assertTrue(waitUntil(() -> row(R.id.qingting_channel_list, "Word Box 60") == 59, 8000));
		// Back to the category's tag list so that another tag can be opened.
		phone.current().onBackPressed();
		phone.settle();
		tap(R.id.qingting_channel_list, "English");
		assertTrue(waitUntil(() -> row(R.id.qingting_channel_list, "Morning English") >= 0, 8000));
		tap(R.id.qingting_channel_list, "Daily English Minute");
		// 51 lessons: the SDK's page of 50, then the second page.
		playOneAllAndBind(speaker, 50, MEDIA + "/audio/6351-64.mp3", 51, 7, "http://3rd.ximalaya.com/albums", "6102");

		click(R.id.back_home_btn);
		click(R.id.ximalaya_zhubo_list);
		tap(R.id.qingting_channel_list, "Storytellers");
		tap(R.id.qingting_channel_list, "Grace Wu");
		tap(R.id.qingting_channel_list, "Bedtime Tales");
		ListView tracks = tap(R.id.listAllMusic, "Bedtime Tales: The Fox and the Moon");
		// This album has one track, and tapping it plays it.
		assertEquals(1, tracks.getCount());
		assertTrue(waitUntil(() -> (MEDIA + "/audio/4003-64.mp3").equals(speaker.getUri()), 5000));

		// An announcer's 61 albums come in the same pages.
		click(R.id.back_home_btn);
		click(R.id.ximalaya_zhubo_list);
		tap(R.id.qingting_channel_list, "Teachers");
		tap(R.id.qingting_channel_list, "Aki Mori");
		// Index 60 means 61 rows: 50 on the first page, then 11 on the second.
		assertTrue(waitUntil(() -> row(R.id.qingting_channel_list, "Word Box 60") == 60, 8000));
	}

	@Test
	public void ttMusicCategoriesToAlbumAudiosPlayTheirFfmpegAndM4aUrls() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		click(R.id.tt_music_list);
		tap(R.id.qingting_channel_list, "Stories");
		tap(R.id.qingting_channel_list, "Folk tales");
		// Three albums in pages of two.
		assertTrue(waitUntil(() -> row(R.id.qingting_channel_list, "Lantern Stories") >= 0, 8000));
		tap(R.id.qingting_channel_list, "Grandma's Folk Tales");
		playOneAllAndBind(speaker, 0, "ffmpeg://" + MEDIA + "/hls/7401.m3u8", 3, 9,
				"http://open.api.tingtingfm.com/ting/album_audios", "7301");
		assertEquals(Arrays.asList("ffmpeg://" + MEDIA + "/hls/7401.m3u8", "ffmpeg://" + MEDIA + "/hls/7402.m3u8",
				MEDIA + "/audio/7403.m4a"), speaker.getQueueUrls());
	}

	@Test
	public void ttFmAreaStationsPlayLiveAndHostsProgrammesPlayAll() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		click(R.id.tt_fm_list);
		tap(R.id.qingting_channel_list, "Local stations");
		tap(R.id.qingting_channel_list, "Shanghai");
		tap(R.id.qingting_channel_list, "Shanghai Music 101");
		assertTrue(waitUntil(() -> ("ffmpeg://" + MEDIA + "/live/7202.m3u8").equals(speaker.getUri()), 5000));
		assertEquals("Shanghai Music 101", speaker.getTitle());

		// Two back presses lead from the station list through the area list to the top FM list.
		phone.current().onBackPressed();
		phone.current().onBackPressed();
		phone.settle();
		tap(R.id.qingting_channel_list, "News stations");
		tap(R.id.qingting_channel_list, "National News");
		assertTrue(waitUntil(() -> ("ffmpeg://" + MEDIA + "/live/7204.m3u8").equals(speaker.getUri()), 5000));

		// One back press returns from the station list to the top FM list.
		phone.current().onBackPressed();
		phone.settle();
		tap(R.id.qingting_channel_list, "Podcasts");
		tap(R.id.qingting_channel_list, "Talk");
		tap(R.id.qingting_channel_list, "Evening Talk");
		// The programme list shows its audio titles; this only checks that they load.
		assertTrue(waitUntil(() -> phone.screen().contains("Evening Talk: Rain"), 8000));

		click(R.id.back_home_btn);
		click(R.id.tt_fm_list);
		tap(R.id.qingting_channel_list, "Hosts");
		tap(R.id.qingting_channel_list, "Night Owl FM");
		tap(R.id.qingting_channel_list, "Owl Talk");
		playOneAllAndBind(speaker, 1, MEDIA + "/audio/7412.m4a", 2, 10,
				"http://open.api.tingtingfm.com/fm/programme_audios", "7511");
	}

	@Test
	public void doubanChannelsListAndOneIsBoundToASpeakerKey() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		click(R.id.douban_music_list);
		// A known channel name appearing means the channel list has loaded.
		assertTrue(waitUntil(() -> phone.screen().contains("Cantonese"), 8000));
		tap(R.id.qingting_channel_list, "Jazz");
		// Tapping a channel opens the key popup at once; row 2 binds key 2.
		bindKey(2);
		assertTrue(waitUntil(() -> speaker.getBinding(2) != null, 5000));
		JSONObject bind = speaker.getBinding(2);
		assertEquals(5, bind.optInt("type"));
		assertEquals(8011, bind.optInt("id"));
		assertEquals("Jazz", bind.optString("channel_name"));
		assertEquals("https://api.douban.com/v2/fm/playlist", bind.optString("base_url"));
	}

	@Test
	public void doubanChannelsDoNotOpenForASpeakerOfAnotherMake() {
		Speakers.addOtherRenderer("Living Room TV");
		startOnMainPage("Kitchen"); // picks the first row: the TV
		click(R.id.douban_music_list);
		// After a second the Douban button is still shown and no channel appears, so the page did
		// not open for the other renderer.
		phone.run(1000);
		assertTrue(phone.current().findViewById(R.id.douban_music_list).isShown());
		assertFalse(phone.screen().contains("Jazz"));
	}

	/** Nothing in the app opens the Douban account page: it is shown in the main page's frame. */
	private void openDoubanAccountPage(TitleMainActivity main) {
		DoubanNewAccountFragment page = new DoubanNewAccountFragment();
		Bundle args = new Bundle();
		// Type 5 is the account type that the speaker's stored account is expected to carry after
		// login.
		args.putInt("accountType", 5);
		page.setArguments(args);
		main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_page, page).addToBackStack(null).commit();
		phone.settle();
	}

	private void logIn(String user, String password) {
		EditText name = waitForView(R.id.baidu_account, EditText.class, 5000);
		// The user taps the field: it has the window's focus.
		shadowOf(phone.current()).setCurrentFocus(name);
		name.setText(user);
		((EditText) phone.current().findViewById(R.id.baidu_password)).setText(password);
		click(R.id.login);
	}

	@Test
	public void doubanLoginGetsATokenAndHandsTheAccountToTheSpeakerAWrongPasswordDoesNot() throws Exception {
		TitleMainActivity main = startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		openDoubanAccountPage(main);
		// With the wrong password the app shows new_account_error and sends nothing to the
		// speaker.
		logIn("listener@example.com", "wrong");
		String refused = main.getString(R.string.new_account_error);
		assertTrue(waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 8000));
		assertFalse(speaker.getAccounts(), speaker.getAccounts().contains("listener@example.com"));

		// Logging in again on the same page with the right password must hand the account to the
		// speaker.
		logIn("listener@example.com", "open sesame");
		assertTrue(waitUntil(() -> speaker.getAccounts().contains("listener@example.com"), 8000));
		JSONObject account = new JSONArray(speaker.getAccounts()).getJSONObject(0);
		assertEquals(5, account.getInt("type"));
		// The stored account has type 5 and a 32-character token.
		assertEquals(32, account.getString("token").length());
		// The service's current Douban user id is the display name, not the e-mail used to sign
		// in.
		assertEquals("Quiet Listener", com.android.geakmusic.ui.GeakMusicService.mMusicService.getCurrentDouban().getUserId());
	}
}
