/*
 * Renders rows of a checkable song list and keeps the selection in static lists shared by all
 * instances. Each row is a map whose "fileName" entry holds a Music and whose "checked" entry
 * holds a Boolean. getView binds both entries to a recycled view and attaches a checkbox click
 * handler. A click flips the row's flag and adds or removes the row in the parallel lists
 * checkedInt and checkedName. It then compares the new selection size with old_size to choose the
 * messages sent to the title bar and to the menu handler of the page picked by page.
 */
package com.android.geakmusic.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.fragment.BuiltPlaylistFragment;
import com.android.geakmusic.fragment.MyFavoritesListFragment;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SingleLineTextAdapter extends BaseAdapter {
    private List<Map<String, Object>> listItems;
    private Context context;
    private ViewHolder holder;
    private int page;
    /**
     * Row positions of the checked rows, in the order they were checked; index i here and index i
     * in checkedName describe the same row. Being static, both lists are shared by every instance
     * and emptied by each constructor call.
     */
    public static List<Integer> checkedInt = new ArrayList<Integer>();
    public static List<String> checkedName = new ArrayList<String>();
    /**
     * Selection size recorded after the previous click, used to tell an empty-to-non-empty or
     * non-empty-to-empty change apart from other clicks.
     */
    public int old_size = 0;

    public SingleLineTextAdapter(Context c, List<Map<String, Object>> data,
            int old) {
        // A new adapter drops any selection left by an earlier one, because both lists are static.
        checkedInt.clear();
        checkedName.clear();
       
        context = c;
        listItems = data;
        // Picks where menu messages go: 1 targets BuiltPlaylistFragment, 2 targets
        // MyFavoritesListFragment, and any other value sends none.
        page = old;
    }

    /**
     * Replaces the rows but leaves checkedInt and checkedName as they are, so stored positions are
     * read against the new list afterwards.
     */
    public void setItems(List<Map<String, Object>> data) {
        listItems = data;
    }

    public int getCount() {
        return listItems.size();
    }

    public Object getItem(int position) {
        return listItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.single_line_checkbox_item, null);
            holder = new ViewHolder();

            holder.lineId = (TextView) convertView.findViewById(R.id.line_id);
            holder.title = (TextView) convertView.findViewById(R.id.single_text);
            holder.checkbox = (CheckBox) convertView
                    .findViewById(R.id.single_line_checkbox);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.lineId.setVisibility(View.GONE);
        // Both casts throw if a row lacks these entries, and a null "checked" value fails when
        // unboxed.
        holder.title.setText(((Music) listItems.get(position).get("fileName")).getTitle());
        holder.checkbox
                .setChecked((Boolean) listItems.get(position).get("checked"));
        // A new listener replaces the one left from the view's previous row and captures this
        // row's position.
        holder.checkbox.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (((Boolean) listItems.get(position).get("checked"))) {
                    listItems.get(position).put("checked", false);
                    // p is an int, so List.remove(int) removes by index and keeps both lists
                    // aligned; for example, with checkedInt [3, 5], unchecking row 3 finds index 0
                    // and leaves [5].
                    int p = searchDataPosition(position);
                    if (p != -1) {
                        checkedInt.remove(p);
                        checkedName.remove(p);
                    }

                } else {
                    listItems.get(position).put("checked", true);
                    checkedInt.add(position);
                    checkedName.add(((Music) listItems.get(position).get("fileName")).getTitle());
                }
                // Tell the title bar and the owning page's menu whether anything is selected
                if (TitleMainActivity.mUpdateTitleHandle != null) {
                    if (checkedName.size() >=0 && old_size >= 0) {
                        // Example: with nothing selected old_size is 0, so checking one row makes
                        // the size 1, records 1, and sends 89 to the page's menu handler and 87 to
                        // the title handler.
                        if (checkedName.size() > 0 && old_size == 0) {
                            old_size = checkedName.size();
                            if (page == 1) {
                                // The title message is sent only together with the menu message,
                                // so a null page handler suppresses both while old_size is still
                                // updated.
                                if (BuiltPlaylistFragment.mUpdateMenuHandle != null) {
                                    BuiltPlaylistFragment.mUpdateMenuHandle
                                            .sendEmptyMessage(89);
                                    TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(87);
                                }
                            }else if (page == 2) {
                                if (MyFavoritesListFragment.mUpdateMenuHandle != null) {
                                    MyFavoritesListFragment.mUpdateMenuHandle
                                            .sendEmptyMessage(89);
                                    TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(87);
                                }
                            
                            }
                        } else if (checkedName.size() == 0 && old_size > 0) {
                            // Unchecking the last selected row lands here and sends 90 and 84
                            // instead.
                            old_size = checkedName.size();

                            if (page == 1) {
                                if (BuiltPlaylistFragment.mUpdateMenuHandle != null) {
                                    BuiltPlaylistFragment.mUpdateMenuHandle
                                            .sendEmptyMessage(90);
                                    TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(84);
                                }
                            }else if (page == 2) {
                                if (MyFavoritesListFragment.mUpdateMenuHandle != null) {
                                    MyFavoritesListFragment.mUpdateMenuHandle
                                            .sendEmptyMessage(90);
                                    TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(84);
                                }
                            }
                        } else {
                            // Any other click, such as checking a second row, still records the
                            // size and sends 89 and 87 again.
                            old_size = checkedName.size();
                            if (page == 1) {
                                if (BuiltPlaylistFragment.mUpdateMenuHandle != null) {
                                    BuiltPlaylistFragment.mUpdateMenuHandle
                                            .sendEmptyMessage(89);
                                    TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(87);
                                }
                            }else if (page == 2) {
                                if (MyFavoritesListFragment.mUpdateMenuHandle != null) {
                                    MyFavoritesListFragment.mUpdateMenuHandle
                                            .sendEmptyMessage(89);
                                    TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(87);
                                }
                            }
                        }
                    } else {
                        old_size = checkedName.size();
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Scans checkedInt in order for the given row position and returns the index of its first
     * match, or -1 when the row is not recorded.
     */
    public int searchDataPosition(int position) {
        int p = -1;
        int size = checkedInt.size();
        for (int i = 0; i < size; i++) {
            if (checkedInt.get(i).intValue() == position) {
                p = i;
                break;
            }
        }
        return p;
    }

    /**
     * Stored as the row view's tag, so a recycled row reuses its child views without looking them
     * up again.
     */
    public final class ViewHolder {
        public TextView lineId;
        public TextView title;
        public CheckBox checkbox;
    }

}
