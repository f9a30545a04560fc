package com.android.geakmusic.tingtingfm;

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
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums of one music sub-category (argument "SubCategoryId", from TTMusicCategoryFragment),
 * fetched page by page from /ting/sub_category_albums until the reply says is_last. A tap opens
 * TTFMAlbumAudiosFragment for the album.
 * <p>
 * TTFMPodcastAlbumListFragment reuses all of this for the podcast albums, overriding the small
 * hooks below (argument key, request path and query, parser, last-page flag, title code).
 */
public class TTFMCategoryAlbumListFragment extends Fragment {
	/**
	 * Written by TTParseJson.parseSubCategoryAlbumList from "is_last": 0 means more pages remain.
	 * Reset to 1 before each request, so a reply that does not say leaves paging stopped.
	 */
	public static int isCategoryAlbumLastPage = 1;

	private ListView mAlbumList;
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private AlbumPageAdapter adapter;
	/**
	 * tempList gathers the albums of every page; showAlbumList is the copy bound to the adapter.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showAlbumList = new ArrayList<Music>();
	private int listId;
	private int page = 1;
	private int pos;
	private boolean isLoading = false;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				isLoading = false;
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 110:// 网络连接不上 或者服务器不能正常使用
				isLoading = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mAlbumList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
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

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (getActivity() != null) {
				pos = position;
				int albumId = (int) showAlbumList.get(position).getId();
				Fragment audiosFragment = new TTFMAlbumAudiosFragment();
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putInt("AlbumId", albumId);
				audiosFragment.setArguments(bundle);
				fragmentTransaction.replace(R.id.fragment_page, audiosFragment);
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qting_channel_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			listId = getArguments().getInt(argumentKey());
			mAlbumList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);

			if (showAlbumList == null || showAlbumList.size() == 0) {
				if (!isLoading) {
					isLoading = true;
					new Thread(new AlbumPageRequest(listId, page)).start();
				}
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true,
						true);
			} else {
				adapter = new AlbumPageAdapter(getActivity(), showAlbumList);
				mAlbumList.setAdapter(adapter);
				mAlbumList.setOnItemClickListener(listener);
				if (pos < showAlbumList.size()) {
					mAlbumList.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Runs on the handler's thread: shows every album gathered so far and, while the last reply
	 * said more remain, asks for the next page.
	 */
	private synchronized void showAdapter() {
		if (tempList != null) {
			showAlbumList.clear();
			showAlbumList.addAll(tempList);
			if (lastPageFlag() == 0) {// 不是最后一页
				page = page + 1;
				Runnable next = new AlbumPageRequest(listId, page);
				if (GeakMusicService.mMusicService != null) {
					GeakMusicService.mMusicService.executorService.submit(next);
				} else {
					new Thread(next).start();
				}
			}
			if (showAlbumList.size() == 0) {
				handler.sendEmptyMessage(111);
			} else {
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(), showAlbumList);
						mAlbumList.setAdapter(adapter);
						mAlbumList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showAlbumList);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Argument holding the id whose albums are listed.
	 */
	protected String argumentKey() {
		return "SubCategoryId";
	}

	/**
	 * Request path of the album list.
	 */
	protected String requestPath() {
		return "/ting/sub_category_albums";
	}

	/**
	 * Query of one page (parameters in the order the sign is made over), without the sign.
	 */
	protected String requestQuery(int id, int page) {
		return "key=" + "YOUR_TTFM_KEY" + "&page=" + page + "&sub_category_id=" + id;
	}

	/**
	 * Parses one page; the parser also writes the last-page flag.
	 */
	protected List<Music> parseAlbumList(String json) {
		return TTParseJson.parseSubCategoryAlbumList(json);
	}

	/**
	 * The static flag the parser writes: 0 means more pages remain.
	 */
	protected int lastPageFlag() {
		return isCategoryAlbumLastPage;
	}

	/**
	 * Sets the flag to 1 (last page), stopping the paging.
	 */
	protected void resetLastPageFlag() {
		isCategoryAlbumLastPage = 1;
	}

	/**
	 * Message sent to TitleMainActivity's title handler when the page starts.
	 */
	protected int titleCode() {
		return 181;
	}

	private class AlbumPageRequest implements Runnable {
		private int id;
		private int page;

		public AlbumPageRequest(int id, int page) {
			this.id = id;
			this.page = page;
		}

		@Override
		public void run() {
			String path = requestPath();
			String query = requestQuery(id, page);
			String tSign = path + "_" + query + "_" + "YOUR_TTFM_SECRET";
			String url = "http://open.api.tingtingfm.com" + path + "?" + query + "&sign="
					+ TTSignGet.getTTFMSign(tSign);
			resetLastPageFlag();
			String returnJson = Https.httpURLGet(url);
			if (returnJson == null || returnJson.equals("")) {
				// A failure after some pages keeps what is shown.
				if (tempList.size() == 0) {
					handler.sendEmptyMessage(110);
				}
				return;
			}
			List<Music> tempPageList = parseAlbumList(returnJson);
			// An empty later page ends the paging without a message; an empty first page still
			// posts 105, which shows the empty state.
			if (tempPageList.size() == 0) {
				resetLastPageFlag();
				if (tempList.size() > 0) {
					return;
				}
			}
			tempList.addAll(tempPageList);
			handler.sendEmptyMessage(105);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(titleCode());
		}
	}
}
