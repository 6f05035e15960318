/*
 * Maps each restriction mode to the handler class that implements it and resolves stored mode
 * names case-insensitively, returning null instead of throwing for unknown names.
 */
package com.garsavex.preview;

import com.garsavex.helpers.TwLog;

import java.util.Locale;

public enum PreviewRestrictionMode {
    BY_POSITION_IN_POI_LIST(RestrictionByPositionInPoiListHandler.class),
    BY_HOURS_SINCE_GUIDE_DOWNLOAD(RestrictionByHoursSinceGuideDownloadHandler.class),
    BY_MINUTES_OF_GUIDE_USAGE(RestrictionByMinutesOfGuideUsageHandler.class),
    BY_NUMBER_OF_POI_DETAIL_ACCESSES(RestrictionByPoiDetailAccessCountHandler.class);

    private Class<? extends RestrictionModeHandler> mType;

    private PreviewRestrictionMode(Class<? extends RestrictionModeHandler> type) {
        mType = type;
    }

    /**
     * Creates a fresh handler through the class's no-argument constructor on each call; any
     * reflection failure becomes IllegalStateException.
     */
    public RestrictionModeHandler newHandlerInstance() {
        try {
            return mType.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("The PreviewRestrictionModeHandler " +
                    "object could not be instantiated!\n" + "Make sure that " + mType
                    .getSimpleName() + " has an accessible empty constructor.");
        }
    }

    /**
     * Compares the input, upper-cased with Locale.US, to each constant's name; null becomes "NULL"
     * via String.valueOf, so it and any unknown name are logged and give null.
     */
    public static PreviewRestrictionMode nullableValueOf(String name) {
        PreviewRestrictionMode[] modes;
        int length = (modes = values()).length;

        for (int i = 0; i < length; ++i) {
            PreviewRestrictionMode value = modes[i];

            if (value.name().equals(String.valueOf(name).toUpperCase(Locale.US))) {
                return value;
            }
        }

        TwLog.w(PreviewRestrictionMode.class, "Unknown name: " + name);
        return null;
    }
}
