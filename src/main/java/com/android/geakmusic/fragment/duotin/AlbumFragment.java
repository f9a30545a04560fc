/*
 * Lists the albums of one category and sub-category, fetched page by page from a remote service,
 * and opens AlbumDetailFragment for the album tapped. onActivityCreated reads category_id and
 * sub_category_id and starts a DuotinAlbumList thread. That thread signs and sends the GET
 * request, parses albums into duotinMusic and posts a code to handler. Code 105 copies the albums
 * into showDuotinMusic, binds them and starts the next page while has_next is 1 and fewer than 500
 * are held. Codes 110 and 111 show a placeholder image, and the tapped position is kept so the
 * list scrolls back to it on return.
 */
package com.android.geakmusic.fragment.duotin;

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
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumFragment extends Fragment {
	private ProgressDialog mProgressDialog;
	private ImageView mNoneMusic;
	private ListView mAlbumList;
	private AlbumPageAdapter adapter;

	/**
	 * duotinMusic grows on the worker thread; showDuotinMusic is the copy bound to the adapter and
	 * refreshed on the handler's thread.
	 */
	private List<Music> duotinMusic = new ArrayList<Music>();
	private List<Music> showDuotinMusic = new ArrayList<Music>();

	private int lastDataId = 0;
	private int count = 200;
	private int hasNext = 0;
	private int category_id;
	private int sub_category_id;
	/**
	 * Position of the last tapped album, used to restore the scroll position when the user
	 * returns.
	 */
	private int pos;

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
			mAlbumList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			category_id = getArguments().getInt("category_id");
			sub_category_id = getArguments().getInt("sub_category_id");
			// On a back-stack return the fragment keeps its fields while its view is rebuilt, so
			// loaded albums are rebound without a request. pos is checked against the list size
			// before setSelection.
			if (showDuotinMusic != null && showDuotinMusic.size() != 0) {
				adapter = new AlbumPageAdapter(getActivity(), showDuotinMusic);
				mAlbumList.setAdapter(adapter);
				mAlbumList.setOnItemClickListener(listener);
				if(pos<showDuotinMusic.size()){
					mAlbumList.setSelection(pos);
				}
			} else {
				new Thread(new DuotinAlbumList(category_id, sub_category_id, lastDataId, count)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
			}
		}
	}

	// request signature: MD5 of the query string followed by the service key
	private String getAK(int category_id, int sub_category_id, int lastDataId, int count) {
		// Signs the query without ak, with parameters in URL order, then a colon and the key. This
		// endpoint pages with last_data_id, unlike last_data_order in the track request, and that
		// parameter is signed the same way.
		String ak = null;
		String src = "src=YOUR_CLIENT_SRC";
		String categoryId = "&category_id=" + category_id;
		String subCategoryId = "&sub_category_id=" + sub_category_id;
		String cat = "&last_data_id=" + lastDataId;
		String co = "&count=" + count;
		String str = src + categoryId + subCategoryId + cat + co;
		ak = str + ":" + "YOUR_DUOTIN_CATEGORY_KEY";
		ak = Util.MD5(ak);
		return ak;
	}

	/**
	 * Runs on the worker thread. A 200 reply is parsed and reported as 105, and other statuses as
	 * 110. Exceptions go to run, which reports 110. The connection is disconnected in every case.
	 */
	public void requestByGet(int category_id, int sub_category_id, int lastDataId, int count) throws Exception {
		String ak = getAK(category_id, sub_category_id, lastDataId, count);
		String path = "http://a2m.duotin.com/platform/category/album" + "?ak=" + ak + "&src=YOUR_CLIENT_SRC" + "&category_id=" + category_id + "&sub_category_id=" + sub_category_id + "&last_data_id=" + lastDataId + "&count=" + count;
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(5000);
			urlConn.connect();// 链接url
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 返回码为200是正常的结果
				String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
				parseJsonMulti(result);// 解析json
				handler.sendEmptyMessage(105);
			} else {
				handler.sendEmptyMessage(110);
			}
		} finally {
			urlConn.disconnect();
		}
	}

	/**
	 * Appends one Music per data.album_list entry, with id, title, image_url and data_order. A
	 * nonzero error_code or a JSON error sets hasNext to 0. On a JSON error, entries read before
	 * the bad one stay in the list.
	 */
	private void parseJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("error_code");
			if (errorno != 0) {
				hasNext = 0;
			} else {
				JSONObject jsonData = jsonObj.getJSONObject("data");
				hasNext = jsonData.getInt("has_next");
				JSONArray categoryList = jsonData.getJSONArray("album_list");
				// This local count shadows the page-size field only inside this method.
				int count = categoryList.length();
				for (int i = 0; i < count; i++) {
					Music dataInfo = new Music();
					JSONObject jsonObject = (JSONObject) categoryList.opt(i);
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("image_url"));
					dataInfo.setDataOrder(jsonObject.getInt("data_order"));
					dataInfo.setMetadataType(1);
					duotinMusic.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			hasNext = 0;
		}
	}

	public class DuotinAlbumList implements Runnable {
		private int categoryId;
		private int subCategoryId;
		private int lastDataId;
		private int count;

		public DuotinAlbumList(int categoryId, int subCategoryId, int lastDataId, int count) {
			this.categoryId = categoryId;
			this.subCategoryId = subCategoryId;
			this.lastDataId = lastDataId;
			this.count = count;
		}

		@Override
		public void run() {
			try {
				requestByGet(categoryId, subCategoryId, lastDataId, count);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(110);
			}
		}
	}

	/**
	 * handleMessage runs on the creating thread's looper. Code 105 refreshes the list and may
	 * start the next page, 110 shows the disconnect image and 111 the empty image. Each of these
	 * three codes dismisses the dialog.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 110:
				hasNext = 0;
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
				hasNext = 0;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mAlbumList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			default:
				hasNext = 0;
				break;
			}
		}
	};

	/**
	 * clear and addAll keep the adapter's list object, so notifyDataSetChanged shows the new
	 * albums.
	 */
	private void showAdapter() {
		if (duotinMusic != null) {
			showDuotinMusic.clear();
			showDuotinMusic.addAll(duotinMusic);
			if (showDuotinMusic != null && showDuotinMusic.size() != 0) {
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(), showDuotinMusic);
						mAlbumList.setAdapter(adapter);
						mAlbumList.setOnItemClickListener(listener);
					} else {
						return;
					}
				} else {
					adapter.setListItem(showDuotinMusic);
					adapter.notifyDataSetChanged();
				}
				// Paging cap: full pages of 200 reach 200, 400, then 600 albums, so the third page
				// ends paging.
				if (showDuotinMusic.size() >= 500) {
					hasNext = 0;
				} else if (hasNext == 1) {
					// The next page starts from the data_order of the last album, sent as
					// last_data_id.
					lastDataId = showDuotinMusic.get(showDuotinMusic.size() - 1).getDataOrder();
					new Thread(new DuotinAlbumList(category_id, sub_category_id, lastDataId, count)).start();
				}
			} else {
				handler.sendEmptyMessage(111);
			}
		}
	}

	/**
	 * The album id comes from getId cast to int. The album's image URL is passed along so every
	 * track in the detail list carries it. addToBackStack lets the back key return here with the
	 * list and pos intact.
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			if (getActivity() != null) {
				pos = arg2;
				int album_id = (int) showDuotinMusic.get(arg2).getId();
				String imageUrl = showDuotinMusic.get(arg2).getImageUrl();
				Fragment albumDetailFragment = new AlbumDetailFragment();
				FragmentManager albumDetailFragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction albumDetailFragmentTransaction = albumDetailFragmentManager.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putInt("album_id", album_id);
				bundle.putString("imageUrl", imageUrl);
				albumDetailFragment.setArguments(bundle);
				albumDetailFragmentTransaction.replace(R.id.fragment_page, albumDetailFragment);
				albumDetailFragmentTransaction.addToBackStack(null);
				albumDetailFragmentTransaction.commit();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// On every start, code 123 is sent to the title handler when it exists.
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(123);
		}
	}
}
