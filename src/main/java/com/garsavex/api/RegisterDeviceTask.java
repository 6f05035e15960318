/*
 * Runs ApiManager.registerDevice once on a background thread and drops its context and language
 * references afterwards.
 */
package com.garsavex.api;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.models.Language;

public class RegisterDeviceTask extends AsyncTask< Void, Void, String >
{
    private Context mContext;
    private Language mLanguage;

    public RegisterDeviceTask( Context context, Language language )
    {
        this.mContext = context;
        this.mLanguage = language;
    }

    @Override
    protected String doInBackground( Void... params )
    {
        ApiManager.getInstance().registerDevice( mContext, mLanguage );

        // Clearing the fields lets the context be collected even while the task object stays
        // referenced.
        mContext = null;
        mLanguage = null;

        return null;
    }
}
