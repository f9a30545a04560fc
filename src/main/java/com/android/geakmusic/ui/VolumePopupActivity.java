/*
 * Shows a volume bar popup that sets the volume of the last selected remote device through the
 * music service. Dragging sends intermediate values at multiples of 10 and a final value when the
 * touch ends. The volume keys change the value in steps of 10. Code outside the activity can push
 * a device volume back through the static handler as message 35 with the value in arg1. A tap
 * above the bar closes the popup.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.android.geakmusic.R;

public class VolumePopupActivity extends Activity{
	
	private SeekBar mMusicVolume;
	/**
	 * Keeps 20 only when the service is missing; otherwise onCreate replaces it with the service's
	 * stored volume.
	 */
	private int volumeValues = 20;
	private LinearLayout layout;
	
	// 最后一次选择的设备
	private SharedPreferences device_info;
	/**
	 * Captured when a drag starts. While it is empty, the end-of-drag code sends nothing.
	 */
	private String seek_uuid = "";
	
	public static UpdateRemoteVolumeHandle mUpdateRemoteVolumeHandle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volume_popupwindow);
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setIsMoreActionPopup(true);
		}
		device_info = getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
		mUpdateRemoteVolumeHandle = new UpdateRemoteVolumeHandle();
		if(GeakMusicService.mMusicService != null){
			// Asks the service to fetch the device's volume before the bar is filled from the
			// locally stored value.
			GeakMusicService.mMusicService.getRemoteVolume();
		}
		layout = (LinearLayout) findViewById(R.id.new_volume_seekbar_layout);
		mMusicVolume = (SeekBar) findViewById(R.id.volume_seekbar_popup);
		if(GeakMusicService.mMusicService != null){
			mMusicVolume.setOnSeekBarChangeListener(seekBarChange);
			volumeValues = GeakMusicService.mMusicService.getDeviceVolume();
			mMusicVolume.setProgress(volumeValues);
		}
	}
	
	/**
	 * 滑动条触发事件监听器
	 */
    private SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if(fromUser){
				// Drops any pending remote volume update so it cannot move the bar back while the
				// user is dragging.
				mUpdateRemoteVolumeHandle.removeMessages(35);
				// Only multiples of 10 are sent mid-drag with the final flag false, which cuts the
				// number of requests. For example, dragging from 34 to 41 sends only 40.
				if(progress==0||progress==10||progress==20||progress==30||progress==40||progress==50||progress==60||progress==70||progress==80||progress==90||progress==100){
					volumeValues = progress;
					GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
				    sendRequestUpnpHandle(seek_uuid, 5, String.valueOf(volumeValues),0,false);
				}
			}
	    }
	    
	    @Override
		public void onStartTrackingTouch(SeekBar seekBar) {
	    	seek_uuid = device_info.getString("uuid", "GeakAudio");
	    }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The end of the drag always sends the exact bar position with flag true, even when it
			// is not a multiple of 10.
			volumeValues = seekBar.getProgress();
			if(GeakMusicService.mMusicService != null && !seek_uuid.equals("")){
				GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
				sendRequestUpnpHandle(seek_uuid, 5, String.valueOf(volumeValues),0, true);
				if(GeakMusicService.mMusicService.mOtherOperations !=null){
					GeakMusicService.mMusicService.setSeekBarChange(true);
					GeakMusicService.mMusicService.mOtherOperations.removeMessages(88);
					GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessageDelayed(88, 10000);
				}
			}
		}
    };
    
    /**
     * 点击音量条上方区域时关闭弹窗
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	   // Only a finger release above the bar's top edge closes the popup. All touch events are
	   // consumed.
	   int y = layout.getTop();
       int y2 = (int)event.getY();
       if(event.getAction() == MotionEvent.ACTION_UP){    
           if(y2 < y){
              finish();
           }
       }
       return true;
    }
    
    /**
     * 音量按键控制音量
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean issuccessed = false;
		String uuid = "";
	    if(GeakMusicService.mMusicService != null){
	    	 uuid = device_info.getString("uuid", "GeakAudio");
			// The "GeakAudio" fallback passes this check, so the keys still move the bar and the
			// service value, but sendRequestUpnpHandle then sends nothing.
			if(uuid != null && !uuid.equals("")){
				 if(GeakMusicService.mMusicService.mOtherOperations == null){
	   	    		 return super.onKeyDown(keyCode, event);
	   	    	 }
	   	    	 GeakMusicService.mMusicService.setSeekBarChange(true);
	   	    	 GeakMusicService.mMusicService.mOtherOperations.removeMessages(88);
	   	    	 GeakMusicService.mMusicService.mOtherOperations.sendEmptyMessageDelayed(88, 10000);
	 	     	 if(GeakMusicService.mMusicService.getVolumeFlag()){
	 	     		GeakMusicService.mMusicService.startTask();
	 	     		GeakMusicService.mMusicService.getRemoteVolume();
	 	     	  }
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					if(GeakMusicService.mMusicService == null || uuid == ""){
						break;
					}
					// Steps the popup's own volumeValues by 10, clamped to 0..100, and moves the
					// bar to match. At the limit the key is consumed without sending anything.
					if(volumeValues >= 100){
						issuccessed = true;
						break;
					}
					volumeValues += 10;
					if(volumeValues > 100){
						volumeValues = 100;
					}
					mMusicVolume.setProgress(volumeValues);
					GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
					sendRequestUpnpHandle(uuid, 5, String.valueOf(volumeValues),0,false);
					issuccessed = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if(GeakMusicService.mMusicService == null || uuid == ""){
						break;
					}
					if(volumeValues <= 0){
						issuccessed = true;
						break;
					}
					volumeValues -= 10;
					if(volumeValues < 0){
						volumeValues = 0;
					}
					mMusicVolume.setProgress(volumeValues);
					GeakMusicService.mMusicService.setDeviceVolume(volumeValues);
					sendRequestUpnpHandle(uuid, 5, String.valueOf(volumeValues),0,false);
					issuccessed = true;
					break;
				default:
					return super.onKeyDown(keyCode, event);
				}
			}else {
				return super.onKeyDown(keyCode, event);
			}
	    }else {
			return super.onKeyDown(keyCode, event);
		}
		return issuccessed;
	}
	
    // 向设备发送控制请求
 	private void sendRequestUpnpHandle(String uuid, int id, String value,
 			int num, boolean flag) {
 		// Drops requests when there is no saved device (null or the "GeakAudio" fallback).
 		if (uuid == null || uuid.equals("GeakAudio")) {
 			return ;
 		}
 		if(GeakMusicService.mMusicService != null){
 			GeakMusicService.mMusicService.ctrlPointSendAction(uuid, id, value, num, flag);
 		}
 	}
	@Override
	protected void onStart() {
		super.onStart();
		if(GeakMusicService.mMusicService != null){
			GeakMusicService.mMusicService.setIsMoreActionPopup(true);
			GeakMusicService.mMusicService.setIsPlayingPage(12);
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mUpdateRemoteVolumeHandle != null){
			mUpdateRemoteVolumeHandle.removeCallbacksAndMessages(null);
			// Clears the static handler only if it still belongs to this instance, so a newer
			// popup's handler is not dropped.
			if(mUpdateRemoteVolumeHandle.owner() == this){
				mUpdateRemoteVolumeHandle = null;
			}
		}
		super.onDestroy();
	}
	
	 class UpdateRemoteVolumeHandle extends Handler{
   	  	private VolumePopupActivity owner() {
   	  		return VolumePopupActivity.this;
   	  	}
   	  	@Override
   	  	public void handleMessage(Message msg) {
   		    switch (msg.what) {
			// Takes the device volume from arg1, stores it in the service and moves the bar.
			// Nothing happens once the bar is gone.
			case 35:
				if(mMusicVolume != null){					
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
