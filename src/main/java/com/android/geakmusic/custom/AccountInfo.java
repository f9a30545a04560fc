package com.android.geakmusic.custom;

/**
 * One music-service account stored on the speaker. type is the service (1 Qingting, 3 TTPod,
 * 4 Duotin, 5 Douban) and flag is 1 for the account in use. The strings start empty, never null.
 */
public class AccountInfo {
	private int flag;
	private int type;
	private String userId = "";
	private String password = "";
	private String token = "";

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
