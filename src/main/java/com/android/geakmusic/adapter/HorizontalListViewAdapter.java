package com.android.geakmusic.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geakmusic.R;

import java.util.List;

/**
 * Tabs of the search page, one per source name, laid out in a row. The selected tab is drawn in
 * red with its underline shown.
 */
public class HorizontalListViewAdapter extends BaseAdapter {
	private Context context;
	private List<String> nameList;
	/** -1 means no tab is selected. */
	private int selectedPosition = -1;

	public HorizontalListViewAdapter(Context context, List<String> list) {
		this.context = context;
		this.nameList = list;
	}

	/**
	 * Does not redraw; notifyDataSetChanged is needed for the selection to move.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return nameList.size();
	}

	@Override
	public Object getItem(int position) {
		return nameList.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.horizontallistview_item, null);
			viewHolder.searchName = (TextView) convertView.findViewById(R.id.search_name);
			viewHolder.searchView = convertView.findViewById(R.id.search_view);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.searchName.setText(nameList.get(position));
		// Both branches set the look, because a recycled view keeps the one of its earlier row.
		if (position == selectedPosition) {
			viewHolder.searchName.setTextColor(Color.RED);
			viewHolder.searchView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.searchName.setTextColor(Color.BLACK);
			viewHolder.searchView.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public class ViewHolder {
		public TextView searchName;
		public View searchView;
	}
}
