/*
 * Keeps as a process-wide singleton the app's internal files and databases directories and chooses
 * between external and internal storage for files and databases. initialize must be called once
 * with a Context before any other method, otherwise each one throws IllegalStateException.
 * getFilesDir and getDatabaseDir decide on the first call, save the chosen path in
 * UserSharedPreferences, and return that saved path from then on. A fall-back flag, also kept in
 * the preferences, is shared by both: once one of them has fallen back to internal storage, a
 * later first resolution of the other chooses internal storage too.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.garsavex.models.DeviceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wrapper for all device storage related functions,
 * Provides storage paths from SharedPreferences if they have already
 * been set, or initializes them and adds them to SharedPreferences
 * if not
 */
public class StorageManager {

    private Context mApplicationContext;
    private UserSharedPreferences mPreferences;

    private StorageManager(){}

    /**
     * The holder class is loaded, and the instance created, only on the first getInstance call;
     * the JVM's class initialization makes that creation thread-safe.
     */
    private static final class LazyHolder {
        private static final StorageManager INSTANCE = new StorageManager();
    }

    public static StorageManager getInstance(){
        return LazyHolder.INSTANCE;
    }

    /**
     * Replaced in initialize by the "files" folder under the app's data folder.
     */
    private File mInternalFilesDir;
    private File mInternalDatabaseDir;

    /**
     * Creates the app folder and its "files" and "databases" subfolders if they are missing, and
     * throws IllegalStateException if one cannot be created. Calling it again rebuilds the
     * preferences object and the directories from the new context.
     */
    public void initialize(Context context){
        mApplicationContext = context.getApplicationContext();
        mPreferences = new UserSharedPreferences(mApplicationContext);

        mInternalFilesDir = context.getFilesDir();
        File internalAppDir;
        if(mInternalFilesDir != null){
            // we dont need the files folder, but its parent, the app's data folder
            internalAppDir = mInternalFilesDir.getParentFile();
        } else {
            // Used only when the Context reports no files directory; the path is fixed.
            internalAppDir = new File("/data/data/com.garsavex.miniapp_7035_free/");
        }

        if(!internalAppDir.exists() && !internalAppDir.mkdirs()){
            throw new IllegalStateException("Cannot access internal storage! Tried to access path" +
                    " at: "+internalAppDir.getAbsolutePath());
        }

        mInternalFilesDir = new File(internalAppDir, "files");
        if(!mInternalFilesDir.exists() && !mInternalFilesDir.mkdir()){
            throw new IllegalStateException("Cannot access internal storage! Tried to access path" +
                    " at: "+mInternalFilesDir.getAbsolutePath());
        }

        File internalDatabasesDir = new File(internalAppDir, "databases");
        if(!internalDatabasesDir.exists() && !internalDatabasesDir.mkdir()){
            throw new IllegalStateException("Cannot access internal storage! Tried to access path" +
                    " at: "+internalDatabasesDir.getAbsolutePath());
        }
        mInternalDatabaseDir = internalDatabasesDir;
    }

    public File getInternalFilesDir(){
        checkInitializedAndThrow();
        return mInternalFilesDir;
    }

    private File getInternalDatabaseDir(){
        checkInitializedAndThrow();
        return mInternalDatabaseDir;
    }

    /**
     * From KitKat on, every external files directory the Context reports is returned; earlier only
     * the default one. The list can contain null, for example when getDefaultExternalFilesDir
     * returns null.
     */
    private List<File> getExternalFilesDirs(){
        checkInitializedAndThrow();
        List<File> externalFilesDirs = new ArrayList<File>();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            externalFilesDirs.addAll(Arrays.asList(mApplicationContext.getExternalFilesDirs(null)));
        } else {
            externalFilesDirs.add(getDefaultExternalFilesDir());
        }
        return externalFilesDirs;
    }

    private File getDefaultExternalFilesDir(){
        checkInitializedAndThrow();
        File defaultExternalFilesDir = null;

        // External storage is only asked for when it is mounted or cannot be removed; otherwise
        // null is returned.
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            defaultExternalFilesDir = mApplicationContext.getExternalFilesDir(null);
        }

        return defaultExternalFilesDir;
    }

    private File getExternalDatabaseDir(){
        checkInitializedAndThrow();
        // we cannot use a directory known to be external, we use the default
        return getDefaultExternalFilesDir();
    }

    public File getFilesDir(){
        checkInitializedAndThrow();
        File filesDir = null;

        // A saved path wins even if that storage is no longer available, so a new choice is only
        // made when no path has been saved yet.
        String knownFilesDir = mPreferences.getFileStorageDirectoryPath();
        if(knownFilesDir != null){
            filesDir = new File(knownFilesDir);
        } else {
            if(fellBackToInternalStorage()) {
                filesDir = getInternalFilesDir();
            } else {
                filesDir = getDefaultExternalFilesDir();
                // For example, on an unmounted removable card the external directory is null, so
                // the flag is set, the internal directory is used, and that choice is saved.
                if(filesDir == null || !filesDir.canRead() || !filesDir.canWrite()){
                    setFellBackToInternalStorage(true);
                    filesDir = getInternalFilesDir();
                }
            }
            mPreferences.setFileStorageDirectoryPath(filesDir.getAbsolutePath());
        }
        return filesDir;
    }

    public File getDatabaseDir(){
        checkInitializedAndThrow();
        File databaseDir = null;

        String knownDatabaseDir = mPreferences.getDatabaseStorageDirectoryPath();
        if(knownDatabaseDir != null){
            databaseDir = new File(knownDatabaseDir);
        } else {
            // On 64-bit devices databases always start in the internal folder. The external
            // database folder is the same default external files directory used for files.
            if(DeviceInfo.IS_64_BIT || fellBackToInternalStorage()) {
                databaseDir = getInternalDatabaseDir();
            } else {
                databaseDir = getExternalDatabaseDir();
                if(databaseDir == null || !databaseDir.canRead() || !databaseDir.canWrite()){
                    setFellBackToInternalStorage(true);
                    databaseDir = getInternalDatabaseDir();
                }
            }
            mPreferences.setDatabaseStorageDirectoryPath(databaseDir.getAbsolutePath());
        }
        return databaseDir;
    }

    public List<File> getAllFilesDirs(){
        checkInitializedAndThrow();
        List<File> allFilesDirsList = new ArrayList<File>();
        allFilesDirsList.addAll(getExternalFilesDirs());
        // External directories come first and the internal files directory last.
        allFilesDirsList.add(getInternalFilesDir());
        return allFilesDirsList;
    }

    /**
     * The lock covers only this single read; the read-then-set in getFilesDir and getDatabaseDir
     * is not atomic as a whole.
     */
    private synchronized boolean fellBackToInternalStorage(){
        return mPreferences.fellBackToInternalStorage();
    }

    private synchronized void setFellBackToInternalStorage(boolean fellBack){
        mPreferences.setFellBackToInternalStorage(fellBack);
    }

    /**
     * Call durring any other methods to ensure that
     * the instance is properly intiailsed and calling
     * code is not breaking any contracts
     * @throws IllegalStateException
     */
    private void checkInitializedAndThrow() {
        // mApplicationContext is set only by initialize, so a null value means initialize has not
        // run yet.
        if(mApplicationContext == null){
            throw new IllegalStateException("Not initialized! Call initialize(Context) before " +
                    "calling any other methods");
        }
    }
}
