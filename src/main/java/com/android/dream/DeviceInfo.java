/*
 * Plain holder for one device's status as MetadataInfo.parseDeviceInfoJson reads it from a JSON
 * reply, one JSON key per field. Fields the parser never reaches keep their initial values, so a
 * reply that fails partway yields an object that mixes parsed values with these defaults.
 */
package com.android.dream;

public class DeviceInfo {
	/**
	 * String fields start empty rather than null, so they can be compared without a null check
	 * until the parser overwrites them.
	 */
	private String DeviceName = "";
	private String hardware = "";
	private String externalSoftware = "";
	private String internalSoftware = "";
	private String macAddr = "";
	private String deviceID = "";
	private int sdcardCapacity = 0;
	private int AvailableSpace = 0;
	private int upgrade = 0;
	/**
	 * No initializer, so this stays 0 unless the reply's isregister key is parsed.
	 */
	private int isregister;
	/**
	 * Unlike the other strings, this starts as null, not empty, until setIpAddr runs.
	 */
	private String ipaddr;
	
	public String getDeviceName() {
		return DeviceName;
	}
	public void setDeviceName(String DeviceName) {
		this.DeviceName = DeviceName;
	}
	
	public String getHardware() {
		return hardware;
	}
	public void setHardware(String hardware) {
		this.hardware = hardware;
	}
	public String getExternalSoftware() {
		return externalSoftware;
	}
	public void setExternalSoftware(String externalSoftware) {
		this.externalSoftware = externalSoftware;
	}
	public String getInternalSoftware() {
		return internalSoftware;
	}
	public void setInternalSoftware(String internalSoftware) {
		this.internalSoftware = internalSoftware;
	}
	public String getMacAddr() {
		return macAddr;
	}
	public void setMacAddr(String macAddr) {
		this.macAddr = macAddr;
	}
	public String getDeviceID() {
		return deviceID;
	}
	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}
	public int getSDCardCapacity() {
		return sdcardCapacity;
	}
	public void setSDCardCapacity(int sdcardCapacity) {
		this.sdcardCapacity = sdcardCapacity;
	}
	public int getAvailableSpace() {
		return AvailableSpace;
	}
	public void setAvailableSpace(int AvailableSpace) {
		this.AvailableSpace = AvailableSpace;
	}
	public int getUpgrade() {
		return upgrade;
	}
	public void setUpgrade(int upgrade) {
		this.upgrade = upgrade;
	}
	public int getIsregister() {
		return isregister;
	}
	public void setIsregister(int isregister) {
		this.isregister = isregister;
	}
	public String getIpAddr() {
		return ipaddr;
	}
	public void setIpAddr(String ipaddr) {
		this.ipaddr = ipaddr;
	}
}
