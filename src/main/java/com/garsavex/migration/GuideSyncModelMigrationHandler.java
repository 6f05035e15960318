/*
 * Converts each GuidePurchaseState row into CloudGuide and CloudGuideLanguage rows and then
 * empties the old purchase tables. Rows are grouped by guide ID, so each guide yields one
 * CloudGuide with one language entry per row that passes the checks. Rows without a purchase
 * state, location type or non-blank name are skipped with a warning. When a guide has several
 * rows, the earliest non-null photo and street-index timestamps win, the value flag is OR-ed, and
 * the fallback name moves to a row whose guide download date is before the preceding entry's. All
 * of this runs in one callable handed to doInTransactionIfSupported.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.alarm.AlarmScheduler;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.CloudGuideDao;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.dao.GuidePurchaseStateDao;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.database.dao.TextsDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.CloudGuide;
import com.garsavex.models.CloudGuideLanguage;
import com.garsavex.models.GuidePurchaseState;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Handles the migration of guides based on GuidePurchaseState to CloudGuide and CloudGuideLanguage and thereafter wipe out all data related to purchases/guide sync.
 *
 */
public class GuideSyncModelMigrationHandler implements MigrationManager.MigrationHandler {

   @Override
   public void migrate(final Context context) throws SQLException {

      DatabaseHelper databaseHelper = DBHelperFactory.getHelper();

      final GuidePurchaseStateDao purchaseStateDao = databaseHelper.getGuidePurchaseStateDao();
      final LocationDao locationDao = databaseHelper.getLocationDao();
      final TextsDao textsDao = databaseHelper.getTextsDao();
      final CloudGuideDao guideDao = databaseHelper.getCloudGuideDao();
      final CloudGuideLanguageDao guideLanguageDao = databaseHelper.getCloudGuideLanguageDao();

      // The conversion and the final deletes sit in one callable so they reach the transaction
      // helper as a single unit.
      final Callable<Object> migrationAction = new Callable<Object>() {
         @Override
         public Object call() throws Exception {

            List<GuidePurchaseState> guidePurchaseStateList = purchaseStateDao.queryForAll();

            // A null result from queryForAll is treated like an empty table.
            final int guidePurchaseStateListSize = (guidePurchaseStateList != null ? guidePurchaseStateList.size() : 0);

            // With no rows nothing is created and the old purchase tables are left as they are.
            if (guidePurchaseStateListSize == 0) {
               TwLog.i(getClass(), "The user has no guides, skipping migration.");
            }

            else {

               // guideMap holds one CloudGuide per guide ID, and languageMap maps that same
               // instance to its collected language entries. Both are sized to the row count,
               // which bounds the number of guides.
               Map<Integer, CloudGuide> guideMap = new HashMap<>(guidePurchaseStateListSize);
               Map<CloudGuide, List<CloudGuideLanguage>> languageMap = new HashMap<>(guidePurchaseStateListSize);

               for (int i = 0; i < guidePurchaseStateListSize; i++) {
                  final GuidePurchaseState purchaseState = guidePurchaseStateList.get(i);
                  final Integer guideId = purchaseState.getGuideId();
                  final Language language = purchaseState.getLanguage();

                  // remove local alarms (just to make sure, they should no be there)
                  AlarmScheduler.cancelAlarm(context, (guideId + "0" + language).hashCode(),
                     new String[]{PreviewRestrictionManager.class.getName()},
                     PreviewRestrictionMode.BY_HOURS_SINCE_GUIDE_DOWNLOAD.name());

                  // Every row, even one skipped below, has had its alarm cancelled by now. The
                  // alarm ID is the hash of the concatenated guide ID, "0" and the language's
                  // string form, so guide 12 hashes a string starting with "120".
                  final LocationType locationType = locationDao.getLocationType(guideId);
                  // rows without a purchase state are skipped
                  final GuidePurchaseState.PurchaseState state = purchaseState.getState();

                  // The checks run in this order, so a row missing both the state and the location
                  // type is logged only for the missing state.
                  if (state == null) {
                     TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no PurchaseState is set for it! Skipping row with guide ID " + guideId +
                             " and language " + language + ".");
                     continue;
                  }

                  else if (locationType == null) {
                     TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no LocationType could be found for it in Location! Skipping row with guide ID " + guideId +
                             " and language " + language + ".");
                     continue;
                  }

                  // The name must be non-blank in this row's language. A guide whose every row
                  // fails a check gets no CloudGuide at all.
                  final String guideName = textsDao.getName(guideId, guideId, 0, language);

                  if (guideName == null || guideName.trim().isEmpty()) {
                     TwLog.w(getClass(), "Inconsistent state, GuidePurchaseStates exists, but no name could be found for it in LocationLanguage! Skipping row with guide ID " + guideId +
                             " and language " + language + ".");
                     continue;
                  }

                  // while data are shared between the different languages of a guide, dates are not
                  final Date timestampPhotos = purchaseState.getTimestampPhotos();
                  final Date timestampNodeIndex = purchaseState.getTimestampNodeIndex();
                  // Rows with the same guide ID share one CloudGuide. Its fields come from the
                  // first row that passes the checks, and later rows only merge into it.
                  CloudGuide cloudGuide = guideMap.get(guideId);

                  final List<CloudGuideLanguage> cloudGuideLanguageList;

                  // The first valid row fixes the location type and seeds the timestamps, value
                  // flag and fallback name. The guide starts unlinked (user ID 0, no email) and
                  // not deleted.
                  if (cloudGuide == null) {
                     cloudGuide = new CloudGuide();
                     cloudGuide.setGuideId(guideId);
                     cloudGuide.setLocationType(locationType);
                     cloudGuide.setLinkedUserId(0L);
                     cloudGuide.setLinkedUserEmail(null);
                     cloudGuide.setIsValue(!purchaseState.isFree());
                     cloudGuide.setIsDeleted(false);
                     cloudGuide.setLastDownloadedPhotos(timestampPhotos);
                     cloudGuide.setLastDownloadedStreetIndex(timestampNodeIndex);
                     cloudGuide.setFallbackName(guideName);

                     // The capacity allows one entry per known language.
                     cloudGuideLanguageList = new ArrayList<>(Language.values().length);

                     guideMap.put(guideId, cloudGuide);
                     languageMap.put(cloudGuide, cloudGuideLanguageList);
                  }

                  // merge timestamps, value state
                  else {

                     Date existingTimestampPhotos = cloudGuide.getLastDownloadedPhotos();

                     // Keeps the earlier photo timestamp: an existing 500 ms and a new 300 ms give
                     // 300 ms. A null new value leaves the existing one, and a null existing value
                     // takes the new one. Date.compareTo returns -1 exactly when this date is
                     // before the other.
                     if (timestampPhotos != null && (existingTimestampPhotos == null || timestampPhotos.compareTo(existingTimestampPhotos) == -1)) {
                        cloudGuide.setLastDownloadedPhotos(timestampPhotos);
                     }
                     Date existingTimestampNodeIndex = cloudGuide.getLastDownloadedStreetIndex();

                     // The same earliest-wins rule applies to the street index timestamp.
                     if (timestampNodeIndex != null && (existingTimestampNodeIndex == null || timestampNodeIndex.compareTo(existingTimestampNodeIndex) == -1)) {
                        cloudGuide.setLastDownloadedStreetIndex(timestampNodeIndex);
                     }

                     // the resulting guide is a "value" guide if at least one of the languages is not free
                     cloudGuide.setIsValue(cloudGuide.isValue() || !purchaseState.isFree());

                     cloudGuideLanguageList = languageMap.get(cloudGuide);
                  }

                  Date lastDownloadedGuide = purchaseState.getTimestampGuide();

                  // A missing guide download date becomes the current time, so the row still
                  // migrates. Being the current time, it is not before any past date in the
                  // fallback comparison below.
                  if (lastDownloadedGuide == null) {
                     TwLog.w(getClass(), "Found inconsistency in GuidePurchaseStates for row with guide ID " + guideId + " and language " + language +
                             ", last guide download date is not set! Setting to current time in order to complete the migration...");
                     lastDownloadedGuide = new Date();
                  }

                  CloudGuideLanguage cloudGuideLanguage = new CloudGuideLanguage();
                  cloudGuideLanguage.setGuideId(guideId);
                  cloudGuideLanguage.setLanguage(language);
                  cloudGuideLanguage.setName(guideName);
                  cloudGuideLanguage.setProductType(purchaseState.getProductType());
                  cloudGuideLanguage.setLastDownloadedGuide(lastDownloadedGuide);

                  // Entries are appended in row order, and the comparison below depends on that
                  // order.
                  cloudGuideLanguageList.add(cloudGuideLanguage);

                  final int cloudGuideLanguageListSize = cloudGuideLanguageList.size();

                  if (cloudGuideLanguageListSize == 1) {
                     // only one language for this guide so far, its name is already the fall-back name
                     continue;
                  }

                  // Only the immediately preceding entry is compared. With download dates 10, 20
                  // and 15 for three languages, the second row does not take over the fallback
                  // name because 20 is not before 10, but the third does because 15 is before 20.
                  final Date previousLastDownloadedGuide = cloudGuideLanguageList.get(cloudGuideLanguageListSize - 2).getLastDownloadedGuide();

                  if (lastDownloadedGuide.compareTo(previousLastDownloadedGuide) == -1) {
                     // the current row has an earlier "last downloaded guide" date than the previous one - use the name of this language
                     // as the fall-back name for the guide
                     cloudGuide.setFallbackName(guideName);
                  }

               }

               // Writing starts only after every row is grouped, so each guide is created once
               // with its merged values.
               List<CloudGuide> guideList = new ArrayList<>(guideMap.values());

               final int guideListSize = guideList.size();

               for (int i = 0; i < guideListSize; i++) {
                  CloudGuide guide = guideList.get(i);

                  // The key is computed from the fully merged guide and set before create, so it
                  // is stored with the row.
                  guide.setKey(GuideManager.getInstance().calculateGuideKey(guide));

                  // The guide row is created before its language rows.
                  guideDao.create(guide);

                  List<CloudGuideLanguage> guideLanguageList = languageMap.get(guide);

                  final int guideLanguageListSize = guideLanguageList.size();

                  for (int e = 0; e < guideLanguageListSize; e++) {
                     CloudGuideLanguage guideLanguage = guideLanguageList.get(e);

                     guideLanguageDao.create(guideLanguage);
                  }

                  TwLog.i(getClass(), "Successfully migrated guide:\n" + guide + "\n, with languages:\n" + guideLanguageList);
               }

               // wipe out the old purchase related data

               guideDao.executeRaw("DELETE FROM GuidePurchaseStates;");

               // These deletes, together with the one before them, run only when at least one
               // purchase row existed.
               guideDao.executeRaw("DELETE FROM GuidePurchaseMapping;");

               guideDao.executeRaw("DELETE FROM BoughtItems;");

            }

            return null;
         }
      };

      // An SQLException is rethrown unwrapped, so MigrationManager treats the failure as retryable
      // on the next app start rather than as unrecoverable.
      databaseHelper.doInTransactionIfSupported(migrationAction);

   }

}
