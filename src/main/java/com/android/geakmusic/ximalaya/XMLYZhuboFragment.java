/*
 * Shows the announcers of one category, fetched from the Ximalaya open SDK, and opens
 * XMLYZhuboAlbumFragment for a tapped announcer. The category id comes from the "Id" argument set
 * by XMLYZhuboCategoryFragment. onActivityCreated either starts an XMLYZhuboList request with a
 * loading dialog or, if rows were kept from before, rebinds them. The SDK callback stores parsed
 * rows in tempList and posts to handler, which calls showAdapter or shows the error/empty image.
 * The fields survive view rebuilds on the same instance, so a return from the album screen does
 * not fetch again.
 */
package com.android.geakmusic.ximalaya;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.DirectoryListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLYZhuboFragment extends Fragment {
    private ListView mZhuboList;
    private ImageView mNoneMusic;
    private List<Music> tempList = new ArrayList<Music>();
    /**
     * Adapter-backed list; refilled in place by showAdapter so the adapter and this field always
     * share one list object.
     */
    private List<Music> showZhuboList = new ArrayList<Music>();
    private DirectoryListAdapter adapter;
    private SharedPreferences device_info;
    private ProgressDialog mProgressDialog;
    /**
     * Index of the last tapped announcer, used to restore the scroll position when the view is
     * rebuilt.
     */
    private int pos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.e("mp", "onCreateView....");
        return inflater.inflate(R.layout.qting_channel_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("mp", "onActivityCreated....");
        if (getActivity() != null) {
            if (GeakMusicService.mMusicService != null) {
                // Registers this fragment with the service, when it is running, each time the
                // views are set up.
                GeakMusicService.mMusicService.setCurrentFragment(this);
            }
            // Views come from the activity's hierarchy, which by this callback contains this
            // fragment's inflated layout.
            mZhuboList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
            mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
            device_info = getActivity().getSharedPreferences("last_select_device",
                    getActivity().MODE_PRIVATE);
            // Only logs titles, and only for a kept list larger than 20 rows.
            if (showZhuboList.size() > 20) {
                for (int i = 0; i < showZhuboList.size(); i++) {
                    Log.e("mp", "showZhuboList.titile==" + showZhuboList.get(i).getTitle());
                }
            }
            // Requires arguments with an int "Id"; XMLYZhuboCategoryFragment's click listener
            // supplies it, and a missing key would read as 0.
            final int id = getArguments().getInt("Id");
            // Fetches only when no rows are held; a rebuilt view on the same instance skips the
            // network and reuses showZhuboList.
            if (showZhuboList == null || showZhuboList.size() == 0) {
                new Thread(new XMLYZhuboList(id)).start();
                // Cancelable indeterminate dialog; the request is not stopped if the user cancels
                // it.
                mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true,
                        true);
            } else {
                adapter = new DirectoryListAdapter(getActivity(), showZhuboList);
                mZhuboList.setAdapter(adapter);
                mZhuboList.setOnItemClickListener(listener);
                // Restores the last tapped row only when it is still within the list, e.g. pos 4
                // with 10 rows selects row 4.
                if (pos < showZhuboList.size()) {
                    mZhuboList.setSelection(pos);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e("mp", "onAttach....");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("mp", "onCreate....");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("mp", "onDestroy....");
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        Log.e("mp", "onDestroyOptionsMenu....");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("mp", "onDestroyView....");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("mp", "onDetach....");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("mp", "onPause....");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("mp", "onResume....");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("mp", "onStop....");
    }

    /**
     * Background task that carries the category id into the announcer request.
     */
    private class XMLYZhuboList implements Runnable {

        private int id;

        public XMLYZhuboList(int id) {
            this.id = id;
        }

        @Override
        public void run() {
            Map<String, String> map = new HashMap<String, String>();
            // The int id is sent as a string, e.g. 12 becomes "12", alongside a fixed
            // calc_dimension value.
            map.put("vcategory_id",id+"");
            map.put("calc_dimension","1");
            CommonRequest.getAnnouncerList(map, new IDataCallBack<AnnouncerList>() {
                @Override
                public void onSuccess(AnnouncerList object) {
                    // Holds the parsed announcers for showAdapter, then posts 105 so list updates
                    // happen in handleMessage instead of in the callback.
                    tempList = XMLYParseJson.parseAnnouncerList(object);
                    handler.sendEmptyMessage(105);
                }

                @Override
                public void onError(int code, String message) {
                    handler.sendEmptyMessage(110);
                }
            });
        }
    }

    /**
     * Handles 105 by filling the list and 110 or 111 by hiding it; the dialog is dismissed in
     * every case that closes a load.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 105:
                showAdapter();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                break;
            // Error from the SDK: the list is hidden and the image view shows the
            // network-disconnect drawable.
            case 110:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mZhuboList.setVisibility(View.GONE);
                    mNoneMusic.setVisibility(View.VISIBLE);
                    mNoneMusic.setImageResource(R.drawable.net_disconnect);
                }
                break;
            // Empty result: the list is hidden and the image view is shown without changing its
            // drawable.
            case 111:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mZhuboList.setVisibility(View.GONE);
                    mNoneMusic.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
            }
        };
    };

    /**
     * Copies the latest fetch into showZhuboList; null leaves the screen as is, zero rows post
     * 111, otherwise the adapter is created or refreshed.
     */
    private void showAdapter() {
        if (tempList == null) {
            return;
        }
        showZhuboList.clear();
        showZhuboList.addAll(tempList);
        if (showZhuboList == null || showZhuboList.size() == 0) {
            handler.sendEmptyMessage(111);
        } else if (adapter == null) {
            if (getActivity() != null) {
                adapter = new DirectoryListAdapter(getActivity(), showZhuboList);
                mZhuboList.setAdapter(adapter);
                mZhuboList.setOnItemClickListener(listener);
            }
        } else {
            // Reuses the adapter built in onActivityCreated or an earlier load, redrawing it with
            // the refilled list.
            adapter.setListItem(showZhuboList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the tapped row and swaps in XMLYZhuboAlbumFragment with the announcer id as argument
     * "Id", keeping this fragment on the back stack.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            if (getActivity() != null) {
                pos = position;
                // The announcer id is a long, narrowed to int for the Bundle.
                int id = (int) showZhuboList.get(position).getId();
                Fragment hotFragment = new XMLYZhuboAlbumFragment();
                FragmentTransaction hotFragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putInt("Id", id);
                hotFragment.setArguments(bundle);
                hotFragmentTransaction.replace(R.id.fragment_page, hotFragment);
                // Back returns to this instance, which still holds showZhuboList and pos.
                hotFragmentTransaction.addToBackStack(null);
                hotFragmentTransaction.commit();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Log.e("mp", "onStart....");
        // Posts 165 to the title activity's handler on each start, when the handler exists.
        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle
                    .sendEmptyMessage(165);
        }
    }
}
