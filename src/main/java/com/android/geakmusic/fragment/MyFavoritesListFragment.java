/*
 * Shows the favourites of the last selected device and lets the user play, delete or share them.
 * onActivityCreated must run first, because it reads the preferences, finds the views and shows a
 * loading dialog. It then starts a worker that asks the music service for the list and posts a
 * result code to mHandler. mHandler turns the titles in mMusicName into adapter rows in listItems,
 * or shows an empty or disconnected image. Delete starts a second worker that works on a copy of
 * listItems plus the adapter's static checked titles, then posts the rows that remain. Share
 * builds a WeChat dialog whose results return through the fragment's PlatformActionListener
 * methods.
 */
package com.android.geakmusic.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;

import com.android.dream.FavouriteList;
import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.SingleLineTextAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the ShareSDK listener for share results, and as the Handler.Callback that UIHandler is
 * given when those results are forwarded.
 */
public class MyFavoritesListFragment extends Fragment implements PlatformActionListener,
Handler.Callback{
	
  
	/**
	 * Filled by the loading worker with one Music per favourite, title only; mHandler reads it on
	 * 1001 to build rows.
	 */
	private List<Music> mMusicName = new ArrayList<Music>();
	private ListView mFavoriteListView;
	/**
	 * Its "uuid" key names the device; the default "GeakAudio" is what the row click treats as no
	 * device selected.
	 */
	private SharedPreferences device_info;
	/**
	 * Replaced by the service result on each load; a null result leads to 1003.
	 */
	private MetadataInfo favourite = new MetadataInfo();
	private List<FavouriteList> favouriteList = new ArrayList<FavouriteList>();
	/**
	 * Adapter rows, each mapping "fileName" to a Music and "checked" to a Boolean; the delete
	 * worker copies it and the handler replaces its contents.
	 */
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	private ImageView mNoneMusic;
	private ProgressDialog mProgressDialog;
	private SingleLineTextAdapter adapter;
	private LinearLayout mRemoveShareBar;
	private LinearLayout mShareMusic;
	private LinearLayout mDeleteMusic;
	/**
	 * Static so other code can post 89/90 to it; a new instance is made on every
	 * onActivityCreated.
	 */
	public static UpdateMenuHandle mUpdateMenuHandle;
	/**
	 * Path of the cached share image, set to null when writing it fails.
	 */
	public static String TEST_IMAGE;
	private IWXAPI api;
	private boolean isWXAppInstalled;
	private AlertDialog.Builder shareBuilder;
	private AlertDialog mShareDialog;
	/**
	 * Appended to the ShareSDK cache path to form TEST_IMAGE.
	 */
	private static final String FILE_NAME = "pic_beauty_on_sofa1.jpg";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.favorite_list_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every view, the preferences and the dialogs come from the activity, so without one
		// nothing is set up.
		if(getActivity() != null){
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.setCurrentFragment(this);
			}
			mUpdateMenuHandle = new UpdateMenuHandle();
			// Views are looked up through the activity, which finds them because by this point the
			// inflated layout is attached.
			mFavoriteListView = (ListView)getActivity().findViewById(R.id.device_favorite_list);
			mRemoveShareBar = (LinearLayout)getActivity().findViewById(R.id.remove_share_button);
			mShareMusic = (LinearLayout)getActivity().findViewById(R.id.share_music);
			mDeleteMusic = (LinearLayout)getActivity().findViewById(R.id.delete_music);
			mShareMusic.setOnClickListener(click);
			mDeleteMusic.setOnClickListener(click);
			mNoneMusic = (ImageView)getActivity().findViewById(R.id.none_music_image);
			// Shown before the worker starts so that each of its result codes (1001, 1003, 1005)
			// can dismiss it; the last argument makes it cancelable.
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
			new Thread(new GetFavoritesListThread()).start();
			api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID");
			ShareSDK.initSDK(getActivity());
			// Timeouts are in milliseconds: 5 s to connect, 10 s to read.
			ShareSDK.setConnTimeout(5000);
			ShareSDK.setReadTimeout(10000);
		}
	}
	
	public class GetFavoritesListThread implements Runnable {
		@Override
		public void run() {
			// Cleared first so a reload does not append titles to an earlier list.
			mMusicName.clear();
			String uuid = device_info.getString("uuid", "GeakAudio");
			if(GeakMusicService.mMusicService != null){
				// Blocking service call, which is why this runs off the main thread; if the
				// service is null, no code is posted and the dialog stays up.
				favourite = GeakMusicService.mMusicService.getGEAKDeviceFavouriteList(uuid);
				if(favourite == null){
					mHandler.sendEmptyMessage(1003);
				}else{
					List<FavouriteList> tempList = new ArrayList<FavouriteList>();
					tempList = favourite.parseFavoriteListJson(favourite.getMetadata());
					// An empty or unparsable list posts 1005 and returns before favouriteList is
					// touched.
					if(tempList == null || tempList.size() == 0){
						mHandler.sendEmptyMessage(1005);
						return;
					}
					if (favouriteList == null) {
						favouriteList = new ArrayList<FavouriteList>();
					}
					favouriteList.clear();
					favouriteList.addAll(tempList);
					int size = favouriteList.size();
					for (int i = 0; i < size; i++) {
						Music music = new Music();
						music.setTitle(favouriteList.get(i).getFileName());
						mMusicName.add(music);
					}
					if(mMusicName == null || mMusicName.size() == 0){
						mHandler.sendEmptyMessage(1005);
					}
					// For example, three favourites give three titled Music objects and then 1001.
					mHandler.sendEmptyMessage(1001);
				}	
		   }
		}
	}
	
	/**
	 * Rows skip null entries, so there can be fewer rows than inputs; every row starts unchecked.
	 */
	private List<Map<String, Object>> getListItems(List<Music> mMusicName) {
		List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
		int size = mMusicName.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (mMusicName.get(i) != null) {
				map.put("fileName", mMusicName.get(i));
				map.put("checked", false);// 默认都没选中
				getListItems.add(map);
			}
		}
		return getListItems;
	}
	
	// 1001: list loaded, 1003: network disconnected, 1005: no music, 1006: delete finished
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1001:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				// An empty row list shows the empty image and breaks, leaving the old rows and the
				// adapter as they were.
				List<Map<String, Object>> tempItems = new ArrayList<Map<String,Object>>();
				tempItems = getListItems(mMusicName);
				if(tempItems !=null && tempItems.size() != 0){
					listItems.clear();
					listItems.addAll(tempItems);
				}else{
					mNoneMusic.setVisibility(View.VISIBLE);
					break;
				}
				if(listItems != null && listItems.size() != 0){
					mFavoriteListView.setVisibility(View.VISIBLE);
				}else{
					mNoneMusic.setVisibility(View.VISIBLE);
					break;
				}
				if(getActivity() != null){
					// The adapter and the click listener are set up only once, passing mode 2;
					// later loads hand the rows to the same adapter.
					if(adapter == null){
						adapter = new SingleLineTextAdapter(getActivity(), listItems, 2);
						mFavoriteListView.setAdapter(adapter);
						mFavoriteListView.setOnItemClickListener(listener);
					}else{
						adapter.setItems(listItems);
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 1003:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				// The disconnect drawable replaces the empty-list image before it is shown.
				mNoneMusic.setImageResource(R.drawable.net_disconnect);
				mNoneMusic.setVisibility(View.VISIBLE);
				break;
			case 1005:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				mNoneMusic.setVisibility(View.VISIBLE);
				break;
			case 1006:
				if(mProgressDialog != null && mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				// After a delete, 90 hides the remove/share bar, and 84 is sent to the title
				// handler.
				if(mUpdateMenuHandle != null){
					mUpdateMenuHandle.sendEmptyMessage(90);
				}
				if(TitleMainActivity.mUpdateTitleHandle != null){
					TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(84);
				}
				// msg.obj carries the rows kept by the delete worker; they replace listItems in
				// place, so the adapter's list object stays the same.
				if(msg.obj != null){
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> remaining = (List<Map<String, Object>>) msg.obj;
					listItems.clear();
					listItems.addAll(remaining);
				}
				if(listItems != null && listItems.size() != 0){
					adapter.setItems(listItems);
					adapter.notifyDataSetChanged();
				}else{
					// If every row was deleted, the list is hidden and the empty image shown.
					mFavoriteListView.setVisibility(View.GONE);
					mNoneMusic.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	
	
	// 89 shows the remove/share bar, 90 hides it
	public class UpdateMenuHandle extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 89:
				mRemoveShareBar.setVisibility(View.VISIBLE);
				break;
			case 90:
				mRemoveShareBar.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
		
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(GeakMusicService.mMusicService != null){
				// Owner control is turned off whenever the service exists, even when no device is
				// selected.
				GeakMusicService.mMusicService.setIsOwnerControl(false);
				String uuid = device_info.getString("uuid", "GeakAudio");
				if(uuid != null && !uuid.equals("GeakAudio")){
					// Clears the now-playing and to-add state, then passes the tapped position
					// both to setMusicPosition and to the play thread, with list type 6.
					GeakMusicService.mMusicService.setNowPlayList(null);
					GeakMusicService.mMusicService.setCurrentPlayListType(0);
					GeakMusicService.mMusicService.setIsCanToAdd(false);
					GeakMusicService.mMusicService.setMusicPosition(position);
					GeakMusicService.mMusicService.setToAddPlayList(null);
					GeakMusicService.mMusicService.setToAddPosition(-1);
					GeakMusicService.mMusicService.startPlayBuiltThread(uuid, 6, position);
				}
		    }
		}
	};
	
	/**
	 * Returns the index of the first row whose Music title is musicName. Returns -1 for empty
	 * input or no match,
	 * and also stops with -1 at the first null row, non-Music value or empty title, without
	 * checking later rows.
	 */
	public int searchDataPosition(List<Map<String,Object>> tempItems, String musicName){
		// A value that is not a Music throws ClassCastException, which is caught, so music stays
		// null and the search stops. For example, rows [A, B] with "B" give 1.
		if(tempItems != null && tempItems.size() != 0){
			int size = tempItems.size();
		     for(int i = 0; i < size; i++){
		    	 Map<String,Object> item = tempItems.get(i);
		    	 if(item == null){
		    		 return -1;
		    	 }
		    	 Music music = null;
		    	 try {
		    		if((Music)item.get("fileName") != null){
		    			music = (Music) item.get("fileName");
		    		}
				  } catch (Exception e) {
					e.printStackTrace();
				  }
		    	 if(music == null){
		    		 return -1;
		    	 }
				 String title = music.getTitle();
		    	 if(title == null || title.equals("")){
		    		 return -1;
		    	 }
		    	 if(title.equals(musicName)){
		    		 return i;
		    	 }
		    }
		 }
		 return -1;  
    }
	
	View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.share_music:
					// WeChat is checked on every click, and the dialog is rebuilt each time it is
					// shown.
					isWXAppInstalled = api.isWXAppInstalled();
					if(isWXAppInstalled){
					    createShareDialog();
						mShareDialog.show();
					}else{
						if(getActivity()!=null){
						     Toast.makeText(getActivity(), getString(R.string.not_installed_wxapp), Toast.LENGTH_SHORT).show();
						}
					 }
					break;
				case R.id.delete_music:
					String uuid = device_info.getString("uuid", "GeakAudio");
					// The worker starts before the progress dialog is shown; its 1006 message
					// dismisses the dialog.
					startDeleteThread(uuid);
					mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
					break;
				default:
					break;
			}
		}
	};
	
	private void createShareDialog() {
		shareBuilder = new AlertDialog.Builder(getActivity());
		shareBuilder.setTitle(getResources().getString(R.string.shared_title));
		// Item 0 shares to a WeChat friend and any other index shares to Moments; nothing is
		// shared if the music service is not running.
		shareBuilder.setItems(new String[]{getResources().getString(R.string.friends_share),getResources().getString(R.string.friends_circle_share)},
				             new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(GeakMusicService.mMusicService != null){
											initImagePath();
											Platform.ShareParams sp = getShareParams();
											Platform plat;
											switch (which) {
											case 0:
											    plat = ShareSDK.getPlatform("Wechat");
												break;
											default:
												plat = ShareSDK.getPlatform("WechatMoments");
												break;
										    }
											// The fragment receives the share outcome through
											// onComplete, onError or onCancel.
											plat.setPlatformActionListener(MyFavoritesListFragment.this);
											plat.share(sp);
									  }						 	
								 }
						});
		mShareDialog = shareBuilder.create();
	}
	
	/**
	 * Writes the bundled bitmap as a JPEG at quality 100 only when the file is missing, so later
	 * calls reuse it; any Throwable leaves TEST_IMAGE null.
	 */
	private void initImagePath() { 
		try {
			String cachePath = cn.sharesdk.framework.utils.R.getCachePath(getActivity(), null);
			TEST_IMAGE = cachePath + FILE_NAME;
			File file = new File(TEST_IMAGE);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap pic = getImageBitmap();
				FileOutputStream fos = new FileOutputStream(file);
				pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
			}
		} 
		catch(Throwable t) {
	   	t.printStackTrace();
	   	TEST_IMAGE = null;
		 }
	}

	private Platform.ShareParams getShareParams() {
		Platform.ShareParams sp = new Platform.ShareParams();
		sp.setTitle(getString(R.string.friends_shared_title));
		sp.setText(getString(R.string.friends_shared_description));
		sp.setShareType(4);  
		sp.setUrl("http://shop.example/show/goods?alias=sample");
		sp.setImageData(getImageBitmap());
		return sp;
	}
	
	/**
	 * Decodes the resource again on every call; the share path calls it both here and when setting
	 * the image data.
	 */
	private Bitmap getImageBitmap() {
		Bitmap pic = BitmapFactory.decodeResource(getResources(), R.drawable.settings_about_application);
		return pic;
	}
	
	public void startDeleteThread(String uuid) {
		new Thread(new FavouriteDeleteThread(uuid)).start();
	}
	

	/**
	 * Deletes every title checked in the adapter from the device favourites, then posts 1006,
	 * which shows the rows left or, with none, the empty image.
	 */
	class FavouriteDeleteThread extends Thread {
		/**
		 * Device id fixed at construction, so the whole delete targets one device.
		 */
		private String uuid;
		public FavouriteDeleteThread(String uuid){
			this.uuid = uuid;
		}
		public void run() {
			if(GeakMusicService.mMusicService != null){
				List<String> deleteList = new ArrayList<String>();
				List<String> tempList = new ArrayList<String>();
				// The adapter's static list of checked titles, copied here so the loop does not
				// iterate it directly.
				tempList = SingleLineTextAdapter.checkedName;
				if (tempList == null) {
					tempList = new ArrayList<String>();
				}
				deleteList.addAll(tempList);
				// A copy of the rows is edited so that listItems changes only on the handler's
				// thread. For example, rows [A, B, C] with B checked and deleted give [A, C].
				List<Map<String, Object>> tempItems = new ArrayList<Map<String, Object>>();
				if (listItems == null) {
					listItems = new ArrayList<Map<String, Object>>();
				}
				tempItems.addAll(listItems);
				int size = deleteList.size();
				for (int i = 0; i < size; i++) {
					String title = deleteList.get(i).toString();
					// Titles with no matching row are skipped without calling the device.
					int removeId = searchDataPosition(tempItems, title);
					if (removeId == -1) {
						continue;
					}
					// Rows are looked up by title on each pass, because a removal shifts the later
					// indices.
					int result = GeakMusicService.mMusicService.setGEAKDeviceFavouriteDelete(uuid,title);
					if (result == 0) {
						tempItems.remove(removeId);
					}else{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("fileName", tempItems.get(removeId).get("fileName"));
						map.put("checked", false);// 默认都没选中
						tempItems.set(removeId,map);
					}
				}
				// The checked state is cleared after the loop, whatever the results were.
				SingleLineTextAdapter.checkedInt.clear();
				SingleLineTextAdapter.checkedName.clear();
				mHandler.sendMessage(mHandler.obtainMessage(1006, tempItems));
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends the same 84 code used after a delete; onStart sends 77 instead.
		TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(84);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(77);
	}
	
	@Override
	public void onCancel(Platform plat, int action) {
		// Cancel is tagged arg1 = 3, with the action in arg2 and the platform in obj, and passed
		// to UIHandler with this fragment as callback.
		Message msg = new Message();
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}


	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		Message msg = new Message();
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}


	@Override
	public void onError(Platform plat, int action, Throwable t) {
		t.printStackTrace();
		// Errors use arg1 = 2, and obj holds the Throwable rather than the platform.
		Message msg = new Message();
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
	}


	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
	
}
