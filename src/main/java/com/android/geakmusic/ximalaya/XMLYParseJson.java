/*
 * Turns Ximalaya open SDK result objects and raw JSON response strings into lists of the app's
 * Music items, so category, tag, album, announcer and track screens can all use one item type. All
 * methods are static, keep no state and do not call each other. The SDK-object methods copy fields
 * from the model getters and return an empty list when the result or its inner list is null. The
 * JSON methods check the "ret" code first and read fields by key. Only the track parsers fill a
 * play URL and set metadata type 1.
 */
package com.android.geakmusic.ximalaya;

import com.android.geakmusic.custom.Music;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerCategory;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerCategoryList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerList;
import com.ximalaya.ting.android.opensdk.model.category.Category;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.model.tag.Tag;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XMLYParseJson {
	
	/**
	 * Maps each Category to a Music with its id, name and small cover URL; a null result or a null
	 * category list gives an empty list, never null.
	 */
	public static List<Music> pareCategoryList(CategoryList object){
		List<Music> tempList = new ArrayList<Music>();
	   	if (object != null) {
            List<Category> list = object.getCategories();

            if (list != null) {
                for (Category category : list ) {
                	Music dataInfo = new Music();
                	dataInfo.setId(category.getId());
        			dataInfo.setTitle(category.getCategoryName());
        			dataInfo.setImageUrl(category.getCoverUrlSmall());
        			tempList.add(dataInfo);
                }            
            }             
        }
		return tempList;
	}
	/**
	 * JSON form of the category list: returns null when "ret" is nonzero; on a JSONException it
	 * prints the trace and returns the items built before the failure.
	 */
	public static List<Music> parseJsonCategories(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			// A missing or non-numeric "ret" throws here, so the caller gets an empty list rather
			// than null.
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				JSONArray jsonArray = jsonObj.getJSONArray("categories");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					// Each entry needs "id", "title" and "cover_url"; the first missing key ends
					// the loop, and the items already added are what the method returns.
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("cover_url"));
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Only the tag name is copied, so id and image URL are left unset on every item.
	 */
	public static List<Music> parseTAG(TagList object){
		List<Music> tempList = new ArrayList<Music>();
		if (object != null) {
            List<Tag> list = object.getTagList();
            if (list != null) {
                for (Tag tag : list) {
                	Music dataInfo = new Music();
        			dataInfo.setTitle(tag.getTagName());
        			tempList.add(dataInfo);
                }            
            }            
        }
		return tempList;
	}
	
	public static List<Music> parseJsonTag(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				// Tag entries have no id read here; every item gets the response's top-level
				// category_id, so all items from one response share the same id.
				int category_id = jsonObj.getInt("category_id");
				JSONArray jsonArray = jsonObj.getJSONArray("tags");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(category_id);
					dataInfo.setTitle(jsonObject.getString("name"));				
					dataInfo.setImageUrl(jsonObject.getString("cover_url_small"));
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Copies the album id, title and small cover URL; a null result or null album list gives an
	 * empty list.
	 */
	public static List<Music> parseAlbum(AlbumList object){
		List<Music> tempList = new ArrayList<Music>();
		if (object != null) {
            List<Album> list = object.getAlbums();
            if (list != null)
            {
                for (Album album : list)
                {
                	Music dataInfo = new Music();
                	dataInfo.setId(album.getId());
        			dataInfo.setTitle(album.getAlbumTitle());
        			dataInfo.setImageUrl(album.getCoverUrlSmall());
        			tempList.add(dataInfo);                // 服务器返回的声音专辑面
                }
            }
        }
		return tempList;
	}
	
	/**
	 * Same mapping as parseAlbum, applied to the batch result type.
	 */
	public static List<Music> parseBatchAlbum(BatchAlbumList object){
		List<Music> tempList = new ArrayList<Music>();
		if (object != null) {
			List<Album> list = object.getAlbums();
            if (list != null)
            {
                for (Album album : list)
                {
                	Music dataInfo = new Music();
                	dataInfo.setId(album.getId());
        			dataInfo.setTitle(album.getAlbumTitle());
        			dataInfo.setImageUrl(album.getCoverUrlSmall());
        			tempList.add(dataInfo);                // 服务器返回的声音专辑面
                }
            }
        }
		return tempList;
	}
	/**
	 * Reads the top-level "albums" array with small covers; returns null when "ret" is nonzero and
	 * a partial or empty list on a JSON error.
	 */
	public static List<Music> parseJsonHotAlbum(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				jsonObj.getInt("total_count");
				JSONArray jsonArray = jsonObj.getJSONArray("albums");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("cover_url_small"));
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Builds playable entries: besides id, title and small cover it copies the getPlayUrl64
	 * address and marks each item with metadata type 1.
	 */
	public static List<Music> parseTracks(TrackList object){
		List<Music> tempList = new ArrayList<Music>();
		if (object != null) {
            List<Track> list = object.getTracks();
            if (list != null) 
            {
                for (Track track : list)
                {
                	Music dataInfo = new Music();
                	// The id here is the track's own id, the same value parseJsonTracks reads
                	// from "id".
                	dataInfo.setId(track.getDataId());
        			dataInfo.setTitle(track.getTrackTitle());
        			dataInfo.setImageUrl(track.getCoverUrlSmall());
        			dataInfo.setUrl(track.getPlayUrl64());
        			dataInfo.setMetadataType(1);//区分type,0 天气,1添加网络资源
        			tempList.add(dataInfo); 
                }
            }
        }
		return tempList;
	}
	
	public static List<Music> parseJsonTracks(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				jsonObj.getInt("total_count");
				// Here the tracks sit inside the "album" object, whereas parseJsonZhuboTracks and
				// parseJsonSearchTracks read a top-level "tracks" array.
				JSONArray jsonArray = jsonObj.getJSONObject("album").getJSONArray("tracks");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					// The JSON track parsers take the large cover, while parseTracks uses the
					// small one.
					dataInfo.setImageUrl(jsonObject.getString("cover_url_large"));
					dataInfo.setUrl(jsonObject.getString("play_url_64"));
					dataInfo.setMetadataType(1);//区分type,0 天气,1添加网络资源
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Announcer categories carry only an id and a name, so image URL stays unset.
	 */
	public static List<Music> parseZhuboCategories(AnnouncerCategoryList object){
		List<Music> tempList = new ArrayList<Music>();
		if (object != null) {
			List<AnnouncerCategory> list = object.getList();
            if (list != null) 
            {
                for (AnnouncerCategory announcerCategory : list)
                {
                	Music dataInfo = new Music();
                	dataInfo.setId(announcerCategory.getId());
        			dataInfo.setTitle(announcerCategory.getVcategoryName());
        			tempList.add(dataInfo); 
                }
            }
		}
		return tempList;
	}
	/**
	 * Reads "zhubo_categories" entries into id and title only; the same null or partial-list
	 * results apply as in the other JSON parsers.
	 */
	public static List<Music> parseJsonZhuboCategories(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				JSONArray jsonArray = jsonObj.getJSONArray("zhubo_categories");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Uses the announcer id and nickname; no avatar is copied, unlike parseJsonZhuboHot.
	 */
	public static List<Music> parseAnnouncerList(AnnouncerList object){
		List<Music> tempList = new ArrayList<Music>();
		if (object != null) {
			List<Announcer> list = object.getAnnouncerList();
            if (list != null) {
                for (Announcer announcer : list) 
                {
                	Music dataInfo = new Music();
                	dataInfo.setId(announcer.getAnnouncerId());
        			dataInfo.setTitle(announcer.getNickname());
        			tempList.add(dataInfo); 
                }
            } 
		}
		return tempList;
	}
	
	public static List<Music> parseJsonZhuboHot(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				JSONArray jsonArray = jsonObj.getJSONArray("zhubos");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					// Announcer entries are keyed by "uid" rather than "id".
					dataInfo.setId(jsonObject.getInt("uid"));
					dataInfo.setTitle(jsonObject.getString("nickname"));
					dataInfo.setImageUrl(jsonObject.getString("avatar_url_small"));
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Same field mapping as parseJsonHotAlbum: "albums" entries with id, title and small cover.
	 */
	public static List<Music> parseJsonZhuboAlbum(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				JSONArray jsonArray = jsonObj.getJSONArray("albums");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("cover_url_small"));
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Reads a top-level "tracks" array into playable items with the large cover and the
	 * play_url_64 address.
	 */
	public static List<Music> parseJsonZhuboTracks(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				JSONArray jsonArray = jsonObj.getJSONArray("tracks");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("cover_url_large"));
					dataInfo.setUrl(jsonObject.getString("play_url_64"));
					dataInfo.setMetadataType(1);//区分type,0 天气,1添加网络资源
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
	/**
	 * Like parseJsonZhuboTracks, but also copies each entry's "album_title" into the album field;
	 * any entry without it ends the loop.
	 */
	public static List<Music> parseJsonSearchTracks(String result) {
		List<Music> tempList = new ArrayList<Music>();
		try {
			JSONObject jsonObj = new JSONObject(result);
			int errorno = jsonObj.getInt("ret");
			if (errorno != 0) {// 出错
				tempList = null;
			} else {
				JSONArray jsonArray = jsonObj.getJSONArray("tracks");
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) 
				{
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Music dataInfo = new Music();
					dataInfo.setId(jsonObject.getInt("id"));
					dataInfo.setTitle(jsonObject.getString("title"));
					dataInfo.setImageUrl(jsonObject.getString("cover_url_large"));
					dataInfo.setUrl(jsonObject.getString("play_url_64"));
					dataInfo.setAlbum(jsonObject.getString("album_title"));
					dataInfo.setMetadataType(1);//区分type,0 天气,1添加网络资源
					tempList.add(dataInfo);
				}
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return tempList;
	}
	
}
