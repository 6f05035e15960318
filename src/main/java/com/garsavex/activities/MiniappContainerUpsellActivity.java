/*
 * Decides whether the upsell for the container app should appear and hosts the screen that shows
 * it. shouldShowUpsellOnGuideOpen combines the stored last-shown time, session counters, a
 * configured holdoff and the signed-in state into a yes or no. The newIntent overloads put a page
 * order and a first-slide message override into intent extras. onCreate hands those extras to
 * MiniappContainerUpsellFragment as its arguments, and the fragment records the show time that the
 * next check reads.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

import java.util.concurrent.TimeUnit;

/**
 * Single activity which hosts {@link MiniappContainerUpsellFragment}
 * in order to show the container app upsell.
 */
public class MiniappContainerUpsellActivity extends AbstractFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_miniapp_container_upsell);

        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);

        ViewGroup container = (ViewGroup)
                findViewById(R.id.MiniappContainerUpsellActivity_FragmentContainer);

        // Clears the container's margins so the fragment fills the whole area; the cast assumes
        // the layout gives the container margin-aware layout params.
        if (container != null) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) container.getLayoutParams();

            layoutParams.setMargins(0, 0, 0, 0);
        }

        // The toolbar is made transparent and its title blanked, so only the up arrow shows over
        // the slides.
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.TRANSPARENT);
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
        }

        FragmentManager fm = getSupportFragmentManager();
        Class<? extends AbstractFragment> fragmentClass = getFragmentClass();
        // After recreation the fragment manager has already restored the fragment under its
        // simple-name tag, so it is found here and no second copy is added.
        Fragment f = fm.findFragmentByTag(fragmentClass.getSimpleName());

        if (f == null) {
            try {
                f = fragmentClass.newInstance();
                // The intent extras from newIntent become the fragment's arguments, which its
                // parseArguments reads.
                f.setArguments(getIntent().getExtras());

                fm.beginTransaction()
                        .add(R.id.MiniappContainerUpsellActivity_FragmentContainer, f,
                                fragmentClass.getSimpleName())
                        .commit();

                // Runs the commit at once, so the fragment is attached before onCreate returns.
                fm.executePendingTransactions();
            } catch (InstantiationException e) {
                // If reflection fails, the error is only logged and the activity stays up with an
                // empty container.
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    private Class<? extends AbstractFragment> getFragmentClass() {
        return MiniappContainerUpsellFragment.class;
    }

    /**
     * Plain intent with no extras; the fragment then shows the default slide sequence with
     * resource messages.
     */
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, MiniappContainerUpsellActivity.class);
    }

    public static Intent newIntent(Activity activity, int[] pageOrder) {
        Intent i = newIntent(activity);
        i.putExtra(MiniappContainerUpsellFragment.KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER, pageOrder);
        return i;
    }

    public static Intent newIntent(Activity activity, String firstSlideMessageOverride) {
        Intent i = newIntent(activity);
        i.putExtra(MiniappContainerUpsellFragment.KEY_FIRST_SLIDE_MESSAGE_OVERRIDE,
                firstSlideMessageOverride);
        return i;
    }

    public static Intent newIntent(Activity activity, int[] pageOrder,
            String firstSlideMessageOverride) {
        Intent i = newIntent(activity);
        i.putExtra(MiniappContainerUpsellFragment.KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER,
                pageOrder);
        i.putExtra(MiniappContainerUpsellFragment.KEY_FIRST_SLIDE_MESSAGE_OVERRIDE,
                firstSlideMessageOverride);
        return i;
    }


    /**
     * Returns true only for a miniapp build with a signed-in user, and only when this is the first
     * show in the session right after sign-in or the holdoff has passed since the last show.
     */
    public static boolean shouldShowUpsellOnGuideOpen(Context context) {
        DataController data = DataController.getInstance();
        final UserSharedPreferences prefs = data.getUserSharedPreferences();
        final long lastShown = prefs.getLastShownMiniappContainerUpsell();

        boolean isMiniapp = context.getResources().getBoolean(R.bool.is_garsavex_miniapp);
        boolean isSignedIn = UserAccountManager.getInstance().getSignedInUser() != null;
        boolean displayCriteriaMet;

        // A stored time of 0 means never shown. Example: first sign-in in session 4 and the
        // current session count is 5, so the first-time branch is true.
        final boolean firstTimeUpsellDisplayed = lastShown == 0;
        final boolean firstTimeSessionAfterSignIn = prefs.getAppSessionCount()
                == prefs.getFirstSignInSession() + 1;

        displayCriteriaMet = firstTimeUpsellDisplayed
                && firstTimeSessionAfterSignIn;

        final long sinceLastShown = System.currentTimeMillis() - lastShown;
        // The holdoff is configured in hours and converted to milliseconds; 24 hours gives
        // 86,400,000 ms.
        final long holdoff = TimeUnit.MILLISECONDS.convert(
                context.getResources().getInteger(
                        R.integer.miniapp_container_upsell_holdoff_hours),
                TimeUnit.HOURS);

        // Requiring lastShown != 0 keeps this branch apart from the first-time branch, because
        // with 0 the elapsed time would be the whole epoch time.
        final boolean afterHoldoffPeriod = lastShown != 0 && sinceLastShown > holdoff;

        displayCriteriaMet = displayCriteriaMet || afterHoldoffPeriod;

        return isMiniapp && isSignedIn && displayCriteriaMet;
    }

}
