/*
 * Shows renderer devices as rows with a name and a radio button. Each map entry must hold a
 * DeviceItem under "uuid_item" and a Boolean under "checked". The radio state is set from that
 * Boolean on every bind, so recycled rows keep no stale check. getItem returns null and getItemId
 * returns 0 for every position, so a selection has to be read from the list that was passed in.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;

import java.util.List;
import java.util.Map;

public class RendererListAdapter extends BaseAdapter {
	private List<Map<String, Object>> listItems;
	private Context context;

	/**
	 * Replaces only the reference; the adapter still has to be notified before the list redraws.
	 */
	public void setItems(List<Map<String, Object>> items) {
		this.listItems = items;
	}

	public RendererListAdapter(Context c, List<Map<String, Object>> items) {
		context = c;
		listItems = items;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, null);
			vh = new ViewHolder();
			vh.title = (TextView) convertView.findViewById(R.id.friendname);
			vh.rb = (RadioButton) convertView.findViewById(R.id.device_item_check_button);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		DeviceItem renderItem = (DeviceItem) listItems.get(position).get("uuid_item");
		// If getFriendName returns null, the toString call throws here.
		vh.title.setText(((DeviceItem) listItems.get(position).get("uuid_item")).getFriendName().toString());
		// A missing "checked" entry fails when it is unboxed to boolean.
		vh.rb.setChecked((Boolean) listItems.get(position).get("checked"));
		return convertView;
	}

	public final class ViewHolder {
		public RadioButton rb;
		public TextView title;
	}
}
