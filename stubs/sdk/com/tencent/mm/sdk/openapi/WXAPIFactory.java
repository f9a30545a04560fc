/*
 * Stand-in for the WeChat SDK class WXAPIFactory (and the IWXAPI it makes); not the vendor's
 * code. Written from the callers in this tree. There is no WeChat app on the host: the handle
 * reports it absent unless a test says otherwise, and records what it is given.
 */
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * Makes {@link IWXAPI} handles. Registered app ids and sent requests are kept in static lists
 * that tests can read; {@link #setWXAppInstalled(boolean)} decides what isWXAppInstalled answers.
 */
public class WXAPIFactory {

	private static volatile boolean sWXAppInstalled = false;
	private static final List<String> sRegisteredApps = Collections.synchronizedList(new ArrayList<String>());
	private static final List<BaseReq> sSentRequests = Collections.synchronizedList(new ArrayList<BaseReq>());

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new StandInWXAPI(appId);
	}

	/** Sets what isWXAppInstalled answers (for tests); false by default. */
	public static void setWXAppInstalled(boolean installed) {
		sWXAppInstalled = installed;
	}

	/** App ids passed to registerApp so far (for tests). */
	public static List<String> getRegisteredApps() {
		synchronized (sRegisteredApps) {
			return new ArrayList<String>(sRegisteredApps);
		}
	}

	/** Requests passed to sendReq so far, oldest first (for tests). */
	public static List<BaseReq> getSentRequests() {
		synchronized (sSentRequests) {
			return new ArrayList<BaseReq>(sSentRequests);
		}
	}

	/** Forgets the recorded registrations and requests (for tests). */
	public static void clearRecords() {
		sRegisteredApps.clear();
		sSentRequests.clear();
	}

	private static class StandInWXAPI implements IWXAPI {

		private final String mAppId;

		StandInWXAPI(String appId) {
			mAppId = appId;
		}

		@Override
		public boolean isWXAppInstalled() {
			return sWXAppInstalled;
		}

		@Override
		public boolean registerApp(String appId) {
			sRegisteredApps.add(appId != null ? appId : mAppId);
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (req == null) {
				return false;
			}
			sSentRequests.add(req);
			return true;
		}
	}
}
