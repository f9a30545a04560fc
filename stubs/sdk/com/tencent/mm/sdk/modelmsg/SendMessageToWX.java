/*
 * Stand-in for the WeChat SDK class SendMessageToWX and its Req; not the vendor's code. Written
 * from the caller in this tree (wxapi/FriendsShareActivity).
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Sending a message to a WeChat chat or to the timeline.
 */
public class SendMessageToWX {

	/**
	 * The send request: the message and where it goes (scene).
	 */
	public static class Req extends BaseReq {

		/** Send to a chat session. */
		public static final int WXSceneSession = 0;
		/** Post to the timeline (Moments). */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;

		public Req() {
		}
	}
}
