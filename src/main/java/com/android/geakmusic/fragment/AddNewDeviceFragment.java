/*
 * Lists nearby access points whose SSID starts with one of three fixed prefixes and helps the user
 * pass the phone's current network to the device behind the chosen one. On start, a worker thread
 * fetches saved network entries from the music service, and the main-thread handler then fills the
 * list. Later scan broadcasts and the refresh footer button re-filter scan results through the
 * same handler. Tapping an entry records the current network's security type and joins the phone
 * to the device's access point, asking for a password first unless the network is open. When
 * DLNACommunicateHandler receives the device's uuid and name, a polling thread sends the network
 * settings to the device. An AsyncTask then rejoins the phone to its network, and the handler
 * either opens the device list or shows a failure toast.
 */
package com.android.geakmusic.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dream.MetadataInfo;
import com.android.dream.WifiItem;
import com.android.dream.WifiListItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.WifiAdapter;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.List;

public class AddNewDeviceFragment extends Fragment {
	/**
	 * Static so code outside this fragment can post the message that carries the joined device's
	 * uuid and name. It is only created when the music service exists at activity creation.
	 */
	public static DLNACommunicateHandler mDLNACommunicateHandler;
	private View mRefreshView;
	private ListView wifiListView;
	private ProgressDialog mProgressDialog, scanProgressDialog;
	private Button mRefresh;
	private SharedPreferences device_info;
	private WifiManager wifiManager;
	private WifiReceiver receiverWifi;
	private WifiAdapter adapter;
	/**
	 * SSID of the device access point last tapped in the list. The phone joins this network, and
	 * ConnectWifiThread returns it on success.
	 */
	private String apSSID;
	/**
	 * Password field of the most recently built dialog, read by textClick when connect is pressed.
	 */
	private EditText passowrdText;
	private AlertDialog mLoginDialog;
	/**
	 * Colours for the dialog's connect label: bigColor when it can be pressed, smallColor when it
	 * is disabled.
	 */
	private int bigColor, smallColor;
	/**
	 * Saved SSID and password pairs fetched by GetGeakInfoThread and used to prefill the password
	 * dialog.
	 */
	private List<WifiItem> wifiInfolist = new ArrayList<WifiItem>();
	/**
	 * Access points currently listed, in the same order as the list rows, so a row position picks
	 * its ScanResult.
	 */
	private List<ScanResult> showWifiList = new ArrayList<ScanResult>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.add_new_device_fragment, container,
				false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() == null)
			return;
		device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
		bigColor = getActivity().getResources().getColor(R.color.big_title_text_color);
		smallColor = getActivity().getResources().getColor(R.color.small_title_text_color);
		// Everything below depends on the music service. Without it the fragment shows its layout
		// with no list handling, receiver or loading dialog.
		if(GeakMusicService.mMusicService != null){
			mDLNACommunicateHandler = new DLNACommunicateHandler();
			receiverWifi = new WifiReceiver();
			// Each scan result broadcast calls startScan, which re-filters the list. The receiver
			// is unregistered in onDestroyView.
			getActivity().registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_connect_devices), true, true);
			wifiListView = (ListView) getActivity().findViewById(R.id.wifi_list);
			if (wifiListView != null) {
                // Added with isSelectable false, so taps on the footer do not reach the item
                // listener.
                wifiListView.addFooterView(getActivity().getLayoutInflater().inflate(R.layout.add_new_device_refresh_button, null), null, false);
                // Hidden until showAlbumList lists at least one access point.
                mRefreshView = getActivity().findViewById(R.id.refresh_button_view);
                mRefreshView.setVisibility(View.GONE);
                mRefresh = (Button) getActivity().findViewById(R.id.refresh_new_device);
                mRefresh.setOnClickListener(click);
                wifiListView.setOnItemClickListener(listener);
                // Fetches saved networks off the main thread. It posts 1001 whether or not it got
                // any, so init runs and dismisses the loading dialog either way.
                new Thread(new GetGeakInfoThread()).start();
            }
		}
	}
	/**
	 * Runs on the main thread through message 1001. It keeps scan results with a non-empty SSID
	 * and one of three prefixes, removes duplicates through Util.getDistinct, replaces
	 * showWifiList, redraws the list and dismisses the loading dialog.
	 */
	private void init(){
		if (getActivity() == null)
			return;
		// getScanResults may return null, which is treated as no results.
		List<ScanResult> tempScanList = wifiManager.getScanResults();
		if (tempScanList == null)
			tempScanList = new ArrayList<ScanResult>();
		List<ScanResult> tempApList = new ArrayList<ScanResult>();
		tempApList.clear();
		for(int i =0; i < tempScanList.size(); i++){
			if(tempScanList.get(i).SSID != null && !tempScanList.get(i).SSID.equals("")){
				if (tempScanList.get(i).SSID.startsWith("geak_")
				        || tempScanList.get(i).SSID.startsWith("imusic_")
				        || tempScanList.get(i).SSID.startsWith("GEAK_")) {
					tempApList.add(tempScanList.get(i));
				}
			}
		}
		List<ScanResult> tempShowList = Util.getDistinct(tempApList);
		if(tempShowList == null)
			tempShowList = new ArrayList<ScanResult>();
		// Cleared and refilled in place, so the adapter rows and the click positions keep
		// referring to the same list object.
		showWifiList.clear();
		showWifiList.addAll(tempShowList);
		showAlbumList();
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
				if(GeakMusicService.mMusicService == null)
					return;
				apSSID = showWifiList.get(position).SSID;
				WifiInfo currentWifiInfo = wifiManager.getConnectionInfo();
				// getSSID usually returns the name wrapped in double quotes, so the comparisons
				// below accept both forms. For example, a current SSID of "\"Home\"" matches a
				// scan SSID of Home.
				String currentSSID = currentWifiInfo.getSSID();
				if(currentSSID != null && !currentSSID.equals("")){
					// Saves the current network name before the phone leaves it.
					device_info.edit().putString("CurrentSSID", currentSSID).commit();
					if(apSSID != null && !apSSID.equals("") && (currentSSID.equals(apSSID) || currentSSID.equals("\"" + apSSID + "\""))){
						// Already joined to the tapped access point, so it opens
						// DeviceItemListFragment with WhichFragment 2 instead of connecting again.
						GeakMusicService.mMusicService.setIsShowProgress(false);
						Fragment deviceItemFragment = new DeviceItemListFragment();
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						Bundle bundle = new Bundle();
						bundle.putInt("WhichFragment", 2);
						deviceItemFragment.setArguments(bundle);
						fragmentTransaction.replace(R.id.settings_fragment_page, deviceItemFragment);
						fragmentTransaction.commit();
					}else{
						List<ScanResult> allWifiList = wifiManager.getScanResults();
						if(allWifiList == null)
							allWifiList = new ArrayList<ScanResult>();
						if(allWifiList.size() > 0){
							// Finds the scan entry for the phone's current network and records its
							// bare SSID as mAddSSID, along with its security. Capabilities
							// containing WPA give type 2 with WPAPSK/TKIP, WEP gives type 1 with
							// shared/WEP, and anything else gives type 0 with open/none.
							// ConnectCurrentWifiThread later sends these fields to the device.
							for(int i = 0, size = allWifiList.size(); i < size; i++){
								if(allWifiList.get(i).SSID.equals(currentSSID) || currentSSID.equals("\"" + allWifiList.get(i).SSID + "\"")){
									mAddSSID = allWifiList.get(i).SSID;
									if (allWifiList.get(i).capabilities.contains("WPA")) {
										wifiType = 2;
										AuthAlgo = "WPAPSK";
										CipherAlgo = "TKIP";
									} else if (allWifiList.get(i).capabilities
											.contains("WEP")) {
										wifiType = 1;
										AuthAlgo = "shared";
										CipherAlgo = "WEP";
									} else {
										wifiType = 0;
										AuthAlgo = "open";
										CipherAlgo = "none";
									}
								}
							}
							// If no scan entry matched, the fields keep their earlier values.
							// Before any match these are type -1 and empty strings, so the code
							// falls through to the password dialog.
							if(wifiType == 0 && AuthAlgo.equals("open") && CipherAlgo.equals("none")){
								// An open network has no password, so an empty one is stored and
								// the phone joins the device access point at once.
								device_info.edit().putString("CurrentPwd", "").commit();
								if(mProgressDialog != null && !mProgressDialog.isShowing())
									mProgressDialog.show();
								// The device access point is configured with an empty password and
								// type 0. The current network is disabled so that enableNetwork
								// moves the phone onto the new one.
								WifiConfiguration config = Util.createWifiInfo(apSSID, "", 0, wifiManager);
								int networkId = wifiManager.addNetwork(config);
								if (config != null) {
									int oldPri = currentWifiInfo.getNetworkId();
									wifiManager.disableNetwork(oldPri);
									wifiManager.enableNetwork(networkId, true);
								}
							}else{
								// For a secured network, the password is asked for in a dialog
								// titled with the current SSID.
								View layout = LayoutInflater.from(getActivity()).inflate(R.layout.add_new_device_dialog_layout, null);
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setCancelable(true);
								String newPwd = getResources().getString(R.string.new_network_pwd);
								builder.setTitle(String.format(newPwd, currentSSID)).setView(layout);
								passowrdText = (EditText) layout.findViewById(R.id.password_edittext);
								final TextView connect = (TextView) layout.findViewById(R.id.connect);
								// Prefills from saved entries whose SSID matches in either form.
								// If several match, the last one wins.
								if(wifiInfolist != null && wifiInfolist.size() > 0){
									for(int i = 0, size = wifiInfolist.size(); i < size; i++ ){
										if(currentSSID.equals(wifiInfolist.get(i).getSsid()) || currentSSID.equals("\"" + wifiInfolist.get(i).getSsid() + "\"")){
											passowrdText.setText(wifiInfolist.get(i).getPassWord());
										}
									}
								}
								connect.setOnClickListener(textClick);
								// Connect is enabled only for 8 or more characters, the same rule
								// as the watcher below. For example, a 7-character prefill leaves
								// it grey and not clickable.
								if(passowrdText.getText().toString().length() >= 8){
									connect.setTextColor(bigColor);
									connect.setClickable(true);
								}else{
									connect.setTextColor(smallColor);
									connect.setClickable(false);
								}
								mLoginDialog = builder.create();
								mLoginDialog.show();
								// Re-applies the 8-character rule on every edit. Typing the eighth
								// character enables connect, and deleting it disables connect
								// again.
								passowrdText.addTextChangedListener(new TextWatcher(){
									@Override
									public void beforeTextChanged(CharSequence s,
											int start, int count, int after) {

									}

									@Override
									public void onTextChanged(CharSequence s, int start,
											int before, int count) {
										if(s.length() >= 8){
											connect.setTextColor(bigColor);
											connect.setClickable(true);
										}else{
											connect.setTextColor(smallColor);
											connect.setClickable(false);
										}
									}

									@Override
									public void afterTextChanged(Editable s) {

									}

								});
							}

						}
					}
				}

		}
	};

	/**
	 * Connect action of the password dialog. It stores the typed password as CurrentPwd, then
	 * joins the phone to the device access point as an open network, the same way as the
	 * open-network path.
	 */
	View.OnClickListener textClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mLoginDialog != null && mLoginDialog.isShowing())
				mLoginDialog.dismiss();
			if(GeakMusicService.mMusicService != null) {
				// Set back to true when ConnectCurrentWifiThread ends, and in onStart and
				// onDestroy.
				GeakMusicService.mMusicService.setShowActivity(false);
				// Reuses the loading dialog when it exists and is hidden. Otherwise a new one is
				// created, which also happens while the old one is still showing.
				if(mProgressDialog != null && !mProgressDialog.isShowing() ) {
					mProgressDialog.show();
				}else{
					mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading_connect_devices), true, true);
				}
				String password = passowrdText.getText().toString();
				// ConnectCurrentWifiThread sends this stored password to the device, and
				// ConnectWifiThread uses it to rejoin the network.
				device_info.edit().putString("CurrentPwd", password).commit();
				WifiConfiguration config = Util.createWifiInfo(apSSID, "", 0, wifiManager);
				int networkId = wifiManager.addNetwork(config);
				if (config != null) {
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					int oldPri = wifiInfo.getNetworkId();
					wifiManager.disableNetwork(oldPri);
					wifiManager.enableNetwork(networkId, true);
				}
			}
		}
	};

	/**
	 * Refresh footer button. It shows a scanning dialog and starts a scan whose result broadcast
	 * reaches WifiReceiver.
	 */
	View.OnClickListener click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			scanProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.scanning_wifi), true, true);
			wifiManager.startScan();
		}
	};

	private class WifiReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context c, Intent intent) {
			startScan();
		}
	}

	/**
	 * Main-thread handler that takes messages from the worker thread, startScan and
	 * ConnectWifiThread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// After a scan it redraws the list. It closes the scanning dialog if anything was
			// found, and otherwise scans again while that dialog is up, so the dialog stays until
			// a matching access point appears or the user cancels it.
			case 60:
					showAlbumList();
					if(showWifiList.size() > 0){
						if(scanProgressDialog != null && scanProgressDialog.isShowing())
							scanProgressDialog.dismiss();
					}else{
						if(scanProgressDialog != null && scanProgressDialog.isShowing())
							wifiManager.startScan();
					}
				break;
			case 1001:
				init();
				break;
			// ConnectWifiThread could not enable the network.
			case 66:
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				if(getActivity() != null){
					Toast.makeText(getActivity(),
							getString(R.string.wifi_connect_fail),
							Toast.LENGTH_SHORT).show();
				}
				break;
			// The phone rejoined its network, so the service's renderer list is cleared and the
			// device list is opened, the same target as tapping an already-joined access point.
			case 92:
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				if(GeakMusicService.mMusicService != null){
					GeakMusicService.mMusicService.setIsShowProgress(true);
					GeakMusicService.mMusicService.getRendererList().clear();
					Fragment deviceItemFragment = new DeviceItemListFragment();
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					Bundle bundle = new Bundle();
					bundle.putInt("WhichFragment", 2);
					deviceItemFragment.setArguments(bundle);
					fragmentTransaction.replace(R.id.settings_fragment_page, deviceItemFragment);
					fragmentTransaction.commit();
				}
				break;
			}
		}
	};
	/**
	 * Asks the music service for the network list stored under the saved uuid, defaulting to
	 * "GeakAudio", and parses its metadata into wifiInfolist.
	 */
	private class GetGeakInfoThread implements Runnable{

		@Override
		public void run() {
			MetadataInfo tempRI = null;
			String uuid = device_info.getString("uuid","GeakAudio");
			tempRI = GeakMusicService.mMusicService.getGEAKWIFinfo(uuid);
			if(tempRI == null){
				mHandler.sendEmptyMessage(1001);
			}else{
				List<WifiItem> tempWifiList = tempRI.parseWifiInfoJson(tempRI.getMetadata());
				if(tempWifiList == null)
					tempWifiList = new ArrayList<WifiItem>();
				wifiInfolist.clear();
				wifiInfolist.addAll(tempWifiList);
				mHandler.sendEmptyMessage(1001);
			}
		}
	}
	/**
	 * Starts ConnectWifiThread. The task reads CurrentPwd from preferences rather than using this
	 * argument.
	 */
	public void connetionConfiguration(String password) {
		new ConnectWifiThread().execute(password);
	}
	/**
	 * Polls every 3 seconds until the security fields and mAddSSID set by a list tap are
	 * non-empty. It then sends the SSID, the stored password and the algorithms to the device with
	 * the given uuid, and starts rejoining that network.
	 */
	private class ConnectCurrentWifiThread extends Thread {

		private String ap_uuid;

		public ConnectCurrentWifiThread(String ap_uuid) {
			this.ap_uuid = ap_uuid;
		}

		@Override
		public void run() {
			while (connectthread_flag) {
				String Key = device_info.getString("CurrentPwd", "");
				String SSID = mAddSSID;
				if (!AuthAlgo.equals("") && !CipherAlgo.equals("")
						&& !SSID.equals("")) {
					GeakMusicService.mMusicService.ctrlPointSetNetwork(ap_uuid, SSID, Key, AuthAlgo,
                            CipherAlgo);
					connetionConfiguration(Key);
					// Clearing the flag ends the loop after this pass's sleep, so the settings are
					// sent once.
					connectthread_flag = false;
				}
				try {
					sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if(GeakMusicService.mMusicService != null)
				GeakMusicService.mMusicService.setShowActivity(true);
		}
	}

	/**
	 * Acts only on message 91, from outside the fragment. Other codes are ignored.
	 */
	public class DLNACommunicateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			String uuid = null;
			String friendName = null;
			switch (what) {
			case 91:
				// msg.obj holds "<uuid>separator_position_info<friendName>"
				String uuidAndFriendname = msg.obj.toString();
				String[] uuidAndFriendNameArray = uuidAndFriendname.split("separator_position_info");
				// Without the separator the split gives one element and the message is ignored.
				// For example, "u1separator_position_infoLiving" gives uuid u1 and name Living.
				if(uuidAndFriendNameArray.length > 1){
					uuid = uuidAndFriendNameArray[0];
					friendName = uuidAndFriendNameArray[1];
					// Saves the uuid, which GetGeakInfoThread reads next time, along with a fixed
					// IP address and the name. It then starts the polling thread for this device.
					device_info.edit().putString("uuid", uuid).putString("IpAddress", "192.168.8.8").putString("friendName", friendName).commit();
					ConnectCurrentWifiThread connectWifi = new ConnectCurrentWifiThread(uuid);
					connectWifi.start();
				}
				break;
			}
		}
	};
	/**
	 * Rejoins the phone to mAddSSID using the stored password and the recorded security type. It
	 * returns apSSID only when enableNetwork succeeds, and onPostExecute turns that into message
	 * 92 or 66.
	 */
	private class ConnectWifiThread extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String Key = device_info.getString("CurrentPwd", "");
			String SSID = mAddSSID;
			WifiConfiguration config = Util.createWifiInfo(SSID, Key,
					wifiType, wifiManager);
			int networkId = wifiManager.addNetwork(config);
			if (config != null) {
				boolean flag = wifiManager.enableNetwork(networkId, true);
				if(flag){
					return apSSID;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null) {
				mHandler.sendEmptyMessage(92);
			} else {
				mHandler.sendEmptyMessage(66);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Volatile because the polling thread reads it while onDestroy clears it on the main thread.
	 */
	private volatile boolean connectthread_flag = true;
	/**
	 * Current network's SSID and security, set by a list tap. Until then they stay empty or -1,
	 * which keeps the polling thread waiting.
	 */
	private String mAddSSID = "";
	private String AuthAlgo = "";
	private String CipherAlgo = "";
	private int wifiType = -1;
	/**
	 * Lists the access points by SSID, one row each in showWifiList's order. The refresh footer is
	 * shown only when at least one access point is listed.
	 */
	private void showAlbumList() {
		if(showWifiList == null)
			showWifiList = new ArrayList<ScanResult>();
		List<WifiListItem> items = new ArrayList<WifiListItem>();
		for (ScanResult result : showWifiList) {
			WifiListItem item = new WifiListItem();
			item.setSsid(result.SSID);
			items.add(item);
		}
		// A re-created view has a list without an adapter, so it gets its own.
		if (wifiListView.getAdapter() == null) {
			adapter = new WifiAdapter(getActivity(), items);
			wifiListView.setAdapter(adapter);
		} else {
			adapter.setListItem(items);
			adapter.notifyDataSetChanged();
		}
		if (showWifiList.size() <= 0) {
			mRefreshView.setVisibility(View.GONE);
		} else {
			mRefreshView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Called on each scan broadcast. It applies the same prefix filter as init but does not remove
	 * duplicates, then posts 60 so the redraw runs through the handler.
	 */
	public void startScan() {
		List<ScanResult> tempWifiList = wifiManager.getScanResults();
		if(tempWifiList == null)
			tempWifiList = new ArrayList<ScanResult>();
		List<ScanResult> tempScanList = new ArrayList<ScanResult>();
		tempScanList.clear();
		for(int i =0, size = tempWifiList.size(); i < size; i ++){
			if(tempWifiList.get(i).SSID != null && tempWifiList.get(i).SSID != ""){
                if (tempWifiList.get(i).SSID.startsWith("geak_")|| tempWifiList.get(i).SSID.startsWith("imusic_") || tempWifiList.get(i).SSID.startsWith("GEAK_")) {
                    tempScanList.add(tempWifiList.get(i));
                }
			}
		}
		showWifiList.clear();
		showWifiList.addAll(tempScanList);
		mHandler.sendEmptyMessage(60);
	}
	/**
	 * Sends 85 to the settings title handler, then marks the service with fragment code 3 and
	 * setShowActivity(true). onDestroy resets the code to 0.
	 */
	@Override
	public void onStart() {
        super.onStart();
		if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null)
			SettingsTitleActivity.mUpdateSettingsTitleHandle
                    .sendEmptyMessage(85);
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsDeviceFragment(3);
			GeakMusicService.mMusicService.setShowActivity(true);
		}
	}
	@Override
	public void onDestroyView() {
		if(receiverWifi != null && getActivity() != null){
			getActivity().unregisterReceiver(receiverWifi);
			// Reset to null so the receiver is unregistered only once.
			receiverWifi = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops ConnectCurrentWifiThread's loop at its next check.
		connectthread_flag = false;
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setIsDeviceFragment(0);
			GeakMusicService.mMusicService.setShowActivity(true);
		}
	}
}
