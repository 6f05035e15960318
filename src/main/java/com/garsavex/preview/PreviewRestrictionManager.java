/*
 * Keeps the preview restriction state of the loaded guide in one process-wide instance and
 * forwards app and guide lifecycle events to a mode-specific handler. Loading reads the user's
 * purchase row and the guide's metadata rows from the database and copies the pgr_-prefixed values
 * into a Bundle. For a restrictable, unpurchased guide it also picks the POI display mode, the
 * restriction mode and that mode's handler. Each event hook skips purchased guides, lets the
 * handler report changed bundle values and writes them back to the metadata rows. initialize must
 * run first, and a repeating alarm later reprocesses either all guides through a service or one
 * guide named in intent extras.
 */
package com.garsavex.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.DataController;
import com.garsavex.account.UserAccountManager;
import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideMetaData;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @file PreviewRestrictionManager.java
 * @brief Restriction Manager of Preview guide
 * 
 */
public final class PreviewRestrictionManager {
    /**
     * The key prefix of all the preview guide restriction meta data keys.
     */
    private static final String PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX = "pgr_";
    /**
     * The action to process the metadata of all the guides.
     */
    private static final String INTENT_ACTION_PROCESS_ALL_GUIDES =
            "com.garsavex.preview.intent.action.PROCESS_ALL_GUIDES";
    private static final int GUIDE_PROCESSING_ALARM_REPEAT_INTERVAL_PROD = 600000;
    private static final int GUIDE_PROCESSING_ALARM_REPEAT_INTERVAL_DEV = 10000;
    private static final int GUIDE_PROCESSING_ALARM_ID = 696969696;
    /**
     * The guide id Key string.
     */
    public static final String KEY_GUIDE_ID = "guideId";
    /**
     * The language Key string.
     */
    public static final String KEY_LANGUAGE = "language";
    /**
     * The UserId Key string.
     */
    public static final String KEY_USER_ID = "user_id";
    /**
     * Restriction values of the loaded guide: guideId and language from the first metadata row
     * plus every non-empty pgr_ entry; a null or empty bundle means nothing is loaded.
     */
    private Bundle mMetaDataBundle;
    private Context mApplicationContext;
    /**
     * Set to true before the first scheduling and never reset here, so later loads skip scheduling
     * the alarm again.
     */
    private volatile boolean mIsGuideProcessingAlarmScheduled;
    /**
     * Purchase row for the loaded guide and user; isValue() true is treated as purchased, which
     * turns every restriction check off.
     */
    private CloudGuide mPurchaseState;
    /**
     * Database rows behind mMetaDataBundle; updateMetaDataRecords writes bundle values into these
     * objects and appends rows for new keys.
     */
    private List<GuideMetaData> mMetaDataList;
    private RestrictedPoiDisplayMode mPoiDisplayMode;
    private PreviewRestrictionMode mRestrictionMode;
    /**
     * Chosen from mRestrictionMode and replaced only when a restrictable, unpurchased guide is
     * loaded.
     */
    private RestrictionModeHandler mRestrictionModeHandler;
    /**
     * Guide ids for which a GuideRestrictedEvent was already posted, so the event fires at most
     * once per id; created in initialize.
     */
    private CopyOnWriteArrayList<Integer> mNotifiedRestrictedGuideIds;

    /**
     * the instance of PreviewRestrictionManager
     * @return The only instance
     */
    public static PreviewRestrictionManager getInstance() {
        // Restrictions are loaded lazily for the DataController's current guide, but only after
        // initialize has stored a context and only while no non-empty bundle is loaded.
        if (LazyHolder.INSTANCE.mApplicationContext != null) {
            if (!LazyHolder.INSTANCE.areGuideRestrictionsLoaded()) {
                Guide guide = DataController.getInstance().getCurrentGuide();

                if (guide != null) {
                    try {
                        LazyHolder.INSTANCE.loadGuideRestrictions(guide);
                    } catch (MissingPreviewRestrictionInformationException e) {
                        // With no purchase row the failure is logged and the instance is still
                        // returned, its state left as it was.
                        CrashLogger.getInstance().logException(e);
                    }
                }
            }
        }

        return LazyHolder.INSTANCE;
    }

    /**
     * Must run before restrictions are loaded: it stores the context used by handlers and the
     * alarm, and creates the notified-id list that updateMetaDataRecords reads. Calling it again
     * replaces that list, so guides can be announced again.
     */
    public void initialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }

        // Keeping the application context rather than the passed one avoids holding an Activity in
        // this long-lived singleton.
        mApplicationContext = applicationContext.getApplicationContext();
        mNotifiedRestrictedGuideIds = new CopyOnWriteArrayList<>();
    }

    /**
     * onAlarmTriggered starts the guide processing service when it receives an intent with the
     * action registered here.
     */
    private void scheduleGuideProcessingAlarm() {
        int alarmRepeatInterval = GUIDE_PROCESSING_ALARM_REPEAT_INTERVAL_PROD;

        AlarmScheduler.scheduleAlarm(mApplicationContext, GUIDE_PROCESSING_ALARM_ID,
                new String[]{getClass().getName()}, INTENT_ACTION_PROCESS_ALL_GUIDES,
                GUIDE_PROCESSING_ALARM_REPEAT_INTERVAL_DEV, false, alarmRepeatInterval,
                null);
    }

    private synchronized void setGuideProcessingAlarmScheduled(boolean isScheduled) {
        mIsGuideProcessingAlarmScheduled = isScheduled;
    }

    /**
     * Cloning always ends in CloneNotSupportedException, so the singleton cannot be copied.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Loads restrictions for guideId and language as seen by the signed-in user. Purchase state,
     * metadata list and bundle are always replaced; modes and handler are set only when the bundle
     * has a restriction mode and the guide is unpurchased. An already restricted guide skips
     * handler initialization and alarm scheduling. With no purchase row it throws before any field
     * changes.
     */
    public void loadGuideRestrictions(int guideId, Language language) throws MissingPreviewRestrictionInformationException {
        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        mPurchaseState = loadPurchaseState(guideId, signedInUserId);
        mMetaDataList = loadMetaDataList(guideId, language);
        mMetaDataBundle = loadMetaDataBundle(mMetaDataList);

        if (isGuideRestrictable(mMetaDataBundle) && !isGuidePurchased
                (mPurchaseState)) {
            mPoiDisplayMode = loadPoiDisplayMode(mMetaDataBundle);
            mRestrictionMode = loadRestrictionMode(mMetaDataBundle);
            mRestrictionModeHandler = loadRestrictionModeHandler(mRestrictionMode);

            if (!isGuideRestricted()) {
                // The handler returns true when it changed values in the bundle, and only then are
                // the rows rewritten to the database.
                boolean isMetaDataChanged = mRestrictionModeHandler.initialize(mMetaDataBundle,
                        signedInUserId, mApplicationContext);

                if (isMetaDataChanged) {
                    updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
                }

                if (!mIsGuideProcessingAlarmScheduled) {
                    setGuideProcessingAlarmScheduled(true);
                    scheduleGuideProcessingAlarm();
                }
            }
        }
    }

    /**
     * Passes guide.getLocationId() as the guide id, together with the guide's language, to the
     * main overload.
     */
    public void loadGuideRestrictions(Guide guide) throws MissingPreviewRestrictionInformationException {
        loadGuideRestrictions(guide.getLocationId(), guide.getLanguage());
    }



    /**
     * Acts only when the guide matches the loaded state, which also needs a non-null purchase
     * state and bundle. An unpurchased guide lets its handler clean up first; then all loaded
     * fields are cleared, so areGuideRestrictionsLoaded turns false and the next getInstance
     * reloads the current guide.
     */
    public void clearDeletedGuideRestrictions(Guide guide) {
        if (isCurrentGuide(guide)) {
            if (!mPurchaseState.isValue()) {
                mRestrictionModeHandler.onClearDeletedGuideRestrictions(
                        mApplicationContext, mMetaDataBundle);
            }

            mPurchaseState = null;
            mMetaDataList = null;
            mMetaDataBundle = null;
            mRestrictionMode = null;
            mPoiDisplayMode = null;
            mRestrictionModeHandler = null;
        }
    }

    /**
     * Processes one guide for userId, which need not be the loaded one. Handling runs only for an
     * unpurchased, restrictable guide that is not yet restricted; changed values are persisted,
     * and the manager's fields are replaced only when that guide is the loaded one.
     */
    protected void loadGuideRestrictionsLocally(int guideId, long userId, Language language)
            throws MissingPreviewRestrictionInformationException {
        boolean isCurrentInstanceGuide = isInstanceGuide(guideId, userId, language);
        CloudGuide cloudGuide = loadPurchaseState(guideId, userId);

        // For the loaded guide the fresher purchase row replaces mPurchaseState, even when the
        // guide turns out purchased and nothing else runs.
        if (isCurrentInstanceGuide && cloudGuide != null && cloudGuide != mPurchaseState) {
            mPurchaseState = cloudGuide;
        }

        if (!isGuidePurchased(cloudGuide)) {
            List<GuideMetaData> guideMetaDataList = loadMetaDataList(guideId, language);
            Bundle guideMetaDataBundle = loadMetaDataBundle(guideMetaDataList);

            if (isGuideRestrictable(guideMetaDataBundle) && !isGuideRestricted(cloudGuide,
                    guideMetaDataBundle)) {
                RestrictedPoiDisplayMode poiDisplayMode = loadPoiDisplayMode
                        (guideMetaDataBundle);
                PreviewRestrictionMode restrictionMode = loadRestrictionMode
                        (guideMetaDataBundle);
                RestrictionModeHandler restrictionModeHandler =
                        loadRestrictionModeHandler(restrictionMode);
                boolean isMetaDataChanged = restrictionModeHandler.initialize(guideMetaDataBundle,
                        userId, mApplicationContext);

                if (isMetaDataChanged) {
                    updateMetaDataRecords(guideMetaDataList, guideMetaDataBundle);
                }

                // The loaded-guide check is repeated after initialization, against the manager's
                // state at that moment, before its fields are swapped for the new values.
                boolean isNewInstanceGuide = isInstanceGuide(guideId, userId, language);

                if (isNewInstanceGuide) {
                    mMetaDataBundle = guideMetaDataBundle;
                    mMetaDataList = guideMetaDataList;
                    mPoiDisplayMode = poiDisplayMode;
                    mRestrictionMode = restrictionMode;
                    mRestrictionModeHandler = restrictionModeHandler;
                }
            }
        }
    }

    /**
     * Looks up the row for this user and, for a user id other than 0, falls back to the row stored
     * for user 0. Example: user 42 with only a user-0 row gets that row. With no row at all it
     * throws, carrying the linked user id of the guide's first row if one exists; database errors
     * are wrapped in the same exception.
     */
    private CloudGuide loadPurchaseState(int guideId, long userId) throws
            MissingPreviewRestrictionInformationException {
        CloudGuide cloudGuide;

        try {
            CloudGuideDao cloudGuideDao = DBHelperFactory.getHelper().getCloudGuideDao();
            cloudGuide = cloudGuideDao.getForGuideAndUser(guideId, userId);

            if (cloudGuide == null && userId != 0) {
                cloudGuide = cloudGuideDao.getForGuideAndUser(guideId, 0L);
            }


            if (cloudGuide != null) {
                return cloudGuide;
            } else {
                CloudGuide firstCloudGuide = cloudGuideDao.first(guideId);

                if (firstCloudGuide != null) {
                    throw new MissingPreviewRestrictionInformationException(guideId, userId,
                            firstCloudGuide.getLinkedUserId());
                } else {
                    throw new MissingPreviewRestrictionInformationException(guideId, userId);
                }
            }
        } catch (SQLException e) {
            throw new MissingPreviewRestrictionInformationException(guideId, userId, e);
        }
    }

    /**
     * Rejects ids of 0 or below and a null language up front; database errors become unchecked
     * RuntimeExceptions.
     */
    private List<GuideMetaData> loadMetaDataList(int guideId, Language language) {
        if (guideId <= 0) {
            throw new IllegalArgumentException("The guide id must be greater than 0!");
        }

        if (language == null) {
            throw new IllegalArgumentException("The language must not be null!");
        }

        try {
            return DBHelperFactory.getHelper().getGuideMetaDataDao().getForGuideAndLanguage
                    (guideId, language);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * guideId and language come from the first row, then only keys starting with pgr_ and having a
     * non-empty value are copied. Example: rows pgr_restriction_mode="by_minutes_of_guide_usage",
     * pgr_foo="" and other="x" give guideId, language and pgr_restriction_mode. An empty list
     * gives an empty bundle.
     */
    private Bundle loadMetaDataBundle(List<GuideMetaData> metaDataList) {
        checkMetaDataListAndThrow(metaDataList);
        Bundle metaDataBundle = new Bundle();

        if (!metaDataList.isEmpty()) {
            metaDataBundle.putInt("guideId", metaDataList.get(0).getGuideId());
            metaDataBundle.putString("language", metaDataList.get(0).getLanguage().toString());

            for (GuideMetaData guideMetaData : metaDataList) {
                String key = guideMetaData.getKey();
                String value = guideMetaData.getValue();

                if (key.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX)) {
                    if (!StringUtils.isEmptyString(value)) {
                        metaDataBundle.putString(key, String.valueOf(value));
                    }
                }
            }

            TwLog.d(getClass(), "Dumping restriction bundle:\n" + StringUtils.bundleToString
                    (metaDataBundle));
        }

        return metaDataBundle;
    }

    /**
     * Returns a clone so callers cannot add or remove entries in the manager's own bundle; throws
     * when nothing is loaded.
     */
    public Bundle getMetaDataBundle() {
        checkGuideRestrictionsLoadedAndThrow();
        return (Bundle) mMetaDataBundle.clone();
    }

    public PreviewRestrictionMode getRestrictionMode() {
        checkGuideRestrictionsLoadedAndThrow();
        return mRestrictionMode;
    }

    private RestrictionModeHandler loadRestrictionModeHandler(PreviewRestrictionMode
                                                                      restrictionMode) {
        return restrictionMode.newHandlerInstance();
    }

    /**
     * A missing value becomes "NULL" after String.valueOf and upper-casing, which matches no
     * constant, so missing and unknown modes both fall back to BY_POSITION_IN_POI_LIST. Example:
     * "by_hours_since_guide_download" resolves to BY_HOURS_SINCE_GUIDE_DOWNLOAD.
     */
    private PreviewRestrictionMode loadRestrictionMode(Bundle metaDataBundle) {
        checkMetaDataBundleAndThrow(metaDataBundle);
        String restrictionModeString = String.valueOf(metaDataBundle.getString
                (PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX + "restriction_mode")).toUpperCase
                (Locale.US);
        PreviewRestrictionMode restrictionMode = PreviewRestrictionMode.nullableValueOf
                (restrictionModeString);

        if (restrictionMode == null) {
            restrictionMode = PreviewRestrictionMode.BY_POSITION_IN_POI_LIST;
            TwLog.w(getClass(), "Could not determine restriction mode " +
                    "from the guide database, falling back to: " + restrictionMode.name());
        }

        return restrictionMode;
    }

    /**
     * Same lookup for the display mode of restricted POIs; missing or unknown values fall back to
     * LOCKED.
     */
    private RestrictedPoiDisplayMode loadPoiDisplayMode(Bundle metaDataBundle) {
        checkMetaDataBundleAndThrow(metaDataBundle);
        String poiDisplayModeString = String.valueOf(metaDataBundle.getString
                (PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX + "restricted_poi_list_display_mode"))
                .toUpperCase(Locale.US);
        RestrictedPoiDisplayMode poidisplayMode = RestrictedPoiDisplayMode.nullableValueOf
                (poiDisplayModeString);

        if (poidisplayMode == null) {
            poidisplayMode = RestrictedPoiDisplayMode.LOCKED;
            TwLog.w(getClass(), "Could not determine restricted POI display mode " +
                    "from the guide database, falling back to: " + poidisplayMode.name());
        }

        return poidisplayMode;
    }

    /**
     * Writes the bundle back: each pgr_ key updates the matching row's value, keys with no row
     * become new rows built from the bundle's guideId, tripId and language, and then every row in
     * the list is passed to the DAO's create. The list must not be empty, as its first row
     * supplies the guide id. Non-prefixed keys such as guideId never become rows.
     */
    private void updateMetaDataRecords(List<GuideMetaData> metaDataList, Bundle metaDataBundle) {
        checkMetaDataListAndThrow(metaDataList);
        checkMetaDataBundleAndThrow(metaDataBundle);
        int guideId = metaDataList.get(0).getGuideId();
        Set<String> metaDataBundleKeys = metaDataBundle.keySet();
        // Starts as all bundle keys; skipped keys and keys found among the rows are removed,
        // leaving only those that need new rows.
        Set<String> newKeyCandidates = new HashSet<>(metaDataBundleKeys);

        for (String bundleKey : metaDataBundleKeys) {
            if (!bundleKey.startsWith(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX)) {
                newKeyCandidates.remove(bundleKey);
                continue;
            }

            // Notify only once per guide that it became restricted
            if (!mNotifiedRestrictedGuideIds.contains(guideId) && bundleKey.equals
                    (PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX + "is_guide_restricted_local") && "1"
                    .equals(metaDataBundle.get(bundleKey))) {
                mNotifiedRestrictedGuideIds.add(Integer.valueOf(guideId));
                // The event carries the first row's guide id, trip id and language and goes to the
                // default EventBus.
                GuideRestrictedEvent event = new GuideRestrictedEvent((metaDataList.get(0)).getGuideId(),
                        (metaDataList.get(0)).getTripId(), (metaDataList.get(0)).getLanguage());
                EventBus.getDefault().post(event);
            }

            for (GuideMetaData metaData : metaDataList) {
                if (metaData.getKey().equals(bundleKey)) {
                    metaData.setValue(String.valueOf(metaDataBundle.get(bundleKey)));
                    newKeyCandidates.remove(bundleKey);
                    break;
                }
            }
        }

        for (String newKey : newKeyCandidates) {
            GuideMetaData metaData = new GuideMetaData();
            metaData.setGuideId(metaDataBundle.getInt("guideId"));
            metaData.setTripId(metaDataBundle.getInt("tripId"));
            metaData.setLanguage(Language.valueOf(metaDataBundle.getString
                    ("language")));
            metaData.setKey(newKey);
            metaData.setValue(String.valueOf(metaDataBundle.get(newKey)));
            metaDataList.add(metaData);
        }

        for (GuideMetaData metaData : metaDataList) {
            try {
                DBHelperFactory.getHelper().getGuideMetaDataDao().create(metaData);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void checkGuideRestrictionsLoadedAndThrow() {
        if (!areGuideRestrictionsLoaded()) {
            throw new IllegalStateException("Guide restrictions have not been loaded yet!");
        }
    }

    private static void checkMetaDataBundleAndThrow(Bundle metaDataBundle) {
        if (metaDataBundle == null) {
            throw new IllegalArgumentException("The meta data bundle must not be empty!");
        }
    }

    private static void checkMetaDataListAndThrow(List<GuideMetaData> metaDataList) {
        if (metaDataList == null) {
            throw new IllegalArgumentException("The meta data list must not be empty!");
        }
    }

    /**
     * Loaded means a non-null, non-empty bundle; a guide with no metadata rows never counts as
     * loaded, so getInstance tries again on every call.
     */
    public boolean areGuideRestrictionsLoaded() {
        return mMetaDataBundle != null && !mMetaDataBundle.isEmpty();
    }

    /**
     * Purchased means isValue() is true; a null row raises IllegalArgumentException rather than
     * the declared checked exception.
     */
    private static boolean isGuidePurchased(CloudGuide cloudGuide) throws
            MissingPreviewRestrictionInformationException {
        if (cloudGuide == null) {
            throw new IllegalArgumentException("The purchase state must not be null!");
        }

        return cloudGuide.isValue();
    }

    public boolean isGuideRestrictable() {
        return isGuideRestrictable(mMetaDataBundle);
    }

    /**
     * A guide is restrictable when its bundle has any pgr_restriction_mode value, whether or not
     * that value names a known mode.
     */
    private static boolean isGuideRestrictable(Bundle metaDataBundle) {
        checkMetaDataBundleAndThrow(metaDataBundle);
        return metaDataBundle.containsKey(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX +
                "restriction_mode");
    }

    /**
     * Matches the loaded state when guide id and language are equal and the purchase row is linked
     * to user 0 or to userId. Any exception, for example when nothing is loaded and the bundle or
     * purchase state is null, yields false.
     */
    private boolean isInstanceGuide(int guideId, long userId, Language language) {
        boolean isInstanceGuide = false;

        try {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            int currentGuideId = mMetaDataBundle.getInt("guideId");
            Language currentLanguage = Language.valueOf(mMetaDataBundle.getString("language"));
            long linkedUserId = mPurchaseState.getLinkedUserId();

            if ((linkedUserId == 0 || linkedUserId == userId) && guideId == currentGuideId && language
                    == currentLanguage) {
                isInstanceGuide = true;
            }
        } catch (Exception e) {
        }

        return isInstanceGuide;
    }

    /**
     * Uses getGuideId and the signed-in user, so it matches only while this guide is loaded.
     */
    public boolean isCurrentGuide(Guide guide) {
        return isInstanceGuide(guide.getGuideId(), UserAccountManager.getInstance()
                .getSignedInUserId(), guide.getLanguage());
    }

    public boolean isGuideRestricted() throws MissingPreviewRestrictionInformationException {
        return isGuideRestricted(mPurchaseState, mMetaDataBundle);
    }

    /**
     * Restricted means unpurchased with the local or the remote flag stored as "1"; any other
     * value or a missing flag counts as not set.
     */
    private static boolean isGuideRestricted(CloudGuide purchaseState, Bundle metaDataBundle) throws
            MissingPreviewRestrictionInformationException {
        checkMetaDataBundleAndThrow(metaDataBundle);
        return !isGuidePurchased(purchaseState) && ("1".equals(metaDataBundle
                .getString(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX + "is_guide_restricted_local"))
                || "1".equals(metaDataBundle.getString(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX
                + "is_guide_restricted_remote")));
    }

    public RestrictedPoiDisplayMode getRestrictedPoiDisplayMode() {
        checkGuideRestrictionsLoadedAndThrow();
        return mPoiDisplayMode;
    }

    /**
     * Returns the parsed pgr_restricted_introduction_text_character_count, or Integer.MAX_VALUE
     * when it is missing or not an integer, leaving the text effectively unlimited. Example: "250"
     * gives 250, while "abc" is logged and gives Integer.MAX_VALUE.
     */
    public int getIntroductionTextCharacterLimit() {
        checkGuideRestrictionsLoadedAndThrow();
        String characterCount = mMetaDataBundle.getString(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX +
                "restricted_introduction_text_character_count");
        int characterCountInt = Integer.MAX_VALUE;

        if (characterCount != null) {
            try {
                characterCountInt = Integer.valueOf(characterCount);
            } catch (NumberFormatException e) {
                TwLog.e(getClass(), "Can\'t parse introduction text character limit as integer: " +
                        characterCount);
            }
        }

        return characterCountInt;
    }

    /**
     * Same parsing for the essentials text limit, with Integer.MAX_VALUE for a missing or invalid
     * value.
     */
    public int getEssentialsTextCharacterLimit() {
        checkGuideRestrictionsLoadedAndThrow();
        String characterCount = mMetaDataBundle.getString(PREVIEW_GUIDE_RESTRICTION_KEY_PREFIX +
                "restricted_essentials_text_character_count");
        int characterCountInt = Integer.MAX_VALUE;

        if (characterCount != null) {
            try {
                characterCountInt = Integer.valueOf(characterCount);
            } catch (NumberFormatException e) {
                TwLog.e(getClass(), "Can\'t parse essentials text character limit as integer: " +
                        characterCount);
            }
        }

        return characterCountInt;
    }

    /**
     * Forwards the resume to the handler unless the guide is purchased, and persists the bundle
     * when the handler reports a change. Restrictions must be loaded, since a null purchase state
     * or bundle raises IllegalArgumentException before the handler runs.
     */
    public void onResume() {
        try {
            if (isGuidePurchased(mPurchaseState)) {
                return;
            }
        } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "onResume: ", e);
            CrashLogger.getInstance().logException(e);
        }

        if (isGuideRestrictable(mMetaDataBundle)) {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            boolean isMetaDataChanged = mRestrictionModeHandler.onResume(mMetaDataBundle);

            if (isMetaDataChanged) {
                updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
            }
        }

    }

    /**
     * Same pattern as onResume, passing the pause to the handler's onPause.
     */
    public void onPause() {
        try {
            if (isGuidePurchased(mPurchaseState)) {
                return;
            }
        } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "onPause: ", e);
            CrashLogger.getInstance().logException(e);
        }

        if (isGuideRestrictable(mMetaDataBundle)) {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            boolean isMetaDataChanged = mRestrictionModeHandler.onPause(mMetaDataBundle);

            if (isMetaDataChanged) {
                updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
            }
        }

    }

    /**
     * Same pattern, forwarding the guide opening to the handler.
     */
    public void onGuideOpened() {
        try {
            if (isGuidePurchased(mPurchaseState)) {
                return;
            }
        } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "onGuideOpened: ", e);
            CrashLogger.getInstance().logException(e);
        }

        if (isGuideRestrictable(mMetaDataBundle)) {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            boolean isMetaDataChanged = mRestrictionModeHandler.onGuideOpened(mMetaDataBundle);

            if (isMetaDataChanged) {
                updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
            }
        }

    }

    /**
     * Same pattern for guide closing.
     */
    public void onGuideClosed() {
        try {
            if (isGuidePurchased(mPurchaseState)) {
                return;
            }
        } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "onGuideClosed: ", e);
            CrashLogger.getInstance().logException(e);
        }

        if (isGuideRestrictable(mMetaDataBundle)) {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            boolean isMetaDataChanged = mRestrictionModeHandler.onGuideClosed(mMetaDataBundle);

            if (isMetaDataChanged) {
                updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
            }
        }

    }

    /**
     * Same pattern, forwarding each POI detail view to the handler.
     */
    public void onPoiDetailViewed() {
        try {
            if (isGuidePurchased(mPurchaseState)) {
                return;
            }
        } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "onPoiDetailViewed: ", e);
            CrashLogger.getInstance().logException(e);
        }

        if (isGuideRestrictable(mMetaDataBundle)) {
            checkMetaDataBundleAndThrow(mMetaDataBundle);
            boolean isMetaDataChanged = mRestrictionModeHandler.onPoiDetailViewed(mMetaDataBundle);

            if (isMetaDataChanged) {
                updateMetaDataRecords(mMetaDataList, mMetaDataBundle);
            }
        }

    }

    /**
     * The process-all action starts PreviewRestrictionGuideProcessingService; any other intent
     * must carry guideId, user_id and language extras, and that single guide goes through
     * loadGuideRestrictionsLocally, with a missing purchase row logged rather than thrown.
     */
    public void onAlarmTriggered(Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (INTENT_ACTION_PROCESS_ALL_GUIDES.equals(intentAction)) {
            Intent guideProcessingservice = new Intent(mApplicationContext,
                    PreviewRestrictionGuideProcessingService.class);
            mApplicationContext.startService(guideProcessingservice);
        } else {
            Bundle extras = intent.getExtras();

            if (extras == null || extras.isEmpty()) {
                throw new IllegalArgumentException("Extras must not be empty!");
            }

            int guideId = extras.getInt("guideId");
            long userId = extras.getLong(KEY_USER_ID);
            Language language = Language.valueOf(extras.getString(KEY_LANGUAGE));

            try {
                loadGuideRestrictionsLocally(guideId, userId, language);
            } catch (MissingPreviewRestrictionInformationException e) {
                TwLog.e(getClass(), "onAlarmTriggered: ", e);
                CrashLogger.getInstance().logException(e);
            }
        }

    }

    /**
     * The JVM creates INSTANCE on first access to LazyHolder, and class initialization makes that
     * creation thread-safe.
     */
    private static class LazyHolder {
        private static final PreviewRestrictionManager INSTANCE = new
                PreviewRestrictionManager();
    }
}
