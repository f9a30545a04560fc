/*
 * Stand-in for the ShareSDK utility class UIHandler; not the vendor's code. Written from its
 * callers in this tree, which hand it share results to bring back to the UI thread.
 */
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Delivers a message to a Handler.Callback on the main (UI) thread.
 */
public class UIHandler {

	/**
	 * Queues msg on the main looper; callback.handleMessage(msg) runs there.
	 * Returns false if the message could not be queued.
	 */
	public static boolean sendMessage(Message msg, Handler.Callback callback) {
		Handler handler = new Handler(Looper.getMainLooper(), callback);
		return handler.sendMessage(msg);
	}
}
