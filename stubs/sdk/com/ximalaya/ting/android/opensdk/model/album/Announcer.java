/*
 * Stand-in for the Ximalaya open SDK model class Announcer; not the vendor's code. Only the fields
 * that ximalaya/XMLYParseJson reads.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import org.json.JSONObject;

/**
 * One announcer (presenter): {"announcer_id":1,"nickname":"..."}.
 */
public class Announcer {

	private long announcerId;
	private String nickname;

	public Announcer(JSONObject json) {
		announcerId = json.optLong("announcer_id");
		nickname = json.optString("nickname", "");
	}

	public long getAnnouncerId() {
		return announcerId;
	}

	public String getNickname() {
		return nickname;
	}
}
