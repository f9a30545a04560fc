package com.android.geakmusic.fragment.lizhifm;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.BindListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the programs of one radio entry (arguments "album_id", the radio id as text, and
 * "all_count", its program count). Pages of cnt programs are fetched one after another and shown
 * as they arrive; a tap plays the program on the selected speaker, and the play-all and add-all
 * buttons hand the whole list to the speaker.
 */
public class LZFMDetailFragment extends Fragment {
	private RelativeLayout mPlayAllText;
	private ImageView mAddAll;
	private ImageView mNoneMusic;
	private TextView playAllMusic;
	private ListView mProgramList;
	private BindListAdapter adapter;
	private ProgressDialog mProgressDialog;
	/**
	 * tempList gathers the programs of every fetched page; showProgramList is the copy bound to
	 * the adapter and handed to the service.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showProgramList = new ArrayList<Music>();
	private LZFMParseJson mJson;
	private CommonParameters mCommonP;
	private SharedPreferences device_info;
	private String albumId;
	private int allCount;
	private int seq = 0;
	private int cnt = 50;
	private int pos;

	/**
	 * 105: a page was merged; 110: the request returned nothing; 111: the merged list is empty.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				showAdapter();
				break;
			case 110:// 网络连接不上 或者服务器不能正常使用
				if (mNoneMusic != null) {
					mProgramList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			case 111:
				if (mNoneMusic != null) {
					mProgramList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (GeakMusicService.mMusicService != null && getActivity() != null) {
				pos = position;
				String uuID = device_info.getString("uuid", "GeakAudio");
				if (uuID == null || uuID.equals("GeakAudio")) {
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null_toast),
							Toast.LENGTH_SHORT).show();
				} else {
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					GeakMusicService.mMusicService.setNowPlayList(showProgramList);
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					GeakMusicService.mMusicService.setMusicPosition(position);
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					GeakMusicService.mMusicService.setToAddPlayList(showProgramList);
					GeakMusicService.mMusicService.setToAddPosition(position);
					GeakMusicService.mMusicService.checkPlayMode();

					String playUri = showProgramList.get(position).getUrl();
					if (playUri != null && !playUri.equals("")) {
						String metadata = GeakMusicService.mMusicService.getMetadata(showProgramList,
								playUri, position);
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(playUri, metadata);
					}
				}
			}
		}
	};

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (GeakMusicService.mMusicService != null) {
				String uuID = device_info.getString("uuid", "GeakAudio");
				// Both buttons act only on a renderer of this product line.
				if (GeakMusicService.mMusicService.getRenderExist(uuID) == 1) {
					switch (v.getId()) {
					case R.id.playallmusic:
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						GeakMusicService.mMusicService.setmAutoPlay(false);
						GeakMusicService.mMusicService.setNowPlayList(showProgramList);
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						GeakMusicService.mMusicService.setToAddPlayList(showProgramList);
						GeakMusicService.mMusicService.setToAddPosition(-1);
						GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;
					case R.id.add_all_menu_image:
						if (getActivity() != null) {
							// The speaker fetches the program list itself from these, signing with
							// the same key and secret.
							GeakMusicService.mMusicService.setBindId(albumId);
							GeakMusicService.mMusicService
									.setBindBaseUrl("http://open.lizhi.fm/v1/radio/programs");
							GeakMusicService.mMusicService.setBindAccount("YOUR_APP_KEY");
							GeakMusicService.mMusicService.setBindSecret("YOUR_APP_SECRET");
							GeakMusicService.mMusicService.setBindInterfaceAddr("radio/programs");
							GeakMusicService.mMusicService.setBindIdName("radio_id");
							GeakMusicService.mMusicService.setBindShow(true);
							GeakMusicService.mMusicService.setToAddPlayList(showProgramList);
							GeakMusicService.mMusicService.setToAddPosition(-2);
							GeakMusicService.mMusicService.downLoadPlayList(getActivity(), null);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_music_library_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			albumId = getArguments().getString("album_id");
			allCount = getArguments().getInt("all_count");
			mJson = new LZFMParseJson();
			mCommonP = new CommonParameters();

			mProgramList = (ListView) getActivity().findViewById(R.id.listAllMusic);
			mPlayAllText = (RelativeLayout) getActivity().findViewById(R.id.play_all_text);
			mAddAll = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
			mAddAll.setOnClickListener(click);
			mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
			playAllMusic = (TextView) getActivity().findViewById(R.id.playallmusic);
			playAllMusic.setOnClickListener(click);

			// The lists live as long as this instance, so returning from the back stack reuses
			// them instead of fetching again.
			if (showProgramList == null || showProgramList.size() == 0) {
				new Thread(new LZFMProgramList(0)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true,
						true);
			} else {
				mPlayAllText.setVisibility(View.VISIBLE);
				adapter = new BindListAdapter(getActivity(), showProgramList);
				mProgramList.setAdapter(adapter);
				mProgramList.setOnItemClickListener(listener);
				if (pos < showProgramList.size()) {
					mProgramList.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Fetches cnt programs from start. Once the page is merged the next one is started if
	 * all_count says more remain (or, with no count, while pages come back non-empty).
	 */
	private class LZFMProgramList implements Runnable {
		private int start;

		public LZFMProgramList(int start) {
			this.start = start;
		}

		@Override
		public void run() {
			int mySeq;
			synchronized (LZFMDetailFragment.this) {
				seq++;
				mySeq = seq;
			}
			String time = mCommonP.formatTimesTamp();
			String parameter = "YOUR_APP_KEY|" + time + "|" + mySeq + "|YOUR_APP_SECRET";
			String sig = Util.MD5(parameter);
			String path = "http://open.lizhi.fm/v1/radio/programs?appkey=YOUR_APP_KEY&timestamp=" + time
					+ "&seq=" + mySeq + "&sig=" + sig + "&radio_id=" + albumId + "&start=" + start + "&cnt="
					+ cnt;
			String result = Https.httpURLGet(path);
			if (result == null || result.equals("")) {
				// A failure after some pages keeps what was shown.
				if (tempList.size() == 0) {
					handler.sendEmptyMessage(110);
				}
				return;
			}
			List<Music> pageList = mJson.parseProgramList(result);
			if (pageList.size() == 0) {
				// Programs without a play URL are dropped, so a page may come back empty while
				// all_count says more remain; otherwise an empty page ends the paging.
				if (allCount > 0 && start + cnt < allCount) {
					new Thread(new LZFMProgramList(start + cnt)).start();
					return;
				}
				if (tempList.size() == 0) {
					handler.sendEmptyMessage(111);
				}
				return;
			}
			synchronized (LZFMDetailFragment.this) {
				tempList.addAll(pageList);
			}
			handler.sendEmptyMessage(105);

			int next = start + cnt;
			boolean more = allCount > 0 ? next < allCount : pageList.size() > 0;
			if (more) {
				new Thread(new LZFMProgramList(next)).start();
			}
		}
	}

	private synchronized void showAdapter() {
		showProgramList.clear();
		showProgramList.addAll(tempList);
		if (showProgramList.size() == 0) {
			handler.sendEmptyMessage(111);
			return;
		}
		mPlayAllText.setVisibility(View.VISIBLE);
		mProgramList.setVisibility(View.VISIBLE);
		if (mNoneMusic != null) {
			mNoneMusic.setVisibility(View.GONE);
		}
		if (adapter == null) {
			// The fragment may be detached by the time a page arrives.
			if (getActivity() != null) {
				adapter = new BindListAdapter(getActivity(), showProgramList);
				mProgramList.setAdapter(adapter);
				mProgramList.setOnItemClickListener(listener);
			}
		} else {
			adapter.setListItem(showProgramList);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(188);
		}
	}
}
