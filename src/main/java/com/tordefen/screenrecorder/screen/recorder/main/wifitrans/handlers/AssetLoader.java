/*
 * Reads a file from the app's wifitrans asset folder into a string, decoding it with the
 * platform's default charset because the reader is given none.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import android.content.res.AssetManager;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetLoader {

    private StringBuilder content;
    private char[] buffer;

    public String loadAsset(String assetFile) {
        AssetManager am = DuRecorderApplication.getAppContext().getAssets();
        // The buffer and builder are fields replaced on every call, so calls on one instance must
        // not overlap.
        buffer = new char[1024];
        content = new StringBuilder();
        String fileContent = "";
        try (InputStream inputStream = am.open("wifitrans/" + assetFile);
             InputStreamReader in = new InputStreamReader(inputStream)) {
            while (true) {
                // Reads up to 1024 characters per pass and appends only the count actually read.
                int readCount = in.read(buffer);
                if (readCount == -1) {
                    break;
                }
                content.append(buffer, 0, readCount);
            }
            fileContent = content.toString();
            Logger.info("AssetLoader", "FileName:" + assetFile);
            Logger.info("AssetLoader", "Content:" + fileContent);
        } catch (IOException e) {
            Logger.error("AssetLoader", "A IO exception occur when load file " + assetFile);
            Logger.error("AssetLoader", "Detail" + e);
        }
        return fileContent;
    }
}
