/*
 * Lets the user pick the weekdays on which a custom shutdown repeats. The starting recurrence
 * arrives in the arguments and is decoded day by day into seven 0/1 flags, and the matching check
 * boxes are set to agree with them. Tapping a weekday row flips both its flag and its box. When
 * message 130 reaches the static handler, the flags are encoded into one number, a zero result is
 * refused, and a valid result is stored in the service as a temporary recurrence before the page
 * closes. The handler exists only from a complete onActivityCreated until onDestroy.
 */
package com.android.geakmusic.fragment.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.CustomShutTime;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.Util;

public class CustomRecurrenceFragment extends Fragment {

    /**
     * Static so other classes can reach it; it is non-null only between a complete
     * onActivityCreated and onDestroy, so a sender must check it before posting message 130.
     */
    public static CustomRecurrenceHandle mCustomRecurrenceHandle;
    private String uuid = "";
    private SharedPreferences device_info;
    /**
     * One flag per weekday, 1 when that day is chosen and 0 otherwise; these flags, not the check
     * boxes, are what the handler encodes, so every place that ticks a box also sets its flag.
     */
    private int monday = 0;
    private int tuesday = 0;
    private int wednesday = 0;
    private int thursday = 0;
    private int friday = 0;
    private int saturday = 0;
    private int sunday = 0;
    private LinearLayout mMonday;
    private LinearLayout mTuesday;
    private LinearLayout mWednesday;
    private LinearLayout mThursday;
    private LinearLayout mFriday;
    private LinearLayout mSaturday;
    private LinearLayout mSunday;

    private LinearLayout mOnlyOneTime;
    private View mOnlyOneView;

    private CheckBox mMondayCB;
    private CheckBox mTuesdayCB;
    private CheckBox mWednesdayCB;
    private CheckBox mThursdayCB;
    private CheckBox mFridayCB;
    private CheckBox mSaturdayCB;
    private CheckBox mSundayCB;
    /**
     * Starts as the value passed in the arguments and is overwritten with the encoded choice when
     * message 130 is handled.
     */
    private int recurrenceInt;
    private CustomShutTime customShutTime;
    private String recurrence;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.create_alarm_recurrence_fragment, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Either early return leaves the handler null and the views unbound, so the page still
        // shows but can't commit a choice.
        if(getActivity() == null ){
            return;
        }
        device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
        uuid = device_info.getString("uuid","GeakAudio");

        if(GeakMusicService.mMusicService == null){
            return;
        }
        customShutTime = GeakMusicService.mMusicService.getCustomShutTime();

        mCustomRecurrenceHandle = new CustomRecurrenceHandle();
        Bundle args = getArguments();
        // The caller must set arguments; CustomShutingFragment passes its current recurrence under
        // this key. A missing key yields 0, which clears every day below.
        recurrenceInt = args.getInt("recurrence");

        // Views are looked up through the activity, which works because onActivityCreated runs
        // after onCreateView has put this layout into the activity's hierarchy. The single-time
        // option is hidden since this page only picks repeating weekdays.
        mOnlyOneView = getActivity().findViewById(R.id.only_one_view);
        mOnlyOneView.setVisibility(View.GONE);
        mOnlyOneTime = (LinearLayout) getActivity().findViewById(R.id.only_one_time);
        mOnlyOneTime.setVisibility(View.GONE);

        mMonday = (LinearLayout) getActivity().findViewById(R.id.monday);
        mTuesday = (LinearLayout) getActivity().findViewById(R.id.tuesday);
        mWednesday = (LinearLayout) getActivity().findViewById(R.id.wednesday);
        mThursday = (LinearLayout) getActivity().findViewById(R.id.thursday);
        mFriday = (LinearLayout) getActivity().findViewById(R.id.friday);
        mSaturday = (LinearLayout) getActivity().findViewById(R.id.saturday);
        mSunday = (LinearLayout) getActivity().findViewById(R.id.sunday);

        mMonday.setOnClickListener(click);
        mTuesday.setOnClickListener(click);
        mWednesday.setOnClickListener(click);
        mThursday.setOnClickListener(click);
        mFriday.setOnClickListener(click);
        mSaturday.setOnClickListener(click);
        mSunday.setOnClickListener(click);

        mMondayCB = (CheckBox) getActivity().findViewById(R.id.monday_checkbox);
        mTuesdayCB = (CheckBox) getActivity().findViewById(R.id.tuesday_checkbox);
        mWednesdayCB = (CheckBox) getActivity().findViewById(R.id.wednesday_checkbox);
        mThursdayCB = (CheckBox) getActivity().findViewById(R.id.thursday_checkbox);
        mFridayCB = (CheckBox) getActivity().findViewById(R.id.friday_checkbox);
        mSaturdayCB = (CheckBox) getActivity().findViewById(R.id.saturday_checkbox);
        mSundayCB = (CheckBox) getActivity().findViewById(R.id.sunday_checkbox);
        // Zero or a negative value, such as -1, means no day is set, so all boxes are cleared;
        // otherwise each index is decoded separately by Util.IsRightWeek and any positive result
        // ticks that day.
        if (recurrenceInt<=0) {
            showNoChoose();
        } else {
            // Days are indexed from 0 (Sunday) to 6 (Saturday)
            for (int i = 0; i < 7; i++) {
                int result = Util.IsRightWeek(i, recurrenceInt);
                setCheckBox(i, result);
            }
        }

    }

    /**
     * Maps an index from 0 to 6 onto its flag and check box, keeping both in step; for example (3,
     * 1) ticks Wednesday and (3, 0) clears it. Indexes outside that range change nothing.
     */
    private void setCheckBox(int day, int result) {
        if(day == 0) {
            if(result > 0) {
                sunday = 1;
                mSundayCB.setChecked(true);
            } else {
                sunday = 0;
                mSundayCB.setChecked(false);
            }
        } else if(day == 1) {

            if(result > 0) {
                monday = 1;
                mMondayCB.setChecked(true);
            } else {
                monday = 0;
                mMondayCB.setChecked(false);
            }
        } else if(day == 2) {
            if(result > 0) {
                tuesday = 1;
                mTuesdayCB.setChecked(true);
            } else {
                tuesday = 0;
                mTuesdayCB.setChecked(false);
            }
        } else if(day == 3) {

            if(result > 0) {
                wednesday = 1;
                mWednesdayCB.setChecked(true);
            } else {
                wednesday = 0;
                mWednesdayCB.setChecked(false);
            }
        } else if(day == 4) {

            if(result > 0) {
                thursday = 1;
                mThursdayCB.setChecked(true);
            } else {
                thursday = 0;
                mThursdayCB.setChecked(false);
            }
        } else if(day == 5) {
            if(result > 0) {
                friday = 1;
                mFridayCB.setChecked(true);
            } else {
                friday = 0;
                mFridayCB.setChecked(false);
            }
        } else if(day == 6) {
            if(result > 0) {
                saturday = 1;
                mSaturdayCB.setChecked(true);
            } else {
                saturday = 0;
                mSaturdayCB.setChecked(false);
            }
        }
    }

    /**
     * Unticks every box and zeroes every flag so the two stay consistent.
     */
    private void showNoChoose() {
        mSundayCB.setChecked(false);
        mMondayCB.setChecked(false);
        mTuesdayCB.setChecked(false);
        mWednesdayCB.setChecked(false);
        mThursdayCB.setChecked(false);
        mFridayCB.setChecked(false);
        mSaturdayCB.setChecked(false);
        sunday = 0;
        monday = 0;
        tuesday = 0;
        wednesday = 0;
        thursday = 0;
        friday = 0;
        saturday = 0;
    }

    /**
     * Each weekday row toggles its own day: the current check box state decides the new one, and
     * the flag is set to match, so tapping Monday twice returns it to where it started. Clicks on
     * other views fall through the switch untouched.
     */
    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.monday:
                    if (mMondayCB.isChecked()) {
                        monday = 0;
                        mMondayCB.setChecked(false);
                    } else {
                        monday = 1;
                        mMondayCB.setChecked(true);
                    }
                    break;
                case R.id.tuesday:
                    if (mTuesdayCB.isChecked()) {
                        tuesday = 0;
                        mTuesdayCB.setChecked(false);
                    } else {
                        tuesday = 1;
                        mTuesdayCB.setChecked(true);
                    }
                    break;
                case R.id.wednesday:
                    if (mWednesdayCB.isChecked()) {
                        wednesday = 0;
                        mWednesdayCB.setChecked(false);
                    } else {
                        wednesday = 1;
                        mWednesdayCB.setChecked(true);
                    }
                    break;
                case R.id.thursday:
                    if (mThursdayCB.isChecked()) {
                        thursday = 0;
                        mThursdayCB.setChecked(false);
                    } else {
                        thursday = 1;
                        mThursdayCB.setChecked(true);
                    }
                    break;
                case R.id.friday:
                    if (mFridayCB.isChecked()) {
                        friday = 0;
                        mFridayCB.setChecked(false);
                    } else {
                        friday = 1;
                        mFridayCB.setChecked(true);
                    }
                    break;
                case R.id.saturday:
                    if (mSaturdayCB.isChecked()) {
                        saturday = 0;
                        mSaturdayCB.setChecked(false);
                    } else {
                        saturday = 1;
                        mSaturdayCB.setChecked(true);
                    }
                    break;
                case R.id.sunday:
                    if (mSundayCB.isChecked()) {
                        sunday = 0;
                        mSundayCB.setChecked(false);
                    } else {
                        sunday = 1;
                        mSundayCB.setChecked(true);
                    }
                    break;

            }
        }

    };

    @Override
    public void onStart(){
        // While shown, the service's alarm page is 4 and the title activity is sent message 184;
        // onStop sets the page back to 0.
        super.onStart();
        if(GeakMusicService.mMusicService != null){
            GeakMusicService.mMusicService.setAlarmPage(4);
            if(SettingsTitleActivity.mUpdateSettingsTitleHandle !=null){
                if(SettingsTitleActivity.mUpdateSettingsTitleHandle !=null){
                    SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(184);
                }
            }
        }
    }
    @Override
    public void onStop(){
        super.onStop();
        if(GeakMusicService.mMusicService != null){
            GeakMusicService.mMusicService.setAlarmPage(0);
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Drops queued messages and clears the static so no message reaches this page after it is
        // gone.
        if(mCustomRecurrenceHandle != null){
            mCustomRecurrenceHandle.removeCallbacksAndMessages(null);
            mCustomRecurrenceHandle = null;
        }
    }
    /**
     * Handles message 130, the commit of the chosen days; other codes are ignored.
     */
    public class CustomRecurrenceHandle extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 130:
                    // The seven flags are passed Sunday first, matching the 0 to 6 indexing used
                    // when decoding.
                    String newCurrence = Util.setRecurrent(
                            sunday, monday, tuesday, wednesday, thursday, friday,
                            saturday);
                    try {
                        // If the string doesn't parse, recurrenceInt keeps its previous value,
                        // either the passed-in recurrence or an earlier result.
                        recurrenceInt = Integer.valueOf(newCurrence);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // An empty choice is refused with a toast, and the page stays open for another
                    // try.
                    if(recurrenceInt == 0) {
                        if(getActivity()!=null){
                            Toast.makeText(getActivity(), "频率不能为空！！",Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    // The result goes to the service as a temporary value rather than into the
                    // saved schedule; going back lets CustomShutingFragment read it with
                    // getTempRecurrence when its view is rebuilt. If the service is gone, nothing
                    // is stored and the page stays open.
                    if(GeakMusicService.mMusicService != null){
                        GeakMusicService.mMusicService.setTempRecurrence(recurrenceInt);
                        if(getActivity()!=null){
                            getActivity().onBackPressed();
                        }
                    }
                    break;
            }
        }
    }
}
