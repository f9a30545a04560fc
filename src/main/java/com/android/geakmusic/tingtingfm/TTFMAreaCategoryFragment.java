/*
 * Lists the entries for the category path passed in the "ItemType" argument and opens
 * TTFMLiveAreaFragment for the chosen entry. XMLYCategoryList signs and fetches that path on a
 * worker thread, replaces tempList with the parsed result and posts message 105. The handler then
 * runs showAdapter, which copies tempList into showXMLYTitle and binds it to the list. Message 110
 * signals an empty response and 111 an empty result. The fetch happens only while showXMLYTitle is
 * empty, so returning from the back stack reuses the loaded entries.
 */
package com.android.geakmusic.tingtingfm;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.List;

public class TTFMAreaCategoryFragment extends Fragment {
	private ListView mCategoryList;
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private DirectoryListAdapter adapter;
	/**
	 * Assigned as a whole new list by the worker thread and then copied into showXMLYTitle on the
	 * main thread.
	 */
	private List<Music> tempList = new ArrayList<Music>();// 所有的歌曲
	private List<Music> showXMLYTitle = new ArrayList<Music>();
	/**
	 * Set on each tap so the list can scroll back to that row when this fragment returns from the
	 * back stack.
	 */
	private int pos;
	private String itemType;
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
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
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// The entry id is narrowed to int and passed as "AreaId". The replace is added to the
			// back stack, so Back returns here and onActivityCreated re-binds the kept list.
			if (getActivity() != null) {
				pos = position;
				int id2 = (int) showXMLYTitle.get(position).getId();
				Fragment liveListFragment = new TTFMLiveAreaFragment();
				FragmentManager tagFragmentManager = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction tagFragmentTransaction = tagFragmentManager
						.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putInt("AreaId", id2);
				liveListFragment.setArguments(bundle);
				tagFragmentTransaction.replace(R.id.fragment_page,
						liveListFragment);
				tagFragmentTransaction.addToBackStack(null);
				tagFragmentTransaction.commit();

			}

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.qting_channel_fragment, container,
				false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}

			// The value is appended straight after the host in the request URL and also begins the
			// signature string.
			itemType = getArguments().getString("ItemType");
			Log.e("mp", "itemType====" + itemType);
			mCategoryList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);// 没有歌曲时候显示
			
			// A fetch runs only when nothing was loaded before. Otherwise the existing entries are
			// bound and the saved row is restored.
			if (showXMLYTitle == null || showXMLYTitle.size() == 0) {
				new Thread(new XMLYCategoryList(itemType)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);

			} else {
				adapter = new DirectoryListAdapter(getActivity(), showXMLYTitle);

				mCategoryList.setAdapter(adapter);
				mCategoryList.setOnItemClickListener(listener);
				if (pos < showXMLYTitle.size()) {
					mCategoryList.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Runs on the main thread through the handler. An empty result posts 111 to show the no-music
	 * image instead of the list.
	 */
	private void showAdapter() {
		if (tempList != null) {
			showXMLYTitle.clear();
			showXMLYTitle.addAll(tempList);

			if (showXMLYTitle == null || showXMLYTitle.size() == 0) {
				handler.sendEmptyMessage(111);
			} else {
				// The first non-empty result creates the adapter. Later results only swap its
				// items.
				if (adapter == null) {
					if (getActivity() != null) {
						Log.e("mp", "showXMLYTitle===" + showXMLYTitle.size());
						adapter = new DirectoryListAdapter(getActivity(),
								showXMLYTitle);
						Log.e("mp", "adapter===" + adapter);
						mCategoryList.setAdapter(adapter);
						mCategoryList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showXMLYTitle);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class XMLYCategoryList implements Runnable {
		private String itemType;

		public XMLYCategoryList(String itemType) {
			super();
			this.itemType = itemType;
		}

		@Override
		public void run() {
			// The signature input is the path, "_key=", the key, "_" and the secret, matching the
			// single key parameter sent in the URL.
			String tSign = itemType + "_key="
					+ "YOUR_TTFM_KEY"
					+ "_" + "YOUR_TTFM_SECRET";
			String url = "http://open.api.tingtingfm.com" + itemType
					+ "?key=" + "YOUR_TTFM_KEY" + "&sign="
					+ TTSignGet.getTTFMSign(tSign);
			Log.e("mp", "path===" + url);
			String returnJson = Https.httpURLGet(url);
			Log.e("mp", "result===" + returnJson);
			// An empty body is taken as a network or server failure and shows the disconnect
			// image.
			if (returnJson.equals("")) {
				handler.sendEmptyMessage(110);
			} else {
				tempList = TTParseJson.parseAreaCategory(returnJson);
				Log.e("mp", "tempList===" + tempList.size());
				handler.sendEmptyMessage(105);
			}
		}
	}
}
