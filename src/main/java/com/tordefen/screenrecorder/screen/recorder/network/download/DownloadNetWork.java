/*
 * A Volley Network that carries out DownloadRequest downloads. On each pass it sets a Range header
 * from the partial file, sends the request through the HttpStack, and for a 2xx status lets the
 * request stream the body to disk. It then returns a NetworkResponse with no headers. Any other
 * status is read into memory and turned into a Volley error. A 401 or 403 goes to the request's
 * retry policy and the loop tries again; everything else ends the call with an exception.
 */
package com.tordefen.screenrecorder.screen.recorder.network.download;

import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ResponseDelivery;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpStack;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.util.EntityUtils;

public class DownloadNetWork implements Network {

	private HttpStack httpStack;

	/**
	 * The delivery passed to each request's handleResponse. DownloadRequestQueue gives the same
	 * delivery to the queue.
	 */
	private ResponseDelivery pool;

	@Override
	@Deprecated
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		// Only DownloadRequest instances can be run here. Any other Request type fails the cast.
		return performDownloadRequest((DownloadRequest) request);
	}

	public DownloadNetWork(HttpStack httpStack, ResponseDelivery pool) {
		this.httpStack = httpStack;
		this.pool = pool;

	}

	public NetworkResponse performDownloadRequest(DownloadRequest request) throws VolleyError {
		Logger.info("AudioDownloadNetWork", "performDownloadRequest");
		// The loop repeats only when attemptRetry returns normally. Every other path returns or
		// throws.
		while (true) {
			Logger.info("AudioDownloadNetWork", "now");
			HttpResponse httpResponse = null;
			byte[] responseContents = null;
			Map<String, String> responseHeaders = Collections.emptyMap();
			long requestStart = SystemClock.elapsedRealtime();
			try {
				// The Range header is recomputed on every pass, so a retry resumes from the temp
				// file's current length.
				request.addRangeHeader();
				httpResponse = httpStack.performRequest(request, request.getHeaders());
				Logger.info("AudioDownloadNetWork", "requestHeaders:" + request.getHeaders());
				StatusLine statusLine = httpResponse.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				Logger.info("AudioDownloadNetWork", "statusCode:" + statusCode);
				responseHeaders = headersToMap(httpResponse.getAllHeaders());

				// The status is checked before handleResponse runs, so a non-2xx body is read
				// into memory only and never goes through it.
				if (statusCode < 200 || statusCode > 299) {
					HttpEntity entity = httpResponse.getEntity();
					// Setting non-null contents here sends the catch block to the auth-retry or
					// ServerError branch rather than NetworkError.
					responseContents = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
					throw new IOException();
				}

				// Writes the body to disk. For DownloadRequest, the value returned is always null.
				responseContents = request.handleResponse(httpResponse, pool);
				long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
				logSlowRequest(requestLifetime, request, responseContents, statusLine);

				return new NetworkResponse(statusCode, responseContents, null, false);

			} catch (IOException e) {
				// An IOException before any response arrived, such as a connect failure, becomes
				// NoConnectionError.
				if (httpResponse == null) {
					throw new NoConnectionError(e);
				} else {
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					VolleyLog.e("Unexpected response code %d for %s", statusCode, request.getUrl());
					// Contents are null when the IOException came from streaming the 2xx body or
					// from reading the error body. Either case becomes NetworkError with no
					// response attached.
					if (responseContents == null) {
						throw new NetworkError((NetworkResponse) null);
					} else {
						NetworkResponse networkResponse = new NetworkResponse(statusCode, responseContents,
								responseHeaders, false,
								SystemClock.elapsedRealtime() - requestStart);
						if (statusCode == HttpStatus.SC_UNAUTHORIZED
								|| statusCode == HttpStatus.SC_FORBIDDEN) {
							// On 401 or 403 the retry policy decides. If it allows another
							// attempt, control falls through and the loop sends the request again.
							attemptRetry("auth", request, new AuthFailureError(networkResponse));
						} else {
							throw new ServerError(networkResponse);
						}

					}

				}
			}
		}
	}

	private void logSlowRequest(long requestLifetime, Request<?> request,
			byte[] responseContents, StatusLine statusLine) {
		// Only requests that took more than 3000 ms are logged.
		if (requestLifetime > 3000) {
			VolleyLog.d("AudioDownloadNetWork",
					"HTTP response for request=<%s> [lifetime=%d], [size=%s], "
							+ "[rc=%d], [retryCount=%s]",
					request,
					requestLifetime,
					responseContents != null ? responseContents.length : "null",
					statusLine.getStatusCode(), request.getRetryPolicy().getCurrentRetryCount());
		}
	}

	private static void attemptRetry(String eventName, Request<?> request,
			VolleyError exception) throws VolleyError {
		RetryPolicy retryPolicy = request.getRetryPolicy();
		int oldTimeout = request.getTimeoutMs();

		try {
			// retry() advances the policy's attempt count and timeout. It throws when no attempts
			// remain, and that ends the download with the auth error.
			retryPolicy.retry(exception);
		} catch (VolleyError e) {
			request.addMarker(String.format("%s-timeout-giveup [timeout=%s]", eventName,
					oldTimeout));
			throw e;
		}
		request.addMarker(String.format("%s-retry [timeout=%s]", eventName, oldTimeout));
	}

	protected static Map<String, String> headersToMap(Header[] headers) {
		// Case-insensitive ordering makes lookups such as "content-range" and "Content-Range" find
		// the same entry. When a header name repeats, the last value wins.
		Map<String, String> result = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < headers.length; i++) {
			result.put(headers[i].getName(), headers[i].getValue());
		}
		return result;
	}

};
