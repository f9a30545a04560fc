/*
 * Stores and reads the devices reported online in a local SQLite table named deviceOnline. The
 * constructor opens one writable database that every method reuses, so an instance must be built
 * with a ready Context before any call. Devices go in through addDevice or updata and come back
 * out filtered by groupId. The groupId "invalid-uuid" marks rows that queryGroupList includes but
 * queryGroupDeviceList leaves out, and deleteDB empties the table. Only addDevice and deleteDB are
 * synchronized on the instance.
 */
package com.android.geakmusic.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.geakmusic.fragment.online.DeviceOnlineInfo;

import java.util.ArrayList;
import java.util.List;

public class OnlineDBManager {
    private OnlineDBHelper helper;
    /**
     * Opened once in the constructor and shared by every method, and getDb hands out this same
     * handle, so closing it through getDb makes later calls on this manager fail.
     */
    private SQLiteDatabase db;

    public SQLiteDatabase getDb() {
        return db;
    }

    public OnlineDBManager(Context context) {
        helper = new OnlineDBHelper(context);
        // 因为getWritableDatabase内部调用了mContext.openOrCreateDatabase(mName, 0, mFactory);
        // 所以要确保context已初始化,我们可以把实例化DBManager的步骤放在Activity的onCreate里
        db = helper.getWritableDatabase();
    }

    public synchronized void addDevice(DeviceOnlineInfo deviceOnline) {
        db.beginTransaction();
        try {
            // The values are positional, so their order must match the table's column order
            // exactly. REPLACE removes any existing row that conflicts on a unique key before
            // inserting, so adding a known device again overwrites its row instead of failing.
            db.execSQL("REPLACE INTO deviceOnline VALUES(?,?,?,?,?,?,?,?)", new Object[]{
                    deviceOnline.getUuid(), deviceOnline.getDeviceName(), deviceOnline.getGroupName(),
                    deviceOnline.getGroupId(), deviceOnline.getIsServer(), deviceOnline.getGroupIP(),
                    deviceOnline.getSignalLevel(), deviceOnline.getGroupChannel()});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns one entry per row whose isServer is 1, with only groupName and groupId filled in.
     * Two server rows with the same group give two entries, because nothing merges duplicates.
     */
    public List<DeviceOnlineInfo> queryGroupNameList() {
        List<DeviceOnlineInfo> groupList = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from deviceOnline where isServer = 1", null);
        while (cursor.moveToNext()) {
            DeviceOnlineInfo group = new DeviceOnlineInfo();
            String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
            String groupId = cursor.getString(cursor.getColumnIndex("groupId"));

            group.setGroupName(groupName);
            group.setGroupId(groupId);
            groupList.add(group);
        }
        cursor.close();
        return groupList;
    }

    public List<DeviceOnlineInfo> queryGroupList(String Id) {
        List<DeviceOnlineInfo> deviceList = new ArrayList<>();
        // Matches the rows in the requested group plus every row whose groupId is the placeholder
        // "invalid-uuid". For example, Id "g1" returns the g1 rows followed by any placeholder
        // rows, in whatever order SQLite yields them.
        Cursor cursor = db.rawQuery("select * from deviceOnline where groupId = ? or groupId = ?", new String[]{Id, "invalid-uuid"});
        while (cursor.moveToNext()) {
            DeviceOnlineInfo device = new DeviceOnlineInfo();
            String deviceUuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
            String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
            String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
            int isServer = cursor.getInt(cursor.getColumnIndex("isServer"));
            String groupIP = cursor.getString(cursor.getColumnIndex("groupIP"));
            int signalLevel = cursor.getInt(cursor.getColumnIndex("signalLevel"));
            int groupChannel = cursor.getInt(cursor.getColumnIndex("groupChannel"));
            device.setUuid(deviceUuid);
            device.setDeviceName(deviceName);
            device.setGroupName(groupName);
            device.setGroupId(groupId);
            device.setIsServer(isServer);
            device.setGroupIP(groupIP);
            device.setSignalLevel(signalLevel);
            device.setGroupChannel(groupChannel);
            deviceList.add(device);
        }
        cursor.close();
        return deviceList;
    }

    public List<DeviceOnlineInfo> queryGroupDeviceList(String Id) {
        List<DeviceOnlineInfo> deviceList = new ArrayList<>();
        // The second condition drops placeholder rows. Passing Id "invalid-uuid" therefore returns
        // an empty list, while any other Id returns exactly the rows of that group.
        Cursor cursor = db.rawQuery("select * from deviceOnline where groupId = ? and groupId != ?", new String[]{Id, "invalid-uuid"});
        while (cursor.moveToNext()) {
            DeviceOnlineInfo device = new DeviceOnlineInfo();
            String deviceUuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String deviceName = cursor.getString(cursor.getColumnIndex("deviceName"));
            String groupName = cursor.getString(cursor.getColumnIndex("groupName"));
            String groupId = cursor.getString(cursor.getColumnIndex("groupId"));
            int isServer = cursor.getInt(cursor.getColumnIndex("isServer"));
            String groupIP = cursor.getString(cursor.getColumnIndex("groupIP"));
            int signalLevel = cursor.getInt(cursor.getColumnIndex("signalLevel"));
            int groupChannel = cursor.getInt(cursor.getColumnIndex("groupChannel"));
            device.setUuid(deviceUuid);
            device.setDeviceName(deviceName);
            device.setGroupName(groupName);
            device.setGroupId(groupId);
            device.setIsServer(isServer);

            device.setGroupIP(groupIP);
            device.setSignalLevel(signalLevel);
            device.setGroupChannel(groupChannel);
            deviceList.add(device);
        }
        cursor.close();
        return deviceList;
    }

    /**
     * Updates the row whose uuid matches the device. deviceName and uuid are never written here.
     * If no row matches, nothing changes and no row is inserted.
     */
    public void updata(DeviceOnlineInfo device) {
        ContentValues values = new ContentValues();
        values.put("groupName", device.getGroupName());
        values.put("groupId", device.getGroupId());
        values.put("isServer", device.getIsServer());
        values.put("groupIP", device.getGroupIP());
        values.put("signalLevel", device.getSignalLevel());
        values.put("groupChannel", device.getGroupChannel());
        db.update("deviceOnline", values, "uuid = ?", new String[]{device.getUuid()});
    }

    /**
     * Removes every row inside a transaction. The lock is shared with addDevice, so on one
     * instance a clear and an insert from different threads do not interleave.
     */
    public synchronized void deleteDB() {
        db.beginTransaction();
        db.execSQL("DELETE FROM deviceOnline");
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
