/*
 * Hosts the settings screens: it puts one settings fragment into the page container and keeps a
 * shared title bar above it. The extra "whichFragment" chooses the first fragment. Later title
 * changes arrive as numbered messages on the public static handler, which swaps the title text,
 * shows or hides the header buttons and records a title key. That key then decides what Back does.
 * The volume keys step the selected remote device's volume through the music service, and the
 * right header button passes a confirm message to whichever alarm or shutdown page the service
 * reports as open.
 */
package com.android.geakmusic.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.fragment.settings.AlarmListFragment;
import com.android.geakmusic.fragment.settings.AlarmRecurrenceFragment;
import com.android.geakmusic.fragment.settings.AlarmUpdateFragment;
import com.android.geakmusic.fragment.settings.CustomRecurrenceFragment;
import com.android.geakmusic.fragment.settings.CustomShutingFragment;
import com.android.geakmusic.fragment.settings.SettingsFragment;
import com.android.geakmusic.fragment.settings.TimingShutdownFragment;
import com.android.geakmusic.util.MyApplication;

/**
 * 设置标题和主体内容承载Activity
 */
public class SettingsTitleActivity extends FragmentActivity {

	/**
	 * The right image button works as a confirm action, and the handler shows it only on editing
	 * pages.
	 */
	private ImageView mSetBackBtn, mCreateRightBtn;
	private Fragment showFragment;
	private TextView mSetTitle, mIgnorDeviceText;
	/**
	 * Title key set by the handler and read by onBackPressed; it stays empty until the first title
	 * message, so Back keeps its default behaviour until then.
	 */
	private String currentTitle = "";
	// 最后一次连接的设备
	public SharedPreferences device_info;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_title_activity);
		MyApplication.getInstance().addActivity(this);
		mUpdateSettingsTitleHandle = new UpdateSettingsTitleHandle();
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		init();
	}

	public void init() {
		mSetBackBtn = (ImageView) findViewById(R.id.settings_back_btn);
		mSetBackBtn.setOnClickListener(click);
		mSetTitle = (TextView) findViewById(R.id.settings_title);
		mIgnorDeviceText = (TextView) findViewById(R.id.ignor_device_text);
		mIgnorDeviceText.setOnClickListener(click);
		mCreateRightBtn = (ImageView) findViewById(R.id.create_right_image);
		mCreateRightBtn.setOnClickListener(click);

		// Without extras this stays 1 and the settings fragment opens. Extras without the key make
		// getInt return 0, which also falls to default.
		int whichFragment = 1;
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			// 选择跳转的Fragment
			whichFragment = bundle.getInt("whichFragment");
		}
		switch (whichFragment) {
		case 2:
			// 定时振铃
			showFragment = new AlarmListFragment();
			break;
		case 3:
			// 定时关机
			showFragment = new TimingShutdownFragment();
			break;
		default:
			showFragment = new SettingsFragment();
			break;
		}
		if (!showFragment.isAdded()) {
			// The fragment is added only when the layout really contains the container.
			if (findViewById(R.id.settings_fragment_page) != null) {
				FragmentManager manager = getSupportFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Log.e("mp", "add....." + showFragment);
				transaction.add(R.id.settings_fragment_page, showFragment);
				transaction.commit();
			}
			Log.e("mp", "test.....");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reports page id 0 to the service whenever the screen becomes visible, so the service
		// knows the settings screen is on top.
		MyApplication.getInstance().addFlag(0);
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setIsPlayingPage(0);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		MyApplication.getInstance().addFlag(1);
	}

	/**
	 * 音量按键控制音量
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean issuccessed = false;
		String uuid = "";
		int value = 0;
	    if(GeakMusicService.mMusicService != null){
	    	// "GeakAudio" is the fallback when no device was saved. In that case the keys fall
	    	// through to the system and change local volume.
	    	uuid = device_info.getString("uuid", "GeakAudio");
			if(uuid != null && !uuid.equals("GeakAudio")){
				if(GeakMusicService.mMusicService.mOtherOperations == null){
	   	    		 return super.onKeyDown(keyCode, event);
	   	    	 }
	   	    	 GeakMusicService.mMusicService.setSeekBarChange(true);
	   	    	 // Removing message 88 before posting it again restarts the 10 second delay on
	   	    	 // each key press instead of stacking timers.
	   	    	 GeakMusicService.mMusicService.mOtherOperations.removeMessages(88);
	   	    	 GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessageDelayed(88, 10000);
	   	     	 if(GeakMusicService.mMusicService.getVolumeFlag()){
	   	     		GeakMusicService.mMusicService.startTask();
	   	     		GeakMusicService.mMusicService.getRemoteVolume();
	   	     	  }
	   	    	// Takes the current volume from the service and moves it in steps of 10, clamped
	   	    	// to 0..100. For example, 95 goes up to 105 and is clamped to 100. At 100 the key
	   	    	// is consumed but nothing is sent.
	   	    	value = GeakMusicService.mMusicService.getDeviceVolume();
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if(value >= 100){
						issuccessed = true;
						break;
					}
					value += 10;
					if(value > 100){
						value = 100;
					}
					GeakMusicService.mMusicService.setDeviceVolume(value);
					// Sends the new value as action 5 to the saved device, then shows it in the
					// service's volume display.
					GeakMusicService.mMusicService.ctrlPointSendAction(uuid, 5, String.valueOf(value), 0, false);
					GeakMusicService.mMusicService.showVolume(value);
					issuccessed = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if(value <= 0){
						issuccessed = true;
						break;
					}
					value -= 10;
					if(value < 0){
						value = 0;
					}
					GeakMusicService.mMusicService.setDeviceVolume(value);
					GeakMusicService.mMusicService.ctrlPointSendAction(uuid, 5, String.valueOf(value), 0,false);
					GeakMusicService.mMusicService.showVolume(value);
					issuccessed = true;
					break;
				default:
					return super.onKeyDown(keyCode, event);
				}
				return issuccessed;
			}else {
				return super.onKeyDown(keyCode, event);
			}
	    }else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * 点击触发事件监听器
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks do nothing while the service is not running, and that includes the back
			// button.
			if (GeakMusicService.mMusicService != null) {
				switch (v.getId()) {
				case R.id.settings_back_btn:
					onBackPressed();
					break;
				case R.id.ignor_device_text:
					Intent it = new Intent(SettingsTitleActivity.this, TitleMainActivity.class);
					startActivity(it);
					SettingsTitleActivity.this.finish();
					break;
				case R.id.create_right_image:
					// The service's alarm page index picks the page that receives the confirm.
					// Pages 1 and 3 get their own codes, and pages 2 and 4 both get 130 on
					// different handlers. Any other index ignores the click.
					int index = GeakMusicService.mMusicService.getAlarmPage();
					if (index == 1) {
						if (AlarmUpdateFragment.mUpdateConfirmHandle != null) {
							AlarmUpdateFragment.mUpdateConfirmHandle
									.sendEmptyMessage(129);
						}
					} else if (index == 2) {
						if (AlarmRecurrenceFragment.mRecurrenceConfirmHandle != null) {
							AlarmRecurrenceFragment.mRecurrenceConfirmHandle
									.sendEmptyMessage(130);
						}
					} else if (index == 3) {
						if (CustomShutingFragment.mUpdateCustomHandle != null) {
							CustomShutingFragment.mUpdateCustomHandle
									.sendEmptyMessage(183);
						}
					} else if (index == 4) {
						if (CustomRecurrenceFragment.mCustomRecurrenceHandle != null) {
							CustomRecurrenceFragment.mCustomRecurrenceHandle
									.sendEmptyMessage(130);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// The settings home goes back by starting the main activity without finishing this one.
		// The reset-device page sends the whole task to the background rather than going back.
		if (currentTitle.equals("settings")) {
			Intent it = new Intent(SettingsTitleActivity.this,
					TitleMainActivity.class);
			startActivity(it);
		} else if (currentTitle.equals("resetDevice")) {
			moveTaskToBack(true);
		} else {
			super.onBackPressed();
		}
	}

	// 更新标题的Handle,负责根据不同子项标题更新
	public static UpdateSettingsTitleHandle mUpdateSettingsTitleHandle;

	/**
	 * Each title code sets currentTitle, the title text and which header buttons are visible.
	 * Public static access lets outside code reach it, and each onCreate replaces it with a
	 * handler bound to the newest instance. Codes it does not know are ignored.
	 */
	public class UpdateSettingsTitleHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 125:
				// 日期时间设置标题
				currentTitle = "dateTimeSet";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.date_time_set_title);
				break;
			case 127:
				// 设置定时振铃标题
				currentTitle = "alarmSet";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.alarm_set_title);
				break;
			case 128:
				// 新增或修改定时振铃标题
				currentTitle = "updateOrCreateAlarm";
				mIgnorDeviceText.setVisibility(View.GONE);
				// On the create or edit alarm page the right button is shown, so its click
				// confirms the edit.
				mCreateRightBtn.setVisibility(View.VISIBLE);
				mSetTitle.setText(R.string.alarm_set_title);
				break;
			case 122:
				// 定时关机标题
				currentTitle = "timShutdownDevice";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.timing_shutdown_title);
				break;
			// Shares the title key with 122 but shows the confirm button for the custom shutdown
			// page.
			case 184:
				// 自定义关机标题
				currentTitle = "timShutdownDevice";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.VISIBLE);
				mSetTitle.setText(R.string.timing_shutdown_title);
				break;
			case 86:
				// 重置设备标题
				currentTitle = "resetDevice";
				// Only this case changes the back button's visibility, so it stays hidden after
				// any later title message.
				mSetBackBtn.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mIgnorDeviceText.setVisibility(View.VISIBLE);
				mSetTitle.setText(R.string.choice_device_title);
				break;
			case 85:
				// 设备设置标题
				currentTitle = "wifiSet";
				mIgnorDeviceText.setVisibility(View.VISIBLE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.device_set_title);
				break;
			case 142:
				// 设置主页标题
				currentTitle = "settings";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.set_fragment_title);
				break;
			case 163:
				// 在线音乐选择标题
				currentTitle = "online";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.VISIBLE);
				mSetTitle.setText(R.string.device_online_title);
				break;
			// Same title as 163 but with the confirm button hidden.
			case 162:
				// 在线音乐选择标题
				currentTitle = "online";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.device_online_title);
				break;
			case 83:
				// 退出应用
				GeakMusicService.mMusicService.quitApp();
				break;
			case 143:
				// 设备信息标题
				currentTitle = "deviceInfo";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.device_info_title);
				break;
			case 144:
				// 关于应用标题
				currentTitle = "aboutApp";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.app_about_title);
				break;
			case 145:
				// 账号登录标题
				currentTitle = "accountLogin";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.account_login_title);
				break;
			case 132:
				// 闹铃铃声标题
				currentTitle = "alarmTone";
				mIgnorDeviceText.setVisibility(View.GONE);
				mCreateRightBtn.setVisibility(View.GONE);
				mSetTitle.setText(R.string.alarm_set_title);
				break;
			default:
				break;
			}
		}
	}
}
