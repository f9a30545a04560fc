/*
 * Carries binding data for a music or radio item as string and int fields with getters and
 * setters, and performs no logic of its own. src, key, sk, deviceid and custom_id are fixed by
 * their initializers and have only getters, so they cannot change after construction. metadata,
 * base_url and first_play_url start as null, while type and is_radio start at 0 and showBind at
 * false.
 */
package com.android.geakmusic.custom;

public class BindMusic {
	private boolean showBind = false;
	private int type;
	private String id;
	/**
	 * metadata, base_url and first_play_url are not set by the constructor, so their getters
	 * return null until the setters run.
	 */
	private String metadata;
	private String base_url;
	private String first_play_url;
	private String firstOrFm;
	private String singer_name;
	/**
	 * src, key, sk, deviceid and custom_id have no setters, so every instance returns these exact
	 * values.
	 */
	private String src = "guoke";
	private String key = ":album";
	private String sk = "YOUR_SECRET_KEY";
	private String deviceid = "103";
	private String custom_id = "f1580";

	/**
	 * These four already start as "" here, and the constructor assigns "" again.
	 */
	private String interface_addr = "";
	private String secret="";
	private String id_name="";
	private String account="";

	/**
	 * setIsRadio stores any int; no range is enforced.
	 */
	private int is_radio = 0;

	/**
	 * After construction, id, firstOrFm, singer_name, interface_addr, secret, id_name and account
	 * all read as "" rather than null.
	 */
	public BindMusic() {
		super();
		id = "";
		firstOrFm = "";
		singer_name = "";
		interface_addr="";
		secret="";
		id_name="";
		account="";
		
	}

	public void setShowBind(boolean showBind) {
		this.showBind = showBind;
	}

	public boolean getShowBind() {
		return showBind;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setBaseUrl(String base_url) {
		this.base_url = base_url;
	}

	public String getBaseUrl() {
		return base_url;
	}

	public void setFirstPlayUrl(String first_play_url) {
		this.first_play_url = first_play_url;
	}

	public String getFirstPlayUrl() {
		return first_play_url;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getMetadata() {
		return metadata;
	}

	/**
	 * The stored value comes back unchanged from getFirstOrFM.
	 */
	public void setFirstOrFM(String firstOrFM) {
		this.firstOrFm = firstOrFM;

	}

	public String getFirstOrFM() {
		return firstOrFm;
	}

	public void setSingerName(String singer_name) {
		this.singer_name = singer_name;
	}

	public String getSingerName() {
		return singer_name;
	}

	public String getSrc() {
		return src;
	}

	public String getKey() {
		return key;
	}

	public String getSK() {
		return sk;
	}

	public String getDeviceId() {
		return deviceid;
	}

	public String getCustomId() {
		return custom_id;
	}

	public String getInterfaceAddr() {
		return interface_addr;
	}

	public void setInterfaceAddr(String interface_addr) {
		 this.interface_addr = interface_addr;
	}public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
	public String getIdName() {
		return id_name;
	}

	public void setIdName(String id_name) {
		this.id_name = id_name;
	}
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}
	public int getIsRadio() {
		return is_radio;
	}

	public void setIsRadio(int is_radio) {
		this.is_radio = is_radio;
	}
}
