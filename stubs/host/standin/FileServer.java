/*
 * Stands in for the native UPnP/DLNA libraries and the speaker, not their code: the small HTTP
 * server through which the phone's media server hands its files to a speaker.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the files under one folder on 127.0.0.1 and a free port: GET or HEAD of "/a/b.mp3" sends
 * root/a/b.mp3. Paths are percent-decoded and never leave the folder; folders and missing files
 * are 404.
 */
public class FileServer {

	private final File root;
	private HttpServer server;
	private ExecutorService pool;

	public FileServer(File root) {
		this.root = root.getAbsoluteFile();
	}

	public synchronized void start() throws IOException {
		start(0);
	}

	/** Starts on the given port when it is free (0 or taken: any free port). */
	public synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		InetAddress loopback = InetAddress.getLoopbackAddress();
		try {
			server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
		} catch (IOException e) {
			server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		}
		server.createContext("/", this::handle);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdownNow();
			server = null;
		}
	}

	public synchronized int getPort() {
		return server == null ? 0 : server.getAddress().getPort();
	}

	public File getRoot() {
		return root;
	}

	/** "127.0.0.1:port", the form the app puts after "http://". */
	public String getHostPort() {
		return "127.0.0.1:" + getPort();
	}

	/** The file a URL of this server names, or null when the URL is not this server's. */
	public File fileFor(String url) {
		int port = getPort();
		if (url == null || port == 0) {
			return null;
		}
		try {
			URI uri = new URI(url);
			if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getPort() != port
					|| !("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))) {
				return null;
			}
			return resolve(uri.getPath());
		} catch (Exception e) {
			return null;
		}
	}

	/** The file under the root for a decoded request path, or null when it would leave the root. */
	File resolve(String path) throws IOException {
		if (path == null) {
			return null;
		}
		File f = new File(root, path).getCanonicalFile();
		String r = root.getCanonicalPath();
		if (!f.getPath().equals(r) && !f.getPath().startsWith(r + File.separator)) {
			return null;
		}
		return f;
	}

	/** The URL under which this server sends a file under its root. */
	public String urlFor(File file) throws IOException {
		String r = root.getCanonicalPath();
		String p = file.getCanonicalPath();
		if (!p.startsWith(r)) {
			return null;
		}
		String rel = p.substring(r.length()).replace(File.separatorChar, '/');
		if (!rel.startsWith("/")) {
			rel = "/" + rel;
		}
		return ShadowLibdream.encodeUrl("http://" + getHostPort() + rel);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			File f = resolve(ex.getRequestURI().getPath());
			if (f == null || !f.isFile() || !("GET".equals(method) || "HEAD".equals(method))) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
			if ("HEAD".equals(method)) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
			try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
				byte[] buf = new byte[16384];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
				}
			}
		} finally {
			ex.close();
		}
	}

	static String contentType(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (n.endsWith(".m4a") || n.endsWith(".aac")) {
			return "audio/mp4";
		} else if (n.endsWith(".flac")) {
			return "audio/flac";
		} else if (n.endsWith(".ogg")) {
			return "audio/ogg";
		} else if (n.endsWith(".wav")) {
			return "audio/wav";
		} else if (n.endsWith(".wma")) {
			return "audio/x-ms-wma";
		} else if (n.endsWith(".txt")) {
			return "text/plain; charset=utf-8";
		} else if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
			return "image/jpeg";
		} else if (n.endsWith(".png")) {
			return "image/png";
		}
		return "application/octet-stream";
	}
}
