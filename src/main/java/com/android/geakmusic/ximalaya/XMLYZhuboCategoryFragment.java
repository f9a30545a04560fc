/*
 * Shows a list of announcer categories fetched from the Ximalaya open SDK and, when one is tapped,
 * opens XMLYZhuboFragment for that category. On first display onActivityCreated starts a
 * background XMLYZhuboCategoryList request and shows a loading dialog. The SDK callback parses the
 * result into tempList and posts a message to handler, which calls showAdapter or shows the
 * empty/error image. showAdapter copies tempList into showZhuboList, the list the adapter holds.
 * Because the lists and pos are fields, a rebuilt view on the same instance reuses the loaded rows
 * instead of fetching again.
 */
package com.android.geakmusic.ximalaya;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.geakmusic.R;
import com.android.geakmusic.adapter.DirectoryListAdapter;
import com.android.geakmusic.custom.Music;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.announcer.AnnouncerCategoryList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLYZhuboCategoryFragment extends Fragment {
    private ListView mZhuboList;
    private ImageView mNoneMusic;
    private List<Music> tempList = new ArrayList<Music>();
    /**
     * The list the adapter is bound to; showAdapter refills it in place rather than replacing it,
     * so an existing adapter keeps pointing at the current data.
     */
    private List<Music> showZhuboList = new ArrayList<Music>();
    private DirectoryListAdapter adapter;
    private SharedPreferences device_info;
    private ProgressDialog mProgressDialog;
    /**
     * Row last tapped, kept so that returning to this fragment can scroll the list back to it.
     */
    private int pos;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.e("mp", "onCreateView....");
        return inflater.inflate(R.layout.qting_channel_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.e("mp", "onActivityCreated....");
        if (getActivity() != null) {
            if (GeakMusicService.mMusicService != null) {
                // Registers this fragment with the running service, when there is one, each time
                // the views are set up.
                GeakMusicService.mMusicService.setCurrentFragment(this);
            }
            // Looks the views up through the activity, so the fragment's inflated layout must
            // already be attached when this runs.
            mZhuboList = (ListView) getActivity().findViewById(R.id.qingting_channel_list);
            mNoneMusic = (ImageView) getActivity().findViewById(R.id.down_none_music_image);
            device_info = getActivity().getSharedPreferences("last_select_device",
                    getActivity().MODE_PRIVATE);
            // Only logs titles, and only when more than 20 rows were kept from an earlier load.
            if (showZhuboList.size() > 20) {

                for (int i = 0; i < showZhuboList.size(); i++) {
                    Log.e("mp", "showZhuboList.titile==" + showZhuboList.get(i).getTitle());
                }
            }
            // An empty list means nothing has loaded yet, so a fetch starts; otherwise the kept
            // rows are shown at once without a network call.
            if (showZhuboList == null || showZhuboList.size() == 0) {
                new Thread(new XMLYZhuboCategoryList()).start();
                // Indeterminate and cancelable, so the user can dismiss it while the request keeps
                // running; the handler checks isShowing before dismissing.
                mProgressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.loading), true, true);
            } else {
                adapter = new DirectoryListAdapter(getActivity(), showZhuboList);
                mZhuboList.setAdapter(adapter);
                mZhuboList.setOnItemClickListener(listener);
                // Guards against a stale position, e.g. pos 5 with only 3 rows is skipped rather
                // than passed to setSelection.
                if (pos < showZhuboList.size()) {
                    mZhuboList.setSelection(pos);
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e("mp", "onAttach....");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("mp", "onCreate....");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("mp", "onDestroy....");
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        Log.e("mp", "onDestroyOptionsMenu....");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("mp", "onDestroyView....");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.e("mp", "onDetach....");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("mp", "onPause....");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("mp", "onResume....");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("mp", "onStop....");
    }

    private class XMLYZhuboCategoryList implements Runnable {
        @Override
        public void run() {
            Map<String, String> map = new HashMap<String, String>();

            // The request is sent with an empty parameter map; the result reaches this fragment
            // only through the callback below.
            CommonRequest.getAnnouncerCategoryList(map, new IDataCallBack<AnnouncerCategoryList>() {
                @Override
                public void onSuccess(AnnouncerCategoryList object) {
                    // Stores the parsed rows for showAdapter to copy, then posts 105 so the copy
                    // and the adapter work run in handleMessage rather than in the callback.
                    tempList = XMLYParseJson.parseZhuboCategories(object);
                    handler.sendEmptyMessage(105);
                }

                @Override
                public void onError(int code, String message) {
                    handler.sendEmptyMessage(110);
                }
            });
        }
    }

    /**
     * Dispatches the codes posted by the request callback and by showAdapter: 105 fills the list,
     * 110 and 111 hide it and show the image view.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 105:
                showAdapter();
                if (mProgressDialog != null && mProgressDialog.isShowing()) {

                    mProgressDialog.dismiss();
                }
                break;
            // Request failed: the list is hidden and the image view is switched to the
            // network-disconnect drawable.
            case 110:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mZhuboList.setVisibility(View.GONE);
                    mNoneMusic.setVisibility(View.VISIBLE);
                    mNoneMusic.setImageResource(R.drawable.net_disconnect);
                }
                break;
            // Request succeeded but gave no rows: the list is hidden and the image view is shown
            // with whatever drawable it already has.
            case 111:
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mNoneMusic != null) {
                    mZhuboList.setVisibility(View.GONE);
                    mNoneMusic.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
            }
        };
    };

    /**
     * Called from message 105; a null tempList leaves the screen unchanged, while an empty one is
     * turned into message 111.
     */
    private void showAdapter() {
        if (tempList == null) {
            return;
        }
        // Clearing and refilling keeps the same list object that any existing adapter was given.
        showZhuboList.clear();
        showZhuboList.addAll(tempList);
        if (showZhuboList == null || showZhuboList.size() == 0) {
            handler.sendEmptyMessage(111);
        } else if (adapter == null) {
            if (getActivity() != null) {
                adapter = new DirectoryListAdapter(getActivity(), showZhuboList);
                mZhuboList.setAdapter(adapter);
                mZhuboList.setOnItemClickListener(listener);
            }
        } else {
            // An adapter from an earlier setup is given the list again and told to redraw.
            adapter.setListItem(showZhuboList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Records the tapped row and replaces the fragment_page container with XMLYZhuboFragment,
     * passing the row's id as the int argument "Id" that fragment reads.
     */
    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
            if (getActivity() != null) {
                pos = position;
                // The row id is a long and is narrowed to int to match the getInt call on the
                // receiving side.
                int id = (int) showZhuboList.get(position).getId();
                Fragment hotFragment = new XMLYZhuboFragment();
                FragmentTransaction hotFragmentTransaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                Bundle bundle = new Bundle();
                bundle.putInt("Id", id);
                hotFragment.setArguments(bundle);
                hotFragmentTransaction.replace(R.id.fragment_page, hotFragment);
                // Adding to the back stack lets Back return to this same instance, which then
                // reuses showZhuboList and pos.
                hotFragmentTransaction.addToBackStack(null);
                hotFragmentTransaction.commit();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Log.e("mp", "onStart....");
        // Posts 165 to the title activity's handler on every start, when that handler exists.
        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle
                    .sendEmptyMessage(165);
        }
    }
}
