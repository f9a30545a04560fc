package com.android.geakmusic.custom;

/**
 * The speaker's own access point (extra interface action 11): its ssid, channel, security type
 * (0 open, otherwise WPA) and key. The strings stay null until set.
 */
public class RenameDeviceWiFiInfo {
	private int actionType;
	private String ssid;
	private int channel;
	private int ssidType;
	private String secret;

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public int getSsidType() {
		return ssidType;
	}

	public void setSsidType(int ssidType) {
		this.ssidType = ssidType;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
}
