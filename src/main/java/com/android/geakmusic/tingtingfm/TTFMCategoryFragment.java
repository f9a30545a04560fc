/*
 * Loads one category list on a worker thread and hands it back through the handler, which copies
 * it into the bound list and wires the adapter and the tap listener. The tap turns the chosen row
 * into the arguments of the next page. The worker and the handler share tempList: the worker
 * replaces it whole and then posts a message, and the handler reads it. onActivityCreated reads
 * ItemType before it starts the request, because ItemType picks both the request path and the
 * parser.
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
 * Top of the radio (FM) side. Opened without arguments it lists the FM categories of
 * /fm/categories; each category's next_api names the page a tap opens:
 * <ul>
 * <li>an area category list ("area_categor..."): TTFMAreaCategoryFragment with it as ItemType;</li>
 * <li>a podcast category list ("podcast..."): this fragment again with it as ItemType, which then
 * lists the podcast categories, and a tap there opens TTFMPodcastAlbumListFragment;</li>
 * <li>a user FM list ("user_fm..."): TTFMUserListFragment with it as ItemType;</li>
 * <li>anything else is taken to list stations: TTFMLiveAreaFragment with it as ItemType.</li>
 * </ul>
 * Every request is signed as path + "_" + query + "_" + secret.
 */
public class TTFMCategoryFragment extends Fragment {
	private ListView mCategoryList;
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private DirectoryListAdapter adapter;
	/**
	 * tempList is replaced whole by the worker. showCategoryList is refilled in place, so the
	 * adapter that holds it keeps a valid reference.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showCategoryList = new ArrayList<Music>();
	/**
	 * Row of the last tap, used to restore the scroll position when the view is rebuilt on a
	 * return from the back stack.
	 */
	private int pos;
	/**
	 * null for the FM categories; the podcast category path otherwise.
	 */
	private String itemType;

	/**
	 * Bound to the looper of the thread that creates the fragment. 105 shows the parsed list, 110
	 * follows a failed request, and 111 follows an empty parsed list.
	 */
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
			// Replaces the list with the disconnect picture.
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
			// Posted by showAdapter when the parsed list is empty: hides the list and shows the
			// empty image without changing its picture.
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
			if (getActivity() == null) {
				return;
			}
			pos = position;
			Music category = showCategoryList.get(position);
			Fragment fragment;
			Bundle bundle = new Bundle();
			// itemType is set only when a tap on the top list opened this instance for podcast
			// categories, so every row here opens its albums by CategoryId instead of branching on
			// next_api.
			if (itemType != null) {
				// A podcast category: its albums.
				fragment = new TTFMPodcastAlbumListFragment();
				bundle.putInt("CategoryId", (int) category.getId());
			} else {
				String nextApi = category.getItemType();
				// A row without next_api has no page to open, so the tap does nothing beyond
				// recording pos.
				if (nextApi == null || nextApi.equals("")) {
					return;
				}
				// The tests use contains and run in this order, so a next_api holding both
				// "area_categor" and "podcast" opens the area page. A next_api holding only
				// "podcast" reopens this fragment, which then fetches that path and parses it with
				// parsePodcastCategory.
				if (nextApi.contains("area_categor")) {
					fragment = new TTFMAreaCategoryFragment();
				} else if (nextApi.contains("podcast")) {
					fragment = new TTFMCategoryFragment();
				} else if (nextApi.contains("user_fm")) {
					fragment = new TTFMUserListFragment();
				} else {
					fragment = new TTFMLiveAreaFragment();
					// Only station lists get AreaId. TTFMLiveAreaFragment still receives ItemType,
					// which makes it fetch this next_api with the key alone.
					bundle.putInt("AreaId", (int) category.getId());
				}
				bundle.putString("ItemType", nextApi);
			}
			fragment.setArguments(bundle);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(R.id.fragment_page, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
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
			itemType = getArguments() == null ? null : getArguments().getString("ItemType");
			mCategoryList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);

			// The fields outlive the view on a back-stack return, so a filled list is rebound at
			// once. Only an empty list starts a fetch.
			if (showCategoryList == null || showCategoryList.size() == 0) {
				new Thread(new TTFMCategoryList(itemType)).start();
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

	/**
	 * Runs on the handler's thread. The adapter is made once and later only told the list changed.
	 * A zero-size result posts 111 instead of binding.
	 */
	private void showAdapter() {
		if (tempList != null) {
			showCategoryList.clear();
			showCategoryList.addAll(tempList);
			if (showCategoryList.size() == 0) {
				handler.sendEmptyMessage(111);
			} else {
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

	private class TTFMCategoryList implements Runnable {
		private String itemType;

		public TTFMCategoryList(String itemType) {
			this.itemType = itemType;
		}

		@Override
		public void run() {
			// ItemType is used as given, both as the request path and inside the signed text. For
			// the top list with key K and secret S, the signed text is "/fm/categories_key=K_S".
			String path = itemType == null ? "/fm/categories" : itemType;
			String query = "key=" + "YOUR_TTFM_KEY";
			String tSign = path + "_" + query + "_" + "YOUR_TTFM_SECRET";
			String url = "http://open.api.tingtingfm.com" + path + "?" + query + "&sign="
					+ TTSignGet.getTTFMSign(tSign);
			String returnJson = Https.httpURLGet(url);
			if (returnJson == null || returnJson.equals("")) {
				handler.sendEmptyMessage(110);
			} else {
				if (itemType == null) {
					// Both parsers fill tempList, which showAdapter reads after the 105 message.
					tempList = TTParseJson.parseJsonFMCategories(returnJson);
				} else {
					tempList = TTParseJson.parsePodcastCategory(returnJson);
				}
				handler.sendEmptyMessage(105);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			// Same title message as TTFMLiveAreaFragment sends.
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(179);
		}
	}
}
