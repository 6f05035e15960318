/*
 * Shows a download-management screen for one guide, with sections for updating guide data,
 * downloading or managing its offline maps, downloading photos or everything at once, and deleting
 * the guide. The update, full-download and delete actions raise a pending-task counter and send
 * task intents to DownloadManagerService. The service's start, progress and finish events arrive
 * through EventBus on the main thread, where this fragment shows, advances and dismisses a single
 * progress dialog and refreshes the labels. Available map entries are fetched from the network,
 * while installed entries and the photo count are read from the database, the latter on a
 * background task that reports back through its own event. mPhotosSize and mMapSize feed the size
 * estimate in the full-download section, so that section is re-rendered whenever either is set.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MultipleMapDownloadActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnGuideDeletedTask;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.AvailableMapsRequest;
import com.garsavex.network.api.AvailableMapsResponse;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The public onEventMainThread methods follow EventBus naming, so matching posted events are
 * delivered to them on the main thread; the fragment also listens for network status to retry the
 * map fetch after a reconnect.
 */
public class GuideDownloadFragment extends AbstractDownloadFragment implements NetworkStatusListener {


    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_guide_download;
    }

    /**
     * Rough guide download sizes in bytes, picked by location type in getAverageGuideSize; 5 * 1e6
     * is a double cast to long, giving 5,000,000.
     */
    private static final long AVERAGE_CITY_GUIDE_SIZE_BYTES = (long) (5 * 1e6);
    private static final long AVERAGE_REGION_GUIDE_SIZE_BYTES = (long) (15 * 1e6);
    private static final long AVERAGE_COUNTRY_GUIDE_SIZE_BYTES = (long) (50 * 1e6);


    private Button mUpdateButton;
    /**
     * Download state of this guide taken from the current guide list; null makes onCreateView
     * finish the activity, and it is reloaded after each finished task for this guide.
     */
    private GuideDataModel mGuideDataModel;

    private Button mMapDownloadButton;
    private Button mDownloadAllButton;

    private TextView mGuideUpdateSubtitle;
    private TextView mMapDownloadSubtitle;
    private TextView mDownloadAllTitle;
    private TextView mDownloadAllSubtitle;
    private ImageView mCoverImage;
    /**
     * The one progress dialog shared by all tasks of this guide: built on the first start event
     * while null and reused afterwards, then cleared on a finish event or when the view is
     * destroyed.
     */
    private ProgressDialogFragment mProgressDialog;

    /**
     * Estimated photo bytes: number of locations with images times the average card JPEG size; 0
     * means not yet known, which makes onStart run the count query and hides the size in the
     * photos-only subtitle.
     */
    private long mPhotosSize;
    /**
     * Set only when the fetch returns exactly one entry for this guide's location; otherwise it
     * stays 0 and adds nothing to the full-download estimate.
     */
    private long mMapSize;

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        // The view may be null, in which case the background tint is skipped but the model check
        // below still runs.
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            final View controlContainer = view.findViewById(R.id.GuideDownloadFragment_ControlContainer);
            final int primaryHeaderBackgroundColor = ContextCompat.getColor(getActivity(), R.color.primary_header_background_color);
            // Tints the control area with the header colour at 0.8 alpha.
            controlContainer.setBackgroundColor(ColorManager.getWithAlpha(primaryHeaderBackgroundColor, 0.8F));
        }

        // The model must be loaded before initViews, because the update and full-download sections
        // read it.
        refreshGuideDataModel();

        // With no model for this guide the screen cannot render its sections, so the problem is
        // logged, a toast is shown and the activity is closed.
        if (mGuideDataModel == null) {
            CrashLogger.getInstance().logException(new IllegalStateException("Trying to open guide data management screen while the guide state is unknown! Guide: " + mGuide + ". Is recreated after configuration change: " + (savedInstanceState != null)));
            showGenericErrorToast();
            getActivity().finish();
        } else {
            initViews();
            // The status listener is added only on the success path; onDestroyView removes it in
            // every case.
            getNetworkManager().addStatusListener(this);
        }
        return view;
    }


    @Override
    public void onDestroyView() {
        // Dismisses only when our dialog is the one the shared dialog manager is currently
        // showing, so another dialog is not closed.
        if (mProgressDialog != null && getDialogManager().isCurrentDialog(mProgressDialog)) {
            getDialogManager().dismissDialog();
        }
        mProgressDialog = null;

        getNetworkManager().removeStatusListener(this);

        // Cancels any pending cover load for the view being torn down.
        Glide.clear(mCoverImage);

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Fetches only when connected and nothing has been fetched yet; otherwise the map section
        // is rendered from the entries already known, with installed entries re-read from the
        // database.
        if (getNetworkManager().isActiveNetworkConnected()
                && mAvailableMapEntries.isEmpty()) {
            fetchMapEntries();
        } else {
            setMapDownloadSection();
        }

        // Queried on each start until a non-zero size has been computed, so a guide with no images
        // re-runs the query every time; the result comes back as
        // NumberOfLocationsWithImagesRetrievedEvent.
        if (mPhotosSize == 0) {
            new GetNumberOfLocationsWithImagesTask(mGuide.getGuideId(), getLanguage()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void initViews() {
        initCoverImage();
        initDescriptionLabel();
        initUpdateSection();
        initDeleteSection();
    }

    private void initCoverImage() {
        mCoverImage = (ImageView) findViewById(R.id.GuideDownloadFragment_Cover);

        // PhotoManager builds the cover path and chooses the disk cache strategy for that path.
        final String coverUrl = PhotoManager.getGuideCoverImagePath(getActivity(), mGuide.getGuideId());
        Glide.with(getApplicationContext())
                .load(coverUrl)
                .asBitmap()
                .diskCacheStrategy(PhotoManager.getDiskCacheStrategy(coverUrl))
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning false keeps Glide's default failure handling.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false keeps Glide's default handling, so the fade-in still
                        // runs; the view's background is removed 1000 ms after the bitmap is
                        // ready.
                        ViewHelper.removeViewBackgroundWithDelay(mCoverImage, 1000);
                        return false;
                    }
                })
                .animate(R.anim.fade_in)
                .into(mCoverImage);
    }

    private void initDeleteSection() {
        // A boolean resource switches the whole delete section on or off.
        boolean isDeleteEnabled = getResources().getBoolean(R.bool.enable_guide_deletion);
        if (!isDeleteEnabled) {
            findViewById(R.id.GuideDownloadFragment_DeleteContainer).setVisibility(View.GONE);
        } else {
            final Button deleteButton = (Button) findViewById(R.id.GuideDownloadFragment_Button_Delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDeleteButtonClicked();
                }
            });
        }
    }

    private void onDeleteButtonClicked() {
        final AlertDialogFragment fragment = getDialogManager().showQuestion(
                getString(R.string.guide_menu_delete),
                getString(R.string.data_mgmt_confirm_delete_all),
                getString(R.string.dialog_yes),
                getActivity().getString(R.string.dialog_no)
        );
        fragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive answer deletes; the count is raised before the service starts
                // so the resulting start event passes the pending-count check in the handlers.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    incrementPendingTasks();
                    final Intent serviceIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.GUIDE_DELETE);
                    getActivity().startService(serviceIntent);
                }
            }
        });

    }

    private void initUpdateSection() {
        mUpdateButton = (Button) findViewById(R.id.GuideDownloadFragment_Button_Update);
        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsManager.getInstance().logUpdateGuideClicked(mGuide);
                if (!isNetworkUnavailableWithAlert()) {
                    startGuideUpdate();
                }
            }
        });
        final NetworkManager manager = getNetworkManager();
        // Fetches only when the manager reports CONNECTED and the active network is connected;
        // onStatusChanged covers a connection that arrives later.
        if (mAvailableMapEntries.isEmpty() && NetworkManagerInterface.Status.CONNECTED.equals(manager.getStatus()) && manager.isActiveNetworkConnected()) {
            fetchMapEntries();
        }

        mMapDownloadButton = (Button) findViewById(R.id.GuideDownloadFragment_Button_Map);
        mDownloadAllButton = (Button) findViewById(R.id.GuideDownloadFragment_Button_Full);
        mGuideUpdateSubtitle = (TextView) findViewById(R.id.GuideDownloadFragment_UpdateSubtitle);
        mMapDownloadSubtitle = (TextView) findViewById(R.id.GuideDownloadFragment_MapSubtitle);
        mDownloadAllTitle = (TextView) findViewById(R.id.GuideDownloadFragment_FullTitle);
        mDownloadAllSubtitle = (TextView) findViewById(R.id.GuideDownloadFragment_FullSubtitle);
        // These calls write to the views looked up just above, so they must come after the
        // findViewById lines.
        setLastUpdatedLabelText();
        setMapDownloadSection();
        setFullDownloadSection();
        refreshUpdateButton();
    }

    private void refreshUpdateButton() {
        TransientGuide listedGuide = mGuideDataModel.getTransientGuide();
        // The button is highlighted only when the listing has a major update and the last
        // downloaded guide compares as earlier than it; with no listed guide the plain style is
        // used.
        if (listedGuide != null && listedGuide.hasMajorUpdate() && mGuideDataModel.getLastDownloadedGuide().compareTo(listedGuide.getMajorUpdate()) == -1) {
            mUpdateButton.setBackgroundResource(R.drawable.selector_button_raised_dark_accent_secondary);
        } else {
            mUpdateButton.setBackgroundResource(R.drawable.selector_button_raised_dark);
        }
    }

    private void startPhotoUpdate() {
        // Each start method raises the pending count by one and sends one task type for this
        // guide, so the event handlers accept the task's events.
        incrementPendingTasks();
        final Intent serviceIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.IMAGES_DOWNLOAD);
        getActivity().startService(serviceIntent);
    }

    private void startStreetIndexUpdate() {
        incrementPendingTasks();
        final Intent serviceIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.STREET_INDEX_DOWNLOAD_INSTALL);
        getActivity().startService(serviceIntent);
    }

    private void startFacilitiesUpdate() {
        incrementPendingTasks();
        final Intent serviceIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.FACILITIES_DOWNLOAD_INSTALL);
        getActivity().startService(serviceIntent);
    }

    private void startGuideUpdate() {
        incrementPendingTasks(); //counts the guide task itself; the sub-tasks below count their own
        startStreetIndexUpdate();
        startFacilitiesUpdate();
        // The guide task is sent after the street index and facilities tasks, each of which has
        // already counted itself.
        final Intent serviceIntent = DownloadManagerService.prepareTaskStartIntent(getActivity(), mGuide, IGuideTask.TaskType.GUIDE_DOWNLOAD_INSTALL);
        // The service receives Mode.update under the download_mode extra.
        serviceIntent.putExtra("download_mode", Mode.update);
        getActivity().startService(serviceIntent);
    }

    private boolean isNetworkUnavailableWithAlert() {
        boolean result = false;
        final NetworkManager networkManager = getNetworkManager();
        // Any status other than CONNECTED shows the offline alert and returns true; callers go on
        // only when it returns false.
        if (networkManager.getStatus() != NetworkManagerInterface.Status.CONNECTED) {
            showOfflineAlert();
            result = true;
        }
        return result;
    }

    private void setMapDownloadSection() {
        if (!isViewDestroyed()) {
            // Reloads installed entries first, so hasDownloadedMaps reflects maps installed since
            // the last render.
            updateExistingEntries();
            final boolean hasDownloadedMaps = !mExistingMapEntries.isEmpty();
            //check for guide map locations in database
            long guideMappingCount = 0;
            try {
                // Exactly one guide-to-map mapping makes a single-map guide; a failed query leaves
                // the count at 0, so the section falls back to the multi-map Manage mode.
                guideMappingCount = DBHelperFactory.getHelper().getLocationMapGuideMappingDao().queryBuilder().where().eq("guideId", mGuide.getGuideId()).countOf();
            } catch (SQLException e) {
                TwLog.e(getClass(), "Could not check for guide map locations in database!", e);
            }

            final boolean isSingleMapGuide = guideMappingCount == 1;

            LocationMapEntry singleMap = null;

            // An installed map whose location id equals the guide id is preferred; the available
            // list is searched only when none is installed, so an installed map's date and size
            // win.
            for (LocationMapEntry entry : mExistingMapEntries) {
                if (entry.getLocationId() == mGuide.getGuideId()) {
                    singleMap = entry;
                    break;
                }
            }

            if (singleMap == null) {
                for (LocationMapEntry entry : mAvailableMapEntries) {
                    if (entry.getLocationId() == mGuide.getGuideId()) {
                        singleMap = entry;
                        break;
                    }
                }
            }

            // Effectively final copy so the click listener can capture it.
            final LocationMapEntry matchedMap = singleMap;

            if (isSingleMapGuide) {
                setSingleMapUpdateSection(singleMap);
            } else {
                // Multi-map guides show no subtitle and always offer Manage, which opens the
                // multiple-map screen.
                mMapDownloadSubtitle.setText("");
                mMapDownloadButton.setText(R.string.common_manage);
            }


            mMapDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasDownloadedMaps || isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) { //show alert only if user had no maps before and offline
                        if (isSingleMapGuide) {
                            AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
                            // The entry matched to this guide is used, else the guide's only
                            // map; until one is known the click does nothing.
                            final LocationMapEntry mapEntry = matchedMap != null ? matchedMap
                                    : !mExistingMapEntries.isEmpty() ? mExistingMapEntries.get(0)
                                    : !mAvailableMapEntries.isEmpty() ? mAvailableMapEntries.get(0) : null;
                            if (mapEntry == null) {
                                return;
                            }
                            // A zero last-updated time is taken as not installed, so the click
                            // downloads the entry directly; any other value opens the manage
                            // dialog.
                            if (mapEntry.getLastUpdated() == 0) {
                                downloadEntry(mapEntry);
                            } else {
                                showMapManageDialog(mapEntry);
                            }
                        } else {
                            startMultipleMapDownloadActivity();
                        }
                    }
                }
            });
        }
    }

    private void startMultipleMapDownloadActivity() {
        // Passes a new list holding the available entries rather than the fragment's own list.
        final Intent intentNewMapsActivity = MultipleMapDownloadActivity.newIntent(mGuide, new ArrayList<>(mAvailableMapEntries), getActivity());
        startActivity(intentNewMapsActivity);
    }

    private void setSingleMapUpdateSection(LocationMapEntry singleMap) {
        // A missing map yields 0, which suppresses the date; the button reads Manage only when a
        // date exists, Download otherwise.
        final long mapLastUpdatedTime = singleMap != null ? singleMap.getLastUpdated() : 0;

        final String mapSubtitle;
        final String mapDownloadSize;
        final String mapUpdatedTime = mapLastUpdatedTime != 0 ? getFormattedDate(new Date(mapLastUpdatedTime)) : null;
        if (singleMap != null) {
            mapDownloadSize = StringUtils.getReadableFileSize(singleMap.getFileSize(), "#");
        } else {
            mapDownloadSize = null;
        }

        mMapDownloadButton.setText(mapUpdatedTime != null ? R.string.common_manage : R.string.data_mgmt_download_btn_download);

        // Example: with a size and a date the subtitle is "~<size> | <last update text>", with a
        // size only "~<size>", and with no map it is empty.
        mapSubtitle = (mapDownloadSize != null ? "~" + mapDownloadSize : "")
                + ((mapDownloadSize != null && mapUpdatedTime != null) ? " | " : "")
                + ((mapUpdatedTime != null) ? getString(R.string.data_mgmt_download_last_update, mapUpdatedTime) : "");
        mMapDownloadSubtitle.setText(mapSubtitle);
    }

    private void setFullDownloadSection() {
        if (!isViewDestroyed()) {

            mDownloadAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Decided at click time, so a fetch that finished after setup is used: one
                    // available map downloads guide data, map and photos, and any other count,
                    // including none, downloads only photos.
                    boolean isSingleMapLocation = mAvailableMapEntries.size() == 1;
                    if (isSingleMapLocation) {
                        AnalyticsManager.getInstance().logDownloadFullGuideClicked(mGuide);
                    } else {
                        AnalyticsManager.getInstance().logDownloadPhotosClicked(mGuide);
                    }
                    if (!isNetworkUnavailableWithAlert()) {
                        if (isSingleMapLocation) {
                            // startGuideUpdate also queues the street index and facilities tasks,
                            // so a full download starts guide data, street index, facilities, the
                            // map and the photos.
                            startGuideUpdate();
                            startMapUpdate();
                        }
                        startPhotoUpdate();
                    }
                }
            });

            final TextView downloadTitle = mDownloadAllTitle;

            final Date photosDownloaded = mGuideDataModel != null ? mGuideDataModel.getLastDownloadedPhotos() : null;

            if (mAvailableMapEntries.size() > 1) { // several maps: this section only offers the photos
                downloadTitle.setText(R.string.guide_download_download_images);
                // A previous photo download switches the button to Update; otherwise it keeps the
                // text from the layout.
                if (photosDownloaded != null) {
                    mDownloadAllButton.setText(R.string.data_mgmt_download_btn_update);
                }

                // Example: with a size and a date this reads "~<size> | <last update text>", with
                // a size only "~<size>", and with neither it is blank.
                mDownloadAllSubtitle.setText(
                        (mPhotosSize != 0 ? "~" + StringUtils.getReadableFileSize(mPhotosSize, "#") : "")
                                + ((photosDownloaded != null && mPhotosSize != 0) ? " | " : "")
                                + ((photosDownloaded != null) ? getString(R.string.data_mgmt_download_last_update, getFormattedDate(photosDownloaded)) : "")
                );

            } else {
                // Only when exactly one map is installed does its date count; otherwise
                // mapDownloaded stays null and no last-update line is added.
                final long lastUpdatedSingleMap = mExistingMapEntries != null && mExistingMapEntries.size() == 1 ? mExistingMapEntries.get(0).getLastUpdated() : 0;

                final Date mapDownloaded = lastUpdatedSingleMap != 0 ? new Date(lastUpdatedSingleMap) : null;
                final Date lastDownloadedGuide = mGuideDataModel != null ? mGuideDataModel.getLastDownloadedGuide() : null;

                // Estimate = average guide size + photos + map; for a city with 2,000,000 photo
                // bytes and a 30,000,000-byte map this is 5,000,000 + 2,000,000 + 30,000,000 =
                // 37,000,000 bytes before formatting.
                String subtitle = getString(R.string.guide_download_full_download_subtitle, StringUtils.getReadableFileSize(getAverageGuideSize() + mPhotosSize + mMapSize, "#"));
                // A date and the Update label appear only when guide, photos and map were all
                // downloaded; sorting ascending and taking the first element gives the oldest of
                // the three dates.
                if (lastDownloadedGuide != null && photosDownloaded != null && mapDownloaded != null) {
                    final List<Date> dateList = Arrays.asList(photosDownloaded, mapDownloaded, lastDownloadedGuide);
                    Collections.sort(dateList);
                    subtitle += "\n" + getString(R.string.data_mgmt_download_last_update, getFormattedDate(dateList.get(0)));
                    mDownloadAllButton.setText(R.string.data_mgmt_download_btn_update);
                }
                downloadTitle.setText(R.string.guide_download_full_download);
                mDownloadAllSubtitle.setText(subtitle);
            }

        }
    }

    private long getAverageGuideSize() {
        long result;
        // CITY and COUNTRY have their own sizes; every other location type uses the region
        // estimate.
        switch (mGuide.getLocationType()) {
            case CITY:
                result = AVERAGE_CITY_GUIDE_SIZE_BYTES;
                break;
            case COUNTRY:
                result = AVERAGE_COUNTRY_GUIDE_SIZE_BYTES;
                break;
            default:
                result = AVERAGE_REGION_GUIDE_SIZE_BYTES;
        }
        return result;
    }

    private void startMapUpdate() {
        // Only a single available map is downloaded here; with zero or several maps the full
        // download leaves maps out.
        if (mAvailableMapEntries.size() == 1) {
            incrementPendingTasks();
            downloadEntry(mAvailableMapEntries.get(0));
        }
    }

    private void setLastUpdatedLabelText() {
        if (!isViewDestroyed()) {
            final Date updated = mGuideDataModel.getLastDownloadedGuide();
            // Example: a city guide shows "~<formatted 5,000,000 bytes> | " followed by the
            // last-update text, or nothing after the separator when the guide was never
            // downloaded.
            final String timeSubtitle = "~" + StringUtils.getReadableFileSize(getAverageGuideSize(), "#") + " | " + (updated != null ? getString(R.string.data_mgmt_download_last_update, getFormattedDate(updated)) : "");
            mGuideUpdateSubtitle.setText(timeSubtitle);
        }
    }

    private String getFormattedDate(Date updated) {
        // Adds the default zone's offset at that instant to the millisecond value, e.g. 7,200,000
        // ms for a +2 h zone, then formats with the device's date format.
        final Date localDate = new Date(updated.getTime() + TimeZone.getDefault().getOffset(updated.getTime()));
        return DateFormat.getDateFormat(getActivity()).format(localDate);
    }

    private void refreshGuideDataModel() {
        // The lookup is by guide id and may yield null, which onCreateView treats as fatal for the
        // screen.
        mGuideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());
    }

    private void initDescriptionLabel() {
        // A name passed in the arguments takes precedence; the guide's own name is the fallback.
        final String guideName = getArguments().getString("RedesignAbstractDownloadFragment_GuideName", mGuide.getName());
        final TextView descriptionTv = (TextView) findViewById(R.id.GuideDownloadFragment_DescriptionText);
        descriptionTv.setText(getString(R.string.guide_download_description_template, guideName));
    }

    public void onEventMainThread(GuideTaskEvent.TaskStartEvent event) {
        // Start events are ignored while no task from this screen is pending.
        if (getPendingTaskCount() > 0) {
            // Orientation stays locked while tasks run; a finish event for this guide unlocks it.
            ActivityHelper.lockOrientation(getActivity());
            TwLog.d(getClass(), "DataController task started, guideId: " + event.getTask().getGuideId() + " taskType: " + event.getTask().getTaskType());

            if (event.getTask().getGuideId() == mGuide.getGuideId()) {

                // Removing the sticky event stops EventBus from delivering it again to a later
                // sticky subscriber.
                EventBus.getDefault().removeStickyEvent(event);

                String title = getString(R.string.dialog_wait_title);
                String message = getString(R.string.dialog_wait_text);
                String cancelTitle = getString(R.string.dialog_cancel);
                // Defaults apply to task types not listed below; street index, facilities and
                // guide tasks get an indeterminate dialog, the rest a bar from 0 to 100.
                boolean isIndeterminate = false;

                switch (event.getTask().getTaskType()) {
                    case STREET_INDEX_DOWNLOAD_INSTALL:
                    case FACILITIES_DOWNLOAD_INSTALL: {
                        title = getString(R.string.service_download_dialog_guide_update_title);
                        message = getString(R.string.service_download_guide_node_index_database_started, mGuide.getTitle());
                        isIndeterminate = true;
                        break;
                    }
                    case GUIDE_DOWNLOAD_INSTALL: {
                        title = getString(R.string.service_download_dialog_guide_update_title);
                        message = getString(R.string.update_guide_progress_detail);
                        isIndeterminate = true;
                        break;
                    }
                    case GUIDE_DELETE: {
                        title = getString(R.string.guide_menu_delete);
                        message = getString(R.string.dialog_delete_guide, mGuide.getName());
                        cancelTitle = null;
                        break;
                    }
                    case IMAGES_DOWNLOAD: {
                        title = getString(R.string.guide_download_download_images);
                        message = getString(R.string.service_download_photo, mGuide.getName());
                        break;
                    }
                    case MAP_DOWNLOAD_INSTALL: {
                        title = getString(R.string.guide_download_download_maps);
                        message = getString(R.string.service_download_map, mGuide.getName());
                        break;
                    }
                }

                final IDialogManager dialogManager = getDialogManager();
                // The dialog is built only while null, so its title, message and mode come from
                // the first task that started; later start events only show it again.
                if (mProgressDialog == null) {
                    // Passes -1 as the maximum for indeterminate tasks and 100 otherwise; the user
                    // cannot dismiss it by back or outside touch.
                    mProgressDialog = dialogManager.buildProgress(title, message, isIndeterminate ? -1 : 100, cancelTitle);
                    mProgressDialog.setCancelable(false);
                }

                dialogManager.show(mProgressDialog, "RedesignAbstractDownloadActivity_Progress");
            }
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
        // Every finish event while the count is positive lowers it, including events for another
        // guide; only this guide's tasks change the screen.
        if (getPendingTaskCount() > 0) {

            decrementPendingTasks();

            final String msg = "GuideDownload task finished, guideId: " + event.getTask().getGuideId() + " taskType: " + event.getTask().getTaskType();
            TwLog.d(getClass(), msg);

            if (event.getTask().getGuideId() == mGuide.getGuideId()) {

                EventBus.getDefault().removeStickyEvent(event);

                // Reloaded before the UI updates so the full-download section, the last-updated
                // label and the update button see the new dates.
                refreshGuideDataModel();

                // UI work happens only while attached; the model refresh above runs in any case.
                if (isAdded()) {

                    ActivityHelper.unlockOrientation(getActivity());
                    // The dialog closes on the first finish of this guide's task even if other
                    // tasks are still pending; a following start event builds a new one.
                    if (mProgressDialog != null) {
                        getDialogManager().dismissDialog();
                        mProgressDialog = null;
                    }

                    // A failed task only closes the dialog and unlocks orientation; no message or
                    // label change follows.
                    if (event.getTask().isSuccess()) {
                        setFullDownloadSection();
                        switch (event.getTask().getTaskType()) {
                            case MAP_DELETE: {
                                break;
                            }
                            case MAP_DOWNLOAD_INSTALL: {
                                getDialogManager().showInfo(getString(R.string.service_download_map_done, mGuide.getName()));
                                break;
                            }
                            case GUIDE_DOWNLOAD_INSTALL: {
                                setLastUpdatedLabelText();
                                refreshUpdateButton();
                                getDialogManager().showInfo(getString(R.string.service_download_guide_done));
                                break;
                            }
                            case IMAGES_DOWNLOAD: {
                                getDialogManager().showInfo(mGuide.isCity() ? getString(R.string.service_full_download_guide_done) : getString(R.string.service_download_photo_done, mGuide.getName()));
                                break;
                            }
                            case GUIDE_DELETE: {
                                // The deletion follow-up runs on the thread pool with the hosting
                                // activity, which is cast to AbstractFragmentActivity.
                                new OnGuideDeletedTask(mGuide, (AbstractFragmentActivity) getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            }
                        }
                        // Map changes also re-render the map section, which re-reads installed
                        // entries from the database.
                        if (event.getTask().getTaskType() == IGuideTask.TaskType.MAP_DOWNLOAD_INSTALL
                                || event.getTask().getTaskType() == IGuideTask.TaskType.MAP_DELETE) {
                            setMapDownloadSection();
                        }
                    }
                }
            }
        }
    }

    public void onEventMainThread(GuideTaskEvent.TaskProgressEvent event) {
        if (getPendingTaskCount() > 0) {
            // Progress is applied only for this guide and only when the dialog exists,
            // indeterminate dialogs included.
            if (event.getTask().getGuideId() == mGuide.getGuideId()) {
                EventBus.getDefault().removeStickyEvent(event);
                TwLog.d(getClass(), "DataController task progress updated, guideId: " + event.getTask().getGuideId() + " progress: " + event.getTask().getProgress() + " taskType: " + event.getTask().getTaskType());
                if (mProgressDialog != null) {
                    mProgressDialog.setProgress(event.getTask().getProgress());
                }
            }
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void onEventMainThread(NumberOfLocationsWithImagesRetrievedEvent event) {
        // A result that arrives after the view is gone is dropped, leaving mPhotosSize at 0 so the
        // next onStart queries again.
        if (!isViewDestroyed()) {
            // Example: 200 locations with images at an average of 50,000 bytes per JPEG give
            // 10,000,000 bytes.
            mPhotosSize = event.numberOfLocations * PhotoManager.getInstance().getStandardCardImageFormat().getJpegImageAverageSizeBytes();
            setFullDownloadSection();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        TwLog.d(getClass(), "dialog cancelled: " + dialog);
        // Sends a cancel intent for this guide's tasks to the service, only while an activity is
        // available to build it.
        if (getActivity() != null /*the activity may already be gone*/) {

            final Intent serviceIntent = DownloadManagerService.prepareTaskCancelIntent(getActivity(), mGuide);
            getActivity().startService(serviceIntent);
        }
    }

    private void fetchMapEntries() {
        // Asks for the maps of the guide's location in the app language, narrowed by the provider
        // id and maximum map version query parameters.
        final AvailableMapsRequest request = new AvailableMapsRequest(getActivity(), LanguageManager.getInstance().getAppLanguage(), mGuide.getLocationId());
        request.addQueryParams("map_provider_id", MapProviderFactory.MapProviderName.ZENTATEC.getId());
        request.addQueryParams("map_version", getString(R.string.zentatec_max_version));


        // The waiting dialog covers the request; onFinish while attached, onError and onCancel
        // each dismiss it.
        showWaitingDialog();

        getAsync(request, new ConnectionListener<AvailableMapsResponse>() {
            @Override
            public void onStart(Request<AvailableMapsResponse> request) { // not used
            }

            @Override
            public void onFinish(Request<AvailableMapsResponse> request, AvailableMapsResponse response) {
                if (isAdded()) {
                    // Entries are stored even when the API status is not OK, but the sections are
                    // re-rendered only on OK.
                    mAvailableMapEntries = new ArrayList<>(response.getEntries());
                    dismissWaitingDialog();
                    if (!isViewDestroyed() && response.isApiStatusOK()) {
                        Runnable onUiTask = new Runnable() {
                            @Override
                            public void run() {
                                // The map size counts toward the full-download estimate only for a
                                // single entry of the guide's own location; one 30,000,000-byte
                                // entry adds 30,000,000.
                                if (mAvailableMapEntries.size() == 1 && mAvailableMapEntries.get(0).getLocationId() == mGuide.getLocationId()) {
                                    mMapSize = mAvailableMapEntries.get(0).getFileSize();
                                }
                                setMapDownloadSection();
                                setFullDownloadSection();
                            }
                        };
                        // Rendering the sections touches views, so it is posted with
                        // runOnUiThread.
                        runOnUiThread(onUiTask);
                    }
                }
            }

            @Override
            public void onError(Request<AvailableMapsResponse> request, Exception exception) {
                dismissWaitingDialog();
                TwLog.e(getClass(), "Request failed! Cause: ", exception);
            }

            @Override
            public void onCancel(Request<AvailableMapsResponse> request) {
                dismissWaitingDialog();
                TwLog.w(getClass(), "Request cancelled!");
            }
        });
    }


    @Override
    public void onStatusChanged(NetworkManagerInterface.Status newStatus) {
        if (NetworkManagerInterface.Status.CONNECTED.equals(newStatus) && mAvailableMapEntries.isEmpty()) { // map entries have not been fetched yet
            fetchMapEntries();
        }
    }

    @Override
    protected void downloadEntry(LocationMapEntry entry) {
        // Each map download started through this method adds one pending task before the base
        // class starts it.
        incrementPendingTasks();
        super.downloadEntry(entry);
    }

    @Override
    protected void updateExistingEntries() {
        try {
            // Installed entries are looked up by the guide's location id; a failed query keeps the
            // previous list.
            mExistingMapEntries = new ArrayList<>(DBHelperFactory.getHelper().getGuideDao().getGuideMapEntries(getActivity(), mGuide.getLocationId()));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Carries the count from the background task to the main-thread handler.
     */
    private static final class NumberOfLocationsWithImagesRetrievedEvent {
        final long numberOfLocations;

        private NumberOfLocationsWithImagesRetrievedEvent(long numberOfLocations) {
            this.numberOfLocations = numberOfLocations;
        }
    }

    /**
     * Runs the count query off the main thread with only the guide id and language, and posts the
     * result on the default EventBus instead of calling into the fragment.
     */
    private static final class GetNumberOfLocationsWithImagesTask extends AsyncTask<Void, Void, Void> {
        private final Language language;
        private final int guideId;

        private GetNumberOfLocationsWithImagesTask(int guideId, Language language) {
            this.guideId = guideId;
            this.language = language;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                EventBus.getDefault().post(new NumberOfLocationsWithImagesRetrievedEvent(DBHelperFactory.getHelper().getGuideLocationDao().getNumberOfLocationsWithImage(guideId, language)));
            } catch (SQLException e) {
                // On failure nothing is posted, so mPhotosSize stays 0 and the next onStart tries
                // again.
                TwLog.e(getClass(), "Could not access Location table!", e);
            }
            return null;
        }
    }
}
