package com.garsavex.activities.welcome;

import android.content.Context;

import com.garsavex.models.Language;

import java.util.concurrent.Future;

/**
 * Starts choosing a guide for a language asynchronously and returns its Future for cancellation.
 */
public interface WelcomeGuideSelector {

    public Future<Void> selectGuideAsync(Context applicationContext, Language language);
}
