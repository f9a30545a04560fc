/*
 * Stand-in for the ShareSDK framework class Platform (with its ShareParams); not the vendor's
 * code. Written from the callers in this tree: setPlatformActionListener, share and the
 * ShareParams setters used by MusicPlayingActivity and MyFavoritesListFragment.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.graphics.Bitmap;

/**
 * One share target (e.g. "Wechat", "WechatMoments"). There is no share service on the host, so
 * {@link #share} records the share with {@link ShareSDK} and reports it done to the listener.
 */
public class Platform {

	/** Action code passed to the listener for a share. */
	public static final int ACTION_SHARE = 1;

	private final String mName;
	private PlatformActionListener mListener;

	Platform(String name) {
		mName = name;
	}

	/**
	 * The name this platform was looked up by in {@link ShareSDK#getPlatform(String)}.
	 */
	public String getName() {
		return mName;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/**
	 * Records the share and calls the listener's onComplete on the caller's thread (callers
	 * marshal to the UI thread themselves through UIHandler). A null params is reported through
	 * onError.
	 */
	public void share(ShareParams params) {
		PlatformActionListener listener = mListener;
		if (params == null) {
			if (listener != null) {
				listener.onError(this, ACTION_SHARE,
						new IllegalArgumentException("no share params"));
			}
			return;
		}
		ShareSDK.recordShare(this, params);
		if (listener != null) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("platform", mName);
			res.put("title", params.getTitle());
			res.put("url", params.getUrl());
			listener.onComplete(this, ACTION_SHARE, res);
		}
	}

	/**
	 * What to share: title, text, share type (4 = web page in the callers), link and image.
	 */
	public static class ShareParams {

		private String mTitle;
		private String mText;
		private int mShareType;
		private String mUrl;
		private Bitmap mImageData;

		public ShareParams() {
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setText(String text) {
			mText = text;
		}

		public String getText() {
			return mText;
		}

		public void setShareType(int shareType) {
			mShareType = shareType;
		}

		public int getShareType() {
			return mShareType;
		}

		public void setUrl(String url) {
			mUrl = url;
		}

		public String getUrl() {
			return mUrl;
		}

		public void setImageData(Bitmap imageData) {
			mImageData = imageData;
		}

		public Bitmap getImageData() {
			return mImageData;
		}
	}
}
