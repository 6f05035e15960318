/*
 * Immutable event reporting a failed password reset, with the user id involved, an error message
 * and a numeric error code.
 */
package com.garsavex.account;

public final class ResetPasswordFailedEvent {
    private final long mUserId;
    private final String mErrorMessage;
    private final int mErrorCode;

    /**
     * Values are stored as given, with no validation.
     */
    public ResetPasswordFailedEvent(long userId, String errorMessage, int errorCode) {
        mUserId = userId;
        mErrorMessage = errorMessage;
        mErrorCode = errorCode;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
