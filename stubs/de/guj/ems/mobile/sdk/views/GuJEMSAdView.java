// Stand-in for the G+J EMS mobile ad SDK (not served): an empty view whose load() reports
// that no ad is available.
package de.guj.ems.mobile.sdk.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import de.guj.ems.mobile.sdk.controllers.IOnAdEmptyListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdErrorListener;
import de.guj.ems.mobile.sdk.controllers.IOnAdSuccessListener;

import java.util.Map;

public class GuJEMSAdView extends FrameLayout {
    /**
     * This listener and the error one are never called here.
     */
    private IOnAdSuccessListener mOnAdSuccessListener;
    private IOnAdErrorListener mOnAdErrorListener;
    private IOnAdEmptyListener mOnAdEmptyListener;

    /**
     * The parameters, keywords and layout id go unused here, unlike in the SDK.
     */
    public GuJEMSAdView(Context context, Map<String, ?> customParams, String[] keywords,
            String[] negativeKeywords, int layoutResId, boolean load) {
        super(context);
        if (load) {
            load();
        }
    }

    public void setOnAdSuccessListener(IOnAdSuccessListener listener) {
        mOnAdSuccessListener = listener;
    }

    public void setOnAdErrorListener(IOnAdErrorListener listener) {
        mOnAdErrorListener = listener;
    }

    public void setOnAdEmptyListener(IOnAdEmptyListener listener) {
        mOnAdEmptyListener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mOnAdEmptyListener != null) {
                    mOnAdEmptyListener.onAdEmpty();
                }
            }
        });
    }
}
