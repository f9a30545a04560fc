/*
 * Stands in for the TTPod music catalogue's web API, not its code: the recommend lists, song
 * search and singer pictures, answered by the content stand-in from catalogue.json.
 */
package standin;

import static standin.ContentServer.all;
import static standin.ContentServer.byId;
import static standin.ContentServer.byIds;
import static standin.ContentServer.section;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hosts api.dongting.com ("/recommend/NAME?...", code 1 with data) and api.ttpod.itlily.com
 * ("/search", "/singer/pic"). Lists come from the catalogue's "ttpod" section: song ids, album ids
 * (playlists, new songs, ranks, classify and radio tags, grouped where the app reads groups) and
 * singer-group category ids. Unknown ids answer code 0 with no data.
 */
public final class TTPodSource {

	private TTPodSource() {
	}

	static void register() {
		ContentServer.on("api.dongting.com", "/recommend/", TTPodSource::recommend);
		ContentServer.on("api.ttpod.itlily.com", "/search", TTPodSource::search);
		ContentServer.on("api.ttpod.itlily.com", "/singer/pic", TTPodSource::singerPictures);
	}

	private static ContentServer.Reply recommend(ContentServer.Request r) throws JSONException {
		JSONObject tt = section("ttpod");
		int size = tt.optInt("page_size", 20);
		long id = r.longParam("id", Long.MIN_VALUE);
		switch (r.rest("/recommend/")) {
		case "hotsong": {
			List<JSONObject> songs = byIds("tracks", tt.optJSONArray("hotsong"));
			int page = r.intParam("page", 1);
			return ok(songs(ContentServer.page(songs, page, size))).put("extra",
					new JSONObject().put("all_page", ContentServer.pages(songs.size(), size))).reply();
		}
		case "hotlist": {
			List<JSONObject> lists = byIds("albums", tt.optJSONArray("hotlist"));
			JSONArray data = new JSONArray();
			for (JSONObject a : ContentServer.page(lists, r.intParam("page", 1), size)) {
				data.put(new JSONObject().put("msg_id", a.getLong("id")).put("title", a.optString("title"))
						.put("pic_url", a.optString("pic")));
			}
			return ok(data).put("extra", new JSONObject().put("size", lists.size())
					.put("all_page", ContentServer.pages(lists.size(), size))).reply();
		}
		case "newsong": {
			JSONArray data = new JSONArray();
			for (JSONObject a : byIds("albums", tt.optJSONArray("newsong"))) {
				data.put(new JSONObject().put("msg_id", a.getLong("id")).put("title", a.optString("title"))
						.put("pic", a.optString("pic")));
			}
			return ok(data).reply();
		}
		case "quan_detail":
			return albumSongs(id, tt.optJSONArray("hotlist"), tt.optJSONArray("newsong"));
		case "rank": {
			JSONArray data = new JSONArray();
			for (JSONObject a : byIds("albums", tt.optJSONArray("rank"))) {
				data.put(new JSONObject().put("id", a.getLong("id")).put("title", a.optString("title"))
						.put("pic_url", a.optString("pic")));
			}
			return ok(data).reply();
		}
		case "rank_detail":
			return albumSongs(id, tt.optJSONArray("rank"));
		case "classify_list":
			return tagGroups(tt.optJSONArray("classify"));
		case "radio_list":
			return tagGroups(tt.optJSONArray("radio"));
		case "classify_detail":
			return albumSongs(id, flat(tt.optJSONArray("classify")));
		case "radio_detail":
			return albumSongs(id, flat(tt.optJSONArray("radio")));
		case "singer_list": {
			JSONArray data = new JSONArray();
			if (id == -1) {
				for (JSONObject g : byIds("categories", tt.optJSONArray("singer_groups"))) {
					data.put(new JSONObject().put("id", g.getLong("id")).put("title", g.optString("name"))
							.put("pic_url", g.optString("pic")));
				}
				return ok(data).reply();
			}
			JSONObject group = contains(tt.optJSONArray("singer_groups"), id) ? byId("categories", id) : null;
			if (group == null) {
				return none();
			}
			for (JSONObject s : byIds("singers", group.optJSONArray("singers"))) {
				data.put(new JSONObject().put("singer_id", s.getLong("id")).put("singer_name", s.optString("name"))
						.put("pic_url", picture(s)));
			}
			return ok(data).reply();
		}
		case "singer_detail": {
			String name = r.param("q", "");
			List<JSONObject> songs = new ArrayList<JSONObject>();
			for (JSONObject t : all("tracks")) {
				if ("ttpod".equals(t.optString("source")) && t.optString("singer").equalsIgnoreCase(name.trim())) {
					songs.add(t);
				}
			}
			return ok(songs(songs)).reply();
		}
		default:
			return null;
		}
	}

	/** api.ttpod.itlily.com/search?key=WORD&page=N: songs whose title, singer or album hold the word. */
	private static ContentServer.Reply search(ContentServer.Request r) throws JSONException {
		int size = section("ttpod").optInt("search_page_size", 20);
		String word = r.param("key", "");
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject t : all("tracks")) {
			if ("ttpod".equals(t.optString("source"))
					&& ContentServer.matches(word, t.optString("title"), t.optString("singer"), t.optString("album"))) {
				hits.add(t);
			}
		}
		JSONArray data = new JSONArray();
		for (JSONObject t : ContentServer.page(hits, r.intParam("page", 1), size)) {
			data.put(new JSONObject().put("id", t.getLong("id")).put("name", t.optString("title"))
					.put("singer_name", t.optString("singer")).put("album_name", t.optString("album"))
					.put("download_infos", urls(t)));
		}
		int pages = hits.isEmpty() ? 0 : ContentServer.pages(hits.size(), size);
		return ContentServer.Reply.json(new JSONObject().put("code", 1).put("pages", pages).put("data", data));
	}

	/** singer/pic?singer_names=A,B: each known singer with pictures, widths as text. */
	private static ContentServer.Reply singerPictures(ContentServer.Request r) throws JSONException {
		JSONArray data = new JSONArray();
		for (String name : r.param("singer_names", "").split(",")) {
			for (JSONObject s : all("singers")) {
				JSONArray pics = s.optJSONArray("pics");
				if (s.optString("name").equalsIgnoreCase(name.trim()) && pics != null && pics.length() > 0) {
					JSONArray out = new JSONArray();
					for (int i = 0; i < pics.length(); i++) {
						JSONObject p = pics.getJSONObject(i);
						out.put(new JSONObject().put("width", p.optString("width")).put("height", p.optString("width"))
								.put("url", p.optString("url")));
					}
					data.put(new JSONObject().put("singer_name", s.optString("name")).put("singer_pics", out));
				}
			}
		}
		return ContentServer.Reply.json(new JSONObject().put("code", 1).put("data", data));
	}

	// ---- shapes ---------------------------------------------------------------------------

	private static final class Answer {
		final JSONObject json;

		Answer(JSONObject json) {
			this.json = json;
		}

		Answer put(String key, Object value) throws JSONException {
			json.put(key, value);
			return this;
		}

		ContentServer.Reply reply() {
			return ContentServer.Reply.json(json);
		}
	}

	private static Answer ok(JSONArray data) throws JSONException {
		return new Answer(new JSONObject().put("code", 1).put("data", data));
	}

	private static ContentServer.Reply none() throws JSONException {
		return ContentServer.Reply.json(new JSONObject().put("code", 0).put("data", new JSONArray()));
	}

	/** The songs of an album listed in one of the given id lists. */
	private static ContentServer.Reply albumSongs(long id, JSONArray... lists) throws JSONException {
		for (JSONArray ids : lists) {
			if (contains(ids, id)) {
				JSONObject album = byId("albums", id);
				return ok(songs(byIds("tracks", album.optJSONArray("tracks")))).reply();
			}
		}
		return none();
	}

	/** {"data":[{"data":[tag...]}, ...]}: one group per inner id list. */
	private static ContentServer.Reply tagGroups(JSONArray groups) throws JSONException {
		JSONArray data = new JSONArray();
		for (int g = 0; groups != null && g < groups.length(); g++) {
			JSONArray tags = new JSONArray();
			for (JSONObject a : byIds("albums", groups.optJSONArray(g))) {
				tags.put(new JSONObject().put("tag_id", a.getLong("id")).put("tag_name", a.optString("title"))
						.put("small_pic_url", a.optString("pic")));
			}
			data.put(new JSONObject().put("data", tags));
		}
		return ok(data).reply();
	}

	/** SONG: {"_id","name","singer_name","album_name","url_list":[{"url","duration","bitrate"}]}. */
	static JSONArray songs(List<JSONObject> tracks) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject t : tracks) {
			out.put(new JSONObject().put("_id", t.getLong("id")).put("name", t.optString("title"))
					.put("singer_name", t.optString("singer")).put("album_name", t.optString("album"))
					.put("url_list", urls(t)));
		}
		return out;
	}

	private static JSONArray urls(JSONObject track) throws JSONException {
		JSONArray out = new JSONArray();
		JSONObject streams = track.optJSONObject("streams");
		String duration = ContentServer.duration(track.optInt("seconds"));
		for (Iterator<String> it = streams == null ? new ArrayList<String>().iterator() : streams.keys(); it.hasNext();) {
			String rate = it.next();
			out.put(new JSONObject().put("url", streams.getString(rate)).put("duration", duration).put("bitrate", rate));
		}
		return out;
	}

	private static String picture(JSONObject singer) {
		JSONArray pics = singer.optJSONArray("pics");
		return pics == null || pics.length() == 0 ? "" : pics.optJSONObject(0).optString("url");
	}

	private static boolean contains(JSONArray ids, long id) {
		for (int i = 0; ids != null && i < ids.length(); i++) {
			if (ids.optLong(i) == id) {
				return true;
			}
		}
		return false;
	}

	private static JSONArray flat(JSONArray groups) {
		JSONArray out = new JSONArray();
		for (int g = 0; groups != null && g < groups.length(); g++) {
			JSONArray ids = groups.optJSONArray(g);
			for (int i = 0; ids != null && i < ids.length(); i++) {
				out.put(ids.opt(i));
			}
		}
		return out;
	}
}
