/*
 * Delivers poll results: a count, a list of items and an interval in milliseconds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll;

import java.util.List;

public interface PollCallback {
    void onCount(int currentCount);

    void onItems(List<PollItem> items);

    void onInterval(int intervalMs);
}
