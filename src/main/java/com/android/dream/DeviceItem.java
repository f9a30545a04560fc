/*
 * Holds one entry of the kind libdream.SearchMediaServer returns: uuid, friendly name, address and
 * icon string, plus a Bitmap that stays null until setImageBitmap is called.
 */
package com.android.dream;

import android.graphics.Bitmap;

public class DeviceItem {

    private String uuid = ""; 
    private String friendName = "";
    private String ipaddr = "";
    private String icon = "";
    private Bitmap bitmap;

    /**
     * Does nothing; the fields already carry their defaults.
     */
    public void init() {
    	
    }

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getFriendName() {
		return friendName;
	}

	public void setFriendName(String friendName) {
		this.friendName = friendName;
	}

	public String getIpaddr() {
		return ipaddr;
	}

	public void setipaddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}

	public String getIcon() {
		return icon;
	}

	public void seticon(String icon) {
		this.icon = icon;
	}

	public Bitmap getImageBitmap() {
		return bitmap;
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
