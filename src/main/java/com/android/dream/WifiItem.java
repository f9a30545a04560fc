package com.android.dream;

/**
 * A network the device has joined, filled by MetadataInfo.parseWifiInfoJson from "WIFinfo". The
 * type is 0 open, 1 WEP, 2 WPA.
 */
public class WifiItem {
	private String ssid;
	private String passWord;
	private int type;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String passWord) {
		this.passWord = passWord;
	}

	public void setType(int type) {
		this.type = type;
	}
}
