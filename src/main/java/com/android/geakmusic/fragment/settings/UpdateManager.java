package com.android.geakmusic.fragment.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * App update, started by the about page once the server reports a newer version. It asks whether
 * to update, then downloads GeakMusic.apk from the update server on a worker thread with a
 * progress dialog, and opens the package installer when the file is complete. The dialog can be
 * hidden while the download goes on: the service's loading flag is set for the whole download, so
 * the about page does not start a second one.
 */
public class UpdateManager {
	/**
	 * Same server and file name as the version check in AboutAppFragment; the package itself comes
	 * over https, so no one on the way can swap the file handed to the installer.
	 */
	private static final String UPDATE_SERVER = "https://musicupdate.example/";
	static final String UPDATE_APKNAME = "GeakMusic.apk";

	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_FAIL = 3;
	private static final int DOWN_CANCEL = 4;

	private Context mContext;
	private Dialog noticeDialog;
	private Dialog downloadDialog;
	private ProgressBar mProgress;
	private TextView mProgressValues;
	private volatile int progress;
	/** Set by the cancel confirmation; the download loop stops at the next block. */
	private volatile boolean interceptFlag = false;
	private String saveFileName;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * Asks the user whether to download the new version.
	 */
	public void checkUpdateInfo() {
		showNoticeDialog();
	}

	private void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.app_new_version_title);
		builder.setMessage(R.string.app_whethre_update);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.not_download_new_version, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		buildDownloadDialog();
		downloadDialog.show();
		downloadApk();
	}

	private void buildDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.app_downloading);
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		mProgressValues = (TextView) v.findViewById(R.id.progress_values);
		mProgress.setMax(100);
		mProgress.setProgress(progress);
		mProgressValues.setText(progress + "%");
		builder.setView(v);
		// Hiding keeps the download running; the loading flag tells the about page.
		builder.setPositiveButton(R.string.hide_download_dialog, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showCancelDialog();
			}
		});
		builder.setCancelable(false);
		downloadDialog = builder.create();
	}

	/**
	 * Confirms stopping the download; "no" brings the progress dialog back.
	 */
	private void showCancelDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.cancel_update_title);
		builder.setMessage(R.string.cancel_update_message);
		builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				interceptFlag = true;
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (downloadDialog != null && !interceptFlag) {
					mProgress.setProgress(progress);
					mProgressValues.setText(progress + "%");
					downloadDialog.show();
				}
			}
		});
		builder.create().show();
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				if (mProgress != null) {
					mProgress.setProgress(progress);
				}
				if (mProgressValues != null) {
					mProgressValues.setText(progress + "%");
				}
				break;
			case DOWN_OVER:
				dismissDownloadDialog();
				installApk();
				break;
			case DOWN_FAIL:
				dismissDownloadDialog();
				Toast.makeText(mContext, mContext.getString(R.string.connect_net_fail), Toast.LENGTH_SHORT).show();
				break;
			case DOWN_CANCEL:
				dismissDownloadDialog();
				break;
			default:
				break;
			}
		}
	};

	private void dismissDownloadDialog() {
		if (downloadDialog != null && downloadDialog.isShowing()) {
			downloadDialog.dismiss();
		}
		downloadDialog = null;
	}

	private void downloadApk() {
		saveFileName = apkFile(mContext).getAbsolutePath();
		interceptFlag = false;
		progress = 0;
		setLoading(true);
		new Thread(new DownloadApkThread()).start();
	}

	/** Where the package is downloaded: the app's external files folder, else its internal one. */
	static File apkFile(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return new File(dir, UPDATE_APKNAME);
	}

	private void setLoading(boolean loading) {
		if (GeakMusicService.mMusicService != null) {
			GeakMusicService.mMusicService.setLoadingFlag(loading);
		}
	}

	/**
	 * Writes the package to a temporary file and renames it when complete, so a cancelled or
	 * broken download never leaves a partial GeakMusic.apk.
	 */
	private class DownloadApkThread implements Runnable {
		@Override
		public void run() {
			File apkFile = new File(saveFileName);
			File tmpFile = new File(saveFileName + ".tmp");
			HttpURLConnection conn = null;
			try {
				URL url = new URL(UPDATE_SERVER + UPDATE_APKNAME);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5 * 1000);
				conn.setReadTimeout(10 * 1000);
				conn.connect();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					mHandler.sendEmptyMessage(DOWN_FAIL);
					return;
				}
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(tmpFile);
				int count = 0;
				byte[] buf = new byte[4096];
				try {
					int numread;
					while (!interceptFlag && (numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						if (length > 0) {
							int newProgress = (int) (((long) count * 100) / length);
							if (newProgress != progress) {
								progress = newProgress;
								mHandler.sendEmptyMessage(DOWN_UPDATE);
							}
						}
					}
				} finally {
					fos.close();
					is.close();
				}
				if (interceptFlag) {
					tmpFile.delete();
					mHandler.sendEmptyMessage(DOWN_CANCEL);
					return;
				}
				if (length > 0 && count != length) {
					tmpFile.delete();
					mHandler.sendEmptyMessage(DOWN_FAIL);
					return;
				}
				if (apkFile.exists()) {
					apkFile.delete();
				}
				if (!tmpFile.renameTo(apkFile)) {
					mHandler.sendEmptyMessage(DOWN_FAIL);
					return;
				}
				progress = 100;
				mHandler.sendEmptyMessage(DOWN_UPDATE);
				mHandler.sendEmptyMessage(DOWN_OVER);
			} catch (Exception e) {
				e.printStackTrace();
				tmpFile.delete();
				mHandler.sendEmptyMessage(DOWN_FAIL);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				setLoading(false);
			}
		}
	}

	/**
	 * Hands the downloaded package to the system installer. From Android 7 a file:// URI given to
	 * another app is refused, so there the installer reads it through UpdateApkProvider.
	 */
	private void installApk() {
		File apkfile = new File(saveFileName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? UpdateApkProvider.APK_URI : Uri.fromFile(apkfile);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			mContext.startActivity(i);
		} catch (RuntimeException e) {
			// No installer, or the system refused the intent.
			e.printStackTrace();
			Toast.makeText(mContext, mContext.getString(R.string.update_install_fail), Toast.LENGTH_SHORT).show();
		}
	}
}
