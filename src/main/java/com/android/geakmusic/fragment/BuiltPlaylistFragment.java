/*
 * Shows one of a device's built-in playlists, chosen by the "build_playlist_num" argument, for the
 * device uuid saved in the "last_select_device" preferences. onStart sets the title, registers the
 * fragment with the music service, makes sure a per-playlist text file exists and starts
 * GetGeakInfoThread. That worker fetches and parses the list into mMusicName, then posts 1001
 * (loaded), 1002 (fetch failed) or 1003 (empty) to mHandler, which dismisses the progress dialog
 * and shows either the list or the placeholder image. Tapping a row asks the service to play the
 * device list from that row. The static BuildPlayUpdateMenuHandle toggles the share/delete bar and
 * triggers reloads, and the bar's buttons open a share dialog or delete the list through the
 * service.
 */
package com.android.geakmusic.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.dream.FavouriteList;
import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.SingleLineTextAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.function.CreateFiles;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.wxapi.FriendsShareActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuiltPlaylistFragment extends Fragment {
	private ListView buildPlaylist;
	/**
	 * Holds one Music per fetched entry, with only the title set; the worker thread refills it and
	 * showAdapter turns it into rows.
	 */
	private List<Music> mMusicName = new ArrayList<Music>();
	private SingleLineTextAdapter adapter;
	private ProgressDialog mProgressDialog;

	private SharedPreferences device_info;

	/**
	 * Read from the arguments on every onStart; the fetch, file path, playback and delete calls
	 * all use it, so it must be set before any of them.
	 */
	private int playlist_num;
	private List<FavouriteList> BuiltList = new ArrayList<FavouriteList>();
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment; the worker posts result codes here so that view changes happen on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// list loaded
			case 1001:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (buildPlaylist != null && !buildPlaylist.isShown()) {
					buildPlaylist.setVisibility(View.VISIBLE);
				}
				showAdapter();
				break;
			// list could not be fetched
			case 1002:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (buildPlaylist != null && buildPlaylist.isShown()) {
					buildPlaylist.setVisibility(View.GONE);
				}
				if (mNoneMusic != null) {
					// Only the failure case swaps in the disconnect image; case 1003 shows
					// mNoneMusic with whatever image it holds.
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			// list is empty
			case 1003:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (buildPlaylist != null && buildPlaylist.isShown()) {
					buildPlaylist.setVisibility(View.GONE);
				}
				if (mNoneMusic != null) {
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	/**
	 * The row position matches the index in the fetched list, because the worker adds entries in
	 * order and never adds null. The service's local queue and add-to-list state are cleared
	 * first, so playback comes only from the device list via startPlayBuiltThread.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setIsOwnerControl(false);
				// Falls back to "GeakAudio" when no device has been saved yet.
				String uuid = device_info.getString("uuid", "GeakAudio");
				GeakMusicService.mMusicService.setNowPlayList(null);
				GeakMusicService.mMusicService.setCurrentPlayListType(0);
				GeakMusicService.mMusicService.setIsCanToAdd(false);
				GeakMusicService.mMusicService.setMusicPosition(position);
				GeakMusicService.mMusicService.setToAddPlayList(null);
				GeakMusicService.mMusicService.setToAddPosition(-1);
				GeakMusicService.mMusicService.startPlayBuiltThread(uuid,playlist_num,position);
				
			}
		}
	};
	private ImageView mNoneMusic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.favorite_list_fragment, container,
				false);
		return v;
	}
	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			// Stored in a static field so other classes can send 89, 90 or 1006 to this fragment's
			// instance.
			mUpdateMenuHandle = new BuildPlayUpdateMenuHandle();
			buildPlaylist = (ListView) getActivity().findViewById(
					R.id.device_favorite_list);
			// A re-created view has a new list, which needs its own adapter.
			adapter = null;
			mRemoveShareBar = (LinearLayout) getActivity().findViewById(R.id.remove_share_button);
			mShareMusic = (LinearLayout) getActivity().findViewById(R.id.share_music);
			mDeleteMusic = (LinearLayout) getActivity().findViewById(R.id.delete_music);
			mShareMusic.setOnClickListener(click);
			mDeleteMusic.setOnClickListener(click);
			mNoneMusic = (ImageView) getActivity().findViewById(
					R.id.none_music_image);
			// Indeterminate and cancelable; each of the three result codes in mHandler dismisses
			// it.
			mProgressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading), true, true);
		}
	}
	
	private Thread mMyThread;

	@Override
	public void onStart() {
		super.onStart();
		
		// getInt returns 0 when the key is missing, which selects the first playlist; values 0, 1
		// and 2 send title codes 78, 79 and 80, and any other value leaves the title unchanged.
		playlist_num = getArguments().getInt("build_playlist_num");
		if (playlist_num == 0) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(78);
		}else if(playlist_num == 1){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(79);
		}else if(playlist_num == 2){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(80);
		}
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setCurrentFragment(this);
		}
		mMusicName.clear();
		try {
			// The path depends on playlist_num, so this must follow the read above; it also needs
			// GeakMusicService.mMusicService to be set, since getBuildPlayListPath calls it
			// directly.
			CreateFiles.CreateText(getBuildPlayListPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A new Runnable is made on each start, but a thread is only started when no earlier one
		// is still running.
		mGetGeakInfoThread = new GetGeakInfoThread();
		startGetGeakInfoThread();

	}
	
	public void startGetGeakInfoThread(){
		// A later onStart loads again once the previous load has ended.
		if (mMyThread == null || !mMyThread.isAlive()) {
			mMyThread = new Thread(mGetGeakInfoThread);
			mMyThread.start();
		}
	}

	private void showAdapter() {
		listItems.clear();
		// The same listItems object is refilled in place, so the adapter keeps pointing at current
		// data.
		listItems.addAll(getListItems(mMusicName));
		if (listItems == null || listItems.size() == 0) {
			// With no rows the image is shown and the list's visibility is left as it was.
			mNoneMusic.setVisibility(View.VISIBLE);
			return;
		}
		buildPlaylist.setVisibility(View.VISIBLE);
		// The adapter is made once per view, and only while attached to an activity. Later calls
		// hand it the rebuilt list.
		if (adapter == null) {
			if (getActivity() != null) {
				adapter = new SingleLineTextAdapter(getActivity(), listItems, 1);
				buildPlaylist.setAdapter(adapter);
				buildPlaylist.setOnItemClickListener(listener);
			}
		} else {
			adapter.setItems(listItems);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the mMusicName field; each non-null entry becomes a map with "fileName" set to the
	 * Music and "checked" set to false. For example, three entries with one null give two rows.
	 */
	private List<Map<String, Object>> getListItems(List<Music> musicName) {
		List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
		int size = mMusicName.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (mMusicName.get(i) != null) {
				map.put("fileName", mMusicName.get(i));
				map.put("checked", false);
				getListItems.add(map);
			}
		}
		return getListItems;
	}

	/**
	 * For playlist 1 this gives the service's share directory followed by "/buildPlayList1.txt".
	 */
	public String getBuildPlayListPath() {
		String buildPlayListPath = GeakMusicService.mMusicService
				.getShareDir() + "/buildPlayList" + playlist_num + ".txt";
		return buildPlayListPath;
	}

	public void readFile(String filePath, List<String> mMusicName) {
		CreateFiles.readFile(filePath, mMusicName);
	}

	/**
	 * Returns the first row whose title contains musicName as a case-sensitive substring, or -1;
	 * searching "Day" matches "Lovely Day".
	 */
	public int searchDataPosition(String musicName) {
		int position = -1;
		int size = listItems.size();
		for (int i = 0; i < size; i++) {
			if(((Music) listItems.get(i).get("fileName")).getTitle().contains(musicName)){
				position = i;
				break;
			}
		}
		return position;
	}
	private GetGeakInfoThread mGetGeakInfoThread;
	public class GetGeakInfoThread implements Runnable {
		@Override
		public void run() {
			mMusicName.clear();
			String uuid = device_info.getString("uuid",
					"GeakAudio");
			// When the service is absent the thread ends without posting any message.
			if (GeakMusicService.mMusicService != null) {
				builtList = new MetadataInfo();
				// A null result is treated as a failed fetch and reported with 1002.
				builtList = GeakMusicService.mMusicService
						.getGEAKDeviceInterList(uuid, playlist_num);
				if (builtList == null) {
					mHandler.sendEmptyMessage(1002);
					return;
				} else {
					// The metadata is parsed into FavouriteList entries; a null or empty result is
					// reported with 1003.
					BuiltList = builtList.parseInterListJson(builtList
							.getMetadata());
					if (BuiltList == null || BuiltList.size() == 0) {
						mHandler.sendEmptyMessage(1003);
						return;
					} else {
						int size = BuiltList.size();
						for (int i = 0; i < size; i++) {
							Music choiceList = new Music();
							choiceList.setTitle(BuiltList.get(i).getFileName());
							mMusicName.add(choiceList);
						}
						// Posted only after every title has been added, so showAdapter sees the
						// full list.
						mHandler.sendEmptyMessage(1001);
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Code 84 tells the title bar the fragment is gone.
		TitleMainActivity.mUpdateTitleHandle
				.sendEmptyMessage(84);
	}
	public static BuildPlayUpdateMenuHandle mUpdateMenuHandle;
	private LinearLayout mRemoveShareBar;
	
	/**
	 * Code 90 starts a new worker thread directly rather than through startGetGeakInfoThread, so
	 * it does not check mMyThread; 1006 rebuilds the rows from the current mMusicName without
	 * fetching.
	 */
	public class BuildPlayUpdateMenuHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// show the share/delete bar
			case 89:
				mRemoveShareBar.setVisibility(View.VISIBLE);
				break;
			// hide the bar and reload the list
			case 90:
				mRemoveShareBar.setVisibility(View.GONE);
				new Thread(new GetGeakInfoThread()).start();
				break;
			case 1006:
				showAdapter();
				break;

			}
		}
	}

	private AlertDialog.Builder shareBuilder;
	private AlertDialog mShareDialog;
	private LinearLayout mShareMusic;
	private LinearLayout mDeleteMusic;
	private MetadataInfo builtList;

	/**
	 * Rebuilt on every share tap. Item 0 passes shareInt 0 and item 1 passes shareInt 1, with any
	 * other index also giving 0; FriendsShareActivity is started only while the service exists.
	 */
	private void createShareDialog() {
		shareBuilder = new AlertDialog.Builder(getActivity());
		shareBuilder.setTitle(getString(R.string.shared_title));
		shareBuilder.setItems(
				new String[] { getString(R.string.friends_share),
						getString(R.string.friends_circle_share) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (GeakMusicService.mMusicService != null) {
							Intent i = new Intent(getActivity(),
									FriendsShareActivity.class);
							Bundle mBundle = new Bundle();
							switch (which) {
							case 0:
								mBundle.putInt("shareInt", 0);
								break;
							case 1:
								mBundle.putInt("shareInt", 1);
								break;
							default:
								mBundle.putInt("shareInt", 0);
								break;
							}
							i.putExtras(mBundle);
							getActivity().startActivity(i);
						}
					}
				});
		mShareDialog = shareBuilder.create();
	}
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.share_music:
				createShareDialog();
				mShareDialog.show();
				break;
			case R.id.delete_music:
				if (GeakMusicService.mMusicService != null) {
					// Deletes the list by playlist number through the service; nothing here
					// reloads the rows.
					GeakMusicService.mMusicService.deleteBuiltListThread(playlist_num);
				}
				break;
			}
		};
	};

	
}
