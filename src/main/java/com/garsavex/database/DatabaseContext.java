/*
 * Sends database file lookups to the directory that StorageManager reports. getDatabasePath
 * resolves each name there, and both openOrCreateDatabase overloads open the file at that resolved
 * path, so code given this context reads and writes its databases in that directory.
 */
package com.garsavex.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.garsavex.helpers.StorageManager;

import java.io.File;

/**
 * Context that keeps the app's databases in {@link StorageManager#getDatabaseDir()} instead of
 * the platform's default databases folder.
 */
public class DatabaseContext extends ContextWrapper {

    public DatabaseContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        // The directory is looked up again on every call, so a change to it takes effect at the
        // next open. It is created first if it does not exist, so that opening the file can
        // succeed.
        File databaseDir = StorageManager.getInstance().getDatabaseDir();
        if (!databaseDir.exists()) {
            databaseDir.mkdirs();
        }
        return new File(databaseDir, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory, errorHandler);
    }
}
