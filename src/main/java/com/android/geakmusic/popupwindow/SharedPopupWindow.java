/*
 * Shows a bottom popup for one track (url, title, metadata) that offers add-to-playlist and share
 * actions and also uses the volume keys to step a remote device's volume. The constructor sets up
 * the popup only when GeakMusicService.mMusicService exists; otherwise the popup has no content
 * and no listeners. Tapping an entry builds a new AlertDialog, shows it and dismisses the popup.
 * The chosen dialog item either passes the stored track fields to the service or starts
 * FriendsShareActivity with a "shareInt" extra. Volume keys act only when the "last_select_device"
 * preferences hold a uuid other than the default "GeakAudio".
 */
package com.android.geakmusic.popupwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.wxapi.FriendsShareActivity;

public class SharedPopupWindow extends PopupWindow {
	private Activity activity = null;
	private AlertDialog mAddBuiltDialog;
	private AlertDialog.Builder addBuilder;
	private RelativeLayout mAddToPlaylist;
	private RelativeLayout mDownloadMusic;
	private RelativeLayout mShareMusic;
	private View mMoreActionView;
	private AlertDialog mShareDialog;
	private AlertDialog.Builder shareBuilder;
	/**
	 * Read again on every key press, so a device chosen after the popup opened is used without
	 * rebuilding the popup.
	 */
	public SharedPreferences device_info;
	/**
	 * url, title and metadata are handed unchanged to addSharedFolderThread by whichever add
	 * dialog item is picked.
	 */
	private String url;
	private String title;
	private String metadata;
	@SuppressWarnings("deprecation")
	public SharedPopupWindow(Activity context,String url,String title,String metadata) {
		super(context);

		// All fields, views and listeners are set only inside this check, so the click handlers
		// can rely on activity being non-null.
		if (GeakMusicService.mMusicService != null) {
			this.activity = context;
			this.url = url;
			this.title = title;
			this.metadata = metadata;
			device_info = context.getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMoreActionView = inflater.inflate(
					R.layout.more_actions_popupwindow, null);
			// 设置弹出窗体的View
			this.setContentView(mMoreActionView);
			// 设置弹出窗体的宽
			this.setWidth(LayoutParams.FILL_PARENT);
			// 设置弹出窗体的高
			this.setHeight(LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			// Together with the focusable flag and the background drawable set below, this lets a
			// touch outside the popup close it.
			this.setOutsideTouchable(true);
			// 实例化一个ColorDrawable颜色为半透明
			ColorDrawable dw = new ColorDrawable(0x80000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw);
			// The content view must be focusable in touch mode to receive key events through the
			// OnKeyListener set further down.
			mMoreActionView.setFocusableInTouchMode(true);

			mAddToPlaylist = (RelativeLayout) mMoreActionView.findViewById(R.id.add_to_playlist);
			mDownloadMusic = (RelativeLayout) mMoreActionView.findViewById(R.id.download_music);
			mShareMusic = (RelativeLayout) mMoreActionView.findViewById(R.id.share_music);

			mAddToPlaylist.setOnClickListener(click);
			mShareMusic.setOnClickListener(click);

			// 触屏监听
			mMoreActionView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {

					// An ACTION_UP above the top edge of more_action_layout dismisses the popup.
					// For example, with that top at 400 px, releasing at y=250 closes it.
					// Returning true consumes every touch.
					int height = mMoreActionView.findViewById(
							R.id.more_action_layout).getTop();
					int y = (int) event.getY();
					if (event.getAction() == MotionEvent.ACTION_UP) {
						if (y < height) {
							dismiss();
						}
					}
					return true;
				}
			});

			mMoreActionView.setFocusableInTouchMode(true);
			mMoreActionView.setOnKeyListener(new android.view.View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {

					// Only ACTION_DOWN is handled, so each auto-repeat of a held key steps the
					// volume again.
					if (GeakMusicService.mMusicService != null && event.getAction() == KeyEvent.ACTION_DOWN) {
						String uuid = device_info.getString("uuid", "GeakAudio");
						// With no stored uuid, or the default "GeakAudio", no key is acted on,
						// BACK included, but onKey still returns true.
						if (uuid != null && !uuid.equals("GeakAudio")) {
							if (GeakMusicService.mMusicService.mOtherOperations != null) {
								// Removing message 88 before sending it again keeps a single
								// pending message, restarted 10 seconds from this key press.
								GeakMusicService.mMusicService.setSeekBarChange(true);
								GeakMusicService.mMusicService.mOtherOperations
										.removeMessages(88);
								GeakMusicService.mMusicService.mOtherOperations
										.sendEmptyMessageDelayed(88, 10000);
								
								// When the service's volume flag is set, it starts its task and
								// requests the remote volume before the cached value is read
								// below.
								if(GeakMusicService.mMusicService.getVolumeFlag()){
									GeakMusicService.mMusicService.startTask();
									GeakMusicService.mMusicService.getRemoteVolume();
								}
								int volume = GeakMusicService.mMusicService.getDeviceVolume();
								switch (keyCode) {
								case KeyEvent.KEYCODE_VOLUME_DOWN:
									// Steps down by 10 and clamps at 0. For example, 5 becomes -5,
									// then 0. At 0 nothing is sent.
									if (volume > 0) {
										volume -= 10;
										if (volume < 0) {
											volume = 0;
										}
										GeakMusicService.mMusicService.setDeviceVolume(volume);
										GeakMusicService.mMusicService.ctrlPointSendAction(uuid, 5, String.valueOf(volume), 0, false);
									}
									break;

								case KeyEvent.KEYCODE_VOLUME_UP:
									// Steps up by 10 and clamps at 100. For example, 95 becomes
									// 105, then 100. At 100 nothing is sent.
									if (volume < 100) {
										volume += 10;
										if (volume > 100) {
											volume = 100;
										}
										GeakMusicService.mMusicService.setDeviceVolume(volume);
										GeakMusicService.mMusicService.ctrlPointSendAction(uuid, 5, String.valueOf(volume), 0, false);
									}
									break;
								case KeyEvent.KEYCODE_BACK:
									dismiss();
									break;
								default:
									break;
								}
							}
						}
					}
					return true;

				}
			});
		}
	}

	/**
	 * Shared by both clickable rows and dispatched on the view id.
	 */
	View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.add_to_playlist:
					createAddBuiltDialog(activity);
					// A new dialog is built on every tap. It is shown before the popup is
					// dismissed because it belongs to the activity, not to the popup.
					mAddBuiltDialog.show();
					dismiss();

					break;
				case R.id.share_music:
					createShareDialog(activity);
					mShareDialog.show();
					dismiss();
					
					break;
				default:
					break;
			}
		}

	};

	/**
	 * Item positions 0 to 2 are passed directly as the first argument of addSharedFolderThread.
	 */
	private void createAddBuiltDialog(Activity context) {
		addBuilder = new AlertDialog.Builder(context);
		addBuilder.setTitle(context.getResources().getString(R.string.choice_built_title));
		String[] strInt = { context.getResources().getString(R.string.built_list1), 
				context.getResources().getString(R.string.built_list2), 
				context.getResources().getString(R.string.built_list3) };

		addBuilder.setItems(strInt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (GeakMusicService.mMusicService != null) {
					switch (which) {
					case 0:
						GeakMusicService.mMusicService.addSharedFolderThread(0, url, title, metadata);
						break;
					case 1:
						GeakMusicService.mMusicService.addSharedFolderThread(1, url, title, metadata);
						break;
					case 2:
						GeakMusicService.mMusicService.addSharedFolderThread(2, url, title, metadata);
						break;
					default:
						break;
					}
				}
			}
		});
		// 以下创建AlertDialog对话框类
		mAddBuiltDialog = addBuilder.create();
	}
	
	
	private void createShareDialog(Activity context) {
		shareBuilder = new AlertDialog.Builder(context);
		shareBuilder.setTitle(context.getResources().getString(R.string.shared_title));
		String[] strInt = { context.getResources().getString(R.string.friends_share), 
				context.getResources().getString(R.string.friends_circle_share) };

		shareBuilder.setItems(strInt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (GeakMusicService.mMusicService != null) {
					Intent intent = new Intent(activity,FriendsShareActivity.class);
					Bundle bundle = new Bundle();
					// Position 0 maps to shareInt 0 and position 1 to shareInt 1. Any other
					// position falls back to 0.
					switch (which) {
					case 0:
						bundle.putInt("shareInt", 0);
						break;
					case 1:
						bundle.putInt("shareInt", 1);
						break;
					default:
						bundle.putInt("shareInt", 0);
						break;
					}
					intent.putExtras(bundle);
					activity.startActivity(intent);
				}
			}
		});
		// 以下创建AlertDialog对话框类
		mShareDialog = shareBuilder.create();
	}

}
