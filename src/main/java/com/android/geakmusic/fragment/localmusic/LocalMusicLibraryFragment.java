/*
 * Shows the songs stored in the local music database and lets the user rescan storage, play the
 * whole list, or play one song on the selected device. On creation it either reads the database
 * straight away or, when the "NormalRefresh" preference flag is unset, clears the database and
 * starts a storage scan through the shared service. Background runnables read the database and
 * post message 157 carrying the list. The handler copies that list into musicList, rebuilds the
 * adapter and dismisses the progress dialog. While a scan runs, ListenerRefreshThread polls the
 * service and pushes partial results until the scan reports finished, then sets the flag so later
 * openings skip the scan.
 */
package com.android.geakmusic.fragment.localmusic;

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
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.QingtingDetailAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.List;

public class LocalMusicLibraryFragment extends Fragment{

	/**
	 * Preferences file "last_select_device", read here for the "NormalRefresh" flag and the
	 * selected device "uuid", and written with "MediaServerUuid" on play-all.
	 */
	private SharedPreferences device_info;
	private ProgressDialog mProgressDialog;
	public String uuid;
	private ListView mListView;
	private ImageView mNoneMusic;
	private ImageView mRefreshMusic;
	/**
	 * List shown by the adapter and handed to the service as its play list; handleMessage refills
	 * it in place rather than replacing it.
	 */
	private List<Music> musicList = new ArrayList<Music>();
	private LocalMusicDBManager localDBManager;
	private QingtingDetailAdapter adapter;
	private TextView playAllMusic;
	private TextView refreshMusic;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_music, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All setup depends on the service singleton; if it is null, init() never runs and the
		// views stay unbound.
		if (getActivity() != null && GeakMusicService.mMusicService != null) {
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			localDBManager = new LocalMusicDBManager(GeakMusicService.mMusicService);
			GeakMusicService.mMusicService.setCurrentFragment(this);
			GeakMusicService.mMusicService.setNotShowAdd(true);
			init();
		}
	}
	
	public void init() {
		playAllMusic = (TextView) getActivity().findViewById(R.id.playallmusic);
		playAllMusic.setOnClickListener(click);
		mRefreshMusic = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
		mRefreshMusic.setOnClickListener(click);
		mListView = (ListView) getActivity().findViewById(R.id.listAllMusic);
		mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
		// The flag is false on first use and after a scan that never finished, so a rescan starts;
		// true means the database holds a completed scan and is only read.
		if (!device_info.getBoolean("NormalRefresh", false)) {
			refreshLocalMusic();
		} else {
			new Thread(new GetMusicList()).start();
		}
		// Cancelable, and dismissed by the handler when the first message 157 arrives.
		mProgressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.loading), true, true);
	}
	
	private class GetMusicList implements Runnable{

		@Override
		public void run() {
			// Reads the whole database on a worker thread; a null result becomes an empty list, so
			// the handler shows the "no music" image instead of keeping stale rows.
			List<Music> tempList = new ArrayList<Music>();
			tempList = localDBManager.queryMusicList();
			if(tempList == null){
				tempList = new ArrayList<Music>();
			}
			// Hands the list swap and adapter rebuild to the handler's thread.
			handler.obtainMessage(157, tempList).sendToTarget();
			// When the service is playing local music, it is given musicList again as its
			// now-playing list.
			if (GeakMusicService.mMusicService != null) {
				if (GeakMusicService.mMusicService.getPlayLocalMusic()) {
					GeakMusicService.mMusicService.setNowPlayList(musicList);
				}
			}
		}
		
	}
	

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 157 is the only one handled; obj is a list read from the database by
			// GetMusicList or RefreshList.
			switch (msg.what) {
			case 157:
				if (msg.obj != null) {
					// Clear-then-addAll keeps the same list object that the adapter and the
					// service already hold.
					musicList.clear();
					musicList.addAll((List<Music>) msg.obj);
				}
				showAdapter();
				if (null != mProgressDialog && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			}
		}
	};

	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Play-all records the local media server UUID, marks the list as type 2 with to-add
			// position -1, and has the service send the whole musicList to the device.
			case R.id.playallmusic:
				if (GeakMusicService.mMusicService != null) {
					device_info.edit().putString("MediaServerUuid", GeakMusicService.mMusicService.getLocalDMSUUID()).commit();
					GeakMusicService.mMusicService.setIsOwnerControl(false);
					GeakMusicService.mMusicService.setmAutoPlay(false);
					GeakMusicService.mMusicService.setNowPlayList(musicList);
					GeakMusicService.mMusicService.setIsCanToAdd(false);
					GeakMusicService.mMusicService.setCurrentPlayListType(2);                           //2: Local Music List
					GeakMusicService.mMusicService.setToAddPlayList(musicList);
					GeakMusicService.mMusicService.setToAddPosition(-1);
					GeakMusicService.mMusicService.sendPlayListToDeviceThread();
				}
				break;
			case R.id.add_all_menu_image:
				// A rescan is started only when Util.isRefreshMusic() reports none in progress.
				if ((getActivity() != null) && (GeakMusicService.mMusicService != null) && (!Util.isRefreshMusic())) {
					Toast.makeText(getActivity(), getString(R.string.start_scan_sd_card), 2000).show();
					refreshLocalMusic();
				}
				break;
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
			if (GeakMusicService.mMusicService != null) {
				// "GeakAudio" is the default when no device uuid is stored; in that case only a
				// toast is shown.
				uuid = device_info.getString("uuid", "GeakAudio");
				if (uuid != null && !uuid.equals("GeakAudio")) {
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					GeakMusicService.mMusicService.setNowPlayList(musicList);
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					GeakMusicService.mMusicService.setMusicPosition(position);
					GeakMusicService.mMusicService.setCurrentPlayListType(2);	//2 : Local Music
					GeakMusicService.mMusicService.setToAddPlayList(musicList);
					GeakMusicService.mMusicService.setToAddPosition(position);
					GeakMusicService.mMusicService.checkPlayMode();
					String localUrl = musicList.get(position).getLocalUrl();
					String currentURL;
					// A non-empty local path is mapped through getCurrentURL and then URL-encoded;
					// a null or empty path is passed on unchanged.
					if((GeakMusicService.mMusicService != null) && (localUrl != null) && !localUrl.equals("")){
						String tempURL = GeakMusicService.mMusicService.getCurrentURL(localUrl);
						currentURL = GeakMusicService.mMusicService.ctrlPointUrlEncode(tempURL);
					}else{
						currentURL = localUrl;
					}
					String metadata = GeakMusicService.mMusicService.getMetadata(musicList, currentURL, position);
					GeakMusicService.mMusicService.setPlayLocalMusic(true);
					GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private void showAdapter() {
		// An empty list hides the ListView and shows the "no music" image; otherwise the adapter
		// is built in mode 2.
		if (musicList == null || musicList.size() == 0) {
			mListView.setVisibility(View.GONE);
			mNoneMusic.setVisibility(View.VISIBLE);
		} else {
			if (getActivity() != null) {
				adapter = new QingtingDetailAdapter(getActivity(), musicList, 2);
				mListView.setVisibility(View.VISIBLE);
				mNoneMusic.setVisibility(View.GONE);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(listener);
			}
		}
	}
	
	/**
	 * Clears the database and the flag before scanning, so an interrupted scan leads to a rescan
	 * next time. When fileScanFinish() returns 0 a scan is running. The loop asks it to stop, then
	 * polls every 20 ms until it returns 1, on a background thread.
	 */
	private void refreshLocalMusic(){
		localDBManager.deleteDB();
		device_info.edit().putBoolean("NormalRefresh", false).commit();
		// Paths are read here because they need the activity; the worker thread only uses the
		// array.
		final String[] paths = Util.getPaths(getActivity());
		new Thread(new Runnable() {
			@Override
			public void run() {
		int result = GeakMusicService.mMusicService.fileScanFinish();
		if (result == 0) {
			// Stop the running scan and wait until it reports finished
			GeakMusicService.mMusicService.setFileScanBreak(1);
			while (true) {
				int ret = GeakMusicService.mMusicService.fileScanFinish();
				if (1 == ret)
					break;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Resets the break flag so that the new scan added below is not stopped at once.
		GeakMusicService.mMusicService.setFileScanBreak(0);
		// With no storage paths nothing is scanned, and the database is simply read once.
		if ((paths != null) && (0 != paths.length)) {
			for (String path : paths) {
                GeakMusicService.mMusicService.fileScanAddPath(path, 0);
			}
			// Polls for scan completion while publishing partial results.
			new Thread(new ListenerRefreshThread()).start();
		} else {
			new Thread(new GetMusicList()).start();
		}
			}
		}).start();
	}
	
	/**
	 * Checks the scan roughly every 3 s (a 2000 ms sleep plus a 1000 ms sleep). When the scan is
	 * finished it sets "NormalRefresh", loads the final list and stops. Otherwise it posts a
	 * partial list through RefreshList.
	 */
	private class ListenerRefreshThread extends Thread {
		private boolean flag = true;

		@Override
		public void run() {
			while (flag) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (isFinishRefresh()) {
					device_info.edit().putBoolean("NormalRefresh", true).commit();
					new Thread(new GetMusicList()).start();
					flag = false;
				} else {
					new Thread(new RefreshList()).start();
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike GetMusicList, this posts nothing when the list is null or empty, so the screen does
	 * not switch to "no music" partway through a scan.
	 */
	private class RefreshList implements Runnable {

		@Override
		public void run() {
			List<Music> tempList = localDBManager.queryMusicList();
			if (tempList != null && tempList.size() > 0) {
				handler.obtainMessage(157, tempList).sendToTarget();
				if (GeakMusicService.mMusicService != null) {
					if (GeakMusicService.mMusicService.getPlayLocalMusic()) {
						GeakMusicService.mMusicService.setNowPlayList(musicList);
					}
				}
			}
		}

	}
	
	private boolean isFinishRefresh(){
		// fileScanFinish() returns 1 once the scan is done; refreshLocalMusic treats 0 as a scan
		// still running.
		int result = GeakMusicService.mMusicService.fileScanFinish();
		return (result == 1);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Sends message 69 to the title handler and, only when that handler exists, marks this as
		// fragment 6 in the service.
		if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(69);
			if (null != GeakMusicService.mMusicService) {
				GeakMusicService.mMusicService.setIsDeviceFragment(6); //6 : Local Music Fragment
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the not-show-add setting from onActivityCreated and clears the fragment id back
		// to 0.
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setNotShowAdd(false);
			GeakMusicService.mMusicService.setIsDeviceFragment(0);
		}
	}
	
}
