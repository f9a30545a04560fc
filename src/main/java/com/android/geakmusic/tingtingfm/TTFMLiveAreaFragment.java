/*
 * Fetches one station list on a worker thread and binds it through the handler, in the same way as
 * the category pages. The path and query are chosen from the arguments: a non-empty ItemType wins
 * over AreaId. A tap first checks that a speaker was chosen, then hands the list and position to
 * the music service and sends the station URL with its metadata. onStart writes the service's bind
 * settings from the same path choice, and onStop clears the radio flag.
 */
package com.android.geakmusic.tingtingfm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.TTFMDetailAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Live stations of one area (argument "AreaId", from TTFMAreaCategoryFragment), fetched from
 * /fm/area_fm_list; a category that lists stations directly passes its next_api as "ItemType"
 * instead, which is then fetched with the key alone. A tap plays the station on the selected
 * speaker; the row button binds it (TTFMDetailAdapter).
 */
public class TTFMLiveAreaFragment extends Fragment {
	private ListView mLiveList;
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private TTFMDetailAdapter adapter;
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showLiveList = new ArrayList<Music>();
	/**
	 * Holds the "uuid" of the speaker last picked. The default "GeakAudio" means none was picked.
	 */
	private SharedPreferences device_info;
	private int areaId;
	/**
	 * Read from the arguments. Either one may be absent: getInt gives 0 and getString gives null.
	 */
	private String itemType;
	private int pos;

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
					mLiveList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mLiveList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (GeakMusicService.mMusicService != null && getActivity() != null) {
				pos = position;
				// A stored value equal to the default is treated as no speaker, so the tap shows a
				// toast and plays nothing.
				String uuID = device_info.getString("uuid", "GeakAudio");
				if (uuID == null || uuID.equals("GeakAudio")) {
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null_toast),
							Toast.LENGTH_SHORT).show();
				} else {
					// The service's play-list state is set before the URI is sent. The same list
					// and position are given both as the play list and as the to-add list.
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					GeakMusicService.mMusicService.setNowPlayList(showLiveList);
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					GeakMusicService.mMusicService.setMusicPosition(position);
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					GeakMusicService.mMusicService.setToAddPlayList(showLiveList);
					GeakMusicService.mMusicService.setToAddPosition(position);
					GeakMusicService.mMusicService.checkPlayMode();

					String playUri = showLiveList.get(position).getUrl();
					// A station without a URL still updates the service's list and position but
					// sends nothing to the speaker.
					if (playUri != null && !playUri.equals("")) {
						String metadata = GeakMusicService.mMusicService.getMetadata(showLiveList, playUri,
								position);
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(playUri, metadata);
					}
				}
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
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			areaId = getArguments().getInt("AreaId");
			itemType = getArguments().getString("ItemType");
			mLiveList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);

			// The fields outlive the view on a back-stack return, so a filled list is rebound
			// without a new request.
			if (showLiveList == null || showLiveList.size() == 0) {
				new Thread(new TTFMLiveList(areaId, itemType)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true,
						true);
			} else {
				adapter = new TTFMDetailAdapter(getActivity(), showLiveList);
				mLiveList.setAdapter(adapter);
				mLiveList.setOnItemClickListener(listener);
				if (pos < showLiveList.size()) {
					mLiveList.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Runs on the handler's thread. It refills showLiveList in place, and an empty result posts
	 * 111 instead of binding.
	 */
	private void showAdapter() {
		if (tempList != null) {
			showLiveList.clear();
			showLiveList.addAll(tempList);
			if (showLiveList.size() == 0) {
				handler.sendEmptyMessage(111);
			} else {
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new TTFMDetailAdapter(getActivity(), showLiveList);
						mLiveList.setAdapter(adapter);
						mLiveList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showLiveList);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private class TTFMLiveList implements Runnable {
		private int areaId;
		private String itemType;

		public TTFMLiveList(int areaId, String itemType) {
			this.areaId = areaId;
			this.itemType = itemType;
		}

		@Override
		public void run() {
			String path = getListPath(itemType);
			String query;
			// With ItemType the query is the key alone. Otherwise area_id comes before key, in the
			// order the signed text is built over. For areaId 12, key K and secret S, the signed
			// text is "/fm/area_fm_list_area_id=12&key=K_S".
			if (itemType != null && !itemType.equals("")) {
				query = "key=" + "YOUR_TTFM_KEY";
			} else {
				query = "area_id=" + areaId + "&key=" + "YOUR_TTFM_KEY";
			}
			String tSign = path + "_" + query + "_" + "YOUR_TTFM_SECRET";
			String url = "http://open.api.tingtingfm.com" + path + "?" + query + "&sign="
					+ TTSignGet.getTTFMSign(tSign);
			String returnJson = Https.httpURLGet(url);
			if (returnJson == null || returnJson.equals("")) {
				handler.sendEmptyMessage(110);
			} else {
				// tempList is replaced before 105 is posted, so showAdapter reads the new list.
				tempList = TTParseJson.parseJsonLiveList(returnJson);
				handler.sendEmptyMessage(105);
			}
		}
	}

	/**
	 * The path a station list is fetched from: the given next_api, else the area station list.
	 */
	private static String getListPath(String itemType) {
		// An empty string counts as absent, the same test the query and the bind settings use, so
		// all three make the same choice.
		if (itemType != null && !itemType.equals("")) {
			return itemType;
		}
		return "/fm/area_fm_list";
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(179);
		}
		// The row button binds a station of this list: the speaker is told where the list comes
		// from and that it plays live radio. Set on every start, so a return from another page
		// restores them.
		if (GeakMusicService.mMusicService != null) {
			String path = getListPath(itemType);
			// Mirrors the query choice: the bind id and its parameter name are set only when the
			// list is fetched by area; otherwise both are empty.
			boolean byArea = itemType == null || itemType.equals("");
			// Host plus path only; the id, key and secret go to the service separately.
			GeakMusicService.mMusicService.setBindBaseUrl("http://open.api.tingtingfm.com" + path);
			GeakMusicService.mMusicService.setBindId(byArea ? areaId + "" : "");
			GeakMusicService.mMusicService.setBindIdName(byArea ? "area_id" : "");
			GeakMusicService.mMusicService.setBindInterfaceAddr(path);
			GeakMusicService.mMusicService.setBindAccount("YOUR_TTFM_KEY");
			GeakMusicService.mMusicService.setBindSecret("YOUR_TTFM_SECRET");
			GeakMusicService.mMusicService.setBindIsRadio(1);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Only this page binds live radio; the other pages bind on-demand lists.
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setBindIsRadio(0);
		}
	}
}
