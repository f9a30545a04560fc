/*
 * Lets the user sign in with an account name and password, fetches an access token over HTTP, and
 * pushes the resulting account details to the last selected device. A login click starts
 * LoginThread, which posts the credentials as a form to the token endpoint; parseAccountInfoJson
 * stores the returned token in currentDouban and starts SetAccountInfoThread, which sends the JSON
 * from accountInfoJson to the device through the music service. Every outcome is reported as a
 * message code to mHandler, which dismisses the progress dialog, hides the keyboard and shows a
 * toast. onActivityCreated must run before any click, because it sets type, the preferences and
 * the views the listeners use.
 */
package com.android.geakmusic.fragment.douban;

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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DoubanNewAccountFragment extends Fragment {
    /**
     * Filled from a string resource in onActivityCreated; only the sign-up button uses it, to open
     * that address in a viewer.
     */
    private String loginUrl = "";
    private EditText mBaiduAccount;
    private EditText mBaiduPassword;
    private Button mLogin;
    private Button mSignUp;
    /**
     * Taken from the "accountType" argument; both listeners act only when it equals
     * ACCOUNT_TYPE_DOUBAN (5), so any other value makes both buttons do nothing.
     */
    private int type;
    /**
     * Set on the UI thread at click time and read later from worker threads by accountInfoJson and
     * parseAccountInfoJson.
     */
    private String account;
    private String password;
    /**
     * Preferences of the last selected device; SetAccountInfoThread reads its "uuid" entry to
     * address the device.
     */
    private SharedPreferences device_info;

    private ProgressDialog mProgressDialog;

    private static final int ACCOUNT_TYPE_DOUBAN = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View topView = inflater.inflate(R.layout.baidu_account_fragment, container, false);
        return topView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (GeakMusicService.mMusicService != null) {
            GeakMusicService.mMusicService.setCurrentFragment(this);
        }
        if (getActivity() != null) {
            device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
            type = getArguments().getInt("accountType");
            loginUrl = getString(R.string.douban_login_url);
            // Views are looked up through the activity rather than the inflated view, which works
            // only once the fragment's view is attached, hence this callback.
            mBaiduAccount = (EditText) getActivity().findViewById(R.id.baidu_account);
            mBaiduPassword = (EditText) getActivity().findViewById(R.id.baidu_password);
            mLogin = (Button) getActivity().findViewById(R.id.login);
            mLogin.setOnClickListener(click);
            mSignUp = (Button) getActivity().findViewById(R.id.sign_up);
            mSignUp.setOnClickListener(clickSignUp);
        }
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (type) {
            case ACCOUNT_TYPE_DOUBAN:
                account = mBaiduAccount.getText().toString();
                password = mBaiduPassword.getText().toString();
                // Only fully empty fields are rejected; whitespace-only input still goes to the
                // server.
                if (account.equals("") || password.equals("")) {
                    mHandler.sendEmptyMessage(NEW_ACCOUNT_NULL);
                } else {
                    // The worker starts before the dialog is assigned, but its result is handled
                    // on the UI thread after this click returns, so the handler always sees the
                    // dialog. Cancelling the dialog does not stop the request.
                    new Thread(new LoginThread(account, password)).start();
                    if (getActivity() != null) {
                        mProgressDialog = ProgressDialog.show(getActivity(), null,
                                getString(R.string.account_logining), true, true);
                    }
                }
                break;
            }
        }
    };

    View.OnClickListener clickSignUp = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (type) {
            case ACCOUNT_TYPE_DOUBAN:
                Uri uri = Uri.parse(loginUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getActivity().startActivity(intent);
                break;
            }
        }
    };

    /**
     * Filled by parseAccountInfoJson and handed to the service; accountInfoJson reads its token
     * back when building the device payload.
     */
    private AccountInfo currentDouban = new AccountInfo();

    /**
     * Message codes sent to mHandler; each selects one toast in handleMessage.
     */
    private static final int NEW_ACCOUNT_NULL = 1000;
    private static final int LOGIN_FAIL = 1001;
    private static final int ADD_ACCOUNT_SUCCESS = 1002;
    private static final int ADD_ACCOUNT_FAIL = 1003;
    private static final int CONNECT_DEVICE_FAIL = 1004;
    private static final int CONNECT_NET_FAIL = 1005;

    /**
     * Pushes the account to the device: a zero return from ctrlPointSetAccountInfo means success,
     * while any other value or an empty payload reports a device failure. When the service is null
     * no message is sent, so the progress dialog stays up until the user cancels it.
     */
    private class SetAccountInfoThread extends Thread {
        @Override
        public void run() {
            if (GeakMusicService.mMusicService != null) {
                // Falls back to "GeakAudio" when no device uuid has been saved.
                String deviceUUID = device_info.getString("uuid", "GeakAudio");
                String accountInfoJson = accountInfoJson();
                if (accountInfoJson != null && !accountInfoJson.equals("")) {
                    int back = GeakMusicService.mMusicService.ctrlPointSetAccountInfo(deviceUUID,
                            accountInfoJson);
                    if (back == 0) {
                        mHandler.sendEmptyMessage(ADD_ACCOUNT_SUCCESS);
                    } else {
                        mHandler.sendEmptyMessage(CONNECT_DEVICE_FAIL);
                    }
                } else {
                    mHandler.sendEmptyMessage(CONNECT_DEVICE_FAIL);
                }
            }
        }
    }

    /**
     * The handler is bound to the thread that created the fragment, so the dialog and toast work
     * runs there and not on the worker threads that post the codes.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every code, so any result, success or failure, ends the progress dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (getActivity() != null && getActivity().getCurrentFocus() != null
                    && getActivity().getCurrentFocus().getWindowToken() != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // A detached fragment has no activity for toasts or navigation, so late results are
            // dropped.
            if (getActivity() != null) {
                switch (msg.what) {
                case NEW_ACCOUNT_NULL:
                    Toast.makeText(getActivity(), getString(R.string.new_account_null),
                            Toast.LENGTH_SHORT).show();
                    break;
                case LOGIN_FAIL:
                    Toast.makeText(getActivity(), getString(R.string.new_account_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case ADD_ACCOUNT_SUCCESS:
                    Toast.makeText(getActivity(), getString(R.string.add_new_account_correct),
                            Toast.LENGTH_SHORT).show();
                    // After a successful add, the screen is left as if Back had been pressed.
                    getActivity().onBackPressed();
                    break;
                case ADD_ACCOUNT_FAIL:
                    Toast.makeText(getActivity(), getString(R.string.add_new_account_error),
                            Toast.LENGTH_SHORT).show();
                    break;
                case CONNECT_DEVICE_FAIL:
                    Toast.makeText(getActivity(), getString(R.string.connect_device_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                case CONNECT_NET_FAIL:
                    Toast.makeText(getActivity(), getString(R.string.connect_net_fail),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };

    /**
     * Runs on LoginThread's thread. The flag and type are set before the keys are read, so a
     * response missing "access_token" or "douban_user_name" leaves currentDouban partly updated
     * and reports CONNECT_NET_FAIL. For example, {"access_token":"abc","douban_user_name":"bob"}
     * stores token abc and user id bob. The password comes from the fragment field, which the
     * click set to the same value LoginThread sent.
     */
    public void parseAccountInfoJson(String pasreJson) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(pasreJson);
            currentDouban.setFlag(1);
            currentDouban.setType(ACCOUNT_TYPE_DOUBAN);
            String token = jsonObj.getString("access_token");
            String userId = jsonObj.getString("douban_user_name");
            currentDouban.setToken(token);
            currentDouban.setUserId(userId);
            currentDouban.setPassword(password);
            GeakMusicService.mMusicService.setCurrentDouban(currentDouban);
            new Thread(new SetAccountInfoThread()).start();
        } catch (JSONException e) {
            mHandler.sendEmptyMessage(CONNECT_NET_FAIL);
            e.printStackTrace();
        }
    }

    /**
     * Builds {"AccountInfo":{"type":5,"user_id":<typed account>,"password":...,"token":...}};
     * user_id is the name the user typed, not the user name from the response. It returns "" on
     * JSONException, which the caller treats as a device failure.
     */
    private String accountInfoJson() {
        String jsonString = "";
        JSONObject setObject;
        try {
            setObject = new JSONObject();
            JSONObject object = new JSONObject();
            setObject.put("type", type);
            setObject.put("user_id", account);
            setObject.put("password", password);
            setObject.put("token", currentDouban.getToken());
            object.put("AccountInfo", setObject);
            jsonString = object.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Keeps its own copies of the credentials, captured at click time, shadowing the fragment
     * fields of the same names.
     */
    class LoginThread extends Thread {
        private String doubanBasePath = "https://www.douban.com/service/auth2/token";
        private String account = null;
        private String password = null;

        public LoginThread(String account, String password) {
            this.account = account;
            this.password = password;
        }

        @Override
        public void run() {
            HttpPost httpPost = new HttpPost(doubanBasePath);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("client_id", "YOUR_DOUBAN_CLIENT_ID"));
            params.add(new BasicNameValuePair("client_secret", "YOUR_DOUBAN_CLIENT_SECRET"));
            params.add(new BasicNameValuePair("redirect_uri", "https://www.example.com/back"));
            // Uses the password grant, so the typed username and password are exchanged directly
            // for a token.
            params.add(new BasicNameValuePair("grant_type", "password"));
            params.add(new BasicNameValuePair("username", account));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("app_name", "radio_geakmusic"));
            params.add(new BasicNameValuePair("version", "1"));
            params.add(new BasicNameValuePair("client",
                    "s:mobile%124y:android%124f:603%124m:Douban%124d:-1081994751%124e:Geak%20Eye"));
            HttpResponse httpResponse;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                httpResponse = httpClient.execute(httpPost);
                // Only status 200 counts as a reply; any other status, such as a rejected
                // password, is reported as LOGIN_FAIL, while an empty 200 body counts as a network
                // failure.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String back = EntityUtils.toString(httpResponse.getEntity());
                    if (back != null && !back.equals("")) {
                        parseAccountInfoJson(back);
                    } else {
                        mHandler.sendEmptyMessage(CONNECT_NET_FAIL);
                    }
                } else {
                    mHandler.sendEmptyMessage(LOGIN_FAIL);
                }
            } catch (ClientProtocolException e) {
                mHandler.sendEmptyMessage(CONNECT_NET_FAIL);
                e.printStackTrace();
            } catch (IOException e) {
                mHandler.sendEmptyMessage(CONNECT_NET_FAIL);
                e.printStackTrace();
            } finally {
                // The connection manager is shut down whether the request succeeded or threw;
                // parsing and the start of SetAccountInfoThread have already happened by then.
                httpClient.getConnectionManager().shutdown();
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the fragment stops, so it does not stay open over the next
        // screen.
        if (getActivity() != null && getActivity().getCurrentFocus() != null
                && getActivity().getCurrentFocus().getWindowToken() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                    .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
