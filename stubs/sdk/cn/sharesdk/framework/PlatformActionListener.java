/*
 * Stand-in for the ShareSDK framework listener interface PlatformActionListener; not the vendor's
 * code. Written from the callers in this tree (MusicPlayingActivity, MyFavoritesListFragment).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Receives the outcome of a platform action such as {@link Platform#share}.
 */
public interface PlatformActionListener {

	/**
	 * The action finished; res holds whatever the platform reported back.
	 */
	public void onComplete(Platform plat, int action, HashMap<String, Object> res);

	/**
	 * The action failed with t.
	 */
	public void onError(Platform plat, int action, Throwable t);

	/**
	 * The user or the platform cancelled the action.
	 */
	public void onCancel(Platform plat, int action);
}
