package com.garsavex.migration;

import android.content.Context;

import com.garsavex.R;

/**
 * Handles the migration in which lazy loading indexes need to be set up for {@code Location}, {@code Texts} and related tables.
 *
 */
public class LocationLazyLoadingIndexesMigrationHandler implements MigrationManager.MigrationHandler {

   @Override
   public void migrate(Context context) throws Exception {
      // Runs synchronously; SQL failures become unrecoverable with this message.
      new ExecuteSimpleSqlStringMigration(R.string.add_location_lazy_loading_indexes_migration, "Could not create indexes for location lazy loading!", context).call();
   }

}
