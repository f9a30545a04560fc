/*
 * Fetches one numbered list of tracks from the selected device and shows the file names in a list;
 * tapping an entry starts playback of that position on the device. onActivityCreated finds the
 * views and opens a loading dialog. onStart reads the list number, posts a title message, creates
 * the list's text file and starts a worker thread. The worker asks the service for the list, turns
 * each entry into a Music title, and reports 1001, 1002 or 1003 to the handler, which fills the
 * adapter or shows the empty or disconnected image. bindMusicList is written by the worker and
 * read by showAdapter, both under the fragment's monitor.
 */
package com.android.geakmusic.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.dream.FavouriteList;
import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.BindListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.function.CreateFiles;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BindListMusicFragment extends Fragment {

    private ListView mBindListView;
    private SharedPreferences device_info;
    private ImageView mNoneMusic;
    private ProgressDialog mProgressDialog;

    /**
     * Taken from the arguments in onStart; it picks the title message, the file name and the
     * service request, and the click listener passes it to playback.
     */
    private int bindListNum;

    private BindListAdapter adapter;
    private List<Music> bindMusicList = new ArrayList<Music>();
    /**
     * Separate copy given to the adapter, so clearing bindMusicList in a later fetch does not
     * change what is on screen.
     */
    private List<Music> showMusicList = new ArrayList<Music>();
    private List<FavouriteList> bindList = new ArrayList<FavouriteList>();
    private MetadataInfo bindInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qting_channel_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null) return;

        device_info = getActivity().getSharedPreferences("last_select_device", Activity.MODE_PRIVATE);
        mBindListView = (ListView)getActivity().findViewById(R.id.qingting_channel_list);

        mNoneMusic = (ImageView)getActivity().findViewById(R.id.down_none_music_image);
        // The dialog is indeterminate and cancelable; it is closed by any handler case or by
        // onDestroyView.
        mProgressDialog = ProgressDialog.show(getActivity(), null , getString(R.string.loading), true, true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments are required here; a missing key reads as 0, the first list.
        bindListNum = getArguments().getInt("bind_list_num");
        if (TitleMainActivity.mUpdateTitleHandle != null) {
            // Only numbers 0 to 5 post a title message; any other number leaves the title as it
            // was.
            if (bindListNum == 0) {
                TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(158);
            } else if (bindListNum == 1) {
                TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(159);
            } else if (bindListNum == 2) {
                TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(135);
            } else if (bindListNum == 3) {
                TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(136);
            } else if (bindListNum == 4) {
                TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(137);
            }

            if (bindListNum == 5){
                TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(160);
            }
        }

        // Without the service, no file is created and no thread starts, so the dialog stays until
        // the user cancels it or the view is destroyed.
        if (GeakMusicService.mMusicService != null) {
            GeakMusicService.mMusicService.setCurrentFragment(this);
            try {
                // A failure to create the file is only logged; the fetch still goes ahead.
                CreateFiles.CreateText(getBuildPlayListPath(bindListNum));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A new thread starts on every onStart, so coming back to this fragment fetches the
            // list again.
            new Thread(new GetBindListThread(bindListNum)).start();
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the dialog before the view goes away so it does not outlive the fragment's
        // screen.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroyView();
    }

    // 1001: list loaded, 1002: request failed, 1003: list empty
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                // The no-argument Handler binds to the looper of the thread that built the
                // fragment, so these cases run there and can touch views even though the worker
                // thread sent the message.
                case 1001:
                    showAdapter();
                    if(mProgressDialog != null && mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
                    break;
                case 1002:
                    if(mProgressDialog != null && mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null) {
                        // Only the failure case swaps in the disconnect image; the empty case
                        // shows whatever image the layout already holds.
                        mNoneMusic.setImageResource(R.drawable.net_disconnect);
                        mNoneMusic.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1003:
                    if(mProgressDialog != null && mProgressDialog.isShowing()){
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null) {
                        mNoneMusic.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;

            }
        }
    };

    public String getBuildPlayListPath(int bindListNum) {
        // For example, list number 2 gives "<shareDir>/bindList2.txt". This needs a non-null
        // service; onStart calls it only after checking.
        final String bindPlayListPath = GeakMusicService.mMusicService.getShareDir()+"/bindList"+bindListNum+".txt";
        return bindPlayListPath;
    }

    public class GetBindListThread implements Runnable {

        private int bindListNum;

        public GetBindListThread(int bindListNum){
            this.bindListNum = bindListNum;
        }

        @Override
        public void run() {

            // Clearing under the fragment's lock keeps showAdapter from copying a half-cleared
            // list.
            synchronized (BindListMusicFragment.this) {
                if (bindMusicList == null) bindMusicList = new ArrayList<Music>();
                bindMusicList.clear();
            }

            // "GeakAudio" is the fallback when no device uuid was saved. The fetch still sends it,
            // while the click listener refuses to play for it.
            final String uuid = device_info.getString("uuid", "GeakAudio");
            bindInfo = new MetadataInfo();
            bindInfo = GeakMusicService.mMusicService.getGEAKDeviceInterList(uuid, bindListNum);
            // A null result means the request itself failed (1002); a result that parses to a null
            // or empty list means there is nothing to show (1003).
            if (bindInfo == null) {
                mHandler.sendEmptyMessage(1002);
            } else {
                bindList = bindInfo.parseInterListJson(bindInfo.getMetadata());
                if (bindList == null || bindList.size() == 0) {
                    mHandler.sendEmptyMessage(1003);
                } else {
                    int mListSize = bindList.size();
                    synchronized (BindListMusicFragment.this) {
                        // Only each entry's file name is kept, as the title; additions happen
                        // under the lock so showAdapter sees the list either before or after the
                        // whole batch.
                        for (int i = 0; i < mListSize; i++) {
                            Music mMusic = new Music();
                            mMusic.setTitle(bindList.get(i).getFileName());
                            bindMusicList.add(mMusic);
                        }
                    }
                    mHandler.sendEmptyMessage(1001);
                }
            }
        }
    }

    private synchronized void showAdapter() {
        if (bindMusicList == null) {
            bindMusicList = new ArrayList<Music>();
            mNoneMusic.setVisibility(View.VISIBLE);
        } else {
            if(showMusicList == null) {
                showMusicList = new ArrayList<Music>();
            }
            // The list is refilled rather than replaced, so the adapter keeps pointing at the same
            // list object.
            showMusicList.clear();
            showMusicList.addAll(bindMusicList);

            if (showMusicList != null && showMusicList.size() != 0) {
                // The first non-empty result creates the adapter and attaches the click listener;
                // later results reuse it through setListItem and a refresh. If the activity is
                // gone, nothing is attached.
                if (adapter == null) {
                    if (getActivity() != null) {
                        adapter = new BindListAdapter(getActivity(), showMusicList);
                        mBindListView.setAdapter(adapter);
                        mBindListView.setOnItemClickListener(listener);
                    }
                } else {
                    adapter.setListItem(showMusicList);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // An empty copy shows the no-music image; any earlier adapter keeps its rows.
                mNoneMusic.setVisibility(View.VISIBLE);
            }
        }
    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            if (GeakMusicService.mMusicService != null) {
                // Before playing, the service's playlist and add-to-list state is reset so the
                // device list, not an earlier local playlist, drives playback.
                GeakMusicService.mMusicService.setIsOwnerControl(false);
                final String uuid = device_info.getString("uuid", "GeakAudio");
                // Playback is started only for a saved device uuid; with the fallback value the
                // tap does nothing beyond the flag above.
                if (uuid != null && !uuid.equals("GeakAudio")) {
                    GeakMusicService.mMusicService.setNowPlayList(null);
                    GeakMusicService.mMusicService.setCurrentPlayListType(0);
                    GeakMusicService.mMusicService.setIsCanToAdd(false);
                    GeakMusicService.mMusicService.setMusicPosition(position);
                    GeakMusicService.mMusicService.setToAddPlayList(null);
                    GeakMusicService.mMusicService.setToAddPosition(-1);
                    // The list number and tapped position identify the track on the device; the
                    // service starts its own thread to play it.
                    GeakMusicService.mMusicService.startPlayBuiltThread(uuid, bindListNum, position);
                }
            }
        }
    };
}
