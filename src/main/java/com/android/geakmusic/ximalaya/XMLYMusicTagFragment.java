/*
 * Shows the tags of the category passed in the "Id" argument, and opens an album list for the tag
 * the user taps. onActivityCreated either rebinds tags already held in showTagTitle or asks
 * CommonRequest.getTags for them. The callback parses the result into tempList and posts 105 to
 * the handler. The handler then runs showAdapter, which copies tempList into showTagTitle and
 * binds or refreshes the adapter. A request error posts 110 and an empty result posts 111; both
 * dismiss the progress dialog and swap the list for an image. A tap replaces fragment_page with
 * XMLYMusicHotAlbumsFragment and pushes this fragment onto the back stack.
 */
package com.android.geakmusic.ximalaya;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLYMusicTagFragment extends Fragment {
	/* listview */
	private ListView mTagList;
	/**
	 * tempList receives each parsed response, while showTagTitle is the list the adapter actually
	 * displays; showAdapter copies the first into the second.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showTagTitle = new ArrayList<Music>();
	private ImageView mNoneMusic;

	/* adapter */
	private AlbumPageAdapter adapter;

	/* 传递参数 */
	private int mCategoryId;

	/* 进度条 */
	private ProgressDialog mProgressDialog;

	/* 上次点击的位置，返回时恢复选中 */
	private int pos;

	/* SharedPreferences */
	private SharedPreferences device_info;

	// 初始化我们的messageHandle用来接收子线程的的消息
	private Handler handler = new Handler() {
		// Runs on the looper of the thread that built the fragment, so the SDK callbacks reach the
		// views only through the codes posted here.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				showAdapter();

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;

			case 110:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mNoneMusic != null) {
					mTagList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mNoneMusic != null) {
					mTagList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;

			default:
				break;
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
		if (getActivity() == null) {
			return;
		}

		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setCurrentFragment(this);
		}

		mTagList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
		mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);

		device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);

		// mCategoryId keeps this value so the click listener can forward it to the album fragment.
		int id = getArguments().getInt("Id");

		mCategoryId = id;

		// A fragment returning from the back stack keeps its fields but gets a new view, so cached
		// tags are rebound without a new request and the last tapped row is selected again.
		if (showTagTitle != null && showTagTitle.size() != 0) {
			adapter = new AlbumPageAdapter(getActivity(), showTagTitle);

			mTagList.setAdapter(adapter);
			mTagList.setOnItemClickListener(listener);
			// Guards setSelection against a position saved from a longer list than the one now
			// held.
			if (pos < showTagTitle.size()) {
				mTagList.setSelection(pos);
			}
		} else {
			Map<String, String> map = new HashMap<String, String>();

			// The SDK takes every parameter as a string, so the integer id is concatenated onto an
			// empty string.
			map.put("category_id", "" + id);
			map.put("type", "0");

			CommonRequest.getTags(map, new IDataCallBack<TagList>() {

				@Override
				public void onSuccess(TagList object) {
					tempList = XMLYParseJson.parseTAG(object);
					handler.sendEmptyMessage(105);
				}

				@Override
				public void onError(int code, String message) {
					handler.sendEmptyMessage(110);
				}
			});

			// The dialog is shown right after the asynchronous request starts, and the last
			// argument lets the user cancel it; handler codes 105, 110 and 111 each dismiss it if
			// it is still showing.
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
		}
	}

	/**
	 * When tempList is null nothing happens; an empty list posts 111 instead of binding an
	 * adapter.
	 */
	private void showAdapter() {
		if (tempList != null) {
			showTagTitle.clear();
			showTagTitle.addAll(tempList);

			if (showTagTitle != null && showTagTitle.size() != 0) {
				// The adapter is created once, on the first non-empty result, and only while the
				// fragment is attached; later results reuse it through setListItem.
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(), showTagTitle);
						mTagList.setAdapter(adapter);
						mTagList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showTagTitle);
					adapter.notifyDataSetChanged();
				}
			} else {
				handler.sendEmptyMessage(111);
			}
		}
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (getActivity() == null) {
				return;
			}

			// The position is saved so onActivityCreated can restore the selection when Back
			// returns here.
			pos = position;

			int tagId = (int) showTagTitle.get(position).getId();

			String tag = showTagTitle.get(position).getTitle();

			XMLYMusicHotAlbumsFragment albumFragment = new XMLYMusicHotAlbumsFragment();
			/* 获得管理相关的转换操作 */
			FragmentManager albumFragmentManager = getActivity().getSupportFragmentManager();
			/* 开始设置转换 */
			FragmentTransaction albumFragmentTransaction = albumFragmentManager.beginTransaction();

			// 使用Bundle来传递参数
			Bundle bundle = new Bundle();
			// The album fragment receives the same category id together with the tapped tag's
			// title.
			bundle.putInt("Id", mCategoryId);
			bundle.putString("Tag", tag);

			albumFragment.setArguments(bundle);
			/* 替换目标Layout的Fragment */
			albumFragmentTransaction.replace(R.id.fragment_page, albumFragment);
			// The back-stack entry lets Back return to this tag list, which then rebinds from
			// showTagTitle.
			albumFragmentTransaction.addToBackStack(null);
			albumFragmentTransaction.commit();
		}
	};

	/**
	 * Fetches the tag list over HTTP with the saved device uuid, then parses the JSON into
	 * tempList. It reports through the same handler codes as the SDK callback: 110 for an empty
	 * response, 105 otherwise.
	 */
	private class XMLYTagList implements Runnable {

		private int id = 0;

		public XMLYTagList(int id) {
			this.id = id;
		}

		@Override
		public void run() {
			// When no uuid has been saved, "GeakAudio" is used instead.
			String uuid = device_info.getString("uuid", "GeakAudio");

			String path = "http://3rd.ximalaya.com/categories/" + id + "/tags?i_am=YOUR_PARTNER_ID&uni=" + uuid;
			String result = Https.httpURLGet(path);
			if (result.equals("")) {
				handler.sendEmptyMessage(110);
			} else {
				tempList = XMLYParseJson.parseJsonTag(result);
				handler.sendEmptyMessage(105);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Code 164 is posted to the title handler on every start, but only while that handler
		// exists.
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(164);
		}
	}
}
