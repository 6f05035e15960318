/*
 * Turns status messages from the download service into UI on one screen. Start messages show a
 * single progress dialog. Done messages may open the newly added guide, refresh a billing fragment
 * host, start an async reload of the guide list and hide the progress. Failure messages record the
 * failure, drop the dialog and show an error. Three pieces of state last across messages: the last
 * shown progress dialog, a failure flag that stops later guide openings, and a coupon model
 * attached to the guide and billing extras when present. An exception while handling one message
 * is logged and does not stop later messages.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsavex.DataController;
import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.CreateCouponModel;
import com.garsavex.models.Guide;

/**
 * Handler which receives broadcasts from DownloadManagerService and changes progress dialogs accordingly
 */
public class DownloadProgressHandler extends Handler {

    /**
     * Fixed maximum given to the dialogs that buildProgressDialog creates.
     */
    public static final int MAX_PROGRESS = 100;

    /**
     * The screen being served. When it is also an AbstractGuideBillingFragment, the billing
     * refresh and cancel paths apply.
     */
    private IActivity mActivity;

    // Progress dialog
    private ProgressDialogFragment mProgressDialog;

    /**
     * set when a download failed, prevents opening the guide afterwards
     */
    private boolean mDownloadFailure = false;

    /**
     * coupon model
     */
    private CreateCouponModel mCreateCouponModel = null;

    /**
     * @param activity
     */
    public DownloadProgressHandler(IActivity activity) {
        super();
        mActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        try {
            // Fetched once per message, because both the done branch and the coupon branch use it.
            UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences();
            // message codes are sent by DownloadManagerService
            switch (msg.what) {
                case Garsavex.MESSAGE_GUIDE_ADD_START:
                case Garsavex.MESSAGE_MAP_DOWNLOAD_START:
                case Garsavex.MESSAGE_PHOTO_DOWNLOAD_START:
                case Garsavex.MESSAGE_DELETION_GUIDE_START:
                case Garsavex.MESSAGE_DELETION_PHOTO_START:
                case Garsavex.MESSAGE_DELETION_MAP_START:
                case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START:
                case Garsavex.MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START:
                    showIndeterminateProgress();
                    break;
                case Garsavex.MESSAGE_GUIDE_ADD_DONE:
                    // Marked finished before anything else, so from now on case 34 no longer
                    // replaces the coupon model.
                    usp.setGuideDownloadFinished(true);
                    // Opening needs both the user's open-after-download preference and no earlier
                    // failure. Here msg.obj must be the added Guide.
                    if (usp.getOpenGuideAfterDownload() && !mDownloadFailure) {
                        Intent coverflowIntent = ActivityHelper.createCoverflowIntent(mActivity, (Guide) msg.obj);
                        // If the coverflow activity is already in the task, the activities above
                        // it are closed.
                        coverflowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        coverflowIntent.putExtra("KEY_FIRST_OPEN", true);
                        if (mCreateCouponModel != null) {
                            coverflowIntent.putExtra("KEY_BOGO_COUPON_CREATE_MODEL", mCreateCouponModel);
                        }
                        mActivity.startActivity(coverflowIntent);
                    }
                    // falls through
                case Garsavex.MESSAGE_MAP_DOWNLOAD_DONE:
                case Garsavex.MESSAGE_PHOTO_DOWNLOAD_DONE:
                case Garsavex.MESSAGE_DELETION_DONE:
                case Garsavex.MESSAGE_DOWNLOAD_OPERATION_DONE:
                    // The billing screen gets the finishing message code and, if one is set, the
                    // coupon model.
                    if (mActivity instanceof AbstractGuideBillingFragment) {
                        Bundle params = new Bundle();
                        params.putInt("GuideBillingRefreshAfterPurchase_Message", msg.what);
                        if (mCreateCouponModel != null) {
                            params.putSerializable("GuideBillingRefreshAfterPurchase_CreatedCouponModel", mCreateCouponModel);
                        }
                        ((AbstractGuideBillingFragment) mActivity).refreshAfterPurchase(params);
                    }
                    // Runs on every done message, deletions included, for the signed-in user in
                    // the current app language.
                    GuideManager.getInstance().updateGuideListAsync(
                            UserAccountManager.getInstance().getSignedInUserId(),
                            LanguageManager.getInstance().getAppLanguage());
                    // Hides the progress only if the dialog currently showing is the one this
                    // handler opened.
                    dismissIndeterminateProgress();
                    break;
                case Garsavex.MESSAGE_GUIDE_ADD_FAILED:
                case Garsavex.MESSAGE_MAP_DOWNLOAD_FAILED:
                    handleFailure(R.string.service_download_guide_failed, msg.what);
                    break;
                case Garsavex.MESSAGE_NO_SPACE_LEFT:
                    handleFailure(R.string.service_download_no_space_left, msg.what);
                    break;
                case Garsavex.MESSAGE_DELETION_FAILED:
                    handleFailure(R.string.service_delete_failed, msg.what);
                    break;
                case Garsavex.MESSAGE_OPERATION_CANCELED:
                    // Unlike dismissIndeterminateProgress, this also forgets the stored dialog,
                    // but only when the host activity is an AbstractFragmentActivity.
                    dismissProgressDialog();
                    break;
                case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_FAILED:
                    handleFailure(R.string.service_download_guide_node_index_db_failed, msg.what);
                    break;
                // msg.obj is a CreateCouponModel here. It is kept only while the guide download
                // has not finished, so one arriving after the done message is ignored.
                case 34:
                    if (!usp.isGuideDownloadFinished()) {
                        mCreateCouponModel = (CreateCouponModel) msg.obj;
                    }

                    break;
                case Garsavex.MESSAGE_MAP_PROVIDER_INITIALIZATION_START:
                    showIndeterminateProgress();
                    break;
                case Garsavex.MESSAGE_MAP_PROVIDER_INITIALIZATION_FINISH:
                    dismissIndeterminateProgress();
                    break;
            }
        } catch (Exception e) {
            TwLog.e(getClass(), "Could not handle message " + msg, e);
        }
    }

    private void showIndeterminateProgress() {
        // Nothing is shown unless both the wrapper and its activity exist.
        if (mActivity != null && mActivity.getActivity() != null) {
            final IDialogManager dialogManager = mActivity.getDialogManager();
            // The dialog is reused while it is still the current one, so several start messages in
            // a row show one dialog. It is opened with -1 as the max and no button text.
            if (mProgressDialog == null || !dialogManager.isCurrentDialog(mProgressDialog)) {
                mProgressDialog = dialogManager.showProgress(
                        mActivity.getString(R.string.common_downloading),
                        mActivity.getString(R.string.dialog_wait_text),
                        -1, null);
            }
        }
    }

    private void dismissIndeterminateProgress() {
        if (mActivity != null && mActivity.getActivity() != null) {
            final IDialogManager dialogManager = mActivity.getDialogManager();
            if (mProgressDialog != null && dialogManager.isCurrentDialog(mProgressDialog)) {
                dialogManager.dismissDialog();
            }
        }
    }

    private void dismissProgressDialog() {
        Activity activity = null;
        if (mActivity != null) {
            activity = mActivity.getActivity();
        }
        // The dialog manager is taken from the activity, so nothing is dismissed or forgotten
        // unless the host is an AbstractFragmentActivity.
        if (activity instanceof AbstractFragmentActivity && mProgressDialog != null) {
            IDialogManager dialogManager = ((AbstractFragmentActivity) activity).getDialogManager();
            if (dialogManager.isCurrentDialog(mProgressDialog)) {
                dialogManager.dismissDialog();
            }
            mProgressDialog = null;
        }
    }

    /**
     * Update progress bars
     *
     * @param msg
     */
    private void updateProgressBar(Message msg) {
        // arg1 is the current count and arg2 the total; for example, 3 and 10 give progress 3 of a
        // max of 10. Map progress titles use the pending map entry's name, so msg.obj must be a
        // Guide with one set.
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(msg.arg1);
            mProgressDialog.setMax(msg.arg2);

            if (msg.what == Garsavex.MESSAGE_PHOTO_DOWNLOAD_PROGRESS) {
                mProgressDialog.setTitle(mActivity.getString(
                        R.string.dialog_downloading_photos, ((Guide) msg.obj).getName(), msg.arg1, msg.arg2));
            } else if (msg.what == Garsavex.MESSAGE_MAP_DOWNLOAD_PROGRESS) {
                mProgressDialog.setTitle(mActivity.getString(
                        R.string.dialog_downloading_map, ((Guide) msg.obj).getPendingMapEntry().getName()));
            }
        }
    }

    /**
     * Builds progress dialog
     *
     * @param msg
     * @return
     */
    @SuppressLint("StringFormatMatches")
    private ProgressDialogFragment buildProgressDialog(final Message msg) {
        // Defaults to the guide title and no cancel button. Map downloads, photo downloads and
        // photo deletion are the cancellable cases.
        int titleId = R.string.dialog_downloading_guide;
        boolean cancellable = false;
        switch (msg.what) {
            case Garsavex.MESSAGE_MAP_DOWNLOAD_START:
                titleId = R.string.dialog_downloading_map;
                cancellable = true;
                break;
            case Garsavex.MESSAGE_PHOTO_DOWNLOAD_START:
                titleId = R.string.dialog_downloading_photos;
                cancellable = true;
                break;
            case Garsavex.MESSAGE_DELETION_GUIDE_START:
                titleId = R.string.dialog_delete_guide;
                break;
            case Garsavex.MESSAGE_DELETION_PHOTO_START:
                titleId = R.string.dialog_delete_photos;
                cancellable = true;
                break;
            case Garsavex.MESSAGE_DELETION_MAP_START:
                titleId = R.string.dialog_delete_map;
                break;
            case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_ADD_START:
                titleId = R.string.dialog_downloading_guide_node_index_db;
                break;
            case Garsavex.MESSAGE_DELETION_GUIDE_NODE_INDEX_DB_START:
                titleId = R.string.dialog_delete_guide_node_index_db;
            default:
                break;
        }

        String dialogTitle = null;
        // The name used in the title is the pending map entry's if one is set, otherwise the
        // guide's. Both message arguments are passed as well, for titles that show counts.
        if (msg.obj != null && msg.obj instanceof Guide) {
            final Guide guide = (Guide) msg.obj;

            String mapName = guide.getName();
            if (guide.getPendingMapEntry() != null) {
                mapName = guide.getPendingMapEntry().getName();
            }

            dialogTitle = mActivity.getActivity().getString(titleId,
                    mapName, msg.arg1, msg.arg2);
        } else {
            dialogTitle = mActivity.getString(titleId);
        }

        final ProgressDialogFragment progressDialog = mActivity.getDialogManager()
                .showProgress(dialogTitle, null,
                        MAX_PROGRESS, cancellable ? mActivity.getString(R.string.CANCEL) : null);

        if (cancellable) {
            // Cancel has an effect only when the host is an AbstractGuideBillingFragment.
            progressDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mActivity instanceof AbstractGuideBillingFragment) {
                        ((AbstractGuideBillingFragment) mActivity).cancelRequest();
                    }
                }
            });
        }

        return progressDialog;
    }

    /**
     * Show failure alert dialog and refresh billing fragment if necessary
     *
     * @param dialogMsgResId string resource of the error message
     * @param failure        failure message id
     */
    private void handleFailure(final int dialogMsgResId, final int failure) {
        // Set first, so a later done message for an added guide will not open it.
        mDownloadFailure = true;
        dismissProgressDialog();
        // The flag and the dialog dismissal take effect at once on the handler's thread. The
        // billing refresh and the error dialog are posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity instanceof AbstractGuideBillingFragment) {
                    Bundle params = new Bundle();
                    params.putInt("GuideBillingRefreshAfterPurchase_Message", failure);
                    ((AbstractGuideBillingFragment) mActivity).refreshAfterFail(params);
                }
                mActivity.getDialogManager().showError(mActivity.getString(dialogMsgResId));
            }
        });
    }
}
