/*
 * Central entry point for the app's server API. It reads server, partner and encoded configuration
 * from resources once in initialize, lets user preferences override the server URL and partner
 * ids, and starts like, unlike, review, photo, device-registration and upsell requests through
 * NetworkManager. Each listener-based async call builds a request plus an
 * AbstractConnectionListener that turns network callbacks into APITaskListener callbacks, updating
 * the local database on success before calling onDone. The like, unlike, review and photo calls
 * also build a serializable RedoRunnable that can repeat the same call against a new activity.
 * initialize must run before any method that reads the default fields.
 */
package com.garsavex.api;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.IActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.LocationDao;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Language;
import com.garsavex.models.Location;
import com.garsavex.models.Review;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.APIRequest;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.AddReviewRequest;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.network.api.ImageUploadRequest;
import com.garsavex.network.api.ImageUploadResponse;
import com.garsavex.network.api.LikeLocationRequest;
import com.garsavex.network.api.LikeLocationResponse;
import com.garsavex.network.api.NotLikeLocationRequest;
import com.garsavex.network.api.NotLikeLocationResponse;
import com.garsavex.network.api.RegisterDeviceRequest;
import com.garsavex.network.api.RegisterDeviceResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.network.api.XMLResponse;
import com.garsavex.notification.push.PushNotificationManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Singleton reached through getInstance. Its defaults are set by initialize, while overrides are
 * read from the user shared preferences on each call, so a changed override takes effect without
 * calling initialize again.
 */
public class ApiManager implements APIManagerInterface
{
    /**
     * Built in initialize from the first configured host; null until then.
     */
    private URL mDefaultApiRequestServerUrl;
    /**
     * Hosts that must be reached over plain HTTP; every other host is assumed to accept HTTPS.
     */
    private List< String > mHttpsIncompatibleApiRequestServerHosts;

    private String mDefaultApiPartnerId;
    private String mDefaultApiUpSellPartnerId;
    /**
     * Decoded UTF-8 text of the joined a_s_s resource entries, exposed through getAss; null until
     * initialize succeeds.
     */
    private String mAss;

    /**
     * Returns the only instance of this API manager.
     * 
     * @return API manager singleton
     */
    public static ApiManager getInstance()
    {
        // The holder class is only loaded on the first call, so the instance is created lazily and
        // JVM class initialization makes that creation thread-safe; the returned instance still
        // needs initialize.
        return LazyHolder.INSTANCE;
    }

    /**
     * Initializes this manager with data from the passed resources. Please note that this
     * method should be called before using any methods from this library.
     * 
     * @param context
     */
    public void initialize( Context context )
    {
        // Read API properties from xml resources
        String[] requestServerHosts = context.getResources().getStringArray( R.array.api_request_server_hosts );

        // An empty host array leaves no default server to build, so initialization stops here
        // instead of leaving the default URL null.
        if ( requestServerHosts.length == 0 )
        {
            throw new IllegalStateException( "No API request server hosts configured in config_common.xml!" );
        }

        // Example format: [a.b.c, d.e.f]
        // By default, we assume that all hosts support HTTPS and switch to HTTP only if the given host
        // belongs to mHttpsIncompatibleApiRequestServerHosts.

        mHttpsIncompatibleApiRequestServerHosts = Arrays.asList( context.getResources().getStringArray( R.array.https_incompatible_api_request_server_hosts ) );

        mDefaultApiRequestServerUrl = getUrlOrThrow( (this.supportsHttps( requestServerHosts[0] ) ? "https" : "http") + "://" + requestServerHosts[0] );
        mDefaultApiPartnerId = context.getString( R.string.network_api_partner_id );
        mDefaultApiUpSellPartnerId = context.getString( R.string.network_api_upsell_partner_id );

        // The array entries are concatenated with no separator before decoding, so the order of
        // the entries in the resource matters.
        String ass = StringUtils.join( context.getResources().getStringArray( R.array.a_s_s ), "" );
        try
        {
            mAss = new String( Base64.decode( ass ), Charset.forName( "UTF-8" ) );
        }
        catch ( Base64DecoderException e )
        {
            // A decoding failure is rethrown as IllegalStateException, so initialization stops
            // instead of leaving mAss null.
            e.printStackTrace();
            throw new IllegalStateException( "Could not decode!", e );
        }
    }

    public URL getApiRequestServerUrl()
    {
        // A non-empty override from the user preferences wins; null or an empty string falls back
        // to the default built in initialize. An override that is not a valid URL makes this
        // getter throw IllegalArgumentException through getUrlOrThrow.
        String hostOverride = DataController.getInstance().getUserSharedPreferences().getApiRequestServerSpecOverride();

        return !TextUtils.isEmpty( hostOverride ) ? getUrlOrThrow( hostOverride ) : mDefaultApiRequestServerUrl;
    }

    public void setApiRequestServerUrl( URL url )
    {
        // Stores the full URL text, scheme included, so getApiRequestServerUrl can parse it back
        // unchanged.
        DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride( url.toString() );

        TwLog.i( getClass(), "API request server set to: " + url.toString() );
    }

    public void resetApiRequestServerToDefault()
    {
        // Writes the default URL as the stored override rather than clearing it, so
        // getApiRequestServerUrl afterwards returns it through the override branch.
        setApiRequestServerUrl( getDefaultApiRequestServerUrl() );
    }

    private static URL getUrlOrThrow( String spec )
    {
        try
        {
            return new URL( spec );
        }
        catch ( MalformedURLException e )
        {
            // Wraps the checked MalformedURLException in an unchecked exception, so callers such
            // as initialize and getApiRequestServerUrl need no try block.
            throw new IllegalArgumentException( ("Invalid URL!"), e );
        }
    }

    public URL getDefaultApiRequestServerUrl()
    {
        return mDefaultApiRequestServerUrl;
    }

    public boolean supportsHttps( String host )
    {
        // Membership is an exact string match, so the host must be given as it appears in the
        // resource, without scheme or port. The list is only set in initialize, so this must not
        // be called before it.
        return !mHttpsIncompatibleApiRequestServerHosts.contains( host );
    }

    private NetworkManager getNetworkManager()
    {
        return NetworkManager.getInstance();
    }

    public String getApiPartnerId()
    {
        String partnerIdOverride = DataController.getInstance().getUserSharedPreferences().getApiPartnerIdOverride();
        // Only a null override falls back to the default; an empty string stored as the override
        // is returned as is, whereas the server URL getter treats empty as unset too.
        return (partnerIdOverride != null) ? partnerIdOverride : mDefaultApiPartnerId;
    }

    public String getApiUpSellPartnerId()
    {
        String upsellPartnerIdOverride = DataController.getInstance().getUserSharedPreferences().getApiUpSellPartnerIdOverride();
        // Same null-only fallback as getApiPartnerId, applied to the upsell partner id.
        return (upsellPartnerIdOverride != null) ? upsellPartnerIdOverride : mDefaultApiUpSellPartnerId;
    }

    public void setApiPartnerId( String apiPartnerId )
    {
        DataController.getInstance().getUserSharedPreferences().setApiPartnerIdOverride( apiPartnerId );
    }

    public void setApiUpSellPartnerId( String apiUpSellPartnerId )
    {
        DataController.getInstance().getUserSharedPreferences().setApiUpSellPartnerIdOverride( apiUpSellPartnerId );
    }

    public String getDefaultApiPartnerId()
    {
        return mDefaultApiPartnerId;
    }

    public String getDefaultApiUpSellPartnerId()
    {
        return mDefaultApiUpSellPartnerId;
    }

    /**
     * Synchronized on this manager, while isApiNetworkDebuggingEnabled is not, so the lock only
     * orders concurrent setters.
     */
    public synchronized void setApiNetworkDebuggingEnabled( boolean isEnabled )
    {
        DataController.getInstance().getUserSharedPreferences().setApiNetworkDebuggingEnabled( isEnabled );
    }

    public boolean isApiNetworkDebuggingEnabled()
    {
        return DataController.getInstance().getUserSharedPreferences().isApiNetworkDebuggingEnabled();
    }

    public String getAss()
    {
        return mAss;
    }

    @Override
    public int likeAPlaceAsync( Context context, final Location location, Language language, APITaskListener< LikeLocationResponse > listener )
    {
        // A new redoer is built on every call, including calls made from a redoer. It goes to the
        // readiness check, the network callbacks and the database error report, so the listener
        // can repeat this exact like.
        final RedoRunnable redoer = new LikeAPlaceAsyncRedoer( listener, location, language );

        // When the listener refuses to start, no request is sent and -1 is returned instead of a
        // connection handle.
        if ( listener.isReadyForStart( redoer ) )
        {
            LikeLocationRequest request = new LikeLocationRequest( context, language, location.getLocationId() );

            AbstractConnectionListener< LikeLocationResponse > requestListener = new AbstractConnectionListener< LikeLocationResponse >( listener, redoer )
            {
                @Override
                public void onFinish( Request< LikeLocationResponse > request, LikeLocationResponse response )
                {
                    // A null response or a non-OK API status goes to retryIfExpired, which reports
                    // it to the listener as a NETWORK error with the redoer.
                    if ( (response != null) && response.isApiStatusOK() )
                    {
                        try
                        {
                            User loggedInUser = UserAccountManager.getInstance().getSignedInUser();
                            // Without a signed-in user the stored and in-memory vote counts are
                            // left unchanged, yet onDone is still called.
                            if ( loggedInUser != null )
                            {
                                LocationDao locationDao = DBHelperFactory.getHelper().getLocationDao();

                                // Update the stored version of the current location and the current object as well

                                Location dbLocation = locationDao.findLocation( location.getLocationId(), location.getGuideId(), location.getTripId() );

                                // Both counts are derived from the in-memory location before it
                                // changes, so the stored row ends up equal to it. Example: 5 votes
                                // in memory gives 6 in the row and 6 in the object; the stored
                                // row's own earlier count is not used.
                                dbLocation.setVotes( location.getVotes() + 1 );

                                location.setVotes( location.getVotes() + 1 );

                                locationDao.update( dbLocation );
                            }

                            // Called only after the database update has returned, so the listener
                            // sees the new count.
                            this.mListener.onDone( request.getConnectionId(), response );
                        }
                        catch ( Exception e )
                        {
                            // Any exception from the lookup or update is reported as a DATABASE
                            // error with the server response, and onDone is skipped.
                            this.mListener.onError( APITaskListener.ErrorCause.DATABASE, request.getConnectionId(), response, e, redoer );
                        }
                    }
                    else
                    {
                        // Report the failed response to the listener
                        this.retryIfExpired( (APIRequest< LikeLocationResponse >) request, response );
                    }
                }
            };

            // Returns the connection handle from NetworkManager, which the callbacks also receive
            // through request.getConnectionId().
            return getNetworkManager().executeAsync( request, requestListener );
        }
        else
        {
            return -1;
        }
    }

    @Override
    public int notLikeAPlaceAsync( Context context, final Location location, Language language, APITaskListener< NotLikeLocationResponse > listener )
    {
        // Follows likeAPlaceAsync step for step, with its own redoer type and an unlike request.
        final RedoRunnable redoer = new NotLikeAPlaceAsyncRedoer( listener, location, language );

        if ( listener.isReadyForStart( redoer ) )
        {
            NotLikeLocationRequest request = new NotLikeLocationRequest( context, language, location.getLocationId() );

            AbstractConnectionListener< NotLikeLocationResponse > requestListener = new AbstractConnectionListener< NotLikeLocationResponse >( listener, redoer )
            {
                @Override
                public void onFinish( Request< NotLikeLocationResponse > request, NotLikeLocationResponse response )
                {
                    if ( (response != null) && response.isApiStatusOK() )
                    {
                        try
                        {
                            User loggedInUser = UserAccountManager.getInstance().getSignedInUser();
                            if ( loggedInUser != null )
                            {
                                LocationDao locationDao = DBHelperFactory.getHelper().getLocationDao();

                                // Update the stored version of the current location and the current object as well

                                Location dbLocation = locationDao.findLocation( location.getLocationId(), location.getGuideId(), location.getTripId() );

                                // Same derivation as the like path with one subtracted: 5 votes in
                                // memory gives 4 in the stored row and 4 in the object. No lower
                                // bound is applied, so a count of 0 becomes -1.
                                dbLocation.setVotes( location.getVotes() - 1 );

                                location.setVotes( location.getVotes() - 1 );

                                locationDao.update( dbLocation );
                            }

                            // onDone follows the store update; an exception there goes to onError
                            // as DATABASE instead.
                            this.mListener.onDone( request.getConnectionId(), response );
                        }
                        catch ( Exception e )
                        {
                            this.mListener.onError( APITaskListener.ErrorCause.DATABASE, request.getConnectionId(), response, e, redoer );
                        }
                    }
                    else
                    {
                        // Report the failed response to the listener
                        this.retryIfExpired( (APIRequest< NotLikeLocationResponse >) request, response );
                    }
                }
            };

            return getNetworkManager().executeAsync( request, requestListener );
        }
        else
        {
            return -1;
        }
    }

    @Override
    public int addAReviewAsync( Context context, final Location location, Language language, final String reviewText, APITaskListener< AddReviewResponse > listener )
    {

        // The redoer keeps the review text, so a repeat posts the same text.
        final RedoRunnable redoer = new AddAReviewRedoer( location, language, reviewText, listener );

        if ( listener.isReadyForStart( redoer ) )
        {
            AddReviewRequest request = new AddReviewRequest( context, language, location.getLocationId(), reviewText );

            AbstractConnectionListener< AddReviewResponse > requestListener = new AbstractConnectionListener< AddReviewResponse >( listener, redoer )
            {
                @Override
                public void onFinish( Request< AddReviewResponse > request, AddReviewResponse response )
                {
                    if ( (response != null) && response.isApiStatusOK() )
                    {
                        try
                        {
                            // A local Review row is created from the signed-in user, the
                            // location's three ids, the posted text and the review id returned by
                            // the server.
                            User loggedInUser = UserAccountManager.getInstance().getSignedInUser();

                            Review newReview = new Review();
                            newReview.setAuthorId( loggedInUser.getId() );
                            newReview.setAuthorName( loggedInUser.getUsername() );

                            // The creation time is the device's current time formatted with
                            // Review.CREATION_TIME_FORMAT, not a time returned by the server.
                            Date timeOfPost = new Date();

                            String date = Review.CREATION_TIME_FORMAT.format( timeOfPost );

                            newReview.setCreationTime( date );
                            newReview.setLocationId( location.getLocationId() );
                            newReview.setGuideId( location.getGuideId() );
                            newReview.setTripId( location.getTripId() );
                            newReview.setReviewText( reviewText );
                            newReview.setReviewId( response.getReviewId() );
                            // The review row is created before onDone; if creation throws, onDone
                            // is skipped and a DATABASE error is sent.
                            DBHelperFactory.getHelper().getReviewDao().create( newReview );
                            this.mListener.onDone( request.getConnectionId(), response );
                        }
                        catch ( Exception e )
                        {
                            this.mListener.onError( APITaskListener.ErrorCause.DATABASE, request.getConnectionId(), response, e, redoer );
                        }
                    }
                    else
                    {
                        // Report the failed response to the listener
                        this.retryIfExpired( (APIRequest< AddReviewResponse >) request, response );
                    }
                }
            };

            return getNetworkManager().executeAsync( request, requestListener );
        }
        else
        {
            return -1;
        }

    }

    public void registerDeviceAsync( Context context, Language language )
    {
        // Runs registerDevice on the shared thread-pool executor, so it can run in parallel with
        // other AsyncTasks; the response is not passed back to the caller.
        new RegisterDeviceTask( context, language ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    public RegisterDeviceResponse registerDevice( Context context, Language language )
    {
        // A cached push id that is null or only whitespace triggers a fresh push registration with
        // the application context before the request is built.
        String pushNotificationId = PushNotificationManager.getCachedPushNotificationId();
        if ( (pushNotificationId == null) || pushNotificationId.trim().isEmpty() )
        {
            pushNotificationId = PushNotificationManager.registerForPushNotifications( context.getApplicationContext() );
        }

        RegisterDeviceRequest registerDeviceRequest = new RegisterDeviceRequest( pushNotificationId, context, language );
        // Blocking call on the current thread; the response may be null.
        RegisterDeviceResponse registerDeviceResponse = getNetworkManager().execute( registerDeviceRequest );

        if ( (registerDeviceResponse != null) && registerDeviceResponse.isApiStatusOK() )
        {
            TwLog.i( getClass(), "Successfully registered the device." );
        }
        else
        {
            // Logged as an error both for a null response and for a non-OK status; the response is
            // returned either way, so callers must check it themselves.
            TwLog.e( getClass(), "Failed to registered the device: " + registerDeviceResponse );
        }

        return registerDeviceResponse;
    }

    public int setUpsellIntentAsync( Context context, Language language, int locationId, IdentityProvider identityProvider, SetUpsellIntentRequest.UpsellIntentType upsellIntentType )
    {
        SetUpsellIntentRequest request = new SetUpsellIntentRequest( context, language, locationId, identityProvider, upsellIntentType );
        // No ConnectionListener is passed, so this manager does not observe the result; only the
        // connection handle comes back.
        return getNetworkManager().executeAsync( request, null );
    }

    @Override
    public boolean addPhoto( Context context, Language language, File file, int locationId, int guideId, int tripId,  APITaskListener< ImageUploadResponse > listener )
    {
        // Stays false when no user is signed in. It becomes true only once the local location row
        // has been updated, which happens right after the upload is started, so it does not
        // reflect the upload's outcome.
        boolean result = false;

        User loggedInUser = UserAccountManager.getInstance().getSignedInUser();

        if ( loggedInUser != null )
        {
            // Resize both in standard card format and cover format with the inner
            // API resize mechanism
            PhotoManagerInterface photoManager = PhotoManager.getInstance();

            File resizedImage;
            ImageFormat coverFormat = photoManager.getCoverFormat();
            ImageFormat standardCardFormat;

            try
            {
                // Standard Card Image Format
                standardCardFormat = photoManager.getStandardCardImageFormat();
                // Each format gets its own prepared path from StorageHelper, keyed by location id
                // and format, and the original file is resized into it.
                resizedImage = StorageHelper.preparePhotoPath( context, locationId, standardCardFormat );
                photoManager.resize( file, resizedImage, standardCardFormat );

                // Cover Image Format
                resizedImage = StorageHelper.preparePhotoPath( context, locationId, coverFormat );
                // After this step resizedImage points at the cover-format copy, which is the file
                // that is uploaded and the file the redoer keeps.
                photoManager.resize( file, resizedImage, coverFormat );
            }
            catch ( Exception e )
            {
                TwLog.e( getClass(), "Could not resize image", e );
                // A resize failure returns false before any redoer or request exists, so the
                // listener gets no callback.
                return false;
            }

            // The redoer holds the cover-format copy rather than the original file, so a repeat
            // resizes from that copy.
            final RedoRunnable redoer = new AddPhotoRedoer( listener, language, resizedImage, locationId, guideId, tripId );

            // The cover format image is uploaded
            ImageUploadRequest requestPhoto = new ImageUploadRequest( context, language, resizedImage, locationId );

            // Null is passed as the redoer, so network errors and retryIfExpired reach the
            // listener with no redoer. Only a non-OK response that retryIfExpired did not report gets one.
            AbstractConnectionListener< ImageUploadResponse > requestListener = new AbstractConnectionListener< ImageUploadResponse >( listener, null )
            {
                @Override
                public void onFinish( Request< ImageUploadResponse > request, ImageUploadResponse response )
                {
                    TwLog.e( getClass(), "DDEBUG - FINISH ON PHOTO READER" );

                    if ( (response != null) && response.isApiStatusOK() )
                    {
                        // mListener is checked for null here because addPhoto does not check the
                        // listener it is given.
                        if ( mListener != null )
                        {
                            mListener.onDone( request.getConnectionId(), response );
                        }
                    }
                    else
                    {
                        // Report the failed response to the listener
                        if ( ( !this.retryIfExpired( (APIRequest< ImageUploadResponse >) request, response ) ) && ( mListener != null ) )
                        {
                            mListener.onError( APITaskListener.ErrorCause.OTHER, request.getConnectionId(), response, null, redoer );
                        }
                    }
                }

                // The two overrides below only log, so cancellations and network exceptions of the
                // upload are not forwarded to the task listener.
                @Override
                public void onCancel( Request< ImageUploadResponse > request )
                {
                    TwLog.e( getClass(), "CANCEL ON PHOTO READER" );
                }

                @Override
                public void onError( Request< ImageUploadResponse > request, Exception ex )
                {
                    TwLog.e( getClass(), "ERROR ON PHOTO READER", ex );
                }
            };

            // The handle is discarded and addPhoto returns a boolean, so callers cannot cancel the
            // upload through this method.
            getNetworkManager().executeAsync( requestPhoto, requestListener );

            try
            {
                // Update locationDB
                LocationDao locationDao = DBHelperFactory.getHelper().getLocationDao();
                // The local location is marked as having an image by the signed-in user right
                // after the upload starts, without waiting for the server response.
                Location currentLocation = locationDao.findLocation( locationId, guideId, tripId );
                currentLocation.setHasImage( true );
                currentLocation.setMediaSourceAuthor( loggedInUser.getUsername() );
                currentLocation.setMediaSourceType( "image" );
                locationDao.update( currentLocation );
                result = true;
            }
            catch ( Exception e )
            {
                // A failed lookup or update only yields false; the upload already started keeps
                // running.
                TwLog.e( getClass(), "Could not update local database", e );
                result = false;
            }
        }

        return result;
    }

    private final static class LazyHolder
    {
        private static final ApiManager INSTANCE = new ApiManager();
    }

    /**
     * Base adapter from NetworkManager callbacks to APITaskListener callbacks. Every subclass in
     * this file overrides onFinish to update the database and choose between onDone and onError,
     * and every forward checks mListener for null.
     */
    private abstract class AbstractConnectionListener< T extends APIResponse > implements ConnectionListener< T >
    {
        protected APITaskListener< T > mListener = null;
        protected Context mContext = null;
        protected Language mLanguage = null;
        /**
         * Passed along with NETWORK errors; null for the photo upload listener.
         */
        protected RedoRunnable mRedoer = null;

        private AbstractConnectionListener( APITaskListener< T > listener, RedoRunnable redoer )
        {
            this.mRedoer = redoer;
            this.mListener = listener;
        }

        @Override
        public void onStart( Request< T > request )
        {
        	TwLog.e( getClass(), "DDEBUG: API Abstract Connection Listener - ON START" );
            if ( mListener != null )
            {
                // Forwards only the connection id, so the task listener matches callbacks against
                // the same handle that the async method returned.
                mListener.onStart( request.getConnectionId() );
            }
        }

        @Override
        public void onCancel( Request< T > request )
        {
        	TwLog.e( getClass(), "DDEBUG: API Abstract Connection Listener - ON CANCEL" );
            if ( mListener != null )
            {
                mListener.onCancel( request.getConnectionId() );
            }
        }

        @Override
        public void onError( Request< T > request, Exception e )
        {
        	TwLog.e( getClass(), "DDEBUG: API Abstract Connection Listener - ON ERROR" );
            if ( mListener != null )
            {
                // Network exceptions arrive without a response, so null is passed as the response.
                mListener.onError( APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), null, e, mRedoer );
            }
        }

        @Override
        public void onFinish( Request< T > request, T response )
        {
        	TwLog.e( getClass(), "DDEBUG: API Abstract Connection Listener - ON FINISH" );
            if ( mListener != null )
            {
                mListener.onCancel( request.getConnectionId() );
            }
        }

        /**
         * Reports the failed response to the listener as a NETWORK error. It returns true once the
         * failure has been reported, so callers that check the result do not report it again.
         */
        protected boolean retryIfExpired( APIRequest< T > request, XMLResponse response )
        {
        	TwLog.e( getClass(), "DDEBUG: API Abstract Connection Listener - RETRY" );
            if ( mListener != null )
            {
                // The response is cast unchecked to T; the exception taken from the response is
                // null when the response itself is null.
                mListener.onError( APITaskListener.ErrorCause.NETWORK, request.getConnectionId(), (T) response, (response != null) ? response.getException() : null, mRedoer );
                return true;
            }

            return false;
        }
    }

    /**
     * Serializable record of a like call. run points the stored listener at the new activity and
     * calls likeAPlaceAsync again with the stored location and language, which builds a fresh
     * redoer and goes through the same readiness check.
     */
    private static final class LikeAPlaceAsyncRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = -6705286212123761516L;
        private APITaskListener< LikeLocationResponse > mListener;
        private Location mLocation;
        private Language mLanguage;

        private LikeAPlaceAsyncRedoer( APITaskListener< LikeLocationResponse > listener, Location location, Language language )
        {
            mListener = listener;
            mLocation = location;
            mLanguage = language;
        }

        @Override
        public void run( IActivity activity )
        {
            // setActivity runs first, so callbacks from the repeated request reach the activity
            // passed here.
            mListener.setActivity( activity );
            ApiManager.getInstance().likeAPlaceAsync( activity.getActivity(), mLocation, mLanguage, mListener );
        }
    }

    /**
     * Same pattern as LikeAPlaceAsyncRedoer, repeating notLikeAPlaceAsync.
     */
    private static final class NotLikeAPlaceAsyncRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = -7326247303580157480L;
        private APITaskListener< NotLikeLocationResponse > mListener;
        private Location mLocation;
        private Language mLanguage;

        private NotLikeAPlaceAsyncRedoer( APITaskListener< NotLikeLocationResponse > listener, Location location, Language language )
        {
            mListener = listener;
            mLocation = location;
            mLanguage = language;
        }

        @Override
        public void run( IActivity activity )
        {
            mListener.setActivity( activity );
            ApiManager.getInstance().notLikeAPlaceAsync( activity.getActivity(), mLocation, mLanguage, mListener );
        }
    }

    /**
     * Same pattern, repeating addAReviewAsync with the stored review text.
     */
    private static final class AddAReviewRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = 87051230374064905L;
        private Location mLocation;
        private Language mLanguage;
        private String mReviewText;
        private APITaskListener< AddReviewResponse > mListener;

        private AddAReviewRedoer( Location location, Language language, String reviewText, APITaskListener< AddReviewResponse > listener )
        {
            mLocation = location;
            mLanguage = language;
            mReviewText = reviewText;
            mListener = listener;
        }

        @Override
        public void run( IActivity activity )
        {
            mListener.setActivity( activity );
            ApiManager.getInstance().addAReviewAsync( activity.getActivity(), mLocation, mLanguage, mReviewText, mListener );
        }
    }

    /**
     * Same pattern for addPhoto; the stored file is the cover-format copy, and run ignores the
     * boolean that addPhoto returns.
     */
    private static final class AddPhotoRedoer implements RedoRunnable
    {
        private static final long serialVersionUID = -6705286212123761516L;
        private File mFile;
        private APITaskListener< ImageUploadResponse > mListener;
        private int mLocationId;
        private Language mLanguage;
        private int mGuideId;
        private int mTripId;

        private AddPhotoRedoer( APITaskListener< ImageUploadResponse > listener, Language language, File file, int locationId, int guideId, int tripId )
        {
            mFile = file;
            mListener = listener;
            mLocationId = locationId;
            mLanguage = language;
            mGuideId = guideId;
            mTripId = tripId;
        }

        @Override
        public void run( IActivity activity )
        {
            mListener.setActivity( activity );
            ApiManager.getInstance().addPhoto( activity.getActivity(), mLanguage, mFile, mLocationId, mGuideId, mTripId, mListener );
        }
    }

}
