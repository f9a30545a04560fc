package com.android.geakmusic.fragment.lizhifm;

/**
 * Common parameters of the Lizhi open API requests. Each request sends appkey, timestamp, seq and
 * sig, where sig is the MD5 of key, timestamp, seq and secret joined by "|"; the timestamp given
 * here must be the one both signed and sent.
 */
public class CommonParameters {

	/**
	 * @return the current time in whole seconds since the Unix epoch, as decimal text (no
	 *         characters that need URL encoding)
	 */
	public String formatTimesTamp() {
		return String.valueOf(System.currentTimeMillis() / 1000L);
	}
}
