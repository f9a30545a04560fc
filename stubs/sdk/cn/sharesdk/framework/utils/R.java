/*
 * Stand-in for the ShareSDK utility class R (cache path helper); not the vendor's code. Written
 * from its callers in this tree, which append a file name to the path it returns.
 */
package cn.sharesdk.framework.utils;

import java.io.File;

import android.content.Context;

/**
 * Resource and path helpers of the sharing stand-in.
 */
public class R {

	/**
	 * The sharing cache folder inside the app's cache dir (with sub as a sub-folder when it is
	 * given), created if needed. The path ends with a separator, so callers append a file name.
	 * Returns null without a context.
	 */
	public static String getCachePath(Context context, String sub) {
		if (context == null) {
			return null;
		}
		File dir = new File(context.getCacheDir(), "ShareSDK");
		if (sub != null && sub.length() > 0) {
			dir = new File(dir, sub);
		}
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath() + File.separator;
	}
}
