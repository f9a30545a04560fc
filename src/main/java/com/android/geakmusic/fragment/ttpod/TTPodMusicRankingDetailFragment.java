/*
 * Shows the songs of one ranking chart. It reads the chart id from its arguments and fetches that
 * chart's detail JSON on a worker thread, turning each entry into a Music item in ttpodTitle. The
 * worker then posts a message to the main-thread handler, which copies the items into
 * showTTPodTitle, builds or refreshes the list adapter and closes the loading dialog. On failure
 * or an empty result the handler swaps the list for an image instead. showTTPodTitle is the list
 * handed to the music service on a row tap and on the play-all and add-all controls.
 */
package com.android.geakmusic.fragment.ttpod;

import android.app.Activity;
import android.app.ProgressDialog;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPodMusicRankingDetailFragment extends Fragment {
	
	private RelativeLayout mPlayAllText;
	private ImageView mNoneMusic;
	private int msgId;
	private ListView mRankMusicList;
	private TwoLineMusicAdapter adapter;
	private ProgressDialog mProgressDialog;
	private ImageView mAddAll;
	private TextView playAllMusic;
	
	/**
	 * Filled by parseJsonMulti on the worker thread; the main thread reads it only after the
	 * handler message that the worker posts once parsing is done.
	 */
	private List<Music> ttpodTitle = new ArrayList<Music>();
	/**
	 * Main-thread copy that backs the adapter and is passed to the music service as the play list.
	 */
	private List<Music> showTTPodTitle = new ArrayList<Music>();
	
	/**
	 * Assigned in onActivityCreated; the click listeners and parseJsonMulti read it, so they rely
	 * on that having run first.
	 */
	private SharedPreferences device_info;
	
	/**
	 * Acts only when the service exists and getRenderExist returns 1 for the stored uuid
	 * ("GeakAudio" when none is saved); otherwise the click is ignored.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if(GeakMusicService.mMusicService != null){
				String uuid = device_info.getString("uuid", "GeakAudio");
				int result = GeakMusicService.mMusicService.getRenderExist(uuid);
				if(result == 1){
					switch (v.getId()) {
					case R.id.playallmusic:
						
						// Play-all hands over the whole list with owner control and auto play off
						// and to-add position -1, then has the service send the list to the
						// device.
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						GeakMusicService.mMusicService.setmAutoPlay(false);
						GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
						GeakMusicService.mMusicService.setToAddPosition(-1);
			        	GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;
					case R.id.add_all_menu_image:
						// Add-all uses to-add position -2, unlike play-all's -1, and passes the
						// list to downLoadPlayList with the current activity.
						GeakMusicService.mMusicService.setBindShow(true);
						GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
						GeakMusicService.mMusicService.setToAddPosition(-2);
						GeakMusicService.mMusicService.downLoadPlayList(getActivity(),null);
					
						break;
					}
				}
				
			}
			
		}
	};
		
	/**
	 * Created on the main thread, so the views below are touched only there: 102 shows the list,
	 * 110 shows the disconnect image, and 111 shows the empty image with its drawable unchanged.
	 */
	private	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 102:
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
					// mRankMusicList is set in the same onActivityCreated block as mNoneMusic, so
					// it is present whenever this check passes.
					mRankMusicList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				if(mNoneMusic != null){
					mRankMusicList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				
				}
				break;
			
			}
		}
		
		
	};
	
	public TTPodMusicRankingDetailFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The views are looked up later through the activity in onActivityCreated, not through
		// this inflated view.
		final View v = inflater.inflate(R.layout.local_music_library_activity, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getActivity() != null){
			
			// Read before the worker starts because parseJsonMulti reads MusicStream from these
			// preferences on the worker thread.
			device_info = getActivity().getSharedPreferences("last_select_device", Activity.MODE_PRIVATE);
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			
			// The key must match the one the ranking list fragment puts in the bundle;
			// getArguments must not return null here.
			msgId  = getArguments().getInt("msgId"); 
			mPlayAllText = (RelativeLayout) getActivity().findViewById(R.id.play_all_text);
			mAddAll = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
			mAddAll.setOnClickListener(click);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
			mRankMusicList = (ListView) getActivity().findViewById(R.id.listAllMusic);
			// The worker's result reaches the handler only after this method returns, so the
			// dialog created on the next line already exists when a message checks it.
			new Thread(new TTPodMusicRankingDetailList(msgId)).start();
			// The dialog is indeterminate and cancelable, so the user can close it while loading.
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),true,true);
			playAllMusic = (TextView) getActivity().findViewById(R.id.playallmusic);
			playAllMusic.setOnClickListener(click);
			
		}
	
	}



	@Override
	public void onStart() {
		
		super.onStart();
		if(TitleMainActivity.mUpdateTitleHandle != null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(104);
		}
	}
	

	/**
	 * Wraps requestByGet so that any exception from it, such as a connect timeout or read error,
	 * shows the disconnect image through message 110.
	 */
	public class TTPodMusicRankingDetailList implements Runnable{
		private long msgId;
		public TTPodMusicRankingDetailList(long msgId){
			this.msgId = msgId;
		}
		@Override
		public void run() {
			try {
				requestByGet(msgId);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(110);
			} 
		}
		
	}
	
	
	
	/**
	 * Stores the id and the base address in the service, then appends the id as a query parameter.
	 * With no service, nothing is fetched and no message is posted.
	 */
	public void requestByGet(long msgId) throws Exception{
		
		final String path = "http://api.dongting.com/recommend/rank_detail?id="+msgId+"&f=f1580";
		
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setBindId(msgId+"");
			GeakMusicService.mMusicService.setBindBaseUrl("http://api.dongting.com/recommend/rank_detail");
			
			URL url = new URL(path);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			try {
			// 5 × 1000 = 5000 ms, and it limits only the connect step; no read timeout is set.
			urlConn.setConnectTimeout(5*1000);
			urlConn.connect();
			if(urlConn.getResponseCode() == 200){
				String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
				// JSON errors are caught inside parseJsonMulti, so 102 is still posted. For
				// example, a malformed third entry keeps the first two songs, and an empty result
				// becomes message 111 in showAdapter.
				parseJsonMulti(result);
				handler.sendEmptyMessage(102);
			}else{
				handler.sendEmptyMessage(110);
			}
			} finally {
				// Runs whether the request succeeds or throws, releasing the connection either
				// way.
				urlConn.disconnect();
			}
		}
		
	}

	

	/**
	 * Appends to ttpodTitle without clearing it, so each call adds to any items already there.
	 */
	private void parseJsonMulti(String strResult) {

		try {
			JSONObject jsonObj;
			jsonObj = new JSONObject(strResult);
			// Entries are read only when code is non-zero; otherwise nothing is added and
			// showAdapter posts 111.
			int errorno = jsonObj.getInt("code");
			if(errorno != 0){

				// The preferred bitrate key falls back to "128" when none is saved.
				String stream = device_info.getString("MusicStream", "128");
				
				JSONArray jsonArray = jsonObj.getJSONArray("data");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					// Maps each bitrate string to its url. Entries with an empty url are skipped,
					// and a repeated bitrate keeps the later url.
					Map<String,String> bitMusic = new HashMap<String,String>(); 
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("_id"));
					dataInfo.setTitle(jsonObject.getString("name"));
					dataInfo.setSinger(jsonObject.getString("singer_name"));
					dataInfo.setAlbum(jsonObject.getString("album_name"));
					dataInfo.setMetadataType(1);
					dataInfo.setMusicType(3);
					JSONArray urlArray = jsonObject.getJSONArray("url_list");
					int count = urlArray.length();
					for (int n = 0;n < count;n++) {
						JSONObject urlListObject = (JSONObject) urlArray.opt(n);
						// Each url entry overwrites the time and url. For example, entries for 128
						// then 320 leave the 320 entry's values in dataInfo when getDataInfo is
						// called.
						int time = Util.formatStringTimeToMillSeconds(urlListObject.getString("duration"));
						dataInfo.setTime(time);
						String bitrate = urlListObject.getString("bitrate");
						String url = urlListObject.getString("url");
						dataInfo.setUrl(url);
						if(url != null && !url.equals("")){
							bitMusic.put(bitrate, url);
						}
					}
					
					// pick the url matching the preferred stream bitrate
					dataInfo = TTPodUtils.getDataInfo(stream, dataInfo, bitMusic);
					
					ttpodTitle.add(dataInfo);
				}
			}
		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		
		
	}


	/**
	 * Runs on the main thread from message 102.
	 */
	private void showAdapter() {
		

		if(ttpodTitle == null ){
			ttpodTitle = new ArrayList<Music>();
		}else{
			// The contents are replaced in place, so showTTPodTitle stays the same list object
			// across reloads.
			showTTPodTitle.clear();
			showTTPodTitle.addAll(ttpodTitle);
			if(showTTPodTitle != null && showTTPodTitle.size() != 0){
				int size = showTTPodTitle.size();
				for(int i = 0;i < size;i ++){
					if(GeakMusicService.mMusicService != null){
						// Submits one album-image download task per song to the service's
						// executor; no tasks are queued when the service is absent.
						Runnable albumImgList = new DownloadTTPodAlbumUrl.TTPodAlbumImageList(showTTPodTitle.get(i));
						GeakMusicService.mMusicService.executorService.submit(albumImgList);
					}
				}
				
				mPlayAllText.setVisibility(View.VISIBLE);
				// The first call builds the adapter and row listener, and later calls reuse the
				// adapter. If the activity is gone, no adapter is made.
				if(adapter == null){
					if(getActivity() != null){
						adapter = new TwoLineMusicAdapter(getActivity(), showTTPodTitle, 1);
						mRankMusicList.setAdapter(adapter);
						mRankMusicList.setOnItemClickListener(listener);
					}
					
				}else{
					adapter.setListItem(showTTPodTitle, 1);
					adapter.notifyDataSetChanged();
				}
				
				
			}else{
				// Posted to this same handler, so it is handled after the current 102 message
				// finishes.
				handler.sendEmptyMessage(111);
			}
			
		}
		

		
	
	}
	
	/**
	 * A uuid equal to the "GeakAudio" default means no device was chosen, so a toast is shown
	 * instead. Otherwise the tapped row's list and position are set in the service and its url is
	 * sent to the device. A song with an empty url updates the service state but is not sent.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if(GeakMusicService.mMusicService != null){
				
				String uuid = device_info.getString("uuid", "GeakAudio");
				if(uuid != null && !uuid.equals("GeakAudio")){
					
				
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					GeakMusicService.mMusicService.setMusicPosition(position);
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
					GeakMusicService.mMusicService.setToAddPosition(position);
					
					GeakMusicService.mMusicService.checkPlayMode();
					String currentURL = showTTPodTitle.get(position).getUrl();
					if(currentURL != null && !currentURL.equals("")){
						String metadata = GeakMusicService.mMusicService.getMetadata(showTTPodTitle, currentURL,position);
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL,metadata);
					}
				}else{
					if(getActivity() != null){
						Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_SHORT).show();
					}
					
				}
				
			}
		}
	};

}
