package com.garsavex.account;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;
import com.garsavex.activities.account.SilentSignInFailedActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.Base64;
import com.garsavex.helpers.Base64DecoderException;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.APIResponse;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.CheckSessionRequest;
import com.garsavex.network.api.CheckSessionResponse;
import com.garsavex.network.api.CheckUserInputRequest;
import com.garsavex.network.api.CheckUserInputResponse;
import com.garsavex.network.api.DeactivateDeviceRequest;
import com.garsavex.network.api.DeactivateDeviceResponse;
import com.garsavex.network.api.GetUserDataRequest;
import com.garsavex.network.api.GetUserDataResponse;
import com.garsavex.network.api.GetUserDevicesRequest;
import com.garsavex.network.api.GetUserDevicesResponse;
import com.garsavex.network.api.SendResetPasswordEmailRequest;
import com.garsavex.network.api.SendResetPasswordEmailResponse;
import com.garsavex.network.api.SendSignUpEmailRequest;
import com.garsavex.network.api.SendSignUpEmailResponse;
import com.garsavex.network.api.SignInRequest;
import com.garsavex.network.api.SignInResponse;
import com.garsavex.network.api.SignOutRequest;
import com.garsavex.network.api.SignOutResponse;
import com.garsavex.network.api.SignUpRequest;
import com.garsavex.network.api.SignUpResponse;
import com.garsavex.network.api.UpdateUserDataRequest;
import com.garsavex.network.api.UpdateUserDataResponse;
import com.garsavex.network.api.VerifyCodeRequest;
import com.garsavex.network.api.VerifyCodeResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manages all interactions with the {@link User} model.
 */
public final class UserAccountManager {

    /* HELPER CLASSES -----------------------------------------------------------------------------------------------------------------------------------*/

    /* Singleton Holder */
    private static final class LazyHolder {
        /**
         * The holder class is loaded only on the first getInstance() call, so the instance is
         * created lazily and the JVM class initialization makes that creation happen exactly once,
         * without explicit locking.
         */
        private static final UserAccountManager INSTANCE = new UserAccountManager();
    }

    /* ATTRIBUTES ---------------------------------------------------------------------------------------------------------------------------------------*/

    /* Notification IDs */
    private static final int SILENT_SIGN_IN_FAILED_NOTIFICATION_ID = 1000000000;

    /* Offset Constants */
    private static final long SILENT_SIGN_IN_FAILED_PROMPT_DELAY = 2000; // 2 seconds

    /* Shared Preferences Keys */
    private static final String USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME = "U_A_M_S_P"; //$NON-NLS-1$
    /**
     * Stores 0 never explicitly; getLastSignedInUserId() reports 0 when the key is absent.
     */
    private static final String LAST_SIGNED_IN_USER_ID = "L_S_I_U_I_D"; //$NON-NLS-1$

    /* Encryption Constants */
    private static final String KEY_ENCRYPTION_ALGORITHM = "AES"; //$NON-NLS-1$
    /**
     * CBC needs a 16 byte initialization vector for AES, which is why the stored vector is
     * accepted only at exactly 16 bytes.
     */
    private static final String ENCRYPTION_TRANSFORMATION = "AES/CBC/PKCS5Padding"; //$NON-NLS-1$

    /* Shared Preferences Account Encryption Keys */
    private static final String ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY = "A_E_R_E_K"; //$NON-NLS-1$
    /**
     * Key and vector live in the same preferences file that clearData() wipes, so clearing data
     * makes any existing serialized user undecryptable.
     */
    private static final String ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR = "A_E_R_I_V"; //$NON-NLS-1$

    /* Filenames */
    private static final String SERIALIZED_SIGNED_IN_USER_FILE_NAME = "S_S_I_U"; //$NON-NLS-1$

    /* Other Shared Preferences Keys */
    private static final String LAST_CHECKED_SESSION_TIME = "L_C_S_T"; //$NON-NLS-1$

    /**
     * Volatile so readers on other threads see the latest user, but writes still go through
     * synchronized setSignedInUser().
     */
    private volatile User mSignedInUser;

    /**
     * Null until initialize() runs; it also serves as the "already initialized" flag there.
     */
    private Context mApplicationContext;
    private File mSerializedSignedInUserFile;

    /* Single shared preferences file used for ALL account related preferences */
    private SharedPreferences mUserAccountManagerSharedPreferences;
    /**
     * One cipher per direction, created with the same key and vector. All use is inside
     * synchronized methods, because a Cipher is not thread safe.
     */
    private Cipher mUserEncryptCypher;
    private Cipher mUserDecryptCipher;
    /**
     * False when both encryption attempts failed. In that state the user is never written to or
     * read from file storage and exists only in memory.
     */
    private boolean mEncryptionInitialized;

    /**
     * Used to run authenticator calls and Activity starts on the main thread from background
     * tasks.
     */
    private Handler mMainThreadHandler;

    /**
     * Set before the silent authentication is started and read by the EventBus callbacks on the
     * main thread, hence volatile.
     */
    private volatile PendingIdentityProviderSilentSignIn mPendingIdentityProviderSilentSignIn;

    /* CONSTRUCTORS -------------------------------------------------------------------------------------------------------------------------------------*/

    /* Exists only to defeat instantiation and force callers to use getInstance() */
    private UserAccountManager() {

    }

    public static UserAccountManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Sets up the preferences, the serialized user file and the encryption. Only the first call has an effect.
     *
     * @param context The application context.
     */
    public void initialize(final Context context) {
        // Any later call with another context is ignored. Every other method assumes this has run,
        // since the preferences, the file and the handler are null before.
        if (mApplicationContext == null) {
            mApplicationContext = context;
            mUserAccountManagerSharedPreferences = mApplicationContext.getSharedPreferences(USER_ACCOUNT_MANAGER_SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            mSerializedSignedInUserFile = new File(mApplicationContext.getFilesDir(), SERIALIZED_SIGNED_IN_USER_FILE_NAME);
            // Must run after the preferences are set, because the key and vector are read from and
            // written to them.
            initializeEncryption(false);
            mMainThreadHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Initializes the ciphers used to encrypt the serialized signed in {@link User}. The key and the initialization vector are kept Base64 encoded in the shared
     * preferences.
     *
     * @param isRetry Whether to ignore the stored key and vector and create new ones.
     */
    private void initializeEncryption(final boolean isRetry) {
        // On a retry the stored values are ignored on purpose, so the branch below always
        // generates and overwrites a fresh key and vector.
        final String rawKey = isRetry ? null : mUserAccountManagerSharedPreferences.getString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, null);
        final String rawVector = isRetry ? null : mUserAccountManagerSharedPreferences.getString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, null);
        try {
            final byte[] keyBytes;
            final byte[] vectorBytes;
            if (rawKey != null && rawVector != null) {
                // ISO-8859-1 maps each char 0 to 255 to one byte, so a raw 16 byte value stored as
                // a string yields exactly 16 bytes again. A Base64 encoded 16 byte value is 24
                // characters long and never matches.
                final Charset charset = Charset.forName("ISO-8859-1"); //$NON-NLS-1$
                final byte[] legacyKeyBytes = rawKey.getBytes(charset);
                final byte[] legacyVectorBytes = rawVector.getBytes(charset);
                // Both values are 16 bytes long: treat them as raw bytes and migrate them to
                // Base64 in place, so the next start takes the Base64 branch.
                if (legacyKeyBytes.length == 16 && legacyVectorBytes.length == 16) {
                    /* Raw bytes stored as a string: keep them and store them Base64 encoded */
                    keyBytes = legacyKeyBytes;
                    vectorBytes = legacyVectorBytes;
                    // Two separate apply() calls; they are asynchronous, so a crash in between can
                    // leave one value migrated and the other raw, which the branch below then
                    // handles.
                    mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, Base64.encode(keyBytes)).apply();
                    mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, Base64.encode(vectorBytes)).apply();
                } else if (legacyKeyBytes.length == 16 || legacyVectorBytes.length == 16) {
                    /* Only one of the two is stored raw, so start over with a new key and vector */
                    initializeEncryption(true);
                    // Return here, because the recursive call has already set up the ciphers or
                    // given up.
                    return;
                } else {
                    // A decoding failure throws Base64DecoderException, which leads to the retry
                    // with a new key and vector below.
                    keyBytes = Base64.decode(rawKey);
                    vectorBytes = Base64.decode(rawVector);
                }
            } else {
                // New 16 byte key (AES-128) and 16 byte vector. Any previously serialized user can
                // no longer be decrypted afterwards and is deleted when it is read.
                final SecureRandom random = new SecureRandom();
                keyBytes = new byte[16];
                vectorBytes = new byte[16];
                random.nextBytes(keyBytes);
                random.nextBytes(vectorBytes);
                mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_ENCRYPTION_KEY, Base64.encode(keyBytes)).apply();
                mUserAccountManagerSharedPreferences.edit().putString(ACCOUNT_ENCRYPTION_RAW_INITIALIZATION_VECTOR, Base64.encode(vectorBytes)).apply();
            }

            final SecretKey key = new SecretKeySpec(keyBytes, KEY_ENCRYPTION_ALGORITHM);
            final IvParameterSpec vector = new IvParameterSpec(vectorBytes);
            mUserEncryptCypher = Cipher.getInstance(ENCRYPTION_TRANSFORMATION);
            mUserDecryptCipher = Cipher.getInstance(ENCRYPTION_TRANSFORMATION);
            mUserEncryptCypher.init(Cipher.ENCRYPT_MODE, key, vector);
            mUserDecryptCipher.init(Cipher.DECRYPT_MODE, key, vector);
            // Set only after both ciphers are fully initialized, so a partial failure leaves this
            // false.
            mEncryptionInitialized = true;
        } catch (GeneralSecurityException | Base64DecoderException e) {
            String message = "Could not initialize user data encryption!"; //$NON-NLS-1$
            // Only one retry: the retry call passes true, so a second failure ends here without
            // recursing again.
            if (!isRetry) {
                message = message + "Retrying with new key/vector."; //$NON-NLS-1$
                TwLog.e(getClass(), message, e);
                CrashLogger.getInstance().logException(new RuntimeException(message, e));
                initializeEncryption(true);
            } else {
                message = message + "User data will not be serialized to file storage."; //$NON-NLS-1$
                TwLog.e(getClass(), message, e);
                CrashLogger.getInstance().logException(new RuntimeException(message, e));
            }
        }
    }

    /* ASYNCHRONOUS INTERFACE ---------------------------------------------------------------------------------------------------------------------------*/

    /**
     * Extends the session with the server in the background, signing the user in again silently if the session check indicates it is necessary.
     *
     * @param forceSignIn    Whether to skip the soft session check and sign the user in again silently right away.
     * @param isInForeground Whether the app is in the foreground. Decides whether a failed silent sign in is prompted with an Activity or a notification.
     * @param isOnline       Whether the server is reachable.
     * @param language       The language to use for the request.
     */
    public void extendSessionAsync(final boolean forceSignIn, final boolean isInForeground, final boolean isOnline, final Language language) {
        // The thread pool executor lets this run in parallel with other account tasks instead of
        // waiting in the serial AsyncTask queue. The work itself is still serialized by the
        // synchronized extendSession().
        new ExtendSessionTask(forceSignIn, isInForeground, isOnline, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Extends the session with the server, signing the user in again silently if the session check indicates it is necessary.
     *
     * @param forceSignIn    Whether to skip the soft session check and sign the user in again silently right away.
     * @param isInForeground Whether the app is in the foreground. Decides whether a failed silent sign in is prompted with an Activity or a notification.
     * @param isOnline       Whether the server is reachable.
     * @param language       The language to use for the request.
     * @see #extendSessionAsync(boolean, boolean, boolean, Language)
     */
    public synchronized void extendSession(final boolean forceSignIn, final boolean isInForeground, final boolean isOnline, final Language language) {
        // May load and decrypt the user from file storage if it is not yet in memory.
        final User preSignedInUser = getSignedInUser();
        if (preSignedInUser == null) {
            TwLog.i(getClass(), "No User locally signed in. Skipping session extension."); //$NON-NLS-1$
            return;
        }

        if (!isOnline) {
            TwLog.i(getClass(), "No active network connection found. Skipping session extension."); //$NON-NLS-1$
            return;
        }

        // Taken before the request so the stored check time reflects when the check started. It is
        // also handed to the pending sign in for forced sign ins.
        final long checkSessionTimeStamp = System.currentTimeMillis();
        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        final NetworkManager networkManager = NetworkManager.getInstance();
        if (!forceSignIn) {
            // Starts as true, so without a server config or with a holdoff of 0 or less no soft
            // check ever runs; only forceSignIn gets past this branch.
            boolean tooSoon = true;

            /* The session is only checked with a configured holdoff that has passed */
            if (serverConfig != null && serverConfig.getSessionCheckHoldoffSeconds() > 0) {
                final long timeOfLastSessionExtension = getLastCheckedSessionTime();
                // Example: last check at 1,000,000 ms, now 1,090,000 ms, gives 90 seconds. With a
                // holdoff of 60 the check runs; with 90 it does not, since equality counts as too
                // soon. A stored time of 0 (never checked) always passes.
                final long secondsSinceLastSessionExtension = TimeUnit.SECONDS.convert(checkSessionTimeStamp - timeOfLastSessionExtension, TimeUnit.MILLISECONDS);
                if (secondsSinceLastSessionExtension > serverConfig.getSessionCheckHoldoffSeconds()) {
                    tooSoon = false;
                }
            }

            if (tooSoon) {
                TwLog.i(getClass(), "Too soon since last session check. Skipping session extension."); //$NON-NLS-1$
                return;
            }

            /* First make a soft session extension */
            final CheckSessionRequest checkSessionRequest = new CheckSessionRequest(mApplicationContext, language);
            final CheckSessionResponse checkSessionResponse = networkManager.execute(checkSessionRequest);
            // A missing or non-OK HTTP response does not update the check time, so the next call
            // retries without waiting for the holdoff.
            if (checkSessionResponse == null || !checkSessionResponse.isHttpStatusOk()) {
                TwLog.i(getClass(), "Received invalid response from CheckSessionRequest. Skipping session extension."); //$NON-NLS-1$
                return;
            } else {
                setLastCheckedSessionTime(checkSessionTimeStamp);
            }

            /* Only an expired session requires signing in again */
            if (checkSessionResponse.getApiResponseCode() != ApiResponseCode.SESSION_EXPIRED) {
                TwLog.i(getClass(), "Successfully silently extended the session."); //$NON-NLS-1$
                return;
            }
        }

        /* Extend the session with the server by signing in again silently */
        setPendingIdentityProviderSilentSignIn(new PendingIdentityProviderSilentSignIn(forceSignIn, isInForeground, checkSessionTimeStamp, language));
        final EventBus eventBus = EventBus.getDefault();
        // Registers only once even when called again while a silent sign in is still pending.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

        // The authenticator is started on the main thread; its outcome comes back through the
        // onEventMainThread handlers below.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Uses the user captured before the check, not a freshly read one; the sign in
                // completion re-reads the user.
                preSignedInUser.getIdentityProvider().newAuthenticator().authenticateForSignInSilently(mApplicationContext);
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final AuthenticationSuccessfulEvent event) {
        final EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        // Reads and clears the pending sign in before handing it off, so a later event finds null.
        final PendingIdentityProviderSilentSignIn endingPendingIdentityProviderSilentSignIn = mPendingIdentityProviderSilentSignIn;
        setPendingIdentityProviderSilentSignIn(null);
        // The sign in request does network work, so it is moved off the main thread.
        this.completePendingIdentityProviderSilentSignInAsync(endingPendingIdentityProviderSilentSignIn, event.getProvider());
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(final AuthenticationFailedEvent event) {
        final EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        final PendingIdentityProviderSilentSignIn endingPendingIdentityProviderSilentSignIn = mPendingIdentityProviderSilentSignIn;
        setPendingIdentityProviderSilentSignIn(null);
        this.completePendingIdentityProviderSilentSignInAsync(endingPendingIdentityProviderSilentSignIn, null);
    }

    private synchronized void setPendingIdentityProviderSilentSignIn(PendingIdentityProviderSilentSignIn pendingIdentityProviderSilentSignIn) {
        mPendingIdentityProviderSilentSignIn = pendingIdentityProviderSilentSignIn;
    }

    /**
     * Asynchronously completes a pending silent sign in by signing in with the server again.
     *
     * @param pendingSignIn         The pending silent sign in.
     * @param authenticatedProvider The IdentityProvider that was authenticated, or null if the authentication failed.
     * @see #completePendingIdentityProviderSilentSignIn(PendingIdentityProviderSilentSignIn, IdentityProvider)
     */
    public void completePendingIdentityProviderSilentSignInAsync(final PendingIdentityProviderSilentSignIn signIn, final IdentityProvider provider) {
        new CompletePendingIdentityProviderSilentSignInTask(signIn, provider).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Completes a pending silent sign in by signing in with the server again. If the server rejects the sign in, the local {@link User} is signed out and the user is
     * prompted.
     *
     * @param signIn   The pending silent sign in.
     * @param provider The IdentityProvider that was authenticated, or null if the authentication failed.
     */
    public synchronized void completePendingIdentityProviderSilentSignIn(final PendingIdentityProviderSilentSignIn signIn, final IdentityProvider provider) {
        final EventBus eventBus = EventBus.getDefault();
        // Unregisters unconditionally; the event handlers have usually done so already.
        eventBus.unregister(this);

        if (signIn == null) {
            TwLog.e(getClass(), "Pending sign-in is null! Skipping session extension."); //$NON-NLS-1$
            return;
        }

        // Re-read here, because the user may have signed out while authentication was running.
        final User postSignedInUser = getSignedInUser();
        if (postSignedInUser == null) {
            TwLog.i(getClass(), "No User locally signed in. Skipping session extension."); //$NON-NLS-1$
            return;
        } else {

            /* Sign in silently with the server */
            final IdentityProvider signInProvider;
            if (provider == null) {
                // The authentication failed, so continue with the provider of the signed in user
                signInProvider = postSignedInUser.getIdentityProvider();
            } else {
                signInProvider = provider;
            }

            // No location, no country and not interactive: this is a silent renewal of the
            // session, not a user sign in.
            final SignInRequest signInRequest = new SignInRequest(signInProvider, postSignedInUser.getEmail(), null, null, false, signIn.getLanguage(), mApplicationContext);
            final SignInResponse signInResponse = NetworkManager.getInstance().execute(signInRequest);
            // A missing or non-OK HTTP response leaves the local user signed in; only an API level
            // rejection below signs them out.
            if (signInResponse == null || !signInResponse.isHttpStatusOk()) {
                TwLog.i(getClass(), "Received invalid response from SignInRequest. Skipping session extension."); //$NON-NLS-1$
                AnalyticsManager.getInstance().logSignInAttempted(postSignedInUser.getIdentityProvider(), false, false, getErrorCode(signInResponse));
                return;
            }


            /* Update the local User with the result */
            if (signIn.isForceSign()) {
                // Update the session check timestamp, also when the server did not accept the sign in.
                setLastCheckedSessionTime(signIn.getNewLastCheckedSessionTime());
            }

            if (signInResponse.isApiStatusOK()) {
                // Keeps ID and user data and only swaps in the newly authenticated provider.
                final User updatedUser = new User(signInProvider, postSignedInUser.getId(), postSignedInUser.getUserData());
                setSignedInUser(updatedUser, true);

                TwLog.i(getClass(), "Successfully silently signed in: " + updatedUser); //$NON-NLS-1$
            } else {
                AnalyticsManager.getInstance().logSignInAttempted(postSignedInUser.getIdentityProvider(), false, false, signInResponse.getApiResponseCode());
                // Current session is invalid, so no user is signed in anymore.
                setSignedInUser(null, true);

                TwLog.i(getClass(), "Session was invalidated by the server and requires user action."); //$NON-NLS-1$

                /* Prompt the user with the relevant invalid session page */
                showSilentSignInFailedPrompt(signInResponse, postSignedInUser, signIn.isInForeground());
            }
        }
    }

    /**
     * Only codes 1005 and 1009 lead to a prompt; any other code signs the user out without telling
     * them.
     */
    private synchronized void showSilentSignInFailedPrompt(final SignInResponse signInResponse, final User oldUser, final boolean isInForeground) {
        final Intent silentSignInFailedIntent;
        final int signInErrorCode = signInResponse.getApiResponseCode();
        switch (signInErrorCode) {
            case ApiResponseCode.INVALID_CREDENTIALS:
                silentSignInFailedIntent = SilentSignInFailedActivity.newIntent(signInErrorCode, mApplicationContext);
                break;
            case ApiResponseCode.TOO_MANY_LINKED_DEVICES:
                // This case passes the device list, the device limit and the response code,
                // which the Activity needs to let the user act on the devices.
                silentSignInFailedIntent = SilentSignInFailedActivity.newIntent(
                        signInErrorCode, oldUser.getId(), signInResponse.getCode(), oldUser.getIdentityProvider(), oldUser.getEmail(), signInResponse.getDevices(),
                        signInResponse.getActiveDeviceLimit(), mApplicationContext);
                break;
            default:
                TwLog.w(getClass(), "Unhandled ApiResponseCode: " + signInResponse.getApiResponseCode() + ". Don't know how to prompt."); //$NON-NLS-1$ //$NON-NLS-2$
                return;
        }

        // NEW_TASK is required to start an Activity from the application context, which is not an
        // Activity context.
        silentSignInFailedIntent.setFlags(silentSignInFailedIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        if (isInForeground) {
            final Intent intent = silentSignInFailedIntent;
            // Delayed by SILENT_SIGN_IN_FAILED_PROMPT_DELAY milliseconds after the sign out.
            mMainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mApplicationContext.startActivity(intent);
                }
            }, SILENT_SIGN_IN_FAILED_PROMPT_DELAY);
        } else {
            final String notificationContentText = mApplicationContext.getString(R.string.account_automatic_sign_in_error);
            // FLAG_CANCEL_CURRENT replaces the extras of an earlier pending intent with request
            // code 0, so the notification opens the latest failure details.
            final PendingIntent pendingSilentSignInFailedIntent =
                    PendingIntent.getActivity(mApplicationContext, 0, silentSignInFailedIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplicationContext).setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification).setContentText(notificationContentText)
                    .setContentTitle(mApplicationContext.getString(R.string.signed_out_account_fragment_action_sign_in))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContentText))
                    .setContentIntent(pendingSilentSignInFailedIntent)
                    .setColor(ContextCompat.getColor(mApplicationContext, R.color.color_primary));
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mApplicationContext);
            notificationManagerCompat.notify(SILENT_SIGN_IN_FAILED_NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Logs in a {@link User} with the given credentials and posts a {@link SignInFailedEvent} or {@link SignInSuccessfulEvent}.
     *
     * @param provider      The IdentityProvider to use to identify the User. This provider must be locally authenticated first, via the
     *                      {@link IdentityProvider.Authenticator IdentityProvider.Authenticator} returned by {@link IdentityProvider#newAuthenticator()}.
     * @param email         The email address of the User.
     * @param location      The current location of the device or null if it should not be shared.
     * @param countryIso    The ISO of the manually selected location or null if the user's location should be determined from the device location alone.
     * @param isInteractive Whether the sign in was started by the user.
     * @param language      The language to use for the request.
     * @return The logged in User, or null if sign in failed.
     * @see #signInAsync(IdentityProvider, String, Location, String, boolean, Language)
     */
    public User signIn(final IdentityProvider provider, final String email, final Location location, final String countryIso, final boolean isInteractive,
                       final Language language) {
        // Runs on the calling thread and blocks on network requests, so it must not be called on
        // the main thread; signInAsync() is the way to do that.
        final NetworkManager networkManager = NetworkManager.getInstance();

        /* Sign the User in with the server */
        final SignInRequest signInRequest = new SignInRequest(provider, email, location, countryIso, isInteractive, language, mApplicationContext);
        final SignInResponse signInResponse = networkManager.execute(signInRequest);
        // checkResponse() may also invalidate the current local session for codes 1001, 1005 and
        // 1009 before the failure event is posted.
        if (!checkResponse(signInResponse)) {
            EventBus.getDefault()
                    .post(new SignInFailedEvent(getErrorMessage(signInResponse), getErrorCode(signInResponse), getUserId(signInResponse), getCode(signInResponse),
                            getDeviceList(signInResponse), getActiveDeviceLimit(signInResponse)));
            return null;
        }

        /* Get User data from the server */
        final GetUserDataRequest getUserDataRequest = new GetUserDataRequest(mApplicationContext, language);
        final GetUserDataResponse getUserDataResponse = networkManager.execute(getUserDataRequest);
        if (!checkResponse(getUserDataResponse)) {
            // The error message and code come from the user data response, while the ID, code and
            // devices still come from the sign in response.
            EventBus.getDefault()
                    .post(new SignInFailedEvent(getErrorMessage(getUserDataResponse), getErrorCode(getUserDataResponse), getUserId(signInResponse), getCode(signInResponse),
                            getDeviceList(signInResponse), getActiveDeviceLimit(signInResponse)));
            return null;
        }

        /* Create the User locally */
        final User user = new User(provider, signInResponse.getUserId(), getUserDataResponse.getUserData());
        setSignedInUser(user, true);

        final UserSharedPreferences userPreferences = DataController.getInstance().getUserSharedPreferences();
        // 0 means no sign in session has been recorded yet, so only the first sign in on the
        // device sets it.
        if (userPreferences.getFirstSignInSession() == 0) {
            userPreferences.setFirstSignInSession(userPreferences.getAppSessionCount());
        }


        /* Post SignInSuccessfulEvent */
        TwLog.i(getClass(), "Successfully signed in: " + user); //$NON-NLS-1$
        EventBus.getDefault().post(new SignInSuccessfulEvent(user));

        return user;
    }

    /**
     * Asynchronously logs in a {@link User} with the given credentials and posts a {@link SignInFailedEvent} or {@link SignInSuccessfulEvent}.
     *
     * @param provider      The IdentityProvider to use to identify the User. This provider must be locally authenticated first, via the
     *                      {@link IdentityProvider.Authenticator IdentityProvider.Authenticator} returned by {@link IdentityProvider#newAuthenticator()}.
     * @param email         The email address of the User.
     * @param location      The current location of the device or null if it should not be shared.
     * @param countryIso    The ISO of the manually selected location or null if the user's location should be determined from the device location alone.
     * @param isInteractive Whether the sign in was started by the user.
     * @param language      The language to use for the request.
     * @see #signIn(IdentityProvider, String, Location, String, boolean, Language)
     */
    public void signInAsync(final IdentityProvider provider, final String email, final Location location, final String countryIso, final boolean isInteractive,
                            final Language language) {
        new SignInTask(provider, email, location, countryIso, isInteractive, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a signup/registration email to the given email address on the server and then posts a {@link SendSignUpEmailFailedEvent} or {@link
     * SendSignUpEmailSuccessfulEvent}.
     *
     * @param email      The email address to send to.
     * @param location   The current location of the device or null if it should not be shared.
     * @param countryIso The ISO of the manually selected location or null if the user's location should be determined from the device location alone.
     * @param language   The language to use for the request.
     * @return The APIResponse of the request. This allows retrieving information available in the response but not in the Event.
     * @see #sendSignupEmailAsync(String, Location, String, Language)
     */
    public SendSignUpEmailResponse sendSignupEmail(final String email, final Location location, final String countryIso, final Language language) {
        // Blocks on the network; returns the response even on failure and may return null.
        final SendSignUpEmailRequest sendSignUpEmailRequest = new SendSignUpEmailRequest(email, location, countryIso, language, mApplicationContext);
        final SendSignUpEmailResponse sendSignUpEmailResponse = NetworkManager.getInstance().execute(sendSignUpEmailRequest);
        if (!checkResponse(sendSignUpEmailResponse)) {
            EventBus.getDefault().post(new SendSignUpEmailFailedEvent(getErrorMessage(sendSignUpEmailResponse), getErrorCode(sendSignUpEmailResponse)));
        } else {
            TwLog.i(getClass(), "Signup email was sent to: " + email); //$NON-NLS-1$
            EventBus.getDefault().post(new SendSignUpEmailSuccessfulEvent());
        }

        return sendSignUpEmailResponse;
    }

    /**
     * Asynchronously sends a signup/registration email to the given email address on the server and then posts a {@link SendSignUpEmailFailedEvent} or {@link
     * SendSignUpEmailSuccessfulEvent}.
     *
     * @param email      The email address to send to.
     * @param location   The current location of the device or null if it should not be shared.
     * @param countryIso The ISO of the manually selected location or null if the user's location should be determined from the device location alone.
     * @param language   The language to use for the request.
     * @see #sendSignupEmail(String, Location, String, Language)
     */
    public void sendSignupEmailAsync(final String email, final Location location, final String countryIso, final Language language) {
        new SendSignUpEmailTask(email, location, countryIso, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Logs the user out on the server and locally and then posts a {@link SignOutFailedEvent} or {@link SignOutSuccessfulEvent}. If the server-log out fails, the user is
     * still logged out locally.
     *
     * @return The APIResponse of the request, or null if no user was signed in.
     * @see #signOutAsync()
     */
    public SignOutResponse signOut() {
        // Without a signed in user, a failure event with code -1 and a null message is posted and
        // nothing is sent to the server.
        final User user = getSignedInUser();
        if (user == null) {
            TwLog.e(getClass(), "User not signed in!"); //$NON-NLS-1$
            EventBus.getDefault().post(new SignOutFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        /* Invalidate the session on the server */
        final SignOutRequest signOutRequest = new SignOutRequest(mApplicationContext);
        final SignOutResponse signOutResponse = NetworkManager.getInstance().execute(signOutRequest);
        // A failed server sign out is only logged; the local sign out below always happens.
        if (!checkResponse(signOutResponse)) {
            TwLog.w(getClass(), "Could not formally sign out the user on the server. Invalidating the local session and proceeding as if successful..."); //$NON-NLS-1$
        }

        /* Invalidate the session locally */
        setSignedInUser(null, true);
        TwLog.i(getClass(), "Signed out: " + user); //$NON-NLS-1$
        // True marks an explicit sign out, unlike invalidateSession(), which posts false.
        EventBus.getDefault().post(new SignOutSuccessfulEvent(true, user.getIdentityProvider()));

        return signOutResponse;
    }

    /**
     * Asynchronously logs the user out on the server and locally and then posts a {@link SignOutFailedEvent} or {@link SignOutSuccessfulEvent}. If the server-log out
     * fails, the user is still logged out locally.
     *
     * @see #signOut()
     */
    public void signOutAsync() {
        new SignOutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Verifies the user-originated code with the server and then posts a {@link VerifyCodeFailedEvent} or {@link VerifyCodeSuccessfulEvent}.
     *
     * @param code       The code to verify.
     * @param countryIso The ISO of the manually selected location.
     * @param language   The language to use for the request.
     * @return The APIResponse of the request. This allows retrieving information available in the response but not in the Event.
     * @see #verifyCodeAsync(String, String, com.garsavex.models.Language)
     */
    public VerifyCodeResponse verifyCode(final String code, final String countryIso, final Language language) {
        // Needs no signed in user. The response is returned whether the check succeeds or fails
        // and may be null.
        final VerifyCodeRequest verifyCodeRequest = new VerifyCodeRequest(code, countryIso, language, mApplicationContext);
        final VerifyCodeResponse verifyCodeResponse = NetworkManager.getInstance().execute(verifyCodeRequest);
        if (!checkResponse(verifyCodeResponse)) {
            EventBus.getDefault().post(new VerifyCodeFailedEvent(getErrorMessage(verifyCodeResponse), getErrorCode(verifyCodeResponse)));
        } else {
            EventBus.getDefault().post(new VerifyCodeSuccessfulEvent(verifyCodeResponse));
        }

        return verifyCodeResponse;
    }

    /**
     * Asynchronously verifies the user-originated code with the server and then posts a {@link VerifyCodeFailedEvent} or {@link VerifyCodeSuccessfulEvent}.
     *
     * @param code       The code to verify.
     * @param countryIso The ISO of the manually selected location.
     * @param language   The language to use for the request.
     * @see #verifyCode(String, String, Language)
     */
    public void verifyCodeAsync(final String code, final String countryIso, final Language language) {
        new VerifyCodeTask(code, countryIso, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks if the given input would be a valid set of credentials for a {@link User} and then posts a {@link CheckUserInputFailedEvent} or {@link
     * CheckUserInputSuccessfulEvent}.
     * <p/>
     * The input is validated together so the server can respond with validations that take both parameters into consideration.
     *
     * @param userId   The ID of the Garsavex User to check against or 0 if the user does not already have an ID.
     * @param username The username to check. Should be a "potential" email.
     * @param password The password to check against the given username.
     * @param language The language to use for the request.
     * @return The APIResponse of the request. This allows retrieving information available in the response but not in the Event.
     * @see #checkUserInputAsync(long, String, String, Language)
     */
    public CheckUserInputResponse checkUserInput(final long userId, final String username, final String password, final Language language) {
        // The password is sent together with the username so the server can validate both in one
        // request.
        final CheckUserInputRequest checkUserInputRequest = new CheckUserInputRequest(userId, username, password, language, mApplicationContext);
        final CheckUserInputResponse checkUserInputResponse = NetworkManager.getInstance().execute(checkUserInputRequest);
        // The success event carries the checked input back, so a listener can continue without
        // keeping its own copy.
        if (checkResponse(checkUserInputResponse)) {
            EventBus.getDefault().post(new CheckUserInputSuccessfulEvent(userId, username, password));
        } else {
            EventBus.getDefault().post(new CheckUserInputFailedEvent(getErrorMessage(checkUserInputResponse), getErrorCode(checkUserInputResponse), userId, username, password));
        }

        return checkUserInputResponse;
    }

    /**
     * Asynchronously checks if the given input would be a valid set of credentials for a {@link User} and then posts a {@link CheckUserInputFailedEvent} or {@link
     * CheckUserInputSuccessfulEvent}.
     *
     * @param userId   The ID of the Garsavex User to check against or 0 if the user does not already have an ID.
     * @param username The username to check. Should be a "potential" email.
     * @param password The password to check against the given username.
     * @param language The language to use for the request.
     * @see #checkUserInput(long, String, String, Language)
     */
    public void checkUserInputAsync(final long userId, final String username, final String password, final Language language) {
        new CheckUserInputTask(userId, username, password, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers a new User with the server and the local User object and then posts a {@link SignUpFailedEvent} or {@link SignInSuccessfulEvent}.
     *
     * @param userId            The ID of the Garsavex User or 0 if the user does not already have an ID.
     * @param code              The credential code used to verify the User on the server.
     * @param provider          The IdentityProvider to use to identify the User. This provider must be locally authenticated first, via the
     *                          {@link IdentityProvider.Authenticator IdentityProvider.Authenticator} returned by {@link IdentityProvider#newAuthenticator()}.
     * @param username          The email to associate with the User. Should be a "potential" email.
     * @param location          The current location of the device or null if it should not be shared.
     * @param countryIso        The ISO of the manually selected location or null if the user's location should be determined from the device location alone.
     * @param newsletterChecked Whether to subscribe the User's email to a newsletter.
     * @param language          The language to use for the request.
     * @return The newly registered User, or null if sign up failed.
     * @see #signUpAsync(long, String, IdentityProvider, String, Location, String, boolean, Language)
     */
    public User signUp(final long userId, final String code, final IdentityProvider provider, final String username, final Location location, final String countryIso,
                       final boolean newsletterChecked, final Language language) {
        final NetworkManager networkManager = NetworkManager.getInstance();

        /* Sign the User up with the server */
        final SignUpRequest signUpRequest = new SignUpRequest(mApplicationContext, language);
        // The passed userId is also the ID of the local user created below; the sign up response
        // does not supply one.
        signUpRequest.setUserId(userId);
        signUpRequest.setCode(code);
        signUpRequest.setUsername(username);
        signUpRequest.setProvider(provider);
        signUpRequest.setLocation(location);
        signUpRequest.setCountryIso(countryIso);
        signUpRequest.setNewsletterChecked(newsletterChecked);
        final SignUpResponse signUpResponse = networkManager.execute(signUpRequest);
        if (!checkResponse(signUpResponse)) {
            EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(signUpResponse), getErrorCode(signUpResponse)));
            return null;
        }

        /* Get User data from the server */
        final GetUserDataRequest getUserDataRequest = new GetUserDataRequest(mApplicationContext, language);
        final GetUserDataResponse getUserDataResponse = networkManager.execute(getUserDataRequest);
        if (!checkResponse(getUserDataResponse)) {
            // A failed data fetch after a successful server sign up leaves no local user, although
            // the server has already registered the account.
            final int signUpErrorCode = getErrorCode(getUserDataResponse);
            EventBus.getDefault().post(new SignUpFailedEvent(userId, getErrorMessage(getUserDataResponse), signUpErrorCode));

            return null;
        } else {
            /* Create the User locally */
            final User user = new User(provider, userId, getUserDataResponse.getUserData());
            setSignedInUser(user, true);

            TwLog.i(getClass(), "Signup successful and automatically signed in: " + user); //$NON-NLS-1$
            EventBus.getDefault().post(new SignInSuccessfulEvent(user));

            return user;
        }
    }

    /**
     * Asynchronously registers a new User with the server and the local User object and then posts a {@link SignUpFailedEvent} or {@link SignInSuccessfulEvent}.
     *
     * @param userId            The ID of the Garsavex User or 0 if the user does not already have an ID.
     * @param code              The credential code used to verify the User on the server.
     * @param provider          The IdentityProvider to use to identify the User. This provider must be locally authenticated first, via the
     *                          {@link IdentityProvider.Authenticator IdentityProvider.Authenticator} returned by {@link IdentityProvider#newAuthenticator()}.
     * @param username          The email to associate with the User. Should be a "potential" email.
     * @param location          The current location of the device or null if it should not be shared.
     * @param countryIso        The ISO of the manually selected location or null if the user's location should be determined from the device location alone.
     * @param newsletterChecked Whether to subscribe the User's email to a newsletter.
     * @param language          The language to use for the request.
     * @see #signUp(long, String, IdentityProvider, String, Location, String, boolean, Language)
     */
    public void signUpAsync(final long userId, final String code, final IdentityProvider provider, final String username, final Location location, final String countryIso,
                            final boolean newsletterChecked, final Language language) {
        new SignUpTask(userId, provider, code, username, location, countryIso, newsletterChecked, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends a reset password email to the given email address on the server and then posts a {@link SendResetPasswordEmailFailedEvent} or {@link
     * SendResetPasswordEmailSuccessfulEvent}.
     *
     * @param email    The email address to send to.
     * @param language The language to use for the request.
     * @return The APIResponse of the request. This allows retrieving information available in the response but not in the Event.
     * @see #sendResetPasswordEmailAsync(String, Language)
     */
    public SendResetPasswordEmailResponse sendResetPasswordEmail(final String email, final Language language) {
        // Needs no signed in user.
        final SendResetPasswordEmailRequest sendResetPasswordEmailRequest = new SendResetPasswordEmailRequest(email, language, mApplicationContext);
        final SendResetPasswordEmailResponse sendResetPasswordEmailResponse = NetworkManager.getInstance().execute(sendResetPasswordEmailRequest);
        if (!checkResponse(sendResetPasswordEmailResponse)) {
            EventBus.getDefault().post(new SendResetPasswordEmailFailedEvent(getErrorMessage(sendResetPasswordEmailResponse), getErrorCode(sendResetPasswordEmailResponse)));
        } else {
            TwLog.i(getClass(), "Reset password email was sent to: " + email); //$NON-NLS-1$
            EventBus.getDefault().post(new SendResetPasswordEmailSuccessfulEvent());
        }

        return sendResetPasswordEmailResponse;
    }

    /**
     * Asynchronously sends a reset password email to the given email address on the server and then posts a {@link SendResetPasswordEmailFailedEvent} or {@link
     * SendResetPasswordEmailSuccessfulEvent}.
     *
     * @param email    The email address to send to.
     * @param language The language to use for the request.
     * @see #sendResetPasswordEmail(String, Language)
     */
    public void sendResetPasswordEmailAsync(final String email, final Language language) {
        new SendResetPasswordEmailTask(email, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resets the User's password with the server and then posts a {@link ResetPasswordFailedEvent} or {@link ResetPasswordSuccessfulEvent}.
     *
     * @param userId   The ID of the Garsavex User whose password will be reset.
     * @param code     The credential code used to verify the User on the server.
     * @param password The new password for the User.
     * @param language The language to use for the request.
     * @return The APIResponse of the request. This allows retrieving information available in the response but not in the Event.
     * @see #resetPasswordAsync(long, String, String, Language)
     */
    public UpdateUserDataResponse resetPassword(final long userId, final String code, final String password, final Language language) {
        final NetworkManager networkManager = NetworkManager.getInstance();

        /* Submit the updated User Data to the server */
        final UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
        updateUserDataRequest.setUserId(userId);
        updateUserDataRequest.setCode(code);
        updateUserDataRequest.setPassword(password);
        final UpdateUserDataResponse updateUserDataResponse = networkManager.execute(updateUserDataRequest);
        if (!checkResponse(updateUserDataResponse)) {
            EventBus.getDefault().post(new ResetPasswordFailedEvent(userId, getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
        } else {
            TwLog.i(getClass(), "User with ID " + userId + " successfully reset their password."); //$NON-NLS-1$ //$NON-NLS-2$
            EventBus.getDefault().post(new ResetPasswordSuccessfulEvent());
        }

        return updateUserDataResponse;
    }

    /**
     * Asynchronously resets the User's password with the server and then posts a {@link ResetPasswordFailedEvent} or {@link ResetPasswordSuccessfulEvent}.
     *
     * @param userId   The ID of the Garsavex User whose password will be reset.
     * @param code     The credential code used to verify the User on the server.
     * @param password The new password for the User.
     * @param language The language to use for the request.
     * @see #resetPassword(long, String, String, Language)
     */
    public void resetPasswordAsync(final long userId, final String code, final String password, final Language language) {
        new ResetPasswordTask(userId, code, password, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes the locally logged in user data with the server and posts a {@link RefreshUserDataFailedEvent} or {@link RefreshUserDataSuccessfulEvent}.
     *
     * @param language The language to use for the request.
     * @return The updated User, or null if update failed.
     * @see #refreshUserDataAsync(Language)
     */
    public User refreshUserData(final Language language) {
        // Returns null and posts the failure event when no user is signed in.
        final User oldUser = getSignedInUser();
        if (oldUser == null) {
            TwLog.e(getClass(), "User not signed in!"); //$NON-NLS-1$
            EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        /* Get the User's data from the server */
        final GetUserDataRequest getUserDataRequest = new GetUserDataRequest(mApplicationContext, language);
        final GetUserDataResponse getUserDataResponse = NetworkManager.getInstance().execute(getUserDataRequest);
        if (!checkResponse(getUserDataResponse)) {
            EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(getUserDataResponse), getErrorCode(getUserDataResponse)));
            return null;
        }

        /* Rebuild the local User with the data from the server, keeping the devices stored meanwhile */
        final User updatedUser;
        synchronized (this) {
            final User currentUser = getSignedInUser();
            if (currentUser == null) {
                updatedUser = null;
            } else {
                updatedUser = new User(currentUser, getUserDataResponse.getUserData());
                setSignedInUser(updatedUser, true);
            }
        }
        if (updatedUser == null) {
            TwLog.e(getClass(), "User not signed in!"); //$NON-NLS-1$
            EventBus.getDefault().post(new RefreshUserDataFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        /* Post the new User */
        TwLog.i(getClass(), "Refreshed user data for: " + updatedUser); //$NON-NLS-1$
        EventBus.getDefault().post(new RefreshUserDataSuccessfulEvent(updatedUser));

        return updatedUser;
    }

    /**
     * Asynchronously refreshes the locally logged in user data with the server and posts a {@link RefreshUserDataFailedEvent} or {@link RefreshUserDataSuccessfulEvent}.
     *
     * @param language The language to use for the request.
     * @see #refreshUserData(Language)
     */
    public void refreshUserDataAsync(final Language language) {
        new RefreshUserDataTask(language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes the locally logged in user device list with the server and posts a {@link RefreshDeviceListFailedEvent} or {@link RefreshDeviceListSuccessfulEvent}.
     *
     * @param language The language to use for the request.
     * @return The updated User, or null if update failed.
     * @see #refreshDeviceListAsync(Language)
     */
    public User refreshDeviceList(final Language language) {
        // Returns null and posts the failure event when no user is signed in.
        final User oldUser = getSignedInUser();
        if (oldUser == null) {
            TwLog.e(getClass(), "User not signed in!"); //$NON-NLS-1$
            EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        /* Get the User's devices from the server */
        final GetUserDevicesRequest getUserDevicesRequest = new GetUserDevicesRequest(mApplicationContext, language);
        final GetUserDevicesResponse getUserDevicesResponse = NetworkManager.getInstance().execute(getUserDevicesRequest);
        if (!checkResponse(getUserDevicesResponse)) {
            EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(getUserDevicesResponse), getErrorCode(getUserDevicesResponse)));
            return null;
        }

        /* Rebuild the local User with the data from the server */
        final User updatedUser;
        synchronized (this) {
            final User currentUser = getSignedInUser();
            if (currentUser == null) {
                updatedUser = null;
            } else {
                updatedUser = new User(currentUser, getUserDevicesResponse.getDevices(), getUserDevicesResponse.getActiveDeviceLimit());
                setSignedInUser(updatedUser, true);
            }
        }
        if (updatedUser == null) {
            TwLog.e(getClass(), "User not signed in!"); //$NON-NLS-1$
            EventBus.getDefault().post(new RefreshDeviceListFailedEvent(getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        /* Post the new User */
        TwLog.i(getClass(), "Refreshed device list for: " + updatedUser); //$NON-NLS-1$
        EventBus.getDefault().post(new RefreshDeviceListSuccessfulEvent(updatedUser));

        return updatedUser;
    }

    /**
     * Asynchronously refreshes the locally logged in user device list with the server and posts a {@link RefreshDeviceListFailedEvent} or {@link
     * RefreshDeviceListSuccessfulEvent}.
     *
     * @param language The language to use for the request.
     * @see #refreshDeviceList(Language)
     */
    public void refreshDeviceListAsync(final Language language) {
        new RefreshDeviceListTask(language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deactivates a User's device with the server and then posts a {@link DeactivateDeviceFailedEvent} or {@link DeactivateDeviceSuccessfulEvent}.
     *
     * @param userId   The ID of the Garsavex User.
     * @param code     The credential code used to verify the User on the server.
     * @param device   The device to deactivate.
     * @param language The language to use for the request.
     * @return The APIResponse of the request. This allows retrieving information available in the response but not in the Event.
     * @see #deactivateDeviceAsync(long, String, UserDevice, Language)
     */
    public DeactivateDeviceResponse deactivateDevice(final long userId, final String code, final UserDevice device, final Language language) {
        final NetworkManager networkManager = NetworkManager.getInstance();

        /* Submit the deactivation to the server */
        final DeactivateDeviceRequest deactivateDeviceRequest = new DeactivateDeviceRequest(userId, code, device, mApplicationContext, language);
        final DeactivateDeviceResponse deactivateDeviceResponse = networkManager.execute(deactivateDeviceRequest);
        if (checkResponse(deactivateDeviceResponse)) {
            TwLog.i(getClass(), "User with ID " + userId + " deactivated " + device + "."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            EventBus.getDefault().post(new DeactivateDeviceSuccessfulEvent());
        } else {
            EventBus.getDefault().post(new DeactivateDeviceFailedEvent(getErrorMessage(deactivateDeviceResponse), getErrorCode(deactivateDeviceResponse)));
        }

        return deactivateDeviceResponse;
    }

    /**
     * Asynchronously deactivates a User's device with the server and then posts a {@link DeactivateDeviceFailedEvent} or {@link DeactivateDeviceSuccessfulEvent}.
     *
     * @param userId   The ID of the Garsavex User.
     * @param code     The credential code used to verify the User on the server.
     * @param device   The device to deactivate.
     * @param language The language to use for the request.
     * @see #deactivateDevice(long, String, UserDevice, Language)
     */
    public void deactivateDeviceAsync(final long userId, final String code, final UserDevice device, final Language language) {
        new DeactivateDeviceTask(userId, code, device, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates the User's data with the server and the local User object and then posts a {@link UpdateUserDataFailedEvent} or {@link UpdateUserDataSuccessfulEvent}.
     *
     * @param updatedUserData       The requested data for the User.
     * @param updateUserDataRequest The request that will submit the given UserData to the server.
     * @param requestCode           The code identifying the request, passed on with the posted event.
     * @return The updated User, or null if update failed.
     * @see #updateUserDataAsync(UserData, UpdateUserDataRequest, String)
     */
    public User updateUserData(final UserData updatedUserData, final UpdateUserDataRequest updateUserDataRequest, final String requestCode) {
        // The request is built by the caller; this method does not check that it matches
        // updatedUserData.
        final User oldUser = getSignedInUser();
        if (oldUser == null) {
            EventBus.getDefault().post(new UpdateUserDataFailedEvent(updatedUserData, requestCode, getErrorMessage(null), getErrorCode(null)));
            return null;
        }

        /* Submit the updated User Data to the server */
        final UpdateUserDataResponse updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);
        if (!checkResponse(updateUserDataResponse)) {
            EventBus.getDefault().post(
                    new UpdateUserDataFailedEvent(updatedUserData, requestCode, getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
            return null;
        }

        /* Rebuild the local User with the given data */
        final User updatedUser = new User(oldUser, updatedUserData);
        setSignedInUser(updatedUser, true);

        /* Post the new User */
        TwLog.i(getClass(), "Updated user data for: " + updatedUser); //$NON-NLS-1$
        EventBus.getDefault().post(new UpdateUserDataSuccessfulEvent(updatedUser, requestCode));

        return updatedUser;
    }

    /**
     * Asynchronously updates the User's data with the server and the local User object and then posts a {@link UpdateUserDataFailedEvent} or {@link
     * UpdateUserDataSuccessfulEvent}.
     *
     * @param updatedUserData       The requested data for the User.
     * @param updateUserDataRequest The request that will submit the given UserData to the server.
     * @param requestCode           The code identifying the request, passed on with the posted event.
     * @see #updateUserData(UserData, UpdateUserDataRequest, String)
     */
    public void updateUserDataAsync(final UserData updatedUserData, final UpdateUserDataRequest updateUserDataRequest, final String requestCode) {
        new UpdateUserDataTask(updatedUserData, updateUserDataRequest, requestCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sets the password for a User that does not already have one and then posts a {@link SetPasswordFailedEvent} or {@link SetPasswordSuccessfulEvent}.
     * <p/>
     * Note: The old password is not sent to the server. To change an existing password use {@link #changePassword(String, String, Language)}.
     *
     * @param password The password for the User. This should not be hashed or modified in any way.
     * @param language The language to use for the request.
     * @return The APIResponse of the request, or null if no user was signed in.
     * @see #setPasswordAsync(String, Language)
     */
    public UpdateUserDataResponse setPassword(final String password, final Language language) {
        // Stays null when no user is signed in, which the caller sees as the return value.
        UpdateUserDataResponse updateUserDataResponse = null;
        final User oldUser = getSignedInUser();
        if (oldUser == null) {
            EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));
        } else {
            final UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
            updateUserDataRequest.setPassword(password);
            updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);
            if (!checkResponse(updateUserDataResponse)) {
                EventBus.getDefault().post(new SetPasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
            } else {
                // The provider is replaced by a password provider for the new password, so later
                // silent sign ins use it, whatever provider was used before.
                final User updatedUser = new User(new GarsavexIdentityProvider(password), oldUser.getId(), new UserData.Builder(oldUser.getUserData()).setHasPassword(true).build());
                setSignedInUser(updatedUser, true);
                TwLog.i(getClass(), "Successfully set password for: " + updatedUser); //$NON-NLS-1$
                EventBus.getDefault().post(new SetPasswordSuccessfulEvent(updatedUser));
            }
        }
        return updateUserDataResponse;
    }

    /**
     * Asynchronously sets the password for a User that does not already have one.
     * <p/>
     * Note: The old password is not sent to the server. To change an existing password use {@link #changePasswordAsync(String, String, Language)}.
     *
     * @param password The password for the User. This should not be hashed or modified in any way.
     * @param language The language to use for the request.
     * @see #setPassword(String, Language)
     */
    public void setPasswordAsync(final String password, final Language language) {
        new SetPasswordTask(password, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Changes an existing User's password and then posts a {@link ChangePasswordFailedEvent} or {@link ChangePasswordSuccessfulEvent}.
     *
     * @param oldPassword The existing password for the User. This should not be hashed or modified in any way.
     * @param newPassword The new password for the User. This should not be hashed or modified in any way.
     * @param language    The language to use for the request.
     * @return The APIResponse of the request, or null if no user was signed in.
     * @see #changePasswordAsync(String, String, Language)
     */
    public UpdateUserDataResponse changePassword(final String oldPassword, final String newPassword, final Language language) {
        UpdateUserDataResponse updateUserDataResponse = null;
        final User oldUser = getSignedInUser();
        if (oldUser == null) {
            EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(null), getErrorCode(null)));
        } else {
            final UpdateUserDataRequest updateUserDataRequest = new UpdateUserDataRequest(mApplicationContext, language);
            updateUserDataRequest.setOldPassword(oldPassword);
            updateUserDataRequest.setPassword(newPassword);
            updateUserDataResponse = NetworkManager.getInstance().execute(updateUserDataRequest);
            if (!checkResponse(updateUserDataResponse)) {
                EventBus.getDefault().post(new ChangePasswordFailedEvent(getErrorMessage(updateUserDataResponse), getErrorCode(updateUserDataResponse)));
            } else {
                // As in setPassword(), the local user switches to a password provider with the new
                // password.
                final User updatedUser = new User(new GarsavexIdentityProvider(newPassword), oldUser.getId(), new UserData.Builder(oldUser.getUserData()).setHasPassword(true).build());
                setSignedInUser(updatedUser, true);
                TwLog.i(getClass(), "Successfully changed password for: " + updatedUser); //$NON-NLS-1$
                EventBus.getDefault().post(new ChangePasswordSuccessfulEvent(updatedUser));
            }
        }
        return updateUserDataResponse;
    }

    /**
     * Asynchronously changes an existing User's password and then posts a {@link ChangePasswordFailedEvent} or {@link ChangePasswordSuccessfulEvent}.
     *
     * @param oldPassword The existing password for the User. This should not be hashed or modified in any way.
     * @param newPassword The new password for the User. This should not be hashed or modified in any way.
     * @param language    The language to use for the request.
     * @see #changePassword(String, String, Language)
     */
    public void changePasswordAsync(final String oldPassword, final String newPassword, final Language language) {
        new ChangePasswordTask(oldPassword, newPassword, language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /* SYNCHRONOUS INTERFACE ----------------------------------------------------------------------------------------------------------------------------*/

    public long getLastSignedInUserId() {
        final long lastSignedInUserId;
        // 0 is the value when no user has ever been stored.
        if (mUserAccountManagerSharedPreferences.contains(LAST_SIGNED_IN_USER_ID)) {
            lastSignedInUserId = mUserAccountManagerSharedPreferences.getLong(LAST_SIGNED_IN_USER_ID, 0);
        } else {
            lastSignedInUserId = 0;
        }

        return lastSignedInUserId;
    }

    /**
     * Uses apply(), so the write reaches disk asynchronously.
     */
    public synchronized void setLastSignedInUserId(final long userId) {
        mUserAccountManagerSharedPreferences.edit().putLong(LAST_SIGNED_IN_USER_ID, userId).apply();
    }

    /**
     * Gets the {@link User} that is currently signed in.
     * <p/>
     * You should use the method most granular to your purpose. I.e. if you just need the ID, don't get the entire object!
     * <p/>
     * Note: Avoid storing the returned User as an object in other variables or data structures.
     *
     * @return The User currently signed into the application.
     * @see #getSignedInUserId()
     */
    public synchronized User getSignedInUser() {
        // Lazily loads from the encrypted file the first time. If decryption fails the file is
        // deleted, so the next call does not try again and returns null.
        if (mSignedInUser == null && mSerializedSignedInUserFile.exists()) {
            final User unserializedUser = getSerializedSignedInUser();
            // cacheUser is false so loading does not write the file back or trigger an
            // OnUserChangedTask.
            setSignedInUser(unserializedUser, false);
        }

        return mSignedInUser;
    }

    /**
     * Gets the unique ID of the {@link User} that is currently signed in.
     * <p/>
     * You should use the method most granular to your purpose. I.e. if you just need the ID, don't get the entire object!
     *
     * @return The {@link User#getId() User ID} for the User currently signed into the application or 0 if there is no signed in user.
     */
    public synchronized long getSignedInUserId() {
        final User user = getSignedInUser();
        return user != null ? user.getId() : 0;
    }

    private synchronized User getSerializedSignedInUser() {
        final User unserializedUser;
        // Without working encryption the file is never read, even if one exists from an earlier
        // run.
        if (!mEncryptionInitialized) {
            unserializedUser = null;
        } else {
            // A file that holds anything but a SealedObject makes this cast throw a
            // ClassCastException, which is not caught here.
            final SealedObject maybeEncryptedUser = (SealedObject) FileHelper.loadObject(mSerializedSignedInUserFile);
            if (maybeEncryptedUser == null) {
                unserializedUser = null;
            } else {
                User decryptedUser = null;
                try {
                    decryptedUser = decryptUser(maybeEncryptedUser);
                } catch (ClassNotFoundException | BadPaddingException | IllegalBlockSizeException | IOException e) {
                    TwLog.e(getClass(), "Could not decrypt serialized signed in user!", e); //$NON-NLS-1$
                    CrashLogger.getInstance().logException(new RuntimeException("Could not decrypt serialized user!", e)); //$NON-NLS-1$
                    if (!mSerializedSignedInUserFile.delete()) {
                        TwLog.e(getClass(), "Could not delete serialized signed in user file!"); //$NON-NLS-1$
                    }
                }
                unserializedUser = decryptedUser;
            }
        }

        return unserializedUser;
    }

    public synchronized void setSerializedSignedInUser(final User user) {
        // The file is neither written nor deleted here, so an older file stays on disk but is
        // never read while encryption is off.
        if (!mEncryptionInitialized) {
            TwLog.w(getClass(), "Encryption not initialized. Must not serialize unencrypted user data to file storage."); //$NON-NLS-1$
        } else {
            // Null means sign out: the file is removed. delete() also returns false when no file
            // existed, which is logged as an error.
            if (user == null) {
                if (!mSerializedSignedInUserFile.delete()) {
                    TwLog.e(getClass(), "Could not delete serialized signed in user file!"); //$NON-NLS-1$
                }
            } else {
                try {
                    FileHelper.writeObject(encryptUser(user), mSerializedSignedInUserFile);
                } catch (IOException | IllegalBlockSizeException e) {
                    TwLog.e(getClass(), "Could not save serialized signed in user to file!", e); //$NON-NLS-1$
                    CrashLogger.getInstance().logException(new RuntimeException("Could not save serialized signed in user to file!", e)); //$NON-NLS-1$
                }
            }
        }
    }

    private synchronized SealedObject encryptUser(final User user) throws IOException, IllegalBlockSizeException {
        // Serializes the user and encrypts it with the fixed key and vector in one step.
        return new SealedObject(user, mUserEncryptCypher);
    }

    private synchronized User decryptUser(final SealedObject encryptedUser) throws ClassNotFoundException, BadPaddingException, IllegalBlockSizeException, IOException {
        return (User) encryptedUser.getObject(mUserDecryptCipher);
    }

    /**
     * Sets the given User as the locally signed in user. Setting null while a user is signed in clears the session with the server and invalidates the session of the
     * user's identity provider.
     *
     * @param user      The User to sign in, or null to sign out.
     * @param cacheUser Whether to persist the User to file storage and to notify about a change of the signed in user.
     * @see #getSignedInUser()
     */
    private synchronized void setSignedInUser(final User user, final boolean cacheUser) {
        // 0 stands for no user on either side, so signing out and signing in both count as a
        // change.
        final long oldUserId = mSignedInUser != null ? mSignedInUser.getId() : 0;
        final long newUserId = user != null ? user.getId() : 0;

        if (user != null) {
            // Records the ID of every user that is set, including ones loaded from the file.
            setLastSignedInUserId(user.getId());
        } else if (mSignedInUser != null) {
            // this means we are signing out
            final NetworkManager networkManager = NetworkManager.getInstance();
            // Clearing only when a user was signed in keeps repeated sign outs from touching the
            // network session or the provider again.
            networkManager.clearSession();

            mSignedInUser.getIdentityProvider().newAuthenticator().invalidateSession(mApplicationContext);
        }
        // Assigned after the provider session is invalidated, because that step uses the previous
        // user.
        mSignedInUser = user;

        if (cacheUser) {
            setSerializedSignedInUser(user);

            // Only a change of ID starts the task, so refreshing the data of the same user does
            // not.
            if (oldUserId != newUserId) {
                new OnUserChangedTask(newUserId, LanguageManager.getInstance().getAppLanguage(), mApplicationContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @SuppressLint("CommitPrefEdits")
    public void clearData() {
        // Must run before the preferences are cleared, because it may read the user through the
        // key stored there.
        invalidateSession();

        /* Clear all other settings */
        mUserAccountManagerSharedPreferences.edit().clear().commit();
        synchronized (this) {
            mEncryptionInitialized = false;
            initializeEncryption(true);
        }
    }

    public void clearDataAsync() {
        new ClearDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setLastCheckedSessionTime(final long time) {
        // Uses apply(); the value is written to disk asynchronously.
        mUserAccountManagerSharedPreferences.edit().putLong(LAST_CHECKED_SESSION_TIME, time).apply();
    }

    private long getLastCheckedSessionTime() {
        // 0 when no check has been recorded, so the first holdoff comparison always passes.
        return mUserAccountManagerSharedPreferences.getLong(LAST_CHECKED_SESSION_TIME, 0);
    }

    /**
     * Checks an {@link APIResponse} for successfulness, but also invalidates the session for the response codes 1001, 1005 and 1009.
     *
     * @param response The response to check against.
     * @return True if {@link APIResponse#isApiStatusOK()} is true, false otherwise or if the response is null.
     */
    public boolean checkResponse(final APIResponse response) {
        final boolean responseCheck;
        if (response == null) {
            responseCheck = false;
        } else {
            // These codes invalidate the local session even when the request was unrelated to
            // signing in, for example a password reset or a device deactivation.
            switch (response.getApiResponseCode()) {
                case ApiResponseCode.SESSION_EXPIRED:
                case ApiResponseCode.INVALID_CREDENTIALS:
                case ApiResponseCode.TOO_MANY_LINKED_DEVICES:
                    invalidateSession();
                    break;
                default:
                    // The session stays valid.
                    break;
            }

            // The result depends only on the API status, not on whether the session was
            // invalidated.
            responseCheck = response.isApiStatusOK();
        }

        return responseCheck;
    }

    /**
     * Invalidates the session of the currently signed in user locally and posts a {@link SignOutSuccessfulEvent}.
     * <p/>
     * This method does NOT log the user out on the server -- it only invalidates the session and reverts the user to a guest state.
     *
     * @see #setSignedInUser(User, boolean)
     */
    public void invalidateSession() {
        // May load the user from the file only to sign it out again.
        final User oldUser = getSignedInUser();
        if (oldUser != null) {
            setSignedInUser(null, true);
            // False marks a local invalidation, unlike signOut(), which posts true.
            EventBus.getDefault().post(new SignOutSuccessfulEvent(false, oldUser.getIdentityProvider()));
        }
    }

    /* HELPER METHODS -----------------------------------------------------------------------------------------------------------------------------------*/

    private static int getErrorCode(final APIResponse response) {
        // -1 stands for no response at all, whether the request failed or no user was signed in.
        return response != null ? response.getApiResponseCode() : -1;
    }

    private static String getErrorMessage(final APIResponse response) {
        return response != null ? response.getUserMessage() : null;
    }

    private static List<UserDevice> getDeviceList(final SignInResponse response) {
        // Returns an empty list when there is no response; the list of a present response is
        // passed through unchanged.
        return response == null ? Collections.<UserDevice>emptyList() : response.getDevices();
    }

    private static long getUserId(final SignInResponse response) {
        return response != null ? response.getUserId() : 0;
    }

    private static String getCode(final SignInResponse response) {
        return response != null ? response.getCode() : null;
    }

    private static int getActiveDeviceLimit(final SignInResponse response) {
        return response != null ? response.getActiveDeviceLimit() : 0;
    }
}
