/*
 * Hosts the app's main screen: a title bar, a swappable fragment area in R.id.fragment_page, and a
 * now-playing bar with play/pause, progress and album art. Work is delegated to GeakMusicService
 * through its static mMusicService instance, and every call made through it here except the
 * refresh-music click, the quit-app menu item and the last three steps of onKeyDown is guarded by
 * a null check. UpdateTitleHandle is published as a public static field, so messages can be posted
 * to it from outside the activity. Its message codes drive the playback display and the title
 * presets, and each preset also records a currentTitle that onBackPressed branches on. The
 * selected device comes from the "uuid" stored in the "last_select_device" preferences, and the
 * default "GeakAudio" means no remote command is sent.
 */
package com.android.geakmusic.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.fragment.MainContentFragment;
import com.android.geakmusic.fragment.ShareFolderFragment;
import com.android.geakmusic.fragment.localmusic.ScanLocalMusicActivity;
import com.android.geakmusic.fragment.search.SearchMusicFragment;
import com.android.geakmusic.util.ImageLoader;
import com.android.geakmusic.util.MyApplication;
import com.android.geakmusic.util.Util;

public class TitleMainActivity extends FragmentActivity {
	
	/**
	 * Holds the last selected device. Its "uuid" key is read with the default "GeakAudio", which
	 * sendRequestUpnpHandle and onKeyDown treat as "no device": no action is sent and volume keys
	 * go to the system.
	 */
	private SharedPreferences device_info;
	/**
	 * Placeholder compared against parsed track fields: exact match for the title,
	 * case-insensitive for the artist.
	 */
	private static final String UNKNOW = "Unknown";
	
	/**
	 * Created anew by each init call. It guards the writes to isPlaying made in
	 * transportInfoCallback.
	 */
	public static Object lock;
	/**
	 * Reassigned in every onCreate, so messages go to the newest activity instance. It is created
	 * on the main thread, so handleMessage runs on the UI thread and may touch views.
	 */
	public static UpdateTitleHandle mUpdateTitleHandle;
	
	/**
	 * Mirrors whether the last transport state was exactly "PLAYING". The play button uses it to
	 * choose between the pause action 3 and the play action 1.
	 */
	private Boolean isPlaying = false;
	
	private RelativeLayout titleActivity;
	private ImageView titleSetIcon;
	private ImageView titleBackIcon;
	private TextView  titleText;
	private ImageView titleSearchIcon;
	private ImageView titleBackHome;
	
	private ImageView musicPlayButton;
	private ImageView deviceItemButton;
	
	private LinearLayout musicPlayingBar;
	
	private TextView mPlayingMusicName;
	private TextView mPlayingArtistName;
	private ImageView mPlayingMusicImage;
	private ProgressBar mPlayingMusicProgress;
	private ImageView mRefreshIcon;
	private TextView ignorSet;
	private ImageView mSearchLocalIcon;
	/**
	 * Set only by the title presets in UpdateTitleHandle. Only "mainContentTitle" and
	 * "shareFolder" change what back does. It starts empty, so a back press before any preset
	 * arrives just pops the back stack.
	 */
	private String currentTitle = "";
	/**
	 * Last transport state string read from the service in transportInfoCallback.
	 */
	private String mTransportState;
	private LinearLayout mPlayStatusBar;
	
	private String oldAlbumArtURI = "";
	
	/**
	 * Fragment shown in the page container at creation and registered with the service's fragment
	 * list.
	 */
	private Fragment mainContentFragment = null;
	
	/**
	 * 定义menu id
	 */
	private static final int menu_id = 555;
	/**
	 * 定义异步加载图片
	 */
	public ImageLoader imageLoader;
		
	/**
	 * Sets the layout, registers the activity with MyApplication, and makes sure the service is
	 * started. It then creates the handler and binds the views before settling which
	 * MainContentFragment sits in the page container.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.title_main_activity);
		MyApplication.getInstance().addActivity(this);
		
		imageLoader = new ImageLoader(getApplicationContext());
		
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		
		// startService only schedules the start, so mMusicService may still be null for the rest
		// of onCreate. That is why the fragment registration at the end is guarded.
		if (GeakMusicService.mMusicService == null) {
			startService(new Intent(this, GeakMusicService.class));
		}
		
		mUpdateTitleHandle = new UpdateTitleHandle();
		init();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// After a recreation the framework may already have restored a fragment into the
		// container, so that one is tried first.
		mainContentFragment = fragmentManager.findFragmentById(R.id.fragment_page);
		// Fragment setup only runs when the layout actually contains the container view.
		if (findViewById(R.id.fragment_page) != null) {
			// No fragment in the container: take one from the saved bundle or create a new one,
			// then add it if it is not attached, otherwise just show it.
			if (null == mainContentFragment) {
				if(null == savedInstanceState){
					// The saved fragment is looked up under MainContentFragment's class name, and
					// a new MainContentFragment is used when nothing is saved there.
					mainContentFragment = (MainContentFragment) MainContentFragment.instantiate(this, MainContentFragment.class.getName());
				}else{
					mainContentFragment = getSupportFragmentManager().getFragment(savedInstanceState, MainContentFragment.class.getName());
				}
				// getFragment yields null when nothing was saved under that key, so a fresh
				// instance is the fallback.
				if (null == mainContentFragment) {
					mainContentFragment = MainContentFragment.instantiate(this, MainContentFragment.class.getName());
				}
				
				if (!mainContentFragment.isAdded()) {
					fragmentTransaction.add(R.id.fragment_page, mainContentFragment);
					fragmentTransaction.commit();
				}else {
					fragmentTransaction.show(mainContentFragment).commit();
				}
			}else{
				// A fragment found in the container and already attached only needs to be shown.
				if (mainContentFragment.isAdded()) {
					fragmentTransaction.show(mainContentFragment).commit();
				}else {
					// A fragment found but not attached is removed in the same transaction before
					// a replacement is added.
					fragmentTransaction.remove(mainContentFragment);
					if(null == savedInstanceState){
						mainContentFragment = (MainContentFragment) MainContentFragment.instantiate(this, MainContentFragment.class.getName());
					}else{
						mainContentFragment = getSupportFragmentManager().getFragment(savedInstanceState, MainContentFragment.class.getName());
					}
					if (null == mainContentFragment) {
						mainContentFragment = MainContentFragment.instantiate(this, MainContentFragment.class.getName());
					}
					fragmentTransaction.add(R.id.fragment_page, mainContentFragment);
					fragmentTransaction.commit();
				}
				
			}
			// The page fragment is registered with the service's fragment list; this is skipped
			// while mMusicService is not yet set.
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.getListFragment().add(mainContentFragment);
			}
		}
		
		
	}

	/**
	 * Binds every title-bar and now-playing view and routes all their clicks to the single click
	 * listener. It must run after setContentView, or findViewById returns null and the listener
	 * calls fail.
	 */
	public void init() {
		titleActivity = (RelativeLayout) findViewById(R.id.title_activity);
		titleSetIcon = (ImageView) findViewById(R.id.title_settings_btn);
		titleBackIcon = (ImageView) findViewById(R.id.title_back_btn);
		titleText = (TextView) findViewById(R.id.title_text);
		titleSearchIcon = (ImageView) findViewById(R.id.title_search_btn);
		titleBackHome = (ImageView) findViewById(R.id.back_home_btn);
		mRefreshIcon = (ImageView) findViewById(R.id.refresh_local_music);
		mRefreshIcon.setOnClickListener(click);
		ignorSet = (TextView) findViewById(R.id.ignor_set_text);
		mSearchLocalIcon = (ImageView) findViewById(R.id.goto_search_fragment);
		mSearchLocalIcon.setOnClickListener(click);
		titleSetIcon.setOnClickListener(click);
		titleBackIcon.setOnClickListener(click);
		titleSearchIcon.setOnClickListener(click);
		titleBackHome.setOnClickListener(click);
		ignorSet.setOnClickListener(click);
		
		mPlayingMusicName = (TextView) findViewById(R.id.play_music_name);
		mPlayingArtistName = (TextView) findViewById(R.id.play_artist_name);
		mPlayingMusicProgress = (ProgressBar) findViewById(R.id.main_playback_progress);
		musicPlayButton  = (ImageView) findViewById(R.id.music_play_button);
		// Starts with the play icon; transportInfoCallback switches it to pause once the state
		// reads "PLAYING".
		musicPlayButton.setImageResource(R.drawable.title_music_play_button_selection);
		
		deviceItemButton = (ImageView) findViewById(R.id.device_item_button);
		mPlayingMusicImage = (ImageView) findViewById(R.id.play_music_pic);
		musicPlayButton.setOnClickListener(click);
		deviceItemButton.setOnClickListener(click);
		
		musicPlayingBar = (LinearLayout) findViewById(R.id.music_playing_bar);
		musicPlayingBar.setOnClickListener(click);	
		mPlayStatusBar = (LinearLayout) findViewById(R.id.play_status_bar);
		// A new lock object per init, stored in the static field shared with the transport
		// callback.
		lock = new Object();
	}
	
	/**
	 * Picks the device button icon from getRenderExist for the saved uuid: a result of 1 gives the
	 * device icon, any other value gives the "others" icon. Nothing changes while the service is
	 * null.
	 */
	private void showDeviceImage(){
		String uuid = device_info.getString("uuid", "GeakAudio");
		if(GeakMusicService.mMusicService != null){
			if(GeakMusicService.mMusicService.getRenderExist(uuid) == 1){
				deviceItemButton.setImageResource(R.drawable.device_item_button_selection);			
			}else{
				deviceItemButton.setImageResource(R.drawable.others_item_button_selection);
			}
		}
	}
	
	/**
	 * 实现设置按钮的监控
	 */
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Dispatches on the clicked view's id; ids without a case are ignored.
			switch (v.getId()) {
			case R.id.title_settings_btn:
				// Opens settings with whichFragment set to 1.
				Intent settings_intent = new Intent(TitleMainActivity.this, SettingsTitleActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("whichFragment", 1);
				settings_intent.putExtras(bundle);
				startActivity(settings_intent);
				// If any fragments are stacked, every entry is popped and this activity finishes.
				// With an empty back stack the activity stays alive under the settings screen.
				int count = getSupportFragmentManager().getBackStackEntryCount();
				if(count >= 1){
					for(int i=0; i<count; i++){
						getSupportFragmentManager().popBackStack();
					}
					finish();
				}
				break;
			case R.id.title_back_btn:
				onBackPressed();
				break;
			case R.id.title_search_btn:
				gotoSearchFragment();
				break;
			case R.id.back_home_btn:
				// The count is read once because popBackStack is asynchronous and each call queues
				// one pop. Popping them all returns to the root fragment.
				int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
				for(int i=0; i<backStackCount; i++){
					getSupportFragmentManager().popBackStack();
				}
				break;
			case R.id.ignor_set_text:
				// Swaps the page for a new MainContentFragment without adding a back-stack entry.
				gotoMainContentFragment();
				break;
			case R.id.refresh_local_music:
				// Clears the service's path list and passes "clear" to the scan filter before
				// launching the local scan screen.
				GeakMusicService.mMusicService.setPahtList(null);
				GeakMusicService.mMusicService.fileScanFilterPath("clear");
				Intent mScanLocalMusic = new Intent(TitleMainActivity.this,ScanLocalMusicActivity.class);
				startActivity(mScanLocalMusic);
				break;
			case R.id.goto_search_fragment:
				gotoSearchFragment();
				break;
			case R.id.device_item_button:
				// The device picker opens only when the service exists.
				if(GeakMusicService.mMusicService != null){
					Intent intent = new Intent(TitleMainActivity.this, DeviceItemPopupActivity.class);
					startActivity(intent);
				}
				break;
				
			case R.id.music_play_button:
				// Read at click time, so a device chosen elsewhere is used right away.
				String uuid = device_info.getString("uuid", "GeakAudio");
				// 3 pauses, 1 plays
				if (isPlaying) {
					sendRequestUpnpHandle(uuid, 3, "", 0);
				} else {
					sendRequestUpnpHandle(uuid, 1, "", 0);
				}
				break;
			
			case R.id.music_playing_bar:
				// The slide-up animation must be set right after startActivity to apply to this
				// transition.
				Intent intent = new Intent(TitleMainActivity.this, MusicPlayingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.down_to_up_in, R.anim.down_to_up_out);
				break;
			}
		}
	};
	
	/**
	 * Resets the search text and replaces the page with a new search fragment. The transaction
	 * goes on the back stack, so back returns to the previous page. Nothing happens while the
	 * service is null.
	 */
	private void gotoSearchFragment(){
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setSearchText("");
			Fragment searchMusicFragment = new SearchMusicFragment();
			FragmentManager searchMusicFragmentManager = getSupportFragmentManager();
			FragmentTransaction searchMusicFragmentTransaction = searchMusicFragmentManager.beginTransaction();
			searchMusicFragmentTransaction.replace(R.id.fragment_page, searchMusicFragment);
			searchMusicFragmentTransaction.addToBackStack(null);
			searchMusicFragmentTransaction.commit();
		}
	}
	
	/**
	 * The local variable hides the field, so mainContentFragment keeps its old reference. No
	 * back-stack entry is added, so back cannot return to the replaced page.
	 */
	public void gotoMainContentFragment(){
		Fragment mainContentFragment = new MainContentFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.fragment_page, mainContentFragment);
		fragmentTransaction.commit();
		
	}
	
	/**
	 * The parameters are ignored; the state is read from the service instead. Exactly "PLAYING"
	 * sets isPlaying to true and any other non-null state sets it to false. A null state or a
	 * missing service leaves both the flag and the icon unchanged.
	 */
	public void transportInfoCallback(int session, int errcode, String fileDescribe){		
        if(GeakMusicService.mMusicService != null){
        	mTransportState = GeakMusicService.mMusicService.getTransportState();
        	if(mTransportState != null){			
    			if (mTransportState.equals("PLAYING")) {
    				synchronized (lock) {
    					isPlaying = true;
    				}
    			}else {
    				synchronized (lock) {
    					isPlaying = false;
    				}
    			}			
    			// The icon shows the action the next tap will request: pause while playing, play
    			// otherwise.
    			if (isPlaying) {
    				musicPlayButton.setImageResource(R.drawable.title_music_pause_button_selection);				
    			}else if (!isPlaying) {	
    				musicPlayButton.setImageResource(R.drawable.title_music_play_button_selection);	
    			}
        	}	
        }
	}
	
	/**
	 * Parses the position report from message 11. Split on "separator_position_info", part 0 is
	 * the title, 1 the total time, 2 the elapsed time, and 3 a '#'-separated track record. From
	 * "Song" + 3 separators + "0:03:25.000", "0:01:10.000", "a#b#c#d#e#f#g", the bar shows
	 * "Song-f", since field 5 of the record wins.
	 */
	public void positionInfoCallback(int session, int errcode, String positionInfoDescribe){
		String[] positioninfo = positionInfoDescribe.split("separator_position_info");
		String[] songInfomation = null; 
		// The track record is split only when a fourth part exists; otherwise the artist stays
		// UNKNOW.
		if (positioninfo != null && positioninfo.length > 3) {
			songInfomation = positioninfo[3].split("#");
		}
		if(GeakMusicService.mMusicService != null){
			String albumArtURI = GeakMusicService.mMusicService.getAlbumUrl();
			if(albumArtURI != null && !albumArtURI.equals("")){
				if(albumArtURI.startsWith("http://")){
					imageLoader.DisplayImage(albumArtURI, mPlayingMusicImage);
				}else{
					mPlayingMusicImage.setImageResource(R.drawable.music_play_pic);
				}
			}else{
				oldAlbumArtURI = "";
				mPlayingMusicImage.setImageResource(R.drawable.music_play_pic);
			}
		}	
		// The artist is taken only from a record of at least 7 fields. Field 5 is used unless it
		// is empty or "Unknown" in any case; then field 2 is used unless it is empty, otherwise it
		// stays UNKNOW.
		String artistName = UNKNOW;
		if (songInfomation != null && songInfomation.length > 6) {
			if (songInfomation[5].equalsIgnoreCase(UNKNOW) || songInfomation[5].equals("")) {
				if (songInfomation[2].equals("")) {
					artistName = UNKNOW;

				} else {
					artistName = songInfomation[2];

				}
			}else {
				artistName = songInfomation[5];
			}			
		}		
		// Needs parts 0 to 2. A title of exactly "Unknown" becomes empty, so a known artist "Band"
		// yields "-Band". The combined text goes into mPlayingArtistName, while mPlayingMusicName
		// holds the device name from message 170.
		if (positioninfo.length >= 3) {
			String musicName;
			if(!positioninfo[0].equals(UNKNOW)){
				musicName = positioninfo[0];
			}else{
				musicName = "";
			}
			if (!artistName.equals("") && !artistName.equalsIgnoreCase(UNKNOW)) {				
				musicName = musicName + "-" + artistName;					
			} 		
			mPlayingArtistName.setText(musicName);
			String totalTime = timeString(positioninfo[1]);
			String currentTime = timeString(positioninfo[2]);			
			
			// Both times go through timeString and then Util's converter, so the progress bar
			// works in milliseconds on the same scale for max and position.
			mPlayingMusicProgress.setMax(Util.formatStringTimeToMillSeconds(totalTime));
			mPlayingMusicProgress.setProgress(Util.formatStringTimeToMillSeconds(currentTime));
		}
		
	}
	
	/**
	 * Cuts a time string at its first '.' and pads a 7-character H:MM:SS to HH:MM:SS. For example,
	 * "0:01:10.000" becomes "0:01:10", which becomes "00:01:10", and "00:01:10.000" is returned as
	 * "00:01:10". It returns null for input shorter than 7 characters or made only of dots.
	 */
	private String timeString(String content) {
		if (content.length() >= 7) {
			String[] strTime = content.split("\\.");

			if (strTime != null && strTime.length > 0) {
				if (strTime[0].length() == 7) {
					strTime[0] = "0" + strTime[0];
				}
				return strTime[0];
			} else {
				return null;
			}
		} 
		return null;
	}
	
	/**
	 * Forwards a control-point action to the service, with false as the last argument. The uuid
	 * default "GeakAudio" or a missing service drops the request silently. In this file type 5
	 * carries the new volume as a decimal string.
	 */
	private void sendRequestUpnpHandle(String uuid, int type, String value, int session){
		if(!(uuid.equals("GeakAudio"))){
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.ctrlPointSendAction(uuid, type, value, session,false);
			}
		}
	}
	   
	
    /**
     * Maps message codes to UI updates. Codes 12 and 11 are playback callbacks with arg1 as the
     * session and arg2 as the error code. Codes 84 and 87 show and hide the status bar, 169 and
     * 173 reset the playing bar, 170 shows the device name, and 161 refreshes the device icon. The
     * remaining codes are title presets that set currentTitle, the title text and which title
     * buttons are visible.
     */
    public class UpdateTitleHandle extends Handler{
    	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12:
				// The transport callback receives an empty description because it reads the state
				// from the service.
				transportInfoCallback(msg.arg1, msg.arg2, "");
				break;
				
			case 11:
				// msg.obj must be the position report String; any other type fails the cast.
				positionInfoCallback(msg.arg1, msg.arg2, (String) msg.obj);
				break;
				
			case 84:
				mPlayStatusBar.setVisibility(View.VISIBLE);
				break;
			case 87:
				mPlayStatusBar.setVisibility(View.GONE);
				break;
			case 169:
				// Clears the playing bar back to its idle look. isPlaying is left as it was until
				// the next code 12 message.
				mPlayingArtistName.setText(""); 
				mPlayingMusicImage.setImageResource(R.drawable.music_play_pic);
				mPlayingMusicProgress.setProgress(0);
				musicPlayButton.setImageResource(R.drawable.title_music_play_button_selection);
				break;
			case 170:
				// Device name goes into the upper text view of the playing bar.
				if(GeakMusicService.mMusicService != null){
					String friendName = GeakMusicService.mMusicService.getDeviceName();				
					mPlayingMusicName.setText(friendName);				
				}
				break;
			case 161:
				showDeviceImage();
				break;
			// Local-music preset with back and refresh visible; unlike code 69 it also shows the
			// local search icon.
			case 167:
				currentTitle = "localMusicList";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.GONE);
				mRefreshIcon.setVisibility(View.VISIBLE);
				mSearchLocalIcon.setVisibility(View.VISIBLE);
				titleText.setText(R.string.local_music_title);
				break;
			
			case 69:
				currentTitle = "localMusicList";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.GONE);
				mRefreshIcon.setVisibility(View.VISIBLE);
				mSearchLocalIcon.setVisibility(View.GONE);
				titleText.setText(R.string.local_music_title);
				break;

			// Codes 73, 77, 78, 79, 80 and 81 differ only in the title text. All show back and
			// home, and back pops the fragment back stack.
			case 73:
				currentTitle = "speakerPlaylist";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.built_playlist_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 77:
				currentTitle = "speakerPlaylist";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.my_favorites_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 78:
				currentTitle = "speakerPlaylist";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.built_playlist1_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 79:
				currentTitle = "speakerPlaylist";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.built_playlist2_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 80:
				currentTitle = "speakerPlaylist";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.built_playlist3_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 81:
				currentTitle = "speakerPlaylist";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.baidu_account_login);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 74:
				currentTitle = "dragonflyRadio";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.dragonfly_radio_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 82:
				currentTitle = "dragonflyRadio";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.dragonfly_radio_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 112:
				currentTitle = "searchMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.GONE);
				titleText.setText(R.string.search_music_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			// Codes 120 and 121 look the same, but 121 sets "shareFolder", which routes back
			// presses through folder navigation in onBackPressed.
			case 120:
				currentTitle = "shareMediaServer";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.share_media_server_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 121:
				currentTitle = "shareFolder";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.share_media_server_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			// Main-page preset: only settings and search are shown, and back then moves the task
			// to the background.
			case 68:
				currentTitle = "mainContentTitle";
				titleSetIcon.setVisibility(View.VISIBLE);
				titleBackIcon.setVisibility(View.GONE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.VISIBLE);
				titleBackHome.setVisibility(View.GONE);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				titleText.setText(R.string.main_content_title);
				break;
				
			// Codes 158, 159, 135, 136, 137 and 160 are the bind-list presets and differ only in
			// the title text.
			case 158:
				currentTitle = "bindListMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.bind_1_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 159:
				currentTitle = "bindListMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.bind_2_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 135:
				currentTitle = "bindListMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.bind_3_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 136:
				currentTitle = "bindListMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.bind_4_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 137:
				currentTitle = "bindListMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.bind_5_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 160:
				currentTitle = "bindListMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.bind_6_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 123:
				currentTitle = "duotinMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.duotin_music_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 103:
				currentTitle = "ttpodMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.ttdt_music_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 104:
				currentTitle = "ttpodMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.ttdt_music_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 138:
				currentTitle = "doubanMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.douban_fm);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;
				
			case 139:
				currentTitle = "doubanMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.douban_fm);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;	
				
			case 164:
				currentTitle = "xmlyMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.ximalaya_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;		
				
			// Unlike the other "xmlyMusic" presets, this one hides home and uses the local-music
			// title.
			case 166:
				currentTitle = "xmlyMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.GONE);
				titleText.setText(R.string.local_music_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;	
				
			case 165:
				currentTitle = "xmlyMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.ximalaya_zhubo_music);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;	
				
			case 179:
				currentTitle = "ttfmMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.tt_fm_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;	
				
			case 181:
				currentTitle = "ttfmMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.tt_music_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;	
				
			case 188:
				currentTitle = "ttfmMusic";
				titleSetIcon.setVisibility(View.GONE);
				titleBackIcon.setVisibility(View.VISIBLE);
				ignorSet.setVisibility(View.GONE);
				titleSearchIcon.setVisibility(View.GONE);
				titleBackHome.setVisibility(View.VISIBLE);
				titleText.setText(R.string.lzfm_title);
				mRefreshIcon.setVisibility(View.GONE);
				mSearchLocalIcon.setVisibility(View.GONE);
				break;	
				
			case 173:
				mPlayingArtistName.setText(""); 
				mPlayingMusicImage.setImageResource(R.drawable.music_play_pic);
				mPlayingMusicProgress.setProgress(0);
				musicPlayButton.setImageResource(R.drawable.title_music_play_button_selection);
				break;
			default:
				break;
			}
		}
    	
    }
    
    /**
     * Restarts the service if it is gone and queues a device-name refresh, which runs after
     * onStart returns. Flag 0 is reported to MyApplication, paired with flag 1 in onStop. With the
     * service present it refreshes the device icon, re-shows the page fragment, marks this page as
     * the playing page and starts the device check thread.
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	if(GeakMusicService.mMusicService == null){
			startService(new Intent(this, GeakMusicService.class));
		}
    	
    	mUpdateTitleHandle.sendEmptyMessage(170);
		MyApplication.getInstance().addFlag(0);
    	
    	if(GeakMusicService.mMusicService != null){
    		showDeviceImage();
    		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_page);
    		FragmentManager fragmentManager = getSupportFragmentManager();
    		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    		if(currentFragment.isAdded()){
    			fragmentTransaction.show(currentFragment).commit();
    		}
    		
    		GeakMusicService.mMusicService.setIsPlayingPage(1);
    		GeakMusicService.mMusicService.startCheckDeviceThreak();
    	}
    }

    
    /**
     * Adds a single "quit app" item with id menu_id.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, menu_id, 0, R.string.quit_app);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case menu_id:
			
			// Quitting is delegated to the service; without it the item does nothing beyond the
			// default handling.
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.quitApp();
			}
			
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * On the main page the task moves to the background instead of finishing. In "shareFolder", an
	 * object-id size of exactly 1 takes the default back, and above 1 sends 1002 to the folder
	 * fragment's handler if it exists. Size 0 or a missing handler also takes the default back.
	 * Any other title pops one back-stack entry, and at the root it does nothing.
	 */
	@Override
	public void onBackPressed() {
		if(currentTitle.equals("mainContentTitle")){
			moveTaskToBack(true);
		}else if(currentTitle.equals("shareFolder")){
			if(GeakMusicService.mMusicService != null){
				if(GeakMusicService.mMusicService.getObjectIDSize() == 1){
					super.onBackPressed();
				}else{
					if(ShareFolderFragment.mUpdateDataHandle != null){
						if(GeakMusicService.mMusicService.getObjectIDSize() > 0){
							ShareFolderFragment.mUpdateDataHandle.sendEmptyMessage(1002);
						}else{
							super.onBackPressed();
						}
					}else{
						super.onBackPressed();
					}
				}
			}
		}else{
			int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
			if(backStackCount > 0){
				getSupportFragmentManager().popBackStack();
			}
		}
		
	}
	
	
	/**
	 * Keys reach the system unless the service, a real uuid and mOtherOperations all exist. After
	 * that check, any key restarts the seek-bar flag and the delayed message 88 before the switch,
	 * even keys that end up in the default branch.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(GeakMusicService.mMusicService == null){
			return super.onKeyDown(keyCode, event);
		}
		String uuid = device_info.getString("uuid", "GeakAudio");	
		if(null == uuid || uuid.equals("GeakAudio")){
			return super.onKeyDown(keyCode, event);
		}
		
		if(GeakMusicService.mMusicService.mOtherOperations == null){
			return super.onKeyDown(keyCode, event);
		} else{
			GeakMusicService.mMusicService.setSeekBarChange(true);
			// Removing message 88 before resending it restarts its 10-second delay on each key
			// press instead of stacking messages.
			GeakMusicService.mMusicService.mOtherOperations.removeMessages(88);
			GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessageDelayed(88, 10000);
			if(GeakMusicService.mMusicService.getVolumeFlag()){
				GeakMusicService.mMusicService.startTask();
				GeakMusicService.mMusicService.getRemoteVolume();
			}
			
			int volume = GeakMusicService.mMusicService.getDeviceVolume();
						
		    // Volume moves in steps of 10, clamped to 0 to 100. For example, 95 plus 10 gives 100
		    // and 5 minus 10 gives 0. At a limit nothing is sent, but the key is still consumed.
		    switch (keyCode) {   		    	    
			    case KeyEvent.KEYCODE_VOLUME_DOWN:
			    	if(volume > 0){
				    	
		    			volume -= 10;
		    			if(volume < 0){
		    				volume = 0;
		    			}
		    			GeakMusicService.mMusicService.setDeviceVolume(volume);
		    			sendRequestUpnpHandle(uuid, 5, ""+volume, 0);
		    			GeakMusicService.mMusicService.showVolume(volume);
			    	}
					break;
					
			    case KeyEvent.KEYCODE_VOLUME_UP:
			    	if(volume < 100){
				    	
		    			volume += 10;
		    			if(volume > 100){
		    				volume = 100;
		    			}
		    			GeakMusicService.mMusicService.setDeviceVolume(volume);
		    			sendRequestUpnpHandle(uuid, 5, ""+volume, 0);
		    			GeakMusicService.mMusicService.showVolume(volume);
			    	}
					break;
				 
		
				default:
					return super.onKeyDown(keyCode, event);
		      } 	     
		       
			}
		
		// Returning true keeps handled volume keys from changing the phone's own volume.
		return true;
	}
	
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	
	/**
	 * Saves the service's current fragment under the key that onCreate reads back. putFragment
	 * requires that fragment to belong to this activity's FragmentManager.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (outState == null) {
			return ;
		}
		
		if (GeakMusicService.mMusicService == null) {
			return ;
		}
		Fragment currentFragment = GeakMusicService.mMusicService.getCurrentFragment();
		// The service's current fragment is saved under the key onCreate restores it from.
		if((getFragmentManager() != null) &&(null != currentFragment)&&(TitleMainActivity.class != null)){
			getSupportFragmentManager().putFragment(outState, MainContentFragment.class.getName(), currentFragment);
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Reports flag 1 to MyApplication, matching flag 0 set in onStart.
		MyApplication.getInstance().addFlag(1);
	}
}
