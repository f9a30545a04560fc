/*
 * Shows a list of recommended new-song albums fetched over HTTP, and opens
 * TTPodMusicDetailFragment when a row is tapped. onActivityCreated either binds the cached
 * showTTPodTitle or starts a worker running TTPodFirstList, which calls requestByGet;
 * parseJsonMulti appends Music entries to ttpodTitle on that worker. The outcome is posted to
 * handler as a message code. On the main thread, code 100 makes showAdapter copy ttpodTitle into
 * showTTPodTitle and bind or refresh the AlbumPageAdapter, while 110 and 111 hide the list behind
 * an empty-state image. pos keeps the last tapped row, so a rebuilt view scrolls back to it.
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

public class TTPodMusicFirstFragment extends Fragment
{
    // Client identifier sent with every TTPod API request
    private static final String TTPOD_KEY = "YOUR_TTPOD_KEY";

    /**
     * Index of the last tapped row, restored with setSelection when the view is rebuilt from
     * cached data.
     */
    private int pos;

    private ListView mFirstList;
    private ImageView mNoneMusic;
    private AlbumPageAdapter adapter;
    private ProgressDialog mProgressDialog;
    /**
     * Filled by parseJsonMulti on the worker thread; the adapter never sees this list directly.
     */
    private List<Music> ttpodTitle = new ArrayList<Music>();
    /**
     * The list the adapter displays, rewritten only in showAdapter on the main thread.
     */
    private List<Music> showTTPodTitle = new ArrayList<Music>();
    // Set while a worker is fetching the list. Read and written only on the main thread.
    private boolean mRequesting;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.qting_channel_fragment, container,
                false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Detached fragment: there are no views to look up.
        if (getActivity() == null) return;
        if(GeakMusicService.mMusicService != null)
        {
            GeakMusicService.mMusicService.setCurrentFragment(this);
        }
        mFirstList=(ListView) getActivity().findViewById(R.id.qingting_channel_list);
        mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
        // An empty cached list means a first load or an earlier empty or failed load, so the data
        // is fetched again.
        if (showTTPodTitle == null || showTTPodTitle.size() == 0)
        {
            // Keeps a rebuilt view from starting a second worker. The progress dialog is shown
            // either way and is dismissed by the next handler message.
            if (!mRequesting)
            {
                mRequesting = true;
                // The anonymous Thread only calls super.run, which runs the TTPodFirstList
                // runnable passed to it.
                new Thread(new TTPodFirstList())
                {
                    @Override
                    public void run()
                    {
                        super.run();
                    }
                    
                }.start();
            }
            // Indeterminate and cancelable, so the user can dismiss it with back before the fetch
            // ends.
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.loading), true, true);
        }
        else
        {
            // Cached data but a new view, so a new adapter and listener are attached.
            adapter = new AlbumPageAdapter(getActivity(),showTTPodTitle);  
            mFirstList.setAdapter(adapter);
            mFirstList.setOnItemClickListener(listener);
            // Guards setSelection against a pos beyond a shorter list.
            if (pos < showTTPodTitle.size())
            {
                mFirstList.setSelection(pos);
            }
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        if (TitleMainActivity.mUpdateTitleHandle != null)
        {
            // Sends code 103 to the title activity's handler, when that handler exists.
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(103);
        }
    }

    /**
     * Runs on the worker thread. Any exception from building the URL, connecting or reading is
     * turned into message 110.
     */
    public class TTPodFirstList implements Runnable
    {

        @Override
        public void run()
        {
            try
            {
                requestByGet();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                handler.sendEmptyMessage(110);
            }
        }
    }

    /**
     * Only a 200 status parses the body and posts 100; any other status posts 110. The connection
     * is disconnected in finally on every path. JSON errors are caught inside parseJsonMulti, so a
     * malformed 200 body still posts 100. showAdapter then finds whatever entries ttpodTitle holds
     * and posts 111 if there are none.
     */
    public void requestByGet() throws Exception {
        String path = "http://api.dongting.com/recommend/" +"newsong?f="+TTPOD_KEY;    

        URL url = new URL(path);    
        HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();    

        urlConn.setConnectTimeout(5000);    

        try {
        urlConn.connect();
        if(urlConn.getResponseCode()== 200){   

            String result = Util.readAsString(urlConn.getInputStream(),"UTF-8");
            parseJsonMulti(result);
            handler.sendEmptyMessage(100);
           
        }else {    
            
            handler.sendEmptyMessage(110);
        }  
        } finally {
            urlConn.disconnect();
        }
    }  

    /**
     * Items are read only when the top-level "code" is non-zero. Each element of "data" becomes a
     * Music with msg_id, title and pic, and metadata type 1. Entries are appended without
     * clearing. A missing key throws JSONException, which is caught here, and the entries added
     * before it stay in the list.
     */
    private void parseJsonMulti(String strResult)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(strResult);        
            int errorno = jsonObj.getInt("code");
            if (errorno != 0) {
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                int len = jsonArray.length();
                for (int i = 0; i < len; i++)
                {
                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    Music dataInfo = new Music();
                    dataInfo.setId(jsonObject.getInt("msg_id"));
                    dataInfo.setTitle(jsonObject.getString("title"));
                    dataInfo.setImageUrl(jsonObject.getString("pic"));
                    dataInfo.setMetadataType(1);
                    ttpodTitle.add(dataInfo);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Worker messages are therefore handled on that thread.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Cleared for every code, so a later onActivityCreated can start a new fetch.
            mRequesting = false;
            switch (msg.what)
            {
                case 100:
                    showAdapter();
                    if (mProgressDialog != null && mProgressDialog.isShowing() == true)
                    {
                        mProgressDialog.dismiss();
                    }
                    break;

                // Network or status failure: the list is hidden and the disconnect image is shown.
                case 110:
                    if (mProgressDialog != null && mProgressDialog.isShowing() == true)
                    {
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null)
                    {
                        mFirstList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                        mNoneMusic.setImageResource(R.drawable.net_disconnect);
                    }
                    break;
                    
                // Empty result: the list is hidden as for 110, but the image is left unchanged.
                case 111:
                    if (mProgressDialog != null && mProgressDialog.isShowing() == true)
                    {
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null)
                    {
                        mFirstList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                    }
                    break;

            }
        };
    };
    
    /**
     * showTTPodTitle is cleared and refilled in order, so its indexes match ttpodTitle. Message
     * 111 is queued rather than handled inline.
     */
    private void showAdapter()
    {
        if (ttpodTitle != null)
        {
            showTTPodTitle.clear();
            int size = ttpodTitle.size();
            for (int i= 0;i<size;i++)
            {
                showTTPodTitle.add(ttpodTitle.get(i));
            }
            if (showTTPodTitle == null || showTTPodTitle.size() == 0)
            {
                handler.sendEmptyMessage(111);
            }
            else
            {
                if(adapter==null)
                {
                    // If the fragment is detached when the data arrives, no adapter is made.
                    // showTTPodTitle is still filled, so the next onActivityCreated takes the
                    // cached branch.
                    if (getActivity() != null)
                    {
                        adapter = new AlbumPageAdapter(getActivity(),showTTPodTitle);  
                        mFirstList.setAdapter(adapter);
                        mFirstList.setOnItemClickListener(listener);
                    }
                }
                else
                {
                    adapter.setListItem(showTTPodTitle);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> arg0,View arg1,final int position,long arg3)
        {
            if (getActivity() == null) return;
            pos = position;
            // Reads ttpodTitle, whose order matches the displayed list after showAdapter's copy.
            int msgId = (int)ttpodTitle.get(position).getId();
            String imageUrl = ttpodTitle.get(position).getImageUrl();
            
            final Fragment ttpodDetailFragment = new TTPodMusicDetailFragment();
            FragmentManager ttpodDetailFragmentManager = getActivity().getSupportFragmentManager();
            final FragmentTransaction ttpodDetailFragmentTransaction = ttpodDetailFragmentManager
                    .beginTransaction();
            
            Bundle bundle = new Bundle();
            bundle.putInt("msgId", msgId);
            bundle.putString("imageUrl", imageUrl);
            ttpodDetailFragment.setArguments(bundle);
            
            ttpodDetailFragmentTransaction.replace(R.id.fragment_page, ttpodDetailFragment);
            // Adding to the back stack keeps this fragment instance, so pressing back re-runs
            // onActivityCreated with showTTPodTitle and pos intact.
            ttpodDetailFragmentTransaction.addToBackStack(null);
            ttpodDetailFragmentTransaction.commit();
 
        }
    };
}
