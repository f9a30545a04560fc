/*
 * Stand-in for the Ximalaya open SDK model class Category; not the vendor's code. Only the fields
 * that ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.category;

import org.json.JSONObject;

/**
 * One catalogue category: {"id":1,"category_name":"...","cover_url_small":"..."}.
 */
public class Category {

	private long id;
	private String categoryName;
	private String coverUrlSmall;

	public Category(JSONObject json) {
		id = json.optLong("id");
		categoryName = json.optString("category_name", "");
		coverUrlSmall = json.optString("cover_url_small", "");
	}

	public long getId() {
		return id;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getCoverUrlSmall() {
		return coverUrlSmall;
	}
}
