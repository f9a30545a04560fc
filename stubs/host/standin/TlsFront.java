/*
 * Stands in for the https side of the online hosts the app calls over TLS (Douban, the update
 * download), not their code: the content stand-in's handlers behind a TLS listener with a
 * self-signed certificate.
 */
package standin;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1:443 with the key in stubs/content/standin-tls.p12 (PKCS12, password
 * {@value #PASSWORD}; made by keytool, its certificate names www.douban.com, api.douban.com and
 * musicupdate.example).
 * The same file is the JVM's trust store (-Djavax.net.ssl.trustStore and -Password in pom.xml),
 * so the app's https clients accept the certificate and check the host names as they would.
 * The hosts resolve here through stubs/hosts. When port 443 is taken (another stand-in JVM on
 * this machine), https requests reach that one, and this one keeps trying to take the port over.
 */
final class TlsFront {

	static final String PASSWORD = "standin";
	private static HttpsServer server;

	private TlsFront() {
	}

	static synchronized void start(HttpHandler handler) {
		if (server != null) {
			return;
		}
		final SSLContext tls;
		try {
			char[] password = PASSWORD.toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(ContentServer.contentDir(), "standin-tls.p12"))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		} catch (Exception e) {
			throw new IllegalStateException("content stand-in: no TLS key", e);
		}
		if (!listen(tls, handler)) {
			System.err.println("content stand-in: port 443 is taken; https requests go to the server there until it is free");
			Thread retry = new Thread(() -> {
				while (!listen(tls, handler)) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}, "content-standin-tls-bind");
			retry.setDaemon(true);
			retry.start();
		}
	}

	/** Listens on 127.0.0.1:443; false when the port is taken. */
	private static boolean listen(SSLContext tls, HttpHandler handler) {
		try {
			InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
			HttpsServer s = HttpsServer.create(new InetSocketAddress(loopback, 443), 64);
			s.setHttpsConfigurator(new HttpsConfigurator(tls));
			s.createContext("/", handler);
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "content-standin-tls");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			synchronized (TlsFront.class) {
				server = s;
			}
			return true;
		} catch (BindException e) {
			return false;
		} catch (Exception e) {
			throw new IllegalStateException("content stand-in: no TLS listener", e);
		}
	}
}
