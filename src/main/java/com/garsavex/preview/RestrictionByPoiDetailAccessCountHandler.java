/*
 * Handles the POI-detail-access-count restriction mode without acting on it: every callback
 * returns false, signalling no further asynchronous event, and clearing a deleted guide's
 * restrictions does nothing.
 */
package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

public class RestrictionByPoiDetailAccessCountHandler implements RestrictionModeHandler {
    /**
     * Leaves the custom data unchanged, so the guide is not marked as locally restricted here.
     */
    @Override
    public boolean initialize(Bundle customData, long userId, Context context) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onResume(Bundle customData) {
        return false;
    }

    @Override
    public boolean onPause(Bundle customData) {
        return false;
    }

    @Override
    public boolean onGuideOpened(Bundle customData) {
        return false;
    }

    @Override
    public boolean onGuideClosed(Bundle customData) {
        return false;
    }

    @Override
    public boolean onPoiDetailViewed(Bundle customData) {
        return false;
    }

    /**
     * No alarm is cancelled, since initialize schedules none.
     */
    @Override
    public void onClearDeletedGuideRestrictions(Context context, Bundle customData) {

    }
}
