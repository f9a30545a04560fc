package com.android.geakmusic.fragment.localmusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;

import java.util.List;
import java.util.Map;

/**
 * Folders that can be picked for a scan. Each row map holds the folder name under "customFile",
 * its path under "customFilePaht" and a Boolean under "checked"; the row click toggles it.
 */
public class CustomFileAdapter extends BaseAdapter {
	private List<Map<String, Object>> listItems;
	private Context context;

	public CustomFileAdapter(Context context,
			List<Map<String, Object>> listItems) {
		this.context = context;
		this.listItems = listItems;
	}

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
		return position;
	}

	public final class ViewHolder {
		public ImageView type;
		public TextView name;
		public CheckBox checkbox;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {

			convertView = LayoutInflater.from(context).inflate(
					R.layout.custom_file_item, null);
			holder = new ViewHolder();

			holder.checkbox = (CheckBox) convertView
					.findViewById(R.id.custom_file_checkbox);
			holder.type = (ImageView) convertView
					.findViewById(R.id.custom_file_type);
			holder.name = (TextView) convertView
					.findViewById(R.id.custom_file_name);
			// The row click toggles the folder, so the box only shows the state.
			holder.checkbox.setClickable(false);
			holder.checkbox.setFocusable(false);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = listItems.get(position);
		holder.type.setImageResource(R.drawable.music_share_folder);
		holder.name.setText(map.get("customFile").toString());
		holder.checkbox.setChecked((Boolean) map.get("checked"));

		return convertView;
	}

}
