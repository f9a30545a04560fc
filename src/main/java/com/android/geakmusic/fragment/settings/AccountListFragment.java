/*
 * Shows the user ids of the accounts the selected device holds for four services, and opens a
 * detail screen for a tapped row. onActivityCreated finds the row views and resets the four
 * account lists on the running GeakMusicService. It then starts GetAccountInfoThread behind a
 * cancelable progress dialog. That thread queries the device named by the saved uuid, sorts the
 * parsed accounts into four string fields by type, and posts 1000 or 1001 to mHandler. mHandler
 * dismisses the dialog on the main thread and, for 1001, copies the fields into the text views.
 */
package com.android.geakmusic.fragment.settings;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.custom.AccountInfo;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import java.util.ArrayList;
import java.util.List;

public class AccountListFragment extends Fragment {

	private RelativeLayout mDragonflyAccount;
	private RelativeLayout mTTPodAccount;
	private RelativeLayout mDuotinAccount;
	private RelativeLayout mDoubanAccount;
	private ProgressDialog mProgressDialog;
	/**
	 * Preferences file "last_select_device"; its "uuid" entry picks the device the account query
	 * goes to, falling back to "GeakAudio".
	 */
	public SharedPreferences device_info;
	private String uuid;
	/**
	 * Holds the accounts from the last non-empty query; the worker thread clears and refills it
	 * before reading types from it.
	 */
	private List<AccountInfo> loginList = new ArrayList<AccountInfo>();
	private MetadataInfo accountInfo;

	private TextView mDragonflyText;
	private TextView mTTPodText;
	private TextView mDuotinText;
	private TextView mDoubanText;
	/**
	 * Set by GetAccountInfoThread from accounts of type 1, 3, 4 and 5 and shown on message 1001; a
	 * type absent from the reply leaves its field as it was, null at first.
	 */
	private String dragonflyAccount;
	private String ttpodAccount;
	private String duotinAccoutn;
	private String doubanAccount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container /* parent view */,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.account_login_fragment, container , false);

		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		device_info = getActivity().getSharedPreferences("last_select_device",
				0);
		mDragonflyAccount = (RelativeLayout) getActivity().findViewById(R.id.dragonfly_account);
		mTTPodAccount = (RelativeLayout) getActivity().findViewById(R.id.ttpod_account);
		mDuotinAccount = (RelativeLayout) getActivity().findViewById(R.id.duotin_account);
		mDoubanAccount = (RelativeLayout) getActivity().findViewById(R.id.douban_account);
		mDragonflyAccount.setOnClickListener(click);
		mTTPodAccount.setOnClickListener(click);
		mDuotinAccount.setOnClickListener(click);
		mDoubanAccount.setOnClickListener(click);
		mDragonflyText = (TextView) getActivity().findViewById(R.id.dragonfly_account_text);
		mTTPodText = (TextView) getActivity().findViewById(R.id.ttpod_account_text);
		mDuotinText= (TextView) getActivity().findViewById(R.id.duotin_account_text);
		mDoubanText= (TextView) getActivity().findViewById(R.id.douban_account_text);

		// Without a running service no query starts and no dialog appears, so the text views keep
		// their layout text.
		if (GeakMusicService.mMusicService != null) {
			List<AccountInfo> tempList = new ArrayList<AccountInfo>();
			// One empty list instance is passed to all four setters.
			GeakMusicService.mMusicService.setDragonflyList(tempList);
			GeakMusicService.mMusicService.setTTPodList(tempList);
			GeakMusicService.mMusicService.setDuotinList(tempList);
			GeakMusicService.mMusicService.setDoubanList(tempList);
			new Thread(new GetAccountInfoThread()).start();
			// Shown right after the thread starts; the final true makes it cancelable, which is
			// why the handler checks isShowing before dismissing.
			mProgressDialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.loading), true, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// The title activity's handler is a static field that may be null, hence the guard before
		// sending 145.
		if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null) {
			SettingsTitleActivity.mUpdateSettingsTitleHandle
					.sendEmptyMessage(145);
		}
	}

	/**
	 * Maps the tapped row to an accountType argument for AccountDetailedFragment: 5, 1, 3 or 4,
	 * and -1 for any other view. Only the type-4 row also passes "userId", which is null until a
	 * query has filled duotinAccoutn.
	 */
	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Fragment addOrDelFragment = new AccountDetailedFragment();

			FragmentManager addOrDelFragmentManager = getActivity()
					.getSupportFragmentManager();
			FragmentTransaction addOrDelFragmentTransaction = addOrDelFragmentManager.beginTransaction();

			Bundle bundle= new Bundle();
			switch(v.getId()){
			case R.id.douban_account:
				bundle.putInt("accountType", 5);
				break;
			case R.id.dragonfly_account:
	
				bundle.putInt("accountType", 1);
				
				break;
			case R.id.ttpod_account:
				bundle.putInt("accountType", 3);

				break;
			case R.id.duotin_account:
				bundle.putString("userId", duotinAccoutn);
				bundle.putInt("accountType", 4);
				
				break;
			default:
				bundle.putInt("accountType", -1);
				break;
			}
			
			addOrDelFragment.setArguments(bundle);
			addOrDelFragmentTransaction.replace(R.id.settings_fragment_page,
					addOrDelFragment);
			// Adding to the back stack lets Back return to this list instead of leaving the
			// settings screen.
			addOrDelFragmentTransaction.addToBackStack(null);

			addOrDelFragmentTransaction.commit();

		}
	};

	/**
	 * Built on the main thread without a Looper argument, so messages posted from the worker
	 * thread are handled where views may be touched. 1000 only dismisses the dialog; 1001 also
	 * shows the four ids.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {

			case 1000:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
				
			case 1001: // account info loaded
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mDragonflyText.setText(dragonflyAccount);
				mTTPodText.setText(ttpodAccount);
				mDuotinText.setText(duotinAccoutn);
				mDoubanText.setText(doubanAccount);
				break;

			default:
				break;
			}
		};
	};



	/**
	 * Runs the blocking device query off the main thread and reports only through mHandler.
	 */
	public class GetAccountInfoThread implements Runnable {

		@Override
		public void run() {
			uuid = device_info.getString("uuid", "GeakAudio");
			accountInfo = GeakMusicService.mMusicService.ctrlPointGetAccountInfo(uuid);
			// A null reply posts 1000, so the texts stay unchanged.
			if (accountInfo== null) {
				mHandler.sendEmptyMessage(1000);
			} else {
				// If the fragment is detached when the reply arrives, nothing is parsed or posted.
				if (getActivity() != null) {
					List<AccountInfo> tempList = new ArrayList<AccountInfo>();
					tempList = accountInfo.parseAccountInfoJson(getActivity(),accountInfo.getMetadata());
					// An empty or null parse result posts 1000 and leaves loginList and the four
					// fields as before.
					if (tempList == null || tempList.size() == 0) {
						mHandler.sendEmptyMessage(1000);
						return;
					}
					loginList.clear();
					loginList.addAll(tempList);
					int loginSize = loginList.size();
					// When several accounts share a type, the last one wins; e.g. types [5, 1, 5]
					// give doubanAccount the third entry's id. Other types are ignored.
					for (int i=0; i<loginSize; i++) {

						int type = loginList.get(i).getType();
						if (type == 1) {
							dragonflyAccount = loginList.get(i).getUserId();
						} else if (type == 3) {
							ttpodAccount = loginList.get(i).getUserId();
						} else if (type == 4) {
							duotinAccoutn = loginList.get(i).getUserId();
						} else if (type == 5) {
							doubanAccount = loginList.get(i).getUserId();
						}
					}
					mHandler.sendEmptyMessage(1001);
				}
			}
		}
	}

}
