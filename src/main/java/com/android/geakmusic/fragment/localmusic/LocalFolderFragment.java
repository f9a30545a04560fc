/*
 * Lists the distinct artists, albums or parent folders of local music, chosen by the "selection"
 * argument (1, 2 or 3), and opens a LocalFolderMusicFragment for the row the user taps. Each
 * onResume starts a background query through LocalMusicDBManager and posts the result to a
 * main-thread Handler. The Handler copies the result into showList, sorts it and builds the
 * adapter. The tapped position is stored in the music service for each selection and is used to
 * restore the scroll position the next time the list is shown.
 */
package com.android.geakmusic.fragment.localmusic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.LocalArtistAlbumAdapter;
import com.android.geakmusic.adapter.LocalFolderAdapter;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.sort.StringComparator;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalFolderFragment extends Fragment {

	private ListView mLocalFolder;
	private ImageView mNoneMusic;
	/**
	 * Refilled and read on the main thread, in the handler, showAdapter and the click listener,
	 * and passed to whichever adapter is built.
	 */
	private List<String> showList = new ArrayList<String>();
	private LocalMusicDBManager localDBManager;
	/**
	 * 1 queries artists, 2 albums and 3 parent folders; any other value loads nothing and shows
	 * the empty image.
	 */
	private int selection = 0;
	private LocalFolderAdapter adapter;
	private LocalArtistAlbumAdapter	artistAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.local_music_folder_fragment,
				container, false);
		Bundle args = getArguments();
		// Without arguments, selection stays 0.
		selection = (args != null) ? args.getInt("selection") : 0;
		mLocalFolder = (ListView) view.findViewById(R.id.local_music_folder_list);
		mNoneMusic = (ImageView) view.findViewById(R.id.local_none_music_image);

		return view;
	}

	/**
	 * Stores selection under "selection", the key onCreateView reads back.
	 */
	static LocalFolderFragment newInstance(int selection) {
		LocalFolderFragment newFragment = new LocalFolderFragment();
		Bundle bundle = new Bundle();
	    bundle.putInt("selection", selection);
	    newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Without the service, localDBManager stays null and onResume skips loading.
		if (getActivity() == null || GeakMusicService.mMusicService == null) {
			return;
		}
		localDBManager = new LocalMusicDBManager(
				GeakMusicService.mMusicService);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (localDBManager == null) {
			return;
		}
		// The query runs off the main thread on every resume, including a return from the back
		// stack after a row was opened.
		new Thread(new GetFolderList()).start();
	}

	private class GetFolderList extends Thread {

		@Override
		public void run() {
			List<String> tempList = null;
			Log.e("mp", "selection=====" + selection);
			if (selection == 1) {
				tempList = localDBManager.queryArtist();
			} else if (selection == 2) {
				tempList = localDBManager.queryAlbum();
			} else if (selection == 3) {
				tempList = localDBManager.queryParentPath();
			}
			// A null query result becomes an empty list, so the handler's addAll always gets a
			// list.
			if (tempList == null) {
				tempList = new ArrayList<String>();
			}
			Log.e("mp", "tempList.size()===" + tempList.size());
			// list loaded, show it on the UI thread
			handler.obtainMessage(164, tempList).sendToTarget();
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 164 carries the loaded list in obj.
			switch (msg.what) {
			case 164:
				showList.clear();
				showList.addAll((List<String>) msg.obj);
				showAdapter();
				break;
			}
		}
	};
	
	/**
	 * An empty list hides the ListView and shows the empty-state image. Otherwise the list is
	 * sorted with StringComparator and given to LocalArtistAlbumAdapter for artists or albums, or
	 * to LocalFolderAdapter for folders.
	 */
	private void showAdapter() {
		if (showList == null || showList.size() == 0) {
			mLocalFolder.setVisibility(View.GONE);
			mNoneMusic.setVisibility(View.VISIBLE);
		} else {
			// The adapters are built with the Activity as context, so nothing is bound once the
			// fragment is detached.
			if (getActivity() == null) {
				return;
			}
			Collections.sort(showList, new StringComparator());
			if (selection == 1 || selection == 2) {
				artistAdapter = new LocalArtistAlbumAdapter(getActivity(),
						showList, selection);
				mLocalFolder.setAdapter(artistAdapter);
			}else{
				adapter = new LocalFolderAdapter(getActivity(),
						showList, selection);
				mLocalFolder.setAdapter(adapter);
			}
		
			mLocalFolder.setOnItemClickListener(listener);
			mLocalFolder.setVisibility(View.VISIBLE);
			mNoneMusic.setVisibility(View.GONE);
		}

		// Restores the position saved in onItemClick; a saved 12 with a 10-item list is ignored.
		int pos = GeakMusicService.mMusicService.getPos(selection);
		if(pos < showList.size()){
			mLocalFolder.setSelection(pos);
		}
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Saves the tapped position under the current selection so that showAdapter can scroll
			// back to it.
			GeakMusicService.mMusicService.setPos(selection, position);
			
			
			String Key = showList.get(position).toString();
			Fragment localFolderMusicFragment = new LocalFolderMusicFragment();
			FragmentManager folderMusicFragmentManager = getActivity()
					.getSupportFragmentManager();
			FragmentTransaction folderMusicFragmentTransaction = folderMusicFragmentManager
					.beginTransaction();
			Bundle bundle = new Bundle();
			// The capitalised "Selection" key is the one LocalFolderMusicFragment reads; it is not
			// the "selection" key used for this fragment's own arguments.
			bundle.putInt("Selection", selection);
			bundle.putString("keyword", Key);
			localFolderMusicFragment.setArguments(bundle);
			folderMusicFragmentTransaction.replace(R.id.fragment_page,
					localFolderMusicFragment);
			// On the back stack, Back returns to this list, which reloads in onResume.
			folderMusicFragmentTransaction.addToBackStack(null);
			folderMusicFragmentTransaction.commit();
			
		}
	};

}
