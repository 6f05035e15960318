package com.garsavex.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;
import com.garsavex.helpers.StorageManager;

import java.io.File;

/**
 * Class TwGlideModule - this class customizes the cache according to our requirements.
 */
public class TwGlideModule implements GlideModule {

    // glide cache size will be limited based on the maximum heap size
    // we will use 1/8 of the available memory for image caching
    private static final int GLIDE_MEMORY_CACHE_SIZE = (int) Runtime.getRuntime().maxMemory() / 8;
    /**
     * 300 * 1024 * 1024 = 314572800 bytes, which still fits in an int.
     */
    private static final int GLIDE_DISK_CACHE_SIZE = 300 * 1024 * 1024;


    @SuppressWarnings("deprecation")
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // set the memory cache
        builder.setMemoryCache(new LruResourceCache(GLIDE_MEMORY_CACHE_SIZE));

        // Decoding to ARGB_8888 keeps alpha and full colour at four bytes per pixel, using more of
        // the memory cache than RGB_565.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);

        // set the disk cache to our space
        builder.setDiskCache(new TwImageDiskCacheFactory(StorageManager.getInstance().getFilesDir()));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

    /**
     * Factory class for creating {@link com.bumptech.glide.load.engine.cache.DiskCache}
     * which uses the internal storage folder of the garsavex application.
     */
    private static class TwImageDiskCacheFactory implements DiskCache.Factory {
        /**
         * Null when the storage manager has no files directory; build() handles that case.
         */
        File mDiskCacheDir;

        TwImageDiskCacheFactory(File diskCacheDir) {
            mDiskCacheDir = diskCacheDir;
        }

        @Override
        public DiskCache build() {
            // Returning null when no files directory is available lets Glide run without a disk
            // cache instead of failing.
            return mDiskCacheDir == null ? null : DiskLruCacheWrapper.get(mDiskCacheDir, GLIDE_DISK_CACHE_SIZE);
        }
    }
}
