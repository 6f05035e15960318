/*
 * Contract for creating dialog fragments, which also tracks the one currently shown. Each dialog
 * kind comes as a build method and a show method with the same arguments, and the return types tie
 * the kinds to fragment classes: fatal errors to FatalErrorDialogFragment, progress to
 * ProgressDialogFragment, and user prompts with a caller-supplied View to
 * CustomViewDialogFragment. Callback tags are plain strings of the kind IDialogFragmentCallbacks
 * takes to look up dismiss, click and cancel listeners.
 */
package com.garsavex.activities.dialogs;

import android.support.v4.app.DialogFragment;
import android.view.View;

public interface IDialogManager {

    /** "No callback" constant tag */
    String TAG_NO_CALLBACK = "no_callback_fragment_tag";

    /** Max progress value for an indeterminate progress dialog */
    int PROGRESS_INDETERMINATE = -1;

    /**
     * Info, HTML info, error, question and media dialogs all come back typed as
     * AlertDialogFragment.
     */
    AlertDialogFragment buildInfo(String title, String message);
    AlertDialogFragment showInfo(String message);
    AlertDialogFragment showInfo(String title, String message);
    AlertDialogFragment buildHtmlInfo(String title, String message);
    AlertDialogFragment showHtmlInfo(String message);
    AlertDialogFragment showHtmlInfo(String title, String message);
    AlertDialogFragment buildError(String title, String message);
    AlertDialogFragment showError(String message);
    AlertDialogFragment showError(String title, String message);
    /**
     * Unlike the other kinds, the fatal dialog has only a show method and only a message argument.
     */
    FatalErrorDialogFragment showFatal(String message);
    AlertDialogFragment buildQuestion(String title, String message, String positiveClick, String negativeText);
    AlertDialogFragment showQuestion(String title, String message, String positiveText, String negativeText);
    /**
     * These overloads differ from the ones above only by the callback tag that routes button
     * results.
     */
    AlertDialogFragment buildQuestion(String title, String message, String positiveClick, String negativeText, String callbackTag);
    AlertDialogFragment showQuestion(String title, String message, String positiveClick, String negativeText, String callbackTag);
    ProgressDialogFragment buildProgress(String title, String message, int maxProgress, String callbackTag);
    /**
     * Passing PROGRESS_INDETERMINATE, -1, as maxProgress selects the indeterminate form, which
     * ProgressDialogFragment detects by the same value.
     */
    ProgressDialogFragment showProgress(String title, final String message, final int maxProgress, String callbackTag);
    CustomViewDialogFragment buildPromptUser(String title, String message, View customLayout,
                                                  String positiveText, String negativeText, String callbackTag);
    CustomViewDialogFragment showPromptUser(String title, String message, View customLayout,
                                                 String positiveText, String negativeText, String callbackTag);
    AlertDialogFragment buildMediaInfo(String title, String message);
    AlertDialogFragment showMediaInfo(String title, String message);

    <T extends DialogFragment> T show(T dialogFragment);
    <T extends DialogFragment> T show(T dialogFragment, String tag);

    /**
     * Compares a given fragment against the dialog this manager is tracking.
     */
    boolean isCurrentDialog(AbstractDialogFragment dialogFragment);

    boolean isShowingDialog();

    void dismissDialog();


}
