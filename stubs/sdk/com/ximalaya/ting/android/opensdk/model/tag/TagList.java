/*
 * Stand-in for the Ximalaya open SDK model class TagList; not the vendor's code. Only what
 * ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.tag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of CommonRequest.getTags: {"tags":[Tag...]}.
 */
public class TagList {

	private List<Tag> tagList = new ArrayList<Tag>();

	public TagList(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("tags");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				tagList.add(new Tag(array.getJSONObject(i)));
			}
		}
	}

	public List<Tag> getTagList() {
		return tagList;
	}
}
