/*
 * Hosts two pages in a ViewPager: a local music page built by FragmentFactory and an
 * OnlineMusicFragment, both created from the launching activity's intent extras. Switching pages
 * updates the static musicSource, toggles the activity's folder button, reports the tab, rebinds
 * the shown list and stops audio preview. Music download start and end local broadcasts show and
 * hide a shield view that swallows touches. The selection and list listeners must be set before
 * onCreateView, because initViews passes them on to the child pages at that point.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.network.download.DownloadRequestQueue;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.widget.AudioPlayer;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.DuTabLayout;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerFragment2 extends BaseFragment implements MediaGridFragment.OnItemChangedListener {
    /**
     * Static, so every instance shares it. initViews sets it to "local", and page changes switch
     * it between "local" and "online".
     */
    public static String musicSource = "online";
    private ViewPager viewPager;
    private MediaGridFragment localFragment;
    private OnlineMusicFragment onlineFragment;
    private PickerRecyclerAdapter.OnItemCheckListener selectListener;
    private MediaGridFragment.OnListLoadedListener listListener;
    private View shieldView;
    /**
     * Shows the shield when a download starts and hides it when a download ends; other actions are
     * ignored.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Logger.info("MusicPickerFragment", "action:" + intent.getAction());
                if (TextUtils.equals(intent.getAction(),
                        "com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_START")) {
                    shieldView.setVisibility(View.VISIBLE);
                } else if (TextUtils.equals(intent.getAction(),
                        "com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_END")) {
                    shieldView.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregisterDownloadReceiver in onDestroy, so the receiver spans the whole
        // fragment lifetime, not just its view.
        registerDownloadReceiver();
    }

    @Override
    public String getPageName() {
        return "MusicPickerFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(container.getContext()).inflate(R.layout.durec_music_picker_layout, null);
        initShield(root);
        initViews(root);
        return root;
    }

    private void initShield(View root) {
        shieldView = root.findViewById(R.id.durec_screen_shield);
        // Swallows all touches while the shield is shown
        shieldView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private void initViews(View root) {
        viewPager = root.findViewById(R.id.durec_view_pager);

        DuTabLayout tabLayout = root.findViewById(R.id.durec_music_tab_bar);

        // The local page's list listener is set only here; the online page gets only the selection
        // listener.
        localFragment = FragmentFactory.createFragment(getActivity().getIntent().getExtras());
        localFragment.setSelectionListener(selectListener);
        localFragment.setListListener(listListener);

        onlineFragment = (OnlineMusicFragment) Fragment.instantiate(getContext(), OnlineMusicFragment.class.getName(), getActivity().getIntent().getExtras());
        onlineFragment.setSelectionListener(selectListener);

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(localFragment);
        fragments.add(onlineFragment);

        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), fragments));
        // With just two pages, this keeps both child fragments attached whichever tab is shown.
        viewPager.setOffscreenPageLimit(2);

        ((MediaPickerActivity) getActivity()).setDirButtonVisible(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Positions follow the order of the fragments list: 0 is local and 1 is online.
                // The folder button is visible only on the local tab.
                if (position == 1) {
                    ((MediaPickerActivity) getActivity()).setDirButtonVisible(false);
                    MusicPickerFragment2.musicSource = "online";
                    reportTabSelected("online_music");
                } else if (position == 0) {
                    ((MediaPickerActivity) getActivity()).setDirButtonVisible(true);
                    MusicPickerFragment2.musicSource = "local";
                    reportTabSelected("local_music");
                }
                // Rebinds the newly shown list and stops any preview still playing from the other
                // tab.
                getCurrentAdapter().notifyDataSetChanged();
                AudioPlayer.getInstance().stop();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout.setupWithViewPager(viewPager);
        // Tabs 0 and 1 exist because setupWithViewPager creates one tab per pager page, and the
        // adapter has exactly two.
        tabLayout.getTabAt(0).setText(R.string.durec_local_music);
        tabLayout.getTabAt(1).setText(R.string.durec_online_music);
        // The starting state matches page 0, which the pager shows first.
        MusicPickerFragment2.musicSource = "local";
        reportTabSelected("local_music");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released on both pause and stop, so playback ends whenever the page leaves the
        // foreground.
        AudioPlayer.getInstance().release();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayer.getInstance().release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
        // Cancels queued download requests tagged "MusicPickerFragment".
        DownloadRequestQueue.getQueue(DuRecorderApplication.getAppContext()).cancelAll("MusicPickerFragment");
    }

    @Override
    public void onItemChanged(int index, MediaFolder folder) {
        // The folder argument is ignored; the index goes to the adapter of whichever page is
        // currently showing.
        getCurrentAdapter().setCurrentIndex(index);
        getCurrentAdapter().notifyDataSetChanged();
    }

    public PickerRecyclerAdapter getCurrentAdapter() {
        // Page 0 returns the local adapter; any other page returns the online one.
        return viewPager.getCurrentItem() == 0 ? localFragment.getAdapter() :
                onlineFragment.getAdapter();
    }

    public void setSelectListener(PickerRecyclerAdapter.OnItemCheckListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setListListener(MediaGridFragment.OnListLoadedListener listener) {
        listListener = listener;
    }

    private void registerDownloadReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_END");
        intentFilter.addAction("com.tordefen.screenrecorder.editor.action.MUSIC_DOWNLOAD_START");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, intentFilter);
    }

    private void unregisterDownloadReceiver() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(downloadReceiver);
    }

    private void reportTabSelected(String tab) {
        ReportHelper.getInstance();
        // Sends a "trim_details" event whose value is the tab label.
        ReportHelper.reportEvent("trim_details", tab, null);
    }

    /**
     * Serves the fixed list of fragments. FragmentPagerAdapter calls getItem only for a page whose
     * fragment is not already held by the child fragment manager.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        public TabPagerAdapter(FragmentManager fm, List<Fragment> list) {
            super(fm);
            fragments = list;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
