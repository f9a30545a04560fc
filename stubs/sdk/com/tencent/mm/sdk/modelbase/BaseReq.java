/*
 * Stand-in for the WeChat SDK request base class; not the vendor's code. Written from the callers
 * in this tree, which send a SendMessageToWX.Req through IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * A request handed to WeChat; transaction lets the caller match the answer to it.
 */
public abstract class BaseReq {

	public String transaction;
}
