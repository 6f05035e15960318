// Stand-in for the vector map SDK (not served): holds the map surface and the scale view.
// The surface counts as created on the first onResume(); the listener hears of it on the UI thread.
package com.skobbler.ngx.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SKMapViewHolder extends RelativeLayout {
    private final SKMapSurfaceView mMapSurfaceView;
    private final SKMapScaleView mScaleView;
    private SKMapSurfaceListener mMapSurfaceListener;
    private boolean mSurfaceCreated;

    public SKMapViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMapSurfaceView = new SKMapSurfaceView(context);
        addView(mMapSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScaleView = new SKMapScaleView(context);
        addView(mScaleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMapSurfaceListener(SKMapSurfaceListener listener) {
        mMapSurfaceListener = listener;
        mMapSurfaceView.mMapSurfaceListener = listener;
    }

    public SKMapSurfaceView getMapSurfaceView() {
        return mMapSurfaceView;
    }

    public SKMapScaleView getScaleView() {
        return mScaleView;
    }

    public void setScaleViewEnabled(boolean enabled) {
        mScaleView.setVisibility(enabled ? VISIBLE : GONE);
    }

    /** Places the scale view by two RelativeLayout rules (e.g. ALIGN_PARENT_LEFT, ALIGN_PARENT_BOTTOM) with margins in pixels. */
    public void setScaleViewPosition(int marginX, int marginY, int horizontalRule, int verticalRule) {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(horizontalRule);
        params.addRule(verticalRule);
        params.setMargins(marginX, marginY, marginX, marginY);
        mScaleView.setLayoutParams(params);
    }

    public void onResume() {
        if (!mSurfaceCreated) {
            mSurfaceCreated = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mMapSurfaceListener != null) {
                        mMapSurfaceListener.onSurfaceCreated(SKMapViewHolder.this);
                    }
                }
            });
        }
    }

    /**
     * This does nothing here; the SDK's holder pauses its map surface, which its onResume resumes.
     */
    public void onPause() {
    }
}
