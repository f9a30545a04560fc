package com.android.geakmusic.custom;

import java.io.File;

/**
 * One track or catalogue entry, shared by the local library, the LAN media servers and the
 * online sources. Text fields start empty, except the image, item type and DMS uuid, which stay
 * null until set. The time is kept in milliseconds.
 */
public class Music {
	private long id;
	private String title = "";
	private String url = "";
	private String imageUrl;
	private String localUrl = "";
	private String otherUrl = "";
	private String singer = "";
	private String album = "";
	private String DMSUUID;
	private String type;
	private String itemType;
	private String fileName = "";
	private String parentPath = "";
	private String metadata;
	private int dataOrder;
	private int metadataType;
	private int musicType;
	private long time;

	public Music() {
		super();
	}

	public long getId() {
		return id;
	}

	/**
	 * Takes int ids from the JSON sources as well as the long ids of the Ximalaya SDK.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	/**
	 * The alternative stream for renderers other than the vendor's own. Never null: "" when none
	 * was given.
	 */
	public String getOtherUrl() {
		return otherUrl;
	}

	public void setOtherUrl(String otherUrl) {
		this.otherUrl = otherUrl == null ? "" : otherUrl;
	}

	public String getSinger() {
		return singer;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	/**
	 * The uuid of the LAN media server the track was browsed from.
	 */
	public String getDMSUUID() {
		return DMSUUID;
	}

	public void setDMSUUID(String DMSUUID) {
		this.DMSUUID = DMSUUID;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Catalogue entries tell a category ("Category") from a channel by this value.
	 */
	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	/**
	 * The file name without its extension, for scanned songs.
	 */
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * The folder holding a scanned song, without a trailing "/".
	 */
	public String getParentPath() {
		return parentPath;
	}

	public void setParentPath(String parentPath) {
		this.parentPath = parentPath;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * The paging key of the source (data order or data id); the last entry's value asks for the
	 * next page.
	 */
	public int getDataOrder() {
		return dataOrder;
	}

	public void setDataOrder(int dataOrder) {
		this.dataOrder = dataOrder;
	}

	/**
	 * 0 for radio and weather entries, 1 for added network resources; passed on in the DIDL
	 * metadata.
	 */
	public int getMetadataType() {
		return metadataType;
	}

	public void setMetadataType(int metadataType) {
		this.metadataType = metadataType;
	}

	public int getMusicType() {
		return musicType;
	}

	public void setMusicType(int musicType) {
		this.musicType = musicType;
	}

	/**
	 * Duration in milliseconds; 0 when unknown.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	/**
	 * Size in bytes of the local file behind localUrl, or 0 when the track has no local file or
	 * it cannot be read.
	 */
	public long getSize() {
		if (localUrl == null || localUrl.equals("")) {
			return 0;
		}
		File file = new File(localUrl);
		if (!file.isFile()) {
			return 0;
		}
		return file.length();
	}
}
