/*
 * Stand-in for the WeChat SDK class WXMediaMessage; not the vendor's code. Written from the
 * caller in this tree (wxapi/FriendsShareActivity).
 */
package com.tencent.mm.sdk.modelmsg;

/**
 * A message to send: title, description, thumbnail bytes and the media object it carries.
 */
public class WXMediaMessage {

	/**
	 * The content a message carries (e.g. a {@link WXWebpageObject}).
	 */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
