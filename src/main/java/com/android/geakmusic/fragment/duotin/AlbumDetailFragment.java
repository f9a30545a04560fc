/*
 * Shows the tracks of one album, fetched page by page from a remote service, and hands the tapped
 * track or the whole list to the shared music service for playback on a selected device.
 * onActivityCreated reads album_id and imageUrl from the arguments and starts a
 * DuotinAlbumDeatailList thread. That thread signs and sends the GET request, parses the reply
 * into duotinMusic and posts a result code to handler. On code 105 the handler copies duotinMusic
 * into showDuotinMusic, binds it and may start the next page, so pages chain until has_next stops
 * or 500 tracks are held. Codes 110 and 111 replace the list with a placeholder image.
 */
package com.android.geakmusic.fragment.duotin;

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
import com.android.geakmusic.adapter.BindListAdapter;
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

public class AlbumDetailFragment extends Fragment{
	private ProgressDialog mProgressDialog;
	private ImageView mNoneMusic,mAddAll;
	private ListView mMusicList;
	private BindListAdapter adapter;
	
	/**
	 * duotinMusic is appended to on the worker thread as pages arrive. showDuotinMusic is the copy
	 * held by the adapter and the music service, and it is refreshed only on the handler's thread.
	 */
	private List<Music> duotinMusic = new ArrayList<Music>();
	private List<Music> showDuotinMusic = new ArrayList<Music>();
	
	private int albumId;
	/**
	 * data_order of the last track held; the next page is requested from this value, which starts
	 * at 0 for the first page.
	 */
	private int lastDataId = 0;
	/**
	 * Page size sent with each request. hasNext holds the has_next flag of the latest reply, and
	 * only the value 1 starts another page.
	 */
	private int count = 200;
	private int hasNext = 0;
	private String imageUrl;
	
	private RelativeLayout mPlayAllText;
	private TextView playAllMusic;
	private SharedPreferences device_info;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_music_library_activity, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity()!=null){
			if(GeakMusicService.mMusicService !=null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			mPlayAllText = (RelativeLayout)getActivity().findViewById(R.id.play_all_text);
			mMusicList = (ListView)getActivity().findViewById(R.id.listAllMusic);
			mNoneMusic = (ImageView)getActivity().findViewById(R.id.local_none_music_image);
			playAllMusic = (TextView)getActivity().findViewById(R.id.playallmusic);
			playAllMusic.setOnClickListener(click);
			mAddAll =(ImageView)getActivity().findViewById(R.id.add_all_menu_image);
			mAddAll.setOnClickListener(click);
			albumId = getArguments().getInt("album_id");
			imageUrl = getArguments().getString("imageUrl");
			
			// A fragment kept on the back stack keeps its fields while its view is rebuilt, so a
			// list loaded earlier is rebound here without a new request.
			if(showDuotinMusic!=null && showDuotinMusic.size()!=0){
				mPlayAllText.setVisibility(View.VISIBLE);
				adapter = new BindListAdapter(getActivity(),showDuotinMusic);
				mMusicList.setAdapter(adapter);
				mMusicList.setOnItemClickListener(listener);
			}else {
				new Thread(new DuotinAlbumDeatailList(albumId, imageUrl, lastDataId, count)).start();
				// The dialog is indeterminate and cancelable; the handler dismisses it on codes
				// 105, 110 and 111.
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
			}
		}
	}
	
	// request signature: MD5 of the query string followed by the service key
	private String getAK(int bindId,int lastDataId,int count){
	 	// The signed text is the query without ak, with the parameters in the same order as the
	 	// URL, then a colon and the key. For album 7 on the first page it ends in
	 	// &album_id=7&last_data_order=0&count=200 followed by the colon and key.
	 	String ak = null;
		String src = "src=YOUR_CLIENT_SRC";
		String albumId = "&album_id=" + bindId;
		String cat = "&last_data_order="+lastDataId;
		String co = "&count="+count;
	 	String str = src + albumId + cat + co;
	 	ak = str + ":" + "YOUR_DUOTIN_ALBUM_KEY";
		ak = Util.MD5(ak);
	 	return ak;
	}
	
	/**
	 * Runs on the worker thread and sends nothing unless the music service exists; the album id
	 * and base URL are stored on the service first. A 200 reply is parsed and reported as 105, and
	 * any other status as 110. Exceptions propagate to run, which reports 110. The finally block
	 * disconnects the connection in every case.
	 */
	public void requestByGet(int bindId,String imageUrl,int lastDataId,int count) throws Exception {
		String ak = getAK(bindId,lastDataId,count);
		String path = "http://a2m.duotin.com/platform/album/track" + "?ak=" + ak + "&src=YOUR_CLIENT_SRC" + "&album_id=" + bindId + "&last_data_order="+lastDataId+"&count="+count;
		if(GeakMusicService.mMusicService!=null){
			GeakMusicService.mMusicService.setBindId(""+bindId);
			GeakMusicService.mMusicService.setBindBaseUrl("http://a2m.duotin.com/platform/album/track");
			URL url = new URL(path);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			try {
			urlConn.setConnectTimeout(5000);
			urlConn.connect();// 链接url
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 返回码为200是正常的结果
				String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
				parseJsonMulti(result, imageUrl);// 解析json
				handler.sendEmptyMessage(105);
			} else {
				handler.sendEmptyMessage(110);
			}
			} finally {
				urlConn.disconnect();
			}
		}
	}
	
	/**
	 * Appends one Music per entry of data.list to duotinMusic, each with the album image, play
	 * URL, duration in milliseconds and data_order. A nonzero error_code adds nothing. A JSON
	 * error stops at the bad entry and keeps the entries already added. In both cases hasNext
	 * becomes 0, so paging stops.
	 */
	private void parseJsonMulti(String strResult,String imageUrl) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("error_code");
			if (errorno != 0) {
				hasNext = 0;
			} else {
				JSONObject jsonData = jsonObj.getJSONObject("data");
				hasNext = jsonData.getInt("has_next");
				JSONArray categoryList = jsonData.getJSONArray("list");
				int length = categoryList.length();
				for (int i = 0; i < length; i++) {
					Music dataInfo = new Music();
					JSONObject jsonObject = (JSONObject) categoryList.opt(i);
					dataInfo.setImageUrl(imageUrl);
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setUrl(jsonObject.getString("play_mp3_url"));
					int time = Util.formatStringTimeToMillSeconds(jsonObject.getString("duration"));
					dataInfo.setTime(time);
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setDataOrder(jsonObject.getInt("data_order"));
					// Every track built here gets metadata type 1 and music type 4.
					dataInfo.setMetadataType(1);
					dataInfo.setMusicType(4);
					duotinMusic.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			hasNext = 0;
			e.printStackTrace();
		}
	}
	
	/**
	 * Carries the request parameters to the worker thread, so each page uses the lastDataId
	 * captured when that page's thread was started.
	 */
	public class DuotinAlbumDeatailList implements Runnable{
		private int albumId;
		private String imageUrl;
		private int lastDataId;
		private int count;
		public DuotinAlbumDeatailList(int albumId,String imageUrl,int lastDataId,int count){
			this.albumId = albumId;
			this.imageUrl = imageUrl;
			this.lastDataId = lastDataId;
			this.count = count;
		}
		@Override
		public void run() {
			try {
				requestByGet(albumId,imageUrl,lastDataId,count);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(110);
			}
		}
	}
	
	/**
	 * handleMessage runs on the looper of the thread that created the fragment, so view changes
	 * triggered by the worker thread go through here. Code 105 refreshes the list, 110 shows the
	 * disconnect image and 111 shows the empty image; each of these dismisses the dialog.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 105:
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 110:
				hasNext = 0;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mMusicList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				hasNext = 0;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mMusicList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			default:
				hasNext = 0;
				break;
			}
		}
	};
	
	/**
	 * clear and addAll keep the same list object, so the adapter and the service, which were given
	 * showDuotinMusic, see the new items.
	 */
	private synchronized void showAdapter() {
		if(duotinMusic!=null){
			showDuotinMusic.clear();
			showDuotinMusic.addAll(duotinMusic);
			if(showDuotinMusic!=null && showDuotinMusic.size()!=0){
				mPlayAllText.setVisibility(View.VISIBLE);
				if (adapter == null) {
					if(getActivity()!=null){
						adapter = new BindListAdapter(getActivity(),showDuotinMusic);
						mMusicList.setAdapter(adapter);
						mMusicList.setOnItemClickListener(listener);
					} else {
						return;
					}
				} else {
					adapter.setListItem(showDuotinMusic);
					adapter.notifyDataSetChanged();
				}
				// Paging cap: if every page is full, totals go 200, 400, 600, so the third page
				// passes 500 and no fourth request is made.
				if(showDuotinMusic.size()>=500){
					hasNext = 0;
				}else if(hasNext ==1) {
					// The next page starts after the data_order of the last track held.
					lastDataId = showDuotinMusic.get(showDuotinMusic.size() -1).getDataOrder();
					new Thread(new DuotinAlbumDeatailList(albumId, imageUrl, lastDataId, count)).start();
				}
			}else {
				// No tracks at all after a reply: code 111 shows the empty image.
				handler.sendEmptyMessage(111);
			}
		}
	}
	
	/**
	 * Plays the tapped track. The default uuid GeakAudio means no device has been saved, so a
	 * toast is shown instead. Otherwise the whole list and the tapped position are set on the
	 * service. The track is then sent with its metadata only when its URL is non-empty.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if(getActivity()!=null&&GeakMusicService.mMusicService!=null){
				String uuid = device_info.getString("uuid", "GeakAudio");
				if(uuid!=null&&!uuid.equals("GeakAudio")){
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					GeakMusicService.mMusicService.setNowPlayList(showDuotinMusic);
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					GeakMusicService.mMusicService.setMusicPosition(arg2);
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					GeakMusicService.mMusicService.setToAddPlayList(showDuotinMusic);
					GeakMusicService.mMusicService.setToAddPosition(arg2);
					GeakMusicService.mMusicService.checkPlayMode();
					String currentURL = showDuotinMusic.get(arg2).getUrl();
					if(currentURL!=null && !currentURL.equals("")){
						String metadata = GeakMusicService.mMusicService.getMetadata(showDuotinMusic,currentURL,arg2);
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
					}
				}else {
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	@Override
	public void onStart() {
		// On every start, code 123 is sent to the title handler when it exists.
		super.onStart();
		if(TitleMainActivity.mUpdateTitleHandle!=null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(123);
		}
	}
	
	/**
	 * Acts only when getRenderExist returns 1 for the saved uuid. Play all sends the whole list as
	 * the play list with add position -1. Add all hands the list to downLoadPlayList with add
	 * position -2.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(GeakMusicService.mMusicService!=null){
				String uuid = device_info.getString("uuid", "GeakAudio");
				int result = GeakMusicService.mMusicService.getRenderExist(uuid);
				if(result ==1){
					switch (v.getId()) {
					case R.id.playallmusic:
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						GeakMusicService.mMusicService.setmAutoPlay(false);
						GeakMusicService.mMusicService.setNowPlayList(showDuotinMusic);
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						GeakMusicService.mMusicService.setToAddPlayList(showDuotinMusic);
						GeakMusicService.mMusicService.setToAddPosition(-1);
						GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;
					case R.id.add_all_menu_image:
						if(getActivity()!=null){
							GeakMusicService.mMusicService.setBindShow(true);
							GeakMusicService.mMusicService.setToAddPlayList(showDuotinMusic);
							GeakMusicService.mMusicService.setToAddPosition(-2);
							GeakMusicService.mMusicService.downLoadPlayList(getActivity(),null);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};
}
