package com.garsavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.models.Language;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The languages manager is a singleton that keeps track of the app language. It determines the language from the
 * user preference, an intent, the device settings, the configuration or the fallback language, applies it to the
 * app resources and starts an {@link OnLanguageChangedTask} whenever the language changes.
 */
public class LanguageManager {

    /**
     * It is possible to force the app language of the app for a given session from any possible
     * component that is capable of sending a {@link Intent} to the {@link Main} activity which would have been set to
     * hold the mapping of this key to the language that is to be forced.
     */
    public static final String KEY_INTENT_FORCE_LANGUAGE = "intent_force_language";
    
    /**
     * Every Language constant. getConfigEnabledLanguages compares against this list to decide
     * whether the config restricts anything.
     */
    private static final List<Language> ALL_SUPPORTED_LANGUAGES = Arrays.asList(Language.values());
    private static final Language APP_FALLBACK_LANGUAGE = Language.en;


    /**
     * Enum for determining the various sources from which the application might select its language.
     */
    private static enum AppLanguageSource {
        /**
         * The default language set as the fallback of the app which will be applied if neither a user, device or any
         * other forced language is available and matching.
         */
        DEFAULT_FALLBACK,

        /**
         * The language of the device system on which the app resides. This is used if the device language is
         * supported by the app and enabled by the configuration.
         */
        DEVICE,

        /**
         * The language forced by the configuration. If the device's language is not among the ones enabled by the
         * configuration, the first enabled language is used.
         */
        CONFIG_FORCE,

        /**
         * Language might be forced by sending a special language key to the {@link Main} activity.
         */
        INTENT_FORCE,

        /**
         * Set by the user.
         */
        USER
    }


    /**
     * The language source of the app that specifies from which source the app is getting its language.
     */
    private volatile AppLanguageSource mLanguageSource;

    /**
     * The current language of the app.
     */
    private volatile Language mAppLanguage;

    /**
     * The application context, which is "singleton" within itself.
     */
    private Context mApplicationContext;


    /**
     * The instance subscribes to EventBus here for its whole lifetime, which is what delivers the
     * splash and configuration events.
     */
    private LanguageManager() {
        EventBus.getDefault().register(this);
    }

    public static LanguageManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Must be called before any other method that touches resources, because mApplicationContext
     * is null until then.
     */
    public void initialize(Context context) {
        // Here we always store the application context to avoid leaks and ensure that the context of the application
        // instance is always valid.
        mApplicationContext = context.getApplicationContext();

        determineAppLanguage();
    }

    /**
     * Determine the application language based on a source evaluation order,
     * i.e. first the user set preferred language, then the device language if it
     * is supported and enabled by the configuration, then the first language
     * enabled by the configuration, and if none of them is available the
     * fallback language.
     */
    private void determineAppLanguage() {
        Language selectedLanguage;
        AppLanguageSource appLanguageSource;

        // getUserPreferredLanguage throws IllegalArgumentException if the stored key is not a
        // Language name.
        selectedLanguage = getUserPreferredLanguage();

        if(selectedLanguage != null) {
            // The user has selected a preferred language to use in the app, so we'll accept
            // it as the language of choice.
            appLanguageSource = AppLanguageSource.USER;

            applyApplicationLanguage(selectedLanguage, appLanguageSource);
        } else {
            List<Language> configEnabledLanguages = getConfigEnabledLanguages();

            selectedLanguage = getDeviceBasedLanguage();

            // A null config list means every language is enabled. The fallback is used only when
            // the device language is also unknown.
            if(selectedLanguage == null && configEnabledLanguages == null) {
                // The configuration does not restrict the languages, and the device language is not supported by
                // the app, so we are going to fallback to the default app language.
                selectedLanguage = getFallbackLanguage();
                appLanguageSource = AppLanguageSource.DEFAULT_FALLBACK;

                TwLog.i(getClass(), "The current language of the device is not supported by the app, falling back to " +
                        "the default app language: " + selectedLanguage.name().toUpperCase(Locale.US));

                applyApplicationLanguage(selectedLanguage, appLanguageSource);
            } else if(selectedLanguage == null || (configEnabledLanguages != null &&
                    !configEnabledLanguages.contains(selectedLanguage))) {
                // If the current language of the device is not among the enabled language by the config
                // we will just force the first supported language from the config languages.
                selectedLanguage = configEnabledLanguages.get(0);
                appLanguageSource = AppLanguageSource.CONFIG_FORCE;

                TwLog.i(getClass(), "The current language of the device is not enabled by the configuration, " +
                        "falling back to the first enabled language: " + selectedLanguage.name().toUpperCase(Locale.US));

                applyApplicationLanguage(selectedLanguage, appLanguageSource);
            } else {
                // If none of the above happen, the selected language is equal to the device language and it is enabled by
                // the current configuration.
                appLanguageSource = AppLanguageSource.DEVICE;

                applyApplicationLanguage(selectedLanguage, appLanguageSource);
            }
        }
    }


    private void applyApplicationLanguage(Language appLanguage, AppLanguageSource source) {
        setAppLanguage(appLanguage);
        setLanguageSource(source);

        TwLog.i(getClass(), "Setting the application language:\nLanguage: " + appLanguage.name().toUpperCase(Locale.US) +
            "\nSource: " + source);

        // The locale is built from the language key, not the enum name.
        Locale locale = new Locale(appLanguage.getKey());
        Configuration conf = mApplicationContext.getResources().getConfiguration();

        // Update the new locale type in the configuration instance.
        conf.locale = locale;

        // Update the default locale used by the application to be a this locale.
        Locale.setDefault(locale);

        // Update the configuration instance of the resources to the new configuration with
        // locale (this will essentially update the locale of the resources themselves, cool),
        // which will essentially change the locale of the inflated XML strings (and the other resources alike).
        mApplicationContext.getResources().updateConfiguration(
                conf, mApplicationContext.getResources().getDisplayMetrics());
    }

    private synchronized void setAppLanguage(Language language) {
        boolean actualLanguageChange = false;

        if (mAppLanguage != null && language != null && language != mAppLanguage) {
            actualLanguageChange = true;
        }

        mAppLanguage = language;

        if (actualLanguageChange) {
            // If this is an actual change of language, meaning that the language has changed from valid to other valid state,
            // issue the task that handles the language change.
            new OnLanguageChangedTask(language, mApplicationContext).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private synchronized void setLanguageSource(AppLanguageSource source) {
        mLanguageSource = source;
    }


    /**
     * Receives the splash shown event from the {@link Main} controller and extracts a forced
     * language request from its intent (if present) and applies it.
     * @param event the splash shown event
     */
    public void onEventMainThread(Main.SplashShownEvent event) {
        // With a null intent the current language stays in effect and nothing is redetermined.
        Intent intent = event.getSplashIntent();
        if (intent == null) {
            TwLog.i(getClass(), "Null intent passed for splash start.");
        } else {
            // This will extract the forced language that might have come to the app in the intent instance.
            Language forcedLanguage = getIntentForcedLanguage(intent);

            if(forcedLanguage != null) {
                applyApplicationLanguage(forcedLanguage, AppLanguageSource.INTENT_FORCE);
            } else {
                determineAppLanguage();
            }
        }
    }

    public void onEventMainThread(AppState.ConfigurationChangeEvent event) {
        // A system configuration change can replace the resource locale, so the current language
        // and its source are applied again.
        applyApplicationLanguage(mAppLanguage, mLanguageSource);
    }

    /**
     * Extract the language forced by an incoming intent.
     * @param intent the incoming intent
     * @return the forced language
     */
    private Language getIntentForcedLanguage(Intent intent) {
        Language forcedLanguage = null;

        Bundle extras = intent != null ? intent.getExtras() : null;
        if(extras != null) {
            String forcedLanguageString = extras.getString(KEY_INTENT_FORCE_LANGUAGE);

            // An empty or absent extra means no language is forced. An unknown value throws
            // instead of silently falling back.
            if(!TextUtils.isEmpty(forcedLanguageString)) {
                // If a forced language has been passed, check if it is among the known languages,
                // and if not throw an exception since the setup must be made correctly, otherwise
                // the application is unusable.
                forcedLanguage = Language.nullableValueOf(forcedLanguageString);

                if(forcedLanguage == null) {
                    throw new IllegalStateException("Invalid intent forced language passed: " +
                            forcedLanguageString);
                }
            }
        }

        return forcedLanguage;
    }

    private Language getUserPreferredLanguage() {
        Language preferredLanguage;

        String languageKey = DataController.getInstance().getUserSharedPreferences().getUserLanguageKey();

        if (languageKey != null) {
            preferredLanguage = Language.valueOf(languageKey);
        } else {
            preferredLanguage = null;
        }

        return preferredLanguage;
    }

    /**
     * Retrieves the list of all enabled languages for the app from the
     * configuration.
     *
     * @return 	the list of all enabled languages in the current configuration,
     * 			or <code>null</code> if all the languages are enabled
     */
    private List<Language> getConfigEnabledLanguages() {
        // Expects comma-separated keys that exactly match Language constant names. An empty string
        // means no restriction.
        String enabledLanguagesString = mApplicationContext.getString(R.string.languages_enabled);
        String[] enabledLanguageKeys = !TextUtils.isEmpty(enabledLanguagesString) ?
                enabledLanguagesString.split(",") : null;

        if(enabledLanguageKeys != null && enabledLanguageKeys.length == 0) {
            enabledLanguageKeys = null;
        }

        if(enabledLanguageKeys != null) {
            TwLog.i(Language.class, "The following languages are enabled by the config: " +
                enabledLanguagesString.toUpperCase(Locale.US));

            List<Language> enabledLanguages = new ArrayList<>();

            for(String key : enabledLanguageKeys) {
                try {
                    // Language.valueOf throws IllegalArgumentException for unknown names, which is
                    // rethrown as IllegalStateException so a misconfigured build fails
                    // immediately.
                    Language conf = Language.valueOf(key);
                    enabledLanguages.add(conf);
                } catch (IllegalArgumentException e) {
                    // The configured key does not exist as a language, so throw an exception...
                    throw new IllegalStateException("Invalid language key configured in enabled languages array: " + key);
                }
            }

            // If the list of all the enabled languages is equal to Garsavex's supported basic languages, then it's
            // as unnecessary to have a configuration for it, so we just set this to null.
            boolean allEnabled = true;

            // If the configured list covers every supported language (duplicates allowed), null is
            // returned so callers treat it as unrestricted.
            for(Language l : ALL_SUPPORTED_LANGUAGES) {
                if(!enabledLanguages.contains(l)) {
                    allEnabled = false;
                    break;
                }
            }

            return allEnabled ? null : enabledLanguages;
        } else {
            return null;
        }
    }

    /**
     * Retrieves the language that is currently set for the device to be used. This way the app will use the devices
     * native language which is supported by Garsavex among them.
     *
     * @return 	the api language key of the device's language or <code>null</code> if the device's language is not
     * 			valid with the languages supplied by the app
     */
    private Language getDeviceBasedLanguage() {
        // Uses the system locale rather than the app's resources, because the app configuration
        // may already have been overridden by this class.
        return Language.nullableValueOf((Resources.getSystem().getConfiguration().locale.getLanguage()));
    }

    /**
     * Retrieves the default language of the app to be used in case if no other language can be properly determined.
     *
     * @return the fallback language of the app
     */
    private Language getFallbackLanguage() {
        return APP_FALLBACK_LANGUAGE;
    }

    public Language getAppLanguage() {
        return mAppLanguage;
    }

    /**
     * Get the languages that are enabled by the config.
     *
     * @return the languages enabled by the app config or all the languages
     *          supported by the app if all of them are enabled
     */
    public List<Language> getEnabledLanguages() {
        List<Language> enabledLanguages = getConfigEnabledLanguages();

        // Never returns null.
        return enabledLanguages == null ? ALL_SUPPORTED_LANGUAGES : enabledLanguages;
    }

    public void setUserPreferredLanguage(Language userPreferredLanguage) {
        // The preference is persisted before it is applied, so a later determineAppLanguage picks
        // the USER source.
        DataController.getInstance().getUserSharedPreferences().setUserLanguage(userPreferredLanguage.name());

        applyApplicationLanguage(userPreferredLanguage, AppLanguageSource.USER);
    }


    /**
     * The holder idiom creates the singleton lazily and thread-safely on the first getInstance
     * call.
     */
    private static final class LazyHolder {
        private static final LanguageManager INSTANCE = new LanguageManager();
    }
}
