package com.android.geakmusic.tingtingfm;

import com.android.geakmusic.util.Util;

public class TTSignGet {
	/**
	 * @param paramStr
	 *            : before md5 string info
	 * @return lower-case md5 string
	 */
	public static String getTTFMSign(String paramStr) {
		// Lower-cases whatever Util.MD5 returns so the sign always has one letter case.
		String newStr = Util.MD5(paramStr).toLowerCase();
		String resultStr = newStr == null ? "" : newStr;
		return resultStr;
	}

}
