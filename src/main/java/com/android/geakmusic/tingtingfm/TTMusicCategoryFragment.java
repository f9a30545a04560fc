/*
 * Serves two levels with one class: categoryId stays -1 without arguments and takes the tapped
 * category's id otherwise, and that value picks both the request path and what a tap opens.
 * onActivityCreated starts a TTMusicCategoryList thread that fetches the signed URL, replaces
 * tempList with the parsed result and posts 105, or 110 when no body came back. The handler then
 * runs showAdapter, which copies tempList into showCategoryList and binds or refreshes the
 * adapter, or posts 111 when the list is empty.
 */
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
import com.android.geakmusic.adapter.DirectoryListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Top of the on-demand (music) side. Opened without arguments it lists the categories of
 * /ting/categories, and a tap opens this fragment again with "CategoryId", which lists that
 * category's sub-categories (/ting/sub_categories). A tap on a sub-category opens
 * TTFMCategoryAlbumListFragment.
 */
public class TTMusicCategoryFragment extends Fragment {
	private ListView mCategoryList;
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private DirectoryListAdapter adapter;
	/**
	 * Replaced whole by the worker rather than appended, since each instance makes a single
	 * request.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showCategoryList = new ArrayList<Music>();
	/**
	 * Last tapped row; restored as the list position when the view is rebuilt after returning from
	 * the back stack.
	 */
	private int pos;
	/**
	 * -1 for the top categories; the parent category's id for its sub-categories.
	 */
	private int categoryId = -1;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The dialog is dismissed after showAdapter in every case, including when showAdapter
			// itself posts 111 for an empty list.
			case 105:
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			// No body came back, so the disconnect image replaces the list.
			case 110:// 网络连接不上 或者服务器不能正常使用
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mCategoryList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			// The reply parsed to nothing; same empty view, keeping the layout's own image.
			case 111:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mCategoryList.setVisibility(View.GONE);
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
				int tappedId = (int) showCategoryList.get(position).getId();
				Fragment fragment;
				Bundle bundle = new Bundle();
				// A top-level tap opens this class again for sub-categories; a sub-category tap
				// leaves for the album list under the key "SubCategoryId", not the "CategoryId"
				// the podcast album list reads.
				if (categoryId < 0) {
					fragment = new TTMusicCategoryFragment();
					bundle.putInt("CategoryId", tappedId);
				} else {
					fragment = new TTFMCategoryAlbumListFragment();
					bundle.putInt("SubCategoryId", tappedId);
				}
				fragment.setArguments(bundle);
				FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.replace(R.id.fragment_page, fragment);
				// On the back stack, so back returns to this instance with its list kept.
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
			// The main page opens this fragment without arguments.
			if (getArguments() != null && getArguments().containsKey("CategoryId")) {
				categoryId = getArguments().getInt("CategoryId");
			}
			mCategoryList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);

			// Fetches only when nothing is held; a view rebuilt after back reuses the held list
			// with a new adapter and scrolls to the last tapped row.
			if (showCategoryList == null || showCategoryList.size() == 0) {
				new Thread(new TTMusicCategoryList(categoryId)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true,
						true);
			} else {
				adapter = new DirectoryListAdapter(getActivity(), showCategoryList);
				mCategoryList.setAdapter(adapter);
				mCategoryList.setOnItemClickListener(listener);
				if (pos < showCategoryList.size()) {
					mCategoryList.setSelection(pos);
				}
			}
		}
	}

	private void showAdapter() {
		if (tempList != null) {
			showCategoryList.clear();
			showCategoryList.addAll(tempList);
			if (showCategoryList.size() == 0) {
				handler.sendEmptyMessage(111);
			} else {
				// The first result creates the adapter and item listener; later results only
				// update the existing adapter.
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new DirectoryListAdapter(getActivity(), showCategoryList);
						mCategoryList.setAdapter(adapter);
						mCategoryList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showCategoryList);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class TTMusicCategoryList implements Runnable {
		private int categoryId;

		public TTMusicCategoryList(int categoryId) {
			this.categoryId = categoryId;
		}

		@Override
		public void run() {
			String path;
			String query;
			// Any negative id, including the -1 default, asks for the top categories; any other id
			// asks for that category's sub-categories.
			if (categoryId < 0) {
				path = "/ting/categories";
				query = "key=" + "YOUR_TTFM_KEY";
			} else {
				path = "/ting/sub_categories";
				query = "category_id=" + categoryId + "&key=" + "YOUR_TTFM_KEY";
			}
			// The signed text joins path, query and secret with underscores, and the sign is
			// appended as the URL's last parameter.
			String tSign = path + "_" + query + "_" + "YOUR_TTFM_SECRET";
			String url = "http://open.api.tingtingfm.com" + path + "?" + query + "&sign="
					+ TTSignGet.getTTFMSign(tSign);
			String returnJson = Https.httpURLGet(url);
			if (returnJson == null || returnJson.equals("")) {
				handler.sendEmptyMessage(110);
			} else {
				if (categoryId < 0) {
					tempList = TTParseJson.parseJsonCategories(returnJson);
				} else {
					tempList = TTParseJson.parseSubCategory(returnJson);
				}
				handler.sendEmptyMessage(105);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			// Sends code 181 to the title bar handler each time this fragment starts.
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(181);
		}
	}
}
