/*
 * Shows a popup with a SeekBar that controls a remote device's volume within 0 to 100. The
 * constructor sets the service's more-action-popup flag, which dismiss clears, asks the service
 * for the remote volume and seeds the bar from getDeviceVolume. Volume keys step by 10, update the
 * bar and the service's cached volume, then send action 5 through sendRequestUpnpHandle. That
 * helper drops any request whose uuid is null or "GeakAudio". Dragging sends the volume only at 5,
 * 15, …, 95 and on release, and UpdateRemoteVolumeHandle's message 35 moves the bar to arg1.
 */
package com.android.geakmusic.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;

public class VolumePopupWindow extends PopupWindow {
	/**
	 * Static, so it is shared by every instance. onProgressChanged calls it without a null check,
	 * so it must be assigned before the user drags the bar.
	 */
	public static UpdateRemoteVolumeHandle mUpdateRemoteVolumeHandle;
	/**
	 * Mirrors the bar's progress. Every path that changes it keeps it within 0 to 100.
	 */
	private int volumeValues = 20;
	private SeekBar mMusicVolume;
	private View mMoreActionView;
	public SharedPreferences device_info;
	/**
	 * Captured when a drag starts, so every send during one gesture goes to the same device.
	 */
	private String seek_uuid = "";
	@SuppressWarnings("deprecation")
	public VolumePopupWindow(Activity context) {
		super(context);

		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsMoreActionPopup(true);
			device_info = context.getSharedPreferences("last_select_device",
					Context.MODE_PRIVATE);
			// Only issues a request; the value read from getDeviceVolume further down is whatever
			// the service holds at that moment.
			GeakMusicService.mMusicService.getRemoteVolume();
			
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMoreActionView = inflater.inflate(R.layout.volume_popupwindow,
					null);
			// 设置弹出窗体的View
			this.setContentView(mMoreActionView);
			// 设置弹出窗体的宽
			this.setWidth(LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			this.setOutsideTouchable(true);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0x80000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			mMoreActionView.setFocusableInTouchMode(true);

			// 触屏监听
			mMoreActionView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {

					int height = mMoreActionView.findViewById(
							R.id.new_volume_seekbar_layout).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true;
				}
			});

			mMusicVolume = (SeekBar) mMoreActionView
					.findViewById(R.id.volume_seekbar_popup);
			if (GeakMusicService.mMusicService != null) {
				mMusicVolume.setOnSeekBarChangeListener(seekBarChange); // 添加SeekBar改变
																			// 事件监听器
				volumeValues = GeakMusicService.mMusicService.getDeviceVolume();
				mMusicVolume.setProgress(volumeValues);

				mMoreActionView.setFocusableInTouchMode(true);

				mMoreActionView
						.setOnKeyListener(new android.view.View.OnKeyListener() {

							@Override
							public boolean onKey(View v, int keyCode,
									KeyEvent event) {
								// Returning false hands the key back to the system. If
								// mOtherOperations is null, every key is consumed.
								boolean bool = true;
								if (GeakMusicService.mMusicService.mOtherOperations != null) {
									GeakMusicService.mMusicService
											.setSeekBarChange(true);
									GeakMusicService.mMusicService.mOtherOperations
											.removeMessages(88);
									GeakMusicService.mMusicService.mOtherOperations
											.sendEmptyMessageDelayed(88, 10000);
									if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
										String uuid = device_info.getString("uuid","GeakAudio");
										// The default "GeakAudio" passes this check, so the bar
										// and cache still change locally even though
										// sendRequestUpnpHandle sends nothing.
										if(GeakMusicService.mMusicService != null && !"".equals(uuid)){
											if (volumeValues > 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
												// For example, 25 becomes 15. At 5 the result is -5,
												// clamped to 0. ACTION_UP events are ignored here
												// but still consumed.
												volumeValues = volumeValues - 10;
												if(volumeValues < 0){
													volumeValues = 0;
												}
												mMusicVolume.setProgress(volumeValues);
												GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
												sendRequestUpnpHandle(uuid, 5, String.valueOf(volumeValues), 0);
											}
										} else {
											bool = false;
										}
									} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
										String uuid = device_info.getString("uuid","GeakAudio");
										if(GeakMusicService.mMusicService != null && !"".equals(uuid)){
											if (volumeValues < 100 && event.getAction() == KeyEvent.ACTION_DOWN) {
												// For example, 95 becomes 105, clamped to 100.
												volumeValues = volumeValues + 10;
												if(volumeValues > 100){
													volumeValues = 100;
												}
												mMusicVolume.setProgress(volumeValues);
												GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
												sendRequestUpnpHandle(uuid, 5, String.valueOf(volumeValues), 0);
											}
										} else {
											bool = false;
										}
									} else if (keyCode == KeyEvent.KEYCODE_BACK) {
										dismiss();
									} else {
										bool = false;
									}
								}
								return bool;

							}
						});
			}
		}
	}
	private SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The release value is always sent, so a drag that ends between the send points still
			// reaches the device.
			volumeValues = seekBar.getProgress();
			if (GeakMusicService.mMusicService != null && !seek_uuid.equals("")) {
				GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
				sendRequestUpnpHandle(seek_uuid, 5, String.valueOf(volumeValues), 0);

				if (GeakMusicService.mMusicService.mOtherOperations != null) {
					GeakMusicService.mMusicService.setSeekBarChange(true);
					GeakMusicService.mMusicService.mOtherOperations
							.removeMessages(88);
					GeakMusicService.mMusicService.mOtherOperations
							.sendEmptyMessageDelayed(88, 10000);
				}
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
			seek_uuid = device_info.getString("uuid", "GeakAudio");
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// Dropping any pending message 35 stops a late remote update from moving the thumb
				// while the user drags.
				mUpdateRemoteVolumeHandle
						.removeMessages(35);

				// 拖动时只在5、15、25…95处发送音量
				if (progress == 5 || progress == 15 | progress == 25 || progress == 35
						| progress == 45 | progress == 55 | progress == 65 | progress == 75
						| progress == 85 | progress == 95) {
					volumeValues = progress;
					GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
					sendRequestUpnpHandle(seek_uuid, 5, String.valueOf(volumeValues), 0);
				}
			}
		}
	};

	/**
	 * Every caller in this class passes type 5 and volumeBool 0. The last argument to
	 * ctrlPointSendAction is always false.
	 */
	private void sendRequestUpnpHandle(String uuid, int iType, String strValue, int volumeBool) {

		if (uuid != null && !uuid.equals("GeakAudio")) {
			if(GeakMusicService.mMusicService != null){
				GeakMusicService.mMusicService.ctrlPointSendAction(uuid, iType, strValue, volumeBool, false);
			}
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsMoreActionPopup(false);
		}
	}
	
	public class UpdateRemoteVolumeHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 35:
				if (mMusicVolume != null) {
					// arg1 carries the new volume, which updates the service's cache and the bar.
					// Setting progress from here is not a user change, so onProgressChanged sends
					// nothing back.
					volumeValues = msg.arg1;
					GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
					mMusicVolume.setProgress(volumeValues);
				}
				break;

			default:
				break;
			}
		}
	}

}
