/*
 * Lists the configured time zones, sorted by current GMT offset or by name, and sends the tapped
 * zone to the speaker picked last. loadZones builds one row map per zone, and showZones sorts
 * those rows in place and binds them. A tap reads the stored uuid, shows a progress dialog and
 * asks the service to set the zone by array index and zone id. The static handler exists from
 * onActivityCreated until onDestroyView; on message 140 it closes the dialog and leaves the page.
 */
package com.android.geakmusic.fragment.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Lists the time zones of R.array.timezone_label_new / timezone_values_new with their GMT offset,
 * sorted by offset (the menu can sort by name instead). A tap sets the speaker's zone through
 * GeakMusicService.startZoneTimeSetThread, which answers with message 140 once the device has it;
 * the page then returns to the date and time page, which shows the new zone from the service.
 */
public class ZonePickerFragment extends Fragment {

	/**
	 * Row keys: name and gmt fill the two text views, id and index go to the service, and offset
	 * drives sorting.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_DISPLAYNAME = "name";
	private static final String KEY_GMT = "gmt";
	private static final String KEY_OFFSET = "offset";
	private static final String KEY_INDEX = "index";

	/**
	 * The two menu ids are Menu.FIRST and the next id, so the items stay distinct.
	 */
	private static final int MENU_TIMEZONE = Menu.FIRST + 1;
	private static final int MENU_ALPHABETICAL = Menu.FIRST;

	/**
	 * Must match the what value the service posts to mUpdateTimeZoneHandle.
	 */
	private static final int TIME_ZONE_SET = 140;

	/**
	 * Set while this page is shown; the service posts 140 here after the zone was sent.
	 */
	public static Handler mUpdateTimeZoneHandle;

	private ListView mZoneList;
	private SimpleAdapter adapter;
	private List<HashMap<String, Object>> zoneList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Starts true, so rows first appear in offset order; onPrepareOptionsMenu reads it to offer
	 * only the other order.
	 */
	private boolean sortedByTimezone = true;
	private ProgressDialog mProgressDialog;
	private SharedPreferences device_info;
	private String uuid = "";

	public ZonePickerFragment() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.zone_picker, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			// Created before the list can take taps, so the service's reply to a set always has a
			// receiver.
			mUpdateTimeZoneHandle = new UpdateTimeZoneHandle();
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			// "GeakAudio" is the fallback when no speaker was stored; the click listener treats it
			// as no device chosen.
			uuid = device_info.getString("uuid", "GeakAudio");
			mZoneList = (ListView) getActivity().findViewById(R.id.zone_picker);
			loadZones();
			showZones();
			mZoneList.setOnItemClickListener(listener);
		}
	}

	/**
	 * Reads the two parallel arrays; a label missing at the end of the name array falls back to
	 * the zone id.
	 */
	private void loadZones() {
		zoneList.clear();
		String[] tzIds = getResources().getStringArray(R.array.timezone_values_new);
		String[] tzNames = getResources().getStringArray(R.array.timezone_label_new);
		// All offsets are taken at one instant and include daylight saving. For example,
		// Europe/Berlin in summer gives 7200000 ms, not its standard 3600000.
		long date = System.currentTimeMillis();
		int length = tzIds.length;
		for (int i = 0; i < length; i++) {
			String tzId = tzIds[i];
			String name = i < tzNames.length ? tzNames[i] : tzId;
			TimeZone tz = TimeZone.getTimeZone(tzId);
			int offset = tz.getOffset(date);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put(KEY_ID, tzId);
			map.put(KEY_DISPLAYNAME, name);
			map.put(KEY_GMT, new String(Util.formatOffset(offset)));
			map.put(KEY_OFFSET, offset);
			// The row's position in the resource arrays, kept because sorting moves rows; the
			// service gets this index, not the list position.
			map.put(KEY_INDEX, i);
			zoneList.add(map);
		}
	}

	private void showZones() {
		// Sorts zoneList in place, and the adapter holds that same list, so a re-sort only needs
		// notifyDataSetChanged.
		Collections.sort(zoneList, new MyComparator(sortedByTimezone ? KEY_OFFSET : KEY_DISPLAYNAME));
		// Made once per view; onDestroyView clears it so a recreated view gets a fresh adapter.
		if (adapter == null) {
			adapter = new SimpleAdapter(getActivity(), zoneList, R.layout.zone_picker_listview_item,
					new String[] { KEY_DISPLAYNAME, KEY_GMT },
					new int[] { R.id.zone_picker_text1, R.id.zone_picker_text2 });
		}
		mZoneList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (getActivity() == null || GeakMusicService.mMusicService == null) {
				return;
			}
			// Read again on each tap, so a speaker chosen after the page opened is the one used.
			uuid = device_info.getString("uuid", "GeakAudio");
			if (uuid == null || uuid.equals("GeakAudio")) {
				Toast.makeText(getActivity(), getString(R.string.uuid_is_null), Toast.LENGTH_SHORT).show();
				return;
			}
			// position indexes the sorted zoneList, which is the order the adapter shows.
			Map<String, Object> map = zoneList.get(position);
			String tzId = (String) map.get(KEY_ID);
			int index = (Integer) map.get(KEY_INDEX);
			// A cancelable dialog; it closes on message 140 or when the view is destroyed.
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
			GeakMusicService.mMusicService.startZoneTimeSetThread(uuid, index, tzId);
		}
	};

	/**
	 * 140: the zone was sent and stored in the service; close the dialog and go back.
	 */
	private class UpdateTimeZoneHandle extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TIME_ZONE_SET:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// A fragment transaction after the state is saved throws, so the page pops only
				// while resumed and otherwise stays.
				if (getActivity() != null && isResumed()) {
					getActivity().getSupportFragmentManager().popBackStack();
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_ALPHABETICAL, 0, R.string.zone_list_menu_sort_alphabetically);
		menu.add(0, MENU_TIMEZONE, 0, R.string.zone_list_menu_sort_by_timezone);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the other order is offered.
		MenuItem byTimezone = menu.findItem(MENU_TIMEZONE);
		MenuItem byName = menu.findItem(MENU_ALPHABETICAL);
		if (byTimezone != null) {
			byTimezone.setVisible(!sortedByTimezone);
		}
		if (byName != null) {
			byName.setVisible(sortedByTimezone);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TIMEZONE:
			sortedByTimezone = true;
			if (mZoneList != null) {
				showZones();
			}
			return true;
		case MENU_ALPHABETICAL:
			sortedByTimezone = false;
			if (mZoneList != null) {
				showZones();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null) {
			SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(125);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		// Cleared so the static field no longer holds this page's handler once its view is gone.
		mUpdateTimeZoneHandle = null;
		adapter = null;
	}

	/**
	 * Orders rows by one key: the offset (then name) or the display name.
	 */
	private static class MyComparator implements Comparator<HashMap<String, Object>> {
		private String mSortingKey;

		public MyComparator(String sortingKey) {
			mSortingKey = sortingKey;
		}

		@Override
		public int compare(HashMap<String, Object> map1, HashMap<String, Object> map2) {
			// With the offset key, equal offsets fall through to the name comparison. For example,
			// two zones both at 3600000 ms sort by name.
			if (KEY_OFFSET.equals(mSortingKey)) {
				int offset1 = (Integer) map1.get(KEY_OFFSET);
				int offset2 = (Integer) map2.get(KEY_OFFSET);
				if (offset1 != offset2) {
					return offset1 < offset2 ? -1 : 1;
				}
			}
			String name1 = (String) map1.get(KEY_DISPLAYNAME);
			String name2 = (String) map2.get(KEY_DISPLAYNAME);
			// String.compareTo compares UTF-16 units case-sensitively, not by locale.
			return name1.compareTo(name2);
		}
	}
}
