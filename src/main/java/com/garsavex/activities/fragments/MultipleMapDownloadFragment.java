/*
 * Lists a guide's map entries for download and drives the dialogs for its map tasks. On creation,
 * updateExistingEntries finds the guide's location ids through the guide-map mappings and loads
 * the matching stored entries. It merges them with the available entries without duplicates and
 * moves the entry for the guide's own location into the list header as the main entry. Taps on the
 * header or a row go through onMapEntryClick, which either starts a download or opens the manage
 * dialog. Start, progress and finish events for this guide open, update and close one progress
 * dialog, and a successful finish reloads the entries.
 */
package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.adapters.MapDownloadListAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DateHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultipleMapDownloadFragment extends AbstractDownloadFragment implements AdapterView.OnItemClickListener {

    private TextView mMainEntrySubTitle;
    private View mMainEntryDownloadedCheck;
    private ListView mListView;
    /**
     * Entry whose locationId equals the guide's location id; it is shown in the header instead of
     * as a list row, and stays null when no entry matches.
     */
    private LocationMapEntry mMainEntry;
    private MapDownloadListAdapter mAdapter;
    private ProgressDialogFragment mProgressDialog;
    private List<LocationMapEntry> mCombinedEntries;
    /**
     * Entry whose download was last started from this fragment; the finish handler uses it to name
     * the map and then clears it.
     */
    private LocationMapEntry mPendingEntry;

    @Override
    protected void updateExistingEntries() {
        // A LinkedHashSet keeps stored entries first, then available entries the set does not
        // already hold by equals/hashCode, so the rows keep that order.
        Set<LocationMapEntry> entrySet = new LinkedHashSet<>();
        try {
            // This takes two queries: the mapping rows for this guide give location ids, and the
            // next query loads entries with those ids. For example, mappings for locations 3 and 7
            // yield the entries with locationId 3 or 7.
            List<LocationMapGuideMapping> mapGuideMappings = DBHelperFactory.getHelper().getLocationMapGuideMappingDao().queryBuilder().where().eq("guideId", mGuide.getGuideId()).query();
            int mapGuideMappingsCount = mapGuideMappings.size();
            List<Integer> locationIds = new ArrayList<>(mapGuideMappingsCount);
            for (LocationMapGuideMapping mapGuideMapping : mapGuideMappings) {
                locationIds.add(mapGuideMapping.getLocationId());
            }
            List<LocationMapEntry> existingEntryList = DBHelperFactory.getHelper().getLocationMapEntryDao().queryBuilder().where().in("locationId", locationIds).query();
            mExistingMapEntries = new ArrayList<>(existingEntryList);
        } catch (SQLException e) {
            mExistingMapEntries = new ArrayList<>();
            mCombinedEntries = new ArrayList<>();
            TwLog.e(getClass(), "Could not fetch entries!", e);
            return;
        }
        entrySet.addAll(mExistingMapEntries);
        entrySet.addAll(mAvailableMapEntries);
        mCombinedEntries = new ArrayList<>(entrySet);
        // The loop does not break, so if several entries share the guide's location id, the last
        // one becomes the main entry. mMainEntry is not reset here, so a match from an earlier
        // call remains when none is found now.
        for (LocationMapEntry availableEntry : mCombinedEntries) {
            if (availableEntry.getLocationId() == mGuide.getLocationId()) {
                mMainEntry = availableEntry;
            }
        }
        if (mMainEntry != null) {
            // Removed so the main entry appears only in the header section, never also as a row.
            mCombinedEntries.remove(mMainEntry);
        }
        mAdapter.setDataSource(mCombinedEntries);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header view, so the header count is subtracted. With one
        // header, tapping position 1 selects adapter item 0.
        LocationMapEntry item = mAdapter.getItem(position - mListView.getHeaderViewsCount());
        onMapEntryClick(item);
    }

    /**
     * Orientation is locked on both paths. A lastUpdated of 0 means the map is not installed, so
     * it is downloaded; otherwise the manage dialog opens.
     */
    private void onMapEntryClick(LocationMapEntry entry) {
        ActivityHelper.lockOrientation(getActivity());
        if (entry.getLastUpdated() == 0) { // installed maps have lastUpdated set
            mPendingEntry = entry;
            AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
            downloadEntry(entry);
        } else {
            showMapManageDialog(entry);
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.MultipleMapDownloadFragment_FullContainer) {
            // This listener is only attached in initFullDownloadSection, which runs only when
            // mMainEntry is non-null, so the main entry exists here.
            onMapEntryClick(mMainEntry);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MapDownloadListAdapter(getActivity());
        // The adapter must be created first, because updateExistingEntries hands it the combined
        // list.
        updateExistingEntries();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) findViewById(R.id.MultipleMapFragment_ListView);
        // The header is added before setAdapter, the order ListView requires on older Android
        // versions.
        initHeader();

        mAdapter.setDataSource(mCombinedEntries);

        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);

        return mContentView;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_multiple_map_download;
    }

    private void initHeader() {
        View header = getActivity().getLayoutInflater().inflate(R.layout.mupltiple_map_download_fragment_header, mListView, false);

        TextView individualDescriptionTv = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_IndividualDescriptionText);

        // With rows present, the text depends on whether a full-guide map exists; with no rows,
        // the description is hidden.
        if (!mCombinedEntries.isEmpty()) {
            String individualText = getString(mMainEntry != null
                    ? R.string.multiple_map_download_description_download_individual_maps
                    : R.string.multiple_map_download_description_download_no_full_available, mGuide.getName());
            individualDescriptionTv.setText(individualText);

        } else {
            individualDescriptionTv.setVisibility(View.GONE);
        }

        if (mMainEntry != null) {
            initFullDownloadSection(header);
        }

        // The header is added as non-selectable, so it never reaches onItemClick; taps on its full
        // container arrive through onClick instead.
        mListView.addHeaderView(header, null, false);
    }

    private void initFullDownloadSection(View header) {
        View fullContainer = header.findViewById(R.id.MultipleMapDownloadFragment_FullContainer);
        TextView fullDescriptionTv = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_FullDescriptionText);

        TextView mainEntryTitle = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_UpdateTitle);
        // These views are kept in fields so setMainDownloadSectionTexts can refresh them after a
        // task finishes. They are assigned only when a main entry exists, matching the null check
        // there.
        mMainEntrySubTitle = (TextView) header.findViewById(R.id.MultipleMapDownloadFragment_UpdateSubtitle);
        mMainEntryDownloadedCheck = header.findViewById(R.id.MultipleMapDownloadFragment_CheckDownloaded);

        mainEntryTitle.setText(mMainEntry.getName());

        fullContainer.setVisibility(View.VISIBLE);
        fullContainer.setOnClickListener(this);

        String text = getString(R.string.multiple_map_download_description_main_map_not_downloaded, mGuide.getName());
        fullDescriptionTv.setVisibility(View.VISIBLE);
        fullDescriptionTv.setText(text);

        setMainDownloadSectionTexts();
    }

    private void setMainDownloadSectionTexts() {

        if (mMainEntry != null) {
            // An installed map shows its last update date and the check mark. Otherwise the
            // readable file size is shown and the check is made INVISIBLE, so it still keeps its
            // layout space.
            if (mMainEntry.getLastUpdated() > 0) {
                long lastUpdatedTime = mMainEntry.getLastUpdated();
                String formattedDate = DateHelper.getFormattedDate(getActivity(), new Date(lastUpdatedTime));

                String subtitle = getString(R.string.data_mgmt_download_last_update, formattedDate);
                mMainEntrySubTitle.setText(subtitle);
                mMainEntryDownloadedCheck.setVisibility(View.VISIBLE);
            } else {
                String size = StringUtils.getReadableFileSize(mMainEntry.getFileSize(), "#");
                mMainEntrySubTitle.setText(size);
                mMainEntryDownloadedCheck.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskStartEvent event) {
        if (event.getTask().getGuideId() == mGuide.getGuideId()) {
            // The guide's pending map entry names the map in the message for the two map task
            // types; other task types keep the generic wait texts set below.
            LocationMapEntry mapEntry = mGuide.getPendingMapEntry();
            // The sticky event is removed so it is not delivered again when the fragment
            // re-registers with the bus.
            EventBus.getDefault().removeStickyEvent(event);
            String title = getString(R.string.dialog_wait_title);
            String message = getString(R.string.dialog_wait_text);
            String cancelTitle = getString(R.string.dialog_cancel);


            switch (event.getTask().getTaskType()) {
                case MAP_DOWNLOAD_INSTALL:
                    title = getString(R.string.guide_download_download_maps);
                    message = getString(R.string.service_download_map, mapEntry.getName());
                    break;
                case MAP_DELETE:
                    title = getString(R.string.guide_download_delete_maps);
                    message = getString(R.string.dialog_delete_map, mapEntry.getName());
                    break;
            }

            IDialogManager dialogManager = getDialogManager();
            // The dialog's maximum is 100, the scale on which progress events set the task
            // progress later.
            mProgressDialog = dialogManager.buildProgress(title, message, 100, cancelTitle);
            dialogManager.show(mProgressDialog, "RedesignAbstractDownloadActivity_Progress");
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        // The getActivity check skips finish events that arrive while the fragment is detached,
        // since getString and the dialog manager need an activity.
        if (event.getTask().getGuideId() == mGuide.getGuideId() && getActivity() != null) {
            EventBus.getDefault().removeStickyEvent(event);

            // Only a dialog opened by this fragment's start handler is dismissed, and the field is
            // cleared so later progress events do nothing.
            if (mProgressDialog != null) {
                getDialogManager().dismissDialog();
                mProgressDialog = null;
            }

            if (event.getTask().isSuccess()) {
                if (event.getTask().getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL && mPendingEntry != null) {
                    getDialogManager().showInfo(getString(R.string.service_download_map_done, mPendingEntry.getName()));
                    // The install set lastUpdated on this listed entry itself (the guide's pending
                    // entry); the stored record listed from now on carries it, and the delete
                    // resets only that record, so the listed entry shows as not downloaded again.
                    mPendingEntry.setLastUpdated(0);
                    mPendingEntry = null;
                }
                // This runs only on success: entries are reloaded from the database and the header
                // texts are refreshed. On failure the list stays as it was.
                updateExistingEntries();
                setMainDownloadSectionTexts();

            }
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskProgressEvent event) {
        if (event.getTask().getGuideId() == mGuide.getGuideId()) {
            EventBus.getDefault().removeStickyEvent(event);

            if (mProgressDialog != null) {
                // Progress events that arrive before a start event has opened the dialog are
                // consumed but not shown.
                mProgressDialog.setProgress(event.getTask().getProgress());
            }
        }
    }
}
