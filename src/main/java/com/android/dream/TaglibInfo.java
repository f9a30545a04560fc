package com.android.dream;

/**
 * Tags of one audio file, built by the native tag reader (GEAKTaglibInfo). A missing tag reads as
 * an empty string; the length is in seconds.
 */
public class TaglibInfo {
	private String title;
	private String artist;
	private String album;
	private int length;

	public TaglibInfo(String title, String artist, String album, int length) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.length = length;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public int getLength() {
		return length;
	}
}
