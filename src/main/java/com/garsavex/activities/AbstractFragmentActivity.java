/*
 * Base activity that gives every subclass shared behavior. Lifecycle callbacks drive analytics
 * sessions and network-status listening, and new intents, search requests, back presses and status
 * changes are forwarded to the hosted AbstractFragment instances. A primary color, restored from
 * saved state or launch extras, colors the app bar, status bar, drawer status background and
 * task-switcher entry. setContentView looks up an optional navigation drawer, and
 * setSupportActionBar must follow it to attach the toggle or drawer listener. Registered header
 * views slide away and back as the main scrollable view scrolls, by comparing accumulated scroll
 * distance against thresholds derived from the content height. Tutorial overlays, a waiting
 * dialog, a developer network overlay and a launched-from intent tag are also handled here.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationDrawerFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Language;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.Request;
import com.garsavex.network.Response;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;
import com.garsavex.view.AbsListViewScrollDetector;
import com.garsavex.view.RecyclerViewScrollDetector;
import com.garsavex.view.ViewTreeScrollDetector;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Abstract base class for the application activities.
 *
 * This class contains functionality that should be common to all (most) activities.
 */

public abstract class AbstractFragmentActivity extends AppCompatActivity implements IActivity, NetworkStatusListener {

    /**
     * Delay in milliseconds between a navigation item click and closing the drawer; used by the
     * runnable posted in setContentView.
     */
    static final int DRAWER_HIDE_DELAY = 500;
    protected static final int HEADER_VIEWS_ANIMATION_DURATION_MILLIS = 300;
    /**
     * Both dividers are applied with integer division in onCreate: a content area of 1805 px gives
     * a hide threshold of 902 and a show threshold of 180.
     */
    protected static final int HEADER_VIEWS_HIDE_CONTENT_HEIGHT_THRESHOLD_DIVIDER = 2; // Half the height
    protected static final int HEADER_VIEWS_SHOW_CONTENT_HEIGHT_THRESHOLD_DIVIDER = 10; // 1/10th of the height
    /**
     * Key for the primary color int in both launch extras and the saved instance state; onCreate
     * reads it from whichever bundle is in use.
     */
    public static final String KEY_PRIMARY_COLOR = "KEY_PRIMARY_COLOR";

    /**
     * True when onCreate received any non-null saved state.
     */
    private boolean mRecreatedAfterConfigChange;

    /**
     * Last status handed to fragments; seeded from the network manager in onCreate and only
     * advanced inside the main-thread runnable of onStatusChanged.
     */
    private NetworkManagerInterface.Status mOldStatus;

    private IDialogManager mDialogManager;

    /**
     * 0 means unset for these three colors; the getters then resolve the matching theme attribute
     * and cache it.
     */
    private int mPrimaryColor;
    private int mPrimaryDarkColor;
    private int mAccentColor;

    private TutorialOverlayProvider mTutorialOverlayProvider;
    /**
     * Created on the first shown overlay and emptied by removeTutorialOverlays.
     */
    private List<TutorialOverlay> mTutorialOverlays;

    // Header views auto-hide on scroll
    private List<HeaderViewEntry> mHeaderViews;
    /**
     * Magnitude of negative accumulated scroll that hides visible headers.
     */
    private float mHeaderHideThreshold;
    /**
     * Positive accumulated scroll that shows hidden headers.
     */
    private float mHeaderShowThreshold;
    private boolean mAreHeaderViewsVisible;
    /**
     * Sum of scroll deltas since the last direction change or visibility change; its sign is the
     * current direction.
     */
    private float mAccumulatedScrollY;
    /**
     * View whose scrolling drives header auto-hide; null while auto-hide is detached.
     */
    private View mMainScrollableView;
    /**
     * Created once and reused for every main scrollable view that is neither an AbsListView nor a
     * RecyclerView.
     */
    private ViewTreeScrollDetector mViewTreeScrollDetector;
    private boolean mHasSingleLineNavigation;
    /**
     * Height of the union of height-counted header views; 0 makes hasSingleLineNavigation measure
     * again.
     */
    private int mHeaderViewsHeight;
    /**
     * True between onStart and onStop.
     */
    private boolean mIsVisible;

    // Navigation Drawer
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private TextView mNetworkSettingsOverlay;
    // End Navigation Drawer

    // Waiting dialog
    protected AlertDialogFragment mWaitingDialog;
    // End Waiting dialog

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set for any saved state, so it is also true when the activity is restored after process
        // death.
        mRecreatedAfterConfigChange = savedInstanceState != null;

        TwLog.i(getClass(), "AbstractFragmentActivity: " + this + "; launched from: " + getIntent().getStringExtra("LAUNCHED_FROM"));

        Bundle bundle = getIntent().getExtras();

        // Saved state takes priority over launch extras, and an empty bundle is used when neither
        // exists so the color lookup below never reads from null.
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else if (bundle == null) {
            bundle = new Bundle();
        }
        // Gives the first onStatusChanged a previous status to report alongside the new one.
        mOldStatus = getNetworkManager().getStatus();
        mDialogManager = DialogManager.newInstance(getSupportFragmentManager(), this);

        // -1 means no color was passed; getPrimaryColor then resolves colorPrimary from the theme.
        int passedColor = bundle.getInt(KEY_PRIMARY_COLOR, -1);
        if (passedColor == -1) {
            passedColor = getPrimaryColor();
        }
        // mDrawerLayout is only looked up in setContentView, which applies mPrimaryColor to the
        // drawer's status bar background itself.
        setPrimaryColor(passedColor);

        // Header views can only be half the size of the content area before being hidden
        int contentAreaHeight = ViewHelper.getContentAreaHeight(getResources());
        // Example: a 1800 px content area yields a hide threshold of 900 and a show threshold of
        // 180, so hiding needs five times the scroll that showing does.
        mHeaderHideThreshold = contentAreaHeight / HEADER_VIEWS_HIDE_CONTENT_HEIGHT_THRESHOLD_DIVIDER;
        mHeaderShowThreshold = contentAreaHeight / HEADER_VIEWS_SHOW_CONTENT_HEIGHT_THRESHOLD_DIVIDER;
        mHeaderViews = new ArrayList<>();
        // Headers start shown, matching their untranslated layout position.
        mAreHeaderViewsVisible = true;

    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        // Layouts without these ids leave the fields null, and every drawer step below and in
        // setSupportActionBar is then skipped.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.NavigationDrawer);

        boolean showDrawer = shouldShowNavigationDrawer();

        if (mDrawerLayout != null) {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerLayout.setStatusBarBackgroundColor(mPrimaryColor);
            if (showDrawer) {
                mDrawerLayout.setDrawerShadow(R.drawable.bg_edge_shadow_start_to_end, GravityCompat.START);
            } else {
                // Locked closed so the drawer cannot be swiped open when the activity opts out of
                // it.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }

        if (showDrawer && mNavigationDrawerFragment != null && mDrawerLayout != null) {
            mNavigationDrawerFragment.setOnItemClickListener(new NavigationDrawerFragment.OnNavigationItemClickListener() {
                @Override
                public void onItemClick(NavigationItem navigationItem) {

                    // The drawer closes DRAWER_HIDE_DELAY ms after the click, and the field is
                    // checked again when the runnable finally runs.
                    mDrawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            if (mDrawerLayout != null) {
                                mDrawerLayout.closeDrawers();
                            }
                        }
                    }, DRAWER_HIDE_DELAY);
                }
            });

        }
    }

    @Override
    public void setSupportActionBar(Toolbar toolbar) {

        super.setSupportActionBar(toolbar);

        // Depends on setContentView having run first, since mDrawerLayout is only assigned there;
        // a later call without a drawer does nothing extra.
        if (shouldShowNavigationDrawer() && mDrawerLayout != null) {
            if (shouldShowDrawerToggle()) {
                // With the toggle, opening the drawer also brings hidden headers back and hides
                // the keyboard; the same app name string is passed for both accessibility
                // descriptions.
                mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {

                    @Override
                    public void onDrawerOpened(View drawerView) {

                        super.onDrawerOpened(drawerView);
                        showHeaders(true);
                        hideSoftTouchKeyboard(getCurrentFocus());
                    }
                };
                mDrawerLayout.setDrawerListener(mDrawerToggle);
            } else {
                // Without the toggle, opening the drawer only hides the keyboard.
                mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        // No need to do anything here
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        hideSoftTouchKeyboard(getCurrentFocus());
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // No need to do anything here
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        // No need to do anything here
                    }
                });
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            // Brings the toggle's indicator in line with the drawer's restored open or closed
            // state once the view hierarchy is restored.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            // Lets the toggle reload its configuration-dependent resources after a change this
            // activity handles itself.
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored so the next onCreate restores the current color instead of the launch extra.
        outState.putInt(KEY_PRIMARY_COLOR, mPrimaryColor);
    }

    @Override
    protected void onDestroy() {

        // Teardown order: drop the overlay reference, forget header views, remove and destroy
        // tutorial overlays, detach scroll listeners and hide the keyboard, all before
        // super.onDestroy.
        mNetworkSettingsOverlay = null;
        mHeaderViews.clear();
        removeTutorialOverlays(true);
        disableNavigationAutoHide();
        hideSoftTouchKeyboard(null);

        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // Every context this activity uses is wrapped by Calligraphy, which is how inflated text
        // views receive their configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {

        super.onStart();

        mIsVisible = true;

        // The Flurry session opened here is closed in onStop, so each start/stop cycle forms one
        // session.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
        FlurryAgent.onPageView();
        AnalyticsManager.getInstance().onActivityStart(this);

        TwLog.i("FlurrySession", this.toString() + " Start session");

        if (mNavigationDrawerFragment != null) {
            // A subclass that overrides getNavigationItem gets its drawer entry selected; the
            // default passes null.
            mNavigationDrawerFragment.setSelectedItem(getNavigationItem());
        }

        // Evaluated on every start, so preference changes made elsewhere take effect when the user
        // returns here.
        updateNetworkSettingsOverlay();
    }

    /*
         * Network settings overlay
         */
    @SuppressLint("SetTextI18n")
    public void updateNetworkSettingsOverlay() {

        // The overlay is shown only when developer options and the overlay preference are both on;
        // otherwise any existing overlay is removed from the decor view and the method returns
        // early.
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        final UserSharedPreferences sharedPrefs = DataController.getInstance().getUserSharedPreferences();
        if (!sharedPrefs.areDeveloperOptionsEnabled() || !sharedPrefs.showNetworkSettingsOverlay()) {
            if (mNetworkSettingsOverlay != null) {
                decorView.removeView(mNetworkSettingsOverlay);
                mNetworkSettingsOverlay = null;
            }
            return;
        }

        ApiManager apiManager = ApiManager.getInstance();
        // Inflated once and added straight to the decor view so it sits above the content; later
        // calls only refresh its text and color.
        if (mNetworkSettingsOverlay == null) {
            mNetworkSettingsOverlay = (TextView) getLayoutInflater().inflate(R.layout.network_settings_overlay, decorView, false);
            decorView.addView(mNetworkSettingsOverlay);
            // Posted so the margin is applied after the view holds layout params from being added;
            // a top margin of the status bar height keeps the text below the status bar.
            mNetworkSettingsOverlay.post(new Runnable() {
                @Override
                public void run() {

                    if (mNetworkSettingsOverlay != null) {
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mNetworkSettingsOverlay.getLayoutParams();
                        if (params != null) {
                            params.setMargins(0, ViewHelper.getStatusBarHeight(getResources()), 0, 0);
                            mNetworkSettingsOverlay.setLayoutParams(params);
                        }
                    }
                }
            });
        }

        URL defaultUrl = apiManager.getDefaultApiRequestServerUrl();
        String defaultPartner = apiManager.getDefaultApiPartnerId();
        String defaultUpSellPartnerId = apiManager.getDefaultApiUpSellPartnerId();
        URL currentUrl = apiManager.getApiRequestServerUrl();
        String currentPartner = apiManager.getApiPartnerId();
        String currentUpSellId = apiManager.getApiUpSellPartnerId();

        // Green only when URL, partner ID and up-sell partner ID all equal their defaults; any
        // single difference turns the text red.
        boolean areDefault = currentUrl.equals(defaultUrl) && currentPartner.equals(defaultPartner) && currentUpSellId.equals(defaultUpSellPartnerId);

        // An empty up-sell partner ID is displayed as N/A.
        mNetworkSettingsOverlay.setText(currentUrl + " :: partner ID = " + currentPartner + " :: " + "up-sell partner ID = " + (!currentUpSellId.isEmpty() ? currentUpSellId : "N/A"));
        mNetworkSettingsOverlay.setTextColor(ContextCompat.getColor(this, areDefault ? R.color.garsavex_grass_green : R.color.garsavex_fire_engine_red));

    }

    @Override
    protected void onStop() {

        // Cleared before super.onStop, so isVisible already reports false for anything running
        // during the stop.
        mIsVisible = false;

        FlurryAgent.onEndSession(this);
        AnalyticsManager.getInstance().onActivityStop(this);
        TwLog.i("FlurrySession", this.toString() + " End session");
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Each AbstractFragment receives only the new intent's extras, not the Intent itself.
        List<AbstractFragment> fragments = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragments) {
            fragment.onNewIntent(intent.getExtras());
        }
    }

    /**
     * Just passes the call to the fragment instead of displaying the default search dialog
     */
    @Override
    public boolean onSearchRequested() {

        // Fragments are asked in fragment manager order; the first that returns true consumes the
        // request and the rest are not asked.
        List<AbstractFragment> fragments = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragments) {
            if (fragment.onSearchRequested()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Back priority: dismiss tutorial overlays, else close an open drawer, else let fragments
     * consume it in order, else report app close when this is the task root and fall through to
     * the default behavior.
     */
    @Override
    public void onBackPressed() {

        // Remove tutorial if shown
        if (removeTutorialOverlays(false)) {
            return;
        }

        // Close drawer on click back button
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);

        } else {
            List<AbstractFragment> fragments = safeGetAbstractFragments();
            for (AbstractFragment fragment : fragments) {
                if (fragment.onBackPressed()) {

                    /* Back press delegated to content */
                    return;
                }
            }

            /* Check if this is the last thing in the back stack */
            if (isTaskRoot()) {

                /* Report the close event */
                AnalyticsManager.getInstance().onAppClose(getActivity());
            }

            /* Let the parent handle back pressed */
            super.onBackPressed();
        }
    }

    /**
     * Return the fragments hosted by this Activity as a list of AbstractFragment instances.
     *
     * @return a not-null list of AbstractFragment instances.
     */
    @NonNull
    protected List<AbstractFragment> safeGetAbstractFragments() {

        // A null result is handled, and null slots in the list fail instanceof and are skipped.
        // Callers get a new list to iterate, or the shared immutable empty list when there are no
        // fragments.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        List<AbstractFragment> abstractFragments;
        if (fragments == null) {
            abstractFragments = Collections.emptyList();

        } else {
            abstractFragments = new ArrayList<>(fragments.size());
            for (Fragment fragment : fragments) {
                if (fragment instanceof AbstractFragment) {
                    abstractFragments.add((AbstractFragment) fragment);
                }
            }
        }

        return abstractFragments;
    }


    @Override
    protected void onResume() {

        super.onResume();

        // Rebuilds the task description from the current title and color on each resume.
        updateTaskSwitcherEntry();
        // The status listener is only registered between onResume and onPause, so status changes
        // are delivered only while resumed.
        getNetworkManager().addStatusListener(this);
        AnalyticsManager.getInstance().onActivityResume(this);
    }

    @Override
    protected void onPause() {

        getNetworkManager().removeStatusListener(this);
        AnalyticsManager.getInstance().onActivityPause(this);

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle handles the home button first when present; otherwise home finishes
        // this activity.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;

        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
    }

    protected <T extends Response> int getAsync(Request<T> request, ConnectionListener<T> listener) {

        // Returns the int that executeAsync gives for this request.
        return getNetworkManager().executeAsync(request, listener);
    }

    public NetworkManager getNetworkManager() {

        return NetworkManager.getInstance();
    }

    public PhotoManagerInterface getPhotoManager() {

        return PhotoManager.getInstance();
    }

    @Override
    public Language getLanguage() {

        return LanguageManager.getInstance().getAppLanguage();
    }

    //
    // NetworkStatusListener interface
    //

    /**
     * onStatusChanged method will be called from a non-main thread and CAN NOT update UI components.
     * The change is forwarded to onNetworkStatusChanged on the main thread.
     *
     * @param newStatus the new status to set.
     */
    @Override
    public void onStatusChanged(final NetworkManagerInterface.Status newStatus) {

        // Moves to the main thread, where mOldStatus is read and then replaced only after
        // fragments were told, so each delivery pairs the previously delivered status with the new
        // one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AbstractFragmentActivity.this.onNetworkStatusChanged(mOldStatus, newStatus);
                mOldStatus = newStatus;
            }
        });
    }

    /**
     * Called on the main thread when the network status changes; forwards the change to the hosted fragments.
     *
     * @see NetworkStatusListener
     */
    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {

        // Each hosted AbstractFragment receives both the old and the new status, in fragment
        // manager order.
        List<AbstractFragment> fragments = safeGetAbstractFragments();
        for (AbstractFragment fragment : fragments) {
            TwLog.v(getClass(), "DDEBUG calling onActivityResult on " + fragment);
            fragment.onNetworkStatusChanged(oldStatus, newStatus);
        }
    }

    public void hideSoftTouchKeyboard(View viewIsTyping) {

        // A null argument falls back to the focused view, and with no focused view nothing
        // happens; focus is cleared before the keyboard is hidden from that view's window.
        final View view = viewIsTyping != null ? viewIsTyping : getCurrentFocus();

        if (view != null) {
            view.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showSoftTouchKeyboard(View viewTyping) {

        if (viewTyping != null) {
            // Focus moves to the view before the input method is asked to show the keyboard for
            // it; a null view is ignored.
            viewTyping.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(viewTyping, 0);
        }
    }

    @Override
    public Activity getActivity() {

        return this;
    }

    @Override
    public IDialogManager getDialogManager() {

        return mDialogManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        TwLog.i(getClass(), "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
    }

    @Override
    public void setTitle(CharSequence title) {

        super.setTitle(title);
        // Mirrors the title into the support action bar when one exists and refreshes the
        // task-switcher label.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        updateTaskSwitcherEntry();
    }

    @Override
    public void setTitle(int titleId) {

        super.setTitle(titleId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
        updateTaskSwitcherEntry();
    }

    public void setSubtitle(CharSequence subtitle) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    public void setSubtitle(int subtitleResId) {

        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitleResId);
        }
    }

    public void setPrimaryColor(int color) {

        // Assigned first because updateTaskSwitcherEntry reads it back through getPrimaryColor.
        mPrimaryColor = color;

        updateTaskSwitcherEntry();
        ActionBar actionBar = getSupportActionBar();
        // Subclasses return false from shouldApplyPrimaryColorToAppBar to keep their own app bar
        // background.
        if (shouldApplyPrimaryColorToAppBar() && actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }

        // Dark and accent colors are derived from the new primary via ColorManager, replacing any
        // theme values the getters cached earlier.
        mPrimaryDarkColor = ColorManager.getDark(mPrimaryColor);
        mAccentColor = ColorManager.getAccent(mPrimaryColor);
        if (mDrawerLayout != null) {
            setStatusBarColor(Color.TRANSPARENT); // We want the statusbar background to be set by the drawer layout
            // With a drawer layout, its status bar background receives ColorManager.getWithValue
            // of the primary with a factor of 1.4.
            mDrawerLayout.setStatusBarBackgroundColor(ColorManager.getWithValue(mPrimaryColor, 1.4f));
        }
        setStatusBarColor(mPrimaryDarkColor);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateTaskSwitcherEntry() {

        // Task descriptions exist from Lollipop onward and are skipped below it; only the title
        // and primary color are passed, with no icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager.TaskDescription tDesc = new ActivityManager.TaskDescription(getTitle().toString(),
                                                                                        null,
                                                                                        getPrimaryColor()
            );
            setTaskDescription(tDesc);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setStatusBarColor(int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Calls the Lollipop window API only on Lollipop and above, so the method is a no-op
            // on older versions.
            getWindow().setStatusBarColor(color);
        }
    }

    public int getPrimaryColor() {

        // Resolved from the theme's colorPrimary on first use and cached; setPrimaryColor later
        // overwrites the cache.
        if (mPrimaryColor == 0) {
            // Find primary color
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
            mPrimaryColor = tv.data;
        }
        return mPrimaryColor;
    }

    public int getPrimaryDarkColor() {

        if (mPrimaryDarkColor == 0) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimaryDark, tv, true);
            mPrimaryDarkColor = tv.data;
        }
        return mPrimaryDarkColor;
    }

    public int getAccentColor() {

        if (mAccentColor == 0) {
            TypedValue tv = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
            mAccentColor = tv.data;
        }
        return mAccentColor;
    }

    protected void registerHeaderView(View view, boolean calculateHeight) {

        HeaderViewEntry entry = new HeaderViewEntry(view, calculateHeight);
        // Entries compare by view only, so registering the same view twice keeps the first entry
        // and its original height flag.
        if (!mHeaderViews.contains(entry)) {
            mHeaderViews.add(entry);
        }
    }

    protected void unregisterHeaderView(View view) {

        // The false flag does not matter because equality ignores it.
        mHeaderViews.remove(new HeaderViewEntry(view, false));
    }

    /**
     * Positive deltas move toward showing, negative toward hiding. With a hide threshold of 902
     * and visible headers, deltas -300, -400, -300 sum to -300, -700 and -1000; only the last
     * passes -902 and hides them, resetting the sum. Then +100 and +100 reach 200, past a show
     * threshold of 180, and show them again.
     */
    public void onMainScrollableViewScrolled(float scrollY) {

        // The signum of a zero sum is 0, so the first nonzero delta after a reset also takes this
        // branch, which leaves the sum unchanged; a zero delta never resets it.
        if (scrollY != 0 && Math.signum(mAccumulatedScrollY) != Math.signum(scrollY)) {

            // Reset cumulative distance counter when direction of scrolling changed
            mAccumulatedScrollY = 0;
        }
        mAccumulatedScrollY += scrollY;
        // A delta that agrees with the current state only accumulates; thresholds are checked only
        // against the opposite state.
        if (scrollY > 0) {
            if (!mAreHeaderViewsVisible) {
                if (mAccumulatedScrollY < mHeaderShowThreshold) {
                    return;
                }
                showHeaders(true);
            }
        } else if (scrollY < 0) {
            if (mAreHeaderViewsVisible) {
                if (mAccumulatedScrollY > -mHeaderHideThreshold) {
                    return;
                }
                showHeaders(false);
            }
        }
    }

    protected void enableInitialAutoHideForFragmentViewPager(final ViewPager viewPager) {

        // Only non-empty FragmentPagerAdapter or FragmentStatePagerAdapter adapters are handled;
        // anything else returns without attaching a listener.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }

        PagerAdapter viewPagerAdapter = viewPager.getAdapter();
        if (viewPagerAdapter.getCount() == 0 || !(viewPagerAdapter instanceof FragmentPagerAdapter || viewPagerAdapter instanceof FragmentStatePagerAdapter)) {
            return;
        }

        // Get the currently visible fragment
        int visibleFragmentPosition = viewPager.getCurrentItem();
        final Fragment visibleFragment;

        // getItem is called on the adapter with the current position to obtain the fragment for
        // the visible page.
        if (viewPagerAdapter instanceof FragmentPagerAdapter) {
            visibleFragment = ((FragmentPagerAdapter) viewPagerAdapter).getItem(visibleFragmentPosition);
        } else {
            visibleFragment = ((FragmentStatePagerAdapter) viewPagerAdapter).getItem(visibleFragmentPosition);
        }

        if (visibleFragment instanceof AbstractFragment) {

            // Wait for the first layout pass so the fragment's main scrollable view is available
            viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Remove layout observer
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Enables auto hide for the fragment's main scrollable view
                    AbstractFragment fragment = (AbstractFragment) visibleFragment;
                    View mainScrollableView = fragment.getMainScrollableView();
                    // Auto-hide is attached only when the fragment exposes a scrollable view and
                    // opts in through shouldAutoHideNavigationBar.
                    if (mainScrollableView != null && fragment.shouldAutoHideNavigationBar()) {
                        enableNavigationAutoHide(mainScrollableView);
                    }
                }
            });

        }
    }

    protected void enableNavigationAutoHide(@NonNull View mainScrollableView) {

        // Header sets no taller than one app bar plus the navigation elevation never get
        // auto-hide.
        if (hasSingleLineNavigation()) {
            return;
        }
        // Enabling for the view that is already attached is a no-op, so its listener is not
        // replaced.
        if (mMainScrollableView != null && mMainScrollableView.equals(mainScrollableView)) {

            // Auto hide is already attached to this view
            return;
        }

        // Detaches the previous view before taking the new one, so at most one view drives
        // auto-hide at a time.
        disableNavigationAutoHide();
        mMainScrollableView = mainScrollableView;
        // AbsListView and RecyclerView get a scroll listener set directly, which replaces any
        // scroll listener already set on them; every branch feeds deltaY into
        // onMainScrollableViewScrolled.
        if (mMainScrollableView instanceof AbsListView) {

            // Attach custom scroll listener to main scrollable view
            AbsListViewScrollDetector absListViewScrollDetector = new AbsListViewScrollDetector(new AbsListViewScrollDetector.AbsListViewScrollListener() {
                @Override
                public void onScroll(AbsListView view, float deltaY, float totalY) {

                    // Notify auto hide helper when scroll happened
                    onMainScrollableViewScrolled(deltaY);
                }
            });
            ((AbsListView) mMainScrollableView).setOnScrollListener(absListViewScrollDetector);

        } else if (mainScrollableView instanceof RecyclerView) {

            // Attach custom scroll listener to main scrollable view
            RecyclerViewScrollDetector recyclerViewScrollDetector = new RecyclerViewScrollDetector(new RecyclerViewScrollDetector.RecyclerViewScrollListener() {
                @Override
                public void onScroll(RecyclerView view, float deltaY, float totalY) {

                    // Notify auto hide helper when scroll happened
                    onMainScrollableViewScrolled(deltaY);
                }
            });
            ((RecyclerView) mainScrollableView).setOnScrollListener(recyclerViewScrollDetector);

        } else {

            // Any other view: attach to its view tree observer to determine when any scroll has happened
            mViewTreeScrollDetector = (mViewTreeScrollDetector == null ? new ViewTreeScrollDetector(new ViewTreeScrollDetector.ViewTreeScrollListener() {
                @Override
                public void onScrollChanged(View targetView, float deltaY, float totalY) {

                    // Notify auto hide helper when scroll happened
                    onMainScrollableViewScrolled(deltaY);
                }
            }) : mViewTreeScrollDetector);
            // The shared detector is retargeted to the new view and then registered on that view's
            // tree observer for scroll changes.
            mViewTreeScrollDetector.setTargetView(mainScrollableView);
            mMainScrollableView.getViewTreeObserver().addOnScrollChangedListener(mViewTreeScrollDetector);

        }
    }

    private boolean hasSingleLineNavigation() {

        // Measured only while mHeaderViewsHeight is 0, which is also the result when no counted
        // views exist; a height of 0 yields false.
        if (mHeaderViewsHeight == 0) {
            // Example: an app bar of 168 px plus 12 px elevation gives 180; a measured union of
            // 168 px counts as single-line, while 264 px does not.
            int singleLineNavigationHeightThreshold = getResources().getDimensionPixelSize(R.dimen.app_bar_height) + getResources().getDimensionPixelSize(R.dimen.elevation_navigation_layer);
            calculateHeaderViewsHeight();
            mHasSingleLineNavigation = mHeaderViewsHeight > 0 && mHeaderViewsHeight <= singleLineNavigationHeightThreshold;
        }
        return mHasSingleLineNavigation;
    }

    public final int getHeaderViewsHeight() {

        // Measures afresh on every call and overwrites mHeaderViewsHeight as a side effect.
        return calculateHeaderViewsHeight();
    }

    private int calculateHeaderViewsHeight() {

        mHeaderViewsHeight = 0;
        boolean heightCalculated = false;

        // Builds the union of the global visible rectangles of height-counted views: the smallest
        // top and the largest bottom. Views at 0–168 and 168–264 give 264.
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        Rect outRect = new Rect();
        for (HeaderViewEntry entry : mHeaderViews) {
            if (entry.shouldCountHeight()) {

                View view = entry.getView();
                view.getGlobalVisibleRect(outRect);
                top = Math.min(top, outRect.top);
                bottom = Math.max(bottom, outRect.bottom);

                heightCalculated = true;
            }
        }

        mHeaderViewsHeight = heightCalculated ? bottom - top : 0;
        // With no counted views or a non-positive union, the action bar height is returned, or 0
        // without an action bar, while mHeaderViewsHeight keeps the measured value.
        if (mHeaderViewsHeight <= 0) {
            /*
             * Default height of the app bar if no header views were found
             */
            ActionBar actionBar = getSupportActionBar();
            return actionBar == null ? 0 : actionBar.getHeight();
        }

        return mHeaderViewsHeight;
    }

    protected void disableNavigationAutoHide() {

        // Detaches in the same way enableNavigationAutoHide attached: list types get a null scroll
        // listener and any other view is unhooked through the shared detector.
        if (mMainScrollableView != null) {
            if (mMainScrollableView instanceof AbsListView) {
                ((AbsListView) mMainScrollableView).setOnScrollListener(null);
            } else if (mMainScrollableView instanceof RecyclerView) {
                ((RecyclerView) mMainScrollableView).setOnScrollListener(null);
            } else {
                mViewTreeScrollDetector.removeFromViewTreeObserver();
            }
            mMainScrollableView = null;
        }
    }

    protected boolean areHeadersVisible() {

        return mAreHeaderViewsVisible;
    }

    protected void showHeaders(boolean visible) {

        // Returns early when the state already matches, so repeated calls neither restart
        // animations nor fire the callback.
        if (visible == mAreHeaderViewsVisible) {
            return;
        }
        // The accumulator is reset below so the next threshold check in the new state starts from
        // zero.
        mAreHeaderViewsVisible = visible;

        // Reset cumulative distance counter
        mAccumulatedScrollY = 0;

        for (HeaderViewEntry entry : mHeaderViews) {
            View view = entry.getView();

            if (visible) {

                // Revert any translation
                view.animate().translationY(0).setDuration(HEADER_VIEWS_ANIMATION_DURATION_MILLIS).setInterpolator(new
                                                                                                                    DecelerateInterpolator());

            } else {

                // Move child off-screen
                hideSoftTouchKeyboard(null);
                // Translates each view up by its bottom coordinate in its parent: a view spanning
                // 96–168 moves by -168 and ends at -72–0, just above the parent's top edge.
                view.animate().translationY(-view.getBottom()).setDuration(HEADER_VIEWS_ANIMATION_DURATION_MILLIS).setInterpolator(
                        new DecelerateInterpolator());
            }
        }

        // Runs only on an actual change, after the animations have been started.
        onHeadersVisibilityChanged(visible);
    }

    protected void onHeadersVisibilityChanged(boolean visible) {
        // To be optionally implemented by concrete classes
    }

    @Override
    public void startActivity(Intent intent) {

        // Tags the intent so the started activity can read this class name via
        // getLaunchedFromActivityName.
        appendLaunchedFromExtra(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        appendLaunchedFromExtra(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivities(Intent[] intents) {

        // A null array is passed to the superclass unchanged.
        if (intents != null) {
            for (Intent intent : intents) {
                appendLaunchedFromExtra(intent);
            }
        }
        super.startActivities(intents);
    }

    public void showWaitingDialog() {

        IDialogManager dialogManager = getDialogManager();
        // A new progress dialog is shown only when none is stored or the stored one is no longer
        // the current dialog, so repeated calls do not stack dialogs.
        if (mWaitingDialog == null || !dialogManager.isCurrentDialog(mWaitingDialog)) {
            mWaitingDialog = getDialogManager().showProgress(getString(R.string.dialog_wait_title), getString(R.string.dialog_wait_text), -1, null);
        }
    }

    public void dismissWaitingDialog() {

        IDialogManager dialogManager = getDialogManager();
        // Dismisses only when the waiting dialog is the current one, leaving any other dialog in
        // place; the reference is kept and checked again on the next show.
        if (mWaitingDialog != null && dialogManager.isCurrentDialog(mWaitingDialog)) {
            dialogManager.dismissDialog();
        }
    }

    protected void showGenericErrorToast() {
        Toast.makeText(getApplicationContext(), R.string.common_general_error, Toast.LENGTH_LONG).show();
    }

    protected void showGenericErrorToastOnUiThread() {

        // Can be called from any thread; the toast itself is shown from the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                showGenericErrorToast();
            }
        });
    }

    //
    // TUTORIAL OVERLAY
    //

    /**
     * Shows a tutorial overlay with, optionally, a callback to be invoked when the tutorial is dismissed.
     *
     * @param tutorial        the tutorial to be shown.
     * @param maskRectTarget  the view to be highlighted by the overlay.
     * @param highlightRadius the radius of the highlight.
     * @param listener        an optional callback to be invoked when the tutorial is dismissed.
     */
    public final void showTutorialOverlay(Tutorial tutorial, View maskRectTarget, int highlightRadius, TutorialOverlayListener listener) {

        // Does nothing while any overlay is still showing; the list and provider are created on
        // first use.
        if (!isShowingTutorialOverlay()) {
            if (mTutorialOverlays == null) {
                mTutorialOverlays = new ArrayList<>();
            }
            if (mTutorialOverlayProvider == null) {
                mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
            }

            // Define overlay colors and listener
            float[] hsv = new float[3];
            Color.colorToHSV(getPrimaryColor(), hsv);
            int backgroundColor;
            // An HSV value strictly between 0 and 1 with nonzero saturation selects the dark
            // primary; otherwise the app's color_primary resource is used. A mid gray such as
            // #808080 has saturation 0 and takes the second branch.
            if (hsv[2] != 0f && hsv[2] != 1f && hsv[1] != 0f) {
                // On non-grayscale colors, use the primary dark color for overlay background
                backgroundColor = getPrimaryDarkColor();
            } else {
                // For grayscale colors, use the default primary color as background
                backgroundColor = ContextCompat.getColor(this, R.color.color_primary);
            }

            // The returned overlay is stored so back presses and onDestroy can remove it later.
            TutorialOverlay tutorialOverlay = mTutorialOverlayProvider.showTutorialOverlay(tutorial,
                                                                                           maskRectTarget,
                                                                                           this,
                                                                                           backgroundColor,
                                                                                           -1,
                                                                                           -1,
                                                                                           highlightRadius,
                                                                                           listener
            );
            mTutorialOverlays.add(tutorialOverlay);
        }
    }

    /**
     * Overload for {@link #showTutorialOverlay(Tutorial, View, int, TutorialOverlayListener)} with a highlight radius of 0.
     *
     * @see #showTutorialOverlay(Tutorial, View, int, TutorialOverlayListener)
     */
    public final void showTutorialOverlay(Tutorial tutorial, View maskRectTarget, TutorialOverlayListener listener) {

        showTutorialOverlay(tutorial, maskRectTarget, 0, listener);
    }

    /**
     * Removes all tutorials shown by this activity.
     *
     * @param destroy true to also destroy the removed overlays, false just to dismiss them.
     * @return true if the last removed tutorial was dismissed (and, if requested, destroyed).
     */
    public final boolean removeTutorialOverlays(boolean destroy) {

        TutorialOverlay lastFound = null;
        if (mTutorialOverlays != null) {
            // Every overlay is removed from the list whatever its result. lastFound ends non-null
            // only if the final overlay dismissed and, when destroy is true, also destroyed;
            // destroy is never attempted after a failed dismiss. A null or empty list returns
            // false.
            ListIterator<TutorialOverlay> iterator = mTutorialOverlays.listIterator();
            while (iterator.hasNext()) {
                lastFound = iterator.next();
                if (!lastFound.dismiss() || destroy && !lastFound.destroy()) {
                    lastFound = null;
                }
                iterator.remove();
            }
        }

        return lastFound != null;
    }

    /**
     * Returns whether the activity should apply new primary color values to the app bar as they are set.
     */
    protected boolean shouldApplyPrimaryColorToAppBar() {

        // Default true; setPrimaryColor checks it before recoloring the app bar.
        return true;
    }

    /**
     * Returns true if at least one tutorial overlay is being shown.
     *
     * @return true if at least one tutorial overlay is being shown.
     */
    public final boolean isShowingTutorialOverlay() {

        boolean isShowing = false;
        // Stops at the first overlay that is showing; a null or empty list yields false.
        if (mTutorialOverlays != null && !mTutorialOverlays.isEmpty()) {
            for (TutorialOverlay tutorialOverlay : mTutorialOverlays) {
                if (tutorialOverlay.isShowing()) {
                    isShowing = true;
                    break;
                }
            }
        }

        return isShowing;
    }

    /**
     * Returns true if a tutorial has been displayed.
     *
     * @param tutorial the tutorial to check.
     * @return true if the tutorial has been displayed, false otherwise.
     */
    public final boolean wasTutorialDisplayed(Tutorial tutorial) {

        // The provider is created on demand, so these queries work before any overlay has been
        // shown.
        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
        }

        return mTutorialOverlayProvider.getTutorialDisplayCountTracker().wasDisplayed(tutorial);
    }

    /**
     * Checks if a given tutorial should be displayed.
     *
     * @param tutorial the tutorial to be displayed.
     * @return true the tutorial should be displayed, false otherwise.
     */
    public final boolean shouldDisplayTutorial(Tutorial tutorial) {

        if (mTutorialOverlayProvider == null) {
            mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
        }

        return mTutorialOverlayProvider.getTutorialDisplayCountTracker().shouldDisplay(tutorial);
    }

    @Override
    public final void appendLaunchedFromExtra(Intent intent) {

        // Same key that onCreate logs and getLaunchedFromActivityName reads; the value is the
        // fully qualified name of the runtime class, so a subclass records its own name.
        intent.putExtra("LAUNCHED_FROM", this.getClass().getName());
    }

    @Override
    public final String getLaunchedFromActivityName() {

        return getIntent().getStringExtra("LAUNCHED_FROM");
    }

    @Override
    public boolean isLaunchedFrom(Class<? extends Activity> activityClass) {

        // Compares fully qualified names; a null class or a missing extra gives false.
        return (activityClass != null && activityClass.getName().equals(getLaunchedFromActivityName()));
    }

    /**
     * Returns whether the activity is currently visible.
     *
     * @return true if the activity is currently visible.
     */
    protected boolean isVisible() {

        return mIsVisible;
    }

    //
    // Navigation drawer
    //

    protected NavigationItem getNavigationItem() {

        // Default null, so no drawer entry is selected in onStart.
        return null;
    }

    public DrawerLayout getDrawerLayout() {

        return mDrawerLayout;
    }

    public NavigationDrawerFragment getNavigationDrawerFragment() {

        return mNavigationDrawerFragment;
    }

    /**
     * Returns whether the activity should show the drawer toggle/button on the up navigation.
     * <p/>
     * The default implementation returns false.
     *
     * @return false
     */
    protected boolean shouldShowDrawerToggle() {

        return false;
    }

    /**
     * Returns whether the activity should show the navigation drawer.
     * <p/>
     * The default implementation returns true.
     *
     * @return true
     */
    protected boolean shouldShowNavigationDrawer() {

        return true;
    }

    protected ActionBarDrawerToggle getdrawDrawerToggle() {
        return mDrawerToggle;
    }
    // END Navigation drawer

    public boolean isRecreatedAfterConfigChange() {
        // True whenever onCreate saw saved state, which covers more than configuration changes.
        return mRecreatedAfterConfigChange;
    }

    //
    // Nested classes
    //

    private static final class HeaderViewEntry {

        /**
         * Header view paired with whether it counts toward the header height; list identity rests
         * on the view alone.
         */
        private final View mView;

        private final boolean mCountHeight;

        private HeaderViewEntry(View view, boolean countHeight) {

            mView = view;
            mCountHeight = countHeight;
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            HeaderViewEntry that = (HeaderViewEntry) o;

            // Equal when both views are equal or both null; mCountHeight is not compared.
            return !(mView != null ? !mView.equals(that.mView) : that.mView != null);

        }

        @Override
        public int hashCode() {

            // Hash comes from the view only, consistent with equals.
            return mView != null ? mView.hashCode() : 0;
        }

        public boolean shouldCountHeight() {

            return mCountHeight;
        }

        public View getView() {

            return mView;
        }
    }
}
