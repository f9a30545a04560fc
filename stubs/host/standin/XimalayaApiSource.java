/*
 * Stands in for the Ximalaya audio platform's web API, not its code: the open API the SDK
 * stand-in (stubs/sdk/.../CommonRequest) asks at api.ximalaya.com, and the hot announcers and
 * announcer tracks asked directly at 3rd.ximalaya.com, answered by the content stand-in from
 * catalogue.json.
 */
package standin;

import static standin.ContentServer.all;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Host api.ximalaya.com, in the shapes CommonRequest's header lists (page from 1, count items a
 * page, an empty list past the end; an unknown id answers error_code 404):
 * categories/list, v2/tags/list (category_id), v2/albums/list (category_id, tag_name, page),
 * albums/browse (album_id, sort asc|desc, page), announcers/categories, announcers/list
 * (vcategory_id, page), albums/by_announcer (aid, page).
 *
 * <p>Host 3rd.ximalaya.com ("ret":0; i_am and uni taken as sent): zhubo_categories/ID/hot_zhubos
 * (the category's announcers) and zhubo/UID/tracks (the tracks of the announcer's albums), both
 * paged by page and per_page.
 *
 * <p>Catalogue: categories of source ximalaya are of kind "album" (with their tag names) or
 * "announcer" (with their announcers' ids, from singers); albums name their category, tags,
 * announcer and tracks.
 */
public final class XimalayaApiSource {

	private static final String API = "api.ximalaya.com";

	private XimalayaApiSource() {
	}

	static void register() {
		ContentServer.on(API, "/", XimalayaApiSource::api);
		ContentServer.on("3rd.ximalaya.com", "/zhubo_categories/", XimalayaApiSource::hotZhubos);
		ContentServer.on("3rd.ximalaya.com", "/zhubo/", XimalayaApiSource::zhuboTracks);
	}

	private static ContentServer.Reply api(ContentServer.Request r) throws JSONException {
		int page = r.intParam("page", 1);
		int count = r.intParam("count", 20);
		switch (r.path) {
		case "/categories/list": {
			JSONArray out = new JSONArray();
			for (JSONObject c : categories("album")) {
				out.put(new JSONObject().put("id", c.getLong("id")).put("category_name", c.optString("name"))
						.put("cover_url_small", c.optString("pic")));
			}
			return ContentServer.Reply.json(new JSONObject().put("categories", out));
		}
		case "/v2/tags/list": {
			JSONObject c = category("album", r.longParam("category_id", -1));
			if (c == null) {
				return error("no such category");
			}
			JSONArray out = new JSONArray();
			JSONArray tags = c.optJSONArray("tags");
			for (int i = 0; tags != null && i < tags.length(); i++) {
				out.put(new JSONObject().put("tag_name", tags.getString(i)));
			}
			return ContentServer.Reply.json(new JSONObject().put("tags", out));
		}
		case "/v2/albums/list": {
			long category = r.longParam("category_id", -1);
			String tag = r.param("tag_name", "");
			List<JSONObject> hits = new ArrayList<JSONObject>();
			for (JSONObject a : albums()) {
				if (a.optLong("category", -2) == category && has(a.optJSONArray("tags"), tag)) {
					hits.add(a);
				}
			}
			return ContentServer.Reply.json(new JSONObject().put("total_count", hits.size())
					.put("albums", albumsJson(ContentServer.page(hits, page, count))));
		}
		case "/albums/browse": {
			JSONObject album = ContentServer.byId("albums", r.longParam("album_id", -1));
			if (album == null || !"ximalaya".equals(album.optString("source"))) {
				return error("no such album");
			}
			List<JSONObject> tracks = ContentServer.byIds("tracks", album.optJSONArray("tracks"));
			if ("desc".equals(r.param("sort"))) {
				Collections.reverse(tracks);
			}
			JSONArray out = new JSONArray();
			for (JSONObject t : ContentServer.page(tracks, page, count)) {
				out.put(new JSONObject().put("id", t.getLong("id")).put("track_title", t.optString("title"))
						.put("cover_url_small", cover(t, album)).put("play_url_64", stream(t)));
			}
			return ContentServer.Reply.json(new JSONObject().put("total_count", tracks.size()).put("tracks", out));
		}
		case "/announcers/categories": {
			JSONArray out = new JSONArray();
			for (JSONObject c : categories("announcer")) {
				out.put(new JSONObject().put("id", c.getLong("id")).put("vcategory_name", c.optString("name")));
			}
			return ContentServer.Reply.json(new JSONObject().put("announcer_categories", out));
		}
		case "/announcers/list": {
			JSONObject c = category("announcer", r.longParam("vcategory_id", -1));
			if (c == null) {
				return error("no such announcer category");
			}
			JSONArray out = new JSONArray();
			for (JSONObject a : ContentServer.page(ContentServer.byIds("singers", c.optJSONArray("announcers")), page, count)) {
				out.put(new JSONObject().put("announcer_id", a.getLong("id")).put("nickname", a.optString("name")));
			}
			return ContentServer.Reply.json(new JSONObject().put("announcers", out));
		}
		case "/albums/by_announcer": {
			long aid = r.longParam("aid", -1);
			List<JSONObject> hits = new ArrayList<JSONObject>();
			for (JSONObject a : albums()) {
				if (a.optLong("announcer", -2) == aid) {
					hits.add(a);
				}
			}
			return ContentServer.Reply.json(new JSONObject().put("total_count", hits.size())
					.put("albums", albumsJson(ContentServer.page(hits, page, count))));
		}
		default:
			return null;
		}
	}

	/** zhubo_categories/ID/hot_zhubos: the announcers of an announcer category. */
	private static ContentServer.Reply hotZhubos(ContentServer.Request r) throws JSONException {
		String[] parts = r.rest("/zhubo_categories/").split("/");
		if (parts.length != 2 || !parts[1].equals("hot_zhubos")) {
			return null;
		}
		JSONObject c = category("announcer", number(parts[0]));
		if (c == null) {
			return ContentServer.Reply.json(new JSONObject().put("ret", 404).put("msg", "no such category"));
		}
		JSONArray out = new JSONArray();
		List<JSONObject> announcers = ContentServer.byIds("singers", c.optJSONArray("announcers"));
		for (JSONObject a : ContentServer.page(announcers, r.intParam("page", 1), r.intParam("per_page", 20))) {
			out.put(new JSONObject().put("uid", a.getLong("id")).put("nickname", a.optString("name"))
					.put("avatar_url_small", a.optString("pic")));
		}
		return ContentServer.Reply.json(new JSONObject().put("ret", 0).put("total_count", announcers.size()).put("zhubos", out));
	}

	/** zhubo/UID/tracks: the tracks of an announcer's albums, album by album. */
	private static ContentServer.Reply zhuboTracks(ContentServer.Request r) throws JSONException {
		String[] parts = r.rest("/zhubo/").split("/");
		if (parts.length != 2 || !parts[1].equals("tracks")) {
			return null;
		}
		long uid = number(parts[0]);
		List<JSONObject[]> tracks = new ArrayList<JSONObject[]>();
		for (JSONObject a : albums()) {
			if (a.optLong("announcer", -2) == uid) {
				for (JSONObject t : ContentServer.byIds("tracks", a.optJSONArray("tracks"))) {
					tracks.add(new JSONObject[] { t, a });
				}
			}
		}
		JSONArray out = new JSONArray();
		for (JSONObject[] ta : ContentServer.page(tracks, r.intParam("page", 1), r.intParam("per_page", 20))) {
			out.put(new JSONObject().put("id", ta[0].getLong("id")).put("title", ta[0].optString("title"))
					.put("cover_url_large", cover(ta[0], ta[1])).put("play_url_64", stream(ta[0])));
		}
		return ContentServer.Reply.json(new JSONObject().put("ret", 0).put("total_count", tracks.size()).put("tracks", out));
	}

	private static List<JSONObject> categories(String kind) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : all("categories")) {
			if ("ximalaya".equals(c.optString("source")) && kind.equals(c.optString("kind"))) {
				out.add(c);
			}
		}
		return out;
	}

	private static JSONObject category(String kind, long id) {
		for (JSONObject c : categories(kind)) {
			if (c.optLong("id") == id) {
				return c;
			}
		}
		return null;
	}

	private static List<JSONObject> albums() {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : all("albums")) {
			if ("ximalaya".equals(a.optString("source"))) {
				out.add(a);
			}
		}
		return out;
	}

	private static JSONArray albumsJson(List<JSONObject> albums) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject a : albums) {
			out.put(new JSONObject().put("id", a.getLong("id")).put("album_title", a.optString("title"))
					.put("cover_url_small", a.optString("pic")));
		}
		return out;
	}

	private static boolean has(JSONArray names, String name) {
		for (int i = 0; names != null && i < names.length(); i++) {
			if (names.optString(i).equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The track's own picture, else its album's. */
	private static String cover(JSONObject track, JSONObject album) {
		String pic = track.optString("pic", "");
		return pic.isEmpty() ? album.optString("pic") : pic;
	}

	/** The 64 kbit/s stream, else the first one. */
	private static String stream(JSONObject track) {
		JSONObject streams = track.optJSONObject("streams");
		String s = streams == null ? "" : streams.optString("64", "");
		return s.isEmpty() ? DuotinSource.stream(track) : s;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static ContentServer.Reply error(String message) throws JSONException {
		return ContentServer.Reply.json(new JSONObject().put("error_code", 404).put("error_msg", message));
	}
}
