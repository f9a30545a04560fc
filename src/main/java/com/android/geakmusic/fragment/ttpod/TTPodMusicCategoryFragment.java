/*
 * Lists the TTPod music categories from the ttpod_category_name string array and opens the
 * matching content fragment when one is tapped. onActivityCreated registers this fragment with
 * GeakMusicService, wraps each name as a Music title and binds the list through
 * DirectoryListAdapter. The item listener tells the service a category key, then swaps the new
 * fragment into fragment_page through FragmentCut.
 */
package com.android.geakmusic.fragment.ttpod;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.DirectoryListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.FragmentCut;

import java.util.ArrayList;
import java.util.List;

public class TTPodMusicCategoryFragment extends Fragment{
	
	private ListView mCategoryList;
	private DirectoryListAdapter adapter;
	private String[] mTTPodTitle;
	/**
	 * Created with the fragment rather than with its view, so it keeps its contents when the view
	 * is rebuilt.
	 */
	private List<Music> ttpodTitle = new ArrayList<Music>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.qting_channel_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() != null)
		{
			if(GeakMusicService.mMusicService != null)
			{
				GeakMusicService.mMusicService.setCurrentFragment(TTPodMusicCategoryFragment.this);
			}
			
			mCategoryList = (ListView)getActivity().findViewById(R.id.qingting_channel_list);
			
			mTTPodTitle = getResources().getStringArray(R.array.ttpod_category_name);
			// Cleared first so that a second onActivityCreated on the same instance, such as after
			// returning from the back stack, does not list every category twice.
			ttpodTitle.clear();
			int ttpodTitleLen = mTTPodTitle.length;
			for(int i = 0; i < ttpodTitleLen; i ++)
			{
				Music dataInfo = new Music();
				dataInfo.setTitle(mTTPodTitle[i]);
				ttpodTitle.add(dataInfo);
			}
			
			adapter = new DirectoryListAdapter(getActivity(), ttpodTitle);
			mCategoryList.setAdapter(adapter);
			mCategoryList.setOnItemClickListener(listener);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	
		if(TitleMainActivity.mUpdateTitleHandle != null)
		{
			// Message 103 is sent only when the title handler exists.
			TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(103);
		}
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
			// Taps are ignored unless both the service and the activity are present.
			if(GeakMusicService.mMusicService != null && getActivity() != null)
			{
				Fragment showContentFragment = null;
				
				// Positions follow the order of ttpod_category_name: position 0 is its first entry
				// and opens the popular list with key hotlist, and so on up to position 6, which
				// uses singer_list.
				switch (position) {
				case 0:
					GeakMusicService.mMusicService.setBindFirstOrFM("hotlist");
					showContentFragment = new TTPodMusicPopularFragment();
					break;
				case 1:
					GeakMusicService.mMusicService.setBindFirstOrFM("hotsong");
					showContentFragment = new TTPodMusicHotFragment();
					break;
				case 2:
					GeakMusicService.mMusicService.setBindFirstOrFM("newsong");
					showContentFragment = new TTPodMusicFirstFragment();
					break;
				case 3:
					GeakMusicService.mMusicService.setBindFirstOrFM("rank");
					showContentFragment = new TTPodMusicRankingFragment();
					break;
				case 4:
					GeakMusicService.mMusicService.setBindFirstOrFM("classify");
					showContentFragment = new TTPodMusicClassifyFragment();
					break;
				case 5:
					GeakMusicService.mMusicService.setBindFirstOrFM("radio");
					showContentFragment = new TTPodMusicRadioFragment();
					break;
				case 6:
					GeakMusicService.mMusicService.setBindFirstOrFM("singer_list");
					showContentFragment = new TTPodMusicSingerFragment();
					break;
				}
				FragmentCut.fragmentCut(getActivity(), showContentFragment, R.id.fragment_page);
			}
		}
	};
}
