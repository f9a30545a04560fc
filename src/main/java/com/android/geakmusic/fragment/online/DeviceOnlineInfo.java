package com.android.geakmusic.fragment.online;

/**
 * One speaker of the grouping page, as stored in the deviceOnline table: its uuid and name, the
 * group it belongs to (name, id and address), whether it serves the group (isServer 1), its
 * signal level and its channel in the group (1 stereo, 2 left, 3 right, anything else muted).
 * The strings stay null and the numbers 0 until set.
 */
public class DeviceOnlineInfo {
	private String uuid;
	private String deviceName;
	private String groupName;
	private String groupId;
	private int isServer;
	private String groupIP;
	private int signalLevel;
	private int groupChannel;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public int getIsServer() {
		return isServer;
	}

	public void setIsServer(int isServer) {
		this.isServer = isServer;
	}

	public String getGroupIP() {
		return groupIP;
	}

	public void setGroupIP(String groupIP) {
		this.groupIP = groupIP;
	}

	public int getSignalLevel() {
		return signalLevel;
	}

	public void setSignalLevel(int signalLevel) {
		this.signalLevel = signalLevel;
	}

	public int getGroupChannel() {
		return groupChannel;
	}

	public void setGroupChannel(int groupChannel) {
		this.groupChannel = groupChannel;
	}
}
