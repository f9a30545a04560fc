/*
 * Fetches the songs for one id passed in the arguments, lists them, and hands one song or the
 * whole list to GeakMusicService for playback or for adding to a playlist. onActivityCreated reads
 * the preferences and the id, binds an adapter, and starts a TTPodMusicDetailList worker. The
 * worker runs requestByGet and parseJsonMulti to rebuild ttpodTitle. Handler message 98 runs
 * showAdapter on the main thread, which copies the songs into showTTPodTitle, queues one
 * album-image task per song and refreshes the list. 110 and 111 show the disconnect or empty image
 * instead. The click handlers read the last selected device uuid from the preferences and pass
 * showTTPodTitle to the service.
 */
package com.android.geakmusic.fragment.ttpod;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.android.geakmusic.adapter.TwoLineMusicAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.DownloadTTPodAlbumUrl;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPodMusicDetailFragment extends Fragment {

    private RelativeLayout mPlayAllText;
    private ImageView mAddAll;
    private ImageView mNoneMusic;
    private ListView mMusicList;
    private TwoLineMusicAdapter adapter;
    private ProgressDialog mProgressDialog;
    /**
     * Preferences named last_select_device: the uuid is used by the click handlers and MusicStream
     * by parseJsonMulti.
     */
    private SharedPreferences device_info;
    private TextView playAllMusic;

    /**
     * ttpodTitle is rebuilt on the worker thread; showTTPodTitle is the main-thread copy that the
     * adapter and service calls use.
     */
    private List<Music> ttpodTitle = new ArrayList<Music>();
    private List<Music> showTTPodTitle = new ArrayList<Music>();
    private int msgId;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // 98 means the parse finished, 110 means the request failed, and 111 means the parsed
            // list was empty; both failure paths hide the list.
            case 98:
                showAdapter();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                break;
            case 110:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mMusicList.setVisibility(View.GONE);
                    mNoneMusic.setVisibility(View.VISIBLE);
                    mNoneMusic.setImageResource(R.drawable.net_disconnect);
                }
                break;
            case 111:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mMusicList.setVisibility(View.GONE);
                    mNoneMusic.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
            }
        }
    };

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (GeakMusicService.mMusicService == null)
                return;
            // Clicks do nothing unless the service reports 1 from getRenderExist for the stored
            // uuid, whose default is GeakAudio.
            String uuid = device_info.getString("uuid", "GeakAudio");
            int result = GeakMusicService.mMusicService.getRenderExist(uuid);
            if (result != 1) {
                return;
            }
            switch (v.getId()) {
                // Play-all sends the whole list with owner control off, autoplay off and add
                // position -1, then starts sendPlayListToDeviceThread.
                case R.id.playallmusic:
                    GeakMusicService.mMusicService.setIsOwnerControl(false);
                    GeakMusicService.mMusicService.setmAutoPlay(false);
                    GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
                    GeakMusicService.mMusicService.setIsCanToAdd(false);
                    GeakMusicService.mMusicService
                            .setCurrentPlayListType(1);
                    GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
                    GeakMusicService.mMusicService.setToAddPosition(-1);
                    GeakMusicService.mMusicService.sendPlayListToDeviceThread();
                    break;
                // Add-all passes the list with add position -2 to downLoadPlayList, which needs
                // the activity, hence the null check.
                case R.id.add_all_menu_image:
                    if (getActivity() == null)
                        return;
                    GeakMusicService.mMusicService.setBindShow(true);

                    GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
                    GeakMusicService.mMusicService.setToAddPosition(-2);
                    GeakMusicService.mMusicService.downLoadPlayList(getActivity(), null);
                    break;
                default:
                    break;
            }
        }
    };

    public class TTPodMusicDetailList implements Runnable {

        /**
         * Holds the id captured at construction; the outer int field is widened to long when it is
         * passed in.
         */
        private long msgId;

        public TTPodMusicDetailList(long id) {
            this.msgId = id;
        }

        @Override
        public void run() {
            try {
                requestByGet(msgId);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception reaching here posts 110. JSON errors are swallowed inside
                // parseJsonMulti and end in 98 instead.
                handler.sendEmptyMessage(110);
            }
        }

    }

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (GeakMusicService.mMusicService != null) {
                String uuid = device_info.getString("uuid", "GeakAudio");
                // The default GeakAudio uuid means no device was chosen, so a toast is shown and
                // playback is not started.
                if (uuid == null || uuid.equals("GeakAudio")) {
                    Toast.makeText(getActivity(),
                            getString(R.string.uuid_is_null_toast), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The tapped row is both the playback position and the add position, and service
                // state is set before the URL check below.
                GeakMusicService.mMusicService.setIsOwnerControl(true);
                GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
                GeakMusicService.mMusicService.setIsCanToAdd(true);
                GeakMusicService.mMusicService.setMusicPosition(position);
                GeakMusicService.mMusicService
                        .setCurrentPlayListType(1);
                GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
                GeakMusicService.mMusicService.setToAddPosition(position);
                GeakMusicService.mMusicService.checkPlayMode();

                String currentURL = showTTPodTitle.get(position).getUrl();
                // Rows without a URL stop here, so no transport URI is sent for them.
                if (currentURL == null || currentURL.equals(""))
                    return;
                String metadata = GeakMusicService.mMusicService.getMetadata(showTTPodTitle, currentURL,
                        position);
                GeakMusicService.mMusicService.setPlayLocalMusic(false);
                GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.local_music_library_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null)
            return;

        // Must be loaded before the worker starts at the thread launch below, because
        // parseJsonMulti reads MusicStream from it.
        device_info = getActivity().getSharedPreferences("last_select_device",
                Context.MODE_PRIVATE);

        if (GeakMusicService.mMusicService != null) {
            GeakMusicService.mMusicService.setCurrentFragment(TTPodMusicDetailFragment.this);
        }

        // The caller must set an int under msgId; an absent key yields 0.
        msgId = getArguments().getInt("msgId");

        mPlayAllText = (RelativeLayout) getActivity().findViewById(R.id.play_all_text);
        mAddAll = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
        mAddAll.setOnClickListener(click);

        mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
        mMusicList = (ListView) getActivity().findViewById(R.id.listAllMusic);
        // Unlike the category list, songs are fetched on every view creation, even when older rows
        // are cached.
        new Thread(new TTPodMusicDetailList(msgId)).start();

        mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),
                true, true);

        playAllMusic = (TextView) getActivity().findViewById(R.id.playallmusic);
        playAllMusic.setOnClickListener(click);

        if (showTTPodTitle == null)
            return;
        // The adapter is bound at once to the current copy, which is empty on first entry, so
        // showAdapter normally only refreshes it.
        adapter = new TwoLineMusicAdapter(getActivity(), showTTPodTitle, 1);
        mMusicList.setAdapter(adapter);
        mMusicList.setOnItemClickListener(listener);

    }

    @Override
    public void onStart() {
        super.onStart();

        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(104);
        }
    }

    public void requestByGet(long msgId) throws Exception {
        String path = "http://api.dongting.com/recommend/quan_detail?id=" + msgId + "&f=f1580";
        // The id and base path are stored on the service before the request; with no service the
        // method returns before connecting.
        if (GeakMusicService.mMusicService == null)
            return;
        GeakMusicService.mMusicService.setBindId(msgId + "");
        GeakMusicService.mMusicService.setBindBaseUrl("http://api.dongting.com/recommend/quan_detail");
        URL url;
        url = new URL(path);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        try {
            urlConn.setConnectTimeout(5000);
            urlConn.connect();
            if (urlConn.getResponseCode() == 200) {
                String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
                // Clearing before the parse makes each fetch replace the previous songs rather
                // than append to them.
                ttpodTitle.clear();
                parseJsonMulti(result);
                handler.sendEmptyMessage(98);
            } else {
                handler.sendEmptyMessage(110);
            }
        } finally {
            urlConn.disconnect();
        }
    }

    /**
     * 解析json数据
     * 
     * @param strResult
     */
    private void parseJsonMulti(String strResult) {
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            int errorno = jsonObj.getInt("code");
            // Songs are read only when code is nonzero. Each song's url_list entries set its time,
            // so the last entry's duration wins. They also fill a bitrate-to-URL map that skips
            // empty URLs, where a repeated bitrate replaces the earlier URL. For example, entries
            // at 128 and 320 give two keys.
            if (errorno != 0) {
                String stream = device_info.getString(
                        "MusicStream",
                        "128");
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    Map<String, String> bitMusic = new HashMap<String, String>();
                    Music dataInfo = new Music();
                    dataInfo.setId(jsonObject.getInt("_id"));
                    dataInfo.setTitle(jsonObject.getString("name"));
                    dataInfo.setSinger(jsonObject.getString("singer_name"));
                    dataInfo.setAlbum(jsonObject.getString("album_name"));
                    dataInfo.setMetadataType(1);

                    JSONArray urlArray = jsonObject
                            .getJSONArray("url_list");
                    int count = urlArray.length();
                    for (int n = 0; n < count; n++) {
                        JSONObject urlListObject = (JSONObject) urlArray.opt(n);
                        int time = Util.formatStringTimeToMillSeconds(urlListObject
                                .getString("duration"));
                        dataInfo.setTime(time);

                        String url = urlListObject.getString("url");
                        String bitrate = urlListObject.getString("bitrate");
                        if (urlListObject != null && urlListObject.getString("url") != null
                                && !urlListObject.getString("url").equals("")) {
                            bitMusic.put(bitrate, url);
                        }
                    }

                    // TTPodUtils.getDataInfo receives the preferred stream, which defaults to 128,
                    // together with that map, and returns the Music that is stored.
                    dataInfo = TTPodUtils.getDataInfo(stream, dataInfo, bitMusic);
                    ttpodTitle.add(dataInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAdapter() {
        // A null list is replaced with an empty one, and nothing is shown for this message.
        if (ttpodTitle == null) {
            ttpodTitle = new ArrayList<Music>();
            return;
        }
        showTTPodTitle.clear();
        showTTPodTitle.addAll(ttpodTitle);
        if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
            handler.sendEmptyMessage(111);
            return;
        }
        mPlayAllText.setVisibility(View.VISIBLE);
        // One image task per song goes to the service's executor; without a service no images are
        // requested.
        for (int i = 0, size = showTTPodTitle.size(); i < size; i++) {
            if (GeakMusicService.mMusicService != null) {
                GeakMusicService.mMusicService.executorService
                        .submit(new DownloadTTPodAlbumUrl.TTPodAlbumImageList(showTTPodTitle.get(i)));
            }
        }
        mPlayAllText.setVisibility(View.VISIBLE);
        // The adapter is normally already bound from onActivityCreated, so this usually updates it
        // with list type 1.
        if (adapter == null) {
            adapter = new TwoLineMusicAdapter(getActivity(), showTTPodTitle, 1);
            mMusicList.setAdapter(adapter);
            mMusicList.setOnItemClickListener(listener);
        } else {
            adapter.setListItem(showTTPodTitle, 1);
            adapter.notifyDataSetChanged();
        }
    }
}
