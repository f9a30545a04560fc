/*
 * Shows one album's audio tracks in a list and hands them to the shared music service for playback
 * on the selected device. Pages are fetched one at a time on worker threads by XMLYTracksList,
 * which appends each page to tempList and posts message 105. The handler then runs showAdapter on
 * the main thread, which copies tempList into showZBTracksList, refreshes the list and, while
 * audioIsLastPage is 0, queues the next page. A row tap plays from that track. The play-all button
 * sends the whole list to the device, and the add-all image sets up the service to download the
 * album itself.
 */
package com.android.geakmusic.tingtingfm;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.BindListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.ArrayList;
import java.util.List;

public class TTFMAlbumAudiosFragment extends Fragment {
    private RelativeLayout mPlayAllText;
    private ImageView mAddAll;
    private ImageView mNoneMusic;
    private TextView playAllMusic;
    private ListView mZhuboTraclsList;
    private BindListAdapter adapter;
    private ProgressDialog mProgressDialog;
    /**
     * Grows across pages and is appended to from worker threads. It is never cleared here, so it
     * holds every track fetched since the fragment was created.
     */
    private List<Music> tempList = new ArrayList<Music>();// 所有的歌曲
    /**
     * The list the adapter shows and the service receives. Each 105 message replaces its contents
     * with those of tempList instead of assigning a new list, so references held by the adapter
     * and the service stay current.
     */
    private List<Music> showZBTracksList = new ArrayList<Music>();
    private int albumId;
    private SharedPreferences device_info;
    private int page = 1;
    /**
     * Static flag shared by every instance. 0 means more pages follow. Nothing here sets it, so
     * with its starting value of 1 paging stops after the first page.
     */
    public static int audioIsLastPage = 1;
    /**
     * Row to scroll back to when the view is rebuilt with tracks already loaded.
     */
    private int pos;
    /**
     * Stops onActivityCreated from starting a second first-page fetch while one is running.
     * Messages 105 and 110 clear it.
     */
    private boolean isLoading = false;
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A page arrived. The dialog is dismissed only after the list is rebuilt.
                case 105:
                    isLoading = false;
                    showAdapter();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 110:// 网络连接不上 或者服务器不能正常使用
                    isLoading = false;
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // The disconnect image appears only if nothing is loaded yet, so a failed
                    // later page leaves the tracks already shown in place.
                    if (mNoneMusic != null && showZBTracksList.size() == 0) {
                        mZhuboTraclsList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                        mNoneMusic.setImageResource(R.drawable.net_disconnect);
                    }
                    break;
                // Posted by showAdapter when loading ended with no tracks.
                case 111:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    if (mNoneMusic != null) {
                        mZhuboTraclsList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // Without the service the tap is ignored. The default "GeakAudio" counts the same as
            // no saved device, so the user gets a toast instead of playback.
            if (GeakMusicService.mMusicService != null) {
                String uuID = device_info.getString("uuid", "GeakAudio");
                if (uuID == null || uuID.equals("GeakAudio")) {

                    Toast.makeText(getActivity(),
                            getString(R.string.uuid_is_null_toast),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The same list and position go to the service as both the now-playing and the
                    // to-add list. Positions are therefore indexes into showZBTracksList.
                    GeakMusicService.mMusicService.setIsOwnerControl(true);
                    GeakMusicService.mMusicService
                            .setNowPlayList(showZBTracksList);
                    GeakMusicService.mMusicService.setIsCanToAdd(true);
                    GeakMusicService.mMusicService.setMusicPosition(position);

                    GeakMusicService.mMusicService.setCurrentPlayListType(1);

                    GeakMusicService.mMusicService
                            .setToAddPlayList(showZBTracksList);
                    GeakMusicService.mMusicService.setToAddPosition(position);
                    GeakMusicService.mMusicService
                            .checkPlayMode();

                    String playUri = showZBTracksList.get(position).getUrl();
                    // Rows with a null or empty URL are configured in the service but nothing is
                    // sent to the device.
                    if (playUri != null
                            && !playUri.equals("")) {
                        String metadata = GeakMusicService.mMusicService
                                .getMetadata(showZBTracksList, playUri,
                                        position);
                        GeakMusicService.mMusicService.setPlayLocalMusic(false);
                        GeakMusicService.mMusicService
                                .ctrlPointTransportUriDispense(playUri,
                                        metadata);

                    }
                }
            }
        }
    };

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons act only when getRenderExist reports 1 for the saved device id. Any
            // other result ignores the click.
            if (GeakMusicService.mMusicService != null) {
                String uuID = device_info.getString("uuid", "GeakAudio");

                int resultCont = GeakMusicService.mMusicService.getRenderExist(uuID);
                if (resultCont == 1) {
                    switch (v.getId()) {
                        case R.id.playallmusic:
                            GeakMusicService.mMusicService.setIsOwnerControl(false);

                            GeakMusicService.mMusicService.setmAutoPlay(false);
                            GeakMusicService.mMusicService.setNowPlayList(showZBTracksList);
                            GeakMusicService.mMusicService.setIsCanToAdd(false);
                            GeakMusicService.mMusicService.setCurrentPlayListType(1);
                            GeakMusicService.mMusicService.setToAddPlayList(showZBTracksList);
                            // To-add position -1 here, -2 for add-all and the tapped index for a
                            // row click are the values this class passes to the service.
                            GeakMusicService.mMusicService.setToAddPosition(-1);

                            GeakMusicService.mMusicService
                                    .sendPlayListToDeviceThread();
                            break;
                        // The endpoint, key, secret, interface path and id parameter name match
                        // those XMLYTracksList signs, so the service can fetch the album pages
                        // itself.
                        case R.id.add_all_menu_image:
                            if (getActivity() != null) {
                                GeakMusicService.mMusicService
                                        .setBindId(albumId + "");
                                GeakMusicService.mMusicService
                                        .setBindBaseUrl("http://open.api.tingtingfm.com/ting/album_audios");
                                GeakMusicService.mMusicService
                                        .setBindAccount("YOUR_TTFM_KEY");
                                GeakMusicService.mMusicService
                                        .setBindSecret("YOUR_TTFM_SECRET");
                                GeakMusicService.mMusicService
                                        .setBindInterfaceAddr("/ting/album_audios");
                                GeakMusicService.mMusicService
                                        .setBindIdName("album_id");
                                GeakMusicService.mMusicService.setBindShow(true);
                                GeakMusicService.mMusicService
                                        .setToAddPlayList(showZBTracksList);
                                GeakMusicService.mMusicService
                                        .setToAddPosition(-2);
                                GeakMusicService.mMusicService.downLoadPlayList(
                                        getActivity(), null);
                            }

                            break;

                        default:
                            break;
                    }

                }
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.local_music_library_activity,
                container, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            if (GeakMusicService.mMusicService != null) {
                GeakMusicService.mMusicService.setCurrentFragment(this);
            }
            device_info = getActivity().getSharedPreferences(
                    "last_select_device", 0);
            // The caller must supply an "AlbumId" int argument. Without arguments this call
            // throws.
            albumId = getArguments().getInt("AlbumId");

            mZhuboTraclsList = (ListView) getActivity().findViewById(
                    R.id.listAllMusic);
            mPlayAllText = (RelativeLayout) getActivity().findViewById(
                    R.id.play_all_text);

            mAddAll = (ImageView) getActivity().findViewById(
                    R.id.add_all_menu_image);// 添加整个列表所有歌曲到歌曲库
            mAddAll.setOnClickListener(click);

            mNoneMusic = (ImageView) getActivity().findViewById(
                    R.id.local_none_music_image);// 没有歌曲时候显示没有歌曲的图片
            playAllMusic = (TextView) getActivity().findViewById(
                    R.id.playallmusic);
            playAllMusic.setOnClickListener(click);
            // When the view is rebuilt from the back stack the instance keeps showZBTracksList, so
            // the existing tracks are re-bound and no fetch is made.
            if (showZBTracksList == null || showZBTracksList.size() == 0) {
                if (!isLoading) {
                    isLoading = true;
                    new Thread(new XMLYTracksList(albumId, page)).start();
                }
                // The dialog is cancelable, and a later 105, 110 or 111 message dismisses it.
                mProgressDialog = ProgressDialog.show(getActivity(), null,
                        getString(R.string.loading), true, true);

            } else {
                adapter = new BindListAdapter(getActivity(), showZBTracksList);

                mZhuboTraclsList.setAdapter(adapter);
                mZhuboTraclsList.setOnItemClickListener(listener);
                if (pos < showZBTracksList.size()) {
                    mZhuboTraclsList.setSelection(pos);
                }
            }
        }
    }

    /**
     * Runs on the main thread through the handler. Example: page 1 returns 20 tracks with
     * audioIsLastPage 0, so page becomes 2 and a fetch is queued. When it returns 15 more,
     * tempList holds 35, the list is replaced with all 35 and the adapter is notified.
     */
    private synchronized void showAdapter() {
        if (tempList != null) {
            showZBTracksList.clear();
            showZBTracksList.addAll(tempList);
            if (audioIsLastPage == 0) {//不是最后一页
                page = page + 1;
                // Uses the service's executor, so mMusicService must be non-null whenever a page
                // arrives and more remain.
                GeakMusicService.mMusicService.executorService.submit(new Thread(
                        new XMLYTracksList(albumId, page)));
            }
            if (showZBTracksList == null || showZBTracksList.size() == 0) {
                handler.sendEmptyMessage(111);
            } else {
                mPlayAllText.setVisibility(View.VISIBLE);
                // The first non-empty result creates the adapter. Later pages only swap its items,
                // keeping the scroll position.
                if (adapter == null) {
                    if (getActivity() != null) {
                        adapter = new BindListAdapter(getActivity(), showZBTracksList);
                        mZhuboTraclsList.setAdapter(adapter);
                        mZhuboTraclsList.setOnItemClickListener(listener);
                    }
                } else {
                    adapter.setListItem(showZBTracksList);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies albumId and page when it is built, so later changes to the fragment's page do not
     * affect a fetch already running.
     */
    private class XMLYTracksList implements Runnable {
        private int albumId = 0;

        private int page;

        public XMLYTracksList(int albumId, int page) {
            super();
            this.albumId = albumId;
            this.page = page;

        }

        @Override
        public void run() {
            // The signature input joins the interface path, "_", the same query parameters in the
            // same order as the URL, "_" and the secret. Changing either string without the other
            // would break the sign match.
            String tSign = "/ting/album_audios"
                    + "_" + "album_id" + "=" + albumId + "&key="
                    + "YOUR_TTFM_KEY" + "&page=" + page + "_"
                    + "YOUR_TTFM_SECRET";
            String url = "http://open.api.tingtingfm.com/ting/album_audios" + "?" + "album_id" + "="
                    + albumId + "&key=" + "YOUR_TTFM_KEY" + "&page="
                    + page + "&sign="
                    + TTSignGet.getTTFMSign(tSign);

            String returnJson = Https.httpURLGet(url);
            // An empty body is taken as a network or server failure.
            if (returnJson.equals("")) {
                handler.sendEmptyMessage(110);
            } else {
                List<Music> tempPageList = TTParseJson.parseAlbumAudio(returnJson);
                // An empty page when nothing is loaded yet still posts 105 with an empty list, so
                // showAdapter shows the no-music image through 111. After earlier pages it returns
                // silently and no further page is requested.
                if (tempPageList == null || tempPageList.size() == 0) {
                    if (tempList == null || tempList.size() == 0) {
                        tempPageList = new ArrayList<>();
                    } else {
                        return;
                    }
                }
                // Appended from a worker thread while showAdapter on the main thread may read the
                // same list.
                tempList.addAll(tempPageList);
                handler.sendEmptyMessage(105);
            }
        }
    }
}
