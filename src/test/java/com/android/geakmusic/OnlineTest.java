/*
 * Checks the app's online catalogues against the catalogue that ContentServer serves, with played
 * tracks landing on the first speaker from Speakers. Each test starts on the main page, sets the
 * MusicStream rate in preferences, and opens a list or the search page by clicking. It then polls
 * with waitUntil while the phone runs, because lists and plays arrive later. Assertions read what
 * the speaker received (URI, title, queue, saved lists, key bindings) or the album URL the running
 * GeakMusicService looked up. One test adds channels to the shared catalogue JSON and removes them
 * in a finally block, so later tests see it unchanged.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.MusicPlayingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.ContentServer;
import standin.Speaker;
import standin.Speakers;

/** The online catalogues through the content stand-in: TTPod lists, search, cover art. */
public class OnlineTest extends AppCase {

	/**
	 * Base of the media URLs; tracks are expected at /audio/<id>-<rate>.mp3, the rate being the
	 * chosen MusicStream or the highest one offered.
	 */
	private static final String MEDIA = "http://media.standin.example";

	/**
	 * Polls once per 100 of phone time and returns the last check instead of failing, so callers
	 * wrap it in assertTrue; the check runs once more after the budget is spent.
	 */
	private boolean waitUntil(BooleanSupplier done, long ms) {
		for (long t = 0; t <= ms && !done.getAsBoolean(); t += 100) {
			phone.run(100);
		}
		return done.getAsBoolean();
	}

	private Speaker onMainPageWithStream(String stream) {
		startOnMainPage("Kitchen");
		// Tests below expect URLs at this rate: "128" gives 1010-128.mp3.
		prefs().edit().putString("MusicStream", stream).commit();
		return Speakers.all().get(0);
	}

	/** Home → TTPod radio → the list at this row of its categories. */
	private void openTTPod(int category) {
		click(R.id.ttpod_music_list);
		// The category list loads after the click, so it is waited for up to 5000 before its row
		// is clicked.
		click(waitForView(R.id.qingting_channel_list, ListView.class, 5000), category);
	}

	private static PopupWindow popup() {
		// Robolectric keeps the last popup window shown; this is null until one has been.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void ttpodHotSongsPlayAtTheChosenRateAndGoToTheSpeakerWholeOrBoundToAKey() {
		// 192 is the rate asked for; the first song does not offer it, the last one does.
		Speaker speaker = onMainPageWithStream("192");
		openTTPod(1);
		ListView songs = waitForView(R.id.listAllMusic, ListView.class, 8000);
		assertNotNull(songs);
		// Seven songs come in three pages of three.
		assertTrue(waitUntil(() -> songs.getCount() == 7, 5000));
		assertTrue(phone.screen().contains("Night Market"));

		// "192" is not offered for this song: the highest rate is taken.
		click(songs, 0);
		assertTrue(waitUntil(() -> "Night Market".equals(speaker.getTitle()), 5000));
		// Song 0 falls back to 320, its highest rate.
		assertEquals(MEDIA + "/audio/1006-320.mp3", speaker.getUri());

		click(R.id.playallmusic);
		assertTrue(waitUntil(() -> speaker.getQueueUrls().size() == 7, 5000));
		// Item 6, the last of seven, offers 192, so it keeps the chosen rate.
		assertEquals(MEDIA + "/audio/1002-192.mp3", speaker.getQueueUrls().get(6));

		click(R.id.add_all_menu_image);
		assertTrue(waitUntil(() -> popup() != null && popup().isShowing(), 5000));
		// Row 1 of the binding popup ties the whole list to speaker key 1, which then holds all
		// seven titles.
		click((ListView) popup().getContentView().findViewById(R.id.binding_btn_list), 1);
		assertTrue(waitUntil(() -> speaker.getListTitles(1).size() == 7, 5000));
		JSONObject bind = speaker.getBinding(1);
		// The key's binding records the list's source: type 3, the hot-song base URL and first
		// level "hotsong".
		assertEquals(3, bind.optInt("type"));
		assertEquals("http://api.dongting.com/recommend/hotsong", bind.optString("base_url"));
		assertEquals("hotsong", bind.optString("first_level"));
	}

	@Test
	public void aSingerWithASpaceInTheNameOpensTheSingersSongs() {
		Speaker speaker = onMainPageWithStream("128");
		// Category 6 leads to a list of groups; its row 0 opens a singers list.
		openTTPod(6);
		click(waitForView(R.id.qingting_channel_list, ListView.class, 5000), 0);
		assertTrue(waitUntil(() -> phone.screen().contains("Mei Chen"), 5000));
		ListView singers = waitForView(R.id.qingting_channel_list, ListView.class, 5000);
		// Row 0 is the singer whose name holds a space; the failure message names that singer.
		click(singers, 0);
		ListView songs = waitForView(R.id.listAllMusic, ListView.class, 5000);
		assertNotNull("Ann Lark's songs", songs);
		assertEquals(3, songs.getCount());
		// Row 2 of three; its URL carries the 128 rate set above.
		click(songs, 2);
		assertTrue(waitUntil(() -> (MEDIA + "/audio/1010-128.mp3").equals(speaker.getUri()), 5000));
	}

	@Test
	public void searchKeepsItsWordsAndFillsEachOnlineTabThatPlays() {
		Speaker speaker = onMainPageWithStream("128");
		// Builds "w1,w2,…,w20,": twenty words with a trailing comma that split later drops.
		StringBuilder twenty = new StringBuilder();
		for (int i = 1; i <= 20; i++) {
			twenty.append("w").append(i).append(',');
		}
		SharedPreferences history = RuntimeEnvironment.getApplication().getSharedPreferences("search_history", 0);
		// History lives in its own preferences file as one comma-joined string.
		history.edit().putString("search_history", twenty.toString()).commit();
		click(R.id.title_search_btn);
		assertNotNull(waitForView(R.id.music_search_text, View.class, 3000));

		search("morning");
		AdapterView<?> tabs = (AdapterView<?>) phone.current().findViewById(R.id.search_title_listview);
		// Tab 2 holds song hits; results is clicked again on tabs 1 and 3, so all tabs share one
		// R.id.search_music_list.
		click(tabs, 2);
		ListView results = waitForView(R.id.search_music_list, ListView.class, 5000);
		assertNotNull("TTPod hits", results);
		assertEquals(2, results.getCount());
		click(results, 1);
		assertTrue(waitUntil(() -> "Morning Bell".equals(speaker.getTitle()), 5000));

		click(tabs, 1);
		assertTrue(waitUntil(() -> phone.screen().contains("Good Morning Shanghai"), 5000));
		click(results, 0);
		// A channel plays its live stream URL, not a MEDIA track.
		assertTrue(waitUntil(() -> "http://m.hz.qingting.fm/live/387/64k.m3u8".equals(speaker.getUri()), 5000));

		click(tabs, 3);
		assertTrue(waitUntil(() -> phone.screen().contains("Morning Stories: The Old Bridge"), 5000));
		click(R.id.play_all_music);
		// Play all on tab 3 queues both hits in list order.
		assertTrue(waitUntil(() -> speaker.getQueueUrls().equals(Arrays.asList(
				MEDIA + "/audio/3001-mp3.mp3", MEDIA + "/audio/3002-mp3.mp3")), 5000));

		click(tabs, 4);
		assertTrue(waitUntil(() -> phone.screen().contains("Morning English, Lesson 2"), 5000));
		// Away to another tab and back: each hit once.
		click(tabs, 3);
		assertTrue(waitUntil(() -> phone.screen().contains("Morning Stories: The Old Bridge"), 5000));
		click(tabs, 4);
		assertTrue(waitUntil(() -> phone.screen().contains("Morning English, Lesson 2"), 5000));
		phone.run(500);
		// After the extra run the count is still 2: returning to a tab must not add its hits
		// again.
		assertEquals(2, results.getCount());

		// A word nothing holds: no list, no error.
		search("zzz");
		// With no hits the list container stays hidden.
		assertFalse(phone.current().findViewById(R.id.listview_layout).isShown());

		// Twenty words are kept, newest first; a tap on one searches it again.
		String[] kept = history.getString("search_history", "").split(",");
		// Two searches joined twenty words: zzz, morning, w1 … w18, so w19 and w20 fell off and
		// the 20th is w18.
		assertEquals(20, kept.length);
		assertEquals("w18", kept[19]);
		click(R.id.music_search_text);
		ListView words = waitForView(R.id.auto_listview, ListView.class, 3000);
		// The newest word heads the suggestions.
		assertEquals("zzz", ((com.android.geakmusic.custom.SearchAutoData) words.getItemAtPosition(0)).getContent());
		// A word deleted with its × stays gone when a letter is typed.
		words.getChildAt(0).findViewById(R.id.del_search_list).performClick();
		phone.settle();
		EditText box = (EditText) phone.current().findViewById(R.id.search_edittext);
		box.setText("z");
		phone.run(300);
		// The failure message dumps the screen if zzz comes back.
		assertFalse(phone.screen(), phone.screen().contains("zzz"));
		box.setText("");
		phone.run(300);
		// Row 0 is now morning, searched again on the open tab, tab 4.
		click(words, 0);
		assertTrue(waitUntil(() -> phone.screen().contains("Morning English, Lesson 1"), 5000));
		assertEquals(2, ((ListView) phone.current().findViewById(R.id.search_music_list)).getCount());

		// A word from the words page is paged on, not the word before: TTPod's 11 hits for "o", 4 a page.
		click((AdapterView<?>) phone.current().findViewById(R.id.search_title_listview), 2);
		assertTrue(waitUntil(() -> phone.screen().contains("Morning Bell"), 5000));
		search("o");
		// Eleven hits at four a page take three fetches, 4 + 4 + 3, all for "o".
		assertTrue(waitUntil(() -> ((ListView) phone.current().findViewById(R.id.search_music_list)).getCount() == 11, 8000));
	}

	@Test
	public void channelSearchFetchesEveryPageOfHits() throws Exception {
		JSONArray channels = ContentServer.catalogue().getJSONArray("channels");
		int kept = channels.length();
		// Ids 9001 to 9031, named Paging Radio 1 to 31, all matching "paging".
		for (int i = 1; i <= 31; i++) { // one more than a page of 30
			channels.put(new JSONObject().put("id", 9000 + i).put("source", "qingting").put("type", "channel")
					.put("name", "Paging Radio " + i).put("hls", "/live/" + (9000 + i) + "/64k.m3u8"));
		}
		try {
			onMainPageWithStream("128");
			click(R.id.title_search_btn);
			search("paging");
			click((AdapterView<?>) phone.current().findViewById(R.id.search_title_listview), 1);
			ListView results = waitForView(R.id.search_music_list, ListView.class, 5000);
			// 31 rows proves the second page, holding one channel, was fetched and appended.
			assertTrue(waitUntil(() -> results.getCount() == 31, 10000));
		} finally {
			// The catalogue is shared by every test in this JVM; removing at index kept until the
			// length is back restores it even when an assertion fails.
			while (channels.length() > kept) {
				channels.remove(kept);
			}
		}
	}

	/** The search box → the words page: type a word and search. */
	private void search(String word) {
		// The search box on the current page opens the words page with the edit box.
		click(R.id.music_search_text);
		EditText box = waitForView(R.id.search_edittext, EditText.class, 3000);
		box.setText(word);
		click(R.id.search_btn);
		// A short run lets the search start before the caller checks.
		phone.run(300);
	}

	@Test
	public void aTrackWithoutArtGetsItsSingersPictureOnTheMiniPlayerAndNowPlaying() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		// URL, title, artist and length in seconds; no art is given, so the service must look for
		// a picture.
		speaker.playOnItself(new String[] {MEDIA + "/audio/1001-128.mp3", "Morning Light", "Ann Lark", "221"});
		String picture = MEDIA + "/pic/singer-501-320.png";
		// The service looks up the singer's picture and records its URL, here the 320-wide one.
		assertTrue(waitUntil(() -> picture.equals(GeakMusicService.mMusicService.getAlbumUrl()), 8000));
		ImageView mini = (ImageView) phone.current().findViewById(R.id.play_music_pic);
		// The bitmap arrives after the URL, so it is waited for separately.
		assertTrue(waitUntil(() -> isServedPicture(mini.getDrawable()), 5000));

		click(R.id.music_playing_bar);
		MusicPlayingActivity playing = phone.waitFor(MusicPlayingActivity.class, 5000);
		assertNotNull(playing);
		ImageView album = (ImageView) playing.findViewById(R.id.album_icon);
		assertTrue(waitUntil(() -> isServedPicture(album.getDrawable()), 5000));

		// A singer without a 320-wide picture gets his own, not the one looked up before.
		speaker.playOnItself(new String[] {MEDIA + "/audio/1003-128.mp3", "River Song", "Mei Chen", "245"});
		// The second singer has only a 208 picture; this URL proves the earlier lookup was not
		// reused.
		String own = MEDIA + "/pic/singer-502-208.png";
		assertTrue(waitUntil(() -> own.equals(GeakMusicService.mMusicService.getAlbumUrl()), 8000));
	}

	/** The stand-in's pictures are 16 pixels square; the app's own placeholders are larger. */
	private static boolean isServedPicture(Drawable d) {
		// Width 16 tells a served picture from a placeholder without comparing pixels.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16;
	}
}
