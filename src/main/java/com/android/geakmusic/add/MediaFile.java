package com.android.geakmusic.add;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells audio files from others by their file extension, for the local music scan.
 */
public class MediaFile {
	private static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>();

	static {
		String[] extensions = { "mp3", "mpga", "m4a", "aac", "wav", "wma", "ogg", "oga", "opus",
				"flac", "ape", "amr", "awb", "mka", "mid", "midi", "aif", "aiff" };
		for (String extension : extensions) {
			AUDIO_EXTENSIONS.add(extension);
		}
	}

	/**
	 * True when the path ends in one of the audio extensions, in any letter case. A path without
	 * an extension, or null, is not audio.
	 */
	public static boolean isAudioFileType(String path) {
		if (path == null) {
			return false;
		}
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/') || dot == path.length() - 1) {
			return false;
		}
		String extension = path.substring(dot + 1).toLowerCase(Locale.US);
		return AUDIO_EXTENSIONS.contains(extension);
	}
}
