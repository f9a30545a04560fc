/*
 * Stand-in for the Ximalaya open SDK class CommonRequest; not the vendor's code. Written from the
 * callers in app/MusicApplication and ximalaya/*.java. It does the real work against a catalogue
 * server reached at http://api.ximalaya.com (the local content stand-in answers there).
 *
 * Every call is GET http://api.ximalaya.com<path>?<params>, where params are the caller's map,
 * URL-encoded (UTF-8, space as "+") and sorted by name, plus count=<default page size> when the caller gives
 * no count. The app secret given to init() goes in the request header X-App-Secret.
 * An answer is a JSON object; a non-200 status or a top-level non-zero "error_code" (with
 * "error_msg") is reported through onError. Fields not listed are ignored.
 *
 *   getCategories             /categories/list        count
 *       {"categories":[{"id":1,"category_name":"...","cover_url_small":"http://..."}]}
 *   getTags                   /v2/tags/list           category_id, type ("0"), count
 *       {"tags":[{"tag_name":"..."}]}
 *   getAlbums                 /v2/albums/list         category_id, tag_name, page (from 1), count
 *       {"albums":[{"id":1,"album_title":"...","cover_url_small":"http://..."}]}
 *   getTracks                 /albums/browse          album_id, sort ("asc"), page (from 1), count
 *       {"tracks":[{"id":1,"track_title":"...","cover_url_small":"http://...",
 *                   "play_url_64":"http://..."}]}
 *   getAnnouncerCategoryList  /announcers/categories  count
 *       {"announcer_categories":[{"id":1,"vcategory_name":"..."}]}
 *   getAnnouncerList          /announcers/list        vcategory_id, calc_dimension ("1"), count
 *       {"announcers":[{"announcer_id":1,"nickname":"..."}]}
 *   getAlbumsByAnnouncer      /albums/by_announcer    aid, page (from 1), count
 *       {"albums":[{"id":1,"album_title":"...","cover_url_small":"http://..."}]}
 *
 * A page past the last one answers an empty list; the callers stop paging on an empty page.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerCategoryList;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerList;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

/**
 * Catalogue requests. Each call fetches on a background thread, parses the JSON answer into the
 * model class and hands it to the callback on the main thread.
 */
public class CommonRequest {

	private static final String BASE_URL = "http://api.ximalaya.com";

	/** onError code when the server cannot be reached or the connection breaks. */
	private static final int ERROR_NETWORK = -1;
	/** onError code when the answer is not the expected JSON. */
	private static final int ERROR_PARSE = -2;

	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 10000;

	private static CommonRequest sInstance;

	private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CommonRequest");
			t.setDaemon(true);
			return t;
		}
	});

	private Context mContext;
	private String mAppSecret;
	private int mDefaultPagesize = 20;

	private CommonRequest() {
	}

	/** The single instance (the name's spelling is the callers'). */
	public static synchronized CommonRequest getInstanse() {
		if (sInstance == null) {
			sInstance = new CommonRequest();
		}
		return sInstance;
	}

	/** Keeps the application context and the app secret sent with every request. */
	public synchronized void init(Context context, String appSecret) {
		mContext = context == null ? null : context.getApplicationContext();
		mAppSecret = appSecret;
	}

	/** Page size sent as count when a caller gives none. */
	public synchronized void setDefaultPagesize(int size) {
		if (size > 0) {
			mDefaultPagesize = size;
		}
	}

	public static void getCategories(Map<String, String> params, IDataCallBack<CategoryList> callback) {
		request("/categories/list", params, callback, CategoryList::new);
	}

	public static void getTags(Map<String, String> params, IDataCallBack<TagList> callback) {
		request("/v2/tags/list", params, callback, TagList::new);
	}

	public static void getAlbums(Map<String, String> params, IDataCallBack<AlbumList> callback) {
		request("/v2/albums/list", params, callback, AlbumList::new);
	}

	public static void getTracks(Map<String, String> params, IDataCallBack<TrackList> callback) {
		request("/albums/browse", params, callback, TrackList::new);
	}

	public static void getAnnouncerCategoryList(Map<String, String> params,
			IDataCallBack<AnnouncerCategoryList> callback) {
		request("/announcers/categories", params, callback, AnnouncerCategoryList::new);
	}

	public static void getAnnouncerList(Map<String, String> params, IDataCallBack<AnnouncerList> callback) {
		request("/announcers/list", params, callback, AnnouncerList::new);
	}

	public static void getAlbumsByAnnouncer(Map<String, String> params, IDataCallBack<AlbumList> callback) {
		request("/albums/by_announcer", params, callback, AlbumList::new);
	}

	/**
	 * Turns one answer object into the model the callback expects.
	 */
	private interface Parser<T> {
		T parse(JSONObject json) throws JSONException;
	}

	/**
	 * Builds the URL now (so later changes to the caller's map do not matter), then fetches and
	 * parses on a background thread and reports on the main thread.
	 */
	private static <T> void request(String path, Map<String, String> params,
			final IDataCallBack<T> callback, final Parser<T> parser) {
		final String url;
		final String secret;
		CommonRequest self = getInstanse();
		synchronized (self) {
			url = BASE_URL + path + "?" + buildQuery(params, self.mDefaultPagesize);
			secret = self.mAppSecret;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setRequestProperty("Accept", "application/json");
					if (secret != null) {
						conn.setRequestProperty("X-App-Secret", secret);
					}
					int status = conn.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						String body = readBody(conn.getErrorStream());
						postError(callback, status, errorMessage(body, "HTTP " + status + " for " + url));
						return;
					}
					String body = readBody(conn.getInputStream());
					JSONObject json;
					try {
						json = new JSONObject(body);
					} catch (JSONException e) {
						postError(callback, ERROR_PARSE, "not a JSON object: " + e.getMessage());
						return;
					}
					int errorCode = json.optInt("error_code", 0);
					if (errorCode != 0) {
						postError(callback, errorCode, json.optString("error_msg", "error " + errorCode));
						return;
					}
					T result;
					try {
						result = parser.parse(json);
					} catch (JSONException e) {
						postError(callback, ERROR_PARSE, e.getMessage());
						return;
					}
					postSuccess(callback, result);
				} catch (IOException e) {
					postError(callback, ERROR_NETWORK, String.valueOf(e.getMessage()));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/**
	 * The caller's params sorted by name and URL-encoded; count is added from the default page
	 * size when missing. Null names or values are left out.
	 */
	private static String buildQuery(Map<String, String> params, int defaultPagesize) {
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null) {
					sorted.put(entry.getKey(), entry.getValue());
				}
			}
		}
		if (!sorted.containsKey("count")) {
			sorted.put("count", String.valueOf(defaultPagesize));
		}
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
		}
		return query.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String readBody(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/** The server's error_msg when the error body carries one, else fallback. */
	private static String errorMessage(String body, String fallback) {
		try {
			String msg = new JSONObject(body).optString("error_msg", "");
			if (msg.length() > 0) {
				return msg;
			}
		} catch (JSONException e) {
			// not JSON: use the fallback
		}
		return fallback;
	}

	private static <T> void postSuccess(final IDataCallBack<T> callback, final T result) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(result);
			}
		});
	}

	private static void postError(final IDataCallBack<?> callback, final int code, final String message) {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onError(code, message);
			}
		});
	}
}
