/*
 * Stands in for the Duotin audio platform's web API, not its code: categories, albums and their
 * tracks, and track search, answered by the content stand-in from catalogue.json.
 */
package standin;

import static standin.ContentServer.all;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Host a2m.duotin.com, "/platform/NAME?..." (error_code 0 with data; the "ak" signature is taken as
 * sent). category: the top categories; category/sub_category: those under category_id;
 * category/album: a sub-category's albums after a cursor; album/track: an album's tracks after a
 * cursor (both cursors are a data_order, an entry's place from 1). search/track: the catalogue's duotin tracks whose title or album holds track_title, after
 * the cursor last_data_id (a track's data_id is its id), at most count of them, with has_next.
 */
public final class DuotinSource {

	private DuotinSource() {
	}

	static void register() {
		ContentServer.on("a2m.duotin.com", "/platform/", DuotinSource::platform);
	}

	private static ContentServer.Reply platform(ContentServer.Request r) throws JSONException {
		switch (r.rest("/platform/")) {
		case "search/track": {
			String word = r.param("track_title", "");
			long after = r.longParam("last_data_id", 0);
			int count = r.intParam("count", 20);
			List<JSONObject> hits = new ArrayList<JSONObject>();
			for (JSONObject t : all("tracks")) {
				if ("duotin".equals(t.optString("source")) && t.optLong("id") > after
						&& ContentServer.matches(word, t.optString("title"), t.optString("album"))) {
					hits.add(t);
				}
			}
			hits.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
			JSONArray list = new JSONArray();
			for (JSONObject t : ContentServer.page(hits, 1, count)) {
				list.put(new JSONObject().put("track_id", t.getLong("id")).put("track_title", t.optString("title"))
						.put("image_url", t.optString("pic")).put("data_id", t.getLong("id"))
						.put("duration", ContentServer.duration(t.optInt("seconds"))).put("play_mp3_url", stream(t)));
			}
			return ok(new JSONObject().put("has_next", hits.size() > count ? 1 : 0).put("track_list", list));
		}
		case "category":
			// The top categories (parent 0).
			return ok(new JSONObject().put("category_list", categories(0)));
		case "category/sub_category":
			return ok(new JSONObject().put("sub_category_list", categories(r.longParam("category_id", -1))));
		case "category/album": {
			// A sub-category's albums in order; an album's data_order is its place there (from 1),
			// and the cursor last_data_id is the data_order of the last one the caller holds.
			JSONObject sub = ContentServer.byId("categories", r.longParam("sub_category_id", -1));
			List<JSONObject> albums = new ArrayList<JSONObject>();
			if (sub != null && "duotin".equals(sub.optString("source"))
					&& sub.optLong("parent") == r.longParam("category_id", -1)) {
				for (JSONObject a : all("albums")) {
					if ("duotin".equals(a.optString("source")) && a.optLong("category", -1) == sub.optLong("id")) {
						albums.add(a);
					}
				}
			}
			JSONArray list = new JSONArray();
			int after = r.intParam("last_data_id", 0);
			int count = r.intParam("count", 20);
			for (int i = after; i < albums.size() && i < after + count; i++) {
				JSONObject a = albums.get(i);
				list.put(new JSONObject().put("id", a.getLong("id")).put("title", a.optString("title"))
						.put("image_url", a.optString("pic")).put("data_order", i + 1));
			}
			return ok(new JSONObject().put("has_next", albums.size() > after + count ? 1 : 0).put("album_list", list));
		}
		case "album/track": {
			// An album's tracks in order; a track's data_order is its place in the album (from 1),
			// and the cursor last_data_order is the data_order of the last one the caller holds.
			JSONObject album = ContentServer.byId("albums", r.longParam("album_id", -1));
			if (album == null || !"duotin".equals(album.optString("source"))) {
				return ContentServer.Reply.json(new JSONObject().put("error_code", 404).put("error_msg", "no such album"));
			}
			List<JSONObject> tracks = ContentServer.byIds("tracks", album.optJSONArray("tracks"));
			JSONArray list = new JSONArray();
			int after = r.intParam("last_data_order", 0);
			int count = r.intParam("count", 20);
			for (int i = after; i < tracks.size() && i < after + count; i++) {
				JSONObject t = tracks.get(i);
				list.put(new JSONObject().put("id", t.getLong("id")).put("title", t.optString("title"))
						.put("play_mp3_url", stream(t)).put("duration", ContentServer.duration(t.optInt("seconds")))
						.put("data_order", i + 1));
			}
			return ok(new JSONObject().put("has_next", tracks.size() > after + count ? 1 : 0).put("list", list));
		}
		default:
			return null;
		}
	}

	/** The duotin categories under a parent, as {id, title, image_url}. */
	private static JSONArray categories(long parent) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : all("categories")) {
			if ("duotin".equals(c.optString("source")) && c.optLong("parent", -1) == parent) {
				out.put(new JSONObject().put("id", c.getLong("id")).put("title", c.optString("name"))
						.put("image_url", c.optString("pic")));
			}
		}
		return out;
	}

	static ContentServer.Reply ok(JSONObject data) throws JSONException {
		return ContentServer.Reply.json(new JSONObject().put("error_code", 0).put("data", data));
	}

	/** The track's first stream URL. */
	static String stream(JSONObject track) {
		JSONObject streams = track.optJSONObject("streams");
		Iterator<String> it = streams == null ? null : streams.keys();
		return it != null && it.hasNext() ? streams.optString(it.next()) : "";
	}
}
