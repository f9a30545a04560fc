/*
 * Lists the ranking charts. It fetches the chart list JSON on a worker thread, parses each chart
 * into a Music item with id, title and picture url, and shows them through AlbumPageAdapter from
 * the main-thread handler. Tapping a chart replaces the page container with
 * TTPodMusicRankingDetailFragment, passes it the chart id and adds the change to the back stack.
 * The fragment instance and its lists survive while its view is rebuilt, so on return
 * onActivityCreated reuses the loaded list and scrolls to the tapped row instead of fetching
 * again.
 */
package com.android.geakmusic.fragment.ttpod;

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

public class TTPodMusicRankingFragment extends Fragment {
	
	private ProgressDialog mProgressDialog;
	private ImageView mNoneMusic;
	private ListView mRankingList;

	private List<Music> ttpodTitle = new ArrayList<Music>();
	private List<Music> showTTPodTitle = new ArrayList<Music>();
	private AlbumPageAdapter adapter;
	
	/**
	 * The row last tapped, saved by the listener and restored when the view is rebuilt.
	 */
	private int pos;
	// Set while a worker is fetching the list. Read and written only on the main thread.
	private boolean mRequesting;
	
	private	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Cleared for every message, so after a failure or an empty result a later
			// onActivityCreated can start a new request.
			mRequesting = false;
			switch (msg.what) {
			case 101:
				showAdapter();
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				break;
			case 110:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				if(mNoneMusic != null){
					mRankingList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				if(mNoneMusic != null){
					mRankingList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
				
			default:
				break;
			}
		}
		
		
	};
	
	public TTPodMusicRankingFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.qting_channel_fragment, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() != null){
			
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			
			mRankingList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			// Fetches only while the list is empty. The dialog is shown even when a request is
			// already running, and that request's message dismisses it.
			if(showTTPodTitle == null || showTTPodTitle.size() == 0){
				if(!mRequesting){
					mRequesting = true;
					new Thread(new TTPodRankingList(){}).start();
				}
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),true,true);
			}else{
				// returning from the detail page: reuse the loaded list and restore the position
				adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
				mRankingList.setAdapter(adapter);
				mRankingList.setOnItemClickListener(listener);
				// Guards the restore. For example, pos 5 with only 3 rows is skipped.
				if(pos < showTTPodTitle.size()){
					mRankingList.setSelection(pos);
				}
			}
		}

	}



	@Override
	public void onStart() {
		
		super.onStart();
		if(TitleMainActivity.mUpdateTitleHandle != null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(103);
		}
	}

	public class TTPodRankingList implements Runnable{

		@Override
		public void run() {
			try {
				requestByGet();
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception in the request or connection is shown as the disconnect image
				// through message 110.
				handler.sendEmptyMessage(110);
			} 
		}
		
	}

	public void requestByGet() throws Exception{
		final String path = "http://api.dongting.com/recommend/rank?f=f1580";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
		// 5000 ms limits only connecting; reads have no timeout here.
		urlConn.setConnectTimeout(5*1000);
		urlConn.connect();
		if(urlConn.getResponseCode() == 200){
			String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
			parseJsonMulti(result);
			// Parse errors are caught in parseJsonMulti, so 101 is still posted, and showAdapter
			// turns an empty result into message 111.
			handler.sendEmptyMessage(101);
		}else{
			handler.sendEmptyMessage(110);
		}
		} finally {
			urlConn.disconnect();
		}
		
	}
	
	/**
	 * Appends to ttpodTitle without clearing it, and reads entries only when code is non-zero.
	 */
	private void parseJsonMulti(String strResult) {

		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("code");
			if(errorno != 0){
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

	private void showAdapter() {

		if(ttpodTitle != null){
			showTTPodTitle.clear();
			showTTPodTitle.addAll(ttpodTitle);
			// The list is never null here, so only the empty case posts 111.
			if(showTTPodTitle == null || showTTPodTitle.size() == 0){
				handler.sendEmptyMessage(111);
			}else{
				if(adapter == null){
					if(getActivity() != null){
						adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
						mRankingList.setAdapter(adapter);
						mRankingList.setOnItemClickListener(listener);
					}
					
				}else{
					adapter.setListItem(showTTPodTitle);
					adapter.notifyDataSetChanged();
				}
			}
			
		}
	}
	
	
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if(getActivity() != null){
				pos = position;
				// Reads ttpodTitle, which holds the same items as showTTPodTitle after
				// showAdapter, so the row position maps to the same chart. The id came from
				// getInt, so the int cast keeps its value.
				int msgId = (int) ttpodTitle.get(position).getId();
				String instr = ttpodTitle.get(position).getImageUrl();
				FragmentManager ttpodRankDetFragmentManager;
				FragmentTransaction  ttpodRankDetFragmentTransaction;
				Fragment ttpodRankDetFragment = new TTPodMusicRankingDetailFragment();
				ttpodRankDetFragmentManager = getActivity().getSupportFragmentManager();
				ttpodRankDetFragmentTransaction = ttpodRankDetFragmentManager.beginTransaction();
				Bundle bundle = new Bundle();
				// The detail fragment reads this same "msgId" key with getInt in its
				// onActivityCreated.
				bundle.putInt("msgId", msgId);
				ttpodRankDetFragment.setArguments(bundle);
				ttpodRankDetFragmentTransaction.replace(R.id.fragment_page, ttpodRankDetFragment);
				// Lets the back key return here, where onActivityCreated runs again with the
				// retained list and pos.
				ttpodRankDetFragmentTransaction.addToBackStack(null);
				ttpodRankDetFragmentTransaction.commit();
			}
		}
	};
	
}
