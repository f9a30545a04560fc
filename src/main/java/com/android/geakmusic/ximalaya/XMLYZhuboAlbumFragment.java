/*
 * Shows the albums of one announcer, whose id comes in the "Id" argument, and opens an album's
 * track list on tap. A background runnable asks the SDK for one page at a time and appends the
 * parsed albums to tempList. It then posts message 105, and the handler copies everything into
 * showAlbumTitle for the adapter. If the total is a positive multiple of per_page, the next page
 * is requested straight away, so pages chain until a short or empty page arrives. The lists live
 * in fields, so after back navigation the kept list is shown again without reloading.
 */
package com.android.geakmusic.ximalaya;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLYZhuboAlbumFragment extends Fragment {
	/**
	 * Accumulates every page received so far; the request callback appends to it and showAdapter
	 * copies it into showAlbumTitle.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	/**
	 * The list bound to the adapter; it outlives the view, which lets onActivityCreated rebind it
	 * instead of reloading.
	 */
	private List<Music> showAlbumTitle = new ArrayList<Music>();
	private ListView mZhuboAlbumList;
	private SharedPreferences device_info;
	private AlbumPageAdapter adapter;
	private ProgressDialog mProgressDialog;
	private ImageView mNoneMusic;
	/**
	 * Last tapped row, restored as the list selection when the view is rebuilt.
	 */
	private int pos;
	private int page = 1;
	/**
	 * Expected page size; after an empty page it is set to err_page, which blocks any further page
	 * request in showAdapter.
	 */
	private int per_page = 50;
	private int err_page = -1;
	/**
	 * Holds the "Id" argument, which the request sends to the server as "aid".
	 */
	private int albumId ;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.qting_channel_fragment, container, false);
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() == null){
			return;
		}
		if (GeakMusicService.mMusicService != null){
		 	GeakMusicService.mMusicService.setCurrentFragment(this);
		 }
		mZhuboAlbumList = (ListView)getActivity().findViewById(R.id.qingting_channel_list);
		mNoneMusic = (ImageView)getActivity().findViewById(R.id.down_none_music_image);
		device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		albumId = getArguments().getInt("Id");
		// Loads page 1 only when nothing has been shown yet; otherwise it rebinds the kept list
		// and restores the tapped row if it is still within range.
		if(showAlbumTitle == null || (showAlbumTitle!= null && showAlbumTitle.size() == 0)){
			new Thread(new XMLYAlbumList(albumId, page)).start();
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
		}else{
			adapter = new AlbumPageAdapter(getActivity(),showAlbumTitle);
			mZhuboAlbumList.setAdapter(adapter);
			mZhuboAlbumList.setOnItemClickListener(listener);
			if(pos < showAlbumTitle.size()){
			    mZhuboAlbumList.setSelection(pos);
		   }
		}
	}

	/**
	 * Applies results on the thread that created the fragment: 105 shows new data, 110 reports a
	 * failed request and 111 an empty result.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 105:
					showAdapter();
					if (mProgressDialog != null &&mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					break;
				case 110:
					if (mProgressDialog != null &&mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					// A failed later page keeps the albums already shown; the disconnect image
					// appears only when the list is empty.
					if(mNoneMusic != null && showAlbumTitle.size() == 0){
		                mZhuboAlbumList.setVisibility(View.GONE);
		                mNoneMusic.setVisibility(View.VISIBLE);
		                mNoneMusic.setImageResource(R.drawable.net_disconnect);
	                }
					break;
				case 111:
					if (mProgressDialog != null &&mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					if(mNoneMusic != null){
		                mZhuboAlbumList.setVisibility(View.GONE);
		                mNoneMusic.setVisibility(View.VISIBLE);
	                }
					break;
			}
		}
	};
	
	
   AdapterView.OnItemClickListener listener =new AdapterView.OnItemClickListener()
 	  { 
		 public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) 
		 {
			 if(getActivity() != null){
				  pos = position;
				  int id = (int) showAlbumTitle.get(position).getId();
				  XMLYMusicTracksFragment zhuboTracksFragment = new XMLYMusicTracksFragment();
			 	  FragmentTransaction zhuboTracksFragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
			 	  Bundle bundle = new Bundle();
			 	  bundle.putInt("AlbumId", id);
			 	  zhuboTracksFragment.setArguments(bundle);
			 	  zhuboTracksFragmentTransaction.replace(R.id.fragment_page,zhuboTracksFragment);
				  // Adding the transaction to the back stack keeps this fragment instance and its
				  // loaded lists for the return trip.
				  zhuboTracksFragmentTransaction.addToBackStack(null);
				  zhuboTracksFragmentTransaction.commit();
		    }
		 }
 	  };
 	/**
 	 * Copies the whole accumulated tempList into showAlbumTitle, so each call shows all pages so
 	 * far. It may then request the next page, and finally it shows the empty state or creates or
 	 * refreshes the adapter.
 	 */
 	private void showAdapter(){
      	if(tempList != null){
        	 showAlbumTitle.clear();
        	 showAlbumTitle.addAll(tempList);
        	 // A positive multiple of per_page is taken as a full page and triggers a request for
        	 // the next page. For example, 50 albums move page from 1 to 2, while 15 or 0 albums
        	 // request nothing.
        	 if(showAlbumTitle.size() % per_page == 0 && showAlbumTitle.size() >0 && per_page != err_page){
        		 page++;
        		 if (GeakMusicService.mMusicService != null) {
        			 GeakMusicService.mMusicService.executorService.submit(new Thread(new XMLYAlbumList(albumId, page)));
        		 } else {
        			 new Thread(new XMLYAlbumList(albumId, page)).start();
        		 }
        	 }
        	 if(showAlbumTitle == null || (showAlbumTitle!= null && showAlbumTitle.size() == 0)){
	        	   handler.sendEmptyMessage(111);
	         }else{
	        	   if(adapter == null){
	        		   if(getActivity() != null){
					     adapter = new AlbumPageAdapter(getActivity(), showAlbumTitle);
				          mZhuboAlbumList.setAdapter(adapter);
				          mZhuboAlbumList.setOnItemClickListener(listener);
	        		   }
				    }else{
					     adapter.setListItem(showAlbumTitle);
				 	     adapter.notifyDataSetChanged();
				    }
			  }
         }
 	}
 	
 	@Override
	public void onStart() {
		super.onStart();
		if(TitleMainActivity.mUpdateTitleHandle != null){
			// Tells the title activity's handler to update the title with message 165.
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(165);
		}
	}
	
	/**
	 * Each instance requests a single page; its own page field shadows the fragment's page
	 * counter, which showAdapter advances.
	 */
	private class XMLYAlbumList implements Runnable {
		private int id = 0;
		private int page = 1;
		public XMLYAlbumList(int id, int page) {
			this.id = id;
			this.page = page;
		}

		@Override
		public void run() {
			// 封装请求参数
			Map<String, String> map = new HashMap<String, String>();
			map.put("aid", id +"");
			map.put("page", page + "");
			CommonRequest.getAlbumsByAnnouncer(map, new IDataCallBack<AlbumList>() {
				@Override
				public void onSuccess(AlbumList object) {
					// An empty page marks the end by setting per_page to err_page, so showAdapter
					// stops paging; 105 is still posted so the UI refreshes or shows the empty
					// state.
					List<Music> tempPageList = XMLYParseJson.parseAlbum(object);
					if (tempPageList.size() == 0) {
						per_page = err_page;
					}
					tempList.addAll(tempPageList);
					handler.sendEmptyMessage(105);
				}
				@Override
				public void onError(int code, String message) {
					// A failed request posts 110 and leaves tempList and the page counter
					// unchanged.
					handler.sendEmptyMessage(110);
				}
			});

		}
	}
}
