/*
 * Loads one singer's songs from a remote recommend endpoint and lets the user play them, or add
 * them, on the selected render device through the shared `GeakMusicService`. `onActivityCreated`
 * reads the "singer" argument. If the displayed list is empty, it starts a worker thread and shows
 * a progress dialog; otherwise it rebinds an adapter to the songs it already holds. The worker
 * downloads and parses the JSON into `ttpodTitle`, then messages the handler. Code 98 copies the
 * results into `showTTPodTitle` and binds the list, 110 shows a disconnected image, and 111 shows
 * an empty view. The row, "play all" and "add all" handlers all pass `showTTPodTitle` to the
 * service.
 */
package com.android.geakmusic.fragment.ttpod;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.TwoLineMusicAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.DownloadTTPodAlbumUrl;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPodMusicSingerDetailFragment extends Fragment {
	/**
	 * Only `parseJsonMulti` fills this list, on the worker thread. `showAdapter` then copies it on
	 * the main thread into `showTTPodTitle`, which is the list the adapter and the service
	 * receive.
	 */
	private List<Music> ttpodTitle = new ArrayList<Music>();
	private List<Music> showTTPodTitle = new ArrayList<Music>();
	private ListView mSingMusicList;
	private TwoLineMusicAdapter adapter;
	private SharedPreferences device_info;
	private ImageView mNoneMusic;
	private TextView playAllMusic;
	private ImageView mAddAll;
	private RelativeLayout mPlayAllText;
	// Set while a worker is fetching the list; cleared on the main thread when it ends.
	private boolean mRequesting;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local_music_library_activity,
                container, false);
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
        	if (GeakMusicService.mMusicService != null) {
    			GeakMusicService.mMusicService.setCurrentFragment((Fragment)this);
    		} 
        	// Holds the last chosen device. "uuid" is read here by the click handlers and
        	// "MusicStream" by the parser, so this must be assigned before the worker starts
        	// below.
        	device_info = getActivity().getSharedPreferences("last_select_device",
					Context.MODE_PRIVATE);
            String singer = this.getArguments().getString("singer");
            // On first creation this list is empty and the loop does nothing. When the view is
            // rebuilt for an instance that already holds songs, one album-image download is queued
            // per song.
            int size = showTTPodTitle.size();
        		for (int i = 0; i < size; i++) {
        			if (GeakMusicService.mMusicService != null) {
        				GeakMusicService.mMusicService.executorService
        					.submit(new DownloadTTPodAlbumUrl.TTPodAlbumImageList(showTTPodTitle.get(i)));
        			}
        		}
        	// Views are found through the activity, so these ids must exist in the layout inflated
        	// by `onCreateView`.
        	mPlayAllText = (RelativeLayout)getActivity().findViewById(R.id.play_all_text);
            mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
            mSingMusicList = (ListView) getActivity().findViewById(R.id.listAllMusic);
        	playAllMusic = (TextView)getActivity().findViewById(R.id.playallmusic);
    		playAllMusic.setOnClickListener(click);
    		mAddAll = (ImageView)getActivity().findViewById(R.id.add_all_menu_image);
    		mAddAll.setOnClickListener(click);
        	if (getActivity() != null) {
            	if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
                	// The guard stops a second worker when the view is rebuilt while a fetch is
                	// still running. The dialog is shown either way, and the next 98 or 110
                	// message dismisses the one held in `mProgressDialog`.
                	if (!mRequesting) {
                		mRequesting = true;
                		new Thread(new TTPodSingerDetailList(singer)) {}.start();
                	}
                	mProgressDialog = ProgressDialog.show(getActivity(), null,
							getString(R.string.loading), true, true);
            	} else {
            		adapter = new TwoLineMusicAdapter(getActivity(), showTTPodTitle, 1);
            		mSingMusicList.setAdapter(adapter);
            		mSingMusicList.setOnItemClickListener(listener);
            	} 
        	}
        }
	}
	
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (GeakMusicService.mMusicService != null) {
				// "GeakAudio" is the default when no device has been stored. Both buttons act only
				// when `getRenderExist` returns 1 for that uuid; any other result makes the click
				// do nothing.
				String uuid = device_info.getString("uuid", "GeakAudio");
				int result = GeakMusicService.mMusicService.getRenderExist(uuid);
				if (result == 1) {
					switch (v.getId()) {
					case R.id.playallmusic:
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						GeakMusicService.mMusicService.setmAutoPlay(false);
						GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
						// Play-all passes -1 as the add position, add-all below passes -2, and a
						// row click passes its own index.
						GeakMusicService.mMusicService.setToAddPosition(-1);
						GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;
					case R.id.add_all_menu_image:
						if (getActivity() != null) {
							GeakMusicService.mMusicService.setBindShow(true);
							GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
							GeakMusicService.mMusicService.setToAddPosition(-2);
							GeakMusicService.mMusicService.downLoadPlayList(getActivity(), null);
						}
						break;
						default:
							break;
					}
				}
			}
		}
	};
	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(104);
		}
	}

	public class TTPodSingerDetailList implements Runnable {
		private String singer;

		public TTPodSingerDetailList(String singer) {
			this.singer = singer;
		}

		@Override
		public void run() {
			// Any exception from the fetch becomes message 110. The finally posts the flag reset
			// to the same handler, so it runs on the main thread after any 98 or 110 message
			// already queued.
			try {
				requestByGet(singer);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(110);
			} finally {
				handler.post(new Runnable() {
					public void run() {
						mRequesting = false;
					}
				});
			}
		}
	}

	public void requestByGet(String singer) throws Exception {
		// The singer is URL-encoded as UTF-8. A null singer is joined by string concatenation as
		// the text "null".
		String path = "http://api.dongting.com/recommend/singer_detail?q="
				+ (singer != null ? URLEncoder.encode(singer, "UTF-8") : singer) + "&f=f1580";
		// Without the service, no request is made and no message is sent, so the cancelable
		// progress dialog stays until the user dismisses it.
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setBindId("");
			GeakMusicService.mMusicService
					.setBindBaseUrl("http://api.dongting.com/recommend/singer_detail");
			URL url = new URL(path); 
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(5000);
			try {
				urlConn.connect();
				// Any status other than 200 sends 110. A 200 whose body fails to parse still sends
				// 98, because `parseJsonMulti` catches `JSONException`; if no song was added,
				// `showAdapter` then posts 111.
				if (urlConn.getResponseCode() == 200) {
					String result = Util.readAsString(urlConn.getInputStream(),
							"UTF-8");
					parseJsonMulti(result);
					handler.sendEmptyMessage(98);
				} else {
					handler.sendEmptyMessage(110);
				}
			} finally {
				urlConn.disconnect();
			}
		}
	}

	/**
	 * Parses only when "code" is nonzero. Each "data" entry becomes a `Music` with id, title,
	 * singer, album and type values 1 and 3, and its url_list is gathered into a bitrate-to-url
	 * map. Results are appended to `ttpodTitle`, which is never cleared here.
	 */
	private void parseJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("code");
			if (errorno != 0) {
				// The preferred bitrate, "128" by default, is handed with the map to
				// `TTPodUtils.getDataInfo`; the `Music` it returns replaces `dataInfo`.
				String stream = device_info.getString("MusicStream", "128");
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Map<String, String> bitMusic = new HashMap<String, String>();
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("_id"));
					dataInfo.setTitle(jsonObject.getString("name"));
					dataInfo.setSinger(jsonObject.getString("singer_name"));
					dataInfo.setAlbum(jsonObject.getString("album_name"));
					dataInfo.setMetadataType(1);
					dataInfo.setMusicType(3);
					JSONArray urlArray = jsonObject.getJSONArray("url_list");
					int count = urlArray.length();
					for (int n = 0; n < count; n++) {
						JSONObject urlListObject = (JSONObject) urlArray.opt(n);
						// Each url_list entry overwrites the duration. For entries lasting 3:00
						// and then 3:01, the song keeps the 3:01 value.
						int time = Util.formatStringTimeToMillSeconds(urlListObject.getString("duration"));
						dataInfo.setTime(time);
						String url = urlListObject.getString("url");
						String bitrate = urlListObject.getString("bitrate");
						// Entries with an empty url are left out of the map. Two entries with the
						// same bitrate keep the later url.
						if ((urlListObject != null)
								&& (urlListObject.getString("url") != null)
								&& (!urlListObject.getString("url").equals(""))) {
							bitMusic.put(bitrate, url);
						}
					}
					dataInfo = TTPodUtils.getDataInfo(stream, dataInfo, bitMusic);
					ttpodTitle.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ProgressDialog mProgressDialog;
	@SuppressLint("HandlerLeak") 
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 98:
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 110:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mSingMusicList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mSingMusicList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When the copied list is empty this posts 111. Otherwise it queues one image download per
	 * song, shows the play-all bar, and either creates the adapter the first time or refreshes the
	 * existing one.
	 */
	private void showAdapter() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// This branch only reallocates the list; no view is updated and no message is sent.
		if (ttpodTitle == null) {
			ttpodTitle = new ArrayList<Music>();
		} else {
			showTTPodTitle.clear();
			showTTPodTitle.addAll(ttpodTitle);
			if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
				handler.sendEmptyMessage(111);
			}  else {
				int size = showTTPodTitle.size();
        		for (int i = 0; i < size; i++) {
        			if (GeakMusicService.mMusicService != null) {
        				GeakMusicService.mMusicService.executorService
        					.submit(new DownloadTTPodAlbumUrl.TTPodAlbumImageList(showTTPodTitle.get(i)));
        			}
        		}
				mPlayAllText.setVisibility(View.VISIBLE);
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new TwoLineMusicAdapter(getActivity(), showTTPodTitle, 1);
						mSingMusicList.setAdapter(adapter);
						mSingMusicList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showTTPodTitle, 1);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Needs a stored device uuid other than the default, or only a toast is shown. The service is
	 * set to the tapped position and the whole list, and `checkPlayMode` runs before playback
	 * starts.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (GeakMusicService.mMusicService != null) {
				String uuid = device_info.getString("uuid", "GeakAudio");
				if (uuid != null && !uuid.equals("GeakAudio")) {
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					GeakMusicService.mMusicService.setMusicPosition(position);
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
					GeakMusicService.mMusicService.setToAddPosition(position);
					GeakMusicService.mMusicService.checkPlayMode();
					String currentURL = showTTPodTitle.get(position).getUrl();
					// The transport URI is sent only when the song resolved to a non-empty url;
					// otherwise the service state is set but nothing plays.
					if (currentURL != null && !currentURL.equals("")) {
						String metadata = GeakMusicService.mMusicService
								.getMetadata(showTTPodTitle, currentURL, position);
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(
								currentURL, metadata);
					}
				} else {
					if (getActivity() != null) {
						Toast.makeText(getActivity(),
								getString(R.string.uuid_is_null),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};
}
