/*
 * Covers local music from end to end. Songs are written as WAV files into the phone's external
 * storage and scanned from the library's scan page. The library is read back through
 * LocalMusicDBManager and through the list screens, and songs are played on the picked speaker.
 * Most tests build on openScanPage and scan, so one scan's results feed the filter, chosen-folder,
 * library, playback and search checks. List rows are compared as the texts of their visible
 * TextViews joined by " | ".
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.libdream;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.fragment.localmusic.CustomFileActivity;
import com.android.geakmusic.fragment.localmusic.FilterLocalMusicActivity;
import com.android.geakmusic.fragment.localmusic.ScanLocalMusicActivity;
import com.android.geakmusic.ui.GeakMusicService;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Speaker;
import standin.Speakers;

/** Local music: scan the phone, filter and choose folders, browse the library, play on the speaker. */
public class LocalMusicTest extends AppCase {
	/**
	 * External storage root; every song path, folder row and expected URL is built from it.
	 */
	private File storage;
	/**
	 * The speaker picked on the main page, set in openLibrary; playback checks read its state.
	 */
	private Speaker speaker;

	/** The phone's storage, with three tagged songs in three folders and a text file. */
	@Before
	public void phoneStorage() throws IOException {
		storage = Environment.getExternalStorageDirectory();
		song("Music/Morning Tune.wav", "Morning Tune", "Ada", "First Light");
		song("Music/Rock/Loud Song.wav", "Loud Song", "Bo", "Noise");
		song("Podcasts/Talk Show.wav", "Talk Show", "Ada", "Words");
		// An empty non-audio file next to the songs; the song counts below do not include it.
		new File(storage, "Music/notes.txt").createNewFile();
	}

	/** A 12 s silent WAV with a RIFF INFO tag (title, artist, album). */
	private File song(String path, String title, String artist, String album) throws IOException {
		return song(path, title, artist, album, 12, 8000);
	}

	/** A silent 8-bit mono WAV of that length and sample rate (rate * 8 bit/s), with a RIFF INFO tag. */
	private File song(String path, String title, String artist, String album, int seconds, int rate) throws IOException {
		// One byte per sample (8-bit mono), so rate * seconds bytes. For example, 12 s at 8000 Hz
		// gives 96000 bytes, a bitrate of 64000 bit/s. 0x80 is the midpoint of unsigned 8-bit PCM.
		byte[] pcm = new byte[rate * seconds];
		Arrays.fill(pcm, (byte) 0x80);
		ByteBuffer fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// The standard PCM fmt chunk: format 1, one channel, sample rate, byte rate equal to the
		// rate, block align 1, 8 bits per sample.
		fmt.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		info.write("INFO".getBytes(StandardCharsets.US_ASCII));
		// INAM, IART and IPRD inside LIST INFO carry title, artist and album, which the scan is
		// expected to store as the song's tags.
		chunk(info, "INAM", title.getBytes(StandardCharsets.UTF_8));
		chunk(info, "IART", artist.getBytes(StandardCharsets.UTF_8));
		chunk(info, "IPRD", album.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream wave = new ByteArrayOutputStream();
		wave.write("WAVE".getBytes(StandardCharsets.US_ASCII));
		chunk(wave, "fmt ", fmt.array());
		chunk(wave, "data", pcm);
		// The tag chunk comes after the audio data, so a reader has to walk past the data to find
		// it.
		chunk(wave, "LIST", info.toByteArray());
		ByteArrayOutputStream riff = new ByteArrayOutputStream();
		chunk(riff, "RIFF", wave.toByteArray());
		File f = new File(storage, path);
		// Creates nested folders such as Music/Rock before the file is written.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			riff.writeTo(out);
		}
		return f;
	}

	private static void chunk(ByteArrayOutputStream out, String id, byte[] data) throws IOException {
		out.write(id.getBytes(StandardCharsets.US_ASCII));
		// The chunk size is a 4-byte little-endian count of the data, not counting the pad byte
		// below.
		out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
		out.write(data);
		// RIFF chunks start on even offsets, so odd-length data gets one zero byte; "Loud Song" (9
		// bytes) takes 10.
		if (data.length % 2 == 1) {
			out.write(0);
		}
	}

	// ---- ways in ----

	/** Main page, then home → local library (its title bar shows the refresh icon). */
	private void openLibrary() {
		startOnMainPage("Kitchen");
		// The uuid saved by the pick names the speaker the app now controls.
		speaker = Speakers.get(prefs().getString("uuid", ""));
		click(R.id.local_music_library_list);
		phone.run(300);
	}

	/** The library's refresh icon opens the scan page. */
	private void openScanPage() {
		openLibrary();
		View refresh = phone.current().findViewById(R.id.refresh_local_music);
		assertTrue("refresh icon on the library's title bar", refresh.isShown());
		click(R.id.refresh_local_music);
		assertNotNull(phone.waitFor(ScanLocalMusicActivity.class, 3000));
	}

	/** Presses the scan page's button and waits for it to say the scan is done. */
	private void scan() {
		click(R.id.refresh_local_music);
		// The scan starts at once: the button reads Pause while it runs and Done when it ends,
		// polled for up to 20 s.
		assertEquals("Pause", text(R.id.refresh_local_music));
		waitForText(R.id.refresh_local_music, "Done", 20000);
	}

	private String text(int id) {
		return ((TextView) phone.current().findViewById(id)).getText().toString();
	}

	private void waitForText(int id, String expected, long ms) {
		// Polls every 100 ms, then asserts, so a timeout fails showing the last text seen.
		for (long t = 0; t < ms && !expected.equals(text(id)); t += 100) {
			phone.run(100);
		}
		assertEquals(expected, text(id));
	}

	/** The texts of a list's rows, as shown. */
	private List<String> rows(int listId) {
		ListView list = waitForView(listId, ListView.class, 5000);
		assertNotNull(list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with no recycled view builds every row, including rows that would be off
			// screen.
			out.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			// A hidden TextView adds nothing, so rows compare only what the user sees.
			return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				String t = texts(g.getChildAt(i));
				// " | " goes only between non-empty pieces, so empty or hidden texts leave no
				// stray separators.
				sb.append(sb.length() > 0 && !t.isEmpty() ? " | " : "").append(t);
			}
		}
		return sb.toString();
	}

	private List<String> storedTitles() {
		List<String> titles = new ArrayList<String>();
		// Reads the database through the running service, apart from the screens; sorting makes
		// storage order irrelevant.
		for (Music m : new LocalMusicDBManager(GeakMusicService.mMusicService).queryMusicList()) {
			titles.add(m.getTitle());
		}
		Collections.sort(titles);
		return titles;
	}

	// ---- jobs ----

	@Test
	public void scanStoresTheSongsOfThePhoneWithTheirTagsAndFolder() throws IOException {
		// Under 10 s the service reads the bitrate and keeps 32768 bit/s and above: 64 kbit/s is kept, 32 is not.
		song("Music/Jingle.wav", "Jingle", "Di", "Short Ones", 5, 8000);
		song("Music/Hum.wav", "Hum", "Di", "Short Ones", 5, 4000);
		openScanPage();
		scan();
		// The three setup songs plus Jingle make 4; Hum is missing.
		waitForText(R.id.music_amount_text, "Songs found: 4", 3000);
		List<Music> di = new LocalMusicDBManager(GeakMusicService.mMusicService).queryArtistMusicList("Di");
		assertEquals(1, di.size());
		assertEquals("Jingle", di.get(0).getTitle());
		assertEquals("Short Ones", di.get(0).getAlbum());
		assertTrue(text(R.id.music_fullpath_text).startsWith(storage.getPath()));
		assertEquals(1, GeakMusicService.mMusicService.fileScanFinish());
		List<Music> ada = new LocalMusicDBManager(GeakMusicService.mMusicService).queryArtistMusicList("Ada");
		assertEquals(2, ada.size());
		// The two Ada songs come back in no checked order, so Talk Show is picked by title.
		Music talk = ada.get(0).getTitle().equals("Talk Show") ? ada.get(0) : ada.get(1);
		assertEquals("Words", talk.getAlbum());
		// The parent path is the song's folder and the local URL its full file path.
		assertEquals(new File(storage, "Podcasts").getPath(), talk.getParentPath());
		assertEquals(new File(storage, "Podcasts/Talk Show.wav").getPath(), talk.getLocalUrl());

		// "Done" leaves the page.
		click(R.id.refresh_local_music);
		assertTrue(phone.current() instanceof com.android.geakmusic.ui.TitleMainActivity);
	}

	@Test
	public void aFolderTickedInTheFilterIsLeftOutOfTheNextScan() {
		openScanPage();
		scan();
		click(R.id.filter_text);
		assertNotNull(phone.waitFor(FilterLocalMusicActivity.class, 3000));
		List<String> folders = rows(R.id.filter_music_list);
		assertEquals(3, folders.size());
		// A folder row reads name | full path, so Rock is found by its exact text.
		int rock = folders.indexOf("Rock | " + new File(storage, "Music/Rock").getPath());
		assertTrue(folders.toString(), rock >= 0);
		click((ListView) phone.current().findViewById(R.id.filter_music_list), rock);
		click(R.id.confirm_text);

		assertNotNull(phone.waitFor(ScanLocalMusicActivity.class, 3000));
		scan();
		// Loud Song, the one song in the ticked Rock folder, is left out, leaving 2 of the 3.
		assertEquals("Songs found: 2", text(R.id.music_amount_text));
		assertEquals(Arrays.asList("Morning Tune", "Talk Show"), storedTitles());
	}

	@Test
	public void aScanOfChosenFoldersReplacesOnlyTheirSongs() throws IOException {
		openScanPage();
		scan();
		// After the full scan the storage changes: Talk Show removed, News added to Podcasts and
		// Later to Music.
		new File(storage, "Podcasts/Talk Show.wav").delete();
		song("Podcasts/News.wav", "News", "Cy", "Daily");
		song("Music/Later.wav", "Later", "Cy", "Daily");

		click(R.id.custom_file_text);
		assertNotNull(phone.waitFor(CustomFileActivity.class, 3000));
		List<String> folders = rows(R.id.custom_file_list);
		assertTrue(folders.toString(), folders.contains("Music") && folders.contains("Podcasts"));
		click((ListView) phone.current().findViewById(R.id.custom_file_list), folders.indexOf("Podcasts"));
		click(R.id.start_scan_custom_file);

		ScanLocalMusicActivity page = phone.waitFor(ScanLocalMusicActivity.class, 3000);
		assertNotNull(page);
		// A scan of chosen folders hides the filter entry.
		assertEquals(View.GONE, page.findViewById(R.id.filter_text).getVisibility());
		waitForText(R.id.refresh_local_music, "Done", 20000);
		// Only Podcasts was rescanned: Talk Show is gone and News is in, Music's songs stay, and
		// Later, outside the chosen folder, is not found.
		assertEquals(Arrays.asList("Loud Song", "Morning Tune", "News"), storedTitles());
		// "Done" leaves the scan, as after a full scan.
		click(R.id.refresh_local_music);
		assertTrue(phone.screen(), phone.current() instanceof com.android.geakmusic.ui.TitleMainActivity);
	}

	@Test
	public void pauseDuringAChosenFolderScanPausesIt() {
		openScanPage();
		scan();
		click(R.id.custom_file_text);
		assertNotNull(phone.waitFor(CustomFileActivity.class, 3000));
		click((ListView) phone.current().findViewById(R.id.custom_file_list), rows(R.id.custom_file_list).indexOf("Music"));
		click(R.id.start_scan_custom_file);
		assertEquals("Pause", text(R.id.refresh_local_music));
		click(R.id.refresh_local_music);
		// Pausing puts back the start label, and libdream.FileScanBreak() must then return 1.
		assertEquals("Scan local music", text(R.id.refresh_local_music));
		assertEquals(1, libdream.FileScanBreak());
	}

	@Test
	public void theLibraryListsSongsArtistsAlbumsAndFoldersThatOpenTheirSongs() {
		openScanPage();
		scan();
		click(R.id.refresh_local_music);

		// Songs are listed by title, the order the playback test below relies on.
		assertEquals(Arrays.asList("Loud Song", "Morning Tune", "Talk Show"), rows(R.id.local_music_list));
		assertEquals("Songs: 3", text(R.id.total_songs));

		click(R.id.local_artist_fragment);
		// Artists are grouped with their song counts: Ada has Morning Tune and Talk Show.
		assertEquals(Arrays.asList("Ada | Songs: 2", "Bo | Songs: 1"), rows(R.id.local_music_folder_list));
		click((ListView) phone.current().findViewById(R.id.local_music_folder_list), 0);
		assertEquals(Arrays.asList("Morning Tune", "Talk Show"), rows(R.id.local_music_list));
		assertEquals("Songs: 2", text(R.id.total_songs));
		// Back leaves the artist's song list for the tabs.
		phone.current().onBackPressed();
		phone.settle();

		click(R.id.local_album_fragment);
		assertEquals(Arrays.asList("First Light | Songs: 1", "Noise | Songs: 1", "Words | Songs: 1"),
				rows(R.id.local_music_folder_list));

		click(R.id.local_folder_fragment);
		List<String> folders = rows(R.id.local_music_folder_list);
		// By full path, so a folder comes right after its parent.
		assertEquals(Arrays.asList("Music | Songs: 1 " + storage.getPath() + "/", "Rock | Songs: 1 " + storage.getPath()
				+ "/Music/", "Podcasts | Songs: 1 " + storage.getPath() + "/"), folders);
		// Row 1 is Rock, right after its parent Music, and it lists only Loud Song.
		click((ListView) phone.current().findViewById(R.id.local_music_folder_list), 1);
		assertEquals(Arrays.asList("Loud Song"), rows(R.id.local_music_list));
	}

	@Test
	public void tappingASongPlaysItOnTheSpeakerAndPlayAllSendsTheList() {
		openScanPage();
		scan();
		click(R.id.refresh_local_music);
		ListView songs = waitForView(R.id.local_music_list, ListView.class, 5000);
		// Row 1 is Morning Tune, the second title in order.
		click(songs, 1);
		for (int t = 0; t < 5000 && !Speaker.PLAYING.equals(speaker.getState()); t += 100) {
			phone.run(100);
		}
		assertEquals(Speaker.PLAYING, speaker.getState());
		assertEquals("Morning Tune", speaker.getTitle());
		// Songs are served over HTTP from the phone's local IP. The path is the storage path with
		// Util.getParent() cut from its front, and spaces are sent as %20.
		String base = "http://" + GeakMusicService.mMusicService.getLocalIP()
				+ storage.getPath().substring(com.android.geakmusic.util.Util.getParent().length());
		assertEquals(base + "/Music/Morning%20Tune.wav", speaker.getUri());

		// The app is the controller: when the song ends it sends the next (repeat mode "all").
		phone.run(3000);
		// When the speaker ends the track, the app must send the next list row, Talk Show.
		speaker.finishTrack();
		for (int t = 0; t < 10000 && !base.concat("/Podcasts/Talk%20Show.wav").equals(speaker.getUri()); t += 100) {
			phone.run(100);
		}
		assertEquals(base + "/Podcasts/Talk%20Show.wav", speaker.getUri());

		// Play all must queue all three songs in list order and start the first, Loud Song.
		click(R.id.play_all_layout);
		for (int t = 0; t < 5000 && speaker.getQueueUrls().size() != 3; t += 100) {
			phone.run(100);
		}
		assertEquals(Arrays.asList(base + "/Music/Rock/Loud%20Song.wav", base + "/Music/Morning%20Tune.wav",
				base + "/Podcasts/Talk%20Show.wav"), speaker.getQueueUrls());
		phone.run(500);
		assertEquals(Speaker.PLAYING, speaker.getState());
		assertEquals("Loud Song", speaker.getTitle());
	}

	@Test
	public void theLocalSearchFindsSongsByAWordOfTheirArtistOrAlbum() throws IOException {
		// A 4 s song at 11025 Hz runs at 88200 bit/s, above the bitrate kept for songs under 10 s,
		// so it is stored and can be found.
		song("Music/Intro.wav", "Intro", "Ada", "First Light", 4, 11025);
		openScanPage();
		scan();
		click(R.id.refresh_local_music);
		assertTrue(phone.current().findViewById(R.id.goto_search_fragment).isShown());
		click(R.id.goto_search_fragment);
		phone.run(300);
		click(R.id.music_search_text);
		phone.run(300);
		((android.widget.EditText) phone.current().findViewById(R.id.search_edittext)).setText("ada");
		// The typed "ada" is lowercase but must still match the artist Ada.
		click(R.id.search_btn);
		List<String> found = new ArrayList<String>(rows(R.id.search_music_list));
		Collections.sort(found);
		// Rows show title and artist, sorted here as the search order is not checked.
		assertEquals(Arrays.asList("Intro | Ada", "Morning Tune | Ada", "Talk Show | Ada"), found);

		click(R.id.music_search_text);
		phone.run(300);
		((android.widget.EditText) phone.current().findViewById(R.id.search_edittext)).setText("NOISE");
		// "NOISE" matches only the album Noise, giving one row, Loud Song.
		click(R.id.search_btn);
		assertEquals(Arrays.asList("Loud Song | Bo"), rows(R.id.search_music_list));
		// Tapping a search result must play it on the speaker.
		click((ListView) phone.current().findViewById(R.id.search_music_list), 0);
		for (int t = 0; t < 5000 && !Speaker.PLAYING.equals(speaker.getState()); t += 100) {
			phone.run(100);
		}
		assertEquals("Loud Song", speaker.getTitle());
	}
}
