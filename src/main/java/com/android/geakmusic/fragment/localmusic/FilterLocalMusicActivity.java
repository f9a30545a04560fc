/*
 * Shows the folders that hold local music so the user can mark which ones are filtered, and stores
 * each folder's flag in the local music database. On create it reads the saved filter rows. If
 * there are none, GetFolderList reads the parent paths on a worker thread, inserts each with flag
 * 0, builds the rows and posts message 164 so the adapter is bound on the main thread. Each row is
 * a map with filePath and checked, and confirm reads both keys from every row, so rows from
 * queryFilterList need them too.
 */
package com.android.geakmusic.fragment.localmusic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.db.LocalMusicDBManager;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterLocalMusicActivity extends Activity {

	private TextView mComfig;
	private ImageView mBackBtn;
	private ListView mListView;
	private FilterMusicAdapter mAdapter;
	private LocalMusicDBManager localDBManager;
	private List<Map<String, Object>> showList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_music_activity);
		MyApplication.getInstance().addActivity(this);
		localDBManager = new LocalMusicDBManager(GeakMusicService.mMusicService);

		mListView = (ListView) findViewById(R.id.filter_music_list);

		mBackBtn = (ImageView) findViewById(R.id.title_back);
		mComfig = (TextView) findViewById(R.id.confirm_text);

		mBackBtn.setOnClickListener(click);
		mComfig.setOnClickListener(click);

		List<Map<String, Object>> tempList = localDBManager.queryFilterList();
		if (tempList == null || tempList.size() == 0) {
			new Thread(new GetFolderList()).start();
		} else {
			showList.clear();
			showList.addAll(tempList);
			// Saved rows are bound through the same 164 message as freshly built ones.
			handler.sendEmptyMessage(164);
		}
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				FilterLocalMusicActivity.this.onBackPressed();
				break;

			case R.id.confirm_text:
				// For rows [/a checked, /b unchecked], /a is stored with 1 and /b with 0, then the
				// screen closes.
				int size = showList.size();
				for (int i = 0; i < size; i++) {
					synchronized (this) {
						String filePath = showList.get(i).get("filePath").toString();
						if (((Boolean) showList.get(i).get("checked")).booleanValue()) {
							localDBManager.updateFilter(filePath, 1);
						} else {
							localDBManager.updateFilter(filePath, 0);
						}
					}

				}
				FilterLocalMusicActivity.this.onBackPressed();
				break;
			}
		}
	};

	/**
	 * Builds a new adapter on each call and only when rows exist, so with no folders the list
	 * stays empty and has no click listener.
	 */
	private void showAdapter() {
		if (showList == null || showList.size() == 0) {
			return;
		}
		mAdapter = new FilterMusicAdapter(this, showList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(listener);

	}

	private class GetFolderList extends Thread {

		@Override
		public void run() {
			// A null result counts as no folders; with no rows left the thread ends without
			// posting, leaving the list unbound.
			List<String> tempList = localDBManager.queryParentPath();
			if (tempList == null) {
				tempList = new ArrayList<String>();
			}
			// add to filter db
			int size = tempList.size();
			for (int i = 0; i < size; i++) {
				synchronized (this) {
					localDBManager.addFilter(tempList.get(i), 0);
				}
			}

			List<Map<String, Object>> tempListItems = getListItems(tempList);
			if (tempListItems == null || tempListItems.size() == 0) {
				return;
			}
			showList.clear();
			showList.addAll(tempListItems);
			handler.sendEmptyMessage(164);

		}

	}

	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 164:
				showAdapter();
				break;

			default:
				break;
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The toggled copy replaces showList's contents in place so the adapter's list object
			// stays the same.
			List<Map<String, Object>> tempListItem = changeListItems(
					showList, position);
			if (tempListItem != null) {
				showList.clear();
				showList.addAll(tempListItem);
				mAdapter.setListItem(showList);
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Null paths are skipped; every remaining folder starts unchecked.
	 */
	private List<Map<String, Object>> getListItems(List<String> filePath) {
		List<Map<String, Object>> getListItems = new ArrayList<Map<String, Object>>();
		int size = filePath.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (filePath.get(i) != null) {
				map.put("filePath", filePath.get(i));
				map.put("checked", false);
				getListItems.add(map);
			}
		}
		return getListItems;
	}

	/**
	 * Only the tapped row is rebuilt, as a fresh map with checked flipped and its filePath kept;
	 * the other rows are reused unchanged.
	 */
	private List<Map<String, Object>> changeListItems(List<Map<String, Object>> showList, int position) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int size = showList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (i == position) {

				if (((Boolean) showList.get(position).get("checked")).booleanValue()) {
					map.put("checked", false);
				} else {
					map.put("checked", true);
				}
				map.put("filePath", showList.get(i).get("filePath").toString());
			} else {
				map = showList.get(i);
			}
			listItems.add(map);
		}
		return listItems;
	}
}
