/*
 * Turns JSON response strings into lists of Music items, with one static method per response
 * shape. Each method reads the top-level "data" object and walks one named array in it. For each
 * entry it copies the id, the name and, where present, a cover and a play address into a new
 * Music, then returns the list. A JSONException is printed and not rethrown, so the method still
 * returns its list: empty if the outer structure is wrong, or holding the entries parsed before
 * the first failing one. Four methods also copy the response's "is_last" value into a static field
 * of a fragment class before reading the array.
 */
package com.android.geakmusic.tingtingfm;

import com.android.geakmusic.custom.Music;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TTParseJson {
	/**
	 * @param result
	 *            : all categories
	 * @return categroies list
	 */
	public static List<Music> parseJsonCategories(String result) {
		// Created before the try so that it can still be returned, partly filled or empty, after a
		// parse failure.
		List<Music> tempList = new ArrayList<Music>();
		try {
			// Requires data.category_list; if either key is missing, the exception skips the loop
			// and an empty list comes back.
			JSONArray jsonArray = new JSONObject(result)
					.getJSONObject("data").getJSONArray(
							"category_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				// getInt also accepts a numeric string such as "12". A missing id or name throws,
				// which ends the loop and keeps only the earlier entries.
				dataInfo.setId(jsonObject.getInt("id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : live list
	 * @return live music info list
	 */
	public static List<Music> parseJsonLiveList(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonData = new JSONObject(result)
					.getJSONObject("data");
			jsonData.getInt("total");
			JSONArray jsonArray = jsonData
					.getJSONArray("fm_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("fm_id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				dataInfo.setImageUrl(jsonObject
						.getString("cover_url"));
				String playUrl = "ffmpeg://"
						+ jsonObject.getString("live_url");
				dataInfo.setUrl(playUrl);
				dataInfo.setMetadataType(0);

				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : FM Categories
	 * @return categroies list
	 */
	public static List<Music> parseJsonFMCategories(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			// Reads the same category_list key as parseJsonCategories, but also needs next_api and
			// type in every entry; if either is missing, the parse stops at that entry.
			JSONArray jsonArray = new JSONObject(result)
					.getJSONObject("data").getJSONArray(
							"category_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("id"));
				// The next_api string goes into the item type field and the type string into type.
				dataInfo.setItemType(jsonObject
						.getString("next_api"));
				dataInfo.setType(jsonObject.getString("type"));
				dataInfo.setTitle(jsonObject.getString("name"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : area category
	 * @return transform area category to list
	 */
	public static List<Music> parseAreaCategory(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			// Same id and name shape as the plain categories, but read from area_category_list.
			JSONArray jsonArray = new JSONObject(result)
					.getJSONObject("data").getJSONArray(
							"area_category_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : podcast categroy
	 * @return transfrom podcast category to list
	 */
	public static List<Music> parsePodcastCategory(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			// Reads podcast_category rather than a key ending in _list.
			JSONArray jsonArray = new JSONObject(result)
					.getJSONObject("data").getJSONArray(
							"podcast_category");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : all podcast list
	 * @return transform json to playlist
	 */
	public static List<Music> parsePodcastAlbumList(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonData = new JSONObject(result)
					.getJSONObject("data");
			// is_last is written before album_list is read, so the static flag changes even when
			// the array is missing and the returned list is empty.
			TTFMPodcastAlbumListFragment.isLastPage = jsonData
					.getInt("is_last");
			JSONArray jsonArray = jsonData
					.getJSONArray("album_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				// Album entries use album_id as their id.
				dataInfo.setId(jsonObject.getInt("album_id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				dataInfo.setImageUrl(jsonObject
						.getString("cover_url"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : album's audio
	 * @return transform json to playlist
	 */
	public static List<Music> parseAlbumAudio(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonData = new JSONObject(result)
					.getJSONObject("data");
			jsonData.getInt("total");
			// The album audio paging flag is set before the entries are read, as in the album
			// list.
			TTFMAlbumAudiosFragment.audioIsLastPage = jsonData
					.getInt("is_last");
			JSONArray jsonArray = jsonData
					.getJSONArray("audio_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("vod_id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				// The audio cover key is covers_url, not the cover_url used for albums.
				dataInfo.setImageUrl(jsonObject
						.getString("covers_url"));
				dataInfo.setMetadataType(0);
				String playUrl = jsonObject.getString("hls");
				if (playUrl == null || playUrl.equals("")) {
					// Because m4a is read only in this branch, a missing m4a key throws only for
					// entries whose hls is empty.
					playUrl = jsonObject.getString("m4a");
					dataInfo.setUrl(playUrl);
				} else {
					playUrl = "ffmpeg://" + playUrl;
					dataInfo.setUrl(playUrl);
				}
				// A prefixed hls address is never empty, so only entries whose hls and m4a are
				// both empty are left out.
				if (playUrl != null && !playUrl.equals(""))
					tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : subcategroy
	 * @return transform subCategory to list
	 */
	public static List<Music> parseSubCategory(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONArray jsonArray = new JSONObject(result)
					.getJSONObject("data").getJSONArray(
							"sub_category_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : category album list
	 * @return transform json to playlist
	 */
	public static List<Music> parseSubCategoryAlbumList(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonData = new JSONObject(result)
					.getJSONObject("data");
			// Category album paging goes into its own static flag on the category album fragment.
			TTFMCategoryAlbumListFragment.isCategoryAlbumLastPage = jsonData
					.getInt("is_last");
			JSONArray jsonArray = jsonData
					.getJSONArray("album_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("album_id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				dataInfo.setImageUrl(jsonObject
						.getString("cover_url"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : user fm list
	 * @return transform json to playlist
	 */
	public static List<Music> parseUserFMList(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonData = new JSONObject(result)
					.getJSONObject("data");
			// The is_last value goes into isUserFMPage on the user list fragment.
			TTFMUserListFragment.isUserFMPage = jsonData
					.getInt("is_last");
			JSONArray jsonArray = jsonData
					.getJSONArray("user_fm_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("user_fm_id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				dataInfo.setImageUrl(jsonObject
						.getString("covers_url"));
				// set fm type
				int fm_type = jsonObject.getInt("fm_type");
				// The integer fm_type is stored as text in the item type: 2 becomes "2".
				dataInfo.setItemType(fm_type + "");
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : user programmes
	 * @return transform json to programmes
	 */
	public static List<Music> parseUserProgrammes(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONArray jsonArray = new JSONObject(result)
					.getJSONObject("data").getJSONArray(
							"programme_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				// Programme entries use fm_programme_id as their id.
				dataInfo.setId(jsonObject
						.getInt("fm_programme_id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}

	/**
	 * @param result
	 *            : user audio
	 * @return transform json to audio
	 */
	public static List<Music> parseUserAudio(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonData = new JSONObject(result)
					.getJSONObject("data");
			// The user FM cover is read once and reused for every audio entry below. If
			// user_fm_info is missing, get throws and the list is empty.
			JSONObject object = (JSONObject) jsonData
					.get("user_fm_info");
			String userFMImg = object.getString("cover_url");
			JSONArray jsonArray = jsonData
					.getJSONArray("audio_list");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				Music dataInfo = new Music();
				dataInfo.setId(jsonObject.getInt("vod_id"));
				dataInfo.setTitle(jsonObject.getString("name"));
				dataInfo.setImageUrl(userFMImg);
				dataInfo.setMetadataType(0);
				// Uses the same hls-first choice, m4a fallback and empty-address filter as
				// parseAlbumAudio.
				String playUrl = jsonObject.getString("hls");
				if (playUrl == null || playUrl.equals("")) {
					playUrl = jsonObject.getString("m4a");
					dataInfo.setUrl(playUrl);
				} else {
					playUrl = "ffmpeg://" + playUrl;
					dataInfo.setUrl(playUrl);
				}
				if (playUrl != null && !playUrl.equals(""))
					tempList.add(dataInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
}
