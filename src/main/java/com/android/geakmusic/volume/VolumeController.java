package com.android.geakmusic.volume;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.geakmusic.R;

/**
 * The on-screen volume indicator. It shows the speaker volume (0..100, as the volume keys and
 * seek bars send it) in a short toast built from volume_toast_layout. One toast is reused, so
 * repeated key presses move the level of the toast already shown instead of stacking toasts.
 */
public class VolumeController {

	private static final int MAX_VOLUME = 100;

	private Context mContext;
	private Handler mHandler;
	private Toast mToast;
	private View mVolumeView;
	private ProgressBar mVolumeLevel;

	public VolumeController(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext()
				: context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Shows the volume level. Values outside 0..100 are clamped. Safe to call from any thread:
	 * the toast is built and shown on the main thread.
	 */
	public void show(int volume) {
		if (volume < 0) {
			volume = 0;
		} else if (volume > MAX_VOLUME) {
			volume = MAX_VOLUME;
		}
		final int level = volume;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showToast(level);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showToast(level);
				}
			});
		}
	}

	private void showToast(int volume) {
		if (mToast == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mVolumeView = inflater.inflate(R.layout.volume_toast_layout, null);
			mVolumeLevel = (ProgressBar) mVolumeView.findViewById(R.id.volume_toast_view);
			mVolumeLevel.setMax(MAX_VOLUME);
			mToast = new Toast(mContext);
			mToast.setView(mVolumeView);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}
		mVolumeLevel.setProgress(volume);
		mToast.show();
	}
}
