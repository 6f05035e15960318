/*
 * Startup activity that shows a splash screen, can replace it with an introduction pager, and runs
 * the app's startup work before handing off to MainActivity. A fresh launch shows the splash and
 * then either shows the slides after 1500 ms or starts initialization at once. Closing the slides,
 * or a location permission result, starts initialization. startInitialization registers the
 * activity on the EventBus and runs StartupTask, which opens the database, migrates, syncs and
 * waits out the minimum splash time. When the task posts MESSAGE_STARTUP_COMPLETE, the launching
 * intent is forwarded to MainActivity. DelayedDeeplinkListener is shared between the task and that
 * hand-off so a deeplink starts at least two seconds after the hand-off.
 */
package com.garsavex;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.deeplink.DeeplinkListener;
import com.garsavex.deeplink.DeeplinkManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.migration.MigrationManager;
import com.garsavex.models.Language;
import com.garsavex.models.Publisher;
import com.garsavex.view.DefaultSplashScreenPresenter;
import com.garsavex.view.ParallaxPageTransformer;
import com.garsavex.view.SplashScreenPresenter;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.Set;

/**
 * Initial activity that shows the splash screen and introduction screen if its conditions are met.
 */
public class Main extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener,
                                                              View.OnClickListener {
    /**
     * Bundle key for whether the slides were visible; onCreate reads it to rebuild the slides
     * directly instead of showing the splash again.
     */
    private static final String KEY_INTRODUCTION_SHOWING = "INTRODUCTION_SHOWING";

    /**
     * Bundle key for the slide index, restored into mCurrentIntroductionPage and applied with
     * setCurrentItem.
     */
    private static final String KEY_CURRENT_INTRODUCTION_PAGE = "CURRENT_INTRODUCTION_PAGE";

    public static final String KEY_PUSH_NOTIFICATION_ID = "PUSH_NOTIFICATION_ID";

    /**
     * Request code handed to PermissionHelper when the introduction asks for fine location.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION = 0;

    private PermissionHelper mPermissionHelper;

    private SplashScreenPresenter mSplashScreenPresenter;

    /**
     * Copied from the splash presenter in onCreate; it stays 0 when the slides are restored, so
     * the task then finds no time left to wait.
     */
    private long mMinimumSplashScreenDurationMilliseconds;

    /**
     * Created either in StartupTask.onPreExecute while the slides are showing, or on the
     * database-start event; onDestroy dismisses it if it is showing.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Cancelled in onDestroy, and doInBackground checks isCancelled, so a destroyed activity
     * receives no completion or error event.
     */
    private StartupTask mStartupTask;

    private View mSplashScreen;

    private ViewPager mIntroSlidePager;

    private SlidePagerAdapter mIntroPagerAdapter;

    private CirclePageIndicator mIntroPageIndicator;

    private View mIntroNextButton;

    private Button mIntroSkipButton;

    private Button mIntroStartAppButton;

    private View mIntroPageControlsDivider;

    /**
     * Index of the selected slide, written by onPageSelected and saved in onSaveInstanceState so
     * rotation returns to the same slide.
     */
    private int mCurrentIntroductionPage;

    /**
     * Set once the slides are built; it picks the restore path in onCreate, skips the minimum
     * splash wait and decides where the progress dialog goes.
     */
    private boolean mIntroductionShowing;

    /**
     * False for the container app's single slide, which keeps the skip, next and start buttons,
     * the divider and the indicator hidden.
     */
    private boolean mShowSlideControls;

    /**
     * When true, closing the slides asks for fine location before startup, unless it is already
     * granted.
     */
    private boolean mAskForLocationPermission;

    /**
     * Shared by the deeplink handling in StartupTask and by launchMainActivityAndFinish, which
     * together decide when a deeplink intent is started.
     */
    private DelayedDeeplinkListener mDelayedDeeplinkListener;

    /**
     * Stages of the application startup. The current stage is posted to the event bus.
     */
    public static enum StartupEvent {
        /**
         * Database initialization is starting
         */
        MESSAGE_STARTUP_DATABASE_INITIALIZATION_START,

        /**
         * Database initialization has finished
         */
        MESSAGE_STARTUP_DATABASE_INITIALIZATION_FINISHED,


        /**
         * The database is installed but for some reason the application is unable to access it
         */
        MESSAGE_DATABASE_FILE_INACCESSIBLE,

        /**
         * Startup is finished, and the user can continue operating the application
         */
        MESSAGE_STARTUP_COMPLETE
    }

    /**
     * Posted when the startup begins, carrying the intent that launched the splash screen.
     */
    public static final class SplashShownEvent {
        private Intent mSplashIntent;

        public SplashShownEvent(Intent splashIntent) {
            mSplashIntent = splashIntent;
        }

        public Intent getSplashIntent() {
            return mSplashIntent;
        }
    }

    /**
     * Restores the slide state or counts a new session, then either rebuilds the slides or shows
     * the splash and decides between the introduction and immediate startup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Two seconds is the least time between the MainActivity hand-off and the start of a
        // deeplink.
        mDelayedDeeplinkListener = new DelayedDeeplinkListener(2000);
        setContentView(R.layout.activity_main);

        mPermissionHelper = new PermissionHelper();

        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        // Restored state: the session was already counted when the activity was first created.
        if (savedInstanceState != null) {
            mCurrentIntroductionPage = savedInstanceState.getInt(KEY_CURRENT_INTRODUCTION_PAGE, 0);
            mIntroductionShowing = savedInstanceState.getBoolean(KEY_INTRODUCTION_SHOWING, false);
        } else {
            // Counted only on a first creation, so recreating the activity after rotation does not
            // add sessions.
            preferences.incrementAppSessionCount();
        }

        // A count of 0 turns the introduction off, because the first-run check below requires more
        // than zero slides.
        final int introductionSlideCount = getResources().getInteger(R.integer.intro_slide_count);

        // Splash screen and introduction views
        mSplashScreen = findViewById(R.id.splash_screen);

        mIntroSlidePager = (ViewPager) findViewById(R.id.Main_IntroductionSlidePager);
        mIntroPagerAdapter = new SlidePagerAdapter();
        mIntroPageIndicator = (CirclePageIndicator) findViewById(R.id.Main_SlidePageIndicator);
        mIntroSkipButton = (Button) findViewById(R.id.Main_IntroductionSkipButton);
        mIntroStartAppButton = (Button) findViewById(R.id.Main_IntroductionStartAppButton);
        mIntroNextButton = findViewById(R.id.Main_IntroductionNextButton);
        mIntroPageControlsDivider = findViewById(R.id.Main_IntroductionPageControlsDivider);

        // Restored path: no splash presenter is created, and because mIntroductionShowing is
        // already true the slides appear without the fade-in.
        if (mIntroductionShowing) {
            // introduction is showing, restart the current state immediately
            showIntroductionSlides(introductionSlideCount);
        } else {
            mSplashScreenPresenter = new DefaultSplashScreenPresenter();
            mMinimumSplashScreenDurationMilliseconds = mSplashScreenPresenter.getMinimumSplashScreenDurationMilliseconds();
            mSplashScreenPresenter.showSplashScreen(mSplashScreen, getLanguage());

            // On the first run the slides replace the splash after 1500 ms and startup waits until
            // the user closes them; otherwise startup begins now.
            if (introductionSlideCount > 0 && !preferences.isAppIntroductionShown()) {
                mSplashScreen.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showIntroductionSlides(introductionSlideCount);
                    }
                }, 1500);
            } else {
                startInitialization();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so the SplashShownEvent, deeplink handling and
        // launchMainActivityAndFinish read the latest intent rather than the first one.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_CURRENT_INTRODUCTION_PAGE, mCurrentIntroductionPage);
        outState.putBoolean(KEY_INTRODUCTION_SHOWING, mIntroductionShowing);
    }




    /**
     * Builds the slide views, attaches the transformer, indicator and click listeners, restores
     * the saved page and fades the pager in on a first showing.
     */
    private void showIntroductionSlides(int introSlideCount) {
        // The delayed call from onCreate can run after onDestroy has cleared the views; the null
        // check turns it into a no-op then.
        if (mSplashScreen != null) {
            // The screen view is logged for a real showing only, not again when the activity is
            // rebuilt after a configuration change.
            if (!isRecreatedAfterConfigChange()) {
                AnalyticsManager.getInstance().logScreenView(StaticScreenView.INTRODUCTION);
            }

            ViewHelper.removeViewBackgroundWithDelay(mSplashScreen, 3000);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            // Read before mIntroductionShowing is set below, so it is true only the first time; a
            // restored introduction skips the fade-in.
            final boolean animate = !mIntroductionShowing;

            // Hide the splash screen once the introduction has taken its place
            mSplashScreen.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mSplashScreen != null) {
                        mSplashScreen.setVisibility(View.GONE);
                    }
                }
            }, 3000);

            final ParallaxPageTransformer transformer = new ParallaxPageTransformer();

            // Set before the slides are built so onSaveInstanceState records the introduction as
            // showing from this point on.
            mIntroductionShowing = true;

            // The container app gets a single slide with a destination action and no skip, next or
            // page controls, and no location permission prompt.
            if (BuildConfig.APPLICATION_ID.equals(getString(R.string.application_id_container_app))) {
                mShowSlideControls = false;
                mAskForLocationPermission = false;

                Language language = getLanguage();
                // Single slide: its destination action is routed to onClick, where it also closes
                // the introduction.
                View viewGroup = getLayoutInflater().inflate(R.layout.fts_intro_slide, mIntroSlidePager, false);
                viewGroup.findViewById(R.id.action_choose_a_destination).setOnClickListener(this);

                ImageView logo = (ImageView) viewGroup.findViewById(R.id.PublisherBrandLogo);

                Publisher publisher = Publisher.getDefaultForLanguage(language);

                // With no default publisher for the language the logo view is hidden instead of
                // left empty.
                if (publisher != Publisher.NONE) {
                    logo.setImageResource(DecorationHelper.getPublisherDefaultLogoResId(publisher));
                } else {
                    logo.setVisibility(View.GONE);
                }

                TextView categoryBullet1 = (TextView) viewGroup.findViewById(R.id.fts_introduction_slide_bullet_1);
                // The count of cached server-listed guides for the language is turned into the
                // displayed number by ViewHelper and formatted into the first bullet.
                int actualGuideNumber = GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size();
                categoryBullet1.setText(getString(R.string.fts_introduction_slide_bullet_1, ViewHelper.getCommunicatedLocationNumber(actualGuideNumber)));

                mIntroPagerAdapter.addSlide(viewGroup);
            } else {
                mShowSlideControls = true;
                mAskForLocationPermission = true;

                // Slides are numbered from 1 and their resources are found by name; slide 2, for
                // example, uses bg_intro_slide_2, ic_intro_slide_2, intro_slide_title_2 and
                // intro_slide_text_2.
                for (int i = 1; i <= introSlideCount; i++) {
                    View viewGroup = getLayoutInflater().inflate(R.layout.introduction_slide_page, mIntroSlidePager, false);

                    ((ImageView) viewGroup.findViewById(R.id.IntroductionSlidePage_CoverImage))
                            .setImageResource(getResources().getIdentifier("bg_intro_slide_" + i,
                                    "drawable", BuildConfig.APPLICATION_ID));
                    ((ImageView) viewGroup.findViewById(R.id.IntroductionSlidePage_Icon))
                            .setImageResource(getResources().getIdentifier("ic_intro_slide_" + i,
                                    "drawable", BuildConfig.APPLICATION_ID));

                    ((TextView) viewGroup.findViewById(R.id.IntroductionSlidePage_Title))
                            .setText(getResources().getIdentifier("intro_slide_title_" + i,
                                    "string", BuildConfig.APPLICATION_ID));
                    ((TextView) viewGroup.findViewById(R.id.IntroductionSlidePage_Text))
                            .setText(getResources().getIdentifier("intro_slide_text_" + i,
                                    "string", BuildConfig.APPLICATION_ID));

                    // Only the last slide's tap area closes the introduction; on the other slides
                    // it is removed so a tap cannot end the slides early.
                    if (i == introSlideCount) {
                        viewGroup.findViewById(R.id.IntroductionSlidePage_TapDetector).
                                setOnClickListener(this);
                    } else {
                        viewGroup.findViewById(R.id.IntroductionSlidePage_TapDetector).
                                setVisibility(View.GONE);
                    }

                    mIntroPagerAdapter.addSlide(viewGroup);
                }

                // creatin parallax animation
                transformer.addViewToParallax(new ParallaxPageTransformer
                        .ParallaxTransformInformation(R.id.IntroductionSlidePage_CoverImage, 2, 2));
                transformer.addViewToParallax(new ParallaxPageTransformer
                        .ParallaxTransformInformation(R.id.IntroductionSlidePage_Icon, -101.1986f, -101.1986f));
                transformer.addViewToParallax(new ParallaxPageTransformer
                        .ParallaxTransformInformation(R.id.IntroductionSlidePage_Title, -101.1986f, -101.1986f));
                transformer.addViewToParallax(new ParallaxPageTransformer
                        .ParallaxTransformInformation(R.id.IntroductionSlidePage_Text, -101.1986f, -101.1986f));
            }

            mIntroSlidePager.setAdapter(mIntroPagerAdapter);
            // The ParallaxPageTransformer is set with reverse drawing order so it can move the
            // views registered above as pages scroll.
            mIntroSlidePager.setPageTransformer(true, transformer);

            /* Setting current page to the one saved to restore state */
            mIntroSlidePager.setCurrentItem(mCurrentIntroductionPage);

            mIntroSkipButton.setOnClickListener(this);
            mIntroNextButton.setOnClickListener(this);
            mIntroStartAppButton.setOnClickListener(this);

            // The activity listens for page changes so onPageSelected can swap the next and skip
            // buttons for the start button on the last slide.
            mIntroSlidePager.addOnPageChangeListener(this);

            if (mShowSlideControls) {
                mIntroPageControlsDivider.setVisibility(View.VISIBLE);
            }

            // this won't execute in case of introSlideCount == 1
            if (introSlideCount != 1) {
                mIntroSlidePager.addOnPageChangeListener(mIntroPageIndicator);
                mIntroPageIndicator.setViewPager(mIntroSlidePager);

                if (mShowSlideControls) {
                    mIntroPageIndicator.setVisibility(View.VISIBLE);
                }
            }

            // Showing the next button or the start button based on the current page
            onPageSelected(mCurrentIntroductionPage);

            mIntroSlidePager.setVisibility(View.VISIBLE);

            View controlContainer = findViewById(R.id.Main_IntroductionControlContainer);

            // Only the first showing fades the pager and controls in over 500 ms; without slide
            // controls the control container is hidden instead.
            if (animate) {
                mIntroSlidePager.setAlpha(0);

                Interpolator interpolator = new AccelerateDecelerateInterpolator();
                mIntroSlidePager.animate().
                        alpha(1).
                        setInterpolator(interpolator).
                        setDuration(500).
                        start();

                if (controlContainer != null) {
                    if (mShowSlideControls) {
                        controlContainer.setAlpha(0);
                        controlContainer.animate().
                                alpha(1).
                                setInterpolator(interpolator).
                                setDuration(500).
                                start();
                    } else {
                        controlContainer.setVisibility(View.GONE);
                    }
                }
            }

            // Hides the controls on the restored path too, where the animation block above is
            // skipped.
            if (!mShowSlideControls && controlContainer != null) {
                controlContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentIntroductionPage = position;

        // With 4 slides, positions run 0 to 3, and only position 3 counts as the last page.
        final boolean lastPage = position == mIntroPagerAdapter.getCount() - 1;

        // Without slide controls the buttons keep their layout visibility, which the hidden
        // control container covers.
        if (mShowSlideControls) {
            // making the start app button visible if this is the last step
            mIntroStartAppButton.setVisibility(lastPage ? View.VISIBLE : View.GONE);
            mIntroSkipButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
            mIntroNextButton.setVisibility(lastPage ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(final View view) {
        // The destination action posts a sticky request for the guides page and then falls through
        // into the close path, so MainActivity opens on that page.
        switch (view.getId()) {
            case R.id.action_choose_a_destination:
                EventBus.getDefault().postSticky(
                        new MainActivity.StartScreenPageSelectedEvent(MainActivity.StartScreenPage.GUIDES));
            case R.id.IntroductionSlidePage_TapDetector:
            case R.id.Main_IntroductionStartAppButton:
            case R.id.Main_IntroductionSkipButton:
                // Orientation stays locked through startup; StartupTask.onPostExecute unlocks it.
                ActivityHelper.lockOrientation(this);
                // Marked as shown before startup, so the next launch goes straight from the splash
                // to startup.
                DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
                // The analytics event records the slide index at which the user left.
                AnalyticsManager.getInstance().logIntroductionClosed(mIntroSlidePager.getCurrentItem());

                // The permission result continues startup from onRequestPermissionsResult;
                // otherwise startup begins here.
                if (!hasLocationPermission() && mAskForLocationPermission) {
                    mPermissionHelper.checkAndRequest(PERMISSION_REQUEST_CODE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            getString(R.string.permission_rationale_location), null, this);
                } else {
                    startInitialization();
                }
                break;
            case R.id.Main_IntroductionNextButton:
                // On the last slide the next button is hidden by onPageSelected, so this advances
                // only from earlier slides.
                int nextItem = mIntroSlidePager.getCurrentItem() + 1;
                mIntroSlidePager.setCurrentItem(nextItem, true);
                break;
        }
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Continues startup after the location prompt, whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final PermissionHelper.PermissionCheckResult checkResult = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        // Only a result that covers fine location continues startup; any other result leaves the
        // activity waiting.
        if (checkResult.isValid(Manifest.permission.ACCESS_FINE_LOCATION)) {
            final boolean granted = checkResult.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);

            // not logged when the request was denied silently because of "don't ask again"
            if (granted || checkResult.isPermissionRationaleShown() || !checkResult.isDontAskAgainChecked()) {
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "INTRODUCTION", "FIRST_START", granted);
            }

            startInitialization();
        }
    }

    /**
     * EventBus registration doubles as a run-once guard: a second call returns early, so each
     * activity instance starts at most one StartupTask.
     */
    private void startInitialization() {
        if (EventBus.getDefault().isRegistered(this)) {
            return;
        }
        EventBus.getDefault().register(this);

        beginStartupTask();
    }

    /**
     * Releases the bus registration, splash callbacks, startup task and dialog, and clears the
     * view fields.
     */
    @Override
    protected void onDestroy() {
        EventBus eventBus = EventBus.getDefault();

        if (eventBus.isRegistered(this)) {
            eventBus.unregister(this);
        }

        if (mSplashScreenPresenter != null) {
            mSplashScreenPresenter.removeCallbacks();
            mSplashScreenPresenter = null;
        }

        if (mStartupTask != null) {
            // Cancelling with interruption can wake the task from its splash sleep, and the
            // isCancelled check then stops it from posting completion.
            mStartupTask.cancel(true);
            mStartupTask = null;
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = null;
        mSplashScreen.removeCallbacks(null);
        mSplashScreen = null;
        mIntroSlidePager = null;
        mIntroPagerAdapter = null;
        mIntroPageIndicator = null;
        mIntroPageControlsDivider = null;
        mIntroSkipButton = null;
        mIntroNextButton = null;
        mIntroStartAppButton = null;
        mIntroSlidePager = null;

        super.onDestroy();
    }

    /**
     * Measures free bytes in the database directory and either blocks startup with an error or
     * lets it run, with a warning when space is low.
     */
    private boolean hasEnoughSpaceToStart() {
        long freeSpaceBytes = StorageHelper.
                freeBytesInPath(StorageManager.getInstance().getDatabaseDir());

        boolean enoughSpace;

        IDialogManager manager = getDialogManager();

        // Below 10,000,000 free bytes startup is refused and the activity finishes when the error
        // is confirmed.
        if (freeSpaceBytes < 10000000) {
            ActivityHelper.lockOrientation(this);

            manager.showError(getString(R.string.service_download_no_space_left))
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming after the fragment manager is destroyed does not call finish
                    // again.
                    if (!getSupportFragmentManager().isDestroyed()) {
                        finish();
                    }
                }
            });

            enoughSpace = false;
        } else {
            // Below 50,000,000 free bytes the user is warned, but startup goes on.
            if (freeSpaceBytes < 50000000) {
                manager.showInfo(getString(R.string.warning_running_low_on_space));
            }

            enoughSpace = true;
        }
        return enoughSpace;
    }

    /**
     * Starts MainActivity with the launching intent's flags, categories, action and extras, then
     * finishes now if a deeplink is ready or after 1.5 s if not.
     */
    public void launchMainActivityAndFinish() {
        final Bundle bundleExtras = getIntent().getExtras();
        final Set<String> categories = getIntent().getCategories();
        final Intent mainActivityIntent = new Intent(getApplicationContext(), MainActivity.class);
        // Flags, categories, action and extras are copied one by one rather than reusing the
        // intent, because the target component differs.
        mainActivityIntent.setFlags(getIntent().getFlags());

        if (categories != null) {
            for (String category : categories) {
                mainActivityIntent.addCategory(category);
            }
        }

        mainActivityIntent.setAction(getIntent().getAction());

        if (bundleExtras != null) {
            mainActivityIntent.putExtras(bundleExtras);
        }

        TwLog.i(getClass(), "Starting MainActivity");
        startActivity(mainActivityIntent);

        TwLog.i(getClass(), "Checking for deeplink");
        // The activity will close upon deeplinking.
        if (mDelayedDeeplinkListener.start()) {
            TwLog.i(getClass(), "Deeplink ready, finishing this activity");
            finish();
        } else {
            TwLog.i(getClass(), "Deeplink note ready, scheduling to finish this activity in 1.5 sec");
            // Called from onEventMainThread, so this Handler is bound to the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!getSupportFragmentManager().isDestroyed()) {
                        TwLog.i(getClass(), "Finishing this activity");
                        finish();
                    }
                }
            }, 1500);
        }
    }


    /**
     * Leaving this empty keeps back presses from closing the activity while startup or the
     * introduction is running.
     */
    @Override
    public void onBackPressed() {
        /* Back presses are ignored during startup. */
    }

    /**
     * EventBus calls methods named onEventMainThread on the main thread, so events posted by
     * StartupTask's background thread can touch views here.
     */
    public void onEventMainThread(StartupEvent event) {
        TwLog.d(getClass(), "Main class onEventMainThread: " + event);
        switch (event) {
            case MESSAGE_STARTUP_DATABASE_INITIALIZATION_START:
                // Skips creation if onPreExecute already shows a dialog, so two dialogs are not
                // stacked.
                if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                    mProgressDialog = new ProgressDialog(this);

                    mProgressDialog.setMessage(getString(R.string.dialog_wait_text));
                    // Over the splash the dialog sits at the bottom of the window; over the slides
                    // it keeps its default placement.
                    if (!mIntroductionShowing) {
                        mProgressDialog.getWindow().setGravity(Gravity.BOTTOM);
                    }

                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setCancelable(false);

                    mProgressDialog.show();
                }
                break;

            case MESSAGE_STARTUP_COMPLETE:
                TwLog.i(getClass(), "Received startup complete event");
                launchMainActivityAndFinish();
                break;

            case MESSAGE_DATABASE_FILE_INACCESSIBLE:
                // The prompt's help button opens an external help page, and dismissing the prompt
                // finishes the activity, so startup ends here.
                ActivityHelper.lockOrientation(this.getActivity());
                getDialogManager().showPromptUser(
                        getString(R.string.common_error),
                        getString(R.string.inaccessible_storage_error),
                        null,
                        getString(R.string.common_help),
                        null,
                        null)
                        .setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.zendesk_inaccessible_storage_help_link)));
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                break;
        }
    }

    /**
     * Startup runs only if there is enough space; the thread pool executor lets this task run in
     * parallel with other AsyncTasks instead of queuing behind them.
     */
    private void beginStartupTask() {
        if (hasEnoughSpaceToStart()) {
            EventBus.getDefault().post(new SplashShownEvent(getIntent()));

            mStartupTask = new StartupTask();

            mStartupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Runs the startup steps off the main thread and ends by posting either the error event or the
     * completion event, unless cancelled.
     */
    private class StartupTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            TwLog.i(getClass(), "Startup task first line");
            long start = System.currentTimeMillis();

            try {
                /* Open the database on this background thread before anything else uses it. */
                DBHelperFactory.getHelper().getWritableDatabase();
            } catch (Exception e) {
                TwLog.e(getClass(), "Guide initialization failed", e);
                if (!isCancelled()) {
                    EventBus.getDefault().post(StartupEvent.MESSAGE_DATABASE_FILE_INACCESSIBLE);
                }
                return null;
            }

            // Migrations run only after the database has opened.
            MigrationManager.getInstance().migrate();

            Language language = getLanguage();

            ApiManager.getInstance().registerDeviceAsync(getApplicationContext(), language);

            UserAccountManager userAccountManager = UserAccountManager.getInstance();
            // The user id is read once for the list updates and retries; syncDownAsync reads it
            // again at call time.
            long userId = userAccountManager.getSignedInUserId();

            GuideManager guideManager = GuideManager.getInstance();
            guideManager.updateGuideList(userId, language);
            guideManager.updatePackageList(userId, language);

            // Session extension is told whether a network is active, so it can act on that state.
            userAccountManager.extendSessionAsync(true, true, getNetworkManager().isActiveNetworkConnected(), language);
            guideManager.syncDownAsync(userAccountManager.getSignedInUserId(), true, language);

            guideManager.retryPendingMobileSalesAsync(userId, language);

            AnalyticsManager.getInstance().onAppOpen(getApplicationContext());

            TwLog.i(getClass(), "Before deeplinking");
            // Deeplinks are handled only on a first creation; the listener receives the resulting
            // intent in onProcessed.
            if (!isRecreatedAfterConfigChange()) {
                TwLog.i(getClass(), "Deeplinking started");
                DeeplinkManager.get().handleDeeplink(Main.this.getIntent(), Main.this, mDelayedDeeplinkListener);
            }
            TwLog.i(getClass(), "After deeplinking");

            // For example, if the presenter's minimum were 3000 ms and the work above took 1200
            // ms, 1800 ms would remain to sleep.
            long millisecondsRemaining = mMinimumSplashScreenDurationMilliseconds -
                    (System.currentTimeMillis() - start);

            // No wait when the app state already marks initialization complete, when the slides
            // were shown, or when no time remains.
            if (!AppState.getInstance().isInitializationComplete() && !mIntroductionShowing &&
                    millisecondsRemaining > 0) {
                try {
                    Thread.sleep(millisecondsRemaining);
                } catch (InterruptedException e) {
                    // startup flow must continue in a sane state
                    TwLog.i(getClass(), "Sleep interrupted: ", e);
                }
            }

            // Set before the event is posted, so a later run in this process skips the splash
            // wait.
            AppState.getInstance().setInitializationComplete(true);

            if (!isCancelled()) {
                TwLog.i(getClass(), "Sending startup complete event");
                EventBus.getDefault().post(StartupEvent.MESSAGE_STARTUP_COMPLETE);
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            // Orientation is locked for the whole task, so rotating the device does not recreate
            // the activity mid-startup.
            ActivityHelper.lockOrientation(Main.this);

            // A dialog is needed here only over the slides, where no splash indicates progress.
            if (mIntroductionShowing && (mProgressDialog == null || !mProgressDialog.isShowing())) {
                mProgressDialog = new ProgressDialog(Main.this);

                mProgressDialog.setMessage(getString(R.string.dialog_wait_text));
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setCancelable(false);

                mProgressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask skips onPostExecute for a cancelled task, so a cancelled run does not
            // unlock here.
            ActivityHelper.unlockOrientation(Main.this);
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Delays the execution of a deeplink with at least the provided delay.
     */
    private static final class DelayedDeeplinkListener implements DeeplinkListener {
        private final long mDelay;
        /**
         * Stays 0 until start() runs; onProcessed reads 0 as "start not reached yet" and only
         * stores the intent.
         */
        private long mStart;
        /**
         * Set by onProcessed; start() uses it to tell whether the deeplink is already waiting.
         */
        private Intent mIntent;

        public DelayedDeeplinkListener(long delay) {
            mDelay = delay;
        }

        /**
         * Starts the delay. If no deeplink has been processed yet, records the start time and
         * returns false. Otherwise schedules the deeplink with the full delay and returns true.
         *
         * @return true if the deeplink is scheduled.
         */
        private boolean start() {

            if (mIntent == null) {
                mStart = System.currentTimeMillis();
                return false;
            }

            // The deeplink is ready, delay it with the full delay since the start has been called
            // after processing the deeplink.

            TwLog.i(getClass(), "Starting deeplink with full delay: " + mDelay + "ms");
            // start() is called on the main thread, so this Handler posts to the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppState.getInstance().startActivity(mIntent);
                }
            }, mDelay);

            return true;
        }

        /**
         * The deeplink is ready for handling, delay it by at least the given value from the beginning
         * of the delay start.
         *
         * @param intent the intent to start as the deeplink.
         */
        @Override
        public void onProcessed(final Intent intent) {
            // The deeplink is started in a new task.
            if (intent != null) {
                long millisecondsRemaining;

                // The intent is stored first so a later start() can schedule it even when this
                // call returns without starting it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent = intent;

                // For example, if start() ran at t=0 and this runs at t=500, millisecondsRemaining
                // is 2000 - 500 = 1500 ms.
                if (mStart != 0) {
                    millisecondsRemaining = mDelay - (System.currentTimeMillis() - mStart);
                    TwLog.i(getClass(), "Starting deeplink with remaining delay: " + millisecondsRemaining + "ms");

                    if (millisecondsRemaining <= 0) {
                        AppState.getInstance().startActivity(intent);
                    } else {
                        // Routing calls this on its background thread, which has no looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AppState.getInstance().startActivity(intent);
                            }
                        }, millisecondsRemaining);
                    }
                }
            }
        }
    }
}
