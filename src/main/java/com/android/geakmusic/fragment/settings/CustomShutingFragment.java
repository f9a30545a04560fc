/*
 * Edits the custom shutdown schedule's start time and recurrence. On setup it takes the shared
 * CustomShutTime from the service, loads the start time unless one is already held, and prefers
 * the recurrence page's temporary value over the saved recurrence; then mHandler shows both.
 * Tapping the start time opens a 24-hour picker whose result is formatted in onTimeSet and applied
 * through mHandler. Tapping the recurrence row swaps in CustomRecurrenceFragment on the back
 * stack. Message 183 on the static handle validates the values, writes them into the shared
 * object, hands it to the service and closes the page.
 */
package com.android.geakmusic.fragment.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.CustomShutTime;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.MyTimePickerDialog;
import com.android.geakmusic.util.Util;

import java.util.Calendar;

public class CustomShutingFragment extends Fragment implements TimePickerDialog.OnTimeSetListener{
    /**
     * Static entry point for message 183, which saves the edits; it is non-null only between a
     * complete onActivityCreated and onDestroy.
     */
    public static UpdateCustomHandle mUpdateCustomHandle;
    /**
     * Created with the current time, so the picker first opens at now; onTimeSet then writes the
     * chosen time into it, so a later opening starts at the last pick.
     */
    private Calendar c = Calendar.getInstance();
    private CustomShutTime mCustomShutTime;

    private String recurrence;
    private int recurrenceInt = 0;
    /**
     * Kept in the fragment instance, which outlives its view while the recurrence page is on top,
     * so a time picked before going there survives the return.
     */
    private String startTime;

    private TextView mStartTimeText;
    private TextView mCustomRecurrenceText;
    private Button mDelBtn;

    private RelativeLayout mStartTime;
    private RelativeLayout mCustomRecurrence;
    private RelativeLayout mStartDate;
    private RelativeLayout mAlarmTone;
    private RelativeLayout mAlarmVolume;

    /**
     * Type code for createDateDialog and message codes for mHandler.
     */
    private static final int DIALOG_TIMEPICKER = 1;
    private static final int SHOW_TEXT = 0x00;
    private static final int START_TIME = 0x02;

    private SharedPreferences device_info;
    private String uuid = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.create_alarm_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        if(getActivity() == null ){
            return;
        }
        device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
        uuid = device_info.getString("uuid", "GeakAudio");

        if(GeakMusicService.mMusicService == null){
            return;
        }

        mCustomShutTime = GeakMusicService.mMusicService.getCustomShutTime();
        mUpdateCustomHandle = new UpdateCustomHandle();
        mStartTime = (RelativeLayout) getActivity().findViewById(R.id.start_time);
        mCustomRecurrence = (RelativeLayout) getActivity().findViewById(R.id.alarm_recurrence);

        mStartDate = (RelativeLayout) getActivity().findViewById(R.id.start_date);
        mStartDate.setVisibility(View.GONE);
        mAlarmTone = (RelativeLayout) getActivity().findViewById(R.id.alarm_tone);
        mAlarmTone.setVisibility(View.GONE);
        mAlarmVolume = (RelativeLayout) getActivity().findViewById(R.id.alarm_volume);
        mAlarmVolume.setVisibility(View.GONE);
        mDelBtn = (Button) getActivity().findViewById(R.id.delete_alarm_button);
        mDelBtn.setVisibility(View.GONE);

        mStartTime.setOnClickListener(click);
        mCustomRecurrence.setOnClickListener(click);

        mStartTimeText = (TextView) getActivity().findViewById(R.id.start_time_text);
        mCustomRecurrenceText = (TextView) getActivity().findViewById(R.id.alarm_recurrence_text);

        // Only loads the saved start time when none is held yet, so a freshly picked but unsaved
        // time isn't overwritten when the view is rebuilt.
        if(startTime == null || startTime.equals("")) {

            startTime= mCustomShutTime.getStartTime();
        }

        // -1 means no recurrence was picked in the recurrence page yet
        recurrenceInt = GeakMusicService.mMusicService.getTempRecurrence();
        // Otherwise the value from the recurrence page wins over the saved schedule's recurrence.
        if(recurrenceInt == -1){
            recurrenceInt = mCustomShutTime.getRecurrence();
        }

        // The text is built once here and shown through mHandler together with the start time.
        recurrence = Util.changeRecurrenceToText(getActivity(), recurrenceInt);
        mHandler.sendEmptyMessage(SHOW_TEXT);
    }

    /**
     * Returns null when detached or for any type but DIALOG_TIMEPICKER; the time picker uses
     * 24-hour mode and reports back to onTimeSet.
     */
    private Dialog createDateDialog(int type) {
        if(getActivity() == null){
            return null;
        }
        MyTimePickerDialog timedialog;

        switch (type) {

            case DIALOG_TIMEPICKER:
                timedialog = new MyTimePickerDialog(getActivity(), this,
                        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                        true);
                break;

            default:
                timedialog = null;
        }
        return timedialog;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops queued messages and clears the static so message 183 can't act on this page after
        // it is destroyed.
        if(mUpdateCustomHandle != null){
            mUpdateCustomHandle.removeCallbacksAndMessages(null);
            mUpdateCustomHandle = null;
        }
    }

    public class UpdateCustomHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // Message 183 saves the edit: a start time that throws on conversion (leaving -1)
                // or converts below 0, and a recurrence of 0, are each refused with a toast,
                // leaving the page open.
                case 183:
                    if(GeakMusicService.mMusicService == null){
                        return;
                    }
                    int timeToInt = -1;
                    try {
                        timeToInt = Util.formatStringTimeToMillSeconds(startTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(timeToInt < 0) {
                        if(getActivity()!=null){
                            Toast.makeText(getActivity(), "请选择时间!!!",Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    if(recurrenceInt == 0) {
                        if(getActivity()!=null){
                            Toast.makeText(getActivity(), "频率不能为空!!!",Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    // Only after both checks pass is the shared object enabled and given the new
                    // values; it is then handed to the service, startSetExtraInfo is called, and
                    // the page is closed.
                    mCustomShutTime.setEnabled(1);
                    mCustomShutTime.setStartTime(startTime);
                    mCustomShutTime.setRecurrence(recurrenceInt);
                    GeakMusicService.mMusicService.setCustomShutTime(mCustomShutTime);

                    GeakMusicService.mMusicService.startSetExtraInfo(9,1);

                    getActivity().onBackPressed();

                    break;
            }
        }
    }

    /**
     * SHOW_TEXT redraws both texts from the fields; START_TIME stores a newly picked time in
     * startTime and shows it.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case SHOW_TEXT:
                    mStartTimeText.setText(startTime);
                    mCustomRecurrenceText.setText(recurrence);
                    break;
                case START_TIME:
                    startTime = msg.obj.toString();
                    mStartTimeText.setText(startTime);
                    break;
            }
        }
    };

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens the picker at the time held in c.
                case R.id.start_time:
                    createDateDialog(DIALOG_TIMEPICKER).show();
                    break;

                case R.id.alarm_recurrence:

                    // Hands the shared object to the service and opens the recurrence page with
                    // the current recurrence under "recurrence"; adding to the back stack is what
                    // lets that page's back press return here.
                    if(GeakMusicService.mMusicService != null) {
                        GeakMusicService.mMusicService.setCustomShutTime(mCustomShutTime);
                        Fragment fragmentCustom = new CustomRecurrenceFragment();
                        FragmentManager fragmentManagerCustom = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransactionCustom = fragmentManagerCustom
                                .beginTransaction();

                        Bundle bundle = new Bundle();
                        bundle.putInt("recurrence", recurrenceInt);
                        fragmentCustom.setArguments(bundle);

                        fragmentTransactionCustom.replace(R.id.settings_fragment_page, fragmentCustom);
                        fragmentTransactionCustom.addToBackStack(null);
                        fragmentTransactionCustom.commit();
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long sysTime = c.getTimeInMillis();
        CharSequence sysTimeStr;
        // hh is the 12-hour pattern, which would show hour 0 as 12 and 13 as 01, so it is used
        // only for hours 1 to 11, where it matches the 24-hour value: 9:05 gives 09:05. Midnight
        // is written as 00:mm, e.g. 00:30, and hours 12 to 23 use the number directly, e.g. 18:05.
        if(hourOfDay>0&&hourOfDay<12){
            sysTimeStr = DateFormat.format("hh:mm", sysTime);
        } else if(hourOfDay == 0) {
            sysTimeStr = "00:"+DateFormat.format("mm", sysTime);
        } else {
            sysTimeStr = hourOfDay+":"+DateFormat.format("mm", sysTime);
        }

        // The text is applied through mHandler's START_TIME case, which also stores it in
        // startTime.
        Message message = new Message();
        message.obj = sysTimeStr;
        message.what = START_TIME;
        mHandler.sendMessage(message);
    }

    @Override
    public void onStart(){
        super.onStart();
        if(GeakMusicService.mMusicService != null){
            // Marks the service's alarm page as 3 while shown and sends message 184 to the title
            // activity.
            GeakMusicService.mMusicService.setAlarmPage(3);
            if(SettingsTitleActivity.mUpdateSettingsTitleHandle !=null){
                SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(184);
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
