/*
 * Base fragment that reports a page event when it becomes visible to the user and a timed event
 * with the visible duration when it is hidden, both labelled by getPageName. Visibility changes
 * arrive through setUserVisibleHint, which drives reportFragmentEnter and reportFragmentLeave.
 * onDetach also clears the child fragment manager held by the support Fragment superclass through
 * reflection.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

import java.lang.reflect.Field;

public abstract class BaseFragment extends Fragment {

    public abstract String getPageName();

    /**
     * Visible-start time in milliseconds, -1 when no session is open.
     */
    private long visibleStart = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Reset the private child fragment manager after detaching
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // If the field name is not found, the RuntimeException thrown below crashes the
            // detach.
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            reportFragmentEnter();
        } else {
            reportFragmentLeave();
        }
    }

    protected void reportFragmentEnter() {
        ReportHelper.getInstance().reportEvent(getPageName());
        visibleStart = System.currentTimeMillis();
    }

    protected void reportFragmentLeave() {
        // Skips reporting when no enter was recorded, so a hide without a prior show, or a second
        // hide, sends nothing; for example enter at 2000 ms and leave at 7000 ms reports 5000 ms.
        if (visibleStart != -1) {
            long duration = System.currentTimeMillis() - visibleStart;
            ReportHelper.getInstance().reportTimedEvent(getPageName(), "持续时间", null, duration);
            visibleStart = -1;
        }
    }
}
