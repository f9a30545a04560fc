/*
 * Exercises the speaker's own lists through the UI: slots seeded with Speaker.setList are played,
 * renamed, opened, trimmed, bound and shared. Each action is checked against the speaker's own
 * state. The local waitUntil returns a boolean instead of asserting, so the tests wrap it in
 * assertTrue. The row helper turns a list position into an on-screen child by subtracting the
 * first visible position. Shares go through ShareSDK and WXAPIFactory, whose recorded shares and
 * requests the tests read back; forgetShares resets those records and the installed flag after
 * every test, so one test's shares never reach the next.
 */
package com.android.geakmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.android.geakmusic.fragment.BuiltPlaylistFragment;
import com.android.geakmusic.ui.MusicPlayingActivity;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.wxapi.FriendsShareActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import standin.Speaker;
import standin.Speakers;

/** The speaker's own lists: quick-play slots, play lists, bound lists, favourites, binding, sharing. */
public class SpeakerListsTest extends AppCase {

	/**
	 * Two track URLs that are compared only as strings with what the speaker reports.
	 */
	private static final String A = "http://127.0.0.1:9/a.mp3", B = "http://127.0.0.1:9/b.mp3";

	private boolean waitUntil(BooleanSupplier done, long ms) {
		// The bound uses <=, so the condition is checked once more at the full time.
		for (long t = 0; t <= ms && !done.getAsBoolean(); t += 100) {
			phone.run(100);
		}
		return done.getAsBoolean();
	}

	private View row(ListView list, int pos, int viewId) {
		// getChildAt counts only visible children, so this works only for a position that is on
		// screen.
		return list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(viewId);
	}

	/** Home → the speaker's play lists. */
	private ListView openPlayLists() {
		click(R.id.speakers_play_list);
		ListView lists = waitForView(R.id.qingting_channel_list, ListView.class, 5000);
		assertNotNull("speaker lists", lists);
		return lists;
	}

	@Test
	public void quickPlaySlotPlaysItsListAndShowsItPlaying() {
		TitleMainActivity main = startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		// Slot 1, played by the second quick-play key, gets one track.
		speaker.setList(1, 0, "List 2", "Sunrise", A);
		click(R.id.quick_play_two);
		assertTrue(waitUntil(() -> speaker.getPlayingList() == 1, 5000));
		assertEquals("Sunrise", speaker.getTitle());
		// The playing marker moves to slot two: two_peak_one is shown and one_peak_one is gone.
		assertEquals(View.VISIBLE, main.findViewById(R.id.two_peak_one).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.one_peak_one).getVisibility());
		TextView title = (TextView) main.findViewById(R.id.play_two_title);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals("List 2", title.getText().toString());
	}

	@Test
	public void playListsOpenBoundTracksRenameAndPlayImportedListsAtOnce() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		speaker.setList(0, 0, "List 1", "Sunrise", A, "Sunset", B);
		speaker.setList(3, 1, "Radio", "Station", A);
		ListView lists = openPlayLists();
		// Seven rows, one per slot from 0 to 6, even though only slots 0 and 3 hold lists; the
		// last one shows as Favourites.
		assertEquals(7, lists.getCount());
		assertTrue(phone.screen().contains("Favourites"));

		// An imported list plays at once and its row shows the meter.
		click(lists, 3);
		assertTrue(waitUntil(() -> speaker.getPlayingList() == 3, 5000));
		assertNotNull(((android.widget.ImageView) row(lists, 3, R.id.peak_one)).getDrawable());

		// Long-press renames a list on the speaker and in the row.
		lists.getOnItemLongClickListener().onItemLongClick(lists, row(lists, 0, R.id.play_list_title), 0, 0);
		phone.settle();
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.device_new_name)).setText("Kitchen mix");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitUntil(() -> "Kitchen mix".equals(speaker.getListName(0)), 5000));
		// Slot 0 is labelled "Key 1-" followed by the list name.
		assertTrue(waitUntil(() -> phone.screen().contains("Key 1-Kitchen mix"), 3000));

		// A bound list opens its tracks; a tap plays from that track.
		click(lists, 0);
		ListView tracks = waitForView(R.id.qingting_channel_list, ListView.class, 5000);
		assertTrue(phone.screen(), waitUntil(() -> phone.screen().contains("Sunset"), 3000));
		click(tracks, 1);
		assertTrue(waitUntil(() -> speaker.getPlayingList() == 0 && "Sunset".equals(speaker.getTitle()), 5000));
	}

	@Test
	public void favouritesPlayDeleteAndShareTheTickedOnes() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		// "Song" shares URL A with "Song A", so deleting row 1 below shows the removal follows the
		// ticked row, not the URL.
		speaker.setList(6, 6, "Favourites", "Song A", A, "Song", A, "Song B", B);
		ListView lists = openPlayLists();
		click(lists, 6);
		ListView favs = waitForView(R.id.device_favorite_list, ListView.class, 5000);
		assertNotNull(favs);
		assertTrue(phone.screen().contains("Song B"));

		click(favs, 2);
		assertTrue(waitUntil(() -> speaker.getPlayingList() == 6 && "Song B".equals(speaker.getTitle()), 5000));

		row(favs, 1, R.id.single_line_checkbox).performClick();
		phone.settle();
		// Ticking any box shows the delete and share bar.
		assertTrue(phone.current().findViewById(R.id.remove_share_button).isShown());
		click(R.id.delete_music);
		// After row 1 is deleted, the speaker keeps exactly "Song A" and "Song B".
		assertTrue(waitUntil(() -> speaker.getListTitles(6).equals(Arrays.asList("Song A", "Song B")), 5000));
		assertTrue(waitUntil(() -> favs.getCount() == 2, 3000));
		assertTrue(phone.screen(), phone.screen().contains("Song A"));

		// Sharing goes ahead only when WeChat counts as installed; the now-playing test shows the
		// refusal otherwise.
		WXAPIFactory.setWXAppInstalled(true);
		row(favs, 0, R.id.single_line_checkbox).performClick();
		click(R.id.share_music);
		// Item 0 of the share dialog sends to the "Wechat" platform; item 1 in the now-playing
		// test sends to "WechatMoments".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		phone.settle();
		assertEquals(1, ShareSDK.getShares().size());
		assertEquals("Wechat", ShareSDK.getShares().get(0).platform);

		// Deleting every favourite leaves the "no music" image alone on the page.
		for (int i = 0; i < 2; i++) {
			if (!((CheckBox) row(favs, i, R.id.single_line_checkbox)).isChecked()) {
				row(favs, i, R.id.single_line_checkbox).performClick();
			}
		}
		click(R.id.delete_music);
		assertTrue(waitUntil(() -> speaker.getListTitles(6).isEmpty(), 5000));
		// With no favourites left, the list is hidden and the "no music" image shows in its place.
		assertTrue(waitUntil(() -> phone.current().findViewById(R.id.none_music_image).isShown(), 3000));
		assertFalse(favs.isShown());
		assertFalse(phone.current().findViewById(R.id.remove_share_button).isShown());
	}

	@Test
	public void addAllBindsTheTracksToAKeyAndTheBoundListShowsThem() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		// Home → TTPod → hot songs → add all.
		click(R.id.ttpod_music_list);
		// Row 1 of this page is the hot songs list.
		click(waitForView(R.id.qingting_channel_list, ListView.class, 5000), 1);
		ListView songs = waitForView(R.id.listAllMusic, ListView.class, 8000);
		assertNotNull(songs);
		assertTrue(waitUntil(() -> songs.getCount() == 7, 5000));
		click(R.id.add_all_menu_image);
		assertTrue(waitUntil(() -> popup() != null && popup().isShowing(), 5000));
		ListView keys = (ListView) popup().getContentView().findViewById(R.id.binding_btn_list);
		// The popup offers six keys; row 2 binds the seven songs to slot 2, which then has type 3.
		assertEquals(6, keys.getCount());
		click(keys, 2);
		assertTrue(waitUntil(() -> speaker.getListTitles(2).size() == 7, 5000));
		assertEquals(3, speaker.getListType(2));

		click(R.id.back_home_btn);
		click(openPlayLists(), 2);
		// Reopening slot 2 from the play lists must show the tracks bound above.
		assertTrue(phone.screen(), waitUntil(() -> phone.screen().contains("Night Market"), 5000));
		assertEquals(7, waitForView(R.id.qingting_channel_list, ListView.class, 1000).getCount());
	}

	@Test
	public void builtListPlaysDeletesTheTickedAndSharesToAChat() {
		TitleMainActivity main = startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		speaker.setList(0, 0, "List 1", "Sunrise", A, "Sunset", B);
		// Nothing in the app opens this page (its argument is never put): placed as its siblings are.
		Fragment built = new BuiltPlaylistFragment();
		Bundle args = new Bundle();
		// build_playlist_num 0 points the page at slot 0.
		args.putInt("build_playlist_num", 0);
		built.setArguments(args);
		main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_page, built).addToBackStack(null).commit();
		phone.settle();
		ListView tracks = waitForView(R.id.device_favorite_list, ListView.class, 5000);
		assertNotNull(tracks);
		click(tracks, 1);
		assertTrue(waitUntil(() -> speaker.getPlayingList() == 0 && "Sunset".equals(speaker.getTitle()), 5000));

		row(tracks, 0, R.id.single_line_checkbox).performClick();
		phone.settle();
		click(R.id.delete_music);
		assertTrue(waitUntil(() -> speaker.getListTitles(0).equals(Arrays.asList("Sunset")), 5000));
		assertTrue(waitUntil(() -> !phone.screen().contains("Sunrise"), 3000));

		// Clearing the records makes get(0) below the request sent by this share.
		WXAPIFactory.clearRecords();
		row(tracks, 0, R.id.single_line_checkbox).performClick();
		click(R.id.share_music);
		// Item 0 sends a chat message, so the request's scene is WXSceneSession.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		phone.settle();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getSentRequests().get(0);
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("Music on my speaker", req.message.title);
		assertEquals("http://shop.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertTrue(phone.current() instanceof TitleMainActivity);

		// Away to another page and back: the list loads again.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_page, new Fragment()).addToBackStack(null).commit();
		phone.settle();
		main.getSupportFragmentManager().popBackStack();
		phone.settle();
		assertTrue(phone.screen(), waitUntil(() -> phone.screen().contains("Sunset"), 5000));
	}

	@Test
	public void nowPlayingSharesToWeChatOnlyWhenInstalledAndFriendsShareGoesToTheTimeline() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		speaker.setList(1, 0, "Morning", "Sunrise", A);
		click(R.id.quick_play_two);
		assertTrue(waitUntil(() -> speaker.getPlayingList() == 1, 5000));
		click(R.id.music_playing_bar);
		assertNotNull(phone.waitFor(MusicPlayingActivity.class, 5000));

		click(R.id.share_playing_music);
		// With WeChat not installed, sharing only shows this toast and records nothing.
		assertEquals("WeChat is not installed.", ShadowToast.getTextOfLatestToast());
		assertTrue(ShareSDK.getShares().isEmpty());
		WXAPIFactory.setWXAppInstalled(true);
		click(R.id.share_playing_music);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		phone.settle();
		assertEquals(1, ShareSDK.getShares().size());
		ShareSDK.Share share = ShareSDK.getShares().get(0);
		assertEquals("WechatMoments", share.platform);
		assertEquals("Music on my speaker", share.params.getTitle());
		assertEquals(4, share.params.getShareType());

		// FriendsShareActivity is started directly with shareInt 1; it sends a timeline request,
		// and MusicPlayingActivity is still in front afterwards.
		phone.current().startActivity(new Intent(phone.current(), FriendsShareActivity.class).putExtra("shareInt", 1));
		phone.settle();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getSentRequests().get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals("Listen to what my speaker is playing.", req.message.title);
		assertTrue(phone.current() instanceof MusicPlayingActivity);
	}

	@Test
	public void aFavouriteTheSpeakerNoLongerHasStaysListedUntickedWhenItsDeleteIsRefused() {
		startOnMainPage("Kitchen");
		Speaker speaker = Speakers.all().get(0);
		speaker.setList(6, 6, "Favourites", "Song A", A, "Song B", B);
		click(openPlayLists(), 6);
		ListView favs = waitForView(R.id.device_favorite_list, ListView.class, 5000);
		row(favs, 0, R.id.single_line_checkbox).performClick();
		// The speaker's favourites change without the app knowing: the ticked Song A is gone, so
		// its delete is refused.
		speaker.setList(6, 6, "Favourites", "Song B", B);
		click(R.id.delete_music);
		phone.run(1000);
		// The refused delete leaves both rows listed, unticks the box and hides the bar.
		assertEquals(2, favs.getCount());
		assertTrue(phone.screen(), phone.screen().contains("Song A"));
		assertFalse(((CheckBox) row(favs, 0, R.id.single_line_checkbox)).isChecked());
		assertFalse(phone.current().findViewById(R.id.remove_share_button).isShown());

		// Two ticked that the speaker no longer has: both stay, unticked.
		row(favs, 0, R.id.single_line_checkbox).performClick();
		row(favs, 1, R.id.single_line_checkbox).performClick();
		// Song C replaces both songs, so neither ticked row can be deleted.
		speaker.setList(6, 6, "Favourites", "Song C", A);
		click(R.id.delete_music);
		phone.run(1000);
		assertEquals(2, favs.getCount());
		assertTrue(phone.screen(), phone.screen().contains("Song A") && phone.screen().contains("Song B"));
		assertFalse(((CheckBox) row(favs, 1, R.id.single_line_checkbox)).isChecked());
		assertFalse(phone.current().findViewById(R.id.remove_share_button).isShown());
	}

	@After
	public void forgetShares() {
		WXAPIFactory.setWXAppInstalled(false);
		WXAPIFactory.clearRecords();
		ShareSDK.clearShares();
	}

	private static PopupWindow popup() {
		// The latest popup window that the application's shadow recorded, or null if there is
		// none.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}
}
