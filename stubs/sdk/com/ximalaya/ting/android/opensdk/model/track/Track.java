/*
 * Stand-in for the Ximalaya open SDK model class Track; not the vendor's code. Only the fields
 * that ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import org.json.JSONObject;

/**
 * One track of an album:
 * {"id":1,"track_title":"...","cover_url_small":"...","play_url_64":"http://..."}.
 */
public class Track {

	private long dataId;
	private String trackTitle;
	private String coverUrlSmall;
	private String playUrl64;

	public Track(JSONObject json) {
		dataId = json.optLong("id");
		trackTitle = json.optString("track_title", "");
		coverUrlSmall = json.optString("cover_url_small", "");
		playUrl64 = json.optString("play_url_64", "");
	}

	public long getDataId() {
		return dataId;
	}

	public String getTrackTitle() {
		return trackTitle;
	}

	public String getCoverUrlSmall() {
		return coverUrlSmall;
	}

	public String getPlayUrl64() {
		return playUrl64;
	}
}
