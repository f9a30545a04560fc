/*
 * Lists the saved accounts of one type, chosen by the accountType argument, and lets the user
 * switch the device's active account or open a screen to add one. init reads that type's list from
 * the shared music service and builds listItems maps with "checked" and "accountInfo" keys. It
 * hides the list when no usable entry remains. Tapping an unchecked row shows a progress dialog
 * and starts a worker that sends the account as JSON to the device whose uuid is stored in
 * preferences. The worker posts 1002 with a rebuilt item list, or 1003 on failure, to mHandler,
 * which dismisses the dialog, refreshes the adapter and shows a toast.
 */
package com.android.geakmusic.fragment.settings;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.AccountAddOrDelAdapter;
import com.android.geakmusic.custom.AccountInfo;
import com.android.geakmusic.ui.GeakMusicService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDetailedFragment extends Fragment{
	private ImageView mAccountAddImage;
	private LinearLayout mAccountLayout;
	private ListView mAccountListView;
	private AccountAddOrDelAdapter accountAdapter;
	/**
	 * Receives the service's list object itself. Its entries are copied into showList, so clearing
	 * or filling showList never changes the service's list.
	 */
	private List<AccountInfo> tempList = new ArrayList<AccountInfo>();
	
	private List<AccountInfo> showList = new ArrayList<AccountInfo>();
	/**
	 * Backing list handed to the adapter. Each map holds a Boolean under "checked" and the
	 * AccountInfo under "accountInfo"; item clicks index into it by position.
	 */
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	public SharedPreferences device_info;
	private String uuid;	
	private int accountType;
	
	private ProgressDialog mProgressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.account_add_del_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null){
			device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
	        // Falls back to a fixed default uuid when no device selection has been saved.
	        uuid = device_info.getString("uuid", "GeakAudio");
	        
	        init();
		}	
	}

	private void init(){
		mAccountAddImage = (ImageView)getActivity().findViewById(R.id.add_account_image);
		mAccountLayout = (LinearLayout)getActivity().findViewById(R.id.list_linearlayout);
		mAccountListView = (ListView)getActivity().findViewById(R.id.account_list);
		mAccountAddImage.setOnClickListener(click);
		
		// getArguments must carry accountType. With -1 the whole list setup is skipped and the
		// layout keeps its default visibility. Types 1, 3, 4 and 5 pick one of the service's list
		// getters; any other value, such as 2, leaves the empty initial list.
		accountType = getArguments().getInt("accountType");
		if (accountType != -1){
			if (GeakMusicService.mMusicService == null){
				tempList = null;
			}else if (accountType == 1){
				tempList = GeakMusicService.mMusicService.getDragonflyList();
			}else if (accountType == 3){ 
				tempList = GeakMusicService.mMusicService.getTTPodList();
			} else if (accountType == 4){
				tempList = GeakMusicService.mMusicService.getDuotinList();
			} else if (accountType == 5){
				tempList = GeakMusicService.mMusicService.getDoubanList();
			}
			
			// A missing service or a null list becomes an empty list, which the next check turns
			// into a hidden layout.
			if (tempList == null){
				tempList = new ArrayList<AccountInfo>();
			}		
					
			showList.clear();
			showList.addAll(tempList);		
			
	        if (showList == null || showList.size() == 0){
				mAccountLayout.setVisibility(View.GONE);
			}else{
				List<Map<String, Object>> tempItems = new ArrayList<Map<String, Object>>();
				int size = showList.size();
				for (int i = 0; i < size; i++){
					Map<String, Object> map = new HashMap<String, Object>();
					if (showList.get(i) != null){
						// Null entries and entries with an empty user id are left out, so
						// positions in listItems can differ from positions in showList.
						if (!showList.get(i).getUserId().equals("")){
							// A flag of 1 becomes checked true; any other flag becomes false.
							if (showList.get(i).getFlag() == 1){
								map.put("checked", true);
								map.put("accountInfo", showList.get(i));
							}else{
								map.put("checked", false);
								map.put("accountInfo", showList.get(i));
							}
							tempItems.add(map);
						}
					}
				}
				
				listItems.clear();
				listItems.addAll(tempItems);
				
				if (listItems == null || listItems.size() == 0){
					mAccountLayout.setVisibility(View.GONE);
				}else{
					accountAdapter = new AccountAddOrDelAdapter(getActivity(), listItems);
					mAccountListView.setAdapter(accountAdapter);
					mAccountListView.setOnItemClickListener(listener);
				}
			}				
		}		
	}
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			AccountInfo account = (AccountInfo)listItems.get(position).get("accountInfo");	
			// Tapping the already-checked row does nothing. The progress dialog is indeterminate
			// and cancelable (the last two arguments are true).
			boolean checkFlag = (Boolean)listItems.get(position).get("checked");
			if (!checkFlag){
				new Thread(new ChangeAccountInfoThread(position, account)).start();
				mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.change_account), true, true);
			}			
		}
	};
	
	/**
	 * Extends Thread but is started by wrapping it in another Thread, so only its run body
	 * matters. It re-reads uuid so a device chosen since init is used, and treats a return of 0
	 * from the service as success.
	 */
	class ChangeAccountInfoThread extends Thread{
		private AccountInfo account;
		private int position;
		
		public ChangeAccountInfoThread(int position, AccountInfo account){
			this.account = account;
			this.position = position;
		}
		
		public void run(){
			if (GeakMusicService.mMusicService != null){	   
		        uuid = device_info.getString("uuid", "GeakAudio");
		        String accountInfo = accountInfoJson(account);
		        if (accountInfo != null && !accountInfo.equals("")){
			       int ret = GeakMusicService.mMusicService.ctrlPointSetAccountInfo(uuid, accountInfo);
			       if (ret == 0){
			    	   // Mark only the selected account as checked
			    	   List<Map<String, Object>> tempItems = new ArrayList<Map<String, Object>>();
			    	   int size = listItems.size();
			    	   for (int i = 0; i < size; i++){
			    		   Map<String, Object> map = new HashMap<String, Object>();
			    		   if (i == position){
			    			   map.put("checked", true);
			    			   map.put("accountInfo", listItems.get(i).get("accountInfo"));
			    		   } else {
			    			   map.put("checked", false);
			    			   map.put("accountInfo", listItems.get(i).get("accountInfo"));
			    		   }
			    		   tempItems.add(map);
			    	   }
			    	   // The new maps are built on the worker and handed over in msg.obj;
			    	   // listItems itself is replaced only in mHandler. Example: with three items
			    	   // and position 2 tapped, the checked values become false, false, true.
			    	   mHandler.sendMessage(mHandler.obtainMessage(1002, tempItems));
			       }else{
			    	   mHandler.sendEmptyMessage(1003);
			       }
		        }else{
		        	mHandler.sendEmptyMessage(1003);
		        }
			}
		}
	}
	
    private Handler mHandler = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed before the activity check, so it does not stay open when the
			// fragment is detached.
			if (mProgressDialog != null && mProgressDialog.isShowing()){
				mProgressDialog.dismiss();	
			}	
			if (getActivity() == null)
				return;
			switch (msg.what){
			case 1002:
				listItems.clear();
				listItems.addAll((List<Map<String, Object>>)msg.obj);
				Toast.makeText(getActivity(), getString(R.string.add_new_account_correct), Toast.LENGTH_SHORT).show();	
				showAdapter();
				break;
			case 1003:
				Toast.makeText(getActivity(), getString(R.string.add_new_account_error), Toast.LENGTH_SHORT).show();	
				break;
			default:
			   break;
			}			
		}
	};
	
	/**
	 * Produces {"AccountInfo":{"type":…,"user_id":…,"password":…}}. On JSONException it returns
	 * "", which the worker reports as failure 1003.
	 */
	private String accountInfoJson(AccountInfo account) {
        String s = "";
        try {
        	JSONObject object = new JSONObject();
        	JSONObject accountObject = new JSONObject();
        	accountObject.put("type", account.getType());
        	accountObject.put("user_id", account.getUserId());
        	accountObject.put("password", account.getPassword());
        	object.put("AccountInfo", accountObject);
        	s = object.toString();            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }
	
	/**
	 * Creates and attaches the adapter when init never made one, because the list was empty then.
	 * Otherwise it pushes the current listItems to the existing adapter and refreshes it.
	 */
	private void showAdapter(){
    	if (accountAdapter == null){
    		accountAdapter = new AccountAddOrDelAdapter(getActivity(), listItems);
			mAccountListView.setAdapter(accountAdapter);
			mAccountListView.setOnItemClickListener(listener);
    	}else{
    		accountAdapter.setItems(listItems);				
    		accountAdapter.notifyDataSetChanged();
    	}
    }
    
	View.OnClickListener click = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.add_account_image:
				// Opens the add-account screen with the same accountType in place of this
				// fragment. The transaction goes on the back stack, so Back returns here.
				Fragment newAccFragment = new AccountNewAddFragment();
				FragmentManager newAccFragmentManager = getActivity().getSupportFragmentManager();
				FragmentTransaction newAccFragmentTransaction = newAccFragmentManager.beginTransaction();
				Bundle bundle = new Bundle();
				bundle.putInt("accountType", accountType);
				newAccFragment.setArguments(bundle);
				newAccFragmentTransaction.replace(R.id.settings_fragment_page, newAccFragment);
				newAccFragmentTransaction.addToBackStack(null);
				newAccFragmentTransaction.commit();
				break;
			default:
				break;
			}
		}		
	};
}
