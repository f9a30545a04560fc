/*
 * Binds WifiListItem entries to one-text rows from wifi_list_item, showing each network's SSID.
 * The row holder is kept in the view tag so that a recycled row skips the lookup. The level and
 * type fields of each item are not shown here.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.dream.WifiListItem;
import com.android.geakmusic.R;

import java.util.List;

/**
 * Wi-Fi networks seen by the device, one row per SSID.
 */
public class WifiAdapter extends BaseAdapter {
	private Context context;
	private List<WifiListItem> wifiList;

	public WifiAdapter(Context context, List<WifiListItem> list) {
		this.context = context;
		this.wifiList = list;
	}

	/**
	 * Only swaps the list reference; the caller must notify the adapter of the change.
	 */
	public void setListItem(List<WifiListItem> list) {
		// The new list is shown only after the caller notifies the adapter.
		wifiList = list;
	}

	@Override
	public int getCount() {
		return wifiList.size();
	}

	@Override
	public Object getItem(int position) {
		return wifiList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated and its holder tagged; otherwise the tagged holder is reused.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.wifi_list_item, null);
			viewHolder.wifiName = (TextView) convertView.findViewById(R.id.wifi_item_name_test);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each bind overwrites the text, so a recycled row never keeps an earlier SSID.
		viewHolder.wifiName.setText(wifiList.get(position).getSsid());
		return convertView;
	}

	public class ViewHolder {
		public TextView wifiName;
	}
}
