/*
 * Hosts four local-music tabs (songs, artists, albums, folders) and swaps the content of
 * local_music_fragment_page to match the chosen tab. On the first init, with selection at -1, it
 * adds a LocalMusicListFragment. Later, the click listener records the tab in selection and
 * selectFragment replaces the content, passing the selection to a LocalFolderFragment for tabs 1
 * to 3. Each tab has an indicator view, and every branch leaves exactly one of the four visible.
 * The fragment registers itself with GeakMusicService as the current fragment and posts message
 * 167 to the title handler on start.
 */
package com.android.geakmusic.fragment.localmusic;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

public class LocalMusicCategoryFragment extends Fragment {

	/**
	 * Tab buttons; all four share the click listener.
	 */
	private LinearLayout mLocalMusicFragment;
	private LinearLayout mLocalArtistFragment;
	private LinearLayout mLocalAlbumFragment;
	private LinearLayout mLocalFolderFragment;
	/**
	 * Indicator views, one per tab, toggled together so only the chosen one shows.
	 */
	private View mLocalMusicView;
	private View mLocalArtistView;
	private View mLocalAlbumView;
	private View mLocalFolderView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.local_music_category_fragment,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Without an Activity or the service, the tabs get no listener and no content is added.
		if (getActivity() == null || GeakMusicService.mMusicService == null) {
			return;
		}

		// Registered before init, so the service already refers to this fragment while the tabs
		// are set up.
		GeakMusicService.mMusicService.setCurrentFragment(this);
		init();

	}

	/**
	 * Looks up the tab views through the Activity, so the fragment's layout must already be
	 * attached.
	 */
	private void init() {
		mLocalMusicFragment = (LinearLayout) getActivity().findViewById(
				R.id.local_music_fragment);
		mLocalArtistFragment = (LinearLayout) getActivity().findViewById(
				R.id.local_artist_fragment);
		mLocalAlbumFragment = (LinearLayout) getActivity().findViewById(
				R.id.local_album_fragment);
		mLocalFolderFragment = (LinearLayout) getActivity().findViewById(
				R.id.local_folder_fragment);
		mLocalMusicFragment.setOnClickListener(click);
		mLocalArtistFragment.setOnClickListener(click);
		mLocalAlbumFragment.setOnClickListener(click);
		mLocalFolderFragment.setOnClickListener(click);

		mLocalMusicView = getActivity().findViewById(R.id.local_music_view);
		mLocalArtistView = getActivity().findViewById(R.id.local_artist_view);
		mLocalAlbumView = getActivity().findViewById(R.id.local_album_view);
		mLocalFolderView = getActivity().findViewById(R.id.local_folder_view);

		// If this instance has already recorded a tab, for example when its view is rebuilt, init
		// shows that tab again through selectFragment instead of adding the song list.
		if (selection == -1) {
			mLocalMusicView.setVisibility(View.VISIBLE);
			mLocalArtistView.setVisibility(View.GONE);
			mLocalAlbumView.setVisibility(View.GONE);
			mLocalFolderView.setVisibility(View.GONE);

			// Content is added only when the container is in the current layout; the indicators
			// are set either way.
			if (getActivity() != null
					&& getActivity().findViewById(R.id.local_music_fragment_page) != null) {
				FragmentManager folderMusicFragmentManager = getActivity()
						.getSupportFragmentManager();
				FragmentTransaction folderMusicFragmentTransaction = folderMusicFragmentManager
						.beginTransaction();
				Fragment localMusicFragment = new LocalMusicListFragment();
				// The initial content is added, while tab taps use replace to swap out whatever is
				// there.
				folderMusicFragmentTransaction.add(
						R.id.local_music_fragment_page, localMusicFragment);
				folderMusicFragmentTransaction.commit();
			}

		} else {
			selectFragment(selection);
		}

	}

	// 0 = songs, 1 = artists, 2 = albums, 3 = folders; -1 until a tab is picked
	private int selection = -1;
	/**
	 * Each tab records its index, then calls selectFragment. Tapping the current tab still builds
	 * a new fragment and replaces the content.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.local_music_fragment: {
				selection = 0;
				selectFragment(selection);
				break;
			}

			case R.id.local_artist_fragment: {
				selection = 1;
				selectFragment(selection);
				break;
			}

			case R.id.local_album_fragment: {
				selection = 2;
				selectFragment(selection);
				break;
			}

			case R.id.local_folder_fragment: {
				selection = 3;
				selectFragment(selection);
				break;
			}
			}
		}

	};

	/**
	 * Any value other than 0, 1 or 2, not only 3, falls through to the folder branch. The
	 * replacements are not added to the back stack, so Back does not step through earlier tabs.
	 */
	private void selectFragment(int selection) {
		if (selection == 0) {
			mLocalMusicView.setVisibility(View.VISIBLE);
			mLocalArtistView.setVisibility(View.GONE);
			mLocalAlbumView.setVisibility(View.GONE);
			mLocalFolderView.setVisibility(View.GONE);

			// The indicator changes even when the container is absent; only the content swap is
			// skipped.
			if (getActivity().findViewById(R.id.local_music_fragment_page) != null) {
				FragmentManager folderMusicFragmentManager;
				try {
					Fragment localMusicFragment = new LocalMusicListFragment();
					folderMusicFragmentManager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction folderMusicFragmentTransaction = folderMusicFragmentManager
							.beginTransaction();
					folderMusicFragmentTransaction.replace(
							R.id.local_music_fragment_page, localMusicFragment);
					folderMusicFragmentTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		} else if (selection == 1) {
			mLocalArtistView.setVisibility(View.VISIBLE);
			mLocalMusicView.setVisibility(View.GONE);
			mLocalAlbumView.setVisibility(View.GONE);
			mLocalFolderView.setVisibility(View.GONE);

			if (getActivity().findViewById(R.id.local_music_fragment_page) != null) {
				FragmentManager folderMusicFragmentManager;
				try {
					// For the artists tab, LocalFolderFragment receives selection 1 under
					// "selection", the key its onCreateView reads.
					Fragment localFolderFragment = new LocalFolderFragment();
					folderMusicFragmentManager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction folderMusicFragmentTransaction = folderMusicFragmentManager
							.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("selection", selection);
					localFolderFragment.setArguments(bundle);
					folderMusicFragmentTransaction.replace(
							R.id.local_music_fragment_page, localFolderFragment);
					folderMusicFragmentTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (selection == 2) {
			mLocalAlbumView.setVisibility(View.VISIBLE);
			mLocalMusicView.setVisibility(View.GONE);
			mLocalArtistView.setVisibility(View.GONE);
			mLocalFolderView.setVisibility(View.GONE);

			if (getActivity().findViewById(R.id.local_music_fragment_page) != null) {
				FragmentManager folderMusicFragmentManager;
				try {
					// For the albums tab, LocalFolderFragment receives selection 2 under the same
					// key.
					Fragment localFolderFragment = new LocalFolderFragment();
					folderMusicFragmentManager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction folderMusicFragmentTransaction = folderMusicFragmentManager
							.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("selection", selection);
					localFolderFragment.setArguments(bundle);
					folderMusicFragmentTransaction.replace(
							R.id.local_music_fragment_page, localFolderFragment);
					folderMusicFragmentTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			mLocalFolderView.setVisibility(View.VISIBLE);
			mLocalMusicView.setVisibility(View.GONE);
			mLocalArtistView.setVisibility(View.GONE);
			mLocalAlbumView.setVisibility(View.GONE);

			if (getActivity().findViewById(R.id.local_music_fragment_page) != null) {
				FragmentManager folderMusicFragmentManager;
				try {
					// From the click listener this branch is reached with 3, the value
					// LocalFolderFragment maps to parent folders.
					Fragment localFolderFragment = new LocalFolderFragment();
					folderMusicFragmentManager = getActivity()
							.getSupportFragmentManager();
					FragmentTransaction folderMusicFragmentTransaction = folderMusicFragmentManager
							.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("selection", selection);
					localFolderFragment.setArguments(bundle);
					folderMusicFragmentTransaction.replace(
							R.id.local_music_fragment_page, localFolderFragment);
					folderMusicFragmentTransaction.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		if (TitleMainActivity.mUpdateTitleHandle != null) {
			// Posts message 167 to the title handler only when TitleMainActivity has one.
			TitleMainActivity.mUpdateTitleHandle
					.sendEmptyMessage(167);
		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

}
