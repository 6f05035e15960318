/*
 * Carries the error code and message of a failed trip sync; both are final and set once, and the
 * message is not checked for null.
 */
package com.garsavex.activities.tripplanner;

public final class TripSyncFailedEvent {

    private final int mErrorCode;
    private final String errorMessage;

    public TripSyncFailedEvent(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
