/*
 * Migration step for MigrationManager that writes null under the "USERNAME" and "PASSWORD"
 * preference keys, taking the preferences object from the DataController singleton rather than
 * from the given Context.
 */
package com.garsavex.migration;

import android.content.Context;

import com.garsavex.DataController;
import com.garsavex.helpers.UserSharedPreferences;

public class UserModelMigrationHandler implements MigrationManager.MigrationHandler {
    @Override
    public void migrate(Context context) throws Exception {
        // Clear the saved username / password
        final UserSharedPreferences pref = DataController.getInstance().getUserSharedPreferences();
        pref.setString("USERNAME", null);
        pref.setString("PASSWORD", null);
    }
}
