/*
 * Runs as an Android Service that holds the single libdream instance and acts as the app's shared
 * hub: screens reach it through the static mMusicService, read and write UI state through its
 * getters and setters, and get updates as Handler messages it posts to their static handlers.
 * Wi-Fi, hotspot and connectivity broadcasts drive ReStartDlnaService, which stops and restarts
 * the library one run at a time. discoveryMeidaRenderer, transportInfoCallback,
 * positionInfoCallback and EventCallBack fold device and playback reports into the renderer lists
 * and the transport state. onCreate starts two polling loops, ControlPointTransportStatus for
 * status queries and AutoPlay for stepping to the next track, and most remote commands run on a
 * new thread per call. The selected renderer's uuid, address and name, the repeat mode and the
 * auto-play flags live in the SharedPreferences held as device_info, so onCreate opens it before
 * any thread is started.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.widget.RemoteViews;

import com.android.dream.BaiduInfo;
import com.android.dream.DeviceItem;
import com.android.dream.MetadataInfo;
import com.android.dream.TaglibInfo;
import com.android.dream.libdream;
import com.android.dream.resItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.SingleLineTextAdapter;
import com.android.geakmusic.custom.AccountInfo;
import com.android.geakmusic.custom.Alarm;
import com.android.geakmusic.custom.BindMusic;
import com.android.geakmusic.custom.CustomShutTime;
import com.android.geakmusic.custom.DoubanBindInfo;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.custom.PlayList;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.fragment.AddNewDeviceFragment;
import com.android.geakmusic.fragment.BuiltPlaylistFragment;
import com.android.geakmusic.fragment.DeviceItemListFragment;
import com.android.geakmusic.fragment.MainContentFragment;
import com.android.geakmusic.fragment.ShareMediaServerFragment;
import com.android.geakmusic.fragment.localmusic.ScanLocalMusicActivity;
import com.android.geakmusic.fragment.online.DeviceOnlineInfo;
import com.android.geakmusic.fragment.settings.AlarmListFragment;
import com.android.geakmusic.fragment.settings.ZonePickerFragment;
import com.android.geakmusic.function.CreateFiles;
import com.android.geakmusic.net.DownloadTTPodAlbumUrl;
import com.android.geakmusic.popupwindow.DeviceItemSelectPopupWindow;
import com.android.geakmusic.popupwindow.MoreActionPopupWindow;
import com.android.geakmusic.util.MyApplication;
import com.android.geakmusic.util.TestUtils;
import com.android.geakmusic.util.Util;
import com.android.geakmusic.volume.VolumeController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeakMusicService extends Service {
	/**
	 * Set to this instance by initService during onCreate, so it is null until the service has
	 * been created. Static code in activities and fragments reaches the service through it, and
	 * getRenderExist calls searchMediaServer on it rather than on this.
	 */
	public static GeakMusicService mMusicService;
	public static DeviceItemListFragment.ReSearchDevieceItemHandler mReSearchDevieceItemHandler;
	public static DeviceItemSelectPopupWindow.UpdateDevieceItemHandler mUpdateDevieceItemHandler;
	public static TitleMainActivity.UpdateTitleHandle mUpdateTitleHandle;
	/**
	 * Held around some of the writes to isPlaying, in transportInfoCallback and in the play/stop
	 * branch of the click receiver; the notification handler reads isPlaying without it.
	 */
	public static Lock lock = new ReentrantLock();
	/**
	 * Serialises NotReceFlag and the flagTask/flagTimer pair between PostUriToDevice, which opens
	 * the suppression window, and ChangeFlagTask, which closes it.
	 */
	public static Lock flagLock = new ReentrantLock();
	/**
	 * Held by mHandler around its writes to showPopFlag while it handles message 1000.
	 */
	public static Lock popFlagLock = new ReentrantLock();
	/**
	 * Set once in onDestroy; volatile so that ControlPointTransportStatus, AutoPlay and
	 * CheckDeviceThreak, which test it at the top of their loops, see the write made on the main
	 * thread.
	 */
	private volatile boolean threadOutFlag = false;
	private Timer flagTimer = null;
	private ChangeFlagTask flagTask;
	/**
	 * Hotspot states compared against getWifiApState; WIFI_AP_STATE_FAILED is also the value
	 * getWifiApState returns when its reflective call fails.
	 */
	public static final int WIFI_AP_STATE_ENABLED = 13;
	public static final int WIFI_AP_STATE_FAILED = 14;
	public static final int WIFI_AP_STATE_DISABLED = 11;
	public static final int WIFI_AP_STATE_DISABLING = 10;
	public static final int WIFI_AP_STATE_ENABLING = 12;
	private Thread mAutoPlayThread;
	private Thread mControlPointTransportStatusThread;
	private AutoPlay mNewAutoPlay;
	private ControlPointTransportStatus mNewControlPointTransportStatus;
	private WifiStateReciever mWifiStateReciever;
	private libdream mLibdream;
	/**
	 * Renderers (type 2) known to the app, filled by discoveryMeidaRenderer and
	 * refreshRendererList and emptied on network loss. It is a plain ArrayList touched from
	 * callback, worker and timer threads without a lock.
	 */
	private List<DeviceItem> RendererList = new ArrayList<DeviceItem>();
	/**
	 * Media servers (type 1), kept the same way as RendererList; ShareMediaServerFragment is told
	 * to refresh when it changes and that screen is flagged as shown.
	 */
	private List<DeviceItem> MediaServerList = new ArrayList<DeviceItem>();
	private WifiManager.WifiLock mLock;
	/**
	 * The last URI PostUriToDevice tried to send, written before the device call, so it holds the
	 * attempted URI even when that call fails.
	 */
	public static String currenrUrl = "";
	/**
	 * The list currently being played. setNowPlayList copies into this same instance, so a
	 * reference obtained earlier from getNowPlayList sees later replacements.
	 */
	private List<Music> nowPlayList = new ArrayList<Music>();
	/**
	 * Tracks picked for adding to a device list; getToAddPosition selects one of them, with -2
	 * meaning all of them, in the add threads and the notification's next button.
	 */
	private List<Music> toAddPlayList = new ArrayList<Music>();
	private Fragment fragment;
	/**
	 * Scratch copy of nowPlayList rebuilt by sendPlaylistToDevice, playNextTimeSong and
	 * ctrPlayNextOrProv. transportPlayURL indexes into it, so it must be refilled before that
	 * call, as ctrPlayNextOrProv does.
	 */
	private List<Music> listMusic = new ArrayList<Music>();
	/**
	 * Scratch list of the tracks to send, rebuilt at the start of each add thread's run.
	 */
	private List<Music> addPlayList = new ArrayList<Music>();
	private LocalMusicDBManager localDBManager;
	private ReStartDlnaService mReStartDlnaService;
	private WifiManager mWifiManager;
	private SharedPreferences device_info;
	private int alarmPage;
	private boolean showDelBtn = false;
	public ExecutorService executorService;
	public ConnectivityManager connManager;
	private int randoms;
	private ProgressDialog mProgressDialog;
	private Activity activity;
	private DeviceItem currentDevice;
	private DeviceOnlineInfo onlineDevice;
	private Alarm updateAlarm;
	private VolumeController vc;
	private int toAddMusicType;
	private int toAddPosition;
	private int wantToPlayPosition;
	private int currentPlayPosition;
	private boolean isMoreAcitonPopup;
	private String shareUUID;
	private String simpleUuid;
	/**
	 * A value of 0 stops the notification's next button from advancing under owner control, and 2
	 * makes sendPlaylistToDevice rewrite local file paths into HTTP URLs served from this phone.
	 */
	private int nowPlayListType = 0;
	/**
	 * Index into the now-playing list; -1 means nothing has been chosen yet and makes
	 * ctrPlayNextOrProv do nothing.
	 */
	private int music_position = -1;
	/**
	 * Cached repeat mode, reloaded from prefs by getRepeatMode: 1 replays the current track, 2
	 * steps forward by one, 3 picks a random other track, and 0 makes checkPlayMode skip its
	 * auto-play handshake.
	 */
	private int mRepeatMode = 2;
	private int volume = 20;
	private int runTimes = 0;
	private String old_IP = "";
	/**
	 * Last transport state reported, such as PLAYING, STOPPED or TRANSITIONING; empty until the
	 * first report, and read by AutoPlay to decide when to advance.
	 */
	private String mTransportState = "";
	/**
	 * Album art URL from the latest position report; cleared on an accepted STOPPED report and
	 * whenever a renderer is re-selected automatically.
	 */
	private String albumImage = "";
	private int isPlayingPage; // 1.TitleMainActivity 2.MusicPlayingActivity
	private int devicePage;// 1.DeviceItemListFragment 2.DeviceItemPopupActivity
							// 3.AddNewDeviceFragment 4.ShareMediaServerFragment
							// 5.MainContentFragment
	private boolean autoPlay = false;
	private boolean atMianActivity = true;
	private boolean seekBarChange = false;
	/**
	 * True while this phone drives playback itself. AutoPlay only advances while it is set, the
	 * status poll only runs in the background while it is set, and EventCallBack clears it when
	 * another address stops the device.
	 */
	private boolean isOwnerControl = false;
	private boolean isShareMediaFragment = false;
	/**
	 * Checked when message 171 arrives, so message 67 reaches the device list only while a
	 * progress display is flagged.
	 */
	private boolean isShowProgress = false;
	private boolean set_result = false;
	/**
	 * Chooses between two outcomes in addToRendererList when a matching hotspot renderer appears:
	 * true saves it and opens APModeTitleActivity, false forwards it to AddNewDeviceFragment as
	 * message 0x5B.
	 */
	private boolean canShowActivity = true;
	/**
	 * Sequence number sent with each status poll. It is incremented per poll, set back to 10 once
	 * it reaches 500000, and compared in transportInfoCallback to drop stale STOPPED reports.
	 */
	private int session = 10;
	public boolean isStartDLNAService = false;
	/**
	 * Play state behind the notification's play/pause icon; transportInfoCallback and the click
	 * receiver both update it.
	 */
	private boolean isPlaying;
	private Timer timer;
	private MyTimerTask task;
	/**
	 * Message 15 turns the persisted auto-play flag back on. checkPlayMode posts it 2 s after
	 * pausing auto play, and pending copies are removed first so only one is in flight.
	 */
	public Handler mPlayNextTimeSong = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 15:
				mPlayNextTimeSong.removeMessages(15);
				setmAutoPlay(true);
				break;
			}
		};
	};

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public String getShareDir() {
		return Util.getShareDir(this);
	}

	public List<DeviceItem> getRendererList() {
		return RendererList;
	}

	public List<DeviceItem> getMediaServerList() {
		return MediaServerList;
	}

	/**
	 * Persisted with commit instead of kept in a field, so the AutoPlay thread, which rereads it
	 * on every loop test, sees each change.
	 */
	public void setmAutoPlay(boolean mAutoPlay) {
		device_info.edit().putBoolean("mAutoPlay", mAutoPlay).commit();
	}

	public boolean getmAutoPlay() {
		return device_info.getBoolean("mAutoPlay", false);
	}

	public void setMusicPosition(int pos) {
		music_position = pos;
	}

	public int getMusicPosition() {
		return music_position;
	}

	public List<Music> getNowPlayList() {
		return nowPlayList;
	}

	/**
	 * Copies into the existing list so holders of the old reference stay in step; null stores
	 * null, and the next non-null call builds a fresh list.
	 */
	public void setNowPlayList(List<Music> mNowPlayList) {
		if (mNowPlayList == null) {
			nowPlayList = null;
		} else {
			if (nowPlayList != null)
				nowPlayList.clear();
			else
				nowPlayList = new ArrayList<Music>();

			nowPlayList.addAll(mNowPlayList);
		}
	}

	public List<Music> getToAddPlayList() {
		return toAddPlayList;
	}

	/**
	 * Same copy-into-the-existing-list behaviour as setNowPlayList, applied to the list of tracks
	 * to add.
	 */
	public void setToAddPlayList(List<Music> toAddPlayList) {
		if (toAddPlayList == null) {
			this.toAddPlayList = null;
		} else {
			if (this.toAddPlayList != null)
				this.toAddPlayList.clear();
			else
				this.toAddPlayList = new ArrayList<Music>();
			this.toAddPlayList.addAll(toAddPlayList);
		}
	}

	public int getToAddPosition() {
		return toAddPosition;
	}

	public void setToAddPosition(int toAddPosition) {
		this.toAddPosition = toAddPosition;
	}

	public int getToAddMusicType() {
		return toAddMusicType;
	}

	public void setToAddMusicType(int toAddMusicType) {
		this.toAddMusicType = toAddMusicType;
	}

	public int getCurrentPlayListType() {
		return nowPlayListType;
	}

	public void setCurrentPlayListType(int nowPlayListType) {
		this.nowPlayListType = nowPlayListType;
	}

	/**
	 * Persisted flag with default false; EventCallBack clears it when another controller stops the
	 * device.
	 */
	public boolean getIsCanToAdd() {
		return device_info.getBoolean("isCanToAdd", false);
	}

	public void setIsCanToAdd(boolean isCanToAdd) {
		device_info.edit().putBoolean("isCanToAdd", isCanToAdd).commit();
	}

	public void setRepeatMode(int repeatmode) {
		mRepeatMode = repeatmode;
		device_info.edit().putInt("mRepeatMode", mRepeatMode).commit();
	}

	/**
	 * Reads the persisted mode (default 2) and refreshes the field as a side effect, so field and
	 * prefs agree after every read.
	 */
	public int getRepeatMode() {
		return mRepeatMode = device_info.getInt("mRepeatMode", 2);
	}

	/**
	 * Handshake flag between AutoPlay and checkPlayMode: AutoPlay clears it while inside its
	 * advance loop and sets it after leaving, and checkPlayMode waits for it to become true.
	 */
	public void setThreadAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public boolean getThreadAutoPlay() {
		return autoPlay;
	}

	public void setTransportState(String mTransportState) {
		this.mTransportState = mTransportState;
	}

	public String getTransportState() {
		return mTransportState;
	}

	public void setDeviceVolume(int volume) {
		this.volume = volume;
	}

	public int getDeviceVolume() {
		return volume;
	}

	public void setIsShowProgress(boolean isShowProgress) {
		this.isShowProgress = isShowProgress;
	}

	public boolean getIsShowProgress() {
		return isShowProgress;
	}

	public void setIsDeviceFragment(int devicePage) {
		this.devicePage = devicePage;
	}

	public int getIsDeviceFragment() {
		return devicePage;
	}

	public void setIsMoreActionPopup(boolean isMoreAcitonPopup) {
		this.isMoreAcitonPopup = isMoreAcitonPopup;
	}

	public boolean getIsMoreActionPopup() {
		return isMoreAcitonPopup;
	}

	public void setIsPlayingPage(int isPlayingPage) {
		this.isPlayingPage = isPlayingPage;
	}

	public int getIsPlayingPage() {
		return isPlayingPage;
	}

	public void setAtMianActivity(boolean atMianActivity) {
		this.atMianActivity = atMianActivity;
	}

	public boolean getAtMianActivity() {
		return atMianActivity;
	}

	public void setSeekBarChange(boolean seekBarChange) {
		this.seekBarChange = seekBarChange;
	}

	public boolean getSeekBarChange() {
		return seekBarChange;
	}

	public void setCurrentFragment(Fragment fragment) {
		this.fragment = fragment;
	}

	public Fragment getCurrentFragment() {
		return fragment;
	}

	public void setIsOwnerControl(boolean isOwnerControl) {
		this.isOwnerControl = isOwnerControl;
	}

	public boolean getIsOwnerControl() {
		return isOwnerControl;
	}

	public void setCurrentDevice(DeviceItem currentDevice) {
		this.currentDevice = currentDevice;
	}

	public DeviceItem getCurrentDevice() {
		return currentDevice;
	}

	private int objectIDSize;

	public void setObjectIDSize(int objectIDSize) {
		this.objectIDSize = objectIDSize;
	}

	public int getObjectIDSize() {
		return objectIDSize;
	}

	public void setShareMediaFragment(boolean isShareMediaFragment) {
		this.isShareMediaFragment = isShareMediaFragment;
	}

	public boolean getShareMediaFragment() {
		return isShareMediaFragment;
	}

	public void setAlbumUrl(String albumImage) {
		this.albumImage = albumImage;
	}

	public String getAlbumUrl() {
		return albumImage;
	}

	public void setShareUUID(String shareUUID) {
		this.shareUUID = shareUUID;
	}

	public String getShareUUID() {
		return shareUUID;
	}

	/**
	 * The runnables are created before the start calls because the start methods wrap whatever
	 * mNewAutoPlay and mNewControlPointTransportStatus hold; the third thread fetches the region
	 * later used to pick a local radio channel.
	 */
	private void startThread() {
		mNewAutoPlay = new AutoPlay();
		startAutoPlayThread();
		mNewControlPointTransportStatus = new ControlPointTransportStatus();
		startControlPointTransportStatusThread();
		new Thread(new DownloadLocalList()).start();
	}

	/**
	 * Starts only when no thread was created before, so repeated calls keep a single AutoPlay
	 * thread for the service's life.
	 */
	public void startAutoPlayThread() {
		if (mAutoPlayThread == null) {
			mAutoPlayThread = new Thread(mNewAutoPlay);
			mAutoPlayThread.start();
		}
	}

	public void startControlPointTransportStatusThread() {
		if (mControlPointTransportStatusThread == null) {
			mControlPointTransportStatusThread = new Thread(
					mNewControlPointTransportStatus);
			mControlPointTransportStatusThread.start();
		}
	}

	public void clearRenderList() {
		RendererList.clear();
	}

	/**
	 * Initialises the library on this phone's Wi-Fi address, starts its server and saves the
	 * current SSID under CurrentSSID. isStartDLNAService is set last, so the status poll only
	 * begins after the start call has returned.
	 */
	private void startDlnaService(int opration) {
		if (mLibdream == null) {
			mLibdream = new libdream();
		}
		mLibdream.InitLibrary(Util.getParent(), "GeakMusic",
				Util.getIPAddress(this));
		mLibdream.StartServer();
		WifiManager mWifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifi.getConnectionInfo();
		String currentSSID = wifiInfo.getSSID();
		device_info.edit().putString("CurrentSSID", currentSSID).commit();
		isStartDLNAService = true;
	}

	/**
	 * Hotspot variant: the address comes from the library's own GetAdHocIP instead of the Wi-Fi
	 * interface, and no SSID is stored.
	 */
	private void startAPDlnaService(int opration) {
		if (mLibdream == null) {
			mLibdream = new libdream();
		}
		mLibdream.InitLibrary(Util.getParent(), "GeakMusic", getAdHocIP());
		mLibdream.StartServer();
		isStartDLNAService = true;
	}

	/**
	 * Resets the visible device to the default name and sends message 170 to the title screen, the
	 * playing screen and mOtherOperations, which redraws the notification title, before stopping
	 * the server. Only the renderer list is cleared here; callers that also need the media server
	 * list empty clear it themselves.
	 */
	private void stopDlnaService(int opration) {
		clearRenderList();
		setDeviceName(defaultDeviceName);
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(170);
		}
		if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
			MusicPlayingActivity.mUpdateMusicPlayingHandle
					.sendEmptyMessage(170);
		}
		if (mOtherOperations != null) {
			mOtherOperations.sendEmptyMessage(170);
		}
		if (mLibdream != null) {
			mLibdream.StopServer();
		}
		isStartDLNAService = false;
	}

	private String getAdHocIP() {
		if (mLibdream == null) {
			return "";
		}
		return mLibdream.GetAdHocIP();
	}

	public void startReStartDlnaService(String ip, int opration) {
		mReStartDlnaService = new ReStartDlnaService("", 1);
		mReStartDlnaService.start();
	}

	// getWifiApState is a hidden WifiManager method, so it is looked up by name
	public int getWifiApState() {
		// Any failure, including a device without the hidden method, reads as
		// WIFI_AP_STATE_FAILED, which never equals ENABLED, so the Wi-Fi disconnect branch still
		// stops the library.
		try {
			Method method = mWifiManager.getClass().getMethod("getWifiApState");
			return (Integer) method.invoke(mWifiManager);
		} catch (Exception e) {
			return WIFI_AP_STATE_FAILED;
		}
	}

	private String defaultDeviceName;

	/**
	 * Order matters: device_info and mLibdream must exist before startThread, whose loops read
	 * prefs and call the library; checkWifi sets connManager and mWifiManager before the receiver
	 * that uses them is registered; notificationManager is set before createNotification posts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Page 11 is one of the values, with 3 and 10, for which addToRendererList does not open
		// APModeTitleActivity.
		setIsPlayingPage(11);
		// Name shown when no renderer is selected; ControlPointTransportStatus replaces it with
		// the saved friendName while the name still equals this value.
		defaultDeviceName = getString(R.string.not_selected_device);
		mLibdream = new libdream();
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		localDBManager = new LocalMusicDBManager(this);
		initService();
		executorService = Executors.newFixedThreadPool(5);
		checkWifi();
		registerWifiBroadcast();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		startThread();
		vc = new VolumeController(this);
		createNotification();
	}

	public void initService() {
		mMusicService = this;
	}

	/**
	 * Holds a Wi-Fi lock from creation until onDestroy releases it, keeping Wi-Fi awake while the
	 * app is in the background.
	 */
	public void checkWifi() {
		connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		createWifiLock(mWifiManager, "wifiKeepConnectState");
		if (mLock != null)
			mLock.acquire();
	}

	private void createWifiLock(WifiManager mWifiManager, String lockName) {
		mLock = mWifiManager.createWifiLock(lockName);
	}

	private void registerWifiBroadcast() {
		mWifiStateReciever = new WifiStateReciever();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		mFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mWifiStateReciever, mFilter);
	}

	/**
	 * Turns network changes into library restarts: Wi-Fi CONNECTED restarts on the router network
	 * (operation 1), hotspot ENABLED restarts on the hotspot (operation 2), and losing one network
	 * stops the library (operation 0) only when the other is not up. Each path is debounced by a
	 * Util.isFast check so a burst of broadcasts starts a single restart.
	 */
	private class WifiStateReciever extends BroadcastReceiver {
		public void onReceive(Context context,
				android.content.Intent intent) {
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
					.getAction())) {
				// Reads the Wi-Fi network's own state instead of the broadcast extras, so a
				// connectivity change on another network still lands in one of the cases below.
				NetworkInfo.State state = connManager.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI).getState();
				switch (state) {
				case CONNECTED:
					if (!Util.isFastDoubleConnect()) {
						mReStartDlnaService = new ReStartDlnaService("", 1);
						mReStartDlnaService.start();
					}
					break;
				case DISCONNECTED:
					// While the hotspot is enabled, a Wi-Fi drop leaves the library and both
					// device lists untouched.
					if (getWifiApState() != WIFI_AP_STATE_ENABLED) {
						if (!Util.isFastDoubleDisconnect()) {
							// Both lists are cleared at once so that the screens refreshed below
							// show no stale devices while the stop runs on its own thread.
							if (RendererList != null) {
								RendererList.clear();
							}
							if (MediaServerList != null) {
								MediaServerList.clear();
							}
							mReStartDlnaService = new ReStartDlnaService("", 0);
							mReStartDlnaService.start();
							// Pages 1, 2 and 4 are exclusive, while page 5 is checked on its own;
							// whichever device screen is shown gets its own refresh code.
							if (getIsDeviceFragment() == 1) {
								if (DeviceItemListFragment.mReSearchDevieceItemHandler != null) {
									DeviceItemListFragment.mReSearchDevieceItemHandler
									.sendEmptyMessage(22);
								}
							} else if (getIsDeviceFragment() == 2) {
								if (DeviceItemPopupActivity.mUpdateDevieceItemHandler != null) {
									DeviceItemPopupActivity.mUpdateDevieceItemHandler
									.sendEmptyMessage(167);
								}
							} else if (getIsDeviceFragment() == 4) {
								if (ShareMediaServerFragment.mRefreshServerHandler != null) {
									ShareMediaServerFragment.mRefreshServerHandler
									.sendEmptyMessage(1);
								}
							}
							if (getIsDeviceFragment() == 5) {
								if (MainContentFragment.mMainHandler != null) {
									MainContentFragment.mMainHandler
									.sendEmptyMessage(149);
								}
							}
						}
					}
					break;
				default:
					break;
				}
			}

			if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent
					.getAction())) {
				// The state is read back through reflection rather than from the intent, so on
				// failure it is WIFI_AP_STATE_FAILED and neither case runs.
				int status = getWifiApState();
				switch (status) {
				case WIFI_AP_STATE_ENABLED:
					if (!Util.isFastWifiApConnect()) {
						mReStartDlnaService = new ReStartDlnaService("", 2);
						mReStartDlnaService.start();
					}
					break;
				case WIFI_AP_STATE_DISABLED:
					NetworkInfo.State state = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState();
					// The hotspot going off only stops the library when Wi-Fi is not connected,
					// since otherwise the router network still carries it.
					if (!state.equals(NetworkInfo.State.CONNECTED)) {
						if (!Util.isFastWifiApDisconnect()) {
							if (RendererList != null) {
								RendererList.clear();
							}
							if (MediaServerList != null) {
								MediaServerList.clear();
							}
							mReStartDlnaService = new ReStartDlnaService("", 0);
							mReStartDlnaService.start();
							if (getIsDeviceFragment() == 1) {
								if (DeviceItemListFragment.mReSearchDevieceItemHandler != null) {
									DeviceItemListFragment.mReSearchDevieceItemHandler
									.sendEmptyMessage(22);
								}
							} else if (getIsDeviceFragment() == 2) {
								if (DeviceItemPopupActivity.mUpdateDevieceItemHandler != null) {
									DeviceItemPopupActivity.mUpdateDevieceItemHandler
									.sendEmptyMessage(167);
								}
							} else if (getIsDeviceFragment() == 4) {
								if (ShareMediaServerFragment.mRefreshServerHandler != null) {
									ShareMediaServerFragment.mRefreshServerHandler
									.sendEmptyMessage(1);
								}
							}
							if (getIsDeviceFragment() == 5) {
								if (MainContentFragment.mMainHandler != null) {
									MainContentFragment.mMainHandler
									.sendEmptyMessage(149);
								}
							}
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Scans every network for one whose type name is WIFI and that is connected; false when the
	 * manager or its list is missing.
	 */
	public boolean isWiFiActive() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] infos = connectivity.getAllNetworkInfo();
			if (infos != null) {
				for (NetworkInfo ni : infos) {
					if (ni.getTypeName().equals("WIFI") && ni.isConnected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Folds one device report into the app: type 2 renderers go to RendererList and type 1 servers
	 * to MediaServerList, with AddOrRemove 1 adding and 0 removing. The return value is 0 on every
	 * path, including when no library exists.
	 */
	public int discoveryMeidaRenderer(int type, String uuid,
			String friendName, String ipaddr, String icon, int AddOrRemove) {
		if (mLibdream == null) {
			return 0;
		}
		if (type == 2) {
			removeOrAddToDeviceList(type, uuid, friendName, ipaddr, icon,
					RendererList, AddOrRemove);
			// The popup device chooser refreshes on any renderer change, in addition to the
			// screens notified inside removeOrAddToDeviceList.
			if (getIsDeviceFragment() == 2
					&& DeviceItemPopupActivity.mUpdateDevieceItemHandler != null) {
				DeviceItemPopupActivity.mUpdateDevieceItemHandler
				.sendEmptyMessage(168);
			}
		} else if (type == 1) {
			removeOrAddToDeviceList(type, uuid, friendName, ipaddr, icon,
					MediaServerList, AddOrRemove);
		}
		// When the saved renderer reappears, it is looked up in the library's own list, selected
		// again, and the pending automatic selection (186) is cancelled.
		if (AddOrRemove == 1 && type == 2) {
			String udn = device_info.getString("uuid", "GeakAudio");
			if (uuid.equals(udn)) {
				DeviceItem mDeviceItem = null;
				// The library's live list is searched because its DeviceItem is what selectDevice
				// needs; if the saved uuid is not in it, the method returns before cancelling 186,
				// so the timed fallback still runs.
				DeviceItem searchrenderlist[] = searchMediaServer(2);
				if (searchrenderlist != null) {
					for (DeviceItem mSearchrenderlist : searchrenderlist) {
						if (mSearchrenderlist != null) {
							if (mSearchrenderlist.getUuid().equals(udn)) {
								mDeviceItem = mSearchrenderlist;
								break;
							}
						}
					}
				}
				if (mDeviceItem == null) {
					return 0;
				}
				mHandler.removeMessages(186);
				selectDevice(mDeviceItem);
				initCurrentDouban();
				setAlbumUrl("");
			}
		}
		return 0;
	}

	/**
	 * Adds need a non-empty friendly name, so nameless reports are dropped before any screen is
	 * told. Renderer changes go to whichever playing page is current (page 4 only for adds), and
	 * afterwards the device screen or the media server screen is refreshed.
	 */
	public void removeOrAddToDeviceList(int type, String uuid,
			String friendName, String ipaddr, String icon,
			List<DeviceItem> rendererList, int AddOrRemove) {
		if (AddOrRemove == 1) {
			if (friendName == null || friendName.equals("")) {
				return;
			}
			String set_uuid = device_info.getString("uuid", "GeakAudio");
			// When the saved device reappears, its stored address and name are updated, so a
			// renderer that changed address is reached at the new one.
			if (set_uuid.equals(uuid)) {
				device_info.edit().putString("IpAddress", ipaddr)
				.putString("friendName", friendName).commit();
			}
			addToRendererList(type, uuid, friendName, ipaddr, icon, rendererList);
			if (type == 2) {
				if (getIsPlayingPage() == 2) {
					if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
						MusicPlayingActivity.mUpdateMusicPlayingHandle
						.sendEmptyMessage(161);
					}
				} else if (getIsPlayingPage() == 1) {
					if (TitleMainActivity.mUpdateTitleHandle != null) {
						TitleMainActivity.mUpdateTitleHandle
						.sendEmptyMessage(161);
					}
				} else if (getIsPlayingPage() == 4) {
					if (SearchDeviceResultActivity.mSearchDevieceResultHandler != null) {
						SearchDeviceResultActivity.mSearchDevieceResultHandler
						.sendEmptyMessage(178);
					}
				}
			}
		} else if (AddOrRemove == 0) {
			removeFromRendererList(uuid, rendererList);
			if (type == 2) {
				if (getIsPlayingPage() == 2) {
					if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
						MusicPlayingActivity.mUpdateMusicPlayingHandle
						.sendEmptyMessage(161);
					}
				} else if (getIsPlayingPage() == 1) {
					if (TitleMainActivity.mUpdateTitleHandle != null) {
						TitleMainActivity.mUpdateTitleHandle
						.sendEmptyMessage(161);
					}
				}
			}
		}
		if (type == 2) {
			if (getIsDeviceFragment() == 1) {
				if (DeviceItemListFragment.mReSearchDevieceItemHandler != null) {
					DeviceItemListFragment.mReSearchDevieceItemHandler
					.sendEmptyMessage(22);
				}
			} else if (getIsDeviceFragment() == 5) {
				if (MainContentFragment.mMainHandler != null) {
					MainContentFragment.mMainHandler
					.sendEmptyMessage(147);
				}
			}
		} else if (type == 1) {
			if (getShareMediaFragment()) {
				if (ShareMediaServerFragment.mRefreshServerHandler != null) {
					ShareMediaServerFragment.mRefreshServerHandler
					.sendEmptyMessage(1);
				}
			}
		}

	}

	/**
	 * Appends only when the uuid is new, so repeated reports never duplicate an entry, but the
	 * notifications below run for repeats too.
	 */
	public void addToRendererList(int type, String uuid, String friendName,
			String ipaddr, String icon, List<DeviceItem> rendererList) {
		if (searchUuidInDeviceListPosition(uuid, rendererList) == -1) {
			DeviceItem mDeviceItem = new DeviceItem();
			mDeviceItem.setFriendName(friendName);
			mDeviceItem.setUuid(uuid);
			mDeviceItem.setipaddr(ipaddr);
			mDeviceItem.seticon(icon);
			rendererList.add(mDeviceItem);
		}
		if (type == 2) {
			if (getAtMianActivity()) {
				// Message 59 goes to the main activity when the list holds exactly one device
				// after the add: the first renderer found gives size 1 and triggers it, a second
				// gives 2 and does not. Pending copies are removed first so only one is queued.
				if (GeakMusicActivity.mSearchDevieceItemHandler != null
						&& rendererList.size() == 1) {
					GeakMusicActivity.mSearchDevieceItemHandler
					.removeMessages(59);
					GeakMusicActivity.mSearchDevieceItemHandler
					.sendEmptyMessage(59);
				}
			}
			if (getIsDeviceFragment() == 3) {
				if (AddNewDeviceFragment.mDLNACommunicateHandler == null
						|| uuid == null || ipaddr == null) {
					return;
				}
				// On device page 3, a renderer with the app's uuid prefix at the fixed hotspot
				// address is forwarded to AddNewDeviceFragment as message 0x5B, with obj set to
				// uuid + separator_position_info + friendName, but only while canShowActivity is
				// false.
				if (uuid.startsWith("uuid:geakmusic-")
						&& ipaddr.equals("192.168.8.8")) {
					if (!canShowActivity) {
						Message message = new Message();
						message.obj = uuid + "separator_position_info"
						+ friendName;
						message.what = 0x5B;
						if (AddNewDeviceFragment.mDLNACommunicateHandler != null) {
							AddNewDeviceFragment.mDLNACommunicateHandler
							.sendMessage(message);
						}
					}
				}
			}
			// When this phone's own address shares the hotspot prefix and canShowActivity is true,
			// the device becomes the saved one and APModeTitleActivity is opened from the service
			// context, except on playing pages 3, 10 and 11.
			if (Util.getIPAddress(this).startsWith("192.168.8") && uuid.startsWith("uuid:geakmusic-") && ipaddr.equals("192.168.8.8") && canShowActivity) {
				device_info.edit().putString("uuid", uuid).putString("IpAddress", ipaddr).putString("friendName", friendName).commit();
				if (getIsPlayingPage() != 3 && getIsPlayingPage() != 10 && getIsPlayingPage() != 11) {
					Intent it = new Intent(GeakMusicService.this, APModeTitleActivity.class);
					it.setFlags(0x10000000);
					it.putExtra("FragmentMode", "APMode");
					startActivity(it);
				}
			}
		}
	}

	public void setShowActivity(boolean canShowActivity) {
		this.canShowActivity = canShowActivity;
	}

	public boolean getShowActivity() {
		return canShowActivity;
	}

	/**
	 * Removes the first entry with this uuid; since addToRendererList never adds duplicates, that
	 * is the only one.
	 */
	public void removeFromRendererList(String uuid,
			List<DeviceItem> rendererList) {
		int removeId = searchUuidInDeviceListPosition(uuid, rendererList);
		if (removeId != -1) {
			rendererList.remove(removeId);
		}
	}

	/**
	 * Linear search by uuid returning the index or -1; every entry must carry a non-null uuid for
	 * the equals call.
	 */
	public int searchUuidInDeviceListPosition(String uuid,
			List<DeviceItem> rendererList) {
		int size = rendererList.size();
		for (int i = 0; i < size; i++) {
			if (rendererList.get(i).getUuid().equals(uuid)) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * Runs refreshRendererList on a new thread so the caller does not wait for the library search.
	 */
	public void startRefreshThread(int deviceType, List<DeviceItem> mDeviceItems) {
		new Thread(new RefreshMeidaServerThread(deviceType, mDeviceItems))
		.start();
	}

	private class RefreshMeidaServerThread implements Runnable {
		private int deviceType;
		private List<DeviceItem> mDeviceItems = new ArrayList<DeviceItem>();

		public RefreshMeidaServerThread(int deviceType,
				List<DeviceItem> mDeviceItems) {
			this.deviceType = deviceType;
			this.mDeviceItems = mDeviceItems;
		}

		@Override
		public void run() {
			refreshRendererList(deviceType, mDeviceItems);
		}

	}

	/**
	 * Replaces the chosen list's contents with the library's current search result, leaving it
	 * empty when that result is null or empty, then asks the library to refresh that device type
	 * with CtrlPointRefresh(type, 1). Other types leave both lists as they are.
	 */
	public void refreshRendererList(int deviceType,
			List<DeviceItem> mDeviceItems) {
		DeviceItem searchrenderlist[] = searchMediaServer(deviceType);
		if (deviceType == 2) {
			if (RendererList == null) {
				RendererList = new ArrayList<DeviceItem>();
			}
			RendererList.clear();
			if (searchrenderlist != null && searchrenderlist.length > 0) {
				int length = searchrenderlist.length;
				for (int m = 0; m < length; m++) {
					RendererList.add(searchrenderlist[m]);
				}
			}
		} else if (deviceType == 1) {
			if (MediaServerList == null) {
				MediaServerList = new ArrayList<DeviceItem>();
			}
			MediaServerList.clear();
			if (searchrenderlist != null && searchrenderlist.length > 0) {
				int length = searchrenderlist.length;
				for (int m = 0; m < length; m++) {
					MediaServerList.add(searchrenderlist[m]);
				}
			}
		}
		ctrlPointRefresh(deviceType);
	}

	public void controlCallback(int ssion, int errcode) {

	}

	public void getRemoteVolume() {
		new Thread(new GetRemoteVolumeThread()).start();
	}

	/**
	 * Reads the saved renderer's volume and applies it only when the seek bar is not being
	 * dragged, so a drag in progress is not overwritten. The popup gets the value 500 ms later,
	 * and an older pending update is removed first, so only the latest value is shown.
	 */
	private class GetRemoteVolumeThread extends Thread {
		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			int remoteVolume = ctrlPointGetVolume(uuid);
			if (!getSeekBarChange()) {
				setDeviceVolume(remoteVolume);
				if (getIsMoreActionPopup()) {
					if (VolumePopupActivity.mUpdateRemoteVolumeHandle != null) {
						Message message = Message.obtain();
						message.arg1 = remoteVolume;
						message.what = 35;
						VolumePopupActivity.mUpdateRemoteVolumeHandle
						.removeMessages(35);
						VolumePopupActivity.mUpdateRemoteVolumeHandle
						.sendMessageDelayed(message, 500);
					}
				}
			}
		}
	}

	public void sendPlayListToDeviceThread() {
		new Thread(new SendPlayListToDevice()).start();
	}

	/**
	 * Only a saved renderer whose uuid has the app's prefix receives the playlist; others are left
	 * untouched.
	 */
	private class SendPlayListToDevice extends Thread {
		@Override
		public void run() {
			if (device_info.getString("uuid", "GeakAudio").startsWith(
					"uuid:geakmusic-")) {
				sendPlaylistToDevice();
			}
		}
	}

	/**
	 * Sends the whole now-playing list: local tracks of list type 2 get HTTP URLs served from this
	 * phone, the list is written as JSON to PlayList.txt in the share folder, and the renderer is
	 * handed a combined URI naming the first track and that file.
	 */
	private void sendPlaylistToDevice() {
		String shared_uuid = device_info.getString("MediaServerUuid", "");
		listMusic.clear();
		listMusic.addAll(getNowPlayList());
		if (listMusic != null && listMusic.size() != 0) {
			int type = getCurrentPlayListType();
			if (type == 2) {
				List<Music> tempMusic = new ArrayList<Music>();
				int size = listMusic.size();
				for (int i = 0; i < size; i++) {
					Music music = listMusic.get(i);
					// A null entry aborts the send before anything is written, so a partly built
					// list never reaches the device.
					if (music == null) {
						return;
					}
					String localUrl = music.getLocalUrl();
					String currentURL = "";
					// Here the local file wins over the stored URL; the URL is written back onto
					// the Music object, which is the same object held in nowPlayList.
					if (localUrl != null && !localUrl.equals("")) {
						String tempURL = getCurrentURL(localUrl);
						currentURL = ctrlPointUrlEncode(tempURL);
					} else {
						String url = music.getUrl();
						if (url != null && !url.equals("")) {
							currentURL = url;
						}
					}
					music.setUrl(currentURL);
					tempMusic.add(music);
				}
				listMusic.clear();
				listMusic.addAll(tempMusic);
			}

			String playlistTracksMetaData = addPlayListJson(shared_uuid,
					listMusic, type);

			try {
				// A failure to create the file is only logged; printText still runs against the
				// same path.
				CreateFiles.CreateText(getPlayListPath());
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			CreateFiles.printText(playlistTracksMetaData, getPlayListPath());

			String firstUrl = listMusic.get(0).getUrl();
			String firstMusicUrl = firstUrl;
			String firstMusicMetadata = "";

			// Metadata is built for the first track only; the rest of the list travels in the
			// file's JSON.
			firstMusicMetadata = getMetadata(listMusic, firstMusicUrl, 0);
			ctrlPointAVTransportURI(firstMusicUrl, firstMusicMetadata);

		}
	}

	/**
	 * Builds an object whose TracksMetaData array holds one entry per track with type, uuid, url,
	 * title and metadata keys, every entry sharing the given type and server uuid; a JSON error
	 * returns an empty string.
	 */
	public String addPlayListJson(String uuid, List<Music> listMusic, int type) {
		JSONArray array = null;
		JSONObject object = null;
		try {
			array = new JSONArray();
			object = new JSONObject();
			int size = listMusic.size();
			for (int i = 0; i < size; i++) {
				JSONObject playlistObject = new JSONObject();
				playlistObject.put("type", type);
				playlistObject.put("uuid", uuid);
				String currentMusicUrl = listMusic.get(i).getUrl();
				playlistObject.put("url", currentMusicUrl);
				playlistObject.put("title", listMusic.get(i).getTitle());
				playlistObject.put("metadata",
						getMetadata(listMusic, currentMusicUrl, i));
				playlistObject.put("metadata", "");
				array.put(playlistObject);
			}
			object.put("TracksMetaData", array);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return object.toString();
	}

	/**
	 * Picks the step for automatic advance from the repeat mode and hands it to ctrPlayNextOrProv;
	 * any other mode, including 0, does nothing.
	 */
	public void playNextTimeSong() {
		int repeatMode = getRepeatMode();
		if (repeatMode == 2) {
			ctrPlayNextOrProv(1);
		} else if (repeatMode == 1) {
			ctrPlayNextOrProv(0);
		} else if (repeatMode == 3) {
			listMusic.clear();
			listMusic.addAll(getNowPlayList());
			if (listMusic != null && listMusic.size() != 0) {
				double m = Math.random();
				Log.e("test", "m====" + m);
				Log.e("test", "size====" + listMusic.size() * m);
				randoms = (int) (m * listMusic.size());
				Log.e("test", "randoms====" + randoms);
				ctrPlayNextOrProv(randoms);
			}
		}
	}

	/**
	 * Moves number places from the current position, wrapping both ways. With 5 tracks at position
	 * 4 and number 1, (4 + 1) % 5 gives 0; at position 0 with number -1, Java's remainder keeps -1
	 * and the negative branch turns it into 4. Mode 1 forces 0, replaying the current track.
	 */
	public void ctrPlayNextOrProv(int number) {
		listMusic.clear();
		listMusic.addAll(getNowPlayList());
		if (listMusic != null && listMusic.size() != 0) {
			int musicPosition = getMusicPosition();
			if (musicPosition >= 0) {
				int repeatMode = getRepeatMode();
				if (repeatMode == 1) {
					number = 0;
				} else if (repeatMode == 3) {
					Log.e("test", "listMusic.size()====" + listMusic.size());
					double d = Math.random();
					Log.e("test", "d====" + d);
					number = (int) (listMusic.size() * d);
					if (number < 0)
						number = number * (-1);
					else if (number == 0)
						number = 1;
				}
				currentPlayPosition = musicPosition;
				wantToPlayPosition = currentPlayPosition + number;
				wantToPlayPosition = wantToPlayPosition % (listMusic.size());
				Log.e("test", "wantToPlayPosition====" + wantToPlayPosition);
				if (wantToPlayPosition >= listMusic.size()) {
					wantToPlayPosition = 0;
				} else if (wantToPlayPosition < 0) {
					wantToPlayPosition = listMusic.size() - 1;
				}
				// The new position is stored before sending, so a failed send still leaves the
				// list pointing at the attempted track.
				setMusicPosition(wantToPlayPosition);
				transportPlayURL(wantToPlayPosition);

			}
		}
	}

	/**
	 * Resolves one entry of listMusic to a playable URL and sends it with metadata on a new
	 * thread. Unlike sendPlaylistToDevice, the stored URL is preferred here over the local file;
	 * entries with neither are skipped silently.
	 */
	public void transportPlayURL(int position) {
		String url = "";
		String localUrl = "";
		String currentURL = "";
		url = listMusic.get(position).getUrl();
		if (url != null && !url.equals("")) {
			currentURL = url;
		} else {
			localUrl = listMusic.get(position).getLocalUrl();
			if (localUrl != null && !localUrl.equals("")) {
				String tempURL = getCurrentURL(localUrl);
				currentURL = ctrlPointUrlEncode(tempURL);
			} else {
				return;
			}
		}
		if (currentURL == null || currentURL.equals("")) {
			return;
		}
		String uuid = device_info.getString("uuid", "GeakAudio");
		// Renderers without the app's uuid prefix get the entry's alternative URL whenever it is
		// non-empty.
		if (!uuid.startsWith("uuid:geakmusic-")) {
			String otherURL = listMusic.get(position).getOtherUrl();
			if (!otherURL.equals("")) {
				currentURL = otherURL;
			}
		}
		String metadata = getMetadata(listMusic, currentURL, position);
		ctrlPointTransportUriDispense(currentURL, metadata);
	}

	private void ctrlPointAVTransportURI(String firstMusicUrl,
			String firstMusicMetadata) {
		if (firstMusicUrl == null || firstMusicUrl.equals("")) {
			return;
		}
		String playlistUrl = "geakmusic://";
		String uuid = device_info.getString("uuid", "GeakAudio");
		String iPAdress = getLocalIP();
		if (uuid == null || uuid.equals("GeakAudio")) {
			return;
		}
		// String.split treats the parent path as a regular expression, so any regex metacharacters
		// in it take effect.
		String[] iPAdress_path = getPlayListPath().split(Util.getParent());
		if (iPAdress_path.length >= 2) {
			String playlist_path = "http://" + iPAdress + iPAdress_path[1];
			playlistUrl = playlistUrl + firstMusicUrl + "|" + getRepeatMode()
			+ "|" + playlist_path + "|";
			ctrlPointTransportUriDispense(playlistUrl, firstMusicMetadata);
		}
	}

	/**
	 * Closes the STOPPED-suppression window three seconds after the last successful play command.
	 */
	private class ChangeFlagTask extends TimerTask {
		public void run() {
			synchronized (flagLock) {
				NotReceFlag = false;
			}
		}
	}

	/**
	 * While true, transportInfoCallback ignores STOPPED reports, so the stop caused by switching
	 * tracks neither clears the album art nor reaches AutoPlay as a STOPPED state.
	 */
	private boolean NotReceFlag = false;

	/**
	 * Fires PostUriToDevice on a new thread and returns at once, so callers get no result.
	 */
	public void ctrlPointTransportUriDispense(String url, String metaData) {
		new Thread(new PostUriToDevice(url, metaData)).start();
	}

	/**
	 * Sends one URI to the saved renderer; empty metadata is replaced with the literal metaData. A
	 * result of 0 for an ordinary track sets TRANSITIONING and re-arms the three-second window,
	 * while the playlist URI leaves the window alone.
	 */
	class PostUriToDevice extends Thread {
		private String metaData;
		private String mUri;

		public PostUriToDevice(String mUri, String metaData) {
			this.metaData = metaData;
			this.mUri = mUri;
		}

		@Override
		public void run() {
			if (mUri == null || mUri.equals("")) {
				return;
			}
			currenrUrl = mUri;
			if (metaData == null || metaData.equals("")) {
				metaData = "metaData";
			}
			int returnCode = -1;
			String uuid = device_info.getString("uuid", "GeakAudio");
			if (uuid == null || uuid.equals("GeakAudio")) {
				return;
			}
			returnCode = ctrlPointPlayURI(uuid, mUri, metaData);
			if (returnCode == 0 && !mUri.startsWith("geakmusic://")) {
				setTransportState("TRANSITIONING");
				synchronized (flagLock) {
					// Cancelling the previous task before scheduling means rapid sends extend the
					// window from the latest send; the one Timer is created on first use and then
					// reused.
					if (flagTask != null)
						flagTask.cancel();
					NotReceFlag = true;
					flagTask = new ChangeFlagTask();
					if (flagTimer == null)
						flagTimer = new Timer();
					flagTimer.schedule(flagTask, 3000);
				}
			}
		}
	}

	public void addBindMusicThread(int index) {
		new Thread(new AddBindMusicThread(index)).start();
	}

	/**
	 * Binds the chosen tracks to a device slot, then, only when binding returns 0, also adds them
	 * to the device's list at the same index, tagged with the share uuid or, when none is set, the
	 * library's local server uuid.
	 */
	private class AddBindMusicThread extends Thread {
		private int index;

		public AddBindMusicThread(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			int position = getToAddPosition();
			addPlayList.clear();
			// Position -2 means every track in the to-add list; any other value picks one entry
			// and must be a valid index.
			if (position == -2) {
				addPlayList.addAll(getToAddPlayList());
			} else {
				addPlayList.add(getToAddPlayList().get(position));
			}
			String musicBinding = bindMusicJson(uuid, addPlayList);
			int result = ctrlPointMusicBanding(uuid, index, musicBinding);
			if (result == 0) {
				String shareUUID = getShareUUID();
				if (shareUUID == null) {
					shareUUID = getLocalDMSUUID();
				}
				String obj = changeAddArrayToJson(shareUUID, addPlayList);
				setGEAKDeviceInterListAdd(uuid, index, obj);
			}
		}

	}

	/**
	 * Packs the current BindMusic settings, the first track's URL, singer and metadata, and the
	 * stored MusicStream rate (default 128) under MusicBanding. Returns an empty string when no
	 * BindMusic is set or JSON fails; the list must hold at least one track.
	 */
	public String bindMusicJson(String uuid, List<Music> listMusic) {
		JSONObject object = null;
		JSONObject musicObject = null;
		try {
			BindMusic bindMusic = getBindMusic();
			if (bindMusic == null) {
				return "";
			}
			object = new JSONObject();
			musicObject = new JSONObject();
			musicObject.put("type", bindMusic.getType());
			musicObject.put("base_url", bindMusic.getBaseUrl());
			String firstMusicUrl = listMusic.get(0).getUrl();
			musicObject.put("first_play_url", firstMusicUrl);
			// first_level and fm_name both carry the value of getFirstOrFM.
			musicObject.put("first_level", bindMusic.getFirstOrFM());
			musicObject.put("fm_name", bindMusic.getFirstOrFM());
			musicObject.put("custom_id", bindMusic.getCustomId());
			musicObject.put("src", bindMusic.getSrc());
			musicObject.put("const", bindMusic.getKey());
			musicObject.put("sk", bindMusic.getSK());
			musicObject.put("device_id", bindMusic.getDeviceId());
			musicObject.put("id", bindMusic.getId());
			musicObject.put("interface_addr", bindMusic.getInterfaceAddr());
			musicObject.put("secret", bindMusic.getSecret());
			musicObject.put("id_name", bindMusic.getIdName());
			musicObject.put("account", bindMusic.getAccount());
			musicObject.put("is_radio", bindMusic.getIsRadio());
			String singName = listMusic.get(0).getSinger();
			musicObject.put("singer_name", singName);
			musicObject.put("metadata",
					getMetadata(listMusic, firstMusicUrl, 0));
			String stream = device_info.getString("MusicStream", "128");
			musicObject.put("kbps", stream);
			object.put("MusicBanding", musicObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return object.toString();
	}

	public void addBuiltListThread(int index, boolean isPlayingPage) {
		new Thread(new AddBuiltListThread(index, isPlayingPage)).start();
	}

	/**
	 * With isPlayingPage true, the device is asked to add its own current playlist into slot
	 * index; otherwise the selected tracks are sent as an InterListAdd object, picked and tagged
	 * the same way as in AddBindMusicThread.
	 */
	private class AddBuiltListThread extends Thread {
		private int index;
		private boolean isPlayingPage;

		public AddBuiltListThread(int index, boolean isPlayingPage) {
			this.index = index;
			this.isPlayingPage = isPlayingPage;
		}

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			if (isPlayingPage) {
				ctrlPointAddPlayList(uuid, index);
			} else {
				int position = getToAddPosition();
				addPlayList.clear();
				if (position == -2) {
					addPlayList.addAll(getToAddPlayList());
				} else {
					addPlayList.add(getToAddPlayList().get(position));
				}
				String shareUUID = getShareUUID();
				if (shareUUID == null) {
					shareUUID = getLocalDMSUUID();
				}
				String obj = changeAddArrayToJson(shareUUID, addPlayList);
				setGEAKDeviceInterListAdd(uuid, index, obj);
			}
		}
	}

	/**
	 * Builds an InterListAdd array with one entry per track carrying that track's own music type,
	 * the given server uuid, its URL, title and metadata; a JSON error returns null.
	 */
	public String changeAddArrayToJson(String shardUUID,
			List<Music> musicList) {
		JSONArray array = null;
		JSONObject object = null;
		try {
			array = new JSONArray();
			object = new JSONObject();
			int length = musicList.size();
			for (int i = 0; i < length; i++) {
				Music music = musicList.get(i);
				int type = music.getMusicType();
				String url = music.getUrl();
				String title = music.getTitle();
				String metadata = getMetadata(musicList, url, i);
				JSONObject musicObject = new JSONObject();
				musicObject.put("type", type);
				musicObject.put("uuid", shardUUID);
				musicObject.put("url", url);
				musicObject.put("title", title);
				musicObject.put("metadata", metadata);
				array.put(musicObject);
			}
			object.put("InterListAdd", array);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return object.toString();
	}

	public void addSharedFolderThread(int index, String url, String title,
			String metadata) {
		new Thread(new AddSharedFolderThread(index, url, title, metadata))
		.start();
	}

	private class AddSharedFolderThread extends Thread {
		private int index;
		private String url;
		private String title;
		private String metadata;

		public AddSharedFolderThread(int index, String url, String title,
				String metadata) {
			this.index = index;
			this.url = url;
			this.title = title;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			// Requires setCurrentDevice to have been called; the current device's uuid tags the
			// single shared entry.
			String shareUUID = getCurrentDevice().getUuid();
			if (shareUUID != null) {
				String obj = addSharedMusicJson(shareUUID, url, title, metadata);
				setGEAKDeviceInterListAdd(uuid, index, obj);
			}
		}
	}

	/**
	 * Same InterListAdd shape as changeAddArrayToJson, but for one entry with its type fixed at 2.
	 */
	public String addSharedMusicJson(String shardUUID, String url,
			String title, String metadata) {
		JSONArray array = null;
		JSONObject object = null;
		try {
			array = new JSONArray();
			object = new JSONObject();
			JSONObject musicObject = new JSONObject();
			musicObject.put("type", 2);
			musicObject.put("uuid", shardUUID);
			musicObject.put("url", url);
			musicObject.put("title", title);
			musicObject.put("metadata", metadata);
			array.put(musicObject);
			object.put("InterListAdd", array);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return object.toString();
	}

	public void deleteBuiltListThread(int index) {
		new Thread(new DeleteBuiltListThread(index)).start();
	}

	/**
	 * Deletes the checked titles from device slot index, then clears the adapter's checked
	 * collections and tells the playlist menu and the title screen to update. The JSON is built
	 * from the checked names before they are cleared.
	 */
	private class DeleteBuiltListThread extends Thread {
		private int index;

		public DeleteBuiltListThread(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			setGEAKDeviceInterListDelete(uuid, index, changeDeleteArrayToJson());
			SingleLineTextAdapter.checkedName.clear();
			SingleLineTextAdapter.checkedInt.clear();
			if (BuiltPlaylistFragment.mUpdateMenuHandle != null) {
				BuiltPlaylistFragment.mUpdateMenuHandle
				.sendEmptyMessage(90);
			}

			if (TitleMainActivity.mUpdateTitleHandle != null) {
				TitleMainActivity.mUpdateTitleHandle
				.sendEmptyMessage(84);
			}
		}
	}

	/**
	 * Builds InterListDelete with one title object per checked name, in the checked list's order;
	 * null on a JSON error.
	 */
	public String changeDeleteArrayToJson() {
		JSONArray array = null;
		JSONObject object = null;
		try {
			array = new JSONArray();
			object = new JSONObject();
			for (int i = 0, size = SingleLineTextAdapter.checkedName.size(); i < size; i++) {
				String title = SingleLineTextAdapter.checkedName.get(i).toString();
				JSONObject musicObject = new JSONObject();
				musicObject.put("title", title);
				array.put(musicObject);
			}
			object.put("InterListDelete", array);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return object.toString();
	}

	public String getCurrentURL(String url) {
		String[] rootURL = url.split(Util.getParent());
		if (rootURL != null && rootURL.length > 1) {
			url = "http://" + getLocalIP() + rootURL[1];
		}
		return url;
	}

	public String getMetadata(List<Music> listMusic, String url, int position) {
		String title = "";
		String metadata_url = "";
		String creator = "";
		String artist = "";
		String album = "";
		String albumArtURI = "";
		int duration = 0;
		int size = 0;
		int type = 0;
		String metadata = "";
		if (url != null && !url.equals("")) {
			if (url.startsWith("http://") || url.startsWith("hls://") || url.startsWith("ffmpeg://")) {
				metadata_url = url;
				title = listMusic.get(position).getTitle();
				if (title == null) {
					title = "";
				}
				creator = "";
				if (creator == null) {
					creator = "";
				}
				artist = listMusic.get(position).getSinger();
				if (artist == null) {
					artist = "";
				}
				album = listMusic.get(position).getAlbum();
				if (album == null) {
					album = "";
				}
				albumArtURI = listMusic.get(position).getImageUrl();
				if (albumArtURI == null) {
					albumArtURI = "";
				}
				duration = (int) (listMusic.get(position).getTime() / 1000);
				if (duration == 0) {
					duration = -1;
				}
				size = (int) listMusic.get(position).getSize();
				if (size == 0) {
					size = -1;
				}
				type = listMusic.get(position).getMetadataType();
				metadata = ctrlPointGetMetadata(title, creator, artist, album,
						albumArtURI, metadata_url, duration, size, type);
			}
		}
		return metadata;
	}

	/**
	 * Same field mapping as the list overload, but with no URL scheme filter, so it always asks
	 * the library, even for an empty URL.
	 */
	public String getMetadata(Music music) {
		String title = "";
		String metadata_url = "";
		String creator = "";
		String artist = "";
		String album = "";
		String albumArtURI = "";
		int duration = 0;
		int size = 0;
		int type = 0;
		metadata_url = music.getUrl();
		if (metadata_url == null || metadata_url.equals("")) {
			metadata_url = "";
		}
		title = music.getTitle();
		if (title == null) {
			title = "";
		}
		creator = "";
		if (creator == null) {
			creator = "";
		}
		artist = music.getSinger();
		if (artist == null) {
			artist = "";
		}
		album = music.getAlbum();
		if (album == null) {
			album = "";
		}
		albumArtURI = music.getImageUrl();
		if (albumArtURI == null) {
			albumArtURI = "";
		}
		duration = (int) (music.getTime() / 1000);
		if (duration == 0) {
			duration = -1;
		}
		size = (int) music.getSize();
		if (size == 0) {
			size = -1;
		}
		type = music.getMetadataType();
		String metadata = ctrlPointGetMetadata(title, creator, artist, album,
				albumArtURI, metadata_url, duration, size, type);
		return metadata;
	}

	/**
	 * The one path used both when writing the playlist file and when building the playlist URI,
	 * which keeps the two in step.
	 */
	public String getPlayListPath() {
		String playListPath = getShareDir() + "/PlayList.txt";
		return playListPath;
	}

	public void startPlayBuiltThread(String uuid, int listNum, int position) {
		new Thread(new PlayBuiltMusicThread(uuid, listNum, position)).start();
	}

	class PlayBuiltMusicThread extends Thread {
		private String uuid;
		private int listNum;
		private int position;

		public PlayBuiltMusicThread(String uuid, int listNum, int position) {
			this.uuid = uuid;
			this.listNum = listNum;
			this.position = position;
		}

		@Override
		public void run() {
			setGEAKPlayInterPlayListItem(uuid, listNum, position);
		}

	}

	/**
	 * Pauses auto play around a manual skip: clears the persisted flag, waits in 20 ms steps until
	 * AutoPlay reports it has left its advance loop, and re-enables auto play 2 s later through
	 * message 15. Mode 0 skips all of it. The wait ends at once when AutoPlay is outside that
	 * loop, but until AutoPlay finishes its first pass, about 3 s after start, the flag is still
	 * false and the caller waits for it.
	 */
	public void checkPlayMode() {
		if (getRepeatMode() != 0) {
			if (mPlayNextTimeSong != null) {
				mPlayNextTimeSong.removeMessages(15);
			}
			setmAutoPlay(false);
			while (!getThreadAutoPlay()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (mPlayNextTimeSong != null) {
				mPlayNextTimeSong.sendEmptyMessageDelayed(15, 2000);
			}
		}
	}

	/**
	 * Switches renderers on a new thread because the switch makes several device calls.
	 */
	public void selectDevice(DeviceItem mDeviceItem) {
		new Thread(new SelectDeviceThread(mDeviceItem)).start();
	}

	private class SelectDeviceThread extends Thread {
		private DeviceItem mDeviceItem;

		public SelectDeviceThread(DeviceItem mDeviceItem) {
			this.mDeviceItem = mDeviceItem;
		}

		/**
		 * Saves the new device first, so everything that reads prefs afterwards targets it, then
		 * updates the name and its three listeners. The play mode is fetched only for a listed
		 * renderer with the app's uuid prefix (getRenderExist 1) whose uuid or address changed;
		 * the volume is refreshed in every case.
		 */
		@Override
		public void run() {
			// The old values are read before the new ones overwrite them, so the change test below
			// compares against the previous selection.
			String old_uuid = device_info.getString("uuid", "GeakAudio");
			String old_ipAddress = device_info.getString("IpAddress", "");

			String uuid = mDeviceItem.getUuid();
			String ipAddress = mDeviceItem.getIpaddr();
			String friendName = mDeviceItem.getFriendName();
			device_info.edit().putString("uuid", uuid)
			.putString("IpAddress", ipAddress)
			.putString("friendName", friendName).commit();
			setDeviceName(friendName);
			if (TitleMainActivity.mUpdateTitleHandle != null) {
				TitleMainActivity.mUpdateTitleHandle
				.sendEmptyMessage(170);
			}
			if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
				MusicPlayingActivity.mUpdateMusicPlayingHandle
				.sendEmptyMessage(170);
			}
			if (mOtherOperations != null) {
				mOtherOperations
				.sendEmptyMessage(170);
			}
			if (getRenderExist(uuid) == 1) {
				if (!uuid.equals(old_uuid) || !ipAddress.equals(old_ipAddress)) {
					if (getIsDeviceFragment() == 5) {
						if (MainContentFragment.mMainHandler != null) {
							MainContentFragment.mMainHandler
							.sendEmptyMessage(147);
						}
					}
					// The device's own play mode becomes the app's repeat mode and is persisted,
					// and the playing screen gets it as arg1 of message 119.
					int ret = ctrlPointGetPlayMode(uuid);
					setRepeatMode(ret);
					if (getIsPlayingPage() == 2) {
						if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
							Message message = new Message();
							message.arg1 = ret;
							message.what = 119;
							MusicPlayingActivity.mUpdateMusicPlayingHandle
							.sendMessage(message);
						}
					}
				}
			} else {
				if (getIsDeviceFragment() == 5) {
					if (MainContentFragment.mMainHandler != null) {
						MainContentFragment.mMainHandler
						.sendEmptyMessage(149);
					}
				}
			}
			int remoteVolume = ctrlPointGetVolume(uuid);
			setDeviceVolume(remoteVolume);
			if (getIsMoreActionPopup()) {
				if (VolumePopupActivity.mUpdateRemoteVolumeHandle != null) {
					Message message = Message.obtain();
					message.arg1 = remoteVolume;
					message.what = 35;
					VolumePopupActivity.mUpdateRemoteVolumeHandle
					.removeMessages(35);
					VolumePopupActivity.mUpdateRemoteVolumeHandle
					.sendMessageDelayed(message, 500);
				}
			}
		}
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getLocalIP() {
		if (mLibdream == null) {
			return "";
		}
		return mLibdream.GetLocalIP();
	}

	/**
	 * Returns 1 when the library is missing, which callers treat as failure since only 0 counts as
	 * success.
	 */
	public int ctrlPointPlayURI(String uuid, String url, String metaData) {
		if (mLibdream == null) {
			return 1;
		}
		return mLibdream.CtrlPointPlayURI(uuid, url, metaData);
	}

	public String ctrlPointGetMetadata(String title, String creator,
			String artist, String album, String albumArtURI, String url,
			int duration, int size, int type) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointGetMetadata(title, creator, artist, album,
				albumArtURI, url, duration, size, type);
	}

	public int ctrlPointGetAVTransportStatus(String udn, int status, int session) {
		if (mLibdream == null) {
			return -2;
		}
		return mLibdream.CtrlPointGetAVTransportStatus(udn, status, session);
	}

	public String ctrlPointUrlEncode(String url) {
		if (mLibdream == null) {
			return "";
		}
		return mLibdream.CtrlPointUrlEncode(url);
	}

	/**
	 * Folds a transport report into the app state. A STOPPED report is dropped while NotReceFlag
	 * is set or when it lags the current session by more than 3: with session at 120, a report
	 * from 116 is dropped and one from 118 is used.
	 */
	public void transportInfoCallback(int ssion, int errcode,
			String TransportState, String TransportStatus) {
		if (mLibdream == null) {
			return;
		}

		if (TransportState.equals("STOPPED")) {
			if (NotReceFlag || session - ssion > 3) {
				return;
			}
			setAlbumUrl("");
			oldArtistsName = "";
		}
		// A change from PLAYING to STOPPED sets autoQuitFlag, so AutoPlay stops waiting and
		// advances on its next check.
		if (getTransportState().equals("PLAYING")
				&& TransportState.equals("STOPPED")) {
			autoQuitFlag = true;
		}
		if (!getTransportState().equals(TransportState)) {

		}
		// isPlaying is taken from the stored state before it is replaced, so it reflects the
		// report before this one.
		if (getTransportState().equals("PLAYING")) {
			synchronized (lock) {
				isPlaying = true;
			}
		} else {
			synchronized (lock) {
				isPlaying = false;
			}
		}
		setTransportState(TransportState);
		// The current playing page receives the session and error code as arg1 and arg2 of message
		// 12.
		Message message = new Message();
		message.what = 12;
		message.arg1 = ssion;
		message.arg2 = errcode;
		if (getIsPlayingPage() == 2) {
			if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
				MusicPlayingActivity.mUpdateMusicPlayingHandle
				.sendMessage(message);
			}
		} else if (getIsPlayingPage() == 1) {
			if (TitleMainActivity.mUpdateTitleHandle != null) {
				TitleMainActivity.mUpdateTitleHandle.sendMessage(message);
			}
		}
	}

	public DeviceItem[] searchMediaServer(int type) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.SearchMediaServer(type);
	}

	/**
	 * TrackMetaData is split on #: field 1 is the album art URL, and fields 5 then 2 supply the
	 * artist name. When the art is missing or not http, the artist's image is requested, but only
	 * when the artist changes; for the same artist the previous URL is put back.
	 */
	public void positionInfoCallback(int ssion, int errcode, String title,
			String TrackDuration, String RelTime, String TrackMetaData) {
		if (mLibdream == null) {
			return;
		}
		String[] songInfomation = TrackMetaData.split("#");
		String albumArtURI = "";
		String temp = getAlbumUrl();
		if (songInfomation.length > 1) {
			albumArtURI = songInfomation[1];
		}
		setAlbumUrl(albumArtURI);
		if (albumArtURI.equals("") || !albumArtURI.startsWith("http://")) {
			if (songInfomation.length > 6) {
				String artistsName;
				if (!songInfomation[5].equalsIgnoreCase("unknown")
						&& !songInfomation[5].equals("")) {
					artistsName = songInfomation[5];
				} else {
					artistsName = songInfomation[2];
				}
				// Example: fields 2 and 5 of ArtistA and unknown give ArtistA; when both are empty
				// or unknown, no download starts.
				if (!artistsName.equals("")
						&& !artistsName.equalsIgnoreCase("unknown")) {
					if (!oldArtistsName.equalsIgnoreCase(artistsName)) {
						DownloadTTPodAlbumUrl.downloadTTPodImageUrl(artistsName);
						oldArtistsName = artistsName;
					} else {
						setAlbumUrl(temp);
					}
				}
			}
		}
		// The four values are joined with the separator_position_info marker for the screen to
		// split, and sent as message 11.
		String positionInfoDescribe = title + "separator_position_info"
		+ TrackDuration + "separator_position_info" + RelTime
		+ "separator_position_info" + TrackMetaData;
		Message message = new Message();
		message.what = 11;
		message.arg1 = ssion;
		message.arg2 = errcode;
		message.obj = positionInfoDescribe;
		if (getIsPlayingPage() == 2) {
			if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
				MusicPlayingActivity.mUpdateMusicPlayingHandle
				.sendMessage(message);
			}
		} else if (getIsPlayingPage() == 1) {
			if (TitleMainActivity.mUpdateTitleHandle != null) {
				TitleMainActivity.mUpdateTitleHandle.sendMessage(message);
			}
		}
	}

	private String oldArtistsName = "";

	/**
	 * Handles events for the saved device only. VOLUMECHANGE carries the volume in the IP
	 * argument; other states carry the sender's address, and a STOPPED from an address not
	 * contained in this phone's address ends owner control and auto play.
	 */
	public void EventCallBack(String TransportState, String IP, String uuid) {
		String device_uuid = device_info.getString("uuid", "GeakAudio");
		if (uuid.equals(device_uuid)) {
			if (TransportState.equals("TRANSITIONING")) {
				setTransportState(TransportState);
			} else if (TransportState.equals("VOLUMECHANGE")) {
				String vloume_change = IP;
				// The argument must be a decimal integer; anything else throws
				// NumberFormatException out of this method.
				int volume = Integer.valueOf(vloume_change);
				if (!getSeekBarChange()) {
					setDeviceVolume(volume);
					if (getIsMoreActionPopup()) {
						if (VolumePopupActivity.mUpdateRemoteVolumeHandle != null) {
							Message message = Message.obtain();
							message.arg1 = volume;
							message.what = 35;
							VolumePopupActivity.mUpdateRemoteVolumeHandle
							.removeMessages(35);
							VolumePopupActivity.mUpdateRemoteVolumeHandle
							.sendMessageDelayed(message, 500);
						}
					}
				}
			} else if (!IP.equals("NOT_IMPLEMENTED")
					&& !IP.equals("MSG_IPC_INIT") && !IP.equals("EOF")) {
				// The placeholder values NOT_IMPLEMENTED, MSG_IPC_INIT and EOF are excluded above,
				// so only a real address reaches this test.
				if (TransportState.equals("STOPPED")) {
					String ipAddress = Util.getIPAddress(this);
					if (!ipAddress.contains(IP)) {
						setIsOwnerControl(false);
						setIsCanToAdd(false);
						mPlayNextTimeSong.removeMessages(15);
						setmAutoPlay(false);
					}
				}
			}
		}
	}

	/**
	 * Runs a device action on a new thread; in this class the click receiver sends type 3 while
	 * playing and 1 otherwise, type 5 carries a volume, and the next button sends 6.
	 */
	public void ctrlPointSendAction(String udn, int type, String value,
			int session, boolean isSeekBarStop) {
		new Thread(new PointSendActionThread(udn, type, value, session,
				isSeekBarStop)).start();
	}

	private class PointSendActionThread extends Thread {
		private String uuid;
		private int type;
		private String value;
		private int session;
		private boolean isSeekBarStop;

		public PointSendActionThread(String udn, int type, String value,
				int session, boolean isSeekBarStop) {
			this.uuid = udn;
			this.type = type;
			this.value = value;
			this.session = session;
			this.isSeekBarStop = isSeekBarStop;
		}

		@Override
		public void run() {
			if (mLibdream != null) {
				// volume values are rounded down to steps of ten
				if (type == 5 && !isSeekBarStop) {
					int volume = -1;
					try {
						volume = Integer.valueOf(value);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (volume > 0) {
						volume = volume / 10 * 10;
					}
					value = String.valueOf(volume);
				}
				mLibdream.CtrlPointSendAction(uuid, type, value, session);
			}
		}
	}

	/**
	 * These wrappers forward to the library and, when it is absent, return a fixed fallback
	 * instead: null for objects, -1 or -2 for ints, an empty string for the local server uuid;
	 * ctrlPointRefresh simply does nothing.
	 */
	public MetadataInfo getGEAKDeviceInfo(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.GEAKDeviceInfo(uuid);
	}

	public MetadataInfo getGEAKWIFinfo(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.GEAKGetWIFinfo(uuid);
	}

	public MetadataInfo getGEAKDeviceFavouriteList(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.GEAKDeviceFavouriteList(uuid);
	}

	public int setGEAKDeviceFavouriteDelete(String uuid, String title) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.GEAKDeviceFavouriteDelete(uuid, title);
	}

	public MetadataInfo getGEAKDeviceInterList(String uuid, int index) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.GEAKDeviceInterList(uuid, index);
	}

	public int setGEAKDeviceInterListDelete(String uuid, int index,
			String songname) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.GEAKDeviceInterListDelete(uuid, index, songname);
	}

	/**
	 * index picks the device list and playlistIndex the track within it.
	 */
	public int setGEAKPlayInterPlayListItem(String uuid, int index,
			int playlistIndex) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.GEAKPlayInterPlayListItem(uuid, index, playlistIndex);
	}

	public int setGEAKDeviceInterListAdd(String uuid, int index,
			String TracksMetaData) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.GEAKDeviceInterListAdd(uuid, index, TracksMetaData);
	}

	public BaiduInfo getGeakBaiduInfo() {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.GEAKBaiduInfo();
	}

	public int setGEAKModifyBaiduInfo(String ssid, String pwd) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.GEAKModifyBaiduInfo(ssid, pwd);
	}

	public int ctrlPointSetNetwork(String uuid, String SSID, String Key,
			String AuthAlgo, String CipherAlgo) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointSetNetwork(uuid, SSID, Key, AuthAlgo,
				CipherAlgo);
	}

	public int ctrlPointGetPlayMode(String uuid) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointGetPlayMode(uuid);
	}

	public int ctrlPointGetDLNAControl(String uuid) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointGetDLNAControl(uuid);
	}

	public int ctrlPointRecord(String uuid) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointRecord(uuid);
	}

	public resItem[] searchItems(String uuid, String objectid, String title,
			int StartingIndex, int RequestedCount) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.SearchItems(uuid, objectid, title, StartingIndex,
				RequestedCount);
	}

	public int ctrlPointGetTiming(String uuid) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointGetTiming(uuid);
	}

	public int ctrlPointTimingShutdown(String uuid, int min) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointTimingShutdown(uuid, min);
	}

	public int ctrlPointGetHoldStatus(String uuid) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointGetHoldStatus(uuid);
	}

	public int ctrlPointHoldButton(String uuid, int enable) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointHoldButton(uuid, enable);
	}

	public String getLocalDMSUUID() {
		if (mLibdream == null) {
			return "";
		}
		return mLibdream.GetLocalDMSUUID();
	}

	public int ctrlPointAddPlayList(String uuid, int index) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointAddPlayList(uuid, index);
	}

	/**
	 * Always passes 1 as the second argument.
	 */
	public void ctrlPointRefresh(int type) {
		if (mLibdream != null) {
			mLibdream.CtrlPointRefresh(type, 1);
		}
	}

	public int ctrlPointGetVolume(String uuid) {
		if (mLibdream == null) {
			return -2;
		}
		return mLibdream.CtrlPointGetVolume(uuid);
	}

	public MetadataInfo ctrlPointGetTimeNow(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointGetTimeNow(uuid);
	}

	public int ctrlPointSetTimeNow(String uuid, String DesiredTime) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointSetTimeNow(uuid, DesiredTime);
	}

	public int ctrlPointGetTimeZone(String uuid) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointGetTimeZone(uuid);
	}

	public int ctrlPointSetTimeZone(String uuid, int TimeZoneIndex,
			String CurrentTimeZone) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointSetTimeZone(uuid, TimeZoneIndex,
				CurrentTimeZone);
	}

	public int ctrlPointGetInternetTime(String uuid) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointGetInternetTime(uuid);
	}

	public int ctrlPointEnableInternetTime(String uuid, int enable) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointEnableInternetTime(uuid, enable);
	}

	public MetadataInfo ctrlPointListAlarms(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointListAlarms(uuid);
	}

	public MetadataInfo ctrlPointUpdateAlarm(String uuid, String ID,
			String StartTime, String StartDate, String Recurrence,
			String Enabled, String ProgramURI, String Volume, String UrlType) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointUpdateAlarm(uuid, ID, StartTime, StartDate,
				Recurrence, Enabled, ProgramURI, Volume, UrlType);
	}

	public MetadataInfo ctrlPointCreateAlarm(String uuid, String StartTime,
			String StartDate, String Recurrence, String Enabled,
			String ProgramURI, String Volume, String UrlType) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointCreateAlarm(uuid, StartTime, StartDate,
				Recurrence, Enabled, ProgramURI, Volume, UrlType);
	}

	public int ctrlPointEnableAlarm(String uuid, String AlarmID, int enable) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointEnableAlarm(uuid, AlarmID, enable);
	}

	public int ctrlPointDestroyAlarm(String uuid, String AlarmID) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointDestroyAlarm(uuid, AlarmID);
	}

	public int ctrlPointMusicBanding(String uuid, int index,
			String TracksMetaData) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointMusicBanding(uuid, index, TracksMetaData);
	}

	public MetadataInfo ctrlPointGetPlaylistInfo(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointGetPlaylistInfo(uuid);
	}

	public MetadataInfo ctrlPointGetAccountInfo(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointGetAccountInfo(uuid);
	}

	public int ctrlPointSetAccountInfo(String uuid, String TracksMetaData) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointSetAccountInfo(uuid, TracksMetaData);
	}

	public int ctrlPointSetPlaylistInfo(String uuid, String PlaylistInfo) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointSetPlaylistInfo(uuid, PlaylistInfo);
	}

	public String ctrlPointGetPowerStatus(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointGetPowerStatus(uuid);
	}

	public MetadataInfo ctrlPointFavouriteFindout(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointFavouriteFindout(uuid);
	}

	public MetadataInfo ctrlPointGetExtraInterface(String uuid,
			String paramater) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.CtrlPointGetExtraInterface(uuid, paramater);
	}

	public int ctrlPointSetExtraInterface(String uuid, String paramater) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.CtrlPointSetExtraInterface(uuid, paramater);
	}

	public int fileScanStart(int threadMax) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.FileScanStart(threadMax);
	}

	public int fileScanStop() {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.FileScanStop();
	}

	public int fileScanAddPath(String path, int root) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.FileScanAddPath(path, root);
	}

	public int fileScanFinish() {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.FileScanFinish();
	}

	public TaglibInfo geakTaglibInfo(String fullPath) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.GEAKTaglibInfo(fullPath);
	}

	public int isReady() {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.IsReady();
	}

	public MetadataInfo geakGetWIFilist(String uuid) {
		if (mLibdream == null) {
			return null;
		}
		return mLibdream.GEAKGetWIFilist(uuid);
	}

	public int fileScanFilterPath(String path) {
		if (mLibdream == null) {
			return -1;
		}
		return mLibdream.FileScanFilterPath(path);
	}

	/**
	 * Defaults to 1, and startZoneTimeSetThread sets it back to 1 after each time zone change.
	 */
	public int getZoneTimePicker() {
		return isZoneTimePicker;
	}

	public void setZoneTimePicker(int isZoneTimePicker) {
		this.isZoneTimePicker = isZoneTimePicker;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public void startUpdateAlarmThread(String uuid, Alarm alarm) {
		new Thread(new UpdateAlarmThread(uuid, alarm)).start();
	}

	/**
	 * Sends an edited alarm by its ID, packing title and program URI into one field as title|uri;
	 * the alarm list receives the returned metadata as message 126, or message 131 when the call
	 * returns null.
	 */
	private class UpdateAlarmThread extends Thread {
		private String uuid;
		private Alarm alarm;

		public UpdateAlarmThread(String uuid, Alarm alarm) {
			this.uuid = uuid;
			this.alarm = alarm;
		}

		@Override
		public void run() {
			MetadataInfo alarmInfo = ctrlPointUpdateAlarm(uuid, alarm.getID(),
					alarm.getStartTime(), alarm.getStartDate(),
					alarm.getRecurrence(), alarm.getEnabled(), alarm.getTitle()
							+ "|" + alarm.getProgramURI(), alarm.getVolume(),
							alarm.getUrlType());
			if (alarmInfo != null) {
				String alarms = alarmInfo.getMetadata();
				if (AlarmListFragment.mUpdateAlarmHandle != null) {
					Message message = new Message();
					message.obj = alarms;
					message.what = 126;
					AlarmListFragment.mUpdateAlarmHandle.sendMessage(message);
				}
			} else {
				if (AlarmListFragment.mUpdateAlarmHandle != null) {
					AlarmListFragment.mUpdateAlarmHandle
					.sendEmptyMessage(131);
				}
			}
		}

	}

	public void startCreateAlarmThread(String uuid, Alarm alarm) {
		new Thread(new CreateAlarmThread(uuid, alarm)).start();
	}

	/**
	 * Same flow as UpdateAlarmThread, but through the create call, which takes no alarm ID.
	 */
	private class CreateAlarmThread extends Thread {
		private String uuid;
		private Alarm alarm;

		public CreateAlarmThread(String uuid, Alarm alarm) {
			this.uuid = uuid;
			this.alarm = alarm;
		}

		@Override
		public void run() {
			MetadataInfo alarmInfo = ctrlPointCreateAlarm(uuid,
					alarm.getStartTime(), alarm.getStartDate(),
					alarm.getRecurrence(), alarm.getEnabled(),
					alarm.getTitle() + "|" + alarm.getProgramURI(),
					alarm.getVolume(), alarm.getUrlType());
			if (alarmInfo != null) {
				if (AlarmListFragment.mUpdateAlarmHandle != null) {
					String alarms = alarmInfo.getMetadata();
					Message message = new Message();
					message.obj = alarms;
					message.what = 126;
					AlarmListFragment.mUpdateAlarmHandle.sendMessage(message);
				}
			} else {
				if (AlarmListFragment.mUpdateAlarmHandle != null) {
					AlarmListFragment.mUpdateAlarmHandle
					.sendEmptyMessage(131);
				}
			}
		}

	}

	public Alarm getUpdateAlarm() {
		return updateAlarm;
	}

	public void setUpdateAlarm(Alarm updateAlarm) {
		this.updateAlarm = updateAlarm;
	}

	public boolean getShowDelBtn() {
		return showDelBtn;
	}

	public void setShowDelBtn(boolean showDelBtn) {
		this.showDelBtn = showDelBtn;
	}

	public int getAlarmPage() {
		return alarmPage;
	}

	public void setAlarmPage(int alarmPage) {
		this.alarmPage = alarmPage;
	}

	// notification
	private static final String QUIT_APP_CLICK_ACTION = "com.android.geakmusic.quit.app";
	/**
	 * Each action string must match both the filter registered in createNotification and the
	 * intents built in notificationView.
	 */
	private static final String STOP_PLAY_CLICK_ACTION = "com.android.geakmusic.play.stop";
	private static final String NEXT_MUSIC_CLICK_ACTION = "com.android.geakmusic.next.music";
	/**
	 * Every notify call uses this one ID, so each update replaces the single notification.
	 */
	private static final int Notification_ID_BASE = 110;
	private NotificationManager notificationManager;

	/**
	 * Created during the service's construction on the main thread, so its work runs there;
	 * background threads post here to redraw the notification and to drive the reconnect watch.
	 */
	public Handler mOtherOperations = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Starts a watch for the saved renderer: MyTimerTask runs every second after a 1 s
			// delay and, once the renderer is listed or after 50 runs (about 50 s), posts 171,
			// which cancels it. A new 63 cancels any watch in progress first.
			case 63:
				if (task != null) {
					task.cancel();
				}
				if (timer != null) {
					timer.cancel();
				}
				runTimes = 0;
				set_result = false;
				task = new MyTimerTask();
				timer = new Timer();
				timer.schedule(task, 1000, 1000);
				break;
			// 185, 170 and 169 each build a fresh RemoteViews with the buttons wired, set one
			// field and post under the same id.
			case 185:
				if (notification != null) {
					RemoteViews rv = notificationView();
					notification.contentView = rv;
					if (isPlaying) {
						notification.contentView.setImageViewResource(
								R.id.play_stop_notification,
								R.drawable.notification_pause_button_selection);
					} else {
						notification.contentView.setImageViewResource(
								R.id.play_stop_notification,
								R.drawable.notification_play_button_selection);
					}
					notificationManager.notify(Notification_ID_BASE,
							notification);
				}
				break;
			case 170:
				if (notification != null) {
					RemoteViews rv = notificationView();
					notification.contentView = rv;
					String currentDeviceName = getDeviceName();
					notification.contentView
					.setTextViewText(R.id.notification_title,
							currentDeviceName);
					notificationManager.notify(Notification_ID_BASE,
							notification);
				}

				break;
			case 171:
				// Message 67 goes to the device list only while a progress display is flagged, and
				// pending copies are removed first so just one is queued.
				if (getIsShowProgress()) {
					if (DeviceItemListFragment.mReSearchDevieceItemHandler != null) {
						DeviceItemListFragment.mReSearchDevieceItemHandler
						.removeMessages(67);
						DeviceItemListFragment.mReSearchDevieceItemHandler
						.sendEmptyMessage(67);
					}
				}
				if (task != null) {
					task.cancel();
				}
				if (timer != null) {
					timer.cancel();
				}
				break;
			// Re-enables remote volume updates, which GetRemoteVolumeThread and EventCallBack skip
			// while seekBarChange is set.
			case 88:
				setSeekBarChange(false);
				break;
			case 169:
				// Forces the play icon; the status loop posts this when a poll fails or the
				// library is stopped.
				if (notification != null && notificationManager != null) {
					RemoteViews rv = notificationView();
					notification.contentView = rv;
					notification.contentView.setImageViewResource(
							R.id.play_stop_notification,
							R.drawable.notification_play_button_selection);
					notificationManager.notify(Notification_ID_BASE,
							notification);
				}
				break;
			default:
				break;
			}
		}
	};

	private String deviceName = "";
	/**
	 * Set on a PLAYING to STOPPED change and cleared by AutoPlay before it advances, so only a
	 * fresh stop cuts the next wait short.
	 */
	private boolean autoQuitFlag = false;

	/**
	 * Polls the saved renderer. Every 3 s it checks whether the library runs and a device is
	 * saved, and while both hold it polls once a second. A query is made only in the foreground or
	 * under owner control, so in the background without owner control ret stays -1 and the screens
	 * are shown as stopped.
	 */
	private class ControlPointTransportStatus extends Thread {
		@Override
		public void run() {
			while (!threadOutFlag) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String uuid = device_info.getString("uuid", "GeakAudio");
				while (isStartDLNAService && uuid != null
						&& !uuid.equals("GeakAudio")) {
					uuid = device_info.getString("uuid", "GeakAudio");
					boolean flag = TestUtils.isBackground(mMusicService);
					int ret = -1;
					if (!flag || getIsOwnerControl()) {
						// session++ sends the current number and then advances the field, so the
						// follow-up query below carries the next one: 10 here, 11 below.
						ret = ctrlPointGetAVTransportStatus(uuid, 2, session++);
						Log.e("mp", "ctrlPointGetAVTransportStatus3333333 ret === " + ret);
					}
					// Any result but -1 is followed by a kind-3 query; -1 sends message 169 to the
					// current page and, when the application flag is set, to the notification.
					if (ret != -1) {
						ctrlPointGetAVTransportStatus(uuid, 3, session);
						Log.e("mp", "ctrlPointGetAVTransportStatus11111");
						if (session >= 500000) {
							session = 10;
						}
					} else {
						if (getIsPlayingPage() == 1) {
							if (TitleMainActivity.mUpdateTitleHandle != null) {
								TitleMainActivity.mUpdateTitleHandle
								.sendEmptyMessage(169);
							}
						} else if (getIsPlayingPage() == 2) {
							if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
								MusicPlayingActivity.mUpdateMusicPlayingHandle
								.sendEmptyMessage(169);
							}
						}
						if (MyApplication.getInstance().getFlag()) {
							mOtherOperations
									.sendEmptyMessage(169);
						}
						// After a stop has reset the name to the default, it is restored here from
						// the saved friendName once polling resumes.
						if (getDeviceName().equals(defaultDeviceName)) {
							String deviceName = device_info.getString(
									"friendName", "iGeak");
							setDeviceName(deviceName);
							if (TitleMainActivity.mUpdateTitleHandle != null) {
								TitleMainActivity.mUpdateTitleHandle
								.sendEmptyMessage(170);
							}
							if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
								MusicPlayingActivity.mUpdateMusicPlayingHandle
								.sendEmptyMessage(170);
							}
							if (mOtherOperations != null) {
								mOtherOperations
								.sendEmptyMessage(170);
							}
						}
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Reached when the library is stopped or no device is saved; the screens and
				// notification are set to stopped again on each 3 s pass.
				if (getIsPlayingPage() == 1) {
					if (TitleMainActivity.mUpdateTitleHandle != null) {
						TitleMainActivity.mUpdateTitleHandle
						.sendEmptyMessage(169);
					}
				} else if (getIsPlayingPage() == 2) {
					if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
						MusicPlayingActivity.mUpdateMusicPlayingHandle
						.sendEmptyMessage(169);
					}
				}
				mOtherOperations
				.sendEmptyMessage(169);
			}
		}
	}

	private VolumeTask volumeTask;
	private String searchText;
	private AccountInfo currentDouban;

	/**
	 * Advances playback while this phone controls it and auto play is on. Each pass marks itself
	 * busy, advances if the last state is STOPPED, then waits up to 150 × 20 ms = 3 s, leaving
	 * early when autoQuitFlag is set or auto play is cleared. Leaving the inner loop sets the flag
	 * checkPlayMode waits for.
	 */
	private class AutoPlay implements Runnable {
		@Override
		public void run() {
			// threadOutFlag is set in onDestroy. It is checked only after each 3 s
			// sleep.
			while (!threadOutFlag) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				while (getmAutoPlay() && getIsOwnerControl()) {
					setThreadAutoPlay(false);
					if (getTransportState() != null
							&& getTransportState().equals("STOPPED")) {
						// Reset before advancing so the wait below is cut short only by a stop
						// that follows this advance.
						autoQuitFlag = false;
						playNextTimeSong();
					}
					int i = 0;
					while (getmAutoPlay() && ++i <= 150) {
						if (autoQuitFlag) {
							break;
						}
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				setThreadAutoPlay(true);
			}
		}
	}

	/**
	 * One tick of the watch started by message 63: it counts runs and sets set_result once the
	 * saved uuid is in RendererList. After that, or from run 50 on, it posts 171 on every tick
	 * until 171 cancels it.
	 */
	private class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			final String uuid = device_info.getString("uuid", "GeakAudio");
			runTimes++;
			if (mLibdream != null) {
				int size = getRendererList().size();
				for (int i1 = 0; i1 < size; i1++) {
					if (getRendererList().get(i1).getUuid().equals(uuid)) {
						set_result = true;
					}
				}
				if (set_result || runTimes >= 50) {
					if (mOtherOperations != null) {
						Message message = new Message();
						message.what = 171;
						mOtherOperations.sendMessage(message);
					}
				}
			}
		}
	}

	private class ReStartDlnaService extends Thread {
		private String ip;
		private int opration;

		public ReStartDlnaService(String ip, int opration) {
			this.ip = ip;
			this.opration = opration;
		}

		// 0: stop, 1: restart on the router network, 2: restart on the hotspot
		@Override
		public void run() {
			// Locking on the class makes overlapping broadcasts restart one at a time, and each
			// operation begins with a stop. Every operation cancels a pending 186.
			synchronized (ReStartDlnaService.class) {
				try {
					if (opration == 0) {
						stopDlnaService(opration);
						mHandler
						.removeMessages(186);
					} else if (opration == 1) {
						stopDlnaService(opration);
						startDlnaService(opration);
						// Starts the library's file scan, with 10 as the argument, after the
						// server is up.
						fileScanStart(10);
						mHandler
						.removeMessages(186);
						// Ten seconds after a restart, message 186 selects the first renderer the
						// library reports unless the saved one is listed. A later restart or stop
						// replaces or cancels the pending message.
						mHandler
						.sendEmptyMessageDelayed(
								186,
								10000);
					} else if (opration == 2) {
						stopDlnaService(opration);
						startAPDlnaService(opration);
						fileScanStart(10);
						mHandler
						.removeMessages(186);
						mHandler
						.sendEmptyMessageDelayed(
								186,
								10000);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stops (0) or restarts on the hotspot (1) without the class lock and without the message 186
	 * handling of ReStartDlnaService.
	 */
	private class ReAPStartDlnaService implements Runnable {
		private int opration;

		public ReAPStartDlnaService(int opration) {
			this.opration = opration;
		}

		@Override
		public void run() {
			try {
				if (opration == 0) {
					stopDlnaService(opration);
				} else if (opration == 1) {
					stopDlnaService(opration);
					startAPDlnaService(opration);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void showVolume(int volume) {
		if (vc != null) {
			vc.show(volume);
		}
	}

	/**
	 * Builds the Paramater object for the line-in action; the key spellings are what the device
	 * call receives and must stay as written. JSON errors give an empty string.
	 */
	public String lineinJson(int actiionType, int linein) {
		JSONObject object = null;
		JSONObject lineObject = null;
		try {
			object = new JSONObject();
			lineObject = new JSONObject();
			lineObject.put("action_type", actiionType);
			lineObject.put("linein", linein);
			object.put("Paramater", lineObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return object.toString();
	}

	/**
	 * Same shape as lineinJson, with the value under out_put.
	 */
	public String extraInfoJson(int actiionType, int outPut) {
		JSONObject object = null;
		JSONObject lineObject = null;
		try {
			object = new JSONObject();
			lineObject = new JSONObject();
			lineObject.put("action_type", actiionType);
			lineObject.put("out_put", outPut);
			object.put("Paramater", lineObject);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
		return object.toString();
	}

	public void startSetExtraInfo(String paramater) {
		new Thread(new NewSetExtraInfo(paramater)).start();
	}

	public void startSetExtraInfo(int actiionType, int linein) {
		new Thread(new SetExtraInfo(actiionType, linein)).start();
	}

	/**
	 * Writes a static field on the libdream class, so it applies to every library instance, not
	 * only mLibdream.
	 */
	public void setFileScanBreak(int isBreak) {
		libdream.fileScanBreak = isBreak;
	}

	/**
	 * Chooses the payload by action: 1 builds the line-in JSON, 9 the custom shutdown time
	 * (sending nothing when none is set), and any other action sends the value as out_put.
	 */
	private class SetExtraInfo extends Thread {
		private int actiionType;
		private int linein;

		public SetExtraInfo(int actiionType, int linein) {
			this.actiionType = actiionType;
			this.linein = linein;
		}

		@Override
		public void run() {
			String paramater;
			if (actiionType == 1) {
				paramater = lineinJson(actiionType, linein);
			} else if (actiionType == 9) {
				paramater = customShutTimeJson(actiionType, linein);
				if (paramater == null || paramater.equals("")) {
					return;
				}
			} else {
				paramater = extraInfoJson(actiionType, linein);
			}
			String uuid = device_info.getString("uuid", "GeakAudio");
			ctrlPointSetExtraInterface(uuid, paramater);
		}
	}

	private class NewSetExtraInfo extends Thread {
		private String paramater;

		public NewSetExtraInfo(String paramater) {
			this.paramater = paramater;
		}

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			ctrlPointSetExtraInterface(uuid, paramater);
		}
	}

	private boolean showPopFlag = true;
	/**
	 * Runs on the main thread: 1000 shows the playlist popup after the download, 186 falls back to
	 * the first renderer, and 1001 opens the loading dialog over the stored activity.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				// showPopFlag stops a second 1000 from opening another popup; if the dialog was
				// already dismissed, the flag is reset and nothing is shown. After a popup is
				// shown, the flag stays false until setShowPopFlag(true) is called.
				if (showPopFlag) {
					synchronized (popFlagLock) {
						setShowPopFlag(false);
					}
					// tempList can be null because the parser's result replaces it, so an empty
					// list is put in before copying.
					if (tempList == null) {
						tempList = new ArrayList<PlayList>();
					}
					setPlayList(tempList);
					if (activity != null && mProgressDialog != null) {
						if (!mProgressDialog.isShowing()) {
							synchronized (popFlagLock) {
								setShowPopFlag(true);
							}
							return;
						}
						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						MoreActionPopupWindow menuWindow = new MoreActionPopupWindow(
								activity, false, false);
						menuWindow.showAtLocation(activity.getWindow()
								.getDecorView(), Gravity.BOTTOM
								| Gravity.CENTER_HORIZONTAL, 0, 0);
					}
				}
				break;
			case 186:
				selectNewDevice();
				break;
			case 1001:
				// Needs activity to be set, which downLoadPlayList does before posting this.
				mProgressDialog = ProgressDialog.show(activity, null,
						getString(R.string.loading), true, true);
				break;
			}
		}
	};

	/**
	 * Runs only when the saved renderer is not listed by the library. The loop only tests whether
	 * any entry is non-null; the device chosen is always the array's first slot, and a null first
	 * slot ends the method.
	 */
	private void selectNewDevice() {
		if (getRenderExist(device_info.getString("uuid", "GeakAudio")) != 0) {
			return;
		}
		DeviceItem mDeviceItem = null;
		DeviceItem searchrenderlist[] = searchMediaServer(2);
		if (searchrenderlist != null) {
			for (DeviceItem mSearchrenderlist : searchrenderlist) {
				if (mSearchrenderlist != null) {
					mDeviceItem = searchrenderlist[0];
					if (mDeviceItem == null) {
						return;
					}
					selectDevice(mDeviceItem);
					initCurrentDouban();
					setAlbumUrl("");
					break;
				}
			}
		}
	}

	private List<PlayList> tempList = new ArrayList<PlayList>();

	/**
	 * Fetches the device playlists and replaces tempList with the parsed result; message 1000 is
	 * posted in every case, so the popup step always runs, with an empty list when nothing came
	 * back.
	 */
	private class DownLoadPlaylistInfoThread implements Runnable {
		@Override
		public synchronized void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			MetadataInfo playlistInfo = ctrlPointGetPlaylistInfo(uuid);
			if (playlistInfo == null) {
				mHandler
				.sendEmptyMessage(1000);
			} else {
				tempList.clear();
				tempList = playlistInfo.parsePlayListJson(playlistInfo
						.getMetadata());
				if (tempList == null || tempList.size() == 0) {
					mHandler
					.sendEmptyMessage(1000);
				} else {
					mHandler
					.sendEmptyMessage(1000);
				}
			}
		}
	}

	private boolean loadingFlag = false;
	private List<PlayList> playList = new ArrayList<PlayList>();

	/**
	 * Stores the activity, then either keeps the given dialog or asks mHandler to create one.
	 * Because 1001 is queued on mHandler before the download thread starts, it is handled before
	 * that thread's 1000.
	 */
	public synchronized void downLoadPlayList(Activity activity,
			ProgressDialog mProgressDialog) {
		this.activity = activity;
		if (mProgressDialog == null) {
			mHandler
			.sendEmptyMessage(1001);
		} else {
			this.mProgressDialog = mProgressDialog;
		}
		new Thread(new DownLoadPlaylistInfoThread()).start();
	}

	public void setShowPopFlag(boolean showPopFlag) {
		this.showPopFlag = showPopFlag;
	}

	/**
	 * Copies the entries into the existing list; tempList must not be null.
	 */
	public void setPlayList(List<PlayList> tempList) {
		playList.clear();
		playList.addAll(tempList);
	}

	/**
	 * Returns a new list of every playlist whose type is not 6, in the original order.
	 */
	public List<PlayList> getItemList() {
		List<PlayList> tempItem = new ArrayList<PlayList>();
		tempItem.clear();
		int size = playList.size();
		for (int i = 0; i < size; i++) {
			if (playList.get(i).getType() != 6)
				tempItem.add(playList.get(i));
		}
		return tempItem;
	}

	// 0: not found, 1: geakmusic renderer, 2: other renderer
	public int getRenderExist(String uuid) {
		// Checks the library's live search rather than RendererList. A null or default uuid
		// returns 0; a listed uuid with the app's prefix returns 1, and any other listed uuid
		// returns 2.
		int ret = 0;
		if (uuid == null || uuid.equals("GeakAudio")) {
			return 0;
		}
		DeviceItem searchRenderlist[] = mMusicService
				.searchMediaServer(2);
		if (searchRenderlist != null && searchRenderlist.length > 0) {
			for (DeviceItem deviceitem : searchRenderlist) {
				if (uuid.equals(deviceitem.getUuid())) {
					if (uuid.startsWith("uuid:geakmusic-")) {
						ret = 1;
					} else {
						ret = 2;
					}
					break;
				}
			}
		}
		return ret;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getSearchText() {
		return searchText;
	}

	public DeviceOnlineInfo getOnlineDevice() {
		return onlineDevice;
	}

	public void setOnlineDevice(DeviceOnlineInfo onlineDevice) {
		this.onlineDevice = onlineDevice;
	}

	private int isZoneTimePicker = 1;
	private String timeZone = "";

	/**
	 * Returns an empty string when no custom shutdown time exists or its start time is notime,
	 * which SetExtraInfo treats as nothing to send.
	 */
	private String customShutTimeJson(int actiionType, int enable) {
		CustomShutTime customShutTime = getCustomShutTime();
		String js;
		if (customShutTime == null || customShutTime.getStartTime() == null
				|| customShutTime.getStartTime().equals("notime")) {
			js = "";
		} else {
			JSONObject object = null;
			JSONObject lineObject = null;
			try {
				object = new JSONObject();
				lineObject = new JSONObject();
				lineObject.put("action_type", actiionType);
				lineObject.put("StartTime", customShutTime.getStartTime());
				lineObject.put("Recurrence", customShutTime.getRecurrence());
				lineObject.put("Enabled", customShutTime.getEnabled());
				object.put("Paramater", lineObject);
				js = object.toString();
			} catch (JSONException e) {
				js = "";
				e.printStackTrace();
			}
		}
		return js;
	}

	/**
	 * Settings for the next bind; the setBind setters below recreate it when it has been set to
	 * null, and setNewBindMusic starts over with an empty one.
	 */
	private BindMusic bindMusic = new BindMusic();

	public void setBindMusic(BindMusic bindMusic) {
		this.bindMusic = bindMusic;
	}

	public BindMusic getBindMusic() {
		return bindMusic;
	}

	public void setBindShow(boolean showBind) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setShowBind(showBind);
	}

	public void setBindType(int type) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setType(type);
	}

	public void setBindId(String id) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setId(id);
	}

	public void setBindBaseUrl(String base_url) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setBaseUrl(base_url);
	}

	public void setBindFirstOrFM(String firstOrFm) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setFirstOrFM(firstOrFm);
	}

	public void setBindInterfaceAddr(String interface_addr) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setInterfaceAddr(interface_addr);
	}

	public void setBindSecret(String secret) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setSecret(secret);
	}

	public void setBindIdName(String id_name) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setIdName(id_name);
	}

	public void setBindAccount(String account) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setAccount(account);
	}

	public void setBindIsRadio(int is_radio) {
		if (bindMusic == null) {
			bindMusic = new BindMusic();
		}
		bindMusic.setIsRadio(is_radio);
	}

	public void setNewBindMusic() {
		bindMusic = new BindMusic();
	}

	private boolean isDouban = false;

	public void setIsDouban(boolean isDouban) {
		this.isDouban = isDouban;
	}

	public boolean getIsDouban() {
		return isDouban;
	}

	private DoubanBindInfo doubanBindInfo = new DoubanBindInfo();

	public void setDoubanBindInfo(DoubanBindInfo doubanBindInfo) {
		this.doubanBindInfo = doubanBindInfo;
	}

	public DoubanBindInfo getDoubanBindInfo() {
		return doubanBindInfo;
	}

	public void bindDoubanThread(int index) {
		new Thread(new BindDoubanThread(index)).start();
	}

	/**
	 * Sends the stored bind info to device slot index as a MusicBanding object; the device's
	 * result is ignored.
	 */
	class BindDoubanThread extends Thread {
		private int index = 0;

		public BindDoubanThread(int index) {
			this.index = index;
		}

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			DoubanBindInfo doubanBindInfo = getDoubanBindInfo();
			if (doubanBindInfo != null) {
				String doubanBinding = bindDoubanMusicJson(doubanBindInfo);
				ctrlPointMusicBanding(uuid, index, doubanBinding);
			}
		}

	}

	/**
	 * Packs every field of the bind info plus the stored MusicStream rate (default 128) under
	 * MusicBanding, the same key bindMusicJson uses; JSON errors give an empty string.
	 */
	public String bindDoubanMusicJson(DoubanBindInfo doubanBindInfo) {
		JSONObject object = null;
		JSONObject musicObject = null;
		try {
			object = new JSONObject();
			musicObject = new JSONObject();
			musicObject.put("type", doubanBindInfo.getType());
			musicObject.put("base_url", doubanBindInfo.getBaseUrl());
			musicObject.put("id", doubanBindInfo.getId());
			musicObject.put("channel_name", doubanBindInfo.getChannelName());
			String stream = device_info.getString("MusicStream", "128");
			musicObject.put("kbps", stream);
			musicObject.put("apikey", doubanBindInfo.getApiKey());
			musicObject.put("app_name", doubanBindInfo.getAppName());
			musicObject.put("version", doubanBindInfo.getVersion());
			musicObject.put("source", doubanBindInfo.getSource());
			musicObject.put("system", doubanBindInfo.getSystem());
			musicObject.put("fm_version", doubanBindInfo.getFMVersion());
			musicObject.put("market", doubanBindInfo.getMarket());
			musicObject.put("first_play_url", doubanBindInfo.getFirstPlayUrl());
			musicObject.put("metadata", doubanBindInfo.getMetadata());
			musicObject.put("token_url", doubanBindInfo.getTokenUrl());
			musicObject.put("client_id", doubanBindInfo.getClientId());
			musicObject.put("client_secret", doubanBindInfo.getClientSecret());
			musicObject.put("redirect_uri", doubanBindInfo.getRedirectUri());
			musicObject.put("grant_type", doubanBindInfo.getGrantType());
			object.put("MusicBanding", musicObject);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return "";
		}
		return object.toString();
	}

	public void startZoneTimeSetThread(String uuid, int position, String tzId) {
		new Thread(new startZoneTimeSetThread(uuid, position, tzId)).start();
	}

	/**
	 * Looks up the time zone's index in the timezone_values_new array, where the last match wins
	 * and the index stays 0 when tzId is absent, sends it with the ID, stores the display text and
	 * tells the picker with message 140.
	 */
	private class startZoneTimeSetThread implements Runnable {
		private String uuid;
		private int index;
		private String tzId;

		public startZoneTimeSetThread(String uuid, int position, String tzId) {
			this.uuid = uuid;
			this.tzId = tzId;
		}

		@Override
		public void run() {
			String[] tzIds = getResources().getStringArray(
					R.array.timezone_values_new);
			int length = tzIds.length;
			for (int i = 0; i < length; i++) {
				if (tzIds[i].equals(tzId)) {
					index = i;
				}
			}
			// An unknown ID gives GMT from TimeZone.getTimeZone, so the display text still gets a
			// value.
			TimeZone tz = TimeZone.getTimeZone(tzId);
			ctrlPointSetTimeZone(uuid, index, tzId);
			String zoneTime = Util.getTimeZoneText(tz);
			setZoneTimePicker(1);
			setTimeZone(zoneTime);
			if (ZonePickerFragment.mUpdateTimeZoneHandle != null) {
				ZonePickerFragment.mUpdateTimeZoneHandle
				.sendEmptyMessage(140);
			}
		}

	}

	private int playingInt = -1;
	private boolean isNotShowAdd = false;

	/**
	 * Fetches the region for this phone's address with a 5 s connect timeout; only a 200 response
	 * is parsed, the connection is disconnected in every case, and any exception propagates to the
	 * caller.
	 */
	public void requestLocalByGet() throws Exception {
		String path = "http://ip.qingting.fm/";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.connect();
			int responseCode = urlConn.getResponseCode();
			if (responseCode == 200) {
				InputStream inputStream = urlConn.getInputStream();
				String result = Util.readAsString(inputStream, "UTF-8");
				parseLocalJsonMulti(result);
			}
		} finally {
			urlConn.disconnect();
		}
	}

	/**
	 * Saves the region name and starts the channel lookup chain: the category list is fetched, the
	 * entry named like the domestic_radio string is found, its children are fetched, and the child
	 * whose name equals the saved region is stored as LocalChannelId.
	 */
	private void parseLocalJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			String regionName = jsonObj.getString("region");
			device_info.edit().putString("RegionName", regionName).commit();
			new Thread(new GetDragonflyChannel()).start();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Fetches the radio category list with the same 5 s timeout and 200-only rule; parsed entries
	 * are appended to qingtingChannelInfos.
	 */
	public void requestQingtingChannelByGet() throws Exception {
		String path = "http://api.qingting.fm/api/sdzmkj/qtradiov2/categories?id=100002&deviceid=11111111111";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.connect();
			int responseCode = urlConn.getResponseCode();
			if (responseCode == 200) {
				InputStream inputStream = urlConn.getInputStream();
				String result = Util.readAsString(inputStream, "UTF-8");
				parseQingtingJsonMulti(result);
			}
		} finally {
			urlConn.disconnect();
		}
	}

	/**
	 * Only errorno 0 is accepted; each data element becomes a Music with id, name, type and
	 * itemtype and metadata type 0. A missing key throws and stops the loop, keeping the entries
	 * added so far.
	 */
	private void parseQingtingJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("errorno");
			if (errorno == 0) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				Music dataInfo = null;
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					dataInfo = new Music();
					dataInfo.setId(jsonObject2.getInt("id"));
					dataInfo.setTitle(jsonObject2.getString("name"));
					dataInfo.setType(jsonObject2.getString("type"));
					dataInfo.setItemType(jsonObject2.getString("itemtype"));
					dataInfo.setMetadataType(0);
					qingtingChannelInfos.add(dataInfo);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Same request for the children of channelId, appended to qingtingChildChannelInfos.
	 */
	public void requestQingtingChildChannelByGet(long channelId)
	throws Exception {
		String path = "http://api.qingting.fm/api/sdzmkj/qtradiov2/categories?id="
			+ channelId + "&deviceid=11111111111";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.connect();
			int responseCode = urlConn.getResponseCode();
			if (responseCode == 200) {
				InputStream inputStream = urlConn.getInputStream();
				String result = Util.readAsString(inputStream, "UTF-8");
				parseQingtingChildChannelJsonMulti(result);
			}
		} finally {
			urlConn.disconnect();
		}
	}

	private void parseQingtingChildChannelJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("errorno");
			if (errorno == 0) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				Music dataInfo = null;
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					dataInfo = new Music();
					dataInfo.setId(jsonObject2.getInt("id"));
					dataInfo.setTitle(jsonObject2.getString("name"));
					dataInfo.setType(jsonObject2.getString("type"));
					dataInfo.setItemType(jsonObject2.getString("itemtype"));
					dataInfo.setMetadataType(0);
					qingtingChildChannelInfos.add(dataInfo);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Filled by the parsers and cleared by the lookup runnables before each request, so each holds
	 * the entries of one response.
	 */
	public List<Music> qingtingChannelInfos = new ArrayList<Music>();
	public List<Music> qingtingChildChannelInfos = new ArrayList<Music>();

	class GetDragonflyChannel implements Runnable {
		@Override
		public void run() {
			try {
				// Cleared before the request so a repeat run does not append to old results.
				qingtingChannelInfos.clear();
				requestQingtingChannelByGet();
				int count = qingtingChannelInfos.size();
				long channelId;
				for (int i = 0; i < count; i++) {
					if (qingtingChannelInfos.get(i).getTitle()
							.equals(getString(R.string.domestic_radio))) {
						channelId = qingtingChannelInfos.get(i).getId();
						new Thread(new GetDragonflyChildChannel(channelId))
						.start();
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class GetDragonflyChildChannel implements Runnable {
		private long channelId;

		public GetDragonflyChildChannel(long channelId) {
			this.channelId = channelId;
		}

		@Override
		public void run() {
			try {
				qingtingChildChannelInfos.clear();
				requestQingtingChildChannelByGet(channelId);
				// Falls back to the built-in default region when none has been saved.
				String regionName = device_info.getString("RegionName", "上海");
				int size = qingtingChildChannelInfos.size();
				for (int i = 0; i < size; i++) {
					if (qingtingChildChannelInfos.get(i).getTitle()
							.equals(regionName)) {
						// The long ID is narrowed to int for storage; values within int range pass
						// through unchanged.
						int localChannelId = (int) qingtingChildChannelInfos
						.get(i).getId();
						device_info.edit()
						.putInt("LocalChannelId", localChannelId)
						.commit();
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setPlayingInt(int playingInt) {
		this.playingInt = playingInt;
	}

	public int getPlayingInt() {
		return playingInt;
	}

	public void setNotShowAdd(boolean isNotShowAdd) {
		this.isNotShowAdd = isNotShowAdd;
	}

	public boolean getNotShowAdd() {
		return isNotShowAdd;
	}

	/**
	 * The setters below store the given list references directly, so later changes made by the
	 * caller show here too.
	 */
	private List<AccountInfo> dragonflyList = new ArrayList<AccountInfo>();
	private List<AccountInfo> ttpodList = new ArrayList<AccountInfo>();
	private List<AccountInfo> duotinList = new ArrayList<AccountInfo>();
	private List<AccountInfo> doubanList = new ArrayList<AccountInfo>();
	private List<Map<String, Object>> accountMap = new ArrayList<Map<String, Object>>();

	public void setDragonflyList(List<AccountInfo> accountList) {
		this.dragonflyList = accountList;
	}

	public void setTTPodList(List<AccountInfo> accountList) {
		this.ttpodList = accountList;
	}

	public void setDuotinList(List<AccountInfo> accountList) {
		this.duotinList = accountList;
	}

	public void setDoubanList(List<AccountInfo> accountList) {
		this.doubanList = accountList;
	}

	public List<AccountInfo> getDragonflyList() {
		return dragonflyList;
	}

	public List<AccountInfo> getTTPodList() {
		return ttpodList;
	}

	public List<AccountInfo> getDuotinList() {
		return duotinList;
	}

	public List<AccountInfo> getDoubanList() {
		return doubanList;
	}

	public void setAccountMap(List<Map<String, Object>> accountMap) {
		this.accountMap = accountMap;
	}

	public List<Map<String, Object>> getAccountMap() {
		return accountMap;
	}

	private boolean volumeFlag = true;
	private int threadTimes = 0;
	private Timer volumeTimer;

	public void setVolumeFlag(boolean volumeFlag) {
		this.volumeFlag = volumeFlag;
	}

	public boolean getVolumeFlag() {
		return volumeFlag;
	}

	/**
	 * Sets volumeFlag false and restarts a 1 s timer whose task sets it true on its 20th run,
	 * about 19 s later since the first run is immediate. threadTimes is not reset here, so a
	 * restart after 5 runs needs only 15 more.
	 */
	public void startTask() {
		setVolumeFlag(false);
		if (volumeTask != null) {
			volumeTask.cancel();
		}
		volumeTask = new VolumeTask();
		if (volumeTimer != null) {
			volumeTimer.cancel();
		}
		volumeTimer = new Timer();
		volumeTimer.schedule(volumeTask, 0, 1000);
	}

	/**
	 * Cancelling the task ends its schedule, but volumeTimer's thread lives on until startTask or
	 * onDestroy cancels the timer.
	 */
	private class VolumeTask extends TimerTask {
		@Override
		public void run() {
			threadTimes++;
			if (threadTimes >= 20) {
				threadTimes = 0;
				setVolumeFlag(true);
				if (volumeTask != null) {
					volumeTask.cancel();
				}
			}
		}
	}

	public void setCurrentDouban(AccountInfo currentDouban) {
		this.currentDouban = currentDouban;
	}

	public AccountInfo getCurrentDouban() {
		return currentDouban;
	}

	/**
	 * Replaces the current account with an empty AccountInfo; called whenever a renderer is
	 * re-selected automatically.
	 */
	public void initCurrentDouban() {
		currentDouban = new AccountInfo();
	}

	private Notification notification = null;

	/**
	 * Builds the ongoing notification once: FLAG_NO_CLEAR keeps it from being removed by
	 * clear-all, tapping it opens GeakMusicActivity, and the receiver for its three buttons is
	 * registered here and unregistered in onDestroy.
	 */
	public void createNotification() {
		if (notification == null) {
			notification = new Notification();
			notification.icon = R.drawable.title_index_icon;
			notification.flags = Notification.FLAG_NO_CLEAR;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			ComponentName cn = new ComponentName(getPackageName(),
					"com.android.geakmusic.ui.GeakMusicActivity");
			intent.setComponent(cn);
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = pendingIntent;

			notification.contentView = notificationView();
			IntentFilter filter = new IntentFilter();
			filter.addAction(QUIT_APP_CLICK_ACTION);
			filter.addAction(STOP_PLAY_CLICK_ACTION);
			filter.addAction(NEXT_MUSIC_CLICK_ACTION);
			registerReceiver(onClickReceiver, filter);
			notificationManager.notify(Notification_ID_BASE, notification);
		}
	}

	/**
	 * The notification's view with its quit, play/pause and next buttons wired. All three
	 * broadcasts use request code 0, yet they stay distinct PendingIntents because their actions
	 * differ.
	 */
	private RemoteViews notificationView() {
		RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_layout);
		rv.setOnClickPendingIntent(R.id.cancel_notification,
				PendingIntent.getBroadcast(this, 0, new Intent(QUIT_APP_CLICK_ACTION), 0));
		rv.setOnClickPendingIntent(R.id.next_music_notification,
				PendingIntent.getBroadcast(this, 0, new Intent(NEXT_MUSIC_CLICK_ACTION), 0));
		rv.setOnClickPendingIntent(R.id.play_stop_notification,
				PendingIntent.getBroadcast(this, 0, new Intent(STOP_PLAY_CLICK_ACTION), 0));
		return rv;
	}

	/**
	 * Handles the three notification buttons. Play/stop toggles a local isPlaying and redraws the
	 * icon (185) when the application flag is unset and this phone is not the owner; otherwise it
	 * derives isPlaying from the transport state and sends action 3 when playing and 1 otherwise,
	 * without redrawing here.
	 */
	private BroadcastReceiver onClickReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(QUIT_APP_CLICK_ACTION)) {
				quitApp();
			} else if (intent.getAction().equals(STOP_PLAY_CLICK_ACTION)) {
				String uuid = device_info.getString("uuid", "GeakAudio");
				String mTransportState = getTransportState();
				if (!MyApplication.getInstance().getFlag()
						&& !getIsOwnerControl()) {
					if (isPlaying) {
						isPlaying = false;
						ctrlPointSendAction(uuid, 3, "", 0, false);
					} else {
						isPlaying = true;
						ctrlPointSendAction(uuid, 1, "", 0, false);
					}
					mOtherOperations.sendEmptyMessage(185);
					return;
				}
				if (mTransportState.equals("PLAYING")) {
					synchronized (lock) {
						isPlaying = true;
					}
				} else {
					synchronized (lock) {
						isPlaying = false;
					}
				}
				if (isPlaying) {
					ctrlPointSendAction(uuid, 3, "", 0, false);
				} else {
					ctrlPointSendAction(uuid, 1, "", 0, false);
				}
			} else if (intent.getAction().equals(NEXT_MUSIC_CLICK_ACTION)) {
				// Next: a non-owner asks the device with action 6; an owner steps its own lists,
				// and for a non-zero playlist type pauses auto play through checkPlayMode, which
				// waits on this thread, before advancing one track unless the tap repeats too
				// fast.
				String uuid = device_info.getString("uuid", "GeakAudio");
				if (!getIsOwnerControl()) {
					ctrlPointSendAction(uuid, 6, "", 2000, false);
				} else {
					if (getToAddPosition() >= 0) {
						// The to-add index wraps: with 4 tracks, position 3 becomes 0.
						int newPosition = getToAddPosition() + 1;
						int size = getToAddPlayList().size();
						if (newPosition >= size)
							setToAddPosition(0);
						else
							setToAddPosition(newPosition);
					}
					if (getCurrentPlayListType() != 0) {
						checkPlayMode();
						if (!Util.isFastDoubleClick()) {
							ctrPlayNextOrProv(1);
						}
					}
				}
			}
		}
	};

	/**
	 * Removes the notification, stops this service and asks the application to exit.
	 */
	public void quitApp() {
		notificationManager.cancelAll();
		stopSelf();
		MyApplication.getInstance().exit();
	}

	public void setLoadingFlag(boolean loadingFlag) {
		this.loadingFlag = loadingFlag;
	}

	public boolean getLoadingFlag() {
		return loadingFlag;
	}

	/**
	 * Shutdown order: threadOutFlag lets the polling loops end after their current sleep, both
	 * receivers are unregistered, the Wi-Fi lock is released only when held, timers are cancelled,
	 * and the library is stopped last, which also resets the device name and notifies the screens.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		notificationManager.cancelAll();
		fileScanStop();
		threadOutFlag = true;
		unregisterReceiver(mWifiStateReciever);
		unregisterReceiver(onClickReceiver);
		if (mLock != null && mLock.isHeld()) {
			mLock.release();
		}
		if (timer != null) {
			timer.cancel();
		}
		if (flagTimer != null) {
			flagTimer.cancel();
		}
		if (volumeTimer != null) {
			volumeTimer.cancel();
		}
		stopDlnaService(0);
	}

	private static final String UNKNOWN = "unknown";

	// LocalMusic
	private int scanMusicCount = 0;
	private String parentPath = "";
	private boolean playingLocalMusic = false;

	private int artistFolderPos = 0;
	private int albumFolderPos = 0;
	private int categoryFolderPos = 0;

	private boolean isSimleConfig = false;

	/**
	 * Stores one scanned track on a new thread; StorageMusic locks on its class, so database
	 * inserts and the scan counter update happen one at a time. The stored title and file name are
	 * the file name without its extension.
	 */
	public void storageMusic(int id, String fileName, String fullPath,
			String title, String artist, String album, int length) {
		new Thread(new StorageMusic(id, fileName, fullPath, title, artist,
				album, length)).start();
	}

	private class StorageMusic implements Runnable {

		private int id;
		private String fileName;
		private String fullPath;
		private String title;
		private String artist;
		private String album;
		private int length;

		public StorageMusic(int id, String fileName, String fullPath,
				String title, String artist, String album, int length) {
			this.id = id;
			this.fileName = fileName;
			this.fullPath = fullPath;
			this.title = title;
			this.artist = artist;
			this.album = album;
			this.length = length;
		}

		@Override
		public void run() {
			synchronized (StorageMusic.class) {
				try {
					Music music = new Music();
					music.setId(id);
					music.setTitle(getFileName(fileName));
					music.setLocalUrl(fullPath);
					String parentPath = getParentPath(fullPath);
					music.setParentPath(parentPath);
					music.setFileName(getFileName(fileName));
					music.setAlbum(album);
					music.setSinger(artist);
					music.setTime(length);
					localDBManager.addMusic(music);
					int count = getScanCount();
					count = count + 1;
					setScanCount(count);
					setParentPath(parentPath);
					// The scan screen (device page 7) refreshes after every stored track.
					if (getIsDeviceFragment() == 7) {
						if (ScanLocalMusicActivity.mUpdateRefreshHandle != null) {
							ScanLocalMusicActivity.mUpdateRefreshHandle
							.sendEmptyMessage(168);
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns everything before the last slash: /sdcard/Music/a.mp3 gives /sdcard/Music, and a
	 * path without a slash is returned unchanged.
	 */
	private String getParentPath(String fullPath) {
		int lastIndex = fullPath.lastIndexOf("/");
		if (lastIndex >= 0) {
			fullPath = fullPath.substring(0, lastIndex);
		}
		return fullPath;
	}

	public void setScanCount(int scanMusicCount) {
		this.scanMusicCount = scanMusicCount;
	}

	public int getScanCount() {
		return scanMusicCount;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public String getParentPath() {
		return parentPath;
	}

	/**
	 * Drops the text from the last dot: song.live.mp3 gives song.live, and a name without a dot is
	 * kept whole.
	 */
	private String getFileName(String fileName) {
		int lastIndex = fileName.lastIndexOf(".");
		if (lastIndex >= 0) {
			fileName = fileName.substring(0, lastIndex);
		}
		return fileName;
	}

	public void setPlayLocalMusic(boolean playingLocalMusic) {
		this.playingLocalMusic = playingLocalMusic;
	}

	public boolean getPlayLocalMusic() {
		return playingLocalMusic;
	}

	/**
	 * Reads the first three bytes and returns UTF-8 when they match the signature compared here,
	 * otherwise GBK; when the file cannot be opened or read it returns Unicode. A file shorter
	 * than three bytes is compared against the zero-filled slots it did not fill.
	 */
	private String uniCode(String path) {
		try {
			File file = new File(path);
			InputStream in = new FileInputStream(file);
			byte[] b = new byte[3];
			in.read(b);
			in.close();
			if (b[0] == -17 && b[1] == -69 && b[2] == -65)
				return "UTF-8";
			else
				return "GBK";
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return "Unicode";
	}

	/**
	 * Combines the first two bytes into one value, (b0 << 8) + b1, and maps it to a charset name,
	 * GBK by default. An empty file makes read() return -1 twice, so p is -257 and the answer is
	 * GBK.
	 */
	public String codeString(String path) throws Exception {
		BufferedInputStream bin = new BufferedInputStream(new FileInputStream(
				path));
		int p = (bin.read() << 8) + bin.read();
		String code = null;
		switch (p) {
		case 0xefbb:
			code = "UTF-8";
			break;
		case 0xfffe:
			code = "Unicode";
			break;
		case 0xfeff:
			code = "UTF-16BE";
			break;
		default:
			code = "GBK";
		}

		bin.close();
		return code;
	}

	public int getArtistFolderPos() {
		return artistFolderPos;
	}

	public void setArtistFolderPos(int artistFolderPos) {
		this.artistFolderPos = artistFolderPos;
	}

	public int getAlbumFolderPos() {
		return albumFolderPos;
	}

	public void setAlbumFolderPos(int albumFolderPos) {
		this.albumFolderPos = albumFolderPos;
	}

	public int getCategoryFolderPos() {
		return categoryFolderPos;
	}

	public void setCategoryFolderPos(int categoryFolderPos) {
		this.categoryFolderPos = categoryFolderPos;
	}

	// selection: 1 artist, 2 album, 3 category
	public void setPos(int selection, int pos) {
		// Any selection other than 1, 2 or 3 resets all three positions to 0.
		if (selection == 1) {
			artistFolderPos = pos;
		} else if (selection == 2) {
			albumFolderPos = pos;
		} else if (selection == 3) {
			categoryFolderPos = pos;
		} else {
			artistFolderPos = 0;
			albumFolderPos = 0;
			categoryFolderPos = 0;
		}
	}

	/**
	 * Unknown selections read as 0.
	 */
	public int getPos(int selection) {
		int pos = 0;
		if (selection == 1) {
			pos = artistFolderPos;
		} else if (selection == 2) {
			pos = albumFolderPos;
		} else if (selection == 3) {
			pos = categoryFolderPos;
		}
		return pos;
	}

	public void startExtractMusicThread(int id, String fileName,
			String fullPath) {
		new Thread(new ExtractMusic(id, fileName, fullPath)).start();
	}

	/**
	 * Checks one file before storing it: a bitrate below 32768, or one that is missing or not a
	 * number (treated as 0), skips the file. Otherwise tags come from the library, with Unknow
	 * filling an empty artist or album and the file name filling an empty title.
	 */
	private class ExtractMusic implements Runnable {

		private int id;
		private String fileName;
		private String fullPath;

		public ExtractMusic(int id, String fileName, String fullPath) {
			this.id = id;
			this.fileName = fileName;
			this.fullPath = fullPath;
		}

		@Override
		public void run() {
			synchronized (this) {
				try {
					MediaMetadataRetriever mmr = new MediaMetadataRetriever();
					String bitrate;
					try {
						mmr.setDataSource(fullPath);
						bitrate = mmr
						.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
					} finally {
						mmr.release();
					}
					int bit = 0;
					try {
						bit = Integer.parseInt(bitrate);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Example: a bitrate string of 128000 passes, 24000 is skipped, and a null
					// result fails to parse, stays 0 and is skipped.
					if (bit < 32768) {
						return;
					}
					TaglibInfo find = geakTaglibInfo(fullPath);
					if (find != null) {
						String title = find.getTitle();
						String artist = find.getArtist();
						String album = find.getAlbum();
						if (fileName == null || fileName.equals(""))
							fileName = "Unknow";

						if (title == null || title.equals(""))
							title = fileName;
						artist = Util.parseArtist(artist);
						if (artist == null || artist.equals(""))
							artist = "Unknow";
						if (album == null || album.equals(""))
							album = "Unknow";
						storageMusic(id, fileName, fullPath, title, artist,
								album, 0);
					} else {
						storageMusic(id, fileName, fullPath, fileName,
								"Unknow", "Unknow", 0);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	private List<String> pahtList;

	public String getSimpleUuid() {
		return simpleUuid;
	}

	public void setSimpleUuid(String simpleUuid) {
		this.simpleUuid = simpleUuid;
	}

	public boolean getIsSimleConfig() {
		return isSimleConfig;
	}

	public void setIsSimleConfig(boolean isSimleConfig) {
		this.isSimleConfig = isSimleConfig;
	}

	/**
	 * Clears both device lists before restarting with the given operation (0, 1 or 2), so no stale
	 * devices show while the restart thread runs.
	 */
	public void reStartDlnaService(int opration) {
		RendererList.clear();
		MediaServerList.clear();
		mReStartDlnaService = new ReStartDlnaService("", opration);
		mReStartDlnaService.start();
	}

	/**
	 * Runs requestLocalByGet once at startup; any failure is only logged, leaving the stored
	 * region and channel as they were.
	 */
	private class DownloadLocalList implements Runnable {
		@Override
		public void run() {
			try {
				requestLocalByGet();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private boolean isStartedThread = false;

	/**
	 * isStartedThread is set by the new thread once its loop begins, not here, so the guard only
	 * takes effect after that thread has run.
	 */
	public void startCheckDeviceThreak() {
		if (!isStartedThread) {
			new Thread(new CheckDeviceThreak()).start();
		}
	}

	private class CheckDeviceThreak extends Thread {
		@Override
		public void run() {
			// Every 20 s, while the app flag is set and the library reports no renderer, opens the
			// search screen. Pages 4 and 8 suppress it. The loop ends once the service is destroyed.
			while (!threadOutFlag) {
				isStartedThread = true;
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (MyApplication.getInstance().getFlag()) {
					// Searches the library directly, so the search screen opens only when the
					// library itself lists no renderer.
					DeviceItem searchrenderlist[] = searchMediaServer(2);
					if (searchrenderlist == null || searchrenderlist.length <= 0) {
						if (mMusicService.getIsPlayingPage() == 4 || mMusicService.getIsPlayingPage() == 8) {
							continue;
						}
						Intent it = new Intent(GeakMusicService.this,
								SearchDeviceResultActivity.class);
						it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
					}
				}
			}
		}
	}

	private List<Fragment> listFragment = new ArrayList<Fragment>();
	private CustomShutTime customShutTime;

	public CustomShutTime getCustomShutTime() {
		return customShutTime;
	}

	public void setCustomShutTime(CustomShutTime customShutTime) {
		this.customShutTime = customShutTime;
	}

	private int tempRecurrence = -1;

	public int getTempRecurrence() {
		return tempRecurrence;
	}

	public void setTempRecurrence(int tempRecurrence) {
		this.tempRecurrence = tempRecurrence;
	}

	public List<String> getPahtList() {
		return pahtList;
	}

	public void setPahtList(List<String> pahtList) {
		this.pahtList = pahtList;
	}

	public List<Fragment> getListFragment() {
		return listFragment;
	}

	public void setListFragment(List<Fragment> listFragment) {
		this.listFragment = listFragment;
	}
}
