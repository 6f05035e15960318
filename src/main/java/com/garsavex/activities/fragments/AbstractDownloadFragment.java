/*
 * Base class for screens that download or manage a guide's location maps. It reads the guide, its
 * name, the existing and available map entries, and a pending-task count from the arguments or
 * from saved state, and it writes the same keys back on save. While started, it is registered with
 * EventBus as a sticky subscriber. Starting a download or opening the manage dialog first stores
 * the chosen entry on the guide as its pending map entry. Subclasses must implement
 * updateExistingEntries.
 */
package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public abstract class AbstractDownloadFragment extends AbstractFragment {

    /**
     * These argument keys double as saved-state keys, so parseArguments can read either bundle the
     * same way.
     */
    public static final String ARG_GUIDE = "RedesignAbstractDownloadFragment_Guide";
    public static final String ARG_GUIDE_NAME = "RedesignAbstractDownloadFragment_GuideName";
    public static final String ARG_EXISTING_MAP_ENTRIES = "RedesignAbstractDownloadFragment_ExistingMapEntries";
    public static final String ARG_AVAILABLE_MAP_ENTRIES = "RedesignAbstractDownloadFragment_AvailableMapEntries";
    private static final String KEY_PENDING_DOWNLOADS = "KEY_PENDING_DOWNLOADS";

    protected Guide mGuide;
    protected String mGuideName;

    protected ArrayList<LocationMapEntry> mExistingMapEntries;
    protected ArrayList<LocationMapEntry> mAvailableMapEntries;

    /**
     * Changed only through the increment and decrement methods below; it has no lower bound, so
     * extra decrements make it negative.
     */
    private int mPendingTasks;

    /**
     * The entry is stored on the guide before the update/delete/cancel question is shown under a
     * fixed tag.
     */
    protected void showMapManageDialog(final LocationMapEntry mapEntry) {
        mGuide.setPendingMapEntry(mapEntry);
        final IDialogManager dialogManager = getDialogManager();
        final AlertDialogFragment dialogFragment = dialogManager.buildQuestion(getString(R.string.dialog_title_manage_map),
                getString(R.string.multiple_map_download_item_dialog_message, mapEntry.getName()),
                getString(R.string.data_mgmt_download_btn_update),
                getString(R.string.data_mgmt_download_btn_delete),
                getString(R.string.CANCEL));
        dialogManager.show(dialogFragment, "RedesignAbstractDownloadActivity_MapManageDialog");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArguments(savedInstanceState);
        // Because the instance is retained, its fields survive configuration changes along with
        // the fragment.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // registerSticky also delivers the last posted sticky event of each subscribed type right
        // away; unregistering in onStop limits delivery to the started period.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected Bundle parseArguments(Bundle savedInstanceState) {
        final Bundle args;
        // Saved state takes precedence over the original arguments when both exist.
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }
        mGuide = (Guide) args.getSerializable(ARG_GUIDE);
        mGuideName = args.getString(ARG_GUIDE_NAME);
        mExistingMapEntries = (ArrayList<LocationMapEntry>) args.getSerializable(ARG_EXISTING_MAP_ENTRIES);
        // A missing list is replaced with an empty one, so subclasses can iterate without null
        // checks.
        mExistingMapEntries = mExistingMapEntries == null ? new ArrayList<LocationMapEntry>() : mExistingMapEntries;
        mAvailableMapEntries = (ArrayList<LocationMapEntry>) args.getSerializable(ARG_AVAILABLE_MAP_ENTRIES);
        mAvailableMapEntries = mAvailableMapEntries == null ? new ArrayList<LocationMapEntry>() : mAvailableMapEntries;
        // Defaults to 0 when the key is absent, as it is in the initial arguments.
        mPendingTasks = args.getInt(KEY_PENDING_DOWNLOADS, 0);
        return args;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_GUIDE, mGuide);
        outState.putString(ARG_GUIDE_NAME, mGuideName);
        outState.putSerializable(ARG_EXISTING_MAP_ENTRIES, mExistingMapEntries);
        outState.putSerializable(ARG_AVAILABLE_MAP_ENTRIES, mAvailableMapEntries);
        outState.putInt(KEY_PENDING_DOWNLOADS, mPendingTasks);
    }

    protected abstract void updateExistingEntries();

    /**
     * The chosen entry travels to the service inside the guide: it is set as pending, then the
     * intent is built from the guide with the MAP_DOWNLOAD_INSTALL task type. This method does not
     * change the pending-task counter.
     */
    protected void downloadEntry(final LocationMapEntry mapEntry) {
        mGuide.setPendingMapEntry(mapEntry);
        final Intent i = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        getActivity().startService(i);
    }

    public void incrementPendingTasks() {
        mPendingTasks++;
    }

    public void decrementPendingTasks() {
        mPendingTasks--;
    }

    public int getPendingTaskCount() {
        return mPendingTasks;
    }
}
