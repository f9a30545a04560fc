/*
 * Checks the now-playing page, the main page's mini-player, volume, the queue, speaker choice and
 * quit against speakers from Speakers that play what the app sends and report state back. Most
 * tests start two tracks on the speaker itself with startTwoTracks and wait, through
 * openNowPlaying, until the page shows the first. They then act through clicks, keys, slider drags
 * or notification buttons, polling both the speaker and the views. The covers FileServer and the
 * static GeakMusicService.mMusicService are shared with quiet(), which runs after each test to
 * stop the server and turn off the service's flags.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.geakmusic.ui.DeviceItemPopupActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.MusicPlayingActivity;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.ui.VolumePopupActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.FileServer;
import standin.Speaker;
import standin.Speakers;

/** Playback on the speaker: now playing, the mini-player, volume, queue, picking the speaker, quit. */
public class PlaybackTest extends AppCase {
	/**
	 * Serves the first track's cover; set by startTwoTracks, stopped in quiet, and null when a
	 * test plays nothing.
	 */
	private FileServer covers;

	/**
	 * The service's loops never end (the OS would end the process): the next test of this JVM must
	 * not get this one's polls, page resets or automatic plays.
	 */
	@After
	public void quiet() {
		if (covers != null) {
			covers.stop();
		}
		// The service sits in a static field, so it reaches the next test with its flags as left
		// unless they are cleared here.
		GeakMusicService old = GeakMusicService.mMusicService;
		if (old != null) {
			old.isStartDLNAService = false;
			old.setIsPlayingPage(0);
			old.setIsOwnerControl(false);
		}
	}

	/** Two tracks started on the speaker itself, the first with a 300x200 cover served over HTTP. */
	private Speaker startTwoTracks(Speaker s) throws Exception {
		// A new temp directory per call, holding only cover.png.
		File dir = Files.createTempDirectory("covers").toFile();
		File cover = new File(dir, "cover.png");
		// 300 wide, so showsCover tells it by width alone.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", cover);
		covers = new FileServer(dir);
		covers.start();
		// Each array is URL, title, artist, length in seconds and, for the first only, a cover
		// URL; 200 seconds shows as 0:03:20.
		s.playOnItself(new String[] { "http://127.0.0.1:1/one.mp3", "Morning Song", "The Larks", "200", covers.urlFor(cover) },
				new String[] { "http://127.0.0.1:1/two.mp3", "Evening Song", "The Owls", "180" });
		return s;
	}

	private void waitUntil(String what, BooleanSupplier ok, long ms) {
		// Checks before each 100 of run time while t < ms, then asserts once more with the screen
		// in the message.
		for (long t = 0; t < ms && !ok.getAsBoolean(); t += 100) {
			phone.run(100);
		}
		assertTrue(what + "\n" + phone.screen(), ok.getAsBoolean());
	}

	private View view(int id) {
		return phone.current().findViewById(id);
	}

	private String text(int id) {
		View v = view(id);
		// null when the id is absent or not a TextView, so equals checks against it are false.
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	private int drawableRes(int id) {
		// Robolectric's shadow gives the resource id the drawable was loaded from, so icons are
		// compared by id.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	/** True when the image shows the 300x200 cover served for the first track. */
	private boolean showsCover(int id) {
		ImageView v = (ImageView) view(id);
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 300;
	}

	private void key(int code) {
		// A down and then an up, as a key press sends them.
		phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		phone.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		phone.settle();
	}

	/** Drags a slider with a finger to the given value, passing every value on the way. */
	private void drag(SeekBar bar, int to) {
		// Track width between the paddings; x() places values inside it.
		int w = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		assertTrue("slider laid out", w > 0);
		long t = SystemClock.uptimeMillis();
		int step = to > bar.getProgress() ? 1 : -1;
		int from = bar.getProgress() + 10 * step; // the finger lands beside the thumb
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(bar, w, from), y, 0));
		// From 80 to 30: from is 70, moves go from 69 down to 30, with a pause after 60, 50, 40
		// and 30. The target must lie more than ten from the thumb in the drag's direction, or p
		// starts past it.
		for (int p = from; p != to; p += step) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x(bar, w, p + step), y, 0));
			if ((p + step) % 10 == 0) {
				phone.run(50); // a finger takes a moment between steps
			}
		}
		// The finger lifts on the target, the value the speaker is expected to end at.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x(bar, w, to), y, 0));
		phone.settle();
	}

	private static float x(SeekBar bar, int w, int value) {
		// Centre of the value's slot when the track is split into max + 1 equal slots: with max
		// 100 and w 202, value 30 lands 202 × 30.5 / 101 = 61 past the left padding.
		return bar.getPaddingLeft() + w * (value + 0.5f) / (bar.getMax() + 1f);
	}

	private void openNowPlaying() {
		// The mini-player joins title and artist with a dash; seeing it first means the service
		// has the track before the page opens.
		waitUntil("bar shows the track", () -> "Morning Song-The Larks".equals(text(R.id.play_artist_name)), 10000);
		click(R.id.music_playing_bar);
		assertNotNull(phone.waitFor(MusicPlayingActivity.class, 5000));
		waitUntil("page shows the track", () -> "Morning Song".equals(text(R.id.music_name)), 10000);
	}

	@Test
	public void nowPlayingFollowsTheSpeakerAndItsButtonsActOnIt() throws Exception {
		startOnMainPage("Living Room");
		Speaker s = startTwoTracks(Speakers.all().get(0));
		openNowPlaying();
		assertEquals("The Larks", text(R.id.artists_name));
		assertEquals("Living Room", text(R.id.music_playing_title));
		// 200 seconds from startTwoTracks.
		assertEquals("0:03:20", text(R.id.music_total_time));
		waitUntil("cover shown", () -> showsCover(R.id.album_icon), 10000);
		// While playing, the button offers pause.
		waitUntil("pause shown", () -> drawableRes(R.id.play_music) == R.drawable.playing_pause_button_selection, 5000);

		click(R.id.play_music);
		waitUntil("speaker paused", () -> Speaker.PAUSED.equals(s.getState()), 3000);
		phone.run(1500); // the service polls the new state
		waitUntil("play shown", () -> drawableRes(R.id.play_music) == R.drawable.playing_play_button_selection, 5000);
		click(R.id.play_music);
		waitUntil("speaker plays", () -> Speaker.PLAYING.equals(s.getState()), 3000);

		click(R.id.next_music);
		waitUntil("next track on the page", () -> "Evening Song".equals(text(R.id.music_name)) && "The Owls".equals(text(R.id.artists_name)), 10000);
		click(R.id.prev_music);
		waitUntil("previous track on the page", () -> "Morning Song".equals(text(R.id.music_name)), 10000);
		waitUntil("speaker plays it", () -> Speaker.PLAYING.equals(s.getState()), 3000);

		SeekBar seek = (SeekBar) view(R.id.music_seekBar);
		// Calls the page's listener around setProgress as a finger would, so the seek goes out on
		// stop; progress is in milliseconds, 120000 being 0:02:00.
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(120000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		// A range, because the speaker keeps playing after the seek.
		waitUntil("speaker sought", () -> s.getPositionMs() >= 120000 && s.getPositionMs() < 130000, 3000);
		// "0:02:0" matches any second from 0:02:00 to 0:02:09.
		waitUntil("page shows the position", () -> text(R.id.music_current_time).startsWith("0:02:0"), 5000);

		// Indexed by mode with slot 0 unused, so art[mode] is the icon expected for that mode.
		int[] art = { 0, R.drawable.playing_single_cycle_selection, R.drawable.playing_all_cycle_selection, R.drawable.playing_random_play_selection };
		for (int mode : new int[] { 1, 3, 2 }) { // single, random, sequence
			// Each click moves to the next mode; the speaker must hold it before the icon is
			// checked.
			click(R.id.playing_muisc_loop);
			waitUntil("speaker play mode " + mode, () -> s.getPlayMode() == mode, 3000);
			assertEquals(art[mode], drawableRes(R.id.playing_muisc_loop));
		}
	}

	@Test
	public void likeLineInAndBatteryComeFromTheSpeaker() throws Exception {
		startOnMainPage("Living Room");
		Speaker s = startTwoTracks(Speakers.all().get(0));
		openNowPlaying();
		// A level of 45 is expected to show the 60 icon.
		s.setBattery(45);
		waitUntil("battery 60 icon", () -> drawableRes(R.id.device_items) == R.drawable.playing_device_items_60_selection, 8000);
		// Not yet liked.
		assertEquals(R.drawable.playing_like_btn, drawableRes(R.id.music_like_collect));

		click(R.id.music_like_collect);
		waitUntil("kept in favourites", () -> s.getListTitles(Speaker.FAVOURITES).contains("Morning Song"), 3000);
		// Six seconds of run time let the service poll the speaker again; the heart must stay
		// selected.
		phone.run(6000);
		assertEquals("still liked after the poll", R.drawable.playing_selected_btn, drawableRes(R.id.music_like_collect));

		// With line-in on, the album picture becomes the line-in default instead of the cover.
		s.switchLinein(true);
		waitUntil("line-in art", () -> drawableRes(R.id.album_icon) == R.drawable.playing_linein_default_album, 8000);
	}

	@Test
	public void miniPlayerShowsTheTrackAndPlaysOrPauses() throws Exception {
		startOnMainPage("Kitchen");
		Speaker s = startTwoTracks(Speakers.all().get(0));
		waitUntil("bar shows the track", () -> "Morning Song-The Larks".equals(text(R.id.play_artist_name)), 10000);
		// The name field shows the speaker's name; the artist field shows title and artist.
		assertEquals("Kitchen", text(R.id.play_music_name));
		// Rises above 0 only once position reports arrive.
		waitUntil("progress moves", () -> ((ProgressBar) view(R.id.main_playback_progress)).getProgress() > 0, 5000);
		waitUntil("cover", () -> showsCover(R.id.play_music_pic), 10000);
		waitUntil("pause shown", () -> drawableRes(R.id.music_play_button) == R.drawable.title_music_pause_button_selection, 5000);
		click(R.id.music_play_button);
		waitUntil("speaker paused", () -> Speaker.PAUSED.equals(s.getState()), 3000);
		click(R.id.music_playing_bar);
		assertNotNull(phone.waitFor(MusicPlayingActivity.class, 5000));
	}

	@Test
	public void volumeSliderKnobAndKeysOnEachScreen() throws Exception {
		startOnMainPage("Kitchen");
		Speaker s = startTwoTracks(Speakers.all().get(0));
		openNowPlaying();
		click(R.id.music_more_menu);
		// The more menu opens the volume popup as its own activity.
		assertNotNull(phone.waitFor(VolumePopupActivity.class, 3000));
		SeekBar slider = (SeekBar) view(R.id.volume_seekbar_popup);
		// The speaker starts at 50 and the slider must read it.
		waitUntil("slider at the speaker's 50", () -> slider.getProgress() == 50, 3000);
		s.turnVolume(80);
		// Turning the speaker's own knob must move the slider too.
		waitUntil("slider follows the knob", () -> slider.getProgress() == 80, 3000);
		// Dragged from 80 to 30; only the end value is asserted on the speaker.
		drag(slider, 30);
		waitUntil("speaker at 30", () -> s.getVolume() == 30, 3000);

		phone.current().onBackPressed();
		phone.settle();
		assertNotNull(phone.waitFor(MusicPlayingActivity.class, 3000));
		// Each volume key steps by ten: 30 to 40 here, then 40 to 30 to 20 on the main page.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		waitUntil("speaker at 40", () -> s.getVolume() == 40, 3000);
		// Each key press shows the level in a toast overlay.
		assertEquals(40, overlay());
		click(R.id.music_playing_back);
		assertNotNull(phone.waitFor(TitleMainActivity.class, 3000));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		waitUntil("speaker at 30", () -> s.getVolume() == 30, 3000);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		waitUntil("speaker at 20", () -> s.getVolume() == 20, 3000);
		assertEquals(20, overlay());
	}

	/** Waits for the list of the screen shown to hold n rows. */
	private ListView rows(int id, int n) {
		// The view is looked up on each pass because the screen may change while waiting.
		waitUntil(n + " rows", () -> {
			View v = view(id);
			return v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() != null && ((ListView) v).getAdapter().getCount() == n;
		}, 10000);
		return (ListView) view(id);
	}

	/** The level the volume overlay shows. */
	private int overlay() {
		// The overlay is the latest toast; its custom view must have a background and a progress
		// bar holding the level.
		View toast = ShadowToast.getLatestToast().getView();
		assertNotNull(toast.getBackground());
		return ((ProgressBar) toast.findViewById(R.id.volume_toast_view)).getProgress();
	}

	@Test
	public void queueListsWhatIsPlayingAndPlaysTheTappedTrack() throws Exception {
		// Three tracks whose bytes are just their names.
		File root = Files.createTempDirectory("nas").toFile();
		for (String n : new String[] { "a", "b", "c" }) {
			File f = new File(root, "Album/" + n + ".mp3");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), n.getBytes("UTF-8"));
		}
		Speakers.addMediaServer("Nas", root);
		startOnMainPage("Kitchen");
		Speaker s = Speakers.all().get(0);
		click(R.id.shared_folder_list);
		// Server row, Album folder, then track a.
		click(rows(R.id.shared_list, 1), 0);
		click(rows(R.id.shared_list, 1), 0);
		click(rows(R.id.shared_list, 3), 0);
		waitUntil("a plays", () -> "a".equals(s.getTitle()), 5000);
		click(R.id.music_playing_bar);
		assertNotNull(phone.waitFor(MusicPlayingActivity.class, 5000));
		click(R.id.music_playing_list);
		// The queue holds the folder's three tracks in order.
		ListView queue = rows(R.id.now_playing_music_list, 3);
		assertEquals("c", ((TextView) queue.getAdapter().getView(2, null, queue).findViewById(R.id.music_name_item)).getText().toString());
		click(queue, 2);
		// The URL ending confirms the tapped row's file was the one sent.
		waitUntil("c plays", () -> "c".equals(s.getTitle()) && s.getUri().endsWith("/c.mp3"), 5000);
		assertTrue(s.getCurrentTrack().metadata.contains("<dc:title>c</dc:title>"));
		assertNotNull(phone.waitFor(MusicPlayingActivity.class, 3000));
		waitUntil("page shows c", () -> "c".equals(text(R.id.music_name)), 10000);
	}

	@Test
	public void pickingAnotherSpeakerSavesItAndReadsItsVolumeAndMode() throws Exception {
		startOnMainPage("Kitchen");
		Speaker kitchen = Speakers.all().get(0);
		// Its volume is set away from the kitchen's, so the read-back shows which speaker the
		// service asked.
		Speaker bedroom = Speakers.add("Bedroom");
		bedroom.turnVolume(30);
		startTwoTracks(kitchen);
		openNowPlaying();
		// One click sets mode 1, single, on the kitchen only.
		click(R.id.playing_muisc_loop);
		waitUntil("kitchen single", () -> kitchen.getPlayMode() == 1, 3000);

		click(R.id.device_items);
		assertNotNull(phone.waitFor(DeviceItemPopupActivity.class, 3000));
		ListView list = rows(R.id.device_items_list, 2);
		int b = -1;
		// Only the current speaker's radio button is checked; b ends as the index of the other
		// row.
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			boolean isKitchen = "Kitchen".equals(((TextView) row.findViewById(R.id.friendname)).getText().toString());
			assertEquals(isKitchen, ((RadioButton) row.findViewById(R.id.device_item_check_button)).isChecked());
			b = isKitchen ? b : i;
		}
		click(list, b);
		assertNotNull(phone.waitFor(MusicPlayingActivity.class, 3000));
		// Picking saves the speaker's uuid, friendly name and address in preferences.
		waitUntil("bedroom saved", () -> bedroom.getUuid().equals(prefs().getString("uuid", "")), 3000);
		assertEquals("Bedroom", prefs().getString("friendName", ""));
		assertEquals(Speakers.ADDRESS, prefs().getString("IpAddress", ""));
		// Volume 30 was set on the bedroom, and mode 2 differs from the kitchen's single, so both
		// were read from the new speaker.
		waitUntil("its volume and mode read back", () -> GeakMusicService.mMusicService.getDeviceVolume() == 30
				&& GeakMusicService.mMusicService.getRepeatMode() == 2, 3000);
		waitUntil("page names it", () -> "Bedroom".equals(text(R.id.music_playing_title)), 3000);
		assertEquals(R.drawable.playing_all_cycle_selection, drawableRes(R.id.playing_muisc_loop));

		// With the popup closed, losing the chosen speaker must leave the saved one in place for
		// 3000 of run time.
		bedroom.powerOff();
		phone.run(3000);
		assertEquals("the closed popup picks no other speaker", bedroom.getUuid(), prefs().getString("uuid", ""));
	}

	@Test
	public void whenTheSpeakerGoesAwayThePageResetsAndThePopupTakesAnother() throws Exception {
		startOnMainPage("Kitchen");
		Speaker kitchen = Speakers.all().get(0);
		Speaker bedroom = Speakers.add("Bedroom");
		startTwoTracks(kitchen);
		openNowPlaying();
		kitchen.powerOff();
		// "Unknown" and "00:00:00" are the page's empty values once its speaker is gone.
		waitUntil("page reset", () -> "Unknown".equals(text(R.id.music_name)) && "00:00:00".equals(text(R.id.music_total_time)), 5000);
		assertEquals(R.drawable.playing_play_button_selection, drawableRes(R.id.play_music));
		assertEquals(R.drawable.playing_othres_device_items_selection, drawableRes(R.id.device_items));

		click(R.id.device_items);
		ListView list = rows(R.id.device_items_list, 1);
		// With the old speaker gone, opening the popup saves the one left without a click.
		waitUntil("bedroom taken", () -> bedroom.getUuid().equals(prefs().getString("uuid", "")), 3000);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bedroom", ((TextView) row.findViewById(R.id.friendname)).getText().toString());
		assertTrue(((RadioButton) row.findViewById(R.id.device_item_check_button)).isChecked());
	}

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps a button of the notification as shown now. */
	private void notificationButton(Activity a, int id) {
		// Builds notification 110's RemoteViews into a throwaway FrameLayout and clicks the button
		// in that copy.
		shadowOf(notifications()).getNotification(110).contentView.apply(a, new FrameLayout(a)).findViewById(id).performClick();
		phone.settle();
	}

	/** Quit: notification gone, service stopped, screens finished. */
	private void assertQuit(GeakMusicService service, Activity main) {
		// No notification left, the service ended itself, and the main screen is finishing.
		assertEquals(0, shadowOf(notifications()).size());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(main.isFinishing());
	}

	@Test
	public void quitFromTheMenuEndsEverything() {
		TitleMainActivity main = startOnMainPage("Kitchen");
		// Clicks options-menu item 555 through Robolectric, then lets the phone settle before
		// checking.
		shadowOf(main).clickMenuItem(555);
		phone.settle();
		assertQuit(GeakMusicService.mMusicService, main);
	}

	@Test
	public void notificationButtonsSkipPauseAndQuit() throws Exception {
		TitleMainActivity main = startOnMainPage("Kitchen");
		Speaker s = startTwoTracks(Speakers.all().get(0));
		GeakMusicService service = GeakMusicService.mMusicService;
		// Waits until the service, not only the speaker, reports PLAYING.
		waitUntil("playing", () -> "PLAYING".equals(service.getTransportState()), 10000);
		notificationButton(main, R.id.next_music_notification);
		waitUntil("speaker plays the next track", () -> "Evening Song".equals(s.getTitle()) && Speaker.PLAYING.equals(s.getState()), 3000);
		phone.run(1500); // the service polls the new state
		waitUntil("playing", () -> "PLAYING".equals(service.getTransportState()), 10000);
		// Play/stop now pauses, since the service saw playing.
		notificationButton(main, R.id.play_stop_notification);
		waitUntil("speaker paused", () -> Speaker.PAUSED.equals(s.getState()), 3000);
		// Cancel ends everything, as quitting from the menu does.
		notificationButton(main, R.id.cancel_notification);
		assertQuit(service, main);
	}
}
