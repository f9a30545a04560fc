/*
 * Lets the user view and change the account credentials held for the selected device, going
 * through the shared music service. When the activity is ready, the fragment registers itself with
 * the service, reads the saved device address and wires the login button. It then pre-fills the
 * two fields from the service's current account info. A click sends the typed values to the
 * service, reports the result in a toast and empties the fragment back stack. onStart and
 * onDestroy each post a fixed message code to the title activity's handler when that handler
 * exists.
 */
package com.android.geakmusic.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.dream.BaiduInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;

public class BaiduAccountFragment extends Fragment{
    private String IpAddress;
    private SharedPreferences device_info;
    private EditText mBaiduAccount, mBaiduPassword;
    private Button mBaiduLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.baidu_account_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returning early when detached leaves the fields and button unset, so no click listener
        // is ever attached.
        if (getActivity() == null) return;

        if (GeakMusicService.mMusicService != null) {
            GeakMusicService.mMusicService.setCurrentFragment(this);
        }

        // The "last_select_device" preference file is also read by the list fragment; the address
        // falls back to an empty string when none was saved.
        device_info = getActivity().getSharedPreferences("last_select_device", Activity.MODE_PRIVATE);
        IpAddress = device_info.getString("IpAddress", "");
        
        // Views are looked up through the activity rather than this fragment's view; this works
        // because onActivityCreated runs after onCreateView has inflated the layout into the
        // activity.
        mBaiduAccount = (EditText)getActivity().findViewById(R.id.baidu_account);
        mBaiduPassword = (EditText)getActivity().findViewById(R.id.baidu_password);
        mBaiduLogin = (Button)getActivity().findViewById(R.id.login);
        mBaiduLogin.setOnClickListener(click);

        // A missing service is treated like a failed fetch: the null info leads to the
        // network-failure toast.
        BaiduInfo mBaiduInfo = GeakMusicService.mMusicService == null
                ? null : GeakMusicService.mMusicService.getGeakBaiduInfo();
        if (mBaiduInfo == null) {
            Toast.makeText(getActivity(), "Socket通信失败,你的网络可能有问题,请确认网络信号是好的!!", Toast.LENGTH_SHORT).show();
        } else if (!mBaiduInfo.getUser().equals("") && !mBaiduInfo.getPassword().equals("")) {
            mBaiduAccount.setText(mBaiduInfo.getUser());
            mBaiduPassword.setText(mBaiduInfo.getPassword());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(81);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(84);
        }
    }

    View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login:
                    String user = mBaiduAccount.getText().toString();
                    String password = mBaiduPassword.getText().toString();
                    // -1 is used when the service is missing so it falls to the failure toast; any
                    // nonzero code from the service also counts as failure.
                    int errorCode = GeakMusicService.mMusicService == null
                            ? -1 : GeakMusicService.mMusicService.setGEAKModifyBaiduInfo(user,password);

                    // If the fragment is detached by the time the click is handled, all feedback
                    // and navigation are skipped.
                    if (getActivity() != null) {
                        if(errorCode== 0 ) {
                            Toast.makeText(getActivity(),"操作成功!!!",Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "操作失败!!!", Toast.LENGTH_SHORT).show();
                        }

                        // The count is read once before popping; popBackStack only queues a pop,
                        // so with 3 entries the loop queues 3 pops and the whole stack empties.
                        int count=getFragmentManager().getBackStackEntryCount();
                        Toast.makeText(getActivity(),"homebutton == ",Toast.LENGTH_SHORT).show();
                        for(int i=0; i<count; i++){
                            getFragmentManager().popBackStack();
                        }
                    }
                    break;
            }
        }
    };
}
