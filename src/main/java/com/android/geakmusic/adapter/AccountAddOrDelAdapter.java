/*
 * Feeds a list view one row per account map and reuses inflated rows through a ViewHolder kept in
 * each view's tag. Each row shows the account's user id beside a radio button. setItems only swaps
 * the backing list, so the rows change on the next redraw, such as one started by
 * notifyDataSetChanged.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.AccountInfo;

import java.util.List;
import java.util.Map;

/**
 * Accounts of one source. Each row map holds an AccountInfo under "accountInfo" and a Boolean
 * under "checked"; the checked row is the account in use on the device.
 */
public class AccountAddOrDelAdapter extends BaseAdapter {
	private List<Map<String, Object>> listItems;
	private Context context;

	public AccountAddOrDelAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.listItems = items;
	}

	public void setItems(List<Map<String, Object>> items) {
		this.listItems = items;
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
		// The row id is just the position, so ids move when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Inflates only when no recycled view is offered; the holder spares the findViewById
		// lookups on reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.device_list_item, null);
			vh = new ViewHolder();
			vh.title = (TextView) convertView.findViewById(R.id.friendname);
			vh.rb = (RadioButton) convertView.findViewById(R.id.device_item_check_button);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// The position indexes listItems directly, so it must lie below getCount.
		Map<String, Object> map = listItems.get(position);
		AccountInfo account = (AccountInfo) map.get("accountInfo");
		if (account != null) {
			vh.title.setText(account.getUserId());
		} else {
			vh.title.setText("");
		}
		// A row without the flag is shown unchecked.
		Object checked = map.get("checked");
		vh.rb.setChecked(checked != null && (Boolean) checked);
		return convertView;
	}

	public final class ViewHolder {
		public RadioButton rb;
		public TextView title;
	}
}
