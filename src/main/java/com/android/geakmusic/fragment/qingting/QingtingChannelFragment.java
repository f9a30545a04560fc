/*
 * Shows the top-level list of radio categories fetched over HTTP, and opens the next screen when
 * an entry is tapped. onActivityCreated either starts a background download or, when showList
 * already holds entries from an earlier visit, rebinds them. The worker thread parses the JSON
 * into tempList and posts message codes to mHandler. On the main thread, the handler copies
 * tempList into showList and fills the list, or shows the empty or disconnected image. Entries
 * whose itemtype is "Category" open a QingtingChildChannelFragment and others open a
 * QingtingPlayChannelFragment, each pushed on the back stack.
 */
package com.android.geakmusic.fragment.qingting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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

public class QingtingChannelFragment extends Fragment {
	private ListView mAlbumList;
	/**
	 * This is the list the adapter displays; it is only refilled from tempList in showAlbumList.
	 */
	private List<Music> showList = new ArrayList<Music>();
	public List<Music> tempList = new ArrayList<Music>(); // 获取到的多有专辑列表
	private ProgressDialog mProgressDialog;
	/**
	 * Position of the last tapped entry, kept with the fragment instance so the list can scroll
	 * back to it when the view is rebuilt.
	 */
	private int pos;
	private ImageView mNoneMusic;
	private DirectoryListAdapter adapter;
	private SharedPreferences device_info;
	/**
	 * A value of 2 selects settings_fragment_page as the container for the next fragment. Any
	 * other value selects fragment_page, including the default 0 when no arguments were set.
	 */
	private int tonePage;
	/**
	 * Passed unchanged to the play fragment as backStackCount; the child list passes 4.
	 */
	private int backStackCount = 3;
	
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
			// Read by the click listener to look up a saved local channel id.
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			
			if(getArguments()!=null){
				tonePage = getArguments().getInt("tonePage");
			}
	
			// Views are looked up in the activity's hierarchy, not in the view from onCreateView,
			// so this depends on the fragment's layout already being attached.
			mAlbumList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
	
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			// A fragment returning from the back stack keeps its fields while its view is rebuilt,
			// so a non-empty showList is rebound without downloading again.
			if (showList == null || showList.size() == 0) {
				// show all album
				new Thread(new DownloadChannelList()).start();
				// The dialog is cancelable and is dismissed by whichever result message arrives
				// first.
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

	class DownloadChannelList implements Runnable {
		public void run() {
			try {
				requestQingtingChannelByGet();
				// Returning normally counts as success and posts 50; the handler then turns an
				// empty tempList into the empty state. A thrown exception, such as a connect
				// timeout, posts 46.
				mHandler.sendEmptyMessage(50);
			} catch (Exception e) {
				mHandler.sendEmptyMessage(46);
				e.printStackTrace();
			}
		}
	}

	public void requestQingtingChannelByGet() throws Exception {
		String path = "http://api.qingting.fm/api/examplepartner/qtradiov2/categories?id=100002&deviceid=11111111111";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		// Only the connect timeout is set; the read timeout keeps the connection's default.
		urlConn.setConnectTimeout(5000);
		try {
		urlConn.connect();
		if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
			parseQingtingJsonMulti(result);
		} else {
			mHandler.sendEmptyMessage(46);
		}
		} finally {
			// Runs in finally so the connection is released even when reading or parsing throws.
			urlConn.disconnect();
		}
	}

	private void parseQingtingJsonMulti(String strResult) {
		try {
			// Cleared first, so a nonzero errorno leaves the list empty and showAlbumList then
			// posts 109.
			tempList.clear();
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("errorno");
			if (errorno == 0) {
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					// Each element needs id, name, type and itemtype. A missing key throws a
					// JSONException that stops the loop, and the entries added so far stay in
					// tempList.
					JSONObject jsonObject2 = (JSONObject) jsonArray.opt(i);
					Music channel = new Music();
					channel.setId(jsonObject2.getInt("id"));
					channel.setTitle(jsonObject2.getString("name"));
					channel.setType(jsonObject2.getString("type"));
					channel.setItemType(jsonObject2.getString("itemtype"));
					channel.setMetadataType(0);
					tempList.add(channel);
				}
			}
		} catch (JSONException e) {
			mHandler.sendEmptyMessage(46);
			e.printStackTrace();
		}
	}

	/**
	 * Created on the main thread, so these cases run there and may touch views. Case 46 swaps in
	 * the disconnected image, while 109 shows the image view without changing its picture.
	 */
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
		// The entries are copied rather than the list being shared, so the next parse clearing
		// tempList does not empty the adapter's data.
		showList.clear();
		showList.addAll(tempList);
		if(showList!=null && showList.size()!=0){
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
			// An empty result is routed through the handler's 109 case, which hides the list and
			// shows the empty image.
			mHandler.sendEmptyMessage(109);
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (getActivity() != null) {
				// Saved before navigating, so the list scrolls back here when this fragment
				// returns.
				pos = position;
				if (showList.get(position).getItemType().equals("Category")) {
					Fragment qtingChildChannelFragment = new QingtingChildChannelFragment();
					FragmentManager qtChildChannelFM = getActivity().getSupportFragmentManager();
					FragmentTransaction qtChildChannelTransaction = qtChildChannelFM.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("childChannel_id", (int) showList.get(position).getId());	
					bundle.putInt("tonePage", tonePage);
					qtingChildChannelFragment.setArguments(bundle);
					if(tonePage == 2){
						qtChildChannelTransaction.replace(R.id.settings_fragment_page, qtingChildChannelFragment);
					}else{
						qtChildChannelTransaction.replace(R.id.fragment_page, qtingChildChannelFragment);		
					}
					qtChildChannelTransaction.addToBackStack(null);
					qtChildChannelTransaction.commit();
				} else {
					int channelId = (int) showList.get(position).getId();
					// The local radio entry, matched by its displayed title, is redirected to the
					// id saved under LocalChannelId; -999 is the default that means nothing was
					// saved. For example, a stored 1234 opens channel 1234, while no stored value
					// keeps the entry's own id.
					if(showList.get(position).getTitle().equals(getString(R.string.local_radio))){
						int localChannelId = device_info.getInt("LocalChannelId", -999);
						if(localChannelId!=-999){
							channelId = localChannelId;
						}
					}
					Fragment qtPlayChannelFragment = new QingtingPlayChannelFragment();
					FragmentManager qtPlayChannelFM = getActivity().getSupportFragmentManager();
					FragmentTransaction qtPlayChannelTransaction = qtPlayChannelFM.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("channel_id", channelId);	
					bundle.putInt("tonePage", tonePage);
					bundle.putInt("backStackCount", backStackCount);
					qtPlayChannelFragment.setArguments(bundle);
					if(tonePage == 2){
						qtPlayChannelTransaction.replace(R.id.settings_fragment_page, qtPlayChannelFragment);
					}else{
						qtPlayChannelTransaction.replace(R.id.fragment_page, qtPlayChannelFragment);		
					}
					// Adding to the back stack lets Back return to this list, which then rebinds
					// from showList.
					qtPlayChannelTransaction.addToBackStack(null);
					qtPlayChannelTransaction.commit();
				}
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Sends 82 to the title handler each time the fragment starts, but only if that handler
		// exists.
		if(TitleMainActivity.mUpdateTitleHandle!=null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(82);
		}
	}
	
}
