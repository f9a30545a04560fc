/*
 * Lets the user send at most one feedback request at a time: sendComments checks the input, sets
 * isSending and starts a SendFeedbackThread. postFeedback builds a URL-encoded UTF-8 form, sends
 * it as a fixed-length POST and returns whether the reply code was 200, while any exception in the
 * worker counts as failure. The worker's single outcome message reaches mHandler, which clears
 * isSending, closes the dialog and either finishes the page or leaves the fields for a retry.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.util.MyApplication;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Help and feedback page opened from the about page. The user writes a comment and, optionally,
 * how to be reached; "send" posts both, with the app version and phone model, to the app's
 * server (the host the about page checks for updates) on a worker thread. HTTP 200 counts as
 * received: a toast confirms and the page closes. Otherwise the text stays for another try.
 */
public class FeedBackActivity extends Activity {

	/** Same server as the version check in AboutAppFragment. */
	private static final String FEEDBACK_SERVER = "http://musicupdate.example/";
	private static final String FEEDBACK_PATH = "feedback";

	/**
	 * Page code reported to the service; it keeps the service from opening the search screen over
	 * a comment being written.
	 */
	private static final int FEEDBACK_PAGE = 8;

	/**
	 * What codes mHandler can receive from the worker; each send posts exactly one of them.
	 */
	private static final int SEND_SUCCESS = 1000;
	private static final int SEND_FAIL = 1001;

	private EditText mFeedback;
	private EditText mContactInfo;
	private View mSendComments;
	private ProgressDialog mProgressDialog;
	private SharedPreferences device_info;
	/**
	 * Blocks a second send while one is running; only mHandler clears it, and every worker path,
	 * including an exception, posts one message, so it is always cleared.
	 */
	private boolean isSending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_activity);
		MyApplication.getInstance().addActivity(this);
		// Shared preferences of the speaker pages; only "friendName" is read, sent as the device
		// field.
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		mFeedback = (EditText) findViewById(R.id.feedback);
		mContactInfo = (EditText) findViewById(R.id.contact_info);
		mSendComments = findViewById(R.id.send_comments);
		mSendComments.setOnClickListener(click);
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.send_comments:
				sendComments();
				break;
			default:
				break;
			}
		}
	};

	private void sendComments() {
		if (isSending) {
			return;
		}
		// Both fields are trimmed; only the comment is required, the contact may be empty.
		String content = mFeedback.getText().toString().trim();
		String contact = mContactInfo.getText().toString().trim();
		// An empty comment focuses the field and shows a toast; nothing is sent and isSending
		// stays false.
		if (content.equals("")) {
			mFeedback.requestFocus();
			Toast.makeText(FeedBackActivity.this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		isSending = true;
		hideSoftInput();
		// The last argument makes the dialog not cancelable, so it stays until mHandler dismisses
		// it.
		mProgressDialog = ProgressDialog.show(FeedBackActivity.this, null, getString(R.string.loading), true, false);
		new Thread(new SendFeedbackThread(content, contact)).start();
	}

	private class SendFeedbackThread implements Runnable {
		private String content;
		private String contact;

		public SendFeedbackThread(String content, String contact) {
			this.content = content;
			this.contact = contact;
		}

		@Override
		public void run() {
			// Any exception, such as a connect or read timeout, is reported as SEND_FAIL so the
			// user can try again.
			try {
				if (postFeedback(content, contact)) {
					mHandler.sendEmptyMessage(SEND_SUCCESS);
				} else {
					mHandler.sendEmptyMessage(SEND_FAIL);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(SEND_FAIL);
			}
		}
	}

	/**
	 * Posts the form "content, contact, version, model, device" and reports whether the server
	 * answered 200.
	 */
	private boolean postFeedback(String content, String contact) throws Exception {
		StringBuilder body = new StringBuilder();
		// Each value is URL-encoded as UTF-8 so non-ASCII text survives; a null Build.MODEL is
		// sent as empty, and getVerName never returns null.
		body.append("content=").append(URLEncoder.encode(content, "UTF-8"));
		body.append("&contact=").append(URLEncoder.encode(contact, "UTF-8"));
		body.append("&version=").append(URLEncoder.encode(getVerName(), "UTF-8"));
		body.append("&model=").append(URLEncoder.encode(Build.MODEL == null ? "" : Build.MODEL, "UTF-8"));
		String friendName = device_info.getString("friendName", "");
		body.append("&device=").append(URLEncoder.encode(friendName, "UTF-8"));
		// The bytes are built first because fixed-length streaming needs the exact count; for
		// example "content=a&contact=&version=&model=&device=" is 42 bytes.
		byte[] data = body.toString().getBytes("UTF-8");

		URL url = new URL(FEEDBACK_SERVER + FEEDBACK_PATH);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		try {
			// 5 s to connect and 10 s to read; exceeding either throws, which run reports as
			// failure.
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.setReadTimeout(10 * 1000);
			urlConn.setRequestMethod("POST");
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sets Content-Length to data.length; the write below sends exactly those bytes.
			urlConn.setFixedLengthStreamingMode(data.length);
			OutputStream out = urlConn.getOutputStream();
			out.write(data);
			out.flush();
			out.close();
			// Only 200 counts as received; other 2xx codes such as 201 or 204 are reported as
			// failure.
			return urlConn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			// In finally so the connection is released on success, failure and exception alike.
			urlConn.disconnect();
		}
	}

	private String getVerName() {
		String verName = "";
		try {
			verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// versionName can be null, and URLEncoder.encode would throw on null, so it becomes empty.
		return verName == null ? "" : verName;
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared before the finishing check so the flag resets even when the page is closing.
			isSending = false;
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// No toast and no finish when the activity is already finishing.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case SEND_SUCCESS:
				Toast.makeText(FeedBackActivity.this, getString(R.string.feedback_success), Toast.LENGTH_SHORT).show();
				finish();
				break;
			case SEND_FAIL:
				Toast.makeText(FeedBackActivity.this, getString(R.string.connect_net_fail), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	private void hideSoftInput() {
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with addFlag(1) in onStop, so the flag follows the page's visibility.
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsPlayingPage(FEEDBACK_PAGE);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyApplication.getInstance().addFlag(1);
		// Hides the keyboard when the page leaves the screen.
		hideSoftInput();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing so it is not left attached to a destroyed window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
