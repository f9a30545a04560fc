/*
 * Stand-in for the Ximalaya open SDK model class Tag; not the vendor's code. Only the field that
 * ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.tag;

import org.json.JSONObject;

/**
 * One tag of a category: {"tag_name":"..."}.
 */
public class Tag {

	private String tagName;

	public Tag(JSONObject json) {
		tagName = json.optString("tag_name", "");
	}

	public String getTagName() {
		return tagName;
	}
}
