/*
 * Stands in for the Lizhi FM open API, not its code: the promoted and hot radio lists, radio
 * details and each radio's programs, answered by the content stand-in from catalogue.json.
 */
package standin;

import static standin.ContentServer.byId;
import static standin.ContentServer.section;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Host open.lizhi.fm, "/v1/..." (rcode 0; appkey, timestamp, seq and sig are taken as sent).
 * radio/promo_list and radio/hot_list: the ids the "lizhi" section lists under that name, cnt of
 * them from start, with the total. radio/radio_info (POST, body "[id,id,...]"): those radios (the
 * catalogue's lizhi albums) as {id, name, cover}. radio/programs: a radio's programs (its tracks)
 * cnt from start, with the total; an id that is no lizhi radio gives rcode 1.
 */
public final class LizhiSource {

	private LizhiSource() {
	}

	static void register() {
		ContentServer.on("open.lizhi.fm", "/v1/", LizhiSource::v1);
	}

	private static ContentServer.Reply v1(ContentServer.Request r) throws JSONException {
		String name = r.rest("/v1/");
		int start = Math.max(0, r.intParam("start", 0));
		int cnt = r.intParam("cnt", 20);
		switch (name) {
		case "radio/promo_list":
		case "radio/hot_list": {
			JSONArray ids = section("lizhi").optJSONArray(name);
			JSONArray page = new JSONArray();
			int total = ids == null ? 0 : ids.length();
			for (int i = start; i < total && i < start + cnt; i++) {
				page.put(ids.getLong(i));
			}
			return ContentServer.Reply.json(new JSONObject().put("rcode", 0).put("total", total).put("ids", page));
		}
		case "radio/radio_info": {
			JSONArray radios = new JSONArray();
			JSONArray ids = new JSONArray(r.body.trim().isEmpty() ? "[]" : r.body.trim());
			for (int i = 0; i < ids.length(); i++) {
				JSONObject radio = radio(ids.optLong(i, -1));
				if (radio != null) {
					radios.put(new JSONObject().put("id", radio.getLong("id")).put("name", radio.optString("title"))
							.put("cover", radio.optString("pic")));
				}
			}
			return ContentServer.Reply.json(new JSONObject().put("rcode", 0).put("radios", radios));
		}
		case "radio/programs": {
			JSONObject radio = radio(r.longParam("radio_id", -1));
			if (radio == null) {
				return ContentServer.Reply.json(new JSONObject().put("rcode", 1).put("msg", "no such radio"));
			}
			List<JSONObject> tracks = ContentServer.byIds("tracks", radio.optJSONArray("tracks"));
			JSONArray programs = new JSONArray();
			for (int i = start; i < tracks.size() && i < start + cnt; i++) {
				JSONObject t = tracks.get(i);
				programs.put(new JSONObject().put("id", t.getLong("id")).put("name", t.optString("title"))
						.put("cover", t.optString("pic", radio.optString("pic"))).put("duration", t.optInt("seconds"))
						.put("url", DuotinSource.stream(t)));
			}
			return ContentServer.Reply.json(new JSONObject().put("rcode", 0).put("total", tracks.size())
					.put("programs", programs));
		}
		default:
			return null;
		}
	}

	private static JSONObject radio(long id) {
		JSONObject a = byId("albums", id);
		return a != null && "lizhi".equals(a.optString("source")) ? a : null;
	}
}
