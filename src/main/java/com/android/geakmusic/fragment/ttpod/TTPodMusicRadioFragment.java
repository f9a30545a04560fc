/*
 * Shows a flat list of radio tags fetched in a single request, with no paging, and opens a detail
 * fragment for the tapped tag. onActivityCreated starts a worker thread running requestByGet,
 * which downloads the response, flattens its nested groups into ttpodTitle with parseJsonMulti and
 * posts a result code to handler. On the main thread, handler calls showAdapter to copy the
 * entries into showTTPodTitle and bind or refresh the adapter. The entries live on the fragment
 * instance, so returning from the back stack rebinds the cached list instead of requesting again.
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

public class TTPodMusicRadioFragment extends Fragment {
    private ListView mRadioList;
    private ImageView mNoneMusic;
    /**
     * parseJsonMulti fills this on the worker thread; nothing in this class clears it.
     */
    private List<Music> ttpodTitle = new ArrayList<Music>();
    /**
     * Main-thread copy of ttpodTitle; the adapter and the click listener index into it.
     */
    private List<Music> showTTPodTitle = new ArrayList<Music>();
    private ProgressDialog mProgressDialog;
    private AlbumPageAdapter adapter;
    /**
     * Row last tapped, reselected when onActivityCreated rebinds the cached list.
     */
    private int pos;
    // Set while a worker is fetching the list. Read and written only on the main thread.
    private boolean mRequesting;
    // 105: list loaded, 110: request failed, 111: nothing to show
    private Handler handler = new Handler() {
        public void handleMessage(final Message msg) {
            // Every result clears the flag, so a later onActivityCreated can retry while the list
            // is still empty.
            mRequesting = false;
            switch (msg.what) {
                // Exception or non-200 reply: the list is swapped for the disconnect image.
                case 110:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null) {
                        mRadioList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                        mNoneMusic.setImageResource(R.drawable.net_disconnect);
                    }
                    break;
                // Parsed but no tags: the empty image is shown without changing its resource.
                case 111:
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null) {
                        mRadioList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                    }
                    break;
                // Also arrives after a JSON error that parseJsonMulti swallowed; showAdapter then
                // posts 111 if nothing was added.
                case 105:
                    showAdapter();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
            }
        }
    };
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.qting_channel_fragment, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            if (GeakMusicService.mMusicService != null) {
                GeakMusicService.mMusicService.setCurrentFragment(this);
            }
            mRadioList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
            mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
            // Loading starts here rather than in onStart. An empty cache starts a fetch unless one
            // is already running, and the progress dialog is shown in both cases.
            if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
                if (!mRequesting) {
                    mRequesting = true;
                    new Thread(new TTPodRadioList() {
                    }).start();
                }
                mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading),
                        true, true);
            } else {
                // Cached entries: a new adapter is bound to the freshly found list view, and the
                // last tapped row is restored if it is still in range.
                adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
                mRadioList.setAdapter(adapter);
                mRadioList.setOnItemClickListener(listener);
                if (pos < showTTPodTitle.size()) {
                    mRadioList.setSelection(pos);
                }
            }
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        if (TitleMainActivity.mUpdateTitleHandle != null) {
            // The title update is posted on every start, while loading happens in
            // onActivityCreated.
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(103);
        }
    }
    
    /**
     * Takes no parameters, because the whole radio list comes in one request.
     */
    public class TTPodRadioList implements Runnable {

        public void run() {
            try {
                requestByGet();
            } catch (final Exception e) {
                e.printStackTrace();
                // Any exception, such as a connect timeout or an I/O error, becomes code 110.
                handler.sendEmptyMessage(110);
            }
        }
    }

    public void requestByGet() throws Exception {
        String path = "http://api.dongting.com/recommend/radio_list?f=f1580";
        URL url = new URL(path);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        try {
            // Only the connect phase has a 5-second limit; no read timeout is set here.
            urlConn.setConnectTimeout(5000);
            urlConn.connect();
            if (urlConn.getResponseCode() == 200) {
                String result = Util.readAsString(urlConn.getInputStream(), "UTF-8");
                parseJsonMulti(result);
                // Posted after parsing even when parsing added nothing.
                handler.sendEmptyMessage(105);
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
            // Tags are read only when code is nonzero; any other reply adds nothing.
            if (errorno != 0) {
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    // A non-object element makes this cast throw ClassCastException, which escapes
                    // the JSONException catch and becomes 110 in run.
                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    // Each top-level element is a group with its own data array, and the tags of
                    // all groups are flattened into one list in response order: groups with 3 and
                    // 5 tags give 8 entries.
                    JSONArray arrayObject = jsonObject.getJSONArray("data");
                    for (int m = 0; m < arrayObject.length(); m++) {
                        JSONObject arrayObj = (JSONObject) arrayObject.opt(m);
                        Music dataInfo = new Music();
                        // tag_id becomes the id that the click listener passes on as msgId.
                        dataInfo.setId(arrayObj.getInt("tag_id"));
                        dataInfo.setTitle(arrayObj.getString("tag_name"));
                        dataInfo.setImageUrl(arrayObj.getString("small_pic_url"));
                        dataInfo.setMetadataType(1);
                        ttpodTitle.add(dataInfo);
                    }
                }
            }
        } catch (final JSONException e) {
            // A missing key ends parsing; tags already added are kept, and the caller still posts
            // 105.
            e.printStackTrace();
        }
    }
    
    private void showAdapter() {
        if (ttpodTitle != null) {
            showTTPodTitle.clear();
            // The snapshot is rebuilt from the full parsed list.
            showTTPodTitle.addAll(ttpodTitle);
            if (showTTPodTitle == null || showTTPodTitle.size() == 0) {
                handler.sendEmptyMessage(111);
            } else {
                // Only the first bind creates the adapter, and only while attached; after that,
                // the existing adapter is refreshed.
                if (adapter == null) {
                    if (getActivity() != null) {
                        adapter = new AlbumPageAdapter(getActivity(), showTTPodTitle);
                        mRadioList.setAdapter(adapter);
                        mRadioList.setOnItemClickListener(listener);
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
                // Saved so the row can be reselected after the detail fragment is popped.
                pos = position;
                int msgId = (int) showTTPodTitle.get(position).getId();
                showTTPodTitle.get(position).getImageUrl();
                // This endpoint base goes into the arguments bundle alongside the tag id.
                String basePath = "http://api.dongting.com/recommend/radio_detail";
                Fragment ttpodClaDetFragment = new TTPodMusicClassifyDetailFragment();
                FragmentManager ttpodClaDetFragmentManager = getActivity()
                        .getSupportFragmentManager();
                FragmentTransaction ttpodClaDetFragmentTransaction = ttpodClaDetFragmentManager
                        .beginTransaction();
                
                Bundle bundle = new Bundle();
                bundle.putInt("msgId", msgId);
                bundle.putString("basePath", basePath);
                ttpodClaDetFragment.setArguments(bundle);
                // Replacing the page container and adding to the back stack means Back returns
                // here, where the cached list is rebound without another request.
                ttpodClaDetFragmentTransaction.replace(R.id.fragment_page, ttpodClaDetFragment);
                ttpodClaDetFragmentTransaction.addToBackStack(null);
                ttpodClaDetFragmentTransaction.commit();
            }
        }
    };
}
