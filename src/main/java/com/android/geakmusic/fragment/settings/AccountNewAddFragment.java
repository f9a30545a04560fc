/*
 * Logs in a type-5 account with the entered name and password and stores it on the selected
 * device. Tapping Login starts LoginThread, which sends a password-grant token request. On HTTP
 * 200, parseAccountInfoJson fills currentDouban and the service with the token and user name.
 * LoginThread then starts SetAccountInfoThread, which sends the account as JSON to the device with
 * the saved uuid and, on success, rebuilds the service's type-5 list with changeAccount. Each
 * outcome posts a code to mHandler, which dismisses the dialog and shows a toast; for any other
 * type both buttons do nothing.
 */
package com.android.geakmusic.fragment.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.custom.AccountInfo;
import com.android.geakmusic.ui.GeakMusicService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountNewAddFragment extends Fragment{

	private Button mLogin;
	private Button mSignUp;
	private EditText mBaiduAccount;
	private EditText mBaiduPassword;
	private SharedPreferences device_info;
	private ProgressDialog mProgressDialog;
	private String uuid;
	private String account;
	private String password;
	/**
	 * Written by parseAccountInfoJson and read by accountInfoJson; stays empty until a token reply
	 * parses.
	 */
	private String token = "";
	private AccountInfo currentDouban;
	private String loginUrl = "";
	/**
	 * The accountType argument; only 5 makes the buttons act, and it is also stored in the device
	 * JSON and the new list entry.
	 */
	private int type;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.baidu_account_fragment,
				container, false);

		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			device_info = getActivity().getSharedPreferences("last_select_device",
					0);
			// getArguments() must not be null here; a Bundle without the key yields 0, which
			// leaves both buttons inert.
			type = getArguments().getInt("accountType");
			loginUrl = getString(R.string.douban_login_url);

			
			mBaiduAccount = (EditText) getActivity().findViewById(R.id.baidu_account);
			mBaiduPassword = (EditText) getActivity().findViewById(R.id.baidu_password);
			mLogin = (Button) getActivity().findViewById(R.id.login);
			mLogin.setOnClickListener(click);
			mSignUp = (Button) getActivity().findViewById(R.id.sign_up);
			mSignUp.setOnClickListener(clickSignUp);
		}
	}

	/**
	 * Copies both inputs into the account and password fields on each tap, because
	 * parseAccountInfoJson, accountInfoJson and changeAccount read those fields. Empty input posts
	 * 1000 instead of starting a request.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch(type) {
			
				case 5:
					account = mBaiduAccount.getText().toString();
					password = mBaiduPassword.getText().toString();
					if (account.equals("") || password.equals("")) {
						mHandler.sendEmptyMessage(1000);
						break;
					}
					new Thread(new LoginThread(account, password)).start();
					
					if (getActivity() != null) {
						// Shown only after the thread starts; every handler message dismisses it,
						// whichever outcome arrives.
						mProgressDialog = ProgressDialog.show(getActivity(), null,
								getString(R.string.account_logining), true, true);
					}
					break;
				default:
					break;
			}
		}
	};
	
	View.OnClickListener clickSignUp = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch(type) {
			
				case 5:
					// Opens the R.string.douban_login_url address in whichever app handles
					// ACTION_VIEW.
					Uri uri = Uri.parse(loginUrl);     
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);     
					if (getActivity() != null) {
						getActivity().startActivity(intent);
					}
					break;
				default:
					break;
			}
		}
	};


	/**
	 * Each message first dismisses the progress dialog, then, if still attached, toasts: 1000
	 * empty input, 1001 login failed, 1002 saved and goes back, 1004 device write failed.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if (getActivity() != null) {
				switch(msg.what){
				case 1000:
					Toast.makeText(getActivity(), getString(R.string.new_account_null), Toast.LENGTH_SHORT).show();
					break;
				case 1001:
					Toast.makeText(getActivity(), getString(R.string.new_account_error), Toast.LENGTH_SHORT).show();
					break;
				case 1002:
					Toast.makeText(getActivity(), getString(R.string.add_new_account_correct), Toast.LENGTH_SHORT).show();
					getActivity().onBackPressed();
					break;
				case 1003:
					Toast.makeText(getActivity(), getString(R.string.add_new_account_error), Toast.LENGTH_SHORT).show();
					break;
				case 1004:
					Toast.makeText(getActivity(), getString(R.string.connect_device_fail), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};
	
	/**
	 * Keeps its own copy of the credentials for the form body.
	 */
	class LoginThread extends Thread{

		private String account;
		private String password;
		private String doubanBasePath = "https://www.douban.com/service/auth2/token";

		public LoginThread(String account, String password) {
			
			this.account = account;
			this.password = password;
		}

		@Override
		public void run() {
			
			HttpPost httpPost = new HttpPost(doubanBasePath);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
			params.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
			params.add(new BasicNameValuePair("redirect_uri", "https://www.example.com/back"));
			// The OAuth 2 password grant trades the user name and password directly for an
			// access_token in the JSON reply.
			params.add(new BasicNameValuePair("grant_type", "password"));
			params.add(new BasicNameValuePair("username", account));
			params.add(new BasicNameValuePair("password", password));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				// UTF-8 form encoding keeps non-ASCII names and passwords intact.
				httpPost.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// A status other than 200, an empty body, or a reply missing the expected keys
				// each end in 1001.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					String result = EntityUtils.toString(httpResponse.getEntity());
					if (result == null || result.equals("")) {
						mHandler.sendEmptyMessage(1001);
						return;
					}
					parseAccountInfoJson(result);
					if (currentDouban == null) {
						mHandler.sendEmptyMessage(1001);
						return;
					}
					// Saving to the device runs on a further thread, started only after a token
					// was parsed.
					new Thread(new SetAccountInfoThread()).start();
				} else {
					mHandler.sendEmptyMessage(1001);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1001);
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(1001);
			} finally {
				// Runs on every path, including the early returns, so the client's connections
				// always close.
				httpClient.getConnectionManager().shutdown();
			}
		}	
	}
	
	/**
	 * Builds currentDouban with flag 1 and type 5 from the reply's access_token and
	 * douban_user_name. A missing key throws JSONException and leaves currentDouban null, which
	 * LoginThread checks. On success the account is handed to the service before the device has
	 * accepted it.
	 */
	public void parseAccountInfoJson(String result) {

		currentDouban = new AccountInfo();
		try {
			JSONObject jsonObj = new JSONObject(result);
			currentDouban.setFlag(1);
			currentDouban.setType(5);
			token = jsonObj.getString("access_token");
			String userId = jsonObj.getString("douban_user_name");
			
			currentDouban.setToken(token);
			currentDouban.setUserId(userId);
			currentDouban.setPassword(password);
			
			GeakMusicService.mMusicService.setCurrentDouban(currentDouban);
			
		} catch (JSONException e) {
			e.printStackTrace();
			currentDouban = null;
		}
	}
	
	
	private class SetAccountInfoThread extends Thread {
		

		@Override
		public void run() {
			// If the service is gone, nothing is sent or posted.
			if (GeakMusicService.mMusicService != null) {
				uuid = device_info.getString("uuid", "GeakAudio");
				String content = accountInfoJson();
				// An empty string from accountInfoJson means JSON building failed, so the device
				// is never called.
				if (content == null || content.equals("")) {
					mHandler.sendEmptyMessage(1004);
					return;
				}
				int ret = GeakMusicService.mMusicService.ctrlPointSetAccountInfo(uuid, content);
				// Only 0 counts as success; any other result posts 1004 and leaves the service
				// list unchanged.
				if (ret == 0) {
					List<AccountInfo> tempList = new ArrayList<AccountInfo>();
					tempList = GeakMusicService.mMusicService.getDoubanList();
					// A null list from the service is handled as an empty one.
					if (tempList == null) {
						tempList = new ArrayList<AccountInfo>();
					}
					tempList = changeAccount(tempList);
					GeakMusicService.mMusicService.setDoubanList(tempList);
					mHandler.sendEmptyMessage(1002);
				} else {
					mHandler.sendEmptyMessage(1004);
				}
			}
		}	
	}
	
	// Moves the previously current account to the end and appends the new account as current.
	private List<AccountInfo> changeAccount(List<AccountInfo> tempList) {
		
		// Builds a new list but keeps the same AccountInfo objects, so clearing the flag also
		// changes that entry in the service's list. E.g. [A(0), B(1), C(0)] becomes [A, C, B(0)],
		// then N(1) is appended: [A, C, B, N]. Only the first flagged entry moves, and an entry
		// with the same user id is not removed.
		List<AccountInfo> changeList = new ArrayList<AccountInfo>();
		changeList.addAll(tempList);
		
		int size = changeList.size();
		for (int i=0; i<size; i++) {
			if (changeList.get(i).getFlag() == 1) {
				AccountInfo flagAccount = changeList.get(i);
				flagAccount.setFlag(0);
				changeList.remove(i);
				changeList.add(flagAccount);
				break;
			}
		}
		
		AccountInfo newAccount = new AccountInfo();
		newAccount.setFlag(1);
		newAccount.setType(type);
		newAccount.setUserId(account);
		newAccount.setPassword(password);
		
		changeList.add(newAccount);
		
		return changeList;	
	}
	
	
	/**
	 * Wraps type, user_id, password and token under "AccountInfo", e.g.
	 * {"AccountInfo":{"type":5,"user_id":…,"password":…,"token":…}}; on JSONException it returns
	 * the empty string, which SetAccountInfoThread reports as 1004.
	 */
	private String accountInfoJson() {

		String content ="";

		try {
			JSONObject jsonObj = new JSONObject();
			JSONObject jobj = new JSONObject();
			jobj.put("type", type);
			jobj.put("user_id", account);
			jobj.put("password", password);
			jobj.put("token", token);
			jsonObj.put("AccountInfo", jobj);
			content = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return content;	
	}

	/**
	 * Hides the soft keyboard when the fragment stops, e.g. after going back on success, but only
	 * when a focused view has a window token.
	 */
	public void onStop() {
		super.onStop();

		if (getActivity()!=null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
