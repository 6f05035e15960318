/*
 * Background task that calls the account manager's clearDataAsync from the AsyncTask worker
 * thread; it takes no inputs.
 */
package com.garsavex.account;

import android.os.AsyncTask;

public class ClearDataTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance().clearDataAsync();
        return null;
    }
}
