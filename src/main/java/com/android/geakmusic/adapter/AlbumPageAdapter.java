/*
 * Binds each Music item to a row holding its cover picture and title, and reuses rows through the
 * holder in the view tag. One ImageLoader, built on the application context, fetches the covers by
 * URL into the rows' ImageViews. setListItem only swaps the list, and the rows change on the next
 * redraw.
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
import com.android.geakmusic.util.ImageLoader;

import java.util.List;

/**
 * Albums, categories and presenters of the online sources: a cover picture loaded from the
 * item's image URL and its title.
 */
public class AlbumPageAdapter extends BaseAdapter {
	private Context context;
	private List<Music> listMusic;
	private ImageLoader imageLoader;

	public AlbumPageAdapter(Context context, List<Music> listMusic) {
		this.context = context;
		this.listMusic = listMusic;
		// A single loader serves every row for the adapter's whole life.
		imageLoader = new ImageLoader(context.getApplicationContext());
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.album_page_item, null);
			viewHolder.albumImage = (ImageView) view.findViewById(R.id.album_image);
			viewHolder.albumTitle = (TextView) view.findViewById(R.id.album_title);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// The position indexes listMusic directly, so it must lie below getCount.
		Music music = listMusic.get(position);
		viewHolder.albumTitle.setText(music.getTitle());
		// The default cover stays until the item's picture has been loaded.
		viewHolder.albumImage.setImageResource(R.drawable.playing_default_image_album);
		// A null image URL skips the loader, so the row keeps the default cover set just above.
		if (music.getImageUrl() != null) {
			imageLoader.DisplayImage(music.getImageUrl(), viewHolder.albumImage);
		}
		return view;
	}

	public class ViewHolder {
		public ImageView albumImage;
		public TextView albumTitle;
	}
}
