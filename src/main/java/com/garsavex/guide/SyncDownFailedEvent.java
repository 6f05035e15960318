package com.garsavex.guide;

/**
 * Posted when a down sync failed, with the error code and message.
 */
public final class SyncDownFailedEvent
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public SyncDownFailedEvent(final int errorCode, final String errorMessage)
    {
        // Stores the values as given; a null message stays null.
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
