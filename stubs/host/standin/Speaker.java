/*
 * Stands in for the native UPnP/DLNA libraries and the speaker, not their code: the state of one
 * speaker on this machine, kept in memory and changed only by the calls the app makes (and by a
 * test that sets it up).
 */
package standin;

import com.android.dream.libdream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One speaker: transport (uri, state, position clock, queue, play mode, volume), its seven lists
 * (0-5 bound lists, 6 favourites), settings, clock, alarms, Wi-Fi and accounts. A speaker whose
 * uuid does not start with "uuid:geakmusic-" is a plain renderer: it plays, pauses, seeks, reports
 * status and volume, and refuses the rest. All methods are synchronized on the speaker.
 */
public class Speaker {

	public static final String STOPPED = "STOPPED";
	public static final String PLAYING = "PLAYING";
	public static final String PAUSED = "PAUSED_PLAYBACK";
	public static final String TRANSITIONING = "TRANSITIONING";

	/** How long a new uri stays TRANSITIONING before it plays. */
	static final long TRANSITION_MS = 200;

	/** The answer to a network refused (unknown, wrong key or security); -1 is a speaker not reached. */
	static final int REFUSED = -2;

	/** Playlist indexes the speaker keeps: 0-5 bound lists, 6 favourites. */
	public static final int LIST_COUNT = 7;
	public static final int FAVOURITES = 6;

	/** One track: what the speaker plays, queues or keeps in a list. */
	public static class Track {
		public final String url;
		public final String title;
		public final String artist;
		public final String album;
		public final String creator;
		public final String artUri;
		/** Seconds, or -1 when unknown (a stream plays until told otherwise). */
		public final int durationSec;
		public final int metadataType;
		/** The DIDL-Lite or list entry metadata the track came with, "" when none. */
		public final String metadata;
		/** The "type" and "uuid" of a list entry (source type, share uuid). */
		public final int type;
		public final String sourceUuid;

		Track(String url, String title, String artist, String album, String creator, String artUri,
				int durationSec, int metadataType, String metadata, int type, String sourceUuid) {
			this.url = url;
			this.title = title == null ? "" : title;
			this.artist = artist == null ? "" : artist;
			this.album = album == null ? "" : album;
			this.creator = creator == null ? "" : creator;
			this.artUri = artUri == null ? "" : artUri;
			this.durationSec = durationSec;
			this.metadataType = metadataType;
			this.metadata = metadata == null ? "" : metadata;
			this.type = type;
			this.sourceUuid = sourceUuid == null ? "" : sourceUuid;
		}

		/** A track from a uri and the DIDL-Lite text sent with it ("metaData" or "" = none). */
		static Track fromDidl(String url, String didl) {
			String title = tag(didl, "dc:title");
			String artist = tag(didl, "upnp:artist");
			String album = tag(didl, "upnp:album");
			String creator = tag(didl, "dc:creator");
			String art = tag(didl, "upnp:albumArtURI");
			int dur = -1;
			Matcher m = Pattern.compile("duration=\"([0-9:.]+)\"").matcher(didl == null ? "" : didl);
			if (m.find()) {
				dur = (int) (parseClock(m.group(1)) / 1000);
			}
			int type = 0;
			String t = tag(didl, "desc");
			if (t.matches("-?\\d+")) {
				type = Integer.parseInt(t);
			}
			return new Track(url, title, artist, album, creator, art, dur, type,
					didl == null ? "" : didl, 0, "");
		}

		/** A list or PlayList.txt entry {type,uuid,url,title,metadata}. */
		static Track fromEntry(JSONObject o) {
			String meta = o.optString("metadata", "");
			Track d = fromDidl(o.optString("url", ""), meta);
			String title = o.optString("title", "");
			return new Track(d.url, title.equals("") ? d.title : title, d.artist, d.album,
					d.creator, d.artUri, d.durationSec, d.metadataType, meta, o.optInt("type", 0),
					o.optString("uuid", ""));
		}

		/** The same track with what the file behind it says filled in. */
		Track withFile(File file) {
			String[] tags = ShadowLibdream.readTags(file);
			if (tags == null) {
				return this;
			}
			String t = title.equals("") ? (tags[0].equals("") ? baseName(file.getName()) : tags[0])
					: title;
			return new Track(url, t, artist.equals("") ? tags[1] : artist,
					album.equals("") ? tags[2] : album, creator, artUri,
					durationSec > 0 ? durationSec : Integer.parseInt(tags[3]), metadataType,
					metadata, type, sourceUuid);
		}

		JSONObject toEntry() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("type", type);
			o.put("uuid", sourceUuid);
			o.put("url", url);
			o.put("title", title);
			o.put("metadata", metadata);
			return o;
		}

		private static String baseName(String name) {
			int dot = name.lastIndexOf('.');
			return dot > 0 ? name.substring(0, dot) : name;
		}

		private static String tag(String xml, String name) {
			if (xml == null) {
				return "";
			}
			Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(?:\\s[^>]*)?>(.*?)</"
					+ Pattern.quote(name) + ">", Pattern.DOTALL).matcher(xml);
			return m.find() ? ShadowLibdream.xmlUnescape(m.group(1).trim()) : "";
		}
	}

	private final String uuid;
	private final int number;
	private final boolean own;
	/** The name the speaker had when it joined; a factory reset brings it back. */
	private final String factoryName;
	private String name;
	private boolean online = true;

	// transport
	private Track current;
	private boolean playable;
	private String state = STOPPED;
	private long positionMs;
	private long runningSince;
	private long transitionUntil;
	private final List<Track> queue = new ArrayList<Track>();
	private int queueIndex = -1;
	private int playingList = -1;
	private int volume = 50;
	private int playMode = 2;
	private final Random random = new Random();

	// lists
	private final String[] listNames = new String[LIST_COUNT];
	private final int[] listTypes = new int[LIST_COUNT];
	private final List<List<Track>> lists = new ArrayList<List<Track>>();
	private final JSONObject[] bindings = new JSONObject[LIST_COUNT];

	// settings
	private int hold;
	private int battery = 100;
	private int linein;
	private final Map<Integer, Integer> outPut = new HashMap<Integer, Integer>();
	private String shutStartTime = "notime";
	private int shutRecurrence;
	private int shutEnabled;
	private String hideSsid = "";
	private String apSsid;
	private int apChannel = 6;
	private int apSsidType;
	private String apSecret = "";
	private long shutdownAt;
	private long clockOffsetMs;
	private int internetTime = 1;
	private int timeZoneIndex = -1;
	private TimeZone timeZone = TimeZone.getDefault();
	private final List<Map<String, String>> alarms = new ArrayList<Map<String, String>>();
	private final List<String[]> joinedNetworks = new ArrayList<String[]>();
	private final List<String[]> visibleNetworks = new ArrayList<String[]>();
	private final List<String[]> hiddenNetworks = new ArrayList<String[]>();
	/** In set-up mode the speaker has joined no network and is reached on its own one. */
	private boolean apMode;
	private final List<JSONObject> accounts = new ArrayList<JSONObject>();
	private String baiduUser = "";
	private String baiduPassword = "";
	private String firmware = "1.0.0";
	private String newFirmware;
	private int registered;

	Speaker(String uuid, int number, String name, boolean own) {
		this.uuid = uuid;
		this.number = number;
		this.own = own;
		this.factoryName = name;
		reset(name);
	}

	private void reset(String name) {
		this.name = name;
		current = null;
		state = STOPPED;
		positionMs = 0;
		queue.clear();
		queueIndex = -1;
		playingList = -1;
		volume = 50;
		playMode = 2;
		lists.clear();
		for (int i = 0; i < LIST_COUNT; i++) {
			lists.add(new ArrayList<Track>());
			listNames[i] = i == FAVOURITES ? "Favourites" : "List " + (i + 1);
			listTypes[i] = i == FAVOURITES ? 6 : 0;
			bindings[i] = null;
		}
		hold = 0;
		linein = 0;
		outPut.clear();
		shutStartTime = "notime";
		shutRecurrence = 0;
		shutEnabled = 0;
		hideSsid = "";
		apSsid = name;
		apChannel = 6;
		apSsidType = 0;
		apSecret = "";
		shutdownAt = 0;
		clockOffsetMs = 0;
		internetTime = 1;
		timeZoneIndex = -1;
		timeZone = TimeZone.getDefault();
		alarms.clear();
		joinedNetworks.clear();
		accounts.clear();
		baiduUser = "";
		baiduPassword = "";
	}

	// ---- identity, for the stand-in and for tests ----

	public String getUuid() {
		return uuid;
	}

	public synchronized String getName() {
		return name;
	}

	/** False for a plain renderer (no lists, settings or speaker commands). */
	public boolean isOwn() {
		return own;
	}

	public synchronized boolean isOnline() {
		return online;
	}

	/** Switches the speaker off: it says goodbye and answers nothing until powerOn. */
	public void powerOff() {
		synchronized (this) {
			if (!online) {
				return;
			}
			online = false;
			state = STOPPED;
			positionMs = 0;
			shutdownAt = 0;
		}
		Speakers.announce(this, false);
	}

	/** Switches the speaker on again; it is announced when discovery runs. */
	public void powerOn() {
		synchronized (this) {
			if (online) {
				return;
			}
			online = true;
		}
		Speakers.announce(this, true);
	}

	// ---- test set-up ----

	/**
	 * Someone starts tracks on the speaker itself (its keys, or another phone): each one
	 * {url, title, artist, seconds, album art url}; they become the queue and the first one plays.
	 */
	public synchronized void playOnItself(String[]... tracks) {
		List<Track> list = new ArrayList<Track>();
		for (String[] t : tracks) {
			list.add(new Track(t[0], t[1], t[2], "", "", t.length > 4 ? t[4] : "",
					Integer.parseInt(t[3]), 0, "", 0, ""));
		}
		playQueue(list, list.get(0).url, -1, -1);
	}

	/** The speaker's own volume knob: the volume changes and the speaker sends VOLUMECHANGE. */
	public void turnVolume(final int value) {
		synchronized (this) {
			volume = Math.max(0, Math.min(100, value));
		}
		if (Speakers.isRunning() && isOnline()) {
			Speakers.post(new Runnable() {
				@Override
				public void run() {
					libdream.EventCallback("VOLUMECHANGE", String.valueOf(getVolume()), uuid);
				}
			});
		}
	}

	/** The speaker's source switch: line-in (true) or its own player. */
	public synchronized void switchLinein(boolean on) {
		linein = on ? 1 : 0;
	}

	/** Fills list index as earlier use would have: its type, name and tracks (title, url, ...). */
	public synchronized void setList(int index, int type, String listName, String... titlesAndUrls) {
		listTypes[index] = type;
		listNames[index] = listName;
		lists.get(index).clear();
		for (int i = 0; i + 1 < titlesAndUrls.length; i += 2) {
			lists.get(index).add(new Track(titlesAndUrls[i + 1], titlesAndUrls[i], "", "", "", "",
					-1, 0, "", 0, ""));
		}
	}

	/** A network the speaker can see; type 0 open, 1 WEP, 2 WPA; key is what it needs to join. */
	public synchronized void addVisibleNetwork(String ssid, int level, int type, String key) {
		visibleNetworks.add(new String[] { ssid, String.valueOf(level), String.valueOf(type),
				key == null ? "" : key });
	}

	/** A network that does not show its name: joined only when named (action 10). */
	public synchronized void addHiddenNetwork(String ssid, int type, String key) {
		hiddenNetworks.add(new String[] { ssid, "0", String.valueOf(type), key == null ? "" : key });
	}

	/** An account the speaker already holds for a service type; inUse makes it that type's active one. */
	public synchronized void addAccount(int type, String userId, String password, boolean inUse) {
		try {
			JSONObject a = new JSONObject().put("flag", 0).put("type", type).put("user_id", userId)
					.put("password", password).put("token", "");
			if (inUse) {
				for (JSONObject o : accounts) {
					if (o.getInt("type") == type) {
						o.put("flag", 0);
					}
				}
				a.put("flag", 1);
			}
			accounts.add(a);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Puts the speaker in set-up mode, as new: it opens its own network (getAccessPointSsid) and
	 * answers on Speakers.AP_ADDRESS until it has joined a network.
	 */
	public synchronized void startApMode() {
		apMode = true;
		joinedNetworks.clear();
	}

	public synchronized void setBattery(int percent) {
		battery = percent;
	}

	/** Offers a firmware the speaker installs on the upgrade command; null offers none. */
	public synchronized void setNewFirmware(String version) {
		newFirmware = version;
	}

	public synchronized void setRegistered(boolean registered) {
		this.registered = registered ? 1 : 0;
	}

	/** Moves the play clock to the end of the current track, as if it had played through. */
	public synchronized void finishTrack() {
		update();
		if (PLAYING.equals(state) && current != null && current.durationSec > 0) {
			positionMs = current.durationSec * 1000L;
			runningSince = now();
			trackEnded(runningSince);
		}
	}

	// ---- state lookups for tests ----

	public synchronized String getState() {
		update();
		return state;
	}

	public synchronized String getUri() {
		return current == null ? null : current.url;
	}

	public synchronized String getTitle() {
		return current == null ? null : current.title;
	}

	public synchronized Track getCurrentTrack() {
		update();
		return current;
	}

	public synchronized int getVolume() {
		return volume;
	}

	public synchronized int getPlayMode() {
		return playMode;
	}

	public synchronized long getPositionMs() {
		update();
		return position(now());
	}

	public synchronized List<String> getQueueUrls() {
		List<String> urls = new ArrayList<String>();
		for (Track t : queue) {
			urls.add(t.url);
		}
		return urls;
	}

	public synchronized int getQueueIndex() {
		update();
		return queueIndex;
	}

	public synchronized List<String> getListTitles(int index) {
		List<String> titles = new ArrayList<String>();
		for (Track t : lists.get(index)) {
			titles.add(t.title);
		}
		return titles;
	}

	public synchronized String getListName(int index) {
		return listNames[index];
	}

	public synchronized int getListType(int index) {
		return listTypes[index];
	}

	public synchronized JSONObject getBinding(int index) {
		return bindings[index];
	}

	public synchronized int getPlayingList() {
		return playingList;
	}

	public synchronized int getHold() {
		return hold;
	}

	public synchronized int getLinein() {
		return linein;
	}

	public synchronized int getOutPut(int action) {
		Integer v = outPut.get(action);
		return v == null ? 0 : v;
	}

	public synchronized String getFirmware() {
		return firmware;
	}

	public synchronized String getTimeZoneId() {
		return timeZone.getID();
	}

	public synchronized List<Map<String, String>> getAlarms() {
		return new ArrayList<Map<String, String>>(alarms);
	}

	public synchronized List<String> getJoinedSsids() {
		List<String> s = new ArrayList<String>();
		for (String[] n : joinedNetworks) {
			s.add(n[0]);
		}
		return s;
	}

	public synchronized String getAccounts() {
		return new JSONArray(accounts).toString();
	}

	/** The Baidu account kept on the speaker: user, password. */
	public synchronized String[] getBaiduAccount() {
		return new String[] { baiduUser, baiduPassword };
	}

	public synchronized boolean isInApMode() {
		return apMode;
	}

	/** The address the speaker announces: the set-up address in set-up mode, else this machine's. */
	public synchronized String getAddress() {
		return apMode ? Speakers.AP_ADDRESS : Speakers.ADDRESS;
	}

	public synchronized String getAccessPointSsid() {
		return apSsid;
	}

	// ---- transport ----

	static long now() {
		return System.currentTimeMillis();
	}

	private long position(long now) {
		return PLAYING.equals(state) ? positionMs + (now - runningSince) : positionMs;
	}

	/** Brings the state up to now: a finished transition starts playing, a finished track moves on. */
	private void update() {
		long now = now();
		if (TRANSITIONING.equals(state) && now >= transitionUntil) {
			if (playable) {
				state = PLAYING;
				positionMs = 0;
				runningSince = transitionUntil;
			} else {
				state = STOPPED;
				positionMs = 0;
			}
		}
		int guard = 0;
		while (PLAYING.equals(state) && current != null && current.durationSec > 0
				&& position(now) >= current.durationSec * 1000L && guard++ < 10000) {
			long endAt = runningSince + current.durationSec * 1000L - positionMs;
			trackEnded(endAt);
		}
	}

	/** A track played to its end at endAt: the next one by play mode, or stop without a queue. */
	private void trackEnded(long endAt) {
		if (queue.isEmpty()) {
			state = STOPPED;
			positionMs = 0;
			return;
		}
		int next;
		if (playMode == 1) {
			next = queueIndex;
		} else if (playMode == 3) {
			next = randomOther();
		} else {
			next = (queueIndex + 1) % queue.size();
		}
		startQueued(next, endAt, false);
	}

	private int randomOther() {
		if (queue.size() <= 1) {
			return 0;
		}
		int n;
		do {
			n = random.nextInt(queue.size());
		} while (n == queueIndex);
		return n;
	}

	/** Loads a track: it transitions first when asked, then plays from 0. */
	private void load(Track track, long at, boolean transition) {
		File file = Speakers.fileFor(track.url);
		if (file != null) {
			playable = file.isFile();
			if (playable) {
				track = track.withFile(file);
			}
		} else {
			playable = track.url != null && !track.url.equals("");
		}
		current = track;
		positionMs = 0;
		if (transition) {
			state = TRANSITIONING;
			transitionUntil = at + TRANSITION_MS;
		} else if (playable) {
			state = PLAYING;
			runningSince = at;
		} else {
			state = STOPPED;
		}
	}

	private void startQueued(int index, long at, boolean transition) {
		queueIndex = index;
		load(queue.get(index), at, transition);
	}

	/** SetAVTransportURI + Play of one uri, replacing any queue. */
	synchronized void playUri(String uri, String didl) {
		update();
		queue.clear();
		queueIndex = -1;
		playingList = -1;
		load(Track.fromDidl(uri, didl), now(), true);
	}

	/** The playlist command: tracks to queue, the first url to start with and the play mode. */
	synchronized void playQueue(List<Track> tracks, String firstUrl, int mode, int list) {
		update();
		queue.clear();
		queue.addAll(tracks);
		if (mode >= 1 && mode <= 3) {
			playMode = mode;
		}
		playingList = list;
		int start = 0;
		for (int i = 0; i < queue.size(); i++) {
			if (queue.get(i).url.equals(firstUrl)) {
				start = i;
				break;
			}
		}
		startQueued(start, now(), true);
	}

	/** The numbered actions of CtrlPointSendAction that act on the transport; 0 done, -1 not. */
	synchronized int transportAction(int opt, String value) {
		update();
		long now = now();
		switch (opt) {
		case 1:
			if (current == null) {
				return -1;
			}
			if (PAUSED.equals(state)) {
				state = PLAYING;
				runningSince = now;
			} else if (STOPPED.equals(state)) {
				load(current, now, true);
			}
			return 0;
		case 3:
			if (PLAYING.equals(state)) {
				positionMs = position(now);
				state = PAUSED;
				return 0;
			}
			return -1;
		case 4: {
			if (current == null || value == null) {
				return -1;
			}
			long target = parseClock(value);
			if (target < 0) {
				return -1;
			}
			if (current.durationSec > 0) {
				target = Math.min(target, current.durationSec * 1000L);
			}
			positionMs = target;
			runningSince = now;
			update();
			return 0;
		}
		case 6:
		case 7:
			if (queue.isEmpty()) {
				return -1;
			}
			int next;
			if (playMode == 3) {
				next = randomOther();
			} else if (opt == 6) {
				next = (queueIndex + 1) % queue.size();
			} else {
				next = (queueIndex - 1 + queue.size()) % queue.size();
			}
			startQueued(next, now, true);
			return 0;
		case 8: {
			int mode = modeFromText(value);
			if (mode < 0) {
				return -1;
			}
			playMode = mode;
			return 0;
		}
		default:
			return -1;
		}
	}

	static int modeFromText(String value) {
		if ("SINGLE_CYCLE".equals(value) || "1".equals(value)) {
			return 1;
		} else if ("SEQUENCE_PLAY".equals(value) || "2".equals(value)) {
			return 2;
		} else if ("RANDOM_PLAY".equals(value) || "3".equals(value)) {
			return 3;
		}
		return -1;
	}

	synchronized int setVolume(String value) {
		try {
			int v = Integer.parseInt(value.trim());
			if (v < 0 || v > 100) {
				return -1;
			}
			volume = v;
			return 0;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** What GetTransportInfo answers: the state. */
	synchronized String transportState() {
		update();
		return state;
	}

	/** What GetPositionInfo answers: title, track duration, relative time, '#' metadata. */
	synchronized String[] positionInfo() {
		update();
		if (current == null) {
			return new String[] { "Unknown", clock(0), clock(0), "Unknown#######0" };
		}
		long dur = current.durationSec > 0 ? current.durationSec * 1000L : 0;
		String title = current.title.equals("") ? "Unknown" : current.title;
		// title # albumArtURI # creator # album # duration # artist # url # metadata type
		String meta = hashField(title) + "#" + hashField(current.artUri) + "#"
				+ hashField(current.creator) + "#" + hashField(current.album) + "#"
				+ (current.durationSec > 0 ? current.durationSec : 0) + "#"
				+ hashField(current.artist) + "#" + hashField(current.url) + "#"
				+ current.metadataType;
		return new String[] { title, clock(dur), clock(position(now())), meta };
	}

	private static String hashField(String s) {
		return s == null ? "" : s.replace('#', ' ');
	}

	/** "H:MM:SS" */
	static String clock(long ms) {
		long s = ms / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
	}

	/** "HH:MM:SS", "H:MM:SS[.fff]", "MM:SS" or seconds to milliseconds; -1 when unreadable. */
	static long parseClock(String text) {
		try {
			String[] parts = text.trim().split(":");
			double total = 0;
			for (String p : parts) {
				total = total * 60 + Double.parseDouble(p);
			}
			return parts.length > 3 ? -1 : (long) (total * 1000);
		} catch (RuntimeException e) {
			return -1;
		}
	}

	// ---- speaker commands ----

	/** Renames the speaker; discovery then announces the new name. */
	synchronized void rename(String newName) {
		name = newName;
	}

	/** Factory reset: everything set through the app goes back to defaults. */
	synchronized void factoryReset() {
		reset(factoryName);
	}

	/** Installs the offered firmware; 0 when there was one. */
	synchronized int upgrade() {
		if (newFirmware == null) {
			return -1;
		}
		firmware = newFirmware;
		newFirmware = null;
		state = STOPPED;
		positionMs = 0;
		return 0;
	}

	// ---- lists and favourites ----

	synchronized String playlistInfoJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < LIST_COUNT; i++) {
			JSONObject o = new JSONObject();
			o.put("index", i);
			o.put("type", listTypes[i]);
			o.put("playing", i == playingList ? 1 : 0);
			o.put("name", listNames[i]);
			array.put(o);
		}
		return new JSONObject().put("PlaylistInfo", array).toString();
	}

	synchronized int renameList(int index, String listName) {
		if (index < 0 || index >= LIST_COUNT || index == FAVOURITES || listName == null
				|| listName.equals("")) {
			return -1;
		}
		listNames[index] = listName;
		return 0;
	}

	synchronized String titlesJson(String key, int index) throws JSONException {
		JSONArray array = new JSONArray();
		for (Track t : lists.get(index)) {
			array.put(new JSONObject().put("title", t.title));
		}
		return new JSONObject().put(key, array).toString();
	}

	synchronized int addToList(int index, JSONArray entries) throws JSONException {
		if (index < 0 || index >= LIST_COUNT) {
			return -1;
		}
		for (int i = 0; i < entries.length(); i++) {
			lists.get(index).add(Track.fromEntry(entries.getJSONObject(i)));
		}
		return 0;
	}

	/** Removes the entries with the given titles; 0 when at least one went. */
	synchronized int deleteFromList(int index, List<String> titles) {
		if (index < 0 || index >= LIST_COUNT) {
			return -1;
		}
		boolean removed = false;
		for (Iterator<Track> it = lists.get(index).iterator(); it.hasNext();) {
			if (titles.contains(it.next().title)) {
				it.remove();
				removed = true;
			}
		}
		return removed ? 0 : -1;
	}

	/** Plays entry pos of a list, the list becoming the queue; a bound list without entries plays its first url. */
	synchronized int playList(int index, int pos) {
		if (index < 0 || index >= LIST_COUNT) {
			return -1;
		}
		List<Track> items = lists.get(index);
		if (items.isEmpty()) {
			JSONObject b = bindings[index];
			String first = b == null ? "" : b.optString("first_play_url", "");
			if (first.equals("")) {
				return -1;
			}
			List<Track> one = new ArrayList<Track>();
			Track d = Track.fromDidl(first, b.optString("metadata", ""));
			one.add(new Track(first, d.title.equals("") ? listNames[index] : d.title,
					d.artist.equals("") ? b.optString("singer_name", "") : d.artist, d.album,
					d.creator, d.artUri, d.durationSec, d.metadataType, d.metadata,
					b.optInt("type", 0), ""));
			playQueue(one, first, -1, index);
			return 0;
		}
		if (pos < 0 || pos >= items.size()) {
			return -1;
		}
		playQueue(new ArrayList<Track>(items), items.get(pos).url, -1, index);
		return 0;
	}

	/** Binds list index to an online source; its old entries go, the added tracks follow. */
	synchronized int bind(int index, JSONObject banding) {
		if (index < 0 || index >= FAVOURITES) {
			return -1;
		}
		int type = banding.optInt("type", -1);
		if (type < 0) {
			return -1;
		}
		bindings[index] = banding;
		listTypes[index] = type;
		lists.get(index).clear();
		String n = banding.optString("fm_name", "");
		if (n.equals("")) {
			n = banding.optString("id_name", "");
		}
		if (n.equals("")) {
			n = banding.optString("channel_name", "");
		}
		if (!n.equals("")) {
			listNames[index] = n;
		}
		return 0;
	}

	/** Keeps the current track in the favourites; 0 when it is there afterwards. */
	synchronized int record() {
		update();
		if (current == null) {
			return -1;
		}
		if (!isFavourite(current)) {
			lists.get(FAVOURITES).add(current);
		}
		return 0;
	}

	private boolean isFavourite(Track t) {
		for (Track f : lists.get(FAVOURITES)) {
			if (f.url.equals(t.url)) {
				return true;
			}
		}
		return false;
	}

	synchronized String findOutJson() throws JSONException {
		update();
		JSONObject o = new JSONObject();
		o.put("favourite", current != null && isFavourite(current) ? 1 : 0);
		o.put("linein", linein);
		o.put("power", String.valueOf(battery));
		return o.toString();
	}

	// ---- device and settings ----

	synchronized String deviceInfoJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("code", 1);
		o.put("DeviceName", name);
		o.put("hardware", "1.0");
		o.put("externalSoftware", firmware);
		o.put("internalSoftware", firmware);
		o.put("macAddr", String.format(Locale.US, "02:00:00:00:%02x:%02x", (number >> 8) & 0xff,
				number & 0xff));
		o.put("ipaddr", Speakers.ADDRESS);
		o.put("deviceID", uuid.substring(uuid.lastIndexOf('-') + 1));
		o.put("sdcardCapacity", 0);
		o.put("AvailableSpace", 0);
		o.put("upgrade", newFirmware != null ? 1 : 0);
		o.put("isregister", registered);
		return o.toString();
	}

	synchronized String powerStatus() {
		return String.valueOf(battery);
	}

	synchronized int setHold(int m) {
		if (m != 0 && m != 1) {
			return -1;
		}
		hold = m;
		return 0;
	}

	synchronized String extraJson(int action) throws JSONException {
		JSONObject p = new JSONObject();
		p.put("action_type", action);
		switch (action) {
		case 1:
			p.put("linein", linein);
			break;
		case 2:
		case 3:
		case 4:
			p.put("out_put", getOutPut(action));
			break;
		case 9:
			Calendar c = speakerCalendar();
			p.put("CurrentTime", String.format(Locale.US, "%02d:%02d",
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
			p.put("StartTime", shutStartTime);
			p.put("WeekDay", c.get(Calendar.DAY_OF_WEEK) - 1);
			p.put("Recurrence", shutRecurrence);
			p.put("Enabled", shutEnabled);
			break;
		case 10:
			// The hidden network joined last, as the joined list keeps it.
			String[] hidden = joined(hideSsid);
			p.put("hide_ssid", hideSsid);
			p.put("ssid_type", hidden == null ? 0 : Integer.parseInt(hidden[2]));
			p.put("secret", hidden == null ? "" : hidden[1]);
			break;
		case 11:
			p.put("ssid", apSsid);
			p.put("channel", apChannel);
			p.put("ssid_type", apSsidType);
			p.put("secret", apSecret);
			break;
		default:
			return null;
		}
		return new JSONObject().put("Paramater", p).toString();
	}

	synchronized int setExtra(JSONObject p) {
		int action = p.optInt("action_type", -1);
		try {
			switch (action) {
			case 1:
				linein = p.getInt("linein");
				return 0;
			case 2:
			case 3:
			case 4:
				outPut.put(action, p.getInt("out_put"));
				return 0;
			case 9:
				shutStartTime = p.getString("StartTime");
				shutRecurrence = p.getInt("Recurrence");
				shutEnabled = p.getInt("Enabled");
				return 0;
			case 10:
				// Joins a network by name, hidden or not: "hide_ssid" is its SSID.
				String ssid = p.getString("hide_ssid");
				List<String[]> known = new ArrayList<String[]>(hiddenNetworks);
				known.addAll(visibleNetworks);
				if (join(known, ssid, p.optInt("ssid_type", -1), p.optString("secret", "")) != 0) {
					return -1;
				}
				hideSsid = ssid;
				return 0;
			case 11:
				apSsid = p.getString("ssid");
				apChannel = p.optInt("channel", apChannel);
				apSsidType = p.optInt("ssid_type", apSsidType);
				apSecret = p.optString("secret", apSecret);
				return 0;
			default:
				return -1;
			}
		} catch (JSONException e) {
			return -1;
		}
	}

	/** Seconds until the timed shutdown, or -88 when none is set. */
	synchronized int timing() {
		if (shutdownAt <= 0) {
			return -88;
		}
		return (int) Math.max(0, (shutdownAt - now() + 999) / 1000);
	}

	/** Arms (minutes), cancels (-1) or clears the timer before an immediate shutdown or reboot. */
	synchronized long setShutdown(int minutes) {
		if (minutes == -1) {
			shutdownAt = 0;
		} else if (minutes > 0 && minutes != 999) {
			shutdownAt = now() + minutes * 60000L;
		} else {
			shutdownAt = 0;
		}
		return shutdownAt;
	}

	/** Called by the shutdown timer: off when the timer still points at 'at'. */
	void shutdownIfDue(long at) {
		synchronized (this) {
			if (shutdownAt != at || at == 0) {
				return;
			}
		}
		powerOff();
	}

	// ---- clock ----

	private Calendar speakerCalendar() {
		Calendar c = Calendar.getInstance(timeZone, Locale.US);
		c.setTimeInMillis(now() + clockOffsetMs);
		return c;
	}

	private SimpleDateFormat timeFormat() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(timeZone);
		f.setLenient(false);
		return f;
	}

	synchronized String timeNow() {
		return timeFormat().format(new Date(now() + clockOffsetMs));
	}

	synchronized int setTimeNow(String text) {
		try {
			Date d = timeFormat().parse(text.trim());
			clockOffsetMs = d.getTime() - now();
			return 0;
		} catch (ParseException e) {
			return -1;
		} catch (RuntimeException e) {
			return -1;
		}
	}

	synchronized int internetTime() {
		return internetTime;
	}

	synchronized int enableInternetTime(int en) {
		if (en != 0 && en != 1) {
			return -1;
		}
		internetTime = en;
		if (en == 1) {
			clockOffsetMs = 0;
		}
		return 0;
	}

	synchronized int timeZoneIndex() {
		return timeZoneIndex;
	}

	synchronized int setTimeZone(int index, String id) {
		if (index < 0 || id == null || id.equals("")) {
			return -1;
		}
		timeZoneIndex = index;
		timeZone = TimeZone.getTimeZone(id);
		return 0;
	}

	// ---- alarms (the start time is the alarm's id) ----

	synchronized String alarmsJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (Map<String, String> a : alarms) {
			array.put(new JSONObject(a));
		}
		return new JSONObject().put("ListAlarms", array).toString();
	}

	private int alarmIndex(String id) {
		for (int i = 0; i < alarms.size(); i++) {
			if (alarms.get(i).get("StartTime").equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private static Map<String, String> alarm(String startTime, String startDate,
			String recurrence, String enabled, String programUri, String volume, String urlType) {
		Map<String, String> a = new LinkedHashMap<String, String>();
		a.put("StartTime", startTime);
		a.put("StartDate", startDate == null ? "" : startDate);
		a.put("Recurrence", recurrence == null ? "0" : recurrence);
		a.put("Enabled", enabled == null ? "1" : enabled);
		a.put("ProgramURI", programUri == null ? "" : programUri);
		a.put("Volume", volume == null ? "" : volume);
		a.put("UrlType", urlType == null ? "8" : urlType);
		return a;
	}

	/** Adds an alarm; false when the start time is missing or already taken. */
	synchronized boolean createAlarm(String startTime, String startDate, String recurrence,
			String enabled, String programUri, String volume, String urlType) {
		if (startTime == null || startTime.equals("") || alarmIndex(startTime) >= 0) {
			return false;
		}
		alarms.add(alarm(startTime, startDate, recurrence, enabled, programUri, volume, urlType));
		return true;
	}

	synchronized boolean updateAlarm(String id, String startTime, String startDate,
			String recurrence, String enabled, String programUri, String volume, String urlType) {
		int i = alarmIndex(id);
		if (i < 0 || startTime == null || startTime.equals("")) {
			return false;
		}
		int other = alarmIndex(startTime);
		if (other >= 0 && other != i) {
			return false;
		}
		alarms.set(i, alarm(startTime, startDate, recurrence, enabled, programUri, volume,
				urlType));
		return true;
	}

	synchronized int enableAlarm(String id, int enable) {
		int i = alarmIndex(id);
		if (i < 0 || (enable != 0 && enable != 1)) {
			return -1;
		}
		alarms.get(i).put("Enabled", String.valueOf(enable));
		return 0;
	}

	synchronized int destroyAlarm(String id) {
		int i = alarmIndex(id);
		if (i < 0) {
			return -1;
		}
		alarms.remove(i);
		return 0;
	}

	// ---- Wi-Fi ----

	synchronized String wifiInfoJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (String[] n : joinedNetworks) {
			JSONObject o = new JSONObject();
			o.put("ssid", n[0]);
			o.put("password", n[1]);
			o.put("type", Integer.parseInt(n[2]));
			array.put(o);
		}
		return new JSONObject().put("WIFinfo", array).toString();
	}

	synchronized String wifiListJson() throws JSONException {
		JSONArray array = new JSONArray();
		for (String[] n : visibleNetworks) {
			JSONObject o = new JSONObject();
			o.put("ssid", n[0]);
			o.put("level", n[1]);
			o.put("type", n[2]);
			array.put(o);
		}
		return new JSONObject().put("WIFilist", array).toString();
	}

	/** Joins a visible network by auth/cipher: 0 joined, REFUSED unknown network, wrong key or security. */
	synchronized int setNetwork(String ssid, String key, String auth, String cipher) {
		int type;
		if ("WPAPSK".equalsIgnoreCase(auth) || "WPA2PSK".equalsIgnoreCase(auth)) {
			type = 2;
		} else if ("shared".equalsIgnoreCase(auth) || "WEP".equalsIgnoreCase(cipher)) {
			type = 1;
		} else if ("open".equalsIgnoreCase(auth)) {
			type = 0;
		} else {
			return REFUSED;
		}
		return join(visibleNetworks, ssid, type, key);
	}

	/**
	 * Joins the network of that name among the given ones when type and key match (an open one
	 * takes any key): 0 joined, which also ends set-up mode; else REFUSED.
	 */
	private int join(List<String[]> networks, String ssid, int type, String key) {
		for (String[] n : networks) {
			if (n[0].equals(ssid)) {
				if (Integer.parseInt(n[2]) != type) {
					return REFUSED;
				}
				if (type != 0 && !n[3].equals(key == null ? "" : key)) {
					return REFUSED;
				}
				for (Iterator<String[]> it = joinedNetworks.iterator(); it.hasNext();) {
					if (it.next()[0].equals(ssid)) {
						it.remove();
					}
				}
				joinedNetworks.add(new String[] { ssid, type == 0 ? "" : key,
						String.valueOf(type) });
				apMode = false;
				return 0;
			}
		}
		return REFUSED;
	}

	private String[] joined(String ssid) {
		for (String[] n : joinedNetworks) {
			if (n[0].equals(ssid)) {
				return n;
			}
		}
		return null;
	}

	// ---- accounts ----

	synchronized String accountsJson() throws JSONException {
		return new JSONObject().put("AccountInfo", new JSONArray(accounts)).toString();
	}

	/** Adds or updates the account and makes it the one in use for its type. */
	synchronized int setAccount(JSONObject a) throws JSONException {
		int type = a.optInt("type", -1);
		String user = a.optString("user_id", "");
		if (type < 0 || user.equals("")) {
			return -1;
		}
		JSONObject found = null;
		for (JSONObject o : accounts) {
			if (o.getInt("type") == type) {
				if (o.getString("user_id").equals(user)) {
					found = o;
				}
				o.put("flag", 0);
			}
		}
		if (found == null) {
			found = new JSONObject();
			found.put("type", type);
			found.put("user_id", user);
			found.put("token", "");
			accounts.add(found);
		}
		found.put("flag", 1);
		found.put("password", a.optString("password", ""));
		if (a.has("token")) {
			found.put("token", a.optString("token", ""));
		}
		return 0;
	}

	synchronized String[] baidu() {
		return new String[] { baiduUser, baiduPassword };
	}

	synchronized int setBaidu(String user, String password) {
		if (user == null || password == null) {
			return -1;
		}
		baiduUser = user;
		baiduPassword = password;
		return 0;
	}
}
