package com.android.geakmusic.custom;

/**
 * One reply of the speaker's extra interface: the action type asked for and its value. The value
 * is the line-in source for action 1 and the on/off output setting for actions 2-4, all kept in
 * linein.
 */
public class ExtraInfo {
	private int actionType;
	private int linein;

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public int getLinein() {
		return linein;
	}

	public void setLinein(int linein) {
		this.linein = linein;
	}
}
