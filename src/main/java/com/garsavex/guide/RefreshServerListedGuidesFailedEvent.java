package com.garsavex.guide;

/**
 * Posted when the server listed guides could not be refreshed, with the error code and message.
 */
public final class RefreshServerListedGuidesFailedEvent
{
    private final int mErrorCode;
    private final String mErrorMessage;

    public RefreshServerListedGuidesFailedEvent(final int errorCode, final String errorMessage)
    {
        // The code and message are kept exactly as passed; neither is validated or translated
        // here.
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
