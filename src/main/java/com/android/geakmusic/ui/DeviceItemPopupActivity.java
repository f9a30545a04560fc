/*
 * Shows a popup list of renderer devices found by the music service, marks the one saved in the
 * last_select_device preferences, and switches to a device when a row is tapped. A background
 * GetListThread searches for devices, saves a fallback when the saved device is not found, builds
 * row maps into getListItems, then posts message 1000. The handler then copies those rows into the
 * adapter's listItems on the main thread. Through the static mUpdateDevieceItemHandler, messages
 * 167 clear the list and 168 rebuild it. Touches above the popup layout close it, and the volume
 * keys step the saved renderer's volume by 10.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.RendererListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceItemPopupActivity extends Activity {

	private LinearLayout layout;
	private ListView mDeviceItemsList;
	/**
	 * listItems is the list bound to the adapter and changes only in the handler; getListItems is
	 * the worker thread's result, replaced as a whole on each run.
	 */
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
	private RendererListAdapter adapter;
	private String uuid = "";
	private SharedPreferences device_info;

	/**
	 * Static so other code can post 167 or 168; the most recently created popup's handler is the
	 * one reached.
	 */
	public static UpdateDevieceItemHandler mUpdateDevieceItemHandler;
	private UpdateDevieceItemHandler mOwnHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_item_check_popupwindow);
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		mOwnHandler = new UpdateDevieceItemHandler();
		mUpdateDevieceItemHandler = mOwnHandler;
		layout = (LinearLayout) findViewById(R.id.pop_layout);
		mDeviceItemsList = (ListView) findViewById(R.id.device_items_list);
		if (listItems == null) {
			listItems = new ArrayList<Map<String, Object>>();
		}
		listItems.clear();
		adapter = new RendererListAdapter(DeviceItemPopupActivity.this, listItems);
		mDeviceItemsList.setAdapter(adapter);
		mDeviceItemsList.setOnItemClickListener(listener);
		
		// The first load passes refresh true, so the service's refresh thread starts after the
		// list is built.
		new Thread(new GetListThread(true)).start();
	}

	private class GetListThread implements Runnable {
		private boolean refresh = false;

		public GetListThread(boolean refresh) {
			this.refresh = refresh;
		}

		@Override
		public void run() {
			if (GeakMusicService.mMusicService == null) {
				return;
			}
			// Locking on the activity makes a reload triggered by 168 wait for a running load
			// instead of building both lists at once.
			synchronized (DeviceItemPopupActivity.this) {
				List<DeviceItem> renderList = new ArrayList<DeviceItem>();
				// A null or empty search result leaves renderList empty, so no fallback is saved
				// and the shown list is empty.
				DeviceItem[] searchrenderlist = GeakMusicService.mMusicService.searchMediaServer(2);
				if (searchrenderlist != null && searchrenderlist.length > 0) {
					for (DeviceItem deviceItem : searchrenderlist) {
						renderList.add(deviceItem);
					}
				}
				Log.e("mp", "renderList.size()===" + renderList.size());
				String udn = device_info.getString("uuid",
						"GeakAudio");
				if (renderList != null) {
					boolean flag = false;
					int size = renderList.size();
					for (int i = 0; i < size; i++) {
						if (renderList.get(i) != null && renderList.get(i).getUuid().equals(udn)) {
							flag = true;
							break;
						}
					}
					// The saved device is gone: prefer a Geak device, else the first one found
					if (flag == false) {
						DeviceItem device = null;
						List<DeviceItem> tempGeakList = new ArrayList<DeviceItem>();
						int count = renderList.size();
						for (int i = 0; i < count; i++) {
							if (renderList.get(i) != null
									&& renderList.get(i).getUuid().startsWith("uuid:geakmusic-")) {
								DeviceItem mDeviceItem = renderList.get(i);
								tempGeakList.add(mDeviceItem);
							}
						}
						// A device whose uuid has the prefix wins even if found after others: with
						// an unprefixed A first and a prefixed B second, B is chosen.
						if (tempGeakList != null && tempGeakList.size() > 0) {
							device = tempGeakList.get(0);
						} else if (renderList != null && renderList.size() > 0) {
							device = renderList.get(0);
						}
						if (device != null) {
							String uuid = device.getUuid();
							String ipAddress = device.getIpaddr();
							String friendName = device.getFriendName();
							// commit writes before cliclListView runs, so the uuid re-read below
							// already names the fallback device and that row shows checked.
							device_info.edit().putString("uuid", uuid)
										.putString("IpAddress", ipAddress)
										.putString("friendName", friendName)
										.commit();
							cliclListView(device);
						}
					}
				}
				uuid = device_info.getString("uuid", "GeakAudio");
				if (getListItems == null) {
					getListItems = new ArrayList<Map<String, Object>>();
				}
				List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
				int size = renderList.size();
				for (int i = 0; i < size; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					// Rows with a null device, an empty friend name or an empty uuid are skipped.
					if (renderList.get(i) == null
							|| renderList.get(i).getFriendName().equals("")
							|| renderList.get(i).getUuid().equals("")) {
						continue;
					}
					// Each row keeps its DeviceItem under "uuid_item", which the click listener
					// reads back; "checked" marks the saved device.
					if (renderList.get(i).getUuid().equals(uuid)) {
						map.put("checked", true);
						map.put("uuid_item", renderList.get(i));

					} else {
						map.put("checked", false);
						map.put("uuid_item", renderList.get(i));
					}
					items.add(map);
				}

				// Published by swapping the reference; the handler copies it later on the main
				// thread.
				getListItems = items;
				// Reading the static into a local means a concurrent onDestroy nulling it cannot
				// break the send after the null check.
				UpdateDevieceItemHandler handler = mUpdateDevieceItemHandler;
				if (handler != null) {
					handler.sendEmptyMessage(1000);
				}
				// Only the first load starts the service's refresh thread; reloads from 168 pass
				// false.
				if (refresh) {
					GeakMusicService.mMusicService.startRefreshThread(2,
							GeakMusicService.mMusicService.getRendererList());
				}
			}
		}
	}

	public class UpdateDevieceItemHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 167:
				listItems.clear();
				if (adapter != null) {
					adapter.setItems(listItems);
					adapter.notifyDataSetChanged();
				}
				break;

			case 168:
				// Rebuilds on a worker thread without starting another refresh thread.
				new Thread(new GetListThread(false)).start();
				break;

			case 1000:
				listItems.clear();
				if (listItems == null) {
					listItems = new ArrayList<Map<String, Object>>();
				}
				if (getListItems == null) {
					getListItems = new ArrayList<Map<String, Object>>();
				}
				// Copies the rows, not the reference, so a later worker run replacing getListItems
				// cannot change the adapter's data off the main thread.
				listItems.addAll(getListItems);
				if (adapter != null) {
					adapter.setItems(listItems);
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Selects the device on the service, calls initCurrentDouban and clears the album URL, then
	 * sends 161 to MusicPlayingActivity when the page value is 2 or to TitleMainActivity when it
	 * is 1; other values notify neither.
	 */
	private void cliclListView(DeviceItem mDeviceItem){
		GeakMusicService.mMusicService.selectDevice(mDeviceItem);
		GeakMusicService.mMusicService.initCurrentDouban();
		GeakMusicService.mMusicService.setAlbumUrl("");

		if (GeakMusicService.mMusicService.getIsPlayingPage() == 2) {
			if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
				MusicPlayingActivity.mUpdateMusicPlayingHandle
						.sendEmptyMessage(161);
			}
		} else if (GeakMusicService.mMusicService.getIsPlayingPage() == 1) {
			if (TitleMainActivity.mUpdateTitleHandle != null) {
				TitleMainActivity.mUpdateTitleHandle
						.sendEmptyMessage(161);
			}
		}
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (GeakMusicService.mMusicService == null) {
				finish();
				return;
			}
			// A tap on a row index the list no longer holds, such as after a 167 clear, just
			// closes the popup.
			if (listItems == null || listItems.size() <= position) {
				finish();
				return;
			}
			Map<String, Object> map = listItems.get(position);
			DeviceItem mDeviceItem = (DeviceItem) map.get("uuid_item");
			if (mDeviceItem != null) {
				String selectDeviceUUID = device_info.getString("uuid",
						"GeakAudio");
				String newSelectDeviceUUID = mDeviceItem.getUuid();
				// Only a change of device sends 174 or 173, and it goes out before the 161 from
				// cliclListView.
				if (!newSelectDeviceUUID.equals(selectDeviceUUID)) {
					if (GeakMusicService.mMusicService.getIsPlayingPage() == 2) {
						if (MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
							MusicPlayingActivity.mUpdateMusicPlayingHandle
									.sendEmptyMessage(174);
						}
					} else if (GeakMusicService.mMusicService.getIsPlayingPage() == 1) {
						if (TitleMainActivity.mUpdateTitleHandle != null) {
							TitleMainActivity.mUpdateTitleHandle
									.sendEmptyMessage(173);
						}
					}
				}
				cliclListView(mDeviceItem);
				finish();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// An ACTION_UP above pop_layout's top closes the popup: with the top at 400, a release at
		// y 250 finishes; every touch is consumed.
		int height = layout.getTop();
		int y = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (y < height) {
				finish();
			}
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (GeakMusicService.mMusicService == null) {
			return super.onKeyDown(keyCode, event);
		}
		String uuid = device_info.getString("uuid", "GeakAudio");
		if (uuid == null || uuid.equals("GeakAudio")) {
			return super.onKeyDown(keyCode, event);
		}

		if (GeakMusicService.mMusicService.mOtherOperations == null) {
			return super.onKeyDown(keyCode, event);
		}

		GeakMusicService.mMusicService.setSeekBarChange(true);
		GeakMusicService.mMusicService.mOtherOperations
				.removeMessages(88);
		GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessageDelayed(
				88, 10000);

		if (GeakMusicService.mMusicService.getVolumeFlag()) {
			GeakMusicService.mMusicService.startTask();
			GeakMusicService.mMusicService.getRemoteVolume();
		}

		int volume = GeakMusicService.mMusicService.getDeviceVolume();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (volume >= 100)
				return true;
			volume += 10;
			if (volume > 100)
				volume = 100;
			GeakMusicService.mMusicService.setDeviceVolume(volume);
			// Unlike the other screen, the send goes through sendRequestUpnpHandle, which repeats
			// the uuid and service checks.
			sendRequestUpnpHandle(uuid, 5, "" + volume, 0);
			GeakMusicService.mMusicService.showVolume(volume);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (volume <= 0)
				return true;
			volume -= 10;
			if (volume < 0)
				volume = 0;
			GeakMusicService.mMusicService.setDeviceVolume(volume);
			sendRequestUpnpHandle(uuid, 5, "" + volume, 0);
			GeakMusicService.mMusicService.showVolume(volume);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void sendRequestUpnpHandle(String uuid, int action, String value,
			int isMute) {
		if (uuid == null || uuid.equals("GeakAudio")
				|| GeakMusicService.mMusicService == null) {
			return;
		}
		GeakMusicService.mMusicService.ctrlPointSendAction(uuid, action, value,
				isMute, false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (GeakMusicService.mMusicService != null) {
			// Tells the service this popup is showing by passing 2 to setIsDeviceFragment.
			GeakMusicService.mMusicService.setIsDeviceFragment(2);
		}
	}

	@Override
	protected void onDestroy() {
		// Dropping pending messages stops a late 1000 from touching this adapter; the static is
		// cleared only if a newer popup has not replaced it.
		if (mOwnHandler != null) {
			mOwnHandler.removeCallbacksAndMessages(null);
			if (mUpdateDevieceItemHandler == mOwnHandler) {
				mUpdateDevieceItemHandler = null;
			}
		}
		super.onDestroy();
	}

}
