/*
 * Polls the comments of the current Facebook live video page by page and pushes them, with a
 * running comment count, to the target callback of its PollTask base. poll fetches the page after
 * the stored cursor and keeps the entries and the new total in fields. pollOnce then drops blank
 * entries, posts them, and reports the total only when it changed. One instance is shared through
 * getInstance: it reads the live session and the poll interval once when built, and release clears
 * the counters, cursor and instance so the next getInstance starts over.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.chat;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollTask;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class FacebookChatPoller extends PollTask<PollCallback> {

	private static FacebookChatPoller instance;

	private FacebookLiveSession session;

	private FacebookChatPoller() {
		// session stays null unless the live stream manager's current live info is a
		// FacebookLiveSession.
		AccountListener liveInfo = LiveStreamManager.getInstance(DuRecorderApplication.getAppContext()).getLiveInfo();
		if (liveInfo instanceof FacebookLiveSession) {
			this.session = (FacebookLiveSession) liveInfo;
		}
		long pollInterval = FbLiveSettings.getInstance().getCheckInterval();
		Logger.info("blpr", "Facebook chat poll interval:" + pollInterval + "s.");
		// The setting is in seconds and interval is in milliseconds, so 10 becomes 10000.
		interval = pollInterval * 1000L;
	}

	public static FacebookChatPoller getInstance() {
		synchronized (FacebookChatPoller.class) {
			if (instance == null) {
				instance = new FacebookChatPoller();
			}
			return instance;
		}
	}

	@Override
	protected void poll() {
		Logger.info("blpr", "POLL CHAT......");

		FacebookApi.Response response = fetchChatPage(cursor);
		// -1 means no total has been reported yet, so counting starts at 0: a first page of 5
		// entries gives 5, and a next page of 3 gives 8.
		pendingCount = totalCount == -1 ? 0 : totalCount;
		if (response == null) {
			response = new FacebookApi.Response();
			newMessages = null;
		} else {
			newMessages = response.entries;
			if (newMessages != null) {
				pendingCount += newMessages.size();
			}
		}
		if (!TextUtils.isEmpty(response.message)) {
			// The cursor moves only when the answer carries one, so after a failed fetch the next
			// poll asks for the same page again.
			cursor = response.message;
		}
	}


	private List<PollItem> newMessages;

	private FacebookApi.Response fetchChatPage(String cursor) {
		return FacebookApi.fetchComments(session.getLiveVideoId(), cursor);
	}

	protected int totalCount = -1;
	private String cursor;
	protected int pendingCount = -1;

	@Override
	protected void pollOnce() {

		removeEmptyMessages(newMessages);
		notifyMessages(newMessages);
		// The comparison keeps the session and the target from hearing an unchanged total on every
		// tick.
		if (totalCount != pendingCount) {
			totalCount = pendingCount;
			session.onTotalChanged(totalCount);
			Logger.info("blpr", "mChatTotal = " + totalCount);
			notifyTotal(totalCount);
		}
	}


	private List<PollItem> removeEmptyMessages(List<PollItem> messages) {
		List<PollItem> empty = null;
		if (messages != null) {
			for (PollItem message : messages) {
				if (message != null && !TextUtils.isEmpty(message.id) && !TextUtils.isEmpty(message.title)) {
					continue;
				}
				// Blank items are gathered first and removed after the loop, because removing
				// inside the for-each would throw ConcurrentModificationException; the caller's
				// list is changed in place.
				if (empty == null) {
					empty = new ArrayList<PollItem>();
				}
				empty.add(message);
			}
		}
		if (empty != null) {
			messages.removeAll(empty);
		}
		return messages;
	}

	private void notifyMessages(final List<PollItem> messages) {
		ThreadUtils.post(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onItems(messages);
				}
			}
		});

	}

	private void notifyTotal(final int total) {
		ThreadUtils.post(new Runnable() {
			@Override
			public void run() {
				if (target != null) {
					target.onInterval(total);
					target.onCount(total);
				}
			}
		});
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void release() {
		super.release();
		totalCount = -1;
		pendingCount = -1;
		cursor = null;
		synchronized (FacebookChatPoller.class) {
			instance = null;
		}
	}
}
