/*
 * Shows the playlists stored on the last selected playback device and lets the user open, play or
 * rename them. A worker thread asks GeakMusicService for the device's playlist metadata, parses it
 * into playList and posts a result code to mHandler, which runs on the thread that built the
 * fragment and updates the views. showAdapter copies playList into showPlayList and builds
 * showItems, one map per row with a "checked" flag and the PlayList. Row positions index both
 * lists, so they must stay in the same order. Renames and row re-marking build tempItems and copy
 * it into showItems before notifying the adapter, and other code can force a refetch through the
 * static mUpdatePlayIndexHandle.
 */
package com.android.geakmusic.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.PlayListAdapter;
import com.android.geakmusic.custom.PlayList;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayListFragment extends Fragment {

	private ListView mPlayListView;
	/**
	 * Replaced whole by the fetch thread with the parser's result, which may be null; showAdapter
	 * turns null into an empty list.
	 */
	private List<PlayList> playList = new ArrayList<PlayList>();
	/**
	 * Click handling reads showPlayList.get(position), so this copy must match the row order of
	 * showItems.
	 */
	private List<PlayList> showPlayList = new ArrayList<PlayList>();
	private ImageView mNoneMusic; // 没有音乐时显示
	private PlayListAdapter playListAdapter;
	/**
	 * Static, so each new fragment instance overwrites it in onActivityCreated and senders reach
	 * only the latest one.
	 */
	public static UpdatePlayIndexHandle mUpdatePlayIndexHandle;
	private SharedPreferences device_info;
	private ProgressDialog mProgressDialog;
	
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			// Any result code ends the loading state, so the dialog is dismissed before the
			// switch.
			if(mProgressDialog != null && mProgressDialog.isShowing()){
    			mProgressDialog.dismiss();
    		}
			
			switch (msg.what) {
			// 显示播放列表
			case 1001:
				showAdapter();
				break;
			case 1003: // 网络断开
				mNoneMusic.setImageResource(R.drawable.net_disconnect);
				mNoneMusic.setVisibility(View.VISIBLE);
				break;
			case 1005: // 获取播放列表为0
				mNoneMusic.setVisibility(View.VISIBLE);
				break;
			case 1004 : // 列表改名
				// tempItems was filled by the rename thread, and copying it here keeps showItems
				// changed only on this handler's thread. playListAdapter exists because the
				// long-click listener leading to a rename is only installed by showAdapter.
				showItems.clear();
				showItems.addAll(tempItems);
				playListAdapter.setListItem(showItems);
				playListAdapter.notifyDataSetChanged();
				
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    
	    View view = inflater.inflate(R.layout.qting_channel_fragment, container, false);
	    
		return view;
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// 把当前Fragment引用交给服务
		if(GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setCurrentFragment(this);
		}

		// The uuid read from this file picks the device; "GeakAudio" is the default and also means
		// no device was chosen.
		device_info = this.getActivity().getSharedPreferences("last_select_device", Activity.MODE_PRIVATE);
		mUpdatePlayIndexHandle = new UpdatePlayIndexHandle();
	
		// The views are looked up through the activity, not the inflated fragment view.
		mPlayListView = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
		mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
		// 得到数据
		new Thread(new GetPlaylistInfoThread()).start();
		
		// If the service is null the fetch thread posts nothing, so the dialog stays until the
		// user cancels it or onDestroy runs.
		mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
	}
	
	// 显示列表适配器
	public void showAdapter() {
		// The fetch thread may have set playList to null when parsing gave no list.
		if (playList == null) {
			playList = new ArrayList<PlayList>();
		}
		// 得到数据
		showPlayList.clear();
		showPlayList.addAll(playList);
		
		// An empty result only shows the placeholder and leaves any earlier adapter in place.
		if(showPlayList == null ||showPlayList.size() == 0 ){
			mNoneMusic.setVisibility(View.VISIBLE);
			return;
		}
		// 得到刷新对象
		tempItems = getListItems(showPlayList);
		// getListItems returns null when the service is gone.
		if(tempItems == null) {
			tempItems = new ArrayList<Map<String, Object>>();
		}
		
		showItems.clear();
		showItems.addAll(tempItems);
		
		// A fresh adapter is built on each fetch, with rows checked where the device reports
		// getPlaying() == 1.
		playListAdapter = new PlayListAdapter(getActivity(), showItems);

		mPlayListView.setAdapter(playListAdapter);
		mPlayListView.setOnItemClickListener(listener);
		mPlayListView.setOnItemLongClickListener(longListener);
	}
	/**
	 * Row model the adapter shows: each map holds a Boolean "checked" and a PlayList "playInfo".
	 */
	private List<Map<String,Object>> showItems = new ArrayList<Map<String, Object>>();
	/**
	 * Staging list that is built first and then copied into showItems.
	 */
	private List<Map<String,Object>> tempItems = new ArrayList<Map<String, Object>>();
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if(getActivity() == null) {
				return;
			}
			
			// "GeakAudio" is the default used when no device was stored.
			String uuid = device_info.getString("uuid", "GeakAudio");
					
			// Taps do nothing unless the service reports the render for this uuid with
			// getRenderExist == 1.
			if (GeakMusicService.mMusicService != null
					&& GeakMusicService.mMusicService.getRenderExist(uuid) == 1) {
				PlayList play1 = showPlayList.get(position);
				int index = play1.getIndex();
				int type = play1.getType();
				
				// 按列表类型区分
				if (type != 5 && type != 1 && type != 10) { //自建列表
					// For types other than 5, 1 and 10, index 6 opens the favourites fragment and
					// indexes 0 to 5 open BindListMusicFragment. For example, index 3 passes
					// bind_list_num = 3. Other indexes are ignored.
					switch (index) {
					case 6: // "我的最爱"
						Fragment myFavoriteFragment = new MyFavoritesListFragment();
						FragmentManager myFavoriteFragmentManager = getActivity().getSupportFragmentManager();
						FragmentTransaction myFavoriteFragmentTransaction = myFavoriteFragmentManager.beginTransaction();
						myFavoriteFragmentTransaction.replace(R.id.fragment_page, myFavoriteFragment);
						// Added to the back stack so Back returns to this list.
						myFavoriteFragmentTransaction.addToBackStack(null);
						myFavoriteFragmentTransaction.commit();
						break;
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
						Fragment bindFragment = new BindListMusicFragment();
						FragmentManager bindFragmentManager = getActivity().getSupportFragmentManager();
						FragmentTransaction bindFragmentTransaction5 = bindFragmentManager.beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putInt("bind_list_num",index);
						bindFragment.setArguments(bundle);
						bindFragmentTransaction5.replace(R.id.fragment_page, bindFragment);
						bindFragmentTransaction5.addToBackStack(null);
						bindFragmentTransaction5.commit();
						break;
					default:
						break;
					} 
				} else { //导入列表或歌曲列表
					if(GeakMusicService.mMusicService != null) {
						GeakMusicService.mMusicService.setIsOwnerControl(false);
						
						// With the default uuid no device is selected, and nothing is played.
						if(uuid != null && !uuid.equals("GeakAudio")) {
							// 如果来自于播放列表，则需要清空本地数据
							GeakMusicService.mMusicService.setNowPlayList(null);
							GeakMusicService.mMusicService.setCurrentPlayListType(0);
							GeakMusicService.mMusicService.setIsCanToAdd(false);
							
							GeakMusicService.mMusicService.setMusicPosition(-1);
							GeakMusicService.mMusicService.setToAddPlayList(null);
							GeakMusicService.mMusicService.setToAddPosition(-1);
							GeakMusicService.mMusicService.startPlayBuiltThread(uuid, index, 0);
							
							// Marks only the tapped row. Tapping position 2 of four rows gives
							// checked false, false, true, false.
							tempItems = getListItems(position, showPlayList);
							if(tempItems == null) {
								tempItems = new ArrayList<Map<String, Object>>();
							}
							
							showItems.clear();
							showItems.addAll(tempItems);
							
							playListAdapter.setListItem(showItems);
							playListAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	};
	
	// 设置刷新对象
	private List<Map<String,Object>> getListItems(List<PlayList> showList) {
		
		// Returns null when the service or the list is missing; otherwise one map per PlayList in
		// the same order. Playing flags 0, 1, 0 give checked false, true, false.
		List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
		if(GeakMusicService.mMusicService == null) {
			getListItems = null;
		} else if(showList == null) {
			getListItems = null;
		} else {
			int size = showList.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				
				if (showList.get(i).getPlaying() == 1) {
					map.put("checked", true);
					map.put("playInfo", showList.get(i));
				} else {
					map.put("checked", false);
					map.put("playInfo", showList.get(i));
				}

				getListItems.add(map);
			}
		}

		return getListItems;
	}
	
	// 设置刷新对象
	private List<Map<String,Object>> getListItems(int position, List<PlayList> showList) {
		
		// Same as the other getListItems, but the checked row is chosen by position instead of the
		// playing flag.
		List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
		if(GeakMusicService.mMusicService == null) {
			getListItems = null;
		} else if(showList == null) {
			getListItems = null;
		} else {
			int size = showList.size();
			for (int i = 0; i < size; i++) {
				
				Map<String, Object> map = new HashMap<String, Object>();
				
				
				if (position == i) {
					map.put("checked", true);
					map.put("playInfo", showList.get(i));
				} else {
					map.put("checked", false);
					map.put("playInfo", showList.get(i));
				}

				getListItems.add(map);
			}
		}

		return getListItems;
	}
	
	// 构件改名JSON({"PlaylistInfo":{"index":0,"list_name":"Render-Name"}})
	public String newNameJson(int index, String newName) {
		 // Returns the empty string if a JSONException occurs. Index 2 and name Kitchen give a
		 // PlaylistInfo object holding index 2 and list_name Kitchen.
		 String  json = "";
		 
		 try {
			 JSONObject jsonObject = new JSONObject();
			 JSONObject listObject = new JSONObject();
			 
			 // Music list index
			 listObject.put("index", index);
			 listObject.put("list_name", newName);
			 jsonObject.put("PlaylistInfo", listObject);
			 
			 json = jsonObject.toString();
		
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
		
		 return json;
	}
	
	// 设置改名刷新对象
	private List<Map<String,Object>> getNewListItems(int index, String name, List<Map<String, Object>> showItems) {
		
		// Copies each row, keeping its checked flag, and renames the row whose PlayList index
		// matches. Rows that are null or have no playInfo are dropped, so the result can be
		// shorter than showItems.
		List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
		
		if(GeakMusicService.mMusicService == null) {
			getListItems = null;
		} else if(showItems == null) {
			getListItems = null;
		} else {
			int size = showItems.size();
			for (int i = 0; i < size; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				Map<String, Object> showItem = showItems.get(i);
				
				if(showItem == null) {
					continue;
				}
				
				// This PlayList is the same object held in showPlayList, so setName below also
				// changes what click handling sees.
				PlayList list = (PlayList)showItem.get("playInfo");
				
				if(list == null) {
					continue;
				}
				
				if (index == list.getIndex()) {
					map.put("checked", showItem.get("checked"));
					// The shown name is the binding_button text, then index+1, a dash and the new
					// name. Index 0 and name Bedroom end in "1-Bedroom".
					list.setName(getResources().getString(R.string.binding_button) + (index+1) + "-" + name);
					map.put("playInfo", list);
				} else {
					map.put("checked", showItem.get("checked"));
					map.put("playInfo", showItem.get("playInfo"));
				}

				getListItems.add(map);
			}
		}

		return getListItems;
	}
	
	// 设置列表监听
	AdapterView.OnItemLongClickListener longListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
		
			// Returning true consumes the long press, so no click follows it.
			if((showItems == null) || (showItems.get(position) == null) 
				|| (showItems.get(position).get("playInfo") == null)) {
				return true;
			}
			
			final PlayList changePlay = (PlayList) showItems.get(position).get("playInfo");
			
			// Index 6 is the favourites list and is never offered for renaming.
			if (changePlay.getIndex() != 6 && getActivity() != null) { // 不是我的最爱可以改名字
				final int index = changePlay.getIndex();
				View change_layout = LayoutInflater.from(getActivity())
						.inflate(R.layout.device_name_change_dialog, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(getString(R.string.rename_playlist_title))
						.setView(change_layout);
			
				final EditText mNewListName = (EditText) change_layout.findViewById(R.id.device_new_name);
				builder.setPositiveButton(getString(R.string.ok_button),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String newName = mNewListName.getText().toString();
								// An empty name is ignored; the device call runs off the UI
								// thread.
								if(newName != null && !newName.equals("")) {
									new Thread(new SetPlayListInfo(index, newName)).start();
								}
							}
						});
				builder.setNegativeButton(getString(R.string.cancel_button),
						new DialogInterface.OnClickListener() {
							// Cancel needs no action; the dialog closes itself.
							public void onClick(DialogInterface dialog, int id) {
							
							}
						});

				builder.show();
			}
			
			return true;
		}
		
	};

	// 更新handle
	public class UpdatePlayIndexHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Refetches without showing the progress dialog; the result still goes through
			// mHandler.
			case 187: // 重新获取播放列表
				new Thread(new GetPlaylistInfoThread()).start();
				break;
			}
		}
	}

	// 线程获取播放列表信息
	private class GetPlaylistInfoThread implements Runnable {
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			

			if (GeakMusicService.mMusicService != null) {
				// 获取播放列表中列表名称和数字
				MetadataInfo getPlayListInfo = GeakMusicService.mMusicService
						.ctrlPointGetPlaylistInfo(uuid);
				
				// A null reply is reported with the network-disconnected code 1003.
				if(getPlayListInfo == null) {
					mHandler.sendEmptyMessage(1003);
				} else {
					// The old list is cleared, then the reference is replaced, possibly with null,
					// which is checked just below and in showAdapter.
					playList.clear();
					playList = getPlayListInfo
							.parsePlayListJson(getPlayListInfo.getMetadata());
					
					if(playList == null || playList.size() == 0) {
						mHandler.sendEmptyMessage(1005);
					} else {
						// 显示ListView
						mHandler.sendEmptyMessage(1001);
					}
				}
			}
		}
	}

	// 设置改名信息线程
	private class SetPlayListInfo extends Thread {
		private int index;
		private String newName;

		public SetPlayListInfo(int index, String newName) {
			this.index = index;
			this.newName = newName;
		}

		public void run() {
			if (GeakMusicService.mMusicService != null) {
				// The local rows are renamed whatever ctrlPointSetPlaylistInfo does, since its
				// result is not read.
				String chagneJson = newNameJson(index, newName); 
				String uuid = device_info.getString("uuid", "GeakAudio");
				
				GeakMusicService.mMusicService.ctrlPointSetPlaylistInfo(uuid,
						chagneJson);
			
				// 更新列表
				tempItems = getNewListItems(index, newName, showItems);
				if(tempItems != null) {
					mHandler.sendEmptyMessage(1004);
				}
			}
		}
	}
	
	// 更新标题
	@Override
	public void onStart() {
		super.onStart();
		
		if(TitleMainActivity.mUpdateTitleHandle != null ) {
			// The service is told setIsDeviceFragment(8) only when the title handler exists.
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(73);
			if(GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setIsDeviceFragment(8);
			}
		}

	}
	
	// 取消dialog
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The dialog is dismissed so it is not left showing after the fragment is destroyed.
		if(mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
		}
	}
		
}
