/*
 * Shows the music service's now-playing list and lets the user pick a track to play on the saved
 * renderer, with the hardware volume keys stepping that renderer's volume. onCreate loads the
 * last_select_device preferences, and init copies GeakMusicService.mMusicService's play list into
 * listMusic, showing either the list or an empty image. onStart scrolls to the playing row and
 * gives the service page value 5, while onStart and onStop pass 0 and 1 to MyApplication.addFlag.
 * The close text, back, and a row click on a saved device all leave through onBackPressed.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.TwoLineMusicAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.util.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class CurrentlyPlayingActivity extends Activity {
	
	private ListView listView;
	private TextView mCloseActivity;
	private ImageView mNoneMusic;
	/**
	 * A separate list filled from the service's play list; the click handler hands this list back
	 * to the service as the new play list.
	 */
	private List<Music> listMusic = new ArrayList<Music>();
	private TwoLineMusicAdapter adapter;
	/**
	 * Its "uuid" key holds the chosen renderer and reads as "GeakAudio" when none is saved, which
	 * the click and key handlers treat as having no device.
	 */
	private SharedPreferences device_info;
	private String uuid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currently_playing_activity);
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		init();
	}

	public void init() {
		mCloseActivity = (TextView) findViewById(R.id.close_activity);
		mCloseActivity.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mNoneMusic = (ImageView) findViewById(R.id.none_music_image);
		listView = (ListView) findViewById(R.id.now_playing_music_list);
		
		// With no running service no adapter or click listener is set, so rows cannot be picked.
		if(GeakMusicService.mMusicService != null){
			listMusic.clear();
			// A null play list is treated the same as an empty one and shows the empty image.
			if (GeakMusicService.mMusicService.getNowPlayList() == null) {
				listMusic = new ArrayList<Music>();
			} else {
				listMusic.addAll(GeakMusicService.mMusicService.getNowPlayList());
			}
			if (listMusic == null || listMusic.size() == 0) {
				listView.setVisibility(View.GONE);
				mNoneMusic.setVisibility(View.VISIBLE);
			} else {
				int type = GeakMusicService.mMusicService.getCurrentPlayListType();
				adapter = new TwoLineMusicAdapter(this, listMusic, type);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(listener);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsPlayingPage(5);
			int pos = 0;
			// The adapter check means a list was actually shown; with the empty image nothing is
			// scrolled.
			if (listMusic != null && GeakMusicService.mMusicService != null
					&& GeakMusicService.mMusicService.getNowPlayList() != null
					&& adapter != null) {
				// Scrolls to the service's playing position only if the service's list still
				// equals the copy made in init; otherwise the view goes to row 0.
				if (listMusic.equals(GeakMusicService.mMusicService.getNowPlayList())) {
					pos = GeakMusicService.mMusicService.getMusicPosition();
				}
				listView.setSelection(pos);
			}
		}

	}
	
	@Override
    protected void onStop() {
        super.onStop();
        MyApplication.getInstance().addFlag(1);
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicks do nothing while no device uuid is saved.
			uuid = device_info.getString("uuid", "GeakAudio");
			if(uuid!=null&&!uuid.equals("GeakAudio")){
				// The same list and row go into both the now-play and to-add state before
				// checkPlayMode runs.
				GeakMusicService.mMusicService.setIsOwnerControl(true);
				GeakMusicService.mMusicService.setNowPlayList(listMusic);
				GeakMusicService.mMusicService.setIsCanToAdd(true);
				GeakMusicService.mMusicService.setMusicPosition(position);
				GeakMusicService.mMusicService.setToAddPlayList(listMusic);
				GeakMusicService.mMusicService.setToAddPosition(position);
				GeakMusicService.mMusicService.checkPlayMode();			
				
				String currentURL;
				// A non-empty local path is turned into a URL by the service and then encoded;
				// otherwise the track's own url is sent.
				String localUrl = listMusic.get(position).getLocalUrl();
				if(GeakMusicService.mMusicService != null && localUrl != null && !localUrl.equals("")) {
					String tempURL = GeakMusicService.mMusicService.getCurrentURL(localUrl);
					currentURL = GeakMusicService.mMusicService.ctrlPointUrlEncode(tempURL);
				} else {
					currentURL = listMusic.get(position).getUrl();
				}
	
				String metadata = GeakMusicService.mMusicService.getMetadata(listMusic, currentURL, position);
				GeakMusicService.mMusicService.setPlayLocalMusic(false);
				GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);			
				onBackPressed();
			}
		}
		
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (GeakMusicService.mMusicService == null) {
			return super.onKeyDown(keyCode, event );
		}
		String uuid = device_info.getString("uuid", "GeakAudio");
		if (uuid == null || uuid.equals("GeakAudio")) {
			return super.onKeyDown(keyCode, event );
		}
		
		if(GeakMusicService.mMusicService.mOtherOperations == null){
			return super.onKeyDown(keyCode, event );
		}
		
		GeakMusicService.mMusicService.setSeekBarChange(true);
		// Removing the pending message 88 before posting it again means repeated key presses push
		// the 10-second delay back instead of queuing several.
		GeakMusicService.mMusicService.mOtherOperations.removeMessages(88);
		GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessageDelayed(88, 10000);
		
		if (GeakMusicService.mMusicService.getVolumeFlag()) {
			GeakMusicService.mMusicService.startTask();
			GeakMusicService.mMusicService.getRemoteVolume();
		}
		
		// Steps of 10, clamped to 0..100: at 95, up gives 105, clamped to 100; at 100 the key is
		// consumed and nothing is sent.
		int volume = GeakMusicService.mMusicService.getDeviceVolume();
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (volume >= 100)
					return true;
				volume += 10;
				if (volume > 100)
					volume = 100;		
				GeakMusicService.mMusicService.setDeviceVolume(volume);
				GeakMusicService.mMusicService.ctrlPointSendAction(uuid, 5, String.valueOf(volume), 0,false);
				GeakMusicService.mMusicService.showVolume(volume);
				return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (volume <= 0)
					return true;
				volume -= 10;
				if (volume < 0)
					volume = 0;			
				GeakMusicService.mMusicService.setDeviceVolume(volume);
				GeakMusicService.mMusicService.ctrlPointSendAction(uuid, 5, String.valueOf(volume), 0,false);
				GeakMusicService.mMusicService.showVolume(volume);
				return true;
		}
		
		// Keys other than volume up and down fall through to the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Back does not simply return to the previous screen; it starts MusicPlayingActivity with
		// custom animations and finishes this one.
		Intent intent = new Intent(CurrentlyPlayingActivity.this, MusicPlayingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.out_right_to_left, R.anim.out_left_to_right);
		finish();
	}

}
