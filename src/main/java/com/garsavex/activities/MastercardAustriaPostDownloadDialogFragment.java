/*
 * A full-screen dialog shown after a download, plus the static check that decides whether to show
 * it. shouldShow allows it only when a hard-coded chapter id is not blacklisted in the server
 * config, the guide's id is in a resource list, the chapter list is absent or holds a chapter its
 * own check flags, and at least seven whole days have passed since the stored last-shown time.
 * Close and back both store the current time, which restarts that wait; the explore button closes
 * without storing it.
 */
package com.garsavex.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CollectionHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MastercardAustriaPostDownloadDialogFragment extends AbstractFragment {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_mastercard_austria_post_download_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts in to option-menu callbacks so the home button reaches onOptionsItemSelected here.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        final ActionBar supportActionbar = activity.getSupportActionBar();

        setPrimaryColor(Color.BLACK);

        if (supportActionbar != null) {
            // Replaces the up arrow with a close icon, so home acts as dismiss.
            supportActionbar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            supportActionbar.setDisplayHomeAsUpEnabled(true);
            supportActionbar.setHomeButtonEnabled(true);
        }

        // Closes with the slide-down transition but stores no shown time, so the dialog can appear
        // again on the next check.
        findViewById(R.id.fragment_mastercard_austria_explore_guide)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityHelper.transitionSlideDown(getActivity());
                        finish();
                    }
                });

        return mContentView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                // Storing the current time as last shown makes shouldShow return false for the
                // next seven days.
                DataController.getInstance().getUserSharedPreferences()
                        .setMastercardAustriaPostDownloadDialogLastShown(System.currentTimeMillis());
                ActivityHelper.transitionSlideDown(getActivity());
                finish();
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public boolean onBackPressed() {
        // Records the dismissal time as the close button does, then runs the slide-down
        // transition.
        DataController.getInstance().getUserSharedPreferences()
                .setMastercardAustriaPostDownloadDialogLastShown(System.currentTimeMillis());
        ActivityHelper.transitionSlideDown(getActivity());
        return false;
    }

    public static boolean shouldShow(final Guide guide) {
        // Without a chapter list only the blacklist, guide id and seven-day checks apply.
        return shouldShow(guide, null);
    }

    public static boolean shouldShow(final Guide guide, final List<? extends ServerSideChapter> chapters) {
        final AppState appState = AppState.getInstance();

        // If the server config blacklists this chapter id, the dialog is off for every guide.
        final boolean blackListed = appState.getServerConfig()
                .isChapterBlacklisted(1000000613);

        if (!blackListed) {
            final int[] guideIds = appState.getResources()
                    .getIntArray(R.array.mastercard_austria_guides);
            final List<Integer> guideIdsList = CollectionHelper.intArrayToList(guideIds);

            // Only guides listed in the resource array qualify; any other guide falls through to
            // false.
            if (guideIdsList.contains(guide.getGuideId())) {
                // without a chapter list the dialog is allowed; otherwise a Mastercard Austria chapter is required
                boolean shouldShowDialog = chapters == null;

                if (chapters != null) {
                    for (ServerSideChapter chapter : chapters) {
                        if (chapter.isMasterCardAustriaChapter()) {
                            shouldShowDialog = true;
                            break;
                        }
                    }
                }

                if (shouldShowDialog) {
                    final long lastShown = DataController.getInstance().getUserSharedPreferences()
                            .getMastercardAustriaPostDownloadDialogLastShown();

                    // The conversion truncates: last shown 8 days ago gives 8, and 7 <= 8 is true;
                    // 6 days 23 hours gives 6, so the dialog stays hidden.
                    final long timeSinceSingleDialogLastShownInDays
                            = TimeUnit.DAYS.convert(
                            System.currentTimeMillis() - lastShown,
                            TimeUnit.MILLISECONDS);

                    shouldShowDialog = 7 <= timeSinceSingleDialogLastShownInDays;
                }
                return shouldShowDialog;
            }
        }
        return false;
    }
}
