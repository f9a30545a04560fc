package com.android.dream;

/**
 * One entry of a media server folder, built by the native browse (SearchItems). isDir is 1 for a
 * folder and 0 for a playable item; a folder has no url and no metadata.
 */
public class resItem {
	private int isDir;
	private String objectID;
	private String title;
	private String url;
	private String metadata;
	private String upnpAlbumArtURI;

	public resItem(int isDir, String objectID, String title, String url,
			String metadata, String upnpAlbumArtURI) {
		this.isDir = isDir;
		this.objectID = objectID;
		this.title = title;
		this.url = url;
		this.metadata = metadata;
		this.upnpAlbumArtURI = upnpAlbumArtURI;
	}

	public int getIsDir() {
		return isDir;
	}

	public String getObjectID() {
		return objectID;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getMetadata() {
		return metadata;
	}

	/**
	 * Null when the item has no album art.
	 */
	public String getUpnpAlbumArtURI() {
		return upnpAlbumArtURI;
	}
}
