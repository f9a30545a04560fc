/*
 * Lists the tracks of one anchor, whose id arrives under "Id" in the fragment arguments, and lets
 * the user play them on the selected device or bind them for download. Loading follows the same
 * path as the hot-anchor page: a worker fetches one page, appends parsed tracks to tempList and
 * posts to the handler. showAdapter then copies the accumulated list into showZBTracksList and
 * queues the next page on the service executor while each page comes back full. Item taps, play
 * all and add all each hand showZBTracksList and play-list settings to
 * GeakMusicService.mMusicService, so they act on whatever pages have loaded so far.
 */
package com.android.geakmusic.ximalaya;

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
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

public class XMLYZhuboTracksFragment extends Fragment {
	
	private ListView mZhuboTraclsList;
	/**
	 * Every page fetched so far, appended to by workers; showZBTracksList is rebuilt from it on
	 * each successful load.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	/**
	 * Displayed tracks; kept across view rebuilds and passed to the service as both the play list
	 * and the add list.
	 */
	private List<Music> showZBTracksList = new ArrayList<Music>();
	private ProgressDialog mProgressDialog ;
	private SharedPreferences device_info;
	private ImageView mNoneMusic;
	private BindListAdapter adapter;
	private ImageView mAddAll;
	private RelativeLayout mPlayAllText;
	private TextView playAllMusic;
	
	private int id;
	private int page = 1;
	/**
	 * Sent as the page size and used by the full-page test; replaced by err_page (-1) once a page
	 * parses to nothing, which ends paging.
	 */
	private int per_page = 20;
	/**
	 * Never assigned in this class, so it stays 0 and a restored list scrolls to the top.
	 */
	private int pos ;
	private int err_page = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_music_library_activity, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			// The anchor id must be present in the arguments bundle; getArguments() is
			// dereferenced directly.
			id = getArguments().getInt("Id");
			mZhuboTraclsList = (ListView) getActivity().findViewById(R.id.listAllMusic);
			mPlayAllText = (RelativeLayout) getActivity().findViewById(R.id.play_all_text);
			mAddAll = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
			// Play all and add all share one listener that branches on the view id.
			mAddAll.setOnClickListener(click);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
			playAllMusic = (TextView) getActivity().findViewById(R.id.playallmusic);
			playAllMusic.setOnClickListener(click);
			//有数据
			if (showZBTracksList != null && showZBTracksList.size() != 0) {

				// Tracks kept from before the view was destroyed are rebound without a new
				// request.
				adapter = new BindListAdapter(getActivity(), showZBTracksList);
				mZhuboTraclsList.setAdapter(adapter);
				mZhuboTraclsList.setOnItemClickListener(listener);
				if(pos < showZBTracksList.size()){
					mZhuboTraclsList.setSelection(pos);
				}
				
			} else {
				new Thread(new XMLYTracksList(id, page)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
			}
		}
		
	}
	
	private class XMLYTracksList implements Runnable{

		private int id = 0;
		private int page = 1;

		public XMLYTracksList(int id, int page) {
			super();
			this.id = id;
			this.page = page;
		}

		@Override
		public void run() {
			// Falls back to "GeakAudio" when no device uuid is stored; the value goes out as the
			// uni parameter.
			String uuid = device_info.getString("uuid", "GeakAudio");
			String path = "http://3rd.ximalaya.com/zhubo/"+id+"/tracks?i_am=APP_ID_PLACEHOLDER&page="+page+"&per_page="+per_page+"&uni="+uuid;
			
			String result = "";
			try {
				result = Https.doHttpUrlGet(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A non-empty body that parses to no tracks still reports 105 but stops paging through
			// per_page; an empty body, including a caught exception, reports 110.
			if (result != null && !result.equals("")) {
				List<Music> tempPageList = new ArrayList<Music>();
				tempPageList = XMLYParseJson.parseJsonZhuboTracks(result);
				if (tempPageList != null && tempPageList.size() != 0) {
					tempList.addAll(tempPageList);
				} else {
					per_page = err_page;
				}

				handler.sendEmptyMessage(105);
			} else {
				handler.sendEmptyMessage(110);
			}
		}
		
	}
	
	/**
	 * Moves worker results onto the handler's thread: 105 refreshes the list, 110 shows the
	 * disconnect image only while nothing is listed, 111 shows the empty image.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				showAdapter();
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				break;
			case 110://网络断开
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				
				if(mNoneMusic != null && showZBTracksList.isEmpty()){
					mZhuboTraclsList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111://节目列表为空
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				
				if(mNoneMusic != null){
					mZhuboTraclsList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
				
			}
		}
	};
	
	// 显示节目列表
	private synchronized void showAdapter(){
		// Synchronized on the fragment; rebuilds the shown list from everything fetched so far.
		if(tempList != null){
			showZBTracksList.clear();
			showZBTracksList.addAll(tempList);
			//当前页节目数量不足20，则不再加载
			if(showZBTracksList.size() % per_page == 0 && showZBTracksList.size() > 0 && per_page != err_page){
				// Example: 40 tracks after two full pages gives 40 % 20 == 0, so page 3 is queued;
				// 47 tracks gives 7 and stops.
				page ++;
				GeakMusicService.mMusicService.executorService.submit(new Thread(new XMLYTracksList(id, page)));
			}
			if(showZBTracksList != null && showZBTracksList.size() != 0){
				// The play-all bar appears only once at least one track is listed.
				mPlayAllText.setVisibility(View.VISIBLE);
				if(adapter == null){
					if (getActivity() != null) {
						adapter = new BindListAdapter(getActivity(), showZBTracksList);
						mZhuboTraclsList.setAdapter(adapter);
						mZhuboTraclsList.setOnItemClickListener(listener);
					}
				}else{
					adapter.setListItem(showZBTracksList);
					adapter.notifyDataSetChanged();
				}
				
			}else{
				handler.sendEmptyMessage(111);
			}
			
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if(GeakMusicService.mMusicService != null){
				String uuid = device_info.getString("uuid", "GeakAudio");
				// Playing one track needs a stored device uuid; the "GeakAudio" default means none
				// was chosen, so a toast is shown instead.
				if(uuid != null && !uuid.equals("GeakAudio")){
					// Marks owner control and list type 1 starting at the tapped position, and
					// sets the same list and position as the add target before the play-mode
					// check.
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					GeakMusicService.mMusicService.setNowPlayList(showZBTracksList);
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					GeakMusicService.mMusicService.setMusicPosition(position);
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					GeakMusicService.mMusicService.setToAddPlayList(showZBTracksList);
					GeakMusicService.mMusicService.setToAddPosition(position);
					GeakMusicService.mMusicService.checkPlayMode();
					String currentURL = showZBTracksList.get(position).getUrl();
					// A track without a URL still updates the service's list state but sends
					// nothing to the device.
					if(currentURL != null && !currentURL.equals("")){
						String metadata = GeakMusicService.mMusicService.getMetadata(showZBTracksList,currentURL,position);
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL,metadata);
					}
				
				}else{
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null_toast),Toast.LENGTH_SHORT).show();
				}
			}
		
		}

	};
	
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(GeakMusicService.mMusicService != null){
				String uuid = device_info.getString("uuid", "GeakAudio");
				int result = GeakMusicService.mMusicService.getRenderExist(uuid);
				// Both buttons do nothing unless the service reports the stored uuid's renderer as
				// present, which is result 1.
				if(result == 1){
					switch (v.getId()) {
					case R.id.playallmusic:
						// Play all sets the whole shown list without owner control or autoplay,
						// uses -1 as the add position and sends the list to the device on a
						// service thread.
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						GeakMusicService.mMusicService.setmAutoPlay(false);
						GeakMusicService.mMusicService.setNowPlayList(showZBTracksList);
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						GeakMusicService.mMusicService.setToAddPlayList(showZBTracksList);
						GeakMusicService.mMusicService.setToAddPosition(-1);// 添加的播放位置

						GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;

					case R.id.add_all_menu_image:
						if (getActivity()!=null) {
							
							// Add all gives the service the anchor id, the zhubo base URL and the
							// account value as bind settings, uses -2 as the add position, then
							// starts the download flow.
							GeakMusicService.mMusicService.setBindId(id+"");
							GeakMusicService.mMusicService.setBindBaseUrl("http://3rd.ximalaya.com/zhubo");
							GeakMusicService.mMusicService.setBindAccount("APP_ID_PLACEHOLDER");
							GeakMusicService.mMusicService.setBindShow(true);
							GeakMusicService.mMusicService.setToAddPlayList(showZBTracksList);
							GeakMusicService.mMusicService.setToAddPosition(-2);
							
							GeakMusicService.mMusicService.downLoadPlayList(getActivity(), null);
						}
						break;
					}
				}
				
			}
			
		}

	};
	
	@Override
	public void onStart() {
		super.onStart();
		//更新title
		if(TitleMainActivity.mUpdateTitleHandle != null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(165);
		}
	}
}
