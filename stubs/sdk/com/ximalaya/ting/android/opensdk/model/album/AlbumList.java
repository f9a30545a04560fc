/*
 * Stand-in for the Ximalaya open SDK model class AlbumList; not the vendor's code. Only what
 * ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of CommonRequest.getAlbums and getAlbumsByAnnouncer: {"albums":[Album...]}.
 */
public class AlbumList {

	private List<Album> albums = new ArrayList<Album>();

	public AlbumList(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("albums");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				albums.add(new Album(array.getJSONObject(i)));
			}
		}
	}

	public List<Album> getAlbums() {
		return albums;
	}
}
