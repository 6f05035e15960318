/*
 * Immutable event reporting a failed user-input check. It carries the error message and code along
 * with the user id, username and password that were checked.
 */
package com.garsavex.account;

public final class CheckUserInputFailedEvent {
    private final String mErrorMessage;
    private final int mErrorCode;
    private final long mUserId;
    private final String mUsername;
    private final String mPassword;

    /**
     * Every argument is stored as given, with no null or range checks.
     */
    public CheckUserInputFailedEvent(String errorMessage, int errorCode, long userId, String username, String password) {
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
        mUserId = userId;
        mUsername = username;
        mPassword = password;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
