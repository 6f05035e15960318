/*
 * Decides when to ask the user to rate the app and shows that dialog; two static helpers show a
 * push-notification warning and an account screen for signed-out users. The POI-view, guide-open
 * and guide-upgrade triggers first ask suppressDisplay, which checks the enabled flag, the
 * device-language blacklist, the opt-out and already-rated preferences, and a hold-off since the
 * last display. The POI and guide counters live in user preferences, so they persist across
 * instances. showPrompt stores the display time; its click listener stores the user's answer and
 * posts a delayed runnable that opens the store page or the feedback screen. mFinishOnDismiss
 * makes dismissing the dialog finish the host activity.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garsavex.BuildConfig;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppPrompter {

    /**
     * Milliseconds, passed both as the toast duration and as the post delay, so the store or
     * feedback screen opens 3.5 seconds after the button press.
     */
    private static int RATING_RUNNABLE_DELAY = 3500;
    private Resources mResources;
    private AbstractFragmentActivity mActivity;
    /**
     * Device language codes for which the suppressDisplay triggers never show the rating prompt.
     */
    private List<String> mReviewPromptingDeviceLanguageBlacklist;
    /**
     * Set only by handleGuideUpgrade and never reset, so every later dialog from this instance
     * also finishes the activity on dismiss.
     */
    boolean mFinishOnDismiss;
    /**
     * Created with the instance, so it binds to the looper of the constructing thread, and the
     * delayed runnables run on that thread.
     */
    private Handler mRatingHandler = new Handler();
    private Runnable mRatingRunnable = null;

    public AppPrompter(AbstractFragmentActivity activity){
        mActivity = activity;
        mResources = mActivity.getResources();
        String[] reviewPromptBlackListArray = mResources.getStringArray(R.array.app_rating_device_language_blacklist);
        // A null resource array becomes an empty list, so isDeviceBlackListedFromRating can call
        // contains without a null check.
        mReviewPromptingDeviceLanguageBlacklist = reviewPromptBlackListArray == null ? Collections.<String>emptyList()
                : Arrays.asList(reviewPromptBlackListArray);
    }

    /**
     * Returns true only when the prompt is shown. With a limit of 5, calls at counts 0 to 3 raise
     * the count to 1 to 4. At count 4 the prompt shows and the count stays at 4, so each later
     * call that suppressDisplay lets through shows it again. Suppressed calls do not count.
     */
    public boolean handlePoiView() {
        boolean dialogDisplayedFlag = false;
        if( !suppressDisplay()) {
            UserSharedPreferences userSharedPref = getPreferences();
            // when on the last poi opening event, show the dialog
            if (userSharedPref.getPoiViewCount() < (mResources.getInteger(R.integer.app_prompter_poi_limit) - 1)) {
                userSharedPref.incrementPoiViewCount();
            } else {
                // call display dialog
                dialogDisplayedFlag = true;
                showPrompt(R.string.app_prompt_dialog_general_rate_title,
                    R.string.app_prompt_dialog_poi_rate_text, true);
            }
        }
        return dialogDisplayedFlag;
    }

    private UserSharedPreferences getPreferences() {
        return DataController.getInstance().getUserSharedPreferences();
    }

    /**
     * Same counting as handleGuideOpen uses for POI views, with its own counter and limit
     * resource, and the same title and text.
     */
    public boolean handleGuideOpen() {
        boolean dialogDisplayedFlag = false;
        if( !suppressDisplay()) {
            UserSharedPreferences userSharedPref = getPreferences();
            // when on the last guide opening event, show the dialog
            if (userSharedPref.getGuideOpenCount() < (mResources.getInteger(R.integer.app_prompter_guide_open_count) - 1)) {
                userSharedPref.incrementGuideOpenCount();
            } else {
                // call display dialog
                dialogDisplayedFlag = true;
                showPrompt(R.string.app_prompt_dialog_general_rate_title,
                        R.string.app_prompt_dialog_poi_rate_text, true);
            }
        }
        return dialogDisplayedFlag;
    }


    /**
     * Skips the counters and shows the prompt whenever suppressDisplay allows it; it also arms
     * finishing the activity when the dialog is dismissed.
     */
    public boolean handleGuideUpgrade() {
        boolean dialogDisplayedFlag = false;
        if( !suppressDisplay()) {
            dialogDisplayedFlag = true;
            mFinishOnDismiss = true;
            showPrompt(R.string.app_prompt_dialog_general_rate_title,
                    R.string.app_prompt_dialog_poi_rate_text, true);
        }
        return dialogDisplayedFlag;
    }

    /**
     * Checks only the enabled flag: blacklist, opt-out, already-rated and hold-off are ignored,
     * and the never-ask-again checkbox is hidden.
     */
    public boolean handleGeneralRateDialog() {
        boolean dialogDisplayedFlag = false;
        if( mResources.getBoolean(R.bool.app_prompter_enabled)) {
            dialogDisplayedFlag = true;
            showPrompt(R.string.app_prompt_dialog_general_rate_title,
                    R.string.app_prompt_dialog_poi_rate_text, false);
        }
        return dialogDisplayedFlag;
    }

    /**
     * Returns true unless every check passes. With a hold-off of 48 hours (172,800,000 ms), a
     * prompt shown at time T may show again from T + 172,800,000 on.
     */
    public boolean suppressDisplay() {
        boolean suppressFlag = true;
        if (mResources.getBoolean(R.bool.app_prompter_enabled) && !isDeviceBlackListedFromRating()) {
            UserSharedPreferences userSharedPref = getPreferences();
            // if the user opted out, or rated the app already - don't show the dialog again
            if (!userSharedPref.appPromptOptedOut() && !userSharedPref.getAppPromptAlreadyRated()) {
                long lastDisplayed = userSharedPref.getAppPromptLastDisplayed();
                long holdOffMillis = TimeUnit.MILLISECONDS.convert(mResources.getInteger(R.integer.app_prompter_holdoff_hours), TimeUnit.HOURS);
                long earliestAllowedDisplayTimeStamp = lastDisplayed + holdOffMillis;
                if (System.currentTimeMillis() >= earliestAllowedDisplayTimeStamp) {
                    suppressFlag = false;
                }
            }
        }
        return suppressFlag;
    }

    public boolean isDeviceBlackListedFromRating() {
        // Reads the language of the system resources' locale, not the app's own configuration.
        return mReviewPromptingDeviceLanguageBlacklist.contains(Resources.getSystem().getConfiguration().locale.getLanguage());
    }

    /**
     * Display the prompter dialog.
     */
    @SuppressLint("InflateParams")
    public void showPrompt(int dialogTitleId, int dialogTextId, boolean showNeverAskAgainOption) {
        String titleText = mResources.getString(dialogTitleId);
        String messageText = mResources.getString(dialogTextId);
        View contentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_warning, null);
        ((TextView) contentView.findViewById(R.id.Dialog_Warning_Text)).setText(messageText);
        final CheckBox neverAskAgain = (CheckBox) contentView.findViewById(R.id.Dialog_Warning_CheckBox);
        // The hidden checkbox is still read in the click listener, so opt-out follows whatever
        // checked state it has.
        if (!showNeverAskAgainOption) {
            neverAskAgain.setVisibility(View.GONE);
        }
        final UserSharedPreferences preferences = getPreferences();
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The opt-out is stored whichever button was pressed.
                if ( neverAskAgain.isChecked() ) {
                    preferences.setAppPromptOptedOut();
                }
                // Any button other than neutral marks the app as rated, which makes
                // suppressDisplay block later prompts; the neutral button leaves only the hold-off
                // in force.
                if (which != DialogInterface.BUTTON_NEUTRAL) {
                    // they rated
                    preferences.setAppPromptAlreadyRated();
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        preferences.setAppPromptAlreadyRated();
                        // The store link is the resource prefix followed by the application id.
                        final Intent intent = ActivityHelper.createExternalUrlIntent(mResources.getString(R.string.app_store_app_link) + BuildConfig.APPLICATION_ID);
                        // The activity is started from the application context, not from an
                        // activity, so it needs FLAG_ACTIVITY_NEW_TASK.
                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                        ViewHelper.showLongToast(mActivity.getApplicationContext(),mResources.getString(R.string.app_prompt_rate_like_it_call_to_action), RATING_RUNNABLE_DELAY);
                        // Replaces any runnable stored by an earlier click.
                        mRatingRunnable = new Runnable(){
                            public void run() {
                                mActivity.getApplicationContext().startActivity(intent);
                            }
                        };
                        mRatingHandler.postDelayed(mRatingRunnable, RATING_RUNNABLE_DELAY);
                    } else {
                        // Negative-button path: network status is checked when the runnable runs,
                        // not at the click, and when offline an info dialog is shown instead of
                        // the feedback screen.
                        ViewHelper.showLongToast(mActivity.getApplicationContext(),mResources.getString(R.string.app_prompt_rate_needs_work_call_to_action), RATING_RUNNABLE_DELAY);
                        mRatingRunnable = new Runnable(){
                            public void run() {
                                if( NetworkManager.getInstance().getStatus() != NetworkManagerInterface.Status.CONNECTED ) {
                                    mActivity.getDialogManager().showInfo(mResources.getString(R.string.dialog_need_to_go_online));
                                } else {
                                    Intent intent = ActivityHelper.getSendFeedbackIntent(mActivity);
                                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mActivity.getApplicationContext().startActivity(intent);
                                }
                            }
                        };
                        mRatingHandler.postDelayed(mRatingRunnable, RATING_RUNNABLE_DELAY);
                    }
                }
            }
        };

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The flag is read at dismiss time, so a handleGuideUpgrade call made after
                // another trigger's dialog opened still finishes the activity.
                if (mFinishOnDismiss) {
                    mActivity.finish();
                }
            }
        };

        // if they neither wish to rate, or maybe later - set a hold off period

        mActivity.getDialogManager().showPromptUser(titleText, null, contentView, mResources.getString(R.string.app_prompt_dialog_button_rate_like_it),
                mResources.getString(R.string.app_prompt_dialog_button_rate_needs_work),
                mResources.getString(R.string.app_prompt_dialog_button_rate_not_now))
            .setOnClickListener(clickListener)
            .setOnDismissListener(dismissListener);
        // The hold-off starts when the dialog is shown, not when the user answers;
        // handleGeneralRateDialog also updates this time.
        preferences.setAppPromptLastDisplayed(System.currentTimeMillis());
    }


    public static void showPushNotificationAlert(final IActivity activity) {
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        // The warning shows on each call until the user ticks the checkbox and presses OK, which
        // is the only button.
        if (preferences.shouldShowPushWarning()) {
            View contentView = activity.getActivity().getLayoutInflater().inflate(R.layout.dialog_warning, null);
            ((TextView) contentView.findViewById(R.id.Dialog_Warning_Text)).setText(R.string.notifications_prompt_warning);
            final CheckBox checkBox = (CheckBox) contentView.findViewById(R.id.Dialog_Warning_CheckBox);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox.isChecked())
                        preferences.setShowPushWarning(false);
                }
            };

            activity.getDialogManager()
                    .showPromptUser(activity.getString(R.string.dialog_info_title), null, contentView, activity.getString(R.string.dialog_ok), null, null)
                    .setOnClickListener(clickListener);
        }
    }

    /**
     * Starts the account activity when the feature flag is on, no user is signed in, and the
     * hold-off has passed. The display time is saved before the activity starts.
     */
    public static void showTripcloudAdvertisement(Activity activity, String message) {
        if (activity.getResources().getBoolean(R.bool.enable_tripcloud_advertisement_prompts)) {
            boolean userSignedIn = UserAccountManager.getInstance().getSignedInUser() != null;
            if (!userSignedIn) {
                UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
                long currentTime = System.currentTimeMillis();
                long tripcloudAdvertisementlastDisplayedTime = preferences.getTripcloudAdvertisementLastDisplayedTime();
                // TimeUnit truncates toward zero: 24 h 59 min counts as 24 hours, so with a
                // 24-hour hold-off the advertisement waits for 25 full hours.
                long hoursSinceLastAdvertisement = TimeUnit.HOURS.convert(currentTime - tripcloudAdvertisementlastDisplayedTime, TimeUnit.MILLISECONDS);
                if (hoursSinceLastAdvertisement > activity.getResources().getInteger(R.integer.tripcloud_advertisement_hold_off_hours)) {
                    preferences.setTripcloudAdvertisementLastDisplayedTime(currentTime);
                    activity.startActivity(AccountActivity.newIntent(activity, activity.getResources().getIntArray(R.array.account_intro_slide_order_for_tripcloud_advertisement), message));
                }
            }
        }
    }
}
