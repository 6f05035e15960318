package com.garsavex.singleguideapp;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

import java.util.Date;

/**
 * Static helpers for single-guide builds, driven by boolean and integer resources.
 */
public final class SingleGuideAppUtils {

	/** Tag for dialog fragment that's shown to wait for the guide update to finish */
	private static final String TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG = "TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG";
	
	/**
	 * Volatile so readers on other threads see the latest value without locking.
	 */
	private static volatile boolean sUpdateInProgress = false;

	public static boolean isFirstUpdateMandatory(Context aContext) {

		// False in any build that is not a single-guide app, regardless of the mandatory flag.
		return isSingleGuideApp(aContext) && aContext.getResources().getBoolean(R.bool.is_single_guide_app_first_guide_update_mandatory);
	}

	public static boolean isSingleGuideApp(Context aContext) {
		return aContext.getResources().getBoolean(R.bool.is_single_guide_app);
	}

	public static int getAutomaticUpdatePeriodDays(Context aContext) {
		return aContext.getResources().getInteger(R.integer.single_guide_app_automatic_guide_update_period_days);
	}

	/**
	 * Returns true if this is a single-guide app and the guide is not the
	 * value-package (!), false otherwise (if this is not a mini-app or if the
	 * guide is the value package).
	 * 
	 */
	public static boolean isNonValueSingleGuideApp(Context context) {
		if (isSingleGuideApp(context)) {
			GuideDataModel guide = getSingleGuide(context);
			// A single-guide app without its guide in the current list is treated as a broken
			// state.
			if (guide == null) {
				throw new IllegalStateException("Could not find single guide!");
			}
	
			return !guide.isValue();
		} else {
			return false;
		}
	}

	/**
	 * Guards helpers that only make sense in single-guide builds.
	 */
	private static void checkIfNotSingleGuideAppAndThrow(Context context) {
		if (!isSingleGuideApp(context)) {
			throw new IllegalStateException("This is not a single-guide app!");
		}
	}

	/**
	 * Do not call this from outside the single-guide app code.
	 * 
	 * Shows the dialog.
	 * @throws IllegalStateException if this is not a single-guide app (check with isSingleGuideApp!)
	 */
	public static void showUpdateWaitingDialog(IDialogManager dialogManager, Context context) {
		checkIfNotSingleGuideAppAndThrow(context);

		AlertDialogFragment dialog = dialogManager.buildProgress(
				context.getString(R.string.dialog_wait_title),
				context.getString(R.string.update_guide_progress_detail), -1, null);
		// Not cancelable so the user cannot leave the wait while the mandatory update runs.
		dialog.setCancelable(false);
		dialogManager.show(dialog, TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG);
	}
	
	/**
	 * Do not call this from outside the single-guide app code.
	 * 
	 * Dismisses the dialog.
	 * 
	 * @return true if a dialog was found and dismissed, false otherwise
	 */
	public static boolean dismissUpdateWaitingDialog(FragmentActivity activity) {
		checkIfNotSingleGuideAppAndThrow(activity);

		// Looked up by the same tag used when showing, so only this dialog is dismissed.
		AlertDialogFragment dialog = (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG_MANDATORY_MINI_APP_UPDATE_WAITING_DIALOG);
		if (dialog == null) {
			return false;
		} else {
			// Allows state loss so it can be dismissed even after the activity saved its state.
			dialog.dismissAllowingStateLoss();
			return true;
		}
	}

	/**
	 * Get the guide's last-updated date
	 * @return when the guide was last updated or null if it was never updated
	 * @throws IllegalStateException if this is not a single-guide app (check with isSingleGuideApp!)
	 */
	public static Date getGuideLastUpdated(Context context) {
		checkIfNotSingleGuideAppAndThrow(context);

		GuideDataModel guide = getSingleGuide(context);
		if (guide == null) {
			throw new IllegalStateException("Could not find single guide!");
		}
		// Null when the guide was never downloaded.
		return guide.getLastDownloadedGuide();
	}
	
	/**
	 * Returns true if the mandatory first guide update was completed for a specific language 
	 */
	public static boolean isMandatoryFirstGuideUpdateCompleted(Language aLanguage) {
		return DataController.getInstance().getUserSharedPreferences()
				.isSingleGuideAppMandatoryFirstGuideUpdateCompleted(aLanguage);
	}
	
	/**
	 * Sets the value that triggers whether a user must download the first guide version for this language or otherwise not use the app.
	 */
	public static void setMandatoryFirstGuideUpdateCompleted(Language aLanguage, boolean aValue) {
		DataController.getInstance().getUserSharedPreferences()
				.setSingleGuideAppMandatoryFirstGuideUpdateCompleted(aLanguage, aValue);
	}

	/**
	 * Returns the id of the single guide
	 */
	public static int getSingleGuideId(Context context) {
		return context.getResources().getInteger(R.integer.single_guide_app_guide_id);
	}

	/**
	 * Returns the single guide or null if it cannot be found
	 */
	public static GuideDataModel getSingleGuide(Context context) {
		GuideManager guideManager;

		// Throws in a non-single-guide build, so callers must check isSingleGuideApp first.
		checkIfNotSingleGuideAppAndThrow(context);
		guideManager = GuideManager.getInstance();
		int id = SingleGuideAppUtils.getSingleGuideId(context);

		// Returns null when the configured id is absent from the current guide list.
		return guideManager.getCurrentGuideList().getGuideDataModel(id);
	}

	
	// //////////////////
	// getter, setter
	// //////////////////
	/**
	 * Sets whether the single guide update is currently in progress.
	 */
	public static synchronized void setBackgroundGuideUpdateInProgress(boolean isUpdateInProgress) {
		// Synchronized writes, while isUpdateInProgress reads the volatile field without locking.
		SingleGuideAppUtils.sUpdateInProgress = isUpdateInProgress;
	}

	/**
	 * Indicates whether the single guide update is currently in progress.
	 * 
	 * This is true while the update of the single guide is in progress, this
	 * includes:
	 * <ul>
	 * <li>
	 * the download of the up-to-date version from the server (not counting
	 * downloads necessary to update the guide, such as map tiles or photo
	 * items)</li>
	 * <li>the import of the downloaded guide version</li>
	 * </ul>
	 * 
	 * @return true if the single guide update is in progress, false otherwise
	 */
	public static boolean isUpdateInProgress() {
		return SingleGuideAppUtils.sUpdateInProgress;
	}

}
