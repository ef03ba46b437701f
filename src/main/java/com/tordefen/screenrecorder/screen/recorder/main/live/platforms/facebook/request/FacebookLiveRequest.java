/*
 * Drives the Facebook side of going live for one session and reports each outcome to the
 * presenter's view. onStart asks FacebookApi to create the live video. LiveAuthCallback stores the
 * returned id, host URL and secret key on the session and calls requestShareUrl. That answer sets
 * the share URL and video id and, through handleVideoId, tells the view the live is ready.
 * onResume ends the created live on Facebook, and schedulePoll fetches a stream key 30 seconds
 * later; onStop and onResume both cancel every pending request first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.BasePresenter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.PresenterCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLiveRequest extends BasePresenter {

	public FacebookLiveRequest(Context context, FacebookLiveSession session) {
		super(context);
		this.session = session;
	}

	/**
	 * adTitle is empty, so the suffix gets the app name and an empty string before the topic,
	 * topic content and suffix go into the title format.
	 */
	private String buildTitle(String topic) {
		Resources resources = DuRecorderApplication.getAppContext().getResources();
		String adTitle = "";
		String suffix = resources.getString(R.string.durec_live_title_suffix, resources.getString(R.string.app_name),
				adTitle);
		return resources.getString(R.string.durec_fb_live_title_topic, topic,
				resources.getString(R.string.durec_live_topic_content), suffix);
	}

	FacebookLiveSession session;
	private FacebookLiveCallback topicRequest;
	private FacebookLiveCallback shareRequest;
	private FacebookLiveCallback statusRequest;
	private FacebookLiveCallback videoIdRequest;
	private String videoId;

	// lets the callbacks of this package reach the protected view
	PresenterCallback getView() {
		return view;
	}

	void requestShareUrl(final FacebookLiveSession session) {
		// Each request field holds the one outstanding request of its kind; the earlier one is
		// handed to FacebookApi.release before the field is replaced.
		FacebookApi.release(shareRequest);
		shareRequest = FacebookApi.newUrlRequest(session.getLiveVideoId(), new FacebookApi.UrlCallback() {

			@Override
			public void onUrlReceived(String sharedUrl) {
				Logger.info("Fblrequest", "callback...onObtainShareUrl");
                FacebookLiveRequest.this.session.setShareUrl(sharedUrl);
                FacebookLiveRequest.this.session.setVideoId(FacebookApi.extractVideoId(sharedUrl));
                Logger.info("Fblrequest", "video id = " + FacebookLiveRequest.this.session.getVideoId());
				// The share link is also stored in FbLiveSettings, where
				// FacebookLiveSettings.getSharedLiveUrl reads it back.
				FbLiveSettings.getInstance().setSelectedLive(sharedUrl);
				handleVideoId(videoId, FacebookLiveRequest.this.session);
			}

			@Override
			public void onFinished() {
				if (view != null) {
					Logger.info("Fblrequest", "callback...onAccessTokenInvalid");
					 // onFinished is treated as an expired login, and onProgress below as a
					 // failure to get the data, reported as error 1.
					 view.onNeedLogin();
				}
			}

			@Override
			public void onProgress() {
                if (view != null) {
					Logger.info("Fblrequest", "callback...onObtainDataFailed");
					view.onError(1, null);
                }
			}
		});
	}

	/**
	 * The live is posted on the session's graph node, which the live info gives as its channel,
	 * and is watched at its share link; the view then starts the stream.
	 */
	private void handleVideoId(String videoId, FacebookLiveSession session) {
		session.setChannelId(session.getGraphPath());
		session.setLiveUrl(session.getShareUrl());
		if (view != null) {
			view.onLiveReady();
		}
	}

	/**
	 * Creates the live video with the session's title, or titles the live that the settings' share
	 * created; LiveAuthCallback goes on from its answer.
	 */
	@Override
	public void onStart() {
		FacebookApi.release(topicRequest);
		LiveAuthCallback callback = new LiveAuthCallback(this);
		topicRequest = FacebookApi.newLiveRequest(session, buildTitle(session.getTitle()), callback,
				new LiveAuthErrorCallback(callback));
	}

	/**
	 * The stream stopped: the live video, once created, is ended on Facebook.
	 */
	@Override
	public void onResume() {
		cancelRequests();
		if (!TextUtils.isEmpty(session.getLiveVideoId())) {
			try {
				FacebookGraphRequestBuilder.create().setPath(session.getLiveVideoId())
						.setBody(new JSONObject().put("end_live_video", true)).build();
				session.setSharedLiveId(null);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private Handler pollHandler;
	final void schedulePoll() {
		if (pollHandler == null) {
			// The handler runs on the main looper and is built once; each later call only queues
			// another message.
			pollHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					FacebookApi.release(statusRequest);
					String videoId = session.getVideoId();
					// Only the key is kept; onFinished and onProgress do nothing, so a failed
					// request leaves the session's stream key as it was.
					statusRequest = FacebookApi.newStreamKeyRequest(videoId, new FacebookApi.TokenCallback() {
						@Override
						public void onTokenReceived(String key) {
							session.setStreamKey(key);
						}

						@Override
						public void onFinished() {

						}

						@Override
						public void onProgress() {

						}
					});
				}
			};
		}
		// Each call queues one message, so the key is fetched once per call, 30000 ms later, not
		// repeatedly.
		pollHandler.sendEmptyMessageDelayed(0, 30 * 1000L);
	}

	private void cancelRequests() {
		FacebookApi.release(videoIdRequest);
		FacebookApi.release(topicRequest);
		FacebookApi.release(shareRequest);
		FacebookApi.release(statusRequest);
		if (pollHandler != null) {
			// A null token removes every queued message, so a scheduled key fetch cannot run after
			// cancelling.
			pollHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	public void onStop() {
		Logger.info("Fblrequest", "cancelRequest...");
		cancelRequests();
		if (view != null) {
			view.onCancelled();
		} else {
			Logger.info("Fblrequest", "cancelRequest...callback is null");

		}
	}
}
