package com.tordefen.screenrecorder.screen.recorder.utils;

import static org.junit.Assert.assertFalse;

import com.bumptech.glide.signature.ObjectKey;

import org.junit.Test;

import java.security.MessageDigest;
import java.util.Arrays;

public class GlideCacheKeyTest {

    /** Glide's disk cache key feeds the source key, then the signature, into one digest. */
    private static byte[] diskKey(String source, String signature) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        new ObjectKey(source).updateDiskCacheKey(digest);
        new GlideCacheKey(signature).updateDiskCacheKey(digest);
        return digest.digest();
    }

    @Test
    public void twoImagesUnderOneSignatureKeepApartOnDisk() throws Exception {
        assertFalse(Arrays.equals(diskKey("a.png", "avatar"), diskKey("b.png", "avatar")));
    }
}
