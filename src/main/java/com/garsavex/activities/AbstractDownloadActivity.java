/*
 * Base screen for downloading and deleting a guide's maps. It restores a Guide from the saved
 * state or the start intent and hosts one fragment, picked by the subclass and tagged with its
 * simple class name. Map actions go to DownloadManagerService as start or cancel intents. The map
 * manage dialog's buttons reach mMapDialogOnClickListener through getOnClickListener, which starts
 * a download and install, starts a delete, or clears the pending map entry. That pending entry on
 * mGuide is the shared state: it is set before each start intent is built and read back when a
 * button is clicked.
 */
package com.garsavex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogFragmentCallbacks;
import com.garsavex.activities.fragments.AbstractDownloadFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

/**
 * Contains basic logic for downloading guides, maps and photos, dealing with dialogs for those events etc
 * Base class for Map, Photo and other downloads
 */
public abstract class AbstractDownloadActivity extends AbstractFragmentActivity implements IDialogFragmentCallbacks {
    /**
     * Dialog tags compared in getOnClickListener and getOnCancelListener to pick the map manage
     * listeners.
     */
    public static final String DIALOG_TAG_PROGRESS = "RedesignAbstractDownloadActivity_Progress";
    public static final String DIALOG_TAG_MAP_MANAGE = "RedesignAbstractDownloadActivity_MapManageDialog";

    /**
     * Non-null once parseArguments has returned. It carries the pending map entry that the dialog
     * listener and the service intents use.
     */
    protected Guide mGuide;
    protected String mGuideName;

    /**
     * Version string from resources. A map entry with this version whose lastUpdated is not below
     * its lastGenerated counts as up to date.
     */
    private String mSkobblerMaxVersion;

    /**
     * Builds an intent with no target component, so callers must set the class. Its keys match
     * those read in parseArguments, and the guide's title becomes mGuideName.
     */
    protected static Intent newIntent(Guide guide) {
        final Intent intent = new Intent();

        Bundle args = new Bundle();
        args.putSerializable("RedesignAbstractDownloadFragment_Guide", guide);
        args.putSerializable("RedesignAbstractDownloadFragment_GuideName", guide.getTitle());

        intent.putExtras(args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_download);
        mSkobblerMaxVersion = getString(R.string.zentatec_max_version);

        // A missing guide stops creation here, before the toolbar and the fragment are set up.
        parseArguments(savedInstanceState);

        Toolbar appBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(appBar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setupMainFragment();
    }

    /**
     * Parses arguments from bundle
     *
     * @param savedInstanceState
     */
    protected void parseArguments(Bundle savedInstanceState) {
        // When there is saved state, it takes precedence over the start intent's extras.
        final Bundle args = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        mGuide = (Guide) args.getSerializable("RedesignAbstractDownloadFragment_Guide");

        if (mGuide == null) {
            throw new IllegalArgumentException("You must provide Guide extra to this activity!");
        }

        // Falls back to the guide's name only when the key is absent, for example in intents not
        // built by newIntent.
        mGuideName = args.getString("RedesignAbstractDownloadFragment_GuideName", mGuide.getName());

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("RedesignAbstractDownloadFragment_Guide", mGuide);
        outState.putString("RedesignAbstractDownloadFragment_GuideName", mGuideName);
    }

    private void setupMainFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Class<? extends AbstractFragment> fragmentClass = getFragmentClass();

        // Looking the fragment up by tag first keeps a second copy from being added after
        // recreation, when the fragment manager has already restored the existing one.
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentClass.getSimpleName());
        if (fragment == null) {
            try {
                // Needs an accessible no-argument constructor. If instantiation fails, the error
                // is only logged and no fragment is shown.
                fragment = fragmentClass.newInstance();
                // The fragment gets the original start-intent extras, not the saved state.
                fragment.setArguments(getIntent().getExtras());

                fragmentManager
                        .beginTransaction()
                        .add(R.id.GuideDownloadActivity_MainFragmentContainer, fragment,
                                fragmentClass.getSimpleName())
                        .commit();
                // Running the transaction at once makes the fragment findable by its tag straight
                // away, which deleteMapEntry relies on.
                fragmentManager.executePendingTransactions();
            } catch (java.lang.InstantiationException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }

        }
    }

    protected abstract Class<? extends AbstractFragment> getFragmentClass();

    @Override
    public DialogInterface.OnClickListener getOnClickListener(String dialogFragmentTag) {
        TwLog.d(getClass(), "getOnClickListener: " + dialogFragmentTag);
        if (DIALOG_TAG_MAP_MANAGE.equals(dialogFragmentTag)) {
            return mMapDialogOnClickListener;
        } else {

            // Every other dialog gets a listener that only logs the pressed button. Inside it,
            // getClass() is the anonymous listener's class, not the activity's.
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TwLog.d(getClass(), "onClick, dialog: " + which);
                }
            };
        }
    }

    @Override
    public DialogInterface.OnDismissListener getOnDismissListener(String dialogFragmentTag) {
        // No dialog gets a dismiss listener from this activity.
        return null;
    }

    @Override
    public DialogInterface.OnCancelListener getOnCancelListener(String dialogFragmentTag) {
        // Cancelling any dialog but the map manage dialog, whose Delete button cancels it while
        // starting the delete, sends a cancel for the guide's remaining tasks to the download
        // service.
        if (DIALOG_TAG_MAP_MANAGE.equals(dialogFragmentTag)) {
            return null;
        }
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                TwLog.d(getClass(), "onCancel, dialog: " + dialog);
                // cancel other remaining tasks
                final Intent taskStartIntent = DownloadManagerService.prepareTaskCancelIntent(getActivity(), mGuide);
                getActivity().startService(taskStartIntent);
            }
        };
    }

    /**
     * Initiates downloading and installing of a map
     *
     * @param mapEntry
     */
    protected void downloadMapEntry(LocationMapEntry mapEntry) {
        // The map to act on travels on the guide itself, so it is set as the pending entry before
        // the guide goes into the start intent.
        mGuide.setPendingMapEntry(mapEntry);

        Intent taskStartIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide,
                IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL);
        getActivity().startService(taskStartIntent);
    }

    /**
     * Initiates deleting of a map
     *
     * @param mapEntry
     */
    protected void deleteMapEntry(LocationMapEntry mapEntry) {
        // TODO: figure out progress dialog logic for this case

        AbstractDownloadFragment fragment = (AbstractDownloadFragment) getSupportFragmentManager().findFragmentByTag(getFragmentClass().getSimpleName());
        // The fragment's pending-task count is raised only when the main fragment is found.
        // Without the fragment, the delete still starts.
        if (fragment != null) {
            fragment.incrementPendingTasks();
        }

        mGuide.setPendingMapEntry(mapEntry);
        // reset lastUpdated value of old mapEntry, so that new mapEntries download their data
        mapEntry.setLastUpdated(0);
        Intent taskStartIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide,
                IGuideTask.TaskType.MAP_DELETE);
        getActivity().startService(taskStartIntent);
    }

    /**
     * Reads the chosen map entry from mGuide, not from the dialog. The download and delete
     * branches both dereference it, so the pending entry must be set before the manage dialog is
     * shown.
     */
    private DialogInterface.OnClickListener mMapDialogOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            final LocationMapEntry mapEntry = mGuide.getPendingMapEntry();

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // positive button represents download action
                    AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
                    if (getNetworkManager().isActiveNetworkConnected()) {
                        // download map
                        if (!mSkobblerMaxVersion.equals(mapEntry.getVersion())
                                || mapEntry.getLastUpdated() < mapEntry.getLastGenerated()) {
                            downloadMapEntry(mapEntry);
                        } else {
                            getDialogManager().showInfo(getString(R.string.multiple_map_entry_update_not_necessary_title),
                                    getString(R.string.multiple_map_entry_update_not_necessary_message));
                        }

                    } else {
                        getDialogManager().showError(getString(R.string.common_network_error));
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // negative button represents delete action
                    deleteMapEntry(mapEntry);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                default:
                    // reset pending map entry if the neutral button or any other is pressed
                    mGuide.setPendingMapEntry(null);
            }
        }
    };
}
