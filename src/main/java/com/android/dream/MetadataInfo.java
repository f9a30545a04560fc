/*
 * Turns JSON reply strings into the app's model objects: each parse method builds a fresh result,
 * reads fixed keys with org.json and returns it. On a JSONException the stack trace is printed and
 * whatever was built so far is returned, so lists may be truncated and objects partly filled
 * instead of the call failing. The Metadata field is a separate string slot with its own
 * accessors, and no parser reads it. parseAccountInfoJson also pushes per-type account lists into
 * GeakMusicService.mMusicService.
 */
package com.android.dream;

import android.content.Context;

import com.android.geakmusic.custom.AccountInfo;
import com.android.geakmusic.custom.Alarm;
import com.android.geakmusic.custom.CustomShutTime;
import com.android.geakmusic.custom.ExtraInfo;
import com.android.geakmusic.custom.FindOut;
import com.android.geakmusic.custom.PlayList;
import com.android.geakmusic.custom.RenameDeviceWiFiInfo;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataInfo {

	/**
	 * Does nothing; an instance needs no setup before parsing.
	 */
	public void init() {

	}

	/**
	 * Raw string set from outside; the parse methods take their input as an argument instead.
	 */
	private String Metadata;

	public void setMetadata(String Metadata) {
		this.Metadata = Metadata;
	}

	public String getMetadata() {
		return Metadata;
	}

	/**
	 * Reads the WIFinfo array into one WifiItem per element, copying ssid, password and integer
	 * type. If the third element lacks password, the first two items are returned and the rest are
	 * dropped.
	 */
	public List<WifiItem> parseWifiInfoJson(String strResult) {
		List<WifiItem> wifiItemList = new ArrayList<WifiItem>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("WIFinfo");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				WifiItem wifiItem = new WifiItem();
				String ssid = jsonObject.getString("ssid");
				wifiItem.setSsid(ssid);
				String password = jsonObject.getString("password");
				wifiItem.setPassWord(password);
				int type = jsonObject.getInt("type");
				wifiItem.setType(type);

				wifiItemList.add(wifiItem);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wifiItemList;
	}

	/**
	 * Returns null when the reply's code is anything but 1; otherwise returns a DeviceInfo filled
	 * from top-level keys. If code itself is missing or the text is not JSON, the catch returns
	 * the fresh DeviceInfo with default values instead of null, so callers must handle both
	 * outcomes.
	 */
	public DeviceInfo parseDeviceInfoJson(String strResult) {
		DeviceInfo deviceInfo = new DeviceInfo();
		try {

			JSONObject jsonObj = new JSONObject(strResult);
			int code = jsonObj.getInt("code");
			// Example: a reply with code 0 gives null, while code 1 goes on to read every field.
			if (code != 1) {
				deviceInfo = null;
			} else {
				// A missing or mistyped key from here on stops parsing, leaving that field and all
				// later ones at their defaults while the earlier ones stay set.
				String DeviceName = jsonObj.getString("DeviceName");
				deviceInfo.setDeviceName(DeviceName);
				String hardware = jsonObj.getString("hardware");
				deviceInfo.setHardware(hardware);
				String externalSoftware = jsonObj
						.getString("externalSoftware");
				deviceInfo.setExternalSoftware(externalSoftware);
				String internalSoftware = jsonObj
						.getString("internalSoftware");
				deviceInfo.setInternalSoftware(internalSoftware);
				String macAddr = jsonObj.getString("macAddr");
				deviceInfo.setMacAddr(macAddr);
				String ipaddr = jsonObj.getString("ipaddr");
				deviceInfo.setIpAddr(ipaddr);
				String deviceID = jsonObj.getString("deviceID");
				deviceInfo.setDeviceID(deviceID);
				int sdcardCapacity = jsonObj.getInt("sdcardCapacity");
				deviceInfo.setSDCardCapacity(sdcardCapacity);

				int AvailableSpace = jsonObj.getInt("AvailableSpace");
				deviceInfo.setAvailableSpace(AvailableSpace);
				int upgrade = jsonObj.getInt("upgrade");
				deviceInfo.setUpgrade(upgrade);
				int isregister = jsonObj.getInt("isregister");
				deviceInfo.setIsregister(isregister);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return deviceInfo;
	}

	/**
	 * Wraps the title of each FavouriteList element in a FavouriteList holder; unlike
	 * parseInterListJson, it keeps empty titles.
	 */
	public List<FavouriteList> parseFavoriteListJson(String strResult) {
		List<FavouriteList> FavouriteList = new ArrayList<FavouriteList>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("FavouriteList");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				FavouriteList favouriteList = new FavouriteList();
				String title = jsonObject.getString("title");
				favouriteList.setFileName(title);
				FavouriteList.add(favouriteList);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return FavouriteList;
	}

	/**
	 * Same as parseFavoriteListJson, but it reads the InterList array and drops entries whose
	 * title is empty, so the result can be shorter than the array.
	 */
	public List<FavouriteList> parseInterListJson(String strResult) {
		List<FavouriteList> FavouriteList = new ArrayList<FavouriteList>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("InterList");
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				FavouriteList favouriteList = new FavouriteList();
				String title = jsonObject.getString("title");
				if ((title != null) && (!title.equals(""))) {
					favouriteList.setFileName(title);
					FavouriteList.add(favouriteList);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return FavouriteList;
	}

	/**
	 * Builds one Alarm per ListAlarms element, with every field read as a string. The ID is set
	 * from the StartTime value, so two alarms with the same start time get the same ID.
	 */
	public List<Alarm> parseAlarmListJson(String strResult) {
		List<Alarm> AlarmList = new ArrayList<Alarm>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("ListAlarms");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);

				Alarm alarm = new Alarm();
				alarm.setID(jsonObject.getString("StartTime"));
				alarm.setStartTime(jsonObject.getString("StartTime"));
				alarm.setStartDate(jsonObject.getString("StartDate"));
				alarm.setRecurrence(jsonObject.getString("Recurrence"));
				alarm.setEnabled(jsonObject.getString("Enabled"));
				alarm.setProgramURI(jsonObject.getString("ProgramURI"));
				alarm.setVolume(jsonObject.getString("Volume"));
				alarm.setUrlType(jsonObject.getString("UrlType"));
				AlarmList.add(alarm);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return AlarmList;
	}

	/**
	 * Reads PlaylistInfo entries: index, type and playing must be integers, and name a string.
	 */
	public List<PlayList> parsePlayListJson(String strResult) {
		List<PlayList> playList = new ArrayList<PlayList>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("PlaylistInfo");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);

				PlayList play = new PlayList();
				play.setIndex(jsonObject.getInt("index"));
				play.setType(jsonObject.getInt("type"));
				play.setPlaying(jsonObject.getInt("playing"));
				play.setName(jsonObject.getString("name"));

				playList.add(play);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return playList;
	}
	
	/**
	 * Returns only accounts whose flag is 1 and whose type is 1, 3, 4 or 5. Every parsed account
	 * of those types is also sorted into a per-type list that replaces the service's list. Null
	 * context or null or empty text returns an empty list before the service is touched.
	 */
	public List<AccountInfo> parseAccountInfoJson(Context context, String strResult) {
		List<AccountInfo> loginList = new ArrayList<AccountInfo>();
		List<AccountInfo> dragonflyList = new ArrayList<AccountInfo>();
		List<AccountInfo> ttpodList = new ArrayList<AccountInfo>();
		List<AccountInfo> duotinList = new ArrayList<AccountInfo>();
		List<AccountInfo> doubanList = new ArrayList<AccountInfo>();
		if (context == null || strResult == null || strResult.equals("")) {
			return loginList;
		}
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("AccountInfo");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                AccountInfo account = new AccountInfo();
                int flag = jsonObject.getInt("flag");
                account.setFlag(flag);
                int type = jsonObject.getInt("type");
                account.setType(type);
                String uerId = jsonObject.getString("user_id");
                account.setUserId(uerId);
                String password = jsonObject.getString("password");
                account.setPassword(password);
                String token = jsonObject.getString("token");
                account.setToken(token);

                // Accounts of any other type are parsed but kept in no list.
                if (type == 1) {
                	dragonflyList.add(account);
                	if (flag == 1) {
                		loginList.add(account);
                	}
                } else if (type == 3) {
                	ttpodList.add(account);
                	if (flag == 1) {
                		loginList.add(account);
                	}
                } else if (type == 4) {
                	duotinList.add(account);
                	if (flag == 1) {
                		loginList.add(account);
                	}
                } else if (type == 5) {
                    doubanList.add(account);
                    if (flag == 1) {
                    	loginList.add(account);
                    	// This runs for each matching account, so when several type-5 accounts
                    	// have flag 1, the last one in the array becomes current.
                    	GeakMusicService.mMusicService.setCurrentDouban(account);
                    }
                }
            }
			// Reached only if every element parsed. A JSONException mid-array skips these four
			// updates and leaves the service's previous lists in place, though setCurrentDouban
			// may already have run and the partial login list is still returned.
			GeakMusicService.mMusicService.setDragonflyList(dragonflyList);
			GeakMusicService.mMusicService.setTTPodList(ttpodList);
			GeakMusicService.mMusicService.setDuotinList(duotinList);
			GeakMusicService.mMusicService.setDoubanList(doubanList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loginList;
	}
	
	/**
	 * Reads favourite, linein and power from the top level, in that order. A missing key stops at
	 * that point, so a reply without linein still has favourite set.
	 */
	public FindOut parseFindOut(String strResult) {
	    FindOut findOut = new FindOut();
		if (strResult == null ||strResult.equals("")) {
			return findOut;
		}
		try {
			JSONObject jsonObj = new JSONObject(strResult);
            int favourite = jsonObj.getInt("favourite");
            findOut.setFavourite(favourite);
            int linein = jsonObj.getInt("linein");
            findOut.setLinein(linein);
            String power = jsonObj.getString("power");
            findOut.setPower(power);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return findOut;
	}
	
	/**
	 * Reads action_type and linein from the nested Paramater object; without that object, only the
	 * defaults come back.
	 */
	public ExtraInfo parseLineinInfo(String strResult) {
	    ExtraInfo extraInfo = new ExtraInfo();
		if (strResult == null ||strResult.equals("")) {
			return extraInfo;
		}
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONObject jsonObject = jsonObj.getJSONObject("Paramater");
            int actionType = jsonObject.getInt("action_type");
            extraInfo.setActionType(actionType);
            int linein = jsonObject.getInt("linein");
            extraInfo.setLinein(linein);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extraInfo;
	}
	
	/**
	 * Same shape as parseLineinInfo, but the out_put value is stored through setLinein, so callers
	 * read the output setting from the linein slot of the returned ExtraInfo.
	 */
	public ExtraInfo parseExtraInfo(String strResult) {
	    ExtraInfo extraInfo = new ExtraInfo();
		if (strResult == null ||strResult.equals("")) {
			return extraInfo;
		}
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONObject jsonObject = jsonObj.getJSONObject("Paramater");
            int actionType = jsonObject.getInt("action_type");
            extraInfo.setActionType(actionType);
            int linein = jsonObject.getInt("out_put");
            extraInfo.setLinein(linein);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return extraInfo;
	}
	
	/**
	 * Reads the shutdown schedule from Paramater in key order: CurrentTime and StartTime are
	 * strings and the rest are integers. A failure partway leaves later fields at the
	 * CustomShutTime defaults.
	 */
	public CustomShutTime parseCustomShutInfo(String strResult) {
		CustomShutTime customShutTime = new CustomShutTime();
		if (strResult == null ||strResult.equals("")) {
			return customShutTime;
		}
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONObject jsonObject = jsonObj.getJSONObject("Paramater");
			int actionType = jsonObject.getInt("action_type");
			customShutTime.setActionType(actionType);
			String CurrentTime = jsonObject.getString("CurrentTime");
			customShutTime.setCurrentTime(CurrentTime);
			String startTime = jsonObject.getString("StartTime");
			customShutTime.setStartTime(startTime);
			int WeekDay = jsonObject.getInt("WeekDay");
			customShutTime.setWeekDay(WeekDay);
			int recurrence = jsonObject.getInt("Recurrence");
			customShutTime.setRecurrence(recurrence);
			int enabled = jsonObject.getInt("Enabled");
			customShutTime.setEnabled(enabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return customShutTime;
	}
	
	/**
	 * Reads WIFilist into WifiListItem objects, skipping elements with an empty ssid and keeping
	 * level and type as strings. Empty text is not JSON, so it yields an empty list through the
	 * catch.
	 */
	public List<WifiListItem> parseWifiListJson(String strResult) {
		List<WifiListItem> wifiItemList = new ArrayList<WifiListItem>();
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONArray jsonArray = jsonObj.getJSONArray("WIFilist");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
				WifiListItem wifiListItem = new WifiListItem();
				String ssid = jsonObject.getString("ssid");
				// The level and type lookups happen only for kept entries, so an empty-ssid
				// element that lacks them does not abort the parse.
				if ((ssid != null) && (!ssid.equals(""))) {
					wifiListItem.setSsid(ssid);
					String level = jsonObject.getString("level");
					wifiListItem.setLevel(level);
					String type = jsonObject.getString("type");
					wifiListItem.setType(type);
					wifiItemList.add(wifiListItem);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return wifiItemList;
	}
	
	/**
	 * Reads action_type, ssid, channel, ssid_type and secret from Paramater; null or empty input
	 * returns the default RenameDeviceWiFiInfo unchanged.
	 */
	public RenameDeviceWiFiInfo parseRenameWiFiInfo(String strResult) {
		RenameDeviceWiFiInfo renameInfo = new RenameDeviceWiFiInfo();
		if (strResult == null ||strResult.equals("")) {
			return renameInfo;
		}
		try {
			JSONObject jsonObj = new JSONObject(strResult);
			JSONObject jsonObject = jsonObj.getJSONObject("Paramater");
            int actionType = jsonObject.getInt("action_type");
            renameInfo.setActionType(actionType);
            String ssid = jsonObject.getString("ssid");
            renameInfo.setSsid(ssid);
            int channel = jsonObject.getInt("channel");
            renameInfo.setChannel(channel);
            int ssidType = jsonObject.getInt("ssid_type");
            renameInfo.setSsidType(ssidType);
            String secret = jsonObject.getString("secret");
            renameInfo.setSecret(secret);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return renameInfo;
	}

}
