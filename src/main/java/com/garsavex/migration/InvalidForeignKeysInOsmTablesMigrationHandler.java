/*
 * Reads the stored CREATE statement of the OsmStreetNumber table from sqlite_master and runs the
 * delimiter-separated SQL statements of a string resource only if that text contains "references
 * osm_data". Without that clause the migration returns early and still counts as done. Only
 * SQLExceptions from the statements themselves become UnrecovarableMigrationException. A failure
 * in the schema check propagates as is and is retried on the next app start.
 */
package com.garsavex.migration;

import android.content.Context;
import java.sql.SQLException;

import com.j256.ormlite.dao.GenericRawResults;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.OsmStreetNumberDao;
import com.garsavex.helpers.TwLog;

/**
 * Handles the migration in which the table creation of OSM tables was fixed.
 *
 */
public class InvalidForeignKeysInOsmTablesMigrationHandler implements MigrationManager.MigrationHandler {

   /**
    * sqlite_master keeps the CREATE text of each table in its sql column, so this returns one row
    * for an existing table and none otherwise.
    */
   private static final String TABLE_INFO_QUERY = "SELECT sql FROM sqlite_master WHERE name = \"OsmStreetNumber\";";

   @Override
   public void migrate(Context context) throws Exception {

      OsmStreetNumberDao osmStreetNumberDao = DBHelperFactory.getHelper().getOsmStreetNumberDao();

      GenericRawResults<String[]> createTableStmt = osmStreetNumberDao.queryRaw(TABLE_INFO_QUERY);

      boolean fkFoundInOsmStreetNumberSchema = false;

      for (String[] resultArr : createTableStmt) {

         for (String resultCol : resultArr) {

            // Lower-casing makes the match case-insensitive, and null columns are passed over. The
            // break leaves only the inner loop.
            if (resultCol != null && resultCol.toLowerCase().contains("references osm_data")) {
               fkFoundInOsmStreetNumberSchema = true;
               break;
            }

         }

      }

      // The raw results are closed before any statement runs.
      createTableStmt.close();

      if (!fkFoundInOsmStreetNumberSchema) {
         TwLog.i(getClass(), "No invalid foreign keys detected in OSM table definitions, skipping migration.");
         return;
      }

      String[] sqlStatements = context.getString(R.string.invalid_foreign_keys_in_osm_tables_migration_transaction).split("===STMT_DELIMITER===");

      try {

         for (String stmt : sqlStatements) {
            osmStreetNumberDao.executeRaw(stmt);
         }

      } catch (SQLException e) {
         throw new UnrecovarableMigrationException("Could not migrate away from OSM tables with invalid foreign key definitions!", e);
      }

   }

}
