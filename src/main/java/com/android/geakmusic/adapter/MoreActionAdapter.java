/*
 * Lists PlayList targets as rows from more_action_item, each showing the same bind icon and the
 * list's name. The rows are inflated from the given Activity, and each row's holder is kept in the
 * view tag for reuse. The list is fixed at construction and has no setter, so changes must be made
 * to the same list object, followed by a notify.
 */
package com.android.geakmusic.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.PlayList;

import java.util.List;

/**
 * Targets of the more-actions popup: the device's play lists (or the default key names) that the
 * current music can be bound to, each with the bind icon and its name.
 */
public class MoreActionAdapter extends BaseAdapter {
	private Activity context;
	private List<PlayList> listItems;

	public MoreActionAdapter(Activity context, List<PlayList> listItems) {
		this.context = context;
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		// The list must not be null, since the count reads its size.
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflated only when there is no recycled view to reuse.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.more_action_item, null);
			viewHolder.bindingIcon = (ImageView) convertView.findViewById(R.id.binding_icon);
			viewHolder.bindingTitle = (TextView) convertView.findViewById(R.id.binding_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PlayList playList = listItems.get(position);
		// The icon is the same for every row; only the name differs.
		viewHolder.bindingIcon.setImageResource(R.drawable.bind_music_icon);
		viewHolder.bindingTitle.setText(playList.getName());
		return convertView;
	}

	public class ViewHolder {
		public ImageView bindingIcon;
		public TextView bindingTitle;
	}
}
