package com.garsavex.migration;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

/**
 * Manages migrations of data from previous app versions.
 *
 */
public class MigrationManager {

   private Context mApplicationContext;

   /**
    * Inner enum representing the migration tasks available in the application and providing access to corresponding {@link MigrationHandler} instances.
    *
    */
   private static enum Migration {

      TRIP_PLANNER_TO_PLACE_LIST_MIGRATION(1, TripPlannerToPlaceListMigrationHandler.class),
      USER_MODEL_MIGRATION(2, UserModelMigrationHandler.class),
      GUIDE_SYNC_MODEL_MIGRATION(3, GuideSyncModelMigrationHandler.class),
      DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION(4, DatabaseDateMillisecondsToSecondsMigrationHandler.class),
      TRIP_PLANNER_TABLE_SCHEMA_TO_FOREIGN_KEY_SUPPORT_MIGRATION(5, TripPlannerTableSchemaToForeignKeySupportMigrationHandler.class),
      INVALID_FOREIGN_KEYS_IN_OSM_TABLES_MIGRATION(6, InvalidForeignKeysInOsmTablesMigrationHandler.class),
      DATABASE_DATE_MILLISECONDS_TO_SECONDS_MIGRATION_2(7, DatabaseDateMillisecondsToSecondsMigrationHandler.class),
      TRIP_PLANNER_REMOVE_DELETION_TRIGGERS_MIGRATION(8, TripPlannerRemoveDeletionTriggersMigrationHandler.class),
      LOCATION_LAZY_LOADING_INDEXES_MIGRATION(9, LocationLazyLoadingIndexesMigrationHandler.class);

      private int mId;
      private Class<? extends MigrationHandler> mHandlerClass;

      Migration(int id, Class<? extends MigrationHandler> handlerClass) {
         mId = id;
         mHandlerClass = handlerClass;
      }

      /**
       * Creates a new {@code MigrationHandler} for this migration.
       *
       * @return Migration handler.
       * @throws Exception If {@link Class#newInstance()} throws an exception.
       */
      public MigrationHandler newHandler() throws Exception {
         // Handlers need a public no-argument constructor for reflective creation.
         return mHandlerClass.newInstance();
      }

      /**
       * Gets the ID of the handler (to be stored in shared preferences).
       *
       * @return ID associated to the handler.
       */
      public int getId() {
         return mId;
      }

   }

   /**
    * Interface for migration handler implementations that actually migrates a set of data.
    *
    */
   interface MigrationHandler {

      /**
       * Executes the migration handled by this handler.
       *
       * @param context Android context (can be an {@link android.app.Service}, but remember that there may be no visible {@link android.app.Activity}).
       * @throws Exception If the migration failed; an {@link UnrecovarableMigrationException} if it cannot be performed successfully in the future.
       */
      void migrate(Context context) throws Exception;

   }

   private MigrationManager() {
   }

   /**
    * Gets the singleton instance.
    *
    * @return A MigrationManager instance.
    */
   public static MigrationManager getInstance() {
      return LazyHolder.INSTANCE;
   }

   /**
    * Initializes the migration manager (required to be run only once before a call to {@link #migrate()}).
    *
    * @param context Android context (can be a {@link android.app.Service}, but be warned that there may be no visible {@link android.app.Activity} to show messages).
    * @see {@link #migrate()}.
    */
   public void initialize(Context context) {
      mApplicationContext = context.getApplicationContext();
   }

   /**
    * Goes through the list of available migrations and executes each of the corresponding {@link MigrationHandler migration handlers}.
    *
    * @throws UnrecovarableMigrationException If and only if, one of the migrations failed and no future version of the app will be able to perform the migration successfully. The application should
    *                                         die after the exception is thrown. Note that a failed migration that returns in an exception that is not an instance of
    *                                         UnrecovarableMigrationException will be attempted again soon, making it a bad idea to kill the app after that (at least if there is no visible
    *                                         {@link android.app.Activity} to show a notification).
    * @throws IllegalStateException           If {@link #initialize(android.content.Context)} has not been called prior to calling this method.
    */
   public void migrate() throws UnrecovarableMigrationException {

      // The check is needed because the context is otherwise null when handed to handlers.
      if (mApplicationContext == null) {
         throw new IllegalStateException("Must call initialize before migrating!");
      }

      UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

      for (Migration migration : Migration.values()) {
         final int migrationId = migration.getId();

         // Completed IDs are skipped, so each migration runs successfully at most once per
         // install.
         if (userSharedPreferences.isMigrationPerformed(migrationId)) {
            TwLog.i(getClass(), migration + " already performed, skipping...");
            continue;
         }

         try {
            long preMigTimestamp = System.currentTimeMillis();
            migration.newHandler().migrate(mApplicationContext);
            // Recorded only after migrate returns normally; a thrown exception leaves the ID unset
            // so it runs again next start.
            userSharedPreferences.setMigrationPerformed(migrationId);
            TwLog.i(getClass(), migration + " successfully performed in " + (System.currentTimeMillis() - preMigTimestamp) + " milliseconds.");
         } catch (UnrecovarableMigrationException e) {
            // Stops the loop immediately; later migrations are not attempted.
            throw e;
         } catch (Exception e) {
            // Other failures are logged and the loop continues, so later migrations can run even
            // though an earlier one is pending.
            TwLog.e(getClass(), "Failed to perform " + migration + ". Continuing execution and will try again on next app start.", e);
         }
      }
   }

   /**
    * Holder of the lazily created singleton instance.
    */
   private static final class LazyHolder {
      /**
       * Holder idiom: the instance is created on first getInstance call, with class loading
       * providing thread safety.
       */
      private static final MigrationManager INSTANCE = new MigrationManager();
   }

}
