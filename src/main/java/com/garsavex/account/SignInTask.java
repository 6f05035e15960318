/*
 * Background task that passes a provider, an email, a location, a country ISO code, an interactive
 * flag and a language to the account manager's signIn, then resets every field.
 */
package com.garsavex.account;

import android.location.Location;
import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class SignInTask extends AsyncTask<Void, Void, Void> {
    private IdentityProvider mProvider;
    private String mEmail;
    private Location mLocation;
    private String mCountryIso;
    private boolean mIsInteractive;
    private Language mLanguage;

    /**
     * The constructor is package-private, so only code in this package can create the task.
     */
    SignInTask(IdentityProvider provider, String email, Location location, String countryIso, boolean isInteractive, Language language) {
        mProvider = provider;
        mEmail = email;
        mLocation = location;
        mCountryIso = countryIso;
        mIsInteractive = isInteractive;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().signIn(mProvider, mEmail, mLocation, mCountryIso, mIsInteractive, mLanguage);

        mProvider = null;
        mEmail = null;
        mLocation = null;
        mCountryIso = null;
        // The flag goes back to false, so the finished task keeps no state from the request.
        mIsInteractive = false;
        mLanguage = null;

        return null;
    }
}
