package com.android.geakmusic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.geakmusic.custom.Music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's own music library: one row per song found by the file scan, and the folder filter
 * table whose checked folders the next scan leaves out. Every instance shares one open database,
 * since screens, adapters and the scan threads each make their own manager. Values always go in
 * as parameters.
 */
public class LocalMusicDBManager {
	private static final String DATABASE_NAME = "local_music.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_MUSIC = "localMusic";
	private static final String TABLE_FILTER = "musicFilter";

	private static final String COLUMN_MUSIC_ID = "musicId";
	private static final String COLUMN_TITLE = "title";
	private static final String COLUMN_LOCAL_URL = "localUrl";
	private static final String COLUMN_PARENT_PATH = "parentPath";
	private static final String COLUMN_FILE_NAME = "fileName";
	private static final String COLUMN_ALBUM = "album";
	private static final String COLUMN_SINGER = "singer";
	private static final String COLUMN_TIME = "time";
	private static final String COLUMN_FILE_PATH = "filePath";
	private static final String COLUMN_CHECKED = "checked";

	private static LocalMusicDBHelper sHelper;
	private static Context sHelperContext;

	private SQLiteDatabase db;

	public LocalMusicDBManager(Context context) {
		db = getHelper(context).getWritableDatabase();
	}

	/**
	 * One helper per application, made again only when the application changes.
	 */
	private static synchronized LocalMusicDBHelper getHelper(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		if (sHelper == null || sHelperContext != appContext) {
			sHelper = new LocalMusicDBHelper(appContext);
			sHelperContext = appContext;
		}
		return sHelper;
	}

	private static class LocalMusicDBHelper extends SQLiteOpenHelper {

		public LocalMusicDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// localUrl is unique, so a file reached twice during one scan is stored once.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_MUSIC + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_MUSIC_ID + " INTEGER, "
					+ COLUMN_TITLE + " TEXT, "
					+ COLUMN_LOCAL_URL + " TEXT UNIQUE, "
					+ COLUMN_PARENT_PATH + " TEXT, "
					+ COLUMN_FILE_NAME + " TEXT, "
					+ COLUMN_ALBUM + " TEXT, "
					+ COLUMN_SINGER + " TEXT, "
					+ COLUMN_TIME + " INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FILTER + " ("
					+ COLUMN_FILE_PATH + " TEXT PRIMARY KEY, "
					+ COLUMN_CHECKED + " INTEGER)");
		}

		/**
		 * The library is rebuilt by the next scan, so an upgrade starts both tables afresh.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUSIC);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILTER);
			onCreate(db);
		}
	}

	/**
	 * Stores one scanned song: its scan id, title, file, folder, file name, album, artist and
	 * time. A song already stored under the same file is replaced.
	 */
	public void addMusic(Music music) {
		if (music == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(COLUMN_MUSIC_ID, music.getId());
		values.put(COLUMN_TITLE, music.getTitle());
		values.put(COLUMN_LOCAL_URL, music.getLocalUrl());
		values.put(COLUMN_PARENT_PATH, music.getParentPath());
		values.put(COLUMN_FILE_NAME, music.getFileName());
		values.put(COLUMN_ALBUM, music.getAlbum());
		values.put(COLUMN_SINGER, music.getSinger());
		values.put(COLUMN_TIME, music.getTime());
		db.insertWithOnConflict(TABLE_MUSIC, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Empties the song table before a full scan. The folder filter is kept.
	 */
	public void deleteDB() {
		db.delete(TABLE_MUSIC, null, null);
	}

	/**
	 * Removes the songs stored directly in this folder, before the folder is scanned again.
	 */
	public void deleteCustomList(String parentPath) {
		if (parentPath == null) {
			return;
		}
		db.delete(TABLE_MUSIC, COLUMN_PARENT_PATH + " = ?", new String[] { parentPath });
	}

	/**
	 * Every stored song, in the order stored.
	 */
	public List<Music> queryMusicList() {
		return queryMusic(null, null);
	}

	/**
	 * Songs whose title, artist, album or file name contains the keyword, ignoring case for Latin
	 * letters. No keyword gives an empty list.
	 */
	public List<Music> queryLocalMusic(String keyword) {
		if (keyword == null || keyword.trim().equals("")) {
			return new ArrayList<Music>();
		}
		String pattern = "%" + escapeLike(keyword.trim()) + "%";
		String selection = COLUMN_TITLE + " LIKE ? ESCAPE '\\' OR "
				+ COLUMN_SINGER + " LIKE ? ESCAPE '\\' OR "
				+ COLUMN_ALBUM + " LIKE ? ESCAPE '\\' OR "
				+ COLUMN_FILE_NAME + " LIKE ? ESCAPE '\\'";
		return queryMusic(selection, new String[] { pattern, pattern, pattern, pattern });
	}

	public List<Music> queryArtistMusicList(String artist) {
		return queryMusicBy(COLUMN_SINGER, artist);
	}

	public List<Music> queryAlbumMusicList(String album) {
		return queryMusicBy(COLUMN_ALBUM, album);
	}

	/**
	 * Songs stored directly in the folder, not in its subfolders.
	 */
	public List<Music> queryFolderMusicList(String parentPath) {
		return queryMusicBy(COLUMN_PARENT_PATH, parentPath);
	}

	/**
	 * Each artist once, without empty names.
	 */
	public List<String> queryArtist() {
		return queryDistinct(COLUMN_SINGER);
	}

	/**
	 * Each album once, without empty names.
	 */
	public List<String> queryAlbum() {
		return queryDistinct(COLUMN_ALBUM);
	}

	/**
	 * Each folder holding stored songs once.
	 */
	public List<String> queryParentPath() {
		return queryDistinct(COLUMN_PARENT_PATH);
	}

	/**
	 * The number of songs of an artist (selection 1), an album (2) or in a folder (3). -1 for any
	 * other selection, no title, or a failed query.
	 */
	public int querySongsNumber(int selection, String title) {
		String column;
		if (selection == 1) {
			column = COLUMN_SINGER;
		} else if (selection == 2) {
			column = COLUMN_ALBUM;
		} else if (selection == 3) {
			column = COLUMN_PARENT_PATH;
		} else {
			return -1;
		}
		if (title == null) {
			return -1;
		}
		try {
			return (int) DatabaseUtils.queryNumEntries(db, TABLE_MUSIC, column + " = ?",
					new String[] { title });
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Every filter folder, ordered by path, as a map with "filePath" (String) and "checked"
	 * (Boolean, true for a folder the scan leaves out).
	 */
	public List<Map<String, Object>> queryFilterList() {
		List<Map<String, Object>> filterList = new ArrayList<Map<String, Object>>();
		Cursor cursor = db.query(TABLE_FILTER, new String[] { COLUMN_FILE_PATH, COLUMN_CHECKED },
				null, null, null, null, COLUMN_FILE_PATH);
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("filePath", cursor.getString(0));
				map.put("checked", Boolean.valueOf(cursor.getInt(1) == 1));
				filterList.add(map);
			}
		} finally {
			cursor.close();
		}
		return filterList;
	}

	/**
	 * Adds a folder to the filter with checked 1 (left out) or 0. A folder already in the filter
	 * keeps its row and its checked value.
	 */
	public void addFilter(String filePath, int checked) {
		if (filePath == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(COLUMN_FILE_PATH, filePath);
		values.put(COLUMN_CHECKED, checked);
		db.insertWithOnConflict(TABLE_FILTER, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Sets a filter folder's checked value, 1 to leave it out of the next scan and 0 to scan it.
	 */
	public void updateFilter(String filePath, int checked) {
		if (filePath == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(COLUMN_CHECKED, checked);
		db.update(TABLE_FILTER, values, COLUMN_FILE_PATH + " = ?", new String[] { filePath });
	}

	public void deleteFilter(String filePath) {
		if (filePath == null) {
			return;
		}
		db.delete(TABLE_FILTER, COLUMN_FILE_PATH + " = ?", new String[] { filePath });
	}

	private List<Music> queryMusicBy(String column, String value) {
		if (value == null) {
			return new ArrayList<Music>();
		}
		return queryMusic(column + " = ?", new String[] { value });
	}

	private List<Music> queryMusic(String selection, String[] selectionArgs) {
		List<Music> musicList = new ArrayList<Music>();
		Cursor cursor = db.query(TABLE_MUSIC, new String[] { COLUMN_MUSIC_ID, COLUMN_TITLE,
				COLUMN_LOCAL_URL, COLUMN_PARENT_PATH, COLUMN_FILE_NAME, COLUMN_ALBUM,
				COLUMN_SINGER, COLUMN_TIME }, selection, selectionArgs, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				Music music = new Music();
				music.setId(cursor.getLong(0));
				music.setTitle(cursor.getString(1));
				music.setLocalUrl(cursor.getString(2));
				music.setParentPath(cursor.getString(3));
				music.setFileName(cursor.getString(4));
				music.setAlbum(cursor.getString(5));
				music.setSinger(cursor.getString(6));
				music.setTime(cursor.getInt(7));
				musicList.add(music);
			}
		} finally {
			cursor.close();
		}
		return musicList;
	}

	private List<String> queryDistinct(String column) {
		List<String> values = new ArrayList<String>();
		Cursor cursor = db.query(true, TABLE_MUSIC, new String[] { column },
				column + " IS NOT NULL AND " + column + " != ''", null, null, null, column, null);
		try {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return values;
	}

	/**
	 * Escapes the LIKE wildcards so a keyword such as "100%" matches literally.
	 */
	private static String escapeLike(String keyword) {
		return keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}
}
