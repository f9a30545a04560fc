/*
 * Lists songs by title in single-line rows and lets each row's menu button queue the whole list on
 * the shared GeakMusicService. A click reads the last selected device's uuid from preferences and
 * asks the service whether that renderer exists. Only when the service answers 1 does it pass the
 * title, the list and the row position to the service, then call downLoadPlayList with the hosting
 * Activity.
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

public class TTFMDetailAdapter extends BaseAdapter {
    private List<Music> listMusic;
    private Context context;
    private SharedPreferences device_info;

    public TTFMDetailAdapter(Context c, List<Music> a) {
        context = c;
        listMusic = a;
        // Preferences file holding the last chosen device; only its "uuid" key is read here.
        device_info = context.getSharedPreferences(
                "last_select_device",
                Context.MODE_PRIVATE);
    }

    public void setListItem(List<Music> a) {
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
                    R.layout.douban_list_item,
                    null);
            viewHolder.radioId = (TextView) convertView
                    .findViewById(R.id.radio_id);
            viewHolder.musicTitle = (TextView) convertView
                    .findViewById(R.id.single_line_name);
            viewHolder.menuButton = (ImageView) convertView
                    .findViewById(R.id.single_line_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Music m = listMusic.get(position);
        // The radio id field is hidden on every row.
        viewHolder.radioId.setVisibility(View.GONE);
        viewHolder.musicTitle.setText(m.getTitle());
        // The listener reads the listMusic field when clicked, so after setListItem it uses the
        // new list with the position captured here.
        viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Nothing happens while the service instance is null.
                if ((GeakMusicService.mMusicService != null)) {
                    // Falls back to "GeakAudio" when no device uuid has been saved.
                    String uuid = device_info.getString(
                            "uuid", "GeakAudio");
                    int result = GeakMusicService.mMusicService
                            .getRenderExist(uuid);
                    // Any result other than 1 ends the click with no effect.
                    if (result == 1) {
                        // These setters run before downLoadPlayList, so the bind flag, the title,
                        // the list and the start position are all set by the time it is called.
                        GeakMusicService.mMusicService.setBindShow(true);
                        GeakMusicService.mMusicService
                                .setBindFirstOrFM(listMusic.get(position)
                                        .getTitle());
                        GeakMusicService.mMusicService
                                .setToAddPlayList(listMusic);
                        GeakMusicService.mMusicService
                                .setToAddPosition(position);
                        // The constructor's context must be an Activity; a plain Context makes
                        // this cast throw ClassCastException on click.
                        GeakMusicService.mMusicService
                                .downLoadPlayList((Activity) context, null);
                    }
                }
            }
        });

        return convertView;
    }

    public class ViewHolder {
        public TextView radioId;
        public TextView musicTitle;
        public ImageView menuButton;
    }

}
