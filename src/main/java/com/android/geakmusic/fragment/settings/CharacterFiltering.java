package com.android.geakmusic.fragment.settings;

/**
 * Checks on text typed for the speaker's Wi-Fi settings. The speaker takes only SSIDs without
 * Chinese characters, so the Wi-Fi forms reject a name for which isContainChinese is true.
 */
public class CharacterFiltering {

	/**
	 * True if the text holds any Chinese character or Chinese (full-width) punctuation. Null or
	 * empty text holds none.
	 */
	public static boolean isContainChinese(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		int length = str.length();
		int i = 0;
		while (i < length) {
			int codePoint = str.codePointAt(i);
			if (isChinese(codePoint)) {
				return true;
			}
			i += Character.charCount(codePoint);
		}
		return false;
	}

	private static boolean isChinese(int codePoint) {
		Character.UnicodeBlock ub = Character.UnicodeBlock.of(codePoint);
		return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
				|| ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}
}
