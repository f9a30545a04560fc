/*
 * Popup listing entries taken from the service's getItemList, or from the binding_btn_name string
 * array when that list is null or empty. Tapping an entry passes its stored index to the service's
 * Douban bind thread or its music bind thread. The Douban flag is then reset and the popup
 * dismisses. Volume and back keys behave as in the device popup. Dismissing sets the service's
 * show-pop flag under popFlagLock.
 */
package com.android.geakmusic.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.MoreActionAdapter;
import com.android.geakmusic.custom.PlayList;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.ArrayList;
import java.util.List;

public class MoreActionPopupWindow extends PopupWindow {

	private View mMoreActionView;
	private ListView mBindingBtn;
	private MoreActionAdapter adapter;
	/**
	 * listItem holds the fallback entries built from resources; showList is what the adapter
	 * displays and what clicks index into.
	 */
	private List<PlayList> listItem = new ArrayList<PlayList>();
	private List<PlayList> showList = new ArrayList<PlayList>();

	public MoreActionPopupWindow(final Activity context, boolean mShowSeekBar,
			boolean isPlayingPage) {
		super(context);
		// With no service the constructor returns before any view is inflated or listener set.
		if (GeakMusicService.mMusicService == null)
			return;
		String[] array = context.getResources().getStringArray(
				R.array.binding_btn_name);
		listItem.clear();
		// Entry i gets name array[i] and index i, so the third string carries index 2.
		for (int i = 0; i < array.length; i++) {
			PlayList playlist = new PlayList();
			playlist.setName(array[i]);
			playlist.setIndex(i);
			listItem.add(playlist);
		}
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMoreActionView = inflater.inflate(R.layout.more_actions_popupwindow,
				null);
		// 设置弹出窗体的View
		this.setContentView(mMoreActionView);
		// 设置弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		ColorDrawable dw = new ColorDrawable(0x80000000);
		this.setBackgroundDrawable(dw);
		mMoreActionView.setFocusableInTouchMode(true);
		mMoreActionView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// An ACTION_UP above the top of the list dismisses; all touches are consumed.
				int height = mMoreActionView.findViewById(R.id.binding_btn_list)
						.getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				return true;
			}
		});
		List<PlayList> tempItem = new ArrayList<PlayList>();
		tempItem = GeakMusicService.mMusicService.getItemList();
		// The service's list wins whenever it has at least one entry.
		if (tempItem == null || tempItem.size() == 0) {
			showList.clear();
			showList.addAll(listItem);
		} else {
			showList.clear();
			showList.addAll(tempItem);
		}

		adapter = new MoreActionAdapter(context, showList);
		mBindingBtn = (ListView) mMoreActionView
				.findViewById(R.id.binding_btn_list);
		mBindingBtn.setAdapter(adapter);
		mBindingBtn.setOnItemClickListener(listener);
		mMoreActionView.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (GeakMusicService.mMusicService == null) {
					return true;
				}
				// The saved device uuid is read on every key event. Keys are swallowed while it is
				// the default "GeakAudio".
				SharedPreferences device_info = context.getSharedPreferences(
						"last_select_device",
						Context.MODE_PRIVATE);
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
				// Only ACTION_DOWN changes the volume. For example, up from 95 sends 100, and down
				// from 5 sends 0. The message 88 repost delays it by 10 s on each press.
				int volume = GeakMusicService.mMusicService.getDeviceVolume();
				// Volume steps by 10 and is clamped to 0..100.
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
			// The entry's own index, not the row position, is sent, so service-supplied lists keep
			// their numbering.
			int pos = showList.get(position).getIndex();
			GeakMusicService.mMusicService.setNowPlayList(null);
			if (GeakMusicService.mMusicService.getIsDouban()) {
				GeakMusicService.mMusicService.bindDoubanThread(pos);
			} else {
				GeakMusicService.mMusicService.addBindMusicThread(pos);
			}
			// The Douban flag is cleared after either branch, so the next pick uses the music bind
			// unless the flag is set again.
			GeakMusicService.mMusicService.setIsDouban(false);
			dismiss();
		}
	};

	@Override
	public void dismiss() {
		super.dismiss();
		// The flag is set after the window closes and only while holding popFlagLock.
		if (GeakMusicService.mMusicService != null) {
			synchronized (GeakMusicService.popFlagLock) {
				GeakMusicService.mMusicService.setShowPopFlag(true);
			}
		}
	}
}
