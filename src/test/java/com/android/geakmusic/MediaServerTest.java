/*
 * Drives the app's shared-media pages against media servers registered through Speakers before the
 * main page starts, then reads what the pages draw. Each test builds audio folders in a JUnit
 * temporary folder and opens the server list with R.id.shared_folder_list. It moves between
 * ShareMediaServerFragment and ShareFolderFragment with row clicks and back presses. Helpers poll
 * R.id.shared_list, because its rows arrive only after the phone runs, and redraw rows through the
 * adapter to read their texts. The last test follows a track from the folder list to the speaker's
 * URI, current track and queue.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.dream.resItem;
import com.android.geakmusic.fragment.ShareFolderFragment;
import com.android.geakmusic.fragment.ShareMediaServerFragment;
import com.android.geakmusic.ui.TitleMainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Speaker;
import standin.Speakers;

/** LAN media servers: the server list, browsing a server's folders, playing what they hold. */
public class MediaServerTest extends AppCase {

	/**
	 * JUnit creates this folder before each test and deletes it after, so folders made by folder()
	 * never outlive a test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A folder holding the given files (paths under it), each a few bytes. */
	private File folder(String... paths) throws Exception {
		// Each call gets a new root, so two servers in one test never share files.
		File root = tmp.newFolder();
		for (String p : paths) {
			File f = new File(root, p);
			// A path such as "Rock/t01.mp3" needs its folder made first; mkdirs leaves an existing
			// folder as it is.
			f.getParentFile().mkdirs();
			// The bytes are "audio " plus the path, so a served file can be checked by content:
			// "Album/b.mp3" reads back as "audio Album/b.mp3".
			Files.write(f.toPath(), ("audio " + p).getBytes("UTF-8"));
		}
		return root;
	}

	/** The texts the rows of a list show, as its adapter draws them. */
	private List<String> rows(ListView list, int textId) {
		List<String> out = new ArrayList<String>();
		// getView with a null recycled view inflates a new row for each index, so rows off screen
		// are read too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// The cast fails if textId is not in the row or is not a TextView.
			out.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return out;
	}

	/** Waits for the list of the page shown to hold n rows. */
	private ListView waitForRows(int n, long ms) {
		ListView list = null;
		// t runs 0, 100, …, ms inclusive, so a budget of 10000 gives 101 checks.
		for (long t = 0; t <= ms; t += 100) {
			// The list is looked up on each pass because moving between pages replaces the
			// fragment and its ListView.
			list = (ListView) phone.current().findViewById(R.id.shared_list);
			// The count must equal n exactly, so a list still fetching a later page keeps the wait
			// going.
			if (list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == n) {
				return list;
			}
			phone.run(100);
		}
		throw new AssertionError("expected " + n + " rows, screen:\n" + phone.screen());
	}

	private Object page(TitleMainActivity main) {
		// The fragment now in R.id.fragment_page tells which page is up, server list or folder.
		return main.getSupportFragmentManager().findFragmentById(R.id.fragment_page);
	}

	private void back(TitleMainActivity main) {
		main.onBackPressed();
		phone.settle();
	}

	@Test
	public void sharedFoldersListTheServersFoundAndFollowTheNetwork() throws Exception {
		// Both servers exist before the app starts, so its first search finds them; the rows keep
		// the order they were added.
		Speakers.addMediaServer("Nas", folder("a.mp3"));
		Speakers.MediaServer laptop = Speakers.addMediaServer("Laptop", folder("b.mp3"));
		TitleMainActivity main = startOnMainPage("Kitchen");
		click(R.id.shared_folder_list);
		ListView list = waitForRows(2, 10000);
		assertTrue(page(main) instanceof ShareMediaServerFragment);
		assertEquals(Arrays.asList("Nas", "Laptop"), rows(list, R.id.album_title));
		assertTrue(phone.screen().contains("Shared media"));

		// While the page is up, a server that comes or goes shows or leaves.
		Speakers.addMediaServer("Desktop", folder("c.mp3"));
		assertEquals(Arrays.asList("Nas", "Laptop", "Desktop"), rows(waitForRows(3, 5000), R.id.album_title));
		// Removing by UUID makes only that row leave; the others keep their order.
		Speakers.remove(laptop.getUuid());
		assertEquals(Arrays.asList("Nas", "Desktop"), rows(waitForRows(2, 5000), R.id.album_title));

		// Home and back in: the page searches again and lists the same servers.
		back(main);
		click(R.id.shared_folder_list);
		assertEquals(Arrays.asList("Nas", "Desktop"), rows(waitForRows(2, 10000), R.id.album_title));
	}

	@Test
	public void browsingPagesThroughFoldersAndBackGoesUpOneLevel() throws Exception {
		// 37 entries: Rock/t01 to t35 (%02d of i + 1 gives 01 to 35), one track in Jazz and one at
		// the top.
		String[] files = new String[37];
		for (int i = 0; i < 35; i++) {
			files[i] = String.format("Rock/t%02d.mp3", i + 1);
		}
		files[35] = "Jazz/Blue.mp3";
		files[36] = "Intro.mp3";
		File root = folder(files);
		// A non-audio file at the top; the root must still show only three rows.
		Files.write(new File(root, "notes.txt").toPath(), new byte[] { 1 });
		// The art of Rock's tracks: wider than high, unlike the row's placeholder.
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", new File(root, "Rock/cover.png"));
		Speakers.addMediaServer("Nas", root);
		TitleMainActivity main = startOnMainPage("Kitchen");
		click(R.id.shared_folder_list);
		// Row 0 of the server list is the only server.
		click(waitForRows(1, 10000), 0);

		ListView list = waitForRows(3, 10000);
		assertTrue(page(main) instanceof ShareFolderFragment);
		// Folders come before tracks, and a track shows without its .mp3.
		assertEquals(Arrays.asList("Jazz", "Rock", "Intro"), rows(list, R.id.shared_file_name));
		// Row 1 is Rock; folder rows show R.id.shared_folder_file.
		View folderRow = list.getAdapter().getView(1, null, list);
		assertEquals(View.VISIBLE, folderRow.findViewById(R.id.shared_folder_file).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.play_all_layout).getVisibility());

		// Rock holds 35 tracks: two pages of 30.
		click(list, 1);
		// 35 rows means both pages arrived, 30 and then 5.
		list = waitForRows(35, 10000);
		List<String> rock = rows(list, R.id.shared_file_name);
		assertEquals("t01", rock.get(0));
		assertEquals("t35", rock.get(34));
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.shared_folder_file).getVisibility());
		// The row's picture becomes the folder's cover once loaded.
		Drawable art = null;
		// Up to 100 passes; stops once the row's image is a bitmap twice as wide as high, as the
		// 64x32 cover is.
		for (int t = 0; t < 100 && !(art instanceof BitmapDrawable && ((BitmapDrawable) art).getBitmap().getWidth() == 2 * ((BitmapDrawable) art).getBitmap().getHeight()); t++) {
			phone.run(100);
			art = ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.shared_file_type)).getDrawable();
		}
		// If the cover never loaded, art is not a BitmapDrawable and this cast fails the test.
		Bitmap cover = ((BitmapDrawable) art).getBitmap();
		assertEquals(2 * cover.getHeight(), cover.getWidth());

		back(main);
		assertEquals(Arrays.asList("Jazz", "Rock", "Intro"), rows(waitForRows(3, 5000), R.id.shared_file_name));
		// Opened again, Rock comes from the cache, once.
		click(waitForRows(3, 5000), 1);
		assertEquals(rock, rows(waitForRows(35, 5000), R.id.shared_file_name));
		back(main);
		waitForRows(3, 5000);
		// A second back leaves the folders for the server list.
		back(main);
		assertTrue(page(main) instanceof ShareMediaServerFragment);
		assertEquals(Arrays.asList("Nas"), rows(waitForRows(1, 5000), R.id.album_title));
	}

	@Test
	public void aTrackPlaysOnTheSpeakerAndPlayAllSendsTheFolderOnce() throws Exception {
		// The server handle is kept to compare its UUID with what the speaker and preferences
		// hold.
		Speakers.MediaServer nas = Speakers.addMediaServer("Nas", folder("Album/a.mp3", "Album/b.mp3", "Album/c.mp3"));
		TitleMainActivity main = startOnMainPage("Kitchen");
		Speaker kitchen = Speakers.all().get(0);
		click(R.id.shared_folder_list);
		// Server row, then the Album folder; the next wait is for its three tracks.
		click(waitForRows(1, 10000), 0);
		click(waitForRows(1, 10000), 0);
		waitForRows(3, 10000);
		// Up and in again: the folder is now shown from the cache.
		back(main);
		click(waitForRows(1, 5000), 0);
		ListView list = waitForRows(3, 5000);

		// Rows are sorted a, b, c, so item 1 is b; adapter items are resItem objects carrying URL
		// and metadata.
		resItem b = (resItem) list.getAdapter().getItem(1);
		// The app serves the track itself over local HTTP; the failure message shows the URL.
		assertTrue(b.getUrl(), b.getUrl().startsWith("http://127.0.0.1:"));
		try (InputStream in = new URL(b.getUrl()).openStream()) {
			// folder() wrote "audio " plus the path, which proves the URL serves that very file.
			assertEquals("audio Album/b.mp3", new String(in.readAllBytes(), "UTF-8"));
		}
		click(list, 1);
		// The speaker gets the URI only after the phone runs, so this polls up to 50 times.
		for (int t = 0; t < 50 && !b.getUrl().equals(kitchen.getUri()); t++) {
			phone.run(100);
		}
		assertEquals(b.getUrl(), kitchen.getUri());
		assertEquals("b", kitchen.getCurrentTrack().title);
		assertEquals(b.getMetadata(), kitchen.getCurrentTrack().metadata);
		assertTrue(b.getMetadata().contains("<dc:title>b</dc:title>"));

		click(R.id.play_all_music);
		List<String> urls = new ArrayList<String>();
		// The expected queue is the folder's rows in list order.
		for (int i = 0; i < 3; i++) {
			urls.add(((resItem) list.getAdapter().getItem(i)).getUrl());
		}
		for (int t = 0; t < 50 && !urls.equals(kitchen.getQueueUrls()); t++) {
			phone.run(100);
		}
		assertEquals(urls, kitchen.getQueueUrls());
		assertEquals(nas.getUuid(), kitchen.getCurrentTrack().sourceUuid);
		// Play all also stores the server's UUID in preferences under MediaServerUuid.
		assertEquals(nas.getUuid(), prefs().getString("MediaServerUuid", null));
	}
}
