package com.garsavex.helpers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.dialogs.AbstractDialogFragment;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;

import java.lang.ref.WeakReference;

/**
 * Task used to perform necessary cleanups when a user deletes a guide.
 */
public class OnGuideDeletedTask extends AsyncTask<Void, Void, Void> {

    /**
     * Cleared in onPostExecute once cleanup is done.
     */
    private Guide mGuide;

    private WeakReference<AbstractDialogFragment> mDialogWeakReference;

    private Context mApplicationContext;

    private WeakReference<AbstractFragmentActivity> mActivityWeakReference;

    public OnGuideDeletedTask(final Guide deletedGuide, final AbstractFragmentActivity activity) {
        super();

        mGuide = deletedGuide;

        // store application context
        mApplicationContext = activity.getApplicationContext();

        // store a weak reference to activity
        mActivityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Runs on the main thread before the background wait, so the current guide is unset and
     * reminders are cancelled even if the wait never finishes.
     */
    @Override
    protected void onPreExecute() {
        // set current guide to null
        DataController.getInstance().setCurrentGuide(null);

        // clear preview restrictions
        PreviewRestrictionManager.getInstance().clearDeletedGuideRestrictions(mGuide);

        // cancel preview reminders
        CrmNotificationManager.cancelPreviewPurchaseReminders(mApplicationContext, mGuide, true);

        // The activity may already be gone by now; without it no progress dialog is shown and
        // mDialogWeakReference stays null.
        final AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity != null) {
            mDialogWeakReference =
                    new WeakReference<AbstractDialogFragment>(activity.getDialogManager()
                            .showProgress(null, activity.getString(R.string.dialog_wait_text), -1,
                                    null));
        }
    }

    @Override
    protected Void doInBackground(final Void... params) {
        // A collected activity skips the wait entirely, since nothing would be left to dismiss or
        // restart.
        final AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity != null) {
            final int deletedGuideId = mGuide.getGuideId();
            final GuideManager guideManager = GuideManager.getInstance();
            try {
                // wait until the guide purchase status is actually removed
                while (true) {
                    // The loop exits only once the guide list holds a model for this id that is
                    // not downloaded; a missing model keeps it waiting, so the loop can run
                    // forever if the model never appears.
                    GuideDataModel guideDataModel =
                            guideManager.getCurrentGuideList().getGuideDataModel(deletedGuideId);

                    // once the guide data model exists and is no longer marked as downloaded,
                    // return from this method and let onPostExecute dismiss the dialog
                    if (guideDataModel != null && (!guideDataModel.isDownloaded())) {
                        break;
                    }
                    else {
                        // Polls every 100 ms; an interruption ends the wait early and still lets
                        // onPostExecute run.
                        Thread.sleep(100L);
                        continue;
                    }
                }
            }
            catch (InterruptedException e) {
                TwLog.e(getClass(), "Failed to wait for guide purchase state to be fully removed!",
                        e);
            }
        }

        // other than the above wait there is nothing else we can do in background
        return null;

    }

    /**
     * Only reached when the wait loop exits; dismisses the progress dialog only if it is still the
     * one on screen, then returns to MainActivity.
     */
    @Override
    protected void onPostExecute(final Void res) {
        // dereference the guide
        mGuide = null;

        // dereference the app context
        mApplicationContext = null;

        // get the activity
        final AbstractFragmentActivity activity = mActivityWeakReference.get();
        if (activity != null) {
            final IDialogManager dialogManager = activity.getDialogManager();

            // dismiss the dialog
            final AbstractDialogFragment dialog = mDialogWeakReference.get();
            // The dialog may have been replaced or collected; dismissing blindly could close
            // another dialog.
            if (dialog != null) {
                if (dialogManager.isCurrentDialog(dialog)) {
                    dialogManager.dismissDialog();
                }
            }

            // clear the reference
            mDialogWeakReference.clear();

            // restart the main menu activity
            final Intent intent = new Intent(activity, MainActivity.class);

            // clear the activities on top of the main activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // call start activity for the main activity
            activity.startActivity(intent);

            // destroy this activity
            activity.finish();

            // clear the reference
            mActivityWeakReference.clear();
        }
    }
}
