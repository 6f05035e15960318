/*
 * Runs code verification off the main thread by passing the code, the country ISO value and the
 * language to the UserAccountManager singleton, then clearing its fields.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class VerifyCodeTask extends AsyncTask<Void, Void, Void> {

    private String mCode;

    private String mCountryIso;

    private Language mLanguage;

    public VerifyCodeTask(String code, String countryIso, Language language) {
        mCode = code;
        mCountryIso = countryIso;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance()
                .verifyCode(mCode, mCountryIso, mLanguage);

        // Released once the call returns so the finished task keeps no reference to them.
        mCode = null;
        mCountryIso = null;
        mLanguage = null;

        return null;
    }
}
