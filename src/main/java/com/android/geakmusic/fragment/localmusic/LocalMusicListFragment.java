/*
 * Lists the songs in the local music database, sorted with a collator, under a "play all" header
 * that shows the song count, and lets the user play one song on the selected device. Each onResume
 * starts a background read of the database. The worker stores the result in tempList under the
 * fragment's lock and sends message 157. The handler then calls the synchronized showAdapter,
 * which copies tempList into musicList, sorts it and rebuilds the adapter. Play-all and item
 * clicks push musicList to the shared service as list type 2; no storage scan is started here.
 */
package com.android.geakmusic.fragment.localmusic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.BindListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.sort.CollatorComparator;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalMusicListFragment extends Fragment{

	private SharedPreferences device_info;
	public String uuid;
	private ListView mListView;
	private View mPlayAllView;
	private ImageView mNoneMusic;
	private LinearLayout mPlayAllLayout;
	private TextView mTotalSongs;
	/**
	 * Sorted copy that is shown in the list and handed to the service; row positions index into
	 * it.
	 */
	private List<Music> musicList = new ArrayList<Music>();
	private LocalMusicDBManager localDBManager;
	private BindListAdapter adapter;
	private String totalSongs = "";
	/**
	 * Handoff between the worker and the handler, guarded by the fragment's monitor through the
	 * synchronized block and the synchronized showAdapter.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_folder_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null && GeakMusicService.mMusicService != null) {
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			localDBManager = new LocalMusicDBManager(GeakMusicService.mMusicService);
			init();
		}
	}
	
	public void init() {
		mPlayAllLayout = (LinearLayout) getActivity().findViewById(R.id.play_all_layout);
		mPlayAllLayout.setOnClickListener(click);
		mTotalSongs = (TextView) getActivity().findViewById(R.id.total_songs);
		mPlayAllView = getActivity().findViewById(R.id.play_all_view);
		mListView = (ListView) getActivity().findViewById(R.id.local_music_list);
		mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
		// The header stays hidden until showAdapter finds a non-empty list.
		mPlayAllLayout.setVisibility(View.GONE);
		mPlayAllView.setVisibility(View.GONE);
		// Format string that later receives the song count.
		totalSongs = getString(R.string.total_of_songs);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// localDBManager stays null when the service was missing in onActivityCreated; in that
		// case nothing loads.
		if (localDBManager != null) {
			new Thread(new GetMusicList()).start();
		}
	}
	
	private class GetMusicList implements Runnable{

		@Override
		public void run() {
			// The query runs outside the lock, so a slow database read does not block showAdapter
			// on the UI thread.
			List<Music> result = localDBManager.queryMusicList();
			synchronized (LocalMusicListFragment.this) {
				if(tempList == null){
					tempList = new ArrayList<Music>();
				}
				tempList.clear();
				// Replaces the reference with the query result, which may be null; showAdapter
				// turns null into an empty list.
				tempList = result;
			}
			handler.sendEmptyMessage(157);
		}
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 157:
				showAdapter();
				break;
			}
		}
	};
	
	private synchronized void showAdapter() {
		// A null query result leads to the empty state below, not to an exception.
		if(tempList == null){
			tempList = new ArrayList<Music>();
		}
		musicList.clear();
		musicList.addAll(tempList);
		if (musicList == null || musicList.size() == 0) {
			mPlayAllLayout.setVisibility(View.GONE);
			mPlayAllView.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mNoneMusic.setVisibility(View.VISIBLE);
		} else {
			if (getActivity() != null) {
				// Sorting happens before the adapter is built, so a clicked position matches the
				// same song in musicList and in the service.
				Collections.sort(musicList, new CollatorComparator());
				adapter = new BindListAdapter(getActivity(), musicList);
				mPlayAllLayout.setVisibility(View.VISIBLE);
				// For example, 12 songs are passed into the total_of_songs format to fill the
				// header text.
				mTotalSongs.setText(String.format(totalSongs, musicList.size()));
				mPlayAllView.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.VISIBLE);
				mNoneMusic.setVisibility(View.GONE);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(listener);
			}
		}
	}
	
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Same play-all sequence as the library screen: records the local media server UUID,
			// uses list type 2 with to-add position -1, and sends the list to the device.
			case R.id.play_all_layout:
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
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
			if (GeakMusicService.mMusicService != null) {
				// Without a stored device uuid the default "GeakAudio" is returned, and only a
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
					Log.e("lq", "localUrl=="+localUrl);
					String currentURL;
					// A non-empty local path is mapped with getCurrentURL and URL-encoded; a null
					// or empty path is sent unchanged. Unlike the library screen, this path does
					// not set the service's play-local-music flag.
					if((GeakMusicService.mMusicService != null) && (localUrl != null) && !localUrl.equals("")){
						String tempURL = GeakMusicService.mMusicService.getCurrentURL(localUrl);
						currentURL = GeakMusicService.mMusicService.ctrlPointUrlEncode(tempURL);
					}else{
						currentURL = localUrl;
					}
					Log.e("lq", "currentURL=="+currentURL);
					String metadata = GeakMusicService.mMusicService.getMetadata(musicList, currentURL, position);
					GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
				} else if (getActivity() != null) {
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears only the not-show-add setting; this fragment never registers itself as the
		// current fragment or sets a fragment id.
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setNotShowAdd(false);
		}
	}
	
}
