/*
 * Background task that passes an email, a location, a country ISO code and a language to the
 * account manager's sendSignupEmail, then clears its fields.
 */
package com.garsavex.account;

import android.location.Location;
import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class SendSignUpEmailTask extends AsyncTask<Void, Void, Void> {
    private String mEmail;
    private Location mLocation;
    private String mCountryIso;
    /**
     * Package-private, unlike the other fields, so code in this package can read or replace it
     * directly.
     */
    Language mLanguage;

    public SendSignUpEmailTask(String email, Location location, String countryIso, Language language) {
        mEmail = email;
        mLocation = location;
        mCountryIso = countryIso;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().sendSignupEmail(mEmail, mLocation, mCountryIso, mLanguage);
        mEmail = null;
        mLocation = null;
        mCountryIso = null;
        mLanguage = null;

        return null;
    }
}
