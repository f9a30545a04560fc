/*
 * Loads and shows one category's subcategories, and opens the album page for the one tapped.
 * onActivityCreated either rebinds rows kept from an earlier visit or starts DuotinTwoCategoryList
 * on a worker thread. That thread makes the signed GET, parses the reply into duotinMusic and
 * posts NET_SUCCESS or NET_ERRO to handler. handler runs on the main thread, where showAdapter
 * copies the rows into showDuotinMusic and binds or refreshes the adapter. An empty result takes
 * the SHOW_NO_MUSIC_IMAGE path instead.
 */
package com.android.geakmusic.fragment.duotin;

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
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.FragmentCut;
import com.android.geakmusic.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the subcategories of the Duotin category passed as "category_id". The request is signed
 * like the category list: ak=MD5("src=guoke&category_id=C:" + secret), and the reply is
 * {"error_code":0,"data":{"sub_category_list":[{"id","title","image_url"}]}}. Tapping a
 * subcategory opens AlbumFragment with "category_id" and "sub_category_id".
 */
public class TwoClassificationFragment extends Fragment {
	/**
	 * duotinMusic is written only by the worker thread in parseJsonMulti, and showDuotinMusic only
	 * on the main thread, so the adapter never holds the list being filled.
	 */
	private List<Music> duotinMusic = new ArrayList<Music>();
	private List<Music> showDuotinMusic = new ArrayList<Music>();
	private AlbumPageAdapter adapter;
	private ListView mTwoCategoryList;
	private ProgressDialog mProgressDialog;
	private ImageView mNoneMusic;
	/**
	 * Stays 0 when no arguments are given, and the request is then made for category 0.
	 */
	private int category_id;
	/**
	 * Index of the last tapped subcategory, restored as the list selection when this fragment
	 * returns from the back stack.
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
			mTwoCategoryList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			if (getArguments() != null) {
				category_id = getArguments().getInt("category_id");
			}
			// Loaded rows survive the back-stack round trip, so they are rebound rather than
			// fetched again.
			if (showDuotinMusic != null && showDuotinMusic.size() != 0) {
				adapter = new AlbumPageAdapter(getActivity(), showDuotinMusic);
				mTwoCategoryList.setAdapter(adapter);
				mTwoCategoryList.setOnItemClickListener(listener);
				if (pos < showDuotinMusic.size()) {
					mTwoCategoryList.setSelection(pos);
				}
			} else {
				// The worker gets category_id by value; the dialog is cancelable, so the user can
				// dismiss it before the reply arrives.
				new Thread(new DuotinTwoCategoryList(category_id)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);
			}
		}
	}

	/**
	 * An exception from building the URL, connecting or reading the stream ends up here and
	 * becomes NET_ERRO; JSON errors are caught inside parseJsonMulti and do not.
	 */
	public class DuotinTwoCategoryList implements Runnable {
		private int categoryId;

		public DuotinTwoCategoryList(int categoryId) {
			this.categoryId = categoryId;
		}

		@Override
		public void run() {
			try {
				requestByGet(categoryId);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(NET_ERRO);
			}
		}
	}

	// request signature: MD5 of the query string followed by the category secret
	private String getAK(int categoryId) {
		// For category 12 the signed text is "src=guoke&category_id=12:" followed by the secret,
		// and ak is the MD5 of that whole string.
		String str = "src=" + "guoke" + "&category_id=" + categoryId;
		String akTemp = str + ":" + "YOUR_DUOTIN_CATEGORY_SECRET";
		return Util.MD5(akTemp);
	}

	public void requestByGet(int categoryId) throws Exception {
		String path = "http://a2m.duotin.com/platform/category/sub_category?ak=" + getAK(categoryId)
				+ "&src=" + "guoke" + "&category_id=" + categoryId;
		URL url = new URL(path);
		// The 5-second timeout below covers only connecting, and disconnect in the finally block
		// runs on every path, including exceptions passed up to run.
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.connect();
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
				parseJsonMulti(result);
				// Sent even when error_code is nonzero or parsing failed; showAdapter then finds
				// no rows and posts SHOW_NO_MUSIC_IMAGE.
				handler.sendEmptyMessage(NET_SUCCESS);
			} else {
				handler.sendEmptyMessage(NET_ERRO);
			}
		} finally {
			urlConn.disconnect();
		}
	}

	private void parseJsonMulti(String strResult) {
		try {
			// Cleared first, so an error reply or an unparseable body leaves no rows from an
			// earlier fetch.
			duotinMusic.clear();
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("error_code");
			if (errorno == 0) {
				JSONArray subCategoryList = jsonObj.getJSONObject("data").getJSONArray("sub_category_list");
				int length = subCategoryList.length();
				for (int i = 0; i < length; i++) {
					Music dataInfo = new Music();
					JSONObject jsonObject = (JSONObject) subCategoryList.opt(i);
					// A missing id or title throws and ends the loop; rows added before it are
					// kept and shown.
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.optString("image_url", ""));
					dataInfo.setMetadataType(1);
					duotinMusic.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static final int NET_SUCCESS = 105;
	private static final int NET_ERRO = 110;
	private static final int SHOW_NO_MUSIC_IMAGE = 111;

	/**
	 * Created with no looper argument while the fragment is built on the main thread, so every
	 * view change below runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NET_ERRO:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mTwoCategoryList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case NET_SUCCESS:
				// If showAdapter finds no rows it queues SHOW_NO_MUSIC_IMAGE; the isShowing check
				// there makes the second dismiss a no-op.
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case SHOW_NO_MUSIC_IMAGE:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mTwoCategoryList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	private void showAdapter() {
		if (duotinMusic != null) {
			showDuotinMusic.clear();
			showDuotinMusic.addAll(duotinMusic);
			if (showDuotinMusic.size() != 0) {
				if (adapter == null) {
					// When the fragment is detached, no adapter is set and adapter stays null, so
					// the next result builds one.
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(), showDuotinMusic);
						mTwoCategoryList.setAdapter(adapter);
						mTwoCategoryList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showDuotinMusic);
					adapter.notifyDataSetChanged();
				}
			} else {
				handler.sendEmptyMessage(SHOW_NO_MUSIC_IMAGE);
			}
		}
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (getActivity() != null) {
				pos = position;
				// The id is narrowed from long to int for the bundle; position indexes
				// showDuotinMusic, the list the adapter shows.
				int sub_category_id = (int) showDuotinMusic.get(position).getId();
				Fragment albumFragment = new AlbumFragment();
				Bundle bundle = new Bundle();
				// These keys must match the ones AlbumFragment reads in onActivityCreated.
				bundle.putInt("category_id", category_id);
				bundle.putInt("sub_category_id", sub_category_id);
				// FragmentCut receives the new fragment and its bundle for the fragment_page
				// container, and pos is kept so the selection can be restored on return.
				FragmentCut.fragmentCut(getActivity(), albumFragment, R.id.fragment_page, bundle);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(123);
		}
	}
}
