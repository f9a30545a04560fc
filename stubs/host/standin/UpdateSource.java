/*
 * Stands in for the app's own update and feedback server, not its code: the published version
 * (ver.txt), the app package to download, and the feedback form, answered by the content stand-in.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Host {@value #HOST}. "/ver.txt" answers the published release as the about page reads it:
 * [{"versionCode","versionName","apkSize"}], all strings. "/GeakMusic.apk" sends a package of
 * exactly apkSize bytes. A POST to "/feedback" keeps the form it is sent and answers 200 when it
 * holds a comment, 400 otherwise. Until a test publishes another release, the published one is
 * the catalogue's "update" section, or version 1 "1.0" (the app's own) when it has none.
 */
public final class UpdateSource {

	public static final String HOST = "musicupdate.example";

	private static int versionCode = -1;
	private static String versionName;
	private static int apkSize;
	private static final List<String> FEEDBACK = new ArrayList<String>();

	private UpdateSource() {
	}

	static void register() {
		ContentServer.on(HOST, "/ver.txt", r -> version());
		ContentServer.on(HOST, "/GeakMusic.apk", r -> apk());
		ContentServer.on(HOST, "/feedback", UpdateSource::feedback);
	}

	/** Publishes a release: the server offers it from now on. */
	public static synchronized void release(int code, String name, int size) {
		versionCode = code;
		versionName = name;
		apkSize = size;
	}

	/** The feedback forms received so far, as sent (url-encoded). */
	public static synchronized List<String> feedback() {
		return new ArrayList<String>(FEEDBACK);
	}

	private static synchronized void published() {
		if (versionCode < 0) {
			JSONObject u = ContentServer.section("update");
			versionCode = u.optInt("versionCode", 1);
			versionName = u.optString("versionName", "1.0");
			apkSize = u.optInt("apkSize", 4096);
		}
	}

	private static synchronized ContentServer.Reply version() throws JSONException {
		published();
		JSONObject o = new JSONObject().put("versionCode", String.valueOf(versionCode))
				.put("versionName", versionName).put("apkSize", String.valueOf(apkSize));
		return ContentServer.Reply.text(new JSONArray().put(o).toString());
	}

	private static synchronized ContentServer.Reply apk() {
		published();
		byte[] body = new byte[apkSize];
		byte[] head = ("PK package " + versionName).getBytes(StandardCharsets.UTF_8);
		System.arraycopy(head, 0, body, 0, Math.min(head.length, body.length));
		return new ContentServer.Reply(200, "application/vnd.android.package-archive", body);
	}

	private static synchronized ContentServer.Reply feedback(ContentServer.Request r) {
		if (!"POST".equals(r.method)) {
			return ContentServer.Reply.status(405);
		}
		FEEDBACK.add(r.body);
		return ContentServer.Reply.status(r.body.matches("(^|.*&)content=[^&]+.*") ? 200 : 400);
	}
}
