/*
 * Shows the songs of one artist, album or folder, chosen by the "Selection" and "keyword"
 * arguments, and hands them to GeakMusicService for playback. init binds the views from the
 * Activity, then a worker thread queries LocalMusicDBManager into tempList and signals the
 * handler. The handler's showAdapter copies tempList into showList, sorts it with
 * CollatorComparator and builds a BindListAdapter. Tapping a row plays from that row on the device
 * whose uuid is stored in the "last_select_device" preferences. The play-all row sends the whole
 * list to the service. Both paths pass the showList object itself to the service.
 */
package com.android.geakmusic.fragment.localmusic;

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
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.BindListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.sort.CollatorComparator;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalFolderMusicFragment extends Fragment {

	private LocalMusicDBManager localDBManager;
	private ListView mListView;
	private ImageView mNoneMusic;
	private BindListAdapter adapter;
	private List<Music> showList = new ArrayList<Music>();
	/**
	 * Used as a format pattern, with the song count as its argument, in showAdapter.
	 */
	private String totalSongs = "";
	private TextView mTotalSongs;
	private LinearLayout playAllLocalMusic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Child views are looked up later through getActivity() in init, not from this inflated
		// view.
		return inflater.inflate(R.layout.local_folder_list_fragment, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Without the service, init never runs, so no views, listeners or preferences are set up.
		if (getActivity() == null || GeakMusicService.mMusicService == null) {
			return;
		}

		// Shared by both click handlers: play-all writes "MediaServerUuid" and a row tap reads
		// "uuid".
		device_info = getActivity().getSharedPreferences(
				"last_select_device", 0);
		localDBManager = new LocalMusicDBManager(
				GeakMusicService.mMusicService);
		init();
	}

	public void init() {
		
		// These lookups go through the Activity, so they work only once the fragment's layout is
		// attached, which holds from onActivityCreated on.
		playAllLocalMusic = (LinearLayout) getActivity().findViewById(
				R.id.play_all_layout);
		playAllLocalMusic.setOnClickListener(click);
		mTotalSongs = (TextView) getActivity().findViewById(
				R.id.total_songs);
		mListView = (ListView) getActivity().findViewById(
				R.id.local_music_list);
		mNoneMusic = (ImageView) getActivity().findViewById(
				R.id.local_none_music_image);
		totalSongs = getString(R.string.total_of_songs);
		String key = "";
		int selection = 0;
		// If the arguments are missing, the exception is logged and the defaults 0 and "" stay.
		// Selection 0 runs no query, so the empty-state image is shown.
		try {
			selection = getArguments().getInt("Selection");
			key = getArguments().getString("keyword");
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(new GetFolderMusicList(selection, key)).start();
	}

	/**
	 * The worker stores its result in the tempList field and sends an empty message, rather than
	 * passing the list inside the message.
	 */
	private class GetFolderMusicList implements Runnable {
		private int selection;
		private String keyword;

		public GetFolderMusicList(int selection, String keyword) {
			this.selection = selection;
			this.keyword = keyword;
		}

		@Override
		public void run() {
			// Selections 1, 2 and 3 query by artist, album and folder using the keyword; any other
			// value leaves tempList as it was.
			if (selection == 1) {
				tempList = localDBManager.queryArtistMusicList(keyword);
			} else if (selection == 2) {
				tempList = localDBManager.queryAlbumMusicList(keyword);
			} else if (selection == 3) {
				tempList = localDBManager.queryFolderMusicList(keyword);
			}
			// list loaded, show it on the UI thread
			handler.sendEmptyMessage(165);
		}

	}

	/**
	 * Written by the worker thread and read by showAdapter on the main thread once message 165
	 * arrives.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 165: {
				showAdapter();
				break;
			}

			}
		}

	};

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.play_all_layout: {
				if (GeakMusicService.mMusicService == null) {
					return;
				}
				// Records the local media server's UUID before the list is sent; commit writes the
				// preference synchronously.
				device_info
						.edit()
						.putString(
								"MediaServerUuid",
								GeakMusicService.mMusicService
										.getLocalDMSUUID()).commit();
				// Play-all clears owner control and auto play, and makes showList both the
				// now-playing and the to-add list with to-add position -1.
				// sendPlayListToDeviceThread is called last, after all of that state is set.
				GeakMusicService.mMusicService.setIsOwnerControl(false);
				GeakMusicService.mMusicService.setmAutoPlay(false);
				GeakMusicService.mMusicService.setNowPlayList(showList);
				GeakMusicService.mMusicService.setIsCanToAdd(false);
				GeakMusicService.mMusicService.setCurrentPlayListType(2);
				GeakMusicService.mMusicService.setToAddPlayList(showList);
				GeakMusicService.mMusicService.setToAddPosition(-1);
				GeakMusicService.mMusicService.sendPlayListToDeviceThread();
				break;
			}
			}
		}

	};

	/**
	 * Refills the same showList object from tempList instead of replacing it; a null query result
	 * is first turned into an empty list.
	 */
	private synchronized void showAdapter() {
		if (tempList == null) {
			tempList = new ArrayList<Music>();
		}
		showList.clear();
		showList.addAll(tempList);

		// In the empty case only visibility changes; the total-songs text and the adapter keep
		// their earlier values.
		if (showList == null || showList.size() == 0) {
			mListView.setVisibility(View.GONE);
			mNoneMusic.setVisibility(View.VISIBLE);
		} else {
			// BindListAdapter needs the Activity, so a detached fragment stops after refilling
			// showList.
			if (getActivity() == null) {
				return;
			}
			Collections.sort(showList, new CollatorComparator());
			adapter = new BindListAdapter(getActivity(), showList);
			mListView.setVisibility(View.VISIBLE);
			mNoneMusic.setVisibility(View.GONE);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(listener);
			// With 12 songs, the pattern is formatted with the argument 12.
			mTotalSongs.setText(String.format(totalSongs, showList.size()));
		}
	}

	private SharedPreferences device_info;
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (GeakMusicService.mMusicService == null) {
				return;
			}
			// The default equals the value that is rejected, so both a missing "uuid" entry and a
			// stored "GeakAudio" show the toast and play nothing.
			uuid = device_info.getString("uuid",
					"GeakAudio");
			if (uuid == null || uuid.equals("GeakAudio")) {
				if (getActivity() != null) {
					Toast.makeText(getActivity(),
							getString(R.string.uuid_is_null), Toast.LENGTH_SHORT)
							.show();

				}
			} else {
				// Unlike play-all, a tap sets owner control, allows adding, and sets both the
				// music position and the to-add position to the tapped row before checkPlayMode.
				GeakMusicService.mMusicService.setIsOwnerControl(true);
				GeakMusicService.mMusicService.setNowPlayList(showList);
				GeakMusicService.mMusicService.setIsCanToAdd(true);
				GeakMusicService.mMusicService.setMusicPosition(position);
				GeakMusicService.mMusicService.setCurrentPlayListType(2);
				GeakMusicService.mMusicService.setToAddPlayList(showList);
				GeakMusicService.mMusicService.setToAddPosition(position);
				GeakMusicService.mMusicService.checkPlayMode();

				// A non-empty local URL goes through getCurrentURL and then ctrlPointUrlEncode. A
				// null or empty URL is passed unchanged to getMetadata and
				// ctrlPointTransportUriDispense.
				String chooseMusicUrl = showList.get(position).getLocalUrl();
				if (GeakMusicService.mMusicService != null
						&& chooseMusicUrl != null
						&& !chooseMusicUrl.equals("")) {
					String tempURL = GeakMusicService.mMusicService
							.getCurrentURL(chooseMusicUrl);
					chooseMusicUrl = GeakMusicService.mMusicService
							.ctrlPointUrlEncode(tempURL);
				}
				String metadata = GeakMusicService.mMusicService.getMetadata(
						showList, chooseMusicUrl, position);
				GeakMusicService.mMusicService.ctrlPointTransportUriDispense(
						chooseMusicUrl, metadata);
			}
		}

	};

	@Override
	public void onStart() {

		super.onStart();

		// Posts message 166 to the title handler only when TitleMainActivity has one.
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle
					.sendEmptyMessage(166);
		}
	}

	/**
	 * Holds the uuid last read from the preferences on a row tap.
	 */
	public String uuid;
}
