/*
 * Loads the songs of one TTPod category and lets the user play them on the selected renderer. The
 * fragment needs msgId and basePath arguments. When no songs are cached, a worker thread builds
 * the request URL, fetches the JSON and parses it into ttpodTitle. It then sends message 98, 110
 * or 111 to the main-thread handler, which copies the results into showTTPodTitle, binds
 * TwoLineMusicAdapter and closes the progress dialog. mRequesting keeps a second worker from
 * starting while one runs. The play-all button, the add-all button and item taps hand
 * showTTPodTitle to GeakMusicService with differing flags and positions.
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTPodMusicClassifyDetailFragment extends Fragment{
	
	private RelativeLayout mPlayAllText;
	private ListView mClaMusicList;
	private TwoLineMusicAdapter adapter;
	private ProgressDialog mProgressDialog;
	private TextView playAllMusic;
	private ImageView mAddAll, mNoneMusic;
	/**
	 * Filled by the worker thread during parsing and read on the main thread only after message
	 * 98.
	 */
	private List<Music> ttpodTitle = new ArrayList<Music>();
	/**
	 * The list that the adapter and the service actually use, refilled from ttpodTitle on the main
	 * thread.
	 */
	private List<Music> showTTPodTitle = new ArrayList<Music>();
	/**
	 * Category id from the arguments, sent as the id query parameter and stored on the service as
	 * the bind id.
	 */
	private int msgId;
	// Set while a worker is fetching the list; cleared on the main thread when it ends.
	private boolean mRequesting;
	
	private SharedPreferences device_info;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.local_music_library_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(GeakMusicService.mMusicService != null)
		{
			GeakMusicService.mMusicService.setCurrentFragment(TTPodMusicClassifyDetailFragment.this);
		}
		
		if(getActivity() != null)
		{
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			
			// Both arguments are required; a fragment created without an arguments Bundle throws
			// here.
			msgId = getArguments().getInt("msgId");
			String basePath = getArguments().getString("basePath");
			
			mPlayAllText = (RelativeLayout)getActivity().findViewById(R.id.play_all_text);
			
			mAddAll = (ImageView)getActivity().findViewById(R.id.add_all_menu_image);
			mAddAll.setOnClickListener(click);
			
			mNoneMusic = (ImageView)getActivity().findViewById(R.id.local_none_music_image);
			
			mClaMusicList = (ListView)getActivity().findViewById(R.id.listAllMusic);
			
			playAllMusic = (TextView)getActivity().findViewById(R.id.playallmusic);
			playAllMusic.setOnClickListener(click);
			
			// When the instance already holds songs, as after coming back from the back stack, the
			// list is rebound without a new request.
			if(showTTPodTitle != null && showTTPodTitle.size() != 0)
			{
				adapter = new TwoLineMusicAdapter(getActivity(), showTTPodTitle, 1);
				mClaMusicList.setAdapter(adapter);
				mClaMusicList.setOnItemClickListener(listener);
			}else
			{
				if(!mRequesting)
				{
					mRequesting = true;
					new Thread(new TTPodClassifyDetailList(basePath)	
					){}.start();	
				}
				
				// The handler closes this dialog when message 98, 110 or 111 arrives.
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);	
			}
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		if(TitleMainActivity.mUpdateTitleHandle != null)
		{
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(104);
		}
	}

	/**
	 * Runs requestByGet off the main thread. Any exception it throws, such as a failed connection,
	 * is reported as message 110.
	 */
	private class TTPodClassifyDetailList implements Runnable 
	{
		private String basePath;

		public TTPodClassifyDetailList(String basePath)
		{
			this.basePath = basePath;
		}

		public void run() 
		{
			try 
			{
				requestByGet(basePath);
			} catch (Exception e){
				e.printStackTrace();
				
				handler.sendEmptyMessage(110);
			}finally
			{
				// The flag is reset through the handler, so it changes only on the handler's
				// thread and only after the result message this worker already queued.
				handler.post(new Runnable()
				{
					public void run()
					{
						mRequesting = false;
					}
				});
			}
		}
	};
	
	View.OnClickListener click = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			// Both buttons act only when the service exists and getRenderExist reports status 1
			// for the saved uuid; any other status ignores the click.
			if(GeakMusicService.mMusicService != null)
			{
				String rendName = device_info.getString("uuid", "GeakAudio");
				
				int status = GeakMusicService.mMusicService.getRenderExist(rendName);
				
				if(status == 1)
				{
					switch(v.getId())
					{
					case R.id.playallmusic:
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						
						GeakMusicService.mMusicService.setmAutoPlay(false);	
						
						GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
						
						GeakMusicService.mMusicService.setIsCanToAdd(false);
						
						GeakMusicService.mMusicService.setCurrentPlayListType(1);
						
						GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
						
						// Play-all passes position -1 and add-all passes -2, each together with
						// the full showTTPodTitle list.
						GeakMusicService.mMusicService.setToAddPosition(-1);
						
						GeakMusicService.mMusicService.sendPlayListToDeviceThread();
						break;
					case R.id.add_all_menu_image:
						if(getActivity() != null)
						{
							GeakMusicService.mMusicService.setBindShow(true);
							
							GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
							
							GeakMusicService.mMusicService.setToAddPosition(-2);
							
							GeakMusicService.mMusicService.downLoadPlayList(getActivity(), null);
						}
						break;
					}
				}
			}
		}
	};
	
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
		    	// 98: the parsed songs are ready in ttpodTitle.
		    	case 98:
		    		showAdapter();
		    		if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
		    		break;
		    	// 110: the request threw or returned a code other than 200, so the list is hidden
		    	// and the network-disconnect image is shown.
		    	case 110:
		    		if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
		    		
		    		if(mNoneMusic != null)
					{
						mClaMusicList.setVisibility(View.GONE);
						mNoneMusic.setVisibility(View.VISIBLE);
						mNoneMusic.setImageResource(R.drawable.net_disconnect);
					}
		    		break;
		    	// 111: there are no songs, so the list is hidden and the empty image keeps
		    	// whatever picture it already has.
		    	case 111:
		    		if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
		    		
		    		if(mNoneMusic != null)
					{
						mClaMusicList.setVisibility(View.GONE);
						mNoneMusic.setVisibility(View.VISIBLE);
					}
		    		break;
			}
		}
	};
	
	public void requestByGet(String baseUrl) throws Exception 
	{			
		// For example, baseUrl B and msgId 12 give B?id=12&f=f1580. The id and base URL are stored
		// on the service before the request. Without the service no request is made and no message
		// is sent.
		String url = baseUrl + "?id=" + msgId + "&f=f1580";
		
		if(GeakMusicService.mMusicService != null)
		{
			GeakMusicService.mMusicService.setBindId(msgId + "");
			
			GeakMusicService.mMusicService.setBindBaseUrl(baseUrl);
			
			URL Url = new URL(url);
			
			HttpURLConnection urlConn = (HttpURLConnection) Url.openConnection();
			try
			{
			// Connect timeout of 5000 ms.
			urlConn.setConnectTimeout(5*1000);
			urlConn.connect();

			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) 
			{
				InputStream inputStream = urlConn.getInputStream();
				String strResult = Util.readAsString(inputStream, "UTF-8");
				parseJsonMulti(strResult);
				// Sent after parsing, so the handler sees the filled ttpodTitle. A JSONException
				// is caught inside parseJsonMulti, so 98 still follows it.
				handler.sendEmptyMessage(98);
			}else
			{
				handler.sendEmptyMessage(110);
			}
			}finally
			{
				urlConn.disconnect();
			}
		}
	}
	
	/**
	 * Appends one Music per element of the data array to ttpodTitle, reading that array only when
	 * code is not zero. A JSONException ends parsing and keeps the items added before it.
	 */
	private void parseJsonMulti(String strResult) 
	{
		try 
		{
			JSONObject jsonObj = new JSONObject(strResult);
			
			int errorno = jsonObj.getInt("code");
			
			if(errorno != 0)
			{
				String musicStream = device_info.getString("MusicStream", "128");
				
				JSONArray jsonObjs = jsonObj.getJSONArray("data");
				int datalen = jsonObjs.length();
				
				for (int i = 0; i < datalen; i++)
				{
					JSONObject data = (JSONObject) jsonObjs.opt(i);
					
					Map<String, String> bitMusic = new HashMap<String, String>();
					Music dataInfo = new Music();
					dataInfo.setId(data.getInt("_id"));
					dataInfo.setTitle(data.getString("name"));
					dataInfo.setSinger(data.getString("singer_name"));
					dataInfo.setAlbum(data.getString("album_name"));
					dataInfo.setMetadataType(1);
					dataInfo.setMusicType(3);
					
					JSONArray urls = data.getJSONArray("url_list");
					int urllength = urls.length();
					
					// Each url_list entry overwrites the duration, so the last entry's value is
					// kept. Each entry also maps its bitrate to its URL, and a later entry with
					// the same bitrate replaces an earlier one.
					for(int j = 0; j < urllength; j ++)
					{
						JSONObject urlObject = (JSONObject) urls.opt(j);
						int time = Util.formatStringTimeToMillSeconds(urlObject.getString("duration"));
						dataInfo.setTime(time);
						
						String musicUrl = urlObject.getString("url");
						String bitrate = urlObject.getString("bitrate");
						
						// Entries with an empty URL are left out of the map.
						if(urlObject != null && urlObject.getString("url") != null && !urlObject.getString("url").equals(""))
						{
							bitMusic.put(bitrate, musicUrl);
						}
					}
					
					// The preferred MusicStream setting (default "128") and the bitrate map go to
					// TTPodUtils.getDataInfo, and the Music it returns is what gets stored.
					dataInfo = TTPodUtils.getDataInfo(musicStream, dataInfo, bitMusic);
					
					ttpodTitle.add(dataInfo);
				}
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on the main thread from message 98 and copies ttpodTitle into showTTPodTitle; an empty
	 * copy sends 111 and stops. Otherwise the album image for each song is queued on the service
	 * executor, the play-all row is shown, and the adapter is created or refreshed.
	 */
	private void showAdapter()
	{
		if(ttpodTitle == null)
		{
			ttpodTitle = new ArrayList<Music>();
			handler.sendEmptyMessage(111);
		}else
		{
			showTTPodTitle.clear();
			showTTPodTitle.addAll(ttpodTitle);
			
			if(showTTPodTitle == null || showTTPodTitle.size() == 0)
			{
				handler.sendEmptyMessage(111);
				return;
			}
			
			int size =  showTTPodTitle.size();
			
			for(int i = 0; i < size; i ++)
			{
				if(GeakMusicService.mMusicService != null)
				{
					GeakMusicService.mMusicService.executorService.submit(new DownloadTTPodAlbumUrl.TTPodAlbumImageList(showTTPodTitle.get(i)));
				}
			}
			
			mPlayAllText.setVisibility(View.VISIBLE);
			
			// A new adapter is made only while an activity is attached; later results reuse an
			// existing adapter through setListItem.
			if(adapter == null)
			{
				if(getActivity() != null)
				{
					adapter = new TwoLineMusicAdapter(getActivity(), showTTPodTitle, 1);
					mClaMusicList.setAdapter(adapter);
					mClaMusicList.setOnItemClickListener(listener);
				}
			}else
			{
				adapter.setListItem(showTTPodTitle, 1);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() 
	{
		// Plays the tapped song when the saved uuid differs from the default "GeakAudio", and
		// otherwise shows a toast. The service receives the list and position first. The play
		// request is sent only when that song has a non-empty URL: its metadata comes from
		// getMetadata and both go to ctrlPointTransportUriDispense.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) 
		{
			if(GeakMusicService.mMusicService != null)
			{
				String rendName = device_info.getString("uuid", "GeakAudio");
				
				if(rendName != null && !rendName.equals("GeakAudio"))
				{
					GeakMusicService.mMusicService.setIsOwnerControl(true);
					
					GeakMusicService.mMusicService.setNowPlayList(showTTPodTitle);
					
					GeakMusicService.mMusicService.setIsCanToAdd(true);
					
					GeakMusicService.mMusicService.setMusicPosition(position);
					
					GeakMusicService.mMusicService.setCurrentPlayListType(1);
					
					GeakMusicService.mMusicService.setToAddPlayList(showTTPodTitle);
					
					GeakMusicService.mMusicService.setToAddPosition(position);
					
					GeakMusicService.mMusicService.checkPlayMode();
					
					String musicPath = showTTPodTitle.get(position).getUrl();
					
					if(musicPath != null && !musicPath.equals(""))
					{
						String metadata = GeakMusicService.mMusicService.getMetadata(showTTPodTitle, musicPath, position);
						
						GeakMusicService.mMusicService.setPlayLocalMusic(false);
						
						GeakMusicService.mMusicService.ctrlPointTransportUriDispense(musicPath, metadata);
					}
				}else
				{
					Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_LONG).show();
				}
			}
			
		}
	};
}
