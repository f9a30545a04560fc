/*
 * Shows the renderer last picked in the "last_select_device" preferences and offers two actions:
 * opening a Wi-Fi setup fragment for that renderer, or starting CooeeConfigActivity to add a new
 * device. onActivityCreated loads the preferences, colours and views, then calls showCurrentName,
 * which needs all of them and asks GeakMusicService whether the saved renderer exists so it can
 * style the row. One click listener serves both views by id. getScanResult looks up a Wi-Fi scan
 * entry by SSID through the WifiManager obtained in onActivityCreated.
 */
package com.android.geakmusic.fragment.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.cooee.CooeeConfigActivity;
import com.android.geakmusic.fragment.APModeWifiSetFragment;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import java.util.List;

public class WifiConfigurationFragment extends Fragment{
	
	public final static String TAG = "Hos";
	
	private RelativeLayout mCurrentDevice;
	private TextView mCurrentDeviceName;
	private Button mAddNewDevice;
	
	/**
	 * Text colours for the current-device name: bigColor when the renderer reports status 1,
	 * smallColor for every other status.
	 */
	private int bigColor, smallColor;
	
	private WifiManager wifiManager;
	/**
	 * Holds the "uuid" and "friendName" of the last selected renderer, which showCurrentName
	 * reads.
	 */
	public SharedPreferences device_info;
	
	private ScanResult mScanResult;
	private WifiInfo currentWifiInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.wifi_configurate_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getActivity() != null)
		{
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			
			bigColor = getActivity().getResources().getColor(R.color.big_title_text_color);
			smallColor = getActivity().getResources().getColor(R.color.small_title_text_color);
			
			mCurrentDevice = (RelativeLayout)getActivity().findViewById(R.id.current_device);
			mCurrentDevice.setOnClickListener(click);
			
			mCurrentDeviceName = (TextView)getActivity().findViewById(R.id.current_device_name);
			// Called only after device_info, both colours and both row views are set, since
			// showCurrentName reads all of them.
			showCurrentName();
			
			mAddNewDevice = (Button)getActivity().findViewById(R.id.add_new_device);
			mAddNewDevice.setOnClickListener(click);
			
			// Set last, so getScanResult works only after this has run with an attached activity;
			// until then wifiManager is null.
			wifiManager = (WifiManager)getActivity().getSystemService(Context.WIFI_SERVICE);
		}
	}
	
	/**
	 * Looks up the saved uuid (default "GeakAudio") with getRenderExist. Status 1 shows the saved
	 * friend name in bigColor and keeps the row clickable. Status 2 shows the name in smallColor
	 * and makes the row unclickable. Any other status shows the not-selected text. With no service
	 * instance the row stays as inflated.
	 */
	private void showCurrentName()
	{
		String rendName = device_info.getString("uuid", "GeakAudio");
		if(GeakMusicService.mMusicService != null)
		{
			int status = GeakMusicService.mMusicService.getRenderExist(rendName);
			if(status == 1)
			{
				mCurrentDeviceName.setTextColor(bigColor);
				mCurrentDevice.setClickable(true);
				String currentFriendName = device_info.getString("friendName", "iGeak");
				mCurrentDeviceName.setText(currentFriendName);
			}else if(status == 2)
			{
				mCurrentDeviceName.setTextColor(smallColor);
				mCurrentDevice.setClickable(false);
				String currentFriendName = device_info.getString("friendName", "iGeak");
				mCurrentDeviceName.setText(currentFriendName);
			}else
			{
				mCurrentDeviceName.setTextColor(smallColor);
				mCurrentDevice.setClickable(false);
				mCurrentDeviceName.setText(getString(R.string.not_selected_device));
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Message 85 goes to the settings title handler only when that static handler exists.
		if(SettingsTitleActivity.mUpdateSettingsTitleHandle != null)
			SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(85);
	}
	
	/**
	 * Returns the first scan entry whose level is above -100 dBm, whose SSID is non-empty, and
	 * whose SSID equals ssidStr either as is or wrapped in double quotes. For example, ssidStr
	 * "\"Home\"" matches SSID Home. Null or empty input, or a null scan list, gives null.
	 */
	public ScanResult getScanResult(String ssidStr) {
		// 获取扫描结果
		if(ssidStr == null || ssidStr.equals(""))
		{
			return null;
		}
		
		List<ScanResult> results = wifiManager.getScanResults();

		if (results == null) {
			return null;
		} else {
			if (results != null) {
				int listSize = results.size();
				for (int i = 0; i < listSize; i++) {
					if (results.get(i).level > -100&&results.get(i).SSID!=null&&results.get(i).SSID.length()!=0) {
						if(ssidStr.equals(results.get(i).SSID)||ssidStr.equals("\""+results.get(i).SSID+"\"")){
							ScanResult mScanResult = results.get(i);
							if(mScanResult!=null){
							return mScanResult;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	/**
	 * A single listener for both the current-device row and the add button, dispatched on view id.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.current_device:
				Fragment apWifiSetFragment = new APModeWifiSetFragment();
				FragmentManager apWifiSetFragmentManager = getFragmentManager();
				FragmentTransaction apWifiSetFragmentTransaction = apWifiSetFragmentManager.beginTransaction();
				Bundle data = new Bundle();
				// The new fragment receives WhichWifiFragment=2, and the back-stack entry lets
				// Back return to this screen.
				data.putInt("WhichWifiFragment", 2);
				apWifiSetFragment.setArguments(data);
				apWifiSetFragmentTransaction.replace(R.id.settings_fragment_page, apWifiSetFragment);
				apWifiSetFragmentTransaction.addToBackStack(null);
				apWifiSetFragmentTransaction.commit();
				break;
			case R.id.add_new_device:
				// The toast appears only when the service exists and its DLNA service has not
				// started; with no service instance the configuration activity still starts.
				if(GeakMusicService.mMusicService != null && !GeakMusicService.mMusicService.isStartDLNAService)
				{
					Toast.makeText(getActivity(), getString(R.string.check_network), Toast.LENGTH_SHORT).show();
				}else
				{
					Intent intent = new Intent(getActivity(), CooeeConfigActivity.class);
					startActivity(intent);
				}
				break;
			}
		}
	};
}
