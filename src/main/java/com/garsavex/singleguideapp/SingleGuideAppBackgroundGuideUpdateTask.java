/*
 * Runs the mandatory single-guide update off the UI thread. It resolves the configured single
 * guide and checks connectivity. It then downloads and imports the facilities database, the street
 * index (only when enabled) and the guide itself, in that order, and stops at the first step that
 * fails. On success it refreshes the guide list, marks the first update done for the language,
 * clears the shared in-progress flag and posts a sticky SingleGuideAppGuideUpdatedEvent. The
 * facilities and street-index steps treat HTTP 304 and 404 as success without importing anything.
 */
package com.garsavex.singleguideapp;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GetNearMeNowResponse;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.GuideNodeIndexDbDownloadRequest;
import com.garsavex.network.api.GuideNodeIndexDbDownloadResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.services.download.GalleryImagePrefetcher;
import com.garsavex.services.download.Mode;

import de.greenrobot.event.EventBus;

/**
 * Takes no params and gives no progress or result; the outcome is signalled only through
 * SingleGuideAppUtils flags and the posted event.
 */
public class SingleGuideAppBackgroundGuideUpdateTask extends AsyncTask<Void, Void, Void> {

	/**
	 * Used only to mark the mandatory first update completed and for logging; the downloads
	 * themselves use guide.getLanguage().
	 */
	private Language mLanguage;
	/**
	 * The application context is stored instead of the passed context, so a running task does not
	 * keep a caller Activity referenced.
	 */
	private Context mApplicationContext;


	public SingleGuideAppBackgroundGuideUpdateTask(Language aLanguage, Context aContext) {
		mLanguage = aLanguage;
		mApplicationContext = aContext.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The in-progress flag is cleared on the success path and, for an early return, in
		// onPostExecute.
		SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(true);
		GuideManager guideManager = GuideManager.getInstance();

		// getSingleGuide throws if this is not a single-guide app, and returns null when the
		// configured id is missing from the current guide list.
		GuideDataModel model = SingleGuideAppUtils.getSingleGuide(mApplicationContext);
		TransientGuide guide = null;
		if (model != null) {
			guide = model.getTransientGuide();
		}

		if (guide == null) {
			throw new IllegalStateException("Could not find guide!");
		}
		
		NetworkManager networkManager = NetworkManager.getInstance();
		// Returning here skips every download and leaves the mandatory-completed flag untouched;
		// onPostExecute still clears the in-progress flag.
		if (!networkManager.isActiveNetworkConnected()) {
			TwLog.i(getClass(), "Internet connection currently unavailable, aborting guide download!");
			return null;
		}

		// The order is fixed: facilities, then street index, then guide. A false result from any
		// step skips the later steps and the guide-list refresh.
		if (!downloadAndImportFacilities(guide)) {
			TwLog.e(getClass(), "Could not download and import facilities!");
			return null;
		}
		
		if (!downloadAndImportStreetIndex(guide)) {
			TwLog.e(getClass(), "Could not download and import street index!");
			return null;
		}

		if (!downloadAndImportGuide(guide)) {
			TwLog.e(getClass(), "Could not download and import guide!");
			return null;
		}

		guideManager.updateGuideList(UserAccountManager.getInstance().getSignedInUserId(), guide.getLanguage());
		
		// Both flags are set before the sticky event is posted, so a subscriber that reads them on
		// receiving the event sees the finished state.
		SingleGuideAppUtils.setMandatoryFirstGuideUpdateCompleted(mLanguage, true);
		SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(false);

		TwLog.i("MINIAPPDEBUG", "Finished mandatory update for " + mLanguage);

		// A sticky post is also delivered to subscribers that register after this point.
		EventBus.getDefault().postSticky(new SingleGuideAppGuideUpdatedEvent(guide));

		return null;
	}

	/**
	 * Runs on the main thread after doInBackground returns normally. It covers the early returns;
	 * on the success path it repeats the clear.
	 */
	@Override
	protected void onPostExecute(Void result) {
		SingleGuideAppUtils.setBackgroundGuideUpdateInProgress(false);
	}
	
	/**
	 * Returns true at once when R.bool.enable_node_index is false. A null or failed response, or
	 * an exception while importing, gives false.
	 */
	private boolean downloadAndImportStreetIndex(Guide guide) {

		if (mApplicationContext.getResources().getBoolean(R.bool.enable_node_index)) {
			NetworkManager networkManager = NetworkManager.getInstance();

			GuideNodeIndexDbDownloadRequest request = new GuideNodeIndexDbDownloadRequest(mApplicationContext.getApplicationContext(), guide);
			GuideNodeIndexDbDownloadResponse response = networkManager.execute(request);
			try {
				if (response == null || response.requestFailed()) {
					return false;
				}
				
				// 304 and 404 both fall through to return true, so a guide that has no street
				// index does not block the update.
				if (response.getHttpResponse().getStatusLine().getStatusCode() == 304) {
					TwLog.i(getClass(), "Street index not modified!");
				} else if (response.getHttpResponse().getStatusLine().getStatusCode() == 404) {
					TwLog.i(getClass(), "Street index not available!");
				} else {
					GuideDao dao = DBHelperFactory.getHelper().getGuideDao();
					dao.addGuideNodeIndexDb(mApplicationContext, guide, response.getStream(), response.getContentLength(), null);
				}
			} catch (Exception ex) {
				TwLog.e(getClass(), "Adding street index failed!", ex);
				return false;
			}

			return true;
		} else {
			return true;
		}
	}

	private boolean downloadAndImportFacilities(Guide guide) {
		boolean returnValue = false;

		// The facilities database is requested for the guide's own language and id.
		GetNearMeNowRequest getNearMeDbRequest = new GetNearMeNowRequest(mApplicationContext, guide.getLanguage(), guide.getGuideId());
		NetworkManager networkManager = NetworkManager.getInstance();
		long startMillis = System.currentTimeMillis();
		GetNearMeNowResponse getNearMeDbResponse = networkManager.execute(getNearMeDbRequest);
		// The logged time covers only the network call, not the import that follows.
		TwLog.d("DOWNLOAD_TIMES", "Received facilities db response in " + (System.currentTimeMillis() - startMillis) + "ms");

		try {
			if (getNearMeDbResponse != null && !getNearMeDbResponse.requestFailed()) {
				if (getNearMeDbResponse.getHttpResponse().getStatusLine().getStatusCode() == 304) {
					TwLog.v(getClass(), "facilities db was not modified");
				} else if (getNearMeDbResponse.getHttpResponse().getStatusLine().getStatusCode() == 404) {
					TwLog.v(getClass(), "facilities db not available");
				} else {
					GuideDao dao = DBHelperFactory.getHelper().getGuideDao();
					dao.addFacilitiesDb(mApplicationContext, guide, getNearMeDbResponse.getStream(),
							getNearMeDbResponse.getContentLength(), null);
				}
				
				// Reached for 304, 404 and successful imports. An exception from addFacilitiesDb
				// skips it, so the method returns false. A null response also returns false.
				returnValue = true;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			TwLog.e(getClass(), "adding Guide failed", exc);
		}
		return returnValue;
	}

	/**
	 * Attempts to download guide and returns true on success, false otherwise.
	 * 
	 * @param guide
	 *            the guide to download
	 * @return true on success, false otherwise
	 */
	private boolean downloadAndImportGuide(Guide guide) {
		boolean returnValue = false;

		// The cover is fetched asynchronously with a null callback before the guide request, so
		// its outcome never changes the return value.
		PhotoManagerInterface photoManager = PhotoManager.getInstance();
		NetworkManager networkManager = NetworkManager.getInstance();
		
		//
		// download cover
		//
		ImageFormat imageformat = photoManager.getCoverFormat();
		// update cover image silently
		photoManager.fetchAsync(mApplicationContext, guide.getGuideId(), imageformat, null);

		// download and import guide
		GuideDownloadRequest guideDownloadRequest = new GuideDownloadRequest(mApplicationContext, guide, Mode.download, UserAccountManager.getInstance()
				.getSignedInUser());
		// Unlike the other two downloads, no HTTP status is checked. Any non-null, non-failed
		// response is imported, with a GalleryImagePrefetcher bound to the application context
		// passed to addGuide.
		GuideDownloadResponse guideDownloadResponse = networkManager.execute(guideDownloadRequest);
		try {
			if (guideDownloadResponse != null && !guideDownloadResponse.requestFailed()) {
				DBHelperFactory.getHelper().getGuideDao()
						.addGuide(mApplicationContext, guide, Mode.download, guideDownloadResponse.getStream(), guideDownloadResponse.getContentLength(), null, new GalleryImagePrefetcher(mApplicationContext));

				PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
				// Restrictions must be loaded for the newly imported guide before
				// isGuideRestricted is read in the condition below.
				previewRestrictionManager.loadGuideRestrictions(guide);

				// schedule notification for guide purchase (if we download a
				// preview)
				if (!GuideManager.getInstance().getCurrentGuideList()
						.isPurchased(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) && !previewRestrictionManager.isGuideRestricted()) {
					// Reached only when the signed-in user has not purchased the guide and the
					// guide is not restricted.
					CrmNotificationManager.schedulePreviewPurchaseReminders(mApplicationContext, guide);
				}

				// True only if the import and the restriction and reminder steps finish without an
				// exception.
				returnValue = true;
			}
		} catch (Exception ex) {
			TwLog.e(getClass(), "Adding guide failed!", ex);
		}

		return returnValue;
	}

}
