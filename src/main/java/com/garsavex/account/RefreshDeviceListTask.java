/*
 * Background task that asks the account manager to refresh the device list in the given language,
 * then drops its reference to the language.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class RefreshDeviceListTask extends AsyncTask<Void, Void, Void> {
    private Language mLanguage;

    public RefreshDeviceListTask(Language language) {
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().refreshDeviceList(mLanguage);

        mLanguage = null;

        return null;
    }
}
