package com.garsavex.preview;

import com.garsavex.models.Guide;
import com.garsavex.models.Language;

/**
 * Event that informs all subscribers that a guide is restricted.
 */
public class GuideRestrictedEvent
{
    private int mGuideId;
    private int mTripId;
    private Language mLanguage;

    /**
     * Values are stored as given; a null language only ever matches a guide whose language is also
     * null.
     */
    public GuideRestrictedEvent(int guideId, int tripid, Language language)
    {
        mGuideId = guideId;
        mTripId = tripid;
        mLanguage = language;
    }

    public int getGuideId()
    {
        return mGuideId;
    }

    /**
     * @return the tripId
     */
    public int getTripId()
    {
        return mTripId;
    }

    public Language getLanguage()
    {
        return mLanguage;
    }

    /**
     * Checks if the restriction is for given guide
     *
     * @param guide The guide to check against
     * @return True if the restriction is for given guide, false otherwise
     */
    public boolean isForGuide(Guide guide)
    {
        // All three fields must match; the language is compared by reference, so an equal but
        // distinct Language instance does not match. A null guide throws NullPointerException.
        return guide.getGuideId() == mGuideId && guide.getTripId() == mTripId && guide.getLanguage() == mLanguage;
    }
}
