/*
 * Lists the media servers known to the music service and opens a ShareFolderFragment for the one
 * the user taps. While it is shown, the service is told so through setIsDeviceFragment(4) and
 * setShareMediaFragment(true), and onDestroy resets both. Message 1 to the static
 * RefreshServerHandler reloads the list from the service.
 */
package com.android.geakmusic.fragment;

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
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.MediaServerAdapter;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareMediaServerFragment extends Fragment {
	
	public SharedPreferences device_info;


	private ListView sharedListView;

	private MediaServerAdapter mMediaServerAdapter;
	/**
	 * Static so code outside the fragment can reach the current instance's handler; it is replaced
	 * on each onActivityCreated.
	 */
	public static RefreshServerHandler mRefreshServerHandler;
	/**
	 * mediaServerList is what the adapter shows; tempServerList holds the service's list it is
	 * copied from.
	 */
	private List<DeviceItem> mediaServerList = new ArrayList<DeviceItem>();
	private List<DeviceItem> tempServerList = new ArrayList<DeviceItem>();
	private List<DeviceItem> imageServerList = new ArrayList<DeviceItem>();


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_media_server_fragment, container,
				false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			this.device_info = getActivity().getSharedPreferences("last_select_device",
					Context.MODE_PRIVATE);
			if (GeakMusicService.mMusicService != null) {
				GeakMusicService.mMusicService.setIsDeviceFragment(4);
				GeakMusicService.mMusicService.setCurrentFragment(this);
				GeakMusicService.mMusicService.setShareMediaFragment(true);
				mRefreshServerHandler = new RefreshServerHandler();
				init();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (TitleMainActivity.mUpdateTitleHandle != null) {
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(120);
		}
	}


	private void init() {
		sharedListView = (ListView) getActivity().findViewById(R.id.shared_list);
		// When the list is empty it is loaded from the service. When the view is rebuilt on an
		// instance that kept its rows, as after returning from the back stack, those rows go to a
		// new adapter without asking the service.
		if (mediaServerList == null || mediaServerList.size() == 0) {
			mMediaServerAdapter = null;
			showAdapter();
		} else {
			mMediaServerAdapter = new MediaServerAdapter(getActivity(),
					mediaServerList);
			sharedListView.setAdapter(mMediaServerAdapter);
			sharedListView.setOnItemClickListener(listener);
		}

	}

	/**
	 * Refills mediaServerList from the service's current list, treating a null list as empty. The
	 * adapter is created only while an activity is attached; later calls swap the items and
	 * notify.
	 */
	private void showAdapter() {
		if (GeakMusicService.mMusicService != null) {
			if (mediaServerList == null) {
				mediaServerList = new ArrayList<DeviceItem>();
			}
			mediaServerList.clear();
			tempServerList = GeakMusicService.mMusicService.getMediaServerList();
			if (tempServerList == null) {
				tempServerList = new ArrayList<DeviceItem>();
			}
			if (tempServerList != null) {
				mediaServerList.addAll(tempServerList);
			}
			if (mediaServerList != null) {
				if (mMediaServerAdapter == null) {
					if (getActivity() != null) {
						mMediaServerAdapter = new MediaServerAdapter(getActivity(),
								mediaServerList);
						sharedListView.setAdapter(mMediaServerAdapter);
						sharedListView.setOnItemClickListener(listener);
					}
				} else {
					mMediaServerAdapter.setListItem(mediaServerList);
					mMediaServerAdapter.notifyDataSetChanged();
				}
			}
		}
	}


	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (GeakMusicService.mMusicService != null && getActivity()!=null) {
				// The tapped server becomes the service's current device before the folder
				// fragment is created, since ShareFolderFragment reads it in onActivityCreated;
				// the back-stack entry lets Back return to this list.
				DeviceItem deviceItem = mediaServerList.get(position);
				GeakMusicService.mMusicService.setCurrentDevice(deviceItem);
				Fragment shareFolderFragment = new ShareFolderFragment();
				FragmentManager shareFolderFragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction shareFolderFragmentTransaction = shareFolderFragmentManager.beginTransaction();
				shareFolderFragmentTransaction.replace(R.id.fragment_page, shareFolderFragment);
				shareFolderFragmentTransaction.addToBackStack(null);
				shareFolderFragmentTransaction.commit();
			}

		}
	};
	public class RefreshServerHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Message 1 refreshes the list from the service.
			case 1:
				showAdapter();
				break;
			default:
				break;
			}
		}

	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (GeakMusicService.mMusicService != null) {
            GeakMusicService.mMusicService.setShareMediaFragment(false);
            GeakMusicService.mMusicService.setIsDeviceFragment(0);
        }
    }
}
