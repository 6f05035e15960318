/*
 * Constants shared across the app: a notification intent category, a notification platform ID, and
 * activity request and result codes. The remaining constants are integer message codes for the
 * progress and outcome of guide, photo, map, index database and facilities database downloads and
 * deletions. The class is final and holds only static fields.
 */
package com.garsavex;

/**
 * This class provides application-wide constants and variables used by application components.
 */
public final class Garsavex {
    /**
     * Category string that marks notification intents, namespaced under the app's package.
     */
    public static final String GARSAVEX_NOTIFICATION_INTENT_CATEGORY = "com.garsavex.intent.category.GARSAVEX_NOTIFICATION";

    /*
     *  Mobile Notification Platforms
     */
    public static final int MOBILE_NOTIFICATION_PLATFORM_ID = 3;

    /*
     *  Codes for activity results
     */
    public static final int REQUEST_CODE_WEB_PURCHASE = 10;
    /**
     * The two activity codes have different values, 10 and 12343, so a handler can tell the web
     * purchase result from the billing result by number alone.
     */
    public static final int RETURN_CODE_GOOGLE_PLAY_BILLING = 12343;

    /*
     * Messages for download (info)
     */

    public static final int MESSAGE_GUIDE_ADD_DONE = 6;
    /**
     * Message codes are not listed in numeric order; the guide add group uses 3 to 7, and 8
     * signals lack of space.
     */
    public static final int MESSAGE_GUIDE_ADD_FAILED = 7;
    public static final int MESSAGE_GUIDE_DOWNLOAD_PROGRESS = 3;
    public static final int MESSAGE_GUIDE_IMPORT_PROGRESS = 4;
    public static final int MESSAGE_GUIDE_ADD_START = 5;
    public static final int MESSAGE_PHOTO_DOWNLOAD_DONE = 16;
    public static final int MESSAGE_PHOTO_DOWNLOAD_PROGRESS = 14;
    public static final int MESSAGE_PHOTO_DOWNLOAD_FAILED = 17;
    public static final int MESSAGE_PHOTO_DOWNLOAD_START = 15;
    public static final int MESSAGE_MAP_DOWNLOAD_PROGRESS = 10;
    public static final int MESSAGE_MAP_DOWNLOAD_DONE = 12;
    public static final int MESSAGE_MAP_DOWNLOAD_FAILED = 13;
    public static final int MESSAGE_MAP_DOWNLOAD_START = 11;
    public static final int MESSAGE_GUIDE_NODE_INDEX_DB_DOWNLOAD_PROGRESS = 27;
    public static final int MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS = 28;
    public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_DONE = 30;
    public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_FAILED = 31;
    public static final int MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START = 29;
    public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_FAILED = 32;
    public static final int MESSAGE_GUIDE_NODE_INDEX_DB_UNPACK_PROGRESS = 26;
    public static final int MESSAGE_NO_SPACE_LEFT = 8;
    /**
     * The only negative code, so it cannot clash with any other message here.
     */
    public static final int MESSAGE_VACUUMING_DATABASE = -1;
    public static final int MESSAGE_DELETION_DONE = 22;
    public static final int MESSAGE_DOWNLOAD_OPERATION_DONE = 25;
    public static final int MESSAGE_DELETION_FAILED = 23;
    public static final int MESSAGE_DELETION_PROGRESS = 21;
    public static final int MESSAGE_DELETION_MAP_START = 20;
    public static final int MESSAGE_DELETION_PHOTO_START = 19;
    public static final int MESSAGE_DELETION_GUIDE_START = 18;
    public static final int MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START = 33;
    public static final int MESSAGE_OPERATION_CANCELED = 24;
    public static final int MESSAGE_MAP_META_DOWNLOAD_PROGRESS = 35;
    public static final int MESSAGE_MAP_MAIN_PACKAGE_DOWNLOAD_PROGRESS = 37;
    public static final int MESSAGE_MAP_COUNTRY_OVERVIEW_DOWNLOAD_PROGRESS = 36;
    public static final int MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_1 = 39;
    public static final int MESSAGE_MAP_NAVIGATION_INDEX_DOWNLOAD_PROGRESS_2 = 40;
    public static final int MESSAGE_MAP_TEXTURES_DOWNLOAD_PROGRESS = 38;
    /**
     * Facilities database codes 35 to 41 reuse values of the map download codes above. For
     * example, 36 is both this constant and MESSAGE_MAP_COUNTRY_OVERVIEW_DOWNLOAD_PROGRESS, so a
     * message's number alone does not say which of the two it is.
     */
    public static final int MESSAGE_FACILITIES_DB_DOWNLOAD_PROGRESS = 36;
    public static final int MESSAGE_FACILITIES_DB_IMPORT_PROGRESS = 37;
    public static final int MESSAGE_FACILITIES_DB_ADD_DONE = 39;
    public static final int MESSAGE_FACILITIES_DB_ADD_START = 38;
    public static final int MESSAGE_FACILITIES_DB_UNPACK_PROGRESS = 35;
    public static final int MESSAGE_FACILITIES_DB_UNPACK_FAILED = 41;
    public static final int MESSAGE_FACILITIES_DB_ADD_FAILED = 40;
    /**
     * 41 and 42 each appear twice as well: MESSAGE_FACILITIES_DB_UNPACK_FAILED is also 41 and
     * MESSAGE_DELETION_FACILITIES_DB_START is also 42.
     */
    public static final int MESSAGE_MAP_PROVIDER_INITIALIZATION_START = 41;
    public static final int MESSAGE_MAP_PROVIDER_INITIALIZATION_FINISH = 42;
    public static final int MESSAGE_DELETION_FACILITIES_DB_START = 42;
    public static final int MESSAGE_MAP_FILES_COUNT = 43;
    /**
     * 34 is not used by any other constant here.
     */
    public static final int MESSAGE_GUIDE_PURCHASE_CREATED_COUPON = 34;

}
