/*
 * Searches one selected source for a keyword and shows the hits in a list that can be played on
 * the device chosen in the "last_select_device" preferences. A horizontal tab strip picks the
 * source by the static index pos (0 local database, 1 Dragonfly, 2 TTPod, 3 Duotin, 4 Ximalaya).
 * clickSearch and the tab listener clear the result lists, record the source in listener_type, and
 * start either a synchronous local query or a worker thread. Workers fill a per-source list and
 * post a message code to handler, which runs on the main thread, dismisses the progress dialog and
 * calls the matching show method. Each show method copies its source list into listMusic, the list
 * behind the adapter, and may start the next page request, so paging runs as a chain of request,
 * message and show.
 */
package com.android.geakmusic.fragment.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.HorizontalListViewAdapter;
import com.android.geakmusic.adapter.TwoLineMusicAdapter;
import com.android.geakmusic.custom.HorizontalListView;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.fragment.ttpod.TTPodUtils;
import com.android.geakmusic.net.DownloadTTPodAlbumUrl;
import com.android.geakmusic.net.Https;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;
import com.android.geakmusic.ximalaya.XMLYParseJson;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMusicFragment extends Fragment {
	
	/**
	 * Created by message 115 and dismissed by every other handled code. It is cancelable, so the
	 * user can close it while a request is still running.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Container of the result list. It is made visible only when a search yields at least one hit,
	 * and hidden on an empty keyword, empty results or message 113.
	 */
	private LinearLayout mListViewMusic;
	private TextView mPlayAll;
	
	private ImageView musicSearchBtn;
	private TextView musicSearchText;
    private ListView searchMusicListView;

    private HorizontalListView searchTitleList;
    /**
     * Tab labels from the search_item_name array. Their order must match the pos cases in
     * clickSearch and the tab listener.
     */
    private String[] searchName;
    private List<String> searchNameList = new ArrayList<String>();
    private HorizontalListViewAdapter searchAdapter;
    /**
     * Static, so the selected tab survives recreation of the fragment. It picks the source in
     * clickSearch and the tab listener, and sets the strip's highlighted item.
     */
    private static int pos = 0;

	/**
	 * Backing list of adapter. Searches and show methods clear and refill it in place rather than
	 * replacing it, so the adapter built on this object only needs setListItem and
	 * notifyDataSetChanged.
	 */
	private List<Music> listMusic = new ArrayList<Music>();
    private TwoLineMusicAdapter adapter;
    
    /**
     * Keyword of the current search. Page requests started later from the show methods reuse it.
     */
    private String keyword = "";
    
    /**
     * ttpodAllPage is the page count reported by TTPod and ttpodDownPage is the page last
     * requested. showTTPodAdapter fetches another page while the second is below the first.
     */
    private int ttpodAllPage = 1;
    private int ttpodDownPage = 1;
    
    /**
     * Same pair for Dragonfly. dragonflyAllPage is derived from numFound in parseDragonflyJson.
     */
    private int dragonflyAllPage = 1;
    private int dragonflyDownPage = 1;
    
    /**
     * Set by parseJsonMulti from has_next. A value of 1 lets showDuotinAdapter request another
     * Duotin page; any other value stops paging.
     */
    private int hasNext = 0;
    /**
     * Cursor for Duotin paging: the data_id, stored as data order, of the last item shown, sent as
     * last_data_id.
     */
    private int lastDataId = 0;
    
    private List<Music> ttpodTitle = new ArrayList<Music>();
    private List<Music> dragTitle = new ArrayList<Music>();
    private List<Music> duotinMusic = new ArrayList<Music>();
    
    /**
     * Source whose results may be shown: 2 local, 1 Dragonfly, 3 TTPod, 4 Duotin, 7 Ximalaya. Each
     * show method leaves the list alone when this names another source, so late replies from a
     * previous tab are dropped.
     */
    private int listener_type = 0;
    /**
     * Search text held by the service, used to rerun the last search when the view is rebuilt.
     */
    private String editText = "";
    
    // 喜马拉雅
    private int page = 1;
    /**
     * per_page is the Ximalaya page size. A worker sets it to err_page (-1) when a page comes back
     * empty, which tells showXMLYAdapter to stop paging.
     */
    private int per_page = 20;
    private int err_page = -1;
    private int ximalayaPage = 1;
    /**
     * Replaced by a new list, not cleared, at each new search. A SearchXMLYThread keeps the list
     * it was built with, so a late reply from an earlier search lands in the discarded list.
     */
    private List<Music> ximalayaList = new ArrayList<Music>();
    
    /**
     * Holds the chosen device's uuid and, under MusicStream, the preferred TTPod bitrate.
     */
    private SharedPreferences device_info;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arrays.asList gives a fixed-size view of the array, so searchNameList cannot be cleared
		// or grown after this. The clear() above acts on the previous list.
		searchName = getResources().getStringArray(R.array.search_item_name);
        searchNameList.clear();
        searchNameList = Arrays.asList(searchName);
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_music_fragment, container,
				false);
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getActivity() != null){
			
			// The service is reached through a static field that may not be set yet, hence the
			// null checks.
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
            
            // Without the service the stored search text cannot be read, so setup stops here and
            // no view is bound.
            if(GeakMusicService.mMusicService != null){
            	editText = GeakMusicService.mMusicService.getSearchText();
            }else{
            	return;
            }
            
            searchTitleList = (HorizontalListView) getActivity().findViewById(R.id.search_title_listview);
            if (searchNameList != null) {
                searchAdapter = new HorizontalListViewAdapter(getActivity(),
                        searchNameList);
                // Restores the highlight and scroll position of the tab chosen earlier, since pos
                // is static.
                searchAdapter.setSelectedPosition(pos);
                searchTitleList.setAdapter(searchAdapter);
                searchTitleList.setOnItemClickListener(listener);
                if(pos < searchNameList.size()){
                	searchTitleList.setSelection(pos);
                }
            
                musicSearchText = (TextView) getActivity().findViewById(
                        R.id.music_search_text);
                musicSearchText.setText(editText);
                // Tapping the text field opens SearchListFragment instead of editing the text
                // here.
                musicSearchText.setOnClickListener(click);

                musicSearchBtn = (ImageView) getActivity().findViewById(
                        R.id.music_search_btn);
                musicSearchBtn.setOnClickListener(click);

                searchMusicListView = (ListView) getActivity().findViewById(
                        R.id.search_music_list);
                if (listMusic != null) {
                    // The third argument is 2 for local results and empty lists, and 1 for network
                    // results.
                    adapter = new TwoLineMusicAdapter(getActivity(), listMusic, 2);
                    searchMusicListView.setAdapter(adapter);
                    searchMusicListView.setOnItemClickListener(musicListener);
                }
            
                mListViewMusic = (LinearLayout) getActivity().findViewById(R.id.listview_layout);
                // Hidden until a search produces hits.
                mListViewMusic.setVisibility(View.GONE);	
            
                mPlayAll = (TextView)getActivity().findViewById(R.id.play_all_music);
                mPlayAll.setOnClickListener(click);
            
                // Reruns the stored search so that returning to this screen shows results again.
                if(editText != null && !editText.equals("")){
                	clickSearch(editText);
                }
            }
		}
    }
    
    /**
     * One listener serves the text field, the search button and the play-all label, switching on
     * the view id.
     */
    View.OnClickListener click = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.music_search_text:
            	Fragment searchListFragment = new SearchListFragment();
				FragmentManager searchListFragmentFragmentManager  = getFragmentManager();  
		        FragmentTransaction sListFragmentTransaction = searchListFragmentFragmentManager.beginTransaction();  
		        // Replacing fragment_page and adding the change to the back stack lets Back return
		        // to this search screen.
		        sListFragmentTransaction.replace(R.id.fragment_page,searchListFragment);  
		        //设置回退按钮退回fragment  
		        sListFragmentTransaction.addToBackStack(null);  
		        //提交修改  
		        sListFragmentTransaction.commit();  
                break;
            case R.id.music_search_btn:
                keyword = musicSearchText.getText().toString();
                clickSearch(keyword);
                break;
            case R.id.play_all_music:
				playAllList();
            	break;
            }
        }
    };
    
    /**
     * Starts a fresh search of the source at pos. Every result list is emptied first, so the new
     * search starts from empty lists.
     */
    private void clickSearch(String keyword){
    	this.keyword = keyword;
    	duotinMusic.clear();
        dragTitle.clear();
        ttpodTitle.clear();
        listMusic.clear();
        ximalayaList = new ArrayList<Music>();
        
		if(getActivity() != null){
			// An empty keyword only empties the visible list; no request is made.
			if (keyword.equals("")) {
				mListViewMusic.setVisibility(View.GONE);
	            if (adapter == null) {
	                adapter = new TwoLineMusicAdapter(getActivity(), listMusic, 2);
	                searchMusicListView.setAdapter(adapter);
	                searchMusicListView.setOnItemClickListener(musicListener);
	            } else {
	                adapter.setListItem(listMusic, 2);
	                adapter.notifyDataSetChanged();
	            }
	        } else {
	        	// Hides the soft keyboard, if some view holds focus, so it does not cover the
	        	// results.
	        	if (getActivity() != null && getActivity().getCurrentFocus() != null
	    				&& getActivity().getCurrentFocus().getWindowToken() != null) {
	    			InputMethodManager im = (InputMethodManager) getActivity()
	    					.getSystemService(Context.INPUT_METHOD_SERVICE);
	    			im.hideSoftInputFromWindow(getActivity().getCurrentFocus()
	    					.getWindowToken(),
	    					InputMethodManager.HIDE_NOT_ALWAYS);
	    		}
	        	
	        	// Message 115 is queued before any work starts, so the progress dialog comes up
	        	// ahead of the result message that dismisses it. For a local search both messages
	        	// are queued from this call and handled in that order.
	        	handler.sendEmptyMessage(115);
	    
	            // Each case sets listener_type before starting its request and resets that
	            // source's paging state to the first page.
	            switch (pos) {
	            case 0:
	                listener_type = 2;
	                searchLocalMusic(keyword);
	                break;
	            case 1:
	                listener_type = 1;
	                dragonflyDownPage = 1;
			        dragonflyAllPage = 1;
			        new Thread(new DragonflySearchList(dragonflyDownPage, keyword)).start();
	                // 从服务器获取蜻蜓FM列表
	                break;
	            case 2:
	                listener_type = 3;
	                ttpodDownPage = 1;
	                ttpodAllPage = 1;
	                new Thread(new TTPodSearchList(ttpodDownPage, keyword)).start();
	                // 从服务器获取TTPOD列表
	                break;
	            case 3:
	                listener_type = 4;
	                // 从服务器获取多听列表
	                lastDataId = 0;
	                startDuotinList(keyword, lastDataId);
	                break;
	            case 4:
	            	// 从服务器获取喜马拉雅列表
	            	listener_type = 7;
	            	page = 1;
	            	searchXMLY(keyword, page);
	            	break;
	            // A pos above the known tabs falls back to the local search; the tab listener has
	            // no such default.
	            default:
	            	// 从本地获取列表
	            	searchLocalMusic(keyword);
	            	break;
	            }
	        }
		}
    }
    
    /**
     * Hands the whole current result list to the service as one play list with no start position
     * (-1), then asks it to send that list to the device. Unlike a tap on a single item, this does
     * not check the device uuid.
     */
    private void playAllList(){
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsOwnerControl(false);
			GeakMusicService.mMusicService.setmAutoPlay(false);
			GeakMusicService.mMusicService.setNowPlayList(listMusic);
			GeakMusicService.mMusicService.setIsCanToAdd(false);
			GeakMusicService.mMusicService
					.setCurrentPlayListType(1);
			GeakMusicService.mMusicService.setToAddPlayList(listMusic);
			GeakMusicService.mMusicService.setToAddPosition(-1);

			GeakMusicService.mMusicService.sendPlayListToDeviceThread();
		}
	}
    
    /**
     * Runs one Ximalaya page request on a new thread.
     */
    private void searchXMLY(String keyword, int page){
    	new Thread(new SearchXMLYThread(keyword, page)).start();
    }
    
    /**
     * Runs one Duotin page request on a new thread.
     */
    private void startDuotinList(String keyword, int lastDataId) {
        new Thread(new DuotinDetailList(keyword, lastDataId)).start();
    }

    /**
     * Switches the source tab and reruns the search with the text field's content. It repeats
     * clickSearch step by step, but it first moves the tab highlight and has no default case for
     * an index above 4.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
        	duotinMusic.clear();
            dragTitle.clear();
            ttpodTitle.clear();
            listMusic.clear();

            ximalayaList = new ArrayList<Music>();
            // pos is updated before the switch below, so the dispatch uses the newly tapped tab.
            pos = position;
            searchAdapter.setSelectedPosition(pos);
            searchAdapter.notifyDataSetChanged();
            keyword = musicSearchText.getText().toString();

            if (getActivity() != null) {
				if (keyword.equals("")) {
					mListViewMusic.setVisibility(View.GONE);
					if (adapter == null) {
						adapter = new TwoLineMusicAdapter(getActivity(),
								listMusic, 2);
						searchMusicListView.setAdapter(adapter);
						searchMusicListView
								.setOnItemClickListener(musicListener);
					} else {
						adapter.setListItem(listMusic, 2);
						adapter.notifyDataSetChanged();
					}
				} else {
					if (getActivity() != null
							&& getActivity().getCurrentFocus() != null
							&& getActivity().getCurrentFocus().getWindowToken() != null) {
						InputMethodManager im = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						im.hideSoftInputFromWindow(getActivity()
								.getCurrentFocus().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
					}

					handler.sendEmptyMessage(115);

					switch (pos) {
					case 0:
						listener_type = 2;
						searchLocalMusic(keyword);
						break;
					case 1:
						listener_type = 1;
						dragonflyDownPage = 1;
						dragonflyAllPage = 1;
						new Thread(new DragonflySearchList(dragonflyDownPage,
								keyword)).start();
						// 从服务器获取蜻蜓FM列表
						break;
					case 2:
						listener_type = 3;
						ttpodDownPage = 1;
						ttpodAllPage = 1;
						new Thread(new TTPodSearchList(ttpodDownPage, keyword))
								.start();
						// 从服务器获取TTPOD列表
						break;
					case 3:
						listener_type = 4;
						// 从服务器获取多听列表
						lastDataId = 0;
						startDuotinList(keyword, lastDataId);
						break;
					case 4:
						// 从服务器获取喜马拉雅列表
						listener_type = 7;
						page = 1;
						searchXMLY(keyword, page);
					}
				}
			}
        }
    };

    
    /**
     * Fetches one page of Ximalaya tracks and appends it to the list captured at construction.
     */
    private class SearchXMLYThread extends Thread{
		private int page;
		private String keyword = "";
		/**
		 * Captured when the thread object is built, not when it runs; see ximalayaList.
		 */
		private List<Music> resultList = ximalayaList;

		public SearchXMLYThread(String keyword, int page){
			this.keyword = keyword;
			this.page = page;	
		}
		
		@Override
		public void run(){
			try {
				// The one-argument URLEncoder.encode uses the platform default charset.
				String key = URLEncoder.encode(keyword);
				// 一次获取列表个数
				per_page = 20;
				String path = "http://3rd.ximalaya.com/search/tracks?i_am=YOUR_XIMALAYA_APP_ID&q=" + key + "&page=" + page + "&per_page=" + per_page + "&uni=xxx";
				
				String result = "";
		        try {
		            result = Https.doHttpUrlGet(path);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
				
		        // An empty string here means the request returned nothing or threw; errors from
		        // Https.doHttpUrlGet are caught above and leave result empty.
		        if(result != null && !result.equals("")){
		        	List<Music> tempPageList = new ArrayList<Music>();
		        	tempPageList = XMLYParseJson.parseJsonSearchTracks(result);
		        
		        	// A page with no tracks sets per_page to -1, which ends paging. Message 166 is
		        	// still sent, so the tracks already collected are shown.
		        	if(tempPageList != null && tempPageList.size() != 0){
		        		// Locked because showXMLYAdapter copies this list on the main thread,
		        		// possibly while the next page's thread adds to it.
		        		synchronized (resultList) {
		        			resultList.addAll(tempPageList);
		        		}
		        	}else{
		        		per_page = err_page;
		        	}
		        	
		        	handler.sendEmptyMessage(166);
		        }else{
		        	handler.sendEmptyMessage(113);
		        }
		        
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(113);
			}
		}
	}
    
    // 多听搜索歌曲key
    private String getAK(String keyword, int lastDataId){
    	// Builds the ak signature as the MD5 of the query string followed by a colon and the
    	// secret. The query repeats requestByGet's parameters in the same order and with the same
    	// values, so changing one side requires changing the other.
    	String key = URLEncoder.encode(keyword); 
    	String query = "src=YOUR_DUOTIN_SRC&track_title=" + key + "&last_data_id=" + lastDataId + "&count=200";

        return Util.MD5(query + ":YOUR_DUOTIN_SECRET");
    }
    
    // 多听歌曲详细信息
    private void requestByGet(String keyword, int lastDataId)
			throws Exception {
    	String key = URLEncoder.encode(keyword); 
		String path = "http://a2m.duotin.com/platform/search/track?ak=" + getAK(keyword, lastDataId) + "&src=YOUR_DUOTIN_SRC&track_title=" + key +
				"&last_data_id=" + lastDataId + "&count=200";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
		urlConn.setConnectTimeout(5 * 1000);
		urlConn.connect();
		
		if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			String result = Util.readAsString(
					urlConn.getInputStream(), "UTF-8");
			parseJsonMulti(result);
			handler.sendEmptyMessage(124);
		}else{
			handler.sendEmptyMessage(113);
		}
		
		} finally {
			// Disconnect runs on every path, including parse errors and exceptions.
			urlConn.disconnect();
		}
	}
	
	/**
	 * Appends each track of a Duotin reply to duotinMusic and sets hasNext. A non-zero error_code
	 * adds nothing and stops paging. Each track's data_id is kept as its data order, because
	 * showDuotinAdapter reads it from the last item as the next cursor.
	 */
	private void parseJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			
			int errorno = jsonObj.getInt("error_code");
			if(errorno != 0){
				hasNext = 0;
			}else{
				JSONObject jsonData = jsonObj.getJSONObject("data");
				hasNext = jsonData.getInt("has_next");
				JSONArray categoryList = jsonData.getJSONArray("track_list");
				
				int length = categoryList.length();
				for (int i = 0; i < length; i++) {
					Music dataInfo = new Music();
					JSONObject jsonObject = (JSONObject) categoryList.opt(i);
					dataInfo.setId(jsonObject.getInt("track_id"));
					dataInfo.setTitle(jsonObject.getString("track_title"));
		        	dataInfo.setImageUrl(jsonObject.getString("image_url"));
		        	dataInfo.setDataOrder(jsonObject.getInt("data_id"));
		        	int time = Util.formatStringTimeToMillSeconds(jsonObject.getString("duration"));
		        	dataInfo.setTime(time);
		        	dataInfo.setUrl(jsonObject.getString("play_mp3_url"));
		        	dataInfo.setMetadataType(1);
		        	// Music type 4 is the value this class gives Duotin items; Dragonfly uses 1
		        	// and TTPod uses 3.
		        	dataInfo.setMusicType(4);
					duotinMusic.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			// A malformed response ends the paging. requestByGet still sends message 124, so items
			// parsed before the error are shown.
			hasNext = 0;
			e.printStackTrace();
		}
		
	}
	
	
	/**
	 * Runs one Dragonfly search page on a worker thread. Any exception, including a failed
	 * connection, is reported as message 113.
	 */
	private class DragonflySearchList implements Runnable {
        private int dragonflyDownPage;
        private String keyword = "";

        public DragonflySearchList(int dragonflyDownPage, String keyword) {
            this.dragonflyDownPage = dragonflyDownPage;
            this.keyword = keyword;
        }

        @Override
        public void run() {
            try {
                requestDragonflyByGet(dragonflyDownPage, keyword);
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(113);
            }
        }
    }

    /**
     * Requests page dragonflyDownPage of channel results, 30 per page. On a 200 reply the whole
     * page, including one detail request per channel made by the parser, is processed on this
     * thread before message 114 is sent.
     */
    private void requestDragonflyByGet(int dragonflyDownPage, String keyword)
	        throws Exception {
        String key = URLEncoder.encode(keyword); 
        String path = "http://search.qingting.fm/api/YOUR_QINGTING_PARTNER/newsearch/findvt?k=" + key + "&curpage=" + dragonflyDownPage + "&pagesize=30&groups=channel&deviceid=11111111111";
	    URL url = new URL(path);
	    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
	    try {
	    urlConn.setConnectTimeout(5 * 1000);
	    urlConn.connect();
	    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        String result = Util.readAsString(
	                urlConn.getInputStream(), "UTF-8");
	        parseDragonflyJson(result);
	        handler.sendEmptyMessage(114);
	    }else{
	    	handler.sendEmptyMessage(113);
	    }
	
	    } finally {
	    	urlConn.disconnect();
	    }
	}
	
    /**
     * For each result group, updates dragonflyAllPage and turns every doc into a Music with its
     * channel id, name and type, then fetches that channel's details. Only parseDragonflyStation
     * adds a channel to dragTitle, so channels whose detail request fails are dropped and a page
     * can add fewer than 30 items. A JSONException ends the loop but keeps the channels already
     * added.
     */
    private void parseDragonflyJson(String strResult) throws Exception {
        try {
            JSONObject jsonObj = new JSONObject(strResult);
            JSONArray jsonObjData = jsonObj.getJSONArray("data");
            int length = jsonObjData.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = (JSONObject) jsonObjData.opt(i);
                JSONObject jsonObjList = jsonObject
                        .getJSONObject("doclist");
                // numFound counts every hit; pages hold 30 each.
                dragonflyAllPage = (jsonObjList.optInt("numFound") + 29) / 30;
                JSONArray jsonObjDoc = jsonObjList
                        .getJSONArray("docs");
                int count = jsonObjDoc.length();
                for (int m = 0; m < count; m++) {
                    JSONObject jsonObject2 = (JSONObject) jsonObjDoc.opt(m);
                    Music dataInfo = new Music();
                    dataInfo.setId(jsonObject2.getInt("cid"));
                    dataInfo.setTitle(jsonObject2.getString("name"));
                    dataInfo.setType(jsonObject2.getString("type"));
					dataInfo.setMetadataType(0);
					dataInfo.setMusicType(1);
					// This call is synchronous, so the channels are fetched one after another on
					// this thread.
					requestDragonflyStationByGet(dataInfo);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Fetches a channel's live-program data. A non-200 status adds nothing and sends no message.
     */
    private void requestDragonflyStationByGet(Music dataInfo)
	        throws Exception {
		long id = dataInfo.getId();
	    String path = "http://api.qingting.fm/api/YOUR_QINGTING_PARTNER/qtradiov2/liveprograms?id=" + id + "&day=1,2,3,4,5,6,7&deviceid=11111111111";
	    URL url = new URL(path);
	    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
	    try {
	    urlConn.setConnectTimeout(5 * 1000);
	    urlConn.connect();
	    if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	        String result = Util.readAsString(
	                urlConn.getInputStream(), "UTF-8");
	        parseDragonflyStation(dataInfo, result);
	    }
	
	    } finally {
	    	urlConn.disconnect();
	    }
	}
	
	/**
	 * Sets the channel picture and builds its play URL by prefixing the transcode hls path with a
	 * fixed host. A missing field throws JSONException before the add, so incomplete channels are
	 * left out.
	 */
	private void parseDragonflyStation(Music dataInfo, String strResult) {
	    try {
	        JSONObject jsonObj = new JSONObject(strResult);
	        JSONObject jsonObject = jsonObj.getJSONObject("data");
	        
       		dataInfo.setImageUrl(jsonObject.getString("pic"));
       		
	        JSONObject jsonMediaInfo = jsonObject.getJSONObject("mediainfo");
	        JSONObject jsonTranscode = jsonMediaInfo.getJSONObject("transcode");
       		String Url = jsonTranscode.getString("hls");
       		String afterUrl;
	        	afterUrl = "http://m.hz.qingting.fm" + Url;
			dataInfo.setUrl(afterUrl);
	        dragTitle.add(dataInfo);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
	}
	
	/**
	 * Runs one TTPod page on a worker thread and reports any exception as 113.
	 */
	private class TTPodSearchList extends Thread {
		private int ttpodDownPage;
        private String keyword = "";

		public TTPodSearchList(int ttpodDownPage, String keyword){
			this.ttpodDownPage = ttpodDownPage;
			this.keyword = keyword;
		}

		@Override
		public void run() {
			try {
				requestTTPodByGet(ttpodDownPage, keyword);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(113);
			}
		}
	}
	
	/**
	 * Runs one Duotin page on a worker thread and reports any exception as 113.
	 */
	private class DuotinDetailList extends Thread {
		private String keyword;
		private int lastDataId;

		public DuotinDetailList(String keyword, int lastDataId){
			this.keyword = keyword;
			this.lastDataId = lastDataId;
		}

		@Override
		public void run() {
			try {
				requestByGet(keyword, lastDataId);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(113);
			}
		}
	}
	
	/**
	 * Unlike the other sources, this sets both a connect timeout and a read timeout of 5 s. A 200
	 * reply is parsed into ttpodTitle and reported as 98; any other status is reported as 113.
	 */
	private void requestTTPodByGet(int downPage, String keyword)
			throws Exception {
		String key = URLEncoder.encode(keyword); 
		String path = "http://api.ttpod.itlily.com/search?key=" + key + "&page=" + downPage + "&f=f1580";
		
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		urlConn.setConnectTimeout(5 * 1000);
		try {
		urlConn.setReadTimeout(5 * 1000);
		urlConn.connect();
		if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			String result = Util.readAsString(urlConn.getInputStream(),
					"UTF-8");
			parseTTPodJsonMulti(result);
			handler.sendEmptyMessage(98);
		} else {
			handler.sendEmptyMessage(113);
		}

		} finally {
			urlConn.disconnect();
		}
	}
	
	/**
	 * Entries are read only when the reply's code field is non-zero, and the reply's pages value
	 * becomes ttpodAllPage. For each song, every download entry with a non-empty url goes into a
	 * map from bitrate to url, so a later entry with the same bitrate replaces an earlier one, and
	 * the last entry's duration is kept. TTPodUtils.getDataInfo receives the preferred stream
	 * (default "128") and that map, and the Music it returns is what gets added.
	 */
	private void parseTTPodJsonMulti(String strResult) {
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			
			int errorno = jsonObj.getInt("code");
			if (errorno != 0) {
				String stream = device_info.getString("MusicStream", "128");
				ttpodAllPage = jsonObj.getInt("pages");

				JSONArray jsonArray = jsonObj.getJSONArray("data");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Map<String, String> bitMusic = new HashMap<String, String>();
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("name"));
					dataInfo.setSinger(jsonObject.getString("singer_name"));
					dataInfo.setAlbum(jsonObject.getString("album_name"));
					dataInfo.setMetadataType(1);
					dataInfo.setMusicType(3);
					
					JSONArray urlArray = jsonObject.getJSONArray("download_infos");
					int count = urlArray.length();
					for(int n = 0; n < count; n++){
						JSONObject urlListObject = (JSONObject) urlArray.opt(n);
						int time = Util.formatStringTimeToMillSeconds(urlListObject.getString("duration"));
						dataInfo.setTime(time);
						
						String url = urlListObject.getString("url");
						String bitrate = urlListObject.getString("bitrate");
						
						if((urlListObject != null) && (urlListObject.getString("url") != null)
								&& !urlListObject.getString("url").equals("")){
							bitMusic.put(bitrate, url);
						}	
					}
					
					dataInfo = TTPodUtils.getDataInfo(stream, dataInfo, bitMusic);

					ttpodTitle.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Built with the default constructor, so it uses the looper of the thread that creates the
	 * fragment, and workers post codes here so views are touched only on that thread. 115 shows
	 * the dialog. 98 TTPod, 114 Dragonfly, 124 Duotin and 166 Ximalaya dismiss it and show their
	 * list. 153 only dismisses, while 113 and any other code also hide the list.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
            case 98:
            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
            		mProgressDialog.dismiss();
            	}
            	showTTPodAdapter();
            	break;
            case 114:
            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
            		mProgressDialog.dismiss();
            	}
            	showDragAdapter();
            	break;
            case 124:
            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
            		mProgressDialog.dismiss();
            	}
            	showDuotinAdapter();
            	break;
            case 153:
            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
            		mProgressDialog.dismiss();
            	}
            	break;
            case 115:
            	if (getActivity() != null) {
					if (mProgressDialog == null
							|| !mProgressDialog.isShowing()) {
						// Indeterminate and cancelable. It is shown only if no dialog is already
						// up, so repeated 115 messages do not stack dialogs.
						mProgressDialog = ProgressDialog.show(getActivity(),
								null,
								getString(R.string.loading),
								true, true);
                	}
            	}
            	break;
            case 166:
            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
            		mProgressDialog.dismiss();
            	}
            	showXMLYAdapter();
            	break;
            case 113:
            	mListViewMusic.setVisibility(View.GONE);
            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
            		mProgressDialog.dismiss();
            	}
            	break;
            default:
            	mListViewMusic.setVisibility(View.GONE);
            	if (mProgressDialog != null && mProgressDialog.isShowing()) {
            		mProgressDialog.dismiss();
            	}
            	break;
            }
        }
    };
    
    /**
     * Shows every Ximalaya page collected so far and, while pages come back full, queues the next
     * page on the service's executor.
     */
    private void showXMLYAdapter(){
    	if (ximalayaList == null) {
            ximalayaList = new ArrayList<Music>();
        } else {
            if (listener_type == 7) {
                listMusic.clear();
                synchronized (ximalayaList) {
                    listMusic.addAll(ximalayaList);
                }
                if (listMusic != null && listMusic.size() != 0) {
                    mListViewMusic.setVisibility(View.VISIBLE);
                    if (adapter == null) {
                    	if (getActivity() == null) {
    						return;
    					}
                        adapter = new TwoLineMusicAdapter(
                                getActivity(),
                                listMusic, 1);
                        searchMusicListView.setAdapter(adapter);
                        searchMusicListView.setOnItemClickListener(listener);
                    } else {
                        adapter.setListItem(listMusic, 1);
                        adapter.notifyDataSetChanged();
                    }
                    
                    // A full last page means more may exist. With per_page 20, page 1 returning 20
                    // items gives 20 % 20 == 0, so page 2 is requested; if page 2 returns 13, 33 %
                    // 20 != 0 and paging ends. The per_page != err_page test is needed because any
                    // size % -1 is 0.
                    if(listMusic.size() % per_page == 0 && listMusic.size() > 0 && per_page != err_page){
        				page++;
        				GeakMusicService.mMusicService.executorService.submit(new Thread(new SearchXMLYThread(keyword, page)));
        			}
                } else {
                    mListViewMusic.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Replaces listMusic with every Duotin track collected so far. If the reply set has_next and
     * fewer than 200 tracks are held, it requests the tracks after the last item's data order.
     */
    private void showDuotinAdapter(){
    	if (duotinMusic == null) {
    		duotinMusic = new ArrayList<Music>();
        } else {
        	if (listener_type == 4) {
        		listMusic.clear();
        		listMusic.addAll(duotinMusic);
        		if (listMusic != null && listMusic.size() != 0) {
        			mListViewMusic.setVisibility(View.VISIBLE);
        			if (adapter == null) {
        				if (getActivity() == null) {
        					return;
        				}
        				adapter = new TwoLineMusicAdapter(
        						getActivity(),
        						listMusic, 1);
        				searchMusicListView.setAdapter(adapter);
        				searchMusicListView.setOnItemClickListener(listener);
                	} else {
                		adapter.setListItem(listMusic, 1);
                		adapter.notifyDataSetChanged();
                	}
        			
        			// Each request asks for 200 tracks, so a reply of 200 ends paging at once. A
        			// first reply of 120 with has_next 1 asks for more after item 120.
        			if(listMusic != null && listMusic.size() >= 200){
        				hasNext = 0;
        			}else{
	        			if(hasNext == 1){
	        				lastDataId = listMusic.get(listMusic.size() - 1).getDataOrder();
	        				startDuotinList(keyword, lastDataId);
	        			}
        			}
                } else {
                	hasNext = 0;
                    mListViewMusic.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Shows the Dragonfly channels collected so far and requests the next page while
     * dragonflyDownPage is below dragonflyAllPage. With 4 pages, the show after page 1 requests
     * page 2, then page 3, then page 4; after page 4 the test 4 < 4 fails and paging ends.
     */
    private void showDragAdapter() {
        if (dragTitle == null) {
            dragTitle = new ArrayList<Music>();
        } else {
            if (listener_type == 1) {
                listMusic.clear();
                listMusic.addAll(dragTitle);
                if (listMusic != null && listMusic.size() != 0) {
                	
                	// At 200 items the page counter is pushed past the page count, so the test
                	// below fails and paging stops.
                	if(listMusic != null && listMusic.size() >= 200){
                		dragonflyDownPage = dragonflyAllPage + 1;
        			}
                	
                	if (dragonflyDownPage < dragonflyAllPage) {
	        			dragonflyDownPage++;
	        			new Thread(new DragonflySearchList(dragonflyDownPage, keyword)).start();
	        		}
                	
                    mListViewMusic.setVisibility(View.VISIBLE);
                    if (adapter == null) {
                    	if (getActivity() != null) {
							adapter = new TwoLineMusicAdapter(getActivity(),
									listMusic, 1);
							searchMusicListView.setAdapter(adapter);
							searchMusicListView.setOnItemClickListener(musicListener);
						}
                    } else {
                        adapter.setListItem(listMusic, 1);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    mListViewMusic.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Uses the same paging and 200-item cap as showDragAdapter, for TTPod. When no further page is
     * requested, an album-image job is submitted to the service's executor for every listed song.
     */
    private void showTTPodAdapter() {
        if (ttpodTitle == null) {
            ttpodTitle = new ArrayList<Music>();
        } else {
            if (listener_type == 3) {
                listMusic.clear();
                listMusic.addAll(ttpodTitle);
                if (listMusic != null && listMusic.size() != 0) {
                	
                	if(listMusic != null && listMusic.size() >= 200){
                		ttpodDownPage = ttpodAllPage + 1;
        			}
                	
                	if (ttpodDownPage < ttpodAllPage) {
	        			ttpodDownPage++;
	        			new Thread(new TTPodSearchList(ttpodDownPage, keyword)).start();
	        		} else {
	        			// Reached at the end of paging, whether by the last page or by the cap, so
	        			// album lookups start after the list is complete.
	        			int size = listMusic.size();
	        			for(int i = 0; i < size; i++){
	        				if(GeakMusicService.mMusicService != null){
	        					GeakMusicService.mMusicService.executorService.submit(new DownloadTTPodAlbumUrl.TTPodAlbumImageList(listMusic.get(i)));
	        				}
	        			}
	        		}
                    mListViewMusic.setVisibility(View.VISIBLE);
                    if (adapter == null) {
                    	if (getActivity() != null) {
							adapter = new TwoLineMusicAdapter(getActivity(),
									listMusic, 1);
							searchMusicListView.setAdapter(adapter);
							searchMusicListView.setOnItemClickListener(musicListener);
						}
                    } else {
                        adapter.setListItem(listMusic, 1);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    mListViewMusic.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread. It queries LocalMusicDBManager, built with the
     * service as its context, appends the hits to listMusic and queues 153 to close the dialog.
     */
    private void searchLocalMusic(String keyword) {
    	// Query the local music from the mobile phone
		if(getActivity() != null){
			LocalMusicDBManager localDBManager = new LocalMusicDBManager(GeakMusicService.mMusicService);
			List<Music> tempMusic = localDBManager.queryLocalMusic(keyword);
			// A null result is treated as no hits.
			if (tempMusic == null) {
				tempMusic = new ArrayList<Music>();
			}
			listMusic.addAll(tempMusic);
			handler.sendEmptyMessage(153);
			if (listMusic != null && listMusic.size() != 0) {
				mListViewMusic.setVisibility(View.VISIBLE);
				if (adapter == null) {
					if (getActivity() != null) {
						adapter = new TwoLineMusicAdapter(getActivity(),
								listMusic, 2);
						searchMusicListView.setAdapter(adapter);
						searchMusicListView.setOnItemClickListener(musicListener);
					}
				} else {
					adapter.setListItem(listMusic, 2);
					adapter.notifyDataSetChanged();
				}
			} else {
				mListViewMusic.setVisibility(View.GONE);
			}
		}
    }
    
    /**
     * Plays the tapped item on the selected device. If the stored uuid still equals the default
     * "GeakAudio", no device has been chosen, so only a toast is shown.
     */
    AdapterView.OnItemClickListener musicListener = new AdapterView.OnItemClickListener() {
    	
    	@Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
    		// 播放点击音乐
    		if(GeakMusicService.mMusicService != null){
    			String uuid = device_info.getString("uuid", "GeakAudio");
        		if(uuid == null || uuid.equals("GeakAudio")){
    				if(getActivity() != null){
    					Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_SHORT).show();
    				}
    				return;
    			}
    			// The service gets the whole list and the tapped index, both as the play list and
    			// as the list to add from.
    			GeakMusicService.mMusicService.setIsOwnerControl(true);
				GeakMusicService.mMusicService.setNowPlayList(listMusic);
				GeakMusicService.mMusicService.setIsCanToAdd(true);
				GeakMusicService.mMusicService.setMusicPosition(position);
				GeakMusicService.mMusicService.setCurrentPlayListType(1);
				GeakMusicService.mMusicService.setToAddPlayList(listMusic);
				GeakMusicService.mMusicService.setToAddPosition(position);
				GeakMusicService.mMusicService.checkPlayMode();
				
				String metadata;
        		String currentURL;
				// An item with a local file plays through a URL the service builds for that file
				// and then encodes; any other item uses its remote URL unchanged.
				String localUrl = listMusic.get(position).getLocalUrl();
        		if(GeakMusicService.mMusicService != null && (localUrl != null) && !localUrl.equals("")){
        			String tempURL = GeakMusicService.mMusicService.getCurrentURL(localUrl);
        			currentURL = GeakMusicService.mMusicService.ctrlPointUrlEncode(tempURL);
        		}else{
                    currentURL = listMusic.get(position).getUrl();
        		}
        		
        		// Metadata is built from the list and index for the chosen URL before the
        		// transport URI is sent.
        		metadata = GeakMusicService.mMusicService.getMetadata(listMusic, currentURL, position);
				
            	GeakMusicService.mMusicService.setPlayLocalMusic(false);
				GeakMusicService.mMusicService.ctrlPointTransportUriDispense(currentURL, metadata);
    		}
    	}
    };
    
    @Override
	public void onStart() {
		super.onStart();
		
		// Sends code 112 to the title activity each time this fragment starts. That handler is
		// static and may be null.
		if(TitleMainActivity.mUpdateTitleHandle != null){
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(112);
		}
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    	
    	// Hides the soft keyboard when leaving the screen, with the same focus checks as a search.
    	if (getActivity() != null && getActivity().getCurrentFocus() != null
				&& getActivity().getCurrentFocus().getWindowToken() != null) {
			InputMethodManager im = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
    }
}
