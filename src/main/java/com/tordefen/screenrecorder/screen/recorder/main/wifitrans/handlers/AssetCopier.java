/*
 * Writes named files from the app's wifitrans asset folder into a directory on storage,
 * remembering for each instance which names it has written so that each one is rewritten once and
 * then left in place.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import android.content.res.AssetManager;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the web page assets into the file system.
 */
public class AssetCopier {

    /**
     * Names this instance has copied; a name is removed again when reading or closing fails, so
     * the next call for it retries the copy.
     */
    private List<String> copiedFiles = new ArrayList<String>();

    /**
     * Copies an asset file into the target directory. A file that this
     * instance has already copied is not copied again while it still exists.
     *
     * @param assetFile name of the file in the assets directory
     * @param targetDir directory to copy into
     */
    public synchronized void copyAsset(String assetFile, String targetDir) {
        if (assetFile == null || targetDir == null) {
            return;
        }

        // The first call for a name overwrites any existing file, which replaces a file left from
        // an earlier run; later calls return early while the file exists and copy it again if it
        // was deleted.
        boolean needCopy = true;
        if (copiedFiles.contains(assetFile)) {
            needCopy = false;
        } else {
            copiedFiles.add(assetFile);
        }
        // make sure the target directory exists
        File file = new File(targetDir);
        if (!file.exists()) {
            file.mkdirs();
        } else if (file.isDirectory()) {
        } else {
            // A plain file sitting at the target path is deleted so the directory can be created
            // in its place.
            file.delete();
            file.mkdirs();
        }
        File outFile = new File(targetDir, assetFile);
        if (outFile.exists()) {
            if (needCopy) {
                outFile.delete();
            } else {
                return;
            }
        }
        AssetManager am = DuRecorderApplication.getAppContext().getAssets();
        FileOutputStream fos = null;
        InputStream inputStream = null;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            fos = new FileOutputStream(outFile);
            inputStream =  am.open("wifitrans/" + assetFile);
            bos = new BufferedOutputStream(fos);
            bis = new BufferedInputStream(inputStream);
            int c;
            // Copies one byte at a time; the buffered streams keep this from becoming a separate
            // read and write per byte on the underlying streams.
            while ((c = bis.read()) != -1) {
                bos.write(c);
            }
        } catch (IOException e) {
            copiedFiles.remove(assetFile);
            Logger.error("AssetCopyer", "IOException" + e);
        } finally {
            try {
                // Closing the buffered output flushes its last bytes and closes the file stream
                // beneath it, so a failure here can leave the copy incomplete and the name is
                // dropped.
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                copiedFiles.remove(assetFile);
                Logger.error("AssetCopyer", "IOException" + e);
            }
            try {
                if (bis != null) {
                    bis.close();
                }
            } catch (IOException e) {
                Logger.error("AssetCopyer", "IOException" + e);
            }

        }
        Logger.info("AssetCopyer", "Copy file from assets/" + " to " + outFile.getAbsolutePath());
    }
}
