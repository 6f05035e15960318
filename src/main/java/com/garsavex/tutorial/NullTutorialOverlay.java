/*
 * An overlay that never appears: each call only logs, and every method, isShowing included,
 * returns false.
 */
package com.garsavex.tutorial;

import android.app.Activity;

import com.garsavex.helpers.TwLog;

public final class NullTutorialOverlay implements TutorialOverlay {

    @Override
    public boolean show(Activity activity) {
        TwLog.i(getClass(), "show called for activity: " + activity + ".");
        return false;
    }

    @Override
    public boolean dismiss() {
        TwLog.i(getClass(), "dismiss called.");
        return false;
    }

    @Override
    public boolean isShowing() {
        TwLog.i(getClass(), "isShowing called.");
        return false;
    }

    @Override
    public boolean destroy() {
        TwLog.i(getClass(), "destroy called.");
        return false;
    }
}
