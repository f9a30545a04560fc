/*
 * Edits the device's own access-point name, its security (open or WPA) and its password. At
 * startup a GetExtraInfo thread asks the music service, with action type 11 and the saved device
 * uuid, for the current settings. It parses them into renameInfo and posts 1001, which fills the
 * form on the main thread. A finish click validates the input and opens a confirmation dialog.
 * Only the positive button sends customWifiJson(11) through startSetExtraInfo, and it then closes
 * the activity.
 */
package com.android.geakmusic.fragment.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.custom.RenameDeviceWiFiInfo;
import com.android.geakmusic.ui.GeakMusicService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AP模式修改Wi-Fi名称和密码.
 */

public class RenameAPWiFiNameActivity extends Activity {
    private TextView mTitle;
    private ImageView mBackBtn, mFinishBtn;

    private EditText mSSID, mPassWord;
    public SharedPreferences device_info;
    private TextView mWifiType;
    private RelativeLayout mWifiTypeLayout, mPasswordLayout;

    private AlertDialog.Builder mBuilder;
    private AlertDialog mDialog;

    /**
     * channel is fixed at 4 and sent unchanged. wifiType is 0 or 2 after a dialog choice, but
     * after the fetch it holds whatever value the device reported.
     */
    private int wifiType = 0, channel = 4;
    /**
     * Only two labels exist; the second is shown for any non-zero type.
     */
    private String wifiTypeName[] = new String[2];
    private String ssid, password;
    private RenameDeviceWiFiInfo renameInfo;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
	super.onCreate( savedInstanceState );
	setContentView( R.layout.manual_add_wifi_activity );
	device_info = getSharedPreferences( "last_select_device", Context.MODE_PRIVATE );
	wifiTypeName[0] = getString( R.string.opne_wifi_type );
	wifiTypeName[1] = getString( R.string.wpa_wifi_type );
	init();
    }

    private void init() {
	// The fetch starts before the views are looked up; this works because the result is applied
	// only when the handler runs on the main thread, after onCreate has returned.
	new Thread( new GetExtraInfo( 11 ) ).start();
	mTitle = (TextView) findViewById( R.id.title_text );
	mBackBtn = (ImageView) findViewById( R.id.title_back_btn );
	mFinishBtn = (ImageView) findViewById( R.id.finish_image );
	mTitle.setText( getString( R.string.ap_wifi_rename ) );
	mBackBtn.setOnClickListener( click );
	mFinishBtn.setOnClickListener( click );

	mSSID = (EditText) findViewById( R.id.ssid_name_text );
	// Caps the SSID input at 16 characters.
	mSSID.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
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
		    onBackPressed();
		    finish();
		    return;
		case R.id.finish_image:
		    ssid = mSSID.getText().toString();
		    password = mPassWord.getText().toString();
		    // Any non-zero type needs a password of at least 8 characters. This check runs before
		    // the SSID check, so a short password is reported first.
		    if ( wifiType != 0 && (password == null || password.length() < 8) ) {
			Toast.makeText( RenameAPWiFiNameActivity.this, getString( R.string.wlan_passwork_error_tips ),
				Toast.LENGTH_SHORT ).show();
			return;
		    }
		    if ( ssid == null || ssid.equals( "" ) || CharacterFiltering.isContainChinese( ssid ) ) {
			Toast.makeText( RenameAPWiFiNameActivity.this, getString( R.string.ssid_filtration ), 2000).show();
			return;
		    }

		    // 弹出确认修改对话框
		    dialog();
		    return;
		case R.id.wifi_type_layout:
		    createDialog( R.id.wifi_type_layout );
		    mDialog.show();
		    return;
	    }
	}
    };

    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage( Message msg ) {
	    super.handleMessage( msg );
	    switch ( msg.what ) {
		case 1001:
		    // The device's values overwrite both the fields and the form. The password is only
		    // filled in when the type is non-zero.
		    ssid = renameInfo.getSsid();
		    wifiType = renameInfo.getSsidType();
		    password = renameInfo.getSecret();
		    mSSID.setText( ssid );
		    if ( wifiType == 0 ) {
			mWifiType.setText( wifiTypeName[0] );
			mPasswordLayout.setVisibility( View.GONE );
		    } else {
			mWifiType.setText( wifiTypeName[1] );
			mPasswordLayout.setVisibility( View.VISIBLE );
			mPassWord.setText( password );
		    }
		    return;
	    }
	}
    };

    private void createDialog( int id ) {
	mBuilder = new AlertDialog.Builder( RenameAPWiFiNameActivity.this );
	switch ( id ) {
	    case R.id.wifi_type_layout:
		// 选择Wi-Fi加密类型 Dialog
		mBuilder.setTitle( getString( R.string.wifi_type ) );
		mBuilder.setItems( wifiTypeName, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick( DialogInterface dialog, int which ) {
			mWifiType.setText( wifiTypeName[which] );
			if ( which == 0 ) {
			    wifiType = 0;
			    mPasswordLayout.setVisibility( View.GONE );
			} else {
			    // The second item stores 2, not 1, so "ssid_type" is always 0 or 2 for a user
			    // choice, matching the WPA value used for manual network adding.
			    wifiType = 2;
			    mPasswordLayout.setVisibility( View.VISIBLE );
			}
		    }
		} );
		mDialog = mBuilder.create();
		break;
	}
    }

    protected void dialog() {
	AlertDialog.Builder builder = new AlertDialog.Builder( this );
	builder.setTitle( getString( R.string.prompt ) );
	builder.setMessage( getString( R.string.prompt_text ) );
	builder.setPositiveButton( getString( R.string.ok_button ), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick( DialogInterface dialog, int which ) {
		// If the service is null, nothing is sent, but the activity still finishes.
		setExtraInfo();
		finish();
	    }
	} );
	builder.setNeutralButton( getString( R.string.cancel_button ), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick( DialogInterface dialog, int which ) {
		dialog.dismiss();
	    }
	} ).create().show();
    }

    private void setExtraInfo() {
	String paramater = customWifiJson( 11 );
	GeakMusicService service = GeakMusicService.mMusicService;
	if ( service != null ) {
	    service.startSetExtraInfo( paramater );
	}
    }

    /**
     * Produces
     * {"Paramater":{"action_type":n,"ssid":...,"channel":4,"ssid_type":...,"secret":...}}; on a
     * JSONException, the empty string is returned.
     */
    private String customWifiJson( int actiionType ) {
	String paramaterStr = "";
	try {
	    JSONObject objectJson = new JSONObject();
	    JSONObject pJson = new JSONObject();
	    pJson.put( "action_type", actiionType );
	    pJson.put( "ssid", ssid );
	    pJson.put( "channel", channel );
	    pJson.put( "ssid_type", wifiType );
	    pJson.put( "secret", password );
	    objectJson.put( "Paramater", pJson );
	    paramaterStr = objectJson.toString();
	} catch ( JSONException e ) {
	    e.printStackTrace();
	}
	return paramaterStr;
    }

    private class GetExtraInfo extends Thread {
	private int actionType;

	public GetExtraInfo(int actionType) {
	    this.actionType = actionType;
	}

	@Override
	public void run() {
	    if ( GeakMusicService.mMusicService != null ) {
		// Falls back to "GeakAudio" when no uuid has been saved.
		String UUID = device_info.getString( "uuid", "GeakAudio" );
		MetadataInfo metadata = GeakMusicService.mMusicService.ctrlPointGetExtraInterface( UUID,
			actionTypeJson( actionType ) );

		if ( metadata != null ) {
		    // Written on this worker thread and read later by the handler on the main thread.
		    renameInfo = metadata.parseRenameWiFiInfo( metadata.getMetadata() );
		}
		// The form is only filled when a non-empty SSID came back; otherwise it stays blank with
		// no message.
		if ( renameInfo != null && renameInfo.getSsid() != null && !renameInfo.getSsid().equals( "" ) ) {
		    mHandler.sendEmptyMessage( 1001 );
		} 
	    }
	}
    }

    /**
     * Produces {"ActionType":{"action_type":n}} as the query sent with ctrlPointGetExtraInterface.
     */
    private String actionTypeJson( int actionType ) {
	String typeStr = "";
	try {
	    JSONObject objectJson = new JSONObject();
	    JSONObject typeJson = new JSONObject();
	    typeJson.put( "action_type", actionType );
	    objectJson.put( "ActionType", typeJson );
	    typeStr = objectJson.toString();
	} catch ( JSONException e ) {

	    e.printStackTrace();
	}
	return typeStr;

    }
}
