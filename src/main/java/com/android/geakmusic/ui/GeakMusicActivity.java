/*
 * Serves as the entry screen and decides where the app goes next, starting GeakMusicService first
 * when its static instance is still null. If the "isFirstIn" preference is unset or true, a
 * message fires after 2000 ms and opens BootPageActivity as a guide. Otherwise message 59 fires
 * after 6000 ms, reads the service's renderer list, and routes to APModeTitleActivity or, with no
 * renderers, to SearchDeviceResultActivity. Each path finishes this activity, and onDestroy drops
 * any message still pending.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;
import com.android.geakmusic.bootpage.BootPageActivity;
import com.android.geakmusic.util.MyApplication;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.List;

public class GeakMusicActivity extends Activity {
	private List<DeviceItem> renderList = new ArrayList<DeviceItem>();
	/**
	 * Static, and assigned only on the non-first-launch path, so it can be null; onDestroy checks
	 * it for that reason.
	 */
	public static SearchDevieceItemHandler mSearchDevieceItemHandler;
	public SharedPreferences device_info;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		MyApplication.getInstance().addActivity(this);
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		if (GeakMusicService.mMusicService == null) {
			startService(new Intent(GeakMusicActivity.this, GeakMusicService.class));
		}

		// First launch shows the guide, later launches look for devices
		boolean isFirstIn = device_info.getBoolean("isFirstIn", true);
		if (isFirstIn) {
			handler.sendEmptyMessageDelayed(182, 2000);
		} else {
			mSearchDevieceItemHandler = new SearchDevieceItemHandler();
			// The renderer list is read only once, when this message fires; devices discovered
			// after that moment do not affect routing.
			mSearchDevieceItemHandler.sendEmptyMessageDelayed(59, 6000);
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 182:
				gotoBootPageActivity();
				break;

			default:
				break;
			}
		};
	};

	class SearchDevieceItemHandler extends Handler {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 59:
				// startService is asynchronous, so the instance is still null on the next check
				// and nothing navigates; no retry message is sent.
				if (GeakMusicService.mMusicService == null) {
					startService(new Intent(GeakMusicActivity.this, GeakMusicService.class));
				}
				if (GeakMusicService.mMusicService != null) {
					GeakMusicService.mMusicService.setAtMianActivity(false);
					gotoNextActivity();
				}
				break;

			default:
				break;
			}
		};
	}

	private void gotoBootPageActivity() {
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setAtMianActivity(false);
		}
		Intent intent = new Intent(this, BootPageActivity.class);
		intent.putExtra("isGuide", true);
		startActivity(intent);
		overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);
		// Finishing removes this screen from the back stack.
		this.finish();
	}

	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setAtMianActivity(true);
			GeakMusicService.mMusicService.setIsPlayingPage(11);
		}
	}

	protected void onStop() {
		super.onStop();
		MyApplication.getInstance().addFlag(1);
	}

	public void gotoNextActivity() {
		boolean activity_flag = false;
		Intent mainIntent = null;
		// Requires mMusicService to be non-null because it is dereferenced unchecked; the message
		// 59 handler only calls this after checking.
		renderList = GeakMusicService.mMusicService.getRendererList();
		if (renderList != null && renderList.size() > 0) {
			WifiManager mWifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = mWifi.getConnectionInfo();
			// The SSID is saved under "CurrentSSID" whether the AP or the Normal mode is chosen.
			String currentSSID = wifiInfo.getSSID();
			if (renderList != null && renderList.size() > 0) {
				int size = renderList.size();
				for (int i = 0; i < size; i++) {
					// A device matches only if the phone's own IP has the fixed prefix, the uuid
					// starts with "uuid:geakmusic-", and the device address equals the fixed one.
					// Each match overwrites the saved values, so the last match wins: with matches
					// at indexes 0 and 2, index 2 is stored.
					if (Util.getIPAddress(this).startsWith("192.168.8") && renderList.get(i).getUuid().startsWith("uuid:geakmusic-") && renderList.get(i).getIpaddr().equals("192.168.8.8")) {
						activity_flag = true;
						String uuid = renderList.get(i).getUuid();
						String IpAddress = renderList.get(i).getIpaddr();
						String friendName = renderList.get(i).getFriendName();
						device_info.edit().putString("uuid", uuid).putString("IpAddress", IpAddress).putString("friendName", friendName).commit();
					}
				}
				// Any match selects "APMode"; otherwise the mode is "Normal".
				if (activity_flag == true) {
					mainIntent = new Intent(GeakMusicActivity.this, APModeTitleActivity.class);
					mainIntent.putExtra("FragmentMode", "APMode");
				} else {
					mainIntent = new Intent(GeakMusicActivity.this, APModeTitleActivity.class);
					mainIntent.putExtra("FragmentMode", "Normal");
				}
			} else {
				mainIntent = new Intent(GeakMusicActivity.this, APModeTitleActivity.class);
				mainIntent.putExtra("FragmentMode", "Normal");
			}
			device_info.edit().putString("CurrentSSID", currentSSID).commit();
			startActivity(mainIntent);
			finish();
		} else {
			Intent intent = new Intent(GeakMusicActivity.this, SearchDeviceResultActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.down_to_up_in, R.anim.down_to_up_out);
			finish();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Removing pending messages keeps a delayed navigation from firing after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		if (mSearchDevieceItemHandler != null) {
			mSearchDevieceItemHandler.removeCallbacksAndMessages(null);
		}
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setAtMianActivity(false);
		}
	};

	public void onBackPressed() {
		super.onBackPressed();
		if (GeakMusicService.mMusicService != null) {
			// The default back handling finishes this activity before the service is told to quit
			// the app.
			GeakMusicService.mMusicService.quitApp();
		}
	};
}
