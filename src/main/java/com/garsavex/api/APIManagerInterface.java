package com.garsavex.api;

import android.content.Context;

import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.ImageUploadResponse;
import com.garsavex.network.api.LikeLocationResponse;
import com.garsavex.network.api.NotLikeLocationResponse;

import java.io.File;

/**
 * Asynchronous write operations against the API server. Each call first asks its listener whether
 * it may start and reports the outcome through that listener.
 */
public interface APIManagerInterface
{

    /**
     * Asynchronously adds a like for the given location, i.e. a The User went at least once to this
     * location, gave this location a thumbs up and does recommend it. This value represents votes
     * and can be removed from the user at any later point of time.
     * 
     * @param context Context
     * @param location the user likes
     * @param language selected language
     * @param listener of this background task
     * 
     * @return connection handle that can be used to cancel this request, -1 if the listener is not ready
     */
    public int likeAPlaceAsync( Context context, Location location, Language language, APITaskListener< LikeLocationResponse > listener );

    /**
     * Asynchronously removes a like for the given location, i.e. a The User went at least once to
     * this location, gave this location a thumbs up and does recommend it. This value represents
     * votes and can be removed from the user at any later point of time.
     * 
     * @param context Context
     * @param location the user likes
     * @param language selected language
     * @param listener of this background task
     * 
     * @return connection handle that can be used to cancel this request, -1 if the listener is not ready
     */
    public int notLikeAPlaceAsync( Context context, Location location, Language language, APITaskListener< NotLikeLocationResponse > listener );

    /**
     * Asynchronously posts a review text for the given location. The same gate as the like methods
     * applies: returns the connection handle, or -1 if the listener refuses to start. On success a
     * matching review is stored locally for the signed-in user.
     */
    public int addAReviewAsync( Context context, Location location, Language language, String reviewText, APITaskListener< AddReviewResponse > listener );

    /**
     * Uploads an image to the API server asynchronously.
     * 
     * @param context the application component context
     * @param language
     * @param file Image file path on the disk
     * @param locationId the current location/place id
     * @param guideId the current guide id
     * @param tripId the current trip id
     * @param listener
     * 
     * @return true if the request to upload the image could be posted successfully, false otherwise
     */
   public boolean addPhoto( Context context, Language language, File file, int locationId, int guideId, int tripId,  APITaskListener< ImageUploadResponse > listener );
   

}
