package com.android.geakmusic.net;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class downloads the album image of the playing track and shows it in the given view.
 * The playing page asks on every position update, so the last image is kept and one download
 * per URL runs at a time; the result is set on the UI thread only if it is still the image last
 * asked for.
 */
public class DownloadPlayingAlbumImage {

	/** Largest side, in pixels, the decoded album image is scaled down to. */
	private static final int MAX_IMAGE_SIZE = 640;

	private static final Object lock = new Object();
	/** URL and bitmap of the last image downloaded. */
	private static String cachedUrl;
	private static Bitmap cachedBitmap;
	/** URL being downloaded now, null when none. */
	private static String loadingUrl;
	/** URL the page asked for last. */
	private static String requestedUrl;

	private static class PlayingAlbumImage implements Runnable {
		private Activity activity;
		private String albumUrl;
		private ImageView albumView;

		public PlayingAlbumImage(Activity activity, String albumUrl, ImageView albumView) {
			this.activity = activity;
			this.albumUrl = albumUrl;
			this.albumView = albumView;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			try {
				bitmap = requestAlbumImage(albumUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (lock) {
				loadingUrl = null;
				if (bitmap != null) {
					cachedUrl = albumUrl;
					cachedBitmap = bitmap;
				}
				// A failed download or a newer request leaves the view as it is.
				if (bitmap == null || !albumUrl.equals(requestedUrl)) {
					return;
				}
			}
			showImage(activity, albumUrl, bitmap, albumView);
		}
	}

	/**
	 * Shows the image at albumUrl in albumView: at once when it is the last image downloaded,
	 * otherwise after a download on a worker thread. While the download runs the view keeps
	 * its current image.
	 */
	public static void loadAlbumImage(Activity activity, String albumUrl, ImageView albumView) {
		if (activity == null || albumView == null || albumUrl == null || albumUrl.equals("")) {
			return;
		}
		Bitmap bitmap = null;
		synchronized (lock) {
			requestedUrl = albumUrl;
			if (albumUrl.equals(cachedUrl)) {
				bitmap = cachedBitmap;
			} else if (albumUrl.equals(loadingUrl)) {
				return;
			} else {
				loadingUrl = albumUrl;
			}
		}
		if (bitmap != null) {
			showImage(activity, albumUrl, bitmap, albumView);
		} else {
			new Thread(new PlayingAlbumImage(activity, albumUrl, albumView)).start();
		}
	}

	private static void showImage(final Activity activity, final String albumUrl,
			final Bitmap bitmap, final ImageView albumView) {
		if (activity.isFinishing()) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Position updates ask again and again: leave the view alone when it already shows
				// this bitmap.
				Drawable shown = albumView.getDrawable();
				if (!(shown instanceof BitmapDrawable)
						|| ((BitmapDrawable) shown).getBitmap() != bitmap) {
					albumView.setImageBitmap(bitmap);
				}
			}
		});
	}

	private static Bitmap requestAlbumImage(String albumUrl) throws Exception {
		byte[] data = null;
		URL url = new URL(albumUrl);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.setReadTimeout(10 * 1000);
			urlConn.setInstanceFollowRedirects(true);
			urlConn.connect();
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = urlConn.getInputStream();
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = -1;
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				inputStream.close();
				data = outStream.toByteArray();
			}
		} finally {
			urlConn.disconnect();
		}
		if (data == null || data.length == 0) {
			return null;
		}
		return decodeImage(data);
	}

	/**
	 * Decodes the image, halving it until its larger side fits MAX_IMAGE_SIZE. Returns null when
	 * the data is not an image.
	 */
	private static Bitmap decodeImage(byte[] data) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		int scale = 1;
		int side = Math.max(bounds.outWidth, bounds.outHeight);
		while (side / scale > MAX_IMAGE_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
