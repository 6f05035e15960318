package com.garsavex.preview;

import android.content.Context;
import android.os.Bundle;

/**
 * Interface which must be implemented by every handler to handle
 * the guide restriction mode.
 */
public interface RestrictionModeHandler {

    /**
     * Initializes the handling of this type of guide restriction, e.g. by scheduling the required alarms.
     *
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     * @param userId The userId to use for the alarm
     * @param context A context
     * @return true if there might be a further asynchronous event which must be handled before the download is success-
     * fully completed. Otherwise, false.
     */
    public boolean initialize(final Bundle customData, final long userId, final Context context);

    /**
     * Handling the event "onResume"
     *
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     * @return true if there might be a further asynchronous event which must be handled before the download is success-
     * fully completed. Otherwise, false.
     */
    public boolean onResume(final Bundle customData);

    /**
     * Handling the event "onPause".
     *
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     * @return true if there might be a further asynchronous event which must be handled before the download is success-
     * fully completed. Otherwise, false.
     */
    public boolean onPause(final Bundle customData);

    /**
     * Handling the event "onGuideOpened"
     *
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     * @return true if there might be a further asynchronous event which must be handled before the download is success-
     * fully completed. Otherwise, false.
     */
    public boolean onGuideOpened(final Bundle customData);

    /**
     * Handling the event "onGuideClosed"
     *
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     * @return true if there might be a further asynchronous event which must be handled before the download is success-
     * fully completed. Otherwise, false.
     */
    public boolean onGuideClosed(final Bundle customData);

    /**
     * Handling the event "onPoiDetailViewed"
     *
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     * @return true if there might be a further asynchronous event which must be handled before the download is success-
     * fully completed. Otherwise, false.
     */
    public boolean onPoiDetailViewed(final Bundle customData);

    /**
     * Restrictions and alarms for deleted guides must be cleared through this method.
     *
     * @param context    A context
     * @param customData The custom data of the downloaded guide. This data is part of the meta data bundle.
     */
    public void onClearDeletedGuideRestrictions(final Context context, final Bundle customData);

}
