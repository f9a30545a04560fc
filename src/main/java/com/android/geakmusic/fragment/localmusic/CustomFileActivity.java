/*
 * Lets the user pick first-level subfolders of the device's storage roots and starts a music scan
 * over the chosen ones. getDirPath builds one row map per visible subfolder with the keys
 * customFile, customFilePaht and checked. showAdapter copies those rows into showList, which the
 * adapter displays. Row taps and the select-all checkbox never edit rows in place; they build a
 * new list with changed checked values and pass it back through showAdapter. Start scan gathers
 * the checked paths, gives them to the music service, opens ScanLocalMusicActivity and finishes
 * this screen.
 */
package com.android.geakmusic.fragment.localmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.util.MyApplication;
import com.android.geakmusic.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomFileActivity extends Activity {

	private ListView mListView;
	private ImageView mBackBtm;
	private Button mStartScan;
	private CustomFileAdapter mAdapter;
	private CheckBox mSelectAll;
	/**
	 * Backing list shared with the adapter; it is refilled in place so the adapter keeps pointing
	 * at the same object.
	 */
	private List<Map<String, Object>> showList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_file_activity);
		MyApplication.getInstance().addActivity(this);
		init();
	}

	private void init() {

		mBackBtm = (ImageView) findViewById(R.id.title_back);
		mBackBtm.setOnClickListener(click);

		mListView = (ListView) findViewById(R.id.custom_file_list);
		mListView.setOnItemClickListener(listener);

		mStartScan = (Button) findViewById(R.id.start_scan_custom_file);
		mStartScan.setOnClickListener(click);

		mSelectAll = (CheckBox) findViewById(R.id.select_all_checkbox);
		mSelectAll.setOnCheckedChangeListener(changeListener);

		getDirPath();
	}

	/**
	 * For a root "/sdcard" holding "Music", ".cache" and "a.mp3", only one row is made, named
	 * "Music" with the path "/sdcard/Music". Hidden names and plain files are dropped, and a null
	 * root array counts as no roots.
	 */
	private void getDirPath() {
		String[] paths = Util.getPaths(this);
		if (paths == null) {
			paths = new String[0];
		}
		List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();
		for (String path : paths) {
			if (path != null && !path.equals("")) {
				File file = new File(path);
				String[] childFile = file.list();
				if (childFile == null) {
					// A root that cannot be listed is skipped, and roots after it are still
					// shown.
					continue;
				}
				for (String childDir : childFile) {
					if (childDir != null && !childDir.equals("")) {
						if (!childDir.startsWith(".")) {
							File child = new File(path + "/" + childDir);
							if (child.exists() && child.isDirectory()) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("customFile", childDir);
								map.put("customFilePaht", path + "/" + childDir);
								map.put("checked", false);
								tempList.add(map);
							}
						}
					}
				}
			}
		}
		showAdapter(tempList);
	}

	/**
	 * showList is cleared before copying, so the list passed in must be a different object from
	 * showList, or every row would be lost.
	 */
	private void showAdapter(List<Map<String, Object>> tempList) {
		if (tempList == null) {
			tempList = new ArrayList<Map<String, Object>>();
		}
		showList.clear();
		showList.addAll(tempList);
		if (mAdapter == null) {
			mAdapter = new CustomFileAdapter(this, showList);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setListItem(showList);
			mAdapter.notifyDataSetChanged();
		}

	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_back:
				CustomFileActivity.this.onBackPressed();
				break;

			case R.id.start_scan_custom_file:
				// Only checked rows give paths, in list order; an empty result shows a toast
				// instead of scanning.
				List<String> pathList = getCustomPath();
				if (getCustomPath() == null || getCustomPath().size() == 0) {
					Toast.makeText(CustomFileActivity.this,
							"你还没有指定文件夹...", 1000).show();
				} else {
					// The chosen paths go through the service's static instance before the scan
					// screen starts.
					GeakMusicService.mMusicService.setPahtList(pathList);
					Intent intent = new Intent(CustomFileActivity.this, ScanLocalMusicActivity.class);
					startActivity(intent);
					CustomFileActivity.this.finish();
				}
				break;

			default:
				break;
			}
		}
	};

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			List<Map<String, Object>> tempListItem = changeListItems(showList,
					position);

			showAdapter(tempListItem);
		}
	};

	/**
	 * Returns a new list in which only the tapped row is a fresh map with checked flipped; the
	 * other rows are the same map objects. Tapping row 0 of [A unchecked, B checked] gives [A
	 * checked, B checked], and an out-of-range position copies the list unchanged.
	 */
	private List<Map<String, Object>> changeListItems(
			List<Map<String, Object>> showList, int position) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int size = showList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			if (i == position) {

				if (((Boolean) showList.get(position).get("checked"))
						.booleanValue()) {
					map.put("checked", false);
				} else {
					map.put("checked", true);
				}
				map.put("customFile", showList.get(i).get("customFile")
						.toString());
				map.put("customFilePaht",
						showList.get(i).get("customFilePaht").toString());
			} else {
				map = showList.get(i);
			}
			listItems.add(map);
		}
		return listItems;
	}

	private List<String> getCustomPath() {
		List<String> tempList = new ArrayList<String>();
		int size = showList.size();
		for (int i = 0; i < size; i++) {
			if (((Boolean) showList.get(i).get("checked")).booleanValue()) {
				String temp = showList.get(i).get("customFilePaht").toString();
				tempList.add(temp);
			}
		}
		return tempList;
	}

	CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.select_all_checkbox:
				selectAll(isChecked);
				break;
			default:
				break;
			}
		}
	};

	private void selectAll(boolean selected) {
		List<Map<String, Object>> tempList = changeAllListItems(selected);
		showAdapter(tempList);
	}

	/**
	 * Every row is rebuilt with the same checked value while its name and path are kept, so
	 * ticking the box checks all rows and unticking it clears them.
	 */
	private List<Map<String, Object>> changeAllListItems(boolean selected) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		int size = showList.size();
		for (int i = 0; i < size; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("customFile", showList.get(i).get("customFile").toString());
			map.put("customFilePaht",
					showList.get(i).get("customFilePaht").toString());
			map.put("checked", selected);
			listItems.add(map);
		}
		return listItems;
	}
}
