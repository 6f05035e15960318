package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * This mode locks the guide as soon as it is initialized. The later lifecycle events do nothing.
 */
public class RestrictionByPositionInPoiListHandler implements RestrictionModeHandler {
    /**
     * Locks the guide locally and returns true when asynchronous processing.
     *
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     * @return true We are doing an asynchronous operation => return true;
     */
    @Override
    public boolean initialize(final Bundle customData, final long userId, final Context context) {
        // Sets the same local lock flag that the hours handler sets when its timeout has already
        // passed.
        customData.putString("pgr_is_guide_restricted_local", "1");
        return true;
    }

    /**
     * initialize schedules no alarm, so there is nothing to cancel for deleted guides.
     */
    @Override
    public void onClearDeletedGuideRestrictions(final Context context, final Bundle customData) {
        // Do nothing
    }

    @Override
    public boolean onResume(final Bundle customData) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onPause(final Bundle customData) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onGuideOpened(final Bundle customData) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onGuideClosed(final Bundle customData) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onPoiDetailViewed(final Bundle customData) {
        // Do nothing
        return false;
    }
}
