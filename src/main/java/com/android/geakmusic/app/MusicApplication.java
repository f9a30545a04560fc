/*
 * Initialises the Ximalaya SDK request client and the player manager once per process when the
 * application starts, so the rest of the app can use both singletons. Paged SDK requests then
 * return 50 items per page.
 */
package com.android.geakmusic.app;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

public class MusicApplication extends Application {

	private CommonRequest mXimalaya;
	private XmPlayerManager mPlayerManager;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	/**
	 * Seeded from the current time in milliseconds; the cast to int keeps only the low 32 bits, so
	 * the value can be negative.
	 */
	private int mNotificationId = (int) System.currentTimeMillis();

	 @Override
	    public void onCreate() {
	        super.onCreate();
	        //SDK初始化最好放在Application的onCrate方法中
	        mXimalaya = CommonRequest.getInstanse();
	        mXimalaya.init(this, "YOUR_XIMALAYA_APP_SECRET");

	        // 该设置分页加载时，每页加载个数
	        mXimalaya.setDefaultPagesize(50);

	        // 获取播放器单例对象
	        mPlayerManager = XmPlayerManager.getInstance(this);
	        mPlayerManager.getPlayerStatus();
	    }
}
