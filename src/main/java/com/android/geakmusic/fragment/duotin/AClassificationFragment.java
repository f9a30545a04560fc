/*
 * Shows a list of top-level categories fetched from a remote category service and opens
 * TwoClassificationFragment for the chosen one. onActivityCreated either rebinds the cached
 * showDuotinMusic, restoring the last clicked row, or starts DuotinACategoryList to fetch the
 * list. The worker runs requestByGet and parseJsonMulti to fill duotinMusic, then posts
 * NET_SUCCESS; the handler's showAdapter copies that list into showDuotinMusic on the UI thread.
 * Any failure shows the disconnect image instead.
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

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AClassificationFragment extends Fragment{
	/**
	 * Written on the worker thread, while showDuotinMusic backs the adapter and is touched only on
	 * the UI thread.
	 */
	private List<Music> duotinMusic = new ArrayList<Music>();
	private List<Music> showDuotinMusic = new ArrayList<Music>();
	private AlbumPageAdapter adapter;
	private ListView mACategoryList;
	private ProgressDialog mProgressDialog;
	/**
	 * Index of the last clicked row, so the list can scroll back to it on return.
	 */
	private int pos;
	private ImageView mNoneMusic;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View topView = inflater.inflate(R.layout.qting_channel_fragment, container, false);
		return topView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() != null) {
			if (GeakMusicService.mMusicService!= null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			mACategoryList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			// Coming back from the back stack keeps instance fields, so the cached list is reused
			// without a new request.
			if (showDuotinMusic != null && showDuotinMusic.size()!=0) {
				adapter = new AlbumPageAdapter(getActivity(), showDuotinMusic);
				mACategoryList.setAdapter(adapter);
				mACategoryList.setOnItemClickListener(listener);
				if (pos < showDuotinMusic.size()) {
					mACategoryList.setSelection(pos);
				}
			}else{
				new Thread(new DuotinACategoryList() {}).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading), true, true);
			}
		}
	}
	
	/**
	 * Any exception, including the RuntimeException from parseJsonMulti, becomes NET_ERRO. A
	 * non-200 reply sends NET_ERRO itself without throwing, so only one message is sent.
	 */
	public class DuotinACategoryList implements Runnable {
		@Override
		public void run() {
			try {
				requestByGet();
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(NET_ERRO);
			}
		}
	}
	
	/**
	 * ak is the Util.MD5 digest of the src pair joined to a fixed key by a colon; the same src
	 * value is also sent as a query parameter.
	 */
	private String getAK(){
		String src = "src=" + "guoke";
		String akTemp = src + ":" + "YOUR_DUOTIN_CATEGORY_SECRET";
		String ak = Util.MD5(akTemp);
		return ak;
	}
	
	public void requestByGet() throws Exception {
		String str1 = "http://a2m.duotin.com/platform/category?ak=" + getAK() + "&src=" + "guoke";
		URL url = new URL(str1);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection(); 
		// Only the connect phase is bounded, at 5000 ms.
		urlConn.setConnectTimeout(5 * 1000);
		try {
		urlConn.connect();
		if (urlConn.getResponseCode() == HttpStatus.SC_OK) {
			String result =Util.readAsString(urlConn.getInputStream(), "UTF-8");
			// Parsing comes before NET_SUCCESS, so a parse failure throws past it and the caller
			// reports NET_ERRO instead.
			parseJsonMulti(result);
			handler.sendEmptyMessage(NET_SUCCESS);
		}else{
			handler.sendEmptyMessage(NET_ERRO);
		}
		} finally {
		urlConn.disconnect();
		}
	}
	
	/**
	 * Clears first, so a non-zero error_code leaves the list empty and showAdapter then posts
	 * SHOW_NO_MUSIC_IMAGE. For example, error_code 0 with three entries yields three items of
	 * metadata type 1. A missing key clears the list and rethrows.
	 */
	private void parseJsonMulti(String strResult) {
		try {
			duotinMusic.clear();
			JSONObject jsonObj = new JSONObject(strResult);
			int errorno = jsonObj.getInt("error_code");
			if (errorno == 0) {
				JSONArray categoryList = jsonObj.getJSONObject("data").getJSONArray("category_list");
				int length = categoryList.length();
				for (int i = 0; i < length; i++) {
					Music dataInfo = new Music();
					JSONObject jsonObject = (JSONObject) categoryList.opt(i);
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("image_url"));
					dataInfo.setMetadataType(1);
					duotinMusic.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			duotinMusic.clear();
			throw new RuntimeException(e);
		}
	}
	
	private static final int NET_SUCCESS = 105;
	private static final int NET_ERRO = 110;
	private static final int SHOW_NO_MUSIC_IMAGE = 111;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NET_ERRO:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// mNoneMusic and mACategoryList are assigned together, so this check also covers
				// the list.
				if(mNoneMusic != null) {
					mACategoryList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case NET_SUCCESS:
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case SHOW_NO_MUSIC_IMAGE:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if(mNoneMusic != null) {
					mACategoryList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	
	/**
	 * Copying into showDuotinMusic here keeps changes to the adapter's list on the UI thread. The
	 * first load creates and wires the adapter; later loads reuse it and refresh it.
	 */
	private void showAdapter() {
		if (duotinMusic != null ) {
			showDuotinMusic.clear();
			showDuotinMusic.addAll(duotinMusic);
			if (showDuotinMusic != null && showDuotinMusic.size()!=0) {
				if (adapter == null) {
					if(getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(), showDuotinMusic);
						mACategoryList.setAdapter(adapter);
						mACategoryList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showDuotinMusic);
					adapter.notifyDataSetChanged();
				}
			}else{
				handler.sendEmptyMessage(SHOW_NO_MUSIC_IMAGE);
			}
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			if (getActivity() != null) {
				// Saved so onActivityCreated can restore the selection when the user comes back.
				pos = position;
				// The id is narrowed to int and passed as the "category_id" argument of the next
				// level.
				int category_id = (int) showDuotinMusic.get(position).getId();
				Fragment duotinTwoFragment = new TwoClassificationFragment();
				FragmentManager duotinTwoFragmentManager = getActivity().getSupportFragmentManager();
	            FragmentTransaction duotinTwoFragmentTransaction = duotinTwoFragmentManager.beginTransaction();
	            Bundle bundle = new Bundle();
	            bundle.putInt("category_id", category_id);
	            duotinTwoFragment.setArguments(bundle);
	            duotinTwoFragmentTransaction.replace(R.id.fragment_page, duotinTwoFragment);
	            // Adding to the back stack lets Back return here with the fields kept, which is
	            // what the cached path in onActivityCreated relies on.
	            duotinTwoFragmentTransaction.addToBackStack(null);
	            duotinTwoFragmentTransaction.commit();
			}
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, including a return from the back stack, and only when the title
		// handler exists.
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(123);
		}
	}
}
