package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Serves the transfer page at "/": the index.html asset with the server's address and a link to
 * each recording, screenshot and GIF under the record directory.
 */
public class HostPortPlugin implements RequestHandler {
    private final String host;
    private final int port;

    public HostPortPlugin(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> header, Map<String, String> parms,
                                                 fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        if (!"/".equals(uri) && !"/index.html".equals(uri)) {
            return null;
        }
        String root;
        try {
            root = StoragePaths.getRecordMasterDir();
        } catch (StoragePaths.StorageDirException e) {
            root = null;
        }
        StringBuilder files = new StringBuilder();
        if (root != null) {
            listFiles(new File(root), "", files);
        }
        String page = new AssetLoader().loadAsset("index.html")
                .replace("{{host}}", host + ":" + port)
                .replace("{{files}}", files.toString());
        return fi.iki.elonen.NanoHTTPD.newFixedLengthResponse(
                fi.iki.elonen.NanoHTTPD.Response.Status.OK, "text/html", page);
    }

    private static void listFiles(File dir, String path, StringBuilder out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String childPath = path + "/" + child.getName();
            if (child.isDirectory()) {
                // The page's own assets are not recordings.
                if (!"webservice_asset".equals(child.getName())) {
                    listFiles(child, childPath, out);
                }
            } else if (isMedia(child.getName())) {
                out.append("<li><a href=\"").append(encodePath(childPath)).append("\">")
                        .append(TextUtils.htmlEncode(child.getName())).append("</a> (")
                        .append(child.length() / 1024).append(" KB)</li>\n");
            }
        }
    }

    private static boolean isMedia(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".mp4") || lower.endsWith(".gif") || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg") || lower.endsWith(".png");
    }

    private static String encodePath(String path) {
        StringBuilder encoded = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            try {
                encoded.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                encoded.append('/').append(part);
            }
        }
        return encoded.toString();
    }
}
