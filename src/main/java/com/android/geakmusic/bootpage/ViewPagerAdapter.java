package com.android.geakmusic.bootpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.android.dream.DeviceItem;
import com.android.geakmusic.R;
import com.android.geakmusic.ui.APModeTitleActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SearchDeviceResultActivity;
import com.android.geakmusic.util.Util;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private List<View> views; 
	private Activity activity;

	/**
	 * When true, the last page gets the visible start button and its click handler.
	 */
	private boolean isGuideFlag; 

	public ViewPagerAdapter (List<View> views,Activity activity, boolean isGuideFlag){
		this.views = views;
		this.activity = activity;
		this.isGuideFlag = isGuideFlag;
	}


	/**
	 * Removes the view by position, so the list must keep each view at the same index it had when
	 * added.
	 */
	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager)arg0).removeView(views.get(arg1));
	}


	@Override
	public void finishUpdate(View arg0) {
	}


	@Override
	public int getCount() {
		// A null list yields zero pages instead of failing.
		if (views != null){
			return views.size();
		}
		return 0;
	}


	@Override
	public Object instantiateItem(View arg0, int arg1) {
		((ViewPager)arg0).addView(views.get(arg1), 0);
		
		// With three views only position 2 qualifies. The button is looked up through the pager,
		// so it must belong to one of the pages already added.
		if(arg1 == views.size()-1 && isGuideFlag){
			Button mStartWeiboImageButton = (Button) arg0.findViewById(R.id.iv_start_app);
			mStartWeiboImageButton.setVisibility(View.VISIBLE);
			mStartWeiboImageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The guide-seen flag is committed before navigation finishes this activity.
					setGuided();
					
					gotoNextActivity();
				}
			});
		}		
		
		return views.get(arg1);
	}

	/**
	 * Needs GeakMusicService.mMusicService to be set before the tap, because it is dereferenced
	 * straight away.
	 */
	private void gotoNextActivity() {
		boolean activity_flag=false;
		List<DeviceItem> renderList=null;

		renderList=GeakMusicService.mMusicService.getRendererList();
		SharedPreferences device_info = activity.getSharedPreferences("last_select_device", Context.MODE_PRIVATE);

		if (renderList!=null&&renderList.size()>0) {
			if(GeakMusicService.mMusicService.isWiFiActive()){
				 WifiManager mWifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
				// 获取当前wifi名称
				WifiInfo wifiInfo = mWifi.getConnectionInfo();
				String currentSSID = wifiInfo.getSSID();
				// Stores the SSID exactly as WifiInfo reports it, which can include surrounding
				// quotes.
				device_info.edit().putString("CurrentSSID",currentSSID).commit();
			}
			Intent mainIntent;
			if (null!=renderList && renderList.size()>0) {
				int size = renderList.size();
				for (int i = 0; i < size; i++) {
					if (GeakMusicService.mMusicService.isWiFiActive()) {				
						if ((Util.getIPAddress(activity).startsWith("192.168.8") && (renderList.get(i).getUuid()).startsWith("uuid:geakmusic-")
								&& (renderList.get(i).getIpaddr()).equals("192.168.8.8"))//wifi情况的连接
						) {
							activity_flag=true;
							
							String uuid = renderList.get(i).getUuid();
							String IpAddress = renderList.get(i).getIpaddr();
							String friendName = renderList.get(i).getFriendName();
							
							device_info.edit().putString("uuid",uuid).
							putString("IpAddress",IpAddress).
							putString("friendName", friendName).commit();
						}
					} 

				}
				// Both branches open the same activity; only the FragmentMode extra differs.
				if(activity_flag){
					mainIntent = new Intent(activity, APModeTitleActivity.class);
					mainIntent.putExtra("FragmentMode","APMode");
				}else {
					mainIntent = new Intent(activity, APModeTitleActivity.class);
					mainIntent.putExtra("FragmentMode", "Normal");
				}
			}else {
				mainIntent = new Intent(activity, APModeTitleActivity.class);
				mainIntent.putExtra("FragmentMode", "Normal");
			}
			activity.startActivity(mainIntent);
			activity.finish();
		}else {// we do not find any devices and leave to the SearchDeviceResultActivity

			Intent intent=new Intent(activity,SearchDeviceResultActivity.class);
			activity.startActivity(intent);
			// The transition must be set right after startActivity to apply to this switch.
			activity.overridePendingTransition(R.anim.down_to_up_in,R.anim.down_to_up_out);
			activity.finish();
		}

	}
	/**
	 * Writes isFirstIn into the same preferences file that holds the selected device details.
	 */
	private void setGuided()
	{
		//存入数据  
        SharedPreferences preferences = activity.getSharedPreferences("last_select_device", Activity.MODE_PRIVATE);  
        SharedPreferences.Editor editor = preferences.edit();  
        editor.putBoolean("isFirstIn", false);  
        editor.commit();  
	}
	
	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Identity comparison works because instantiateItem returns the page view itself as its
		// key.
		return arg0 == arg1;
	}


	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}


	@Override
	public Parcelable saveState() {
		// Nothing is saved, so restoreState has nothing to restore.
		return null;
	}


	@Override
	public void startUpdate(View container) {
	}


}
