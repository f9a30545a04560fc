/*
 * Shows a paged list of hot anchors for the category id passed under "Id" in the fragment
 * arguments, fetched from the Ximalaya web API. onActivityCreated either rebinds a list kept from
 * an earlier view or starts a worker for page 1. Each worker appends parsed results to tempList
 * and posts to the handler, whose success path calls showAdapter to copy tempList into the shown
 * list and to queue the next page while pages come back full. Tapping an item stores its position
 * and replaces the page with the tracks fragment for that anchor, pushing onto the back stack.
 */
package com.android.geakmusic.ximalaya;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AlbumPageAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

public class XMLYZhuboHotFragment extends Fragment {

	private ListView mHotList;
	private ImageView mNoneMusic;
	
	private AlbumPageAdapter adapter;
	/**
	 * Accumulates every parsed page across requests; workers append to it and showAdapter copies
	 * it whole into showAlbumTitle.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	/**
	 * The list the adapter displays; it lives on the fragment, not the view, so returning from the
	 * back stack rebinds it without a new request.
	 */
	private List<Music> showAlbumTitle = new ArrayList<Music>();
	
	private ProgressDialog mProgressDialog ;
	
	private SharedPreferences device_info;
	private int id;
	/**
	 * Index of the last tapped item, set by the click listener and used to restore the scroll
	 * position when the view is rebuilt.
	 */
	private int pos ;
	private int page = 1;
	/**
	 * Page size sent in each request and used by the full-page test; a worker sets it to err_page
	 * (-1) when a page parses to nothing, which stops paging because showAdapter requires per_page
	 * != err_page.
	 */
	private int per_page = 20;
	private int err_page = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("mp","111  onCreateView().....");
		return inflater.inflate(R.layout.qting_channel_fragment, container,
				false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e("mp","111  onActivityCreated().....");
		
		if(getActivity() != null){
			
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			
			mHotList = (ListView) getActivity().findViewById(
					R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(
					R.id.down_none_music_image);
			
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			// The creator must supply the category id in an arguments bundle, since getArguments()
			// is dereferenced without a check.
			id = getArguments().getInt("Id");
			
			// A non-empty list here means data survived from an earlier view, so only the new
			// ListView needs binding.
			if (showAlbumTitle != null && showAlbumTitle.size() != 0) {
				
				adapter = new AlbumPageAdapter(getActivity(), showAlbumTitle);
				Log.d("zhubo", "11111111111111 showAlbumTitle size =="+showAlbumTitle.size());
				mHotList.setAdapter(adapter);
				mHotList.setOnItemClickListener(listener);
				if(pos < showAlbumTitle.size()){
					mHotList.setSelection(pos);
				}
				
			} else {
				// 启动线程加载每页节目
				new Thread(new XMLYHotList(id, page)).start();
				// Cancelable indeterminate dialog, dismissed by the handler on message 105, 110 or
				// 111.
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);
			}
		}
		
	}
	
	// 显示节目列表
	private void showAdapter() {
		if (tempList != null) {
			showAlbumTitle.clear();
			showAlbumTitle.addAll(tempList);
			// 当前页数的项目不足20，则不再加载
			if (showAlbumTitle.size() % per_page == 0
					&& showAlbumTitle.size() > 0 && per_page != err_page) {
				
				// Example: page 1 returns 20 items, 20 % 20 == 0, so page 2 is requested; if that
				// returns 15 the size is 35, 35 % 20 == 15, and loading stops.
				page++;
				// Later pages run on the service executor, so GeakMusicService.mMusicService must
				// be set by now; it is used here without a null check.
				GeakMusicService.mMusicService.executorService.submit(new Thread(
						new XMLYHotList(id, page)));
			}
			if (showAlbumTitle != null && showAlbumTitle.size() != 0) {
				// The first successful load creates the adapter; later pages only hand it the
				// refreshed list and notify it.
				if (adapter == null) {
					if (getActivity() != null) {
						for (int i = 0; i < showAlbumTitle.size(); i++) {
							Log.e("mp","showAlbumTitle==="+showAlbumTitle.get(i).getTitle());
						}
						adapter = new AlbumPageAdapter(getActivity(), showAlbumTitle);
						mHotList.setAdapter(adapter);
						mHotList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showAlbumTitle);
					adapter.notifyDataSetChanged();
				}
			} else {
				handler.sendEmptyMessage(111);
			}
		}
	}
	
	private class XMLYHotList implements Runnable {

		private int id = 0;
		private int page = 1;

		public XMLYHotList(int id, int page) {
			super();
			this.id = id;
			this.page = page;
		}

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			String path = "http://3rd.ximalaya.com/zhubo_categories/" + id
					+ "/hot_zhubos?i_am=APP_ID_PLACEHOLDER&page=" + page + "&per_page="
					+ per_page + "&uni=" + uuid;

			String result = "";
			// A failed request is only logged, leaving result empty so the handler receives 110.
			try {
				result = Https.doHttpUrlGet(path);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A non-empty response that parses to no items still reports 105, but sets per_page to
			// err_page so no further page is requested.
			if (result != null && !result.equals("")) {
				List<Music> tempPageList = new ArrayList<Music>();
				tempPageList = XMLYParseJson.parseJsonZhuboHot(result);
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
	 * Runs the view updates for worker messages: 105 refreshes the list, 110 shows the disconnect
	 * image only when nothing is displayed yet, 111 shows the empty image.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105://加载列表ok
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;

			case 110://网络断开
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null && showAlbumTitle.size() == 0) {
					mHotList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111://Hot数据为空
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mHotList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;

			}
		};
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			
			if (getActivity()!=null) {
				// Kept so the list scrolls back to this item when the user returns from the tracks
				// page.
				pos = position;
				int id = (int) showAlbumTitle.get(position).getId();
				Fragment zhuboTracksFragment = new XMLYZhuboTracksFragment();
				FragmentTransaction zhuboTracksFragmentTransaction = getActivity()
						.getSupportFragmentManager().beginTransaction();

				Bundle bundle = new Bundle();
				bundle.putInt("Id", id);
				zhuboTracksFragment.setArguments(bundle);

				zhuboTracksFragmentTransaction.replace(R.id.fragment_page,
						zhuboTracksFragment);
				zhuboTracksFragmentTransaction.addToBackStack(null);
				zhuboTracksFragmentTransaction.commit();
			}

		}
	};

	@Override
	public void onStart() {
		super.onStart();
		Log.e("mp","111  onStart().....");
		// 更新title
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle
					.sendEmptyMessage(165);
		}
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.e("mp","111  onAttach().....");
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		Log.e("mp","111  onCreate().....");
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
		Log.e("mp","111  onDestroy().....");
	}
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
		Log.e("mp","111  onDestroyView().....");
	}
	@Override
	public void onDetach() {
	    super.onDetach();
		Log.e("mp","111  onDetach().....");
	}
	@Override
	public void onPause() {
	    super.onPause();
		Log.e("mp","111  onPause().....");
	}
	@Override
	public void onResume() {
	    super.onResume();
		Log.e("mp","111  onResume().....");
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.e("mp","111  onStop().....");
	}
	
}
