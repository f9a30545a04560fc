package com.android.geakmusic.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.Alarm;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.util.Util;

import java.util.List;

/**
 * The device's alarms: start time, recurrence text and an enable box. Ticking the box switches
 * the alarm on the device given by uuid; the box follows the device's answer.
 */
public class AlarmListAdapter extends BaseAdapter {
	private Context context;
	private List<Alarm> alarmList;
	private String uuid;
	/** Created on the main thread, so the worker threads redraw the list through it. */
	private Handler mHandler = new Handler();

	public AlarmListAdapter(Context context, List<Alarm> list, String uuid) {
		this.context = context;
		this.alarmList = list;
		this.uuid = uuid;
	}

	/**
	 * Only swaps the list reference; the caller must notify the adapter of the change.
	 */
	public void setListItem(List<Alarm> list) {
		alarmList = list;
	}

	@Override
	public int getCount() {
		return alarmList.size();
	}

	@Override
	public Object getItem(int position) {
		return alarmList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.alarm_list_item, null);
			viewHolder.alarmTime = (TextView) convertView.findViewById(R.id.alarm_time_name);
			viewHolder.alarmRecurrent = (TextView) convertView.findViewById(R.id.alarm_recurrent_name);
			viewHolder.alarmEnable = (CheckBox) convertView.findViewById(R.id.alarm_enable);
			// The box must not take the focus, or the row itself could no longer be clicked.
			viewHolder.alarmEnable.setFocusable(false);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final Alarm alarm = alarmList.get(position);
		viewHolder.alarmTime.setText(alarm.getStartTime());
		// "0" (or none) is a one-off alarm, otherwise a weekday bit mask.
		viewHolder.alarmRecurrent.setText(Util.changeRecurrenceToText(context, alarm.getRecurrence()));
		viewHolder.alarmEnable.setChecked("1".equals(alarm.getEnabled()));
		// A new listener on every bind, so a recycled row acts on its current alarm.
		viewHolder.alarmEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int enable = ((CheckBox) v).isChecked() ? 1 : 0;
				new Thread(new EnableAlarmThread(alarm, enable)).start();
			}
		});
		return convertView;
	}

	/**
	 * Sends the switch to the device off the main thread. The alarm keeps its new state only when
	 * the device answers 0; the redraw then shows the stored state either way.
	 */
	private class EnableAlarmThread extends Thread {
		private Alarm alarm;
		private int enable;

		public EnableAlarmThread(Alarm alarm, int enable) {
			this.alarm = alarm;
			this.enable = enable;
		}

		@Override
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				int ret = GeakMusicService.mMusicService.ctrlPointEnableAlarm(uuid,
						alarm.getID(), enable);
				if (ret == 0) {
					alarm.setEnabled(String.valueOf(enable));
				}
			}
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}
	}

	public class ViewHolder {
		public TextView alarmTime;
		public TextView alarmRecurrent;
		public CheckBox alarmEnable;
	}
}
