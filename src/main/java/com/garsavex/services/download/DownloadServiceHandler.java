/*
 * Runs guide download and deletion requests on a Looper thread, one Message at a time: each
 * message carries a Bundle with a serialized guide and a Mode. handleMessage dispatches on that
 * mode to helpers that fetch or remove the guide database, node index, facilities data, photos and
 * offline maps. Each helper reports to the service's progress proxy with a start code, optional
 * progress codes and one result code. The current guide, mode, previous mode, message and cancel
 * flag live in fields shared across messages and with Runnables posted back to this handler.
 * Offline map work goes through the map provider's initialization callback, which posts its own
 * Runnable and reports the request done itself.
 */
package com.garsavex.services.download;

import android.content.Context;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garsavex.DataController;
import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.background.tasks.FacilitiesDownloadTask;
import com.garsavex.background.tasks.StreetIndexDownloadTask;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.BinaryResponse;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GetNearMeNowResponse;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.GuideNodeIndexDbDownloadRequest;
import com.garsavex.network.api.GuideNodeIndexDbDownloadResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.notification.crm.CrmNotificationType;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.services.AbstractServiceHandler;
import com.garsavex.services.ProgressMessageProxy;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Because the handler processes messages one after another on its looper, the fields written in
 * handleMessage stay in place until the next message or posted Runnable replaces them.
 */
public class DownloadServiceHandler extends AbstractServiceHandler implements MapProvider.MapProviderInitializationListener {
    /**
     * Guide of the message being handled; the delayed and posted Runnables read it when they run,
     * so they see whichever guide the latest message set.
     */
    private Guide mCurrentGuide;
    /**
     * Mode of the latest message; onMapProviderInitialized branches on this field at callback
     * time, not on a captured copy.
     */
    private Mode mCurrentMode;
    /**
     * Mode of the message before the current one, read only by the cancel mode to tell whether a
     * map install was under way.
     */
    private Mode mPreviousMode;
    private final DownloadService mService;
    /**
     * Kept so the map Runnables can pass this message to onRequestDone when they finish.
     */
    private Message mCurrentMessage;
    /**
     * Cached at construction; getPhotos and addFacilities call NetworkManager.getInstance()
     * themselves instead of using this field.
     */
    private NetworkManager mNetworkManager;
    /**
     * Cleared at the start of every message and set only by the cancel mode. The photo loops test
     * it after each item, and the map Runnables test it to choose between the cancel and failure
     * codes. It is volatile, so a write made on one thread is seen by another without locking.
     */
    private volatile boolean isCancelled = false;

    /**
     * Binds the handler to the given looper, so handleMessage and every Runnable posted through
     * post or postDelayed run on that looper's thread.
     */
    public DownloadServiceHandler(Looper looper, DownloadService service) {
        super(looper);
        this.mService = service;
        this.mNetworkManager = NetworkManager.getInstance();
    }

    @Override
    public void handleMessage(Message intent) {
        // Stored first so the map Runnables posted later can report this message done.
        mCurrentMessage = intent;
        Bundle arguments = (Bundle) intent.obj;

        // May be null when the bundle has no guide entry; only delete_guide checks for that
        // explicitly, and the guide id is logged only when a guide is present.
        mCurrentGuide = (Guide) arguments.getSerializable("guide");

        // The outgoing mode is saved before it is overwritten, so a cancel message can see what
        // the previous message was doing.
        mPreviousMode = mCurrentMode;
        // A missing mode leaves this null, and the switch below then throws NullPointerException,
        // which the catch reports as a guide-add failure.
        mCurrentMode = (Mode) arguments.getSerializable("mode");

        try {
            TwLog.i(getClass(), "Message: " + intent);

            if (mCurrentGuide != null) {
                TwLog.i(getClass(), "Guide: " + mCurrentGuide.getLocationId());
            }

            // Every new message starts uncancelled, so a cancel only affects work that reads the
            // flag before the next message clears it, including Runnables already queued.
            isCancelled = false;

            switch (mCurrentMode) {
                case download:
                case update:
                case upgrade:
                    // Download, update and upgrade share one path: the guide database comes first,
                    // and the done message and follow-up work come only if it succeeds.
                    if (addGuide(mCurrentGuide, mCurrentMode)) {
                        downloadOperationDone(mCurrentGuide);

                        // The node index and facilities steps are queued on this handler to run
                        // about 1000 ms later, after the finally block has already reported this
                        // request done. The Runnable reads mCurrentGuide when it runs, so it uses
                        // the guide of whichever message set the field last.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The boolean from the node index step is not consulted; the
                                // street index task below is marked successful either way.
                                addGuideNodeIndexDb(mCurrentGuide);

                                // Notify, since we downloaded the guide
                                AbstractGuideTask task = new StreetIndexDownloadTask(mCurrentGuide, mService.getApplicationContext());
                                task.setSuccess(true);
                                // The guide list is refreshed for the signed-in user and the
                                // guide's language after each of the two steps.
                                GuideManager.getInstance().updateGuideList(
                                        UserAccountManager.getInstance().getSignedInUserId(), mCurrentGuide.getLanguage());
                                addFacilities(mCurrentGuide);
                                task = new FacilitiesDownloadTask(mCurrentGuide, mService.getApplicationContext());
                                task.setSuccess(true);
                                GuideManager.getInstance().updateGuideList(
                                        UserAccountManager.getInstance().getSignedInUserId(), mCurrentGuide.getLanguage());
                                // Only the facilities task is posted, and as a sticky event, so
                                // subscribers that register later still receive this finish event.
                                EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(task));
                            }
                        }, 1000);
                    }
                    break;
                case download_map:
                    // The returned value is always true and is ignored here; the map download
                    // itself runs from onMapProviderInitialized.
                    getOfflineMap(mCurrentGuide, mCurrentMode);
                    break;
                case download_photo:
                    // The done message follows only when every location was handled without cancel
                    // or error.
                    if (getPhotos(mCurrentGuide, mCurrentMode)) {
                        downloadOperationDone(mCurrentGuide);
                    }
                    break;
                case download_all:
                    // Steps run left to right, and && stops at the first false: node index, guide
                    // database as an update, map, then photos. getOfflineMap returns true right
                    // after starting provider initialization, so photos follow without waiting for
                    // any map work. For example, if the guide database fails, neither the map nor
                    // the photo step runs and no done message is sent.
                    if (addGuideNodeIndexDb(mCurrentGuide) && addGuide(mCurrentGuide, Mode.update) && getOfflineMap(
                            mCurrentGuide, Mode.download_map)
                            && getPhotos(mCurrentGuide, Mode.download_photo)) {
                        downloadOperationDone(mCurrentGuide);
                    }
                    break;
                case delete_map:
                    deleteMap(mCurrentGuide, mCurrentMode);
                    break;
                case delete_photos:
                    deletePhotos(mCurrentGuide, mCurrentMode);
                    break;
                case cancel:
                    // Loops and map Runnables still in progress read this flag; the provider is
                    // also told to stop its install, but only when the message just before this
                    // one was a map download.
                    isCancelled = true;
                    if (Mode.download_map.equals(mPreviousMode)) {
                        MapProviderFactory.getMapProvider(mService.getApplicationContext()).cancelMapInstall();
                    }
                    break;
                case delete_guide:
                    if (mCurrentGuide == null) {
                        throw new IllegalStateException("Current guide must not be null when attempting to delete it!");
                    }
                    // Looked up by guide id in the current guide list; a null model means the
                    // photo step below is skipped.
                    GuideDataModel dataModel = GuideManager.getInstance().getCurrentGuideList()
                            .getGuideDataModel(mCurrentGuide.getGuideId());

                    boolean mapDownloaded = false;
                    try {
                        mapDownloaded = DBHelperFactory.getHelper().getLocationMapEntryDao()
                                .hasAnyDownloaded(mCurrentGuide.getGuideId());
                    } catch (SQLException e) {
                        // A database error is logged and treated as no downloaded map, so deletion
                        // goes on with the other parts.
                        TwLog.e(getClass(), "Could not access LocationMapGuideMapping!", e);
                    }

                    if (mapDownloaded) {
                        // Map removal goes through the provider callback. When the provider is
                        // already initialized, that work is posted to this handler, so it runs
                        // only after this method returns and therefore after the guide deletion
                        // below.
                        deleteMap(mCurrentGuide, mCurrentMode);
                    }
                    if (dataModel != null && dataModel.getLastDownloadedPhotos() != null) {
                        deletePhotos(mCurrentGuide, mCurrentMode);
                    }

                    // The node index database is removed before the guide itself, each with its
                    // own start and result messages.
                    deleteGuideNodeIndexDb(mCurrentGuide, Mode.delete_node_index_db);

                    deleteGuide(mCurrentGuide, mCurrentMode);
                    break;
            }
        } catch (Exception e) {
            // we encountered a problem, log and return failure status
            TwLog.e(getClass(), " action failed: " + mCurrentMode, e);
            // Any exception escaping a mode handler is reported as a failed guide add. The finally
            // block always marks the request done.
            mService.sendProgressMessage(mService.getProgressReceiverProxy(), Garsavex.MESSAGE_GUIDE_ADD_FAILED, 100, 100, mCurrentGuide);
        } finally {
            // Runs for every mode, including map modes whose posted work is still pending, so the
            // service learns this request was handled whether or not it threw.
            mService.onRequestDone(intent);
        }
    }

    /**
     * Sends the overall done code for the guide, separate from each step's own result code.
     */
    private void downloadOperationDone(Guide guide) {
        ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
        mService.sendProgressMessage(progressReceiverProxy,
                Garsavex.MESSAGE_DOWNLOAD_OPERATION_DONE, 100, 100, guide);
    }

    /**
     * Deletes the guide's cover file and each location's card image, sending one progress message
     * per location. The count sent excludes the location just deleted. With three locations the
     * values are 0 of 3, 1 of 3 and 2 of 3, then the result message at 100 of 100.
     */
    @SuppressWarnings("resource")
    private void deletePhotos(Guide guide, Mode mode) {
        ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();

        mService.sendProgressMessage(progressReceiverProxy, Garsavex.MESSAGE_DELETION_PHOTO_START, 0, 100, guide);

        int resultProgressMessage;
        try {
            Context context = mService.getApplicationContext();

            List<GuideLocation> locations = guide.getLocationsWithImages();
            PhotoManagerInterface photoManager = PhotoManager.getInstance();

            // delete guide cover photo file
            StorageHelper.preparePhotoPath(context, mCurrentGuide.getGuideId(), photoManager.getCoverFormat())
                    .delete();

            ImageFormat format = photoManager.getStandardCardImageFormat();
            int photoCount = 0;
            int maxCount = locations.size();
            for (GuideLocation l : locations) {
                int locationId = l.getLocationId();

                // delete photo file
                TwLog.d(getClass(), "deleting photo " + (photoCount + 1) + " of " + maxCount + " " + "loc:" + locationId);
                // The result of delete is not checked, so a file that is already gone does not
                // fail the step.
                StorageHelper.preparePhotoPath(context, locationId, format).delete();

                // publish status update
                mService.sendProgressMessage(progressReceiverProxy, Garsavex.MESSAGE_DELETION_PROGRESS, photoCount,
                        maxCount, guide);

                // check if we should cancel deleting
                if (isCancelled) {
                    // Cancel is checked after the current file is deleted and reported, so a
                    // cancelled run has already removed that location's photo and the stats below
                    // are left unchanged.
                    throw new OperationAbortedException();
                }

                photoCount++;
            }

            // Update download stats
            GuideManager.getInstance().updatePhotosDeleted(guide.getGuideId());

            resultProgressMessage = Garsavex.MESSAGE_DELETION_DONE;
        } catch (OperationAbortedException e) {
            TwLog.e(getClass(), "Photo deletion canceled", e);
            // A cancellation uses the same cancel code that the map paths use.
            resultProgressMessage = Garsavex.MESSAGE_OPERATION_CANCELED;
        } catch (Exception e) {
            TwLog.e(getClass(), "Photo deletion failed", e);
            resultProgressMessage = Garsavex.MESSAGE_DELETION_FAILED;
        }

        // Exactly one result message is sent, whichever branch set the code.
        mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage,
                100, 100, guide);
    }

    /**
     * Starts map deletion by initializing the map provider if needed. The actual removal, its
     * start message and its result are handled in onMapProviderInitialized according to
     * mCurrentMode, which must be delete_map or delete_guide for any removal to happen.
     */
    private void deleteMap(Guide guide, Mode mode) {

        mService.sendProgressMessage(mService.getProgressReceiverProxy(),
                Garsavex.MESSAGE_MAP_PROVIDER_INITIALIZATION_START, 0, 100, mCurrentGuide);

        MapProvider mapProvider = MapProviderFactory.getMapProvider(mService.getApplicationContext());

        // make sure the map provider is initialized before deleting anything
        if (!mapProvider.isInitialized()) {
            mapProvider.initialize(this);
        } else {
            onMapProviderInitialized();
        }
    }

    /**
     * Removes the guide's data through the DAO and wraps the DAO's own progress in a start message
     * and one result message; an exception of any type becomes the deletion failure code.
     */
    private void deleteGuide(Guide guide, Mode mode) {
        ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();

        mService.sendProgressMessage(progressReceiverProxy, Garsavex.MESSAGE_DELETION_GUIDE_START, 0, 100, guide);

        int resultProgressMessage;

        try {
            // The DAO reports its own progress through the proxy using the deletion progress code.
            // The surrounding start and end messages are sent here.
            DBHelperFactory.getHelper().getGuideDao().removeGuide(mService, guide, progressReceiverProxy,
                    Garsavex.MESSAGE_DELETION_PROGRESS, guide);
            resultProgressMessage = Garsavex.MESSAGE_DELETION_DONE;
        } catch (Exception e) {
            TwLog.e(getClass(), "Guide deletion failed", e);
            resultProgressMessage = Garsavex.MESSAGE_DELETION_FAILED;
        }

        mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage,
                100, 100, guide);

    }


    /**
     * Removes the guide's node index database; handleMessage calls it only on the delete_guide
     * path, before deleteGuide.
     */
    private void deleteGuideNodeIndexDb(Guide guide, Mode mode) {
        ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();

        mService.sendProgressMessage(progressReceiverProxy, Garsavex.MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START, 0, 100, guide);

        int resultProgressMessage;

        try {
            // This follows the same pattern as deleteGuide, with its own start code and the
            // same result codes.
            DBHelperFactory.getHelper().getGuideDao().removeGuideNodeIndexDb(mService, guide, progressReceiverProxy,
                    Garsavex.MESSAGE_DELETION_PROGRESS, guide);
            resultProgressMessage = Garsavex.MESSAGE_DELETION_DONE;
        } catch (Exception e) {
            TwLog.e(getClass(), "Guide deletion failed", e);
            resultProgressMessage = Garsavex.MESSAGE_DELETION_FAILED;
        }

        mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage,
                100, 100, guide);

    }


    /**
     * Requests the standard card image for every location with images and sends one progress
     * message per location. It returns true only when the loop finishes. That value gates the done
     * message in handleMessage and the last step of download_all.
     */
    @SuppressWarnings("resource")
    private boolean getPhotos(Guide guide, Mode mode) {

        ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();

        mService.sendProgressMessage(progressReceiverProxy, Garsavex.MESSAGE_PHOTO_DOWNLOAD_START, 0, 100, guide);

        NetworkManager networkManager = NetworkManager.getInstance();

        boolean success = false;
        int resultProgressMessage;
        try {
            try {
                Context context = mService.getApplicationContext();

                List<GuideLocation> locations = guide.getLocationsWithImages();
                PhotoManagerInterface photoManager = PhotoManager.getInstance();
                // The bulk-download divider is read from an integer resource for the length of the
                // loop; the outer finally resets it to 1, even after a cancel or an unexpected
                // exception.
                networkManager.setTimeoutDivider(mService
                        .getApplicationContext()
                        .getResources()
                        .getInteger(R.integer.network_socket_timeout_bulk_download_divider));

                int photoCount = 0;
                int maxCount = locations.size();
                for (GuideLocation l : locations) {
                    int locationId = l.getLocationId();

                    TwLog.d(getClass(), "loading photo " + (photoCount + 1) + " of " + maxCount + " " +
                            "loc:" + locationId);
                    // The return value is ignored, so the progress count reflects requests issued
                    // for each location, not files confirmed on disk.
                    photoManager.fetchAsyncIfModified(context, locationId, photoManager.getStandardCardImageFormat(), null);

                    // publish progress update
                    mService.sendProgressMessage(progressReceiverProxy, Garsavex.MESSAGE_PHOTO_DOWNLOAD_PROGRESS,
                            photoCount, maxCount,
                            guide);

                    // check if we should cancel processing
                    if (isCancelled) {
                        // Cancel is checked after the current location has been requested and
                        // reported.
                        throw new OperationAbortedException();
                    }

                    photoCount++;
                }

                // Update download stats
                GuideManager.getInstance().updatePhotosDownloaded(guide.getGuideId());

                resultProgressMessage = Garsavex.MESSAGE_PHOTO_DOWNLOAD_DONE;
                success = true;
            } catch (OperationAbortedException e) {
                TwLog.e(getClass(), "Photo fetching aborted", e);
                // There is no response here, so only the "No space left on device" message can
                // turn this into the no-space code.
                resultProgressMessage = getErrorMessage(null, Garsavex.MESSAGE_OPERATION_CANCELED, e);
            } catch (Exception e) {
                TwLog.e(getClass(), "Photo fetching failed", e);
                resultProgressMessage = getErrorMessage(null, Garsavex.MESSAGE_PHOTO_DOWNLOAD_FAILED, e);
            }
        } finally {
            networkManager.setTimeoutDivider(1);
        }

        mService.sendProgressMessage(progressReceiverProxy, resultProgressMessage, 100, 100, guide);

        // False after a cancel or error, so neither handleMessage nor download_all sends a done
        // message for photos.
        return success;
    }

    /**
     * Mirrors deleteMap for downloads: it starts provider initialization or calls the callback at
     * once, then returns true without waiting, so the caller's result never reflects whether the
     * map arrived.
     */
    private boolean getOfflineMap(Guide guide, Mode download_map) {

        mService.sendProgressMessage(mService.getProgressReceiverProxy(),
                Garsavex.MESSAGE_MAP_PROVIDER_INITIALIZATION_START, 0, 100, mCurrentGuide);

        MapProvider mapProvider = MapProviderFactory.getMapProvider(mService.getApplicationContext());

        // make sure to initialize the map provider before downloading anything
        if (!mapProvider.isInitialized()) {
            mapProvider.initialize(this);
        } else {
            onMapProviderInitialized();
        }

        return true;
    }

    /**
     * Downloads the guide database for the given mode, stores it through the DAO, then handles
     * reminder tracking and purchase events. It returns true only when both the request and the
     * storage succeed. Start and result messages go to the raw progress Handler taken from the
     * proxy, while the DAO receives the proxy itself for its progress.
     */
    private boolean addGuide(Guide guide, Mode mode) {

        ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
        Handler progressReceiver = progressReceiverProxy.getProgressReceiver();
        mService.sendProgressMessage(progressReceiver, Garsavex.MESSAGE_GUIDE_ADD_START, 0, 100, guide);

        boolean success = false;

        // fetch the guide's cover image
        PhotoManagerInterface photoManager = PhotoManager.getInstance();
        ImageFormat format = photoManager.getCoverFormat();
        // The cover request is issued before the guide request and does not affect the result.
        photoManager.fetchCoverAsyncIfModified(mService.getApplicationContext(), guide.getGuideId(),
                format, null);

        GuideDownloadRequest request = new GuideDownloadRequest(mService.getApplicationContext(), guide,
                mode, UserAccountManager.getInstance().getSignedInUser());
        long start = System.currentTimeMillis();
        // Executed on this handler's thread, so no other message is handled until the response
        // returns.
        GuideDownloadResponse response = mNetworkManager.execute(request);
        TwLog.d("DOWNLOAD_TIMES", "Received guide DB response in " + (System.currentTimeMillis() - start) + "ms");

        // A null or failed response keeps the default failure code without raising an exception.
        int resultProgressMessage = Garsavex.MESSAGE_GUIDE_ADD_FAILED;
        if (response != null && !response.requestFailed()) {
            try {
                // persist the guide to the database
                DBHelperFactory.getHelper().getGuideDao().addGuide(mService, guide, mode, response
                                .getStream(),
                        response.getContentLength(), progressReceiverProxy, new GalleryImagePrefetcher
                                (mService.getApplicationContext()));

                // CRM tracking
                UserSharedPreferences userSharedPreferences = DataController.getInstance()
                        .getUserSharedPreferences();
                // The conversion is logged only while a no-guide reminder is pending, with the
                // current reminder count; the reminders are cancelled after every successful store
                // either way.
                if (userSharedPreferences.isPendingCrmReminderConversion(CrmNotificationType
                        .NO_GUIDE_REMINDER)) {
                    AnalyticsManager.getInstance().logCrmReminderConverted(mService,
                            CrmNotificationType.NO_GUIDE_REMINDER, guide,
                            userSharedPreferences.getCrmNoGuideReminderNotificationCount());
                }
                CrmNotificationManager.cancelNoGuideReminders(mService.getApplicationContext(), true);

                // This tests the field mCurrentMode, not the mode argument. download_all passes
                // update as the argument but keeps download_all here, so it skips the purchase and
                // reminder logic.
                if (mCurrentMode == Mode.download || mCurrentMode == Mode.update || mCurrentMode == Mode.upgrade) {
                    boolean wasPurchased = GuideManager.getInstance().getCurrentGuideList().isPurchased(guide.getGuideId(),
                            UserAccountManager.getInstance().getSignedInUserId());
                    // A purchased guide announces its in-app product on download or upgrade but
                    // not on update; for example, an upgrade of a purchased guide posts the event,
                    // while an update of the same guide does not.
                    if (wasPurchased && mCurrentMode != Mode.update) {
                        // announce the purchased item
                        ItemPurchasedEvent purchaseEvent = new ItemPurchasedEvent(guide.getInAppProductId(), guide.getClass());
                        EventBus.getDefault().post(purchaseEvent);
                    }

                    // schedule purchase reminders for unpurchased, unrestricted guides
                    PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
                    // isGuideRestricted takes no argument and is called right after this load, so
                    // the load must come first.
                    restrictionManager.loadGuideRestrictions(mCurrentGuide);
                    if (!wasPurchased && !restrictionManager.isGuideRestricted()) {
                        CrmNotificationManager.schedulePreviewPurchaseReminders(mService, guide);
                    }
                }

                success = true;
                resultProgressMessage = Garsavex.MESSAGE_GUIDE_ADD_DONE;
            } catch (Exception e) {
                TwLog.e(getClass(), "adding Guide failed", e);
                resultProgressMessage = getErrorMessage(response, Garsavex.MESSAGE_GUIDE_ADD_FAILED, e);
            }
        }

        // Cleanup runs only for a failed download-mode request, through updateStreetIndexDeleted
        // for the guide id; an SQLException there is logged and the result stays a failure.
        if (!success && mode == Mode.download) {
            try {
                TwLog.v(getClass(), "Guide download failed, deleting stub entry...");
                GuideManager.getInstance().updateStreetIndexDeleted(guide.getGuideId());
            } catch (SQLException e) {
                TwLog.v(getClass(), "Failed deleting stub guide entry!", e);
                e.printStackTrace();
            }
        }

        // Sent whether or not the request was attempted, so a null or failed response still
        // produces exactly one result message.
        mService.sendProgressMessage(progressReceiver, resultProgressMessage, 100, 100, guide);

        return success;
    }
    
    /**
     * Downloads and stores the guide's node index database when the enable_node_index resource
     * flag is on. When the flag is off it returns true at once and sends no messages.
     */
    private boolean addGuideNodeIndexDb(Guide guide) {
        
        boolean success = false;
        
        if (!mService.getApplicationContext().getResources().getBoolean(R.bool.enable_node_index)) {
            success = true;

        } else {
        
        ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();
        Handler progressReceiver = progressReceiverProxy.getProgressReceiver();
        mService.sendProgressMessage(progressReceiver, Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START, 0, 100, guide);

        GuideNodeIndexDbDownloadRequest request = new GuideNodeIndexDbDownloadRequest(mService
                .getApplicationContext(), guide);
        long start = System.currentTimeMillis();
        GuideNodeIndexDbDownloadResponse response = mNetworkManager.execute(request);
        TwLog.d("DOWNLOAD_TIMES", "Received street index DB response in " + (System
                .currentTimeMillis()
                - start) + "ms");

        int resultProgressMessage = Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_FAILED;
        if (response != null && !response.requestFailed()) {

            try {

                // A 304 (not modified) or 404 (not found) status skips storage but still counts as
                // success and sends the added code; any other status from a request that did not
                // fail is stored.
                int statusCode = response.getHttpResponse().getStatusLine().getStatusCode();
                if (statusCode == 304) {
                    TwLog.v(getClass(), "node index db was not modified");
                } else if (statusCode == 404) {
                    TwLog.v(getClass(), "node index db not available");
                } else {

                    // persist the node index to the database
                    GuideDao guideDao = DBHelperFactory.getHelper().getGuideDao();
                    // No progress target is passed for the node index write, so only the start and
                    // result messages reach the receiver.
                    guideDao.addGuideNodeIndexDb(mService, guide, response
                                    .getStream(),
                            response.getContentLength(), null);
                }

                success = true;
                resultProgressMessage = Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_DONE;
            } catch (Exception e) {
                TwLog.e(getClass(), "adding Guide failed", e);
                resultProgressMessage = getErrorMessage(response, Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_FAILED, e);
            }
        }

        mService.sendProgressMessage(progressReceiver, resultProgressMessage, 100, 100, guide);
        
        }
        
        return success;
    }

    /**
     * Fetches facilities data for the guide's language and id and stores it with the same 304 and
     * 404 handling as the node index, but sends no progress messages. Exceptions are caught and
     * logged here, and the caller in handleMessage ignores the returned value.
     */
    private boolean addFacilities(Guide guide) {
        boolean success = false;
        GetNearMeNowRequest request = new GetNearMeNowRequest(mService.getApplicationContext(),guide.getLanguage(), guide.getGuideId());
        long start = System.currentTimeMillis();
        GetNearMeNowResponse response = NetworkManager.getInstance().execute(request);
        TwLog.d("DOWNLOAD_TIMES", "Received facilities db response in " + (System.currentTimeMillis() - start) + "ms");

        try {
            // A null or failed response returns false without logging an error.
            if (response != null && !response.requestFailed()) {

                int statusCode = response.getHttpResponse().getStatusLine().getStatusCode();
                if (statusCode == 304) {
                    TwLog.v(getClass(), "facilities db was not modified");
                } else if (statusCode == 404) {
                    TwLog.v(getClass(), "facilities db not available");
                } else {
                    GuideDao guideDao = DBHelperFactory.getHelper().getGuideDao();
                    guideDao.addFacilitiesDb(mService.getApplicationContext(), guide, response
                                    .getStream(),
                            response.getContentLength(), null);
                }

                success = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            TwLog.e(getClass(), "adding Guide failed", e);
        }

        return success;
    }

    /**
     * Only an IOException or SQLiteDiskIOException can become the no-space code: when its message
     * is exactly the disk-full text, or when free space in the files directory is below three
     * times the response's content length. For example, a 10 MB response needs 30 MB free, so with
     * 20 MB free the code becomes no-space. Any other case returns the given default.
     */
    private int getErrorMessage(BinaryResponse response, int defaultErrorMsg, Exception e) {
        int ret = defaultErrorMsg;
        if (e instanceof IOException || e instanceof SQLiteDiskIOException) {
            // there is not enough space left on the device
            if ("No space left on device".equals(e.getMessage())
                    || (response != null && StorageHelper.freeBytesInPath(StorageManager.getInstance()
                    .getFilesDir()) < (response.getContentLength() * 3L))) {
                ret = Garsavex.MESSAGE_NO_SPACE_LEFT;
            }
        }
        return ret;
    }

    @Override
    public void onMapProviderInitialized() {
        // This callback runs either from the provider's initialization or directly from
        // deleteMap/getOfflineMap. It acts on mCurrentMode as it stands when the callback fires,
        // so a newer message may already have replaced the mode. Modes other than download_map,
        // delete_map and delete_guide are ignored.
        if (Mode.download_map.equals(mCurrentMode)) {

            // Both branches post their work, so it runs on this handler's looper after the current
            // message is finished, and the Runnables read mCurrentGuide at that point.
            post(new Runnable() {

                @Override
                public void run() {
                    MapProvider mapProvider = MapProviderFactory.getMapProvider(mService
                            .getApplicationContext());
                    ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();

                    // set the progress to 100 on the list view
                    mService.sendProgressMessage(progressReceiverProxy,
                            Garsavex.MESSAGE_MAP_PROVIDER_INITIALIZATION_FINISH, 100, 100,
                            mCurrentGuide);

                    mService.sendProgressMessage(progressReceiverProxy,
                            Garsavex.MESSAGE_MAP_DOWNLOAD_START, 0, 100,
                            mCurrentGuide);
                    // Install is attempted only when the download reports success, because &&
                    // stops at the first false.
                    boolean successful = mapProvider.downloadOfflineMap(mCurrentGuide,
                            progressReceiverProxy);
                    int resultMsg;
                    if (successful
                            && mapProvider.installOfflineMap(mCurrentGuide)) {
                        // map install successful
                        resultMsg = Garsavex.MESSAGE_MAP_DOWNLOAD_DONE;
                        mService.sendProgressMessage(progressReceiverProxy, resultMsg, 100, 100,
                                mCurrentGuide);
                        // A successful map also sends the overall done code; a failure or cancel
                        // sends only the result code.
                        downloadOperationDone(mCurrentGuide);
                    } else {
                        // map download or install failed or was cancelled
                        resultMsg = isCancelled ? Garsavex.MESSAGE_OPERATION_CANCELED
                                : Garsavex.MESSAGE_MAP_DOWNLOAD_FAILED;
                        mService.sendProgressMessage(progressReceiverProxy, resultMsg, 100, 100,
                                mCurrentGuide);
                    }
                    // The request is reported done here too, for the message stored in the field
                    // when this Runnable runs.
                    mService.onRequestDone(mCurrentMessage);
                }
            });
        } else if (Mode.delete_map.equals(mCurrentMode) || Mode.delete_guide.equals(mCurrentMode)) {
            // Captured as a final value at callback time, so the branch taken inside the Runnable
            // does not change if mCurrentMode changes before it runs.
            final boolean isGuideDeletion = Mode.delete_guide.equals(mCurrentMode);
            post(new Runnable() {

                @Override
                public void run() {
                    MapProvider mapProvider = MapProviderFactory.getMapProvider(mService
                            .getApplicationContext());

                    ProgressMessageProxy progressReceiverProxy = mService.getProgressReceiverProxy();

                    // set the progress to 100 on the list view
                    mService.sendProgressMessage(progressReceiverProxy,
                            Garsavex.MESSAGE_MAP_PROVIDER_INITIALIZATION_FINISH, 100, 100,
                            mCurrentGuide);

                    mService.sendProgressMessage(progressReceiverProxy,
                            Garsavex.MESSAGE_DELETION_MAP_START, 0, 100,
                            mCurrentGuide);
                    boolean successful = true;
                    if (isGuideDeletion) {
                        // A deleted guide takes every downloaded map with it, each removed in turn
                        // as the pending map entry, as GuideDeleteTask does.
                        try {
                            // Each downloaded map entry becomes the guide's pending entry before
                            // removal. The &= keeps the result false once any removal fails but
                            // still tries the rest; with three maps where the second fails, all
                            // three are attempted and the result is failure.
                            for (LocationMapEntry mapEntry : DBHelperFactory.getHelper().getLocationMapEntryDao()
                                    .getDownloaded(mCurrentGuide.getGuideId())) {
                                mCurrentGuide.setPendingMapEntry(mapEntry);
                                successful &= mapProvider.removeOfflineMap(mCurrentGuide, progressReceiverProxy);
                            }
                        } catch (SQLException e) {
                            TwLog.e(getClass(), "Could not access downloaded maps!", e);
                            successful = false;
                        }
                        // The pending entry is cleared after the loop, including after a database
                        // error.
                        mCurrentGuide.setPendingMapEntry(null);
                    } else {
                        // A plain map deletion passes the guide as received; no pending entry is
                        // set here.
                        successful = mapProvider.removeOfflineMap(mCurrentGuide,
                                progressReceiverProxy);
                    }
                    int resultMsg;
                    if (successful) {
                        // map deletion successful
                        resultMsg = Garsavex.MESSAGE_DELETION_DONE;
                    } else {
                        // map deletion failed or was cancelled
                        resultMsg = isCancelled ? Garsavex.MESSAGE_OPERATION_CANCELED
                                : Garsavex.MESSAGE_DELETION_FAILED;
                    }
                    mService.sendProgressMessage(progressReceiverProxy, resultMsg, 100, 100,
                            mCurrentGuide);
                    mService.onRequestDone(mCurrentMessage);
                }
            });
        }
    }

    /**
     * Thrown by the photo loops when the cancel flag is set and caught in the same method to
     * produce the cancel code; as a non-static inner class, each instance holds a reference to
     * this handler.
     */
    public class OperationAbortedException extends Exception {

        private static final long serialVersionUID = 165038710355543657L;

    }

}
