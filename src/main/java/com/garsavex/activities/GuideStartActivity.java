/*
 * Shows a guide's start screen with its own layout and a transparent, shadowless toolbar, and
 * places the start fragment in the container on first creation. The fragment receives the
 * launching intent's extras, which the static factories fill with the guide, a download flag and
 * an optional sub-guide. Getters expose views from the layout: app bar color and shadow, update
 * indicator and its container, blurred image and content view. overlayAppBar switches the
 * container between starting below the toolbar and filling from the parent top.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.GuideStartFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class GuideStartActivity extends AbstractFragmentActivity {

    private Toolbar mAppBar;
    private TextView mAppBarTitle;
    private ViewGroup mFragmentContentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_start);

        mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        // Kept so setTitle can mirror the title into the toolbar; until this runs, setTitle only
        // updates the activity title.
        mAppBarTitle = (TextView) mAppBar.findViewById(android.R.id.title);
        // setPrimaryColor reapplies this transparency after each parent color change.
        mAppBar.setBackgroundColor(Color.TRANSPARENT);

        mFragmentContentView = (ViewGroup) findViewById(R.id.SingleFragmentActivity_FragmentContainer);

        setSupportActionBar(mAppBar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation, and the shadow it draws, exists only from Lollipop on, so older versions
            // skip this call.
            mAppBar.setElevation(0);
        }

        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // replacing it would discard that restored state.
        if (savedInstanceState == null) {
            GuideStartFragment fragment = new GuideStartFragment();
            fragment.setArguments(getIntent().getExtras());
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.SingleFragmentActivity_FragmentContainer,
                            fragment, GuideStartFragment.class.getSimpleName())
                    .commit();
            // Runs the commit at once so the fragment is attached before onCreate returns.
            fragmentManager.executePendingTransactions();
        }
    }

    public View getAppBarColorView() {
        return findViewById(R.id.RedesignGuideStartActivity_AppBar_Color);
    }

    public View getAppBarShadowView() {
        return findViewById(R.id.RedesignGuideStartActivity_AppBar_Shadow);
    }

    public View getPendingUpdateIndicator() {
        return findViewById(R.id.pending_update_indicator);
    }

    public ImageView getFakeGuideStartBlurredImageView() {
        return (ImageView) findViewById(R.id.fake_guide_start_blurred_image);
    }

    public View getActivityContentView() {
        return findViewById(R.id.activity_content_view);
    }

    public View getPendingUpdateIndicatorContainer() {
        return findViewById(R.id.pending_update_indicator_container);
    }

    /**
     * With overlay true the container is pinned to the parent top and the toolbar lies over it;
     * with false it starts below the toolbar. Passing 0 as the subject of addRule removes that
     * rule.
     */
    public void overlayAppBar(boolean overlay) {
        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) mFragmentContentView.getLayoutParams();

        // Each branch clears the rule the other branch adds, so only one rule is in effect.
        if (overlay) {
            layoutParams.addRule(RelativeLayout.BELOW, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        else {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.garsavex_AppBar);
        }

        // Setting the params again requests a layout with the changed rules.
        mFragmentContentView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onDestroy() {
        // Drops the view references on destroy; setTitle and setPrimaryColor null-check them, so
        // late calls do nothing to the toolbar.
        mAppBar = null;
        mAppBarTitle = null;
        mFragmentContentView = null;

        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Null before onCreate has found the view and after onDestroy.
        if (mAppBarTitle != null) {
            mAppBarTitle.setText(title);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the string and goes through the CharSequence overload so the toolbar title is
        // updated too.
        setTitle(getString(titleId));
    }

    @Override
    public void setPrimaryColor(int primaryColor) {
        super.setPrimaryColor(primaryColor);
        if (mAppBar != null) {
            mAppBar.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Extras go under KEY_GUIDE, OPENED_FOR_DOWNLOAD and, for a sub-guide, KEY_SUB_GUIDE; onCreate
     * hands them to the fragment as its arguments.
     */
    public static Intent newIntent(final Guide guide,
                                   boolean isOpenedForDownload,
                                   Context context) {
        Intent intent = new Intent(context, GuideStartActivity.class);
        intent.putExtra("KEY_GUIDE", guide);
        intent.putExtra("OPENED_FOR_DOWNLOAD", isOpenedForDownload);
        return intent;
    }

    /**
     * Defaults the download flag to false.
     */
    public static Intent newIntent(final Guide guide, Context context) {
        return newIntent(guide, false, context);
    }

    public static Intent newIntent(final Guide guide,
                                   final ServerSideChapter subGuide,
                                   Context context) {
        final Intent intent = newIntent(guide, context);
        intent.putExtra("KEY_SUB_GUIDE", subGuide);
        return intent;
    }
}
