package com.android.geakmusic.fragment.douban;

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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.DoubanBindInfo;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the Douban FM channels, fetched on a worker thread from the channel list of the same API
 * whose playlist a bound key plays (reply
 * {"groups":[{"group_id","group_name","chls":[{"id","name","cover"}]}]}). The speaker plays Douban
 * only through a quick-play key: tapping a channel, or its menu button, fills the service's
 * DoubanBindInfo with the channel and opens the key list (MoreActionPopupWindow), whose pick runs
 * bindDoubanThread. The speaker logs in with the Douban account stored on it.
 */
public class DoubanChannelFragment extends Fragment {

	private ListView mChannelList;
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private DoubanChannelAdapter adapter;
	private SharedPreferences device_info;
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showList = new ArrayList<Music>();
	/**
	 * Index of the last tapped channel, restored as the list selection when this fragment returns
	 * from the back stack.
	 */
	private int pos;

	private static final int NET_ERRO = 46;
	private static final int NET_SUCCESS = 51;
	private static final int SHOW_NO_MUSIC_IMAGE = 109;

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
			mChannelList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			// Channels loaded before survive the back-stack round trip and are rebound.
			if (showList.size() != 0) {
				adapter = new DoubanChannelAdapter(getActivity(), showList);
				mChannelList.setAdapter(adapter);
				mChannelList.setOnItemClickListener(listener);
				if (pos < showList.size()) {
					mChannelList.setSelection(pos);
				}
			} else {
				new Thread(new DownloadChannelList()).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
			}
		}
	}

	/**
	 * Channel list of the Douban FM API, asked with the app name, version and key the binding
	 * sends to the speaker.
	 */
	private String getChannelListUrl() {
		DoubanBindInfo info = new DoubanBindInfo();
		return "https://api.douban.com/v2/fm/app_channels?alt=json&apikey=" + info.getApiKey()
				+ "&app_name=" + info.getAppName() + "&version=" + info.getVersion();
	}

	private class DownloadChannelList implements Runnable {
		@Override
		public void run() {
			String result = Https.httpURLGet(getChannelListUrl());
			if (result == null || result.equals("")) {
				mHandler.sendEmptyMessage(NET_ERRO);
				return;
			}
			parseChannelJson(result);
			mHandler.sendEmptyMessage(NET_SUCCESS);
		}
	}

	/**
	 * Flattens the groups into one list; a malformed channel is skipped.
	 */
	private void parseChannelJson(String strResult) {
		List<Music> channels = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray groups = jsonObj.getJSONArray("groups");
			int groupCount = groups.length();
			for (int i = 0; i < groupCount; i++) {
				JSONObject group = groups.getJSONObject(i);
				String groupName = group.optString("group_name", "");
				JSONArray chls = group.optJSONArray("chls");
				if (chls == null) {
					continue;
				}
				int length = chls.length();
				for (int m = 0; m < length; m++) {
					JSONObject chl = chls.optJSONObject(m);
					if (chl == null || !chl.has("id") || !chl.has("name")) {
						continue;
					}
					try {
						Music channel = new Music();
						channel.setId(chl.getInt("id"));
						channel.setTitle(chl.getString("name"));
						channel.setImageUrl(chl.optString("cover", ""));
						channel.setAlbum(groupName);
						channel.setMetadataType(0);
						channels.add(channel);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		synchronized (tempList) {
			tempList.clear();
			tempList.addAll(channels);
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NET_ERRO:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mChannelList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case NET_SUCCESS:
				showChannelList();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case SHOW_NO_MUSIC_IMAGE:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mChannelList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	private void showChannelList() {
		showList.clear();
		synchronized (tempList) {
			showList.addAll(tempList);
		}
		if (showList.size() == 0) {
			mHandler.sendEmptyMessage(SHOW_NO_MUSIC_IMAGE);
			return;
		}
		if (getActivity() == null) {
			return;
		}
		if (adapter == null) {
			adapter = new DoubanChannelAdapter(getActivity(), showList);
			mChannelList.setAdapter(adapter);
			mChannelList.setOnItemClickListener(listener);
		} else {
			adapter.setListItem(showList);
			adapter.notifyDataSetChanged();
		}
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			pos = position;
			bindChannel(position);
		}
	};

	/**
	 * Hands the channel to the service and opens the key list. Needs a saved speaker of our own
	 * make, the only kind that takes a Douban key.
	 */
	private void bindChannel(int position) {
		if (GeakMusicService.mMusicService == null || getActivity() == null || position >= showList.size()) {
			return;
		}
		String uuid = device_info.getString("uuid", "GeakAudio");
		if (uuid == null || uuid.equals("GeakAudio")) {
			Toast.makeText(getActivity(), getString(R.string.connect_device), Toast.LENGTH_SHORT).show();
			return;
		}
		if (GeakMusicService.mMusicService.getRenderExist(uuid) != 1) {
			Toast.makeText(getActivity(), getString(R.string.connect_device), Toast.LENGTH_SHORT).show();
			return;
		}
		Music channel = showList.get(position);
		DoubanBindInfo doubanBindInfo = new DoubanBindInfo();
		doubanBindInfo.setId((int) channel.getId());
		doubanBindInfo.setChannelName(channel.getTitle());
		// The channel's DIDL metadata, so the speaker can show what the key plays.
		Music channelItem = new Music();
		channelItem.setTitle(channel.getTitle());
		channelItem.setAlbum(channel.getAlbum());
		channelItem.setImageUrl(channel.getImageUrl());
		channelItem.setUrl(doubanBindInfo.getFirstPlayUrl());
		channelItem.setMetadataType(0);
		String metadata = GeakMusicService.mMusicService.getMetadata(channelItem);
		doubanBindInfo.setMetadata(metadata == null ? "" : metadata);
		GeakMusicService.mMusicService.setDoubanBindInfo(doubanBindInfo);
		GeakMusicService.mMusicService.setIsDouban(true);
		GeakMusicService.mMusicService.downLoadPlayList(getActivity(), null);
	}

	/**
	 * One row per channel (douban_list_item): the name and a menu button that binds the channel,
	 * as a row tap does.
	 */
	private class DoubanChannelAdapter extends BaseAdapter {
		private Context context;
		private List<Music> listMusic;

		public DoubanChannelAdapter(Context context, List<Music> listMusic) {
			this.context = context;
			this.listMusic = listMusic;
		}

		public void setListItem(List<Music> listMusic) {
			this.listMusic = listMusic;
		}

		@Override
		public int getCount() {
			return listMusic.size();
		}

		@Override
		public Object getItem(int position) {
			return listMusic.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.douban_list_item, null);
				viewHolder.radioId = (TextView) view.findViewById(R.id.radio_id);
				viewHolder.channelName = (TextView) view.findViewById(R.id.single_line_name);
				viewHolder.menuButton = (ImageView) view.findViewById(R.id.single_line_image);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			Music channel = listMusic.get(position);
			viewHolder.radioId.setVisibility(View.GONE);
			viewHolder.radioId.setText(String.valueOf(channel.getId()));
			viewHolder.channelName.setText(channel.getTitle());
			viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pos = position;
					bindChannel(position);
				}
			});
			return view;
		}
	}

	private static class ViewHolder {
		public TextView radioId;
		public TextView channelName;
		public ImageView menuButton;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(138);
		}
	}
}
