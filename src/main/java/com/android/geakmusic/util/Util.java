/*
 * Collects static helpers used across the app for storage path discovery, Wi-Fi scan lists and
 * configurations, time and alarm recurrence text, hashing, stream copying and debouncing of
 * repeated actions. getShareDir ties the storage helpers together: it tries the primary external
 * directory, then a root that LocalMediaFileManager derives from media paths, then a volume from
 * getPath. Each candidate is accepted only if it lies under the root from getParent. The paths and
 * path fields are shared state written by getPath and getPaths, and each debounce method keeps its
 * own last-accepted timestamp. setRecurrent builds the weekday bitmask that IsRightWeek and both
 * changeRecurrenceToText overloads read back.
 */
package com.android.geakmusic.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.format.Formatter;

import com.android.geakmusic.R;
import com.android.geakmusic.function.CreateFiles;
import com.android.geakmusic.ui.GeakMusicService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Util {

    /**
     * Fallback root, returned by getParent when the external storage parent has no first path
     * segment.
     */
    public static final String sdcard = "/storage";

    /**
     * Last array from the reflective getVolumePaths call. If a later call fails, the previous
     * array is kept and used again.
     */
    public static String[] paths = null;

    /**
     * Last volume that getPath matched. It is only assigned on a match, so a later call with no
     * match returns this earlier value.
     */
    public static String path = "";

    // Last click time.
    private static long lastClickTime = 0;

    // Last station connect time.
    private static long lastConnectTime = 0;

    // Last station disconnect time.
    private static long lastDisconnectTime = 0;

    // Last wifiap connect time.
    private static long lastWifiApConnectTime = 0;

    // Last wifiap disconnect time.
    private static long lastWifiApDisconnectTime = 0;

    // Last music refresh time.
    private static long lastRefreshMusic = 0;

    /**
     * Keeps only the first segment of the external storage parent. For example,
     * "/storage/emulated" splits into "", "storage", "emulated", which gives "/storage". A parent
     * of "/" splits into an empty array and falls back to the default.
     */
    public static String getParent() {
        String p = sdcard;
        String[] t = Environment.getExternalStorageDirectory().getParent().split("/");
        if (t.length > 1) {
            p = "/" + t[1];
        }
        return p;
    }

    public static String getShareDir(Context context) {
        // First candidate is the primary external storage. If that is not mounted, getSDPath gives
        // "" and the candidate becomes "/GeakMusic/", which fails the root check below.
        String shareMusicDir = getSDPath() + "/GeakMusic/";
        boolean flag = false;
        try {
            flag = CreateFiles.TestCreateFolder(shareMusicDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (flag && shareMusicDir.startsWith(Util.getParent())) {
            return shareMusicDir;
        } else if (!LocalMediaFileManager.setLocalShareDir(context).equals("")) {
            flag = false;
            shareMusicDir = LocalMediaFileManager.setLocalShareDir(context) + "/GeakMusic/";
            try {
                flag = CreateFiles.TestCreateFolder(shareMusicDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (flag && shareMusicDir.startsWith(Util.getParent())) {
                return shareMusicDir;
            }
        }

        // The last fallback only builds the string; unlike the earlier candidates, no folder is
        // created for it. The result is "" when no volume lies under the root.
        if (Util.getPath(context).startsWith(Util.getParent())) {
            shareMusicDir = Util.getPath(context) + "//GeakMusic/";
        } else {
            shareMusicDir = "";
        }

        return shareMusicDir;
    }

    /**
     * getVolumePaths is not part of the public StorageManager API, so it is looked up by
     * reflection. A failure is printed and falls through to the shared paths field.
     */
    public static String getPath(Context context) {
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        try {
            Method getVolumeList = storageManager.getClass().getMethod("getVolumePaths");
            paths = (String[])getVolumeList.invoke(storageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String filePath = "";
        if (paths == null || paths.length == 0) {
            return filePath;
        } else {
            // The loop does not break, so the last matching volume wins. For example, with
            // "/storage/emulated/0" and "/storage/sdcard1", both under "/storage", the result is
            // "/storage/sdcard1".
            for (int i = 0, len = paths.length; i < len; i++) {
                if (paths[i] != null && paths[i].startsWith(Util.getParent())) {
                    path = paths[i];
                }
            }
            filePath = path;
        }
        return filePath;
    }

    public static String[] getPaths(Context context) {
        StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        try {

            Method getVolumeList = storageManager.getClass().getMethod("getVolumePaths");
            paths = (String[])getVolumeList.invoke(storageManager);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return paths;
    }

    /**
     * Returns "" unless external storage is in the mounted state.
     */
    public static String getSDPath() {
        File sdDir = null;
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory();
        }

        if (sdDir != null) {
            return sdDir.toString();
        } else {
            return "";
        }
    }

    /**
     * Convert the inputstream to string by using the character set passed in.
     * @param inSream Inputstream.
     * @param charsetName Character set.
     * @return The string converted from the inputstream dependently.
     * @throws Exception
     */
    public static String readAsString(InputStream inSream, String charsetName) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        // Bytes are collected up to end of stream and decoded only once at the end. This way a
        // multi-byte character split across two 1024-byte reads still decodes correctly.
        while ((len = inSream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        // The input stream is closed before decoding, so an unsupported charset still throws with
        // the stream already closed.
        inSream.close();
        return new String(data, charsetName);
    }

    public static String getIPAddress(Context context) {
        WifiManager wifi_service = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
        wifi_service.getConnectionInfo();
        // Formatter.formatIpAddress reads the DHCP int low byte first, giving the usual dotted
        // form.
        return Formatter.formatIpAddress(dhcpInfo.ipAddress);
    }

    /**
     * Get the distinct wifi list by comparing whether the ssids are in the string
     * list. If it doesn't exist, then put it into the string list.
     * @param wifiList The original wifi list.
     * @return The distinct wifi list.
     */
    public static List<ScanResult> getDistinct(List<ScanResult> wifiList) {
        List<ScanResult> wifilist = new ArrayList<ScanResult>();
        List<String> list = new ArrayList<String>();
        int size = wifiList.size();
        // The first scan result for each SSID is kept, in input order. Null and empty SSIDs are
        // dropped.
        for (int i = 0; i < size; i++) {
            if (wifiList.get(i).SSID != null && !wifiList.get(i).SSID.equals("")
                    && !list.contains(wifiList.get(i).SSID)) {
                list.add(wifiList.get(i).SSID);
                wifilist.add(wifiList.get(i));
            }
        }
        return wifilist;
    }

    /**
     * Get the distinct wifi list by comparing whether the ssids are in the string
     * list. If it doesn't exist, then put it into the string list.
     * The current ssid is left out.
     * @param wifiList The original wifi list.
     * @return The distinct wifi list.
     */
    public static List<ScanResult> getDistinct(String currentSSID, List<ScanResult> wifiList) {
        List<ScanResult> wifilist = new ArrayList<ScanResult>();
        List<String> list = new ArrayList<String>();

        // The seen list is seeded with the current SSID so that it is excluded. For example,
        // "\"Home\"" adds both "\"Home\"" and "Home", since scan results carry the name without
        // quotes.
        if (currentSSID!= null && !currentSSID.equals("")) {
            list.add(currentSSID);

            // The length check needs at least one character between the quotes. A lone quote
            // character also starts and ends with a quote, and substring would then throw.
            if (currentSSID.startsWith("\"") && currentSSID.endsWith("\"") && currentSSID.length() > 2) {
                currentSSID = currentSSID.substring(1, currentSSID.length() - 1);
                list.add(currentSSID);
            }
        }

        int size = wifiList.size();
        for (int i = 0; i < size; i++) {
            if (wifiList.get(i).SSID != null && !wifiList.get(i).SSID.equals("")
                    && !list.contains(wifiList.get(i).SSID)) {
                list.add(wifiList.get(i).SSID);
                wifilist.add(wifiList.get(i));
            }
        }
        return wifilist;
    }

    /**
     * Brings up the home screen with SINGLE_TOP; the calling activity is not finished here.
     */
    public static void exitAppToHome(Activity mContext, GeakMusicService mGeakMusicService) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addCategory(Intent.CATEGORY_HOME);
        mContext.startActivity(i);
    }

    /**
     * Do the MD5 for the string, then convert it to a hex string.
     * @param str The input string.
     * @return The hex MD5 string.
     */
    public static String MD5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        char[] charArray = str.toCharArray();
        byte[] byteArray = new byte[charArray.length];

        for (int i = 0, len = charArray.length; i < len; i++) {
            // Each char is cast to a byte, keeping its low 8 bits. The digest therefore equals MD5
            // of the ISO-8859-1 bytes only for chars up to U+00FF.
            byteArray[i] = (byte)charArray[i];
        }
        byte[] md5Bytes = md5.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0, len = md5Bytes.length; i < len; i++) {
            int val = (md5Bytes[i]) & 0xff;
            // Values below 16 get a leading zero, so every byte gives two digits and the result is
            // always 32 hex characters. For example, 0x0A becomes "0a".
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    /**
     * Get the string which contains the "GMT offset" and the time zone name.
     * @param tz The time zone.
     */
    public static String getTimeZoneText(TimeZone tz) {
        Date now = new Date();

        // The current instant decides whether DST applies, so the offset and the display name both
        // switch with the season.
        boolean daylight = tz.inDaylightTime(now);
        StringBuilder sb = new StringBuilder();
        int off = tz.getRawOffset() + (daylight ? tz.getDSTSavings() : 0);

        sb.append(formatOffset(off)).append(", ").append(tz.getDisplayName(daylight, TimeZone.LONG));
        return sb.toString();
    }

    public static char[] formatOffset(int off) {
        // Milliseconds become whole minutes, truncating. For example, -12600000 ms gives -210
        // minutes, which becomes "-", 3 hours and 30 minutes, so "GMT-03:30". An offset of
        // 19800000 ms gives "GMT+05:30".
        off = off / 1000 / 60;

        char[] buf = new char[9];
        buf[0] = 'G';
        buf[1] = 'M';
        buf[2] = 'T';

        if (off < 0) {
            buf[3] = '-';
            off = -off;
        } else {
            buf[3] = '+';
        }

        int hours = off / 60;
        int minutes = off % 60;

        buf[4] = (char)('0' + hours / 10);
        buf[5] = (char)('0' + hours % 10);

        buf[6] = ':';

        buf[7] = (char)('0' + minutes / 10);
        buf[8] = (char)('0' + minutes % 10);

        return buf;
    }

    public static String setRecurrent(int day0, int day1, int day2, int day3, int day4, int day5, int day6) {
        // Bit i is set when day i equals 1; any other value leaves it clear. For example, days 0,
        // 2 and 6 give 1 + 4 + 64 = 69, returned as "69".
        int total = 0;
        if (day0 == 1) {
            total += Math.pow(2, 0);
        }
        if (day1 == 1) {
            total += Math.pow(2, 1);
        }
        if (day2 == 1) {
            total += Math.pow(2, 2);
        }
        if (day3 == 1) {
            total += Math.pow(2, 3);
        }
        if (day4 == 1) {
            total += Math.pow(2, 4);
        }
        if (day5 == 1) {
            total += Math.pow(2, 5);
        }
        if (day6 == 1) {
            total += Math.pow(2, 6);
        }
        return total + "";
    }

    /**
     * Returns the masked bit's value, not a boolean, so callers test for a value above zero. For
     * example, week 2 against 69 gives 4, and week 1 gives 0.
     */
    public static int IsRightWeek(int week, int clockround) {
        int captacity = (int)Math.pow(2, week);
        int ret = clockround & captacity;
        return ret;
    }

    /**
     * Create wifi configure by ssid, password and type.
     * @param SSID The ssid of the wifi.
     * @param Password The password of the wifi.
     * @param Type The type of the wifi.
     * @param wifiManager The wifimanager instance for manipulate the wifi.
     * @return The wifi configure instance.
     */
    public static WifiConfiguration createWifiInfo(String SSID, String Password, int Type,
            WifiManager wifiManager)

    {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // Network SSIDs are stored in quotes in WifiConfiguration, so both this field and the
        // lookup in isExsits use the quoted form.
        config.SSID = "\"" + SSID + "\"";

        // If the current ssid is already in the configured networks,
        // remove it and reconfigure by the information specified.
        WifiConfiguration tempConfig = Util.isExsits(SSID, wifiManager);

        if (tempConfig != null) {
            // The saved network is removed from the manager now, even though the new config is
            // only returned here and not added.
            wifiManager.removeNetwork(tempConfig.networkId);
        }

        // Types 0, 1 and 2 map to open, WEP and WPA-PSK. Any other value returns a config with
        // only the SSID set.
        if (Type == 0) // WIFICIPHER_NOPASS
        {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (Type == 1) // WIFICIPHER_WEP
        {
            // Marking the network hidden makes the device probe for it by name, so it can be
            // joined even when it is not broadcast.
            config.hiddenSSID = true;

            // These locals match the values of the WifiConfiguration.GroupCipher constants.
            int WEP40 = 0;
            int WEP104 = 1;
            int TKIP = 2;
            int CCMP = 3;

            config.wepKeys[0] = "\"" + Password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

            config.allowedGroupCiphers.set(CCMP);
            config.allowedGroupCiphers.set(TKIP);

            config.allowedGroupCiphers.set(WEP40);
            config.allowedGroupCiphers.set(WEP104);

            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (Type == 2) // WIFICIPHER_WPA
        {
            int GroupCipher_TKIP = 2;
            int GroupCipher_CCMP = 3;

            config.preSharedKey = "\"" + Password + "\"";
            config.hiddenSSID = true;

            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

            config.allowedGroupCiphers.set(GroupCipher_TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(GroupCipher_CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

            config.status = WifiConfiguration.Status.ENABLED;

        }
        return config;
    }

    /**
     * Check whether the current ssid is in the configured networks.
     * @param SSID The ssid need to be checked.
     * @param wifiManager WifiManager instance.
     * @return If the current ssid is existed, then return its configuration,
     * else return null;
     */
    private static WifiConfiguration isExsits(String SSID, WifiManager wifiManager) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null) {
            return null;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            // Compares against the quoted form and returns the first saved network that matches.
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    public static long milliSecondToHour(long milliSecond) {
        // Example: 3723000 ms gives 1 hour, then 2 minutes and 3 seconds from the two helpers
        // below, so formatPlayTime shows "01:02:03". Hours are not wrapped at 24, and %02d only
        // sets a minimum width.
        return milliSecond / (60 * 60 * 1000);
    }

    public static long milliSecondToMinute(long milliSecond) {
        return (milliSecond % (60 * 60 * 1000)) / (60 * 1000);
    }

    public static long milliSecondToSecond(long milliSecond) {
        return (milliSecond % (60 * 1000)) / (1000);
    }

    public static String formatPlayTime(long time) {

        return String.format("%02d:%02d:%02d", milliSecondToHour(time), milliSecondToMinute(time),
                milliSecondToSecond(time));
    }

    public static int formatStringTimeToMillSeconds(String strTimeIn) {
        int time = 0;
        if (strTimeIn == null) {
            return time;
        }
        try {
            // The fields are read from the left as h:m:s, m:s or s. For example, "1:02:03" gives
            // 3723000, "02:03" gives 123000 and "45" gives 45000. More than three fields, or a
            // non-numeric field such as the one an empty string gives, leaves 0. The int result
            // overflows past about 596 hours.
            String[] strTime = strTimeIn.split(":");
            if (strTime != null) {
                if (strTime.length == 3) {
                    time = Integer.valueOf(strTime[0]) * 60 * 60 * 1000
                            + Integer.valueOf(strTime[1]) * 60 * 1000
                            + Integer.valueOf(strTime[2]) * 1000;
                } else if (strTime.length == 2) {
                    time = Integer.valueOf(strTime[0]) * 60 * 1000
                            + Integer.valueOf(strTime[1]) * 1000;
                } else if (strTime.length == 1) {
                    time = Integer.valueOf(strTime[0]) * 1000;
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return time;
    }

    // Prevents double click
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // Returns true only inside the window after the last accepted call. The timestamp is
        // updated only on acceptance, so a burst of calls cannot stretch the window. For example,
        // after acceptance at 5000 ms, a call at 5600 is rejected and a call at 6000 is accepted.
        // A call in the same millisecond, or one after the clock goes back, is also accepted.
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
    
    // Prevents double click for connecting.
    public static boolean isFastDoubleConnect() {
        long time = System.currentTimeMillis();
        long timeD = time - lastConnectTime;
        // Same rule as the click check, with its own 1000 ms timestamp, so connect and click
        // presses never block each other.
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastConnectTime = time;
        return false;
    }

    // Prevents double click for disconnecting.
    public static boolean isFastDoubleDisconnect() {
        long time = System.currentTimeMillis();
        long timeD = time - lastDisconnectTime;
        if (0 < timeD && timeD < 1000) {
            return true;
        }
        lastDisconnectTime = time;
        return false;
    }

    // Prevents double wifiap connect
    public static boolean isFastWifiApConnect() {
        long time = System.currentTimeMillis();
        long timeD = time - lastWifiApConnectTime;
        // Wi-Fi AP connects use a 2000 ms window.
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastWifiApConnectTime = time;
        return false;
    }

    // Prevents double wifiap disconnect
    public static boolean isFastWifiApDisconnect() {
        long time = System.currentTimeMillis();
        long timeD = time - lastWifiApDisconnectTime;
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastWifiApDisconnectTime = time;
        return false;
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        // Recycling comes after compressing. Once it is done, the caller can no longer use the
        // bitmap.
        if (needRecycle) {
            bmp.recycle();
        }
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Prevents double refresh.
     */
    public static boolean isRefreshMusic() {
        long time = System.currentTimeMillis();
        long timeD = time - lastRefreshMusic;
        if (0 < timeD && timeD < 2000) {
            return true;
        }
        lastRefreshMusic = time;
        return false;
    }

    public static String changeRecurrenceToText(Context context, String currence) {
        String recurrence = "";
        // Null or "0" gives the single-occurrence label. Other text is parsed with
        // Integer.valueOf, which throws on non-numbers, since nothing here catches that.
        if (currence == null || currence.equals("0")) {
            recurrence = context.getResources().getString(R.string.only_this_time);
            return recurrence;
        }
        int recurrenceInt = Integer.valueOf(currence);
        String[] recurrenceArray = context.getResources().getStringArray(R.array.alarm_recuttence_name);
        // Bits 0 to 6 pick entries from the resource array, so it needs at least seven names. For
        // example, 69 joins entries 0, 2 and 6 with commas.
        for (int i = 0; i < 7; i++) {
            int ret = Util.IsRightWeek(i, recurrenceInt);
            if (ret > 0) {
                if (recurrence.equals("")) {
                    recurrence = recurrenceArray[i];
                } else {
                    recurrence = recurrence + "," + recurrenceArray[i];
                }
            }
        }

        return recurrence;
    }

    /**
     * Unlike the String overload, a mask of 0 gives "" here rather than the single-occurrence
     * label.
     */
    public static String changeRecurrenceToText(Context context, int recurrenceInt) {
        String recurrence = "";
        String[] recurrenceArray = context.getResources().getStringArray(R.array.alarm_recuttence_name);
        for (int i = 0; i < 7; i++) {
            int ret = Util.IsRightWeek(i, recurrenceInt);
            if (ret > 0) {
                if (recurrence.equals("")) {
                    recurrence = recurrenceArray[i];
                } else {
                    recurrence = recurrence + "," + recurrenceArray[i];
                }
            }
        }
        return recurrence;
    }

    public static void CopyStream(InputStream is, OutputStream os) {
        try {
            byte[] bytes = new byte[1024];
            // Copies in 1024-byte chunks until end of stream. Neither stream is flushed or closed
            // here, and an exception only prints and stops the copy, so the caller cannot tell a
            // partial copy from a full one.
            while (true) {
                int count = is.read(bytes, 0, 1024);

                if (count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static String parseArtist(String artist) {
        String ret = "";
        if (artist != null && !artist.equals("")) {
            // Keeps the part before the first "/". For example, "A/B" gives "A" and "/B" gives "".
            // A lone "/" splits into an empty array, which the length check turns into "".
            String[] artists = artist.split("/");
            if (artists.length > 0) {
                ret = artists[0];
            }
        }
        return ret;
    }
}
