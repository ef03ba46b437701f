package com.tordefen.screenrecorder.screen.recorder.network.download;

import android.os.SystemClock;

import com.a.a.f_2;
import com.a.a.h;
import com.a.a.i;
import com.a.a.j;
import com.a.a.l;
import com.a.a.o;
import com.a.a.p;
import com.a.a.q;
import com.a.a.s;
import com.a.a.t;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

/**
 * Network layer for DownloadRequest only. a() casts every request, so any other request type
 * throws ClassCastException.
 */
public class DownloadNetWork implements f_2 {

	private com.a.a.a.f_2 httpStack;

	private o pool;

	@Override
	@Deprecated
	public i a(l<?> request) throws s {
		return performDownloadRequest((DownloadRequest) request);
	}

	public DownloadNetWork(com.a.a.a.f_2 httpStack, o pool) {
		this.httpStack = httpStack;
		this.pool = pool;

	}

	/**
	 * Loops until a response is returned or an exception escapes. Only a 401 or 403 that has a
	 * body goes round again, and only while attemptRetry does not rethrow.
	 */
	public i performDownloadRequest(DownloadRequest request) throws s {
		Logger.info("AudioDownloadNetWork", "performDownloadRequest");
		while (true) {
			Logger.info("AudioDownloadNetWork", "now");
			HttpResponse httpResponse = null;
			byte[] responseContents = null;
			Map<String, String> responseHeaders = Collections.emptyMap();
			long requestStart = SystemClock.elapsedRealtime();
			try {
				// The Range header is rebuilt on every pass, so each attempt resumes from the
				// current temp file length.
				request.addRangeHeader();
				httpResponse = httpStack.a(request, request.i());
				Logger.info("AudioDownloadNetWork", "requestHeaders:" + request.i());
				StatusLine statusLine = httpResponse.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				Logger.info("AudioDownloadNetWork", "statusCode:" + statusCode);
				responseHeaders = headersToMap(httpResponse.getAllHeaders());

				responseContents = request.handleResponse(httpResponse, pool);
				long requestLifetime = SystemClock.elapsedRealtime() - requestStart;
				logSlowRequest(requestLifetime, request, responseContents, statusLine);

				// The status is checked only after handleResponse has run, so a non-2xx body has
				// already gone through it before the IOException.
				if (statusCode < 200 || statusCode > 299) {
					throw new IOException();
				}

				return new i(statusCode, responseContents, null, false);

			} catch (IOException e) {
				// A null response means the failure happened before any status was read.
				if (httpResponse == null) {
					throw new j(e);
				} else {
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					t.c("Unexpected response code %d for %s", statusCode, request.d());
					if (responseContents == null) {
						throw new h((i) null);
					} else {
						i networkResponse = new i(statusCode, responseContents,
								responseHeaders, false,
								SystemClock.elapsedRealtime() - requestStart);
						if (statusCode == HttpStatus.SC_UNAUTHORIZED
								|| statusCode == HttpStatus.SC_FORBIDDEN) {
							attemptRetry("auth", request, new com.a.a.a_2(networkResponse));
						} else {
							throw new q(networkResponse);
						}

					}

				}
			}
		}
	}

	private void logSlowRequest(long requestLifetime, l<?> request,
			byte[] responseContents, StatusLine statusLine) {
		// Only requests taking longer than 3000 ms are logged.
		if (requestLifetime > 3000) {
			t.b("AudioDownloadNetWork",
					"HTTP response for request=<%s> [lifetime=%d], [size=%s], "
							+ "[rc=%d], [retryCount=%s]",
					request,
					requestLifetime,
					responseContents != null ? responseContents.length : "null",
					statusLine.getStatusCode(), request.u().b());
		}
	}

	/**
	 * The request's retry policy decides. If it rethrows, the give-up marker is recorded and the
	 * exception ends the loop; otherwise the retry marker is recorded and the caller tries again.
	 */
	private static void attemptRetry(String eventName, l<?> request,
			s exception) throws s {
		p retryPolicy = request.u();
		int oldTimeout = request.t();

		try {
			retryPolicy.a(exception);
		} catch (s e) {
			request.a(String.format("%s-timeout-giveup [timeout=%s]", eventName,
					oldTimeout));
			throw e;
		}
		request.a(String.format("%s-retry [timeout=%s]", eventName, oldTimeout));
	}

	/**
	 * Names compare case-insensitively, so any header casing matches; for a repeated name the last
	 * value wins.
	 */
	protected static Map<String, String> headersToMap(Header[] headers) {
		Map<String, String> result = new TreeMap<String, String>(
				String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < headers.length; i++) {
			result.put(headers[i].getName(), headers[i].getValue());
		}
		return result;
	}

};
