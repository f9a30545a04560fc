/*
 * Works out a storage root from where the device's audio files are stored. setLocalShareDir gets
 * every external audio file path from querySdCardMFDir and uses the slash counter and the slash
 * locator to cut each path at its third or fourth slash. The first path with exactly three slashes
 * decides the result at once. Otherwise the deeper prefixes are gathered in a set and appended
 * together. Every call runs a fresh media store query.
 */
package com.android.geakmusic.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class LocalMediaFileManager {
	/**
	 * The array is sized from the cursor count. If reading stops early on an exception, the
	 * remaining slots stay null, which is why the caller skips null entries. A null cursor yields
	 * an empty array.
	 */
	private static String[] querySdCardMFDir(Context mContext){		
		ContentResolver mResolver = mContext.getContentResolver();
		String[] columns = new String[] {
				MediaStore.Audio.Media.DATA,
			};        
		String[] mAllMediaFilePathArray = null;
		
		Cursor audioCursor = mResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				columns, null, null, null);
		
		int audioCount = 0;
		if(audioCursor != null){
			audioCount = audioCursor.getCount();
		}
		
		mAllMediaFilePathArray = new String[audioCount];
		int i = 0;
		try {
			if (audioCursor != null) {
				while (audioCursor.moveToNext()) {
					String filePath = audioCursor.getString(audioCursor
							.getColumnIndex(MediaStore.Audio.Media.DATA));
					mAllMediaFilePathArray[i] = filePath;
					i++;
				}
			}
		} catch (Exception e) {
			// Return the paths read so far.
		} finally {
			if (audioCursor != null)
				audioCursor.close();
		}  
		
		return mAllMediaFilePathArray;		
	}
	
	/**
	 * @param tofind
	 * @param ith
	 * @param src
	 * @return 如果存在，则返回第ith次出现tofind时在src中的索引，如果不存在，则返回-1
	 */
	private static int getCharacterPosition(String tofind, int ith, String src) {
		// ith counts from 1. An ith of zero or less never matches, so the result is -1.
		if (tofind == null || src == null || tofind.length() <= 0 || src.length() <= 0 || tofind.length() > src.length())
			return -1;
		int num = 0, pos = 0, len = src.length();
		// The window slides one character at a time, so overlapping matches are counted as well.
		while (len - pos >= tofind.length()) {
			if (String.copyValueOf(src.toCharArray(), pos, tofind.length()).equals(tofind) && ++num == ith)
				return pos;
			pos++;
		}
		
		return -1;
	}
	
	private static int getCharacterCount(String tofind, String src) {
		int number = 0, pos = 0;
		// The search resumes one character past each hit, so overlapping occurrences count: "aa"
		// in "aaa" gives 2.
		while ((pos = src.indexOf(tofind, pos)) != -1) {
			number++;
			pos++;
		}
		return number;
	}
	
	public static String setLocalShareDir(Context mContext) {
		String[] allMediaFile = querySdCardMFDir(mContext);
		Set<String> mSet = new HashSet<String>();
		String mPath = "";
		if(allMediaFile == null || allMediaFile.length == 0) {
			return mPath;
		} else {
			for (int i = 0, len = allMediaFile.length; i < len; i++) {
				if (allMediaFile[i] == null)
					continue;
				// Example: "/storage/sdcard0/a.mp3" has three slashes, and the third is at index
				// 16, so "/storage/sdcard0" is returned right away.
				if (LocalMediaFileManager.getCharacterCount("/", allMediaFile[i]) == 3) {
					mPath = allMediaFile[i].substring(0, LocalMediaFileManager.getCharacterPosition("/", 3, allMediaFile[i]));
					return mPath;
				} else if (LocalMediaFileManager.getCharacterCount("/", allMediaFile[i]) > 3) {
					// Example: in "/storage/emulated/0/Music/a.mp3" the fourth slash is at index
					// 19, which adds "/storage/emulated/0"; the set keeps one copy of repeated
					// prefixes.
					mSet.add(allMediaFile[i].substring(0, LocalMediaFileManager.getCharacterPosition("/", 4, allMediaFile[i])));
				}
			}
			
			// The prefixes are appended with no separator, in HashSet iteration order. One
			// distinct prefix gives just that prefix, and none gives "".
			for (Iterator<String> mIterator = mSet.iterator(); mIterator.hasNext();) {
				mPath += mIterator.next();
			}
			
			return mPath;
		}		
	}
	
	
}
