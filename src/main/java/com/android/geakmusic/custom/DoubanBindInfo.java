package com.android.geakmusic.custom;

/**
 * What a quick-play key bound to Douban FM needs: the playlist API, the channel, the client
 * description the speaker sends with its requests and the OAuth settings with which it renews the
 * token of the Douban account stored on it. Like the fixed keys of BindMusic, every value is fixed
 * and has a getter but no setter, except the channel (id, name) and its metadata, which
 * DoubanChannelFragment sets for the channel the user binds. The login values match those of
 * DoubanNewAccountFragment, and source, system, fm_version and market are the s, y, f and m
 * parts of the client string it sends.
 */
public class DoubanBindInfo {
	/** Bind type 5 is Douban, as in MainContentFragment's setBindType(5). */
	private int type = 5;
	private String base_url = "https://api.douban.com/v2/fm/playlist";
	/** Channel 0 is the listener's personal channel. */
	private int id = 0;
	private String channel_name = "私人兆赫";
	private String apikey = "YOUR_DOUBAN_CLIENT_ID";
	private String app_name = "radio_geakmusic";
	private String version = "1";
	private String source = "mobile";
	private String system = "android";
	private String fm_version = "603";
	private String market = "Douban";
	private String metadata = "";
	private String token_url = "https://www.douban.com/service/auth2/token";
	private String client_id = "YOUR_DOUBAN_CLIENT_ID";
	private String client_secret = "YOUR_DOUBAN_CLIENT_SECRET";
	private String redirect_uri = "https://www.example.com/back";
	private String grant_type = "password";

	public int getType() {
		return type;
	}

	public String getBaseUrl() {
		return base_url;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getChannelName() {
		return channel_name;
	}

	public void setChannelName(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getApiKey() {
		return apikey;
	}

	public String getAppName() {
		return app_name;
	}

	public String getVersion() {
		return version;
	}

	public String getSource() {
		return source;
	}

	public String getSystem() {
		return system;
	}

	public String getFMVersion() {
		return fm_version;
	}

	public String getMarket() {
		return market;
	}

	/**
	 * The first playlist request of the channel: base_url with the app, version, channel and
	 * request type "n" (new list). The speaker adds the bit rate from the binding's kbps.
	 */
	public String getFirstPlayUrl() {
		return base_url + "?app_name=" + app_name + "&version=" + version + "&channel=" + id
				+ "&type=n";
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	public String getTokenUrl() {
		return token_url;
	}

	public String getClientId() {
		return client_id;
	}

	public String getClientSecret() {
		return client_secret;
	}

	public String getRedirectUri() {
		return redirect_uri;
	}

	public String getGrantType() {
		return grant_type;
	}
}
