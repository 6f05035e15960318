package com.garsavex.helpers;

/**
 * Enumerates all supported operating systems.
 */
public enum Platform {

    /**
     * Indicates that there is no known platform.
     */
    NONE(-1, -1, "N/A"),

    /**
     * iOS.
     */
    IOS(1, 1, "iOS"),

    /**
     * Android OS.
     */
    ANDROID(2, 3, "Android"),

    /**
     * Windows OS.
     */
    WINDOWS(3, 16, "Windows");

    /**
     * Integer id of the platform.
     */
    private final int mId;

    /**
     * Partner id of the platform, separate from mId; for example ANDROID has id 2 but partner id
     * 3.
     */
    private final int mPartnerId;

    /**
     * A textual title of the platform.
     */
    private final String mName;

    private Platform(final int id, final int partnerId, final String title) {
        mId = id;
        mPartnerId = partnerId;
        mName = title;
    }

    /**
     * Returns the id of the partner for this platform.
     *
     * @return The id of the partner for this platform.
     */
    public int getPartnerId() {
        return mPartnerId;
    }

    /**
     * Returns the id of the platform.
     *
     * @return the id of the platform.
     */
    public int getId() {
        return mId;
    }

    /**
     * Given the id of the partner, will return the platform that it refers to. If it does not
     * refer to any returns {@link #NONE}.
     *
     * @param id The id of the partner for which to return the platform.
     * @return The platform matching the provided partner id.
     */
    public static Platform fromPartnerId(final int id) {
        // Linear scan over the constants in declaration order; the first match wins and an unknown
        // id gives NONE. NONE itself matches -1.
        Platform result = NONE;
        final Platform[] values = values();
        for (final Platform value : values) {
            if (id == value.mPartnerId) {
                result = value;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the enum matching the provided id or {@link #NONE} if no match could be found.
     *
     * @param id The id matching this enum.
     * @return The platform matching the provided id if found, otherwise {@link #NONE}.
     */
    public static Platform fromId(final int id) {
        // Same scan as fromPartnerId, but by platform id; -1 also maps to NONE.
        Platform result = NONE;
        final Platform[] values = values();
        for (final Platform value : values) {
            if (id == value.mId) {
                result = value;
                break;
            }
        }
        return result;
    }

    /**
     * Returns the name of the platform.
     *
     * @return A textual title of the platform.
     */
    @Override
    public String toString() {
        return mName;
    }

}
