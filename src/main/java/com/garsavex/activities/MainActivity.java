/*
 * Hosts the app's start screen: a tabbed ViewPager whose pages come from the configured
 * start_screen_pages list, with a guide cover image behind them and a navigation header that fades
 * between opaque and translucent depending on the selected page. onCreate builds or restores the
 * page fragments and registers for sticky EventBus events. On a fresh launch it also refreshes the
 * server config, schedules a single-guide background update, picks the start page and requests a
 * startup notification coupon. Bus events then select pages, swap the cover image, enable the
 * search menu and trigger up-sell flows, which run on a worker thread. The pending startup dialog
 * URL is kept in the saved state and cleared by the dialog's listeners.
 */
package com.garsavex.activities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.BuildConfig;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.Authenticator;
import com.garsavex.account.AuthenticatorFactory;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.garsavex.GarsavexAuthenticator;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogFragmentCallbacks;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;
import com.garsavex.activities.fragments.WelcomeFragment;
import com.garsavex.activities.guide.AllGuidesGridFragment;
import com.garsavex.activities.guide.PackageGridFragment;
import com.garsavex.activities.guide.SearchGuidesActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.notification.push.PushNotificationHandler;
import com.garsavex.notification.push.gcm.GcmBroadcastReceiver;
import com.garsavex.singleguideapp.SingleGuideAppBackgroundGuideUpdateTask;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.view.SlidingTabLayout;
import com.garsavex.view.ZoomOutPageTransformer;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener, IDialogFragmentCallbacks {

    /**
     * Delay in milliseconds before a page requested by StartScreenPageSelectedEvent is shown; the
     * delayed runnable also checks that the pager has attached enough children.
     */
    private static final int EVENT_DRIVEN_PAGE_CHANGE_DELAY = 500;

    /**
     * Intent extra whose presence marks a notification click as a remote push;
     * handlePushNotification acts only on a positive value.
     */
    public static final String KEY_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";

    /**
     * Bundle key under which mPendingStartupNotificationUrl survives recreation, so a startup
     * dialog restored by the dialog manager can still be given a click listener that knows its
     * URL.
     */
    private static final String KEY_PENDING_STARTUP_NOTIFICATION_BUTTON_URL = "PENDING_STARTUP_NOTIFICATION_BUTTON_URL";

    private static final int NAVIGATION_TRANSPARENCY_CHANGE_ANIMATION_DURATION = 500; // milliseconds

    /**
     * ObjectAnimator resolves this name to the container's setBackgroundColor setter by
     * reflection, so it must match an existing setter name.
     */
    private static final String PROPERTY_NAME_BACKGROUND_COLOR = "backgroundColor";

    private ViewPager mViewPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Last transparency state applied to the header; it starts false, which matches the animator's
     * opaque start value, so the first change is always a start() and never a reverse().
     */
    private boolean mPreviousTransparency;
    /**
     * Animator from the primary color to the same color at 65% alpha; start() fades the header to
     * translucent and reverse() brings it back to opaque.
     */
    private ObjectAnimator mNavigationToTransparent;

    private View mMainContainer;
    private ImageView mBackground;

    /**
     * Page fragments in configured order; a position in this list is the pager position used by
     * the adapter, screen logging, auto-hide and transparency.
     */
    private List<AbstractFragment> mPageFragments;

    /**
     * Ensures the maps upgrade check runs at most once per activity instance, even when several
     * ServerConfigRefreshedEvents are delivered.
     */
    private volatile boolean mMapsUpgradeCheckPerformed = false;

    /**
     * Pending coupon request for the startup notification; onDestroy cancels it if it is still
     * set.
     */
    private Future<CouponResponse> mStartupNotificationFuture;
    /**
     * Read by the coupon listener's onRequestFailed, so a fallback request is never chained once
     * the activity is destroyed.
     */
    private volatile boolean mDestroyed;
    /**
     * Button URL of the startup dialog currently pending; null when no dialog is pending or after
     * the dialog is clicked or cancelled.
     */
    private String mPendingStartupNotificationUrl;
    private static final String TAG_STARTUP_NOTIFICATION_DIALOG_TAG = "TAG_STARTUP_NOTIFICATION_DIALOG_TAG";

    /**
     * Cover image state, written from Glide callbacks and read in onResume and on network changes;
     * shouldReloadCoverImage combines all three fields to decide whether a retry is due.
     */
    private volatile boolean mBackgroundImageLoadingInProgress;
    private volatile String mCurrentBackgroundImagePath;
    private volatile boolean mBackgroundImageLoaded;
    /**
     * Becomes true once the guides page reports it has loaded; the search menu is only inflated
     * after that.
     */
    private boolean mGuidesLoaded;

    /**
     * How the activity was launched; only STANDARD lets onCreate request startup notifications, so
     * a notification click never also shows a startup dialog.
     */
    private enum StartOrigin {
        STANDARD,
        LOCAL_PUSH,
        REMOTE_PUSH,
        DEEP_LINK
    }

    /**
     * Builds the pager, tabs and header animation, then processes the launch intent. Everything
     * after the history check applies only to a fresh launch, and the block guarded by
     * activityRecreated skips the server refresh, background download, start page, startup
     * notifications, drawer and A/B logging when the activity is recreated with saved state, so
     * rotation does not repeat them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StartOrigin startOrigin = StartOrigin.STANDARD;

        boolean activityRecreated = savedInstanceState != null;

        // Only a recreated activity has a pending URL to restore; a fresh start begins with none.
        mPendingStartupNotificationUrl = activityRecreated ? savedInstanceState.getString(KEY_PENDING_STARTUP_NOTIFICATION_BUTTON_URL) : null;

        setContentView(R.layout.main_activity);

        mMainContainer = findViewById(R.id.MainActivity_MainContainer);
        // The fallback drawable stays visible until a cover image has loaded; loadBackgroundImage
        // sets it again and removes it a second after the image is ready.
        mMainContainer.setBackgroundResource(R.drawable.bg_guide_cover_fallback);

        final View navigationScrim = findViewById(R.id.MainActivity_NavigationScrim);
        mBackground = (ImageView) findViewById(R.id.MainActivity_GuideCover);

        // Set up the ToolBar
        final Toolbar toolBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(toolBar);

        // Give the SlidingTabLayout the ViewPager
        final SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.garsavex_TabStrip);
        final View navigationContainer = findViewById(R.id.MainActivity_NavigationContainer);

        // Example: with an opaque primary color the animation ends at the same color with 65%
        // opacity, letting the cover image show through the header.
        mNavigationToTransparent = ObjectAnimator.ofObject(navigationContainer, PROPERTY_NAME_BACKGROUND_COLOR, new ArgbEvaluator(),
                getPrimaryColor(), ColorManager.getWithAlpha(getPrimaryColor(), 0.65f));
        mNavigationToTransparent.setDuration(NAVIGATION_TRANSPARENCY_CHANGE_ANIMATION_DURATION);

        tabLayout.setCustomTabView(R.layout.tab, R.id.Tab_Title);
        tabLayout.setSelectedIndicatorColors(ContextCompat.getColor(getActivity(), R.color.tab_bar_tab_selection_indicator));

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Enable custom back button
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // Set title
            setTitle(getString(R.string.app_name));
        }

        mViewPager = (ViewPager) findViewById(R.id.pager);
        // onPageSelected in this activity drives screen logging, header auto-hide and transparency
        // for each newly selected page.
        tabLayout.setOnPageChangeListener(this);

        // Set a transparent drawable so the gap between pages can be seen
        mViewPager.setPageMarginDrawable(android.R.color.transparent);
        // The page margin plus the transparent drawable leaves a visible gap between pages while
        // swiping.
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_divider));

        mPageFragments = getPageFragments();
        // The offscreen limit equals the page count, so every page stays attached while hidden;
        // with three pages the limit is three and no page loses its views when another is
        // selected.
        mViewPager.setOffscreenPageLimit(mPageFragments.size());
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());

        // Bind the tabs to the ViewPager
        tabLayout.setViewPager(mViewPager);

        // With a single page there are no tabs, so the page title becomes the action bar title and
        // no header views are registered for auto-hide; with two or more pages the header, scrim
        // and shadow are registered and auto-hide starts on the pager.
        if (mPageFragments.size() == 1) {
            tabLayout.setVisibility(View.GONE);
            if (actionBar != null) {
                actionBar.setTitle(mPageFragments.get(0).getTitle(getResources()));
            }
        } else {
            registerHeaderView(navigationContainer, true);
            registerHeaderView(navigationScrim, false);
            registerHeaderView(findViewById(R.id.MainActivity_ShadowCompat), false);

            enableInitialAutoHideForFragmentViewPager(mViewPager);

        }

        // Registering as sticky delivers events posted before this instance existed, such as the
        // StartScreenPageSelectedEvent that restartMainActivity posts right after starting the
        // activity.
        EventBus.getDefault().registerSticky(this);

        Intent startingIntent = getIntent();

        // The early return also skips every fresh-launch step below, so reopening from the recents
        // list neither handles a notification again nor requests startup notifications.
        if (startingIntent == null || ActivityHelper.isIntentFromHistory(startingIntent)) {
            // do nothing as this intent was already processed
            return;
        }

        final Set<String> categories = startingIntent.getCategories();
        // startOrigin only changes from STANDARD when the click is for a notification still marked
        // as pending.
        if (categories != null && categories.contains("com.garsavex.intent.category.GARSAVEX_NOTIFICATION")) {
            startOrigin = handleNotificationClick(getIntent());
        }


        if (!activityRecreated) {
            // refresh the server config; the result is handled in onEventMainThread(ServerConfigRefreshedEvent)
            ServerConfig.refresh();

            // start download of background guide if needed
            mMainContainer.postDelayed(new Runnable() {
                // The one-second delay keeps the update check out of startup; the check on the
                // fragment manager skips it if the activity is already being torn down.
                @Override
                public void run() {
                    // don't load the guide if the activity is about to be destroyed
                    if (!getSupportFragmentManager().isDestroyed()) {
                        downloadGuideInBackground();
                    }
                }
            }, 1000);

            mViewPager.post(new Runnable() {
                @Override
                public void run() {

                    // The string resource chosen by first-startup state must name a
                    // StartScreenPage constant, otherwise valueOf throws; if that page is not
                    // configured, getPageIndex returns -1 and the pager stays on its first page.
                    final String startScreenPageString = getString(DataController.getInstance().getUserSharedPreferences().isFirstStartup() ? R.string.first_start_selected_start_screen_page : R.string.regular_start_selected_start_screen_page);
                    final int pageIndex = getPageIndex(StartScreenPage.valueOf(startScreenPageString), mPageFragments);

                    if (pageIndex != -1) {
                        mViewPager.setCurrentItem(pageIndex);
                    }
                }
            });

            if (startOrigin == StartOrigin.STANDARD)
                showStartupNotifications(true, true);

            // The drawer is opened only when the resource flag is set and this is the first
            // startup; the first-startup flag is cleared in onDestroy.
            if (getResources().getBoolean(R.bool.open_nav_drawer_on_first_app_start)) {
                UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
                if (userSharedPreferences.isFirstStartup()) {
                    showNavigationDrawerWithDelay();
                }
            }

            logAbTestingVariants(true);
        }
    }

    /**
     * Counts tests that already have a non-empty variant; with none and a retry allowed, it checks
     * once more after five seconds with retries disabled, so at most two attempts happen.
     * Otherwise each non-empty variant is logged. Example: tests X with variant "B" and Y with ""
     * give one log entry, for X.
     */
    private void logAbTestingVariants(boolean tryAgainIfNotFound) {
        final AbTestingConfig abTestingConfig = AbTestingConfig.get();
        final Map<String, List<String>> allKeysAndValues = abTestingConfig.getAllKeysAndValues();

        final int count = allKeysAndValues.size();
        if (count == 0) {
            // nothing to do - no a/b tests defined.
            return;
        } else {
            int assignedVariants = 0;

            for (String abTestName : allKeysAndValues.keySet()) {
                String abTestVariant = abTestingConfig.getVariant(abTestName);
                if (!abTestVariant.isEmpty()) {
                    assignedVariants++;
                }
            }

            if (assignedVariants == 0) {
                if (tryAgainIfNotFound)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logAbTestingVariants(false);
                        }
                    }, 5000);
            } else {
                final AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                for (String abTestName : allKeysAndValues.keySet()) {
                    String abTestVariant = abTestingConfig.getVariant(abTestName);
                    if (!abTestVariant.isEmpty()) {
                        analyticsManager.logAbTestVariantAssigned(abTestName, abTestVariant);
                    }
                }
            }
        }
    }

    /**
     * Returns the position of the first page whose class equals the page type exactly (a subclass
     * does not match), or -1 for a null list or no match.
     */
    private int getPageIndex(StartScreenPage startScreenPage, List<AbstractFragment> pages) {
        if (pages == null) {
            return -1;
        }
        final int pageCount = pages.size();
        for (int i = 0; i < pageCount; i++) {
            AbstractFragment page = pages.get(i);
            if (page.getClass().equals(startScreenPage.getType())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Opens the start-side drawer 1.5 seconds after the call, once the start screen has been
     * shown.
     */
    private void showNavigationDrawerWithDelay() {
        final DrawerLayout drawerLayout = getDrawerLayout();
        drawerLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (drawerLayout != null) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        }, 1500);
    }

    /**
     * Runs after the fragments have resumed, so their scrollable views exist; onPageSelected is
     * called by hand for position 0 because the pager only reports selection changes, not its
     * initial item.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        if (mViewPager != null && mViewPager.getCurrentItem() == 0 && mPageFragments != null) {
            // manually call onPageSelected so navigation header transparency is set
            onPageSelected(0);

            // if the welcome page is the first and only page, start the welcome guide selection
            final boolean isWelcomePage = mPageFragments.size() == 1 && mPageFragments.get(0) instanceof WelcomeFragment;

            if (isWelcomePage) {
                // Posted so the welcome page receives the event after the resume has completed.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new WelcomeFragment.StartWelcomeGuideSelectionEvent());
                    }
                });
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Kept so getOnClickListener can rebuild the dialog's click listener with the same URL
        // after recreation.
        outState.putString(KEY_PENDING_STARTUP_NOTIFICATION_BUTTON_URL, mPendingStartupNotificationUrl);
    }

    /**
     * Maps the configured page names to fragment classes, reuses fragments that the
     * FragmentManager restored after recreation, matched by exact class, and creates the others by
     * reflection. Example: config GUIDES, SPECIAL_OFFERS with a restored AllGuidesGridFragment
     * gives index 0 the restored instance and a new PackageGridFragment at index 1.
     */
    private List<AbstractFragment> getPageFragments() {
        final String[] pageFragmentNames = getResources().getStringArray(R.array.start_screen_pages);

        if (pageFragmentNames.length == 0) {
            // An empty configuration is rejected immediately, since the pager needs at least one
            // page.
            throw new IllegalStateException("The pages for the ViewPager in the first screen of the app have not been configured!\n" +
                    "Check the contents of the " + "start_screen_pages array defined in config_common.xml.");
        }

        // list of classes for pages that will be created/restored
        final List<Class<? extends AbstractFragment>> pageFragmentClasses = new ArrayList<>();

        for (String pageFragmentName : pageFragmentNames) {
            // An unknown name throws IllegalArgumentException from StartScreenPage.get, stopping
            // startup with a configuration hint.
            pageFragmentClasses.add(StartScreenPage.get(pageFragmentName).getType());
        }

        final FragmentManager supportFragmentManager = getSupportFragmentManager();

        // try to use the fragments active in the fragment manager on orientation change (or activity recreation), but create those missing
        List<Fragment> storedFragments = supportFragmentManager.getFragments();
        // A null fragment list is treated as nothing restored, so every page is created fresh.
        if (storedFragments == null) {
            storedFragments = Collections.emptyList();
        }

        // create a list with the exact size as the pager fragments list and insert the stored fragments at the right position
        final List<AbstractFragment> pageFragments = new ArrayList<>(Collections.nCopies(pageFragmentClasses.size(), (AbstractFragment) null));

        // we need to know which pages could not be restored
        final List<Integer> unStoredFragmentIndices = new ArrayList<>();

        // first, assign already instantiated fragments
        final int pageCount = pageFragmentClasses.size();
        for (int i = 0; i < pageCount; i++) {
            final Class<? extends AbstractFragment> pageClass = pageFragmentClasses.get(i);

            boolean fragmentRestored = false;

            for (Fragment storedFragment : storedFragments) {
                // check if the fragment class matches this page
                if (storedFragment != null && storedFragment.getClass().equals(pageClass)) {
                    fragmentRestored = true;

                    pageFragments.set(i, (AbstractFragment) storedFragment);
                    break;
                }
            }

            if (!fragmentRestored) {
                unStoredFragmentIndices.add(i);
            }
        }

        // next create those that have not been restored
        for (Integer index : unStoredFragmentIndices) {
            try {
                // newInstance needs an accessible no-argument constructor; any failure is rethrown
                // as a RuntimeException naming the class, which aborts startup.
                pageFragments.set(index, pageFragmentClasses.get(index).newInstance());
            } catch (Exception e) {
                e.printStackTrace();

                throw new RuntimeException("Unable to instantiate page fragment of class: " + pageFragmentClasses.get(index).getSimpleName() +
                        "\nAborting runtime", e);
            }
        }

        return pageFragments;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // reset the current guide
        DataController.getInstance().setCurrentGuide(null);

        // Retries a cover image whose load failed or was interrupted, as long as no load is
        // running and a path is known.
        if (shouldReloadCoverImage()) {
            loadBackgroundImage(mCurrentBackgroundImagePath);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // log a screen view for the current page
        if (mViewPager != null) {
            // Logged on every start, including returns from other activities, not only on page
            // changes.
            logScreenViewForPage(mViewPager.getCurrentItem());
        }
    }

    /**
     * Uses the notification id from the extras to check shared preferences; a notification already
     * handled (same id seen before) returns STANDARD and does nothing. Otherwise the id is
     * cleared, then a push id extra means a remote push and the manager's category means a local
     * one. A missing id reads as 0 from getInt.
     */
    private StartOrigin handleNotificationClick(final Intent intent) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final UserSharedPreferences userPreferences = new UserSharedPreferences(getApplicationContext());

            final int notificationId = extras.getInt(GcmBroadcastReceiver.NOTIFICATION_ID);
            if (!userPreferences.isPendingNotification(notificationId)) {
                // do nothing - this notification has already been handled
                return StartOrigin.STANDARD;
            }

            // mark the notification as handled
            userPreferences.clearPendingNotification(notificationId);

            if (extras.containsKey(KEY_PUSH_NOTIFICATION_ID)) {
                handlePushNotification(extras);

                return StartOrigin.REMOTE_PUSH;
            } else if (intent.getCategories().contains(CrmNotificationManager.INTENT_CATEGORY_CRM_NOTIFICATION_MANAGER)) {
                CrmNotificationManager.onNotificationClicked(this, intent);

                return StartOrigin.LOCAL_PUSH;
            }
        }

        return StartOrigin.STANDARD;
    }

    /**
     * Applies the same null, history and category checks as onCreate; the returned origin is not
     * needed because startup notifications are only requested from onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent == null) {
            // ignore calls with null intent
            return;
        }

        if (ActivityHelper.isIntentFromHistory(intent)) {
            // we already processed this intent in the past
            return;
        }

        if (intent.getCategories() != null) {
            final Set<String> categories = intent.getCategories();
            if (categories != null && categories.contains("com.garsavex.intent.category.GARSAVEX_NOTIFICATION")) {
                handleNotificationClick(intent);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters from the bus first so no event is delivered while fields are being cleared; the
     * methods that keep running afterwards check mViewPager and mPageFragments for null.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        // Set before the future is cancelled so the onCancel path already sees the activity as
        // destroyed.
        mDestroyed = true;

        // cancel startup notification (if any)
        if (mStartupNotificationFuture != null) {
            // Cancelling makes the listener's onCancel run, which may call onRequestFailed. Once
            // the activity is destroyed, no follow-up request is issued.
            mStartupNotificationFuture.cancel(true);
            mStartupNotificationFuture = null;
        }

        // Detaching the listener and adapter stops pager callbacks from reaching the cleared page
        // list.
        mViewPager.setOnPageChangeListener(null);
        mViewPager.setAdapter(null);
        mPagerAdapter = null;
        mViewPager = null;

        mNavigationToTransparent = null;

        if (mPageFragments != null) {
            mPageFragments.clear();
            mPageFragments = null;
        }

        if (mBackground != null) {
            Glide.clear(mBackground);
            mBackground = null;
        }

        DataController dataController = DataController.getInstance();
        UserSharedPreferences userSharedPreferences = dataController.getUserSharedPreferences();
        // Any destruction, including a configuration change, ends the first-startup state, so
        // later instances use the regular start page and regular notifications.
        userSharedPreferences.setFirstStartup(false);

        // store the current app version as the last started one
        userSharedPreferences.updateLastStartAppVersion();

        // The map provider for the application context is destroyed together with this activity.
        MapProviderFactory.getMapProvider(getApplicationContext()).destroy();

        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }


    /**
     * The search menu appears only after GuidesLoadedEvent has set mGuidesLoaded and invalidated
     * the menu; returning true always shows the menu, even when it is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mGuidesLoaded) {
            getMenuInflater().inflate(R.menu.activity_main, menu);
        }

        return true;
    }

    /**
     * Items the base class does not consume are handled here: search opens SearchGuidesActivity
     * and any other id returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {

            switch (item.getItemId()) {
                case R.id.action_search:
                    startActivity(SearchGuidesActivity.newIntent(this));
                    break;
                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * The sticky event is removed so a later registration, such as a recreated activity, does not
     * handle it a second time. The up-sell flow refreshes guide and package lists before reading
     * them back, so it runs on the thread pool and posts UI work back with runOnUiThread.
     */
    public void onEventMainThread(ServerConfig.ServerConfigRefreshedEvent event) {
        // remove this event from EventBus
        EventBus.getDefault().removeStickyEvent(event);

        // check if up-sell intent is present and perform it
        final ServerConfigResponse serverConfigResponse = event.getServerConfigResponse();
        if (serverConfigResponse != null && serverConfigResponse.getUpSellIntentLocationId() != 0) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    handleUpSellIntent(serverConfigResponse.getUpSellIntentLocationId(),
                                       serverConfigResponse.getUpSellIntentUserEmail(),
                                       serverConfigResponse.getUpSellIntentUserIdentityProviderName(),
                                       serverConfigResponse.getUpSellIntentSupportedLanguagesMessage(),
                                       serverConfigResponse.getUpsellIntentType());
                }
            });
        }

        if (!mMapsUpgradeCheckPerformed) {
            mMapsUpgradeCheckPerformed = true;

            // run the maps upgrade check once, on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MapUpgradeFragment.checkForMapsUpgrade(MainActivity.this);
                }
            });
        }
    }

    /**
     * Runs on a worker thread and acts only when this build's application id equals the container
     * app id resource. A supported-languages message from the server wins over every intent type:
     * it is shown as an info dialog and nothing else happens. Otherwise GUIDE_UPSELL opens or
     * sells a guide, the two package types open a package purchase, and SIGN_IN starts sign-in for
     * the given e-mail.
     */
    private void handleUpSellIntent(int locationId, String upSellIntentUserEmail, String upSellIntentUserIdentityProviderName, String upSellIntentSupportedLanguagesMessage,
                                    SetUpsellIntentRequest.UpsellIntentType upsellIntentType) {
        // Up-sell intents are handled only when the container app id equals this app's id. For
        // any other id this method does nothing.
        if (BuildConfig.APPLICATION_ID.equals(getResources().getString(R.string.application_id_container_app))) {
            if (upSellIntentSupportedLanguagesMessage != null) {
                TwLog.i(getClass(), "Received message from the server that the up-sell intent guide is not available anymore: " + locationId);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDialogManager().showInfo(upSellIntentSupportedLanguagesMessage);
                    }
                });
                return;
            }

            final UserAccountManager accountManager = UserAccountManager.getInstance();

            final User user = accountManager.getSignedInUser();
            // A signed-out user counts as id 0 with no e-mail; id 0 is then used for the guide
            // refresh and the ownership check.
            final long userId = user == null ? 0 : user.getId();
            final String userEmail = user == null ? null : user.getEmail();

            final GuideManager manager = GuideManager.getInstance();

            switch (upsellIntentType) {
                case GUIDE_UPSELL:
                    // select guide; then open guide
                    manager.refreshServerListedGuides(userId, getLanguage());

                    final GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
                    final GuideDataModel guideDataModel = guideList.getGuideDataModel(locationId);
                    final TransientGuide transientGuide = guideDataModel != null ? guideDataModel.getTransientGuide() : null;

                    if (transientGuide == null) {
                        TwLog.w(getClass(), "Could not find up-sell intent guide: " + locationId);
                        return;
                    }

                    TwLog.i(getClass(), "Found guide for up-sell intent; " + transientGuide.getName());

                    long guideOwnerId = guideDataModel.getLinkedUserId();

                    // The guide opens directly only if it is downloaded and unowned (owner 0) or
                    // owned by the current user. Example: a downloaded guide linked to user 42
                    // while user 7 is signed in leads to the purchase screen.
                    if (guideDataModel.isDownloaded() && (guideOwnerId == 0 || guideOwnerId == userId)) {
                        TwLog.i(getClass(), "Up-sell intent guide already downloaded, opening it!");

                        //open guide start screen
                        final Intent guideStartIntent = GuideStartActivity.newIntent(transientGuide, getActivity());

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(guideStartIntent);
                            }
                        });

                    } else {
                        TwLog.i(getClass(), "Up-sell intent guide not downloaded, opening purchase screen.");

                        //open purchase screen
                        final Intent intent = PurchaseActivity.newPurchaseIntent(transientGuide, null, this);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(intent);
                            }
                        });
                    }

                    break;
                case UNLIMITED_UPSELL:
                case DECOY_PACKAGE_UPSELL:
                    // get package id from resources
                    // get matching package deal for above package id from server / cache
                    // open purchase activity for package deal

                    final int packageId = getResources().getInteger(upsellIntentType == SetUpsellIntentRequest.UpsellIntentType.UNLIMITED_UPSELL ? R.integer.unlimited_package_coupon_id : R.integer.decoy_package_coupon_id);

                    final Language language = getLanguage();

                    // The cache is checked first; only on a miss are packages refreshed and read
                    // again, and a second miss logs and ends the flow.
                    PackageDeal packageDeal = manager.getCachedServerListedPackage(packageId, language);

                    if (packageDeal == null) {
                        manager.refreshServerListedPackages(UserAccountManager.getInstance().getSignedInUserId(), language);

                        packageDeal = manager.getCachedServerListedPackage(packageId, language);
                    }

                    if (packageDeal == null) {
                        TwLog.i(getClass(), "Could not find package deal for " + upsellIntentType + " intent type!");
                        return;
                    }

                    startActivity(PurchaseActivity.newPurchaseIntent(packageDeal, PurchaseSource.UPSELL_INTENT, getActivity()));
                    break;
                case SIGN_IN:
                    // An authenticator is built only when the server named an identity provider.
                    Authenticator signInUserAuthenticator = upSellIntentUserIdentityProviderName != null ? AuthenticatorFactory.newAuthenticator(upSellIntentUserIdentityProviderName) : null;

                    // Three outcomes: no e-mail logs only, the same user already signed in logs
                    // only, otherwise any other signed-in user is signed out, the guides page is
                    // selected and the sign-in screen opens.
                    if (upSellIntentUserEmail == null) {
                        TwLog.i(getClass(), "Missing e-mail for SIGN_IN upsell intent!");
                    } else if (upSellIntentUserEmail.equals(userEmail)) {
                        TwLog.i(getClass(), "User from SIGN_IN upsell intent already signed in!");
                    } else {

                        // sign out another signed-in user
                        if (user != null) {
                            TwLog.i(getClass(), "Another user already signed in - signing out forcefully for up-sell intent.");

                            accountManager.invalidateSession();
                        }

                        TwLog.i(getClass(), "Attempting to sign in user from up-sell intent.");

                        // switch to the guides page
                        EventBus.getDefault().post(new StartScreenPageSelectedEvent(StartScreenPage.GUIDES));

                        final Intent signInIntent;

                        // With no provider, or with the app's own authenticator, sign-in uses the
                        // e-mail form; any other provider uses its authenticator.
                        if (signInUserAuthenticator == null || signInUserAuthenticator instanceof GarsavexAuthenticator) {
                            signInIntent = SignInActivity.newIntent(upSellIntentUserEmail, getActivity());
                        } else {
                            signInIntent = SignInActivity.newIntent(signInUserAuthenticator, upSellIntentUserEmail, true, getActivity());
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(signInIntent);
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Acts only when push notifications are enabled by resource; a missing id reads as 0 and, like
     * any value of 0 or less, is only logged.
     */
    private void handlePushNotification(final Bundle extras) {
        if (getResources().getBoolean(R.bool.enable_push_notification)) {
            final int pushNotificationId = extras.getInt(KEY_PUSH_NOTIFICATION_ID);
            if (pushNotificationId <= 0) {
                TwLog.w(getClass(), "Key " + KEY_PUSH_NOTIFICATION_ID + " invalid: " + pushNotificationId);
            } else {
                TwLog.i(getClass(), "Processing push notification with id " + pushNotificationId);

                PushNotificationHandler pushNotificationHandler = new PushNotificationHandler(getActivity(), getLanguage(), pushNotificationId);
                pushNotificationHandler.handle();
            }

        }
    }

    /**
     * Reapplies the transparency of the current page each time the headers become visible again.
     */
    @Override
    protected void onHeadersVisibilityChanged(boolean visible) {
        super.onHeadersVisibilityChanged(visible);

        if (visible && mViewPager != null) {
            updateNavigationTransparency(mViewPager.getCurrentItem());
        }
    }

    /**
     * Called on every scroll step while the headers are visible; updateNavigationTransparency only
     * animates when the state changes, so repeated calls do no work.
     */
    @Override
    public void onMainScrollableViewScrolled(float deltaY) {
        super.onMainScrollableViewScrolled(deltaY);

        if (areHeadersVisible() && mViewPager != null) {
            updateNavigationTransparency(mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // nothing to do here
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // nothing to do here
    }

    /**
     * Order matters: the screen view is logged, headers are shown, auto-hide is removed from the
     * old view and attached to the new page's scrollable view, then transparency is updated. A
     * page without a scrollable view leaves auto-hide disabled.
     */
    @Override
    public void onPageSelected(int position) {
        logScreenViewForPage(position);

        showHeaders(true);
        final View newMainScrollableView = mPageFragments.get(position).getMainScrollableView();

        disableNavigationAutoHide();

        if (newMainScrollableView != null) {
            enableNavigationAutoHide(newMainScrollableView);
        }

        updateNavigationTransparency(position);
    }

    /**
     * Only runs with two or more pages, matching the single-page layout where the tab header is
     * hidden. The animator is started or reversed only when the required state differs from
     * mPreviousTransparency; going from one transparent page to another does nothing.
     */
    private void updateNavigationTransparency(int position) {
        // change transparency of main navigation (header)
        if (mPageFragments.size() >= 2) { // only update when there are at least two pages

            boolean requiresTransparency = requiresNavigationTransparency(mPageFragments.get(position));

            if (requiresTransparency != mPreviousTransparency) {

                TwLog.d(getClass(), "Animating navigation transparency to " + (requiresTransparency ? "transparent." : "opaque."));

                mPreviousTransparency = requiresTransparency;
                if (requiresTransparency) {
                    mNavigationToTransparent.start();
                } else {
                    mNavigationToTransparent.reverse();
                }
            }
        }
    }

    private void logScreenViewForPage(int pageIndex) {

        // An index outside the list, or a cleared list, yields null and only a warning is logged.
        final AbstractFragment page = mPageFragments != null && mPageFragments.size() > pageIndex ? mPageFragments.get(pageIndex) : null;

        if (page == null) {
            TwLog.w(getClass(), "Could not log app view for page at position " + pageIndex + ". Fragment not available.");
            return;
        }

        try {
            // StartScreenPage.get throws IllegalArgumentException for a class without a constant,
            // which the catch turns into the same warning as the default branch.
            switch (StartScreenPage.get(page.getClass())) {

                case GUIDES:
                    AnalyticsManager.getInstance().logScreenView(StaticScreenView.GUIDES);
                    break;
                case WELCOME:
                    AnalyticsManager.getInstance().logScreenView(StaticScreenView.WELCOME);
                    break;
                case SPECIAL_OFFERS:
                    AnalyticsManager.getInstance().logScreenView(StaticScreenView.SPECIAL_OFFERS);
                    break;
                default:
                    TwLog.w(getClass(), "Unknown app view for page class: " + page.getClass());
            }
        } catch (IllegalArgumentException e) {
            TwLog.w(getClass(), "Unknown app view for page class: " + page.getClass());
        }

    }

    /**
     * Only pages implementing StartScreenNavigationTransparencyUser can ask for a transparent
     * header; all others keep it opaque.
     */
    private boolean requiresNavigationTransparency(AbstractFragment page) {
        return page instanceof StartScreenNavigationTransparencyUser && ((StartScreenNavigationTransparencyUser) page).requiresNavigationTransparency(this);
    }

    /**
     * The sticky event is removed so a later registration does not load the same image again.
     */
    public void onEventMainThread(StartScreenBackgroundSelectedEvent event) {
        // remove sticky event
        EventBus.getDefault().removeStickyEvent(event);

        loadBackgroundImage(event.getImagePath());
    }

    /**
     * Enables the search menu only when one of this screen's pages is the all-guides grid.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(AllGuidesGridFragment.GuidesLoadedEvent event) {

        for (AbstractFragment abstractFragment : mPageFragments) {
            if (abstractFragment instanceof AllGuidesGridFragment) {
                mGuidesLoaded = true;
                supportInvalidateOptionsMenu();
                break;
            }
        }
    }

    /**
     * Finds the first page whose class equals the requested type and selects it after
     * EVENT_DRIVEN_PAGE_CHANGE_DELAY. The sticky event is removed only when the selection is
     * applied; if the pager has too few children, for example index 1 with one child attached, it
     * stays sticky and is delivered again at the next registration.
     */
    public void onEventMainThread(final StartScreenPageSelectedEvent event) {
        if (mViewPager != null && mPageFragments != null && !mPageFragments.isEmpty()) {
            final StartScreenPage page = event.getPage();

            final int count = mPageFragments.size();
            for (int i = 0; i < count; i++) {
                Fragment currentPage = mPageFragments.get(i);
                if (currentPage.getClass().equals(page.getType())) {
                    final int finalIndex = i;
                    mViewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mViewPager != null && finalIndex < mViewPager.getChildCount()) {
                                // remove sticky event
                                EventBus.getDefault().removeStickyEvent(event);

                                mViewPager.setCurrentItem(finalIndex, true);
                            }
                        }
                    }, EVENT_DRIVEN_PAGE_CHANGE_DELAY);
                    return;
                }
            }
        }
    }


    /**
     * A load is skipped only when the same path is already loading. Example: while "a" loads,
     * another "a" is ignored but "b" restarts with "b"; after a failure the in-progress flag is
     * cleared, so "a" can load again.
     */
    private void loadBackgroundImage(final String path) {
        // imageLoadingInProgress && path.equals(currentPath) -> abort
        // otherwise -> load path

        if (!mBackgroundImageLoadingInProgress || !path.equals(mCurrentBackgroundImagePath)) {

            setCurrentBackgroundImagePath(path);
            setBackgroundImageLoadingInProgress(true);
            setBackgroundImageLoaded(false);

            // show a fallback image until the new one is loaded
            mMainContainer.setBackgroundResource(R.drawable.bg_guide_cover_fallback);
            // Clearing cancels any pending load into the cover view, so an older path cannot
            // finish over the new one.
            Glide.clear(mBackground);

            Glide.with(getApplicationContext())
                    .load(path)
                    .animate(R.anim.fade_in)
                    .listener(new RequestListener<String, GlideDrawable>() {

                        // Returning false lets Glide apply its default error handling;
                        // mBackgroundImageLoaded stays false, so onResume or a reconnect will
                        // retry the load.
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            setBackgroundImageLoadingInProgress(false);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            setBackgroundImageLoadingInProgress(false);
                            setBackgroundImageLoaded(true);

                            // The fallback background is removed after a one-second delay, leaving
                            // time for the fade-in of the new image.
                            ViewHelper.removeViewBackgroundWithDelay(mMainContainer, 1000);
                            return false;
                        }
                    })
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(mBackground);
        }
    }

    private void setCurrentBackgroundImagePath(String path) {
        mCurrentBackgroundImagePath = path;
    }

    private void setBackgroundImageLoaded(boolean imageLoaded) {
        mBackgroundImageLoaded = imageLoaded;
    }

    private void setBackgroundImageLoadingInProgress(boolean inProgress) {
        mBackgroundImageLoadingInProgress = inProgress;
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        super.onNetworkStatusChanged(oldStatus, newStatus);

        // A reconnect retries a cover image that failed to load while offline.
        if (newStatus == NetworkManagerInterface.Status.CONNECTED && shouldReloadCoverImage()) {
            loadBackgroundImage(mCurrentBackgroundImagePath);
        }
    }

    /**
     * True only when a path is known, the image has not loaded and no load is running.
     */
    private boolean shouldReloadCoverImage() {
        return !mBackgroundImageLoaded && !mBackgroundImageLoadingInProgress && !TextUtils.isEmpty(mCurrentBackgroundImagePath);
    }

    /**
     * Picks the coupon type or returns without a request. Example: onCreate passes true, true; on
     * first startup this asks for FIRST_STARTUP_NOTIFICATION, and if that fails the listener calls
     * back with false, true, which asks for NOTIFICATION. Passing false, false sends no request.
     */
    private void showStartupNotifications(boolean showForFirstStartup, boolean showForRegulartStartup) {
        CouponRequest.CouponRequestType couponRequestType;

        final UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();
        final boolean firstStartup = userSharedPreferences.isFirstStartup();

        // determine which startup notification to show or return if none is applicable
        if (showForFirstStartup && firstStartup) {
            couponRequestType = CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION;
        } else if (showForRegulartStartup) {
            couponRequestType = CouponRequest.CouponRequestType.NOTIFICATION;
        } else
            return;

        mStartupNotificationFuture = getNetworkManager().executeAsyncWithFuture(new CouponRequest(getActivity(), getLanguage(),
                couponRequestType, 1, null, null), new StartupNotificationListener(couponRequestType, showForRegulartStartup));
    }

    /**
     * Receives the coupon result and touches the UI only through runOnUiThread; each failure path
     * goes through onRequestFailed, which may issue the fallback request.
     */
    private class StartupNotificationListener implements ConnectionListener<CouponResponse> {
        private CouponRequest.CouponRequestType mRequestType;
        private boolean mShowRegularStartup;

        public StartupNotificationListener(CouponRequest.CouponRequestType requestType, boolean showRegularStartup) {
            mRequestType = requestType;
            mShowRegularStartup = showRegularStartup;
        }

        @Override
        public void onStart(Request<CouponResponse> request) {
            // nothing to do
        }

        @Override
        public void onCancel(Request<CouponResponse> request) {
            onRequestFailed();
        }

        @Override
        public void onError(Request<CouponResponse> request, Exception error) {
            onRequestFailed();
        }

        @Override
        public void onFinish(Request<CouponResponse> request, CouponResponse result) {
            // A page URL wins over a message: it opens the web view notification. Otherwise a
            // non-empty message is shown as a dialog; a null result, a non-OK status or an empty
            // message counts as failure.
            final String userMessage = result != null ? result.getUserMessage() : null;

            if (result != null && result.isApiStatusOK()) {

                // if a page url was received then load that page
                final String pageUrl = result.getPageUrl();
                if (!TextUtils.isEmpty(pageUrl)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WebViewNotificationActivity.show(pageUrl, MainActivity.this);
                        }
                    });
                }
                // else parse the user message and show the dialog
                else {
                    // we're done if a user message is not available
                    if (TextUtils.isEmpty(userMessage)) {
                        onRequestFailed();
                        return;
                    }

                    // The first-startup notification gets its own dialog title; regular
                    // notifications use the generic info title.
                    final int titleId = mRequestType == CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION ? R.string.dialog_first_startup_title : R.string.common_info;

                    final String buttonText = result.getButtonText();
                    final String buttonUrl = result.getButtonUrl();

                    try {
                        showStartupNotificationDialog(new StartupNotificationDialogClickListener(buttonUrl), titleId, userMessage, buttonText);
                        // remember the url so it is kept in the saved instance state
                        mPendingStartupNotificationUrl = buttonUrl;
                    } catch (IllegalArgumentException | IllegalStateException e) {
                        // can happen if the app is closed before the notification can be shown
                        e.printStackTrace();
                        onRequestFailed();
                    }
                }
            } else {
                onRequestFailed();
            }
        }

        /**
         * The fallback is requested only after a failed first-startup request that allowed regular
         * notifications; the fallback is a NOTIFICATION request, so its own failure never chains
         * another one.
         */
        private void onRequestFailed() {
            if (!mDestroyed && mRequestType == CouponRequest.CouponRequestType.FIRST_STARTUP_NOTIFICATION && mShowRegularStartup) {
                showStartupNotifications(false, true);
            }
        }
    }

    /**
     * Runs on the UI thread and shows nothing while another dialog is showing. The tag lets
     * getOnClickListener and getOnCancelListener supply listeners again for a dialog restored
     * after recreation.
     */
    private void showStartupNotificationDialog(final StartupNotificationDialogClickListener onClickListener, final int titleId, final String dialogMessage, final String positiveText) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final IDialogManager manager = getDialogManager();
                if (!manager.isShowingDialog()) {
                    AlertDialogFragment dialogFragment = manager.buildQuestion(getResources().getString(titleId), dialogMessage, positiveText, getResources().getString(R.string.label_close))
                            .setOnClickListener(onClickListener);

                    manager.show(dialogFragment, TAG_STARTUP_NOTIFICATION_DIALOG_TAG).setOnCancelListener(new StartUpNotificationOnCancelListener());
                }
            }
        });
    }

    /**
     * Requires a single-guide app, an active connection and no update in progress. An update
     * starts if the guide has never been updated, if a mandatory first update is still pending, or
     * if more whole days than the update period have passed. Example: period 7, last update 8 days
     * ago gives 8 > 7 and updates; exactly 7 days does not. A period of 0 turns off the time-based
     * check.
     */
    private void downloadGuideInBackground() {
        TwLog.i("MINIAPPDEBUG", "downloadGuideInBackground called ");

        // run on app launch
        if (SingleGuideAppUtils.isSingleGuideApp(getActivity())
                && getNetworkManager().isActiveNetworkConnected()
                && !SingleGuideAppUtils.isUpdateInProgress())
        {

            final Language currentLanguage = getLanguage();

            long now = System.currentTimeMillis();
            Date lastGuideUpdated = SingleGuideAppUtils.getGuideLastUpdated(getActivity());
            // A missing last-update date is treated as 0, which counts as never updated.
            long lastGuideUpdatedMs = lastGuideUpdated != null ? lastGuideUpdated.getTime() : 0;

            boolean isMandatoryFirstGuideUpdateCompleted = SingleGuideAppUtils.isMandatoryFirstGuideUpdateCompleted(currentLanguage);
            long automaticUpdatePeriod = SingleGuideAppUtils.getAutomaticUpdatePeriodDays(getActivity());
            boolean isFirstGuideUpdateMandatory = SingleGuideAppUtils.isFirstUpdateMandatory(getActivity());

            TwLog.i("MINIAPPDEBUG", "Language: "+ currentLanguage + ", mandatoryUpdateCompleted: " + isMandatoryFirstGuideUpdateCompleted);

            // update if never updated, if the mandatory first update is pending or if the update period has passed
            if (lastGuideUpdatedMs == 0 ||
                    (isFirstGuideUpdateMandatory && !isMandatoryFirstGuideUpdateCompleted) ||
                    (automaticUpdatePeriod != 0 && TimeUnit.DAYS.convert(now - lastGuideUpdatedMs, TimeUnit.MILLISECONDS) > automaticUpdatePeriod))
            {
                TwLog.i("MINIAPPDEBUG", "Starting background download for " + currentLanguage);
                new SingleGuideAppBackgroundGuideUpdateTask(currentLanguage, getApplicationContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Resolves the startup dialog's button URL on a background thread. A parsable intent URI is
     * routed to an in-app intent, or opened as an external URL if routing gives none. On a parse
     * error, a package-deal URL with a product_id opens that package's purchase screen and any
     * other URL opens externally. The activity is held weakly so the task does not keep it in
     * memory.
     */
    private static class ShowStartupNotificationTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<Activity> mActivityReference;
        private Language mLanguage;
        private String mUrl;

        public ShowStartupNotificationTask(Activity activity, Language language, String productButtonUrl) {

            mActivityReference = new WeakReference<>(activity);
            mLanguage = language;
            mUrl = productButtonUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {

            if (TextUtils.isEmpty(mUrl)) {
                cleanUp();
                return null;
            }

            if (mActivityReference.get() == null) {
                cleanUp();
                return null;
            }

            try {
                final Intent intent = new UriPathIntentRouter().routeIntent(Intent.parseUri(mUrl, 0), mActivityReference.get().getApplicationContext());
                mActivityReference.get().startActivity(intent != null ? intent : ActivityHelper.createExternalUrlIntent(mUrl));

            } catch (URISyntaxException e) {
                TwLog.e(getClass(), "Could not determine push notification intent from URI!");

                final String packageDealIdentifier = mActivityReference.get().getString(R.string.package_deal_url_startup_notification_schema);

                // The package-deal path needs both the schema text in the URL and the package
                // deals feature flag; otherwise the URL opens externally.
                if (mUrl.contains(packageDealIdentifier) && mActivityReference.get().getResources().getBoolean(R.bool.enable_package_deals)) {
                    final String productId = StringUtils.getUrlParameterByName(mUrl, "product_id");
                    if (TextUtils.isEmpty(productId)) {
                        TwLog.w(getClass(), "Received invalid product id.");
                        cleanUp();
                    } else {
                        GuideManager guideManager = GuideManager.getInstance();
                        // Cache first, then a refresh and a second read, as in the up-sell flow; a
                        // second miss is logged and nothing is opened.
                        PackageDeal packageDeal = guideManager.getCachedServerListedPackage(productId, mLanguage);
                        if (packageDeal == null) {
                            guideManager.refreshServerListedPackages(UserAccountManager.getInstance().getSignedInUserId(), mLanguage);
                            packageDeal = guideManager.getCachedServerListedPackage(productId, mLanguage);
                        }

                        if (packageDeal == null) {
                            TwLog.w(getClass(), "Could find matching package deal for id: " + productId);
                            cleanUp();
                        } else {
                            if (mActivityReference.get() == null) {
                                cleanUp();
                                return null;
                            }

                            mActivityReference.get().startActivity(PurchaseActivity.newPurchaseIntent(packageDeal, PurchaseSource.SALES_PUSH, mActivityReference.get()));
                            cleanUp();
                        }
                    }
                } else {
                    mActivityReference.get().startActivity(ActivityHelper.createExternalUrlIntent(mUrl));
                    cleanUp();
                }
            }

            return null;
        }

        /**
         * Releases the activity reference and clears the task's fields.
         */
        private void cleanUp() {
            mActivityReference.clear();
            mActivityReference = null;
            mLanguage = null;
            mUrl = null;
        }
    }

    /**
     * Serves pages straight from mPageFragments, so its count and order always match that list;
     * this is why getPageFragments reuses fragments the manager restored.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AbstractFragment getItem(int i) {
            return mPageFragments.get(i);
        }

        @Override
        public int getCount() {
            return mPageFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getItem(position).getTitle(getResources());
        }
    }

    @Override
    protected boolean shouldShowDrawerToggle() {
        return true;
    }

    /**
     * Supplies a click listener for the startup dialog tag, built from the saved pending URL;
     * other tags get none.
     */
    @Override
    public DialogInterface.OnClickListener getOnClickListener(String tag) {
        return TAG_STARTUP_NOTIFICATION_DIALOG_TAG.equals(tag) ? new StartupNotificationDialogClickListener(mPendingStartupNotificationUrl) : null;
    }

    @Override
    public DialogInterface.OnDismissListener getOnDismissListener(String tag) {
        // nothing to return
        return null;
    }

    @Override
    public DialogInterface.OnCancelListener getOnCancelListener(String tag) {
        return TAG_STARTUP_NOTIFICATION_DIALOG_TAG.equals(tag) ? new StartUpNotificationOnCancelListener() : null;
    }

    /**
     * Any button clears the pending URL; only the positive button with a non-null URL starts
     * ShowStartupNotificationTask; the dialog is then dismissed.
     */
    private class StartupNotificationDialogClickListener implements DialogInterface.OnClickListener {
        private String mUrl;

        public StartupNotificationDialogClickListener(String url) {
            this.mUrl = url;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // reset pending notification url
            mPendingStartupNotificationUrl = null;

            if (which == DialogInterface.BUTTON_POSITIVE && mUrl != null) {
                new ShowStartupNotificationTask(MainActivity.this, getLanguage(), mUrl).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            dialog.dismiss();
        }
    }

    /**
     * Cancelling the dialog clears the pending URL, so a later recreation has nothing to restore.
     */
    private class StartUpNotificationOnCancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            mPendingStartupNotificationUrl = null;
        }
    }

    /**
     * Static method that gets called to restart the {@link MainActivity}.
     */
    public static void restartMainActivity(Activity caller) {
        // NEW_TASK with CLEAR_TASK removes the existing task and starts a fresh start screen.
        final Intent intent = new Intent(caller, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        caller.startActivity(intent);

        // Posted sticky so the new instance receives it when it registers in onCreate and switches
        // to the guides page.
        EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
    }

    /**
     * Implemented by pages (fragments) that may need a transparent navigation header.
     */
    public interface StartScreenNavigationTransparencyUser {
        /**
         * Returns whether the navigation header should be transparent.
         */
        boolean requiresNavigationTransparency(Context context);
    }

    /**
     * Event requesting that a given start screen page be selected.
     */
    public static class StartScreenPageSelectedEvent {
        /**
         * The page the receiving start screen should select.
         */
        private StartScreenPage mPage;

        public StartScreenPageSelectedEvent(StartScreenPage page) {
            mPage = page;
        }

        public StartScreenPage getPage() {
            return mPage;
        }
    }

    /**
     * Carries the path of the cover image to show; the start screen removes the sticky event and
     * loads the path.
     */
    public static class StartScreenBackgroundSelectedEvent {
        private String mImagePath;

        public StartScreenBackgroundSelectedEvent(String imagePath) {
            mImagePath = imagePath;
        }

        public String getImagePath() {
            return mImagePath;
        }
    }

    /**
     * Start screen pages, each mapped to one fragment class. Constant names must match the entries
     * of the start_screen_pages array and the start page string resources, and lookups by class
     * use exact equality.
     */
    public enum StartScreenPage {
        WELCOME(WelcomeFragment.class),
        GUIDES(AllGuidesGridFragment.class),
        SPECIAL_OFFERS(PackageGridFragment.class);

        private Class<? extends AbstractFragment> mType;

        <T extends AbstractFragment> StartScreenPage(Class<T> type) {
            mType = type;
        }

        public Class<? extends AbstractFragment> getType() {
            return mType;
        }

        /**
         * Matches on name() like valueOf, but throws an IllegalArgumentException that points to
         * the configuration array.
         */
        public static StartScreenPage get(String name) {
            for (StartScreenPage page : values()) {
                if (page.name().equals(name)) {
                    return page;
                }
            }

            throw new IllegalArgumentException("Unknown page: " + name + "\n" +
                    "The pages for the ViewPager in the first screen of the app have been incorrectly configured!\n" +
                    "Check the contents of the " + "start_screen_pages array defined in config_common.xml.");
        }

        /**
         * Reverse lookup from a fragment class; a class without a constant throws
         * IllegalArgumentException, which logScreenViewForPage catches.
         */
        public static StartScreenPage get(Class<? extends AbstractFragment> type) {
            for (StartScreenPage page : values()) {
                if (page.getType().equals(type)) {
                    return page;
                }
            }

            throw new IllegalArgumentException("Unknown page: " + type);
        }
    }
}
