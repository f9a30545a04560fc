/*
 * Binds play lists, each row a map in which the "checked" Boolean marks the active entry and
 * "playInfo" holds a PlayList. The checked row gets three animated peak-meter drawables that are
 * started on the spot. Every other row has those images cleared. The PlayList's type number picks
 * the leading icon and decides whether the trailing arrow is shown.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.PlayList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> listItems;
	/**
	 * These fields reference the most recently started animations and are overwritten whenever a
	 * checked row binds.
	 */
	private AnimationDrawable mPeakOneAnimation;
	private AnimationDrawable mPeakTwoAnimation;
	private AnimationDrawable mPeakThreeAnimation;
	public PlayListAdapter(Context context,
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

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (view == null) {
			viewHolder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.play_list_item, null);
			viewHolder.listImage = (ImageView) view.findViewById(R.id.play_list_image);
			viewHolder.listTitle = (TextView) view.findViewById(R.id.play_list_title);
			viewHolder.arrowImage = (ImageView) view.findViewById(R.id.common_arrow_icon);
			viewHolder.peakOne = (ImageView) view.findViewById(R.id.peak_one);
			viewHolder.peakTwo = (ImageView) view.findViewById(R.id.peak_two);
			viewHolder.peakThree = (ImageView) view.findViewById(R.id.peak_three);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// The new HashMap is replaced at once by the list entry; the entry itself is used, not a
		// copy.
		Map<String, Object> map = new HashMap<String, Object>();
		map = listItems.get(position);
		// A missing or null "checked" value throws NullPointerException when it is unboxed.
		if ((Boolean)map.get("checked")) {
			viewHolder.peakOne.setImageResource(R.anim.peak_meter_1);
			viewHolder.peakTwo.setImageResource(R.anim.peak_meter_2);
			viewHolder.peakThree.setImageResource(R.anim.peak_meter_3);
			// The casts hold because the peak_meter animation resources were set just above; the
			// frames only advance once start is called.
			mPeakOneAnimation = (AnimationDrawable) viewHolder.peakOne.getDrawable();
			mPeakTwoAnimation = (AnimationDrawable) viewHolder.peakTwo.getDrawable();
			mPeakThreeAnimation = (AnimationDrawable) viewHolder.peakThree.getDrawable();
			mPeakOneAnimation.start();
			mPeakTwoAnimation.start();
			mPeakThreeAnimation.start();
		} else {
			// Resource id 0 clears the image, so a recycled row that was previously checked stops
			// showing the meters.
			viewHolder.peakOne.setImageResource(0);
			viewHolder.peakTwo.setImageResource(0);
			viewHolder.peakThree.setImageResource(0);
		}
		PlayList playList = (PlayList) map.get("playInfo");
		viewHolder.listTitle
				.setText(playList.getName());
		// Type 6 takes the playlist_my_favorites_music_list icon; every other type shares the
		// speakers icon.
		if (playList.getType() == 6) {
			viewHolder.listImage
					.setImageResource(R.drawable.playlist_my_favorites_music_list);
		} else {
			viewHolder.listImage
					.setImageResource(R.drawable.playlist_speakers_play_music_list);
		}
		// For types 5, 1 and 10 the arrow image is cleared; all other types show
		// common_arrow_icon.
		if (playList.getType() == 5 || playList.getType() == 1
				|| playList.getType() == 10) {
			viewHolder.arrowImage.setImageResource(0);
		} else {
			viewHolder.arrowImage.setImageResource(R.drawable.common_arrow_icon);
		}
		return view;
	}
	public class ViewHolder {
		public ImageView listImage;
		public TextView listTitle;
		public ImageView arrowImage;
		public ImageView peakOne;
		public ImageView peakTwo;
		public ImageView peakThree;
	}
}
