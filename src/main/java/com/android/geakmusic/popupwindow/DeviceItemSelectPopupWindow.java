/*
 * Popup that lists the devices found by the music service's search, checks the one whose uuid
 * matches the saved "last_select_device" preference, and switches the service to the tapped
 * device. A GetListThread builds getListItems under the window's monitor, then posts message 1000
 * to the static handler. The handler copies those entries into listItems and refreshes the
 * adapter. Messages 167 and 168 clear the list or start a search without a refresh. While the
 * popup is open, the volume keys change the volume of the saved device and back dismisses it.
 */
package com.android.geakmusic.popupwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.RendererListAdapter;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.MusicPlayingActivity;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceItemSelectPopupWindow extends PopupWindow {

	/**
	 * listItems backs the adapter and is changed by the handler and read by the click listener;
	 * getListItems is filled by the search thread and only copied across while holding the
	 * window's monitor.
	 */
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
	private ListView mDeviceItemsList;
	private RendererListAdapter adapter;
	/**
	 * Static so code outside this window can post to the open popup. The instance created here is
	 * also kept in mOwnHandler, so dismiss clears the static only if it still points to this
	 * window's handler.
	 */
	public static UpdateDevieceItemHandler mUpdateDevieceItemHandler;
	private UpdateDevieceItemHandler mOwnHandler;
	private SharedPreferences device_info;
	private String uuid = "";

	/**
	 * Runs one device search on its own thread and hands the result to the handler as message
	 * 1000.
	 */
	private class GetListThread implements Runnable {
		/**
		 * True only for the constructor's first search; it also restarts the service's refresh
		 * thread with the current renderer list.
		 */
		private boolean refresh = false;

		public GetListThread(boolean refresh) {
			this.refresh = refresh;
		}

		public void run() {
				List<DeviceItem> renderList = new ArrayList<DeviceItem>();
				// A null or empty search result leaves renderList empty, which ends in an empty
				// list on screen.
				DeviceItem[] searchrenderlist = GeakMusicService.mMusicService
						.searchMediaServer(2);
				if (searchrenderlist != null && searchrenderlist.length > 0) {
					for (DeviceItem renderItem : searchrenderlist) {
						renderList.add(renderItem);
					}
				}
			// Guards getListItems against the copy done under message 1000, so the handler never
			// reads a half-built list.
			synchronized (DeviceItemSelectPopupWindow.this) {
				uuid = device_info.getString("uuid", "GeakAudio");
				if (getListItems == null)
					getListItems = new ArrayList<Map<String, Object>>();
				getListItems.clear();
				int size = renderList.size();
				for (int i = 0; i < size; i++) {
					Map<String, Object> map = new HashMap<String, Object>();
					// 跳过名称或uuid为空的设备
					if (renderList.get(i) == null
							|| renderList.get(i).getFriendName().equals("")
							|| renderList.get(i).getUuid().equals("")) {
						continue;
					}
					// The saved uuid is read again on every search, falling back to "GeakAudio".
					// For example, saved "abc" and devices "abc" and "def" give checked true and
					// false.
					if (renderList.get(i).getUuid().equals(uuid)) {
						map.put("checked", true);
						map.put("uuid_item", renderList.get(i));
					} else {
						map.put("checked", false);
						map.put("uuid_item", renderList.get(i));
					}
					getListItems.add(map);
				}
				// The handler's copy for this message waits on the same monitor, so it sees the
				// finished list.
				if (mUpdateDevieceItemHandler != null)
					mUpdateDevieceItemHandler.sendEmptyMessage(1000);
				if (refresh) {
					GeakMusicService.mMusicService.startRefreshThread(
							2, GeakMusicService.mMusicService
									.getRendererList());
				}
			}
		}
	}

	private View mMenuView;

	public DeviceItemSelectPopupWindow(Activity context) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.device_item_check_popupwindow,
				null);
		mDeviceItemsList = (ListView) mMenuView
				.findViewById(R.id.device_items_list);
		// Each new window takes over the static handler; the previous window's handler is no
		// longer reachable through it.
		mUpdateDevieceItemHandler = new UpdateDevieceItemHandler();
		mOwnHandler = mUpdateDevieceItemHandler;
		device_info = context.getSharedPreferences(
				"last_select_device",
				Context.MODE_PRIVATE);
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// Black at about half alpha, which dims what lies behind the popup.
		ColorDrawable dw = new ColorDrawable(0x80000000);
		this.setBackgroundDrawable(dw);

		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// An ACTION_UP above the top of pop_layout, in the dimmed area, dismisses the
				// popup. Every touch is consumed.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP && y < height) {
					dismiss();
				}
				return true;
			}
		});
		if (listItems == null)
			listItems = new ArrayList<Map<String, Object>>();
		listItems.clear();
		adapter = new RendererListAdapter(context, listItems);
		mDeviceItemsList.setAdapter(adapter);
		mDeviceItemsList.setOnItemClickListener(listener);
		// The first search also starts the refresh thread.
		new Thread(new GetListThread(true)).start();
		mMenuView.setFocusableInTouchMode(true);
		mMenuView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (GeakMusicService.mMusicService == null) {
					return true;
				}

				// Volume keys act only when a device uuid other than the default "GeakAudio" is
				// saved; otherwise they are swallowed.
				String EXTERNEL_UUID = device_info.getString(
						"uuid",
						"GeakAudio");
				if (EXTERNEL_UUID == null
						|| EXTERNEL_UUID
								.equals("GeakAudio")) {
					return true;
				}
				GeakMusicService.mMusicService.setSeekBarChange(true);
				if (GeakMusicService.mMusicService.mOtherOperations != null) {
					// Any pending message 88 is removed and posted again 10 s later, so repeated
					// presses keep pushing it back.
					GeakMusicService.mMusicService.mOtherOperations
							.removeMessages(88);
					GeakMusicService.mMusicService.mOtherOperations
							.sendEmptyMessageDelayed(
									88,
									10000L);
				}
				if (GeakMusicService.mMusicService.getVolumeFlag()) {
					GeakMusicService.mMusicService.startTask();
					GeakMusicService.mMusicService.getRemoteVolume();
				}

				// Only ACTION_DOWN changes the volume, in steps of 10 clamped to 0..100. For
				// example, 95 plus a press of up gives 100, and further presses return without
				// sending. A press of down at 5 gives 0.
				int volume = GeakMusicService.mMusicService.getDeviceVolume();
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					if (volume <= 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					} else {
						volume -= 10;
						if (volume < 0) {
							volume = 0;
						}
						GeakMusicService.mMusicService.setDeviceVolume(volume);
						GeakMusicService.mMusicService.ctrlPointSendAction(
								EXTERNEL_UUID, 5,
								String.valueOf(volume), 0, false);
						GeakMusicService.mMusicService.showVolume(volume);
						return true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					if (volume >= 100 || event.getAction() != KeyEvent.ACTION_DOWN) {
						return true;
					} else {
						volume += 10;
						if (volume > 100) {
							volume = 100;
						}
						GeakMusicService.mMusicService.setDeviceVolume(volume);
						GeakMusicService.mMusicService.ctrlPointSendAction(
								EXTERNEL_UUID, 5,
								String.valueOf(volume), 0, false);
						GeakMusicService.mMusicService.showVolume(volume);
						return true;
					}
				} else if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				}
				// Other keys are not consumed and pass on.
				return false;
			}
		});
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (GeakMusicService.mMusicService == null) {
				dismiss();
				return;
			}
			// A position beyond listItems, or a missing service, only dismisses.
			if (listItems != null && listItems.size() > position) {
				Map<String, Object> mapitem;
				DeviceItem mDeviceItem;
				mapitem = listItems.get(position);
				mDeviceItem = (DeviceItem) mapitem
						.get("uuid_item");

				GeakMusicService.mMusicService.selectDevice(mDeviceItem);
				GeakMusicService.mMusicService.initCurrentDouban();
				// Message 161 goes to the playing page if getIsPlayingPage is 2, or to the title
				// page if it is 1, provided that page's handler is set.
				if (GeakMusicService.mMusicService.getIsPlayingPage() == 2
						&& MusicPlayingActivity.mUpdateMusicPlayingHandle != null) {
					MusicPlayingActivity.mUpdateMusicPlayingHandle
							.sendEmptyMessage(161);
				} else if (GeakMusicService.mMusicService.getIsPlayingPage() == 1
						&& TitleMainActivity.mUpdateTitleHandle != null) {
					TitleMainActivity.mUpdateTitleHandle
							.sendEmptyMessage(161);
				}
				GeakMusicService.mMusicService.setAlbumUrl("");
				dismiss();
			} else {
				dismiss();
			}
		}
	};

	@SuppressLint("HandlerLeak")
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
				new Thread(new GetListThread(false)).start();
				break;
			case 1000:
				// 用搜索得到的设备列表刷新界面
				listItems.clear();
				if (listItems == null) {
					listItems = new ArrayList<Map<String, Object>>();
				}
				synchronized (DeviceItemSelectPopupWindow.this) {
				if (getListItems == null) {
					getListItems = new ArrayList<Map<String, Object>>();
				}
				listItems.addAll(getListItems);
				}
				if (adapter != null) {
					adapter.setItems(listItems);
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	}

	@Override
	public void dismiss() {
		if(GeakMusicService.mMusicService!=null){
			GeakMusicService.mMusicService.startRefreshThread(2,
				GeakMusicService.mMusicService.getRendererList());
			GeakMusicService.mMusicService.setIsDeviceFragment(0);
		}
		// Clearing only this window's own handler keeps a newer popup's handler registered.
		if (mUpdateDevieceItemHandler == mOwnHandler) {
			mUpdateDevieceItemHandler = null;
		}
		super.dismiss();
	}
}
