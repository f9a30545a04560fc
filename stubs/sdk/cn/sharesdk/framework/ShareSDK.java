/*
 * Stand-in for the ShareSDK framework class ShareSDK; not the vendor's code. Written from the
 * callers in this tree: initSDK, setConnTimeout, setReadTimeout and getPlatform(String).
 */
package cn.sharesdk.framework;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;

/**
 * Entry point of the sharing stand-in. It keeps the settings it is given and a list of every
 * share made through a {@link Platform}, which tests can read with {@link #getShares()}.
 */
public class ShareSDK {

	private static Context sContext;
	private static int sConnTimeout;
	private static int sReadTimeout;
	private static final Map<String, Platform> sPlatforms = new HashMap<String, Platform>();
	private static final List<Share> sShares = Collections.synchronizedList(new ArrayList<Share>());

	/**
	 * One recorded share: the platform's name and the params handed to it.
	 */
	public static class Share {
		public final String platform;
		public final Platform.ShareParams params;

		Share(String platform, Platform.ShareParams params) {
			this.platform = platform;
			this.params = params;
		}
	}

	public static synchronized void initSDK(Context context) {
		sContext = context == null ? null : context.getApplicationContext();
	}

	public static synchronized void setConnTimeout(int timeout) {
		sConnTimeout = timeout;
	}

	public static synchronized void setReadTimeout(int timeout) {
		sReadTimeout = timeout;
	}

	/**
	 * The platform of that name; the same instance for the same name.
	 */
	public static synchronized Platform getPlatform(String name) {
		Platform plat = sPlatforms.get(name);
		if (plat == null) {
			plat = new Platform(name);
			sPlatforms.put(name, plat);
		}
		return plat;
	}

	static void recordShare(Platform plat, Platform.ShareParams params) {
		sShares.add(new Share(plat.getName(), params));
	}

	/** Every share made so far, oldest first (for tests). */
	public static List<Share> getShares() {
		synchronized (sShares) {
			return new ArrayList<Share>(sShares);
		}
	}

	/** Forgets the recorded shares (for tests). */
	public static void clearShares() {
		sShares.clear();
	}

	public static synchronized Context getContext() {
		return sContext;
	}

	public static synchronized int getConnTimeout() {
		return sConnTimeout;
	}

	public static synchronized int getReadTimeout() {
		return sReadTimeout;
	}
}
