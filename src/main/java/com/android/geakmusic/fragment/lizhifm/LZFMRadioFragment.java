/*
 * Loads a paged list of radio entries from a remote HTTP API and shows them in a list, where
 * tapping an entry opens a detail fragment. onActivityCreated starts LZFMList on a worker thread,
 * which fetches one page of ids and hands them to a new LZFMInfoList thread. If more remain,
 * LZFMList also starts a new LZFMList for the next page. Each info thread posts its parsed entries
 * as message 105, and on the main thread showAdapter appends them to both showTagTitle and
 * clickList. The counters seq, start and total live on the fragment and are advanced by these
 * worker threads, so mJson, mCommonP and keyword must be set before the first thread starts.
 */
package com.android.geakmusic.fragment.lizhifm;

import android.app.ProgressDialog;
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
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.FragmentCut;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LZFMRadioFragment extends Fragment {

	private ListView mTagList;
	private AlbumPageAdapter adapter;
	private ProgressDialog mProgressDialog;
	private ImageView mNoneMusic;
	/**
	 * Holds the batch delivered by the latest 105 message until showAdapter appends it.
	 */
	private List<LZMusic> tempList = new ArrayList<LZMusic>();

	/**
	 * Kept in step with showTagTitle so that a clicked list position maps straight to its LZMusic
	 * and id.
	 */
	private List<LZMusic> clickList = new ArrayList<LZMusic>();
	private LZFMParseJson mJson;
	private CommonParameters mCommonP;

	private List<Music> showTagTitle = new ArrayList<Music>();
	/**
	 * Number of pages requested so far, so start is always seq * cnt before the increment; with
	 * cnt 50, the first request sends seq 1 start 0 and the second sends seq 2 start 50.
	 */
	int seq = 0;
	int start = 0;
	private String keyword;
	int cnt = 50;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qting_channel_fragment, container, false);
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}

			mTagList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			mJson = new LZFMParseJson();
			mCommonP = new CommonParameters();

			// keyword becomes part of the request path, so the fragment needs arguments carrying
			// it.
			keyword = getArguments().getString("keyword");
			// If rows survive from earlier, as when coming back from the detail screen, the
			// adapter is rebuilt from them and the list scrolls to the last clicked position
			// instead of loading again.
			if (showTagTitle == null || showTagTitle.size() == 0) {
				new Thread(new LZFMList()).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
			} else {
				adapter = new AlbumPageAdapter(getActivity(), showTagTitle);
				mTagList.setAdapter(adapter);
				mTagList.setOnItemClickListener(listener);
				if (pos < showTagTitle.size()) {
					mTagList.setSelection(pos);
				}
			}
		}
	}

	private class LZFMList implements Runnable {

		@Override
		public void run() {
			// The signature and the query both use the incremented seq, so they always agree for
			// this page.
			start = seq * cnt;
			seq++;
			String time = mCommonP.formatTimesTamp();
			String parameter = "YOUR_APP_KEY|" + time + "|" + seq + "|YOUR_APP_SECRET";
			String sig = Util.MD5(parameter);

			String path = "http://open.lizhi.fm/v1/" + keyword + "?appkey=YOUR_APP_KEY&timestamp=" + time + "&seq=" + seq
					+ "&sig=" + sig + "&start=" + start + "&cnt=" + cnt;
			String result = Https.httpURLGet(path);

			if (result == null || result.equals("")) {
				handler.sendEmptyMessage(110);
				return;
			}

			Map<LZFMParseJson.CustomEnum, Object> map = mJson.parseIdList(result);

			// An empty id list counts as "nothing found" only when nothing has been shown yet; a
			// later empty page just ends loading quietly.
			if ((map == null || map.get(LZFMParseJson.CustomEnum.IdList).toString().equals(""))
					&& (showTagTitle == null || showTagTitle.size() <= 0)) {
				handler.sendEmptyMessage(111);
				return;
			}

			// total is taken from the first response only and then bounds paging.
			if (total == 0) {
				total = (Integer) map.get(LZFMParseJson.CustomEnum.Total);
			}
			if (map != null && map.get(LZFMParseJson.CustomEnum.IdList) != null) {
				String idList = map.get(LZFMParseJson.CustomEnum.IdList).toString();
				if (idList != null && !idList.equals("")) {
					// 根据返回的idList，获取歌曲的信息
					new Thread(new LZFMInfoList(seq, idList)).start();
					// 继续获取idList,直到所有歌曲获取完成
					if (seq * cnt <= total) {
						new Thread(new LZFMList()).start();
					}
				}
			}
		}

	}

	/**
	 * 根据idList,获取歌曲信息
	 * 
	 */
	private class LZFMInfoList implements Runnable {

		/**
		 * The page's own seq, captured at spawn time because the fragment's seq keeps advancing
		 * while this thread runs.
		 */
		private int seq;
		private String idList;

		public LZFMInfoList(int seq, String idList) {
			this.seq = seq;
			this.idList = idList;
		}

		@Override
		public void run() {
			String time = mCommonP.formatTimesTamp();
			String parameter = "YOUR_APP_KEY|" + time + "|" + seq + "|YOUR_APP_SECRET";
			String sig = Util.MD5(parameter);

			String path = "http://open.lizhi.fm/v1/radio/radio_info?appkey=YOUR_APP_KEY&timestamp=" + time + "&seq=" + seq
					+ "&sig=" + sig;
			// The id list is posted as the request body and signed with the same seq as its page.
			String result = Https.doHttpPost(path, idList);

			if ((result == null || result.equals(""))
					&& (showTagTitle == null || showTagTitle.size() <= 0)) {
				handler.sendEmptyMessage(110);
				return;
			}

			List<String> idArrya = getIdList(idList);
			List<LZMusic> list = mJson.parseMusicInfo(result, idArrya);
			if (list == null) {
				list = new ArrayList<LZMusic>();
			}
			// An unparsable reply still posts an empty list, so the progress dialog is dismissed.
			handler.obtainMessage(105, list).sendToTarget();
		}

	}

	// Strips the enclosing brackets and splits the ids on commas
	private List<String> getIdList(String idList) {
		List<String> idArray = new ArrayList<String>();
		String noDecode = idList.substring(1, idList.length() - 1);
		String[] idArrayString = noDecode.split(",");
		for (String id : idArrayString) {
			idArray.add(id);
		}
		return idArray;
	}

	int total = 0;
	/**
	 * Runs on the main thread: 105 appends a batch, 110 hides the list and shows the disconnect
	 * image, and 111 hides the list and shows the empty image. After any of these the loading
	 * dialog is dismissed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				tempList = (List<LZMusic>) msg.obj;
				showAdapter();
				break;
			case 110:
				if (mNoneMusic != null) {
					mTagList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				} else {
					return;
				}
				break;
			case 111:
				if (mNoneMusic != null) {
					mTagList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				} else {
					return;
				}
				break;
			}

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

		};
	};

	/**
	 * The first non-empty batch creates and binds the adapter; later batches only refresh it,
	 * since it shares the showTagTitle list.
	 */
	private void showAdapter() {
		if (tempList == null) {
			return;
		}
		showTagTitle.addAll(tempList);
		clickList.addAll(tempList);
		if (showTagTitle == null || showTagTitle.size() == 0) {
			handler.sendEmptyMessage(111);
			return;
		}
		if (adapter == null) {
			if (getActivity() == null) {
				return;
			}
			adapter = new AlbumPageAdapter(getActivity(), showTagTitle);
			mTagList.setAdapter(adapter);
			mTagList.setOnItemClickListener(listener);
		} else {
			adapter.setListItem(showTagTitle);
			adapter.notifyDataSetChanged();
		}
	}

	private int pos;
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (getActivity() == null) {
				return;
			}
			// Remembered so that a recreated view can scroll back to this row.
			pos = position;
			String lzId = clickList.get(position).getLzId();
			// The entry's size is passed to the detail screen as its item count, narrowed to int.
			int allCount = (int) clickList.get(position).getSize();
			Bundle bundle = new Bundle();

			bundle.putString("album_id", lzId);
			bundle.putInt("all_count", allCount);

			Fragment fragment = new LZFMDetailFragment();
			FragmentCut.fragmentCut(getActivity(), fragment, R.id.fragment_page, bundle);

		}

	};

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(188);
		}
	}
}
