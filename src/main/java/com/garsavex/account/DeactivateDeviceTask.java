/*
 * Background task that asks the account manager to deactivate a device for a user id, with a code
 * and a language, on the AsyncTask worker thread.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.models.Language;

public final class DeactivateDeviceTask extends AsyncTask<Void, Void, Void> {
    private long mUserId;
    private String mCode;
    private UserDevice mDevice;
    private Language mLanguage;

    public DeactivateDeviceTask(long userId, String code, UserDevice device, Language language) {
        mUserId = userId;
        mCode = code;
        mDevice = device;
        mLanguage = language;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().deactivateDevice(mUserId, mCode, mDevice, mLanguage);

        // Fields are cleared after the call; the user id goes back to zero because a primitive
        // long cannot be set to null.
        mUserId = 0;
        mCode = null;
        mDevice = null;
        mLanguage = null;

        return null;
    }
}
