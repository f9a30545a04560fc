/*
 * Shows the app's about page as a dialog fragment. It displays the installed version name and
 * routes taps on five rows through one click listener. On creation it starts a background thread
 * that fetches a JSON version list from the update server. The fetched version code is stored in
 * fields, and a message to mGetNewVersionInfoHandler then shows or hides a new-version badge on
 * the main thread. The check-version row compares the same fields with the installed code. So a
 * tap before the fetch finishes sees newVerCode still at 0 and, for any installed code of 0 or
 * more, gets the up-to-date dialog.
 */
package com.android.geakmusic.fragment.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.bootpage.BootPageActivity;
import com.android.geakmusic.ui.CopyrightActivity;
import com.android.geakmusic.ui.FeedBackActivity;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class AboutAppFragment extends DialogFragment{
	private static final String UPDATE_SERVER = "http://musicupdate.example/";
    private static final String UPDATE_APKNAME = "GeakMusic.apk";
    private static final String UPDATE_VERJSON = "ver.txt"; 
    /**
     * Message "what" that the background fetch posts and that mGetNewVersionInfoHandler switches
     * on.
     */
    private static final int GET_NEW_VERCODE = 99;    
    private RelativeLayout mNewVersion;
    private String packgeName;    
    private RelativeLayout mFeedback;
    private RelativeLayout mCopyright;
    private RelativeLayout mCommonPro;    
    private RelativeLayout mGuidePage;
    private TextView appNowVersion;
    private String verName;    
    private UpdateManager mUpdateManager;
    private int vercode;
    /**
     * Starts at 0, so until a server reply is parsed, newVerCode > vercode is false for any
     * installed code of 0 or more. It is set to -1 when the reply's fields fail to parse.
     */
    private int newVerCode = 0;
    private int newSize = 0;
    private String newVerName = "";
    private Dialog backDialog;    
    private Handler handler = new Handler();
    private int progress;
    private boolean flag = true;      
    private ImageView mNewAppSoftVersionImage;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings_about_fragment, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() != null){
			packgeName = getActivity().getPackageName();						
		    // packgeName must be assigned before these two calls, because both look up package
		    // info by that field.
		    vercode = getVerCode(getActivity());
		    
		    verName = getVerName(getActivity());
		    
		    // The views are found through the activity's view hierarchy, so these ids must be
		    // present there when this method runs.
		    appNowVersion = (TextView)getActivity().findViewById(R.id.app_software_version);
		    appNowVersion.setText(verName);
			
			mNewVersion = (RelativeLayout)getActivity().findViewById(R.id.check_new_version);
			mFeedback = (RelativeLayout)getActivity().findViewById(R.id.help_feedback);
			mNewVersion.setOnClickListener(click);
			mFeedback.setOnClickListener(click);
			
			mCopyright = (RelativeLayout)getActivity().findViewById(R.id.copyright);
			mCopyright.setOnClickListener(click);
			mCommonPro = (RelativeLayout)getActivity().findViewById(R.id.common_problem);
			mCommonPro.setOnClickListener(click);
			mGuidePage = (RelativeLayout)getActivity().findViewById(R.id.guide_activity);
			mGuidePage.setOnClickListener(click);	
			
			mNewAppSoftVersionImage = (ImageView)getActivity().findViewById(R.id.new_app_soft_version_image);
			
			// Query the update server for the latest version in the background
			new Thread(new GetServerVerCode()).start();
		}
	}	
	
	/**
	 * Catches anything getServerVerCode lets through, so a failed fetch never escapes the worker
	 * thread.
	 */
	public class GetServerVerCode implements Runnable {
        public void run() {
            try {        
            	getServerVerCode();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	View.OnClickListener click = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.check_new_version:
				// While the service reports a download in progress, a toast is shown and no second
				// update check is started.
				if (GeakMusicService.mMusicService != null && GeakMusicService.mMusicService.getLoadingFlag()){
					if (getActivity() != null){
						Toast.makeText(getActivity(), getString(R.string.downloading_app), Toast.LENGTH_SHORT).show();
					}					
					return;
				}				
				// Example: server code 12 and installed code 10 start UpdateManager; a server code
				// of 10, or a fetch that has not finished (0), shows the up-to-date dialog
				// instead.
				if (newVerCode > vercode){
	                mUpdateManager = new UpdateManager(getActivity());
	                mUpdateManager.checkUpdateInfo();					
				}else {
					notNewVersionShow();
				}
				break;
			case R.id.help_feedback:   
				Intent intent1 = new Intent(getActivity(), FeedBackActivity.class);
				if (getActivity() != null){
				    getActivity().startActivity(intent1);
				}
				break;
				
			case R.id.copyright:
				Intent intent2 = new Intent(getActivity(), CopyrightActivity.class);
				if (getActivity() != null){
					// The same activity serves two rows; the WhichWebPage extra (1 here, 2 for
					// common problems) selects the page it shows.
					intent2.putExtra("WhichWebPage", 1);
					getActivity().startActivity(intent2);
				}
				break;
				
			case R.id.common_problem:
				Intent intent3 = new Intent(getActivity(), CopyrightActivity.class);
				if (getActivity() != null){
					intent3.putExtra("WhichWebPage", 2);
					getActivity().startActivity(intent3);
				}                
				break;
			case R.id.guide_activity:
				gotoBootPageActivity();
				break;
			default:
				break;
			}
		}
	};
	
	private void gotoBootPageActivity(){
		Intent intent = new Intent(getActivity(), BootPageActivity.class);
		intent.putExtra("isGuide", false);
		getActivity().startActivity(intent);
		// overridePendingTransition applies to the activity just started, so it has to follow
		// startActivity directly.
		getActivity().overridePendingTransition(R.anim.enter_right_to_left, R.anim.enter_left_to_right);  
	}
	
	/**
	 * Created on the thread that builds the fragment, so handleMessage may touch views. It runs
	 * after the worker has filled newVerCode and shows the badge only when the server's code is
	 * higher.
	 */
	public Handler mGetNewVersionInfoHandler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			switch (msg.what){
			case GET_NEW_VERCODE:
				if (newVerCode > vercode){
					mNewAppSoftVersionImage.setVisibility(View.VISIBLE);
				} else {
					mNewAppSoftVersionImage.setVisibility(View.GONE);
				}				
				break;
			}
		}
	};
	
	/**
	 * Returns the installed versionCode. It falls back to 1 when the context or package manager is
	 * null, and stays -1 when the package is not found, because that exception is swallowed.
	 */
	public int getVerCode(Activity context) {    	
		int verCode = -1;       
    	
        try {
        	if (context == null || context.getPackageManager() == null || 
	    	    context.getPackageManager().getPackageInfo(packgeName, 0) == null){
        		verCode = 1;
        	}else{
        		verCode = context.getPackageManager().getPackageInfo(packgeName, 0).versionCode;
        	}
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verCode;        
    }
	
    /**
     * Mirrors getVerCode for the version name: "1.0" when the context or package manager is null,
     * and "" when the package is not found.
     */
    public String getVerName(Context context) {    	
    	String verName = "";
        try {
        	if (context == null || context.getPackageManager() == null || 
    	    	context.getPackageManager().getPackageInfo(packgeName, 0) == null){
            	verName = "1.0";
            }else{
            	verName = context.getPackageManager().getPackageInfo(packgeName, 0).versionName;
            }            
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }
        return verName;        
    }
	
	
    /**
     * Fetches the version file and parses it as a JSON array, then reads the first object's string
     * fields into ints. Example: [{"versionCode":"12","versionName":"1.2","apkSize":"3000"}] sets
     * newVerCode to 12 and posts GET_NEW_VERCODE. An empty array leaves the fields untouched and
     * posts nothing. Network or JSON errors are caught and printed.
     */
    private void getServerVerCode() {
        try {        	        	
            String verjson = getContent(UPDATE_SERVER + UPDATE_VERJSON);                    
            JSONArray array = new JSONArray(verjson);
            if (array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);
                try {
                    newVerCode = Integer.parseInt(obj.getString("versionCode"));
                    newVerName = obj.getString("versionName");
                    newSize = Integer.parseInt(obj.getString("apkSize"));
                    mGetNewVersionInfoHandler.sendEmptyMessage(GET_NEW_VERCODE);
                    } catch (Exception e) {
                        // Parsing can fail after newVerCode was already set, so all three fields
                        // are reset. No message is posted, so the badge keeps its state.
                        newVerCode = -1;
                        newVerName = "";
                        newSize = -1;
                    }
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Performs an HTTP GET with a 3 s connect timeout and a 5 s read timeout, then reads the body
     * as UTF-8, appending "\n" after each line. It returns "" when there is no entity. Errors
     * propagate to the caller, and the finally block shuts the connection manager down either way.
     */
    private String getContent(String path) throws Exception {
    	StringBuilder sb = new StringBuilder();
    	HttpClient client = new DefaultHttpClient();        	
    	try {
    	HttpParams httpParams = client.getParams();
    	HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
    	HttpConnectionParams.setSoTimeout(httpParams, 5000);
    	HttpResponse response = client.execute(new HttpGet(path));
    	HttpEntity entity = response.getEntity();
    	if(entity != null){
    		BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
    		try {
    			String line = null;
    			while((line = reader.readLine()) != null){
    				sb.append(line + "\n");
    			}
    		} finally {
    			reader.close();
    		}
    	}
    	} finally {
    		client.getConnectionManager().shutdown();
    	}
    	return sb.toString();     
    }
    
    /**
     * Shows an informational dialog when the fragment is attached. Its only button has an empty
     * listener and relies on AlertDialog's automatic dismiss.
     */
    private void notNewVersionShow() {            
    	if (getActivity() != null){
    	    String currentLatest = getString(R.string.current_latest_version);
    	    Dialog dialog = new AlertDialog.Builder(getActivity())
           	         .setTitle(R.string.app_new_version_title)
           	         .setMessage(currentLatest.toString())
           	         .setPositiveButton(getString(R.string.ok_button),	
           	         new android.content.DialogInterface.OnClickListener() {
           	             
                       @Override
           	           public void onClick(DialogInterface dialog, int which) {
                                           
           	             }

                     }).create();

             dialog.show();
    	}    
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        // Sends what 144 to the settings title activity's static handler, and only when that
        // handler exists.
        if (SettingsTitleActivity.mUpdateSettingsTitleHandle != null){
        	SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(144);
    	}    	
    }
   
   	
}
