package com.garsavex.guide;

/**
 * Posted when a package could not be acquired, with the error code and message.
 */
public final class AcquirePackageFailedEvent
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public AcquirePackageFailedEvent(final int errorCode, final String errorMessage)
    {
        // Immutable once built, so one instance can be handed to every receiver unchanged.
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public String getErrorMessage()
    {
        return mErrorMessage;
    }
}
