/*
 * Browses the folder tree of the media server chosen in the music service, one folder at a time,
 * and hands tapped tracks or whole folders to that service for playback. A background
 * GetGeakInfoThread pages through a folder with searchItems, fills tempList and the track lists,
 * and posts message 1001 to UpdateDataHandle. That handler shows the rows on the main thread and
 * caches them by folder object ID. Tapping a folder goes through DownDataThread, which waits for
 * any running fetch to end before message 1003 starts the next one, and message 1002 returns to
 * the parent folder from the caches. objectIDList records every shown folder, root included, and
 * posList the row tapped to enter each subfolder; 1002 pops one entry from each.
 */
package com.android.geakmusic.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dream.DeviceItem;
import com.android.dream.resItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.SharedFolderAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareFolderFragment extends Fragment {

	/**
	 * Shared preferences file "last_select_device": the item click reads "uuid" from it and the
	 * play-all button writes "MediaServerUuid" into it.
	 */
	public SharedPreferences device_info;
	private DeviceItem currentDevice;

	private ListView sharedListView;
	private TextView playAllMusic;
	private RelativeLayout playAllLayout;
	private ImageView moreAction;
	private SharedFolderAdapter mSharedFolderAdapter;
	private ProgressDialog mProgressDialog;
	/**
	 * Static so worker threads can reach the live fragment's handler; a newer instance overwrites
	 * it, and onDestroy clears it only while it still belongs to this instance.
	 */
	public static UpdateDataHandle mUpdateDataHandle;
	/**
	 * Page size for searchItems: page n asks for SEARCH_NUM items starting at offset n *
	 * SEARCH_NUM.
	 */
	private static final int SEARCH_NUM = 30;
	/**
	 * Index of the next page to fetch; reset to 0 before each folder load.
	 */
	private int count;
	private String objectID;
	private String title;
	/**
	 * Cleared by message 1002 to stop a running fetch from adding more rows or posting 1001, and
	 * set again before the next load; the clear and the add in the fetch loop both lock tempList.
	 */
	private boolean flag = true;
	/**
	 * Filled by the worker thread with the current folder's rows, then copied into sharedList on
	 * the main thread.
	 */
	private List<resItem> tempList = new ArrayList<resItem>();
	/**
	 * Rows currently bound to the adapter; item clicks index into this list.
	 */
	private List<resItem> sharedList = new ArrayList<resItem>();
	/**
	 * musicList holds only the playable non-folder rows of the current folder, and musicPosList
	 * gives each one's row index in sharedList.
	 */
	private List<Music> musicList = new ArrayList<Music>();
	private List<Integer> musicPosList = new ArrayList<Integer>();
	/**
	 * Stack of object IDs of the folders shown so far, root first; its size is reported to the
	 * service.
	 */
	private List<String> objectIDList = new ArrayList<String>();
	/**
	 * Caches keyed by object ID hold copies of each visited folder's rows, tracks and track
	 * positions, so revisits and returns skip the server.
	 */
	private Map<String, List<resItem>> resMap = new HashMap<String, List<resItem>>();
	private Map<String, List<Music>> musicMap = new HashMap<String, List<Music>>();
	private Map<String, List<Integer>> musicPosMap = new HashMap<String, List<Integer>>();
	/**
	 * Stack of the row positions tapped to enter each subfolder, used to restore the scroll
	 * position on return.
	 */
	private List<Integer> posList = new ArrayList<Integer>();

	/**
	 * True while GetGeakInfoThread is working; DownDataThread waits until it is false before
	 * asking for the next fetch.
	 */
	private boolean isDownloading = false;
	/**
	 * Row to scroll to after a return; kept as a field so the posted Runnable can read it.
	 */
	private int pos = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shared_folder_fragment, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Setup happens only when both the activity and the music service exist; otherwise the
		// list stays empty and the handler is not replaced.
		if (getActivity() != null) {
			this.device_info = getActivity().getSharedPreferences("last_select_device",
					Context.MODE_PRIVATE);
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
				currentDevice = GeakMusicService.mMusicService
						.getCurrentDevice();
				mUpdateDataHandle = new UpdateDataHandle();
				init();
			}
		}
	}

	private void init() {
		sharedListView = (ListView) getActivity().findViewById(R.id.shared_list);
		playAllLayout = (RelativeLayout) getActivity().findViewById(R.id.play_all_layout);

		playAllMusic = (TextView) getActivity().findViewById(R.id.play_all_music);
		playAllMusic.setOnClickListener(click);

		moreAction = (ImageView) getActivity().findViewById(R.id.add_all_menu);
		moreAction.setVisibility(View.GONE);

		posList.clear();
		objectIDList.clear();
		resMap.clear();
		// Object ID "0" is the UPnP root container, so browsing starts at the top, with the
		// server's friendly name as title.
		objectID = "0";
		if (currentDevice!=null && currentDevice.getFriendName() != null) {
			title = currentDevice.getFriendName();
			// count = 0 and flag = true prepare a fresh paged fetch; the cancelable dialog is
			// dismissed by message 1001.
			count = 0;
			flag = true;
			if (getActivity()!=null) {
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),
						true, true);
			}
			new Thread(new GetGeakInfoThread(objectID, title, count)).start();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(121);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only the handler created by this instance is dropped, so a newer ShareFolderFragment
		// that already replaced the static field keeps its handler.
		if (mUpdateDataHandle != null && mUpdateDataHandle.belongsTo(this)) {
			mUpdateDataHandle.removeCallbacksAndMessages(null);
			mUpdateDataHandle = null;
		}
	}

	/**
	 * Called from worker threads; the static field is read once into a local so an onDestroy
	 * setting it to null cannot cause a NullPointerException between the check and the send.
	 */
	private static void sendToHandle(int what) {
		UpdateDataHandle handle = mUpdateDataHandle;
		if (handle != null) {
			handle.sendEmptyMessage(what);
		}
	}

	/**
	 * Runs on the main thread for message 1001: publishes tempList, pushes objectID onto the
	 * folder stack and caches copies of the rows and track lists under that ID. objectID is the
	 * field, which the item click set before the fetch started.
	 */
	private void showAdapter() {
		if (tempList != null) {
			sharedList.clear();
			sharedList.addAll(tempList);
			if (sharedList != null) {
				if (mSharedFolderAdapter == null) {
					 // Without an activity the adapter cannot be built, so the folder is neither
					 // pushed nor cached.
					 if(getActivity() == null){
						 return;
					 }
					mSharedFolderAdapter = new SharedFolderAdapter(getActivity(),
							sharedList);
					sharedListView.setAdapter(mSharedFolderAdapter);
					sharedListView.setOnItemClickListener(listener);
				} else {
					mSharedFolderAdapter.setListItem(sharedList);
					mSharedFolderAdapter.notifyDataSetChanged();
				}
				objectIDList.add(objectID);
				if (GeakMusicService.mMusicService != null) {
					GeakMusicService.mMusicService.setObjectIDSize(objectIDList
							.size());
				}
				// Copies are stored because sharedList, musicList and musicPosList are cleared and
				// refilled by the next load.
				List<resItem> tempList = new ArrayList<resItem>();
				tempList.addAll(sharedList);
				resMap.put(objectID, tempList);
				List<Music> musicTempList = new ArrayList<Music>();
				musicTempList.addAll(musicList);
				musicMap.put(objectID, musicTempList);
				List<Integer> musicTempPosList = new ArrayList<Integer>();
				musicTempPosList.addAll(musicPosList);
				musicPosMap.put(objectID, musicTempPosList);
			}
		}
	}

	/**
	 * Runs for message 1002 after the caller has refilled tempList from the caches: shows the
	 * parent folder without pushing onto objectIDList and pops the saved row from posList.
	 */
	private void backShowAdapter() {
		if (tempList != null) {
			sharedList.clear();
			sharedList.addAll(tempList);
			if (sharedList != null) {
				// With no saved position, or a negative one, the list scrolls to the top.
				pos = 0;
				if (posList.size() > 0) {
					pos = posList.get(posList.size() - 1);
					posList.remove(posList.size() - 1);
				}
				if (pos < 0) {
					pos = 0;
				}
				if (mSharedFolderAdapter == null) {
					 if(getActivity() == null){
						 return;
					 }
					mSharedFolderAdapter = new SharedFolderAdapter(getActivity(),
							sharedList);
					sharedListView.setAdapter(mSharedFolderAdapter);
					sharedListView.setOnItemClickListener(listener);
				} else {
					mSharedFolderAdapter.setListItem(sharedList);
					mSharedFolderAdapter.notifyDataSetChanged();
				}
				// Posted so setSelection runs after this message is handled, once the ListView has
				// the new rows.
				mUpdateDataHandle.post(new Runnable() {
					@Override
					public void run() {
						sharedListView.setSelection(pos);
					}
				});
			}
		}
	}

	/**
	 * A folder row (getIsDir() == 1) opens that folder; any other row is played on the device, but
	 * only when the stored "uuid" differs from the default "GeakAudio".
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (GeakMusicService.mMusicService != null) {
				if (position < sharedList.size()) {
						resItem res = sharedList.get(position);
					if (res != null) {
						int isDir = res.getIsDir();
						// objectID and title are set for every tapped row, so the next folder load
						// or cache write uses the last tapped row.
						objectID = res.getObjectID();
						title = res.getTitle();
						if (isDir == 1) {
							if (getActivity()!=null) {
								mProgressDialog = ProgressDialog.show(getActivity(), null,
										getString(R.string.loading), true, true);
							}
							posList.add(position);
							new Thread(new DownDataThread()).start();
						} else {
							int mPosition = 0;
							String uuid = null;
							uuid = ShareFolderFragment.this.device_info.getString(
									"uuid", "GeakAudio");
							if (uuid != null && !uuid.equals("GeakAudio")) {
								// Maps the row to its track index: with rows [folder, song A,
								// folder, song B], musicPosList is [1, 3], so tapping row 3 gives
								// mPosition 1; with no match it stays 0.
								int size = musicPosList.size();
								for (int i=0; i<size; i++){
									if (musicPosList.get(i) == position){
										mPosition = i;
									}
								}
								GeakMusicService.mMusicService.setIsOwnerControl(true);
								GeakMusicService.mMusicService
										.setNowPlayList(musicList);
								GeakMusicService.mMusicService.setIsCanToAdd(true);
								GeakMusicService.mMusicService
										.setMusicPosition(mPosition);
								GeakMusicService.mMusicService
										.setCurrentPlayListType(2);
								GeakMusicService.mMusicService
										.setToAddPlayList(musicList);
								GeakMusicService.mMusicService
										.setToAddPosition(mPosition);
								GeakMusicService.mMusicService.checkPlayMode();
								// The play list is set up in any case, but playback starts only
								// when the row has a non-empty URL.
								String currentURL = sharedList.get(position).getUrl();
								if (currentURL != null && !currentURL.equals("")) {
									String metadata = sharedList.get(position).getMetadata();
									GeakMusicService.mMusicService.setPlayLocalMusic(false);
									GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
								}
							}
						}
					}
				}
			}
		}
	};

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.play_all_music:
				if (GeakMusicService.mMusicService != null && currentDevice != null) {
					// Stores this media server's uuid before the service sends the whole musicList
					// to the device.
					device_info.edit().putString("MediaServerUuid", currentDevice.getUuid()).commit();
					GeakMusicService.mMusicService.setIsOwnerControl(false);
					GeakMusicService.mMusicService.setmAutoPlay(false);
					GeakMusicService.mMusicService.setNowPlayList(musicList);
					GeakMusicService.mMusicService.setIsCanToAdd(false);
					GeakMusicService.mMusicService.setCurrentPlayListType(2);
					GeakMusicService.mMusicService.setToAddPlayList(musicList);
					GeakMusicService.mMusicService.setToAddPosition(-1);

					GeakMusicService.mMusicService.sendPlayListToDeviceThread();
				}
				break;
			case R.id.add_all_menu:
				if (GeakMusicService.mMusicService != null && getActivity()!=null) {
					GeakMusicService.mMusicService.setToAddPlayList(musicList);
					GeakMusicService.mMusicService.setToAddPosition(-2);
					// The service's local media server uuid is set as the share source for the
					// folder's tracks.
					GeakMusicService.mMusicService.setShareUUID(GeakMusicService.mMusicService.getLocalDMSUUID());
					GeakMusicService.mMusicService
					.downLoadPlayList(getActivity(), null);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Loads one folder into tempList using its own copies of objectID, title and count, derives
	 * musicList and musicPosList from the rows, and posts 1001 unless cancelled.
	 */
	public class GetGeakInfoThread extends Thread {

		private String objectID;
		private String title;
		private int count;

		public GetGeakInfoThread(String objectID, String title, int count) {
			this.objectID = objectID;
			this.title = title;
			this.count = count;
		}

		@Override
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				String current_uuid = currentDevice.getUuid();
				tempList.clear();
				musicList.clear();
				musicPosList.clear();
				resItem[] resArray = null;
				// isDownloading is raised before the lists are filled and lowered at the end; it
				// stays false when the service is missing.
				isDownloading = true;
				// A cached folder is copied from resMap instead of asking the server.
				if (resMap.get(objectID) == null) {
					// Pages until a page is null, shorter than SEARCH_NUM, or flag drops. For 65
					// items, the pages at offsets 0 and 30 return 30 each, and the one at 60
					// returns 5 and ends the loop.
					do {
						resArray = GeakMusicService.mMusicService.searchItems(
								current_uuid, objectID, title, count
										* SEARCH_NUM, SEARCH_NUM);
						if (resArray != null) {
							// The flag check and the add share the tempList lock with message
							// 1002, so no rows are added after a cancel.
							synchronized (tempList) {
								if (flag) {
									tempList.addAll(Arrays.asList(resArray));
								}
							}
						}
						count++;
					} while (resArray != null
							&& resArray.length >= SEARCH_NUM
							&& flag);
				} else {
					tempList.addAll(resMap.get(objectID));
				}
				// When cancelled, nothing is posted, so the main thread never shows this partial
				// folder.
				if (flag) {
					if (tempList.size() == 0) {
						sendToHandle(1001);
					} else {
						// Each non-folder row becomes a Music of metadata type 0 tagged with this
						// server's uuid, and its row index goes into musicPosList.
						int size = tempList.size();
						for (int i = 0; i < size; i++) {
							if (tempList.get(i).getIsDir() == 0) {
								int pos = i;
								Music music = new Music();
								music.setTitle(tempList.get(i).getTitle());
								music.setUrl(tempList.get(i).getUrl());
								music.setImageUrl(tempList.get(i)
										.getUpnpAlbumArtURI());
								music.setMetadata(tempList.get(i).getMetadata());
								music.setDMSUUID(current_uuid);
								music.setMetadataType(0);
								musicList.add(music);
								musicPosList.add(pos);
							}
						}
						sendToHandle(1001);
					}
				}
				isDownloading = false;
			}

		}
	}

	/**
	 * Started for a tapped folder: sleeps in 20 ms steps until the current fetch ends, then resets
	 * paging and sends 1003. The fetch then starts on the main thread with the objectID and title
	 * fields the click set.
	 */
	public class DownDataThread extends Thread {

		@Override
		public void run() {
			while (isDownloading) {
				try {
					sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			count = 0;
			flag = true;
			sendToHandle(1003);
		}

	}

	/**
	 * Main-thread side of the browser: 1001 shows a loaded folder, 1002 returns to the parent
	 * folder, 1003 starts loading the folder tapped last.
	 */
	public class UpdateDataHandle extends Handler {

		private boolean belongsTo(ShareFolderFragment fragment) {
			return ShareFolderFragment.this == fragment;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				// The play-all bar is shown only when the folder holds at least one track.
				if (musicList == null || musicList.size() == 0) {
					if (playAllLayout != null) {

						playAllLayout.setVisibility(View.GONE);
					}
				} else {

					if (playAllLayout != null) {
						playAllLayout.setVisibility(View.VISIBLE);
					}
				}

				showAdapter();
				break;
			case 1002:
				// Stops any running fetch before the lists are restored from the caches.
				synchronized (tempList) {
					flag = false;
				}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Pops the current folder, so the new top is the parent to show; if that leaves
				// the stack empty, nothing is restored.
				objectIDList.remove(objectIDList.size() - 1);
				if (GeakMusicService.mMusicService != null) {
					GeakMusicService.mMusicService.setObjectIDSize(objectIDList
							.size());
				}
				if (objectIDList.size() >= 1) {
					String key = objectIDList.get(objectIDList.size() - 1);
					tempList.clear();
					tempList.addAll(resMap.get(key));
					musicList.clear();
					musicList.addAll(musicMap.get(key));
					musicPosList.clear();
					musicPosList.addAll(musicPosMap.get(key));
					if (musicList == null || musicList.size() == 0) {
						if (playAllLayout != null) {

							playAllLayout.setVisibility(View.GONE);
						}
					} else {

						if (playAllLayout != null) {
							playAllLayout.setVisibility(View.VISIBLE);
						}
					}
					backShowAdapter();
				}
				break;
			case 1003:
				// The play-all bar stays hidden until 1001 reports tracks for the new folder.
				if (playAllLayout != null) {
					playAllLayout.setVisibility(View.GONE);
				}
				new Thread(new GetGeakInfoThread(objectID, title, count))
						.start();
				break;
			default:
				break;
			}
		}

	}
}
