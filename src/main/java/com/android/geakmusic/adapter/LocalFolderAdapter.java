/*
 * Lists folder paths, splitting each path at its last slash into a folder name for the first line.
 * The second line holds the song count followed by the parent path. The count comes from
 * LocalMusicDBManager.querySongsNumber, called once per bound row with the constructor's selection
 * code and the full path. getFolderName and getParentPath both return the whole string when it
 * holds no slash. setListItem only replaces the list reference.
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

public class LocalFolderAdapter extends BaseAdapter {
	private int selection = 0;
	private Context context;
	private List<String> localFolder;
	private LocalMusicDBManager localDBManager;
	public LocalFolderAdapter(Context context, List<String> list, int selection) {
		this.context = context;
		this.localFolder = list;
		this.selection = selection;
		localDBManager = new LocalMusicDBManager(GeakMusicService.mMusicService);
	}

	public void setListItem(List<String> list) {
		localFolder = list;
	}

	@Override
	public int getCount() {
		return localFolder.size();
	}

	@Override
	public Object getItem(int position) {
		return localFolder.get(position);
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
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String itemTitle = localFolder.get(position);
		// For "/sdcard/Music" this gives "Music", and getParentPath gives "/sdcard/" with the
		// trailing slash kept.
		String folderName = getFolderName(itemTitle);
		String path = getParentPath(itemTitle);
		String number = context.getResources().getString(
				R.string.songs_number);
		// 通过选择好的文件路径去查询该文件下所有的歌曲首
		int sum = localDBManager.querySongsNumber(selection, itemTitle);
		// With -1 the count text is empty, so the second line begins with the separating space.
		if (sum == -1) {
			number = "";
		} else {
			number = String.format(number, sum);
		}
		// When there is no slash, getParentPath has already returned the whole string, so both
		// branches show the same second line.
		if (itemTitle.lastIndexOf("/") >= 0) {
			viewHolder.folderName.setText(folderName);
			viewHolder.folderPath.setText(number + " " + path);
		} else {
			viewHolder.folderName.setText(folderName);
			viewHolder.folderPath.setText(number + " " + itemTitle);
		}
		return convertView;
	}

	// 获取父文件夹路径
	private String getParentPath(String path) {
		String remindString = path;
		int lineIndex = path.lastIndexOf("/");
		if (lineIndex >= 0) {
			// Cutting at lineIndex + 1 keeps the trailing slash; a path of just "/" yields "/".
			remindString = path.substring(0, lineIndex + 1);
		}
		return remindString;
	}

	// 获取文件夹的名字
	private String getFolderName(String path) {
		String remindString = path;
		int lineIndex = path.lastIndexOf("/");
		if (lineIndex >= 0) {
			// Text after the last slash; a path ending in "/" yields an empty name.
			remindString = path.substring(lineIndex + 1);
		}
		return remindString;
	}

	public class ViewHolder {
		public TextView folderName;
		public TextView folderPath;
	}
}
