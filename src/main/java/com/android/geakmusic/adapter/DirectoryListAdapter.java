/*
 * Shows a list of Music entries as directory rows from directory_list_item, reusing each row's
 * holder through the view tag. getView writes only the entry's title, hides the id text and sets
 * the arrow icon. The list can be swapped through setListItem and read back through getItem by
 * position.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.Music;

import java.util.List;

/**
 * Catalogue directories (channel categories, charts, presenters): the title and a folder arrow,
 * since every row opens a further list.
 */
public class DirectoryListAdapter extends BaseAdapter {
	private Context context;
	private List<Music> listMusic;

	public DirectoryListAdapter(Context context, List<Music> listMusic) {
		this.context = context;
		this.listMusic = listMusic;
	}

	/**
	 * Only swaps the list reference; the caller must notify the adapter of the change.
	 */
	public void setListItem(List<Music> listMusic) {
		// Changes made to the old list are no longer seen once it is swapped.
		this.listMusic = listMusic;
	}

	@Override
	public int getCount() {
		return listMusic.size();
	}

	@Override
	public Object getItem(int position) {
		return listMusic.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so for example after a swap, id 2 is whatever entry now sits
		// third.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row gets its holder here; a recycled row gets it back from the tag.
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.directory_list_item, null);
			viewHolder.directoryId = (TextView) view.findViewById(R.id.directory_id);
			viewHolder.isFolder = (ImageView) view.findViewById(R.id.is_folder);
			viewHolder.directoryName = (TextView) view.findViewById(R.id.directory_list_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		Music music = listMusic.get(position);
		// The id text is hidden on every bind, so no row shows it, whatever the layout's default
		// is.
		viewHolder.directoryId.setVisibility(View.GONE);
		viewHolder.directoryName.setText(music.getTitle());
		// Set on every bind, so every row shows the same arrow.
		viewHolder.isFolder.setImageResource(R.drawable.common_arrow_icon);
		return view;
	}

	public class ViewHolder {
		public TextView directoryId;
		public ImageView isFolder;
		public TextView directoryName;
	}
}
