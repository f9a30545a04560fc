/*
 * Shows and edits a remote device's date, time, time zone and internet-time-sync setting from a
 * settings page. Background threads ask GeakMusicService for the device selected by the saved
 * uuid, then post numbered messages to mHandler, which updates the views on the thread that
 * created the fragment. User picks in the date and time dialogs update the Calendar c and the
 * cached texts, then send the combined "date time" string to the device. Turning sync on greys out
 * and locks the manual rows, and schedules a re-read of the device values after five seconds.
 */
package com.android.geakmusic.fragment.settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.MyDatePickerDialog;
import com.android.geakmusic.util.MyTimePickerDialog;
import com.android.geakmusic.util.Util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Handles the result of both picker dialogs itself, so the dialogs built in createDateDialog pass
 * this fragment as their listener.
 */
public class DateAndTimeSetFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener,
													TimePickerDialog.OnTimeSetListener {
	
	private static final int DIALOG_DATEPICKER = 0;
	private static final int DIALOG_TIMEPICKER = 1;
	
    /**
     * Local calendar taken when the fragment is built; it seeds the placeholder texts and the
     * pickers' starting values, and only onDateSet and onTimeSet change it afterwards.
     */
    private Calendar c = Calendar.getInstance();
	
    private LinearLayout mDateSet;
	private LinearLayout mTimeSet;
	private LinearLayout mTimeZoneSet;
	private RelativeLayout mAutoSet;
	private TextView mDateText;
	
	/**
	 * Preferences that hold the last selected device; uuid falls back to "GeakAudio" when no uuid
	 * is saved.
	 */
	private SharedPreferences device_info;
	private CheckBox mAutoSetChecked;
	private TextView mTimeText;
	private TextView mTimeZoneText;
	private ProgressDialog mProgressDialog;
	/**
	 * Time zone IDs indexed by the index the device returns from ctrlPointGetTimeZone.
	 */
	private String[] timeZoneArray;
	/**
	 * dataText and timeText hold the last shown date and time, and are reused when the other half
	 * of a "date time" string is sent to the device. Background threads also write zoneTime.
	 */
	private String dataText;
	private String timeText;
	private String zoneTime;
	private ColorStateList smallColor;
	private ColorStateList bigColor;

	private String uuid = "";
	private TextView mDateSetTitle;
	private TextView mTimeSetTitle;
	private TextView mZoneTimeTitle;
	private MetadataInfo metadataInfo;
	/**
	 * Mirror of the device sync flag, 1 for on and 0 for off, set by the click toggle and by
	 * messages 1002 and 1003.
	 */
	private int isChecked;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.date_time_set_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are looked up on the activity rather than on the inflated view, so the layout must
		// already be attached; skipping this when detached leaves all fields null.
		if(getActivity() != null) {
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			uuid = device_info.getString("uuid", "GeakAudio");
			timeZoneArray = getResources().getStringArray(R.array.timezone_values_new);
			mDateSet = (LinearLayout) getActivity().findViewById(R.id.date_set);
			mTimeSet = (LinearLayout) getActivity().findViewById(R.id.time_set);
			mTimeZoneSet = (LinearLayout) getActivity().findViewById(R.id.timezone_set);
			mAutoSet = (RelativeLayout) getActivity().findViewById(R.id.auto_set_date_and_time);
			mDateText = (TextView) getActivity().findViewById(R.id.date_text);
			mTimeText = (TextView) getActivity().findViewById(R.id.time_text);
			mTimeZoneText = (TextView) getActivity().findViewById(R.id.timezone_text);
			mAutoSetChecked = (CheckBox) getActivity().findViewById(R.id.auto_set_checked);
			
			mDateSet.setOnClickListener(click);
			mTimeSet.setOnClickListener(click);
			mTimeZoneSet.setOnClickListener(click);
			mAutoSet.setOnClickListener(click);
			
			mDateSetTitle = (TextView) getActivity().findViewById(R.id.date_set_title);
			mTimeSetTitle = (TextView) getActivity().findViewById(R.id.time_set_title);
			mZoneTimeTitle = (TextView) getActivity().findViewById(R.id.zonetime_set_title);
			Resources resource = getActivity().getBaseContext().getResources();
			smallColor = resource.getColorStateList(R.color.small_title_text_color);
			bigColor = resource.getColorStateList(R.color.big_title_text_color);
			// With no service running, nothing is loaded and the placeholders stay empty.
			if (GeakMusicService.mMusicService != null) {
				// A value of 1 means the user came back here from ZonePickerFragment, so only date
				// and time are fetched again and the zone text comes straight from the service
				// without a round trip to the device.
				int fromZonePick = GeakMusicService.mMusicService.getZoneTimePicker();
				if(fromZonePick == 1) {
					//从时区选择返回，重新获取日期时间
					new Thread(new UpdateDateTimeThread()).start();
					//更新时区信息
					zoneTime = GeakMusicService.mMusicService.getTimeZone();
					Message message = new Message();
					message.obj = zoneTime;
					message.what = 1005;
					mHandler.sendMessage(message);
				} else {
					// Cancellable progress dialog, dismissed by message 1005 or 1006. Local phone
					// values fill the fields until the device answers.
					mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_device_info), true, true);
					defaultDataAndTime();
					new Thread(new GetTimeInfoThread()).start();
				}
			}
		}
	}
	
	/**
	 * 初始化日期时间
	 */
	private void defaultDataAndTime() {
		long sysTime = c.getTimeInMillis();   
		CharSequence sysDateStr = DateFormat.format("yyyy-MM-dd", sysTime);
		dataText = sysDateStr.toString();//更新日期显示
		mDateText.setText(dataText);
		
		int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
		CharSequence sysTimeStr;
		// Hours 1 to 11 use the zero-padded 12-hour pattern, so 9:05:30 shows as "09:05:30". Hour
		// 0 becomes "00:05:30", and hours 12 to 23 print the raw hour, so 14 gives "14:05:30". The
		// result therefore reads as 24-hour time.
		if(hourOfDay > 0 && hourOfDay < 12) {
			sysTimeStr = DateFormat.format("hh:mm:ss", sysTime);   
		} else {
			if (hourOfDay == 0) {
				sysTimeStr = "00:"+DateFormat.format("mm:ss", sysTime);
			} else {
				sysTimeStr = hourOfDay + ":" +DateFormat.format("mm:ss", sysTime);
			}
		}
		timeText = sysTimeStr.toString();
		mTimeText.setText(timeText);
		
		zoneTime = Util.getTimeZoneText(c.getTimeZone());
		mTimeZoneText.setText(zoneTime);
	}
	
	/**
	 *   更新时间日期显示到界面上,日期与时间以空格分隔
	 *   
	 */
	private void updateTimeAndDateDisplay(String data_info) {
		// Expects exactly one space between date and time. Any other number of parts, such as
		// three, clears both fields instead of showing a partial value. The calendar c is not
		// touched here.
		String info[] = data_info.split(" ");
		if (info.length == 2) {
			dataText = info[0];
			timeText = info[1];
			mDateText.setText(dataText);
			mTimeText.setText(timeText);
		} else {
			mDateText.setText("");
			mTimeText.setText("");
		}
	}

	/**
	 * Ignores every click while the service is absent. The same view IDs drive the sync toggle,
	 * both pickers and the time zone page.
	 */
	View.OnClickListener click  = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if (GeakMusicService.mMusicService != null) {
				switch (v.getId()) {
				case R.id.auto_set_date_and_time:
					// Flips the local flag before the device confirms, and sends the new value on
					// a background thread. The UI styling matches what messages 1002 and 1003
					// apply.
					if(isChecked == 1) {
						isChecked = 0;
						//设置互联网同步设置
						startEnableThread(isChecked);
						mAutoSetChecked.setChecked(false);
						mDateSet.setClickable(true);
						mTimeSet.setClickable(true);
						mTimeZoneSet.setClickable(true);
						mDateSetTitle.setTextColor(bigColor);
						mTimeSetTitle.setTextColor(bigColor);
						mZoneTimeTitle.setTextColor(bigColor);
					}else {
						
						isChecked = 1;
						startEnableThread(isChecked);
						
						mAutoSetChecked.setChecked(true);
						mDateSet.setClickable(false);
						mTimeSet.setClickable(false);
						mTimeZoneSet.setClickable(false);
						mDateSetTitle.setTextColor(smallColor);
						mTimeSetTitle.setTextColor(smallColor);
						mZoneTimeTitle.setTextColor(smallColor);
						// The device time may change once sync is on, so message 1001 starts
						// UpdateTimeInfoThread after 5000 ms to read it back.
						mHandler.sendEmptyMessageDelayed(1001, 5000);//5秒后更新
					}
					break;
				case R.id.date_set:
					createDateDialog(DIALOG_DATEPICKER).show();
					break;
				case R.id.time_set:
					createDateDialog(DIALOG_TIMEPICKER).show();
					break;
				case R.id.timezone_set:
					Fragment zonePickerFragment = new ZonePickerFragment();
					FragmentManager zonePickerFragmentManager = getActivity().getSupportFragmentManager(); 
					FragmentTransaction zonePickerFragmentTransaction = zonePickerFragmentManager.beginTransaction(); 
					// Adding to the back stack lets Back return here. onActivityCreated then runs
					// again and takes the zone-picker branch.
					zonePickerFragmentTransaction.replace(R.id.settings_fragment_page, zonePickerFragment);
					zonePickerFragmentTransaction.addToBackStack(null);
					zonePickerFragmentTransaction.commit();
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Message codes: 1004 shows a "date time" string, 1002 and 1003 apply sync on and off, 1001
	 * starts a refresh, 1005 shows zone text and dismisses the progress dialog, and 1006 only
	 * dismisses it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1004://更新界面日期时间显示
				String data_info = (String) msg.obj;
				updateTimeAndDateDisplay(data_info);
				break;
			case 1002://已开启互联网同步
				isChecked = 1;
				mAutoSetChecked.setChecked(true);
				mDateSet.setClickable(false);
				mTimeSet.setClickable(false);
				mTimeZoneSet.setClickable(false);
				mDateSetTitle.setTextColor(smallColor);
				mTimeSetTitle.setTextColor(smallColor);
				mZoneTimeTitle.setTextColor(smallColor);
				break;
			case 1003://未开启互联网同步
				isChecked = 0;
				mAutoSetChecked.setChecked(false);
				mDateSet.setClickable(true);
				mTimeSet.setClickable(true);
				mTimeZoneSet.setClickable(true);
				mDateSetTitle.setTextColor(bigColor);
				mTimeSetTitle.setTextColor(bigColor);
				mZoneTimeTitle.setTextColor(bigColor);
				break;
			case 1001://5秒后更新
				new Thread(new UpdateTimeInfoThread()).start();
				break;
			case 1005://更新时区
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				zoneTime = (String) msg.obj;
				mTimeZoneText.setText(zoneTime);
				// Redraws date and time from the cached texts, so a zone update also restores
				// those fields.
				mDateText.setText(dataText);
				mTimeText.setText(timeText);
				break;
			case 1006://没有时区信息而关闭对话框
				if(mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			}
		}
	};
	

	@Override
	public void onStart() {
		super.onStart();
		// The title activity's handler is static and may be null when that activity is gone. Code
		// 125 asks it to refresh the settings title.
		if (null != SettingsTitleActivity.mUpdateSettingsTitleHandle) {
			SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(125);//更新设置标题
		}
	}

	/**
	 * 弹出日期时间选择框
	 */
	private Dialog createDateDialog(int id) {  
		Dialog dateDialog = null;
		switch (id) {
		case DIALOG_DATEPICKER:
			// Pickers open on the values in c, not on the device values last shown.
			dateDialog = new MyDatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), 
					c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			setDateRange((MyDatePickerDialog) dateDialog);
			break;
		case DIALOG_TIMEPICKER:
			dateDialog = new MyTimePickerDialog(getActivity(), this, c.get(Calendar.HOUR_OF_DAY), 
					c.get(Calendar.MINUTE), true);
			break;
		default:
			break;
		}
		return dateDialog;
	}
	
	/**
	 * 设置日期最大最小日期范围
	 * @param dialog
	 */
	private void setDateRange(MyDatePickerDialog dialog) {
		if (null != dialog) {
			Time minTime = new Time();
			Time maxTime = new Time();
			// Arguments run second, minute, hour, day of month, month (zero-based) and year,
			// giving local midnight on the first day of 1970. The maximum is the last second of
			// 2037, and adding 999 ms covers that whole second.
			minTime.set(0,0,0,1,0,1970);// 时间：秒分时日月年
			maxTime.set(59,59,23,31,11,2037);
			long maxDate = maxTime.toMillis(false)+999;
			long minDate = minTime.toMillis(false);
			dialog.getDatePicker().setMinDate(minDate);
			dialog.getDatePicker().setMaxDate(maxDate);
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		//更新日期
		c.set(Calendar.YEAR, year);   
		// Time of day in c is kept, so only the date part changes before formatting.
		c.set(Calendar.MONTH, month);   
		c.set(Calendar.DAY_OF_MONTH, day);   
		long sysTime = c.getTimeInMillis();   
		CharSequence sysDateStr = DateFormat.format("yyyy-MM-dd", sysTime);
		dataText = sysDateStr.toString();//更新日期显示
		mDateText.setText(dataText);
        // Combines the new date with the last shown time, giving the "yyyy-MM-dd HH:mm:ss" shape
        // that updateTimeAndDateDisplay reads back.
        String desiredDate = sysDateStr + " " +timeText;
		startSetTimeNowThread(uuid, desiredDate);// 设置立即同步的日期时间
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		//更新时间
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);   
		c.set(Calendar.MINUTE, minute);   
		// Seconds are zeroed because the picker only chooses hour and minute, so a pick of 14:07
		// is sent as "14:07:00".
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long sysTime = c.getTimeInMillis();   
		CharSequence sysTimeStr;
		// Same hour formatting as defaultDataAndTime, so both paths yield two-digit 24-hour text.
		if(hourOfDay > 0 && hourOfDay < 12) {
			sysTimeStr = DateFormat.format("hh:mm:ss", sysTime);   
		} else {
			if (hourOfDay == 0) {
				sysTimeStr = "00:"+DateFormat.format("mm:ss", sysTime);
			} else {
				sysTimeStr = hourOfDay + ":" +DateFormat.format("mm:ss", sysTime);
			}
		}
		timeText = sysTimeStr.toString();
		mTimeText.setText(timeText);
        String desiredTime = dataText + " " +sysTimeStr;
		startSetTimeNowThread(uuid, desiredTime);// 设置立即同步的日期时间
	}
	
	/**
	 * 开启立即同步时间线程
	 * 
	 * @param uuid 设备UUID
	 * @param dateTime 要设置的日期时间
	 */
	public void startSetTimeNowThread(String uuid, String dateTime) {// 开启设置立即同步时间线程
		// Device control calls run off the UI thread; each call starts a new thread.
		new Thread(new SetTimeNowThread(uuid, dateTime)).start();
	}
	
	/**
	 * 根据设备默认UUID设置连接互联网使能
	 */
	public void startEnableThread(int enable) {// 开启设置连接互联网使能线程
		new Thread(new EnableInternetTimeThread(enable)).start();
	}
	
	/**
	 * 主要功能：发送连接互联网命令线程
	 */
	class EnableInternetTimeThread extends Thread {// 发送连接互联网命令线程
		
		private int enable;

		public EnableInternetTimeThread(int enable) {
			this.enable = enable;
		}

		/**
		 * Sends the chosen flag using the fragment's uuid field, which is read when this thread
		 * runs.
		 */
		public void run() {
			if (null != GeakMusicService.mMusicService) {
				GeakMusicService.mMusicService.ctrlPointEnableInternetTime(uuid, enable);
			}
		}
	}
	
	/**
	 * 主要功能：设置设备"立即同步"
	 */
	class SetTimeNowThread extends Thread {// 设置设备"立即同步"

		private String uuid;
		private String dateTime;

		/**
		 * 
		 * @param uuid 设备UUID
		 * @param dateTime 要设置的日期时间
		 */
		public SetTimeNowThread(String uuid, String dateTime) {
			this.uuid = uuid;
			this.dateTime = dateTime;
		}

		/**
		 * Uses the uuid captured at construction, not the fragment field.
		 */
		public void run() {
			if (null != GeakMusicService.mMusicService) {
				GeakMusicService.mMusicService.ctrlPointSetTimeNow(uuid, dateTime);
			}
		}
	}
	
	/**
	 * 设置主要功能包括获取日期时间，判断是否连接互联网，获取时区
	 */
	private class GetTimeInfoThread extends Thread {
		public void run() {
			if (null != GeakMusicService.mMusicService) {
				// When the device returns no time, no message is posted at all, so the progress
				// dialog stays until the user cancels it.
				metadataInfo = GeakMusicService.mMusicService.ctrlPointGetTimeNow(uuid);
				if(metadataInfo != null) {
					String data_info = metadataInfo.getMetadata();
					Message message = new Message();
					message.obj = data_info;
					message.what = 1004;
					mHandler.sendMessage(message);
					//判断设备是否开启互联网时间同步
					int result = GeakMusicService.mMusicService.ctrlPointGetInternetTime(uuid);
					// Only 1 and 0 change the sync UI; any other result leaves it as it was.
					if(result == 1) {
						mHandler.sendEmptyMessage(1002);
					} else if(result == 0){
						mHandler.sendEmptyMessage(1003);
					}
					//获取设备时区索引
					int index = GeakMusicService.mMusicService.ctrlPointGetTimeZone(uuid);
					if(index < 0) {
						mHandler.sendEmptyMessage(1006);
					} else{
						// The activity check guards the resources-backed array state after the
						// fragment detaches.
						if(getActivity() != null && timeZoneArray[index] != null) {
							//根据索引获取设备时区信息
							String tzId = timeZoneArray[index];
							TimeZone tz = TimeZone.getTimeZone(tzId);
							zoneTime = Util.getTimeZoneText(tz);
							Message message2 = new Message();
							message2.obj = zoneTime;
							message2.what = 1005;
							mHandler.sendMessage(message2);
						}
					}
				}
			}
		}
	}
	/**
	 * 5秒后更新，重新获取日期时间和时区
	 */
	class UpdateTimeInfoThread extends Thread {
		/**
		 * Same sequence as GetTimeInfoThread but without the sync-status query, since the toggle
		 * already set it.
		 */
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				metadataInfo = GeakMusicService.mMusicService.ctrlPointGetTimeNow(uuid);
				if(metadataInfo != null) {
					String data_info = metadataInfo.getMetadata();
					Message message = new Message();
					message.obj = data_info;
					message.what = 1004;
					mHandler.sendMessage(message);
					//获取设备时区索引
					int index = GeakMusicService.mMusicService.ctrlPointGetTimeZone(uuid);
					if(index < 0) {
						mHandler.sendEmptyMessage(1006);
					} else{
						//根据索引获取设备时区信息
						String tzId = timeZoneArray[index];
						TimeZone tz = TimeZone.getTimeZone(tzId);
						zoneTime = Util.getTimeZoneText(tz);
						Message message2 = new Message();
						message2.obj = zoneTime;
						message2.what = 1005;
						mHandler.sendMessage(message2);
					}
				}
			}
		}
	}

	/**
	 * 获取设备日期时间
	 */
	class UpdateDateTimeThread extends Thread {
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				// Fetches only date and time; the caller posts the zone text itself.
				metadataInfo = GeakMusicService.mMusicService.ctrlPointGetTimeNow(uuid);
				if(metadataInfo != null) {
					String data_info = metadataInfo.getMetadata();
					Message message = new Message();
					message.obj = data_info;
					message.what = 1004;
					mHandler.sendMessage(message);
				}
			}
		}
	}
	
}
