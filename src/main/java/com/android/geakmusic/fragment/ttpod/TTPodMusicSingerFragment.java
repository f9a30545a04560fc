/*
 * Loads a list of singers from a remote `singer_list` endpoint, shows them with images, and opens
 * a per-singer list fragment when one is tapped. A worker thread fetches and parses the data into
 * `ttpodTitle`, then messages the handler. Code 106 copies the results into `showTTPodTitle` and
 * binds the adapter, 110 shows a disconnected image, and 111 shows an empty view. `mRequesting`
 * blocks duplicate fetches, and `pos` remembers the tapped row so the list scrolls back to it when
 * the view is rebuilt.
 */
package com.android.geakmusic.fragment.ttpod;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AlbumPageAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPodMusicSingerFragment extends Fragment {
	private List<Music> ttpodTitle = new ArrayList<Music>();
	private List<Music> showTTPodTitle = new ArrayList<Music>();
	private ListView mSingerList;
	private AlbumPageAdapter adapter;
	private ImageView mNoneMusic;
	/**
	 * Index of the last tapped row. It is restored with `setSelection` only when the rebuilt view
	 * already has that many entries.
	 */
	private int pos;
	// Set while a worker is fetching the list. Read and written only on the main thread.
	private boolean mRequesting;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qting_channel_fragment,
                container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			if (GeakMusicService.mMusicService != null) {
                GeakMusicService.mMusicService.setCurrentFragment((Fragment)this);
			} 
			mSingerList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			
			// An empty list means nothing has been loaded yet. The guard starts a fetch only if
			// none is running, but the dialog is shown every time.
			if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
				if (!mRequesting) {
					mRequesting = true;
					new Thread(new TTPodSingerList()) {}.start();
				}
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);
				 
			} else {
				adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
				mSingerList.setAdapter(adapter);
				mSingerList.setOnItemClickListener(listener);
				// Guards against a stale index larger than the current list, for example pos 12
				// with 10 singers.
				if (pos < showTTPodTitle.size()) {
					mSingerList.setSelection(pos);
				}
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(103);
		}
	}

	public class TTPodSingerList implements Runnable {

		@Override
		public void run() {
			try {
				requestByGet();
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure becomes 110. Here the handler itself clears `mRequesting` on every
				// message, instead of a separate post.
				handler.sendEmptyMessage(110);
			}
		}
	}

	public void requestByGet() throws Exception {
		// A fixed query: id=-1 and no per-user parameters, so each fetch asks for the same list.
		String path = "http://api.dongting.com/recommend/singer_list?id=-1&f=f1580";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
		urlConn.setConnectTimeout(5000);
		urlConn.connect();
		// Non-200 responses send 110. A 200 with bad JSON still sends 106, and `showAdapter` then
		// finds no singers and posts 111.
		if (urlConn.getResponseCode() == 200) {
			String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
			parseJsonMulti(result);
			handler.sendEmptyMessage(106);
		} else {
			handler.sendEmptyMessage(110);
		}
		} finally {
			urlConn.disconnect();
		}
	}

	private void parseJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("code");
			// Parses only when "code" is nonzero. Each "data" entry keeps its id, title and
			// picture url, and is appended to `ttpodTitle` without clearing it.
			if (errorno != 0) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("pic_url"));
					dataInfo.setMetadataType(1);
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
			// Runs before the switch, so any message, including the 111 sent from `showAdapter`,
			// ends the request state.
			mRequesting = false;
			switch (msg.what) {
			case 106:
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
					mSingerList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mSingerList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Copies the parsed singers into `showTTPodTitle`. It posts 111 when there are none; otherwise
	 * it creates the adapter on first use, or resets its items and notifies it.
	 */
	private void showAdapter() {
		if (ttpodTitle != null) {
			showTTPodTitle.clear();
			showTTPodTitle.addAll(ttpodTitle);
			if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
				handler.sendEmptyMessage(111);
			}  else {
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
						mSingerList.setAdapter(adapter);
						mSingerList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showTTPodTitle);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Saves the row, passes the tapped singer's id as the long "msgId", and replaces
			// `fragment_page`. The back stack entry means pressing back re-runs
			// `onActivityCreated` here with the cached list and `pos`.
			if (getActivity() != null) {
				pos = position;
				long msgId = showTTPodTitle.get(position).getId();
				Fragment ttpodSingerListFragment1 = new TTPodMusicSingerListFragment();
				FragmentManager ttpodSingerListFragmentManager1 = getActivity().getSupportFragmentManager();
				FragmentTransaction ttpodSingerListFragmentTransaction1 = ttpodSingerListFragmentManager1.beginTransaction();
				Bundle bundle1 = new Bundle();
				bundle1.putLong("msgId", msgId);
				ttpodSingerListFragment1.setArguments(bundle1);
				ttpodSingerListFragmentTransaction1.replace(R.id.fragment_page, ttpodSingerListFragment1);
				ttpodSingerListFragmentTransaction1.addToBackStack(null);
				// Commit the transaction
				ttpodSingerListFragmentTransaction1.commit();
			}
		}
	};
}
