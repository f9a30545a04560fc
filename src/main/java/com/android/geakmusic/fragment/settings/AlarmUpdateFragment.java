/*
 * Edits one alarm for the last selected device, taking the alarm object and the delete-button flag
 * from the music service and showing its date, time, tone, recurrence and volume. The date and
 * time pickers and the volume dialog post their results to mHandler, which updates both the label
 * and updateAlarm. Tone and recurrence are edited in other fragments that receive updateAlarm back
 * through the service. Deleting runs on a background thread that reports through mHandler. Saving
 * happens only when message 129 reaches the static UpdateConfirmHandle, so onActivityCreated must
 * have filled the fields before any click or message arrives.
 */
package com.android.geakmusic.fragment.settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.Alarm;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.MyDatePickerDialog;
import com.android.geakmusic.util.MyTimePickerDialog;
import com.android.geakmusic.util.Util;

import java.util.Calendar;

/**
 * The fragment itself is the listener for both pickers, so onDateSet and onTimeSet receive
 * whatever the user confirms in the dialogs built by createDateDialog.
 */
public class AlarmUpdateFragment extends Fragment implements DatePickerDialog.OnDateSetListener,TimePickerDialog.OnTimeSetListener {
	private SeekBar volumeSeekBar;
	private RelativeLayout mStartDate;
	private RelativeLayout mStartTime;
	private RelativeLayout mAlarmTone;
	private RelativeLayout mAlarmRecurrence;
	private RelativeLayout mAlarmVolume;
	private Button mDelBtn;
	private TextView mStartDateText;
	private TextView mStartTimeText;
	private TextView mAlarmToneText;
	private TextView mAlarmRecurrenceText;
	private TextView mAlarmVolumeText;
	private ProgressDialog mProgressDialog;
	private SharedPreferences device_info;

	private static final int DIALOG_DATEPICKER = 0;
	private static final int DIALOG_TIMEPICKER = 1;
	
	private static final int SHOW_TEXT = 0;
	private static final int START_DATE = 1;
	private static final int START_TIME = 2;
	
	private static final int NEW_RECURRENCE = 4;
	private static final int NEW_VOLUME = 5;
	
	private String startData;
	private String startTime;
	private String alarmShowTone;
	private String alarmRecurrence;
	private String alarmVolume;
	private String alarmProgramUrl;
	private int volumeValues;
	
	/**
	 * Replaced in onActivityCreated by the stored "uuid", or by "GeakAudio" when no device was
	 * saved. Every service call here is addressed with it.
	 */
	private String uuid = "";
	/**
	 * An id of "-1" makes a save create a new alarm instead of updating an existing one.
	 */
	private String id;
	private String enabled;
	private String urlType;
	
	private boolean showDelBtn;
	
	//默认闹钟重复值
	private String currenceInt = "0";
	
	/**
	 * Starts at the current time and keeps every value picked since, so each picker reopens at the
	 * last choice rather than at the alarm's stored date or time.
	 */
	private Calendar c = Calendar.getInstance();
	private Alarm updateAlarm;
	/**
	 * Public and static so other code can post 129 to request a save. onDestroy sets it back to
	 * null, so senders must check for null first.
	 */
	public static UpdateConfirmHandle mUpdateConfirmHandle;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.create_alarm_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity()==null){
			return;
		}
		// The uuid lookup comes before the service check, so uuid is set even when the method
		// returns early without a service.
		device_info = getActivity().getSharedPreferences(
				"last_select_device", Context.MODE_PRIVATE);
		uuid = device_info.getString("uuid",
				"GeakAudio");
		if(GeakMusicService.mMusicService == null){
			return;
		}
		// updateAlarm must be non-null here, because its getters are called below without a check.
		updateAlarm = GeakMusicService.mMusicService.getUpdateAlarm();
		showDelBtn = GeakMusicService.mMusicService.getShowDelBtn();
        
		mUpdateConfirmHandle = new UpdateConfirmHandle();
		mStartDate = (RelativeLayout)getActivity().findViewById(R.id.start_date);
		mStartTime = (RelativeLayout)getActivity().findViewById(R.id.start_time);
		mAlarmTone = (RelativeLayout)getActivity().findViewById(R.id.alarm_tone);
		mAlarmRecurrence = (RelativeLayout)getActivity().findViewById(R.id.alarm_recurrence);
		mAlarmVolume = (RelativeLayout)getActivity().findViewById(R.id.alarm_volume);
		mDelBtn = (Button)getActivity().findViewById(R.id.delete_alarm_button);
		// The button is only hidden, never removed, so its click listener is still registered.
		if(!showDelBtn){
			mDelBtn.setVisibility(View.GONE);
		}
			
		mStartDate.setOnClickListener(click);
		mStartTime.setOnClickListener(click);
		mAlarmTone.setOnClickListener(click);
		mAlarmRecurrence.setOnClickListener(click);
		mAlarmVolume.setOnClickListener(click);
		mDelBtn.setOnClickListener(click);
		
		
		mStartDateText = (TextView)getActivity().findViewById(R.id.start_date_text);
		mStartTimeText = (TextView)getActivity().findViewById(R.id.start_time_text);
		mAlarmToneText = (TextView)getActivity().findViewById(R.id.alarm_tone_text);
		mAlarmRecurrenceText = (TextView)getActivity().findViewById(R.id.alarm_recurrence_text);
		mAlarmVolumeText = (TextView)getActivity().findViewById(R.id.alarm_volume_text);
		
		id = updateAlarm.getID();
		enabled = updateAlarm.getEnabled();
		urlType = updateAlarm.getUrlType();
		startData = updateAlarm.getStartDate();
		startTime = updateAlarm.getStartTime();
		alarmVolume = updateAlarm.getVolume();
		// The stored volume string must be a decimal integer, or this throws
		// NumberFormatException. An example is "30", which opens the seek bar at 30.
		volumeValues = Integer.valueOf(alarmVolume);
		alarmProgramUrl = updateAlarm.getProgramURI();
		alarmShowTone = updateAlarm.getTitle();
		currenceInt = updateAlarm.getRecurrence();
		alarmRecurrence = Util.changeRecurrenceToText(getActivity(), currenceInt);
		// Labels are filled through the handler, matching every later update, rather than being
		// set directly here.
		mHandler.sendEmptyMessage(SHOW_TEXT);//发送解析完毕的消息
	}
	
	View.OnClickListener click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.start_date:
				createDateDialog(DIALOG_DATEPICKER).show();
				break;
			case R.id.start_time:
				createDateDialog(DIALOG_TIMEPICKER).show();
				break;
			case R.id.alarm_tone:
				if(GeakMusicService.mMusicService != null){
					// The alarm is handed back to the service so the next fragment can read and
					// change the same object. addToBackStack lets the back key return to this
					// page.
					GeakMusicService.mMusicService.setUpdateAlarm(updateAlarm);
					Fragment alarmToneFragment = new AlarmToneFragment();
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(R.id.settings_fragment_page, alarmToneFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
				break;
			case R.id.alarm_recurrence:
				if(GeakMusicService.mMusicService != null){
					GeakMusicService.mMusicService.setUpdateAlarm(updateAlarm);
					Fragment alarmRecurrenceFragment = new AlarmRecurrenceFragment();
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Bundle bundle = new Bundle();
					// The recurrence code goes along as an argument, so the other fragment starts
					// from the current selection.
					bundle.putString("recurrence", currenceInt);
					alarmRecurrenceFragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.settings_fragment_page, alarmRecurrenceFragment);
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
				break;
			case R.id.alarm_volume:
				/*调节音量*/
				if(getActivity() != null){
					AlertDialog.Builder volumeBuilder = createVolumeDialog("", volumeValues);
					volumeBuilder.setPositiveButton(getString(R.string.ok_button), new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// volumeValues is set only in onStopTrackingTouch. OK therefore sends
							// the last released position, or the starting value if the bar was
							// never moved.
							Message msg = new Message();
							msg.arg1 = volumeValues;
							msg.what = NEW_VOLUME;
							mHandler.sendMessage(msg);
						}
					})
					.show();
				}
				break;
			case R.id.delete_alarm_button:
				/*删除闹钟*/
				new Thread(new DestroyAlarmThread()).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading_device_info), true, true);
				break;
			}
		}	
	};
	
	/**
	 * Returns null when the fragment has no activity, or for any id other than the two picker ids.
	 */
	private Dialog createDateDialog(int id) {
		if(getActivity() == null){
			return null;
		}
       
        switch (id) {
        case DIALOG_DATEPICKER:
            /*
             * 修改日期对话框
             */
            Dialog dateDialog = new MyDatePickerDialog(getActivity(), this,
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH),
                    c.get(Calendar.DATE));
            setDateRange((MyDatePickerDialog)dateDialog);
            return dateDialog;
 
        case DIALOG_TIMEPICKER:
            /*
             * 修改时间对话框
             */
            Dialog timeDialog = new MyTimePickerDialog(getActivity(), this,
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
            return timeDialog;
        }
        return null;

    }
	
	/**
	 * Time.set takes second, minute, hour, day of month, zero-based month and year. The range
	 * therefore runs from 1 January 1970 00:00:00 to 31 December 2037 23:59:59, both in local
	 * time.
	 */
	private void setDateRange(MyDatePickerDialog dialog) {
		if (dialog != null) {
			Time minDateTime = new Time();
			Time maxDateTime = new Time();
			minDateTime.set(0, 0, 0, 1, 0, 1970);
			maxDateTime.set(59, 59, 23, 31, 11, 2037);
			long maxDateMillis = maxDateTime.toMillis(false) + 999;// 加上999毫秒，包含最大日期的最后一秒
			long minDateMillis = minDateTime.toMillis(false);
			dialog.getDatePicker().setMinDate(minDateMillis);
			dialog.getDatePicker().setMaxDate(maxDateMillis);
		}
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Only the date fields change, so the hour and minute from any earlier onTimeSet stay in
		// c.
		c.set(Calendar.YEAR, year);
	    c.set(Calendar.MONTH, month);
	    c.set(Calendar.DAY_OF_MONTH, day);
	 
	    /*将修改过的时间转换成毫秒*/
	    long dataMillis = c.getTimeInMillis();

	    /*将毫秒换算成yyyy-MM-dd格式时间*/
	    CharSequence dateStr = DateFormat.format("yyyy-MM-dd", dataMillis);
	    // Formatting the stored millis gives a zero-padded date such as "2024-03-07" for year
	    // 2024, month 2 and day 7.
	    Message message = new Message();
	    message.obj = dateStr;
	    message.what = START_DATE;
	    mHandler.sendMessage(message);
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Seconds and milliseconds are cleared, so the stored instant is an exact minute.
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
	    c.set(Calendar.MINUTE, minute);
	    c.set(Calendar.SECOND, 0);
	    c.set(Calendar.MILLISECOND, 0);

	    /* 将时间换算成毫秒 */
	    long timeMillis = c.getTimeInMillis();
	    CharSequence timeStr;

	    /*将毫秒换算成hh:mm格式的时间*/
	    if(hourOfDay>0&&hourOfDay<12){
	    	timeStr = DateFormat.format("hh:mm", timeMillis);
	    }else if(hourOfDay==0){
	    	timeStr = "00:"+DateFormat.format("mm", timeMillis);
	    }else{
	    	timeStr = hourOfDay+":"+DateFormat.format("mm", timeMillis);
	    }
	    Message message = new Message();
	    message.obj = timeStr;
	    message.what = START_TIME;
	    mHandler.sendMessage(message);
	}
	
	/*闹钟音量选择*/
	private AlertDialog.Builder createVolumeDialog(String title, int volume) {
		/*提示框自定义*/
		View layout = (getActivity().getLayoutInflater()).inflate(R.layout.create_alarm_volume_dialog, null);
		/*创建对话框*/
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		// Each time the dialog opens, volumeSeekBar is replaced by the bar in the newly inflated
		// layout.
		volumeSeekBar = (SeekBar)layout.findViewById(R.id.alarm_volume_seekbar);
		volumeSeekBar.setProgress(volumeValues);
		volumeSeekBar.setOnSeekBarChangeListener(seekBarChange);	
		return builder;
	}
	/*音量拖动状态改变监听器*/
	SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {	
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The value is recorded only when a drag ends. If the dialog is closed without OK, the
			// dragged value stays in volumeValues and the next dialog opens at it.
			volumeValues = seekBar.getProgress();
		}
		
	};
	
	/**
	 * Picker callbacks and the delete thread all post here, so labels and updateAlarm are changed
	 * only on this handler's thread.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case SHOW_TEXT:
				mStartDateText.setText(startData);
				mStartTimeText.setText(startTime);
				mAlarmToneText.setText(alarmShowTone);
				mAlarmRecurrenceText.setText(alarmRecurrence);
				mAlarmVolumeText.setText(alarmVolume);
				break;
			case START_DATE:
				startData = msg.obj.toString();
				mStartDateText.setText(startData);
				updateAlarm.setStartDate(startData);
				break;
			case START_TIME:
				startTime = msg.obj.toString();
				mStartTimeText.setText(startTime);
				updateAlarm.setStartTime(startTime);
				break;
			// Both the label and the alarm get msg.obj, but currenceInt, the value a save uses, is
			// left unchanged.
			case NEW_RECURRENCE:
				String text = (String)msg.obj;
				mAlarmRecurrenceText.setText(text);
				updateAlarm.setRecurrence(text);
				break;
			case NEW_VOLUME:
				int volume = msg.arg1;
				alarmVolume = ""+volume;
				mAlarmVolumeText.setText(alarmVolume);
				updateAlarm.setVolume(alarmVolume);
				break;
			// Sent by DestroyAlarmThread when the service returns 0. The handler then tells the
			// alarm list 126, if that handler exists, and goes back a page.
			case 134:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				AlarmListFragment.mUpdateAlarmHandle.sendEmptyMessage(126);
				if(getActivity() != null){
					getActivity().onBackPressed();
				}
				break;
			// Any non-zero result code keeps the user on this page with a toast.
			case 146:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if(getActivity() != null){
					Toast.makeText(getActivity(), getString(R.string.delete_alarm_fail),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};
	
	class DestroyAlarmThread extends Thread{
		@Override
		public void run() {
			// When there is no service, the thread sends no message and the progress dialog stays
			// until the user cancels it.
			if(GeakMusicService.mMusicService != null){
				int code = GeakMusicService.mMusicService.ctrlPointDestroyAlarm(uuid, id);
				if(code == 0){
					mHandler.sendEmptyMessage(134);
				}else{
					mHandler.sendEmptyMessage(146);
				}
			}
		}	
	}
	
	/**
	 * One instance is reused for every save, and each 129 overwrites all nine fields before the
	 * thread is started.
	 */
	private Alarm alarm = new Alarm();
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Removing queued messages stops a 129 that is still pending from building an alarm after
		// the fragment is gone.
		if(mUpdateConfirmHandle != null){
			mUpdateConfirmHandle.removeCallbacksAndMessages(null);
			mUpdateConfirmHandle = null;
		}
	}

	public class UpdateConfirmHandle extends Handler{
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 129:
				if(GeakMusicService.mMusicService != null){
					// The values come from this fragment's own fields, not from updateAlarm. Tone
					// changes made elsewhere reach the save only if they also changed these
					// fields.
					alarm.setID(id);
					alarm.setStartTime(startTime);
					alarm.setStartDate(startData);
					alarm.setRecurrence(""+currenceInt);
					alarm.setEnabled(enabled);
					alarm.setProgramURI(alarmProgramUrl);
					alarm.setTitle(alarmShowTone);
					alarm.setVolume(alarmVolume);
					alarm.setUrlType(urlType);
					if(id.equals("-1")){
						GeakMusicService.mMusicService.startCreateAlarmThread(uuid, alarm);
					}else{
						GeakMusicService.mMusicService.startUpdateAlarmThread(uuid, alarm);
					}
					// The page closes right after the thread starts, without waiting for the
					// create or update result.
					getActivity().onBackPressed();
				}
				break;
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if(GeakMusicService.mMusicService != null){
			// The page flag is 1 while this fragment is started, and onDetach resets it to 0.
			GeakMusicService.mMusicService.setAlarmPage(1);
			if(SettingsTitleActivity.mUpdateSettingsTitleHandle != null){
				SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(128);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setAlarmPage(0);
		}
	}
	
}
