/*
 * Plain holder for a custom share entry's icon, label and click listener.
 */
package com.android.geakmusic.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 自定义logo的数据实体，其中包含了logo的图标、显示文字和点击事件监听器
 */
public class CustomerLogo {
	public Bitmap logo;
	public String label;
	public View.OnClickListener listener;
}
