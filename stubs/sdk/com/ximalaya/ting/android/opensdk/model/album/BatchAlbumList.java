/*
 * Stand-in for the Ximalaya open SDK model class BatchAlbumList; not the vendor's code. Only what
 * ximalaya/XMLYParseJson.parseBatchAlbum reads (nothing in the tree requests a batch).
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Albums fetched together by id, in the same shape as {@link AlbumList}: {"albums":[Album...]}.
 */
public class BatchAlbumList {

	private List<Album> albums = new ArrayList<Album>();

	public BatchAlbumList(JSONObject json) throws JSONException {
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
