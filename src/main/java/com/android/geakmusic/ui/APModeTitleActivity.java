/*
 * Hosts one fragment container under a title bar and changes that bar in response to handler
 * messages. onCreate reads the "FragmentMode" extra, and init adds either an APModeExpFragment for
 * "APMode" or a DeviceItemListFragment with WhichFragment 1. Other code reaches the inner handler
 * through a static field and sends codes: 70, 71 and 72 switch the title text and buttons, 176
 * ends the refresh spinner, and 503 swaps in the device list. onDestroy clears that static field
 * only if it still holds this instance's handler.
 */
package com.android.geakmusic.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.geakmusic.R;
import com.android.geakmusic.fragment.APModeExpFragment;
import com.android.geakmusic.fragment.DeviceItemListFragment;
import com.android.geakmusic.util.MyApplication;

public class APModeTitleActivity extends FragmentActivity{
	private ImageView apModeTitleBack;
	private TextView apModeTitleText;
	private TextView mRefreshDevice;
	private TextView mIgnorText;
	private ProgressBar mRefreshProBar;
	public static UpdateApModeTitleHandle mUpdateApModeTitleHandle;
	private String mFragmentMode ;
	public Fragment apModeExpFragment;
	private Handler mHandler = new Handler();
	private UpdateApModeTitleHandle mOwnTitleHandle;
	private ProgressDialog mProgressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Dropping the saved fragment state stops the support library from restoring old
			// fragments, so the fresh transaction in init is the only content added.
			savedInstanceState.remove("android:support:fragments");
		}
		setContentView(R.layout.ap_mode_title_activity);
		MyApplication.getInstance().addActivity(this);
		
        Intent intent = getIntent();
        Bundle mBundle = intent.getExtras();
        // The starting intent must carry a FragmentMode string, because init calls equals on it.
        mFragmentMode = mBundle.getString("FragmentMode");
        
        init();
	}
	public void init(){
		apModeTitleBack = (ImageView)findViewById(R.id.ap_mode_title_back_btn);
		apModeTitleText = (TextView)findViewById(R.id.ap_mode_title_text);
		mRefreshDevice = (TextView)findViewById(R.id.refresh_device_item);
		mIgnorText = (TextView)findViewById(R.id.ap_mode_ignor_text_set);
		mRefreshProBar = (ProgressBar)findViewById(R.id.refresh_device_proBar);
		apModeTitleBack.setOnClickListener(click);
		mRefreshDevice.setOnClickListener(click);
		mIgnorText.setOnClickListener(click);
        // The handler is kept twice: the static field other code posts to, and mOwnTitleHandle,
        // which onDestroy uses to check whether the static field still belongs to this instance.
        mOwnTitleHandle = new UpdateApModeTitleHandle();
        mUpdateApModeTitleHandle = mOwnTitleHandle;
        // Fragments are added only when the loaded layout contains the container.
        if (findViewById(R.id.ap_mode_fragment_page) != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (mFragmentMode.equals("APMode")) {
	            apModeExpFragment = new APModeExpFragment();
	            transaction.add(R.id.ap_mode_fragment_page, apModeExpFragment);
            }else {

				Fragment mDeviceListFragment = new DeviceItemListFragment();

				Bundle arg = new Bundle();

				arg.putInt("WhichFragment", 1);

				mDeviceListFragment.setArguments(arg);

				transaction.add(R.id.ap_mode_fragment_page, mDeviceListFragment);

            }
            transaction.commit();
            
        }
	}
	/**
	 * Holds the last title state set by the handler. It starts empty, so until message 71 arrives,
	 * back sends the task to the background.
	 */
	private String currentTitle = "";
	public class UpdateApModeTitleHandle extends Handler{

		@Override
		public void handleMessage(Message msg) {
		
			// 70 and 71 show the ignore text, 72 shows the refresh button, and every other code
			// except 176 and 503 is ignored.
			switch(msg.what){
			case 70:
				currentTitle = "apModeSetExp";
				apModeTitleBack.setVisibility(View.GONE);
				mRefreshDevice.setVisibility(View.GONE);
				mIgnorText.setVisibility(View.VISIBLE);
				apModeTitleText.setText(R.string.device_set_title);
				break;
			case 71:
				currentTitle = "apModeSetWifi";
				apModeTitleBack.setVisibility(View.GONE);
				mRefreshDevice.setVisibility(View.GONE);
				mIgnorText.setVisibility(View.VISIBLE);
				apModeTitleText.setText(R.string.device_set_title);
				break;
			case 72:
				currentTitle = "apModeSetDevice";
				apModeTitleBack.setVisibility(View.GONE);
				mRefreshDevice.setVisibility(View.VISIBLE);
				mIgnorText.setVisibility(View.GONE);
				apModeTitleText.setText(R.string.choice_device_title);
				break;
			// Posted five seconds after a refresh click; it brings the refresh button back and
			// hides the spinner.
			case 176:
				mRefreshDevice.setVisibility(View.VISIBLE);
				mRefreshProBar.setVisibility(View.GONE);
				break;
			// Replaces the container content with a device list using WhichFragment 1, and also
			// removes the AP-mode fragment if this activity created one.
			case 503:
				GeakMusicService.mMusicService.setIsShowProgress(true);
				Fragment fragment = new DeviceItemListFragment();
	            FragmentManager fragmentManager = getSupportFragmentManager();
	            FragmentTransaction transaction = fragmentManager.beginTransaction();
	            
				Bundle arg = new Bundle();

				arg.putInt("WhichFragment", 1);

				fragment.setArguments(arg);

				transaction.replace(R.id.ap_mode_fragment_page, fragment);
				if (apModeExpFragment != null) {
					transaction.remove(apModeExpFragment);
				}
	            transaction.commit();
				break;
			}
		}
		
	}
	
	public void gotoTitleMainActivity(){
		Intent intent = new Intent(this, TitleMainActivity.class);
		startActivity(intent);
		// The dialog is posted through mHandler before finish runs. onDestroy later dismisses it
		// and drops mHandler's pending posts.
		showProgressDialog();
		finish();
	}

	View.OnClickListener click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Clicks do nothing while the music service instance is null.
			if (GeakMusicService.mMusicService != null) {
				switch (v.getId()) {
				case R.id.refresh_device_item:
					if (DeviceItemListFragment.mReSearchDevieceItemHandler!=null) {
						// 172 asks the device list to search again. The button stays hidden behind
						// the spinner until message 176 arrives 5000 ms later.
						DeviceItemListFragment.mReSearchDevieceItemHandler.sendEmptyMessage(172);
					}
					mRefreshDevice.setVisibility(View.GONE);
					mRefreshProBar.setVisibility(View.VISIBLE);
					mUpdateApModeTitleHandle.sendEmptyMessageDelayed(176,5000);

					break;
				case R.id.ap_mode_ignor_text_set:
					gotoTitleMainActivity();
					break;
				}
				
			}

		}

	};
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with addFlag(1) in onStop.
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			// Reports page number 3 to the service when one exists.
			GeakMusicService.mMusicService
					.setIsPlayingPage(3);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		MyApplication.getInstance().addFlag(1);			
	}
	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
		if (mOwnTitleHandle != null) {
			// Removing pending messages, such as a delayed 176, keeps them from reaching the views
			// of this destroyed activity.
			mOwnTitleHandle.removeCallbacksAndMessages(null);
			if (mUpdateApModeTitleHandle == mOwnTitleHandle) {
				mUpdateApModeTitleHandle = null;
			}
			mOwnTitleHandle = null;
		}
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// Only the Wi-Fi step allows normal back navigation. In every other state the task moves
		// to the background and this activity stays alive.
		if (currentTitle.equals("apModeSetWifi")) {
			super.onBackPressed();
		}else {
			moveTaskToBack(true);
		}

	}

  @Override
  public void finish() {
      super.finish();
  }
  
  protected void showProgressDialog() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mProgressDialog = ProgressDialog.show(APModeTitleActivity.this, null,
						getResources().getString(R.string.loading), true);
			}
		});
	}
}
