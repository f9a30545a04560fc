/*
 * Shows and edits a device's timed shutdown: a one-off countdown in minutes, and a recurring
 * custom shutdown time with weekdays and an on/off switch. When the activity is ready, it reads
 * the selected device's uuid from preferences and starts worker threads that ask GeakMusicService
 * for the countdown left and the custom schedule; the time buttons start threads that send a new
 * countdown to the device. Those threads only set shared fields and post numbered messages to
 * mHandler, which updates the views. Message 1005 merges both states and shows whichever shutdown
 * is nearer: a live MyCount countdown, or the custom day and time.
 */
package com.android.geakmusic.fragment.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.custom.CustomShutTime;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimingShutdownFragment extends Fragment{
    public SharedPreferences device_info;
    private CustomShutTime customShutTime;
    private TextView mClose, mCloseNow, mTen, mTwenty, mThirty, mSixty, mNinety, mTimeLeft, mCustomText;
    private View mCustomView;
    private RelativeLayout mCustomTime;
    private TextView alarmTime, alarmRecurrent;
    private CheckBox alarmChecked;
    private String deviceColse, timeLeft, nextShutTime;
    /**
     * Seconds left on the one-off countdown, or -1 when there is none. Worker threads and
     * MyCount.onTick write it, and message 1005 reads it.
     */
    private int timeleft = -1;
    /**
     * Seconds until the next custom shutdown as computed by compareTime, or -1 when no custom time
     * applies.
     */
    private int customLeft = 0;
    /**
     * Set to 0 when the custom shutdown is enabled and 1 when it is off or absent. -9 means not
     * yet known, and message 1005 does nothing until both custom and left have moved off -9.
     */
    private int custom = -9;
    /**
     * Set to 0 once a countdown answer or a new countdown arrives, and 1 when the countdown is
     * cancelled or the device answers -88. It stays -9 until then.
     */
    private int left = -9;
    /**
     * Weekday name plus start time of the next custom shutdown, built by compareTime and shown in
     * place of the countdown when the custom shutdown comes first.
     */
    private String customLeftString = "";
    /**
     * Seven 0/1 weekday flags of the custom recurrence, refilled on each compareTime call.
     */
    private List<Integer> recurrenceList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timing_shutdown_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() != null) {
            // The uuid of the last selected device, defaulting to "GeakAudio", addresses the
            // device queries below.
            device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
            String uuid;
            // Without a running service nothing is bound, so the buttons and the checkbox get no
            // listeners.
            if (GeakMusicService.mMusicService != null) {
                uuid = device_info.getString("uuid", "GeakAudio");
                deviceColse = getString(R.string.device_closed);
                timeLeft = getString(R.string.time_left);
                // The reply comes back as message 1000. That message is handled only after this
                // method returns on the main thread, so the views looked up below are set by then.
                new Thread(new GetTimingThread(uuid)).start();
                mTimeLeft = (TextView) getActivity().findViewById(R.id.time_left);
                mClose = (TextView) getActivity().findViewById(R.id.close_set);
                mCloseNow = (TextView) getActivity().findViewById(R.id.close_now);
                mTen = (TextView) getActivity().findViewById(R.id.ten_minute);
                mTwenty = (TextView) getActivity().findViewById(R.id.twenty_minute);
                mThirty = (TextView) getActivity().findViewById(R.id.thirty_minute);
                mSixty = (TextView) getActivity().findViewById(R.id.sixty_minute);
                mNinety = (TextView) getActivity().findViewById(R.id.ninety_minute);
                mClose.setOnClickListener(click);
                mCloseNow.setOnClickListener(click);
                mTen.setOnClickListener(click);
                mTwenty.setOnClickListener(click);
                mThirty.setOnClickListener(click);
                mSixty.setOnClickListener(click);
                mNinety.setOnClickListener(click);
                mCustomTime = (RelativeLayout) getActivity().findViewById(R.id.custom_shuting_time);
                mCustomView = getActivity().findViewById(R.id.custom_shuting_view);
                mCustomText = (TextView) getActivity().findViewById(R.id.create_custom_time);
                alarmTime = (TextView) getActivity().findViewById(R.id.alarm_time_name);
                alarmRecurrent = (TextView) getActivity().findViewById(R.id.alarm_recurrent_name);
                alarmChecked = (CheckBox) getActivity().findViewById(R.id.alarm_enable);

                // Without a schedule in hand, the fragment fetches one from the device; otherwise
                // it rereads the copy kept by the service and redraws without a device query.
                if (customShutTime == null) {
                    new Thread(new GetCustomThread(uuid)).start();
                } else {
                    customShutTime = GeakMusicService.mMusicService.getCustomShutTime();
                    // A null schedule, a missing start time or "notime" shows the entry for
                    // creating a custom time (1003); anything else shows the saved time (1004).
                    if (customShutTime == null || customShutTime.getStartTime() == null || customShutTime.getStartTime().equals("notime")) {
                        mHandler.sendEmptyMessage(1003);
                    } else {
                        mHandler.sendEmptyMessage(1004);
                    }
                    customLeft = compareTime();
                    mHandler.sendEmptyMessage(1005);
                }
                // The toggle flips the enabled flag locally and sends it to the device as extra
                // info type 9. The queued 1005 is handled only after this click returns, so it
                // already sees the new flag even though it is sent before setEnabled.
                alarmChecked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (customShutTime.getEnabled() == 1) {
                            custom = 1;
                            mHandler.sendEmptyMessage(1005);
                            customShutTime.setEnabled(0);
                            GeakMusicService.mMusicService.startSetExtraInfo(9, 0);
                        } else {
                            custom = 0;
                            mHandler.sendEmptyMessage(1005);
                            customShutTime.setEnabled(1);
                            GeakMusicService.mMusicService.startSetExtraInfo(9, 1);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each time button passes its minutes to PointTimingShutdown on a new thread: -1 cancels, 0
     * shuts down now, and other values start a countdown. The custom entries hand the schedule to
     * the service, reset its temporary recurrence to -1 and open CustomShutingFragment on the back
     * stack, so Back returns here.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (GeakMusicService.mMusicService != null) {
                switch (v.getId()) {
                    case R.id.close_set:
                        new Thread(new PointTimingShutdown(-1)).start();
                        break;
                    case R.id.close_now:
                        new Thread(new PointTimingShutdown(0)).start();
                        break;
                    case R.id.ten_minute:
                        new Thread(new PointTimingShutdown(10)).start();
                        break;
                    case R.id.twenty_minute:
                        new Thread(new PointTimingShutdown(20)).start();
                        break;
                    case R.id.thirty_minute:
                        new Thread(new PointTimingShutdown(30)).start();
                        break;
                    case R.id.sixty_minute:
                        new Thread(new PointTimingShutdown(60)).start();
                        break;
                    case R.id.ninety_minute:
                        new Thread(new PointTimingShutdown(90)).start();
                        break;
                    case R.id.custom_shuting_time:
                    case R.id.create_custom_time:
                        GeakMusicService.mMusicService.setCustomShutTime(customShutTime);
                        GeakMusicService.mMusicService.setTempRecurrence(-1);
                        Fragment f = new CustomShutingFragment();
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.settings_fragment_page, f);
                        ft.addToBackStack(null);
                        ft.commit();
                        break;
                }
            }
        }

    };
    private MyCount myCount;

    /**
     * Sends a shutdown delay in minutes to the device. Only when the call returns 0 does it update
     * the shared state and post redraw messages.
     */
    class PointTimingShutdown extends Thread {
        private int min;
        public PointTimingShutdown(int min) {
            this.min = min;
        }

        @Override
        public void run() {
            if (GeakMusicService.mMusicService != null) {
                String uuid = device_info.getString("uuid", "GeakAudio");
                int ret = GeakMusicService.mMusicService.ctrlPointTimingShutdown(uuid, min);
                if (ret == 0) {
                    // -1 cancels the timed shutdown and disables the custom one
                    if (min == -1) {
                        custom = 1;
                        left = 1;
                        if (customShutTime != null) {
                            customShutTime.setEnabled(0);
                        }
                        // Cancelling also switches the custom shutdown off on the device. With
                        // left and custom both 1, message 1005 shows the closed text.
                        GeakMusicService.mMusicService.startSetExtraInfo(9, 0);
                        timeleft = -1;
                        mHandler.sendEmptyMessage(1002);
                    } else {
                        left = 0;
                        // The device takes minutes, but the countdown keeps seconds: 10 gives 600,
                        // which 1001 shows as 10:00 and counts down in one-second ticks.
                        timeleft = min * 60;
                        Message message = new Message();
                        message.arg1 = timeleft;
                        message.what = 1001;
                        mHandler.sendMessage(message);
                    }
                    // Message 1005 then picks between this countdown and the custom time. It does
                    // nothing while custom is still -9.
                    mHandler.sendEmptyMessage(1005);
                }
            }
        }
    }

    /**
     * Asks the device how many seconds its countdown has left and passes the raw answer to message
     * 1000.
     */
    class GetTimingThread extends Thread {
        private String uuid;
        public GetTimingThread(String uuid) {
            this.uuid = uuid;
        }
        @Override
        public void run() {
            int result = GeakMusicService.mMusicService.ctrlPointGetTiming(uuid);
            Message message = new Message();
            message.arg1 = result;
            message.what = 1000;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Fetches the custom schedule with an extra-info request of action type 9, then sets custom,
     * customLeft and the custom views from it. A null reply posts nothing and leaves custom at -9.
     */
    class GetCustomThread extends Thread {
        private String uuid;

        public GetCustomThread(String uuid) {
            this.uuid = uuid;
        }
        @Override
        public void run() {
            MetadataInfo result = GeakMusicService.mMusicService.ctrlPointGetExtraInterface(uuid, actionTypeJson(9));
            if (result != null) {
                customShutTime = result.parseCustomShutInfo(result.getMetadata());
                if (customShutTime == null || customShutTime.getStartTime() == null) {
                    custom = 1;
                    customLeft = compareTime();
                    mHandler.sendEmptyMessage(1005);
                } else {
                    // Kept in the service so that onActivityCreated, when it already holds a
                    // schedule, can read it back from there.
                    GeakMusicService.mMusicService.setCustomShutTime(customShutTime);
                    String startTimeString = customShutTime.getStartTime();
                    // custom starts at 1 and becomes 0 only for a saved time that is enabled.
                    custom = 1;
                    if (startTimeString.equals("notime")) {
                        mHandler.sendEmptyMessage(1003);
                    } else {
                        if (customShutTime.getEnabled() == 1) {
                            custom = 0;
                        }
                        mHandler.sendEmptyMessage(1004);
                    }
                    customLeft = compareTime();
                    mHandler.sendEmptyMessage(1005);
                }
            }

        }
    }
    /**
     * Bound to the looper of the thread that built the fragment. Label and checkbox changes happen
     * here or in MyCount.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // timing shutdown state read from the device
                case 1000:
                    int result = msg.arg1;
                    left = 0;

                    // left was set to 0 just above. An answer of -1 then posts nothing and keeps
                    // the old timeleft, -88 sets left to 1, and any other value is taken as the
                    // seconds remaining.
                    if (result != -1) {
                        if (result == -88) {
                            left = 1;
                        } else {
                            timeleft = result;
                        }
                        mHandler.sendEmptyMessage(1005);
                    }
                    break;
                // start counting down from arg1 seconds
                case 1001:
                    int time = msg.arg1;
                    timeleft = time;
                    String TimeLeft = formatSecToMin(time);
                    mTimeLeft.setText(TimeLeft);
                    // The running timer is cancelled first, so two timers never write the same
                    // label.
                    if (myCount != null) {
                        myCount.cancel();
                    }
                    myCount = new MyCount(time * 1000, 1000);
                    myCount.start();
                    break;
                // timing shutdown cancelled
                case 1002:
                    mTimeLeft.setText(deviceColse);
                    alarmChecked.setChecked(false);
                    if (myCount != null) {
                        myCount.cancel();
                    }
                    break;
                // no custom shutdown time set
                case 1003:
                    mCustomTime.setVisibility(View.GONE);
                    mCustomText.setVisibility(View.VISIBLE);
                    mCustomView.setVisibility(View.VISIBLE);
                    mCustomText.setOnClickListener(click);

                    break;
                // custom shutdown time available
                case 1004:
                    mCustomText.setVisibility(View.GONE);
                    mCustomTime.setVisibility(View.VISIBLE);
                    mCustomTime.setOnClickListener(click);
                    mCustomView.setVisibility(View.VISIBLE);

                    alarmTime.setText(customShutTime.getStartTime());

                    if (getActivity() != null) {
                        int recurrenceInt = customShutTime.getRecurrence();
                        String recurrence = Util.changeRecurrenceToText(getActivity(), recurrenceInt);
                        alarmRecurrent.setText(recurrence);
                        int checked = customShutTime.getEnabled();
                        if (checked == 1) {
                            alarmChecked.setChecked(true);
                        } else {
                            alarmChecked.setChecked(false);
                        }
                    }


                    break;
                // show whichever shutdown comes first
                case 1005:
                    // Past the -9 check, left and custom are each 0 or 1, so their product is 1
                    // only when both are 1.
                    if (left != -9 && custom != -9) {
                        int ret = left * custom;
                        if (ret == 1) {
                            if (myCount != null) {
                                myCount.cancel();
                            }
                            showCount = false;
                            mTimeLeft.setText(deviceColse);
                        } else if (timeleft >= 0 && (customLeft <= 0 || customShutTime == null || customShutTime.getEnabled() == 0)) {
                            if (myCount != null) {
                                myCount.cancel();
                            }
                            showCount = true;
                            myCount = new MyCount(timeleft * 1000L, 1000);
                            myCount.start();
                        } else if (customShutTime != null && customShutTime.getEnabled() == 1 && customLeft >= 0 && timeleft <= 0) {
                            if (myCount != null) {
                                myCount.cancel();
                            }
                            showCount = false;
                            mTimeLeft.setText(customLeftString);
                        } else if (timeleft < customLeft) {
                            if (myCount != null) {
                                myCount.cancel();
                            }
                            showCount = true;
                            myCount = new MyCount(timeleft * 1000L, 1000);
                            myCount.start();
                        } else {
                            showCount = false;
                            mTimeLeft.setText(customLeftString);
                        }
                    }

                    break;
                case 1006:
                    mTimeLeft.setText("已关机");
                    break;

            }
        }
    };

    /**
     * Returns seconds until the next custom shutdown, or -1 without an activity, without a
     * schedule or with a "notime" start. Both times go through Util.formatStringTimeToMillSeconds
     * and are divided by 1000. The difference is then extended by whole days of 24*60 and
     * multiplied by 60, so it is returned in the seconds that timeleft uses. It also refills
     * recurrenceList and customLeftString.
     */
    private int compareTime() {
        int customPointTime = -1;
        Context context = getActivity();
        if (context != null && customShutTime != null && customShutTime.getStartTime() != null && !customShutTime.getStartTime().equals("notime")) {
            String currentTimeString = customShutTime.getCurrentTime();
            int currentTime = Util.formatStringTimeToMillSeconds(currentTimeString);
            currentTime = currentTime / 1000;

            String startTimeString = customShutTime.getStartTime();
            int startTime = Util.formatStringTimeToMillSeconds(startTimeString);
            startTime = startTime / 1000;

            String[] recurrenceArray = context.getResources().getStringArray(R.array.alarm_recuttence_name);
            int dayForWeek = customShutTime.getWeekDay();

            int recurrenceInt = customShutTime.getRecurrence();
            List<Integer> immutableString = changeRecurrenceToText(context, recurrenceInt);
            if (immutableString == null) {
                immutableString = new ArrayList<>();
            }
            recurrenceList.clear();
            recurrenceList.addAll(immutableString);

            // Today counts only if its flag is set and the start is still ahead. An equal or past
            // start falls to the search below, which gives seven days later when today is the only
            // flagged day. dayForWeek must lie in 0..6.
            if (recurrenceList.get(dayForWeek) == 1 && startTime > currentTime) {
                customLeftString = recurrenceArray[dayForWeek] + " " + customShutTime.getStartTime();
                customPointTime = startTime - currentTime;
            } else {
                int nextDay = 0;
                // Scans the next seven weekdays, wrapping past index 6, and stops at the first
                // flagged one. With no day flagged, nextDay stays 0.
                for (int i = 1; i <= 7; i++) {
                    int temp = dayForWeek + i;
                    if (temp >= 7) {
                        temp = temp - 7;
                    }
                    if (recurrenceList.get(temp) == 1) {
                        nextDay = temp;
                        break;
                    }
                }
                customLeftString = recurrenceArray[nextDay] + " " + customShutTime.getStartTime();
                // nextDay is a weekday index; the days until it run from 1 to 7 (7: today next week).
                customPointTime =  startTime - currentTime + ((nextDay - dayForWeek + 6) % 7 + 1) * 24 * 60;
            }
            // Example: weekday 5, next flagged day 1, start 600 and current 900 give 600 - 900 + 3
            // * 1440 = 4020, returned as 241200.
            customPointTime = customPointTime * 60;
        }
        return customPointTime;
    }

    /**
     * Turns the recurrence value into seven 0/1 flags, setting index i when Util.IsRightWeek(i,
     * recurrenceInt) is positive. The list always has seven entries, so compareTime can index it
     * by weekday.
     */
    public List<Integer> changeRecurrenceToText(Context context, int recurrenceInt) {
        List<Integer> recurrenceList = new ArrayList<>();
        recurrenceList.clear();

        for (int i = 0; i < 7; i++) {
            int ret = Util.IsRightWeek(i, recurrenceInt);
            if (ret > 0) {
                recurrenceList.add(1);
            } else {
                recurrenceList.add(0);
            }
        }
        return recurrenceList;
    }
    /**
     * Builds {"ActionType":{"action_type":action}}. On a JSON error it returns an empty string.
     */
    private String actionTypeJson(int action) {
        String actionType = "";
        try {
            JSONObject jsontemp = new JSONObject();
            JSONObject jsons = new JSONObject();
            jsons.put("action_type", action);
            jsontemp.put("ActionType", jsons);
            actionType = jsontemp.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return actionType;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null) {
            SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(122);
        }
    }

    /**
     * Called with seconds: 125 gives 2.
     */
    public long milliSecondToMinute(int milliSeconds) {
        return milliSeconds / 60;
    }

    /**
     * The remainder after whole minutes: 125 gives 5.
     */
    public long milliSecondToSecond(int milliSeconds) {
        return milliSeconds % 60;
    }

    /**
     * Formats seconds as mm:ss, so 125 gives "02:05". Minutes are not capped, so 5400 gives
     * "90:00".
     */
    public String formatSecToMin(int time) {
        String info = String.format("%02d:%02d",this.milliSecondToMinute(time),this.milliSecondToSecond(time));
        return info;
    }

    /**
     * Ticks once a second and keeps timeleft in seconds, so a later 1005 restarts from the current
     * value. It writes the label only while showCount is set and the fragment is added. onFinish
     * shows the closed text either way.
     */
    public class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mTimeLeft.setText(deviceColse);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            timeleft = (int)(millisUntilFinished / 1000);
            if(showCount && isAdded()) {
                // time_left is a format string that takes the mm:ss text.
                mTimeLeft.setText(String.format(timeLeft,formatSecToMin((int) (millisUntilFinished / 1000))));
            }
        }
    }

    /**
     * True while the one-off countdown is the shutdown on display. Message 1005 sets it and
     * MyCount reads it.
     */
    private boolean showCount = false;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the timer so no more ticks or finish calls reach the label after destruction.
        if (myCount != null) {
            myCount.cancel();
        }
    }
}
