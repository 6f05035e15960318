/*
 * Runs one user data update off the main thread: the constructor stores the new data, the request
 * and the request code, and doInBackground passes all three to the UserAccountManager singleton
 * and then drops them.
 */
package com.garsavex.account;

import android.os.AsyncTask;

import com.garsavex.network.api.UpdateUserDataRequest;

public final class UpdateUserDataTask extends AsyncTask<Void, Void, Void> {

    private UserData mUpdatedUserData;

    private UpdateUserDataRequest mUpdateUserDataRequest;

    private String mRequestCode;

    public UpdateUserDataTask(UserData updatedUserData, UpdateUserDataRequest updateUserDataRequest,
                              String requestCode) {
        mUpdatedUserData = updatedUserData;
        mUpdateUserDataRequest = updateUserDataRequest;
        mRequestCode = requestCode;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserAccountManager.getInstance()
                .updateUserData(mUpdatedUserData, mUpdateUserDataRequest, mRequestCode);

        // Cleared after the call so the finished task no longer keeps these objects reachable.
        mUpdatedUserData = null;
        mUpdateUserDataRequest = null;
        mRequestCode = null;

        return null;
    }
}
