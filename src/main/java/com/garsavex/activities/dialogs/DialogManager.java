/*
 * Creates the app's dialog fragments and shows them on one FragmentManager, tracking the fragment
 * it last showed. The build methods pack title, message and button labels into an arguments Bundle
 * through buildCommonArgsBundle and pass it to a fragment factory. The show methods add the built
 * fragment with show, which first removes the tracked one, so at most one dialog from this manager
 * is added at a time. Preset dialogs put the platform OK string id in the positive label, and the
 * one-argument show methods take their titles from string resources.
 */
package com.garsavex.activities.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

public class DialogManager implements IDialogManager {

    /**
     * Volatile so reads from other threads see the latest value. In this class only show sets it
     * and only dismissDialog clears it, so a dialog closed by its own buttons still counts as
     * current.
     */
    private volatile DialogFragment mCurrentDialogFragment;
    private final FragmentManager mFragmentManager;
    /**
     * Used only to resolve string resources for titles and messages.
     */
    private Context mContext;

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static IDialogManager newInstance(FragmentManager fragmentManager, Context context){
        return new DialogManager(fragmentManager, context);
    }

    private DialogManager(FragmentManager fragmentManager, Context context) {
        mFragmentManager = fragmentManager;
        mContext = context;
    }

    @Override
    public AlertDialogFragment buildQuestion(String title, String msg, String positiveButtonText, String negativeButtonText) {
        // A null neutral label means no neutral button is added.
        return buildQuestion(title, msg, positiveButtonText, negativeButtonText, null);
    }

    @Override
    public AlertDialogFragment buildQuestion(String title, String msg, String positiveButtonText, String negativeButtonText, String neutralButtonText) {
        Bundle args = buildCommonArgsBundle(title, msg, positiveButtonText, negativeButtonText, neutralButtonText);
        return AlertDialogFragment.newInstance(args);
    }

    @Override
    public AlertDialogFragment buildInfo(String infoTitle, String msg) {
        Bundle args = buildCommonArgsBundle(infoTitle, msg, null, null, null);
        // Overwrites the null positive label stored by buildCommonArgsBundle with an int resource
        // id, which getStringFromBundle turns into the platform OK text.
        args.putInt(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, android.R.string.ok);
        args.putInt(AlertDialogFragment.ARG_ICON_RESID, android.R.drawable.ic_dialog_info);
        return AlertDialogFragment.newInstance(args);
    }

    @Override
    public AlertDialogFragment buildHtmlInfo(String infoTitle, String msg) {
        Bundle args = buildCommonArgsBundle(infoTitle, msg, null, null, null);
        args.putInt(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, android.R.string.ok);
        args.putInt(AlertDialogFragment.ARG_ICON_RESID, android.R.drawable.ic_dialog_info);
        // Same arguments as buildInfo, but the fragment comes from
        // HtmlTextDialogFragment.newInstance.
        return HtmlTextDialogFragment.newInstance(args);
    }

    @Override
    public AlertDialogFragment buildError(String errorTitle, String errMessage) {
        Bundle args = buildCommonArgsBundle(errorTitle, errMessage, null, null, null);
        args.putInt(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, android.R.string.ok);
        args.putInt(AlertDialogFragment.ARG_ICON_RESID, android.R.drawable.ic_dialog_alert);
        return AlertDialogFragment.newInstance(args);
    }

    @Override
    public CustomViewDialogFragment buildPromptUser(String promptTitle, String promptMessage, View dialogLayout, String positiveText, String negativeText, String neutralText) {
        Bundle args = buildCommonArgsBundle(promptTitle, promptMessage, positiveText, negativeText, neutralText);
        return CustomViewDialogFragment.newInstance(args, dialogLayout);
    }

    @Override
    public AlertDialogFragment buildMediaInfo(String mediaSource, String mediaAuthor) {
        // Two lines: the source prefix, a space and the source, then a newline, the author prefix,
        // a space and the author; with source "S" and author "A" that is "<source prefix>
        // S\n<author prefix> A".
        String sMessage = mContext.getString(R.string.picture_info_dialog_media_source_prefix) + " " + mediaSource
                + "\n" + mContext.getString(R.string.picture_info_dialog_media_author_prefix) + " " + mediaAuthor;

        Bundle args = buildCommonArgsBundle(mContext.getString(R.string.picture_info_dialog_title), sMessage, null, null, null);
        args.putInt(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, android.R.string.ok);

        return AlertDialogFragment.newInstance(args);
    }

    @Override
    public ProgressDialogFragment buildProgress(String title, String message, int maxValue, String cancelButtonTitle) {
        // The cancel label goes in the negative slot, so AlertDialogFragment.onClick cancels on
        // it; the maximum is stored under "max_progress".
        Bundle args = buildCommonArgsBundle(title, message, null, cancelButtonTitle, null);
        args.putInt("max_progress", maxValue);
        return ProgressDialogFragment.newInstance(args);
    }

    @Override
    public AlertDialogFragment showQuestion(String title, String msg, String positiveButtonText, String negativeButtonText) {
        return show(buildQuestion(title, msg, positiveButtonText, negativeButtonText));
    }

    @Override
    public AlertDialogFragment showQuestion(String title, String msg, String positiveButtonText, String negativeButtonText, String neutralButtonText) {
        return show(buildQuestion(title, msg, positiveButtonText, negativeButtonText, neutralButtonText));
    }

    @Override
    public AlertDialogFragment showInfo(String title, String msg) {
        return show(buildInfo(title, msg));
    }

    @Override
    public AlertDialogFragment showError(String title, String msg) {
        return show(buildError(title, msg));
    }

    @Override
    public FatalErrorDialogFragment showFatal(String msg) {
        // Like the other show methods, this builds the fatal dialog and shows it.
        Bundle args = buildCommonArgsBundle(mContext.getString(R.string.common_error), msg, null, null, null);
        // OK as the positive label and the alert icon, under the common_error title.
        args.putInt(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, android.R.string.ok);
        args.putInt(AlertDialogFragment.ARG_ICON_RESID, android.R.drawable.ic_dialog_alert);
        return show(FatalErrorDialogFragment.newInstance(args));
    }

    @Override
    public CustomViewDialogFragment showPromptUser(String title, String msg, View dialogLayout, String positiveText, String negativeText, String neutralText) {
        return show(buildPromptUser(title, msg, dialogLayout, positiveText, negativeText, neutralText));
    }

    @Override
    public AlertDialogFragment showMediaInfo(String mediaSource, String mediaAuthor) {
        return show(buildMediaInfo(mediaSource, mediaAuthor));
    }

    @Override
    public ProgressDialogFragment showProgress(String title, String message, int maxValue, String cancelButtonTitle) {
        return show(buildProgress(title, message, maxValue, cancelButtonTitle));
    }

    @Override
    public synchronized boolean isShowingDialog() {
        // True from the first successful show until dismissDialog, whether or not the dialog is
        // still on screen.
        return mCurrentDialogFragment != null;
    }

    @Override
    public boolean isCurrentDialog(AbstractDialogFragment dialog) {
        // Compares by identity with the tracked fragment; null is rejected instead of being
        // treated as "no dialog".
        if (dialog == null) throw new IllegalArgumentException("Dialog must not be null!");

        return mCurrentDialogFragment == dialog;
    }

    @Override
    public <T extends DialogFragment> T show(T dialogFragment, String fragmentTag) {
        // With a destroyed FragmentManager the fragment is returned without being added, and the
        // tracked fragment stays as it was.
        if (mFragmentManager.isDestroyed()) {
            TwLog.w(this.getClass(), "Activity already destroyed!");
        } else {
            FragmentTransaction ft = mFragmentManager.beginTransaction();

            /*
             * There can be only one realized and added dialog in transition
             * at any moment in time, so it is safe to use global flag to ensure single instance showing.
             */
            if (mCurrentDialogFragment != null) {
                if (mCurrentDialogFragment.isAdded()) {
                    // Removal and addition share one transaction, so the old and new dialogs are
                    // swapped in a single commit.
                    ft.remove(mCurrentDialogFragment);
                } else {
                    TwLog.w(this.getClass(), "Fragment already detached!");
                }
            }
            ft.add(dialogFragment, fragmentTag);
            // Allows committing after the host saved its state, in which case this transaction may
            // be lost if that state is restored.
            ft.commitAllowingStateLoss();
            mCurrentDialogFragment = dialogFragment;
        }
        return dialogFragment;
    }

    @Override
    public void dismissDialog() {
        if (mCurrentDialogFragment != null) {
            try {
                // dismissAllowingStateLoss can still throw IllegalStateException; it is logged and
                // tracking is cleared anyway.
                mCurrentDialogFragment.dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                TwLog.w(this.getClass(), "Could not dismiss dialog!", e);
            }
        }
        // Cleared even when nothing was tracked or dismissing failed.
        mCurrentDialogFragment = null;
    }

    @Override
    public <T extends DialogFragment> T show(T dialogFragment) {
        // This default tag makes AbstractDialogFragment.getCallbacks skip the host interface
        // check, so such dialogs get events only from listeners set on them.
        return show(dialogFragment, "no_callback_fragment_tag");
    }


    @Override
    public AlertDialogFragment showInfo(String msg) {
        String infoTitle = mContext.getString(R.string.common_info);
        return showInfo(infoTitle, msg);
    }

    @Override
    public AlertDialogFragment showHtmlInfo(String message) {
        String infoTitle = mContext.getString(R.string.common_info);
        return showHtmlInfo(infoTitle, message);
    }

    @Override
    public AlertDialogFragment showHtmlInfo(String title, String message) {
        return show(buildHtmlInfo(title, message));
    }

    @Override
    public AlertDialogFragment showError(String msg) {
        String errTitle = mContext.getString(R.string.common_error);
        return showError(errTitle, msg);
    }

    /**
     * Null parameters are stored as null entries, which getStringFromBundle returns as null, so
     * the matching title, message or button is left out.
     */
    private Bundle buildCommonArgsBundle(String title, String msg, String positiveButtonText, String negativeButtonText, String neutralButtonText) {
        Bundle bundle = new Bundle();
        bundle.putString(AlertDialogFragment.ARG_MSG, msg);
        bundle.putString(AlertDialogFragment.ARG_TITLE, title);
        bundle.putString(AlertDialogFragment.ARG_NEGATIVE_BUTTON_TITLE, negativeButtonText);
        bundle.putString(AlertDialogFragment.ARG_POSITIVE_BUTTON_TITLE, positiveButtonText);
        bundle.putString(AlertDialogFragment.ARG_NEUTRAL_BUTTON_TITLE, neutralButtonText);

        return bundle;
    }

}
