/*
 * Process-wide singleton that holds the application context, the lazily created preferences and
 * transliterator, and the current guide. initialize must run before the other methods, because
 * getUserSharedPreferences builds its preferences from the stored context. getCurrentGuide
 * restores the last opened guide from preferences and the cached guide list. It keeps that guide
 * only if the database has it for its language, and writes the result back through
 * setCurrentGuide.
 */
package com.garsavex;

import android.content.Context;
import android.text.TextUtils;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringTransliterator;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

import java.sql.SQLException;

/**
 * Handles non-UI specific data
 */
public class DataController {

    private Context mApplicationContext;
    /**
     * Volatile so that a guide set on one thread is seen by getCurrentGuide on another.
     */
    private volatile Guide mCurrentGuide;
    private UserSharedPreferences mUserSharedPreferences = null;
    private StringTransliterator mStringTransliterator;

    //Hide the constructor for the singleton pattern
    private DataController() {
    }

    //Lazy-Loading for the singleton pattern
    private static final class LazyHolder {
        /**
         * Created on the first getInstance call, when the JVM initializes this holder class.
         */
        private static final DataController INSTANCE = new DataController();
    }

    public static DataController getInstance() {
        return LazyHolder.INSTANCE;
    }

    public void initialize(Context applicationContext) {
        mApplicationContext = applicationContext.getApplicationContext();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Object.clone throws for a class that does not implement Cloneable, and the next line
        // throws otherwise, so the singleton is never copied.
        super.clone();
        throw new CloneNotSupportedException();
    }

    /**
     * Accesses the current guide
     *
     * @return the current guide
     */
    public Guide getCurrentGuide() {
        // Read once into a local so the checks below work on one value even if another thread sets
        // the field meanwhile.
        Guide potentialLastOpenedGuide = mCurrentGuide;
        if (potentialLastOpenedGuide == null) {
            UserSharedPreferences userSharedPreferences = getUserSharedPreferences();
            String potentialLastOpenedGuideStringKey = userSharedPreferences.getLastOpenedGuideKey();
            if (!TextUtils.isEmpty(potentialLastOpenedGuideStringKey)) {
                GuideManager guideManager = GuideManager.getInstance();
                // Only guides in the cached server list for the current app language are searched,
                // and the first one whose string key matches is taken.
                for (TransientGuide transientGuide : guideManager.getCachedServerListedGuides(LanguageManager.getInstance().getAppLanguage())) {
                    if (transientGuide.getStringKey().equals(potentialLastOpenedGuideStringKey)) {
                        potentialLastOpenedGuide = transientGuide;
                        break;
                    }
                }
            }
        }

        if (potentialLastOpenedGuide != null) {
            try {
                // A guide with no cloud-guide-language record for its ID and language is dropped,
                // and so is one whose lookup fails, so callers get null rather than a guide that
                // is not downloaded.
                if (!DBHelperFactory.getHelper().getCloudGuideLanguageDao().existsForGuideAndLanguage(potentialLastOpenedGuide.getGuideId(), potentialLastOpenedGuide.getLanguage())) {
                    potentialLastOpenedGuide = null;
                }
            } catch (SQLException exception) {
                TwLog.e(getClass(), "The current guide is not downloaded " + potentialLastOpenedGuide);
                potentialLastOpenedGuide = null;
            }
        }

        // Writes the result back even when it is null, which also updates the last opened guide in
        // preferences.
        setCurrentGuide(potentialLastOpenedGuide);
        return mCurrentGuide;
    }

    /**
     * Sets the current guide
     *
     * @param guide the new current guide
     */
    public synchronized void setCurrentGuide(Guide guide) {
        mCurrentGuide = guide;
        getUserSharedPreferences().setLastOpenedGuide(guide);
    }

    /**
     * Creates the Shared Preferences objects.
     *
     * @return the user shared preferences.
     */
    public UserSharedPreferences getUserSharedPreferences() {
        if (mUserSharedPreferences == null) {
            mUserSharedPreferences = new UserSharedPreferences(mApplicationContext);
        }
        return mUserSharedPreferences;
    }

    public StringTransliterator getStringTransliterator(boolean reloadTransliterations) {
        // Passing true always builds a new transliterator; passing false reuses the existing one
        // and builds it only on first use.
        if (reloadTransliterations || mStringTransliterator == null) {
            mStringTransliterator = new StringTransliterator();
        }
        return mStringTransliterator;
    }
}
