/*
 * Signals that a sync down finished and records the user id it ran for.
 */
package com.garsavex.guide;

public class SyncDownSuccessfulEvent
{
    private final long mUserId;

    public SyncDownSuccessfulEvent(final long userId)
    {
        mUserId = userId;
    }

    public long getUserId()
    {
        return mUserId;
    }
}
