/*
 * Binds Java to three native libraries loaded at class initialisation. Instance natives start and
 * stop a server, scan local files, search for devices and send control requests to a device given
 * by IP address. Several of these natives return MetadataInfo, whose parse methods decode JSON
 * replies. The static callbacks relay scan results, control, event, transport, position and
 * discovery reports to GeakMusicService.mMusicService, and all of them except FileScanCallback
 * skip the call when that service is null. fileScanBreak is a shared static that FileScanBreak
 * hands back unchanged.
 */
package com.android.dream;

import android.media.AudioManager;
import android.util.Log;

import com.android.geakmusic.add.MediaFile;
import com.android.geakmusic.fragment.localmusic.ScanLocalMusicActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.util.Util;

public class libdream {

	private static String TAG = "libdream";

	private static int idLength = 1;

	/**
	 * Never changed in this class; whatever other code stores here is what FileScanBreak reports.
	 */
	public static int fileScanBreak = 0;

	/**
	 * A non-static inner class, so creating an Items needs an enclosing libdream instance.
	 */
	public class Items {
		public int isDir;
		public String objectID;		
		public String title;
		public String url;
		public int durtion;
	}

	public static AudioManager audioManager = null;
	public static boolean loadTagLib = false;

	public native int InitLibrary(String deviceName, String iconPath, String decPath);
	native public int SetDream(libdream d);
	native public int StartServer();
	native public int StopServer();
	native public String GetLocalDMSUUID();
	native public String GetLocalIP();
	native public String GetAdHocIP();
	native public TaglibInfo GEAKTaglibInfo(String title);
	native public BaiduInfo GEAKBaiduInfo();
	native public int FileScanStart(int scanType);
	native public int FileScanAddPath(String path, int monitor);
	native public int FileScanFilterPath(String path);
	native public int FileScanFinish();
	native public int FileScanStop();
	native public int IsReady();
	native public int GEAKModifyBaiduInfo(String title,String consumerKey);
	/**
	 * These return MetadataInfo, the type whose parse methods decode replies such as device info,
	 * lists and Wi-Fi data.
	 */
	native public MetadataInfo GEAKDeviceInfo(String c);
	native public MetadataInfo GEAKDeviceFavouriteList(String c);
	native public MetadataInfo GEAKDeviceInterList(String c,int t);
	native public MetadataInfo GEAKGetWIFinfo(String c); 
	native public MetadataInfo GEAKGetWIFilist(String c); 
	native public int GEAKDeviceFavouriteDelete(String c,String f);
	native public int GEAKDeviceInterListAdd(String c,int t,String f);
	native public int GEAKDeviceInterListDelete(String c,int t,String f);
	native public int GEAKPlayInterPlayListItem(String c, int t, int f);
	native public int GEAKPlayOuterPlayList(int t);
	native public int CtrlPointRecord(String ip);
	native public MetadataInfo CtrlPointListAlarms(String ip);
	native public MetadataInfo CtrlPointUpdateAlarm(String ip,String id,String a,String s,String t,String g,String h,String b,String k);
	native public MetadataInfo CtrlPointCreateAlarm(String ip,String a,String s,String t,String g,String h,String b,String k);
	native public int CtrlPointEnableAlarm(String ip,String a,int b);
	native public int CtrlPointDestroyAlarm(String ip,String a);
	native public MetadataInfo CtrlPointFavouriteFindout(String ip);
	native public MetadataInfo CtrlPointGetPlaylistInfo(String ip);
	native public MetadataInfo CtrlPointGetTimeNow(String ip);
	native public MetadataInfo CtrlPointGetAccountInfo(String ip);
	native public int CtrlPointSendAction(String ip, int opt,String filePath,int pos);
	native public int CtrlPointGetAVTransportStatus(String ip,int m,int pos);
	native public int CtrlPointHoldButton(String ip,int m);
	native public int CtrlPointGetHoldStatus(String ip);
	native public int CtrlPointGetDLNAControl(String ip);
	native public int CtrlPointPlayURI(String ip, String title, String fileURL);
	native public String CtrlPointGetPowerStatus(String ip);
	native public int CtrlPointGetVolume(String ip);
	native public int CtrlPointGetPlayMode(String ip);
	native public int CtrlPointGetTiming(String ip);
	native public int CtrlPointGetInternetTime(String ip);
	native public int CtrlPointGetTimeZone(String ip);
	native public int CtrlPointTimingShutdown(String ip,int t);
	native public int CtrlPointEnableInternetTime(String ip, int en);
	native public int CtrlPointSetTimeZone(String ip, int t, String tt);
	native public int CtrlPointSetTimeNow(String ip, String n);
	native public int CtrlPointSetAccountInfo(String ip,String accountinfo);

	native public int CtrlPointMusicBanding(String ip,int t,String user);	
	native public int CtrlPointSetPlaylistInfo(String ip,String accountinfo);
	native public int CtrlPointSetNetwork(String ip,String a,String s,String t, String k);
	native public MetadataInfo CtrlPointGetExtraInterface(String ip,String name);
	native public int CtrlPointSetExtraInterface(String ip,String extraInfo);
	native public int CtrlPointAVTransportURI(String ip, String fileURL, String resolution, int duration);
	native public String CtrlPointGetMetadata(String ip, String objectId, String keyWord, String method, String arg, String sortBy, int startItem, int count, int mode);
	native public int CtrlPointAddPlayList(String ip, int opt);
	native public int CtrlPointGetPlayListCount(String ip, int opt);
	native public String CtrlPointUrlEncode(String param);

	native public DeviceItem[] SearchMediaServer(int m);
	native public resItem[] SearchItems(String mediaRender,String serverUUID,String r,int startIndex,int requestedCount);
	native public void CtrlPointRefresh(int p, int i);
	native public void SetAVPosition(int p, int i);
	/**
	 * Declared static, so unlike its neighbours it can be called without a libdream instance.
	 */
	native public static void SetPlayPenging(int p,int i);

	/**
	 * Handles one scanned entry and always returns 0; an empty name or path is ignored. For an
	 * audio file, a tag length under 10 hands the file to the extraction thread instead of storing
	 * it, any other length stores it with blank tag fields filled in, and missing tag data stores
	 * it with the file name as title. Any other path only updates the service's parent path.
	 */
	public static int FileScanCallback(int id, int pid, String name, String path,
			int type) {
		if (name.equals("") || path.equals("")) {
			return 0;
		}
		
		boolean isMusic = MediaFile.isAudioFileType(path);
		
		if (isMusic) {
			TaglibInfo taglibInfo = GeakMusicService.mMusicService.geakTaglibInfo(path);
			if (taglibInfo != null) {
				int length = taglibInfo.getLength();
				// Example: length 5 goes to startExtractMusicThread, while length 200 with an
				// empty title stores the file name as title and Unknow for a blank artist or
				// album.
				if (length < 10) {
					GeakMusicService.mMusicService.startExtractMusicThread(id, name, path);
				} else {
					String title = taglibInfo.getTitle();
					String artiste = taglibInfo.getArtist();
					String album = taglibInfo.getAlbum();
					if (name == null || name.equals("")) {
					    name = "Unknow";
					}
					if (title == null || title.equals("")) {
						title = name;
					}
					// The artist is passed through Util.parseArtist before the empty check, so a
					// value that comes back empty also becomes Unknow.
					artiste = Util.parseArtist(artiste);
					if (artiste == null || artiste.equals("")) {
						artiste = "Unknow";
					}
					if (album == null || album.equals("")) {
						album = "Unknow";
					}
					GeakMusicService.mMusicService.storageMusic(id, name, path, title, artiste, album, 0);
				}
			} else {
				GeakMusicService.mMusicService.storageMusic(id, name, path, name, "Unknow", "Unknow", 0);
			}
		} else {
			GeakMusicService.mMusicService.setParentPath(path);
			// The scan screen's handler gets a refresh message only in this one fragment state,
			// and the message is sent after a 50 ms delay rather than at once.
			if (GeakMusicService.mMusicService.getIsDeviceFragment() == 7) {
				ScanLocalMusicActivity.mUpdateRefreshHandle.sendEmptyMessageDelayed(168, 50L);
			}
		}				
		return 0;
	}
	
	public static int FileScanBreak() {
		return fileScanBreak;
	}

	/**
	 * Forwards p and type unchanged, and returns 0 whether or not a service exists.
	 */
	public static int ControlCallback(int p, int type) {
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.controlCallback(p, type);
		}
		return 0;
	}
	
	/**
	 * Events with a null first argument are dropped; the others are logged and forwarded with ip
	 * and uuid.
	 */
	public static int EventCallback(String c, String ip, String uuid) {
		if (c != null) {
			if (GeakMusicService.mMusicService != null) {
				Log.e("lq","TransportState=="+c);
				GeakMusicService.mMusicService.EventCallBack(c, ip, uuid);
			}
		}
		return 0;
	}
	
	/**
	 * Returns 222 without forwarding when type is not 0 or either string is null. Otherwise it
	 * returns 0 and forwards only if the service exists. Example: type 1 gives 222 even with a
	 * running service.
	 */
	public static int TransportInfoCallback(int p, int type, String state, String status) {
		if (type != 0 || state == null || status == null) {
			return 222;
		}
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.transportInfoCallback(p, type, state, status);
		}	
		return 0;
	}
	
	/**
	 * Uses the same type rule as TransportInfoCallback, but passes the strings on without a null
	 * check.
	 */
	public static int PositionInfoCallback(int p, int type, String position, String track, String duration, String info) {
		if (type != 0) {
			return 222;
		}
		if (GeakMusicService.mMusicService == null) {
			return 0;
		}
		GeakMusicService.mMusicService.positionInfoCallback(p, type, position, track, duration, info);
		return 0;
	}
	/**
	 * Passes every discovery report, including its alive value, straight to the service.
	 */
	public static int DiscoveryMeidaRenderer(int type, String uuid, String frienName, String ipaddr, String icon, int alive) {
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.discoveryMeidaRenderer(type, uuid, frienName, ipaddr, icon, alive);
		}
		return 0;
	}
	
	static {
		// Runs once at class initialisation, before any native method here can be used. The
		// libraries load in this order, and a missing one throws UnsatisfiedLinkError, so the
		// class fails to initialise.
		System.loadLibrary("upnp");
		System.loadLibrary("dream");
		System.loadLibrary("geakmusic");
	}
}
