/*
 * Contract for showing a splash screen on a root view, cancelling its callbacks and reporting its
 * minimum duration.
 */
package com.garsavex.view;

import android.view.View;

import com.garsavex.models.Language;

public interface SplashScreenPresenter {

    void showSplashScreen(View rootView, Language language);

    void removeCallbacks();

    long getMinimumSplashScreenDurationMilliseconds();
}
