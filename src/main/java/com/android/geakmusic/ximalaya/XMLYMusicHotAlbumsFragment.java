/*
 * A fragment that lists the albums for one category and tag, taken from the "Id" and "Tag"
 * arguments, and loads them page by page through the SDK. Each page's albums are appended to
 * tempList, and handler code 105 runs showAdapter. showAdapter copies all of tempList into
 * showAlbumTitle and refreshes the list. If the total is a whole multiple of per_page, it also
 * submits an XMLYAlbumList for the next page on the service's executor. An empty page sets
 * per_page to err_page, which stops paging. Tapping an album opens the tracks fragment and records
 * the row, so the list can scroll back to it after returning.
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

public class XMLYMusicHotAlbumsFragment extends Fragment {
	private ProgressDialog mProgressDialog;
	private ListView mHotAlbumList;
	private ImageView mNoneMusic;

	private int id;
	private String tag;
	private AlbumPageAdapter adapter;
	/**
	 * Collects every loaded page in order; pages are appended, never replaced.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showAlbumTitle = new ArrayList<Music>();
	/**
	 * page is the last requested page number. per_page is the count a full page is taken to hold,
	 * and it becomes err_page once a page comes back empty.
	 */
	private int page = 1, per_page = 50, err_page = -1;
	private SharedPreferences device_info;
	private int pos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View MyFragmentLayout = inflater.inflate(
				R.layout.qting_channel_fragment, container, false);
		return MyFragmentLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			mHotAlbumList = (ListView) getActivity().findViewById(
					R.id.qingting_channel_list);
			
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			
			// Both arguments are required; the fragment must be created with a Bundle holding "Id"
			// and "Tag".
			id = this.getArguments().getInt("Id");
			tag = this.getArguments().getString("Tag");
	
		
			if (showAlbumTitle == null || showAlbumTitle.size() == 0) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("category_id", "" + id);
				map.put("tag_name", tag);
				// The first request always asks for page 1; later pages come from showAdapter.
				map.put("page", "" + page);
				CommonRequest.getAlbums(map, new IDataCallBack<AlbumList>() {
					@Override
					public void onSuccess(AlbumList object) {
						List<Music> tempPageList = new ArrayList<Music>();
						tempPageList =  XMLYParseJson.parseAlbum(object);
						if (tempPageList == null || tempPageList.size() == 0) {
							// An empty or null page means there is nothing more, so paging is
							// turned off.
							per_page = err_page;
						} else {
							tempList.addAll(tempPageList);
						}
						// 105 is sent even for an empty page, so the dialog closes and the empty
						// state can show.
						handler.sendEmptyMessage(105);
					}

					@Override
					public void onError(int code, String message) {
						handler.sendEmptyMessage(110);
					}
				});				
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);
			} else {
				adapter = new AlbumPageAdapter(getActivity(), showAlbumTitle);
				mHotAlbumList.setAdapter(adapter);
				mHotAlbumList.setOnItemClickListener(listener);
				if (pos < showAlbumTitle.size()) {
					mHotAlbumList.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Requests one further page. It captures the id, tag and page number at submission time, while
	 * its callbacks write to the fragment's shared tempList and per_page.
	 */
	private class XMLYAlbumList implements Runnable {
		private int id = 0;
		private String tag;
		private int page = 1;
		
		public  XMLYAlbumList(int id,String tag,int page) {
			this.id = id;
			this.tag = tag;
			this.page = page;
		}
		
		@Override
		public void run() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("category_id", "" + id);
			map.put("tag_name", tag);
			map.put("page", "" + page);
			CommonRequest.getAlbums(map, new IDataCallBack<AlbumList>() {
				@Override
				public void onSuccess(AlbumList object) {
					List<Music> tempPageList = new ArrayList<Music>();
					tempPageList =  XMLYParseJson.parseAlbum(object);
					if (tempPageList == null || tempPageList.size() == 0) {
						per_page = err_page;
					} else {
						tempList.addAll(tempPageList);
					}
					handler.sendEmptyMessage(105);
				}

				@Override
				public void onError(int code, String message) {
					handler.sendEmptyMessage(110);
				}
			});	
		}

	}

	private void showAdapter() {
		if (tempList != null) {
			showAlbumTitle.clear();
			showAlbumTitle.addAll(tempList);
			// 当前页已满时继续加载下一页
			if ((showAlbumTitle.size()%per_page == 0) && showAlbumTitle.size() > 0 && (per_page != err_page)
					&& GeakMusicService.mMusicService != null) {
				// page is incremented before the submit, so each request asks for the page after
				// the last one.
				page++;
				// The executor calls the Thread's run method, which runs XMLYAlbumList; the Thread
				// itself is never started.
				GeakMusicService.mMusicService.executorService.submit(new Thread(new XMLYAlbumList(id, tag, page)));
			}
			
			// Only reached with zero albums after page 1, which gives the empty state.
			if (showAlbumTitle == null || showAlbumTitle.size() == 0) {
				handler.sendEmptyMessage(111);
			} else {
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(),showAlbumTitle);
						mHotAlbumList.setAdapter(adapter);
						mHotAlbumList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showAlbumTitle);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 105:
					showAdapter();
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					break;
				case 110:
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					// A failure shows the error image only if nothing is loaded yet. If a later
					// page fails, the albums already shown stay visible, and paging stops because
					// no 105 follows.
					if (mNoneMusic != null && showAlbumTitle.isEmpty()) {
						mHotAlbumList.setVisibility(View.GONE);
						mNoneMusic.setVisibility(View.VISIBLE);
						mNoneMusic.setImageResource(R.drawable.net_disconnect);
					}
					break;
				case 111:
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					if (mNoneMusic != null) {
						mHotAlbumList.setVisibility(View.GONE);
						mNoneMusic.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long rowid) {
			if (getActivity() != null) {
				pos = position;
				// The album id is cast to int and passed as "AlbumId" to the tracks fragment.
				int id = (int) showAlbumTitle.get(position).getId();
				Fragment tracksFragment=new XMLYMusicTracksFragment();
				android.support.v4.app.FragmentManager tracksFragmentManager = getActivity().getSupportFragmentManager(); 
				android.support.v4.app.FragmentTransaction tracksFragmentTransaction = tracksFragmentManager.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putInt("AlbumId", id); 
				tracksFragment.setArguments(bundle);
				tracksFragmentTransaction.replace(R.id.fragment_page, tracksFragment);
				// Back returns to this instance, whose filled showAlbumTitle takes the rebind
				// branch instead of refetching.
				tracksFragmentTransaction.addToBackStack(null);
				tracksFragmentTransaction.commit();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// Sends 164 to the title activity's handler when that handler exists.
		if (TitleMainActivity.mUpdateTitleHandle != null)
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(164);
	}
}
