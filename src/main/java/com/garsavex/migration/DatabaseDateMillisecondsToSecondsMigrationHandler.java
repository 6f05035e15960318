/*
 * Runs the SQL statements held in one string resource, split on a delimiter, one by one through
 * the guide DAO, and turns any SQLException into an UnrecovarableMigrationException so the
 * migration run stops.
 */
package com.garsavex.migration;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;

import java.sql.SQLException;

/**
 * Handles the migration of all date fields from the database starting from milliseconds to seconds.
 *
 */
public class DatabaseDateMillisecondsToSecondsMigrationHandler implements MigrationManager.MigrationHandler {

   @Override
   public void migrate(Context context) throws Exception {

      String[] sqlStatements = context.getString(R.string.database_date_milliseconds_to_seconds_migration_transaction).split("===STMT_DELIMITER===");

      try {
         // The guide DAO is only a handle for running raw SQL on the shared database; it does not
         // limit which tables the statements touch.
         Dao guideDao = DBHelperFactory.getHelper().getCloudGuideDao();

         for (String stmt : sqlStatements) {
            guideDao.executeRaw(stmt);
         }

      } catch (SQLException e) {
         throw new UnrecovarableMigrationException("Could not migrate milliseconds to seconds in the database!", e);
      }

   }

}
