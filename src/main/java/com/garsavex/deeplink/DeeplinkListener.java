package com.garsavex.deeplink;

import android.content.Intent;

/**
 * A simple callback interface for deeplink handling.
 */
public interface DeeplinkListener {
    /**
     * Informs about what deeplinking flow was successfully initiated.
     *
     * @param transitionIntent The intent in which a successful deeplinking action handler was found, or {@code null}
     *                         if none was found. Note that this may point to a different component than the original
     *                         intent data was sent for, so make sure you handle that.
     */
    public void onProcessed(Intent transitionIntent);
}
