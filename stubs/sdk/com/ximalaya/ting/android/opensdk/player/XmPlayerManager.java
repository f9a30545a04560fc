/*
 * Stand-in for the Ximalaya open SDK class XmPlayerManager; not the vendor's code. Written from
 * its one caller (app/MusicApplication). This app plays on the speaker, never through this
 * player, so the stand-in only answers that it is idle.
 */
package com.ximalaya.ting.android.opensdk.player;

import android.content.Context;

/**
 * The SDK's player singleton; here always idle.
 */
public class XmPlayerManager {

	/** Status code of a player that has nothing loaded and is not playing. */
	public static final int STATE_IDLE = 0;

	private static XmPlayerManager sInstance;

	private XmPlayerManager() {
	}

	public static synchronized XmPlayerManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new XmPlayerManager();
		}
		return sInstance;
	}

	/** The player's status: always {@link #STATE_IDLE}, since nothing is played here. */
	public int getPlayerStatus() {
		return STATE_IDLE;
	}
}
