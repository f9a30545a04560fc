/*
 * Binds a list of maps, each holding a "filePath" string and a "checked" Boolean, to rows that
 * show a file-name title, the full path and a check box. Rows are recycled through a ViewHolder
 * stored as the view's tag, so the child-view lookups run only when a row is first inflated.
 */
package com.android.geakmusic.fragment.localmusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.geakmusic.R;

import java.util.List;
import java.util.Map;

public class FilterMusicAdapter extends BaseAdapter {
	private List<Map<String, Object>> listItems;
	private Context context;

	public FilterMusicAdapter(Context context,
			List<Map<String, Object>> listItems) {
		this.context = context;
		this.listItems = listItems;
	}

	/**
	 * Swaps the backing list but does not call notifyDataSetChanged, so the caller must do that
	 * before the list view redraws.
	 */
	public void setListItem(List<Map<String, Object>> listItems) {
		this.listItems = listItems;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so an id follows the position, not the item, when
		// the list changes.
		return position;
	}

	/**
	 * Caches the three child views of one inflated row so getView need not search for them again.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView path;
		public CheckBox checkbox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.filter_music_item, null);
			holder = new ViewHolder();

			holder.title = (TextView) convertView
					.findViewById(R.id.filter_folder_name);
			holder.path = (TextView) convertView
					.findViewById(R.id.filter_folder_path);
			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.filter_local_checkbox);

			convertView.setTag(holder);
		} else {
			// A recycled view was inflated by this adapter, so its tag is always a ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		String fullPath = listItems.get(position).get("filePath").toString();
		String title = null;
		// The title is the text after the last slash: "/sdcard/Music/a.mp3" gives "a.mp3", a path
		// with no slash is shown whole, and a path ending in a slash gives an empty title.
		int lastIndex = fullPath.lastIndexOf("/");
		if (lastIndex < 0) {
			holder.title.setText(fullPath);
		} else {
			title = fullPath.substring(lastIndex + 1);
			holder.title.setText(title);
		}

		holder.path.setText(fullPath);
		// Each map's "checked" entry must be a non-null Boolean, since the cast is unboxed for
		// setChecked.
		holder.checkbox.setChecked((Boolean) listItems.get(position).get(
				"checked"));

		return convertView;
	}

}
