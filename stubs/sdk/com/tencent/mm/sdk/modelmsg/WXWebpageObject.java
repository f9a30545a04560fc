/*
 * Stand-in for the WeChat SDK class WXWebpageObject; not the vendor's code. Written from the
 * caller in this tree (wxapi/FriendsShareActivity).
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * A web page link carried by a {@link WXMediaMessage}.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

	public String webpageUrl;

	public WXWebpageObject() {
	}
}
