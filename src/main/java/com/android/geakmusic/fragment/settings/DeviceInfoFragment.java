/*
 * Shows and controls a networked audio device picked earlier, whose uuid and IP address are read
 * from the "last_select_device" preferences. onActivityCreated binds the views and then starts
 * three background threads. These ask the shared GeakMusicService instance for device info, power
 * status and the night-cue extra info. Each thread posts a numbered message to mHandler, which
 * updates the views and closes the loading dialog on the main thread. The rename, upgrade, reset
 * and restart rows each open a confirmation dialog before sending a numbered action, and all of
 * them are ignored until deviceInfo has loaded.
 */
package com.android.geakmusic.fragment.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dream.DeviceInfo;
import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.custom.ExtraInfo;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;
import com.android.geakmusic.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoFragment extends Fragment{
	private TextView deviceID;
	private TextView deviceName;
	private TextView deviceMACAddress;
	private TextView deviceIPAddress;
	private TextView deviceSoftwareVersion;
	private TextView deviceHardwareVersion;
	private TextView deviceSDCardStorage;
	private TextView deviceAvailableSpace;
	private ImageView newDeviceIDImage;
	private ImageView newSoftVersionImage;
	private RelativeLayout mRenameDeviceName;
	private RelativeLayout mResetDevice;
	private RelativeLayout mRestartDevice;
	private RelativeLayout mUpgradeSoftversion;
	private RelativeLayout mRenameWiFILayout;
	private ProgressDialog mProgressDialog;

	/**
	 * Every thread and dialog reads the selected device's "uuid" from here. The fallback
	 * "GeakAudio" makes sendRequestUpnpHandle send nothing.
	 */
	public SharedPreferences device_info;
	/**
	 * Reloaded from preferences right before each action is sent. The local uuid in
	 * onActivityCreated shadows it.
	 */
	private String uuid = "";
	/**
	 * Set by the rename dialog; message 1005 copies it into the name label without waiting for any
	 * reply from the device.
	 */
	private String newName;
	/**
	 * Stays null until GetGeakInfoThread parses a reply; the shared click listener drops every
	 * click while it is null.
	 */
	private DeviceInfo deviceInfo = null;
	private MetadataInfo deviceInfoString;

	private TextView mPowerStatus;
	private RelativeLayout mPowerStatusLayout;
	private TextView mCueTone;
	private CheckBox mCueToneCheckBox;
	private TextView mCueToneExp;
	/**
	 * Is true only while showCueTone sets the checkbox from device data, so the change listener
	 * doesn't send that value back to the device.
	 */
	private boolean mShowingCueTone = false;
	
	private EditText mNewDeviceName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.device_info_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getActivity() == null) {
			return;
		}

		// Mode 0 is Context.MODE_PRIVATE.
		device_info = getActivity().getSharedPreferences("last_select_device",
				0);
		String uuid = device_info.getString("uuid", "GeakAudio");
		String ipAddress = device_info.getString("IpAddress", "");
		String cIpStr = Util.getIPAddress(GeakMusicService.mMusicService);

		if (cIpStr.startsWith("192.168.8") && uuid.startsWith("uuid:geakmusic-")
				&& ipAddress.equals("192.168.8.8")) {
			mRenameWiFILayout = (RelativeLayout) getActivity().findViewById(
					R.id.ap_wifi_rename_layout);
			mRenameWiFILayout.setVisibility(View.VISIBLE);
			mRenameWiFILayout.setOnClickListener(click);
		}
			
		// Views are found through the activity because the fragment's view is already attached to
		// it when onActivityCreated runs.
		mPowerStatusLayout = (RelativeLayout) getActivity().findViewById(R.id.power_status_layout);
		
		newSoftVersionImage = (ImageView) getActivity().findViewById(
				R.id.new_soft_version_image);
		newDeviceIDImage = (ImageView) getActivity().findViewById(
				R.id.new_device_id_image);
		deviceName = (TextView) getActivity()
				.findViewById(R.id.device_name);
		deviceSoftwareVersion = (TextView) getActivity().findViewById(
				R.id.device_software_version);
		deviceHardwareVersion = (TextView) getActivity().findViewById(
				R.id.device_hardware_version);
		deviceID = (TextView) getActivity().findViewById(R.id.device_id);
		deviceSDCardStorage = (TextView) getActivity().findViewById(
				R.id.device_sd_card_storage);
		deviceAvailableSpace = (TextView) getActivity().findViewById(
				R.id.device_space_available);
		deviceMACAddress = (TextView) getActivity().findViewById(
				R.id.device_mac_address);
		deviceIPAddress = (TextView) getActivity().findViewById(
				R.id.device_ip_address);
		mRenameDeviceName = (RelativeLayout) getActivity().findViewById(
				R.id.rename_device_name);
		mRenameDeviceName.setOnClickListener(click);

		mResetDevice = (RelativeLayout) getActivity().findViewById(
				R.id.reset_device);
		mResetDevice.setOnClickListener(click);

		mUpgradeSoftversion = (RelativeLayout) getActivity().findViewById(
				R.id.upgrade_softversion);
		mUpgradeSoftversion.setOnClickListener(click);
		
		mRestartDevice = (RelativeLayout) getActivity().findViewById(
				R.id.restart_device);
		mRestartDevice.setOnClickListener(click);
		
		mPowerStatus = (TextView) getActivity().findViewById(R.id.device_power_status);
		
		// The cue-tone row reuses the alarm row's view ids, and its texts are replaced with the
		// night-cue strings.
		mCueTone = (TextView) getActivity().findViewById(R.id.alarm_time_name);
        mCueToneExp = (TextView) getActivity().findViewById(R.id.alarm_recurrent_name);
        mCueTone.setText(getString(R.string.night_cue));
        mCueToneExp.setText(getString(R.string.night_cue_exp));
        mCueToneCheckBox = (CheckBox)getActivity().findViewById(R.id.alarm_enable);
        mCueToneCheckBox.setClickable(true);
        mCueToneCheckBox.setFocusable(true);
        mCueToneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton arg0,boolean arg1) {
                // Changes made by showCueTone are ignored, and so is any change made while the
                // service is not running.
                if (mShowingCueTone || GeakMusicService.mMusicService == null) {
                    return;
                }
                // checked means the night cue is on, which the device encodes as 0
                int enable = 1;
                if(arg1){
                    enable = 0;
                }
                // extra info action 4: night cue
                GeakMusicService.mMusicService.startSetExtraInfo(4,enable);
            }
        });
		// The three queries run at the same time, so their messages can reach mHandler in any
		// order; each handler case updates only its own views.
		new Thread(new GetGeakInfoThread()).start();
		new Thread(new GetPowerStatusThread()).start();
		new Thread (new GetExtraInfo(4)).start();
		// Shown after the threads start, but it is still in place before any of their messages are
		// handled. Those messages run on the main thread only after this method returns. It is
		// cancelable and closes on message 1001 or 1003.
		mProgressDialog = ProgressDialog.show(getActivity(), null,
				getString(R.string.loading_device_info), true, true);
	}
	/**
	 * A single listener serves every action row and picks the action by view id.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(GeakMusicService.mMusicService == null || deviceInfo == null){
				return;
			}
			switch(v.getId()){
            case R.id.rename_device_name:
                // Renaming is offered only while the activity is attached and the name label has
                // text.
                if (deviceName.getText() != null
                        && !deviceName.getText().equals("")
                        && getActivity() != null) {
                    LayoutInflater ifalter = LayoutInflater
                            .from(getActivity());
                    View layout = ifalter.inflate(
                            R.layout.device_name_change_dialog, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.device_new_name))
                            .setView(layout);
                    // Kept in a field so the positive button's callback can read what was typed.
                    mNewDeviceName = (EditText) layout.findViewById(R.id.device_new_name);
                    builder.setPositiveButton(
                            getString(R.string.ok_button),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    newName = mNewDeviceName.getText().toString();
                                    // Empty input sends nothing and leaves the label unchanged.
                                    if (newName != null && !newName.equals("")) {
                                        uuid = device_info.getString("uuid","GeakAudio");
                                        // The label changes before the request goes out, so it
                                        // shows newName even if the device later rejects it.
                                        mHandler.sendEmptyMessage(1005);
                                        // action 12: rename device
                                        sendRequestUpnpHandle(uuid,
                                                12,
                                                newName, 5000);
                                    }
                                }
                            });
                    builder.setNegativeButton(getString(R.string.cancel_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                    builder.show();
                }
                break;
            case R.id.ap_wifi_rename_layout:
                Intent intent = new Intent(getActivity(),
                        RenameAPWiFiNameActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.upgrade_softversion:
                // Uses the same flag that makes newSoftVersionImage visible, so the row does
                // nothing unless an upgrade was reported.
                if(deviceInfo.getUpgrade()==1){
                    newVersionUpdate();
                }
                break;
            case R.id.restart_device:			
                restartDevice();		
                break;
            case R.id.reset_device:
                resetDevice();
                break;
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null) {
			SettingsTitleActivity.mUpdateSettingsTitleHandle
					.sendEmptyMessage(143);
		}
	}

	/**
	 * Created on the main thread, so every view update posted by the background threads runs here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1003: // device info loaded
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// deviceInfo is non-null here, because GetGeakInfoThread sends 1003 only after a
				// successful parse.
				if(deviceInfo.getUpgrade()==1){
		            newSoftVersionImage.setVisibility(View.VISIBLE);
				}
				deviceName.setText(deviceInfo.getDeviceName());
				deviceSoftwareVersion.setText(deviceInfo
						.getExternalSoftware());
				deviceHardwareVersion.setText(deviceInfo
						.getHardware());
				deviceID.setText(deviceInfo.getDeviceID());
				// Capacity values are shown as raw numbers with no unit added.
				deviceSDCardStorage.setText(String.valueOf(deviceInfo
                        .getSDCardCapacity()));
                deviceAvailableSpace.setText(String.valueOf(deviceInfo
                        .getAvailableSpace()));
				deviceMACAddress.setText(String.valueOf(deviceInfo
						.getMacAddr()));// MAC address
				deviceIPAddress.setText(deviceInfo.getIpAddr());
				// Any register flag other than 1 shows the new-device-ID marker.
				if (deviceInfo.getIsregister()!=1) {
					newDeviceIDImage.setVisibility(View.VISIBLE);
				}
				break;
			case 1005: // device renamed
				deviceName.setText(newName);
				break;
			case 1006: // extra info loaded
			    // Only action 4 is handled. When the lookup failed, arg2 is -2, which showCueTone
			    // shows as unchecked.
			    if(msg.arg1 == 4){
			        showCueTone(msg.arg2);
			    }
			    break;
			case 1004: // power status loaded
			    String msgString = (String) msg.obj;
			    if(msgString != null){
			        try {
                        // "85" shows the row with "85%", and "-1" hides it. Text that isn't a
                        // number leaves the visibility as it was, but the text is still set with a
                        // "%" appended.
                        int power = Integer.parseInt(msgString);
                        if(power < 0){
                            mPowerStatusLayout.setVisibility(View.GONE);
                        }else{
                            mPowerStatusLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
			        mPowerStatus.setText(msgString + "%");
			    }
			    break;
			case 1001: // loading finished
				// This only closes the dialog; views are filled by 1003.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			}
		}
	};
	
	/**
	 * A value of 0 checks the box, and any other value, including the failure value -2, clears it.
	 * The flag surrounds setChecked because the change listener fires during that call.
	 */
	private void showCueTone(int enable){
	    mShowingCueTone = true;
	    if(enable == 0){
	        mCueToneCheckBox.setChecked(true);
        }else{
            mCueToneCheckBox.setChecked(false);
        }
	    mShowingCueTone = false;
	}
	
	/**
	 * Wraps the action code as {"ActionType":{"action_type":n}}. For example, 4 gives
	 * {"ActionType":{"action_type":4}}. It returns an empty string if building the JSON fails.
	 */
	private String actionTypeJson(int actionType) {
		String json_actionType = "";
		try {
			JSONObject mInputJson = new JSONObject();
			JSONObject ActionType = new JSONObject();
			ActionType.put("action_type", actionType);
			mInputJson.put("ActionType", ActionType);
			json_actionType = mInputJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json_actionType;
	}

	/**
	 * Sends 1001 on every path, so the loading dialog closes even when the device doesn't answer.
	 * It sends 1003 only after the metadata parses into a DeviceInfo.
	 */
	public class GetGeakInfoThread implements Runnable {
		@Override
		public void run() {
			String uuid = device_info.getString("uuid", "GeakAudio");
			if (GeakMusicService.mMusicService == null) {
				mHandler.sendEmptyMessage(1001);
			} else {
				deviceInfoString = GeakMusicService.mMusicService
						.getGEAKDeviceInfo(uuid);
				mHandler.sendEmptyMessage(1001);
				if(deviceInfoString != null){
					deviceInfo = deviceInfoString
							.parseDeviceInfoJson(deviceInfoString.getMetadata());
					if(deviceInfo != null){
						mHandler.sendEmptyMessage(1003);
					}
				}
			}
		}
	}
	
	/**
	 * Fetches one extra-info value by action code and always reports it as message 1006 with arg1
	 * set to the action and arg2 set to the value. Nothing is sent when the service is missing.
	 */
	private class GetExtraInfo extends Thread {
        private int actionType;

        public GetExtraInfo(int actionType) {
            this.actionType = actionType;
        }

        @Override
        public void run() {
            if (GeakMusicService.mMusicService != null) {
                String uuid = device_info.getString("uuid", "GeakAudio");
                MetadataInfo cueInfo = GeakMusicService.mMusicService
                        .ctrlPointGetExtraInterface(uuid,
                                actionTypeJson(actionType));
                // Keeps -2 when there is no reply or the reply can't be parsed.
                int  outPut = -2;
                if (cueInfo != null) {
                    ExtraInfo extarInfo;
                    // action 1: line-in info
                    if(actionType == 1){
                        extarInfo = cueInfo.parseLineinInfo(cueInfo.getMetadata());
                    }else{
                        extarInfo = cueInfo.parseExtraInfo(cueInfo.getMetadata());
                    }
                    
                    if(extarInfo != null){
                        // getLinein supplies the value for both parse paths.
                        outPut = extarInfo.getLinein();
                    }
                }
                Message msg = new Message();
                msg.arg1 = actionType;
                msg.arg2 = outPut;
                msg.what = 1006;
                mHandler.sendMessage(msg);
            }
        }
    }
	
	 /**
	  * Sends 1001 when the service is missing. A null status sends nothing, so the power row keeps
	  * its layout visibility and text.
	  */
	 public class GetPowerStatusThread implements Runnable {
        @Override
        public void run() {
            
            String uuid = device_info.getString("uuid", "GeakAudio");
            if (GeakMusicService.mMusicService == null) {
                mHandler.sendEmptyMessage(1001);
            } else {
               String status = GeakMusicService.mMusicService.ctrlPointGetPowerStatus(uuid);
               if(status != null){
                   Message msg = new Message();
                   msg.obj = status;
                   msg.what = 1004;
                   mHandler.sendMessage(msg);
               }
            }
        }
    }
	/**
	 * Only the OK button starts RestartDevice with 999, and that runs off the main thread.
	 */
	private void restartDevice(){
		if(getActivity() == null){
			return;
		}
		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.restart_device_item))
		.setMessage(getString(R.string.restart_device_content))
		.setPositiveButton(getString(R.string.ok_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread ( new RestartDevice(999)).start();
					}
		}).setNegativeButton(getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int whichButton) {

					}
		}).create();
		dialog.show();

	}
	/**
	 * Confirms the upgrade. On OK it hides the new-version marker and disables the row so a second
	 * upgrade request can't be sent from it, then sends action 11 with an empty name.
	 */
	private void newVersionUpdate(){
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.device_upgrade_version));

		if(getActivity() == null){
			return;
		}
		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.device_update))
		.setMessage(sb.toString())
		.setPositiveButton(getString(R.string.ok_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newSoftVersionImage.setVisibility(View.GONE);
						mUpgradeSoftversion.setClickable(false);
						uuid = device_info.getString("uuid","GeakAudio");
						// action 11: firmware upgrade
						sendRequestUpnpHandle(uuid,11,"",5000);
					}

				}).setNegativeButton(getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		dialog.show();
	}
	
	/**
	 * Confirms a factory reset. On OK it reloads the uuid and sends action 10 with an empty name
	 * argument.
	 */
	private void resetDevice(){
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.device_update_instructions));
		
		if(getActivity() == null){
			return;
		}
		Dialog dialog = new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.device_reset))
		.setMessage(sb.toString())
		.setPositiveButton(getString(R.string.ok_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uuid = device_info.getString("uuid","GeakAudio");
						// action 10: factory reset
						sendRequestUpnpHandle(uuid,10,"",5000);
					}

				}).setNegativeButton(getString(R.string.cancel_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		dialog.show();
	}
	
    /**
     * Sends nothing when uuid is null, when it is still the default "GeakAudio", or when the
     * service is not running. devicename carries the new name only for the rename action. The
     * callers are dialog buttons, so this call runs on the main thread.
     */
    private void sendRequestUpnpHandle(String uuid, int actionType,
            String devicename, int timeOut) {
        if (uuid == null || uuid.equals("GeakAudio")
                || GeakMusicService.mMusicService == null) {
            return;
        }
        GeakMusicService.mMusicService.ctrlPointSendAction(uuid, actionType, devicename,
                timeOut, false);
    }
	/**
	 * The value passed as min goes straight to ctrlPointTimingShutdown.
	 */
	private class RestartDevice extends Thread {
		private int min;
		public RestartDevice(int min){
			this.min = min;
		}
		@Override
		public void run() {
			String uuid = device_info.getString("uuid","GeakAudio");
			int ret = GeakMusicService.mMusicService.ctrlPointTimingShutdown(uuid, min);
			int opration = 1;
			// The DLNA service is restarted only when the shutdown call returns 0; operation 1 is
			// the default.
			if(ret == 0){
				// use operation 2 while the Wi-Fi hotspot is enabling or enabled
				if(GeakMusicService.mMusicService.getWifiApState() == 13 || GeakMusicService.mMusicService.getWifiApState() == 12){
					opration = 2;
				}
				GeakMusicService.mMusicService.reStartDlnaService(opration);
			}
		}
	}
}
