/*
 * Loads the station list of one Qingting channel and lets the user either play a station on the
 * selected device or pick it for an alarm. onActivityCreated reads channel_id, tonePage and
 * backStackCount from the arguments and starts DownloadStationList on a worker thread. That thread
 * fetches the JSON and parses it into tempList, then reports the outcome to mHandler by message
 * code. On the UI thread, message 51 makes showAlbumList copy tempList into showList and bind the
 * adapter, and the click listener indexes into showList.
 */
package com.android.geakmusic.fragment.qingting;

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

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.QingtingDetailAdapter;
import com.android.geakmusic.custom.Alarm;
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

public class QingtingPlayChannelFragment extends Fragment{

	private ListView mStationList;
	/**
	 * Filled by parseQingtingGetMulti on the worker thread; the UI thread reads it only after the
	 * worker has posted message 51.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	/**
	 * Copy of tempList that backs the adapter; click positions index into it, and it is handed to
	 * the service as the play list.
	 */
	private List<Music> showList = new ArrayList<Music>();
	private ProgressDialog mProgressDialog;
	private QingtingDetailAdapter adapter;
	private ImageView mNoneMusic;
	private SharedPreferences device_info;
	private String uuid = "";
	/**
	 * Read from the arguments and passed to the adapter; the value 2 makes a click fill in the
	 * alarm being edited instead of starting playback.
	 */
	private int tonePage;
	private int backStackCount;
	/**
	 * Prefixed to each station's relative HLS path from the response, while httpHeadURL is
	 * prefixed to the relative HTTP path.
	 */
	private String hlsHeadURL = "http://m.hz.qingting.fm";
	private String httpHeadURL = "http://http.hz.qingting.fm";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qting_channel_fragment, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity()!=null){
			if(GeakMusicService.mMusicService!=null) {
				GeakMusicService.mMusicService.setCurrentFragment(QingtingPlayChannelFragment.this);
			}
			device_info = getActivity().getSharedPreferences("last_select_device",Context.MODE_PRIVATE);	
			int channelId = getArguments().getInt("channel_id");
			tonePage = getArguments().getInt("tonePage");
			backStackCount = getArguments().getInt("backStackCount");
			mStationList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.qting_none_music_image);
			// The request does blocking network I/O, so it runs off the UI thread and sends its
			// outcome back through mHandler.
			Thread thread = new Thread(new DownloadStationList(channelId));
		    thread.start();
		    mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
		}
	}
	
	/**
	 * Turns the worker's codes into view changes on the thread that created the fragment: 46 shows
	 * the network error image, 51 binds the downloaded list, and 109 shows the placeholder image
	 * without changing its picture.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 46://显示网络错误的消息
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				if(mNoneMusic != null){	
					mStationList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 51: //显示下载结果
				showAlbumList();
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				break;
			case 109:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				if(mNoneMusic != null){	
					mStationList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};
	
	//下载做任务线程
	public class DownloadStationList implements Runnable{
		private int id;
		public DownloadStationList(int id){
			this.id = id;
		}
		@Override
		public void run() {
			try{
				requestQingtingStationByGet(id);//用get方式请求
				mHandler.sendEmptyMessage(51);
			}catch (Exception e) {
				mHandler.sendEmptyMessage(46);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Asks for page 1 with up to 255 items of the channel and records the base URL and id with the
	 * service before connecting, so GeakMusicService.mMusicService must be non-null. A 200
	 * response body is decoded as UTF-8 and parsed into tempList, and any other status posts
	 * message 46. The connection is closed in finally even when reading throws.
	 */
	public void requestQingtingStationByGet(int id) throws Exception{
		  String path = "http://api.qingting.fm/api/sdzmkj/qtradiov2/items?id=" + id + "&curpage=1&pagesize=255&deviceid=11111111111";
		  GeakMusicService.mMusicService.setBindBaseUrl("http://api.qingting.fm/api/sdzmkj/qtradiov2/items");
		  GeakMusicService.mMusicService.setBindId(id+"");
		  URL url = new URL(path);
		  HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		  try{
		  urlConn.setConnectTimeout(5000);
		  urlConn.connect();
		  if(urlConn.getResponseCode()==200){
		    String result = Util.readAsString(urlConn.getInputStream(),"UTF-8");
		    parseQingtingGetMulti(result);
	  	  }else{
		    mHandler.sendEmptyMessage(46);
		  }
		  }finally{
		  urlConn.disconnect();
		  }
		}
	
	/**
	 * Rebuilds tempList from the response's data array; each element needs id, name, type, pic and
	 * mediainfo.transcode.hls and http. A missing key throws JSONException, which is caught here,
	 * so tempList keeps only the items parsed before the bad one.
	 */
	private void parseQingtingGetMulti(String strResult){
		try {
			tempList.clear();
			JSONObject jsonObjRecv  = new JSONObject(strResult);
			JSONArray jsonArray = jsonObjRecv.getJSONArray("data");
			int length = jsonArray.length();
			for(int i=0;i<length;i++){
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music songInfo = new Music();
				songInfo.setId(jsonObject.getInt("id"));
				songInfo.setTitle(jsonObject.getString("name"));
				songInfo.setType(jsonObject.getString("type"));
				songInfo.setImageUrl(jsonObject.getString("pic"));
				songInfo.setMetadataType(0);
				songInfo.setMusicType(1);
				JSONObject jsonObject2	= jsonObject.getJSONObject("mediainfo").getJSONObject("transcode");
				String Url	= jsonObject2.getString("hls");
				String otherUrl	= jsonObject2.getString("http");
				songInfo.setUrl(hlsHeadURL+Url);
				songInfo.setOtherUrl(httpHeadURL+otherUrl);
				tempList.add(songInfo);
			 }			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the UI thread after message 51; an empty result posts 109 instead of binding, and
	 * binding is skipped once the fragment is detached.
	 */
	public void showAlbumList(){
		if(tempList == null){
			tempList = new ArrayList<Music>();
		}
		showList.clear();
		showList.addAll(tempList);
		if(showList == null || showList.size() == 0){
			mHandler.sendEmptyMessage(109);
		}else{
			if(getActivity()!=null){
				adapter = new QingtingDetailAdapter(getActivity(),showList,tonePage);
				mStationList.setAdapter(adapter);
				mStationList.setOnItemClickListener(listener);
			}
		}
	}
	/**
	 * In alarm mode (tonePage 2), the station's title and URL go into the service's alarm being
	 * edited, and backStackCount screens are popped. Otherwise showList becomes the service's play
	 * and add list at the clicked position, and the station is sent to the device whose uuid is
	 * stored in last_select_device. The default GeakAudio leaves nothing to send. A uuid starting
	 * with uuid:geakmusic- gets the HLS URL, and any other uuid gets the HTTP URL.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		   public void onItemClick(AdapterView<?> parent, View view,int position, long id)
		   {
			   if(GeakMusicService.mMusicService!=null){
				   if(tonePage==2){
					   Alarm updateAlarm=GeakMusicService.mMusicService.getUpdateAlarm();
					   updateAlarm.setTitle(showList.get(position).getTitle());
					   updateAlarm.setProgramURI(showList.get(position).getUrl());
					   updateAlarm.setUrlType("7");
					   for (int i = 0; i < backStackCount; i++) {
						   getActivity().getSupportFragmentManager().popBackStack();
						}
				   }else{
					   GeakMusicService.mMusicService.setIsOwnerControl(true);//本地控制模式
					   GeakMusicService.mMusicService.setNowPlayList(showList);
					   GeakMusicService.mMusicService.setIsCanToAdd(true);
					   GeakMusicService.mMusicService.setCurrentPlayListType(1);
					   GeakMusicService.mMusicService.setMusicPosition(position);
					   GeakMusicService.mMusicService.setToAddPlayList(showList);
		          	   GeakMusicService.mMusicService.setToAddPosition(position);
		          	  uuid = device_info.getString("uuid", "GeakAudio");	
		          	   if(uuid!=null && !uuid.equals("GeakAudio")){		
		          		   GeakMusicService.mMusicService.setmAutoPlay(false);
		          		   String currentURL;
						   if(uuid.startsWith("uuid:geakmusic-")){
							    currentURL = showList.get(position).getUrl();
						   }else{
							    currentURL = showList.get(position).getOtherUrl();
						   }
						   
						  
						  if(currentURL!=null && currentURL!=""){
							  String metadata = GeakMusicService.mMusicService.getMetadata(showList, currentURL, position);
							  GeakMusicService.mMusicService.setPlayLocalMusic(false);
		          		      GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
						  }
					    }				   
				   }
			   }
		   }
	};
	@Override
	public void onStart() {
		super.onStart();
		if(TitleMainActivity.mUpdateTitleHandle!=null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(74);//更新界面标题设置的消息
		}
	}
}
