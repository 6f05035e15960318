package com.garsavex.api;

import com.garsavex.activities.IActivity;
import com.garsavex.network.api.APIResponse;

/**
 * The interface describes callback methods that the API manager uses to report the
 * progress of a background task.
 */
public interface APITaskListener< T extends APIResponse >
{
    /**
     * The enum describes possible causes for errors.
     */
    public enum ErrorCause
    {
        /**
         * Transport failure or a non-OK API status.
         */
        NETWORK ,
        /**
         * The API call succeeded but updating the local database failed.
         */
        DATABASE ,
        OTHER ,
    }

    /**
     * Associates this API task listener with a certain activity.
     * 
     * @param activity an activity implementing {@link IActivity}
     */
    void setActivity( IActivity activity );

    /**
     * Indicates if at the time of its invocation, this task listener is able to process connection requests.
     * It behaves like a gate keeper.
     * 
     * @return true if it is legitimate to process requests in this moment, false otherwise
     */
    boolean isReadyForStart( RedoRunnable redoer );

    /**
     * Called with the connection handle once the network request begins.
     */
    void onStart( int id );
    /**
     * The response may be null for transport failures, and the exception may be null for API-level
     * failures. The redoer repeats the same call and may be null if the operation cannot be
     * repeated.
     */
    void onError( ErrorCause errorCause, int id, T response, Exception e, RedoRunnable redoer );

    /**
     * Called only when the API reported OK and any local database update succeeded.
     */
    void onDone( int id, T response );

    void onCancel( int id );
}
