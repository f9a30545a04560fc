package com.android.geakmusic.custom;

/**
 * One row of a song's operation menu: a drawable id for the icon and the name shown next to it.
 */
public class SongOperateMenuInfo {
	private int imageId;
	private String menuName;

	public SongOperateMenuInfo(int imageId, String menuName) {
		this.imageId = imageId;
		this.menuName = menuName;
	}

	public int getImageId() {
		return imageId;
	}

	public String getMenuName() {
		return menuName;
	}
}
