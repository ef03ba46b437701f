/*
 * Coordinates top snackbars so that at most one is current and one waits as next, each tracked by
 * a record holding its callback and duration. Snackbars report back through onShown, which starts
 * the auto-dismiss timer, and through onDismissed, which clears the current slot and promotes the
 * waiting one. Timers are delayed messages on a main-looper Handler that use the record as their
 * token, and mLock guards both slots.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.topsnackbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.SoftReference;

class SnackbarManager {

    private static SnackbarManager sInstance;

    /**
     * Guards mCurrentSnackbar and mNextSnackbar, which are touched both by callers and by the
     * Handler's timeout callback.
     */
    private final Object mLock;
    private final Handler mHandler;

    private SnackbarRecord mCurrentSnackbar;
    private SnackbarRecord mNextSnackbar;

    private SnackbarManager() {
        mLock = new Object();
        // Bound to the main looper, so timeouts run on the UI thread; message code 0 carries the
        // timed-out record as obj, and other codes are left unhandled.
        mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 0:
                        handleTimeout((SnackbarRecord) message.obj);
                        return true;
                }
                return false;
            }
        });
    }

    static SnackbarManager getInstance() {
        if (sInstance == null) {
            sInstance = new SnackbarManager();
        }
        return sInstance;
    }

    interface Callback {
        void onShown();
        void onDismissed(int i);
    }

    /**
     * Only asks the callback to hide; the record stays current until the callback reports back
     * through onDismissed.
     */
    public void dismiss(Callback callback, int i) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                dismissRecord(mCurrentSnackbar, i);
            } else if (isNext(callback)) {
                dismissRecord(mNextSnackbar, i);
            }
        }
    }

    /**
     * Calls from a callback that is not current are ignored, so only the current slot is cleared
     * before the next one is promoted.
     */
    public void onDismissed(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                mCurrentSnackbar = null;
                if (mNextSnackbar != null) {
                    showNext();
                }
            }
        }
    }

    public void onShown(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                scheduleTimeout(mCurrentSnackbar);
            }
        }
    }

    /**
     * Cancels the pending timer by its record token; restoreTimeout then restarts the full delay
     * rather than the remaining time.
     */
    public void pauseTimeout(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                mHandler.removeCallbacksAndMessages(mCurrentSnackbar);
            }
        }
    }

    public void restoreTimeout(Callback callback) {
        synchronized (mLock) {
            if (isCurrent(callback)) {
                scheduleTimeout(mCurrentSnackbar);
            }
        }
    }

    private void showNext() {
        if (mNextSnackbar != null) {
            mCurrentSnackbar = mNextSnackbar;
            mNextSnackbar = null;
            // If the promoted callback has already been reclaimed, the slot is emptied; next was
            // cleared above, so nothing further is shown.
            Callback callback = mCurrentSnackbar.callbackRef.get();
            if (callback != null) {
                callback.onShown();
            } else {
                mCurrentSnackbar = null;
            }
        }
    }

    private boolean dismissRecord(SnackbarRecord record, int i) {
        boolean dismissed;
        Callback callback = record.callbackRef.get();
        if (callback != null) {
            // The record's pending timer is removed before notifying, so it cannot fire a second
            // dismissal.
            mHandler.removeCallbacksAndMessages(record);
            callback.onDismissed(i);
            dismissed = true;
        } else {
            dismissed = false;
        }
        return dismissed;
    }

    public boolean isCurrentOrNext(Callback callback) {
        boolean isCurrentOrNext;
        synchronized (mLock) {
            isCurrentOrNext = isCurrent(callback) || isNext(callback);
        }
        return isCurrentOrNext;
    }

    private boolean isCurrent(Callback callback) {
        return mCurrentSnackbar != null && mCurrentSnackbar.matches(callback);
    }

    private boolean isNext(Callback callback) {
        return mNextSnackbar != null && mNextSnackbar.matches(callback);
    }

    // duration -2 never times out; -1 waits 1500 ms, other non-positive values 2750 ms
    private void scheduleTimeout(SnackbarRecord record) {
        if (record.duration != -2) {
            int delay = 2750;
            if (record.duration > 0) {
                delay = record.duration;
            } else if (record.duration == -1) {
                delay = 1500;
            }
            // Drops any earlier timer for this record so that only one stays queued; for example,
            // a duration of 4000 schedules the dismissal after 4000 ms.
            mHandler.removeCallbacksAndMessages(record);
            mHandler.sendMessageDelayed(Message.obtain(mHandler, 0, record), delay);
        }
    }

    private void handleTimeout(SnackbarRecord snackbarRecord) {
        synchronized (mLock) {
            // The record may have left both slots before the message runs, so stale timeouts are
            // ignored; live ones are dismissed with code 2.
            if (mCurrentSnackbar == snackbarRecord || mNextSnackbar == snackbarRecord) {
                dismissRecord(snackbarRecord, 2);
            }
        }
    }

    private static class SnackbarRecord {
        /**
         * Held softly so that the manager does not keep the callback strongly reachable; matches
         * compares the referent by identity.
         */
        private SoftReference<Callback> callbackRef;
        private int duration;

        boolean matches(Callback callback) {
            return callback != null && this.callbackRef.get() == callback;
        }
    }
}
