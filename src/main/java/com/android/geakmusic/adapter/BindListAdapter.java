/*
 * Binds each Music item to a row whose only visible text is its title, and reuses rows through the
 * holder in the view tag. setListItem only swaps the list, and the rows change on the next redraw.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.Music;

import java.util.List;

/**
 * Title-only list of songs (a bound list, local songs, an album's tracks). Rows have no button:
 * the list pages bind or play the whole list themselves.
 */
public class BindListAdapter extends BaseAdapter {
	private Context context;
	private List<Music> listMusic;

	public BindListAdapter(Context context, List<Music> listMusic) {
		this.context = context;
		this.listMusic = listMusic;
	}

	public void setListItem(List<Music> listMusic) {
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
		// The row id is just the position, so it moves when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.bind_list_item, null);
			viewHolder.musicId = (TextView) view.findViewById(R.id.bind_music_id);
			viewHolder.musicTitle = (TextView) view.findViewById(R.id.bind_music_name);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		Music music = listMusic.get(position);
		// The id field of the layout is hidden on every bind, so each row, recycled or new, shows
		// the title alone.
		viewHolder.musicId.setVisibility(View.GONE);
		viewHolder.musicTitle.setText(music.getTitle());
		return view;
	}

	public class ViewHolder {
		public TextView musicId;
		public TextView musicTitle;
	}
}
