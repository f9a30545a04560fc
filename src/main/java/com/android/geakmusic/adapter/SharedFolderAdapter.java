/*
 * Lists entries of a shared media folder (resItem). Directories get a folder icon and an extra
 * indicator image. Files get a file icon, which ImageLoader may replace with album art taken from
 * the item's URI. Like MediaServerAdapter, it keeps the current ViewHolder in a field and returns
 * null for a recycled view that has no tag. setListItem swaps the list reference only.
 */
package com.android.geakmusic.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.dream.resItem;
import com.android.geakmusic.R;
import com.android.geakmusic.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SharedFolderAdapter extends BaseAdapter {

	private Activity context;
	/**
	 * This empty list is always overwritten by the constructor argument.
	 */
	private List<resItem> ListInfo = new ArrayList<resItem>();
	private ViewHolder viewHolder = null;
	public ImageLoader imageLoader;

	public SharedFolderAdapter(Activity context, List<resItem> ListInfo) {
		this.context = context;
		this.ListInfo = ListInfo;
		imageLoader = new ImageLoader(context.getApplicationContext());
	}

	/**
	 * 根据传入的参数更新adapter中的数据
	 * */
	public void setListItem(List<resItem> list) {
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
	public View getView(final int position, View view, ViewGroup parent) {
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.shared_folder_item, null);
			viewHolder.sharedFileType = (ImageView) view
					.findViewById(R.id.shared_file_type);
			viewHolder.sharedFileTitle = (TextView) view
					.findViewById(R.id.shared_file_name);
			viewHolder.sharedFolderImage = (ImageView) view
					.findViewById(R.id.shared_folder_file);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// The holder is null only when a recycled view carries no tag; null is then returned
		// without binding.
		if (viewHolder == null) {
			view = null;
		} else {
		  resItem dataInfo = ListInfo.get(position);
			// 1 表示该项是文件夹
			if (dataInfo.getIsDir() == 1) {
				// Directories show the indicator and a fixed icon; no art is requested for them.
				viewHolder.sharedFolderImage.setVisibility(View.VISIBLE);
				viewHolder.sharedFileType.setImageResource(R.drawable.music_share_folder);
			} else {
				// Files hide the indicator, so a row recycled from a directory does not keep it.
				viewHolder.sharedFolderImage.setVisibility(View.GONE);
				// The default icon is set first; the loader is asked for album art only when a URI
				// is present.
				viewHolder.sharedFileType.setImageResource(R.drawable.shared_folder_file);
				if (dataInfo.getUpnpAlbumArtURI() != null) {
					 imageLoader.DisplayImage(dataInfo.getUpnpAlbumArtURI(), viewHolder.sharedFileType);
				}
			}
			// The title is set in both branches, after the icon choice.
			viewHolder.sharedFileTitle.setText(dataInfo.getTitle());
		}
		return view;
	}

	public class ViewHolder {
		public ImageView sharedFileType;
		public TextView sharedFileTitle;
		public ImageView sharedFolderImage;
	}

}
