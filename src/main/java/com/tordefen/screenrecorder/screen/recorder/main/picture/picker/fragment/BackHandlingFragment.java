package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PreviewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen pager over a list of picture paths. A tap on a page goes to the photo click
 * listener, a page change to the page listener; exit() fades the pager out before running the
 * given action.
 */
public class BackHandlingFragment extends Fragment {

    public interface PageListener {
        void onPageSelected(int position);
    }

    private static final String ARG_PATHS = "PATHS";
    private static final String ARG_CURRENT_ITEM = "ARG_CURRENT_ITEM";

    private ArrayList<String> paths;
    private ViewPager viewPager;
    private PreviewPagerAdapter adapter;
    private View.OnClickListener photoClickListener;
    private PageListener pageListener;

    public static BackHandlingFragment newInstance(List<String> paths, int currentItem) {
        BackHandlingFragment fragment = new BackHandlingFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_PATHS, new ArrayList<>(paths));
        args.putInt(ARG_CURRENT_ITEM, currentItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = getArguments() != null ? getArguments().getStringArrayList(ARG_PATHS) : null;
        if (paths == null) {
            paths = new ArrayList<>();
        }
        adapter = new PreviewPagerAdapter(paths);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewPager = new ViewPager(inflater.getContext());
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int currentItem = getArguments() != null ? getArguments().getInt(ARG_CURRENT_ITEM, 0) : 0;
        adapter.setClickListener(photoClickListener);
        adapter.setSelectedPosition(currentItem);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentItem);
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // a GIF playing on the page that was left goes back to its still frame
                adapter.resumeActiveGif(getContext());
                if (pageListener != null) {
                    pageListener.onPageSelected(position);
                }
            }
        });
        // The pager reports no change for the page it opens on, so that page is taken here.
        if (pageListener != null) {
            pageListener.onPageSelected(viewPager.getCurrentItem());
        }
        return viewPager;
    }

    public void setOnPhotoClickListener(View.OnClickListener listener) {
        photoClickListener = listener;
        if (adapter != null) {
            adapter.setClickListener(listener);
        }
    }

    public void setOnPageChangeListener(PageListener listener) {
        pageListener = listener;
    }

    public List<String> getPaths() {
        return paths;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public int getCurrentItem() {
        return viewPager != null ? viewPager.getCurrentItem() : 0;
    }

    public void exit(final Runnable endAction) {
        View view = getView();
        if (view == null) {
            endAction.run();
            return;
        }
        view.animate().alpha(0f).setDuration(200).withEndAction(endAction).start();
    }
}
