/*
 * Clears Glide's image caches on request. The memory cache is cleared on the UI thread before the
 * task runs. The disk cache and the two fragments' caches are cleared on the background thread. An
 * ImageCacheClearedEvent is then posted on the EventBus with both flags.
 */
package com.garsavex.image;

import android.content.Context;
import android.os.AsyncTask;

import com.bumptech.glide.Glide;
import com.garsavex.activities.fragments.LocationChapterFragment;
import com.garsavex.activities.fragments.WebViewFragment;

import de.greenrobot.event.EventBus;

public class ClearImageCacheTask extends AsyncTask<Void, Void, Void> {
    private boolean mClearDiskCache;
    private boolean mClearMemoryCache;
    private Glide mGlide;
    private Context mContext;

    public ClearImageCacheTask(final Context context, boolean clearMemoryCache, boolean clearDiskCache) {
        // The application context is kept so the task does not hold a shorter-lived context.
        mContext = context.getApplicationContext();
        mGlide = Glide.get(mContext);
        mClearMemoryCache = clearMemoryCache;
        mClearDiskCache = clearDiskCache;
    }

    @Override
    protected void onPreExecute() {
        if (mClearMemoryCache) {
            // Glide requires clearMemory on the main thread, which is why it runs here.
            mGlide.clearMemory();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mClearDiskCache) {
            mGlide.clearDiskCache();
            WebViewFragment.clearCache();
            LocationChapterFragment.clearCache();
        }

        // The event is posted from the background thread whether or not anything was cleared.
        EventBus.getDefault().post(new ImageCacheClearedEvent(mClearDiskCache, mClearMemoryCache));
        mGlide = null;

        return null;
    }
}
