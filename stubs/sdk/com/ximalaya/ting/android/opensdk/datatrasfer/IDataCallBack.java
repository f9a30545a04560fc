/*
 * Stand-in for the Ximalaya open SDK interface IDataCallBack; not the vendor's code. Written from
 * the callers in ximalaya/*.java.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * The answer of one {@link CommonRequest} call, delivered on the main thread.
 */
public interface IDataCallBack<T> {

	/** The request succeeded; object holds the parsed answer. */
	public void onSuccess(T object);

	/**
	 * The request failed: code is the HTTP status, the server's error_code, or
	 * CommonRequest's own code for a network or parse failure.
	 */
	public void onError(int code, String message);
}
