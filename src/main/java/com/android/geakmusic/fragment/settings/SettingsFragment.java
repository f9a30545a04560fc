/*
 * Shows a settings screen for the selected playback device and keeps several device switches in
 * step with the device. onActivityCreated binds each row to one shared click listener and shows
 * the stored stream rate from the "last_select_device" preferences. It then starts worker threads
 * that query the key-hold status and three extra-info values through
 * GeakMusicService.mMusicService. Those threads post results to mHandler as messages 1001, 1002
 * and 1003, and the handler updates the checkboxes and the line-in row. The fields audioTone,
 * autoPlay and flagCycleSetCheckbox are shared between the handler and the checkbox listeners so
 * that values read from the device are not written straight back to it.
 */
package com.android.geakmusic.fragment.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.custom.ExtraInfo;
import com.android.geakmusic.fragment.online.DeviceGroupFragment;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class SettingsFragment extends Fragment {

	private RelativeLayout mAboutFragment;
	private CheckBox mLockDeviceKeys;
	private RelativeLayout mDeviceInfo;
	private RelativeLayout mDeviceLine;
	private RelativeLayout mMusicStream;
	private RelativeLayout mAlarmColck;
	private RelativeLayout mDateTimeSet;
	/**
	 * Preferences holding the selected device's "uuid" and the chosen "MusicStream" rate; every
	 * worker thread and the click listener read the uuid from here on each use.
	 */
	public SharedPreferences device_info;
	private RelativeLayout mAppHelp;
	private CheckBox mAudioTone;
	private CheckBox mAutoPlay;
	private RelativeLayout mWlanSetFragment;
	private RelativeLayout mAccountLogin;
	private RelativeLayout mTimingShutdown;
	private Button mQuitApp;
	private TextView mStreamText;
	/**
	 * Both are replaced on every createDialog call, so mDialog always refers to the dialog for the
	 * row clicked last.
	 */
	private AlertDialog.Builder mBuilder;
	private String musicStream;
	private AlertDialog mDialog;
	private TextView mLineinText;

	// Cleared before a setChecked that mirrors the device (a hold status read or a failed hold-button request), so it is not sent back to the device
	private boolean flagCycleSetCheckbox = true;

	private LinearLayout mLineinResource;
	private View mEndView;
	private View mBeginView;

	/**
	 * Starts at -2, which showLinein treats as "hide the line-in row", so the row stays hidden
	 * until an action type 1 read returns 0, 1 or -1.
	 */
	private int linein = -2;
	/**
	 * Both start at 1, so the two checkboxes first show as checked until the device values arrive
	 * via message 1003.
	 */
	private int audioTone = 1;
	/**
	 * Records the action type of the latest 1003 message; GetExtraInfo keeps its own separate
	 * field of the same name.
	 */
	private int actionType = -1;
	private int autoPlay = 1;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e("mp", "onCreateView");
		return inflater.inflate(R.layout.settings_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.e("mp", "onActivityCreated");

		if (getActivity() != null) {
			
			device_info =getActivity().getSharedPreferences(
					"last_select_device", Activity.MODE_PRIVATE);
			
			mDeviceInfo =(RelativeLayout) getActivity().findViewById(R.id.device_info);
			mDeviceInfo.setOnClickListener(click);
			
			mAboutFragment = (RelativeLayout) getActivity().findViewById(R.id.about_app);
			mAboutFragment.setOnClickListener(click);

			mQuitApp = (Button) getActivity().findViewById(R.id.quit_app);
			mQuitApp.setOnClickListener(click);

			mWlanSetFragment = (RelativeLayout) getActivity().findViewById(R.id.wlan_set);
			mWlanSetFragment.setOnClickListener(click);

			mDateTimeSet = (RelativeLayout) getActivity().findViewById(R.id.date_time_set);
			mDateTimeSet.setOnClickListener(click);
			
			mAlarmColck = (RelativeLayout) getActivity().findViewById(R.id.alarm_clock);
			mAlarmColck.setOnClickListener(click);
			
			mAppHelp = (RelativeLayout) getActivity().findViewById(R.id.app_help);
			mAppHelp.setOnClickListener(click);
			
			mTimingShutdown = (RelativeLayout) getActivity().findViewById(R.id.timing_shutdown);
			mTimingShutdown.setOnClickListener(click);
			
			mMusicStream = (RelativeLayout) getActivity().findViewById(R.id.music_stream_set);
			mMusicStream.setOnClickListener(click);
			
			mStreamText = (TextView) getActivity().findViewById(R.id.music_stream_text);
			mLineinText = (TextView) getActivity().findViewById(R.id.device_linein_text);
			
			// Only "64" and "192" get their own labels; "128", the default when nothing is stored,
			// and any other stored string all show the 128 label.
			String stream = device_info.getString("MusicStream", "128");
			if (stream.equals("64")) {
				musicStream = getString(R.string.stream_64);
			} else if (stream.equals("192")) {
				musicStream = getString(R.string.stream_192);
			} else {
				musicStream = getString(R.string.stream_128);
			}
			mStreamText.setText(musicStream);
			
			mAccountLogin = (RelativeLayout) getActivity().findViewById(R.id.account_login);
			mAccountLogin.setOnClickListener(click);
			
			mDeviceLine = (RelativeLayout) getActivity().findViewById(R.id.device_line);
			mDeviceLine.setOnClickListener(click);
			
			mBeginView = getActivity().findViewById(R.id.linein_source_begin_view);
			mEndView = getActivity().findViewById(R.id.linein_source_end_view);
			mLineinResource = (LinearLayout) getActivity().findViewById(R.id.linein_source);
			mLineinResource.setOnClickListener(click);
			
			// Without a running service the checkboxes are never looked up, get no listeners, and
			// no device reads are started.
			if (GeakMusicService.mMusicService != null) {
				
				mLockDeviceKeys = (CheckBox) getActivity().findViewById(R.id.lock_device_keys);
				mAudioTone = (CheckBox) getActivity().findViewById(R.id.audio_tone);
				
				// Called before the listener is attached, so showing the default value does not
				// send anything to the device.
				showAudioTone(audioTone);
				mAudioTone.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int enable;
						if (isChecked) {
							enable = 1;
						} else {
							enable = 0;
						}
						// Skips the send when the new state equals the cached value; the 1003
						// handler sets audioTone before calling setChecked, so a value read from
						// the device returns here without being sent back.
						if (enable == audioTone) {
							return;
						}
						audioTone = enable;
						// Action type 2 is the audio tone setting, matching the type
						// GetExtraInfo(2) reads back.
						GeakMusicService.mMusicService.startSetExtraInfo(2, enable);
					}
				});
				
				mAutoPlay = (CheckBox) getActivity().findViewById(R.id.lock_auto_play);
				showAutoPlay(autoPlay);
				mAutoPlay.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						int enable;
						if (isChecked) {
							enable = 1;
						} else {
							enable = 0;
						}
						if (enable == autoPlay) {
							return;
						}
						autoPlay = enable;
						// Action type 3 is the auto-play setting, the same type GetExtraInfo(3)
						// reads.
						GeakMusicService.mMusicService.startSetExtraInfo(3, enable);
					}
				});
				
				// With the initial -2 this hides the line-in row and its divider views.
				showLinein(linein);
				
				// Four independent threads, so their results can reach mHandler in any order; each
				// message updates only its own widget.
				new Thread(new GetHoldStatus()).start();
				new Thread(new GetExtraInfo(1)).start();
				new Thread(new GetExtraInfo(2)).start();
				new Thread(new GetExtraInfo(3)).start();
				
				mLockDeviceKeys.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// A false flag means this change came from the 1001 read or 1002 revert, so the flag is
						// re-armed and nothing is sent; any other change goes to the device on a
						// worker thread.
						if (!flagCycleSetCheckbox) {
							flagCycleSetCheckbox = true;
						} else {
							if (GeakMusicService.mMusicService != null) {
								int enable;
								if (isChecked) {
									enable = 1;
								} else {
									enable = 0;
								}
								
								new Thread(new SetHoldStatus(enable)).start();
							}
						}
					}
				});
			}
			
			
		}

	}
	
	/**
	 * Only 0 and 1 change the checkbox; any other value, such as the -2 a failed read produces,
	 * leaves it as it is.
	 */
	private void showAudioTone(int audioTone) {
		if (audioTone == 0) {
			mAudioTone.setChecked(false);
		} else if (audioTone == 1) {
			mAudioTone.setChecked(true);
		}
	}
	
	private void showAutoPlay(int autoPlay) {
		if (autoPlay == 0) {
			mAutoPlay.setChecked(false);
		} else if (autoPlay == 1) {
			mAutoPlay.setChecked(true);
		}
	}

	/**
	 * Reads the device's key-hold status and posts it as message 1001 with the result in arg1; the
	 * handler acts only on 0 or 1. It is passed to new Thread as a Runnable, so its own thread is
	 * never started.
	 */
	private class GetHoldStatus extends Thread {

		@Override
		public void run() {
			if (GeakMusicService.mMusicService != null) {
				String uuid = device_info.getString("uuid", "GeakAudio");
				int result = GeakMusicService.mMusicService.ctrlPointGetHoldStatus(uuid);

				Message message = new Message();
				message.arg1 = result;
				message.what = 1001;
				mHandler.sendMessage(message);
			}
		}

	}

	/**
	 * Sends the new hold-button state to the device. A non-zero return is taken as failure: the
	 * flag is cleared before message 1002 is posted, so the handler's revert of the checkbox does
	 * not trigger another send.
	 */
	private class SetHoldStatus extends Thread {
		private int enable;

		public SetHoldStatus(int enable) {
			this.enable = enable;
		}

		@Override
		public void run() {
			if (GeakMusicService.mMusicService != null) {

				String uuid = device_info.getString("uuid", "GeakAudio");
				
				int ret = GeakMusicService.mMusicService.ctrlPointHoldButton(uuid, enable);
				if (ret != 0) {
					flagCycleSetCheckbox = false;
					
					Message message = new Message();
					message.arg1 = enable;
					message.what = 1002;
					mHandler.sendMessage(message);
				}
			}
		}
		
	}
	
	/**
	 * Queries one extra-info value and posts message 1003 with the action type in arg1 and the
	 * value in arg2. Type 1 is parsed with parseLineinInfo and other types with parseExtraInfo. In
	 * both cases the value is taken from getLinein. If the query returns null or parsing yields
	 * null, arg2 stays -2.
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
				
				MetadataInfo result = GeakMusicService.mMusicService.ctrlPointGetExtraInterface(uuid, actionTypeJson(actionType));
				
				int outPut = -2;
				if (result != null) {
					ExtraInfo extraInfo;
					if (actionType == 1) {
						extraInfo = result.parseLineinInfo(result.getMetadata());
					} else {
						extraInfo = result.parseExtraInfo(result.getMetadata());
					}
					
					if (extraInfo != null) {
						outPut = extraInfo.getLinein();
					}
				}
			
				Message message = new Message();
				message.arg1 = actionType;
				message.arg2 = outPut;
				message.what = 1003;
				mHandler.sendMessage(message);
			}
			
		}
		
		
	}
	/**
	 * Wraps the action type in a nested JSON object, for example 2 becomes
	 * {"ActionType":{"action_type":2}}.
	 */
	private String actionTypeJson(int action) {
		
		JSONObject object;
		JSONObject typeObject;
		String s = "";
		try {
			object = new JSONObject();
			typeObject = new JSONObject();
			typeObject.put("action_type", action);

			object.put("ActionType", typeObject);
			
			s = object.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return s;
	}

	/**
	 * 0 and 1 show the row as clickable with the matching source label, -1 shows it with the "not
	 * input" label but not clickable, and any other value hides the row and both divider views.
	 * The label is set only while isShown reports the text view as visible.
	 */
	private void showLinein(int linein) {
		if (linein == 0) {
			mBeginView.setVisibility(View.VISIBLE);
			mLineinResource.setVisibility(View.VISIBLE);
			mLineinResource.setClickable(true);
			mEndView.setVisibility(View.VISIBLE);
			if (mLineinText.isShown()) {
				mLineinText.setText(getString(R.string.device_linein));
			}
			
		} else if (linein == 1) {
			mBeginView.setVisibility(View.VISIBLE);
			mLineinResource.setVisibility(View.VISIBLE);
			mLineinResource.setClickable(true);
			mEndView.setVisibility(View.VISIBLE);
			if (mLineinText.isShown()) {
				mLineinText.setText(getString(R.string.linein_input));
			}
		} else if (linein == -1) {
			mBeginView.setVisibility(View.VISIBLE);
			mLineinResource.setVisibility(View.VISIBLE);
			mLineinResource.setClickable(false);
			mEndView.setVisibility(View.VISIBLE);
			if (mLineinText.isShown()) {
				mLineinText.setText(getString(R.string.linein_not_input));
			}
		} else {
			mBeginView.setVisibility(View.GONE);
			mLineinResource.setVisibility(View.GONE);
			mEndView.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the UI side of the worker threads' results, so widgets are changed only in
	 * handleMessage and never from the threads themselves.
	 */
	private Handler mHandler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			
			switch (msg.what) {
			case 1001:
				int res = msg.arg1;
				// setChecked fires the listener only when the state actually changes, so the flag
				// is cleared only in that case; clearing it when no change happens would swallow
				// the user's next toggle.
				if (res == 1) {
					if (!mLockDeviceKeys.isChecked()) {
						flagCycleSetCheckbox = false;
					}
					mLockDeviceKeys.setChecked(true);
				} else if (res == 0) {
					if (mLockDeviceKeys.isChecked()) {
						flagCycleSetCheckbox = false;
					}
					mLockDeviceKeys.setChecked(false);
				}
				break;
			case 1002:
				// Restores the state the device still has: a failed attempt to enable unchecks the
				// box, and any other failed value checks it.
				int statu = msg.arg1;
				if (statu == 1) {
					mLockDeviceKeys.setChecked(false);
				} else {
					mLockDeviceKeys.setChecked(true);
				}
				break;
			case 1003:
				// The field is set before the show call, so the checkbox listeners see the cached
				// value equal to the new state and send nothing back.
				actionType = msg.arg1;
				int outPut = msg.arg2;
				if (actionType == 1) {
					linein = outPut;
					showLinein(linein);
				} else if (actionType == 2) {
					audioTone = outPut;
					showAudioTone(audioTone);
				} else if (actionType == 3) {
					autoPlay = outPut;
					showAutoPlay(autoPlay);
				}
				break;
			default:
				break;
			}
		}
	};

	

	/**
	 * Shared by every row; nothing happens at all while the service is not running.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			if (null == GeakMusicService.mMusicService) {
				return;
			}
			
			// Falls back to a fixed default when no device has been stored yet.
			String uuid = device_info.getString("uuid", "GeakAudio");
			
			FragmentManager fragmentManagerGroup;
			FragmentTransaction fragmentTransactionGroup;
			int result;
			
			switch (view.getId()) {
			case R.id.device_info:
				
				result = GeakMusicService.mMusicService.getRenderExist(uuid);
				// This row opens only when getRenderExist returns 1 for the stored device;
				// otherwise the click does nothing.
				if (result == 1) {
					final Fragment deviceInfoFragment = new DeviceInfoFragment();
					FragmentManager deviceInfoFragmentManager = getFragmentManager();
					FragmentTransaction dIFragmentTransaction = deviceInfoFragmentManager.beginTransaction();
					// Each page replaces the settings container and is added to the back stack, so
					// Back returns to this screen.
					dIFragmentTransaction.replace(R.id.settings_fragment_page, deviceInfoFragment);
					dIFragmentTransaction.addToBackStack(null);
					dIFragmentTransaction.commit();
				}
				break;
				
			case R.id.about_app:
				final Fragment settingsAboutFragment = new AboutAppFragment();
				FragmentManager sAFragmentManager = getFragmentManager();
				FragmentTransaction sAFragmentTransaction = sAFragmentManager.beginTransaction();
				sAFragmentTransaction.replace(R.id.settings_fragment_page,
						settingsAboutFragment);
				sAFragmentTransaction.addToBackStack(null);
				sAFragmentTransaction.commit();
				
				break;
				
			case R.id.wlan_set:
				final Fragment wifiSetFragment = new WifiConfigurationFragment();
				FragmentManager wifiSetFragmentManager = getFragmentManager();
				FragmentTransaction wifiSetFragmentTransaction = wifiSetFragmentManager.beginTransaction();
				wifiSetFragmentTransaction.replace(R.id.settings_fragment_page,wifiSetFragment);
				wifiSetFragmentTransaction.addToBackStack(null);
				wifiSetFragmentTransaction.commit();	
				
				
				break;
				
			case R.id.date_time_set:
				result = GeakMusicService.mMusicService.getRenderExist(uuid);
				if (result == 1) {
					// Passes 2 to the service before the date and time page is opened.
					GeakMusicService.mMusicService.setZoneTimePicker(2);
					final Fragment dateTimeFragment = new DateAndTimeSetFragment();
					FragmentManager dateTimeFragmentManager = getFragmentManager();
					FragmentTransaction dateTimeFragmentTransaction = dateTimeFragmentManager.beginTransaction();
					dateTimeFragmentTransaction.replace(R.id.settings_fragment_page,dateTimeFragment);
					dateTimeFragmentTransaction.addToBackStack(null);
					dateTimeFragmentTransaction.commit();	
				}

				break;
				
			case R.id.alarm_clock:
				
				result = GeakMusicService.mMusicService.getRenderExist(uuid);
				if (result == 1) {
					final Fragment alarmSetFragment = new AlarmListFragment();
					FragmentManager alarmSetFragmentManager = getFragmentManager();
					FragmentTransaction alarmSetFragmentTransaction = alarmSetFragmentManager.beginTransaction();
					alarmSetFragmentTransaction.replace(R.id.settings_fragment_page,alarmSetFragment);
					alarmSetFragmentTransaction.addToBackStack(null);
					alarmSetFragmentTransaction.commit();
				}
				
				break;
			case R.id.account_login:
				result = GeakMusicService.mMusicService.getRenderExist(uuid);
				if (result == 1) {
					final Fragment accountLoginFragment = new AccountListFragment();
					FragmentManager accountLoginFragmentManager = getFragmentManager();
					FragmentTransaction accountLoginFragmentTransaction = accountLoginFragmentManager.beginTransaction();
					accountLoginFragmentTransaction.replace(R.id.settings_fragment_page,accountLoginFragment);
					accountLoginFragmentTransaction.addToBackStack(null);
					accountLoginFragmentTransaction.commit();
				}
				
				break;
			case R.id.quit_app:
				// Hands quitting over to the service; this fragment does nothing further.
				GeakMusicService.mMusicService.quitApp();
			
				break;
				
			case R.id.app_help:
				// Opens a fixed help page through ACTION_VIEW, and only while the fragment is
				// attached to an activity.
				Uri uri = Uri.parse("http://www.android-study.net/listxx.aspx?id=271");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				if (getActivity() != null) {
					getActivity().startActivity(it);
				}			
				break;
				
			case R.id.timing_shutdown:
				result = GeakMusicService.mMusicService.getRenderExist(uuid);
				if (result == 1) {
					final Fragment TimeDownFragment = new TimingShutdownFragment();
					FragmentManager timeDownFragmentManager = getFragmentManager();
					FragmentTransaction timeDownFragmentTransaction = timeDownFragmentManager.beginTransaction();
					timeDownFragmentTransaction.replace(R.id.settings_fragment_page,TimeDownFragment);
					timeDownFragmentTransaction.addToBackStack(null);
					timeDownFragmentTransaction.commit();
				}
				

				break;
				
			case R.id.music_stream_set:
				// createDialog must run first because it is what assigns mDialog.
				createDialog(R.id.music_stream_set);
				mDialog.show();
				break;
				
			case R.id.linein_source:
				createDialog(R.id.linein_source);
				mDialog.show();
				break;
			case R.id.device_line:
				final Fragment deviceFragment = new DeviceGroupFragment();
				fragmentManagerGroup = getFragmentManager();
				fragmentTransactionGroup = fragmentManagerGroup.beginTransaction();
				fragmentTransactionGroup.replace(R.id.settings_fragment_page,deviceFragment);
				fragmentTransactionGroup.addToBackStack(null);
				fragmentTransactionGroup.commit();	
				break;
				
			default:
				break;
			}
			
		}

		
	};

	
	

	/**
	 * Builds a list dialog for the given row id; an unknown id leaves mDialog as it was. Choosing
	 * a stream rate stores "64", "128" or "192" and updates the label. Choosing a line-in source
	 * updates the label and sends action type 1 to the device.
	 */
	private void createDialog(int id) {
		mBuilder = new Builder(getActivity());
		switch (id) {
		case R.id.music_stream_set:
			mBuilder.setTitle(getString(R.string.stream_selection));
			mBuilder.setItems(new String[] { getString(R.string.stream_64), getString(R.string.stream_128), getString(R.string.stream_192) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								// Stored as the bare rate string that onActivityCreated maps back
								// to a label.
								device_info.edit().putString("MusicStream", "64").commit();
								musicStream = getString(R.string.stream_64);
								break;

							case 1:
								device_info.edit().putString("MusicStream", "128").commit();
								musicStream = getString(R.string.stream_128);
								break;

							case 2:
								device_info.edit().putString("MusicStream", "192").commit();
								musicStream = getString(R.string.stream_192);
								break;

							default:
								break;
							}
							
							mStreamText.setText(musicStream);
						}
					});

			mDialog = mBuilder.create();
			break;
			
		case R.id.linein_source:
			mBuilder.setTitle(getString(R.string.linein_resource));
			mBuilder.setItems(new String[] { getString(R.string.device_linein), getString(R.string.linein_input) },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// With two items, which is only 0 or 1, so the initial 0 is always
							// overwritten.
							int lineinInt = 0;
							switch (which) {
							case 0:
								lineinInt = 0;
								mLineinText.setText(getString(R.string.device_linein));
								break;

							case 1:
								lineinInt = 1;
								mLineinText.setText(getString(R.string.linein_input));
								break;

							default:
								break;
							}
							// Sent directly from the dialog callback, unlike the hold-status
							// change, which goes through a worker thread.
							GeakMusicService.mMusicService.startSetExtraInfo(1, lineinInt);
						}
					});

			mDialog = mBuilder.create();
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * Sends message 142 to the title activity's static handler, and only when that handler exists.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.e("mp", "onStart");
		if (null != SettingsTitleActivity.mUpdateSettingsTitleHandle) {
			SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(142);
		}
		
	}
}
