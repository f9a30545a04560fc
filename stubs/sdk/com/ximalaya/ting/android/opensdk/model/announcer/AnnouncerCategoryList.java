/*
 * Stand-in for the Ximalaya open SDK model class AnnouncerCategoryList; not the vendor's code.
 * Only what ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.announcer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of CommonRequest.getAnnouncerCategoryList:
 * {"announcer_categories":[AnnouncerCategory...]}.
 */
public class AnnouncerCategoryList {

	private List<AnnouncerCategory> list = new ArrayList<AnnouncerCategory>();

	public AnnouncerCategoryList(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("announcer_categories");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				list.add(new AnnouncerCategory(array.getJSONObject(i)));
			}
		}
	}

	public List<AnnouncerCategory> getList() {
		return list;
	}
}
