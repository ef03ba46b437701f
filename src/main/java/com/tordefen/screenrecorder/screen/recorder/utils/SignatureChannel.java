/*
 * Derives a short channel tag from the app's own signing certificate and stores it in AppSettings,
 * so the hash is computed only while no tag is stored. The MD5 of the first certificate is written
 * in base 36 and compared with known values that map to fixed tags. Any other hash is cut to its
 * first five characters. hashString exposes the same digest for arbitrary text.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;
import android.content.pm.Signature;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SignatureChannel {

    private static final boolean debug = BuildFlags.debugEnabled;

    public static String getChannel(Context context) {
        String channel = AppSettings.getSignatureTag();
        if (channel == null) {
            if (BuildFlags.debugEnabled) {
                Logger.info("SingnatureCheckUtil", "Not signature found in global config. try to get a new one");
            }
            // AppManager queries with signatures requested, so getPackageInfo carries the signing
            // certificates read below.
            AppInfo info = AppManager.getAppInfo(context.getPackageName());

            if (info != null) {
                if (BuildFlags.debugEnabled) {
                    Logger.info("SingnatureCheckUtil", "appInfo label=" + info.getLabel());
                }

                // Only the first certificate is used when the package lists several.
                Signature[] signatures = info.getPackageInfo().signatures;
                if (signatures != null && signatures.length > 0) {
                    Signature sign = signatures[0];
                    String hash = computeSignatureHash(sign.toByteArray());

                    if (hash != null) {
                        if (debug) {
                            Logger.debug("SingnatureCheckUtil", "signature checksum: " + hash);
                        }

                        if ("2wioi4tb9idxctczzhx8jk2pa".equals(hash)) {
                            channel = "r1";
                        } else if ("3ya3kmvchr0sy572vwothpb3c".equals(hash)) {
                            channel = "r2";
                        } else if ("4xdm7oblwioop9e9sihzdiceo".equals(hash)) {
                            channel = "d1";
                        } else if ("6q2f72pbvsundumlbh8qo54ta".equals(hash)) {
                            channel = "d2";
                        } else {
                            channel = hash.substring(0, 5);
                        }
                        // Stored so later calls return the tag straight from AppSettings without
                        // hashing again.
                        AppSettings.setSignatureTag(channel);
                    }
                }
            }
        }
        return channel;
    }

    private static String computeSignatureHash(byte[] signatureBytes) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(signatureBytes);
            // The 16 digest bytes are read as a signed big-endian number, and abs() makes the
            // base-36 text carry no leading minus sign.
            BigInteger number = new BigInteger(messageDigest.digest());
            return number.abs().toString(36);
        } catch (Exception e) {
            if (debug) {
                Logger.error("SingnatureCheckUtil", "Should never happen! Exception: " + e);
            }
        }
        return null;
    }

    /**
     * Bytes come from the platform default charset, so the same text can hash differently where
     * that charset differs.
     */
    public static String hashString(String str) {
        return computeSignatureHash(str.getBytes());
    }
}
