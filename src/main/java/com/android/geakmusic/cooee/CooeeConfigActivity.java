/*
 * Sends the phone's current Wi-Fi name and password to a nearby device through Broadcom's Cooee
 * broadcast. Each resume re-reads the connected network. The matching scan result decides whether
 * the network is open, and an open network hides the password field. The set button toggles
 * btnAction. Starting spawns a thread that calls Cooee.send repeatedly until btnAction becomes
 * STOP. That happens on a second tap, in onDestroy, or one minute after start.
 */
package com.android.geakmusic.cooee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.TitleMainActivity;
import com.broadcom.cooee.Cooee;

import java.util.List;

/**
 * Cooee无线配置activity
 */
public class CooeeConfigActivity extends Activity{
	
	private Thread mThread = null;
	private ScanResult   mScanResult;
	/**
	 * True only when a scan result was found and its capabilities mention neither WPA nor WEP. It
	 * decides whether a password is required.
	 */
	private boolean mIsOpenNetwork;
	private TextView mClosePage; //关闭该页面
	private TextView mIgnorPage; //忽略该页面
	private TextView mWifiAccount; //当前的wifi账号
	private EditText mWifiPassword;//wifi账号所对应的密码
	private Button mWifiSet;
	private Handler mHandler;
	/**
	 * Volatile so the sender thread sees STOP written by the UI thread.
	 */
	private volatile int btnAction;
	private String pwd;
	private String ssid;
	/**
	 * Raw integer from WifiInfo.getIpAddress, passed unchanged to every Cooee.send call.
	 */
	private int mLocalIp;
	
	private static final int BUTTON_ACTION_STOP = 0;
    private static final int BUTTON_ACTION_START = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cooee_config_activity);
		
		mHandler = new Handler();
		
		mClosePage = (TextView) findViewById(R.id.close_simple_config);
		mIgnorPage = (TextView) findViewById(R.id.ignor_simple_config);
		mClosePage.setOnClickListener(click);
		mIgnorPage.setOnClickListener(click);
		mWifiAccount = (TextView)findViewById(R.id.wifi_account);
		mWifiPassword = (EditText)findViewById(R.id.wifi_password);
		mWifiSet=(Button) findViewById(R.id.simple_config_set);
		mWifiSet.setText(getString(R.string.set_simple_config));
    	mWifiSet.setOnClickListener(click);
    	btnAction = BUTTON_ACTION_STOP;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the shown SSID and password visibility follow network changes
		// made while paused.
		updateWifiInfo();
	}
	
	@Override
	protected void onDestroy() {
		// Setting STOP ends the sender loop on its next check; the thread is not joined.
		btnAction = BUTTON_ACTION_STOP;
		super.onDestroy();
	}
	
    /**
     * 判断WiFi网络是否连接，并显示当前wifi信息
     */
    private void updateWifiInfo(){
    	boolean isWifiOpen = true;
    	//获取网络管理服务
    	ConnectivityManager connManager =
            (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo =     
                connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);   
            // A null ssid later makes the start tap refuse with the same toast.
            if(!networkInfo.isConnected()) {   
            	Toast.makeText(this, getString(R.string.check_network), Toast.LENGTH_SHORT).show();    
            	isWifiOpen = false;    
            	ssid = null;
            }    
          
           if(isWifiOpen){    
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);      
            //取得WifiInfo对象   
            WifiInfo info = wifiManager.getConnectionInfo();
  	      // IP
  	      mLocalIp = info.getIpAddress();

            ssid = info.getSSID();
            // The SSID may still carry quotes here; getScanResult accepts both quoted and bare
            // forms.
            mScanResult = getScanResult(ssid);
            
          	// If no scan result matches, the network counts as secured, so the password is shown
          	// and checked.
          	if (mScanResult != null && !mScanResult.capabilities.contains("WPA") && !mScanResult.capabilities.contains("WEP"))
          	{
          		mIsOpenNetwork=true;
          	}
          	else
          	{
          		mIsOpenNetwork=false;
          	}
           
            // Strips the surrounding quotes, for example "\"HomeNet\"" becomes HomeNet, which is
            // the form sent to Cooee.
            if (ssid.startsWith("\"")) {
                 ssid = ssid.substring(1, ssid.length() - 1);
            }
            
            if (mIsOpenNetwork) {
	            mWifiAccount.setText(String.format(getString(R.string.second_congfig_configuration), ssid));
	        	mWifiPassword.setVisibility(View.GONE);
            }else{
            	mWifiAccount.setText(String.format(getString(R.string.second_congfig_configuration), ssid));
            	mWifiPassword.setVisibility(View.VISIBLE);
            }
          }
    	
    	
    }
	
    /**
     * Returns the first scan entry stronger than -100 dBm whose non-empty SSID equals the
     * argument, either bare or wrapped in quotes. Example: an argument of "\"HomeNet\"" matches a
     * scan SSID of HomeNet. Null or empty input, a null scan list, or no match gives null.
     */
    public ScanResult getScanResult(String SSID) {
    	ScanResult mScanResult;
        if (SSID == null || SSID.equals("")) {
        	mScanResult=null;
        	}
        else
        {
             WifiManager   mWifiManager =(WifiManager)getSystemService(Context.WIFI_SERVICE) ;
        	 List<ScanResult> getScanResults = mWifiManager.getScanResults();
        		 // Scan for access points with the SSID of our SSID
             if (getScanResults == null) {
                 mScanResult=null;
        		 }
             else
             {
            	 if (getScanResults != null) 
            	 {
            		 int count = getScanResults.size();
            		 for (int i=0; i<count; i++) 
            		 {
	 
            			 // Entries at -100 dBm or weaker are skipped, as are entries with an empty
            			 // SSID.
            			 if (getScanResults.get(i).level > -100
            					 && getScanResults.get(i).SSID != null && getScanResults.get(i).SSID.length() != 0// SSID ANY
            					 && (SSID.equals(getScanResults.get(i).SSID)
            					|| SSID.equals("\"" +getScanResults.get(i).SSID+ "\""))) 
            			{
            				mScanResult=getScanResults.get(i);
            				if(null!=mScanResult)
            					{return mScanResult;}
            			}
            		}
            	 }
            	 mScanResult=null;
        		}
        }
        return mScanResult;
    }

	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) 
			{
				case R.id.close_simple_config: 
					finish();
					break;
				
				case R.id.ignor_simple_config:
					Intent i = new Intent(CooeeConfigActivity.this, TitleMainActivity.class);
					startActivity(i);
					finish();
					break;
				case R.id.simple_config_set:
					// For secured networks a password under 8 characters aborts before the state
					// toggles. For example, 7 characters shows the error toast and leaves
					// btnAction unchanged.
					if (!mIsOpenNetwork) {
						pwd = mWifiPassword.getText().toString();
						if (null == pwd || pwd.length()<8) {
							Toast.makeText(CooeeConfigActivity.this, getString(R.string.wlan_passwork_error_tips), Toast.LENGTH_SHORT).show();
							break;
						}
					}
					// The missing-network check only blocks starting; a running broadcast can
					// always be stopped.
					if (btnAction != BUTTON_ACTION_START && ssid == null) {
						Toast.makeText(CooeeConfigActivity.this, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
						break;
					}
					if (btnAction == BUTTON_ACTION_START) {
						btnAction = BUTTON_ACTION_STOP;
		                mWifiSet.setText(getString(R.string.simple_config_set));
					}else{
						btnAction = BUTTON_ACTION_START;
		                mWifiSet.setText(getString(R.string.cancel_simple_config_set));
					}
					// Only START does work in setCooeeAction; stopping relies on the flag change
					// alone.
					setCooeeAction(btnAction);
					break;
					
				default:
					break;
			}

		}
	};
	
	private void setCooeeAction(int action)
	{
		if (action == BUTTON_ACTION_START) {
			Cooee.SetPacketInterval(20);
			// The password is read again at start, so the thread sends the text present at the
			// moment of the tap.
			pwd = mWifiPassword.getText().toString();
			mThread = new Thread()
			{
				@Override
				public void run()
				{
					long start_time = System.currentTimeMillis();
					// The loop has no sleep of its own; it keeps calling send until it sees STOP.
					while(btnAction == BUTTON_ACTION_START)  
					{
						Cooee.send(ssid, pwd, mLocalIp);
						
						long current_time = System.currentTimeMillis();
						long delta_time = current_time-start_time;
						// Once 60000 ms have passed, the stop is posted to the main thread because
						// the button text must change there. The loop may post again before it
						// sees the new flag. Because of Math.abs, a backward clock jump of a
						// minute also triggers the stop.
						if (Math.abs(delta_time) >= 60000) //1min
						{
							mHandler.post(new Runnable() {
								
								@Override
								public void run() {
									btnAction = BUTTON_ACTION_STOP;
					                mWifiSet.setText(getString(R.string.simple_config_set));
									
								}
							});
						}
					} 
				}

			};
			mThread.start();
		}
	}
}
