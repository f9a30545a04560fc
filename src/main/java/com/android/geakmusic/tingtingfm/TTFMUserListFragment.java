/*
 * Shows one of three browsing steps, chosen in readArguments from which arguments are present, so
 * each tap pushes a fresh instance of this same class. A TTFMUserList runnable builds the signed
 * URL for the current step on a worker thread, appends the parsed items to tempList and posts 105
 * to the handler, or 110 when a first request gets no body. The handler calls showAdapter, which
 * copies tempList into showList, binds or refreshes the one adapter for the step and, on the user
 * FM step, chains the next page while the static isUserFMPage is 0. Taps either push the next step
 * or, on the audio step, hand showList to GeakMusicService.
 */
package com.android.geakmusic.tingtingfm;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AlbumPageAdapter;
import com.android.geakmusic.adapter.BindListAdapter;
import com.android.geakmusic.adapter.DirectoryListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * User (host) FMs, in three steps, each a new instance of this fragment on the back stack:
 * <ol>
 * <li>"ItemType" (the next_api of the FM category, default /fm/user_fm_list): the user FMs, page
 * by page until is_last; a tap opens step 2 with "UserFMId";</li>
 * <li>"UserFMId": that FM's programmes (/fm/user_programmes); a tap opens step 3 with
 * "ProgrammeId";</li>
 * <li>"ProgrammeId": the programme's audio (/fm/programme_audios), which plays on the speaker: a
 * tap plays one, play-all and add-all hand over the whole list.</li>
 * </ol>
 */
public class TTFMUserListFragment extends Fragment {
	/**
	 * Written by TTParseJson.parseUserFMList from "is_last": 0 means more pages remain. Reset to 1
	 * before each request, so a reply that does not say leaves paging stopped.
	 */
	public static int isUserFMPage = 1;

	/**
	 * readArguments picks one of these; onCreateView, onActivityCreated, bindAdapter, the item
	 * listener and TTFMUserList all branch on it.
	 */
	private static final int STEP_USER_FM = 0;
	private static final int STEP_PROGRAMME = 1;
	private static final int STEP_AUDIO = 2;

	private ListView mList;
	private ImageView mNoneMusic;
	private RelativeLayout mPlayAllText;
	private ImageView mAddAll;
	private TextView playAllMusic;
	private ProgressDialog mProgressDialog;
	/**
	 * Only the adapter for the current step is ever created, and showAdapter uses whichever one is
	 * non-null to decide how to refresh.
	 */
	private AlbumPageAdapter userFMAdapter;
	private DirectoryListAdapter programmeAdapter;
	private BindListAdapter audioAdapter;
	/**
	 * tempList gathers what the requests return; showList is the copy bound to the adapter and
	 * handed to the service.
	 */
	private List<Music> tempList = new ArrayList<Music>();
	private List<Music> showList = new ArrayList<Music>();
	private SharedPreferences device_info;
	private int step = STEP_USER_FM;
	private String itemType;
	private int userFMId;
	private int programmeId;
	/**
	 * Page number of the next user FM request; starts at 1 and showAdapter raises it before each
	 * follow-up request.
	 */
	private int page = 1;
	/**
	 * Last tapped row; when the view is rebuilt with showList still filled, onActivityCreated
	 * scrolls back to it.
	 */
	private int pos;
	/**
	 * Keeps onActivityCreated from starting a second first-page request while one is running; 105
	 * and 110 clear it.
	 */
	private boolean isLoading = false;

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the fragment; the worker threads post here so that views are only touched on that thread.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears the loading flag before publishing, so a rebuilt view can start a new request
			// later.
			case 105:
				isLoading = false;
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			// Shows the disconnect image in place of the list; posted only when nothing had been
			// gathered yet.
			case 110:// 网络连接不上 或者服务器不能正常使用
				isLoading = false;
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
					mNoneMusic.setImageResource(R.drawable.net_disconnect);
				}
				break;
			// Posted by showAdapter when the gathered list is empty; shows the empty view with its
			// layout's own image.
			case 111:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (mNoneMusic != null) {
					mList.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (getActivity() == null) {
				return;
			}
			// Remembered so a rebuilt view can scroll back to this row.
			pos = position;
			if (step == STEP_AUDIO) {
				playAudio(position);
				return;
			}
			Bundle bundle = new Bundle();
			if (step == STEP_USER_FM) {
				// The id is narrowed to int because the next instance reads it with getInt.
				bundle.putInt("UserFMId", (int) showList.get(position).getId());
			} else {
				// UserFMId travels along into step 3, but readArguments checks ProgrammeId first,
				// so step 3 is chosen.
				bundle.putInt("UserFMId", userFMId);
				bundle.putInt("ProgrammeId", (int) showList.get(position).getId());
			}
			Fragment fragment = new TTFMUserListFragment();
			fragment.setArguments(bundle);
			FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Pushing on the back stack lets back return to this instance with its gathered list
			// kept.
			fragmentTransaction.replace(R.id.fragment_page, fragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	};

	/**
	 * Plays one audio on the selected speaker, the list staying the now-playing list.
	 */
	private void playAudio(int position) {
		if (GeakMusicService.mMusicService == null) {
			return;
		}
		// "GeakAudio" is the fallback when no uuid was saved, so here it counts as no speaker
		// chosen and only a toast is shown.
		String uuID = device_info.getString("uuid", "GeakAudio");
		if (uuID == null || uuID.equals("GeakAudio")) {
			Toast.makeText(getActivity(), getString(R.string.uuid_is_null_toast), Toast.LENGTH_SHORT).show();
			return;
		}
		// Unlike play-all, this path sets owner control true, permits adds and gives the tapped
		// index as both music and to-add position.
		GeakMusicService.mMusicService.setIsOwnerControl(true);
		GeakMusicService.mMusicService.setNowPlayList(showList);
		GeakMusicService.mMusicService.setIsCanToAdd(true);
		GeakMusicService.mMusicService.setMusicPosition(position);
		GeakMusicService.mMusicService.setCurrentPlayListType(1);
		GeakMusicService.mMusicService.setToAddPlayList(showList);
		GeakMusicService.mMusicService.setToAddPosition(position);
		GeakMusicService.mMusicService.checkPlayMode();

		// An item without a URL only updates the service's list state; nothing is sent to the
		// speaker.
		String playUri = showList.get(position).getUrl();
		if (playUri != null && !playUri.equals("")) {
			String metadata = GeakMusicService.mMusicService.getMetadata(showList, playUri, position);
			GeakMusicService.mMusicService.setPlayLocalMusic(false);
			GeakMusicService.mMusicService.ctrlPointTransportUriDispense(playUri, metadata);
		}
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both buttons act only when the service exists and getRenderExist returns 1 for the
			// saved uuid; otherwise the tap is silently ignored.
			if (GeakMusicService.mMusicService != null) {
				String uuID = device_info.getString("uuid", "GeakAudio");
				if (GeakMusicService.mMusicService.getRenderExist(uuID) == 1) {
					switch (v.getId()) {
					case R.id.playallmusic:
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						GeakMusicService.mMusicService.setmAutoPlay(false);
						GeakMusicService.mMusicService.setNowPlayList(showList);
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						GeakMusicService.mMusicService.setToAddPlayList(showList);
						// Play-all passes -1 as to-add position where a single tap passes the row
						// index.
						GeakMusicService.mMusicService.setToAddPosition(-1);
						GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;
					case R.id.add_all_menu_image:
						if (getActivity() != null) {
							// Add-all describes the programme_audios request to the service (id,
							// base URL, credentials, path and id parameter name) and passes -2 as
							// to-add position, then leaves the download to downLoadPlayList.
							GeakMusicService.mMusicService.setBindId(programmeId + "");
							GeakMusicService.mMusicService
									.setBindBaseUrl("http://open.api.tingtingfm.com/fm/programme_audios");
							GeakMusicService.mMusicService.setBindAccount("YOUR_TTFM_KEY");
							GeakMusicService.mMusicService.setBindSecret("YOUR_TTFM_SECRET");
							GeakMusicService.mMusicService.setBindInterfaceAddr("/fm/programme_audios");
							GeakMusicService.mMusicService.setBindIdName("fm_programme_id");
							GeakMusicService.mMusicService.setBindShow(true);
							GeakMusicService.mMusicService.setToAddPlayList(showList);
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
	 * Reads which step this instance shows from its arguments.
	 */
	private void readArguments() {
		Bundle args = getArguments();
		// Reset first, so an instance with no arguments, or with neither id, shows the user FM
		// step.
		step = STEP_USER_FM;
		if (args == null) {
			return;
		}
		itemType = args.getString("ItemType");
		// ProgrammeId is tested before UserFMId because step 3 arguments carry both keys.
		if (args.containsKey("ProgrammeId")) {
			step = STEP_AUDIO;
			programmeId = args.getInt("ProgrammeId");
			userFMId = args.getInt("UserFMId");
		} else if (args.containsKey("UserFMId")) {
			step = STEP_PROGRAMME;
			userFMId = args.getInt("UserFMId");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are read here, before onActivityCreated, because the layout depends on the
		// step.
		readArguments();
		// Only the audio step has the play-all bar.
		if (step == STEP_AUDIO) {
			return inflater.inflate(R.layout.local_music_library_activity, container, false);
		}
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
			// The audio step wires the play-all and add-all controls from its own layout; the
			// other steps use the channel list layout's ids.
			if (step == STEP_AUDIO) {
				mList = (ListView) getActivity().findViewById(R.id.listAllMusic);
				mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
				mPlayAllText = (RelativeLayout) getActivity().findViewById(R.id.play_all_text);
				mAddAll = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
				mAddAll.setOnClickListener(click);
				playAllMusic = (TextView) getActivity().findViewById(R.id.playallmusic);
				playAllMusic.setOnClickListener(click);
			} else {
				mList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
				mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
			}

			// With nothing held, page 1 is fetched on a new thread behind a cancelable progress
			// dialog; with a list held, the rebuilt ListView only gets a new adapter and no
			// request is made.
			if (showList == null || showList.size() == 0) {
				if (!isLoading) {
					isLoading = true;
					new Thread(new TTFMUserList(page)).start();
				}
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true,
						true);
			} else {
				bindAdapter();
				if (pos < showList.size()) {
					mList.setSelection(pos);
				}
			}
		}
	}

	/**
	 * Sets a new adapter of this step's kind on the list.
	 */
	private void bindAdapter() {
		// A new adapter is made each time because returning from the back stack rebuilds the
		// ListView.
		if (step == STEP_USER_FM) {
			userFMAdapter = new AlbumPageAdapter(getActivity(), showList);
			mList.setAdapter(userFMAdapter);
		} else if (step == STEP_PROGRAMME) {
			programmeAdapter = new DirectoryListAdapter(getActivity(), showList);
			mList.setAdapter(programmeAdapter);
		} else {
			// The play-all bar appears only once audio is bound, after a non-empty result or on
			// return.
			mPlayAllText.setVisibility(View.VISIBLE);
			audioAdapter = new BindListAdapter(getActivity(), showList);
			mList.setAdapter(audioAdapter);
		}
		mList.setOnItemClickListener(listener);
	}

	/**
	 * Runs on the handler's thread: shows everything gathered so far and, on the user FM step
	 * while the last reply said more remain, asks for the next page.
	 */
	private synchronized void showAdapter() {
		if (tempList == null) {
			return;
		}
		// tempList holds every page so far, so showList is replaced by the whole set rather than
		// appended; with pages of 20 and 20, showList holds 20 after the first 105 and 40 after
		// the second.
		showList.clear();
		showList.addAll(tempList);
		// isUserFMPage is static and was last written by parsing the reply now being shown; the
		// next page is requested before the view is refreshed, so loading continues in the
		// background.
		if (step == STEP_USER_FM && isUserFMPage == 0) {// 不是最后一页
			page = page + 1;
			Runnable next = new TTFMUserList(page);
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.executorService.submit(next);
			} else {
				new Thread(next).start();
			}
		}
		if (showList.size() == 0) {
			handler.sendEmptyMessage(111);
			return;
		}
		// No adapter yet means this is the first result; later results only swap the list into the
		// existing adapter. Without an activity nothing is bound.
		if (userFMAdapter == null && programmeAdapter == null && audioAdapter == null) {
			if (getActivity() != null) {
				bindAdapter();
			}
		} else if (userFMAdapter != null) {
			userFMAdapter.setListItem(showList);
			userFMAdapter.notifyDataSetChanged();
		} else if (programmeAdapter != null) {
			programmeAdapter.setListItem(showList);
			programmeAdapter.notifyDataSetChanged();
		} else {
			audioAdapter.setListItem(showList);
			audioAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads step, ids and itemType from the enclosing fragment; only the page number is fixed at
	 * construction, so a chained request asks for the number showAdapter computed.
	 */
	private class TTFMUserList implements Runnable {
		private int page;

		public TTFMUserList(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			String path;
			String query;
			if (step == STEP_AUDIO) {
				path = "/fm/programme_audios";
				query = "fm_programme_id=" + programmeId + "&key=" + "YOUR_TTFM_KEY";
			} else if (step == STEP_PROGRAMME) {
				path = "/fm/user_programmes";
				query = "key=" + "YOUR_TTFM_KEY" + "&user_fm_id=" + userFMId;
			} else {
				// An empty or missing ItemType falls back to the default user FM list path;
				// resetting the flag means only a reply with is_last 0 keeps paging going.
				path = itemType == null || itemType.equals("") ? "/fm/user_fm_list" : itemType;
				query = "key=" + "YOUR_TTFM_KEY" + "&page=" + page;
				isUserFMPage = 1;
			}
			// The signed text joins path, query and secret with underscores; the sign is then
			// appended to the same query as its last parameter.
			String tSign = path + "_" + query + "_" + "YOUR_TTFM_SECRET";
			String url = "http://open.api.tingtingfm.com" + path + "?" + query + "&sign="
					+ TTSignGet.getTTFMSign(tSign);
			String returnJson = Https.httpURLGet(url);
			if (returnJson == null || returnJson.equals("")) {
				// A failure after some pages keeps what is shown.
				if (tempList.size() == 0) {
					handler.sendEmptyMessage(110);
				}
				return;
			}
			List<Music> tempPageList;
			if (step == STEP_AUDIO) {
				tempPageList = TTParseJson.parseUserAudio(returnJson);
			} else if (step == STEP_PROGRAMME) {
				tempPageList = TTParseJson.parseUserProgrammes(returnJson);
			} else {
				tempPageList = TTParseJson.parseUserFMList(returnJson);
			}
			// An empty later page ends the paging without a message; an empty first page still
			// posts 105, which shows the empty state.
			if (tempPageList.size() == 0) {
				// Clearing the flag stops showAdapter from chaining another page after an empty
				// one.
				isUserFMPage = 1;
				if (tempList.size() > 0) {
					return;
				}
			}
			// tempList is shared: this worker appends to it, and showAdapter on the handler's
			// thread copies it into showList.
			tempList.addAll(tempPageList);
			handler.sendEmptyMessage(105);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			// Sends code 179 to the title bar handler each time this fragment starts, the same
			// code the podcast album list returns from titleCode.
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(179);
		}
	}
}
