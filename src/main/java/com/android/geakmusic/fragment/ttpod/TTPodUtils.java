/*
 * Chooses a play URL for a track from a map of bitrate keys ("320", "192", "128", "96", "64",
 * "32") to URLs, sets it on the given Music and returns that same object.
 */
package com.android.geakmusic.fragment.ttpod;

import com.android.geakmusic.custom.Music;

import java.util.Map;

public class TTPodUtils {

	public static Music getDataInfo(String stream, Music dataInfo, Map<String, String> bitMusic) {
		// An exact match on the requested key wins; otherwise the fallback order depends on
		// whether "192" was asked for.
		if (bitMusic.get(stream) != null) {
			dataInfo.setUrl(bitMusic.get(stream));
		} else {
			// For "192" the order runs from highest down: 320, 192, 128, 96, 64, 32.
			if (stream.equals("192")) {
				if (bitMusic.get("320") != null) {
					dataInfo.setUrl(bitMusic.get("320"));
				} else if (bitMusic.get("192") != null) {
					dataInfo.setUrl(bitMusic.get("192"));
				} else if (bitMusic.get("128") != null) {
					dataInfo.setUrl(bitMusic.get("128"));
				} else if (bitMusic.get("96") != null) {
					dataInfo.setUrl(bitMusic.get("96"));
				} else if (bitMusic.get("64") != null) {
					dataInfo.setUrl(bitMusic.get("64"));
				} else if (bitMusic.get("32") != null) {
					dataInfo.setUrl(bitMusic.get("32"));
				}
			} else {
				// Any other key prefers 128, then 192, 64, 320, 96, 32. For example, a request for
				// "96" with only "320" and "64" present picks "64". If no key is present the URL
				// is left unchanged.
				if (bitMusic.get("128") != null) {
					dataInfo.setUrl(bitMusic.get("128"));
				} else if (bitMusic.get("192") != null) {
					dataInfo.setUrl(bitMusic.get("192"));
				} else if (bitMusic.get("64") != null) {
					dataInfo.setUrl(bitMusic.get("64"));
				} else if (bitMusic.get("320") != null) {
					dataInfo.setUrl(bitMusic.get("320"));
				} else if (bitMusic.get("96") != null) {
					dataInfo.setUrl(bitMusic.get("96"));
				} else if (bitMusic.get("32") != null) {
					dataInfo.setUrl(bitMusic.get("32"));
				}
			}
		}
		return dataInfo;
	}
}
