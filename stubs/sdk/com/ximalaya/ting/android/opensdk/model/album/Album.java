/*
 * Stand-in for the Ximalaya open SDK model class Album; not the vendor's code. Only the fields
 * that ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import org.json.JSONObject;

/**
 * One album: {"id":1,"album_title":"...","cover_url_small":"..."}.
 */
public class Album {

	private long id;
	private String albumTitle;
	private String coverUrlSmall;

	public Album(JSONObject json) {
		id = json.optLong("id");
		albumTitle = json.optString("album_title", "");
		coverUrlSmall = json.optString("cover_url_small", "");
	}

	public long getId() {
		return id;
	}

	public String getAlbumTitle() {
		return albumTitle;
	}

	public String getCoverUrlSmall() {
		return coverUrlSmall;
	}
}
