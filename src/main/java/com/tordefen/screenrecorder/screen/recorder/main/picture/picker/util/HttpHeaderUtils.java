/*
 * Reads response headers to tell whether a server accepts byte-range requests.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import android.text.TextUtils;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/** Utils for HTTP packet */
public class HttpHeaderUtils {

    public static final String ACCEPT_RANGES = "Accept-Ranges";

    public static final String HEADER_CONTENT_RANGE = "Content-Range";

    public static final String BYTES = "bytes";

    /**
     * Check if it supports range with a HTTP response
     * @param response HTTP response
     */
    public static boolean supportsRange(HttpResponse response) {
        // Accept-Ranges must equal bytes exactly, case included; failing that, a Content-Range
        // such as "bytes 0-99/200" also counts, even when Accept-Ranges says none.
        if (TextUtils.equals(getHeaderValue(response, ACCEPT_RANGES), BYTES))
            return true;
        String contentRange = getHeaderValue(response, HEADER_CONTENT_RANGE);
        return contentRange != null && contentRange.startsWith(BYTES);
    }
    public static String getHeaderValue(HttpResponse response, String name) {
        // Only the first header with this name is read; a missing header gives null.
        Header header = response.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }
}
