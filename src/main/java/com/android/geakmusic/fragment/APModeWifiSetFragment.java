/*
 * Lets the user pick a Wi-Fi network reported by the music device, sends that network's
 * credentials to the device, and then joins the phone to the same network. On start, a background
 * thread loads the device's saved Wi-Fi entries, which are used to prefill passwords, and then the
 * device's visible network list, polling every five seconds while that list is empty. Background
 * threads never touch views; instead they post numbered messages to mHandler, which shows dialogs
 * and toasts and moves to the next screen. Choosing a network runs item click, then the password
 * dialog unless the network is open, then SetNetworkThread, message 1001, ConnectWifiThread and
 * RefreshSsidThread, and ends with message 64. The fields ssid, password, wifiType, AuthAlgo and
 * CipherAlgo carry the last choice through every step of that chain.
 */
package com.android.geakmusic.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dream.DeviceItem;
import com.android.dream.MetadataInfo;
import com.android.dream.WifiItem;
import com.android.dream.WifiListItem;
import com.android.geakmusic.R;
import com.android.geakmusic.adapter.WifiAdapter;
import com.android.geakmusic.fragment.settings.ManualAddWifiActivity;
import com.android.geakmusic.ui.APModeTitleActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.Util;

import java.util.ArrayList;
import java.util.List;

public class APModeWifiSetFragment extends Fragment {

	/**
	 * Latest network list parsed from the device; it is replaced wholesale by init and startScan
	 * and may be null after parsing.
	 */
	private List<WifiListItem> wifiList = new ArrayList<WifiListItem>();
	/**
	 * Copy of wifiList that backs the adapter and is indexed by item clicks, so a background
	 * rescan replacing wifiList cannot shift positions under the list view.
	 */
	private List<WifiListItem> addWifiList = new ArrayList<WifiListItem>();
	private WifiManager wifiManager;
	private WifiAdapter adapter;
	/**
	 * Auth and cipher names sent to the device, set together by the item click from the network
	 * type: "WPAPSK"/"AES", "shared"/"WEP" or "open"/"none".
	 */
	private String AuthAlgo;
	/**
	 * Keeps RefreshSsidThread polling; cleared when the phone reaches the chosen SSID or in
	 * onDestroy.
	 */
	private boolean thread_flag = true;
	private String ssid = "";
	private String CipherAlgo;
	private String password;
	public SharedPreferences device_info;
	/**
	 * 1 when hosted by the AP-mode setup flow, any other value in settings; read from the
	 * arguments in onStart and used to choose the title message and where message 64 navigates.
	 */
	private int whichFragment = 1;
	/**
	 * Saved SSID/password pairs from the device, filled by GetGeakInfoThread and searched to
	 * prefill the password dialog.
	 */
	private List<WifiItem> wifiItemlist = new ArrayList<WifiItem>();
	private MetadataInfo wifiItem;

	/**
	 * Built with no explicit Looper, so it delivers on the thread that created the fragment,
	 * letting worker threads reach the UI only through these codes.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent by startScan once a rescan returns a non-empty list.
			case 60:
				showAlbumList();
				break;
			// Phone has joined the chosen SSID: reset the service's renderer list, ask it to
			// rediscover, then leave this screen.
			case 64:
				if (GeakMusicService.mMusicService != null && getActivity() != null) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					GeakMusicService.mMusicService.clearRenderList();
					GeakMusicService.mMusicService.setIsShowProgress(true);
					GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessage(63);
					if(getActivity() != null){
						// In setup mode the device list replaces this fragment in place; otherwise
						// the AP-mode title activity is restarted in "Normal" mode and the current
						// activity closes.
						if (whichFragment == 1) {
							Fragment deviceItemFragment=new DeviceItemListFragment();
							FragmentManager fragmentManager=getFragmentManager();
							FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
							fragmentTransaction.replace(R.id.ap_mode_fragment_page, deviceItemFragment);
							fragmentTransaction.commitAllowingStateLoss();
						} else {
							Intent intent = new Intent(getActivity(),
									APModeTitleActivity.class);
							intent.putExtra("FragmentMode", "Normal");
							getActivity().startActivity(intent);
							getActivity().finish();
						}

					}
				}
				break;
			// Phone-side network was enabled; poll until it is actually connected.
			case 65:
				RefreshSsidThread refreshSsidThread = new RefreshSsidThread();
				refreshSsidThread.start();
				break;
			case 66:
				if(getActivity() != null)
					Toast.makeText(getActivity(),
							getString(R.string.new_pwd_error),
							Toast.LENGTH_SHORT).show();
				break;
			// GetGeakInfoThread finished, with or without saved entries, so the list view can now
			// be wired and filled.
			case 117:
				init();
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 118:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case 1001:
				String netWorkPwd = msg.obj.toString();
				// Open networks carry an empty key to the phone-side configuration, not the
				// placeholder key sent to the device.
				if(AuthAlgo.equals("open")&&CipherAlgo.equals("none")){
					netWorkPwd = "";
				}
				connetionConfiguration(netWorkPwd);
				break;
			// Device kept refusing the settings after all retries.
			case 1002:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (getActivity() != null)
					Toast.makeText(getActivity(),
							getString(R.string.set_network_error),
							Toast.LENGTH_SHORT).show();
				break;
			// Device answered -1 to the set-network request.
			case 1003:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (getActivity() != null)
					Toast.makeText(getActivity(),
							getString(R.string.device_not_exsit),
							Toast.LENGTH_SHORT).show();
				break;
			// No device could be found to configure, so the user is sent back to the main screen.
			case 1004:
				if (getActivity() != null) {
					Toast.makeText(
							getActivity(),
							getString(R.string.wifi_set_uuid_is_null),
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(getActivity(),
							TitleMainActivity.class);
					startActivity(intent);
					getActivity().finish();
				}
				break;
			}
		}
	};
	/**
	 * True between onStart and onStop; ScanWifiThread loops only while it is set, so stopping the
	 * fragment ends the polling.
	 */
	private boolean scanWifiFlag;
	private ProgressDialog progressDialog;
	private AlertDialog mLoginDialog;
	private EditText passowrdText;
	private ListView wifiListView;
	private WifiInfo currentWifiInfo;
	private int bigColor;
	private int smallColor;
	/**
	 * Minimum key length that enables the connect button: 5 for WEP, 8 otherwise.
	 */
	private int passwordTextLength = 0;
	private TextView mManualAdd;
	/**
	 * 0 open, 1 WEP, 2 WPA, as mapped from the item's type string; passed to Util.createWifiInfo.
	 */
	private int wifiType;
	private ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ap_mode_wifi_set_fragment,
				container, false);
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null) {
			device_info = getActivity().getSharedPreferences("last_select_device",
					Context.MODE_PRIVATE);
			wifiManager = (WifiManager) getActivity().getSystemService(
					Context.WIFI_SERVICE);
			bigColor = getActivity().getResources().getColor(
					R.color.big_title_text_color);
			smallColor = getActivity().getResources().getColor(
					R.color.small_title_text_color);
			if (GeakMusicService.mMusicService != null) {
				new Thread(new GetGeakInfoThread()).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null,
						getString(R.string.loading_search_network),
						true, true);
			}
		}
	}

	/**
	 * Runs on the handler thread after GetGeakInfoThread, and asks the device for its list
	 * synchronously on that thread.
	 */
	private void init() {
		if(getActivity() != null){
			wifiListView = (ListView) getActivity().findViewById(R.id.wifi_list);
			mManualAdd = (TextView) getActivity().findViewById(R.id.manual_add_wifi);
			mManualAdd.setOnClickListener(click);
			// Without a stored uuid the literal "GeakAudio" is passed to the device query.
			String uuid = device_info.getString("uuid", "GeakAudio");
			MetadataInfo result_wifi_list = GeakMusicService.mMusicService
					.geakGetWIFilist(uuid);
			if (result_wifi_list == null) {
				result_wifi_list = new MetadataInfo();
				result_wifi_list.setMetadata(""); // no answer parses as an empty list, not a null
			}
			wifiList = result_wifi_list.parseWifiListJson(result_wifi_list
					.getMetadata());
			// An empty first answer starts the background poll; the list view is still bound now
			// so later updates only need showAlbumList.
			if (wifiList == null || wifiList.size() == 0) {
				ScanWifiThread scanWifiThread = new ScanWifiThread();
				new Thread(scanWifiThread).start();
			}
			showAlbumList();
		}
	}

	/**
	 * An empty list leaves any existing adapter untouched, so a failed rescan does not blank a
	 * list already on screen.
	 */
	private void showAlbumList() {
		if (wifiList == null)
			wifiList = new ArrayList<WifiListItem>();
		addWifiList.clear();
		addWifiList.addAll(wifiList);
		if (addWifiList != null && addWifiList.size() != 0) {
			if (adapter == null) {
				adapter = new WifiAdapter(getActivity(), addWifiList);
				wifiListView.setAdapter(adapter);
				wifiListView.setOnItemClickListener(listener);
			} else {
				adapter.setListItem(addWifiList);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs on ScanWifiThread; only a non-empty result is forwarded to the UI, via message 60, so
	 * the view is never touched from this thread.
	 */
	private void startScan() {
		String uuid = device_info.getString("uuid", "GeakAudio");
		MetadataInfo result_wifi_list = GeakMusicService.mMusicService
				.geakGetWIFilist(uuid);
		if (result_wifi_list == null) {
			result_wifi_list = new MetadataInfo();
			result_wifi_list.setMetadata("");
		}
		wifiList = result_wifi_list.parseWifiListJson(result_wifi_list
				.getMetadata());
		if (wifiList != null && wifiList.size() != 0)
			mHandler.sendEmptyMessage(60);
	}

	/**
	 * Runs the device request off the UI thread.
	 */
	private void startSetNetwork(String uuid, String SSID, String Key, String AuthAlgo, String CipherAlgo) {
		SetNetworkThread setNetworkThread = new SetNetworkThread(uuid, SSID,
				Key, AuthAlgo, CipherAlgo);
		new Thread(setNetworkThread).start();
	}

	/**
	 * ConnectWifiThread reads ssid, password and wifiType from the fields rather than from this
	 * argument.
	 */
	private void connetionConfiguration(String netWorkPwd) {
		new ConnectWifiThread().execute(netWorkPwd);
	}
	@Override
	public void onStart() {
		super.onStart();
		scanWifiFlag = true;
		// The fragment must be created with a "WhichWifiFragment" argument, since getArguments()
		// is used here without a check.
		whichFragment = getArguments().getInt("WhichWifiFragment");
		if (whichFragment == 1) {
			if(APModeTitleActivity.mUpdateApModeTitleHandle != null)
				APModeTitleActivity.mUpdateApModeTitleHandle
					.sendEmptyMessage(71);
		} else {
			if(SettingsTitleActivity.mUpdateSettingsTitleHandle != null)
				SettingsTitleActivity.mUpdateSettingsTitleHandle
					.sendEmptyMessage(85);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		scanWifiFlag = false;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		thread_flag = false;
	}
	
	/**
	 * Retries startScan every 5 seconds until the device reports networks, the fragment stops, or
	 * the sleep is interrupted.
	 */
	private class ScanWifiThread implements Runnable {

		@Override
		public void run() {
			while (scanWifiFlag) {
				startScan();
				if (wifiList == null || wifiList.size() == 0) {
					scanWifiFlag = true;
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						break;
					}
				} else {
					scanWifiFlag = false;
					break;
				}

			}
		}

	}

	/**
	 * The type string picks the security: "2" gives WPA-PSK/AES, "1" gives shared/WEP, and
	 * anything else is treated as open. Open networks skip the password dialog and go straight to
	 * the device with the key "unknow".
	 */
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ssid = addWifiList.get(position).getSsid();
			device_info.getString("CurrentSSID", "");
			if (GeakMusicService.mMusicService == null
					|| ssid == null || ssid.equals("")) {
				return;
			}
			if (addWifiList.get(position).getType().equals("2")) {
				wifiType = 2;
				AuthAlgo = "WPAPSK";
				CipherAlgo = "AES";
			} else if (addWifiList.get(position).getType().equals("1")) {
				wifiType = 1;
				AuthAlgo = "shared";
				CipherAlgo = "WEP";
			} else {
				wifiType = 0;
				AuthAlgo = "open";
				CipherAlgo = "none";
				String uuid = device_info.getString("uuid", "GeakAudio");
				startSetNetwork(uuid, ssid, "unknow", AuthAlgo, CipherAlgo);
				return;
			}
			if (getActivity() != null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				View layout = inflater.inflate(
						R.layout.add_new_device_dialog_layout, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				String newPwd = getResources().getString(R.string.new_network_pwd);
				builder.setTitle(String.format(newPwd, ssid)).setView(layout);

				passowrdText = (EditText) layout.findViewById(R.id.password_edittext);
				final TextView connect = (TextView) layout.findViewById(R.id.connect);
				// If the device saved several entries with this SSID, the last match fills the
				// field.
				if (wifiItemlist != null) {
					int length = wifiItemlist.size();
					for (int i = 0; i < length; i++) {
						if (wifiItemlist.get(i).getSsid().equals(ssid)) {
							passowrdText.setText(wifiItemlist.get(i)
									.getPassWord());
						}
					}
				}
				connect.setOnClickListener(textClick);
				if (wifiType == 1) {
					passwordTextLength = 5;
				} else {
					passwordTextLength = 8;
				}
				// Sets the initial button state for a prefilled password; the watcher below keeps
				// it current as the user types. For example, a 6-character WPA key stays disabled
				// until it reaches 8 characters.
				if (passowrdText.getText().toString().length() >= passwordTextLength) {
					connect.setTextColor(bigColor);
					connect.setClickable(true);
				} else {
					connect.setTextColor(smallColor);
					connect.setClickable(false);
				}
				mLoginDialog = builder.create();
				mLoginDialog.show();
				
				passowrdText
						.addTextChangedListener(new TextWatcher() {

							@Override
							public void onTextChanged(CharSequence s,
									int start, int before, int count) {
								if (s.length() >= passwordTextLength) {
									connect.setTextColor(bigColor);
									connect.setClickable(true);
								} else {
									connect.setTextColor(smallColor);
									connect.setClickable(false);
								}
							}

							@Override
							public void beforeTextChanged(CharSequence s,
									int start, int count, int after) {

							}

							@Override
							public void afterTextChanged(Editable s) {
							}
						});

			}
		}
	};

	/**
	 * Connect button in the password dialog: stores the typed key in password, which is later used
	 * for the phone-side configuration, and starts the device request behind a progress dialog.
	 */
	View.OnClickListener textClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mLoginDialog != null) {
				mLoginDialog.dismiss();
			}
			password = passowrdText.getText().toString();

			if (GeakMusicService.mMusicService != null) {
				mProgressDialog = ProgressDialog.show(
						getActivity(),
						null,
						getString(R.string.loading_connect_devices),
						true, true);
				String uuid = device_info.getString("uuid", "GeakAudio");
				startSetNetwork(uuid, ssid, password, AuthAlgo, CipherAlgo);
			}
		}
	};

	/**
	 * Runs after the device has accepted the settings, and adds and enables the same network on
	 * the phone.
	 */
	private class ConnectWifiThread extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			WifiConfiguration wifiConfiguration = Util.createWifiInfo(ssid, password, wifiType, wifiManager);
			int wcgID = wifiManager.addNetwork(wifiConfiguration);
			if (wifiConfiguration != null) {
				// Passing true asks the system to disable other networks so the phone moves to
				// this one; the DLNA service is then restarted for the new network.
				boolean b = wifiManager.enableNetwork(wcgID, true);
				if (b) {
					if (GeakMusicService.mMusicService != null) {
						GeakMusicService.mMusicService.startReStartDlnaService(
								"", 0);
					}
					return ssid;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Success saves the SSID as CurrentSSID and starts waiting for the connection; failure
			// shows the password error toast.
			if (result != null) {
				device_info.edit().putString("CurrentSSID", ssid).commit();
				mHandler.sendEmptyMessage(65);
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mHandler.sendEmptyMessage(66);

			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Polls the phone's connection once a second and posts message 64 when its loop ends.
	 */
	private class RefreshSsidThread extends Thread {

		@Override
		public void run() {
			while (thread_flag) {
					currentWifiInfo = wifiManager.getConnectionInfo();
					// The SSID may be reported with surrounding quotes, so both the bare and the
					// quoted forms are accepted.
					if (currentWifiInfo.getSSID() != null
							&& (currentWifiInfo.getSSID().equals(ssid) || currentWifiInfo
									.getSSID().equals("\"" + ssid + "\""))) {
						thread_flag = false;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
			mHandler.sendEmptyMessage(64);
		}

	}

	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.manual_add_wifi:
				Intent intent = new Intent(getActivity(), ManualAddWifiActivity.class);
				getActivity().startActivity(intent);
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * Sends the chosen network to the device, making up to three attempts one second apart while
	 * the result is neither 0 nor -1. The outcome becomes 1001 on 0, 1003 on -1 and 1002
	 * otherwise, and the key rides in msg.obj.
	 */
	private class SetNetworkThread extends Thread {
		private String uuid;
		private String SSID;
		private String Key;
		private String AuthAlgo;
		private String CipherAlgo;
		
		public SetNetworkThread(String uuid,String SSID,String Key,String AuthAlgo,String CipherAlgo){
			this.uuid=uuid;
			this.SSID=SSID;
			this.Key=Key;
			this.AuthAlgo=AuthAlgo;
			this.CipherAlgo=CipherAlgo;
		}
		
		@Override
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				// The uuid is read again from preferences here; the search below runs only when
				// the stored value is empty.
				String uuid = device_info.getString("uuid", "GeakAudio");
				if (uuid == null || uuid.equals("")) {
					DeviceItem[] mediaServer = GeakMusicService.mMusicService
							.searchMediaServer(2);
					if (mediaServer == null || mediaServer.length <= 0) {
						mHandler.sendEmptyMessage(1004);
						return;
					} else {
						// The first device found is used and remembered as the selected device.
						uuid = mediaServer[0].getUuid();
						device_info.edit().putString("uuid", uuid).commit();
					}
				}
				
				int result=GeakMusicService.mMusicService.ctrlPointSetNetwork(
						uuid, SSID, Key, AuthAlgo, CipherAlgo);
				Message message=new Message();
				message.obj=Key;
				// Example: if the first call returns 5, the thread sleeps one second and retries;
				// a second 5 leads to one more retry, and if that also fails the result is
				// reported as 1002.
				if (result != 0 && result != -1) {
					for(int i=0;i<2;i++){
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						result = GeakMusicService.mMusicService.ctrlPointSetNetwork(
								uuid, SSID, Key, AuthAlgo, CipherAlgo);
						if (result == 0 || result == -1) {
							break;
						}
					}
				}
				if (result == 0) {
					message.what=1001;
				} else if (result == -1) {
					message.what=1003;
				} else {
					message.what=1002;
				}
				mHandler.sendMessage(message);
			}
		}
		
	}

	/**
	 * Fetches the device's saved Wi-Fi entries, then triggers loading of the Wi-Fi list.
	 */
	public class GetGeakInfoThread implements Runnable {

		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			wifiItem = GeakMusicService.mMusicService.getGEAKWIFinfo(uuid);
			// One retry after three seconds; every outcome ends in message 117, so the list still
			// loads when no saved entries arrive.
			if (wifiItem == null) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				wifiItem = GeakMusicService.mMusicService.getGEAKWIFinfo(uuid);
			}
			if (wifiItem == null) {
				mHandler.sendEmptyMessage(117);
			} else {
				List<WifiItem> mWifiInfoItemlist = wifiItem.parseWifiInfoJson(wifiItem.getMetadata());
				if (mWifiInfoItemlist == null) {
					mHandler.sendEmptyMessage(117);
				} else {
					wifiItemlist.clear();
					wifiItemlist.addAll(mWifiInfoItemlist);
					mHandler.sendEmptyMessage(117);
				}
			}
		}
	}
}
