/*
 * Lists the tracks of the album passed as "AlbumId" and loads it one page at a time. Each
 * successful page is appended to tempList and posts 105. The handler's showAdapter copies tempList
 * into showTracksTitle; when the count is a whole multiple of per_page, it submits the next page
 * to the service's executor. An empty page sets per_page to err_page, which ends the chain.
 * Tapping a row sends that track with the whole list to the selected device. The play-all and
 * add-all controls hand showTracksTitle to GeakMusicService with different target positions.
 */
package com.android.geakmusic.ximalaya;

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
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLYMusicTracksFragment extends Fragment {
	/* listview */
	private ListView mTracksList;
	/**
	 * tempList grows by one page per successful response, and showTracksTitle is refilled from it
	 * on each 105. After the first page, the adapter therefore always shows every page loaded so
	 * far.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showTracksTitle = new ArrayList<Music>();
	private RelativeLayout mPlayAllText;
	private ImageView mNoneMusic;

	/* adapter */
	private BindListAdapter adapter;

	/* 传递参数 */
	private int albumId;

	/* 进度条 */
	private ProgressDialog mProgressDialog;

	/* 添加数据的分页 */
	private int page = 1;
	/**
	 * The request sends no page size, so this must equal the number of tracks getTracks returns
	 * per page (the SDK's default page size, set in MusicApplication), or the full-page check in
	 * showAdapter stops loading early.
	 */
	private int per_page = 50;
	/**
	 * Negative, so it can never equal a real page size; assigning it to per_page marks the end of
	 * the album.
	 */
	private int err_page = -1;

	private int pos;

	private TextView playAllMusic;
	private ImageView mAddAll;

	/* SharedPreferences */
	private SharedPreferences device_info;

	// 初始化我们的messageHandle用来接收子线程的的消息
	private Handler handler = new Handler() {
		// 105 arrives once per page, so the progress dialog is dismissed after the first one and
		// later pages only refresh the list.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 105:
				showAdapter();

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;

			// A failure hides the list only when no page has loaded.
			case 110:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mNoneMusic != null && showTracksTitle.size() == 0) {
					mTracksList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}

				break;

			// Posted by showAdapter when a successful response leaves the list empty; the empty
			// image is shown without the disconnect picture.
			case 111:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}

				if (mNoneMusic != null) {
					mTracksList.setVisibility(View.GONE);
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
		return inflater.inflate(R.layout.local_music_library_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() == null) {
			return;
		}

		/* SharedPreferences */
		device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);

		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setCurrentFragment(this);
		}

		// The views are found through the activity's view hierarchy, which holds this fragment's
		// inflated layout once onCreateView has returned.
		mTracksList = (ListView) getActivity().findViewById(R.id.listAllMusic);
		mPlayAllText = (RelativeLayout) getActivity().findViewById(R.id.play_all_text);
		mAddAll = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
		mAddAll.setOnClickListener(click);
		mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
		playAllMusic = (TextView) getActivity().findViewById(R.id.playallmusic);
		playAllMusic.setOnClickListener(click);

		albumId = getArguments().getInt("AlbumId");

		// When the fragment comes back from the back stack with tracks already held, the list is
		// rebound and no page is requested again.
		if (showTracksTitle != null && showTracksTitle.size() != 0) {
			adapter = new BindListAdapter(getActivity(), showTracksTitle);

			mTracksList.setAdapter(adapter);
			mTracksList.setOnItemClickListener(listener);
		} else {
			// Only page 1 starts on a new plain thread; each following page is started from
			// showAdapter through the service's executor.
			new Thread(new XMLYTracksList(albumId, page)).start();
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
		}
	}

	private synchronized void showAdapter() {
		if (tempList != null) {
			showTracksTitle.clear();
			showTracksTitle.addAll(tempList);

			/* 当前页已满时继续加载下一页 */
			if (showTracksTitle.size() % per_page == 0 && showTracksTitle.size() > 0 && per_page != err_page) {
				// Example: 100 tracks loaded gives 100 % 50 == 0, so page 3 is requested. If the
				// album has exactly 100, page 3 comes back empty and per_page becomes -1. After
				// that size % -1 is always 0, so only the per_page check stops the loop.
				page = page + 1;
				// The Thread object serves only as a Runnable here: the executor calls its run()
				// on a pool thread, and that call issues the next getTracks request.
				GeakMusicService.mMusicService.executorService.submit(new Thread(new XMLYTracksList(albumId, page)));
			}

			// mPlayAllText becomes visible only once at least one track exists, so the play-all
			// and add-all controls can't act on an empty list.
			if (showTracksTitle != null && showTracksTitle.size() != 0) {
				mPlayAllText.setVisibility(View.VISIBLE);

				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new BindListAdapter(getActivity(), showTracksTitle);
						mTracksList.setAdapter(adapter);
						mTracksList.setOnItemClickListener(listener);
					}
				} else {
					adapter.setListItem(showTracksTitle);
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
			// The handler is silent when the service is absent.
			if (GeakMusicService.mMusicService != null) {
				String uuid = device_info.getString("uuid", "GeakAudio");

				// Playback goes ahead only when a uuid other than the "GeakAudio" default has been
				// saved; otherwise a toast is shown.
				if (uuid != null && !uuid.equals("GeakAudio")) {
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					/* 设置当前播放列表 */
					GeakMusicService.mMusicService.setNowPlayList(showTracksTitle);
					/* 可以添加或者删除操作 */
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					/* 设置当前播放位置 */
					GeakMusicService.mMusicService.setMusicPosition(position);
					/* 设置当前播放列表的类别 */
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					/* 设置添加播放列表 */
					GeakMusicService.mMusicService.setToAddPlayList(showTracksTitle);
					/* 设置音乐添加的位置 */
					GeakMusicService.mMusicService.setToAddPosition(position);
					/* 获得当前模式 */
					GeakMusicService.mMusicService.checkPlayMode();

					// The service's play list and positions are set before this URL check, so a
					// track with a null or empty URL changes that state but sends nothing.
					String currentURL = showTracksTitle.get(position).getUrl();

					if (currentURL != null && !currentURL.equals("")) {
						// The metadata is built from the whole list, this URL and the row
						// position, then sent to the output device together with the URL.
						String metadata = GeakMusicService.mMusicService.getMetadata(showTracksTitle, currentURL, position);

						/* 标记为非本地音乐 */
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						/* 发送当前播放地址到音频输出终端 */
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null_toast), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			/* 进入函数权限判断处 */
			if (GeakMusicService.mMusicService != null) {

				String uuid = device_info.getString("uuid", "GeakAudio");

				// Both buttons act only when getRenderExist returns 1 for the saved uuid; any
				// other result makes the click do nothing.
				int result = GeakMusicService.mMusicService.getRenderExist(uuid);

				if (result == 1) {
					switch (v.getId()) {
					case R.id.playallmusic:
						/* 设置UUID权限获取 */
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						/* 关闭自动播放 */
						GeakMusicService.mMusicService.setmAutoPlay(false);
						/* 设置视图全部播放列表值为全局播放列表值 */
						GeakMusicService.mMusicService.setNowPlayList(showTracksTitle);
						/* 设置播放列表为不可添加或者删除状态 */
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						/* 设置全局播放列表类型 */
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						/* 设置视图播放列表为全局播放列表值 */
						GeakMusicService.mMusicService.setToAddPlayList(showTracksTitle);
						// Play-all passes -1 as the add position, add-all passes -2, and a row tap
						// passes the row index, so the service receives a value for each path that
						// differs from the others.
						GeakMusicService.mMusicService.setToAddPosition(-1);

						// Because auto-play and owner control were switched off just before, the
						// whole list is sent to the device instead of one track being played.
						GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;
					/* 添加全部操作 */
					case R.id.add_all_menu_image:
						if (getActivity() != null) {
							/* 配置音乐视图添加全部操作必要的播放音乐信息 */
							/* 设置音乐的ID */
							GeakMusicService.mMusicService.setBindId("" + albumId);
							/* 设置音乐ID的固定URL */
							GeakMusicService.mMusicService.setBindBaseUrl("http://3rd.ximalaya.com/albums");
							/* 设置账号 */
							GeakMusicService.mMusicService.setBindAccount("YOUR_PARTNER_ID");
							/* 设置是否显示实时播放器 */
							GeakMusicService.mMusicService.setBindShow(true);

							/* 设置添加的播放列表及位置 */
							GeakMusicService.mMusicService.setToAddPlayList(showTracksTitle);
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

	/**
	 * Requests one page of the album's tracks in ascending order, then posts 105 whether the page
	 * had tracks or not. That way a last, empty page still ends the loading chain and refreshes
	 * the list.
	 */
	private class XMLYTracksList implements Runnable {
		private int albumId = 0;
		private int page = 1;

		public XMLYTracksList(int albumId, int page) {
			this.albumId = albumId;
			this.page = page;
		}

		@Override
		public void run() {
			Map<String, String> map = new HashMap<String, String>();

			map.put("album_id", "" + albumId);
			map.put("sort", "asc");
			// Page numbers start at 1; the fragment's page field is advanced in showAdapter before
			// each new instance is built.
			map.put("page", "" + page);

			CommonRequest.getTracks(map, new IDataCallBack<TrackList>() {

				@Override
				public void onSuccess(TrackList object) {
					List<Music> tempPageList = new ArrayList<Music>();

					tempPageList = XMLYParseJson.parseTracks(object);

					// A null or empty page appends nothing and sets per_page to err_page, so
					// showAdapter's full-page test fails and no further page is requested.
					if (tempPageList != null && tempPageList.size() != 0) {
						tempList.addAll(tempPageList);
					} else {
						per_page = err_page;
					}

					handler.sendEmptyMessage(105);
				}

				@Override
				public void onError(int code, String message) {
					// An error stops the chain, because no next page is submitted; the list stays
					// as loaded and is hidden only when nothing had loaded yet.
					handler.sendEmptyMessage(110);
				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		if (TitleMainActivity.mUpdateTitleHandle != null) {
			// Code 164 goes to the title handler on each start, but only while that handler
			// exists.
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(164);
		}
	}
}
