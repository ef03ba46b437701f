/*
 * Serves files from a root directory over HTTP with ETag, conditional-request and single
 * byte-range support, and is the base for the CSS and JavaScript handlers. handle maps the request
 * path onto the root, keeps it inside the root, picks a MIME type and calls serveRanged, which
 * chooses a full 200, a 206 part, a 304, a 416 or, when opening fails, a 403. Responses from
 * handle are marked as attachments, so browsers download them.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class FileHandler implements RequestHandler{

    protected String rootDir;

    public FileHandler(String rootDir) {
        this.rootDir = rootDir;
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> header, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        if (rootDir == null) {
            return null;
        }

        // normalize separators and strip the query string.
        uri = uri.trim().replace(File.separatorChar, '/');
        // The query string is not part of the file name: /clip.mp4?t=1 looks up /clip.mp4.
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // The leading slash does not make the path absolute here: root /sdcard/rec and /clip.mp4
        // give /sdcard/rec/clip.mp4.
        File file = new File(rootDir, uri);
        // Directories and missing paths return null, so the request falls through to later
        // handlers.
        if (!file.exists() || !file.isFile() || !isInsideRoot(file)) {
            return null;
        }
        // Get MIME type from file name extension, if possible
        String mimeType = getMimeType(file);
        fi.iki.elonen.NanoHTTPD.Response response = serveRanged(uri, header, file, mimeType);
        response.addHeader("Content-Disposition", "attachment");
        return response;
    }

    // Keeps requests from reaching files outside the served directory.
    protected boolean isInsideRoot(File file) {
        if (rootDir == null) {
            return true;
        }
        try {
            // Canonical paths resolve .. and symbolic links: with root /sdcard/rec,
            // /sdcard/rec/../x becomes /sdcard/x and is refused. Appending the separator also
            // refuses a sibling such as /sdcard/rec2, and the root itself; a path that cannot be
            // resolved is refused as well.
            String rootPath = new File(rootDir).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(rootPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Matches only the end of the name, without checking for a dot: clip.mp4 gives video/mp4, and
     * any name not listed gives an empty type.
     */
    protected String getMimeType(File file){
        String mimeType = "";
        String path = file.getName();
        if (path.endsWith("mp4")) {
            mimeType = "video/mp4";
        } else if (path.endsWith("jpg") || path.endsWith("jpeg")) {
            mimeType = "image/jpeg";
        } else if (path.endsWith("png")) {
            mimeType = "image/png";
        } else if (path.endsWith("gif")) {
            mimeType = "image/gif";
        }
        return mimeType;
    }

    /**
     * Builds the response for one file, honouring a single bytes range and the If-Range and
     * If-None-Match headers. The ETag is a hex hash of the path, modification time and length, so
     * it changes when the file is modified or resized.
     */
    protected fi.iki.elonen.NanoHTTPD.Response serveRanged(String uri, Map<String, String> headers, File file, String mimeTypeForFile) {
        fi.iki.elonen.NanoHTTPD.Response res;
        try {
            // Calculate etag
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + "" + file.length()).hashCode());

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // Header names are looked up in lower case. Only the start-end form is parsed:
            // bytes=100-199 gives 100 to 199. For bytes=100- the end fails to parse after the
            // start is set, so the range runs from 100 to the end of the file; bytes=-500 keeps
            // both defaults and is handled as a range starting at 0.
            String range = headers.get("range");
            if (range != null) {
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is requested
            String ifRange = headers.get("if-range");
            // An If-Range that doesn't match the ETag means the client's partial copy is out of
            // date, so the whole file is sent instead of a part.
            boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
            String ifNoneMatch = headers.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));

            long fileLen = file.length();
            // images are always sent whole
            if ("image/jpeg".equals(mimeTypeForFile) || "image/png".equals(mimeTypeForFile)) {
                // JPEG and PNG files get a full 200 that ignores the Range, If-Range and
                // If-None-Match headers; GIFs take the ranged path.
                res = serveFile(file, mimeTypeForFile);
                res.addHeader("Content-Length", "" + fileLen);
                res.addHeader("ETag", etag);
            } else {
                if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
                    // range request that matches current etag
                    // and the startFrom of the range is satisfiable
                    if (headerIfNoneMatchPresentAndMatching) {
                        // range request that matches current etag
                        // and the startFrom of the range is satisfiable
                        // would return range from file
                        // respond with not-modified
                        res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED, mimeTypeForFile, "");
                        res.addHeader("ETag", etag);
                    } else {
                        // An end that is missing or lies past the file is clamped to the last
                        // byte: for a 1000-byte file, bytes=900-2000 sends 100 bytes with
                        // Content-Range bytes 900-999/1000.
                        if (endAt < 0 || endAt >= fileLen) {
                            endAt = fileLen - 1;
                        }
                        long newLen = endAt - startFrom + 1;
                        // An end before the start, as in bytes=500-100, yields a length of zero
                        // rather than a negative one.
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        final long dataLen = newLen;
                        FileInputStream fis = new FileInputStream(file);
                        // The stream is positioned at the start byte, and the fixed-length
                        // response reads only dataLen bytes from there.
                        fis.skip(startFrom);

                        res = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.PARTIAL_CONTENT, mimeTypeForFile, fis, dataLen);
                        res.addHeader("Accept-Ranges", "bytes"); // Indicates that range-requests are supported
                        res.addHeader("Content-Length", "" + dataLen);
                        res.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                } else {
                    // A start at or past the end, such as bytes=1000- on a 1000-byte file, gets
                    // 416 with the real size; an empty file answers 416 to any parsed range.
                    if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
                        // return the size of the file
                        // 4xx responses are not trumped by if-none-match
                        res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        res.addHeader("Content-Range", "bytes */" + fileLen);
                        res.addHeader("ETag", etag);
                    } else if (range == null && headerIfNoneMatchPresentAndMatching) {
                        // full-file-fetch request
                        // would return entire file
                        // respond with not-modified
                        res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED, mimeTypeForFile, "");
                        res.addHeader("ETag", etag);
                    } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
                        // range request that doesn't match current etag
                        // would return entire (different) file
                        // respond with not-modified
                        res = newResponse(fi.iki.elonen.NanoHTTPD.Response.Status.NOT_MODIFIED, mimeTypeForFile, "");
                        res.addHeader("ETag", etag);
                    } else {
                        // supply the file
                        res = serveFile(file, mimeTypeForFile);
                        res.addHeader("Content-Length", "" + fileLen);
                        res.addHeader("ETag", etag);
                    }
                }
            }

        } catch (IOException ioe) {
            // A failure while opening the file or skipping into it, including a file that vanished
            // after the checks, becomes a 403 with a plain-text reason.
            res = forbidden("Reading file failed.");
        }

        return res;
    }

    /**
     * Builds a text response that also advertises byte-range support; serveRanged uses it for its
     * 304 and 416 answers.
     */
    public static fi.iki.elonen.NanoHTTPD.Response newResponse(fi.iki.elonen.NanoHTTPD.Response.IStatus status, String mimeType, String message) {
        fi.iki.elonen.NanoHTTPD.Response r = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(status, mimeType, message);
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    private fi.iki.elonen.NanoHTTPD.Response serveFile(File file, String mime) throws IOException {
        fi.iki.elonen.NanoHTTPD.Response res;
        res = fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.OK, mime, new FileInputStream(file), file.length());
        res.addHeader("Accept-Ranges", "bytes"); // Announce that the file server accepts partial content requests

        return res;
    }

    protected fi.iki.elonen.NanoHTTPD.Response forbidden(String reason) {
        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(fi.iki.elonen.NanoHTTPD.Response.Status.FORBIDDEN, "text/plain", "FORBIDDEN: " + reason);
    }
}
