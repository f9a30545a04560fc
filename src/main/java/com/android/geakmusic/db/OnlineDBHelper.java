package com.android.geakmusic.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the speaker-grouping database. Its one table, deviceOnline, has exactly the eight columns
 * OnlineDBManager writes by position: uuid (unique, so REPLACE overwrites a device's row),
 * deviceName, groupName, groupId, isServer, groupIP, signalLevel and groupChannel.
 */
public class OnlineDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "device_online.db";
	private static final int DATABASE_VERSION = 1;

	public OnlineDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS deviceOnline ("
				+ "uuid TEXT PRIMARY KEY, "
				+ "deviceName TEXT, "
				+ "groupName TEXT, "
				+ "groupId TEXT, "
				+ "isServer INTEGER, "
				+ "groupIP TEXT, "
				+ "signalLevel INTEGER, "
				+ "groupChannel INTEGER)");
	}

	/**
	 * The table only mirrors what the page seeds on each visit, so an upgrade starts it afresh.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS deviceOnline");
		onCreate(db);
	}
}
