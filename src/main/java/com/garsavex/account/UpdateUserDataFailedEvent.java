/*
 * Immutable event reporting a failed user-data update. It carries the attempted UserData, a
 * request code string, an error message and a numeric error code.
 */
package com.garsavex.account;

public final class UpdateUserDataFailedEvent {
    private final UserData mUpdatedUserData;
    /**
     * Same string type as the request code in UpdateUserDataSuccessfulEvent, so either outcome can
     * be compared against one request.
     */
    private final String mRequestCode;
    private final String mErrorMessage;
    private final int mErrorCode;

    public UpdateUserDataFailedEvent(UserData updatedUserData, String requestCode, String errorMessage, int errorCode) {
        mUpdatedUserData = updatedUserData;
        mRequestCode = requestCode;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    public UserData getUpdatedUserData() {
        return mUpdatedUserData;
    }

    public String getRequestCode() {
        return mRequestCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
