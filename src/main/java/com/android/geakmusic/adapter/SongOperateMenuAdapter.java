/*
 * Binds a list of SongOperateMenuInfo entries to rows that each show an icon and a name. getView
 * inflates song_operate_menu_list only when no view is recycled and keeps the child views in a
 * ViewHolder tag. On every call it sets the text from getMenuName and loads the drawable whose
 * resource id comes from getImageId.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.SongOperateMenuInfo;

import java.util.List;

public class SongOperateMenuAdapter extends BaseAdapter {

    private Context context;
    private List<SongOperateMenuInfo> oprateMenu;

    public SongOperateMenuAdapter(Context c, List<SongOperateMenuInfo> d) {
        context = c;
        oprateMenu = d;
    }

    /**
     * Swaps the backing list only; no change notification is sent here.
     */
    public void setListItem(List<SongOperateMenuInfo> d) {
        oprateMenu = d;
    }

    public int getCount() {
        return oprateMenu.size();
    }

    public Object getItem(int position) {
        return oprateMenu.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.song_operate_menu_list, null);
            viewHolder.songOprateMenuIcon = (ImageView) convertView
                    .findViewById(R.id.song_operate_menu_icon);
            viewHolder.songOprateMenuName = (TextView) convertView
                    .findViewById(R.id.music_category_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int mOprateMenuIconId = oprateMenu.get(position).getImageId();
        String mOprateMenuName = oprateMenu.get(position).getMenuName();
        viewHolder.songOprateMenuName.setText(mOprateMenuName);
        // getImageId must return a valid drawable resource id, otherwise getDrawable throws
        // Resources.NotFoundException.
        Drawable icon_drawable = context.getResources().getDrawable(
                mOprateMenuIconId);

        // The icon is set as the view's background rather than its image content, so it is
        // stretched to the view's bounds.
        viewHolder.songOprateMenuIcon.setBackgroundDrawable(icon_drawable);

        return convertView;
    }

    /**
     * Held as the row view's tag so a recycled row reuses its child views without another lookup.
     */
    public class ViewHolder {
        public ImageView songOprateMenuIcon;
        public TextView songOprateMenuName;
    }
}
