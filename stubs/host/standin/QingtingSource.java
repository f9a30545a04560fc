/*
 * Stands in for the Qingting FM radio web API and its stream hosts, not their code: the caller's
 * region, the category tree, channel search and live streams, answered by the content stand-in
 * from catalogue.json.
 */
package standin;

import static standin.ContentServer.all;
import static standin.ContentServer.byId;
import static standin.ContentServer.section;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts ip.qingting.fm (the caller's region from its address, by the "qingting" section's
 * "regions" prefixes), api.qingting.fm ("/api/PARTNER/qtradiov2/NAME?id=..." for any partner:
 * categories = children of a category, liveprograms = one channel's stream, items = the stations
 * of a category, paged), search.qingting.fm
 * (channels whose name holds the word, paged) and the stream hosts m.hz / http.hz, which send
 * audio for any path.
 */
public final class QingtingSource {

	private QingtingSource() {
	}

	static void register() {
		ContentServer.on("ip.qingting.fm", "/", QingtingSource::region);
		ContentServer.on("api.qingting.fm", "/api/", QingtingSource::api);
		ContentServer.on("search.qingting.fm", "/api/", QingtingSource::search);
		ContentServer.on("m.hz.qingting.fm", "/", r -> MediaSource.audio());
		ContentServer.on("http.hz.qingting.fm", "/", r -> MediaSource.audio());
	}

	private static ContentServer.Reply region(ContentServer.Request r) throws JSONException {
		JSONObject qt = section("qingting");
		String region = qt.optString("default_region", "");
		JSONArray regions = qt.optJSONArray("regions");
		for (int i = 0; regions != null && i < regions.length(); i++) {
			JSONObject g = regions.getJSONObject(i);
			if (r.remoteAddress.startsWith(g.optString("address"))) {
				region = g.optString("region");
				break;
			}
		}
		return ContentServer.Reply.json(new JSONObject().put("ip", r.remoteAddress).put("region", region));
	}

	private static ContentServer.Reply api(ContentServer.Request r) throws JSONException {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		long id = r.longParam("id", Long.MIN_VALUE);
		switch (name) {
		case "categories": {
			JSONArray data = new JSONArray();
			for (JSONObject c : all("categories")) {
				if ("qingting".equals(c.optString("source")) && c.optLong("parent", -1) == id) {
					data.put(new JSONObject().put("id", c.getLong("id")).put("name", c.optString("name"))
							.put("type", c.optString("type")).put("itemtype", c.optString("itemtype")));
				}
			}
			JSONObject cat = byId("categories", id);
			int errorno = cat != null && "qingting".equals(cat.optString("source")) ? 0 : 1;
			return ContentServer.Reply.json(new JSONObject().put("errorno", errorno).put("data", data));
		}
		case "liveprograms": {
			JSONObject ch = channel(id);
			if (ch == null) {
				return ContentServer.Reply.json(new JSONObject().put("errorno", 1).put("data", new JSONObject()));
			}
			return ContentServer.Reply.json(new JSONObject().put("errorno", 0).put("data", new JSONObject()
					.put("id", id).put("name", ch.optString("name")).put("pic", ch.optString("pic"))
					.put("mediainfo", mediainfo(ch))));
		}
		case "items": {
			// The stations of one category (the category a channel row or local radio names), paged
			// by curpage/pagesize; an id that is no Qingting category gives errorno 1 and no data.
			JSONObject cat = byId("categories", id);
			List<JSONObject> stations = new ArrayList<JSONObject>();
			for (JSONObject ch : all("channels")) {
				if ("qingting".equals(ch.optString("source")) && ch.optLong("category", -1) == id) {
					stations.add(ch);
				}
			}
			JSONArray data = new JSONArray();
			for (JSONObject ch : ContentServer.page(stations, r.intParam("curpage", 1), r.intParam("pagesize", 30))) {
				data.put(new JSONObject().put("id", ch.getLong("id")).put("name", ch.optString("name"))
						.put("type", ch.optString("type")).put("pic", ch.optString("pic"))
						.put("mediainfo", mediainfo(ch)));
			}
			int errorno = cat != null && "qingting".equals(cat.optString("source")) ? 0 : 1;
			return ContentServer.Reply.json(new JSONObject().put("errorno", errorno).put("total", stations.size())
					.put("data", data));
		}
		default:
			return null;
		}
	}

	/** findvt?k=WORD&curpage=N&pagesize=S&groups=channel: {"data":[{"doclist":{"numFound","docs":[...]}}]}. */
	private static ContentServer.Reply search(ContentServer.Request r) throws JSONException {
		if (!r.path.endsWith("/newsearch/findvt")) {
			return null;
		}
		String word = r.param("k", "");
		List<JSONObject> hits = new ArrayList<JSONObject>();
		for (JSONObject ch : all("channels")) {
			if ("qingting".equals(ch.optString("source")) && ContentServer.matches(word, ch.optString("name"))) {
				hits.add(ch);
			}
		}
		JSONArray docs = new JSONArray();
		for (JSONObject ch : ContentServer.page(hits, r.intParam("curpage", 1), r.intParam("pagesize", 30))) {
			docs.put(new JSONObject().put("cid", ch.getLong("id")).put("name", ch.optString("name"))
					.put("type", ch.optString("type")));
		}
		JSONArray data = new JSONArray();
		if (!hits.isEmpty()) {
			data.put(new JSONObject().put("groupValue", "channel")
					.put("doclist", new JSONObject().put("numFound", hits.size()).put("docs", docs)));
		}
		return ContentServer.Reply.json(new JSONObject().put("errorno", 0).put("data", data));
	}

	static JSONObject channel(long id) {
		JSONObject ch = byId("channels", id);
		return ch != null && "qingting".equals(ch.optString("source")) ? ch : null;
	}

	/** {"transcode":{"hls":PATH,"http":PATH}}: paths the app puts after its stream hosts. */
	static JSONObject mediainfo(JSONObject ch) throws JSONException {
		return new JSONObject().put("transcode", new JSONObject().put("hls", ch.optString("hls"))
				.put("http", ch.optString("http")));
	}
}
