/*
 * Keeps one static DatabaseHelper from DatabaseHelper.getInstance; getHelper returns null until
 * createHelper has run.
 */
package com.garsavex.database;

import android.content.Context;

public class DBHelperFactory {
    private static DatabaseHelper databaseHelper = null;

    public static DatabaseHelper getHelper(){
        return databaseHelper;
    }

    public static void createHelper(Context context){
        databaseHelper = DatabaseHelper.getInstance(context);
    }
}
