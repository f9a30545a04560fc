/*
 * Binds DeviceOnlineInfo groups to rows inflated from devices_list_view_item, keeping each row's
 * view holder in the view's tag so recycled rows skip the lookups. getView reads the group at the
 * position and writes its name and the arrow icon. The list is set only in the constructor and has
 * no setter, so the caller changes that same list and then notifies the adapter.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.fragment.online.DeviceOnlineInfo;

import java.util.List;

/**
 * Device groups, one row per group name. Each row opens the group's device list, hence the arrow.
 */
public class DeviceGroupAdapter extends BaseAdapter {
	private Context context;
	private List<DeviceOnlineInfo> groupList;

	public DeviceGroupAdapter(Context context, List<DeviceOnlineInfo> groupList) {
		this.context = context;
		this.groupList = groupList;
	}

	@Override
	public int getCount() {
		// The list must not be null, since the count reads its size directly.
		return groupList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it does not stay with a group if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A row is inflated only when no recycled view is passed in; otherwise the holder comes
		// back from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.devices_list_view_item, null);
			viewHolder.groupName = (TextView) convertView.findViewById(R.id.device_item_name);
			viewHolder.groupArrow = (ImageView) convertView.findViewById(R.id.device_item_choice_button);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DeviceOnlineInfo group = groupList.get(position);
		viewHolder.groupName.setText(group.getGroupName());
		// The layout's choice button slot is reused to show the arrow.
		viewHolder.groupArrow.setImageResource(R.drawable.common_arrow_icon);
		return convertView;
	}

	public class ViewHolder {
		public TextView groupName;
		public ImageView groupArrow;
	}
}
