/*
 * Runs the delimiter-separated SQL statements from one string resource through the place list DAO,
 * and turns any SQLException into an UnrecovarableMigrationException.
 */
package com.garsavex.migration;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;

import java.sql.SQLException;

/**
 * Handles the migration in which the trip planner deletion triggers are removed.
 *
 */
public class TripPlannerRemoveDeletionTriggersMigrationHandler implements MigrationManager.MigrationHandler {

   @Override
   public void migrate(Context context) throws Exception {

      // Java's split drops trailing empty strings, so a delimiter at the end of the resource adds
      // no empty statement.
      String[] sqlStatements = context.getString(R.string.remove_trip_planner_deletion_triggers_migration).split("===STMT_DELIMITER===");

      try {
         Dao placeListDao = DBHelperFactory.getHelper().getPlaceListDao();

         for (String stmt : sqlStatements) {
            placeListDao.executeRaw(stmt);
         }

      } catch (SQLException e) {
         throw new UnrecovarableMigrationException("Could not get rid of trip planner deletion triggers!", e);
      }

   }

}
