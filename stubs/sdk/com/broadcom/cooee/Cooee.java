/*
 * Stand-in for the Broadcom Cooee class com.broadcom.cooee.Cooee (a native Wi-Fi provisioning
 * sender); not the vendor's code. Written from the caller in this tree (cooee/CooeeConfigActivity),
 * which calls SetPacketInterval once and then send in a loop for up to a minute.
 */
package com.broadcom.cooee;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the network name, password and the phone's IPv4 address (as WifiInfo.getIpAddress gives
 * it) to an unconfigured speaker. Nothing goes on the air here: each send is recorded and takes
 * one packet interval, as a round of packets would.
 */
public class Cooee {

	/** Most sends kept in the record; the caller repeats the same send many times. */
	private static final int MAX_RECORDED = 256;

	private static int sPacketInterval = 0;
	private static int sSendCount = 0;
	private static final List<Send> sSends = new ArrayList<Send>();

	/**
	 * One recorded send.
	 */
	public static class Send {
		public final String ssid;
		public final String password;
		public final int ip;

		Send(String ssid, String password, int ip) {
			this.ssid = ssid;
			this.password = password;
			this.ip = ip;
		}
	}

	/** Milliseconds between packets. */
	public static synchronized void SetPacketInterval(int interval) {
		sPacketInterval = interval;
	}

	/**
	 * Records one send of ssid, pwd and ip, then waits one packet interval.
	 */
	public static void send(String ssid, String pwd, int ip) {
		int interval;
		synchronized (Cooee.class) {
			sSendCount++;
			if (sSends.size() >= MAX_RECORDED) {
				sSends.remove(0);
			}
			sSends.add(new Send(ssid, pwd, ip));
			interval = sPacketInterval;
		}
		if (interval > 0) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The packet interval last set (for tests). */
	public static synchronized int getPacketInterval() {
		return sPacketInterval;
	}

	/** How many sends were made in all (for tests). */
	public static synchronized int getSendCount() {
		return sSendCount;
	}

	/** The latest recorded sends, oldest first (for tests). */
	public static synchronized List<Send> getSends() {
		return new ArrayList<Send>(sSends);
	}

	/** Forgets the recorded sends (for tests). */
	public static synchronized void clearSends() {
		sSends.clear();
		sSendCount = 0;
	}
}
