package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.SearchAutoData;

import java.util.List;

/**
 * Saved search words. Each row's delete button carries its SearchAutoData as tag and reports to
 * the listener given by the search page, which removes that entry.
 */
public class SearchHistoryAdapter extends BaseAdapter {
	private Context context;
	private List<SearchAutoData> dataList;
	private View.OnClickListener mOnClickListener;

	public SearchHistoryAdapter(Context context, List<SearchAutoData> list,
			View.OnClickListener l) {
		this.context = context;
		this.dataList = list;
		mOnClickListener = l;
	}

	/**
	 * Only swaps the list reference; the caller must notify the adapter of the change.
	 */
	public void setListItem(List<SearchAutoData> list) {
		dataList = list;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.auto_seach_list_item, null);
			viewHolder.content = (TextView) convertView.findViewById(R.id.auto_content);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.del_search_list);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		SearchAutoData data = dataList.get(position);
		viewHolder.content.setText(data.getContent());
		// One listener serves every row, so it reads the entry back from this tag.
		viewHolder.delete.setTag(data);
		viewHolder.delete.setOnClickListener(mOnClickListener);
		return convertView;
	}

	public class ViewHolder {
		public TextView content;
		public ImageView delete;
	}
}
