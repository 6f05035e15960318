package com.garsavex.api;

import com.garsavex.activities.IActivity;

import java.io.Serializable;

/**
 * A serializable action that repeats an earlier API call against a fresh activity, for example
 * after the user chooses to retry.
 */
public interface RedoRunnable extends Serializable
{
    /**
     * The run redoing the previous call
     * @param activity the current activity
     */
    public void run( IActivity activity );
}
