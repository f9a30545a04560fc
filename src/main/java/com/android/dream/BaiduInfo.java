package com.android.dream;

/**
 * The cloud account stored on the device, built by the native side (GEAKBaiduInfo). An account
 * that was never set reads as empty strings, never null.
 */
public class BaiduInfo {
	private String user;
	private String password;

	public BaiduInfo(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
