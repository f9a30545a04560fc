/*
 * Stand-in for the Ximalaya open SDK model class TrackList; not the vendor's code. Only what
 * ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of CommonRequest.getTracks: {"tracks":[Track...]}.
 */
public class TrackList {

	private List<Track> tracks = new ArrayList<Track>();

	public TrackList(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("tracks");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				tracks.add(new Track(array.getJSONObject(i)));
			}
		}
	}

	public List<Track> getTracks() {
		return tracks;
	}
}
