package com.garsavex.migration;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.PoiListChapterDao;
import com.garsavex.database.dao.PoiListDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PoiList;
import com.garsavex.models.PoiListChapter;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Performs the following actions:
 * <ul>
 * <li>Creates PlaceList with the name of the Guide for each of the distinct guides the user has purchased.</li>
 * <li>If there is a POI list for the guide, it adds the content to the newly created PlaceList as POIs.</li>
 * </ul>
 */
public class TripPlannerToPlaceListMigrationHandler implements MigrationManager.MigrationHandler {
    TripPlannerToPlaceListMigrationHandler() {
    }

    @Override
    public void migrate(final Context context) throws SQLException {
        final DatabaseHelper databaseHelper = DBHelperFactory.getHelper();
        final PoiListDao poiListDao = databaseHelper.getPoiListDao();
        final PoiListChapterDao poiListItemDao = databaseHelper.getPoiListChapterDao();
        final GuidePurchaseStateDao guidePurchaseStateDao = databaseHelper.getGuidePurchaseStateDao();
        final TextsDao textsDao = databaseHelper.getTextsDao();

        // The app language is preferred over the other languages downloaded for a guide
        final Language appLanguage = LanguageManager.getInstance().getAppLanguage();

        // Create the user's guide list, with the guide names...
        databaseHelper.doInTransactionIfSupported(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                final long userId = UserAccountManager.getInstance().getSignedInUserId();

                // Get all the downloaded guides for each language
                final List<GuidePurchaseState> guidePurchaseStateList = guidePurchaseStateDao.queryForAll();
                // A null result from queryForAll is treated the same as an empty one, so the
                // migration becomes a no-op.
                int numberOfGuidePurchases = guidePurchaseStateList != null ? guidePurchaseStateList.size() : 0;
                if (numberOfGuidePurchases == 0) {
                    // No guide purchased, so no need for the migration
                    TwLog.i(getClass(), "The user has no guides, skipping migration.");
                } else {
                    // Put the guides and their downloaded languages in a map.
                    final HashMap<Integer, Set<Language>> guideToDownloadedLanguageMap = new HashMap<>();

                    // Several purchase rows may share a guide id, one per downloaded language;
                    // they collapse into one map entry, so each guide gets at most one list.
                    for (GuidePurchaseState guidePurchaseState : guidePurchaseStateList) {
                        // Create a unique list of each guide...
                        Integer guideId = guidePurchaseState.getGuideId();
                        Set<Language> languages = guideToDownloadedLanguageMap.get(guideId);
                        if (languages == null) {
                            languages = new HashSet<>();
                            languages.add(guidePurchaseState.getLanguage());
                            guideToDownloadedLanguageMap.put(guideId, languages);
                        } else {
                            languages.add(guidePurchaseState.getLanguage());
                        }
                    }

                    TwLog.i(getClass(), "Found " + guideToDownloadedLanguageMap.size() + " distinct guides downloaded.");
                    final Set<Integer> guideIds = guideToDownloadedLanguageMap.keySet();

                    // Migrate each guide
                    for (Integer guideId : guideIds) {
                        final Set<Language> languages = guideToDownloadedLanguageMap.get(guideId);

                        // pick the best available language
                        final Language bestLanguage;
                        // The app language wins whenever the guide was downloaded in it, otherwise
                        // the set's iteration order decides, so the choice among other languages
                        // is not stable.
                        if (languages.contains(appLanguage)) {
                            bestLanguage = appLanguage;
                        } else {
                            // Contains at least one element, so it will be okay here if we take any language
                            bestLanguage = languages.iterator().next();
                        }

                        // Skip guides that already have trips
                        if (TripPlannerDataHelper.hasAnyPlaceLists(guideId, userId)) {
                            TwLog.i(getClass(), "Guide " + guideId + " already has trips, skipping it...");
                            continue;
                        }

                        // Get the name of the guide, then create a trip with its name
                        final String name = textsDao.getName(guideId, guideId, 0, bestLanguage);

                        // Without a name no list is created, so any legacy POIs for this guide
                        // stay unmigrated.
                        if (TextUtils.isEmpty(name)) {
                            // Couldn't get a name, so skip the migration for this guide
                            TwLog.w(getClass(), "Could not find name for guide " + guideId + " in " + bestLanguage + ". Skipping migration...");
                            continue;
                        }

                        // Now add the guide and its POIs as a trip...
                        final PlaceList defaultTrip = TripPlannerDataHelper.createMyDestinationList(
                                guideId, userId, name, bestLanguage, context, false);

                        TwLog.i(getClass(), "Created default and My Pins trip for " + name + ".");

                        // Retrieve the old default poi list for the trip if there's one
                        final PoiList poiList = poiListDao.getFor(guideId);
                        if (poiList == null) {
                            // No POIs saved for the trip
                            TwLog.i(getClass(), "No legacy Trip Planner found for " + name + ".");
                            continue;
                        }

                        // There is a TripPlanner for the guide(trip)
                        final List<PoiListChapter> poiListChapters = poiListItemDao.getChapters(poiList);
                        int countOldTripPlanner = poiListChapters.size();

                        // Add each POI to the PlaceList
                        for (int i = 0; i < countOldTripPlanner; ++i) {
                            TripPlannerDataHelper.addPoiToPlaceList(poiListChapters.get(i), defaultTrip);
                        }
                        TwLog.i(getClass(), "Migrated legacy Trip Planner with " + countOldTripPlanner + " POIs for " + name + " to default trip.");
                    }
                }

                return null;
            }
        });
    }
}
