/*
 * A handle to a tutorial overlay that can be shown, dismissed and destroyed, each call reporting a
 * boolean.
 */
package com.garsavex.tutorial;

import android.app.Activity;

public interface TutorialOverlay {

    boolean show(Activity activity);

    boolean dismiss();

    boolean isShowing();

    boolean destroy();
}
