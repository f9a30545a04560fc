/*
 * Stand-in for the Ximalaya open SDK model class AnnouncerList; not the vendor's code. Only what
 * ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.announcer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ximalaya.ting.android.opensdk.model.album.Announcer;

/**
 * The answer of CommonRequest.getAnnouncerList: {"announcers":[Announcer...]}.
 */
public class AnnouncerList {

	private List<Announcer> announcerList = new ArrayList<Announcer>();

	public AnnouncerList(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("announcers");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				announcerList.add(new Announcer(array.getJSONObject(i)));
			}
		}
	}

	public List<Announcer> getAnnouncerList() {
		return announcerList;
	}
}
