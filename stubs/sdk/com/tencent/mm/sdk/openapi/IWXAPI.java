/*
 * Stand-in for the WeChat SDK interface IWXAPI; not the vendor's code. Written from the callers
 * in this tree: isWXAppInstalled, registerApp and sendReq.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The app's handle on WeChat, made by {@link WXAPIFactory#createWXAPI}.
 */
public interface IWXAPI {

	/** Whether the WeChat app is on the phone. */
	public boolean isWXAppInstalled();

	/** Registers this app's id with WeChat; true on success. */
	public boolean registerApp(String appId);

	/** Hands a request to WeChat; true if it was taken. */
	public boolean sendReq(BaseReq req);
}
