/*
 * Checks configuration rules through the app's singletons and stored preferences, so several tests
 * reset or overwrite shared state themselves, such as the user language, the server URL override
 * and the tutorial display counts. Language tests drive LanguageManager with splash events, user
 * choices and launching intents. The A/B test fetches a server config from an in-process HTTP
 * server and re-initializes AbTestingConfig with builds whose A/B flag is swapped through wrapped
 * Resources. Tutorial tests count shows through TutorialShownTrackingOverlayListener and query
 * TutorialDisplayCountTracker, and the colour test checks accent hues.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;

import com.garsavex.AppStartTest;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.api.ApiManager;
import com.garsavex.guide.GuideListUpdatedEvent;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.ServerConfig;
import com.garsavex.tutorial.MultiChoiceOnIconTapTutorial;
import com.garsavex.tutorial.NullTutorialOverlay;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialDisplayCountTracker;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;
import com.garsavex.tutorial.TutorialShownTrackingOverlayListener;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's configuration rules: app language, A/B test variants, tutorial display limits and
 * accent colours, through the real AppState and managers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    /**
     * The language is read right after post returns, so these assertions rely on the splash
     * subscriber handling the event on the posting thread.
     */
    private static Language redetermineOnSplash(Intent intent) {
        EventBus.getDefault().post(new Main.SplashShownEvent(intent));
        return LanguageManager.getInstance().getAppLanguage();
    }

    /** Counts the guide list refreshes that a language change starts (posted from its task). */
    public static final class GuideListRefreshes {
        /**
         * Atomic because the refresh events are posted from a task thread while the test reads the
         * count.
         */
        private final AtomicInteger mCount = new AtomicInteger();

        public void onEvent(GuideListUpdatedEvent event) {
            mCount.incrementAndGet();
        }

        /**
         * Waits for pending app work first, so events from tasks still running are counted before
         * the value is read.
         */
        int settled() throws InterruptedException {
            AppStartTest.settle();
            return mCount.get();
        }
    }

    @Test
    public void appLanguageFollowsEnabledDeviceLanguageAndAUserChoiceSticks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LanguageManager lm = LanguageManager.getInstance();
        GuideListRefreshes refreshes = new GuideListRefreshes();
        // Drains refreshes started before this test, so the count covers only the switches made
        // here.
        refreshes.settled();
        EventBus.getDefault().register(refreshes);
        // The device speaks English, which the build enables (languages_enabled = en).
        assertEquals(Language.en, lm.getAppLanguage());
        assertEquals(Language.en, redetermineOnSplash(new Intent()));

        lm.setUserPreferredLanguage(Language.de);
        assertEquals(Language.de, lm.getAppLanguage());
        // One user switch from en to de starts exactly one guide list refresh.
        assertEquals("guide list refreshes for one switch", 1, refreshes.settled());
        assertEquals("de", app.getResources().getConfiguration().locale.getLanguage());
        // The next start (or splash) keeps the user's choice over the device and the config.
        assertEquals(Language.de, redetermineOnSplash(new Intent()));
        // Re-initializing stands in for the next app start; the stored choice still wins over the
        // device language.
        lm.initialize(app);
        assertEquals(Language.de, lm.getAppLanguage());

        // A language forced by the launching intent wins for that session.
        Intent forced = new Intent().putExtra(LanguageManager.KEY_INTENT_FORCE_LANGUAGE, "fr");
        assertEquals(Language.fr, redetermineOnSplash(forced));
        assertEquals(Language.de, redetermineOnSplash(new Intent()));
        // One refresh for de, one for the forced fr and one for going back to de: 1 + 2 = 3.
        assertEquals("guide list refreshes for three switches", 3, refreshes.settled());
        EventBus.getDefault().unregister(refreshes);
    }

    @Test
    public void deviceLanguageNotEnabledFallsBackToTheFirstEnabledLanguage() {
        // Clears the stored choice so only the device locale, set to German just below, decides.
        DataController.getInstance().getUserSharedPreferences().setUserLanguage(null);
        RuntimeEnvironment.setQualifiers("de");
        assertEquals("de", Resources.getSystem().getConfiguration().locale.getLanguage());
        LanguageManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        assertEquals(Language.en, LanguageManager.getInstance().getAppLanguage());
        assertEquals(Language.en, LanguageManager.getInstance().getEnabledLanguages().get(0));
        // Only en is enabled, so the German device falls back to the first enabled language.
        assertEquals(1, LanguageManager.getInstance().getEnabledLanguages().size());
    }

    /** The application context of a build whose A/B testing is switched on or off. */
    private static Context abTestingBuild(final boolean abTesting) {
        final Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Overrides getBoolean for the A/B flag only; every other resource lookup goes to the real
        // values.
        final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public boolean getBoolean(int id) {
                return id == R.bool.ab_testing_enabled ? abTesting : super.getBoolean(id);
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returns itself, so code that calls getApplicationContext().getResources() still
                // sees the overridden flag.
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        };
    }

    @Test
    public void abVariantComesFromTheServerConfigAndIsKeptUnlessOverridden() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets this config, which assigns variant B to the banner test.
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response status=\"OK\" err_code=\"0\">"
                + "<config guide_version=\"7\"/><ab_tests><test name=\"bannerVsNativeAds\" variant=\"B\"/></ab_tests>"
                + "</response>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        AbTestingConfig ab = AbTestingConfig.get();
        AppState appState = AppState.getInstance();
        try {
            ApiManager.getInstance().setApiRequestServerUrl(new URL("http", "127.0.0.1", server.getAddress().getPort(), ""));
            NetworkManager.getInstance().clearSession();
            // Before the refresh the config has no variant, so getVariant gives "" or the default
            // passed in.
            ab.initialize(abTestingBuild(true), appState.getServerConfig());
            assertEquals("", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS));
            assertEquals("A", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS, "A"));

            // Removing the old sticky event lets the wait loop see only the result of this
            // refresh.
            EventBus.getDefault().removeStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class);
            ServerConfig.refresh();
            long end = System.currentTimeMillis() + 10_000;
            while (EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class) == null
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // After a 10 s timeout the sticky event is still null and this line fails with an
            // exception.
            assertTrue(EventBus.getDefault().getStickyEvent(ServerConfig.ServerConfigRefreshedEvent.class).isSuccess());
        } finally {
            // Runs even when an assertion fails, so the server stops and the URL override is
            // cleared.
            server.stop(0);
            DataController.getInstance().getUserSharedPreferences().setApiRequestServerUrlOverride(null);
        }
        assertEquals("B", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS));

        // Next start: the in-memory config is gone, the stored copy brings the same variant back.
        appState.setServerConfig(null);
        // After the in-memory config is set to null, getServerConfig still returns a stored copy.
        ServerConfig stored = appState.getServerConfig();
        assertNotNull("the server config was not kept", stored);
        ab.initialize(abTestingBuild(true), stored);
        assertEquals("B", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS));

        // A build with A/B testing off ignores server variants.
        ab.initialize(abTestingBuild(false), stored);
        assertEquals("", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS));
        // Setting the entries directly is ignored too while the build flag is off.
        ab.setEntries(stored.getAbTestEntries());
        assertEquals("", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS));

        // The developer override wins over the server and outlives a restart.
        ab.initialize(abTestingBuild(true), stored);
        ab.setOverride(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS, "A");
        assertEquals("A", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS));
        ab.initialize(abTestingBuild(true), stored);
        // The override survives re-initialization with the same server config.
        assertEquals("A", ab.getVariant(AbTestingConfig.KEY_BANNER_VS_NATIVE_ADS));
    }

    /**
     * No listener is passed because only the recorded count matters here.
     */
    private static void shown(Tutorial tutorial, TutorialDisplayCountTracker tracker) {
        // What the overlay provider wires to the overlay: each show is counted.
        new TutorialShownTrackingOverlayListener(null, tutorial, tracker).onShown();
    }

    private static Guide guide(int id) {
        Guide guide = new Guide();
        guide.setGuideId(id);
        return guide;
    }

    @Test
    public void addToTripTutorialShowsOncePerGuideAndTwiceInAll() {
        // The provider's tracker is the one its overlays count shows on, so queries here see those
        // counts.
        TutorialOverlayProvider provider = TutorialOverlayProviderFactory.newDefaultProvider();
        TutorialDisplayCountTracker tracker = provider.getTutorialDisplayCountTracker();
        Tutorial first = PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(guide(11));
        assertTrue(tracker.shouldDisplay(first));
        assertFalse(tracker.wasDisplayed(first));

        shown(first, tracker);
        assertTrue(tracker.wasDisplayed(first));
        assertFalse("shown again for the same guide", tracker.shouldDisplay(
                PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(guide(11))));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // For a tutorial that has reached its limit, the provider returns a NullTutorialOverlay
        // instead of a real overlay.
        assertTrue(provider.showTutorialOverlay(first, new View(activity), activity, Color.BLUE, -1, -1, null)
                instanceof NullTutorialOverlay);

        Tutorial second = PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(guide(12));
        assertTrue(tracker.shouldDisplay(second));
        shown(second, tracker);
        // Counts add up across guides: one show for guide 11 and one for guide 12 give a total of
        // 2.
        assertEquals(2, tracker.getTotalDisplayCount(second));
        assertFalse("total limit of two passed", tracker.shouldDisplay(
                PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(guide(13))));

        // Developer options reset every count, so the tutorial shows again.
        TutorialOverlayProviderFactory.newDefaultDisplayCountTracker().resetAllDisplayCounts();
        assertTrue(tracker.shouldDisplay(first));
    }

    @Test
    public void tutorialStaysHiddenOnceItsCountPassedTheLimit() {
        TutorialDisplayCountTracker tracker = TutorialOverlayProviderFactory.newDefaultDisplayCountTracker();
        Tutorial once = new MultiChoiceOnIconTapTutorial();
        // An array so the anonymous listener can change the count it captures.
        final int[] forwarded = {0};
        TutorialOverlayListener listener = new TutorialOverlayListener() {
            @Override public void onShown() { forwarded[0]++; }
            @Override public void onDismissed() { }
        };
        TutorialShownTrackingOverlayListener tracking = new TutorialShownTrackingOverlayListener(listener, once, tracker);
        tracking.onShown();
        assertFalse(tracker.shouldDisplay(once));
        // A hidden overlay can be shown again (MaterialShowcaseViewTutorialOverlay.show), which
        // counts once more: the tutorial must stay exhausted.
        tracking.onShown();
        // Both shows are forwarded to the wrapped listener, even the one past the limit.
        assertEquals(2, forwarded[0]);
        assertFalse(tracker.shouldDisplay(once));

        // Resetting only this tutorial's count makes it eligible again.
        tracker.resetDisplayCount(once);
        assertTrue(tracker.shouldDisplay(once));
    }

    /**
     * Returns the hue in degrees, from 0 up to 360.
     */
    private static float hue(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    @Test
    public void accentIsThePrimaryHueTurnedByTheGoldenAngle() {
        // The golden angle is about 137.5°: 300 + 137.5 = 437.5, wrapped by 360 to 77.5, and 100 +
        // 137.5 = 237.5; a 1° tolerance absorbs rounding to integer RGB.
        assertEquals(77.5f, hue(ColorManager.getColorSet(Color.HSVToColor(new float[]{300f, 1f, 1f})).getAccent()), 1f);
        assertEquals(237.5f, hue(ColorManager.getAccent(Color.HSVToColor(new float[]{100f, 1f, 1f}))), 1f);
    }
}
