/*
 * Lists the devices of one group and lets a tap move a device into or out of it. The group id
 * comes from the online device the service holds, stored when a row is tapped in
 * DeviceGroupFragment, or is invalid-uuid, the marker for ungrouped devices, when none is held.
 * Tapping an ungrouped device founds a group with it as server, makes it server when its signal
 * beats defaultLevel, or adds it as a member; tapping a member ungroups it, and a server leaves
 * only while its group has at most one device. Each accepted change is saved, then the list is
 * requeried for groupId.
 */
package com.android.geakmusic.fragment.online;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.geakmusic.R;
import com.android.geakmusic.db.OnlineDBManager;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.SettingsTitleActivity;

import java.util.ArrayList;
import java.util.List;

public class DeviceListFragment extends Fragment implements View.OnClickListener{

	
	private OnlineDBManager dbManager;
	private List<DeviceOnlineInfo> showList = new ArrayList<DeviceOnlineInfo>();
	private ListView mGroupDetail;
	private GroupDeviceListAdapter mAdapter;
	private DeviceOnlineInfo onlineDevice;
	/**
	 * Group id that marks a device as belonging to no group.
	 */
	private static final String DEFAULT_GROUP_ID = "invalid-uuid";
	/**
	 * Group currently listed; the item listener changes it when a device founds or takes over a
	 * group or a server leaves, and the list is then requeried with the new value.
	 */
	private String groupId;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.share_media_server_fragment,container,false);
		return view;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    if(getActivity() != null){
    	    dbManager = new OnlineDBManager(getActivity());
    	    mGroupDetail = (ListView)getActivity().findViewById(R.id.shared_list);
    	    // Reads the record DeviceGroupFragment stored before this fragment was shown; its
    	    // group id picks the rows to list.
    	    onlineDevice = GeakMusicService.mMusicService.getOnlineDevice();
    	    if(onlineDevice == null){
    	        groupId = DEFAULT_GROUP_ID;
    	    }else{
    	        groupId = onlineDevice.getGroupId();
    	    }
    	    getlist(groupId);
	    }
	}
	
	/**
	 * A null query result becomes an empty list, so the display is cleared rather than left as it
	 * was.
	 */
	private void getlist(String groupId) {
	    List<DeviceOnlineInfo> tempList = dbManager.queryGroupList(groupId);
	    if(tempList == null){
	        tempList = new ArrayList<DeviceOnlineInfo>();
	    }
        showAdapter(tempList);
	}
	
	/**
	 * The adapter is built once, from showList itself, and later calls refill that same list and
	 * notify; if the activity is missing on the first call, no adapter is created.
	 */
	private void showAdapter(List<DeviceOnlineInfo> arrayList) {
		showList.clear();
		showList.addAll(arrayList);
		if(mAdapter == null){
			if(getActivity() != null){
				mAdapter = new GroupDeviceListAdapter(getActivity(),showList, this);
				mGroupDetail.setAdapter(mAdapter);
				mGroupDetail.setOnItemClickListener(listener);
			}
		}else{
			mAdapter.setListItem(showList);
			mAdapter.notifyDataSetChanged();
		}
	}
	
   /**
    * Signal threshold for becoming server. The first device to found a group sets it to its own
    * level, e.g. 80; a later device at 90 then takes over. A takeover raises it to the new level.
    */
   private int defaultLevel = 110;
	
	AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

        // onlineDevice is read only in onActivityCreated, so when the service held none, groupId
        // is reset to invalid-uuid at the start of every click, replacing any group founded by an
        // earlier click.
        public synchronized void onItemClick(AdapterView<?> arg0, View arg1, int position,
                long arg3) {
            DeviceOnlineInfo device = showList.get(position);
            List<DeviceOnlineInfo> tempList;
            if(onlineDevice == null){
                groupId = DEFAULT_GROUP_ID;
            }
            if(device.getIsServer() == 0){
                // Ungrouped device: it founds a group when queryGroupDeviceList finds nobody for
                // groupId, and otherwise joins or takes over.
                if(device.getGroupId().equals(DEFAULT_GROUP_ID)){
                    tempList = new ArrayList<DeviceOnlineInfo>();
                    tempList = dbManager.queryGroupDeviceList(groupId);
                    if(tempList == null || tempList.size() == 0){
                        defaultLevel = device.getSignalLevel();
                        groupId = device.getUuid();
                        device.setGroupId(groupId);
                        device.setIsServer(1);
                    }else{
                        // a device with a stronger signal becomes the group server
                        int signalLevel = device.getSignalLevel();
                        // Strictly greater: a device at exactly defaultLevel joins as a member.
                        // Until a founding click sets it, defaultLevel is 110, so only a level
                        // above 110 can take over.
                        if(signalLevel > defaultLevel){
                            defaultLevel = signalLevel;
                            groupId = device.getUuid();
                            // Every current member is moved to the new group id as a non-server
                            // and saved before the tapped device becomes server; a null entry
                            // returns at once, leaving earlier members already saved and the
                            // tapped device unsaved.
                            for(int i=0;i<tempList.size();i++){
                                DeviceOnlineInfo tempDevice = tempList.get(i);
                                if(tempDevice == null){
                                    return;
                                }
                                tempDevice.setGroupId(groupId);
                                tempDevice.setIsServer(0);
                                dbManager.updata(tempDevice);
                            }
                            device.setGroupId(groupId);
                            device.setIsServer(1);
                           
                        }else{
                            device.setGroupId(groupId);
                            device.setIsServer(0);
                        }
                    }
                }else{
                    // Tapping a grouped member ungroups it; isServer is already 0 on this path.
                    device.setGroupId(DEFAULT_GROUP_ID);
                    
                }
            }else{
                // Server device: a null query returns, more than one device in the group shows a
                // toast and changes nothing, and with one or none it leaves the group and groupId
                // returns to invalid-uuid, so the list below shows ungrouped devices.
                tempList = new ArrayList<DeviceOnlineInfo>();
                tempList = dbManager.queryGroupDeviceList(groupId);
                if(tempList == null){
                    return;
                }
                if(tempList.size() > 1){
                    Toast.makeText(getActivity(), "这是组长机，请先删除其他组员...", 1000).show();
                    return;
                }
                groupId = DEFAULT_GROUP_ID;
                device.setGroupId(DEFAULT_GROUP_ID);
                device.setIsServer(0);
            }
            // Saves the tapped device on every path that did not return, then requeries for the
            // possibly changed groupId; mAdapter is used directly, so showAdapter must already
            // have created it.
            dbManager.updata(device);
            tempList = dbManager.queryGroupList(groupId);
            if(tempList == null){
                tempList = new ArrayList<DeviceOnlineInfo>();
            }
            showList.clear();
            showList.addAll(tempList);
            mAdapter.setListItem(showList);
            mAdapter.notifyDataSetChanged();
        }
        
    };

	/**
	 * Click target passed to GroupDeviceListAdapter; the clicked view's tag is cast to
	 * DeviceOnlineInfo, so a non-null tag of another type throws ClassCastException.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			DeviceOnlineInfo tag = (DeviceOnlineInfo) v.getTag();
			break;
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Posts 163 only when the title activity's static handler has been set.
		if(SettingsTitleActivity.mUpdateSettingsTitleHandle != null)
		{
			SettingsTitleActivity.mUpdateSettingsTitleHandle.sendEmptyMessage(163);
		}
	}
}
