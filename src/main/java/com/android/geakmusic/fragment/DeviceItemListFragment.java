/*
 * Lists the renderer devices found by the music service and moves to the title screen once one is
 * chosen. When the activity is created, the fragment flags the service, may show a wait dialog,
 * schedules timeout messages on a static handler and builds the list. A device whose uuid matches
 * the target uuid is picked at once instead of being listed. Later handler messages, some sent by
 * a background refresh thread, rebuild the list. The 1005 timeout falls back to picking a device
 * by itself. The listItems list is shared by the adapter and the click listener.
 */
package com.android.geakmusic.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.RendererListAdapter;
import com.android.geakmusic.ui.APModeTitleActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceItemListFragment extends Fragment {
	public ListView rendererListShow;
	/**
	 * The "last_select_device" preferences file. Its "uuid" key holds the device that was selected
	 * before.
	 */
	public SharedPreferences device_info;
	private ProgressDialog mProgressDialog;
	/**
	 * Target uuid for auto-selection. showAdapter, cancelProgressShowAdapter and getListItems all
	 * overwrite it.
	 */
	public String uuid;
	/**
	 * Used only to post the loading dialog. onDestroy clears it.
	 */
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(
				R.layout.device_item_list_fragment, container, false);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			device_info = getActivity().getSharedPreferences(
					"last_select_device", Context.MODE_PRIVATE);
			// When the service is null, no handler is created, no timeouts are scheduled and no
			// list is built.
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setIsDeviceFragment(1);
				// Stored in a static field so other code can post to this fragment. A newer
				// fragment replaces the stored handler.
				mReSearchDevieceItemHandler = new ReSearchDevieceItemHandler();
				if (GeakMusicService.mMusicService.getIsShowProgress()) {
					mProgressDialog = ProgressDialog.show(getActivity(), null,
							getString(R.string.search_device_wait), true, true);
					// After 30000 ms, message 67 rebuilds the list and dismisses the wait dialog,
					// unless a 22 or 175 message removed it first.
					mReSearchDevieceItemHandler.sendEmptyMessageDelayed(
							67, 30000L);
				}
				// after 30 s, fall back to picking a device automatically
				mReSearchDevieceItemHandler.sendEmptyMessageDelayed(
						1005, 30000L);
				init();
			}
		}
	}

	private void init() {
		// The lookup goes through the activity's views, so the fragment layout must already be
		// attached.
		rendererListShow = (ListView) getActivity().findViewById(
				R.id.renderer_list);
		showAdapter();
	}

	private void showAdapter() {
		List<DeviceItem> tempList = getDeviceItem();
		if (tempList != null && tempList.size() > 0) {
			// In simple-config mode the service supplies the target uuid. Otherwise the saved uuid
			// is used, with "GeakAudio" as the default.
			if (GeakMusicService.mMusicService.getIsSimleConfig()) {
				uuid = GeakMusicService.mMusicService.getSimpleUuid();
			} else {
				uuid = device_info.getString("uuid", "GeakAudio");
			}
			int size = tempList.size();
			for (int i = 0; i < size; i++) {
				// The first device whose uuid matches is used. gotoTitleMainActivity finishes the
				// activity, so no list is built.
				if (tempList.get(i).getUuid().equals(uuid)) {
					DeviceItem mDeviceItem = tempList.get(i);
					if (mDeviceItem == null) {
						break;
					}
					gotoTitleMainActivity(mDeviceItem);
					return;
				}
			}
		}
		if (tempList == null) {
			tempList = new ArrayList<DeviceItem>();
		}
		// The list is refilled in place because the adapter and the click listener hold this same
		// list object.
		listItems.clear();
		listItems.addAll(getListItems(tempList));
		if (listItems != null) {
			// The dialog is dismissed only when devices were found. With an empty result it stays
			// up until a timeout or a later message.
			if (listItems.size() > 0 ) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
			// The first call creates the adapter and attaches the click listener. Later calls hand
			// the refilled list to the existing adapter.
			if (mRendererListAdapter == null) {
				if (getActivity() != null) {
					mRendererListAdapter = new RendererListAdapter(getActivity(),
							listItems);
					rendererListShow.setAdapter(mRendererListAdapter);
					rendererListShow.setOnItemClickListener(listener);
				}
			} else {
				mRendererListAdapter.setItems(listItems);
				mRendererListAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (APModeTitleActivity.mUpdateApModeTitleHandle != null) {
			APModeTitleActivity.mUpdateApModeTitleHandle
					.sendEmptyMessage(72);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the pending timeouts so they can't reach a destroyed fragment. Messages 22, 172,
		// 175 and 176 are not removed here.
		mHandler.removeCallbacksAndMessages(null);
		if (mReSearchDevieceItemHandler != null) {
			mReSearchDevieceItemHandler.removeMessages(67);
			mReSearchDevieceItemHandler.removeMessages(1005);
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		listItems.clear();
		if (GeakMusicService.mMusicService != null) {
			// Resets the flag that onActivityCreated set to 1.
			GeakMusicService.mMusicService.setIsDeviceFragment(0);
		}
	};

	/**
	 * Does nothing when the fragment is detached. Clearing the simple-config state means the next
	 * search matches against the saved preference uuid. The host activity is then finished.
	 */
	private void gotoTitleMainActivity(DeviceItem mDeviceItem) {
		if (getActivity() != null) {
			GeakMusicService.mMusicService.selectDevice(mDeviceItem);
			GeakMusicService.mMusicService.initCurrentDouban();
			GeakMusicService.mMusicService.setAlbumUrl("");
			GeakMusicService.mMusicService.setSimpleUuid("");
			GeakMusicService.mMusicService.setIsSimleConfig(false );
			Intent intent = new Intent(getActivity(), TitleMainActivity.class);
			startActivity(intent);
			// The dialog is posted through mHandler, so it is created after this method returns.
			// The posted task checks the activity again.
			showProgressDialog();
			getActivity().finish();
		}
	}

	private List<DeviceItem> getDeviceItem() {
		List<DeviceItem> tempList = new ArrayList<DeviceItem>();
		// Type 2 is the same code that message 172 passes to the refresh. Devices with a null or
		// empty friendly name are dropped. The method returns an empty list, not null, when
		// nothing is found.
		DeviceItem[] searchrenderlist = GeakMusicService.mMusicService.searchMediaServer(2);
		if (searchrenderlist != null && searchrenderlist.length > 0) {
			int length = searchrenderlist.length;
			for (int m = 0; m < length; m++) {
				if (searchrenderlist[m].getFriendName() != null && !searchrenderlist[m].getFriendName().equals("")) {
					tempList.add(searchrenderlist[m]);
				}
			}
		}
		return tempList;
	}

	/**
	 * Fallback run by the 1005 timeout. It picks in this order: the target uuid, then the first
	 * uuid starting with "uuid:geakmusic-", then the first non-empty uuid. For example, with
	 * devices "uuid:other" and "uuid:geakmusic-1" and no match, the second is chosen. Dismissing
	 * the dialog is left to the caller.
	 */
	private void cancelProgressShowAdapter() {

		List<DeviceItem> tempList = getDeviceItem();
		if (tempList != null && tempList.size() > 0) {
			if (GeakMusicService.mMusicService.getIsSimleConfig()) {
				uuid = GeakMusicService.mMusicService.getSimpleUuid();
			} else {
				uuid = device_info.getString("uuid", "GeakAudio");
			}
			int size = tempList.size();
			for (int i = 0; i < size; i++) {
				if (tempList.get(i).getUuid().equals(uuid)) {
					DeviceItem mDeviceItem = tempList.get(i);
					if (mDeviceItem == null) {
						break;
					}
					gotoTitleMainActivity(mDeviceItem);
					return;
				}
			}
		}
		if (tempList != null && tempList.size() > 0) {
			for (int i = 0; i < tempList.size(); i++) {
				if (tempList.get(i) == null) {
					continue;
				}
				if (tempList.get(i).getUuid().startsWith("uuid:geakmusic-")) {
					DeviceItem mDeviceItem = tempList.get(i);
					if (mDeviceItem == null) {
						break;
					}
					gotoTitleMainActivity(mDeviceItem);
					return;
				}
			}
			for (int i = 0; i < tempList.size(); i++) {
				// Any device with a non-empty uuid qualifies, so the list is shown only when every
				// uuid is empty.
				if (tempList.get(i) == null || tempList.get(i).getUuid().equals("")) {
					continue;
				}
				DeviceItem mDeviceItem = tempList.get(i);
				if (mDeviceItem == null) {
					break;
				}
				gotoTitleMainActivity(mDeviceItem);
				return;
			}
		}
		if (tempList == null) {
			tempList = new ArrayList<DeviceItem>();
		}

		listItems.clear();
		listItems.addAll(getListItems(tempList));
		if (listItems != null) {
			if (mRendererListAdapter == null) {
				if (getActivity() != null) {
					mRendererListAdapter = new RendererListAdapter(getActivity(),
							listItems);
					rendererListShow.setAdapter(mRendererListAdapter);
					rendererListShow.setOnItemClickListener(listener);
				}
			} else {
				mRendererListAdapter.setItems(listItems);
				mRendererListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each map holds the DeviceItem under "uuid_item" and a "checked" flag. The flag is true when
	 * the item's uuid equals the saved preference uuid. The simple-config uuid is never used here.
	 */
	private List<Map<String, Object>> getListItems(List<DeviceItem> renderList) {
		List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
		if (renderList == null) {
			renderList = new ArrayList<DeviceItem>();
		}
		uuid = device_info.getString("uuid", "GeakAudio");
		int size = renderList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (renderList.get(i) == null) {
				continue;
			}
			map.put("uuid_item", renderList.get(i));
			if (renderList.get(i).getUuid().equals(uuid)) {
				map.put("checked", true);
			} else {
				map.put("checked", false);
			}
			getListItems.add(map);
		}
		return getListItems;
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The bounds check covers clicks that arrive after the list was rebuilt with fewer
			// items.
			if (GeakMusicService.mMusicService == null || listItems == null
					|| listItems.size() <= position) {
				return;
			}
			DeviceItem mDeviceItem = (DeviceItem) listItems.get(position).get(
					"uuid_item");

			gotoTitleMainActivity(mDeviceItem);
		}
	};
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	private RendererListAdapter mRendererListAdapter;

	/**
	 * Runs the blocking refresh off the main thread. It then sends 22 so the list is rebuilt on
	 * the handler's thread.
	 */
	private class RefreshRenderThread implements Runnable {

		private int deviceType;

		public RefreshRenderThread(int deviceType) {
			this.deviceType = deviceType;
		}

		@Override
		public void run() {
			GeakMusicService.mMusicService.ctrlPointRefresh(deviceType);
			mReSearchDevieceItemHandler
					.sendEmptyMessage(22);
		}
	}

	public static ReSearchDevieceItemHandler mReSearchDevieceItemHandler;

	/**
	 * Created in onActivityCreated on the main thread, so messages run on the main looper.
	 */
	public class ReSearchDevieceItemHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Messages 22 and 67 both clear the show-progress flag, rebuild the list, dismiss the
			// dialog and cancel any pending 67.
			case 22:
				GeakMusicService.mMusicService.setIsShowProgress(false);
				showAdapter();
				if (getActivity() != null) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mReSearchDevieceItemHandler.removeMessages(67);
				}
				break;
			case 67:
				GeakMusicService.mMusicService.setIsShowProgress(false);
				showAdapter();
				if (getActivity() != null) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					mReSearchDevieceItemHandler.removeMessages(67);
				}
				break;
			case 172:
				new Thread(new RefreshRenderThread(2))
						.start();
				break;
			// Same as 22, except the dialog stays up.
			case 175:
				GeakMusicService.mMusicService.setIsShowProgress(false);
				showAdapter();
				if (getActivity() != null) {
					mReSearchDevieceItemHandler.removeMessages(67);
				}
				break;
			// Only dismisses the dialog.
			case 176:
				if (getActivity() != null) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				break;
			case 1005:
				cancelProgressShowAdapter();
				if (getActivity() != null) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				break;
			default:
				break;
			}

		}
	}

	/**
	 * This loading dialog is created without the cancelable flag, unlike the search dialog.
	 */
	protected void showProgressDialog() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null) {
					return;
				}
				mProgressDialog = ProgressDialog.show(getActivity(), null, getResources()
						.getString(R.string.loading), true);
			}
		});
	}

}
