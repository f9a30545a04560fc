/*
 * Shows discovered devices (DeviceItem) as rows, each with a friendly name and an icon. getView
 * first sets one of two built-in drawables, chosen by whether the device UUID starts with a fixed
 * prefix. When the device supplies an icon, it then hands that icon to ImageLoader for the same
 * ImageView. The holder is kept in a field shared across calls rather than in a local variable.
 */
package com.android.geakmusic.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;
import com.android.geakmusic.util.ImageLoader;

import java.util.List;

public class MediaServerAdapter extends BaseAdapter {
	private Activity context;
	private List<DeviceItem> ListInfo;
	/**
	 * Holds the holder of whichever row getView bound last; every call overwrites it.
	 */
	private ViewHolder viewHolder = null;
	public ImageLoader imageLoader;
	
	public MediaServerAdapter(Activity context,
			List<DeviceItem> ListInfo) {
		this.context = context;
		this.ListInfo = ListInfo;
		// The loader is built from the application context; the Activity is used only for
		// inflating rows.
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	/**
	 * 根据传入的参数更新adapter中的数据
	 * */
	public void setListItem(List<DeviceItem> list) {
		ListInfo = list;
	}

	@Override
	public int getCount() {
		return ListInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return ListInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.album_page_item, null);
			viewHolder.sharedFileType = (ImageView) view
					.findViewById(R.id.album_image);
			viewHolder.sharedFileTitle = (TextView) view
					.findViewById(R.id.album_title);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The holder is null only when a recycled view carries no tag; in that case null is
		// returned and nothing is bound.
		if (viewHolder == null) {
			view = null;
		} else {
			DeviceItem deviceInfo = ListInfo.get(position);
			viewHolder.sharedFileTitle.setText(deviceInfo.getFriendName());
			// The local drawable is set first, so a reused row shows an image for this device
			// before any remote icon is applied.
			if (deviceInfo.getUuid().startsWith("uuid:geakmusic-")) {
				viewHolder.sharedFileType.setImageResource(R.drawable.geak_shared_device);
			} else {
				viewHolder.sharedFileType.setImageResource(R.drawable.shared_device);
			}
			if (deviceInfo.getIcon() != null) {
				imageLoader.DisplayImage(deviceInfo.getIcon(),
						viewHolder.sharedFileType);
			}
		}
		return view;
	}

	public class ViewHolder {
		public ImageView sharedFileType;
		public TextView sharedFileTitle;
	}

}
