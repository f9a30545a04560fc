/*
 * Shows a list of popular items fetched from a remote paged endpoint, and opens a detail fragment
 * for the tapped item. onStart starts a worker thread running requestByGet, which downloads one
 * page, appends its entries to ttpodTitle through parseJsonMulti and posts a result code to
 * handler. On the main thread, handler runs showAdapter, which copies the accumulated entries into
 * showTTPodTitle, binds or refreshes the adapter and schedules the next page until all_page is
 * reached. The lists live on the fragment instance, so a fragment that returns from the back stack
 * rebinds the cached list instead of fetching again.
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
import com.android.geakmusic.adapter.DirectoryListAdapter;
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

public class TTPodMusicPopularFragment extends Fragment {
    private ListView mPopularList;
    private ImageView mNoneMusic;
    /**
     * parseJsonMulti appends every fetched page here on a worker thread, so the list grows across
     * pages and is never cleared in this class.
     */
    private List<Music> ttpodTitle = new ArrayList<Music>();
    /**
     * Main-thread snapshot of ttpodTitle; the adapter and the click listener index into it.
     */
    private List<Music> showTTPodTitle = new ArrayList<Music>();
    /**
     * Page count from the last parsed response; it stays 0 until a page parses, and while it is 0
     * showAdapter never requests another page.
     */
    private int all_page = 0;
    /**
     * Next page to request; it starts at 1, and showAdapter increments it before each follow-up
     * fetch.
     */
    private int downPage = 1;
    private ProgressDialog mProgressDialog;
    private DirectoryListAdapter adapter;
    /**
     * Last tapped row, reselected when onStart rebinds the cached list.
     */
    private int pos;
    // Set while a worker is fetching the list. Read and written only on the main thread.
    private boolean mRequesting;
    // 97: page loaded, 110: request failed, 111: nothing to show
    private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            // Every reply clears the flag, whether it succeeded or failed, so a later onStart can
            // retry while the list is still empty.
            mRequesting = false;
            switch (msg.what) {
                case 110:
                    // Network exception or non-200 reply: the list is hidden and the disconnect
                    // image is shown in its place.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null) {
                        mPopularList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                        mNoneMusic.setImageResource(R.drawable.net_disconnect);
                    }
                    break;
                // A JSON error inside parseJsonMulti is swallowed, so this code also arrives with
                // no new entries, and showAdapter may then post 111.
                case 97:
                    showAdapter();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                case 111:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // Same empty view as 110, but the image resource is left unchanged.
                    if (mNoneMusic != null) {
                        mPopularList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // The views are looked up later from the activity in onActivityCreated, not from this
        // inflated root.
        return inflater.inflate(R.layout.qting_channel_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            if (GeakMusicService.mMusicService != null) {
                // Skipped when the service instance has not been created yet.
                GeakMusicService.mMusicService.setCurrentFragment(this);
            }
            mPopularList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
            mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(103);
        }
        // An empty cache means first display or an earlier failed load, so page downPage is
        // fetched unless a fetch is already running.
        if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
            if (mRequesting) return;
            mRequesting = true;
            new Thread(new TTPodPopularList(downPage)).start();
            // The dialog is cancelable, and handler dismisses it on whichever result code arrives.
            mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),
                    true, true);
        } else {
            // Cached entries: a new adapter is bound to the list found in onActivityCreated, and
            // the last tapped row is restored if it is still in range.
            adapter = new DirectoryListAdapter(getActivity(), showTTPodTitle);
            mPopularList.setAdapter(adapter);
            mPopularList.setOnItemClickListener(listener);
            if (pos < showTTPodTitle.size()) {
                mPopularList.setSelection(pos);
            }
        }
    }
    
    public class TTPodPopularList implements Runnable {
        /**
         * The page is captured at construction, so later changes to the fragment's downPage do not
         * affect a fetch that is already running.
         */
        private int downPage;
        
        public TTPodPopularList(int downPage) {
            this.downPage = downPage;
        }
        
        public void run() {
            try {
                requestByGet(downPage);
            } catch (final Exception e) {
                e.printStackTrace();
                // Any exception, such as a connect timeout or an I/O error, becomes code 110.
                handler.sendEmptyMessage(110);
            }
        }
    }
    
    public void requestByGet(final int downPage) throws Exception {
        // The page number is the only variable part of the query string.
        String path = "http://api.dongting.com/recommend/hotlist?page=" + downPage
                + "&f=f1580";
        URL url = new URL(path);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        try {
            // Only the connect phase has a 5-second limit; no read timeout is set here.
            urlConn.setConnectTimeout(5000);
            urlConn.connect();
            if (urlConn.getResponseCode() == 200) {
                String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
                parseJsonMulti(result);
                // Sent after parsing even when parsing added nothing.
                handler.sendEmptyMessage(97);
            } else {
                handler.sendEmptyMessage(110);
            }
        } finally {
            // Runs on both the success path and the failure path, releasing the connection.
            urlConn.disconnect();
        }
    }

    private void parseJsonMulti(final String strResult) {
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            int errorno = jsonObj.getInt("code");
            // Entries are read only when code is nonzero; any other reply adds nothing and leaves
            // all_page unchanged.
            if (errorno != 0) {
                JSONObject jsonExtra = jsonObj.getJSONObject("extra");
                jsonExtra.getInt("size");
                all_page = jsonExtra.getInt("all_page");
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    // A non-object element makes this cast throw ClassCastException, which escapes
                    // the JSONException catch and becomes 110 in run, so 97 is never sent.
                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    Music dataInfo = new Music();
                    dataInfo.setId(jsonObject.getInt("msg_id"));
                    dataInfo.setTitle(jsonObject.getString("title"));
                    dataInfo.setImageUrl(jsonObject.getString("pic_url"));
                    dataInfo.setMetadataType(1);
                    ttpodTitle.add(dataInfo);
                }
            }
        } catch (final JSONException e) {
            // A missing key ends the loop; entries added before it are kept, and the caller still
            // reports success.
            e.printStackTrace();
        }
    }
    
    private void showAdapter() {
        if (ttpodTitle != null) {
            showTTPodTitle.clear();
            // The snapshot holds every page so far, not just the newest: with 20 entries per page
            // it holds 40 after page 2.
            showTTPodTitle.addAll(ttpodTitle);
            // keep fetching the following pages in the background
            if (downPage < all_page) {
                downPage++;
                if (GeakMusicService.mMusicService != null) {
                    // The service's executor is used when the service exists; otherwise a plain
                    // thread runs the fetch.
                    GeakMusicService.mMusicService.executorService.submit(new Thread(new TTPodPopularList(downPage)));
                } else {
                    new Thread(new TTPodPopularList(downPage)).start();
                }
            }
            if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
                handler.sendEmptyMessage(111);
            } else {
                // Only the first bind creates the adapter, and later pages just refresh it; while
                // detached nothing is bound, and the next page tries again.
                if (adapter == null) {
                    if (getActivity() != null) {
                        adapter = new DirectoryListAdapter(getActivity(), showTTPodTitle);
                        mPopularList.setAdapter(adapter);
                        mPopularList.setOnItemClickListener(listener);
                    }
                } else {
                    adapter.setListItem(showTTPodTitle);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            if (getActivity() != null) {
                // Saved so that onStart can reselect this row after the detail fragment is popped.
                pos = position;
                int msgId = (int) showTTPodTitle.get(position).getId();
                ttpodTitle.get(position).getImageUrl();
                Fragment ttpodDetailFragment = new TTPodMusicDetailFragment();
                FragmentManager ttpodDetailFragmentManager = getActivity()
                        .getSupportFragmentManager();
                FragmentTransaction ttpodDetailFragmentTransaction = ttpodDetailFragmentManager
                        .beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putInt("msgId", msgId);
                
                ttpodDetailFragment.setArguments(bundle);
                // Replacing the page container and adding to the back stack means Back returns
                // here, where onStart shows the cached list without refetching.
                ttpodDetailFragmentTransaction.replace(R.id.fragment_page, ttpodDetailFragment);
                ttpodDetailFragmentTransaction.addToBackStack(null);
                ttpodDetailFragmentTransaction.commit();
            }
        }
    };
}
