/*
 * Shows a paged hot-song chart and fetches the pages one after another until the page count
 * reported by the server. The user can play a tapped song, play all songs, or add all songs to a
 * playlist through GeakMusicService. onStart starts TTPodTopMusicList for downPage. requestByGet
 * clears ttpodTitle, parseJsonMulti refills it and sets all_page, and message 99 makes showAdapter
 * append that page to showTTPodTitle and start the next page's worker. After the last page, each
 * song is submitted to the service executor for album image lookup. ttpodTitle is written on
 * worker threads and read in showAdapter on the main thread.
 */
package com.android.geakmusic.fragment.ttpod;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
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

public class TTPodMusicHotFragment extends Fragment
{
    // Client identifier sent with every TTPod API request
    private static final String TTPOD_KEY = "YOUR_TTPOD_KEY";

    /**
     * Total page count from the last parsed response's extra.all_page. It stays 0 until a page
     * parses.
     */
    private int all_page = 0;
    /**
     * Page currently requested, starting at 1. Only failures while this is 1 show the disconnect
     * image.
     */
    private int downPage = 1;
    /**
     * True while a fetch started from onStart has not finished. Read and written on the main thread.
     */
    private boolean mLoading = false;

    private ListView mHotList;
    
    private ImageView mNoneMusic;
    private ImageView mAddAll;
    private TwoLineMusicAdapter adapter;
    private TextView playAllMusic;
    private RelativeLayout mPlayAllText;
    private ProgressDialog mProgressDialog;
    
    /**
     * Supplies the MusicStream bitrate preference and the uuid of the selected device.
     */
    private SharedPreferences device_info;
    
    private List<Music> ttpodTitle = new ArrayList<Music>();
    private List<Music> showTTPodTitle = new ArrayList<Music>();
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.local_music_library_activity, container,
                false);
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) return;
        // Set here because onActivityCreated runs before onStart, and parseJsonMulti and both
        // listeners read device_info.
        device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
        if(GeakMusicService.mMusicService != null)
        {
            GeakMusicService.mMusicService.setCurrentFragment(this);
        }
        mHotList = (ListView) getActivity().findViewById(R.id.listAllMusic);
        mPlayAllText = (RelativeLayout) getActivity().findViewById(R.id.play_all_text);
        mAddAll = (ImageView) getActivity().findViewById(R.id.add_all_menu_image);
        // The add-all image and the play-all text share one listener, which branches on the view
        // id.
        mAddAll.setOnClickListener(click);
        mNoneMusic = (ImageView) getActivity().findViewById(R.id.local_none_music_image);
        //绑定监听控件
        playAllMusic=(TextView)getActivity().findViewById(R.id.playallmusic);
        playAllMusic.setOnClickListener(click);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        if (TitleMainActivity.mUpdateTitleHandle != null)
        {
            // Sends code 104 to the title activity's handler, when that handler exists.
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(104);
        }
        if (getActivity() == null) return;
        // The fetch starts from onStart here, so it repeats on every start while nothing has been
        // shown and no fetch is running.
        if (showTTPodTitle == null || showTTPodTitle.size() == 0)
        {
            // Returns before showing another dialog while a fetch is still running.
            if (mLoading) return;
            mLoading = true;
            // downPage is copied into the runnable, so later increments don't change the page this
            // worker requests.
            Thread ThirdThread = new Thread(new TTPodTopMusicList(downPage));
            ThirdThread.start();
            
            mProgressDialog = ProgressDialog.show(getActivity(), null,
                    getString(R.string.loading), true, true);
        }
        else
        {
            // Restart with data already loaded: the adapter is rebuilt for the new view.
            adapter = new TwoLineMusicAdapter(getActivity(),showTTPodTitle,1);  
            mHotList.setAdapter(adapter); 
            mHotList.setOnItemClickListener(listener);
        }
    }
    
    
    /**
     * A failure on page 1 posts 110. On a later page nothing is posted, so showAdapter isn't
     * reached and the page chain stops with the pages loaded so far.
     */
    public class TTPodTopMusicList implements Runnable
    {
        private int downPage;
        
        public TTPodTopMusicList(int downPage)
        {
            super();
            this.downPage = downPage;
        }

        @Override
        public void run()
        {
            try
            {
                requestByGet(downPage);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e("lq","222222   e===="+e);
                if(downPage <= 1)
                {
                    handler.sendEmptyMessage(110);
                }
            }
            finally
            {
                // Clears mLoading through the handler, so the flag is written only on the main
                // thread.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        mLoading = false;
                    }
                });
            }
        }
    }
    
    /**
     * When the service isn't running, no request is made and no message is sent. Otherwise the
     * service's bind base URL is set and its bind id is cleared before the request. A 200 status
     * replaces ttpodTitle with the parsed page and posts 99. Another status posts 110 only for
     * page 1. The connection is disconnected in finally.
     */
    public void requestByGet(int downPage) throws Exception {
        String path = "http://api.dongting.com/recommend/" +"hotsong?page="+downPage+"&f="+TTPOD_KEY;
        
        if(GeakMusicService.mMusicService != null)
        {
            GeakMusicService.mMusicService.setBindId("");
            GeakMusicService.mMusicService.setBindBaseUrl("http://api.dongting.com/recommend/" +"hotsong");

            URL url = new URL(path);    
            HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();    
            try {

            urlConn.setConnectTimeout(5000);    

            urlConn.connect();     
            if(urlConn.getResponseCode()== 200){   

                String result = Util.readAsString(urlConn.getInputStream(),"UTF-8");
                if (ttpodTitle == null)
                {
                    ttpodTitle = new ArrayList<Music>();
                }
                // ttpodTitle holds one page at a time; accumulation happens in showTTPodTitle.
                ttpodTitle.clear();
                parseJsonMulti(result);
                handler.sendEmptyMessage(99);
                
            }else {    
                
                if(downPage <= 1)
                {
                    handler.sendEmptyMessage(110);
                }
            }  
            } finally {
                urlConn.disconnect();
            }
        }
    }  

    /**
     * Items are read only when "code" is non-zero. For each song, every url_list entry with a
     * non-empty url is put into a bitrate-to-URL map, so a repeated bitrate keeps the later URL.
     * Each entry's duration overwrites the time, so the last entry's duration wins.
     * TTPodUtils.getDataInfo receives the stream preference (default "128"), the Music and the
     * map, and its returned Music is stored.
     */
    private void parseJsonMulti(String strResult)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(strResult);        
            int errorno = jsonObj.getInt("code");
            if (errorno != 0) {
                String stream = device_info.getString("MusicStream", "128");
                JSONObject jsonExtra = jsonObj.getJSONObject("extra");
                all_page = jsonExtra.getInt("all_page");
                JSONArray jsonArray = jsonObj.getJSONArray("data");
                int len = jsonArray.length();
                for (int i = 0; i < len; i++)
                {
                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    Map<String,String> bitMusic = new HashMap<String,String>();
                    Music dataInfo = new Music();
                    dataInfo.setTitle(jsonObject.getString("name"));
                    dataInfo.setSinger(jsonObject.getString("singer_name"));
                    dataInfo.setAlbum(jsonObject.getString("album_name"));
                    dataInfo.setMetadataType(1);
                    dataInfo.setMusicType(3);
                    
                    JSONArray urlArray = jsonObject.getJSONArray("url_list");
                    int count = urlArray.length();
                    for (int n = 0; n < count; n++)
                    {
                        JSONObject urlListObject = (JSONObject) urlArray.opt(n);
                        String Url = urlListObject.getString("url");
                        int time = Util.formatStringTimeToMillSeconds(urlListObject.getString("duration"));
                        dataInfo.setTime(time);
                        String bitrate = urlListObject.getString("bitrate");
                        if (urlListObject != null)
                        {
                            if (urlListObject.getString("url") != null && !urlListObject.getString("url").equals(""))
                            {
                                bitMusic.put(bitrate, Url);
                            }
                        }
                    }
                    dataInfo = TTPodUtils.getDataInfo(stream, dataInfo, bitMusic);
                    
                    Log.e("lq","title==="+dataInfo.getTitle()+"  url==="+dataInfo.getUrl());
                    ttpodTitle.add(dataInfo);
  
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e("lq","3333   e===="+e);
            // Reads the field downPage, which showAdapter sets to the page number before starting
            // that page's worker. A JSON error here still leads requestByGet to post 99.
            if(downPage <= 1)
            {
                handler.sendEmptyMessage(110);
            }
        }
        
    }
    
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // A page parsed: it is appended and bound. The dialog is dismissed after every
                // page.
                case 99:

                    showAdapter();
                    if (mProgressDialog != null && mProgressDialog.isShowing() == true)
                    {
                        mProgressDialog.dismiss();
                    }
                    break;

                case 110:
                    if (mProgressDialog != null && mProgressDialog.isShowing() == true)
                    {
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null)
                    {
                        mHotList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                        mNoneMusic.setImageResource(R.drawable.net_disconnect);
                    }
                    break;
                case 111:
                    if (mProgressDialog != null && mProgressDialog.isShowing() == true)
                    {
                        mProgressDialog.dismiss();
                    }
                    if (mNoneMusic != null)
                    {
                        mHotList.setVisibility(View.GONE);
                        mNoneMusic.setVisibility(View.VISIBLE);
                    }
                    break;
                    
            }
        };
    };
    
    /**
     * Example with all_page 3. Page 1 arrives and 1<3, so downPage becomes 2 and a worker starts.
     * Page 2 moves it to 3. On page 3, 3<3 is false, so album image tasks are submitted for all
     * songs. An empty page only replaces ttpodTitle with a new list and stops the chain.
     */
    private void showAdapter()
    {
        if (ttpodTitle != null && ttpodTitle.size() != 0)
        {
            int size = ttpodTitle.size();
            for (int i= 0;i<size;i++)
            {
                showTTPodTitle.add(ttpodTitle.get(i));
            }
            Log.e("lq", "showTTPodTitle.size()==="+showTTPodTitle.size());
            if (downPage < all_page)                      
            {
                downPage = downPage + 1;
                // The next page's worker starts before this page is bound, and mLoading isn't set
                // for it.
                Thread ThirdThread = new Thread(new TTPodTopMusicList(downPage));
                ThirdThread.start(); 
            }
            else
            {
                // One task per accumulated song, submitted once after the last page, and only
                // while the service exists.
                for (int i = 0;i < showTTPodTitle.size();i ++)
                {
                    if(GeakMusicService.mMusicService != null)
                    {
                        GeakMusicService.mMusicService.executorService.submit(new DownloadTTPodAlbumUrl.TTPodAlbumImageList(showTTPodTitle.get(i)));  
                    }
                }
            }
            if (showTTPodTitle == null || showTTPodTitle.size() == 0)
            {
                handler.sendEmptyMessage(111);
            }
            else
            {
                mPlayAllText.setVisibility(View.VISIBLE);
                if(adapter==null)
                {
                    if (getActivity() != null)
                    {
                        adapter = new TwoLineMusicAdapter(getActivity(),showTTPodTitle,1);  
                        mHotList.setAdapter(adapter); 
                        mHotList.setOnItemClickListener(listener);
                    }
                }
                else
                {
                    // The same list object is passed again and the view is refreshed to show the
                    // appended rows.
                    adapter.setListItem(showTTPodTitle, 1);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else
        {
            ttpodTitle = new ArrayList<Music>();
        }
    }
    
    /**
     * Acts only when the service exists and getRenderExist for the saved uuid (default
     * "GeakAudio") returns 1. Play all hands the whole list to the service with add position -1
     * and sends it to the device. Add all uses position -2 and opens the playlist download flow.
     */
    View.OnClickListener click=new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(GeakMusicService.mMusicService != null)
            {
                String uuid = device_info.getString("uuid", "GeakAudio");
                int result = GeakMusicService.mMusicService.getRenderExist(uuid);
                if (result == 1)
                {
                    Music dataInfo = null;
                    switch (v.getId())
                    {
                        case R.id.playallmusic:
                            GeakMusicService.mMusicService.setIsOwnerControl(false);
                            GeakMusicService.mMusicService.setmAutoPlay(false);
                            GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
                            GeakMusicService.mMusicService.setIsCanToAdd(false);
                            GeakMusicService.mMusicService.setCurrentPlayListType(1);
                            GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
                            GeakMusicService.mMusicService.setToAddPosition(-1);
                            GeakMusicService.mMusicService.sendPlayListToDeviceThread();
                            break;
                        case R.id.add_all_menu_image:
                            if (getActivity() == null) return;
                            GeakMusicService.mMusicService.setBindShow(true);
                            GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
                            GeakMusicService.mMusicService.setToAddPosition(-2);
                            GeakMusicService.mMusicService.downLoadPlayList(getActivity(),null);
                            
                            break;
                    }
                }
            }
        }
    };

    /**
     * Needs a saved uuid other than the default "GeakAudio"; otherwise only a toast is shown. The
     * service's play-list state is set from the tapped position before checkPlayMode. A song with
     * an empty or null URL changes that state but sends nothing to the device.
     */
    AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> arg0,View arg1,final int position,long arg3)
        {
        	String uuid = device_info.getString("uuid", "GeakAudio");
            if ( uuid != null && !uuid.equals("GeakAudio"))
            {
                GeakMusicService.mMusicService.setIsOwnerControl(true);
                GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
                GeakMusicService.mMusicService.setIsCanToAdd(true);
                GeakMusicService.mMusicService.setMusicPosition(position);
                GeakMusicService.mMusicService.setCurrentPlayListType(1);
                GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
                GeakMusicService.mMusicService.setToAddPosition(position);
                GeakMusicService.mMusicService.checkPlayMode();
                String currentURL = showTTPodTitle.get(position).getUrl();
                
                Log.e("lq","currentURL===="+currentURL);
                if (currentURL != null && !currentURL.equals(""))
                {
                    String metadata = GeakMusicService.mMusicService.getMetadata(showTTPodTitle, currentURL, position);
                    
                    GeakMusicService.mMusicService.setPlayLocalMusic(false);
                    // Playback goes to the remote renderer, so local playback is switched off
                    // first.
                    GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL,metadata);
                }
            }
            else
            {
            	if (getActivity() == null) return;
            	Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_LONG).show();
            }
        }
    };
}
