/*
 * Non-cancelable alert dialog that shows a progress bar, either spinning or horizontal, chosen by
 * the max-progress argument. onCreateDialog reads that argument first, so buildUpon and
 * getDesiredWidth can branch on it. setProgress and setMax update the bar when one exists and
 * always record the value. onDestroyView drops the bar reference.
 */
package com.garsavex.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ProgressBar;

import com.garsavex.R;

public class ProgressDialogFragment extends AlertDialogFragment {

    public static final String ARG_MAX_PROGRESS = "max_progress";

    /** Progress bar view */
    private ProgressBar mProgressBar;

    /** Current progress of the progress bar */
    private int mCurrentProgress;

    /** Max progress of the progress bar, -1 when indeterminate */
    private int mMaxProgress;


    public static ProgressDialogFragment newInstance(final Bundle arguments) {

        final ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // A missing argument yields -1, which selects the indeterminate bar. The value is read
        // before calling the superclass, so later use during creation sees it rather than the
        // field default of 0.
        mMaxProgress = getArguments().getInt(ARG_MAX_PROGRESS, -1);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected AlertDialog.Builder buildUpon(final AlertDialog.Builder builder) {

        // For example, a max of 100 inflates the horizontal layout, and -1 inflates the
        // indeterminate layout.
        if (mMaxProgress == -1) {
            mProgressBar = (ProgressBar)getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_progress_indeterminate, null);
        }
        else {
            mProgressBar = (ProgressBar)getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_progress_horizontal, null);
        }

        builder.setView(mProgressBar);
        mProgressBar.setMax(mMaxProgress);

        // Together with setCanceledOnTouchOutside(false) in onViewCreated, this keeps the dialog
        // up until code dismisses it.
        setCancelable(false);

        // The builder goes back without passing through the superclass's buildUpon.
        return builder;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Override
    protected int getDesiredWidth() {

        int desiredWidth;
        if (mMaxProgress == -1) {
            // The indeterminate spinner uses a fixed width from resources, and the horizontal bar
            // keeps the superclass width.
            desiredWidth = getResources().getDimensionPixelSize(R.dimen.width_progress_dialog_indeterminate);
        }
        else {
            desiredWidth = super.getDesiredWidth();
        }

        return desiredWidth;
    }

    public void setProgress(final int progress) {

        if (mProgressBar != null) {
            mProgressBar.setProgress(progress);
        }

        // The value is stored even when no bar exists, so getProgress reports the last value
        // passed in.
        mCurrentProgress = progress;
    }

    public int getProgress() {

        return mCurrentProgress;
    }

    public void setMax(final int max) {

        mMaxProgress = max;

        if (mProgressBar != null) {
            mProgressBar.setMax(mMaxProgress);
        }
    }

    @Override
    public void onDestroyView() {

        // The bar belongs to the dialog's view hierarchy, so later setProgress and setMax calls
        // skip it until a new one is built.
        mProgressBar = null;
        super.onDestroyView();
    }
}
