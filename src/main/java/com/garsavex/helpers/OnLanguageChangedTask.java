/*
 * Refreshes the signed-in user's guide list and package list for the given language on the task's
 * worker thread, then drops its references.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

public class OnLanguageChangedTask extends AsyncTask<Void, Void, Void> {

    private Language mLanguage;

    private Context mApplicationContext;

    public OnLanguageChangedTask(final Language language, final Context context) {
        super();

        mLanguage = language;
        mApplicationContext = context;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        // long-running process, do not run on main thread!
        final long currentUserId = UserAccountManager.getInstance().getSignedInUserId();
        GuideManager guideManager = GuideManager.getInstance();
        guideManager.updateGuideList(currentUserId, mLanguage);
        guideManager.updatePackageList(currentUserId, mLanguage);
        // clear references
        mLanguage = null;
        mApplicationContext = null;
        return null;
    }

}
