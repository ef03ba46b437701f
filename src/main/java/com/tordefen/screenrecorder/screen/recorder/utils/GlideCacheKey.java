/*
 * Glide cache Key that wraps any non-null object. Two keys match in memory caches when the wrapped
 * objects are equal, and they share a disk cache entry when their toString text is the same.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public class GlideCacheKey implements Key {

    private final Object value;

    public GlideCacheKey(Object obj) {
        // checkNotNull throws on null, so equals, hashCode and updateDiskCacheKey can use value
        // without checks.
        value = Preconditions.checkNotNull(obj);
    }

    @Override
    public String toString() {
        return "ReplaceGlideCacheKey{"
                + "object=" + value
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GlideCacheKey) {
            GlideCacheKey other = (GlideCacheKey) o;
            return value.equals(other.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Adds value.toString() encoded in Key.CHARSET to the bytes fed earlier (the source key
        // of a composite key), keeping them.
        messageDigest.update(value.toString().getBytes(CHARSET));
    }
}
