/*
 * Turns radio search JSON into playable Music entries. parseDragonflySearch walks the doclist.docs
 * of each data element and builds a Music for each document. For each one it fetches that
 * station's program JSON over HTTP and hands it to parseDragonflyStation, which adds the cover
 * image and stream URL. The requests run one after another inside the loop, so a search lasts as
 * long as all its station fetches together.
 */
package com.android.geakmusic.util;

import com.android.geakmusic.custom.Music;
import com.android.geakmusic.net.Https;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseJson {
	
	/**
	 * The function to parse the radio search json, provided by Qingting.
	 * @param result The returned json format string which read from the url.
	 * @return The list of music object. 
	 */
	public static List<Music> parseDragonflySearch(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			JSONArray jsonArray = jsonObj.getJSONArray("data");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonArrayObject = (JSONObject) jsonArray.opt(i);

				JSONObject jsonObject = jsonArrayObject
						.getJSONObject("doclist");
				JSONArray jsonObjDoc = jsonObject.getJSONArray("docs");
				int count = jsonObjDoc.length();
				for (int m = 0; m < count; m++) {
					JSONObject jsonObject2 = (JSONObject) jsonObjDoc.opt(m);
					Music dataInfo = new Music();
					// Every radio entry gets metadata type 0 and music type 1; only the id, title
					// and type come from the document.
					dataInfo.setId(jsonObject2.getInt("cid"));
					dataInfo.setTitle(jsonObject2.getString("name"));
					dataInfo.setType(jsonObject2.getString("type"));
					dataInfo.setMetadataType(0);
					dataInfo.setMusicType(1);
					String path = "http://api.qingting.fm/api/sdzmkj/qtradiov2/liveprograms?id="
							+ dataInfo.getId()
							+ "&day=1,2,3,4,5,6,7&deviceid=11111111111";
					// The station request is keyed by the cid just stored as the id.
					String ret = Https.httpURLGet(path);
					// A station whose program JSON fails to parse adds nothing, because
					// parseDragonflyStation then returns an empty list.
					tempList.addAll(parseDragonflyStation(dataInfo, ret));
				}
			}
		} catch (JSONException e) {
			// A parse error stops the whole walk, but the stations already added are still
			// returned.
			e.printStackTrace();
		}

		return tempList;
	}
	
	/**
	 * This fills in and returns the passed-in object itself, not a copy. On success the list holds
	 * just that object; on any missing key it is empty. Fields set before the failure, such as the
	 * image URL, still stay on the object.
	 */
	public static List<Music> parseDragonflyStation(Music dataInfo, String result){
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObject = new JSONObject(result);
			JSONObject jsonObjectS = jsonObject.getJSONObject("data");
			dataInfo.setImageUrl(jsonObjectS.getString("pic"));
			JSONObject jsonObjectD = jsonObjectS.getJSONObject("mediainfo");
			JSONObject jsonObjectH = jsonObjectD.getJSONObject("transcode");
			String Url = jsonObjectH.getString("hls");
			// The hls value is a path, so the stream host is put in front of it.
			dataInfo.setUrl("http://m.hz.qingting.fm" + Url);
			tempList.add(dataInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return tempList;
	}
	

	
}
