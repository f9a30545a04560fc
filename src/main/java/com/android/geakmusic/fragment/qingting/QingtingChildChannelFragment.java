/*
 * Shows the entries inside one radio category, whose id arrives as childChannel_id in the
 * arguments, fetched over HTTP on a worker thread. Results flow through tempList and mHandler:
 * parsing builds tempList, and message 50 copies it into showList on the main thread. Messages 46
 * and 109 show the disconnected or the empty image. Tapping a nested "Category" entry downloads
 * its children into this same fragment, while any other entry opens a QingtingPlayChannelFragment
 * in the container chosen by tonePage.
 */
package com.android.geakmusic.fragment.qingting;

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
import com.android.geakmusic.adapter.DirectoryListAdapter;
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

public class QingtingChildChannelFragment extends Fragment {
	private ListView mAlbumList;
	/**
	 * Replaced by a new list on each parse rather than cleared in place.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showList = new ArrayList<Music>();
	private int pos;
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private DirectoryListAdapter adapter;
	private int tonePage;
	/**
	 * Passed to the play fragment as backStackCount, one more than the top-level list's 3.
	 */
	private int backStackCount = 4;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v =  inflater.inflate(R.layout.qting_channel_fragment, container, false);
		return v;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getActivity()!=null){
			if(GeakMusicService.mMusicService!=null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			// getArguments must be non-null here; the top-level list supplies both childChannel_id
			// and tonePage when it opens this fragment.
			int childChannel_id = getArguments().getInt("childChannel_id");
			tonePage = getArguments().getInt("tonePage");
			
			mAlbumList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
	
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			
			// A non-empty showList means the fragment is returning from the back stack, so it is
			// rebound instead of fetched again.
			if (showList == null || showList.size() == 0) {
				new Thread(new DownloadChildChannelList(childChannel_id)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);
			}else{
				adapter = new DirectoryListAdapter(getActivity(),showList);
				mAlbumList.setAdapter(adapter);
				mAlbumList.setOnItemClickListener(listener);
				/* 解决回到上一次位置的问题 */
				if (pos < showList.size()) {
					mAlbumList.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Holds the category id to fetch, so the same runnable serves both the first load and later
	 * in-place drill-downs.
	 */
	class DownloadChildChannelList implements Runnable {
		private int id;
		public DownloadChildChannelList(int id){
			this.id = id;
		}
		public void run() {
			try {
				requestQingtingChildChannelByGet(id);
				mHandler.sendEmptyMessage(50);
			} catch (Exception e) {
				// Any exception, such as a connect timeout, ends in the disconnected image.
				mHandler.sendEmptyMessage(46);
				e.printStackTrace();
			}
		}
	}

	public void requestQingtingChildChannelByGet(int id) throws Exception {
		// The category id is appended to the query string as a decimal integer.
		String path = "http://api.qingting.fm/api/examplepartner/qtradiov2/categories?id=" + id + "&deviceid="+"11111111111";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(5000);
			urlConn.connect();
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
				parseQingtingChildChannelJsonMulti(result);
			} else {
				mHandler.sendEmptyMessage(46);
			}
		} finally {
			// Runs in finally so the connection is released even when reading or parsing throws.
			urlConn.disconnect();
		}
	}

	/**
	 * A JSONException here is only logged, not posted, so malformed data ends in the empty state
	 * (109) rather than the disconnected image. tempList is replaced by a fresh list, so a nonzero errorno
	 * also ends there.
	 */
	private void parseQingtingChildChannelJsonMulti(String strResult) {
		List<Music> list = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("errorno");
			if (errorno == 0) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject2.getInt("id"));
					dataInfo.setTitle(jsonObject2.getString("name"));
					dataInfo.setType(jsonObject2.getString("type"));
					dataInfo.setItemType(jsonObject2.getString("itemtype"));
					dataInfo.setMetadataType(0);
					list.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Assigned even after a JSONException, so entries parsed before the failing element are
		// still shown.
		tempList = list;
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 46: // network error
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mAlbumList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				break;
			case 50: // list downloaded
				showAlbumList();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 109: // empty list
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mAlbumList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
		}

	};

	public void showAlbumList() {
		if(tempList==null){
			tempList = new ArrayList<Music>();
		}
		// showList is refilled in place rather than replaced, because the adapter holds this same
		// list object.
		showList.clear();
		showList.addAll(tempList);
		
		if (showList != null && showList.size() != 0) {
			if (adapter == null) {
				if (getActivity() != null) {
					adapter = new DirectoryListAdapter(getActivity(), showList);
					mAlbumList.setAdapter(adapter);
					mAlbumList.setOnItemClickListener(listener);
				}
			} else {
				adapter.setListItem(showList);
				adapter.notifyDataSetChanged();
			}

		}else{
			mHandler.sendEmptyMessage(109);
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A nested category reloads this fragment in place without touching pos or the back
			// stack, so Back leaves the child list entirely. Because the adapter already exists,
			// the 50 result updates it through setListItem and notifyDataSetChanged.
			if (showList.get(position).getItemType().equals("Category")) {
				int chanelId = (int) showList.get(position).getId();
				new Thread(new DownloadChildChannelList(chanelId)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);				
			} else {
				if(getActivity()!=null){
					// Saved before navigating, so the list scrolls back here when this fragment
					// returns.
					pos = position;
					Fragment qtPlayChannelFragment = new QingtingPlayChannelFragment();
					FragmentManager qtPlayChannelFM = getActivity().getSupportFragmentManager();
					FragmentTransaction qtPlayChannelTransaction = qtPlayChannelFM.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("channel_id", (int) showList.get(position).getId());	
					bundle.putInt("tonePage", tonePage);
					bundle.putInt("backStackCount", backStackCount);
					qtPlayChannelFragment.setArguments(bundle);
					// A tonePage of 2 targets settings_fragment_page; any other value targets
					// fragment_page.
					if(tonePage == 2){
						qtPlayChannelTransaction.replace(R.id.settings_fragment_page, qtPlayChannelFragment);
					}else{
						qtPlayChannelTransaction.replace(R.id.fragment_page, qtPlayChannelFragment);		
					}
					qtPlayChannelTransaction.addToBackStack(null);
					qtPlayChannelTransaction.commit();
				}
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Sends 82 to the title handler on every start, but only if that handler exists.
		if(TitleMainActivity.mUpdateTitleHandle!=null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(82);
		}
	}
	
}
