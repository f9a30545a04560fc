/*
 * Callback that lets a caller change the share parameters for a given platform.
 */
package com.android.geakmusic.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * 自定义指定平台内容的回调接口
 */
public interface ShareContentCustomizeCallback {
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
