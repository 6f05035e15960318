/*
 * Rebuilds the place-list mapping and item-data tables unless the CREATE statements ORMLite
 * generates for PlaceListToPlaceListItem already contain "references". It first keeps in memory
 * the mapping rows whose list ID and item ID both exist, and the item-data rows whose item ID
 * exists. It then runs the pre-insert SQL from a string resource, re-creates the kept rows through
 * the DAOs, and runs the post-insert SQL. These steps run in one callable passed to
 * doInTransactionIfSupported, and an SQLException from it becomes UnrecovarableMigrationException.
 */
package com.garsavex.migration;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.PlaceListDao;
import com.garsavex.database.dao.PlaceListItemDao;
import com.garsavex.database.dao.PlaceListToPlaceListItemDao;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Handler for migrating the trip planner table schemas to support foreign key constraints.
 *
 */
public class TripPlannerTableSchemaToForeignKeySupportMigrationHandler implements MigrationManager.MigrationHandler {

   private static final String REFERENCES_KEYWORD = "references";

   @Override
   public void migrate(Context context) throws Exception {

      DatabaseHelper databaseHelper = DBHelperFactory.getHelper();

      final PlaceListToPlaceListItemDao mappingsDao = databaseHelper.getPlaceListToPlaceListItemDao();
      // ORMLite builds these statements from the annotated class mapping, not from the schema
      // stored in the database.
      Iterable<String> createTableStmts = TableUtils.getCreateTableStatements(mappingsDao.getConnectionSource(), PlaceListToPlaceListItem.class);

      boolean referencesKeywordFound = false;

      for (String stmt : createTableStmts) {

         // Lower-casing makes the keyword match case-insensitive.
         if (stmt.toLowerCase().contains(REFERENCES_KEYWORD)) {
            referencesKeywordFound = true;
            break;
         }

      }

      // the migration is skipped as soon as a create table statement contains a reference
      if (referencesKeywordFound) {
         // Returning normally lets MigrationManager record the migration as performed.
         return;
      }

      String[] schemaMigrationStmtsPreInsert = context.getString(R.string.trip_planner_table_schema_to_foreign_key_support_migration_pre_insert).split("===STMT_DELIMITER===");
      String[] schemaMigrationStmtsPostInsert = context.getString(R.string.trip_planner_table_schema_to_foreign_key_support_migration_post_insert).split("===STMT_DELIMITER===");

      final Dao<PlaceListItemData, UUID> plistItemDataDao = databaseHelper.getPlaceListItemDataDao();
      final PlaceListDao placeListDao = databaseHelper.getPlaceListDao();
      final PlaceListItemDao placeListItemDao = databaseHelper.getPlaceListItemDao();

      final Callable<Void> schemaMigrationAction = new Callable<Void>() {
         @Override
         public Void call() throws Exception {

            // Only the ID column is selected, so the other fields of these PlaceList objects stay
            // unset, and only the IDs are used.
            List<PlaceList> placeLists = placeListDao.queryBuilder().selectColumns("placeListId").query();
            final int placeListCntInt = placeLists.size();
            List<UUID> placeListIds = new ArrayList<>(placeListCntInt);

            for (int i = 0; i < placeListCntInt; i++) {
               placeListIds.add(placeLists.get(i).getPlaceListId());
            }

            // The same ID-only query runs for items.
            List<PlaceListItem> placeListItems = placeListItemDao.queryBuilder().selectColumns("placeListItemId").query();
            final int placeListItemCntInt = placeListItems.size();
            List<UUID> placeListItemIds = new ArrayList<>(placeListItemCntInt);

            for (int i = 0; i < placeListItemCntInt; i++) {
               placeListItemIds.add(placeListItems.get(i).getPlaceListItemId());
            }

            // back up the valid rows in memory

            List<PlaceListToPlaceListItem> placeListToPlaceListItemRows = mappingsDao.queryBuilder().where()
                  .in("placeListId", placeListIds)
                  .and()
                  .in("placeListItemId", placeListItemIds).query();
            // Rows that point at a missing item are not kept. A mapping row (L1, I9) whose I9 has
            // no PlaceListItem row is likewise left out and is not re-inserted.
            List<PlaceListItemData> placeListItemDataRows = plistItemDataDao.queryBuilder().where().in("placeListItemId", placeListItemIds).query();

            // drop and re-create the tables

            for (String stmt : schemaMigrationStmtsPreInsert) {
               // The backups must be read before these statements run. The mappings DAO here
               // serves only as a handle for raw SQL.
               mappingsDao.executeRaw(stmt);
            }

            // insert data

            for (PlaceListToPlaceListItem row : placeListToPlaceListItemRows) {
               // Each kept row object is inserted again with the values it was read with.
               mappingsDao.create(row);
            }

            for (PlaceListItemData row : placeListItemDataRows) {
               plistItemDataDao.create(row);
            }

            // The post-insert statements run only after all kept rows are back in place.
            for (String stmt : schemaMigrationStmtsPostInsert) {
               mappingsDao.executeRaw(stmt);
            }

            return null;
         }
      };

      try {
         // Any SQLException from the callable, including one from the backup queries, is wrapped
         // as unrecoverable. Other exception types pass through and are retried by
         // MigrationManager on the next start.
         databaseHelper.doInTransactionIfSupported(schemaMigrationAction);
      } catch (SQLException e) {
         throw new UnrecovarableMigrationException("Could not migrate trip planner tables to support foreign key constraints!", e);
      }

   }

}
