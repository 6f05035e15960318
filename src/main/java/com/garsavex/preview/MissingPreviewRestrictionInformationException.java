/*
 * Builds the error raised when a guide's preview restriction information can't be loaded because
 * the guide isn't linked to the expected user.
 */
package com.garsavex.preview;

public class MissingPreviewRestrictionInformationException extends Exception
{
    public MissingPreviewRestrictionInformationException(int guideId, long attemptedUserId, long actualUserId, Throwable throwable)
    {
        // A negative actualUserId drops the middle clause, so guide 5, attempted user 7, actual
        // user 9 adds ". Guide actually linked to user with ID 9" but actual -1 adds nothing.
        super("Guide with ID " + guideId + " does not appear to be linked to user with ID " + attemptedUserId + (actualUserId > -1 ? ". Guide actually linked to user with ID " + actualUserId : "") + ". Could not load preview restriction information!", throwable);
    }

    public MissingPreviewRestrictionInformationException(int guideId, long attemptedUserId, Throwable throwable)
    {
        // -1 marks the actual user as unknown.
        this(guideId, attemptedUserId, -1L, throwable);
    }

    public MissingPreviewRestrictionInformationException(int guideId, long attemptedUserId, long actualUserId)
    {
        this(guideId, attemptedUserId, actualUserId, null);
    }

    public MissingPreviewRestrictionInformationException(int guideId, long attemptedUserId)
    {
        this(guideId, attemptedUserId, -1L, null);
    }
}
