package com.android.dream;

/**
 * A network the device can see, filled by MetadataInfo.parseWifiListJson from "WIFilist". Level
 * and type stay text as the reply sends them; type "2" is WPA, "1" WEP, anything else open.
 */
public class WifiListItem {
	private String ssid;
	private String level;
	private String type;

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
