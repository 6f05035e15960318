package com.garsavex.migration;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.garsavex.database.DBHelperFactory;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * Takes an SQL statements string resource and a error description string to create a migration handler for simply executing SQL statements from a string.
 *
 */
class ExecuteSimpleSqlStringMigration implements Callable<Void> {

   private final int statementsResId;
   private final String errorMessage;
   private final Context context;

   /**
    * Initializes this handler.
    *
    * @param statementsResId Resource ID identifying the string resource containing the desired SQL statements to execute.
    * @param errorMessage    Error message to be printed when something goes wrong while executing the SQL statements.
    * @param context         Application context to use for the migration.
    */
   ExecuteSimpleSqlStringMigration(int statementsResId, String errorMessage, Context context) {
      this.statementsResId = statementsResId;
      this.errorMessage = errorMessage;
      // The application context is kept so the handler does not pin a Service or Activity.
      this.context = context.getApplicationContext();
   }

   @Override
   public Void call() throws Exception {

      // Split on the same delimiter the other handlers use; each piece goes to executeRaw
      // separately, in resource order.
      String[] sqlStatements = context.getString(statementsResId).split("===STMT_DELIMITER===");

      try {
         // The location DAO only serves as a handle for raw SQL; the statements may touch any
         // table.
         Dao locationDao = DBHelperFactory.getHelper().getLocationDao();

         for (String stmt : sqlStatements) {
            locationDao.executeRaw(stmt);
         }

         return null;

      } catch (SQLException e) {
         // Only SQLException is wrapped; a missing resource or helper failure propagates as a
         // plain exception and is retried later.
         throw new UnrecovarableMigrationException(errorMessage, e);
      }
   }

}
