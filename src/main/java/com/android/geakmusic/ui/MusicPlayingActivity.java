/*
 * Shows the now-playing screen for the renderer whose uuid is saved in the "last_select_device"
 * preferences, and sends the user's transport, seek, volume, repeat and favourite actions to it
 * through the static GeakMusicService.mMusicService, mostly via sendRequestUpnpHandle. Playback
 * state flows back as messages on the public static UpdateMusicPlayingHandle: what 12 refreshes
 * the play/pause button and what 11 carries a delimited position string that positionInfoCallback
 * parses into title, artist, times and seek bar values. A Timer polls the service every five
 * seconds for favourite, power and line-in data and posts the result to mHandler, which redraws
 * the device and like icons on the main thread. Sharing builds ShareSDK parameters and sends them
 * to one of two WeChat platforms, and share results come back to this class through UIHandler.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.custom.FindOut;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.DownloadPlayingAlbumImage;
import com.android.geakmusic.util.MyApplication;
import com.android.geakmusic.util.Util;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements PlatformActionListener to receive ShareSDK share results and Handler.Callback so
 * those results can be posted back to it through UIHandler.
 */
public class MusicPlayingActivity extends Activity implements
		PlatformActionListener, Handler.Callback {

	private ImageView mPlayingBack;
	private ImageView mAlbumIcon;
	private ImageView mPlayingList;
	private TextView mDeviceName;
	private TextView mMusicCurrentTime;
	private TextView mMusicTotalTime;
	private TextView mMusicName;
	private TextView mArtistsName;
	private SeekBar mMusicSeekBar;
	private ImageView mMusicPrev;
	private ImageView mMusicPlaying;
	private ImageView mMusicNext;
	private ImageView mMuiscPlayingLoop;
	private ImageView mDeviceItems;
	private ImageView mMusicPlayingLike;
	private ImageView mMusicPlayingMore;
	private ImageView mSharePlayingMusic;
	private ImageView mTimingShutdown;

	private AlertDialog.Builder setBuilder;
	private AlertDialog.Builder shareBuilder;

	private AlertDialog mSetDialog;
	private AlertDialog mShareDialog;

	/**
	 * The repeating favourite poll; init and onDestroy cancel both the task and its Timer before
	 * replacing or leaving them.
	 */
	private FavouriteTimerTask mTimerTask;
	private Timer timer;

	/**
	 * Refreshed from preferences on every click and at the start of a seek drag, so the seek bar
	 * release sends to the device chosen when the drag began.
	 */
	private String uuid;
	private String musicName;
	private String artistsName;
	private String musicCurrentTime;
	private String musicTotalTime;
	private String currentTime;
	private String totalTime;
	/**
	 * Written both by the Timer thread in FavouriteTimerTask and by transportInfoCallback on the
	 * main thread.
	 */
	private String mTransportState;

	private SharedPreferences device_info;

	private boolean isWXAppInstalled;

	/**
	 * Decides whether the play button sends pause (action 3) or play (action 1); set only in
	 * transportInfoCallback.
	 */
	private boolean isPlaying = false;
	/**
	 * Battery level parsed from the favourite poll; -1, or any value that is not a number, shows
	 * the plain device icon.
	 */
	private int power=-1;
	// wechat
	private IWXAPI api;
	// 分享本地图片
	public static String TEST_IMAGE;
	private static final String FILE_NAME = "pic_beauty_on_sofa1.jpg";
	/**
	 * Static monitor for isPlaying writes; init replaces it each time it runs.
	 */
	private static Object lock;

	/**
	 * Public and static, so the handler can be reached without a reference to this activity;
	 * onDestroy nulls it only if it still holds this instance's handler.
	 */
	public static UpdateMusicPlayingHandle mUpdateMusicPlayingHandle;
	private static final String UNKNOW = "Unknown";

	/**
	 * Every click is ignored while the service has not been created, and each handled click first
	 * reloads the selected device uuid.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (GeakMusicService.mMusicService != null) {
				uuid = device_info.getString("uuid", "GeakAudio");
				switch (v.getId()) {
				case R.id.click_to_moreaction:
					onBackPressed();
					break;
				case R.id.music_more_menu:
					Intent intent2 = new Intent(MusicPlayingActivity.this,
							VolumePopupActivity.class);
					startActivity(intent2);
					break;
				case R.id.music_like_collect:
					// The like icon is shown as selected at once, favourite redraws from the poll
					// are suspended, and message 1005 re-enables them five seconds later, so a
					// poll that lands before the device records the favourite cannot revert the
					// icon.
					mMusicPlayingLike
							.setImageResource(R.drawable.playing_selected_btn);
					mHandler.sendEmptyMessageDelayed(1005, 5000);
					setShowFavouriteImage(false);
					new Thread(new AddRecordThread(uuid)).start();
					break;
				case R.id.timing_shutdown:
					// Timing and repeat controls respond only when the service reports the
					// selected renderer as present (getRenderExist returns 1).
					if (GeakMusicService.mMusicService.getRenderExist(uuid) == 1) {
						createSetDialog(MusicPlayingActivity.this);
						mSetDialog.show();
					} 
					break;
				case R.id.share_playing_music:
					// Without the WeChat app installed the share dialog is never built and a toast
					// is shown instead.
					isWXAppInstalled = api.isWXAppInstalled();
					if (isWXAppInstalled) {
						createShareDialog(MusicPlayingActivity.this);
						mShareDialog.show();
					} else {
						Toast.makeText(
								MusicPlayingActivity.this,
								getString(R.string.not_installed_wxapp),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.playing_muisc_loop:
					if (GeakMusicService.mMusicService.getRenderExist(uuid) == 1) {
						cycleRepeat();
					} 
					break;
				case R.id.device_items:
					// Pending playback messages are dropped before the device picker opens.
					if (mUpdateMusicPlayingHandle != null) {
						mUpdateMusicPlayingHandle
								.removeCallbacksAndMessages(null);
					}
					Intent intent1 = new Intent(MusicPlayingActivity.this,
							DeviceItemPopupActivity.class);
					startActivity(intent1);
					break;
				case R.id.play_music:
					// action 3 pauses, action 1 plays
					if (isPlaying) {
						sendRequestUpnpHandle(uuid,
								3, "", 0);
					} else {
						sendRequestUpnpHandle(uuid,
								1, "", 0);
					}
					break;
				case R.id.prev_music:
					if (GeakMusicService.mMusicService !=null) {
						// Removing queued message 36 first means repeated taps leave at most one
						// pending previous or next request.
						mUpdateMusicPlayingHandle
								.removeMessages(36);
						// 判断是否为控制端
						if (!GeakMusicService.mMusicService.getIsOwnerControl()) {
							// When this client is not the owner controller, the step is left to
							// the device by sending action 7 with seektime 2000.
							sendRequestUpnpHandle(uuid,
									7, "", 2000);
						} else {
							// Steps the queued position backwards with wraparound: from position 0
							// the candidate is -1, so it becomes the last index, size - 1; a
							// negative position is left untouched.
							if (GeakMusicService.mMusicService.getToAddPosition() >=0) {
								int mposition = GeakMusicService.mMusicService.getToAddPosition() - 1;
								if (mposition < 0) {
									final List<Music> temp = GeakMusicService.mMusicService
											.getToAddPlayList();
									GeakMusicService.mMusicService.setToAddPosition(temp.size() - 1);
								} else {
									GeakMusicService.mMusicService.setToAddPosition(mposition);
								}
							}
							// 根据播放列表来判断谁上前或者谁下一首
							if (GeakMusicService.mMusicService
									.getCurrentPlayListType() != 0) {
								GeakMusicService.mMusicService.checkPlayMode();
								// A fast repeated tap only keeps the button drawn as pressed and
								// posts no message, so the playlist is not stepped twice.
								if (Util.isFastDoubleClick()) {
									mMusicPrev.setPressed(true);
								} else {
									// UpdateMusicPlayingHandle turns what 36 into
									// ctrPlayNextOrProv(arg1), with arg1 -1 for previous and 1 for
									// next.
									Message message_prov = new Message();
									message_prov.arg1 = -1;
									message_prov.what = 36;
									mUpdateMusicPlayingHandle
											.sendMessage(message_prov); // 控制端上一首
								}
							}
						}
					}
					break;
				case R.id.next_music:
					if (GeakMusicService.mMusicService !=null) {
						mUpdateMusicPlayingHandle
								.removeMessages(36);
						if (!GeakMusicService.mMusicService.getIsOwnerControl()) {
							// Non-owner controllers send action 6 with seektime 2000 and the
							// device performs the step.
							sendRequestUpnpHandle(uuid,
									6, "", 2000);
						} else {
							// Steps forward with wraparound: in a five-song list the last index 4
							// becomes 5, which equals size, so the position resets to 0.
							if (GeakMusicService.mMusicService.getToAddPosition() >=0) {
								int mposition = GeakMusicService.mMusicService.getToAddPosition() + 1;
								int size = GeakMusicService.mMusicService
										.getToAddPlayList().size();
								if (mposition >= size) {
									GeakMusicService.mMusicService
											.setToAddPosition(0);
								} else {
									GeakMusicService.mMusicService
											.setToAddPosition(mposition);
								}
							}
							// 根据播放列表来判断谁上前或者谁下一首
							if (GeakMusicService.mMusicService
									.getCurrentPlayListType() != 0) {
								GeakMusicService.mMusicService.checkPlayMode();

								if (Util.isFastDoubleClick()) {
									mMusicNext.setPressed(true);
								} else {
									Message message_next = new Message();
									message_next.arg1 = 1;
									message_next.what = 36;
									mUpdateMusicPlayingHandle
											.sendMessage(message_next);
								}
							}
						}
					}
					break;
				case R.id.music_playing_back:
					onBackPressed();
					break;
				case R.id.music_playing_list:
					Intent intent = new Intent(MusicPlayingActivity.this,
							CurrentlyPlayingActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.enter_right_to_left,
							R.anim.enter_left_to_right);
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Created with no looper argument during activity construction, so it runs on the main thread;
	 * FavouriteTimerTask and GetPlayModeThread post to it from background threads.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1000:
				showDeviceImage();

				// While the like click's five-second hold is active, arg1 is ignored so the
				// selected icon stays; afterwards arg1 equal to 1 shows it as liked and any other
				// value as not liked.
				if (getShowFavouriteImage()) {
					int favourite = msg.arg1;
					if (favourite == 1) {
						mMusicPlayingLike
								.setImageResource(R.drawable.playing_selected_btn);
					} else {
						mMusicPlayingLike
								.setImageResource(R.drawable.playing_like_btn);
					}
				}
				break;

			// Applies a repeat mode read from the device, both to the icon and to the service.
			case 1004:
				int mRepeatMode = msg.arg1;
				setFirstLoopImage(mRepeatMode);
				break;
			case 1005:
				setShowFavouriteImage(true);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Cleared by a like click and set again by message 1005.
	 */
	private boolean showFavourite = true;
	/**
	 * Set by the favourite poll; a value of 1 makes positionInfoCallback show the line-in album
	 * image instead of any album art.
	 */
	private int linein = -1;
	/**
	 * The handler this instance created, kept so onDestroy can clean it up even after another
	 * instance has replaced the static field.
	 */
	private UpdateMusicPlayingHandle mOwnUpdateHandle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_playing_activity);
		MyApplication.getInstance().addActivity(this);
		// The same preference file is read everywhere in this class; a missing "uuid" key yields
		// "GeakAudio", which sendRequestUpnpHandle treats as no device.
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		// Starts the service if its static instance is absent; until it exists, clicks and
		// callbacks do nothing.
		if (GeakMusicService.mMusicService == null) {
			startService(new Intent(this, GeakMusicService.class));
		}

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		// Must run after device_info is set, since the timer it schedules reads those preferences.
		init();

		new View(this).setClickable(true);
	}

	/**
	 * Binds each view and routes clicks to the shared listener, installs the playback handler,
	 * restarts the favourite timer and initialises ShareSDK with a 5-second connect and 10-second
	 * read timeout.
	 */
	public void init() {

		mAlbumIcon = (ImageView) findViewById(R.id.album_icon);
		mPlayingBack = (ImageView) findViewById(R.id.music_playing_back);
		mPlayingList = (ImageView) findViewById(R.id.music_playing_list);
		mPlayingBack.setOnClickListener(click);
		mPlayingList.setOnClickListener(click);

		mDeviceName = (TextView) findViewById(R.id.music_playing_title);
		mMusicCurrentTime = (TextView) findViewById(R.id.music_current_time);
		mMusicTotalTime = (TextView) findViewById(R.id.music_total_time);

		mMusicName = (TextView) findViewById(R.id.music_name);
		mArtistsName = (TextView) findViewById(R.id.artists_name);

		// Title and artist read "Unknown" until the first position update arrives.
		mMusicName.setText(MusicPlayingActivity.UNKNOW);
		mArtistsName.setText(MusicPlayingActivity.UNKNOW);

		mMusicSeekBar = (SeekBar) findViewById(R.id.music_seekBar);
		mMusicSeekBar.setOnSeekBarChangeListener(seekBarChange);
		mMusicPrev = (ImageView) findViewById(R.id.prev_music);
		mMusicPlaying = (ImageView) findViewById(R.id.play_music);
		mMusicPlaying
				.setImageResource(R.drawable.playing_play_button_selection);
		mMusicNext = (ImageView) findViewById(R.id.next_music);

		mMusicPrev.setOnClickListener(click);
		mMusicPlaying.setOnClickListener(click);
		mMusicNext.setOnClickListener(click);

		mMuiscPlayingLoop = (ImageView) findViewById(R.id.playing_muisc_loop);
		mMuiscPlayingLoop.setOnClickListener(click);

		mDeviceItems = (ImageView) findViewById(R.id.device_items);
		mDeviceItems.setOnClickListener(click);

		mMusicPlayingLike = (ImageView) findViewById(R.id.music_like_collect);
		mMusicPlayingMore = (ImageView) findViewById(R.id.music_more_menu);
		mMusicPlayingLike.setOnClickListener(click);
		mMusicPlayingMore.setOnClickListener(click);
		mSharePlayingMusic = (ImageView) findViewById(R.id.share_playing_music);
		mTimingShutdown = (ImageView) findViewById(R.id.timing_shutdown);
		mSharePlayingMusic.setOnClickListener(click);
		mTimingShutdown.setOnClickListener(click);

		// Each call replaces the static handler, so messages posted after this go to this
		// instance.
		mUpdateMusicPlayingHandle = new UpdateMusicPlayingHandle();
		mOwnUpdateHandle = mUpdateMusicPlayingHandle;

		// Cancelling any earlier task and Timer first keeps a repeated init from leaving two polls
		// running.
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		mTimerTask = new FavouriteTimerTask();
		timer = new Timer();
		// First poll after one second, then every five seconds on the Timer's own thread.
		timer.schedule(mTimerTask, 1000, 5000);

		lock = new Object();

		ShareSDK.initSDK(MusicPlayingActivity.this);
		ShareSDK.setConnTimeout(5000);
		ShareSDK.setReadTimeout(10000);

	}

	/**
	 * Picks the device icon from power in steps of 20 when the selected renderer exists: for
	 * example 45 falls in 40 to 59 and shows the 60 icon, 80 and above shows the full icon, and -1
	 * shows the plain icon; a renderer that is not found shows the other-device icon.
	 */
	private void showDeviceImage() {
		String znameStr = device_info.getString("uuid", "GeakAudio");
		if (GeakMusicService.mMusicService != null) {
			if (GeakMusicService.mMusicService.getRenderExist(znameStr) == 1) {
				if (power >= 0 && power < 20) {
					mDeviceItems
							.setImageResource(R.drawable.playing_device_items_20_selection);
				} else if (20 <= power && power < 40) {
					mDeviceItems
							.setImageResource(R.drawable.playing_device_items_40_selection);
				} else if (40 <= power && power < 60) {
					mDeviceItems
							.setImageResource(R.drawable.playing_device_items_60_selection);
				} else if (60 <= power && power < 80) {
					mDeviceItems
							.setImageResource(R.drawable.playing_device_items_80_selection);
				} else if (power >= 80) {
					mDeviceItems
							.setImageResource(R.drawable.playing_device_items_100_selection);
				} else {
					mDeviceItems
							.setImageResource(R.drawable.playing_device_items_selection);
				}
			} else {
				mDeviceItems
						.setImageResource(R.drawable.playing_othres_device_items_selection);
			}
		}
	}

	/**
	 * Offers two options that open SettingsTitleActivity with whichFragment 2 for the first item
	 * and 3 for the second.
	 */
	private void createSetDialog(Activity context) {
		setBuilder = new AlertDialog.Builder(context);
		setBuilder.setTitle(getResources().getString(R.string.option_selected));
		setBuilder.setItems(new String[] {
				getResources().getString(R.string.alarm_clock_option),
				getResources().getString(R.string.timing_shutdown_option) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(MusicPlayingActivity.this,
								SettingsTitleActivity.class);
						Bundle bunde = new Bundle();
						switch (which) {
						case 0:
							bunde.putInt("whichFragment", 2);
							break;
						case 1:
							bunde.putInt("whichFragment", 3);
							break;
						default:
							break;
						}
						intent.putExtras(bunde);
						startActivity(intent);
					}
				});
		mSetDialog = setBuilder.create();
	}

	/**
	 * The first item shares through the "Wechat" platform and the second through "WechatMoments",
	 * both with the same parameters and with this activity as the result listener.
	 */
	private void createShareDialog(Activity context) {
		shareBuilder = new AlertDialog.Builder(context);
		shareBuilder.setTitle(getResources().getString(R.string.shared_title));
		shareBuilder.setItems(new String[] {
				getResources().getString(R.string.friends_share),
				getResources().getString(R.string.friends_circle_share) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (GeakMusicService.mMusicService != null) {

							// Writes the share image to the ShareSDK cache before the parameters
							// are built.
							initImagePath();

							Platform.ShareParams sp = getShareParams();
							Platform plat;
							if (which == 0) {
								plat = ShareSDK.getPlatform("Wechat");
							} else {
								plat = ShareSDK.getPlatform("WechatMoments");
							}
							plat.setPlatformActionListener(MusicPlayingActivity.this);
							plat.share(sp);
						}
					}
				});
		mShareDialog = shareBuilder.create();
	}

	/**
	 * Builds a share of type 4 with fixed title, text and link strings and the about-screen icon
	 * as its image.
	 */
	private Platform.ShareParams getShareParams() {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(getString(R.string.friends_shared_title));
		String str = artistsName;
		if (musicName != null && !musicName.equals("")) {
			str = artistsName + "-" + musicName;
		}

		sp.setText(getString(R.string.friends_shared_description));
		sp.setShareType(4);
		sp.setUrl("http://shop.example/show/goods");
		sp.setImageData(getImageBitmap());

		return sp;
	}

	/**
	 * Decodes a fresh bitmap from the application resource on every call.
	 */
	private Bitmap getImageBitmap() {
		Bitmap pic = BitmapFactory.decodeResource(getResources(),
				R.drawable.settings_about_application);
		return pic;
	}

	
	/**
	 * Saves the about icon as a JPEG at quality 100 under the ShareSDK cache path and stores that
	 * path in TEST_IMAGE; if any step throws, TEST_IMAGE is set to null.
	 */
	private void initImagePath() {
		 try {
		 String cachePath = cn.sharesdk.framework.utils.R.getCachePath(this, null);
		 TEST_IMAGE =cachePath+FILE_NAME;
		 File file = new File(TEST_IMAGE);
		 // The file is written only when it does not already exist, so later shares reuse it.
		 if(!file.exists()) {
		 file.createNewFile();
		 Bitmap pic = getImageBitmap();
		 FileOutputStream fos = new FileOutputStream(file);
		 pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		 fos.flush();
		 fos.close();
		 }
		 } catch(Throwable t) {
		 t.printStackTrace();
		 TEST_IMAGE = null;
		 }
		}
	 

	/**
	 * Dragging updates only the elapsed-time label; the seek request is sent once, when the finger
	 * lifts.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The seek is sent only if onStartTrackingTouch has loaded a non-empty uuid.
			if (GeakMusicService.mMusicService != null && uuid != null
					&& !uuid.equals("")) {
				int value = seekBar.getProgress();
				switch (seekBar.getId()) {
				case R.id.music_seekBar:
					// action 4 seeks to the given time
					sendRequestUpnpHandle(uuid,
							4,
							Util.formatPlayTime(value), 0);
					break;
				default:
					break;
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			uuid = device_info.getString("uuid", "GeakAudio");

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				if (GeakMusicService.mMusicService != null) {
					int value = progress;
					switch (seekBar.getId()) {
					case R.id.music_seekBar:
						mMusicCurrentTime.setText(Util.formatPlayTime(value));
						break;
					default:
						break;
					}
				}
			}
		}
	};

	/**
	 * The numeric arguments are ignored; the play state is read from the service, and only the
	 * exact string "PLAYING" counts as playing.
	 */
	public void transportInfoCallback(int arg1, int arg2, String arg3) {
		if (GeakMusicService.mMusicService != null) {
			mTransportState = GeakMusicService.mMusicService.getTransportState();
			if (mTransportState != null) {
				if (mTransportState
						.equals("PLAYING")) {
					synchronized (MusicPlayingActivity.lock) {
						isPlaying = true;
					}
				} else {
					synchronized (MusicPlayingActivity.lock) {
						isPlaying = false;
					}
				}
				if (isPlaying) {
					mMusicPlaying
							.setImageResource(R.drawable.playing_pause_button_selection);
				} else {
					mMusicPlaying
							.setImageResource(R.drawable.playing_play_button_selection);
				}
			}
		}
	}

	/**
	 * Parses a position string into title, total time, elapsed time and a "#"-separated field
	 * list, then updates labels, album art and seek bar.
	 */
	public void positionInfoCallback(int arg1, int arg2, String arg3) {

		// Skipped while the seek bar is pressed so an incoming update does not move the thumb
		// under the user's finger.
		if (!mMusicSeekBar.isPressed()) {
			String[] songInfomation = null;
			// For example "Song separator_position_info 0:03:30.000 separator_position_info
			// 0:01:10.000 separator_position_info a#b#c..." splits into title, total, elapsed and
			// the field list, each without the spaces shown here.
			String[] positioninfo = arg3.split("separator_position_info");
			if (positioninfo != null && positioninfo.length > 3) {
				songInfomation = positioninfo[3].split("#");
			}

			if (linein == 1) {
				mAlbumIcon.setImageResource(R.drawable.playing_linein_default_album);
			} else {
				if (GeakMusicService.mMusicService != null) {
					String albumArtURI = GeakMusicService.mMusicService.getAlbumUrl();
					if (albumArtURI != null && !albumArtURI.equals("")) {
						if (albumArtURI.startsWith("http://")) {
							DownloadPlayingAlbumImage.loadAlbumImage(this, albumArtURI,
									mAlbumIcon);
						} else {
							mAlbumIcon
									.setImageResource(R.drawable.playing_default_image_album);
						}

					} else {
						mAlbumIcon
								.setImageResource(R.drawable.playing_default_image_album);
					}
				}
			}

			// Needs at least seven "#" fields; field 5 is preferred as the artist, field 2 is used
			// when field 5 is "Unknown" in any case or empty, and "Unknown" is shown when both are
			// unusable.
			if (songInfomation != null && songInfomation.length > 6) {
				if (!songInfomation[5].equalsIgnoreCase("Unknown") && !songInfomation[5].equals("")) {
					artistsName = songInfomation[5];
				} else {
					if (songInfomation[2].equals("")) {
						artistsName = UNKNOW;
					} else {
						artistsName = songInfomation[2];
					}
				}
			} else {
				artistsName = UNKNOW;
			}

			mArtistsName.setText(artistsName);

			// Only an exact "Unknown" title is replaced by the class constant.
			if (!positioninfo[0].equals("Unknown")) {
				musicName = positioninfo[0];
			} else {
				musicName = UNKNOW;
			}
			mMusicName.setText(musicName);
			musicTotalTime = positioninfo[1];
			musicCurrentTime = positioninfo[2];
			mMusicTotalTime.setText(musicTotalTime);
			mMusicCurrentTime.setText(musicCurrentTime);

			// Times are converted to zero-padded hh:mm:ss strings before being turned into seek
			// bar milliseconds.
			totalTime = timeString(positioninfo[1]);
			currentTime = timeString(positioninfo[2]);

			mMusicSeekBar.setMax(Util.formatStringTimeToMillSeconds(totalTime));
			mMusicSeekBar.setProgress(Util.formatStringTimeToMillSeconds(currentTime));
		}
	}

	/**
	 * Drops the fractional part and pads a one-digit hour: "1:02:03.000" has length 11, its part
	 * before the dot is "1:02:03" of length 7, so "01:02:03" is returned; any input shorter than
	 * seven characters returns null.
	 */
	private String timeString(String content) {
		String[] strTime = null;
		if (content.length() >= 7) {
			strTime = content.split("\\.");
			if (strTime != null && strTime.length > 0) {
				if (strTime[0].length() == 7) {
					strTime[0] = "0" + strTime[0];
				}
				return strTime[0];
			}
		}
		return null;
	}

	/**
	 * Runs playback updates on the thread that built it, which is the main thread when init builds
	 * it in onCreate.
	 */
	public class UpdateMusicPlayingHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12:
				transportInfoCallback(msg.arg1, msg.arg2, "");
				break;
			case 11:
				positionInfoCallback(msg.arg1, msg.arg2, (String) msg.obj);
				break;
			case 36:
				if (GeakMusicService.mMusicService != null) {
					GeakMusicService.mMusicService
							.ctrPlayNextOrProv(msg.arg1);
				}
				break;
			case 169:

				// Resets the whole screen to its empty state: default album, "Unknown" labels,
				// zero progress, play icon and other-device icon; message 174 below does the same.
				mAlbumIcon
						.setImageResource(R.drawable.playing_default_image_album);
				mMusicName.setText(MusicPlayingActivity.UNKNOW);
				mArtistsName.setText(MusicPlayingActivity.UNKNOW);
				mMusicSeekBar.setProgress(0);
				mMusicTotalTime.setText("00:00:00");
				mMusicCurrentTime.setText("00:00:00");

				mMusicPlaying
						.setImageResource(R.drawable.playing_play_button_selection);
				mDeviceItems
						.setImageResource(R.drawable.playing_othres_device_items_selection);
				break;
			case 161:
				showDeviceImage();
				break;
			case 119:
				int mRepeatMode = msg.arg1;
				setFirstLoopImage(mRepeatMode);
				break;
			case 96:
				mMusicPlayingLike
						.setImageResource(R.drawable.playing_like_btn);
				break;
			case 170:
				String friendName;

				if (GeakMusicService.mMusicService != null) {
					friendName = GeakMusicService.mMusicService.getDeviceName();
					mDeviceName.setText(friendName);
				}
				break;
			case 174:
				mAlbumIcon
						.setImageResource(R.drawable.playing_default_image_album);
				mMusicName.setText(MusicPlayingActivity.UNKNOW);
				mArtistsName.setText(MusicPlayingActivity.UNKNOW);
				mMusicSeekBar.setProgress(0);
				mMusicTotalTime.setText("00:00:00");
				mMusicCurrentTime.setText("00:00:00");

				mMusicPlaying
						.setImageResource(R.drawable.playing_play_button_selection);
				mDeviceItems
						.setImageResource(R.drawable.playing_othres_device_items_selection);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Forwards an action to the service only for a real device: the default "GeakAudio" uuid is
	 * dropped, so nothing is sent before a device has been chosen.
	 */
	private void sendRequestUpnpHandle(String deviceUdn, int what, String value,
			int seektime) {
		if (!deviceUdn.equals("GeakAudio")) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.ctrlPointSendAction(
						deviceUdn, what, value, seektime, false);
			}
		}
	}

	/**
	 * Redraws the repeat icon from the service's mode; every case, including unknown modes shown
	 * as all-cycle, also removes message 15 from mPlayNextTimeSong and turns auto play on.
	 */
	private void setRepeatButtonImage() {

		if (GeakMusicService.mMusicService != null) {
			switch (GeakMusicService.mMusicService.getRepeatMode()) {
			case 1:
				mMuiscPlayingLoop
						.setImageResource(R.drawable.playing_single_cycle_selection);
				GeakMusicService.mMusicService.mPlayNextTimeSong.removeMessages(15);
				GeakMusicService.mMusicService.setmAutoPlay(true);
				break;
			case 2:
				mMuiscPlayingLoop
						.setImageResource(R.drawable.playing_all_cycle_selection);
				GeakMusicService.mMusicService.mPlayNextTimeSong.removeMessages(15);
				GeakMusicService.mMusicService.setmAutoPlay(true);
				break;
			case 3:
				mMuiscPlayingLoop
				.setImageResource(R.drawable.playing_random_play_selection);
				GeakMusicService.mMusicService.mPlayNextTimeSong.removeMessages(15);
				GeakMusicService.mMusicService.setmAutoPlay(true);
				break;

			default:
				mMuiscPlayingLoop
						.setImageResource(R.drawable.playing_all_cycle_selection);
				GeakMusicService.mMusicService.mPlayNextTimeSong.removeMessages(15);
				GeakMusicService.mMusicService.setmAutoPlay(true);
				break;
			}
		}
	}

	/**
	 * Cycles the repeat mode 2 to 1 to 3 to 2, where any other value also goes to 2, stores it in
	 * the service, sends action 8 with the matching mode name to a selected device, then redraws
	 * the icon.
	 */
	private void cycleRepeat() {
		if (GeakMusicService.mMusicService != null) {
			uuid = device_info.getString("uuid", "GeakAudio");
			int mode = GeakMusicService.mMusicService.getRepeatMode();
			if (mode == 2) {
				GeakMusicService.mMusicService.setRepeatMode(1);
				if (uuid != null && !uuid.equals("GeakAudio")) {
					sendRequestUpnpHandle(uuid,
							8,
							"SINGLE_CYCLE", 2000);
				}
			} else if (mode == 1) {
				GeakMusicService.mMusicService.setRepeatMode(3);
				if (uuid != null && !uuid.equals("GeakAudio")) {
					sendRequestUpnpHandle(uuid,
							8,
							"RANDOM_PLAY", 2001);
				}
			} else {
				GeakMusicService.mMusicService.setRepeatMode(2);
				if (uuid != null && !uuid.equals("GeakAudio")) {
					sendRequestUpnpHandle(uuid,
							8,
							"SEQUENCE_PLAY", 2002);
				}
			}
			setRepeatButtonImage();
		}
	}

	/**
	 * Refreshes the device icon and queues a device-name update on every return to the foreground.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		showDeviceImage();
		mUpdateMusicPlayingHandle.sendEmptyMessage(170);
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsPlayingPage(2);
			setRepeatButtonImage();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Flag 1 on stop pairs with flag 0 set in onStart.
		MyApplication.getInstance().addFlag(1);
	}

	/**
	 * Volume keys adjust the selected device in steps of 10 within 0 to 100; they fall through to
	 * the system when the service, a selected device or mOtherOperations is missing, and other
	 * keys always fall through.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (GeakMusicService.mMusicService == null) {
			return super.onKeyDown(keyCode, event);
		}
		String uuid = device_info.getString("uuid",
				"GeakAudio");
		if (uuid == null || uuid.equals("GeakAudio")) {
			return super.onKeyDown(keyCode, event);
		}
		// 判断是否装载过DEVICE
		if (GeakMusicService.mMusicService.mOtherOperations == null) {
			return super.onKeyDown(keyCode, event);
		}
		// Pending message 88 is removed and posted again with a ten-second delay, so each key
		// press pushes it back.
		GeakMusicService.mMusicService.setSeekBarChange(true);
		GeakMusicService.mMusicService.mOtherOperations.removeMessages(88);
		GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessageDelayed(
				88, 10 * 1000);
		// 判断音量
		if (GeakMusicService.mMusicService.getVolumeFlag()) {
			GeakMusicService.mMusicService.startTask();
			GeakMusicService.mMusicService.getRemoteVolume();
		}

		// For example a volume of 95 plus 10 gives 105, which is clamped to 100; at 100 the key is
		// consumed without sending anything.
		int value = GeakMusicService.mMusicService.getDeviceVolume();

		// action 5 sets the device volume
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (value < 100) {
				value += 10;
				if (value > 100)
					value = 100;
				GeakMusicService.mMusicService.setDeviceVolume(value);
				sendRequestUpnpHandle(uuid,
						5,
						String.valueOf(value), 0);
				GeakMusicService.mMusicService.showVolume(value);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (value > 0) {
				value -= 10;
				if (value < 0)
					value = 0;
				GeakMusicService.mMusicService.setDeviceVolume(value);
				sendRequestUpnpHandle(uuid,
						5,
						String.valueOf(value), 0);
				GeakMusicService.mMusicService.showVolume(value);
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		// Returning true consumes the volume key so the system volume does not change.
		return true;
	}

	/**
	 * Runs on the Timer thread: asks the service for favourite metadata, stores line-in and power
	 * for the UI, and posts the favourite flag as message 1000.
	 */
	private class FavouriteTimerTask extends TimerTask {

		@Override
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				mTransportState = GeakMusicService.mMusicService.getTransportState();
				if (mTransportState != null) {
					String uuid = device_info.getString("uuid",
							"GeakAudio");

					MetadataInfo result = GeakMusicService.mMusicService.ctrlPointFavouriteFindout(uuid);
					// A null result or unparsed metadata is replaced with an empty object so the
					// getters below can still run.
					if (result == null) {
						result = new MetadataInfo();
					}
					FindOut findOut = result.parseFindOut(result
							.getMetadata());
					if (findOut == null) {
						findOut = new FindOut();
					}
					linein = findOut.getLinein();
					
					String mPower = findOut.getPower();
					// A power value that is not a number resets power to -1, which shows the plain
					// device icon.
					try {
						power = Integer.parseInt(mPower);
					} catch (NumberFormatException e) {
						power = -1;
						e.printStackTrace();
					}

					int favourite = findOut.getFavourite();
					Message msg = new Message();
					msg.arg1 = favourite;
					msg.what = 1000;
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Records the favourite for the given device on a separate thread, started from the like
	 * click.
	 */
	private class AddRecordThread extends Thread {

		private String uuid;

		public AddRecordThread(String uuid) {
			this.uuid = uuid;
		}

		@Override
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.ctrlPointRecord(uuid);
			}
		}
	}

	/**
	 * Stops the poll and clears this instance's pending messages; the static handler is nulled
	 * only if no newer instance has replaced it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimerTask != null) {
			mTimerTask.cancel();
		}
		if (timer != null) {
			timer.cancel();
		}
		if (mOwnUpdateHandle != null) {
			mOwnUpdateHandle.removeCallbacksAndMessages(null);
			if (mUpdateMusicPlayingHandle == mOwnUpdateHandle) {
				mUpdateMusicPlayingHandle = null;
			}
		}

	}

	/**
	 * Back, from either back button or the key, always opens TitleMainActivity with a slide
	 * animation and finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(MusicPlayingActivity.this, TitleMainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.up_to_down_in, R.anim.up_to_down_out);
		finish();
	}

	/**
	 * Receives the share-result messages that the three listener callbacks post through UIHandler;
	 * it returns false and takes no action on them.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public void onCancel(Platform plat, int action) {
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * Reads the play mode from the selected device off the main thread and posts it as message
	 * 1004; it returns early when no device is selected.
	 */
	private class GetPlayModeThread implements Runnable {

		@Override
		public void run() {
			String uuid = device_info.getString("uuid",
					"GeakAudio");
			if (uuid == null || uuid.equals("GeakAudio")) {
				return;
			}
			int ret = GeakMusicService.mMusicService.ctrlPointGetPlayMode(uuid);
			Message message = new Message();
			message.arg1 = ret;
			message.what = 1004;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Applies a mode read from the device to both the icon and the service; any value other than
	 * 1, 2 or 3 is stored and shown as mode 2.
	 */
	private void setFirstLoopImage(int mRepeatMode) {
		if (GeakMusicService.mMusicService != null) {
			switch (mRepeatMode) {
			case 1:
				mMuiscPlayingLoop
						.setImageResource(R.drawable.playing_single_cycle_selection);
				GeakMusicService.mMusicService.setRepeatMode(1);
				break;
			case 2:
				mMuiscPlayingLoop
						.setImageResource(R.drawable.playing_all_cycle_selection);
				GeakMusicService.mMusicService.setRepeatMode(2);
				break;
			case 3:
				mMuiscPlayingLoop
						.setImageResource(R.drawable.playing_random_play_selection);
				GeakMusicService.mMusicService.setRepeatMode(3);
				break;
			default:
				mMuiscPlayingLoop
						.setImageResource(R.drawable.playing_all_cycle_selection);
				GeakMusicService.mMusicService.setRepeatMode(2);
				break;
			}
		}
	}

	/**
	 * The flag is read by mHandler when message 1000 arrives.
	 */
	private void setShowFavouriteImage(boolean showFavourite) {
		this.showFavourite = showFavourite;
	}

	private boolean getShowFavouriteImage() {
		return showFavourite;
	}
}
