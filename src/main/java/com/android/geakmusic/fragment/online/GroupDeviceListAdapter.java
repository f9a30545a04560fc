/*
 * Binds a list of DeviceOnlineInfo entries to rows of the group_device_item layout. Each row shows
 * the device's name, a selected or unselected marker derived from its group id, and a text label
 * for its group channel. Rows are recycled through a ViewHolder stored as the view's tag. The
 * channel label carries its device as a tag, so the click listener supplied by the caller can tell
 * which device was tapped.
 */
package com.android.geakmusic.fragment.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.List;

public class GroupDeviceListAdapter extends BaseAdapter {
	private List<DeviceOnlineInfo> deviceList;
	private Context context;
	public static GeakMusicService mMusicService; 
	public ViewHolder viewHolder;
	private View.OnClickListener mOnClickListener; 
	
	public GroupDeviceListAdapter(Context context, List<DeviceOnlineInfo> deviceList, View.OnClickListener l) {
		this.context = context;
		this.deviceList = deviceList;
		mOnClickListener = l;
	}
	/**
	 * Only swaps the reference; rows are not redrawn until the caller calls notifyDataSetChanged.
	 */
	public void setListItem(List<DeviceOnlineInfo> list) {
		deviceList = list;
	}
	
	@Override
	public int getCount() {
		return deviceList.size();
	}
	@Override
	public Object getItem(int position) {
		return deviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids shift whenever entries are inserted or
		// removed.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated and its three child views are cached in a holder on its tag, so
		// a recycled row skips findViewById. The holder field only reflects the row bound most
		// recently.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.group_device_item, null);	
			viewHolder.selectDevice = (ImageView) convertView.findViewById(R.id.select_device);
			viewHolder.deviceName = (TextView) convertView.findViewById(R.id.group_device_name);
			viewHolder.deviceChannel = (TextView) convertView.findViewById(R.id.device_channel);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		DeviceOnlineInfo device = deviceList.get(position);
		if (device == null) {
			convertView = null;
		} else {
			viewHolder.deviceName.setText(device.getDeviceName());
			
			// Only a group id of exactly "invalid-uuid" shows the unselected marker; any other id
			// shows the selected one. The id must not be null, because equals is called on it.
			if (device.getGroupId().equals("invalid-uuid")) {
				viewHolder.selectDevice.setBackgroundResource(R.drawable.common_sel_btn_no);
			} else {
				viewHolder.selectDevice.setBackgroundResource(R.drawable.common_sel_btn_yes);
			}
			// Channel codes 1, 2 and 3 get the stereo, left and right labels; every other value,
			// including 0, gets the silent label.
			if (device.getGroupChannel() == 1) {
				viewHolder.deviceChannel.setText("立体声");
			} else if (device.getGroupChannel() == 2) {
				viewHolder.deviceChannel.setText("左声道");
			} else if (device.getGroupChannel() == 3) {
				viewHolder.deviceChannel.setText("右声道");
			} else {
				viewHolder.deviceChannel.setText("无声");
			}
			// The tag and listener are reset on every bind because recycled rows otherwise keep
			// the previous device.
			viewHolder.deviceChannel.setTag(device);
			viewHolder.deviceChannel.setOnClickListener(mOnClickListener);
		}
		return convertView;
	}
	
	public class ViewHolder {	
		public ImageView selectDevice;
		public TextView deviceName; 
		public TextView deviceChannel;
	}
}
