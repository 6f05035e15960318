package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * Every callback returns false and does nothing, so this mode currently never restricts a guide
 * and never reports pending asynchronous work.
 */
public class RestrictionByMinutesOfGuideUsageHandler implements RestrictionModeHandler {

    /**
     * Returning false reports that no further asynchronous event is pending for this mode.
     */
    @Override
    public boolean initialize(final Bundle customData, final long userId, final Context context) {
        // TODO To be implemented
        return false;
    }

    @Override
    public void onClearDeletedGuideRestrictions(final Context context, final Bundle customData) {
        // TODO To be implemented
    }

    @Override
    public boolean onResume(final Bundle customData) {
        // TODO To be implemented
        return false;
    }

    @Override
    public boolean onPause(final Bundle customData) {
        // TODO To be implemented
        return false;
    }

    @Override
    public boolean onGuideOpened(final Bundle customData) {
        // TODO To be implemented
        return false;
    }

    @Override
    public boolean onGuideClosed(final Bundle customData) {
        // TODO To be implemented
        return false;
    }

    @Override
    public boolean onPoiDetailViewed(final Bundle customData) {
        // TODO To be implemented
        return false;
    }
}
