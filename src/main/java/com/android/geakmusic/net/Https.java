package com.android.geakmusic.net;

import com.android.geakmusic.util.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP helpers for the online catalogues. Each call opens one HttpURLConnection to the URL
 * exactly as given (http or https), waits at most 5 s to connect and reads the body as UTF-8.
 * Only HTTP 200 counts as an answer; any other code gives an empty string.
 */
public class Https {

	private static final int CONNECT_TIMEOUT = 5 * 1000;
	private static final int READ_TIMEOUT = 10 * 1000;

	/**
	 * GET that never fails: returns the body, or "" on any error or non-200 code, so callers can
	 * test the result with equals("").
	 */
	public static String httpURLGet(String path) {
		try {
			return doHttpUrlGet(path);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * GET that reports connection errors to the caller. A non-200 code returns "".
	 */
	public static String doHttpUrlGet(String path) throws Exception {
		String result = "";
		URL url = new URL(path);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			urlConn.setConnectTimeout(CONNECT_TIMEOUT);
			urlConn.setReadTimeout(READ_TIMEOUT);
			urlConn.setRequestMethod("GET");
			urlConn.connect();
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = urlConn.getInputStream();
				result = Util.readAsString(inputStream, "UTF-8");
			}
		} finally {
			urlConn.disconnect();
		}
		return result;
	}

	/**
	 * POST of the given body (UTF-8) to the URL. Returns the reply body, or "" on any error or
	 * non-200 code.
	 */
	public static String doHttpPost(String path, String body) {
		String result = "";
		HttpURLConnection urlConn = null;
		try {
			URL url = new URL(path);
			urlConn = (HttpURLConnection) url.openConnection();
			urlConn.setConnectTimeout(CONNECT_TIMEOUT);
			urlConn.setReadTimeout(READ_TIMEOUT);
			urlConn.setRequestMethod("POST");
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			byte[] data = (body == null ? "" : body).getBytes("UTF-8");
			urlConn.setFixedLengthStreamingMode(data.length);
			OutputStream outputStream = urlConn.getOutputStream();
			outputStream.write(data);
			outputStream.flush();
			outputStream.close();
			if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream inputStream = urlConn.getInputStream();
				result = Util.readAsString(inputStream, "UTF-8");
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "";
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return result;
	}
}
