package com.android.geakmusic.custom;

/**
 * One of the speaker's play lists as "PlaylistInfo" reports it: index 0-5 are the lists bound to
 * the quick-play keys, 6 is the favourites, 7 and 8 the alarm tones. Types 1, 5 and 10 are
 * imported lists that play at once. playing is 1 for the list now playing.
 */
public class PlayList {
	private int index;
	private int type;
	private int playing;
	private String name = "";

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getPlaying() {
		return playing;
	}

	public void setPlaying(int playing) {
		this.playing = playing;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
