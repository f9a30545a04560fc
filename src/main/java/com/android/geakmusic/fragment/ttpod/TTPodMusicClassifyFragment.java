/*
 * Loads a list of category tags over HTTP and opens a detail fragment for the tapped tag. When no
 * tags are loaded yet, onActivityCreated shows a progress dialog and starts a TTPodClassifyList
 * worker, which runs requestByGet and parseJsonMulti to fill ttpodTitle. The worker reports back
 * through handler messages, which run on the main thread. 105 calls showAdapter, which copies
 * ttpodTitle into showTTPodTitle and binds or refreshes the AlbumPageAdapter. An empty copy posts
 * 111, and a failed request posts 110. The fields outlive the view, so a recreated view rebinds
 * the cached list without fetching again.
 */
package com.android.geakmusic.fragment.ttpod;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AlbumPageAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPodMusicClassifyFragment extends Fragment {

    private ListView mClassifyList;
    /**
     * ttpodTitle is filled on the worker thread, while showTTPodTitle is the main-thread copy that
     * the adapter and the click listener index into.
     */
    private List<Music> ttpodTitle = new ArrayList<Music>();
    private List<Music> showTTPodTitle = new ArrayList<Music>();
    private AlbumPageAdapter adapter;

    private ProgressDialog mProgressDialog;
    private ImageView mNoneMusic;

    /**
     * Row last tapped, kept so the list can scroll back to it when the view is rebuilt.
     */
    private int pos;

    // Set while a worker is fetching the tags. Read and written only on the main thread.
    private boolean mRequesting;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message clears the flag, so a later onActivityCreated that finds no tags can
            // start a new request.
            mRequesting = false;
            switch (msg.what) {
            // 105 means the fetch succeeded, 111 means the copied list was empty, and 110 means
            // the request failed; 110 also hides the list and swaps in the disconnect image.
            case 105:
                showAdapter();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                break;
            case 111:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mNoneMusic.setVisibility(View.VISIBLE);
                }
                break;
            case 110:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mClassifyList.setVisibility(View.GONE);
                    mNoneMusic.setVisibility(View.VISIBLE);
                    mNoneMusic.setImageResource(R.drawable.net_disconnect);
                }
                break;
            default:
                break;
            }
        }
    };

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (getActivity() == null)
                return;

            pos = position;
            // Cast to int because the id travels as an int in the Bundle; parseJsonMulti set it
            // from getInt, so no digits are lost.
            int msgId = (int) showTTPodTitle.get(position).getId();
            String iamgeUrl = showTTPodTitle.get(position).getImageUrl();
            // The detail fragment receives this base path along with the tag id and image.
            String basePath = "http://api.dongting.com/recommend/classify_detail";

            Fragment ttpodClaDetFragment = new TTPodMusicClassifyDetailFragment();
            FragmentManager ttpodClaDetFragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ttpodClaDetFragmentTransaction = ttpodClaDetFragmentManager
                    .beginTransaction();

            Bundle bundle = new Bundle();
            bundle.putInt("msgId", msgId);
            bundle.putString("imageUrl", iamgeUrl);
            bundle.putString("basePath", basePath);
            ttpodClaDetFragment.setArguments(bundle);

            ttpodClaDetFragmentTransaction.replace(R.id.fragment_page, ttpodClaDetFragment);
            // Adding to the back stack makes Back return here, where the cached showTTPodTitle and
            // pos are reused.
            ttpodClaDetFragmentTransaction.addToBackStack(null);
            ttpodClaDetFragmentTransaction.commit();

        }
    };

    public class TTPodClassifyList implements Runnable {

        @Override
        public void run() {
            // Any I/O or other exception becomes message 110. JSON errors are caught inside
            // parseJsonMulti, so a malformed body still ends in 105.
            try {
                requestByGet();
            }catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(110);
            }
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qting_channel_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getActivity() == null)
            return;

        if (GeakMusicService.mMusicService != null) {
            GeakMusicService.mMusicService.setCurrentFragment(TTPodMusicClassifyFragment.this);
        }

        // Views are looked up through the activity rather than through the inflated root.
        mClassifyList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
        mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);

        // A fetch starts only when nothing is cached; otherwise the else branch rebinds the
        // existing rows.
        if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
            if (!mRequesting) {
                mRequesting = true;
                new Thread(new TTPodClassifyList() {
                }).start();
            }
            // The dialog is cancelable, so the user can dismiss it before the worker answers.
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),
                    true, true);
        } else {
            adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
            mClassifyList.setAdapter(adapter);
            mClassifyList.setOnItemClickListener(listener);
            // Guards setSelection against a remembered row beyond the current list size.
            if (pos < showTTPodTitle.size())
                mClassifyList.setSelection(pos);
        }

    }

    @Override
    public void onStart() {
        super.onStart();

        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(103);
        }
    }

    public void requestByGet() throws Exception {
        String path = "http://api.dongting.com/recommend/classify_list?f=f1580";
        URL url;
        url = new URL(path);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        try {
            urlConn.setConnectTimeout(5000);
            urlConn.connect();

            // Only HTTP 200 is parsed; any other status posts 110.
            if (urlConn.getResponseCode() == 200) {
                String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
                parseJsonMulti(result);
                handler.sendEmptyMessage(105);
            } else {
                handler.sendEmptyMessage(110);
            }
        } finally {
            // Disconnecting in finally releases the connection even when reading or parsing
            // throws.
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
            // Tags are read only when code is nonzero. data holds groups, each with its own data
            // array of tags, and every tag becomes a Music holding the id, name, small picture and
            // metadata type 1. For example, two groups of 3 and 4 tags append 7 entries.
            int errorno = jsonObj.getInt("code");
            if (errorno != 0) {
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONArray arrayObject = ((JSONObject) jsonArray.opt(i))
                            .getJSONArray("data");
                    for (int n = 0; n < arrayObject.length(); n++) {
                        JSONObject arrayObj = (JSONObject) arrayObject.opt(n);
                        Music dataInfo = new Music();
                        dataInfo.setId(arrayObj.getInt("tag_id"));
                        dataInfo.setTitle(arrayObj.getString("tag_name"));
                        dataInfo.setImageUrl(arrayObj
                                .getString("small_pic_url"));
                        dataInfo.setMetadataType(1);
                        ttpodTitle.add(dataInfo);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAdapter() {
        if (ttpodTitle == null)
            return;
        // Runs on the main thread through message 105, after the worker has finished writing
        // ttpodTitle.
        showTTPodTitle.clear();
        showTTPodTitle.addAll(ttpodTitle);
        if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
            // An empty result posts 111, which dismisses the dialog and shows the empty-list
            // image.
            handler.sendEmptyMessage(111);
            return;
        }
        // The first load creates the adapter and click listener; later loads push the new rows
        // into the existing adapter.
        if (adapter == null) {
            if (getActivity() == null)
                return;
            adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
            mClassifyList.setAdapter(adapter);
            mClassifyList.setOnItemClickListener(listener);
        } else {
            adapter.setListItem(showTTPodTitle);
            adapter.notifyDataSetChanged();
        }
    }
}
