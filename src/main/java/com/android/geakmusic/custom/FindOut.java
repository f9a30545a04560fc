package com.android.geakmusic.custom;

/**
 * The speaker's state polled by the playing page: whether the current track is a favourite, the
 * line-in source and the battery level as a string. power stays null until set, which the caller
 * treats as no battery.
 */
public class FindOut {
	private int favourite;
	private int linein;
	private String power;

	public int getFavourite() {
		return favourite;
	}

	public void setFavourite(int favourite) {
		this.favourite = favourite;
	}

	public int getLinein() {
		return linein;
	}

	public void setLinein(int linein) {
		this.linein = linein;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}
}
