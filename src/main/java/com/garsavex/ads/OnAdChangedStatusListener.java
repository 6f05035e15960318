package com.garsavex.ads;

/**
 * An interface to notify when an ad request has finished.
 */
public interface OnAdChangedStatusListener {

    /**
     * Called when an ad request has finished performing.
     * @param ad the ad that finished. Do note that this result can be null, if nothing shall be displayed. In this case, it might be categorized as a success.
     */
    void onAdRequestFinished(final AbstractAd ad);
}
