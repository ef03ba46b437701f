/*
 * Makes sure the web page's style, script and image files exist under the webservice_asset folder
 * inside the recording directory, then returns null so later handlers serve the request. Because
 * that folder lies inside the file handlers' root, the copied files are reached by paths such as
 * /webservice_asset/style.css.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.io.File;
import java.util.Map;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;

public class AssetFilesPlugin implements RequestHandler {

    private AssetCopier assetCopier;

    public AssetFilesPlugin() {
        assetCopier = new AssetCopier();
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> header, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        // Runs on every request; the copier writes each file on its first call only, so later
        // requests just check that the files still exist.
        copyAllAssets();
        return null;
    }

    private void copyAllAssets() {
        assetCopier.copyAsset("style.css", getAssetDir());
        assetCopier.copyAsset("jquery-3.1.1.js", getAssetDir());
        assetCopier.copyAsset("script.js", getAssetDir());
        assetCopier.copyAsset("durec_wifi_label.png", getAssetDir());
        assetCopier.copyAsset("durec_wifi_video_normal.png", getAssetDir());
        assetCopier.copyAsset("durec_wifi_video_selected.png", getAssetDir());
        assetCopier.copyAsset("durec_wifi_image_normal.png", getAssetDir());
        assetCopier.copyAsset("durec_wifi_image_selected.png", getAssetDir());
        assetCopier.copyAsset("durec_wifi_button1.png", getAssetDir());
        assetCopier.copyAsset("durec_wifi_button2.png", getAssetDir());
    }

    private String getAssetDir() {
        String dir = null;
        try {
            dir = StoragePaths.getRecordMasterDir();
        } catch (StoragePaths.StorageDirException e) {
            // Returns null, which makes every copyAsset call return without copying.
            return dir;
        }
        dir = dir + File.separator + "webservice_asset";
        return dir;
    }
}
