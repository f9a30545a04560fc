/*
 * Collects a network name, security type and password, sends them to the music service as a JSON
 * request, then joins the phone to that network and waits until it reports that SSID before
 * returning to device search. A finish click validates the form, shows a progress dialog, sends
 * customWifiJson(10) through startSetExtraInfo and starts ConnectWifiThread off the UI thread.
 * That task reports to mHandler: 65 stores CurrentSSID and starts RefreshSsidThread, and 66 shows
 * a failure toast. The poll thread posts 64 when it ends, which dismisses the progress dialog,
 * resets the service's renderer list and opens APModeTitleActivity. thread_flag and destroyed are
 * shared between the poll thread, the handler and onDestroy.
 */
package com.android.geakmusic.fragment.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.APModeTitleActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手动添加Wi-Fi. click: ·wifi名称 ·wifi类型 ·wifi密码
 */

public class ManualAddWifiActivity extends Activity{
    private TextView mTitle;
    private ImageView mBackBtn, mFinishBtn;

    private EditText mSSID, mPassWord;
    public SharedPreferences device_info;
    private TextView mWifiType;
    private RelativeLayout mWifiTypeLayout, mPasswordLayout;

    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    private ProgressDialog mProgressDialog;

    /**
     * Dialog position of the chosen security type (0 open, 1 WEP, 2 WPA), passed unchanged to
     * Util.createWifiInfo and to the JSON "ssid_type".
     */
    private int wifiType = 0;
    private String wifiTypeName[] = new String[3];
    /**
     * Captured at the finish click and read later by the background task, the poll thread and the
     * JSON builder, so they must be set before any of those run.
     */
    private String ssid, password;

    private WifiManager wifiManager;
    private WifiInfo currentWifiInfo;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
	super.onCreate( savedInstanceState );
	setContentView( R.layout.manual_add_wifi_activity );
	device_info = getSharedPreferences( "last_select_device", Context.MODE_PRIVATE );
	wifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE);
	// The order of these three entries defines the wifiType values.
	wifiTypeName[0] = getString( R.string.opne_wifi_type );
	wifiTypeName[1] = getString( R.string.wep_wifi_type );
	wifiTypeName[2] = getString( R.string.wpa_wifi_type );
	init();
    }

    private void init() {
	mTitle = (TextView) findViewById( R.id.title_text );
	mBackBtn = (ImageView) findViewById( R.id.title_back_btn );
	mFinishBtn = (ImageView) findViewById( R.id.finish_image );
	mTitle.setText( getString(R.string.manual_adding_wifi ));
	mBackBtn.setOnClickListener( click );
	mFinishBtn.setOnClickListener( click );

	mSSID = (EditText) findViewById( R.id.ssid_name_text );
	mWifiTypeLayout = (RelativeLayout) findViewById( R.id.wifi_type_layout );
	mWifiType = (TextView) findViewById( R.id.type_name_text );
	mPasswordLayout = (RelativeLayout) findViewById( R.id.password_layout );
	mPassWord = (EditText) findViewById( R.id.password_name_text );

	mWifiTypeLayout.setOnClickListener( click );
    }

    View.OnClickListener click = new View.OnClickListener() {

	@Override
	public void onClick( View v ) {
	    switch ( v.getId() ) {
		case R.id.title_back_btn:
		    ManualAddWifiActivity.this.onBackPressed();
		    ManualAddWifiActivity.this.finish();
		    return;
		case R.id.finish_image:
		    ssid = mSSID.getText().toString();
		    password = mPassWord.getText().toString();
		    // An empty SSID, or one for which CharacterFiltering.isContainChinese is true, stops
		    // the flow before anything is sent or shown.
		    if ( ssid == null || ssid.equals( "" ) || CharacterFiltering.isContainChinese( ssid ) ) {
			Toast.makeText( ManualAddWifiActivity.this, getString( R.string.ssid_filtration ), 2000).show();
			return;
		    }
		    // Only type 2 demands a password of at least 8 characters; for example "abc1234" (7)
		    // is rejected for WPA but accepted for WEP, and the open type ignores the password.
		    if ( wifiType == 2 && (password == null || password.length() < 8) ) {
			Toast.makeText( ManualAddWifiActivity.this, getString( R.string.wlan_passwork_error_tips ),
				Toast.LENGTH_SHORT ).show();
			return;
		    }
		    // 自定义Wi-Fi连接流程, 需要显示Dialog
		     mProgressDialog = ProgressDialog.show( ManualAddWifiActivity.this, null,
		     getString( R.string.loading_connect_devices ), true, true);
		    
		     
		    // The request goes to the service before the phone itself joins the network.
		    String paramater = customWifiJson( 10 );
		    GeakMusicService.mMusicService.startSetExtraInfo( paramater );
		    
		  
		    connetionConfiguration( password );
		    return;
		case R.id.wifi_type_layout:
		    createDialog( R.id.wifi_type_layout );
		    mDialog.show();
		    return;
	    }
	}
    };

    private void createDialog( int id ) {
	mBuilder = new AlertDialog.Builder( ManualAddWifiActivity.this );
	switch ( id ) {
	    case R.id.wifi_type_layout:
		// 选择Wi-Fi加密类型 Dialog
		mBuilder.setTitle( getString( R.string.wifi_type ) );
		mBuilder.setItems( wifiTypeName, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick( DialogInterface dialog, int which ) {
			wifiType = which;
			mWifiType.setText( wifiTypeName[wifiType] );
			if ( which == 0 ) {
			    mPasswordLayout.setVisibility( View.GONE );
			} else {
			    mPasswordLayout.setVisibility( View.VISIBLE );
			}
		    }
		} );
		mDialog = mBuilder.create();
		break;
	}
    }

    private void connetionConfiguration(String password) {
	new ConnectWifiThread().execute( password );
    }

    private class ConnectWifiThread extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground( String... params ) {
	    // Uses the ssid, password and wifiType fields rather than the task parameter.
	    WifiConfiguration config = Util.createWifiInfo( ssid, password, wifiType, wifiManager);
	    int index = wifiManager.addNetwork( config );
	    if ( config != null ) {
		// enableNetwork with true also disables the other configured networks, so the phone
		// switches to this one; a false result becomes a null result and message 66.
		boolean flag = wifiManager.enableNetwork(index, true );
		if ( flag ) {
		    if ( GeakMusicService.mMusicService != null ) {
			GeakMusicService.mMusicService.startReStartDlnaService("", 0);
		    }
		    return ssid;
		} else {
		    return null;
		}
	    }

	    return null;
	}

	@Override
	protected void onPostExecute( String result ) {
	    // Runs on the UI thread, so the preference write and message posting happen there.
	    if(result != null){
		// 更新当前SSID
		device_info.edit().putString( "CurrentSSID", result ).commit();
		mHandler.sendEmptyMessage( 65);
	    } else {
		// 连接失败
		mHandler.sendEmptyMessage( 66);
	    }
	    super.onPostExecute( result );
	}

    }

    private boolean thread_flag = true;
    private boolean destroyed = false;

    private class RefreshSsidThread extends Thread {

	@Override
	public void run() {
	    // Checks the connected SSID once per second, accepting both the bare and the quoted form,
	    // because getConnectionInfo can wrap the name in quotes; for ssid Home, Home and "Home"
	    // both match.
	    while ( thread_flag ) {
		currentWifiInfo = wifiManager.getConnectionInfo();
		if ( currentWifiInfo.getSSID() != null
			&& (currentWifiInfo.getSSID().equals( ssid ) || currentWifiInfo.getSSID().equals("\""+ssid+"\"") )) {
		    thread_flag = false;
		}
		try {
		    sleep( 1000 );
		} catch ( InterruptedException e ) {
		    e.printStackTrace();
		}
	    }
	     // Reached both on a match and when onDestroy clears thread_flag, so 64 is posted in
	     // either case.
	     mHandler.sendEmptyMessage( 64);
	}

    }
    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage( Message msg ) {
	    super.handleMessage( msg );
	    switch ( msg.what ) {
		case 64:
		    //刷新完毕设备 Search
		    if ( destroyed ) {
			return;
		    }
		    if ( GeakMusicService.mMusicService != null ) {
			if(mProgressDialog!=null && mProgressDialog.isShowing()){
			    mProgressDialog.dismiss();
			}
			// Clears the service's renderer list, turns its progress display on and posts 63 to
			// its mOtherOperations handler before leaving for APModeTitleActivity.
			GeakMusicService.mMusicService.clearRenderList();
			GeakMusicService.mMusicService.setIsShowProgress(true);
			GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessage( 63 );
			Intent intent = new Intent(ManualAddWifiActivity.this,
							APModeTitleActivity.class);
			intent.putExtra("FragmentMode", "Normal");
			startActivity(intent);
			finish();
		    }
		    return;
		case 65:
		    // 等待当前连接SSID获取结果
		    new RefreshSsidThread().start();
		    return;
		case 66:
		    // 连接失败
		    Toast.makeText( ManualAddWifiActivity.this, getString(R.string.new_pwd_error ), Toast.LENGTH_SHORT ).show();
		    return;
	    }
	}
    };

    /**
     * Produces {"Paramater":{"action_type":n,"hide_ssid":...,"ssid_type":...,"secret":...}}; if a
     * JSONException occurs, the empty string is returned.
     */
    private String customWifiJson( int actiionType ) {
	String paramaterStr = "";
	try {
	    JSONObject objectJson = new JSONObject();
	    JSONObject pJson = new JSONObject();
	    pJson.put( "action_type", actiionType );
	    pJson.put( "hide_ssid", ssid );
	    pJson.put( "ssid_type", wifiType );
	    pJson.put( "secret", password );
	    objectJson.put( "Paramater", pJson );
	    paramaterStr = objectJson.toString();
	} catch ( JSONException e ) {
	    e.printStackTrace();
	}
	return paramaterStr;
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	// Stops the poll loop, which still posts 64 once on exit; the handler then ignores it.
	thread_flag = false;
	destroyed = true;
    }
}
