/*
 * Background task that calls the account manager's signOut on the AsyncTask worker thread.
 */
package com.garsavex.account;

import android.os.AsyncTask;

public final class SignOutTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().signOut();

        return null;
    }
}
