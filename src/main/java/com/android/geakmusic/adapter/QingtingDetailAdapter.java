/*
 * Lists Music titles in single-line rows and attaches a click listener to each row's menu button.
 * A click goes through the static GeakMusicService instance and reads the last chosen device uuid
 * from the "last_select_device" preferences. Only when the service reports that renderer as
 * present (value 1) does it push the list and the clicked position into the service and call
 * downLoadPlayList. A tonePage of 2 given to the constructor hides the button.
 */
package com.android.geakmusic.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.List;

public class QingtingDetailAdapter extends BaseAdapter {
	private Context context;
	private List<Music> listMusic;
	/**
	 * The click handler reads key "uuid" from this file, with a fixed default when no uuid has
	 * been saved.
	 */
	private SharedPreferences device_info;
	private int tonePage = 0;

	public QingtingDetailAdapter(Context context, List<Music> listMusic, int tonePage) {
		this.context = context;
		this.listMusic = listMusic;
		this.tonePage = tonePage;
		device_info = context.getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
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
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.douban_list_item,
					null);
			viewHolder.radioId = (TextView) view
					.findViewById(R.id.radio_id);
			viewHolder.musicTitle = (TextView) view
					.findViewById(R.id.single_line_name);
			viewHolder.menuButton = (ImageView) view
					.findViewById(R.id.single_line_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		 Music music = listMusic.get(position);
		 // The radio id line is hidden on every row this adapter binds.
		 viewHolder.radioId.setVisibility(View.GONE);
		 viewHolder.musicTitle.setText(music.getTitle());
		 // tonePage is fixed per adapter, so every row of a tonePage 2 adapter hides the button.
		 if (tonePage == 2) {
			 viewHolder.menuButton.setVisibility(View.GONE);
		 }
		 // A new listener replaces the previous one on each bind, so the captured position matches
		 // the row currently shown.
		 viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// If the service instance is null, the click does nothing.
					if (GeakMusicService.mMusicService != null) {
						String uuid = device_info.getString("uuid", "GeakAudio");
						int renderExist = GeakMusicService.mMusicService.getRenderExist(uuid);
						if (renderExist == 1) {
							GeakMusicService.mMusicService.setBindShow(true);
							// listMusic is read from the field at click time, so a list set later
							// through setListItem is the one used.
							GeakMusicService.mMusicService.setBindFirstOrFM(listMusic.get(position).getTitle());
							GeakMusicService.mMusicService.setToAddPlayList(listMusic);
							GeakMusicService.mMusicService.setToAddPosition(position);
							// The setters above run before this call, and context is cast to
							// Activity here, so the adapter must be built with an Activity.
							GeakMusicService.mMusicService.downLoadPlayList(
									(Activity) context, null);
						}
					}
				}
			});
		return view;
	}

	public class ViewHolder {
		public TextView radioId;
		public TextView musicTitle;
		public ImageView menuButton;
	}
}
