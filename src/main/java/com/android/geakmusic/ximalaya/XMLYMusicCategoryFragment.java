/*
 * A fragment that lists Ximalaya categories and opens the tag list for the one tapped.
 * onActivityCreated finds its views through the host activity. If showXMLYTitle is empty, it
 * starts an SDK category request behind a loading dialog. Otherwise it rebinds the items this
 * instance already holds and scrolls back to the last tapped row. Results reach the UI through
 * tempList and the handler: 105 copies them into showXMLYTitle and refreshes the list, 110 shows a
 * network-error image and 111 an empty state. XMLYCategoryList fetches the same list over plain
 * HTTP and reports through the same codes.
 */
package com.android.geakmusic.ximalaya;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLYMusicCategoryFragment extends Fragment {
	private ProgressDialog mProgressDialog;
	private ListView mCategoryList;
	private AlbumPageAdapter adapter;
	/**
	 * The latest parse result. It is written by the request callbacks and copied by showAdapter.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	/**
	 * Backs the adapter; it is cleared and refilled on each 105 message.
	 */
	private List<Music> showXMLYTitle = new ArrayList<Music>();
	private SharedPreferences device_info;
	private ImageView mNoneMusic;
	/**
	 * The last tapped row, restored when the view is rebuilt with items already loaded.
	 */
	private int pos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View MyFragmentLayout = inflater.inflate(R.layout.qting_channel_fragment,
				container, false);
		return MyFragmentLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		if (getActivity() != null) {
			// Registers this fragment as the current one with the service, if the service is
			// running.
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			mCategoryList = (ListView) getActivity().findViewById(
					R.id.qingting_channel_list);
			
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			
			if (showXMLYTitle == null || showXMLYTitle.size() == 0) {
				Map<String, String> map = new HashMap<String, String>();
				// The callback only posts a code, so all list and dialog work runs in
				// handleMessage on the thread that created the handler.
				CommonRequest.getCategories(map, new IDataCallBack<CategoryList>() {
					@Override
					public void onSuccess(CategoryList object) {
						tempList = XMLYParseJson.pareCategoryList(object);
						handler.sendEmptyMessage(105);
					}

					@Override
					public void onError(int code, String message) {
						Log.d("xmly", "onError:" + code + message);
						handler.sendEmptyMessage(110);
					}
				});			
				// A cancellable, indeterminate dialog; the 105, 110 and 111 branches each dismiss
				// it.
				mProgressDialog = ProgressDialog.show(
						getActivity(), null, getString(R.string.loading), true,
						true);
			} else {
				adapter = new AlbumPageAdapter(getActivity(), showXMLYTitle);
				mCategoryList.setAdapter(adapter);
				mCategoryList.setOnItemClickListener(listener);
				// Keeps a stale position from scrolling past the end of the list.
				if (pos < showXMLYTitle.size()) {
					mCategoryList.setSelection(pos);
				}
			}
		}
	}

	private class XMLYCategoryList implements Runnable {

		@Override
		public void run() {
			// Falls back to "GeakAudio" when no device uuid has been saved.
			String uuid = device_info.getString("uuid", "GeakAudio");
			String path = "http://3rd.ximalaya.com/categories?i_am=lingsheng&uni=" + uuid;
			String result = Https.httpURLGet(path);
			// An empty response is treated as a network failure and reported as 110.
			if (result.equals("")) {// 网络错误
				handler.sendEmptyMessage(110);
			} else {
				tempList = XMLYParseJson.parseJsonCategories(result);
				handler.sendEmptyMessage(105);
			}
		}

	}

	private void showAdapter() {
		// A null parse result leaves the shown list untouched; the 105 branch still dismisses the
		// dialog.
		if (tempList != null) {
			showXMLYTitle.clear();
			showXMLYTitle.addAll(tempList);
			// A successful request with no categories shows the empty state (111) rather than an
			// empty list.
			if (showXMLYTitle == null || showXMLYTitle.size() == 0) {
				handler.sendEmptyMessage(111);
			} else {
				// The first data creates and binds the adapter; later updates reuse it and only
				// notify it.
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new AlbumPageAdapter(getActivity(),showXMLYTitle);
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
					if (mNoneMusic != null) {
						// This hides the list and shows the disconnect image; 111 below shows the
						// same image view without changing its picture.
						mCategoryList.setVisibility(View.GONE);
						mNoneMusic.setVisibility(View.VISIBLE);
						mNoneMusic.setImageResource(R.drawable.net_disconnect);
					}
					break;
				case 111:
					if (mProgressDialog != null && mProgressDialog.isShowing())
						mProgressDialog.dismiss();
					if (mNoneMusic != null) {
						mCategoryList.setVisibility(View.GONE);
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
				pos = position ;
				// The category id is cast to int and passed as "Id" to the tag fragment.
				int id = (int) showXMLYTitle.get(position).getId();
				Fragment tagFragment=new XMLYMusicTagFragment();
				android.support.v4.app.FragmentManager tagFragmentManager = getActivity().getSupportFragmentManager(); 
				android.support.v4.app.FragmentTransaction tagFragmentTransaction = tagFragmentManager.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putInt("Id", id); 
				tagFragment.setArguments(bundle);
				// Added to the back stack, so Back returns here with showXMLYTitle still filled,
				// which takes the rebind branch in onActivityCreated.
				tagFragmentTransaction.replace(R.id.fragment_page, tagFragment);
				tagFragmentTransaction.addToBackStack(null);
				tagFragmentTransaction.commit();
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
