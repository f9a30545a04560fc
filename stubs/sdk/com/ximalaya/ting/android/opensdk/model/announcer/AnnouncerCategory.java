/*
 * Stand-in for the Ximalaya open SDK model class AnnouncerCategory; not the vendor's code. Only
 * the fields that ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.announcer;

import org.json.JSONObject;

/**
 * One announcer category: {"id":1,"vcategory_name":"..."}.
 */
public class AnnouncerCategory {

	private long id;
	private String vcategoryName;

	public AnnouncerCategory(JSONObject json) {
		id = json.optLong("id");
		vcategoryName = json.optString("vcategory_name", "");
	}

	public long getId() {
		return id;
	}

	public String getVcategoryName() {
		return vcategoryName;
	}
}
