// Stand-in for the vector map SDK (not served): there are no textures to prepare, so the
// listener is told at once that they are ready.
package com.zentatec.ngx;

import android.content.Context;

public class SKPrepareMapTextureThread extends Thread {
    private final SKPrepareMapTextureListener mListener;

    public SKPrepareMapTextureThread(Context context, String mapResourcesPath, String assetName,
            SKPrepareMapTextureListener listener) {
        mListener = listener;
    }

    @Override
    public void run() {
        mListener.onMapTexturesPrepared(true);
    }
}
