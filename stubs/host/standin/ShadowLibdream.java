/*
 * Stands in for the native UPnP/DLNA libraries and the speaker, not their code: a Robolectric
 * shadow of com.android.dream.libdream's native methods that does the work of each call from its
 * arguments against the stand-in devices in Speakers, and calls libdream's static callbacks from
 * its own background threads as the native threads would.
 */
package standin;

import android.media.MediaMetadataRetriever;

import com.android.dream.BaiduInfo;
import com.android.dream.DeviceItem;
import com.android.dream.MetadataInfo;
import com.android.dream.TaglibInfo;
import com.android.dream.libdream;
import com.android.dream.resItem;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The native methods the app calls, each answered from stored state and its arguments. A call
 * naming an unknown or switched-off speaker, or made while discovery is stopped, fails as a
 * network call would: -1, or null where an object is returned.
 */
@Implements(value = libdream.class, isInAndroidSdk = false)
public class ShadowLibdream {

	private static final Logger TAG_LOG = Logger.getLogger("org.jaudiotagger");

	static {
		TAG_LOG.setLevel(Level.OFF);
	}

	private static final Set<String> AUDIO = new HashSet<String>(Arrays.asList("mp3", "m4a",
			"aac", "flac", "ogg", "oga", "opus", "wav", "wma", "ape", "amr", "mka", "mid", "midi",
			"aif", "aiff"));

	// ---- lifecycle ----

	/** This library's phone: one set up before Speakers.clear() no longer starts or stops anything. */
	private final int generation = Speakers.generation;

	@Implementation
	protected int InitLibrary(String deviceName, String iconPath, String decPath) {
		// Called as (root folder, name, ip): the root is what the phone's file server shares.
		return generation != Speakers.generation ? -1 : Speakers.init(deviceName, iconPath);
	}

	@Implementation
	protected int StartServer() {
		return generation != Speakers.generation ? -1 : Speakers.start();
	}

	@Implementation
	protected int StopServer() {
		return generation != Speakers.generation ? -1 : Speakers.stop();
	}

	@Implementation
	protected String GetLocalDMSUUID() {
		return Speakers.localDmsUuid();
	}

	@Implementation
	protected String GetLocalIP() {
		return Speakers.localIp();
	}

	@Implementation
	protected String GetAdHocIP() {
		return Speakers.ADDRESS;
	}

	// ---- discovery ----

	@Implementation
	protected DeviceItem[] SearchMediaServer(int m) {
		if (!Speakers.isRunning()) {
			return null;
		}
		List<String[]> known = Speakers.known(m);
		DeviceItem[] items = new DeviceItem[known.size()];
		for (int i = 0; i < items.length; i++) {
			DeviceItem d = new DeviceItem();
			d.setUuid(known.get(i)[0]);
			d.setFriendName(known.get(i)[1]);
			d.setipaddr(known.get(i)[2]);
			d.seticon("");
			items[i] = d;
		}
		return items;
	}

	@Implementation
	protected void CtrlPointRefresh(int p, int i) {
		if (Speakers.isRunning()) {
			Speakers.search(p);
		}
	}

	// ---- transport ----

	@Implementation
	protected int CtrlPointPlayURI(String ip, String title, String fileURL) {
		// Called as (udn, uri, DIDL metadata).
		final Speaker s = Speakers.target(ip);
		if (s == null || title == null || title.equals("")) {
			return -1;
		}
		final String udn = ip;
		if (title.startsWith("geakmusic://")) {
			int ret = s.isOwn() ? playListCommand(s, title) : -1;
			if (ret == 0) {
				transitioning(udn);
			}
			return ret;
		}
		s.playUri(title, fileURL);
		transitioning(udn);
		return 0;
	}

	/** The state event a speaker sends when it starts loading a new track. */
	private static void transitioning(final String udn) {
		Speakers.post(new Runnable() {
			@Override
			public void run() {
				libdream.EventCallback(Speaker.TRANSITIONING, Speakers.ADDRESS, udn);
			}
		});
	}

	/** "geakmusic://<first url>|<mode>|<PlayList.txt url>|": fetch the list and play it. */
	private static int playListCommand(Speaker s, String command) {
		String body = command.substring("geakmusic://".length());
		String[] parts = body.split("\\|");
		if (parts.length < 3) {
			return -1;
		}
		int mode;
		try {
			mode = Integer.parseInt(parts[1].trim());
		} catch (NumberFormatException e) {
			mode = -1;
		}
		try {
			JSONArray array = new JSONObject(fetch(parts[2])).getJSONArray("TracksMetaData");
			List<Speaker.Track> tracks = new ArrayList<Speaker.Track>();
			for (int i = 0; i < array.length(); i++) {
				tracks.add(Speaker.Track.fromEntry(array.getJSONObject(i)));
			}
			if (tracks.isEmpty()) {
				return -1;
			}
			s.playQueue(tracks, parts[0], mode, -1);
			return 0;
		} catch (IOException e) {
			return -1;
		} catch (JSONException e) {
			return -1;
		}
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		try {
			if (c.getResponseCode() != 200) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
				byte[] b = out.toByteArray();
				int skip = b.length >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb
						&& (b[2] & 0xff) == 0xbf ? 3 : 0;
				return new String(b, skip, b.length - skip, StandardCharsets.UTF_8);
			}
		} finally {
			c.disconnect();
		}
	}

	@Implementation
	protected String CtrlPointUrlEncode(String param) {
		return param == null ? null : encodeUrl(param);
	}

	/** Percent-encodes (UTF-8) the characters of a URL's path that may not stand there raw. */
	static String encodeUrl(String url) {
		int start = 0;
		int scheme = url.indexOf("://");
		if (scheme >= 0) {
			start = url.indexOf('/', scheme + 3);
			if (start < 0) {
				return url;
			}
		}
		StringBuilder sb = new StringBuilder(url.substring(0, start));
		for (byte b : url.substring(start).getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| "-._~/!$&'()*+,;=:@".indexOf(c) >= 0) {
				sb.append((char) c);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4))
						.append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	@Implementation
	protected String CtrlPointGetMetadata(String ip, String objectId, String keyWord,
			String method, String arg, String sortBy, int startItem, int count, int mode) {
		// Called as (title, creator, artist, album, albumArtURI, url, seconds, bytes, type).
		return didl(ip, objectId, keyWord, method, arg, sortBy, startItem, count, mode);
	}

	/** A DIDL-Lite item; seconds and bytes of -1 are left out. */
	static String didl(String title, String creator, String artist, String album, String art,
			String url, int seconds, int bytes, int type) {
		StringBuilder sb = new StringBuilder();
		sb.append("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\"")
				.append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"")
				.append(" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"")
				.append(" xmlns:dlna=\"urn:schemas-dlna-org:metadata-1-0/\">")
				.append("<item id=\"0\" parentID=\"-1\" restricted=\"1\">");
		element(sb, "dc:title", title);
		element(sb, "dc:creator", creator);
		element(sb, "upnp:artist", artist);
		element(sb, "upnp:album", album);
		element(sb, "upnp:albumArtURI", art);
		sb.append("<upnp:class>object.item.audioItem.musicTrack</upnp:class>");
		sb.append("<desc id=\"metadataType\" nameSpace=\"urn:schemas-dlna-org:metadata-1-0/\">")
				.append(type).append("</desc>");
		String path = url == null ? "" : url;
		int q = path.indexOf('?');
		String mime = FileServer.contentType(q >= 0 ? path.substring(0, q) : path);
		sb.append("<res protocolInfo=\"http-get:*:")
				.append(mime.startsWith("audio/") ? mime : "*").append(":*\"");
		if (seconds >= 0) {
			sb.append(" duration=\"").append(Speaker.clock(seconds * 1000L)).append(".000\"");
		}
		if (bytes >= 0) {
			sb.append(" size=\"").append(bytes).append('"');
		}
		sb.append('>').append(xmlEscape(path)).append("</res></item></DIDL-Lite>");
		return sb.toString();
	}

	private static void element(StringBuilder sb, String name, String value) {
		if (value != null && !value.equals("")) {
			sb.append('<').append(name).append('>').append(xmlEscape(value)).append("</")
					.append(name).append('>');
		}
	}

	static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	static String xmlUnescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	@Implementation
	protected int CtrlPointSendAction(String ip, int opt, String filePath, int pos) {
		final Speaker s = Speakers.target(ip);
		if (s == null) {
			return -1;
		}
		final String udn = ip;
		switch (opt) {
		case 1:
		case 3:
		case 4:
			return s.transportAction(opt, filePath);
		case 5: {
			int ret = s.setVolume(filePath == null ? "" : filePath);
			if (ret == 0) {
				final int volume = s.getVolume();
				Speakers.post(new Runnable() {
					@Override
					public void run() {
						libdream.EventCallback("VOLUMECHANGE", String.valueOf(volume), udn);
					}
				});
			}
			return ret;
		}
		case 6:
		case 7: {
			int ret = s.isOwn() ? s.transportAction(opt, filePath) : -1;
			if (ret == 0) {
				transitioning(udn);
			}
			return ret;
		}
		case 8:
			return s.isOwn() ? s.transportAction(opt, filePath) : -1;
		case 10:
			if (!s.isOwn()) {
				return -1;
			}
			s.factoryReset();
			Speakers.reboot(s);
			return 0;
		case 11:
			if (!s.isOwn() || s.upgrade() != 0) {
				return -1;
			}
			Speakers.reboot(s);
			return 0;
		case 12:
			if (!s.isOwn() || filePath == null || filePath.trim().equals("")) {
				return -1;
			}
			s.rename(filePath.trim());
			Speakers.announce(s, true);
			return 0;
		default:
			return -1;
		}
	}

	@Implementation
	protected int CtrlPointGetAVTransportStatus(String ip, int m, int pos) {
		Speaker s = Speakers.target(ip);
		if (s == null) {
			return -1;
		}
		final int session = pos;
		if (m == 2) {
			final String state = s.transportState();
			Speakers.post(new Runnable() {
				@Override
				public void run() {
					libdream.TransportInfoCallback(session, 0, state, "OK");
				}
			});
			return 0;
		} else if (m == 3) {
			final String[] info = s.positionInfo();
			Speakers.post(new Runnable() {
				@Override
				public void run() {
					libdream.PositionInfoCallback(session, 0, info[0], info[1], info[2], info[3]);
				}
			});
			return 0;
		}
		return -1;
	}

	@Implementation
	protected int CtrlPointGetVolume(String ip) {
		Speaker s = Speakers.target(ip);
		return s == null ? -1 : s.getVolume();
	}

	@Implementation
	protected int CtrlPointGetPlayMode(String ip) {
		Speaker s = own(ip);
		return s == null ? -1 : s.getPlayMode();
	}

	@Implementation
	protected int CtrlPointRecord(String ip) {
		Speaker s = own(ip);
		return s == null ? -1 : s.record();
	}

	@Implementation
	protected MetadataInfo CtrlPointFavouriteFindout(String ip) {
		Speaker s = own(ip);
		try {
			return s == null ? null : metadata(s.findOutJson());
		} catch (JSONException e) {
			return null;
		}
	}

	/** The speaker for a speaker-only command; null for a plain renderer too. */
	private static Speaker own(String udn) {
		Speaker s = Speakers.target(udn);
		return s != null && s.isOwn() ? s : null;
	}

	private static MetadataInfo metadata(String text) {
		if (text == null) {
			return null;
		}
		MetadataInfo info = new MetadataInfo();
		info.setMetadata(text);
		return info;
	}

	// ---- the speaker's lists ----

	@Implementation
	protected MetadataInfo CtrlPointGetPlaylistInfo(String ip) {
		Speaker s = own(ip);
		try {
			return s == null ? null : metadata(s.playlistInfoJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected int CtrlPointSetPlaylistInfo(String ip, String accountinfo) {
		Speaker s = own(ip);
		try {
			JSONObject o = new JSONObject(accountinfo).getJSONObject("PlaylistInfo");
			return s == null ? -1 : s.renameList(o.getInt("index"), o.getString("list_name"));
		} catch (JSONException e) {
			return -1;
		}
	}

	@Implementation
	protected MetadataInfo GEAKDeviceFavouriteList(String c) {
		Speaker s = own(c);
		try {
			return s == null ? null : metadata(s.titlesJson("FavouriteList", Speaker.FAVOURITES));
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected int GEAKDeviceFavouriteDelete(String c, String f) {
		Speaker s = own(c);
		return s == null || f == null ? -1
				: s.deleteFromList(Speaker.FAVOURITES, Arrays.asList(f));
	}

	@Implementation
	protected MetadataInfo GEAKDeviceInterList(String c, int t) {
		Speaker s = own(c);
		if (s == null || t < 0 || t >= Speaker.LIST_COUNT) {
			return null;
		}
		try {
			return metadata(s.titlesJson("InterList", t));
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected int GEAKDeviceInterListAdd(String c, int t, String f) {
		Speaker s = own(c);
		try {
			return s == null ? -1
					: s.addToList(t, new JSONObject(f).getJSONArray("InterListAdd"));
		} catch (JSONException e) {
			return -1;
		} catch (NullPointerException e) {
			return -1;
		}
	}

	@Implementation
	protected int GEAKDeviceInterListDelete(String c, int t, String f) {
		Speaker s = own(c);
		try {
			JSONArray array = new JSONObject(f).getJSONArray("InterListDelete");
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				titles.add(array.getJSONObject(i).getString("title"));
			}
			return s == null ? -1 : s.deleteFromList(t, titles);
		} catch (JSONException e) {
			return -1;
		} catch (NullPointerException e) {
			return -1;
		}
	}

	@Implementation
	protected int GEAKPlayInterPlayListItem(String c, int t, int f) {
		Speaker s = own(c);
		int ret = s == null ? -1 : s.playList(t, f);
		if (ret == 0) {
			transitioning(c);
		}
		return ret;
	}

	@Implementation
	protected int CtrlPointMusicBanding(String ip, int t, String user) {
		Speaker s = own(ip);
		try {
			return s == null ? -1 : s.bind(t, new JSONObject(user).getJSONObject("MusicBanding"));
		} catch (JSONException e) {
			return -1;
		} catch (NullPointerException e) {
			return -1;
		}
	}

	// ---- device and settings ----

	@Implementation
	protected MetadataInfo GEAKDeviceInfo(String c) {
		Speaker s = own(c);
		try {
			return s == null ? null : metadata(s.deviceInfoJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected String CtrlPointGetPowerStatus(String ip) {
		Speaker s = own(ip);
		return s == null ? null : s.powerStatus();
	}

	@Implementation
	protected int CtrlPointGetHoldStatus(String ip) {
		Speaker s = own(ip);
		return s == null ? -1 : s.getHold();
	}

	@Implementation
	protected int CtrlPointHoldButton(String ip, int m) {
		Speaker s = own(ip);
		return s == null ? -1 : s.setHold(m);
	}

	@Implementation
	protected MetadataInfo CtrlPointGetExtraInterface(String ip, String name) {
		Speaker s = own(ip);
		try {
			int action = new JSONObject(name).getJSONObject("ActionType").getInt("action_type");
			return s == null ? null : metadata(s.extraJson(action));
		} catch (JSONException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	@Implementation
	protected int CtrlPointSetExtraInterface(String ip, String extraInfo) {
		Speaker s = own(ip);
		try {
			if (s == null) {
				return -1;
			}
			boolean setUp = s.isInApMode();
			int r = s.setExtra(new JSONObject(extraInfo).getJSONObject("Paramater"));
			leftSetUp(s, setUp);
			return r;
		} catch (JSONException e) {
			return -1;
		} catch (NullPointerException e) {
			return -1;
		}
	}

	@Implementation
	protected int CtrlPointGetTiming(String ip) {
		Speaker s = own(ip);
		return s == null ? -1 : s.timing();
	}

	@Implementation
	protected int CtrlPointTimingShutdown(String ip, int t) {
		final Speaker s = own(ip);
		if (s == null || t < -1) {
			return -1;
		}
		if (t == 0) {
			s.setShutdown(0);
			s.powerOff();
		} else if (t == 999) {
			s.setShutdown(999);
			Speakers.reboot(s);
		} else {
			final long at = s.setShutdown(t);
			if (at > 0) {
				Speakers.schedule(new Runnable() {
					@Override
					public void run() {
						s.shutdownIfDue(at);
					}
				}, Math.max(0, at - Speaker.now()));
			}
		}
		return 0;
	}

	@Implementation
	protected MetadataInfo CtrlPointGetTimeNow(String ip) {
		Speaker s = own(ip);
		return s == null ? null : metadata(s.timeNow());
	}

	@Implementation
	protected int CtrlPointSetTimeNow(String ip, String n) {
		Speaker s = own(ip);
		return s == null || n == null ? -1 : s.setTimeNow(n);
	}

	@Implementation
	protected int CtrlPointGetInternetTime(String ip) {
		Speaker s = own(ip);
		return s == null ? -1 : s.internetTime();
	}

	@Implementation
	protected int CtrlPointEnableInternetTime(String ip, int en) {
		Speaker s = own(ip);
		return s == null ? -1 : s.enableInternetTime(en);
	}

	@Implementation
	protected int CtrlPointGetTimeZone(String ip) {
		Speaker s = own(ip);
		return s == null ? -1 : s.timeZoneIndex();
	}

	@Implementation
	protected int CtrlPointSetTimeZone(String ip, int t, String tt) {
		Speaker s = own(ip);
		return s == null ? -1 : s.setTimeZone(t, tt);
	}

	// ---- alarms ----

	@Implementation
	protected MetadataInfo CtrlPointListAlarms(String ip) {
		Speaker s = own(ip);
		try {
			return s == null ? null : metadata(s.alarmsJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected MetadataInfo CtrlPointCreateAlarm(String ip, String a, String s, String t,
			String g, String h, String b, String k) {
		// Called as (udn, StartTime, StartDate, Recurrence, Enabled, "title|uri", Volume, UrlType).
		Speaker sp = own(ip);
		try {
			return sp == null || !sp.createAlarm(a, s, t, g, h, b, k) ? null
					: metadata(sp.alarmsJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected MetadataInfo CtrlPointUpdateAlarm(String ip, String id, String a, String s,
			String t, String g, String h, String b, String k) {
		Speaker sp = own(ip);
		try {
			return sp == null || !sp.updateAlarm(id, a, s, t, g, h, b, k) ? null
					: metadata(sp.alarmsJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected int CtrlPointEnableAlarm(String ip, String a, int b) {
		Speaker s = own(ip);
		return s == null ? -1 : s.enableAlarm(a, b);
	}

	@Implementation
	protected int CtrlPointDestroyAlarm(String ip, String a) {
		Speaker s = own(ip);
		return s == null ? -1 : s.destroyAlarm(a);
	}

	// ---- Wi-Fi ----

	@Implementation
	protected MetadataInfo GEAKGetWIFinfo(String c) {
		Speaker s = own(c);
		try {
			return s == null ? null : metadata(s.wifiInfoJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected MetadataInfo GEAKGetWIFilist(String c) {
		Speaker s = own(c);
		try {
			return s == null ? null : metadata(s.wifiListJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected int CtrlPointSetNetwork(String ip, String a, String s, String t, String k) {
		// Called as (udn, ssid, key, auth, cipher).
		Speaker sp = own(ip);
		if (sp == null || a == null) {
			return -1;
		}
		boolean setUp = sp.isInApMode();
		int r = sp.setNetwork(a, s, t, k);
		leftSetUp(sp, setUp);
		return r;
	}

	/** A speaker that has just joined a network from set-up mode restarts on that network. */
	private static void leftSetUp(Speaker s, boolean wasSetUp) {
		if (wasSetUp && !s.isInApMode()) {
			Speakers.reboot(s);
		}
	}

	// ---- accounts ----

	@Implementation
	protected MetadataInfo CtrlPointGetAccountInfo(String ip) {
		Speaker s = own(ip);
		try {
			return s == null ? null : metadata(s.accountsJson());
		} catch (JSONException e) {
			return null;
		}
	}

	@Implementation
	protected int CtrlPointSetAccountInfo(String ip, String accountinfo) {
		Speaker s = own(ip);
		try {
			return s == null ? -1
					: s.setAccount(new JSONObject(accountinfo).getJSONObject("AccountInfo"));
		} catch (JSONException e) {
			return -1;
		} catch (NullPointerException e) {
			return -1;
		}
	}

	@Implementation
	protected BaiduInfo GEAKBaiduInfo() {
		// Asks the speaker the control point talked to last; null when it cannot be reached.
		Speaker s = Speakers.lastAddressed();
		if (s == null || !s.isOwn()) {
			return null;
		}
		String[] b = s.baidu();
		return new BaiduInfo(b[0], b[1]);
	}

	@Implementation
	protected int GEAKModifyBaiduInfo(String title, String consumerKey) {
		// Called as (user, password).
		Speaker s = Speakers.lastAddressed();
		return s == null || !s.isOwn() ? -1 : s.setBaidu(title, consumerKey);
	}

	// ---- media server browse ----

	@Implementation
	protected resItem[] SearchItems(String mediaRender, String serverUUID, String r,
			int startIndex, int requestedCount) {
		// Called as (media server udn, object id, container title, start, count). The root is
		// "0"; a folder's id is its parent's id, '/', and its name.
		Speakers.MediaServer m = Speakers.getMediaServer(mediaRender);
		if (m == null || !Speakers.isKnown(Speakers.MEDIA_SERVER, mediaRender)
				|| serverUUID == null || !(serverUUID.equals("0") || serverUUID.startsWith("0/"))) {
			return null;
		}
		try {
			File dir = m.files.resolve(serverUUID.equals("0") ? "/" : serverUUID.substring(1));
			if (dir == null || !dir.isDirectory()) {
				return null;
			}
			List<File> children = children(dir);
			List<resItem> out = new ArrayList<resItem>();
			String art = null;
			for (String cover : new String[] { "cover.jpg", "folder.jpg", "cover.png" }) {
				File f = new File(dir, cover);
				if (f.isFile()) {
					art = m.files.urlFor(f);
					break;
				}
			}
			for (int i = Math.max(0, startIndex); i < children.size()
					&& out.size() < requestedCount; i++) {
				File f = children.get(i);
				String id = serverUUID + "/" + f.getName();
				if (f.isDirectory()) {
					out.add(new resItem(1, id, f.getName(), "", "", null));
				} else {
					String url = m.files.urlFor(f);
					String[] tags = readTags(f);
					String title = tags == null || tags[0].equals("") ? baseName(f.getName())
							: tags[0];
					String artist = tags == null ? "" : tags[1];
					String album = tags == null ? "" : tags[2];
					int seconds = tags == null ? -1 : Integer.parseInt(tags[3]);
					String meta = didl(title, "", artist, album, art == null ? "" : art, url,
							seconds, (int) Math.min(Integer.MAX_VALUE, f.length()), 0);
					out.add(new resItem(0, id, title, url, meta, art));
				}
			}
			return out.toArray(new resItem[out.size()]);
		} catch (IOException e) {
			return null;
		}
	}

	/** Visible subfolders first, then audio files, each by name. */
	private static List<File> children(File dir) {
		List<File> dirs = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.getName().startsWith(".")) {
					continue;
				}
				if (f.isDirectory()) {
					dirs.add(f);
				} else if (isAudio(f.getName())) {
					files.add(f);
				}
			}
		}
		Comparator<File> byName = new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		};
		dirs.sort(byName);
		files.sort(byName);
		dirs.addAll(files);
		return dirs;
	}

	static boolean isAudio(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 && AUDIO.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
	}

	private static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	// ---- tags ----

	@Implementation
	protected TaglibInfo GEAKTaglibInfo(String title) {
		// Called with the file's full path.
		if (title == null) {
			return null;
		}
		String[] tags = readTags(new File(title));
		return tags == null ? null
				: new TaglibInfo(tags[0], tags[1], tags[2], Integer.parseInt(tags[3]));
	}

	/** Title, artist, album and length in seconds read from the file, or null when unreadable. */
	static String[] readTags(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			AudioFile af = AudioFileIO.read(file);
			Tag tag = af.getTag();
			String title = tag == null ? "" : tag.getFirst(FieldKey.TITLE);
			String artist = tag == null ? "" : tag.getFirst(FieldKey.ARTIST);
			String album = tag == null ? "" : tag.getFirst(FieldKey.ALBUM);
			int length = af.getAudioHeader() == null ? 0 : af.getAudioHeader().getTrackLength();
			return new String[] { title == null ? "" : title, artist == null ? "" : artist,
					album == null ? "" : album, String.valueOf(length) };
		} catch (Exception e) {
			return null;
		} catch (LinkageError e) {
			return null;
		}
	}

	// ---- file scan ----

	private static final Object SCAN_LOCK = new Object();
	private static final Deque<String> scanQueue = new ArrayDeque<String>();
	private static final List<String> scanFilters = new ArrayList<String>();
	private static Thread scanThread;
	/** Raised by every stop; a walk of an older generation ends at its next entry. */
	private static volatile int scanGeneration;
	private static int scanNextId = 1;

	@Implementation
	protected int FileScanStart(int scanType) {
		// The scanner is ready from the start; paths added are walked at once.
		return 0;
	}

	@Implementation
	protected int FileScanAddPath(String path, int monitor) {
		if (path == null || !new File(path).isDirectory()) {
			return -1;
		}
		synchronized (SCAN_LOCK) {
			scanQueue.add(path);
			if (scanThread == null) {
				scanThread = new Thread(ShadowLibdream::scanLoop, "standin-file-scan");
				scanThread.setDaemon(true);
				scanThread.start();
			}
		}
		return 0;
	}

	@Implementation
	protected int FileScanFilterPath(String path) {
		synchronized (SCAN_LOCK) {
			scanFilters.clear();
			if (path != null && !path.equals("clear")) {
				for (String p : path.split("\\|")) {
					String f = trimSlash(p.trim());
					if (!f.equals("")) {
						scanFilters.add(f);
					}
				}
			}
		}
		return 0;
	}

	@Implementation
	protected int FileScanFinish() {
		synchronized (SCAN_LOCK) {
			return scanThread == null && scanQueue.isEmpty() ? 1 : 0;
		}
	}

	@Implementation
	protected int FileScanStop() {
		stopScan();
		return 0;
	}

	/** Aborts the running walk and drops the queued paths. */
	static void stopScan() {
		synchronized (SCAN_LOCK) {
			scanQueue.clear();
			scanGeneration++;
		}
	}

	private static String trimSlash(String p) {
		while (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	private static void scanLoop() {
		while (true) {
			String path;
			int generation;
			synchronized (SCAN_LOCK) {
				path = scanQueue.poll();
				generation = scanGeneration;
				if (path == null) {
					scanThread = null;
					return;
				}
			}
			walk(new File(path), 0, generation);
		}
	}

	/** True when the scan was stopped or the app set the break flag (FileScanBreak() == 1). */
	private static boolean broken(int generation) {
		if (generation != scanGeneration) {
			return true;
		}
		try {
			return libdream.FileScanBreak() == 1;
		} catch (Throwable t) {
			return false;
		}
	}

	private static boolean filtered(String path) {
		synchronized (SCAN_LOCK) {
			for (String f : scanFilters) {
				if (path.equals(f) || path.startsWith(f + "/")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Reports the folder (type 1), its audio files (type 0), then walks its subfolders. */
	private static boolean walk(File dir, int pid, int generation) {
		String dirPath = trimSlash(dir.getAbsolutePath());
		if (broken(generation)) {
			return false;
		}
		if (filtered(dirPath) || java.nio.file.Files.isSymbolicLink(dir.toPath())) {
			return true;
		}
		int id = nextId();
		report(id, pid, dir.getName(), dirPath, 1);
		File[] list = dir.listFiles();
		if (list == null) {
			return true;
		}
		Arrays.sort(list, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		List<File> subdirs = new ArrayList<File>();
		for (File f : list) {
			if (f.getName().startsWith(".")) {
				continue;
			}
			if (f.isDirectory()) {
				subdirs.add(f);
			} else if (f.isFile() && isAudio(f.getName())) {
				if (broken(generation)) {
					return false;
				}
				tellBitrate(f);
				report(nextId(), id, f.getName(), f.getAbsolutePath(), 0);
			}
		}
		for (File d : subdirs) {
			if (!walk(d, id, generation)) {
				return false;
			}
		}
		return true;
	}

	/** Tells the host's MediaMetadataRetriever the file's bitrate (bit/s) read from its audio header. */
	private static void tellBitrate(File f) {
		try {
			AudioHeader h = AudioFileIO.read(f).getAudioHeader();
			if (h != null && h.getBitRateAsNumber() > 0) {
				ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(),
						MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(h.getBitRateAsNumber() * 1000));
			}
		} catch (Exception e) {
			// Unreadable: the retriever knows nothing of it, as with a file Android cannot parse.
		}
	}

	private static synchronized int nextId() {
		return scanNextId++;
	}

	private static void report(int id, int pid, String name, String path, int type) {
		try {
			libdream.FileScanCallback(id, pid, name, path, type);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
