/*
 * Shows songs with title and singer in two-line rows, and each row's menu button hands the list to
 * the shared GeakMusicService. getView fills recycled views through a ViewHolder. A click stores
 * the list, the row position and the song's DMS UUID on the service, then calls downLoadPlayList
 * with the hosting Activity.
 */
package com.android.geakmusic.adapter;

import android.app.Activity;
import android.content.Context;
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

public class TwoLineMusicAdapter extends BaseAdapter {
    private List<Music> listMusic;
    private Context context;
    private Music m;

    public TwoLineMusicAdapter(Context c, List<Music> a, int page) {
        context = c;
        listMusic = a;
    }

    /**
     * Replaces the backing list; row listeners read this field when clicked, so rows already shown
     * then act on the new list.
     */
    public void setListItem(List<Music> a, int page) {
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
        // A position past the end gets no new text or listener, so the returned view keeps
        // whatever the inflated or recycled view already showed.
        if (position <= listMusic.size() - 1) {
            // m holds the song bound most recently; the listener reads listMusic by position again
            // instead of using m, because m changes with every getView call.
            m = listMusic.get(position);
            viewHolder.musicId.setVisibility(View.GONE);
            viewHolder.musicTitle.setText(m.getTitle());
            viewHolder.musicArtist.setText(m.getSinger());
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A click does nothing while the service instance is null.
                    if ((GeakMusicService.mMusicService != null)) {
                        // The list, position and share UUID are set before downLoadPlayList is
                        // called; the UUID comes from the clicked song, for example position 2
                        // supplies listMusic.get(2).getDMSUUID().
                        GeakMusicService.mMusicService
                                .setToAddPlayList(listMusic);
                        GeakMusicService.mMusicService
                                .setToAddPosition(position);
                        GeakMusicService.mMusicService.setShareUUID(listMusic
                                .get(position).getDMSUUID());
                        // The constructor's context must be an Activity, or this cast throws
                        // ClassCastException when the button is pressed.
                        GeakMusicService.mMusicService
                                .downLoadPlayList((Activity) context, null);
                    }
                }
            });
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
