/*
 * Lists alarm tones for the last selected device so the user can pick one for the alarm being
 * edited. Once the activity exists, it takes that alarm from the music service and, if nothing is
 * listed yet, loads the device's playlists on a background thread. The thread posts 1001, and the
 * handler puts two fixed rows in front of them: the default tone (index 8) and Qingting radio
 * (index 7). Tapping index 7 opens the channel fragment; any other row writes onto the alarm,
 * hands it back to the service and pops the back stack.
 */
package com.android.geakmusic.fragment.settings;

import android.app.ProgressDialog;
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
import android.widget.ListView;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AlarmToneAdapter;
import com.android.geakmusic.custom.Alarm;
import com.android.geakmusic.custom.PlayList;
import com.android.geakmusic.fragment.qingting.QingtingChannelFragment;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import java.util.ArrayList;
import java.util.List;

public class AlarmToneFragment extends Fragment {

	private ListView mAlarmToneList;
	
	private String uuid = "";
	
	private AlarmToneAdapter adapter;
	private List<PlayList> playList = new ArrayList<PlayList>();
	private List<PlayList> showPlayList = new ArrayList<PlayList>();
	private Alarm updateAlarm;
	private ProgressDialog mProgressDialog;
	
	private SharedPreferences device_info;	
	
	/**
	 * Every message first closes the loading dialog, so a 1002 from the loader only closes it. A
	 * 1001 rebuilds showPlayList as default tone, radio, then the fetched lists, so three fetched
	 * playlists give five rows.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			switch (msg.what) {
			case 1001:
				// The result can arrive after the fragment is detached, and getString needs an
				// attached activity, so the list is then left untouched.
				if (getActivity() != null) {
					if (null == playList) {
						playList = new ArrayList<PlayList>();
					}
					
					PlayList defaultPlay = new PlayList();
					defaultPlay.setIndex(8);
					defaultPlay.setType(-1);
					defaultPlay.setPlaying(0);
					defaultPlay.setName(getString(R.string.default_alarm_tone));
					
					PlayList qingtingPlay = new PlayList();
					qingtingPlay.setIndex(7);
					qingtingPlay.setType(-1);
					qingtingPlay.setPlaying(0);
					qingtingPlay.setName(getString(R.string.dragonfly_radio_title));
					
					showPlayList.clear();
					showPlayList.addAll(playList);
					showPlayList.add(0, qingtingPlay);
					showPlayList.add(0, defaultPlay);
					
					
					// The first load creates the adapter and wires the click listener; later loads
					// only swap the data in.
					if (adapter == null) {
						adapter = new AlarmToneAdapter(getActivity(), showPlayList);
						mAlarmToneList.setAdapter(adapter);
						mAlarmToneList.setOnItemClickListener(listener);
					} else {
						adapter.setListItem(showPlayList);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (GeakMusicService.mMusicService != null) {
				PlayList play = showPlayList.get(position);
				if (play != null) {
					// Indices 7 and 8 mark the two fixed rows added by the handler; any other
					// index is treated as a fetched playlist.
					if (play.getIndex() == 7) {
						gotoQingtingChannel();
					} else if(play.getIndex() == 8){
						// The default tone gets a fixed URI and title and the type "8", matching
						// its row index.
						updateAlarm.setProgramURI(getString(R.string.default_clock_tone));
						updateAlarm.setTitle(getString(R.string.default_alarm_tone));
						updateAlarm.setUrlType("8");
						GeakMusicService.mMusicService.setUpdateAlarm(updateAlarm);
						getActivity().getSupportFragmentManager().popBackStack();
					} else {
						updateAlarm.setTitle(showPlayList.get(position).getName());
						updateAlarm.setUrlType("" + showPlayList.get(position).getIndex());
						updateAlarm.setProgramURI(getString(R.string.default_clock_tone));
						GeakMusicService.mMusicService.setUpdateAlarm(updateAlarm);
						getActivity().getSupportFragmentManager().popBackStack();
					}
				}
			}
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_alarm_tone_fragment, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Mode 0 is MODE_PRIVATE; without a saved device, the uuid falls back to "GeakAudio".
		device_info = getActivity().getSharedPreferences ("last_select_device", 0);
		uuid = device_info.getString("uuid", "GeakAudio");
		
		// Without the service running, nothing is set up and the list stays empty.
		if (GeakMusicService.mMusicService != null) {
			updateAlarm = GeakMusicService.mMusicService.getUpdateAlarm();
			mAlarmToneList = (ListView) getActivity().findViewById(R.id.alarm_tone_list);
			// showPlayList is a field, so it survives view recreation, for example when coming
			// back from the radio page, and is shown again without refetching.
			if (null == showPlayList || showPlayList.size() == 0 ) {
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
				new Thread(new GetPlaylistInfoThread()).start();
			} else {
				adapter = new AlarmToneAdapter(getActivity(), showPlayList);
				mAlarmToneList.setAdapter(adapter);
				mAlarmToneList.setOnItemClickListener(listener);
			}
			
		}
		
	}
	
	private class GetPlaylistInfoThread implements Runnable {
		@Override
		public void run() {
			// The uuid is read again here rather than from the field set on the main thread.
			String uuid = device_info.getString("uuid", "GeakAudio");
			if(GeakMusicService.mMusicService==null){
				mHandler.sendEmptyMessage(1002);
			}
			else{
				MetadataInfo info = GeakMusicService.mMusicService.ctrlPointGetPlaylistInfo(uuid);
				if (info == null) {
					mHandler.sendEmptyMessage(1002);
					return;
				} else {
					// playList is replaced by the parsed list; the handler later copies it into
					// showPlayList.
					playList.clear();
					playList = info.parsePlayListJson(info.getMetadata());
					mHandler.sendEmptyMessage(1001);
				}
			}
		}
	}
	
	/**
	 * 跳转到轻听电台界面
	 */
	private void gotoQingtingChannel() {
		// The radio fragment replaces this one in the settings container and gets tonePage = 2;
		// adding it to the back stack lets Back return to this list.
		Fragment qtChannelFragment = new QingtingChannelFragment();
		FragmentManager qtChannelFragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction qtChannelFragmentTransaction = qtChannelFragmentManager.beginTransaction();
		Bundle bundle = new Bundle();
		bundle.putInt("tonePage", 2);
		qtChannelFragment.setArguments(bundle);
		qtChannelFragmentTransaction.replace(R.id.settings_fragment_page, qtChannelFragment);
		qtChannelFragmentTransaction.addToBackStack(null);
		qtChannelFragmentTransaction.commit();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Tells the settings title activity this page is showing, but only if its handler exists.
		if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null) {
    		SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(132);
    	}
	}
}
