/*
 * Stands in for the Tingting FM open API, not its code: on-demand categories, albums and their
 * audio, radio categories, live stations, podcasts and hosts' programmes, answered by the content
 * stand-in from catalogue.json.
 */
package standin;

import static standin.ContentServer.all;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Host open.api.tingtingfm.com; every answer is {"data":{...}} (key and sign taken as sent; an
 * unknown id answers an empty list). Paged lists take page (from 1), hold the catalogue's
 * tingting.page_size items and say is_last.
 * <ul>
 * <li>/ting/categories, /ting/sub_categories?category_id: categories of kind "ting" by parent;</li>
 * <li>/ting/sub_category_albums?sub_category_id&amp;page, /ting/podcast_albums?category_id&amp;page:
 * albums naming that sub_category or podcast;</li>
 * <li>/ting/album_audios?album_id&amp;page: an album's tracks (their hls and m4a streams);</li>
 * <li>/ting/podcast_categories: categories of kind "podcast";</li>
 * <li>/fm/categories: categories of kind "fm" with their next_api; /fm/area_categories: kind
 * "area";</li>
 * <li>/fm/area_fm_list?area_id: the area's stations; any other /fm/NAME_fm_list: the stations
 * whose "list" is that path;</li>
 * <li>/fm/user_fm_list?page, /fm/user_programmes?user_fm_id, /fm/programme_audios?fm_programme_id:
 * the hosts' FMs of tingting.user_fms, their programmes and a programme's tracks.</li>
 * </ul>
 */
public final class TingtingSource {

	private TingtingSource() {
	}

	static void register() {
		ContentServer.on("open.api.tingtingfm.com", "/", TingtingSource::api);
	}

	private static ContentServer.Reply api(ContentServer.Request r) throws JSONException {
		int page = r.intParam("page", 1);
		int size = ContentServer.section("tingting").optInt("page_size", 20);
		JSONObject data = new JSONObject();
		switch (r.path) {
		case "/ting/categories":
			data.put("category_list", idNames(categories("ting", "parent", 0)));
			break;
		case "/ting/sub_categories":
			data.put("sub_category_list", idNames(categories("ting", "parent", r.longParam("category_id", -1))));
			break;
		case "/ting/podcast_categories":
			data.put("podcast_category", idNames(categories("podcast", null, 0)));
			break;
		case "/ting/sub_category_albums":
			albumPage(data, albums("sub_category", r.longParam("sub_category_id", -1)), page, size);
			break;
		case "/ting/podcast_albums":
			albumPage(data, albums("podcast", r.longParam("category_id", -1)), page, size);
			break;
		case "/ting/album_audios": {
			JSONObject album = ContentServer.byId("albums", r.longParam("album_id", -1));
			List<JSONObject> tracks = album == null || !"tingting".equals(album.optString("source"))
					? new ArrayList<JSONObject>() : ContentServer.byIds("tracks", album.optJSONArray("tracks"));
			JSONArray list = new JSONArray();
			for (JSONObject t : ContentServer.page(tracks, page, size)) {
				list.put(audio(t).put("covers_url", t.optString("pic", album.optString("pic"))));
			}
			data.put("total", tracks.size()).put("is_last", isLast(tracks.size(), page, size)).put("audio_list", list);
			break;
		}
		case "/fm/categories": {
			JSONArray list = new JSONArray();
			for (JSONObject c : categories("fm", null, 0)) {
				list.put(new JSONObject().put("id", c.getLong("id")).put("name", c.optString("name"))
						.put("type", c.optString("type")).put("next_api", c.optString("next_api")));
			}
			data.put("category_list", list);
			break;
		}
		case "/fm/area_categories":
			data.put("area_category_list", idNames(categories("area", null, 0)));
			break;
		case "/fm/user_fm_list": {
			List<JSONObject> fms = userFms();
			JSONArray list = new JSONArray();
			for (JSONObject fm : ContentServer.page(fms, page, size)) {
				list.put(new JSONObject().put("user_fm_id", fm.getLong("id")).put("name", fm.optString("name"))
						.put("covers_url", fm.optString("pic")).put("fm_type", fm.optInt("fm_type")));
			}
			data.put("is_last", isLast(fms.size(), page, size)).put("user_fm_list", list);
			break;
		}
		case "/fm/user_programmes": {
			JSONObject fm = userFm(r.longParam("user_fm_id", -1));
			JSONArray list = new JSONArray();
			JSONArray programmes = fm == null ? null : fm.optJSONArray("programmes");
			for (int i = 0; programmes != null && i < programmes.length(); i++) {
				JSONObject p = programmes.getJSONObject(i);
				list.put(new JSONObject().put("fm_programme_id", p.getLong("id")).put("name", p.optString("name")));
			}
			data.put("programme_list", list);
			break;
		}
		case "/fm/programme_audios": {
			long id = r.longParam("fm_programme_id", -1);
			JSONArray list = new JSONArray();
			String cover = "";
			for (JSONObject fm : userFms()) {
				JSONArray programmes = fm.optJSONArray("programmes");
				for (int i = 0; programmes != null && i < programmes.length(); i++) {
					JSONObject p = programmes.getJSONObject(i);
					if (p.optLong("id") == id) {
						cover = fm.optString("pic");
						for (JSONObject t : ContentServer.byIds("tracks", p.optJSONArray("tracks"))) {
							list.put(audio(t));
						}
					}
				}
			}
			data.put("user_fm_info", new JSONObject().put("cover_url", cover)).put("audio_list", list);
			break;
		}
		default:
			if (r.path.startsWith("/fm/") && r.path.endsWith("_fm_list")) {
				List<JSONObject> stations = new ArrayList<JSONObject>();
				boolean byArea = r.path.equals("/fm/area_fm_list");
				long area = r.longParam("area_id", -1);
				for (JSONObject c : all("channels")) {
					if ("tingting".equals(c.optString("source"))
							&& (byArea ? c.optLong("area", -2) == area : r.path.equals(c.optString("list")))) {
						stations.add(c);
					}
				}
				JSONArray list = new JSONArray();
				for (JSONObject c : stations) {
					list.put(new JSONObject().put("fm_id", c.getLong("id")).put("name", c.optString("name"))
							.put("cover_url", c.optString("pic")).put("live_url", c.optString("live_url")));
				}
				data.put("total", stations.size()).put("fm_list", list);
				break;
			}
			return null;
		}
		return ContentServer.Reply.json(new JSONObject().put("data", data));
	}

	/** Categories of source tingting and a kind; with a field name, only those whose field is value. */
	private static List<JSONObject> categories(String kind, String field, long value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : all("categories")) {
			if ("tingting".equals(c.optString("source")) && kind.equals(c.optString("kind"))
					&& (field == null || c.optLong(field, -2) == value)) {
				out.add(c);
			}
		}
		return out;
	}

	private static JSONArray idNames(List<JSONObject> items) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject c : items) {
			out.put(new JSONObject().put("id", c.getLong("id")).put("name", c.optString("name")));
		}
		return out;
	}

	private static List<JSONObject> albums(String field, long value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : all("albums")) {
			if ("tingting".equals(a.optString("source")) && a.optLong(field, -2) == value) {
				out.add(a);
			}
		}
		return out;
	}

	private static void albumPage(JSONObject data, List<JSONObject> albums, int page, int size) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject a : ContentServer.page(albums, page, size)) {
			list.put(new JSONObject().put("album_id", a.getLong("id")).put("name", a.optString("title"))
					.put("cover_url", a.optString("pic")));
		}
		data.put("is_last", isLast(albums.size(), page, size)).put("album_list", list);
	}

	/** One audio: its id, name and streams ("" where it has none). */
	private static JSONObject audio(JSONObject track) throws JSONException {
		JSONObject streams = track.optJSONObject("streams");
		return new JSONObject().put("vod_id", track.getLong("id")).put("name", track.optString("title"))
				.put("hls", streams == null ? "" : streams.optString("hls", ""))
				.put("m4a", streams == null ? "" : streams.optString("m4a", ""));
	}

	private static int isLast(int count, int page, int size) {
		return page >= ContentServer.pages(count, size) ? 1 : 0;
	}

	private static List<JSONObject> userFms() {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray fms = ContentServer.section("tingting").optJSONArray("user_fms");
		for (int i = 0; fms != null && i < fms.length(); i++) {
			out.add(fms.optJSONObject(i));
		}
		return out;
	}

	private static JSONObject userFm(long id) {
		for (JSONObject fm : userFms()) {
			if (fm.optLong("id") == id) {
				return fm;
			}
		}
		return null;
	}
}
