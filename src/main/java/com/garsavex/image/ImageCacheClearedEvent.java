/*
 * Message telling subscribers which image caches were cleared. Note that the constructor takes the
 * disk flag first, then the memory flag.
 */
package com.garsavex.image;

public class ImageCacheClearedEvent {
    private boolean mDiskCacheCleared;
    private boolean mMemoryCacheCleared;

    public ImageCacheClearedEvent(boolean diskCacheCleared, boolean memoryCacheCleared) {
        mDiskCacheCleared = diskCacheCleared;
        mMemoryCacheCleared = memoryCacheCleared;
    }

    public boolean isMemoryCacheCleared() {
        return mMemoryCacheCleared;
    }

    public boolean isDiskCacheCleared() {
        return mDiskCacheCleared;
    }
}
