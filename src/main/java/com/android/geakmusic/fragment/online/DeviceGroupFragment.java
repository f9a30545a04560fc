/*
 * Shows device groups on the online settings page, built from three hard-coded DeviceOnlineInfo
 * records. onActivityCreated reads the last selected device from preferences, clears the online
 * device table, inserts the three records and lists the rows returned by queryGroupNameList.
 * Tapping a row stores that record in the service as the online device and replaces the settings
 * page with DeviceListFragment, which reads the record back to choose its group. The item listener
 * indexes showList, so showList must stay the list the adapter was built with.
 */
package com.android.geakmusic.fragment.online;

import android.content.SharedPreferences;
import android.os.Bundle;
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

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.DeviceGroupAdapter;
import com.android.geakmusic.db.OnlineDBManager;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroupFragment  extends Fragment{
    
    private ListView mGroupList;
    private List<DeviceOnlineInfo> groupList;
    private ImageView mCreateGroup;
    /**
     * Copy of the queried rows that backs the adapter; the item listener indexes it by position,
     * so it has to match what the adapter shows.
     */
    private List<DeviceOnlineInfo> showList = new ArrayList<DeviceOnlineInfo>();
    private DeviceGroupAdapter deviceAdapter;
    private OnlineDBManager dbManager;
    private LinearLayout mGroupListLayout;
    private DeviceOnlineInfo line1,line2,line3;
    private SharedPreferences device_info;
    private String uuid;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_group_fragment,container,false);
        return view;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All setup needs the activity, since the views are looked up in its layout rather than in
        // the fragment's own view.
        if(getActivity() != null)
        {
            // Reads the uuid saved under last_select_device, falling back to GeakAudio when none
            // was stored.
            device_info = getActivity().getSharedPreferences("last_select_device",
                    android.content.Context.MODE_PRIVATE);
            uuid = device_info.getString("uuid", "GeakAudio");
            dbManager = new OnlineDBManager(getActivity());
            // The table is cleared first, then init inserts the three records again.
            dbManager.deleteDB();
            mCreateGroup = (ImageView)getActivity().findViewById(R.id.create_group_image);
            mCreateGroup.setOnClickListener(click);
            mGroupListLayout = (LinearLayout)getActivity().findViewById(R.id.group_list_linearlayout);
            mGroupList = (ListView)getActivity().findViewById(R.id.group_list);
            initInfo();
        }
    }
    
    /**
     * Builds the records: line1 and line2 share group one_uuid, with line2 marked as server
     * (isServer 1) and line1 as a member; line3 carries invalid-uuid, the value DeviceListFragment
     * treats as no group. Their signal levels are 70, 80 and 90.
     */
    private void initInfo() {
        line1 = new DeviceOnlineInfo();
        line1.setUuid("line1...uuid");
        line1.setDeviceName("line1");
        line1.setGroupName("line1");
        line1.setGroupId("one_uuid");
        line1.setIsServer(0);
        line1.setGroupIP("192.168.2.225");
        line1.setSignalLevel(70);
        line1.setGroupChannel(2);
        
        line2 = new DeviceOnlineInfo();
        line2.setUuid("line2...uuid");
        line2.setDeviceName("line2");
        line2.setGroupName("line1");
        line2.setGroupId("one_uuid");
        line2.setIsServer(1);
        line2.setGroupIP("192.168.2.225");
        line2.setSignalLevel(80);
        line2.setGroupChannel(2);
        
        line3 = new DeviceOnlineInfo();
        line3.setUuid("line3...uuid");
        line3.setDeviceName("line3");
        line3.setGroupName("invalid-name");
        line3.setGroupId("invalid-uuid");
        line3.setIsServer(0);
        line3.setGroupIP("192.168.2.225");
        line3.setSignalLevel(90);
        line3.setGroupChannel(2);
        
        init();
    }
    
    /**
     * Inserts before querying, so the query sees all three records.
     */
    private void init(){
        dbManager.addDevice(line1);
        dbManager.addDevice(line2);
        dbManager.addDevice(line3);
        groupList = dbManager.queryGroupNameList();
        showAdapter(groupList);
    }
    
    /**
     * A null or empty result hides the list layout; otherwise showList is refilled, a new adapter
     * is set on it and the layout is shown.
     */
    private void showAdapter(List<DeviceOnlineInfo> groupList) {
        if(groupList != null && groupList.size() != 0){
            showList.clear();
            showList.addAll(groupList);
            deviceAdapter = new DeviceGroupAdapter(getActivity(), showList);
            mGroupList.setAdapter(deviceAdapter);
            mGroupList.setOnItemClickListener(listener);
            if(showList.size() > 0){
                mGroupListLayout.setVisibility(View.VISIBLE);
            }else if(showList.size() == 0){
                mGroupListLayout.setVisibility(View.GONE);
            }
        }else{
            mGroupListLayout.setVisibility(View.GONE);
        }
        
    }
    
    View.OnClickListener click = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                default:
                    return;
            }
        }
    };
    
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        // Hands the tapped record to the service first, because DeviceListFragment reads it in
        // onActivityCreated to choose the group it lists; the transaction goes on the back stack
        // so Back returns to this list.
        public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            DeviceOnlineInfo onlineDevice = showList.get(position);
            GeakMusicService.mMusicService.setOnlineDevice(onlineDevice);
            Fragment dListFragment = new DeviceListFragment();
            FragmentManager dListFragManager = getActivity()
            .getSupportFragmentManager();
            FragmentTransaction dListFragTransaction = dListFragManager
            .beginTransaction();
            dListFragTransaction.replace(R.id.settings_fragment_page,
                    dListFragment);
            dListFragTransaction.addToBackStack(null);
            dListFragTransaction.commit();
        }
        
    };
    
    @Override
    public void onStart() {
        // Notifies the title activity's handler with 162 only when that static handler exists;
        // DeviceListFragment sends 163 from its own onStart.
        super.onStart();
        if(SettingsTitleActivity.mUpdateSettingsTitleHandle != null)
        {
            SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(162);
        }
    }
    
}
