/*
 * Shows the explanation page of the AP mode flow. When its button is tapped, it replaces itself
 * with APModeWifiSetFragment in the ap_mode_fragment_page container. The listener is attached in
 * onActivityCreated because the button is looked up through the activity's view tree, which only
 * contains this fragment's view after creation. onStart notifies the title activity's static
 * handler each time the fragment starts.
 */
package com.android.geakmusic.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.geakmusic.R;
import com.android.geakmusic.ui.APModeTitleActivity;

public class APModeExpFragment extends Fragment {

    private Button setApWifiBtn;

    private class Listener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.set_ap_button:
                    if (getActivity() != null) {
                        Fragment apModeWifiListFragment = new APModeWifiSetFragment();
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        Bundle bundle = new Bundle();
                        bundle.putInt("WhichWifiFragment", 1);
                        apModeWifiListFragment.setArguments(bundle);
                        fragmentTransaction.replace(R.id.ap_mode_fragment_page, apModeWifiListFragment);
                        // replace removes this fragment from the container. No addToBackStack call
                        // is made, so Back does not return to this page.
                        fragmentTransaction.commit();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ap_mode_exp_activity, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            setApWifiBtn = (Button) getActivity().findViewById(R.id.set_ap_button);
            setApWifiBtn.setOnClickListener(new Listener());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (APModeTitleActivity.mUpdateApModeTitleHandle != null) {
            // The handler is static and may be null, hence the check. Message code 70 is sent with
            // no payload on every start.
            APModeTitleActivity.mUpdateApModeTitleHandle.sendEmptyMessage(70);
        }
    }
}
