/*
 * Music record extended with the remote radio id used to open its detail page.
 */
package com.android.geakmusic.fragment.lizhifm;

import com.android.geakmusic.custom.Music;

public class LZMusic extends Music {
	private String lzId;

	public String getLzId() {
		return lzId;
	}

	public void setLzId(String lzId) {
		this.lzId = lzId;
	}
}
