/*
 * Supplies a list view with one row per title string, each showing the title and a formatted song
 * count. getView reuses rows through a ViewHolder stored as the view tag. For each bound row it
 * asks LocalMusicDBManager for a count, passing the selection code fixed at construction and the
 * row's title. setListItem only swaps the list reference, so the caller must notify the adapter
 * before the list redraws.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.List;

public class LocalArtistAlbumAdapter extends BaseAdapter {
	/**
	 * Category code handed unchanged to querySongsNumber on every bind; the adapter does not
	 * interpret it itself.
	 */
	private int selection = 0;
	private Context context;
	private List<String> titleList;
	private LocalMusicDBManager localDBManager;

	public LocalArtistAlbumAdapter(Context context, List<String> list,int selection) {
		this.context = context;
		this.titleList = list;
		this.selection = selection;
		// Built from the service's static instance, so the service has to exist before this
		// adapter is constructed.
		localDBManager = new LocalMusicDBManager(GeakMusicService.mMusicService);
	}

	public void setListItem(List<String> list) {
		titleList = list;
	}

	@Override
	public int getCount() {
		return titleList.size();
	}

	@Override
	public Object getItem(int position) {
		return titleList.get(position);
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
			convertView = LayoutInflater.from(context).inflate(R.layout.local_folder_item, null);
			viewHolder.folderName = (TextView) convertView.findViewById(R.id.local_folder_name);
			viewHolder.folderPath = (TextView) convertView.findViewById(R.id.local_folder_path);
			// Storing the holder as the tag lets later reuses of this row skip the findViewById
			// lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String itemTitle = titleList.get(position);
		String number = context.getResources().getString(
				R.string.songs_number);
		// 按所选分类和标题查询歌曲数量
		int sum = localDBManager.querySongsNumber(selection, itemTitle);
		// A count of -1 leaves the second line empty; any other value, zero included, is
		// substituted into the songs_number template, so 12 yields that template with 12 filled
		// in.
		if (sum == -1) {
			number = "";
		} else {
			number = String.format(number, sum);
		}
		viewHolder.folderName.setText(itemTitle);
		viewHolder.folderPath.setText(number);
		return convertView;
	}

	public class ViewHolder {
		public TextView folderName;
		public TextView folderPath;
	}
}
