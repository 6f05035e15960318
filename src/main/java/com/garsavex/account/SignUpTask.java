/*
 * Background task that passes sign-up inputs to the account manager's signUp on the AsyncTask
 * worker thread: user id, code, identity provider, username, location, country ISO code,
 * newsletter choice and language.
 */
package com.garsavex.account;

import android.location.Location;
import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class SignUpTask extends AsyncTask<Void, Void, Void> {
    private long mUserId;
    private IdentityProvider mIdentityProvider;
    private String mCode;
    private String mUsername;
    private Location mLocation;
    private String mCountryIso;
    private boolean mNewsletterChecked;
    private Language mLanguage;

    /**
     * Here the provider comes before the code.
     */
    public SignUpTask(long userId, IdentityProvider provider, String code, String username, Location location, String countryIso, boolean newsletterChecked, Language language) {
        mUserId = userId;
        mIdentityProvider = provider;
        mCode = code;
        mUsername = username;
        mLocation = location;
        mCountryIso = countryIso;
        mNewsletterChecked = newsletterChecked;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // signUp takes the code before the provider, the reverse of the constructor's order; keep
        // both call sites aligned when editing either one.
        UserAccountManager.getInstance().signUp(
                mUserId,
                mCode,
                mIdentityProvider,
                mUsername,
                mLocation,
                mCountryIso,
                mNewsletterChecked,
                mLanguage);

        // Every field is reset afterwards, primitives to zero or false, so the finished task keeps
        // no sign-up data.
        mUserId = 0;
        mIdentityProvider = null;
        mCode = null;
        mUsername = null;
        mLocation = null;
        mCountryIso = null;
        mNewsletterChecked = false;
        mLanguage = null;

        return null;
    }
}
