/*
 * Unlocks developer options when the user enters a keyword equal to a trigger read from resources.
 * The enabled state is stored in user shared preferences.
 */
package com.garsavex.helpers;

import android.app.Activity;
import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.developer.HowlActivity;

public final class DeveloperOptionsTriggerHelper
{

    private Activity mActivity;
    private String mTrigger;
    private volatile boolean mDeveloperOptionsEnabled;

    public DeveloperOptionsTriggerHelper(Activity activity)
    {
        mActivity = activity;
        setDeveloperOptionsEnabled(DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled());

        try
        {
            // The trigger is the string-array resource joined with no separator and then
            // Base64-decoded. If decoding fails, mTrigger stays null and no candidate can match.
            mTrigger = new String(Base64.decode(StringUtils.join(activity.getResources().getStringArray(R.array.d_o), "")));
        }
        catch (Base64DecoderException e)
        {
            e.printStackTrace();
        }
    }

    public void enableOptionsIfKeywordValid(String candidate)
    {
        // candidate must not be null. Once options are enabled, later matches do nothing.
        if (candidate.equals(mTrigger))
        {
            if (!mDeveloperOptionsEnabled)
            {
                HowlActivity.howl(mActivity);
                setDeveloperOptionsEnabled(true);

                DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(true);

                // Runs OnDeveloperOptionsStateChangedTask on the shared AsyncTask thread pool
                // after the preference has been saved.
                new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    private synchronized void setDeveloperOptionsEnabled(boolean enabled)
    {
        mDeveloperOptionsEnabled = enabled;
    }
}
