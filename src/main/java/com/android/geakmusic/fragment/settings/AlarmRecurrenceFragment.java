/*
 * Lets the user choose the weekdays an alarm repeats on, or mark it as one-time, and writes that
 * choice into the alarm the music service is editing. When the activity is created it fetches that
 * alarm from the service, decodes the "recurrence" argument one day at a time with
 * Util.IsRightWeek, and mirrors the result in both the checkboxes and the per-day int flags. Row
 * clicks keep the one-time box and the day boxes mutually exclusive. Nothing is stored until
 * message 130 reaches the static handler, which encodes the flags with Util.setRecurrent, saves
 * them on the alarm and leaves the screen.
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

import com.android.geakmusic.R;
import com.android.geakmusic.custom.Alarm;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.Util;

public class AlarmRecurrenceFragment extends Fragment {

	/**
	 * Public and static so code outside this fragment can post the confirm message to it. It is
	 * assigned in onActivityCreated only when the service exists and is nulled in onDestroy.
	 */
	public static RecurrenceConfirmHandle mRecurrenceConfirmHandle;
	/**
	 * Taken from the service's getUpdateAlarm. It receives the new recurrence string and is handed
	 * back through setUpdateAlarm.
	 */
	private Alarm updateAlarm;
	private String uuid = "";
	private SharedPreferences device_info;

	private LinearLayout mOnlyOneTime;
	private LinearLayout mMonday;
	private LinearLayout mTuesday;
	private LinearLayout mWednesday;
	private LinearLayout mThursday;
	private LinearLayout mFriday;
	private LinearLayout mSaturday;
	private LinearLayout mSunday;
	private CheckBox mOnlyOneTimeCB;
	private CheckBox mMondayCB;
	private CheckBox mTuesdayCB;
	private CheckBox mWednesdayCB;
	private CheckBox mThursdayCB;
	private CheckBox mFridayCB;
	private CheckBox mSaturdayCB;
	private CheckBox mSundayCB;

	/**
	 * Raw argument string; exactly "0" selects one-time.
	 */
	private String alarmRecurrence;
	/**
	 * Parsed form of alarmRecurrence, tested per day index by Util.IsRightWeek.
	 */
	private int recurrence;

	/**
	 * Each flag is 1 when selected and 0 otherwise. At confirm time setRecurrent encodes these
	 * flags, not the checkboxes, so every click must update both.
	 */
	private int oneTime = 0;
	private int monday = 0;
	private int tuesday = 0;
	private int wednesday = 0;
	private int thursday = 0;
	private int friday = 0;
	private int saturday = 0;
	private int sunday = 0;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.create_alarm_recurrence_fragment,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If the fragment is detached or the service is absent, nothing is set up: the handler
		// stays null and no confirm message can be delivered.
		if (getActivity() != null) {
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			// Falls back to "GeakAudio" when no device uuid has been stored.
			uuid = device_info.getString("uuid", "GeakAudio");
			if (GeakMusicService.mMusicService != null) {
				updateAlarm = GeakMusicService.mMusicService.getUpdateAlarm();

				mRecurrenceConfirmHandle = new RecurrenceConfirmHandle();
				// The arguments must carry "recurrence" as a decimal integer string. Otherwise
				// Integer.valueOf below throws NumberFormatException.
				alarmRecurrence = getArguments().getString("recurrence");

				mOnlyOneTime = (LinearLayout)getActivity().findViewById(R.id.only_one_time);
				mMonday = (LinearLayout)getActivity().findViewById(R.id.monday);
				mTuesday = (LinearLayout)getActivity().findViewById(R.id.tuesday);
				mWednesday = (LinearLayout)getActivity().findViewById(R.id.wednesday);
				mThursday = (LinearLayout)getActivity().findViewById(R.id.thursday);
				mFriday = (LinearLayout)getActivity().findViewById(R.id.friday);
				mSaturday = (LinearLayout)getActivity().findViewById(R.id.saturday);
				mSunday = (LinearLayout)getActivity().findViewById(R.id.sunday);

				mOnlyOneTime.setOnClickListener(click);
				mMonday.setOnClickListener(click);
				mTuesday.setOnClickListener(click);
				mWednesday.setOnClickListener(click);
				mThursday.setOnClickListener(click);
				mFriday.setOnClickListener(click);
				mSaturday.setOnClickListener(click);
				mSunday.setOnClickListener(click);

				mOnlyOneTimeCB = (CheckBox)getActivity().findViewById(R.id.only_one_time_checkbox);
				mMondayCB = (CheckBox)getActivity().findViewById(R.id.monday_checkbox);
				mTuesdayCB = (CheckBox)getActivity().findViewById(R.id.tuesday_checkbox);
				mWednesdayCB = (CheckBox)getActivity().findViewById(R.id.wednesday_checkbox);
				mThursdayCB = (CheckBox)getActivity().findViewById(R.id.thursday_checkbox);
				mFridayCB = (CheckBox)getActivity().findViewById(R.id.friday_checkbox);
				mSaturdayCB = (CheckBox)getActivity().findViewById(R.id.saturday_checkbox);
				mSundayCB = (CheckBox)getActivity().findViewById(R.id.sunday_checkbox);

				recurrence = Integer.valueOf(alarmRecurrence);
				// Only the exact string "0" takes the one-time branch. The day flags then keep
				// their initial 0.
				if (alarmRecurrence.equals("0")) {
					oneTime = 1;
					mOnlyOneTimeCB.setChecked(true);
				} else {
					oneTime = 0;
					mOnlyOneTimeCB.setChecked(false);
					// Indexes 0 to 6 run from Sunday to Saturday, the same order setCheckBox uses.
					// A result above 0 means that day is part of the recurrence.
					for (int i = 0; i < 7; i++) {
						int result = Util.IsRightWeek(i, recurrence);
						setCheckBox(i, result);
					}
				}

			}
		}
	}

	/**
	 * Sets the flag and the checkbox for one day index. Any index outside 0 to 6 is ignored.
	 */
	private void setCheckBox(int day, int result) {
		if (day == 0) {
			if (result > 0) {
				sunday = 1;
				mSundayCB.setChecked(true);
			} else {
				sunday = 0;
				mSundayCB.setChecked(false);
			}
		} else if (day == 1) {
			if (result > 0) {
				monday = 1;
				mMondayCB.setChecked(true);
			} else {
				monday = 0;
				mMondayCB.setChecked(false);
			}
		} else if (day == 2) {
			if (result > 0) {
				tuesday = 1;
				mTuesdayCB.setChecked(true);
			} else {
				tuesday = 0;
				mTuesdayCB.setChecked(false);
			}
		} else if (day == 3) {
			if (result > 0) {
				wednesday = 1;
				mWednesdayCB.setChecked(true);
			} else {
				wednesday = 0;
				mWednesdayCB.setChecked(false);
			}
		} else if (day == 4) {
			if (result > 0) {
				thursday = 1;
				mThursdayCB.setChecked(true);
			} else {
				thursday = 0;
				mThursdayCB.setChecked(false);
			}
		} else if (day == 5) {
			if (result > 0) {
				friday = 1;
				mFridayCB.setChecked(true);
			} else {
				friday = 0;
				mFridayCB.setChecked(false);
			}
		} else if (day == 6) {
			if (result > 0) {
				saturday = 1;
				mSaturdayCB.setChecked(true);
			} else {
				saturday = 0;
				mSaturdayCB.setChecked(false);
			}
		}
	}

	/**
	 * All eight rows share this listener. Each case reads its checkbox before changing it, so a
	 * click toggles the current state.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.only_one_time:
				// Clicking one-time while it is already checked does nothing, so it cannot be
				// cleared directly; only picking a day clears it. Checking it clears all seven
				// days.
				if (!mOnlyOneTimeCB.isChecked()) {
					oneTime = 1;
					mOnlyOneTimeCB.setChecked(true);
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
				break;
			case R.id.sunday:
				// After a day is unchecked, the remaining flags are encoded. If the result is "0",
				// no day is left, so one-time is checked again and a choice is always shown.
				// Example: with only Sunday selected, clicking Sunday sets every flag to 0,
				// setRecurrent returns "0", and one-time becomes checked.
				if (mSundayCB.isChecked()) {
					sunday = 0;
					mSundayCB.setChecked(false);
					if (Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
							friday, saturday).equals("0")) {
						oneTime = 1;
						mOnlyOneTimeCB.setChecked(true);
					}
				} else {
					// Selecting any day cancels one-time, because the two kinds of choice exclude
					// each other.
					sunday = 1;
					mSundayCB.setChecked(true);
					if (mOnlyOneTimeCB.isChecked()) {
						oneTime = 0;
						mOnlyOneTimeCB.setChecked(false);
					}
				}
				break;
			// Monday through Saturday repeat Sunday's uncheck-then-fallback and check-then-clear
			// steps, each with its own flag and checkbox.
			case R.id.monday:
				if (mMondayCB.isChecked()) {
					monday = 0;
					mMondayCB.setChecked(false);
					if (Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
							friday, saturday).equals("0")) {
						oneTime = 1;
						mOnlyOneTimeCB.setChecked(true);
					}
				} else {
					monday = 1;
					mMondayCB.setChecked(true);
					if (mOnlyOneTimeCB.isChecked()) {
						oneTime = 0;
						mOnlyOneTimeCB.setChecked(false);
					}
				}
				break;
			case R.id.tuesday:
				if (mTuesdayCB.isChecked()) {
					tuesday = 0;
					mTuesdayCB.setChecked(false);
					if (Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
							friday, saturday).equals("0")) {
						oneTime = 1;
						mOnlyOneTimeCB.setChecked(true);
					}
				} else {
					tuesday = 1;
					mTuesdayCB.setChecked(true);
					if (mOnlyOneTimeCB.isChecked()) {
						oneTime = 0;
						mOnlyOneTimeCB.setChecked(false);
					}
				}
				break;
			case R.id.wednesday:
				if (mWednesdayCB.isChecked()) {
					wednesday = 0;
					mWednesdayCB.setChecked(false);
					if (Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
							friday, saturday).equals("0")) {
						oneTime = 1;
						mOnlyOneTimeCB.setChecked(true);
					}
				} else {
					wednesday = 1;
					mWednesdayCB.setChecked(true);
					if (mOnlyOneTimeCB.isChecked()) {
						oneTime = 0;
						mOnlyOneTimeCB.setChecked(false);
					}
				}
				break;
			case R.id.thursday:
				if (mThursdayCB.isChecked()) {
					thursday = 0;
					mThursdayCB.setChecked(false);
					if (Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
							friday, saturday).equals("0")) {
						oneTime = 1;
						mOnlyOneTimeCB.setChecked(true);
					}
				} else {
					thursday = 1;
					mThursdayCB.setChecked(true);
					if (mOnlyOneTimeCB.isChecked()) {
						oneTime = 0;
						mOnlyOneTimeCB.setChecked(false);
					}
				}
				break;
			case R.id.friday:
				if (mFridayCB.isChecked()) {
					friday = 0;
					mFridayCB.setChecked(false);
					if (Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
							friday, saturday).equals("0")) {
						oneTime = 1;
						mOnlyOneTimeCB.setChecked(true);
					}
				} else {
					friday = 1;
					mFridayCB.setChecked(true);
					if (mOnlyOneTimeCB.isChecked()) {
						oneTime = 0;
						mOnlyOneTimeCB.setChecked(false);
					}
				}
				break;
			case R.id.saturday:
				if (mSaturdayCB.isChecked()) {
					saturday = 0;
					mSaturdayCB.setChecked(false);
					if (Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
							friday, saturday).equals("0")) {
						oneTime = 1;
						mOnlyOneTimeCB.setChecked(true);
					}
				} else {
					saturday = 1;
					mSaturdayCB.setChecked(true);
					if (mOnlyOneTimeCB.isChecked()) {
						oneTime = 0;
						mOnlyOneTimeCB.setChecked(false);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		if (GeakMusicService.mMusicService != null) {
			// Tells the service that this page is showing, then sends message 128 to the title
			// activity's handler if that handler exists.
			GeakMusicService.mMusicService.setAlarmPage(2);
			if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null) {
				SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(128);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (GeakMusicService.mMusicService != null) {
			// Resets the service's alarm page to 0 when this page stops being visible.
			GeakMusicService.mMusicService.setAlarmPage(0);
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Removing queued messages keeps a pending 130 from running after destruction. Nulling the
		// static field stops it from pointing at this dead fragment.
		if(mRecurrenceConfirmHandle != null){
			mRecurrenceConfirmHandle.removeCallbacksAndMessages(null);
			mRecurrenceConfirmHandle = null;
		}
	}

	/**
	 * An inner, non-static class, so handleMessage reads this fragment's day flags. It is built
	 * with the no-argument Handler constructor in onActivityCreated, which ties it to that
	 * thread's Looper.
	 */
	public class RecurrenceConfirmHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// recurrence confirmed: store the selected days and go back
			case 130:
				// Encodes the current flags in Sunday-to-Saturday order. If no day is selected the
				// string is "0", the same value the click handlers treat as one-time.
				String newCurrence = Util.setRecurrent(sunday, monday, tuesday, wednesday, thursday,
						friday, saturday);
				if (GeakMusicService.mMusicService != null) {
					updateAlarm.setRecurrence(newCurrence);
					GeakMusicService.mMusicService.setUpdateAlarm(updateAlarm);
					if (getActivity() != null) {
						// Returns to the previous screen only after the updated alarm has been
						// handed to the service.
						getActivity().onBackPressed();
					}
				}
				break;
			default:
				break;
			}
		}
	}
}
