/*
 * Android Application subclass that starts the app's process-wide managers in a fixed order in
 * onCreate and then watches whether the app is in the foreground. onCreate stores itself in
 * sInstance first, so managers started later can reach it through getInstance. Each initializer
 * passes the application context to one manager, and DataController comes early because later
 * steps, such as developer options, read preferences through it. The class also forwards
 * configuration changes to EventBus subscribers, trims Glide's memory cache when the system asks,
 * and caches the ServerConfig. Each time the app returns to the foreground, once some caller has
 * marked initialization complete, it extends the session and syncs guides.
 */
package com.garsavex;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.deeplink.DeeplinkManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.ForegroundStateMonitor;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.RenderScriptManager;
import com.garsavex.location.LocationManager;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import de.greenrobot.event.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class AppState extends Application implements ForegroundStateMonitor.Listener {
    /**
     * Set in onCreate before any initializer runs and null until then.
     */
    private static AppState sInstance;
    private ForegroundStateMonitor mForegroundStateMonitor;
    /**
     * Cached config; getServerConfig reloads it from its serialized form whenever it is null or
     * its status is not OK.
     */
    private ServerConfig mServerConfig;
    /**
     * Stays false until setInitializationComplete(true) is called, and while it is false,
     * foreground transitions do nothing.
     */
    private boolean mInitializationComplete;

    /**
     * Gets the singleton object.
     *
     * @return the singleton object.
     */
    public static AppState getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the initializers so that any of them calling getInstance gets this
        // object rather than null.
        sInstance = this;

        initializeAsyncTaskOnMainThread();
        // Runs before initializeDeveloperOptions, which reads UserSharedPreferences through
        // DataController and needs the context set here.
        initializeDataController();
        initializeDeviceInfo();
        initializeCrashLogging();
        initializeLanguage();
        initializeStorage();
        // Creates the helper that DataController.getCurrentGuide later obtains through
        // DBHelperFactory.getHelper.
        initializeDatabase();
        initializeNetwork();
        initializeApiManager();
        initializeAnalytics();
        // mServerConfig is still null at this point, so getServerConfig loads the serialized
        // config here.
        initializeAbTestingConfig();
        initializeDeveloperOptions();
        initializeLocationManager();
        initializeAccountManagement();
        initializeGuideManager();
        initializePreviewRestriction();
        initializeDeeplinkManager();
        initializeImageLoading();
        initializeDefaultTypeFace();
        initializeRenderScript();
        initializeMigrationManager();
        initializeSscVisualIdentities();
        initializeColors();

        // Created last, so isInForeground throws a NullPointerException if called before this line
        // has run.
        mForegroundStateMonitor = new ForegroundStateMonitor(getApplicationContext());
        mForegroundStateMonitor.addListener(this);
    }

    private void initializeDeeplinkManager() {
        DeeplinkManager.get().initialize(getApplicationContext());
    }

    private void initializeGuideManager() {
        GuideManager.getInstance().initialize(getApplicationContext());
    }

    /**
     * Attaches the base context and installs MultiDex.
     * All subsequent class loading will be patched.
     *
     * @param base the base context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached and before onCreate, so classes in
        // secondary dex files can be loaded by the time the initializers run.
        MultiDex.install(this);
    }

    /**
     * Called by the system when the device configuration changes while your component is running.
     *
     * @param newConfig the new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Subscribers on the default EventBus receive the new configuration wrapped in a
        // ConfigurationChangeEvent.
        EventBus.getDefault().post(new ConfigurationChangeEvent(newConfig));
    }

    /**
     * Called by the system when the device runs low on memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called by the system when it is a good time to trim memory. <br/>
     * The image memory is cleared completely at the running-low and running-critical levels, otherwise it is trimmed.
     *
     * @param level the message raised by the system.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Example: at TRIM_MEMORY_RUNNING_LOW the whole Glide memory cache is dropped, while at
        // any other level, such as TRIM_MEMORY_UI_HIDDEN, Glide trims according to that level.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            Glide.get(getApplicationContext()).clearMemory();
        } else {
            Glide.get(getApplicationContext()).trimMemory(level);
        }
    }

    /**
     * Runs an empty AsyncTask so that AsyncTask gets initialized on the main thread.
     */
    private void initializeAsyncTaskOnMainThread() {
        new EmptyAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void initializeDeviceInfo() {
        DeviceInfo.getInstance().initialize(getApplicationContext());
    }

    private void initializeStorage() {
        StorageManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeNetwork() {
        NetworkManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeDataController() {
        DataController.getInstance().initialize(getApplicationContext());
    }

    private void initializeDatabase() {
        DBHelperFactory.createHelper(getApplicationContext());
    }

    private void initializePreviewRestriction() {
        PreviewRestrictionManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeLocationManager() {
        LocationManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeApiManager() {
        ApiManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeImageLoading() {
        // Only fetches the Glide singleton, so it is built now at startup rather than on the first
        // image load.
        Glide.get(getApplicationContext());
    }

    private void initializeDefaultTypeFace() {
        // Falls back to the Roboto regular font path when the custom font string resource is
        // empty. Calligraphy then gets that path as its default and R.attr.fontPath as the
        // attribute that holds a font path.
        String fontPath = getString(R.string.custom_font_name);
        CalligraphyConfig.Builder calligraphyConfigBuilder = new CalligraphyConfig.Builder();
        if (StringUtils.isEmptyString(fontPath)) {
            fontPath = getString(R.string.typeface_roboto_regular);
        }
        CalligraphyConfig.initDefault(calligraphyConfigBuilder.setDefaultFontPath(fontPath).setFontAttrId(R.attr.fontPath).build());
    }

    private void initializeDeveloperOptions() {
        UserSharedPreferences userSharedPreferences = DataController.getInstance()
                .getUserSharedPreferences();
        // An unset or false flag is written back explicitly as false. The flag is then read again,
        // and OnDeveloperOptionsStateChangedTask runs on the thread pool only when it is true.
        boolean developerOptionsEnabled = userSharedPreferences.areDeveloperOptionsEnabled();
        if (!developerOptionsEnabled) {
            userSharedPreferences.setDeveloperOptionsEnabled(false);
        }

        if (userSharedPreferences.areDeveloperOptionsEnabled()) {
            new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initializeRenderScript() {
        RenderScriptManager.initialize(getApplicationContext());
    }

    private void initializeAccountManagement() {
        UserAccountManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeAnalytics() {
        AnalyticsManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeAbTestingConfig() {
        AbTestingConfig.get().initialize(getApplicationContext(), getServerConfig());
    }

    public void initializeMigrationManager() {
        MigrationManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeSscVisualIdentities() {
        SscVisualIdentityManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeColors() {
        ColorManager.getInstance().initialize(getApplicationContext());
    }

    private void initializeCrashLogging() {
        CrashLogger.getInstance().initialize(getApplicationContext());
    }

    private void initializeLanguage() {
        LanguageManager.getInstance().initialize(getApplicationContext());
    }

    public ServerConfig getServerConfig() {
        // Example: if the cached config exists but isStatusOK returns false, every call replaces
        // it with ServerConfig.getSerialized until an OK config is cached.
        if (mServerConfig == null || !mServerConfig.isStatusOK()) {
            mServerConfig = ServerConfig.getSerialized();
        }
        return mServerConfig;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        // A null argument clears the cache without serializing, so the next getServerConfig call
        // reloads the serialized config.
        this.mServerConfig = serverConfig;
        if (this.mServerConfig != null) {
            this.mServerConfig.serialize(getApplicationContext());
        }
    }

    @Override
    public void onTransitionedToForeground() {
        // Ignores transitions until initialization is marked complete, so a foreground event
        // during startup neither extends the session nor syncs guides.
        if (!mInitializationComplete) {
            return;
        }

        Language language = LanguageManager.getInstance().getAppLanguage();
        UserAccountManager userAccountManager = UserAccountManager.getInstance();
        // Both requests use the current app language. The guide sync uses the signed-in user ID
        // read right after the session extension is started.
        userAccountManager.extendSessionAsync(false, true, NetworkManager.getInstance().isActiveNetworkConnected(), language);
        GuideManager.getInstance().syncDownAsync(userAccountManager.getSignedInUserId(), false, language);
    }

    @Override
    public void onTransitionedToBackground() {

    }

    public boolean isInForeground() {
        return mForegroundStateMonitor.isInForeground();
    }

    public void setInitializationComplete(boolean initializationComplete) {
        mInitializationComplete = initializationComplete;
    }

    public boolean isInitializationComplete() {
        return mInitializationComplete;
    }

    /**
     * Event posted by onConfigurationChanged; it carries the Configuration given to that callback.
     */
    public static class ConfigurationChangeEvent {
        private Configuration mConfiguration;

        public ConfigurationChangeEvent(Configuration configuration) {
            this.mConfiguration = configuration;
        }

        public Configuration getConfiguration() {
            return mConfiguration;
        }
    }

    private static class EmptyAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }
}
