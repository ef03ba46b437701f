/*
 * Reads the device manufacturer and model from Build, returning an empty string if the read
 * throws. Also checks whether the volume holding a path has more usable space than an estimate.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.os.Build;
import android.text.TextUtils;

import java.io.File;

public class DeviceUtil {

    public static String getManufacturer() {

        String manufacturer = "";
        try {

            manufacturer = Build.MANUFACTURER;

        } catch (Exception e) {

            MediaLog.error("DeviceUtil", "Failed to get the hw info.", e);
        }
        return manufacturer;
    }

    public static String getModel() {

        String model = "";

        try {

            model = Build.MODEL;

        } catch (Exception e) {

            MediaLog.error("DeviceUtil", "failed to get the model info.", e);
        }

        return model;
    }

    /**
     * Returns false for a null or empty path or a path that does not exist. The comparison is
     * strict, so usable space exactly equal to the estimate still gives false.
     */
    public static boolean hasEnoughSpace(String targetPath, long estimateSpace) {

        boolean hasEnoughSpace = false;


        if (!TextUtils.isEmpty(targetPath)) {

            File targetFile = new File(targetPath);

            if (targetFile.exists()) {

                // getUsableSpace is the figure compared; getFreeSpace is only logged next to it.
                long availableSpace = targetFile.getUsableSpace();

                // Sizes are logged in megabytes by dividing by 1024 twice, so 5242880 bytes logs
                // as 5.0M. These lines appear only when MediaLog debugging is enabled.
                MediaLog.info("DeviceUtil", "need space " + estimateSpace / 1024f / 1024f + "M");

                MediaLog.info("DeviceUtil", "the available space of " + targetPath + " is " + availableSpace / 1024f / 1024f + "M");

                MediaLog.info("DeviceUtil", "the free space of " + targetPath + " is " + targetFile.getFreeSpace() / 1024f / 1024f + "M");

                if (availableSpace > estimateSpace) {

                    hasEnoughSpace = true;
                }
            }
        }

        return hasEnoughSpace;
    }
}
