/*
 * Hosts the account screen and shows either the signed-in or the signed-out account fragment,
 * chosen from whether UserAccountManager reports a signed-in user. The choice is made on every
 * onStart, and again when a sign-out event arrives while the activity is started. A successful
 * sign-up e-mail event closes the activity instead. The EventBus registration covers the whole
 * span from onCreate to onDestroy, so mIsStarted is what stops fragment swaps while the activity
 * is stopped. The newIntent overloads put extras on the intent, and those extras become the
 * arguments of whichever fragment is created.
 */
package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.account.SendSignUpEmailSuccessfulEvent;
import com.garsavex.account.SignOutSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;

import de.greenrobot.event.EventBus;

public class AccountActivity extends AbstractFragmentActivity {

    /**
     * True only between onStart and onStop; while it is false, the sign-out handler skips the
     * swap, because the next onStart calls updateActiveFragment anyway.
     */
    private boolean mIsStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        ((ViewGroup.MarginLayoutParams) findViewById(R.id.AccountActivity_FragmentContainer).getLayoutParams())
                .setMargins(0, 0, 0, 0);

        // The shadow is hidden and, below, the toolbar gets a transparent background and zero
        // elevation, giving a flat app bar over the fragment container whose margins were just
        // zeroed.
        findViewById(R.id.AccountActivity_AppBarShadow).setVisibility(View.GONE);

        Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        appBar.setBackgroundColor(Color.TRANSPARENT);
        ViewCompat.setElevation(appBar, 0);

        // The activity title is set here, but the action bar title is blanked further down, so no
        // title text appears in the bar itself.
        setTitle(R.string.account_activity_title);

        setSupportActionBar(appBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle("");
        }

        // Events may arrive while the activity is stopped; onEventMainThread handlers are
        // delivered on the main thread by the event bus.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsStarted = true;
        updateActiveFragment();
    }

    @Override
    protected void onStop() {
        mIsStarted = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Picks the fragment class for the current sign-in state and returns early if a fragment
     * tagged with that class's simple name already exists, so repeated onStart calls keep the
     * current instance. Otherwise it creates a new one, passes the intent extras as its arguments
     * and replaces the container content. The fade-in enter animation is used only when the
     * opposite fragment was present, for example after signing out; the first display has no enter
     * animation.
     */
    private void updateActiveFragment() {
        final Class<? extends AbstractFragment> showFragClass;
        final Class<? extends AbstractFragment> hideFragClass;
        if (isUserSignedIn()) {
            showFragClass = SignedInAccountFragment.class;
            hideFragClass = SignedOutAccountFragment.class;
        } else {
            showFragClass = SignedOutAccountFragment.class;
            hideFragClass = SignedInAccountFragment.class;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragToShow = fm.findFragmentByTag(showFragClass.getSimpleName());
        if (fragToShow != null) {
            return;
        }
        try {
            boolean addAnimation = fm.findFragmentByTag(hideFragClass.getSimpleName()) != null;

            // Reflection needs an accessible no-argument constructor; the failures caught below
            // are only logged, and the container is left as it was.
            fragToShow = showFragClass.newInstance();
            fragToShow.setArguments(getIntent().getExtras());

            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(addAnimation ? R.anim.fade_in : 0, R.anim.fade_out);
            // The tag must stay the class's simple name, since the lookups above find fragments by
            // exactly that string.
            ft.replace(R.id.AccountActivity_FragmentContainer,
                    fragToShow,
                    showFragClass.getSimpleName());
            ft.commit();

        } catch (InstantiationException e) {
            TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
            e.printStackTrace();
        }
    }

    /**
     * Returning false opts this screen out of the primary app bar color, which fits the
     * transparent toolbar set in onCreate.
     */
    @Override
    protected boolean shouldApplyPrimaryColorToAppBar() {
        return false;
    }

    private boolean isUserSignedIn() {
        return UserAccountManager.getInstance().getSignedInUser() != null;
    }

    /**
     * Once the sign-up e-mail has been sent, the whole account screen closes rather than switching
     * fragments.
     */
    public void onEventMainThread(SendSignUpEmailSuccessfulEvent event) {
        finish();
    }

    public void onEventMainThread(SignOutSuccessfulEvent event) {
        if (mIsStarted) {
            updateActiveFragment();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP makes an existing instance in the task come to the front with the
     * activities above it cleared. The other overloads build on this intent and add extras.
     */
    public static Intent newIntent(Activity activity) {
        Intent i = new Intent(activity, AccountActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    public static Intent newIntent(Activity activity, int[] pageOrder) {
        Intent i = newIntent(activity);
        // The page order is stored under this key and later handed to the account fragment as an
        // argument.
        i.putExtra("ACCOUNT_INTRO_PAGE_ORDER", pageOrder);
        return i;
    }

    public static Intent newIntent(Activity activity, String firstSlideMessageOverride) {
        Intent i = newIntent(activity);
        i.putExtra("FIRST_SLIDE_MESSAGE_OVERRIDE", firstSlideMessageOverride);
        return i;
    }

    public static Intent newIntent(Activity activity, int[] pageOrder, String firstSlideMessageOverride) {
        Intent i = newIntent(activity);
        i.putExtra("ACCOUNT_INTRO_PAGE_ORDER", pageOrder);
        i.putExtra("FIRST_SLIDE_MESSAGE_OVERRIDE", firstSlideMessageOverride);
        return i;
    }
}
