/*
 * Downloads a URL to destFile through a temp file named destFile + ".recf", resuming from the temp
 * file's length with a Range header. DownloadNetWork calls addRangeHeader, then handleResponse on
 * a network thread to write the body into the temp file. Volley then calls parseNetworkResponse,
 * which renames the temp file to destFile, and deliverResponse. Progress, completion and success
 * are posted to the listener through ThreadUtils.post.
 */
package com.tordefen.screenrecorder.screen.recorder.network.download;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.HttpHeaderUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class DownloadRequest extends Request<Void> {

    public interface DownloadListener {
        public void onSuccess(String savePath);

        public void onProgress(int progress);

        public void onComplete();

        public void onError(String error);
    }

    /**
     * getHeaders returns this same map, so addRangeHeader changes the headers DownloadNetWork
     * sends.
     */
    private Map<String, String> headers;

    private DownloadListener listener;

    private File tmpFile;

    private File destFile;

    public DownloadRequest(String url, File destFile, DownloadListener listener,
            Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET.
        this(0, url, destFile, listener, errorListener);

    }

    public DownloadRequest(int method, String url, File destFile, DownloadListener listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.destFile = destFile;
        // Example: destFile "/sdcard/a.mp4" gives the temp file "/sdcard/a.mp4.recf".
        tmpFile = new File(destFile + ".recf");
        headers = new HashMap<String, String>();
    }

    protected void addRangeHeader() {
        headers.remove("Range");
        // With no temp file, length() is 0, so the header is "bytes=0-" and asks for the whole
        // file.
        headers.put("Range", "bytes=" + tmpFile.length() + "-");
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] handleResponse(HttpResponse response, ResponseDelivery pool) throws IOException {
        Logger.info("AudioDownloadRequest", "AudioDownloadRequest handle response");
        if (response != null) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // The length of this response's body only, which for a partial response is the
                // remaining bytes.
                long fileSize = entity.getContentLength();
                Logger.info("AudioDownloadRequest", "AudioDownloadRequest file size:" + fileSize);
                long currentFileLength = tmpFile.length();
                Logger.info("AudioDownloadRequest", "AudioDownloadRequest downloaded size:"
                        + currentFileLength);
                boolean isRangeSupported = HttpHeaderUtils.supportsRange(response);

                if (isRangeSupported) {
                    // Total size is the bytes already on disk plus the remaining bytes. Example:
                    // 400 on disk and 600 in the body give 1000, so Content-Range must contain
                    // "bytes 400-999".
                    fileSize += currentFileLength;
                    String contentRange = HttpHeaderUtils.getHeaderValue(response, "Content-Range");

                    if (!TextUtils.isEmpty(contentRange)) {
                        Logger.info("AudioDownloadRequest", "Content-Range : " + contentRange);
                        // If the server's range does not start at the local length and end at the
                        // expected total, both files are deleted and nothing is written.
                        // parseNetworkResponse then finds no temp file and reports an error.
                        if (TextUtils.indexOf(contentRange, "bytes " + currentFileLength + "-"
                                + (fileSize - 1)) == -1) {
                            // Clear the files here, range is changed
                            FileHelper.deleteRecursively(destFile);
                            FileHelper.deleteRecursively(tmpFile);
                            return null;
                        }
                    }
                }

                // destFile already has the full size, so the body is discarded. The file is moved
                // to the temp name so the later rename in parseNetworkResponse moves it back.
                if (fileSize > 0 && destFile.length() == fileSize) {
                    // Already downloaded; the response parsing renames it back to destFile
                    destFile.renameTo(tmpFile);
                    publishProgress(fileSize, fileSize);
                    try {
                        entity.consumeContent();
                    } catch (Exception e) {
                    }
                } else {
                    RandomAccessFile raf = new RandomAccessFile(tmpFile, "rw");
                    // A server without range support sends the whole file from byte 0, so the temp
                    // file is truncated and writing restarts at the beginning.
                    if (isRangeSupported) {
                        raf.seek(currentFileLength);
                    } else {
                        currentFileLength = 0;
                        // Truncate the temp file
                        raf.setLength(currentFileLength);
                    }

                    InputStream netInput = null;
                    try {
                        netInput = entity.getContent();
                        if (netInput != null) {
                            // Reads in 5 KB chunks and posts a progress update after each chunk is
                            // written.
                            byte[] buffer = new byte[5 * 1024];
                            int length = -1;
                            while ((length = netInput.read(buffer)) != -1) {
                                raf.write(buffer, 0, length);
                                currentFileLength += length;
                                publishProgress(fileSize, currentFileLength);
                                // Check if canceled
                                if (isCanceled()) {
                                    notifyComplete();
                                    break;
                                }
                            }
                        }
                    } finally {
                        if (netInput != null) {
                            try {
                                netInput.close();
                            } catch (Exception e) {
                            }
                        }

                        try {
                            // Consumes whatever remains of the entity, whether the loop finished
                            // or was broken off.
                            entity.consumeContent();
                        } catch (Exception e) {
                        }
                        FileHelper.closeQuietly(raf);
                    }
                }
            }
        }

        // The downloaded data stays on disk, so nothing is returned as contents.
        return null;
    }

    @Override
    protected Response<Void> parseNetworkResponse(NetworkResponse response) {
        if (!isCanceled()) {
            // A missing or empty temp file counts as failure, which also covers the case where a
            // range mismatch deleted the files.
            if (tmpFile != null && tmpFile.length() > 0) {
                boolean success = tmpFile.renameTo(destFile);
                if (success) {
                    return Response.success(null, null);
                } else {
                    return Response.error(new VolleyError("Can't rename the download tmp file!"));
                }
            } else {
                return Response.error(new VolleyError("Tmp file is null!"));
            }
        } else {
            return Response.error(new VolleyError("Request is canceled!"));
        }

    }

    @Override
    protected void deliverResponse(Void response) {
        Logger.info("AudioDownloadRequest", "deliverResponse");
        // Runs only after parseNetworkResponse succeeded. It posts onSuccess with destFile's
        // absolute path.
        notifySuccess();
    }

    private void publishProgress(final long total, final long downloaded) {
        ThreadUtils.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    // Integer percent. Example: 250 of 1000 bytes gives 25.
                    int progress = (int) (1.0f * downloaded / total * 100);
                    listener.onProgress(progress);
                }
            }
        });
    }

    /**
     * Posted when a cancel stops the read loop. It is not called on normal completion.
     */
    private void notifyComplete() {
        ThreadUtils.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
    }

    private void notifySuccess() {
        ThreadUtils.post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(destFile.getAbsolutePath());
                }
            }
        });
    }
}
