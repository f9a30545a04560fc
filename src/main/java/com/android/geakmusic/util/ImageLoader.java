package com.android.geakmusic.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Lazy image loader for album art and device icons. An image is looked up in a memory cache,
 * then in a file cache under the application's cache folder, and only then downloaded on a
 * worker thread. While it loads, the view keeps the image the caller set; a view reused for
 * another URL in the meantime is not overwritten.
 */
public class ImageLoader {

	/** Largest side, in pixels, the decoded images are scaled down to. */
	private static final int REQUIRED_SIZE = 160;
	private static final String CACHE_DIR = "ImageLoader";

	private static LruCache<String, Bitmap> memoryCache;
	private File cacheDir;
	/** The URL each view should show; views are held weakly as adapters recycle them. */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** The URL each view is being loaded for. */
	private Map<ImageView, String> loadingViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/** Download threads shared by every loader; daemon threads so they never hold the process. */
	private static ExecutorService executorService;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		synchronized (ImageLoader.class) {
			if (memoryCache == null) {
				// One memory cache for every loader: an eighth of the heap, counted in KB.
				int maxSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
				memoryCache = new LruCache<String, Bitmap>(maxSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
					}
				};
			}
		}
		cacheDir = new File(context.getCacheDir(), CACHE_DIR);
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		synchronized (ImageLoader.class) {
			if (executorService == null) {
				executorService = Executors.newFixedThreadPool(5, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "ImageLoader");
						thread.setDaemon(true);
						return thread;
					}
				});
			}
		}
	}

	/**
	 * Shows the image at url in imageView. A cached image is set at once; otherwise the view
	 * keeps its current image until the download ends. An empty URL is ignored.
	 */
	public void DisplayImage(String url, ImageView imageView) {
		if (url == null || url.equals("") || imageView == null) {
			return;
		}
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			setBitmap(imageView, bitmap);
			return;
		}
		// Position updates ask for the same image again and again: one load per view and URL.
		if (url.equals(loadingViews.get(imageView))) {
			return;
		}
		loadingViews.put(imageView, url);
		executorService.submit(new PhotosLoader(url, imageView));
	}

	private static void setBitmap(ImageView imageView, Bitmap bitmap) {
		Drawable shown = imageView.getDrawable();
		if (!(shown instanceof BitmapDrawable)
				|| ((BitmapDrawable) shown).getBitmap() != bitmap) {
			imageView.setImageBitmap(bitmap);
		}
	}

	/** True when the view has been given another URL since this load began. */
	private boolean imageViewReused(String url, ImageView imageView) {
		String tag = imageViews.get(imageView);
		return tag == null || !tag.equals(url);
	}

	private class PhotosLoader implements Runnable {
		private String url;
		private ImageView imageView;

		PhotosLoader(String url, ImageView imageView) {
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			try {
				if (!imageViewReused(url, imageView)) {
					bitmap = getBitmap(url);
					if (bitmap != null) {
						memoryCache.put(url, bitmap);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			final Bitmap result = bitmap;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (url.equals(loadingViews.get(imageView))) {
						loadingViews.remove(imageView);
					}
					if (imageViewReused(url, imageView)) {
						return;
					}
					// A failed load leaves the image the caller set.
					if (result != null) {
						setBitmap(imageView, result);
					}
				}
			});
		}
	}

	/**
	 * Reads the image from the file cache, or downloads it into the file cache first.
	 */
	private Bitmap getBitmap(String url) {
		// Util.MD5 keeps only the low byte of each char, so the hash code is added for URLs
		// with other characters.
		File f = new File(cacheDir, Util.MD5(url) + Integer.toHexString(url.hashCode()));
		Bitmap bitmap = decodeFile(f);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			URL imageUrl = new URL(url);
			conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setInstanceFollowRedirects(true);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// Written to a file of its own first, as two views may load the same URL at once.
			tmp = new File(cacheDir, f.getName() + "." + Thread.currentThread().getId() + ".tmp");
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			Util.CopyStream(is, os);
			os.close();
			is.close();
			bitmap = decodeFile(tmp);
			if (bitmap == null) {
				// Not an image, or cut short: do not keep it.
				tmp.delete();
			} else if (!tmp.renameTo(f)) {
				tmp.delete();
			}
			return bitmap;
		} catch (Throwable e) {
			e.printStackTrace();
			if (tmp != null) {
				tmp.delete();
			}
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Decodes a cached file, halving it until both sides are near REQUIRED_SIZE. Returns null when
	 * the file is missing or not an image.
	 */
	private Bitmap decodeFile(File f) {
		if (!f.exists()) {
			return null;
		}
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream stream1 = new FileInputStream(f);
			BitmapFactory.decodeStream(stream1, null, o);
			stream1.close();
			if (o.outWidth <= 0 || o.outHeight <= 0) {
				return null;
			}

			int widthTmp = o.outWidth;
			int heightTmp = o.outHeight;
			int scale = 1;
			while (widthTmp / 2 >= REQUIRED_SIZE && heightTmp / 2 >= REQUIRED_SIZE) {
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream stream2 = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
			stream2.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
