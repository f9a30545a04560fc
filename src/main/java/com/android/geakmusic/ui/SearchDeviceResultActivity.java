/*
 * Shown when no renderer was found, this screen offers three actions: search again, view the
 * operating guide, or open Cooee configuration. A search shows a progress page and runs
 * ctrlPointRefresh on a background thread. It also posts message 1000 to restore the logo page
 * after REFRESH_SEARCH_TIME. The static handler also accepts message 178, which moves on to
 * APModeTitleActivity in "Normal" mode. While the service exists but its DLNA flag is false, each
 * button only shows a network toast.
 */
package com.android.geakmusic.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.bootpage.BootPageActivity;
import com.android.geakmusic.cooee.CooeeConfigActivity;
import com.android.geakmusic.custom.VerticalScrollView;
import com.android.geakmusic.util.MyApplication;

public class SearchDeviceResultActivity extends Activity {
	private Button mReSearchDevice;
	private Button mGotoCooeeConfig;
	private LinearLayout mReSearchPage;
	private VerticalScrollView mLogoPage;
	private Button mGotoOperateGuide;
	private ImageView mProgressBar;
	/**
	 * Milliseconds the progress page stays up after a search starts.
	 */
	private static final int REFRESH_SEARCH_TIME = 5000;
	/**
	 * Reassigned in every onCreate, so it points to the handler of the newest instance.
	 */
	public static SearchDevieceResultHandler mSearchDevieceResultHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_device_result_fragment);
		MyApplication.getInstance().addActivity(this);
		mSearchDevieceResultHandler = new SearchDevieceResultHandler();
		mLogoPage = (VerticalScrollView) findViewById(R.id.geak_audio_logo_page);
		mReSearchPage = (LinearLayout) findViewById(R.id.search_device_progerss_page);
		mReSearchPage.setVisibility(View.GONE);
		mReSearchDevice = (Button) findViewById(R.id.refresh_search);
		mGotoCooeeConfig = (Button) findViewById(R.id.goto_cooee_config);
		mReSearchDevice.setOnClickListener(click);
		mGotoCooeeConfig.setOnClickListener(click);
		mGotoOperateGuide = (Button) findViewById(R.id.goto_operating_guide);
		mGotoOperateGuide.setOnClickListener(click);

		mProgressBar = (ImageView) findViewById(R.id.config_progressbar);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.test);
		LinearInterpolator lir = new LinearInterpolator();
		anim.setInterpolator(lir);
		// The spinner animation keeps running while the page is hidden; only onDestroy clears it.
		mProgressBar.startAnimation(anim);
	}

	protected void onStart() {
		super.onStart();
		MyApplication.getInstance().addFlag(0);
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setIsPlayingPage(4);
		}
	}

	protected void onStop() {
		super.onStop();
		MyApplication.getInstance().addFlag(1);
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The toast applies only when the service exists with DLNA not started; a null service
			// lets clicks through, and a refresh then does nothing.
			if (GeakMusicService.mMusicService != null && !GeakMusicService.mMusicService.isStartDLNAService) {
				Toast.makeText(SearchDeviceResultActivity.this, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
			} else {
				switch (v.getId()) {
				case R.id.refresh_search:
					// Message 1000 hides the progress page again after the search time
					mSearchDevieceResultHandler.sendEmptyMessageDelayed(1000, REFRESH_SEARCH_TIME);
					mReSearchPage.setVisibility(View.VISIBLE);
					mLogoPage.setVisibility(View.GONE);
					// The refresh runs off the main thread with device type 2.
					new Thread(new RefreshRenderThread(2)).start();
					break;
				case R.id.goto_operating_guide:
					gotoBootPageActivity();
					break;
				case R.id.goto_cooee_config:
					gotoSimpleConfigActivity();
					break;

				default:
					break;
				}
			}
		}
	};

	private void gotoBootPageActivity() {
		Intent intent = new Intent(this, BootPageActivity.class);
		// Unlike the entry screen, this passes false and does not finish, so back returns here.
		intent.putExtra("isGuide", false);
		startActivity(intent);
	}

	private void gotoSimpleConfigActivity() {
		// Repeats the click listener's network check.
		if (GeakMusicService.mMusicService != null && !GeakMusicService.mMusicService.isStartDLNAService) {
			Toast.makeText(SearchDeviceResultActivity.this, getString(R.string.check_network), Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, CooeeConfigActivity.class);
			startActivity(intent);
		}
	}

	private class RefreshRenderThread implements Runnable {
		private int deviceType;

		public RefreshRenderThread(int deviceType) {
			super();
			this.deviceType = deviceType;
		}

		@Override
		public void run() {
			// Reading the static field once means the null check and the call use the same
			// reference.
			GeakMusicService service = GeakMusicService.mMusicService;
			if (service != null) {
				service.ctrlPointRefresh(deviceType);
			}
		}
	}

	public class SearchDevieceResultHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1000:
				mReSearchPage.setVisibility(View.GONE);
				mLogoPage.setVisibility(View.VISIBLE);
				break;
			case 178:
				// As on the entry screen, a service started here is not yet available, so this
				// message does not navigate.
				if (GeakMusicService.mMusicService == null) {
					startService(new Intent(SearchDeviceResultActivity.this, GeakMusicService.class));
				}
				if (GeakMusicService.mMusicService != null) {
					GeakMusicService.mMusicService.setAtMianActivity(false);
					gotoDeviceItemFragment();
				}
				break;

			default:
				break;
			}
		}
	}

	private void gotoDeviceItemFragment() {
		Intent intent = new Intent(SearchDeviceResultActivity.this, APModeTitleActivity.class);
		intent.putExtra("FragmentMode", "Normal");
		startActivity(intent);
		overridePendingTransition(R.anim.down_to_up_in, R.anim.down_to_up_out);
		// Finishing keeps this screen out of the back stack.
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
		mProgressBar.clearAnimation();
	}

	@Override
	public void onBackPressed() {
		// isShown is true only when the page and all its ancestors are visible.
		if (mReSearchPage.isShown()) {
			mReSearchPage.setVisibility(View.GONE);
			mLogoPage.setVisibility(View.VISIBLE);
			mSearchDevieceResultHandler.removeMessages(1000);
		} else {
			// Moving the task to the back keeps this activity alive instead of finishing it.
			moveTaskToBack(true);
		}
	}
}
