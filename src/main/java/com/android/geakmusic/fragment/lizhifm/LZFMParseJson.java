package com.android.geakmusic.fragment.lizhifm;

import com.android.geakmusic.custom.Music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsers of the Lizhi open API replies. A reply whose "rcode" is present and not 0 counts as
 * empty. The shapes read here:
 * <ul>
 * <li>id lists (radio/promo_list, radio/hot_list):
 * {"rcode":0,"total":int,"ids":[id,...]}</li>
 * <li>radio details (radio/radio_info, ids posted as "[id,id,...]"):
 * {"rcode":0,"radios":[{"id":id,"name":s,"cover":s}]}</li>
 * <li>programs of one radio (radio/programs):
 * {"rcode":0,"total":int,"programs":[{"id":id,"name":s,"cover":s,"duration":seconds,"url":s}]}</li>
 * </ul>
 * Ids are kept as text, since they are passed on as strings and may be too long for an int.
 */
public class LZFMParseJson {

	/**
	 * Keys of the map returned by parseIdList.
	 */
	public enum CustomEnum {
		/** String: the ids as "[id1,id2,...]", or "" when the page holds none */
		IdList,
		/** Integer: the number of entries the service reports, 0 when unknown */
		Total
	}

	/**
	 * Never returns null: a reply that cannot be read gives an empty IdList and a Total of 0, so
	 * the caller ends its paging.
	 */
	public Map<CustomEnum, Object> parseIdList(String result) {
		Map<CustomEnum, Object> map = new HashMap<CustomEnum, Object>();
		StringBuilder ids = new StringBuilder();
		int total = 0;
		if (result != null && !result.equals("")) {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.optInt("rcode", 0) == 0) {
					total = jsonObject.optInt("total", 0);
					JSONArray jsonArray = jsonObject.optJSONArray("ids");
					if (jsonArray != null) {
						int length = jsonArray.length();
						for (int i = 0; i < length; i++) {
							String id = jsonArray.get(i).toString().trim();
							if (id.equals("")) {
								continue;
							}
							if (ids.length() > 0) {
								ids.append(",");
							}
							ids.append(id);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The brackets are part of the value: the caller strips them to split the ids and posts
		// the whole text as the body of the detail request.
		map.put(CustomEnum.IdList, ids.length() == 0 ? "" : "[" + ids.toString() + "]");
		map.put(CustomEnum.Total, Integer.valueOf(total));
		return map;
	}

	/**
	 * Builds one entry per radio, in the order of idList (the order the list page gave). Radios
	 * the reply holds but idList does not name follow in reply order.
	 * 
	 * @return never null; empty for an empty or unreadable reply
	 */
	public List<LZMusic> parseMusicInfo(String result, List<String> idList) {
		List<LZMusic> tempList = new ArrayList<LZMusic>();
		if (result == null || result.equals("")) {
			return tempList;
		}
		Map<String, LZMusic> radios = new LinkedHashMap<String, LZMusic>();
		try {
			JSONObject jsonData = new JSONObject(result);
			if (jsonData.optInt("rcode", 0) != 0) {
				return tempList;
			}
			JSONArray jsonArray = jsonData.getJSONArray("radios");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				LZMusic dataInfo = new LZMusic();
				String lzId = jsonObject.get("id").toString().trim();
				dataInfo.setLzId(lzId);
				dataInfo.setTitle(jsonObject.optString("name"));
				dataInfo.setImageUrl(jsonObject.optString("cover"));
				radios.put(lzId, dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (idList != null) {
			for (String id : idList) {
				LZMusic dataInfo = radios.remove(id.trim());
				if (dataInfo != null) {
					tempList.add(dataInfo);
				}
			}
		}
		Iterator<LZMusic> rest = radios.values().iterator();
		while (rest.hasNext()) {
			tempList.add(rest.next());
		}
		return tempList;
	}

	/**
	 * Programs of one radio. Programs without a play URL are left out.
	 * 
	 * @return never null; the entries read before a malformed one when the reply breaks off
	 */
	public List<Music> parseProgramList(String result) {
		List<Music> tempList = new ArrayList<Music>();
		if (result == null || result.equals("")) {
			return tempList;
		}
		try {
			JSONObject jsonData = new JSONObject(result);
			if (jsonData.optInt("rcode", 0) != 0) {
				return tempList;
			}
			JSONArray jsonArray = jsonData.getJSONArray("programs");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.optLong("id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				dataInfo.setImageUrl(jsonObject.optString("cover"));
				// duration is in seconds; the service reads the time in milliseconds.
				dataInfo.setTime(jsonObject.optInt("duration", 0) * 1000);
				dataInfo.setMetadataType(1);
				String playUrl = jsonObject.optString("url");
				dataInfo.setUrl(playUrl);
				if (playUrl != null && !playUrl.equals("")) {
					tempList.add(dataInfo);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
}
