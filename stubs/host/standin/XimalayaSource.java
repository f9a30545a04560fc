/*
 * Stands in for the Ximalaya audio platform's web API, not its code: track search, answered by the
 * content stand-in from catalogue.json.
 */
package standin;

import static standin.ContentServer.all;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Host 3rd.ximalaya.com (ret 0 with data; i_am and uni are taken as sent). search/tracks?q=WORD
 * &page=N&per_page=S: the catalogue's ximalaya tracks whose title or album holds the word, paged.
 */
public final class XimalayaSource {

	private XimalayaSource() {
	}

	static void register() {
		ContentServer.on("3rd.ximalaya.com", "/search/tracks", XimalayaSource::searchTracks);
	}

	private static ContentServer.Reply searchTracks(ContentServer.Request r) throws JSONException {
		String word = r.param("q", "");
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject t : all("tracks")) {
			if ("ximalaya".equals(t.optString("source"))
					&& ContentServer.matches(word, t.optString("title"), t.optString("album"))) {
				hits.add(t);
			}
		}
		JSONArray tracks = new JSONArray();
		for (JSONObject t : ContentServer.page(hits, r.intParam("page", 1), r.intParam("per_page", 20))) {
			tracks.put(new JSONObject().put("id", t.getLong("id")).put("title", t.optString("title"))
					.put("cover_url_large", t.optString("pic")).put("play_url_64", DuotinSource.stream(t))
					.put("album_title", t.optString("album")));
		}
		return ContentServer.Reply.json(new JSONObject().put("ret", 0).put("total_count", hits.size()).put("tracks", tracks));
	}
}
