/*
 * Starts one file download. execute builds a DownloadRequest for the URL with savePath as its
 * destination, tags it, and adds it to the shared download queue. Success, progress and completion
 * reach the caller's listener directly from the request, and failures come through errorListener.
 * An empty savePath is reported right away through the listener without any network call.
 */
package com.tordefen.screenrecorder.screen.recorder.network.download;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.network.download.DownloadRequest.DownloadListener;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;

public class FileDownloadTask {

	private String savePath;

	private String url;

	private String tag;

	private DownloadListener listener;

	private DownloadRequest downloadRequest;

	public FileDownloadTask(String savePath, String url, String tag,
			DownloadListener listener) {
		this.savePath = savePath;
		this.url = url;
		this.tag = tag;
		this.listener = listener;
	}

	public void execute() {
		if (TextUtils.isEmpty(savePath)) {
			// This branch calls the listener without a null check, so a null listener fails here.
			listener.onError("getSavedFilePath failed savePath:" + savePath);
		} else {
			File destFile = new File(savePath);
			downloadRequest = new DownloadRequest(url, destFile, listener,
					errorListener);
			// The tag lets callers cancel this download through the queue's cancelAll(tag).
			downloadRequest.setTag(tag);
			DownloadRequestQueue.getQueue(DuRecorderApplication.getAppContext())
					.add(downloadRequest);
		}
	}

	/**
	 * Volley calls this for any failure, including cancellation and rename errors from
	 * parseNetworkResponse. The message is only logged, and the listener receives the constant
	 * string "2".
	 */
	private Response.ErrorListener errorListener = new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			Logger.info("FileDownloadTask", "error:" + error.getMessage());
			if (listener != null) {
				listener.onError(String.valueOf(2));
			}
		}
	};
}
