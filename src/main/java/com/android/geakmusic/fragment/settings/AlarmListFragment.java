/*
 * Shows the alarm list for the device last chosen in settings. It loads the list from
 * GeakMusicService on a worker thread and opens AlarmUpdateFragment when an alarm is tapped or the
 * create button is pressed. Worker threads reach the UI only by sending message codes to the
 * static UpdateAlarmHandle: 133 means alarms parsed, 157 means none or failure, 159 means the
 * device time arrived, 158 means the time request failed, and 126 asks for a reload. Parsed alarms
 * move from alarmList into alarmShowList, which is the list the adapter reads.
 */
package com.android.geakmusic.fragment.settings;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AlarmListAdapter;
import com.android.geakmusic.custom.Alarm;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import java.util.ArrayList;
import java.util.List;

public class AlarmListFragment extends Fragment {
	private ImageView mCreateAlarm;
	private LinearLayout mAlarmListLayout;
	/**
	 * Static so worker threads and other screens can post to it. It is reassigned in
	 * onActivityCreated, so it always points at the most recently created instance.
	 */
	public static UpdateAlarmHandle mUpdateAlarmHandle;
	/**
	 * Template reused for every new alarm. Case 159 overwrites its date, time, tone and type,
	 * while ID, volume and enabled keep whatever values it already held.
	 */
	private Alarm alarm = new Alarm();
	/**
	 * Filled by GetAlarmInfoThread off the main thread and copied into alarmShowList only on the
	 * handler thread.
	 */
	private List<Alarm> alarmList = new ArrayList<Alarm>();
	private AlarmListAdapter alarmAdapter;
	private ListView mAlarmList;
	/**
	 * Stays null until the first load. A non-null value tells onActivityCreated that the view is
	 * being rebuilt on this same instance, for example after returning from the editor, so no
	 * reload is needed.
	 */
	private List<Alarm> alarmShowList;
	private SharedPreferences device_info;
	private String uuid = "";
	private String startDate = "";
	private String startTime = "";
	private ProgressDialog mProgressDialog;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.alarm_list_fragment, container, false);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (getActivity() == null) {
			return;
		}

		mUpdateAlarmHandle = new UpdateAlarmHandle();
		device_info = getActivity().getSharedPreferences("last_select_device", Activity.MODE_PRIVATE);
		// Falls back to "GeakAudio" when no device was saved.
		uuid = device_info.getString("uuid", "GeakAudio");
		mCreateAlarm = (ImageView)getActivity().findViewById(R.id.create_alarm_image);
		mCreateAlarm.setOnClickListener(click);
		mAlarmListLayout = (LinearLayout)getActivity().findViewById(R.id.alarm_list_linearlayout);
		mAlarmList = (ListView)getActivity().findViewById(R.id.alarm_list);
		// Without the service the views are bound but nothing is loaded, and alarmShowList stays
		// null.
		if (GeakMusicService.mMusicService == null) {
			return;
		}
		
		// On first creation this shows a cancelable loading dialog and fetches the list. Otherwise
		// it re-attaches the kept list to the new views without asking the device again.
		if (alarmShowList == null) {
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_device_info),
					true, true);
			alarmShowList = new ArrayList<Alarm>();
			new Thread(new GetAlarmInfoThread()).start();
		} else {
			alarmAdapter = new AlarmListAdapter(getActivity(), alarmShowList, uuid);
			mAlarmList.setAdapter(alarmAdapter);
			mAlarmList.setOnItemClickListener(listener);
			if (alarmShowList.size() > 0) {
				mAlarmListLayout.setVisibility(View.VISIBLE);
			} else if (alarmShowList.size() == 0) {
				mAlarmListLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.create_alarm_image:
				// Fetches the device's current date and time first, so a new alarm starts at the
				// device clock. The editor opens only from message 159.
				new Thread(new GetTimeInfoThread()).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_device_info),
						true, true);
				break;

			default:
				break;
			}
		}
	};
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			if (GeakMusicService.mMusicService == null) {
				return;
			}
			
			// The position indexes alarmShowList directly because the adapter was built on that
			// same list.
			Alarm alarm_item = alarmShowList.get(position);
			if (alarm_item == null) {
				return;
			}
			// program URI is stored as "title|uri"
			String[] strs = alarm_item.getProgramURI().split("\\|");
			// For example, "Morning|uri1" becomes title "Morning" and URI "uri1". The stored item
			// is changed in place, so a second tap finds no bar and keeps them. Parts after a
			// second bar are dropped.
			if (strs.length >= 2) {
				alarm_item.setTitle(strs[0]);
				alarm_item.setProgramURI(strs[1]);
			}
			GeakMusicService.mMusicService.setUpdateAlarm(alarmShowList.get(position));
			GeakMusicService.mMusicService.setShowDelBtn(true);
			Fragment upAlarmFragment = new AlarmUpdateFragment();
			FragmentManager upAlarmFragmentManager = getActivity().getSupportFragmentManager();
			FragmentTransaction upAlarmFragmentTransaction = upAlarmFragmentManager.beginTransaction();
			upAlarmFragmentTransaction.replace(R.id.settings_fragment_page, upAlarmFragment);
			upAlarmFragmentTransaction.addToBackStack(null);
			upAlarmFragmentTransaction.commit();
		}
	};
	
	/**
	 * Copies the latest parsed alarms into the shared display list, creates the adapter on first
	 * use, and toggles the layout by count. It runs only on the handler thread, from message 133.
	 */
	private void showAdapter() {
		if (alarmShowList == null) {
			alarmShowList = new ArrayList<Alarm>();
		}
		if (alarmList == null) {
			return;
		}
		alarmShowList.clear();
		alarmShowList.addAll(alarmList);
		
		// An empty result hides the list layout and leaves the adapter untouched.
		if (alarmShowList == null || alarmShowList.size() == 0) {
			mAlarmListLayout.setVisibility(View.GONE);
			return;
		}
		if (alarmAdapter == null) {
			if (getActivity() == null) {
				return;
			}
			alarmAdapter = new AlarmListAdapter(getActivity(), alarmShowList, uuid);
			mAlarmList.setAdapter(alarmAdapter);
			mAlarmList.setOnItemClickListener(listener);
		} else {
			// The adapter is given the same list object it already holds, then refreshed.
			alarmAdapter.setListItem(alarmShowList);
			alarmAdapter.notifyDataSetChanged();
		}
		if (alarmShowList.size() > 0) {
			mAlarmListLayout.setVisibility(View.VISIBLE);
		} else if (alarmShowList.size() == 0) {
			mAlarmListLayout.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null) {
			// Sent each time the fragment starts, so the title activity is notified on every
			// return to this page.
			SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(127);
		}
	}
	
	
	public class UpdateAlarmHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Fragment upAlarmFragment = null;
			FragmentManager upAlarmFragmentManager = null;
			FragmentTransaction upAlarmFragmentTransaction = null;
			switch (msg.what) {
			case 126:
				// reload the alarm list from the device
				if (mProgressDialog != null && !mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
				new Thread(new GetAlarmInfoThread()).start();
				break;
			case 131:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 157:
				// no alarms or loading failed
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// The shared list is emptied in place so an attached adapter shows nothing, and
				// the layout is then hidden.
				if (alarmShowList != null) {
					alarmShowList.clear();
					if (alarmAdapter != null) {
						alarmAdapter.notifyDataSetChanged();
					}
				}
				mAlarmListLayout.setVisibility(View.GONE);
				break;
			case 133:
				// alarm list loaded
				showAdapter();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 158:
				// device date/time request failed
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (getActivity() != null) {
					Toast.makeText(getActivity(), getString(R.string.get_device_date_time_fail), Toast.LENGTH_SHORT).show();
				}
				break;
			case 159:
				// device date/time received, open the editor for a new alarm
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// ID, volume and enabled are written back with their own values, so they are left
				// unchanged.
				alarm.setID(alarm.getID());
				alarm.setStartDate(startDate);
				alarm.setStartTime(startTime);
				alarm.setRecurrence("0");
				alarm.setProgramURI(getString(R.string.default_clock_tone));
				alarm.setTitle(getString(R.string.default_alarm_tone));
				alarm.setVolume(alarm.getVolume());
				alarm.setEnabled(alarm.getEnabled());
				alarm.setUrlType("8");
				// The editor is opened only when the service exists. Otherwise the fetched time is
				// stored but nothing appears.
				if (GeakMusicService.mMusicService != null) {
					GeakMusicService.mMusicService.setUpdateAlarm(alarm);
					GeakMusicService.mMusicService.setShowDelBtn(false);
					upAlarmFragment = new AlarmUpdateFragment();
					upAlarmFragmentManager = getActivity().getSupportFragmentManager();
					upAlarmFragmentTransaction = upAlarmFragmentManager.beginTransaction();
					upAlarmFragmentTransaction.replace(R.id.settings_fragment_page, upAlarmFragment);
					upAlarmFragmentTransaction.addToBackStack(null);
					upAlarmFragmentTransaction.commit();
				}
				break;
			default:
				break;
			}
		}
	}
	
	private class GetAlarmInfoThread extends Thread {
		@Override
		public void run() {

			// Returns metadata holding the alarm list as JSON for the saved device uuid. A null
			// result, or empty text, is reported as 157.
			MetadataInfo alarmInfo = GeakMusicService.mMusicService.ctrlPointListAlarms(uuid);
			if (alarmInfo == null) {
				mUpdateAlarmHandle.sendEmptyMessage(157);
			} else {
				String alarm_info = alarmInfo.getMetadata();
				if (alarm_info == null || alarm_info.equals("")) {
					mUpdateAlarmHandle.sendEmptyMessage(157);
				} else {
					if (alarmList == null) {
						alarmList = new ArrayList<Alarm>();
					}
					alarmList.clear();
					// The clear acts on the old list, which is then replaced by the parse result.
					// That result may be null or empty, and both cases send 157, so showAdapter
					// never sees them.
					alarmList = alarmInfo.parseAlarmListJson(alarm_info);
					if (alarmList != null && alarmList.size() != 0) {
						mUpdateAlarmHandle.sendEmptyMessage(133);
					} else {
						mUpdateAlarmHandle.sendEmptyMessage(157);
					}
				}
			}
		}
	};
	
	private class GetTimeInfoThread extends Thread {
		@Override
		public void run() {

			if (GeakMusicService.mMusicService == null) {
				return;
			}
			MetadataInfo metadataInfo = GeakMusicService.mMusicService.ctrlPointGetTimeNow(uuid);
			if (metadataInfo == null || metadataInfo.getMetadata() == null) {
				mUpdateAlarmHandle.sendEmptyMessage(158);
			} else {
				// metadata is "date time"
				String strs[] = metadataInfo.getMetadata().split(" ");
				// Exactly one space is required: "D T" sets startDate to D and startTime to T.
				// Text with no space or several spaces sends 158 and leaves the previous date and
				// time in place.
				if (strs.length == 2) {
					startDate = strs[0];
					startTime = strs[1];
					mUpdateAlarmHandle.sendEmptyMessage(159);
				} else {
					mUpdateAlarmHandle.sendEmptyMessage(158);
				}
			}
		}
	};

}
