/*
 * Stand-in for the Ximalaya open SDK model class CategoryList; not the vendor's code. Only what
 * ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.category;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of CommonRequest.getCategories: {"categories":[Category...]}.
 */
public class CategoryList {

	private List<Category> categories = new ArrayList<Category>();

	public CategoryList(JSONObject json) throws JSONException {
		JSONArray array = json.optJSONArray("categories");
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				categories.add(new Category(array.getJSONObject(i)));
			}
		}
	}

	public List<Category> getCategories() {
		return categories;
	}
}
