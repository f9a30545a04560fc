/*
 * Stands in for the native UPnP/DLNA libraries and the speaker, not their code: the devices on
 * this machine's stand-in network, the phone's own UPnP stack (file server, discovery) and the
 * background thread on which the native side calls back into the app.
 */
package standin;

import com.android.dream.libdream;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Static API for tests and the start command: add speakers (renderers) and media servers, look
 * them up, clear everything. Also the phone side of the stack: InitLibrary's file server,
 * StartServer's discovery and the callback thread. Every device lives on 127.0.0.1.
 */
public final class Speakers {

	/** Every stand-in device and the phone itself are on this address (set-up mode only names AP_ADDRESS). */
	public static final String ADDRESS = "127.0.0.1";

	/**
	 * The address a speaker in set-up mode announces, the one the app compares against; only a
	 * name here: every call still reaches the speaker in memory, nothing connects to it.
	 */
	public static final String AP_ADDRESS = "192.168.8.8";

	/** Device types of DiscoveryMeidaRenderer and SearchMediaServer. */
	public static final int MEDIA_SERVER = 1;
	public static final int RENDERER = 2;

	/** How long a reboot (upgrade, reset, shutdown 999) keeps a speaker away. */
	static final long REBOOT_MS = 1500;

	/** A media server: a real folder browsed through SearchItems and served over HTTP. */
	public static class MediaServer {
		final String uuid;
		final String name;
		final FileServer files;

		MediaServer(String uuid, String name, File folder) {
			this.uuid = uuid;
			this.name = name;
			this.files = new FileServer(folder);
		}

		public String getUuid() {
			return uuid;
		}

		public String getName() {
			return name;
		}

		public File getFolder() {
			return files.getRoot();
		}
	}

	private static final List<Speaker> speakers = new CopyOnWriteArrayList<Speaker>();
	private static final List<MediaServer> servers = new CopyOnWriteArrayList<MediaServer>();
	/** Uuids the phone's control point has seen announced alive since StartServer. */
	private static final Set<String> discovered = new LinkedHashSet<String>();
	private static int counter;
	/** Counts clear() calls: a phone's stack set up before the last one is gone. */
	static int generation;
	private static ScheduledExecutorService worker;

	// the phone's own stack
	private static volatile FileServer phoneServer;
	private static int lastPhonePort;
	private static String phoneName = "";
	private static String phoneRoot;
	private static volatile boolean running;
	/** The speaker the control point talked to last; GEAKBaiduInfo names none. */
	private static volatile Speaker lastAddressed;

	private Speakers() {
	}

	// ---- devices ----

	/** Adds a speaker "uuid:geakmusic-<n>"; announced at once when discovery runs. */
	public static Speaker add(String name) {
		return addRenderer(name, true);
	}

	/** Adds a plain DLNA renderer of another make "uuid:renderer-<n>". */
	public static Speaker addOtherRenderer(String name) {
		return addRenderer(name, false);
	}

	private static Speaker addRenderer(String name, boolean own) {
		Speaker s;
		synchronized (Speakers.class) {
			int n = ++counter;
			s = new Speaker((own ? "uuid:geakmusic-" : "uuid:renderer-") + n, n, name, own);
			speakers.add(s);
		}
		announce(s, true);
		return s;
	}

	/** Adds a media server sharing a real folder; announced at once when discovery runs. */
	public static MediaServer addMediaServer(String name, File folder) throws IOException {
		MediaServer m;
		synchronized (Speakers.class) {
			m = new MediaServer("uuid:mediaserver-" + (++counter), name, folder);
			m.files.start();
			servers.add(m);
		}
		announce(MEDIA_SERVER, m.uuid, m.name, true);
		return m;
	}

	/** Takes a device off the network; it says goodbye first. */
	public static void remove(String uuid) {
		Speaker s = get(uuid);
		if (s != null) {
			s.powerOff();
			speakers.remove(s);
		}
		MediaServer m = getMediaServer(uuid);
		if (m != null) {
			announce(MEDIA_SERVER, m.uuid, m.name, false);
			servers.remove(m);
			m.files.stop();
		}
	}

	public static Speaker get(String uuid) {
		for (Speaker s : speakers) {
			if (s.getUuid().equals(uuid)) {
				return s;
			}
		}
		return null;
	}

	public static List<Speaker> all() {
		return new ArrayList<Speaker>(speakers);
	}

	public static MediaServer getMediaServer(String uuid) {
		for (MediaServer m : servers) {
			if (m.uuid.equals(uuid)) {
				return m;
			}
		}
		return null;
	}

	/** Stops the phone's stack and the file scan, and forgets every device. */
	public static void clear() {
		ShadowLibdream.stopScan();
		synchronized (Speakers.class) {
			running = false;
			if (phoneServer != null) {
				phoneServer.stop();
				phoneServer = null;
			}
			lastPhonePort = 0;
			for (MediaServer m : servers) {
				m.files.stop();
			}
			servers.clear();
			speakers.clear();
			discovered.clear();
			// Uuids are not handed out again: an app left over from before keeps talking to nobody.
			generation++;
			lastAddressed = null;
			if (worker != null) {
				worker.shutdownNow();
				worker = null;
			}
		}
	}

	/** True between StartServer and StopServer. */
	public static boolean isRunning() {
		return running;
	}

	/** The phone's file server root given to InitLibrary, or null. */
	public static String getPhoneRoot() {
		return phoneRoot;
	}

	public static String getPhoneName() {
		return phoneName;
	}

	// ---- the phone's stack ----

	static synchronized int init(String root, String name) {
		int port = 0;
		if (phoneServer != null) {
			port = phoneServer.getPort();
			phoneServer.stop();
		} else {
			port = lastPhonePort;
		}
		if (root == null) {
			return -1;
		}
		phoneRoot = root;
		phoneName = name == null ? "" : name;
		phoneServer = new FileServer(new File(root));
		try {
			// A restart keeps the port, so URLs handed out before stay valid.
			phoneServer.start(port);
			lastPhonePort = phoneServer.getPort();
			return 0;
		} catch (IOException e) {
			phoneServer = null;
			return -1;
		}
	}

	static synchronized String localIp() {
		return phoneServer == null || phoneServer.getPort() == 0 ? ADDRESS
				: phoneServer.getHostPort();
	}

	/** "uuid:" and a name-based UUID of this phone's media server (its name and root). */
	static synchronized String localDmsUuid() {
		return "uuid:" + UUID.nameUUIDFromBytes(("dms|" + phoneName + "|" + phoneRoot)
				.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	static int start() {
		synchronized (Speakers.class) {
			if (phoneServer == null) {
				return -1;
			}
			running = true;
		}
		search(0);
		return 0;
	}

	static synchronized int stop() {
		running = false;
		discovered.clear();
		if (phoneServer != null) {
			phoneServer.stop();
			phoneServer = null;
		}
		return 0;
	}

	/** M-SEARCH: every online device of the type (0 = all) answers on the callback thread. */
	static void search(int type) {
		if (type == 0 || type == RENDERER) {
			for (Speaker s : speakers) {
				if (s.isOnline()) {
					announce(s, true);
				}
			}
		}
		if (type == 0 || type == MEDIA_SERVER) {
			for (MediaServer m : servers) {
				announce(MEDIA_SERVER, m.uuid, m.name, true);
			}
		}
	}

	static void announce(final Speaker s, boolean alive) {
		announce(RENDERER, s.getUuid(), s.getName(), s.getAddress(), alive);
	}

	static void announce(final int type, final String uuid, final String name, final boolean alive) {
		announce(type, uuid, name, ADDRESS, alive);
	}

	/**
	 * What the control point does when an announcement reaches it: record or drop the device, then
	 * call DiscoveryMeidaRenderer. Nothing is heard while discovery is stopped.
	 */
	static void announce(final int type, final String uuid, final String name, final String address,
			final boolean alive) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (Speakers.class) {
					if (!running) {
						return;
					}
					if (alive) {
						discovered.add(uuid);
					} else {
						discovered.remove(uuid);
					}
				}
				libdream.DiscoveryMeidaRenderer(type, uuid, name, address, "", alive ? 1 : 0);
			}
		});
	}

	/** The devices of a type the control point knows now (uuid, name, address), in the order it heard of them. */
	static List<String[]> known(int type) {
		List<String[]> out = new ArrayList<String[]>();
		synchronized (Speakers.class) {
			if (!running) {
				return out;
			}
			for (String uuid : discovered) {
				if (type == RENDERER) {
					Speaker s = get(uuid);
					if (s != null && s.isOnline()) {
						out.add(new String[] { s.getUuid(), s.getName(), s.getAddress() });
					}
				} else if (type == MEDIA_SERVER) {
					MediaServer m = getMediaServer(uuid);
					if (m != null) {
						out.add(new String[] { m.uuid, m.name, ADDRESS });
					}
				}
			}
		}
		return out;
	}

	/** True when the control point has seen this device of this type announced alive. */
	static boolean isKnown(int type, String uuid) {
		for (String[] d : known(type)) {
			if (d[0].equals(uuid)) {
				return true;
			}
		}
		return false;
	}

	/** The speaker a control call names, when discovery runs and the speaker is on; else null. */
	static Speaker target(String udn) {
		Speaker s = get(udn);
		if (s == null || !running || !s.isOnline()) {
			return null;
		}
		lastAddressed = s;
		return s;
	}

	static Speaker lastAddressed() {
		Speaker s = lastAddressed;
		return s != null && running && s.isOnline() ? s : null;
	}

	/** The file behind a URL of the phone's or a media server's file server, or null. */
	static File fileFor(String url) {
		FileServer p = phoneServer;
		if (p != null) {
			File f = p.fileFor(url);
			if (f != null) {
				return f;
			}
		}
		for (MediaServer m : servers) {
			File f = m.files.fileFor(url);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** Takes a speaker away for a reboot and brings it back, announced anew. */
	static void reboot(final Speaker s) {
		s.powerOff();
		schedule(new Runnable() {
			@Override
			public void run() {
				s.powerOn();
			}
		}, REBOOT_MS);
	}

	// ---- the native callback thread ----

	private static synchronized ScheduledExecutorService worker() {
		if (worker == null) {
			ScheduledThreadPoolExecutor w = new ScheduledThreadPoolExecutor(1, r -> {
				Thread t = new Thread(r, "standin-native-callbacks");
				t.setDaemon(true);
				return t;
			});
			w.setRemoveOnCancelPolicy(true);
			worker = w;
		}
		return worker;
	}

	/** Runs a callback on the native thread; a failing callback is printed, as a crash would be seen. */
	static void post(Runnable r) {
		schedule(r, 0);
	}

	static void schedule(final Runnable r, long delayMs) {
		worker().schedule(new Runnable() {
			@Override
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}
}
