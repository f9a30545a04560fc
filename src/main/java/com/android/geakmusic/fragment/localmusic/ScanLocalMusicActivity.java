/*
 * Runs a local music scan through the static GeakMusicService.mMusicService and shows its
 * progress. Starting a scan, from the refresh button or from onStart when the service holds a path
 * list, stops any scan still running, sets the filter string from the checked rows of the filter
 * table, queues the scan roots and starts a background poller. The poller checks about every three
 * seconds whether the service reports the scan finished, then sends a finish message to the static
 * handler. The handler switches the button to its back state and starts a thread that rebuilds the
 * filter table from the scanned parent paths.
 */
package com.android.geakmusic.fragment.localmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.util.MyApplication;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ScanLocalMusicActivity extends Activity{
	
	private LocalMusicDBManager localDBManager;
	/**
	 * Button states held in refreshBtnAction: CANCEL means idle or paused, START means a scan is
	 * running, BACK means the scan finished and the next press leaves the page. These values are
	 * separate from the handler's message codes, even though FINISH_REFRESH_LOCAL_MUSIC is also 1.
	 */
	private final int CANCEL_SCAN_LOCAL_MUSIC = 1; 
	private final int START_SCAN_LOCAL_MUSIC = 2; 
	private final int BACK_LOCAL_MUSIC_PAGE = 3;
	private TextView mMusicAmount;
	private ImageView mBackBtn;
	private TextView mFilterText;
	private TextView mCustomFileText;
	private TextView mMusicFullpath;
	private ImageView mScanState;
	/**
	 * Public and static so the poller thread and other classes can post to it; onCreate replaces
	 * it on each creation, so messages reach the newest instance.
	 */
	public static UpdateRefreshHandle mUpdateRefreshHandle;
	private Button mRefreshBtn;
	private int refreshBtnAction = CANCEL_SCAN_LOCAL_MUSIC;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_local_music_activity);
		
		localDBManager = new LocalMusicDBManager(GeakMusicService.mMusicService);
		// Created on the UI thread here, so handleMessage runs on the main thread and may touch
		// the views directly.
		mUpdateRefreshHandle = new UpdateRefreshHandle();
		mBackBtn = (ImageView) findViewById(R.id.title_back);
		mMusicAmount = (TextView) findViewById(R.id.music_amount_text);
		mMusicFullpath = (TextView) findViewById(R.id.music_fullpath_text);
		mRefreshBtn = (Button) findViewById(R.id.refresh_local_music);
		mScanState = (ImageView) findViewById(R.id.search_local_music_state);
		mScanState.setBackgroundResource(R.drawable.search_local_music);
		mFilterText = (TextView) findViewById(R.id.filter_text);
		mFilterText.setOnClickListener(click);
		mCustomFileText = (TextView) findViewById(R.id.custom_file_text);
		mCustomFileText.setOnClickListener(click);
		mBackBtn.setOnClickListener(click);
		mRefreshBtn.setOnClickListener(click);
	}
	
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.refresh_local_music:
				// Toggles between idle and running; in the BACK state neither branch matches, so
				// the value passes through unchanged and doRefreshClick goes back.
				if(refreshBtnAction == CANCEL_SCAN_LOCAL_MUSIC){
					refreshBtnAction = START_SCAN_LOCAL_MUSIC;
				}else if(refreshBtnAction == START_SCAN_LOCAL_MUSIC){
					refreshBtnAction = CANCEL_SCAN_LOCAL_MUSIC;
				}
				doRefreshClick(refreshBtnAction);
				break;
			case R.id.title_back:
				onBackPressed();
				break;
			case R.id.filter_text:
				intent = new Intent(ScanLocalMusicActivity.this,FilterLocalMusicActivity.class);
				startActivity(intent);
				break;
			case R.id.custom_file_text:
				intent = new Intent(ScanLocalMusicActivity.this,CustomFileActivity.class);
				startActivity(intent);
				break;
				
			}
		}
	};
	
	private void doRefreshClick(int refreshBtnAction){
		// Without a running service nothing happens, not even the back action in the finished
		// state.
		if(GeakMusicService.mMusicService != null){
			if(refreshBtnAction == START_SCAN_LOCAL_MUSIC){
				mRefreshBtn.setText(getString(R.string.scan_local_music_pause));
				// The count is reset only after refreshLocalMusic returns, that is, after the old
				// scan has been stopped and the new roots queued.
				refreshLocalMusic(false);
				GeakMusicService.mMusicService.setScanCount(0);
			}else if(refreshBtnAction == CANCEL_SCAN_LOCAL_MUSIC){
				mRefreshBtn.setText(getString(R.string.scan_local_music));
				// Pausing only raises the break flag; the poller keeps running, and once the
				// service reports the scan finished the finish message still arrives and moves the
				// button to the back state.
				GeakMusicService.mMusicService.setFileScanBreak(1);
			}else{
				onBackPressed();
			}
		}
	}
	
	
	/**
	 * Runs on the UI thread, so the wait loop below blocks it in 20 ms steps until fileScanFinish
	 * returns 1. With isCustom true the roots come from the service's path list and only database
	 * rows under them are dropped; with false the whole database is cleared and the roots come
	 * from Util.getPaths.
	 */
	private void refreshLocalMusic(boolean isCustom) {
        int result = GeakMusicService.mMusicService.fileScanFinish();
        if (result == 0) {
            // stop the running scan and wait until it has ended
            GeakMusicService.mMusicService.setFileScanBreak(1);
            while (true) {
                int ret = GeakMusicService.mMusicService.fileScanFinish();
                if (ret == 1) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
                
        }
        
        // Clears the break flag so the new scan is not stopped as soon as it starts; this has to
        // come after the wait above.
        GeakMusicService.mMusicService.setFileScanBreak(0);
        String path = getSelectPaths();
        // getSelectPaths never returns null here; an empty string, from a missing table or no
        // checked rows, sends "clear" instead of a path list.
        if (path == null || path.equals("")) {
            GeakMusicService.mMusicService.fileScanFilterPath("clear");
        } else {
            GeakMusicService.mMusicService.fileScanFilterPath(path);
        }

		List<String> pathList = null;
		List<String> parentPathList = null;
		
		if(isCustom){
			pathList = GeakMusicService.mMusicService.getPahtList();
			parentPathList = localDBManager.queryParentPath();
			if(parentPathList == null){
				parentPathList = new ArrayList<String>();
			}
		}else{
			localDBManager.deleteDB();
			String[] paths = Util.getPaths(this);
			// A null result from Util.getPaths leaves pathList null, which the check below turns
			// into an early return.
			pathList = paths == null ? null : Arrays.asList(paths);
		}
		
		// With no roots no poller is started, so the button keeps whatever text the caller set.
		if(pathList == null || pathList.size() == 0){
			return;
		}
		int size = pathList.size();
		for(int i=0;i<size;i++){
			
			String customPath = pathList.get(i);
			if(isCustom){
				// Prefix match: a custom root /sdcard/Music drops stored parent paths such as
				// /sdcard/Music/Pop before that root is rescanned, and also /sdcard/Music2, since
				// startsWith compares characters, not folders.
				int count = parentPathList.size();
				for(int m=0;m<count;m++){
					String parentPath = parentPathList.get(m);
					if(parentPath.startsWith(customPath)){
						localDBManager.deleteCustomList(parentPath);
					}
				}
			}
			GeakMusicService.mMusicService.fileScanAddPath(pathList.get(i), 0);
		}
		// ListenerRefreshThread is itself a Thread but runs here as the Runnable of a new Thread;
		// only its run method is used.
		new Thread(new ListenerRefreshThread()).start();
	}
	
	/**
	 * Joins the filePath of every row whose checked value is true, each followed by '|'; rows /a
	 * (checked) and /b (unchecked) give "/a|". Each row must hold a Boolean under checked and a
	 * non-null filePath, or the unboxing or toString throws.
	 */
	private String getSelectPaths(){
		StringBuffer listItems = new StringBuffer();
		List<Map<String, Object>> tempList = localDBManager.queryFilterList();
		if(tempList == null){
			return "";
		}
		
		int size = tempList.size();
		String select;
		for(int i=0;i<size;i++){
			boolean checked = (Boolean)tempList.get(i).get("checked");
			if(!checked){
				continue;
			}
			select = tempList.get(i).get("filePath").toString();
			
			listItems.append(select + "|");
		}
		return listItems.toString();
	}
	
	public class UpdateRefreshHandle extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Progress update: shows the service's current scan count and parent path, then drops
			// any further 168 messages already queued, so a backlog collapses into this one
			// refresh.
			case 168:
				if(GeakMusicService.mMusicService != null)
				{
					int count = GeakMusicService.mMusicService.getScanCount();
					mMusicAmount.setText(String.format(getString(R.string.scan_total_songs), count));
					mMusicFullpath.setText(GeakMusicService.mMusicService.getParentPath());
					mUpdateRefreshHandle.removeMessages(168);
				}
				break;
				
				// Sent by the poller; setting the BACK state makes the next button press leave the
				// page.
				case FINISH_REFRESH_LOCAL_MUSIC:
					if(mRefreshBtn != null){
						refreshBtnAction = BACK_LOCAL_MUSIC_PAGE;
						mRefreshBtn.setText(getString(R.string.scan_local_music_finish));
						mScanState.setBackgroundResource(R.drawable.scan_local_music_finish);
						// The filter table is rebuilt off the UI thread.
						new Thread(new AddFilterThread()).start();
					}
					break;
			}
		}
		
	}
	
	private final int FINISH_REFRESH_LOCAL_MUSIC = 1;
	/**
	 * Polls about every three seconds, with a 2 s sleep before the check and 1 s after; on the
	 * finishing pass it clears flag and discards queued progress updates before posting the finish
	 * message.
	 */
	private class ListenerRefreshThread extends Thread{
		private boolean flag = true;
		@Override
		public void run() {
			while (flag) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(isFinishRefresh()){
					flag = false;
					mUpdateRefreshHandle.removeMessages(168);
					mUpdateRefreshHandle.sendEmptyMessage(FINISH_REFRESH_LOCAL_MUSIC);
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Keeps only the checked filter rows, deleting each unchecked one by its path, then adds every
	 * parent path from the scan database through addFilter with 0 as the second argument.
	 */
	private class AddFilterThread extends Thread{
		@Override
		public void run() {
			List<Map<String, Object>> tempFilterList = localDBManager.queryFilterList();
			if(tempFilterList == null){
				tempFilterList = new ArrayList<Map<String,Object>>();
			}
			for(int i=0;i<tempFilterList.size();i++){
				boolean flag = (Boolean)tempFilterList.get(i).get("checked");
				if(flag){
					continue;
				}
				String filter = tempFilterList.get(i).get("filePath").toString();
				localDBManager.deleteFilter(filter);
			}
			
			List<String> tempList = localDBManager.queryParentPath();
			if(tempList == null){
				tempList = new ArrayList<String>();
			}
			int count = tempList.size();
			for(int i=0;i<count;i++){
				synchronized (this) {
					localDBManager.addFilter(tempList.get(i), 0);
				}
			}
		}
	}
	
	
	/**
	 * Only a return value of 1 counts as finished; any other value, including the 0 of a running
	 * scan, is treated as still scanning.
	 */
	private boolean isFinishRefresh(){
		int result = GeakMusicService.mMusicService.fileScanFinish();
		return result ==1;
	}
	
	/**
	 * Runs again each time the activity returns to the foreground, for example after
	 * FilterLocalMusicActivity or CustomFileActivity closes, so the page is reset to idle and, if
	 * the service holds a non-empty path list, a custom scan starts at once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().addFlag(0);
		refreshBtnAction = CANCEL_SCAN_LOCAL_MUSIC;
		mMusicAmount.setText("");
		mMusicFullpath.setText("");
		mRefreshBtn.setText(getString(R.string.scan_local_music));
		mScanState.setBackgroundResource(R.drawable.search_local_music);
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setIsDeviceFragment(7);
			
			List<String> pathList = GeakMusicService.mMusicService.getPahtList();
			if(pathList != null && pathList.size() > 0){
				scanFolder(true);
			}
		}
	}
	/**
	 * Hides the filter and custom-folder links during a custom scan. The state is START, as the
	 * pause text says, so a press pauses it.
	 */
	private void scanFolder(boolean isCustom){
		refreshBtnAction = START_SCAN_LOCAL_MUSIC;
		mRefreshBtn.setText(getString(R.string.scan_local_music_pause));
		mFilterText.setVisibility(View.GONE);
		mCustomFileText.setVisibility(View.GONE);
		refreshLocalMusic(isCustom);
		// As in doRefreshClick, the scan count is reset only after the roots are queued.
		GeakMusicService.mMusicService.setScanCount(0);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Paired with addFlag(0) in onStart.
		MyApplication.getInstance().addFlag(1);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(GeakMusicService.mMusicService != null)
		{
			GeakMusicService.mMusicService.setIsDeviceFragment(0);
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
