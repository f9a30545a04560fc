/*
 * Binds each PlayList of the tone list to a one-text row from the tone item layout and reuses rows
 * through the holder in the view tag. setListItem only swaps the list, and the rows change on the
 * next redraw.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.PlayList;

import java.util.List;

/**
 * Alarm tone choices: the fixed tone and radio rows and the device's play lists, each shown by
 * its name.
 */
public class AlarmToneAdapter extends BaseAdapter {
	private Context context;
	private List<PlayList> toneList;

	public AlarmToneAdapter(Context context, List<PlayList> list) {
		this.context = context;
		this.toneList = list;
	}

	public void setListItem(List<PlayList> list) {
		toneList = list;
	}

	@Override
	public int getCount() {
		return toneList.size();
	}

	@Override
	public Object getItem(int position) {
		return toneList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so it moves when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.create_alarm_tone_item, null);
			viewHolder.toneTitle = (TextView) convertView.findViewById(R.id.tone_title_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PlayList playList = toneList.get(position);
		// The name is set on every bind, so a recycled row never shows the name of its earlier
		// play list.
		viewHolder.toneTitle.setText(playList.getName());
		return convertView;
	}

	public class ViewHolder {
		public TextView toneTitle;
	}
}
