/*
 * Shows songs with title and singer in two-line rows and highlights one selected row in red. From
 * each row map only the Music stored under the key "64" is read. The selected index lives in a
 * static field set through setSelectedPosition, so all instances share it. getView compares each
 * row's position against that index.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.graphics.Color;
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
import java.util.Map;

public class TTPodMusicAdapter extends BaseAdapter {
    private List<Map<String, Music>> listMusic;
    private Context context;
    private Map<String, Music> m;
    public static GeakMusicService mMusicService;
    /**
     * Starts at -1, which matches no row, so nothing is highlighted until setSelectedPosition is
     * called; being static, it keeps its value across instances.
     */
    private static int pos = -1;

    public TTPodMusicAdapter(Context c, List<Map<String, Music>> a, int page) {
        context = c;
        listMusic = a;
    }

    /**
     * Only changes which row getView colors; rows already on screen keep their colors until they
     * are bound again.
     */
    public void setSelectedPosition(int position) {
        pos = position;
    }

    public void setListItem(List<Map<String, Music>> a) {
        listMusic = a;
    }

    public int getCount() {
        return listMusic.size();
    }

    public Object getItem(int position) {
        return listMusic.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.music_list_item,
                    null);
            viewHolder.musicId = (TextView) convertView
                    .findViewById(R.id.music_id);
            viewHolder.musicTitle = (TextView) convertView
                    .findViewById(R.id.music_name_item);
            viewHolder.musicArtist = (TextView) convertView
                    .findViewById(R.id.artists_name_item);
            viewHolder.menuButton = (ImageView) convertView
                    .findViewById(R.id.menu_image_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Holds the map of the row bound most recently; a row without a "64" entry makes getTitle
        // throw a NullPointerException.
        m = listMusic.get(position);
        viewHolder.musicId.setVisibility(View.GONE);
        viewHolder.musicTitle.setText(m.get("64")
                .getTitle());
        viewHolder.musicArtist.setText(m.get("64")
                .getSinger());

        // Highlight the selected row
        if (position == pos) {
            viewHolder.musicTitle.setTextColor(Color.RED);
            viewHolder.musicArtist.setTextColor(Color.RED);
        } else {
            // Recycled views keep the color of their previous row, so rows that are not selected
            // are set back to black on every bind.
            viewHolder.musicTitle.setTextColor(Color.BLACK);
            viewHolder.musicArtist.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    public class ViewHolder {
        public TextView musicId;
        public TextView musicTitle;
        public TextView musicArtist;
        public ImageView menuButton;
    }
}
