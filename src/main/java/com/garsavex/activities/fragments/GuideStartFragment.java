package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.garsavex.R;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.TransientGuide;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscTripPlannerItem;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

/**
 * Start screen of a guide: the guide's top-level chapters, or the chapters of a sub guide when
 * "KEY_SUB_GUIDE" is passed. Opened for download ("OPENED_FOR_DOWNLOAD"), the chapters are
 * loaded again once the guide download has been installed.
 */
public class GuideStartFragment extends SscFragment {

    public static final String KEY_SUB_GUIDE = "KEY_SUB_GUIDE";
    public static final String KEY_OPENED_FOR_DOWNLOAD = "OPENED_FOR_DOWNLOAD";

    /**
     * Whether a whole guide or a sub guide chapter is shown.
     */
    public enum DisplayMode {
        GUIDE,
        SUB_GUIDE
    }

    private DisplayMode mMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments must not be null. They are completed before super.onCreate, so the
        // superclass finds KEY_PARENT_CHAPTER when it runs.
        Bundle arguments = getArguments();
        ServerSideChapter subGuide = (ServerSideChapter) arguments.getSerializable(KEY_SUB_GUIDE);
        // The mode depends only on whether KEY_SUB_GUIDE is present.
        mMode = subGuide != null ? DisplayMode.SUB_GUIDE : DisplayMode.GUIDE;
        // The parent chapter is the sub guide, or the chapter standing for the whole guide.
        if (arguments.getSerializable(KEY_PARENT_CHAPTER) == null) {
            Guide guide = (Guide) arguments.getSerializable(KEY_GUIDE);
            // With no guide, the parent chapter stays null in GUIDE mode.
            ServerSideChapter guideChapter = guide != null ? guide.getSscEquivalent() : null;
            if (guideChapter != null) {
                // Its current view is the guide itself, as for a top-level chapter.
                guideChapter.setCurrentViewId(guide.getLocationId());
            }
            // Written only when absent, so a later onCreate with the same arguments keeps this
            // chapter.
            arguments.putSerializable(KEY_PARENT_CHAPTER, subGuide != null ? subGuide : guideChapter);
        }

        super.onCreate(savedInstanceState);

        // SUB_GUIDE needs a parent chapter and GUIDE needs a guide, or this line throws a
        // NullPointerException.
        setTitle(mMode == DisplayMode.SUB_GUIDE ? getParentChapter().getTitle() : getGuide().getName());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // In any other host the app bar and cover are left untouched.
        if (getActivity() instanceof GuideStartActivity) {
            GuideStartActivity activity = (GuideStartActivity) getActivity();
            // The chapter grid sits below the transparent app bar, on the guide color.
            activity.overlayAppBar(false);
            View appBarColor = activity.getAppBarColorView();
            if (appBarColor != null) {
                appBarColor.setBackgroundColor(activity.getPrimaryColor());
            }
            // The grid shows its own blurred cover.
            View fakeCover = activity.getFakeGuideStartBlurredImageView();
            if (fakeCover != null) {
                fakeCover.setVisibility(View.GONE);
            }
            View pendingUpdate = activity.getPendingUpdateIndicatorContainer();
            if (pendingUpdate != null) {
                pendingUpdate.setVisibility(hasPendingUpdate() ? View.VISIBLE : View.GONE);
                // Taps on the indicator are handled in onClick, which opens the guide download
                // screen.
                pendingUpdate.setOnClickListener(this);
            }
        }
    }

    /**
     * True when the listed guide has a major update newer than the downloaded one.
     */
    private boolean hasPendingUpdate() {
        // False when the guide is not in the current list, has no major update, or was never
        // downloaded. Equal dates count as up to date, because before() is strict.
        GuideDataModel dataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(getGuide().getGuideId());
        TransientGuide listedGuide = dataModel != null ? dataModel.getTransientGuide() : null;
        return listedGuide != null && listedGuide.hasMajorUpdate() && dataModel.getLastDownloadedGuide() != null
                && dataModel.getLastDownloadedGuide().before(listedGuide.getMajorUpdate());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pending_update_indicator_container) {
            startActivity(GuideDownloadActivity.newIntent(getGuide(), getActivity()));
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected List<ServerSideChapter> onLoadChildChapters(boolean initialLoading) {
        // Sub guides load through the superclass. A guide reads its own chapters, and a database
        // error yields an empty grid instead of an exception.
        if (mMode == DisplayMode.SUB_GUIDE) {
            return super.onLoadChildChapters(initialLoading);
        }
        try {
            return getGuide().getServerSideChapters();
        } catch (SQLException e) {
            e.printStackTrace();
            return Collections.emptyList();
        }
    }

    @Override
    protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
        super.onPostProcessDisplayItems(displayItems);
        // The guide's own grid offers the trip planner card (handled in onNonChapterSscDisplayItemClick).
        if (mMode == DisplayMode.GUIDE && !displayItems.isEmpty() && getResources().getBoolean(R.bool.enable_trip_planner)) {
            displayItems.add(new SscTripPlannerItem());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only a fragment that is still attached gets the search item.
        if (isAdded()) {
            menu.add(Menu.NONE, R.id.action_search, Menu.NONE, R.string.action_search)
                    .setIcon(android.R.drawable.ic_menu_search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // The mode is passed on so the search knows whether a whole guide or a sub guide is
            // shown.
            startActivity(TopLevelGuidePoiSearchActivity.newIntent(getGuide(), getParentChapter(), mMode, getActivity()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        IGuideTask task = event.getTask();
        // Chapters reload only for a screen opened for download, and only when the finished task
        // is this guide's successful install; all other tasks are ignored.
        if (getArguments().getBoolean(KEY_OPENED_FOR_DOWNLOAD)
                && task.getGuideId() == getGuide().getGuideId()
                && task.getTaskType() == IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL
                && task.isSuccess()) {
            startChapterLoading();
        }
    }
}
