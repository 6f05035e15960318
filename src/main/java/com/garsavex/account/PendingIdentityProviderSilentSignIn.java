/*
 * Immutable snapshot of a silent sign-in that is waiting to be completed: a force flag, the
 * foreground state, a new last-checked session time and a language.
 */
package com.garsavex.account;

import com.garsavex.models.Language;

public final class PendingIdentityProviderSilentSignIn {
    private final boolean mForceSign;
    private final boolean mIsInForeground;
    private final long mNewLastCheckedSessionTime;
    private final Language mLanguage;

    /**
     * Values go into final fields and cannot change after construction, so
     * CompletePendingIdentityProviderSilentSignInTask reads exactly what was captured here.
     */
    public PendingIdentityProviderSilentSignIn(boolean forceSign, boolean isInForeground, long newLastCheckedSessionTime, Language language) {
        mForceSign = forceSign;
        mIsInForeground = isInForeground;
        mNewLastCheckedSessionTime = newLastCheckedSessionTime;
        mLanguage = language;
    }

    public boolean isForceSign() {
        return mForceSign;
    }

    public boolean isInForeground() {
        return mIsInForeground;
    }

    public long getNewLastCheckedSessionTime() {
        return mNewLastCheckedSessionTime;
    }

    public Language getLanguage() {
        return mLanguage;
    }
}
