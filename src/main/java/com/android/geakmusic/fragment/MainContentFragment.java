/*
 * Drives the app's home screen: a set of source entries that each open a browsing screen, and six
 * quick-play slots that start one of the selected renderer's built-in lists. Taps on source
 * entries go through click, which passes a bind type to GeakMusicService and replaces the
 * fragment_page container with the matching fragment on the back stack. Taps on a slot go through
 * quickClick, which asks the service to play that list and marks the slot as playing at once.
 * While the fragment is started, a background poll reads the renderer's playlist info about every
 * 20 seconds and posts the result to mHandler, which lights one slot and its title or clears them
 * all. The static mMainHandler lets other code trigger a poll or a clear from outside.
 */
package com.android.geakmusic.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.dream.DeviceItem;
import com.android.dream.MetadataInfo;
import com.android.geakmusic.R;
import com.android.geakmusic.custom.PlayList;
import com.android.geakmusic.fragment.douban.DoubanChannelFragment;
import com.android.geakmusic.fragment.duotin.AClassificationFragment;
import com.android.geakmusic.fragment.lizhifm.LZFMRadioFragment;
import com.android.geakmusic.fragment.localmusic.LocalMusicCategoryFragment;
import com.android.geakmusic.fragment.qingting.QingtingChannelFragment;
import com.android.geakmusic.fragment.ttpod.TTPodMusicCategoryFragment;
import com.android.geakmusic.tingtingfm.TTFMCategoryFragment;
import com.android.geakmusic.tingtingfm.TTMusicCategoryFragment;
import com.android.geakmusic.ui.GeakMusicService;
import com.android.geakmusic.ui.TitleMainActivity;
import com.android.geakmusic.util.FragmentCut;
import com.android.geakmusic.ximalaya.XMLYMusicCategoryFragment;
import com.android.geakmusic.ximalaya.XMLYZhuboCategoryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * View fields are looked up through the activity in onActivityCreated, so each of them stays null
 * until that method has run with an attached activity.
 */
public class MainContentFragment extends Fragment {
    /**
     * Source entries; each is wired to click, which dispatches on the view id rather than on these
     * fields.
     */
    private RelativeLayout mSpeakersPlaylist;
    private RelativeLayout mLocalMusicList;
    private RelativeLayout mQingtingMusicList;
    private RelativeLayout mDuotinMusicList;
    private RelativeLayout mTTPodMusicList;
    private RelativeLayout mDoubanMusicList;
    private RelativeLayout mXimalayaMusicList;
    private RelativeLayout mXimalayaZhuboList;
    private RelativeLayout mTTMusicList;
    private RelativeLayout mTTFMList;
    private RelativeLayout mSharedFolderList;
    private RelativeLayout mLizhiFMList;
    private RelativeLayout mLizhiHotFMList;

    /**
     * Six quick-play slots; slot n is built-in list index n-1 in quickClick, playingIndex,
     * showPlayTitle and the poll.
     */
    private LinearLayout mQuickPlayOne;
    private LinearLayout mQuickPlayTwo;
    private LinearLayout mQuickPlayThree;
    private LinearLayout mQuickPlayFour;
    private LinearLayout mQuickPlayFive;
    private LinearLayout mQuickPlaySix;

    /**
     * Three animated level meters per slot, shown and started only while that slot is marked as
     * playing.
     */
    private ImageView mOnePeakOne;
    private ImageView mOnePeakTwo;
    private ImageView mOnePeakThree;
    private ImageView mTwoPeakOne;
    private ImageView mTwoPeakTwo;
    private ImageView mTwoPeakThree;
    private ImageView mThreePeakOne;
    private ImageView mThreePeakTwo;
    private ImageView mThreePeakThree;
    private ImageView mFourPeakOne;
    private ImageView mFourPeakTwo;
    private ImageView mFourPeakThree;
    private ImageView mFivePeakOne;
    private ImageView mFivePeakTwo;
    private ImageView mFivePeakThree;
    private ImageView mSixPeakOne;
    private ImageView mSixPeakTwo;
    private ImageView mSixPeakThree;

    /**
     * Per-slot title labels; showPlayTitle keeps at most one of them visible at a time.
     */
    private TextView mPlayOneTitle;
    private TextView mPlayTwoTitle;
    private TextView mPlayThreeTitle;
    private TextView mPlayFourTitle;
    private TextView mPlayFiveTitle;
    private TextView mPlaySixTitle;

    /**
     * Preferences file last_select_device; its uuid entry, defaulting to GeakAudio, picks the
     * renderer that every service call here targets.
     */
    private SharedPreferences device_info;
    /**
     * Static so code outside this fragment can post 0x93 (start a poll) or 0x95 (clear all slots)
     * to the fragment; each new instance overwrites it in onActivityCreated.
     */
    public static MainHandler mMainHandler;
    /**
     * This instance's own handler, kept so onDestroy can tell whether the static field still
     * points at it.
     */
    private MainHandler mOwnMainHandler;
    /**
     * Latest parsed playlist, and also the lock that keeps polls from overlapping; the lock
     * depends on the field never being reassigned.
     */
    private List<PlayList> playList = new ArrayList<PlayList>();
    /**
     * Slot titles cached by the poll for entries with index 0 to 5; quickClick shows them, and
     * each stays null until a poll has seen that index.
     */
    private String playOneTitle;
    private String playTwoTitle;
    private String playThreeTitle;
    private String playFourTitle;
    private String playFiveTitle;
    private String playSixTitle;
    /**
     * False after a quick-play tap, so poll results do not overwrite the slot just picked; only
     * onActivityCreated and the MSG_GET_INDEX case set it back to true.
     */
    private boolean showNowFlag;
    /**
     * True between onStart and onStop; a poll started while it is false returns before
     * rescheduling, which ends the 20-second cycle.
     */
    private boolean flag = true;

    /**
     * Plays one slot's list. When getRenderExist for the stored uuid returns anything but 0x01,
     * all slots and titles are cleared and nothing is played; with no service the tap is ignored.
     */
    View.OnClickListener quickClick = new View.OnClickListener() {
        public void onClick(View view) {
            if (getActivity() != null) {
                String uuid = device_info.getString("uuid", "GeakAudio");
                if (GeakMusicService.mMusicService != null) {
                    int result = GeakMusicService.mMusicService.getRenderExist(uuid);
                    if (result != 0x01) {
                        playingIndex(-1);
                        showPlayTitle(-1, "");
                    } else {
                        // Cleared before playing so that poll messages already queued are ignored
                        // until the next scheduled poll; otherwise a poll that started before the
                        // tap could switch the UI back to the old slot.
                        showNowFlag = false;
                        switch (view.getId()) {
                            case R.id.quick_play_one:
                                // The UI is updated right after the request, without waiting for
                                // the renderer, and a later poll confirms or corrects it. Example:
                                // tapping the third slot sends pos 2, lights slot index 2 and
                                // shows playThreeTitle.
                                playBuiltList(0);
                                playingIndex(0);
                                showPlayTitle(0, playOneTitle);
                                break;

                            case R.id.quick_play_two:
                                playBuiltList(1);
                                playingIndex(1);
                                showPlayTitle(1, playTwoTitle);
                                break;

                            case R.id.quick_play_three:
                                playBuiltList(2);
                                playingIndex(2);
                                showPlayTitle(2, playThreeTitle);
                                break;

                            case R.id.quick_play_four:
                                playBuiltList(3);
                                playingIndex(3);
                                showPlayTitle(3, playFourTitle);
                                break;

                            case R.id.quick_play_five:
                                playBuiltList(4);
                                playingIndex(4);
                                showPlayTitle(4, playFiveTitle);
                                break;

                            case R.id.quick_play_six:
                                playBuiltList(5);
                                playingIndex(5);
                                showPlayTitle(5, playSixTitle);
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Opens a source screen. If the service is not running yet, it is started and the tap ends
     * there, so the user has to tap again once the service exists.
     */
    View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View view) {
            if (getActivity() != null) {
                if (GeakMusicService.mMusicService == null) {
                    getActivity().startService(new Intent(getActivity(), GeakMusicService.class));
                    return;
                }
                // Runs for every tap before the id is checked, including ids that none of the
                // cases below handle.
                GeakMusicService.mMusicService.setNewBindMusic();
                // Only the two lz_fm cases put anything into this bundle.
                Bundle bundle = new Bundle();
                switch (view.getId()) {
                    // The renderer's play list opens only when getRenderExist returns 0x01; any
                    // other result makes the tap do nothing.
                    case R.id.speakers_play_list:
                        String uuid = device_info.getString("uuid", "GeakAudio");
                        int result = GeakMusicService.mMusicService.getRenderExist(uuid);
                        if (result == 0x01) {
                            Fragment mPlayListFragment = new PlayListFragment();
                            FragmentManager mPlayListFragmentManager = getActivity()
                                    .getSupportFragmentManager();
                            FragmentTransaction mPlayListFragmentTransaction = mPlayListFragmentManager
                                    .beginTransaction();
                            // Each navigation replaces fragment_page and adds the step to the back
                            // stack, so Back returns to this screen.
                            mPlayListFragmentTransaction.replace(R.id.fragment_page, mPlayListFragment);
                            mPlayListFragmentTransaction.addToBackStack(null);
                            mPlayListFragmentTransaction.commit();
                        }
                        break;

                    case R.id.local_music_library_list:
                        // Unlike the other sources, no bind type is set here; the service position
                        // is reset to 0, 0 instead.
                        GeakMusicService.mMusicService.setPos(0, 0);
                        Fragment mLocalMusicLibraryFragment = new LocalMusicCategoryFragment();
                        FragmentManager mLocalMusicLibraryFragmentManager = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction mLocalMusicLibraryFragmentTransaction = mLocalMusicLibraryFragmentManager
                                .beginTransaction();
                        mLocalMusicLibraryFragmentTransaction.replace(R.id.fragment_page, mLocalMusicLibraryFragment);
                        mLocalMusicLibraryFragmentTransaction.addToBackStack(null);
                        mLocalMusicLibraryFragmentTransaction.commit();
                        break;

                    case R.id.ttpod_music_list:
                        // The bind type is set before the new fragment is created; each source
                        // uses its own number, and both lz_fm entries share 11.
                        GeakMusicService.mMusicService.setBindType(3);
                        Fragment mTTPodMusicFragment = new TTPodMusicCategoryFragment();
                        FragmentManager mTTPodMusicFragmentManager = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction mTTPodMusicFragmentTransaction = mTTPodMusicFragmentManager
                                .beginTransaction();
                        mTTPodMusicFragmentTransaction.replace(R.id.fragment_page, mTTPodMusicFragment);
                        mTTPodMusicFragmentTransaction.addToBackStack(null);
                        mTTPodMusicFragmentTransaction.commit();
                        break;

                    case R.id.douban_music_list:
                        // This entry needs getRenderExist to return 0x01, a stored uuid other than
                        // the GeakAudio default, and that uuid in the service's renderer list. A
                        // failed first check does nothing, a default uuid or empty list shows the
                        // connect_device toast, and a non-empty list without a match does nothing.
                        String doubanuuid = device_info.getString("uuid", "GeakAudio");
                        int connectod = GeakMusicService.mMusicService.getRenderExist(doubanuuid);
                        if (connectod == 0x01) {
                            if (doubanuuid == null || doubanuuid.equals("GeakAudio")) {
                                Toast.makeText(getActivity(),
                                        getString(R.string.connect_device), Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                List<DeviceItem> tempList = GeakMusicService.mMusicService
                                        .getRendererList();
                                if (tempList != null && tempList.size() > 0) {
                                    // The loop runs over a local copy, so it works on a single
                                    // snapshot of the service's list.
                                    List<DeviceItem> mRendererList = new ArrayList<DeviceItem>();
                                    mRendererList.addAll(tempList);
                                    for (int i = 0; i < mRendererList.size(); i++) {
                                        String UUID = mRendererList.get(i).getUuid();
                                        // getUuid is called on every entry before a match is
                                        // found, so each renderer in the list is expected to carry
                                        // a uuid.
                                        if (UUID.equals(doubanuuid)) {
                                            GeakMusicService.mMusicService.setBindType(5);
                                            Fragment mDoubanChannelFragment = new DoubanChannelFragment();
                                            FragmentManager mDoubanChannelManager = getActivity()
                                                    .getSupportFragmentManager();
                                            FragmentTransaction mDoubanChannelTractsaction = mDoubanChannelManager
                                                    .beginTransaction();
                                            mDoubanChannelTractsaction.replace(R.id.fragment_page,
                                                    mDoubanChannelFragment);
                                            mDoubanChannelTractsaction.addToBackStack(null);
                                            mDoubanChannelTractsaction.commit();
                                            // Leaves only the for loop, so at most one
                                            // DoubanChannelFragment is pushed even if the uuid
                                            // appears twice.
                                            break;
                                        }
                                    }
                                } else {
                                    if (getActivity() != null) {
                                        Toast.makeText(getActivity(),
                                                getString(R.string.connect_device), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            }
                        }
                        break;

                    case R.id.qingting_music_list:
                        GeakMusicService.mMusicService.setBindType(1);
                        // This case and the duotin case use helper methods that do the same
                        // replace and back-stack steps inline.
                        gotoQingtingChannel();
                        break;

                    case R.id.duotin_music_list:
                        GeakMusicService.mMusicService.setBindType(4);
                        gotoDuotinFragment();
                        break;

                    case R.id.ximalaya_music_list:
                        GeakMusicService.mMusicService.setBindType(7);
                        Fragment mXMPodMusicFragment = new XMLYMusicCategoryFragment();
                        FragmentManager mXMPodMusicFragmentManager = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction mXMPodMusicFragmentTransaction = mXMPodMusicFragmentManager
                                .beginTransaction();
                        mXMPodMusicFragmentTransaction.replace(R.id.fragment_page, mXMPodMusicFragment);
                        mXMPodMusicFragmentTransaction.addToBackStack(null);
                        mXMPodMusicFragmentTransaction.commit();
                        break;

                    case R.id.ximalaya_zhubo_list:
                        GeakMusicService.mMusicService.setBindType(8);
                        Fragment mXMPodMusicFragment1 = new XMLYZhuboCategoryFragment();
                        FragmentManager mXMPodMusicFragmentManager1 = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction mXMPodMusicFragmentTransaction1 = mXMPodMusicFragmentManager1
                                .beginTransaction();
                        mXMPodMusicFragmentTransaction1.replace(R.id.fragment_page, mXMPodMusicFragment1);
                        mXMPodMusicFragmentTransaction1.addToBackStack(null);
                        mXMPodMusicFragmentTransaction1.commit();
                        break;

                    case R.id.tt_music_list:
                        GeakMusicService.mMusicService.setBindType(9);
                        Fragment mTTMusicFragment = new TTMusicCategoryFragment();
                        FragmentManager mTTMusicFragmentManager = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction mTTMusicFragmentTransaction = mTTMusicFragmentManager
                                .beginTransaction();
                        mTTMusicFragmentTransaction.replace(R.id.fragment_page, mTTMusicFragment);
                        mTTMusicFragmentTransaction.addToBackStack(null);
                        mTTMusicFragmentTransaction.commit();
                        break;

                    case R.id.tt_fm_list:
                        GeakMusicService.mMusicService.setBindType(10);
                        Fragment mTTFMFragment = new TTFMCategoryFragment();
                        FragmentManager mTTFMFragmentManager = getActivity()
                                .getSupportFragmentManager();
                        FragmentTransaction mTTFMFragmentTransaction = mTTFMFragmentManager
                                .beginTransaction();
                        mTTFMFragmentTransaction.replace(R.id.fragment_page, mTTFMFragment);
                        mTTFMFragmentTransaction.addToBackStack(null);
                        mTTFMFragmentTransaction.commit();
                        break;

                    case R.id.lz_fm_promo_list:
                        GeakMusicService.mMusicService.setBindType(11);
                        Fragment lzPromoFragment = new LZFMRadioFragment();
                        // Both lz_fm entries open LZFMRadioFragment; only the keyword argument
                        // differs, promo_list here and hot_list in the next case.
                        bundle.putString("keyword", "radio/promo_list");
                        FragmentCut.fragmentCut(getActivity(), lzPromoFragment, R.id.fragment_page, bundle);
                        break;

                    case R.id.lz_fm_hot_list:
                        GeakMusicService.mMusicService.setBindType(11);
                        Fragment lzHotFragment = new LZFMRadioFragment();
                        bundle.putString("keyword", "radio/hot_list");
                        FragmentCut.fragmentCut(getActivity(),lzHotFragment, R.id.fragment_page, bundle);
                        break;

                    case R.id.shared_folder_list:
                        // Asks the service to refresh using its current media server list before
                        // the shared-folder screen opens.
                        GeakMusicService.mMusicService
                                .startRefreshThread(1,
                                        GeakMusicService.mMusicService.getMediaServerList());
                        Fragment mShareMediaServerFragment = new ShareMediaServerFragment();
                        FragmentManager mShareMediaServerFragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction mShareMediaServerFragmentFragmentTransaction = mShareMediaServerFragmentManager.beginTransaction();
                        mShareMediaServerFragmentFragmentTransaction.replace(R.id.fragment_page, mShareMediaServerFragment);
                        mShareMediaServerFragmentFragmentTransaction.addToBackStack(null);
                        mShareMediaServerFragmentFragmentTransaction.commit();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Only inflates; attachToRoot is false because the fragment manager attaches the returned view
     * itself, and all lookups wait for onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.main_content_activity, container, false);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            if (GeakMusicService.mMusicService != null) {
                // When the service is absent it is only started, and this method does not call
                // setCurrentFragment for the instance afterwards.
                GeakMusicService.mMusicService.setCurrentFragment(this);
            } else {
                getActivity().startService(new Intent(getActivity(), GeakMusicService.class));
            }
            // Must be set before onStart, because the poll started there reads the uuid from it;
            // the fragment lifecycle runs this method first.
            device_info = getActivity().getSharedPreferences("last_select_device", Context.MODE_PRIVATE);
            // Replaces any handler a previous instance left in the static field.
            mMainHandler = new MainHandler();
            mOwnMainHandler = mMainHandler;
            // Lets the first poll after creation update the slots.
            showNowFlag = true;

            mSpeakersPlaylist = (RelativeLayout) getActivity().findViewById(R.id.speakers_play_list);
            mLocalMusicList = (RelativeLayout) getActivity().findViewById(R.id.local_music_library_list);
            mQingtingMusicList = (RelativeLayout) getActivity().findViewById(R.id.qingting_music_list);
            mDuotinMusicList = (RelativeLayout) getActivity().findViewById(R.id.duotin_music_list);
            mTTPodMusicList = (RelativeLayout) getActivity().findViewById(R.id.ttpod_music_list);
            mDoubanMusicList = (RelativeLayout) getActivity().findViewById(R.id.douban_music_list);
            mXimalayaMusicList = (RelativeLayout) getActivity().findViewById(R.id.ximalaya_music_list);
            mXimalayaZhuboList = (RelativeLayout) getActivity().findViewById(R.id.ximalaya_zhubo_list);
            mSharedFolderList = (RelativeLayout) getActivity().findViewById(R.id.shared_folder_list);
            mTTMusicList = (RelativeLayout) getActivity().findViewById(R.id.tt_music_list);
            // Every source entry shares the one click listener, which tells them apart by view id.
            mTTMusicList.setOnClickListener(click);
            mTTFMList = (RelativeLayout) getActivity().findViewById(R.id.tt_fm_list);
            mTTFMList.setOnClickListener(click);
            mLizhiFMList = (RelativeLayout) getActivity().findViewById(R.id.lz_fm_promo_list);
            mLizhiFMList.setOnClickListener(click);
            mLizhiHotFMList = (RelativeLayout) getActivity().findViewById(R.id.lz_fm_hot_list);
            mLizhiHotFMList.setOnClickListener(click);
            mSpeakersPlaylist.setOnClickListener(click);
            mLocalMusicList.setOnClickListener(click);
            mQingtingMusicList.setOnClickListener(click);
            mDuotinMusicList.setOnClickListener(click);
            mTTPodMusicList.setOnClickListener(click);
            mDoubanMusicList.setOnClickListener(click);
            mXimalayaMusicList.setOnClickListener(click);
            mXimalayaZhuboList.setOnClickListener(click);
            mSharedFolderList.setOnClickListener(click);

            mQuickPlayOne = (LinearLayout) getActivity().findViewById(R.id.quick_play_one);
            mQuickPlayTwo = (LinearLayout) getActivity().findViewById(R.id.quick_play_two);
            mQuickPlayThree = (LinearLayout) getActivity().findViewById(R.id.quick_play_three);
            mQuickPlayFour = (LinearLayout) getActivity().findViewById(R.id.quick_play_four);
            mQuickPlayFive = (LinearLayout) getActivity().findViewById(R.id.quick_play_five);
            mQuickPlaySix = (LinearLayout) getActivity().findViewById(R.id.quick_play_six);
            // All six slots share quickClick, which maps the view id to a list index.
            mQuickPlayOne.setOnClickListener(quickClick);
            mQuickPlayTwo.setOnClickListener(quickClick);
            mQuickPlayThree.setOnClickListener(quickClick);
            mQuickPlayFour.setOnClickListener(quickClick);
            mQuickPlayFive.setOnClickListener(quickClick);
            mQuickPlaySix.setOnClickListener(quickClick);

            mPlayOneTitle = (TextView) getActivity().findViewById(R.id.play_one_title);
            mPlayTwoTitle = (TextView) getActivity().findViewById(R.id.play_two_title);
            mPlayThreeTitle = (TextView) getActivity().findViewById(R.id.play_three_title);
            mPlayFourTitle = (TextView) getActivity().findViewById(R.id.play_four_title);
            mPlayFiveTitle = (TextView) getActivity().findViewById(R.id.play_five_title);
            mPlaySixTitle = (TextView) getActivity().findViewById(R.id.play_six_title);

            mOnePeakOne = (ImageView) getActivity().findViewById(R.id.one_peak_one);
            mOnePeakTwo = (ImageView) getActivity().findViewById(R.id.one_peak_two);
            mOnePeakThree = (ImageView) getActivity().findViewById(R.id.one_peak_three);
            mTwoPeakOne = (ImageView) getActivity().findViewById(R.id.two_peak_one);
            mTwoPeakTwo = (ImageView) getActivity().findViewById(R.id.two_peak_two);
            mTwoPeakThree = (ImageView) getActivity().findViewById(R.id.two_peak_three);
            mThreePeakOne = (ImageView) getActivity().findViewById(R.id.three_peak_one);
            mThreePeakTwo = (ImageView) getActivity().findViewById(R.id.three_peak_two);
            mThreePeakThree = (ImageView) getActivity().findViewById(R.id.three_peak_three);
            mFourPeakOne = (ImageView) getActivity().findViewById(R.id.four_peak_one);
            mFourPeakTwo = (ImageView) getActivity().findViewById(R.id.four_peak_two);
            mFourPeakThree = (ImageView) getActivity().findViewById(R.id.four_peak_three);
            mFivePeakOne = (ImageView) getActivity().findViewById(R.id.five_peak_one);
            mFivePeakTwo = (ImageView) getActivity().findViewById(R.id.five_peak_two);
            mFivePeakThree = (ImageView) getActivity().findViewById(R.id.five_peak_three);
            mSixPeakOne = (ImageView) getActivity().findViewById(R.id.six_peak_one);
            mSixPeakTwo = (ImageView) getActivity().findViewById(R.id.six_peak_two);
            mSixPeakThree = (ImageView) getActivity().findViewById(R.id.six_peak_three);
        }
    }

    /**
     * Marks slot one as playing or idle. On true it sets the pushed background, shows the three
     * meters and starts their frame animations; the cast requires the built_playing_meter
     * resources to load as AnimationDrawable. On false it restores the slot's own background,
     * clears the images and hides the meters.
     */
    private void quickOneState(boolean state) {
        if (state) {
            mQuickPlayOne.setBackgroundResource(R.drawable.quick_play_normal_push);
            mOnePeakOne.setVisibility(View.VISIBLE);
            mOnePeakTwo.setVisibility(View.VISIBLE);
            mOnePeakThree.setVisibility(View.VISIBLE);
            mOnePeakOne.setImageResource(R.anim.built_playing_meter_1);
            mOnePeakTwo.setImageResource(R.anim.built_playing_meter_2);
            mOnePeakThree.setImageResource(R.anim.built_playing_meter_3);
            // getDrawable is read after setImageResource, so the animation started is the one just
            // loaded.
            AnimationDrawable mPeakOneAnimation = (AnimationDrawable) mOnePeakOne.getDrawable();
            AnimationDrawable mPeakTwoAnimation = (AnimationDrawable) mOnePeakTwo.getDrawable();
            AnimationDrawable mPeakThreeAnimation = (AnimationDrawable) mOnePeakThree.getDrawable();
            mPeakOneAnimation.start();
            mPeakTwoAnimation.start();
            mPeakThreeAnimation.start();
        } else {
            mQuickPlayOne.setBackgroundResource(R.drawable.quick_play_one);
            // Resource id 0 clears the image, so the meter animation is no longer shown.
            mOnePeakOne.setImageResource(0);
            mOnePeakTwo.setImageResource(0);
            mOnePeakThree.setImageResource(0);
            // GONE removes the meters from layout, unlike the INVISIBLE used for titles in
            // showPlayTitle.
            mOnePeakOne.setVisibility(View.GONE);
            mOnePeakTwo.setVisibility(View.GONE);
            mOnePeakThree.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as quickOneState, for slot two with its own idle background.
     */
    private void quickTwoState(boolean state) {
        if (state) {
            mQuickPlayTwo.setBackgroundResource(R.drawable.quick_play_normal_push);
            mTwoPeakOne.setVisibility(View.VISIBLE);
            mTwoPeakTwo.setVisibility(View.VISIBLE);
            mTwoPeakThree.setVisibility(View.VISIBLE);
            mTwoPeakOne.setImageResource(R.anim.built_playing_meter_1);
            mTwoPeakTwo.setImageResource(R.anim.built_playing_meter_2);
            mTwoPeakThree.setImageResource(R.anim.built_playing_meter_3);
            AnimationDrawable mPeakOneAnimation = (AnimationDrawable) mTwoPeakOne.getDrawable();
            AnimationDrawable mPeakTwoAnimation = (AnimationDrawable) mTwoPeakTwo.getDrawable();
            AnimationDrawable mPeakThreeAnimation = (AnimationDrawable) mTwoPeakThree.getDrawable();
            mPeakOneAnimation.start();
            mPeakTwoAnimation.start();
            mPeakThreeAnimation.start();
        } else {
            mQuickPlayTwo.setBackgroundResource(R.drawable.quick_play_two);
            mTwoPeakOne.setImageResource(0);
            mTwoPeakTwo.setImageResource(0);
            mTwoPeakThree.setImageResource(0);
            mTwoPeakOne.setVisibility(View.GONE);
            mTwoPeakTwo.setVisibility(View.GONE);
            mTwoPeakThree.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as quickOneState, for slot three.
     */
    private void quickThreeState(boolean state) {
        if (state) {
            mQuickPlayThree.setBackgroundResource(R.drawable.quick_play_normal_push);
            mThreePeakOne.setVisibility(View.VISIBLE);
            mThreePeakTwo.setVisibility(View.VISIBLE);
            mThreePeakThree.setVisibility(View.VISIBLE);
            mThreePeakOne.setImageResource(R.anim.built_playing_meter_1);
            mThreePeakTwo.setImageResource(R.anim.built_playing_meter_2);
            mThreePeakThree.setImageResource(R.anim.built_playing_meter_3);
            AnimationDrawable mPeakOneAnimation = (AnimationDrawable) mThreePeakOne.getDrawable();
            AnimationDrawable mPeakTwoAnimation = (AnimationDrawable) mThreePeakTwo.getDrawable();
            AnimationDrawable mPeakThreeAnimation = (AnimationDrawable) mThreePeakThree.getDrawable();
            mPeakOneAnimation.start();
            mPeakTwoAnimation.start();
            mPeakThreeAnimation.start();
        } else {
            mQuickPlayThree.setBackgroundResource(R.drawable.quick_play_three);
            mThreePeakOne.setImageResource(0);
            mThreePeakTwo.setImageResource(0);
            mThreePeakThree.setImageResource(0);
            mThreePeakOne.setVisibility(View.GONE);
            mThreePeakTwo.setVisibility(View.GONE);
            mThreePeakThree.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as quickOneState, for slot four.
     */
    private void quickFourState(boolean state) {
        if (state) {
            mQuickPlayFour.setBackgroundResource(R.drawable.quick_play_normal_push);
            mFourPeakOne.setVisibility(View.VISIBLE);
            mFourPeakTwo.setVisibility(View.VISIBLE);
            mFourPeakThree.setVisibility(View.VISIBLE);
            mFourPeakOne.setImageResource(R.anim.built_playing_meter_1);
            mFourPeakTwo.setImageResource(R.anim.built_playing_meter_2);
            mFourPeakThree.setImageResource(R.anim.built_playing_meter_3);
            AnimationDrawable mPeakOneAnimation = (AnimationDrawable) mFourPeakOne.getDrawable();
            AnimationDrawable mPeakTwoAnimation = (AnimationDrawable) mFourPeakTwo.getDrawable();
            AnimationDrawable mPeakThreeAnimation = (AnimationDrawable) mFourPeakThree.getDrawable();
            mPeakOneAnimation.start();
            mPeakTwoAnimation.start();
            mPeakThreeAnimation.start();
        } else {
            mQuickPlayFour.setBackgroundResource(R.drawable.quick_play_four);
            mFourPeakOne.setImageResource(0);
            mFourPeakTwo.setImageResource(0);
            mFourPeakThree.setImageResource(0);
            mFourPeakOne.setVisibility(View.GONE);
            mFourPeakTwo.setVisibility(View.GONE);
            mFourPeakThree.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as quickOneState, for slot five.
     */
    private void quickFiveState(boolean state) {
        if (state) {
            mQuickPlayFive.setBackgroundResource(R.drawable.quick_play_normal_push);
            mFivePeakOne.setVisibility(View.VISIBLE);
            mFivePeakTwo.setVisibility(View.VISIBLE);
            mFivePeakThree.setVisibility(View.VISIBLE);
            mFivePeakOne.setImageResource(R.anim.built_playing_meter_1);
            mFivePeakTwo.setImageResource(R.anim.built_playing_meter_2);
            mFivePeakThree.setImageResource(R.anim.built_playing_meter_3);
            AnimationDrawable mPeakOneAnimation = (AnimationDrawable) mFivePeakOne.getDrawable();
            AnimationDrawable mPeakTwoAnimation = (AnimationDrawable) mFivePeakTwo.getDrawable();
            AnimationDrawable mPeakThreeAnimation = (AnimationDrawable) mFivePeakThree.getDrawable();
            mPeakOneAnimation.start();
            mPeakTwoAnimation.start();
            mPeakThreeAnimation.start();
        } else {
            mQuickPlayFive.setBackgroundResource(R.drawable.quick_play_five);
            mFivePeakOne.setImageResource(0);
            mFivePeakTwo.setImageResource(0);
            mFivePeakThree.setImageResource(0);
            mFivePeakOne.setVisibility(View.GONE);
            mFivePeakTwo.setVisibility(View.GONE);
            mFivePeakThree.setVisibility(View.GONE);
        }
    }

    /**
     * Same steps as quickOneState, for slot six.
     */
    private void quickSixState(boolean state) {
        if (state) {
            mQuickPlaySix.setBackgroundResource(R.drawable.quick_play_normal_push);
            mSixPeakOne.setVisibility(View.VISIBLE);
            mSixPeakTwo.setVisibility(View.VISIBLE);
            mSixPeakThree.setVisibility(View.VISIBLE);
            mSixPeakOne.setImageResource(R.anim.built_playing_meter_1);
            mSixPeakTwo.setImageResource(R.anim.built_playing_meter_2);
            mSixPeakThree.setImageResource(R.anim.built_playing_meter_3);
            AnimationDrawable mPeakOneAnimation = (AnimationDrawable) mSixPeakOne.getDrawable();
            AnimationDrawable mPeakTwoAnimation = (AnimationDrawable) mSixPeakTwo.getDrawable();
            AnimationDrawable mPeakThreeAnimation = (AnimationDrawable) mSixPeakThree.getDrawable();
            mPeakOneAnimation.start();
            mPeakTwoAnimation.start();
            mPeakThreeAnimation.start();
        } else {
            mQuickPlaySix.setBackgroundResource(R.drawable.quick_play_six);
            mSixPeakOne.setImageResource(0);
            mSixPeakTwo.setImageResource(0);
            mSixPeakThree.setImageResource(0);
            mSixPeakOne.setVisibility(View.GONE);
            mSixPeakTwo.setVisibility(View.GONE);
            mSixPeakThree.setVisibility(View.GONE);
        }
    }

    /**
     * Lights exactly one slot for index 0 to 5 and turns the other five off; any other index, such
     * as the -1 used for clearing, turns all six off. Every branch sets all six, so no earlier
     * slot state survives a call.
     */
    private void playingIndex(int index) {
        switch (index) {
            case 0:
                quickOneState(true);
                quickTwoState(false);
                quickThreeState(false);
                quickFourState(false);
                quickFiveState(false);
                quickSixState(false);
                break;

            case 1:
                quickOneState(false);
                quickTwoState(true);
                quickThreeState(false);
                quickFourState(false);
                quickFiveState(false);
                quickSixState(false);
                break;

            case 2:
                quickOneState(false);
                quickTwoState(false);
                quickThreeState(true);
                quickFourState(false);
                quickFiveState(false);
                quickSixState(false);
                break;

            case 3:
                quickOneState(false);
                quickTwoState(false);
                quickThreeState(false);
                quickFourState(true);
                quickFiveState(false);
                quickSixState(false);
                break;

            case 4:
                quickOneState(false);
                quickTwoState(false);
                quickThreeState(false);
                quickFourState(false);
                quickFiveState(true);
                quickSixState(false);
                break;

            case 5:
                quickOneState(false);
                quickTwoState(false);
                quickThreeState(false);
                quickFourState(false);
                quickFiveState(false);
                quickSixState(true);
                break;

            default:
                quickOneState(false);
                quickTwoState(false);
                quickThreeState(false);
                quickFourState(false);
                quickFiveState(false);
                quickSixState(false);
                break;
        }
    }

    /**
     * Re-enables polling and runs one poll right away; that poll queues the next one 20 seconds
     * later.
     */
    @Override
    public void onStart() {
        super.onStart();
        flag = true;
        new Thread(new GetPlayIndexThread()).start();
        // Message 68 is sent, and setIsDeviceFragment(5) called, only when the title activity's
        // handler exists; onDestroy sets the value back to 0.
        if (TitleMainActivity.mUpdateTitleHandle != null) {
            TitleMainActivity.mUpdateTitleHandle.sendEmptyMessage(68);
            if (GeakMusicService.mMusicService != null) {
                GeakMusicService.mMusicService.setIsDeviceFragment(5);
            }
        }
    }

    /**
     * Needs an attached activity; click only reaches it after checking getActivity.
     */
    private void gotoQingtingChannel() {
        Fragment mQTChannelFragment = new QingtingChannelFragment();
        FragmentManager mTTChannelFragmentManager = getActivity()
                .getSupportFragmentManager();
        FragmentTransaction mTTChannelFragmentTransaction = mTTChannelFragmentManager
                .beginTransaction();
        mTTChannelFragmentTransaction.replace(R.id.fragment_page,
                mQTChannelFragment);
        mTTChannelFragmentTransaction.addToBackStack(null);
        mTTChannelFragmentTransaction.commit();
    }

    private void gotoDuotinFragment() {
        Fragment aClassificationFragment = new AClassificationFragment();
        FragmentManager mDuotinChannelFragmentManager = getActivity()
                .getSupportFragmentManager();
        FragmentTransaction mDuotinChannelFragmentTransaction = mDuotinChannelFragmentManager
                .beginTransaction();
        mDuotinChannelFragmentTransaction.replace(R.id.fragment_page,
                aClassificationFragment);
        mDuotinChannelFragmentTransaction.addToBackStack(null);
        mDuotinChannelFragmentTransaction.commit();
    }

    /**
     * Set during a poll when any entry reports playing 0x01; if none does, the poll sends
     * MSG_SET_NO after the loop.
     */
    private boolean stopFlag = false;
    /**
     * One poll of the renderer's built-in lists. It runs off the main thread and reports only
     * through mHandler messages. Each poll uses a new instance, and all polls lock on playList, so
     * only one runs at a time.
     */
    private class GetPlayIndexThread extends Thread {
        @Override
        public void run() {
            synchronized(playList) {
                // Checked inside the lock, so a poll that waited for another still sees the
                // current started state.
                if (!flag) {
                    return;
                }
                MetadataInfo playlistInfo = null;
                List<PlayList> tempList;
                // Poll again in 20 seconds
                mHandler.removeMessages(MSG_GET_INDEX);
                mHandler.sendEmptyMessageDelayed(MSG_GET_INDEX, 20000);
                // Because the next poll was queued above, the early returns below keep the
                // 20-second cycle going; removing the pending message first leaves only one queued
                // even when onStart, MainHandler and the timer all start polls.
                String uuid = device_info.getString("uuid", "GeakAudio");
                if (GeakMusicService.mMusicService != null) {
                    int result = GeakMusicService.mMusicService.getRenderExist(uuid);
                    // Any result other than 0x01 clears the slots and ends this poll.
                    if (result != 0x01) {
                        mHandler.sendEmptyMessage(MSG_SET_NO);
                        return;
                    }

                    // A null reply also clears the slots, the same as a missing renderer.
                    playlistInfo = GeakMusicService.mMusicService
                            .ctrlPointGetPlaylistInfo(uuid);
                    if (playlistInfo == null) {
                        mHandler.sendEmptyMessage(MSG_SET_NO);
                        return;
                    }

                    tempList = new ArrayList<PlayList>();
                    tempList = playlistInfo.parsePlayListJson(playlistInfo
                            .getMetadata());
                    // A null parse result becomes an empty list, which then takes the MSG_SET_NO
                    // path below.
                    if (tempList == null) {
                        tempList = new ArrayList<PlayList>();
                    }
                    // Cleared and refilled in place rather than replaced, because this list is the
                    // lock object.
                    playList.clear();
                    playList.addAll(tempList);
                    if (playList != null && playList.size() != 0) {
                        stopFlag = false;
                        int size = playList.size();
                        // Example: entries (index 2, playing 0x01, name Artist-Song) and (index 7,
                        // playing 0) send one MSG_PLAYING_POS with arg1 2, set playThreeTitle to
                        // Artist-Song and cache nothing for index 7. If two entries report
                        // playing, both messages go out and the later one decides what the UI
                        // shows.
                        for (int i = 0; i < size; i++) {
                            int playing = playList.get(i).getPlaying();
                            String title = playList.get(i).getName();
                            int index = playList.get(i).getIndex();
                            if (playing == 0x01) {
                                stopFlag = true;
                                Message message = new Message();
                                // The message carries the entry's own index, not the loop
                                // position, so list order does not decide the slot.
                                message.arg1 = playList.get(i).getIndex();
                                message.obj = playList.get(i).getName();
                                message.what = MSG_PLAYING_POS;
                                mHandler.sendMessage(message);
                            }
                            // Titles are written here on the poll thread and read by quickClick on
                            // the handler thread.
                            if (index == 0) {
                                playOneTitle = title;
                            } else if (index == 1) {
                                playTwoTitle = title;
                            } else if (index == 2) {
                                playThreeTitle = title;
                            } else if (index == 3) {
                                playFourTitle = title;
                            } else if (index == 4) {
                                playFiveTitle = title;
                            } else if (index == 5) {
                                playSixTitle = title;
                            }
                        }
                        // Without a playing entry every slot is cleared, so a stopped renderer
                        // shows no lit slot.
                        if (!stopFlag) {
                            mHandler.sendEmptyMessage(MSG_SET_NO);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_SET_NO);
                    }
                }
            }
        }
    }

    /**
     * Codes for mHandler only; MainHandler handles its own codes, 0x93 and 0x95.
     */
    private final int MSG_GET_INDEX = 0x9a;
    private final int MSG_PLAYING_POS = 0x9c;
    private final int MSG_SET_NO = 0x9b;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs the fragment, and the poll thread's messages are handled there, where the
     * views are changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_INDEX:
                    // The scheduled poll is where quick-play suppression ends: the slot shown
                    // after a tap stays until this message fires.
                    showNowFlag = true;
                    new Thread(new GetPlayIndexThread()).start();
                    break;

                case MSG_SET_NO:
                    // Ignored while showNowFlag is false, so a tap is not undone by a poll that
                    // started before it.
                    if (showNowFlag) {
                        playingIndex(-1);
                        showPlayTitle(-1, "");
                    }
                    break;

                case MSG_PLAYING_POS:
                    if (showNowFlag) {
                        int index = msg.arg1;
                        playingIndex(index);
                        // msg.obj holds the entry name set by the poll.
                        String playTitle = msg.obj.toString();
                        showPlayTitle(index, playTitle);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Commands from outside through the static mMainHandler: 0x93 starts a poll while the fragment
     * is started, and 0x95 clears all slots and titles at once, without checking showNowFlag.
     */
    public class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x93:
                    if (flag) {
                        // showNowFlag is not reset here, so after a quick-play tap the messages
                        // from this poll are still ignored until MSG_GET_INDEX fires.
                        new Thread(new GetPlayIndexThread()).start();
                    }
                    break;

                case 0x95:
                    playingIndex(-1);
                    showPlayTitle(-1, "");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows title in the label for postion and hides the other five with INVISIBLE, which keeps
     * their space; any other postion hides all six without changing their text. Returns early
     * while any label is still null, as before onActivityCreated has run.
     */
    private void showPlayTitle(int postion, String title) {
        if (mPlayOneTitle == null || mPlayTwoTitle == null
                || mPlayThreeTitle == null || mPlayFourTitle == null
                || mPlayFiveTitle == null || mPlaySixTitle == null) {
            return;
        }
        String newTitle = title;
        // Keeps what follows the first '-': Artist-Song becomes Song, a-b-c becomes b-c, and a
        // title without '-' stays whole because indexOf gives -1 and start becomes 0.
        if (newTitle != null && !newTitle.equals("")) {
            int start = newTitle.indexOf('-') + 1;
            newTitle = newTitle.substring(start);
        }

        if (postion == 0) {
            mPlayOneTitle.setVisibility(View.VISIBLE);
            mPlayTwoTitle.setVisibility(View.INVISIBLE);
            mPlayThreeTitle.setVisibility(View.INVISIBLE);
            mPlayFourTitle.setVisibility(View.INVISIBLE);
            mPlayFiveTitle.setVisibility(View.INVISIBLE);
            mPlaySixTitle.setVisibility(View.INVISIBLE);
            mPlayOneTitle.setText(newTitle);
        } else if (postion == 1) {
            mPlayOneTitle.setVisibility(View.INVISIBLE);
            mPlayTwoTitle.setVisibility(View.VISIBLE);
            mPlayThreeTitle.setVisibility(View.INVISIBLE);
            mPlayFourTitle.setVisibility(View.INVISIBLE);
            mPlayFiveTitle.setVisibility(View.INVISIBLE);
            mPlaySixTitle.setVisibility(View.INVISIBLE);
            mPlayTwoTitle.setText(newTitle);
        } else if (postion == 2) {
            mPlayOneTitle.setVisibility(View.INVISIBLE);
            mPlayTwoTitle.setVisibility(View.INVISIBLE);
            mPlayThreeTitle.setVisibility(View.VISIBLE);
            mPlayFourTitle.setVisibility(View.INVISIBLE);
            mPlayFiveTitle.setVisibility(View.INVISIBLE);
            mPlaySixTitle.setVisibility(View.INVISIBLE);
            mPlayThreeTitle.setText(newTitle);
        } else if (postion == 3) {
            mPlayOneTitle.setVisibility(View.INVISIBLE);
            mPlayTwoTitle.setVisibility(View.INVISIBLE);
            mPlayThreeTitle.setVisibility(View.INVISIBLE);
            mPlayFourTitle.setVisibility(View.VISIBLE);
            mPlayFiveTitle.setVisibility(View.INVISIBLE);
            mPlaySixTitle.setVisibility(View.INVISIBLE);
            mPlayFourTitle.setText(newTitle);
        } else if (postion == 4) {
            mPlayOneTitle.setVisibility(View.INVISIBLE);
            mPlayTwoTitle.setVisibility(View.INVISIBLE);
            mPlayThreeTitle.setVisibility(View.INVISIBLE);
            mPlayFourTitle.setVisibility(View.INVISIBLE);
            mPlayFiveTitle.setVisibility(View.VISIBLE);
            mPlaySixTitle.setVisibility(View.INVISIBLE);
            mPlayFiveTitle.setText(newTitle);
        } else if (postion == 5) {
            mPlayOneTitle.setVisibility(View.INVISIBLE);
            mPlayTwoTitle.setVisibility(View.INVISIBLE);
            mPlayThreeTitle.setVisibility(View.INVISIBLE);
            mPlayFourTitle.setVisibility(View.INVISIBLE);
            mPlayFiveTitle.setVisibility(View.INVISIBLE);
            mPlaySixTitle.setVisibility(View.VISIBLE);
            mPlaySixTitle.setText(newTitle);
        } else {
            mPlayOneTitle.setVisibility(View.INVISIBLE);
            mPlayTwoTitle.setVisibility(View.INVISIBLE);
            mPlayThreeTitle.setVisibility(View.INVISIBLE);
            mPlayFourTitle.setVisibility(View.INVISIBLE);
            mPlayFiveTitle.setVisibility(View.INVISIBLE);
            mPlaySixTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the service's play-list and add-to-list state, then asks it to start built-in list
     * pos on the stored renderer. Nothing happens when the service is absent, although quickClick
     * only calls this after checking for the service.
     */
    private void playBuiltList(int pos) {
        // Always 0, so each slot starts from the beginning of its list.
        int position = 0;
        String uuid = device_info.getString("uuid", "GeakAudio");
        if (GeakMusicService.mMusicService != null) {
            // These resets come before startPlayBuiltThread, so the thread starts with the
            // service's own-list state already cleared.
            GeakMusicService.mMusicService.setIsOwnerControl(false);
            GeakMusicService.mMusicService.setNowPlayList(null);
            GeakMusicService.mMusicService.setCurrentPlayListType(0);
            GeakMusicService.mMusicService.setIsCanToAdd(false);
            GeakMusicService.mMusicService.setMusicPosition(0);
            GeakMusicService.mMusicService.setToAddPlayList(null);
            GeakMusicService.mMusicService.setToAddPosition(-1);
            GeakMusicService.mMusicService.startPlayBuiltThread(uuid, pos, position);
        }
    }

    /**
     * Stops the cycle: the next poll, whether from the timer or from MainHandler's 0x93, sees
     * false and returns before queueing another. A poll already past the check still finishes and
     * may queue one more, which then returns.
     */
    @Override
    public void onStop() {
        super.onStop();
        flag = false;
    }

    /**
     * Resets the device-fragment value set in onStart and drops this instance's pending
     * MainHandler messages.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (GeakMusicService.mMusicService != null) {
            GeakMusicService.mMusicService.setIsDeviceFragment(0);
        }
        if (mOwnMainHandler != null) {
            mOwnMainHandler.removeCallbacksAndMessages(null);
            // Cleared only if the static field still points at this instance, so a newer
            // fragment's handler stays reachable.
            if (mMainHandler == mOwnMainHandler) {
                mMainHandler = null;
            }
        }
    }
}
