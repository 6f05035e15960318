/*
 * An AlertDialogFragment that puts a caller-supplied view into the dialog body through buildUpon.
 * The view is held in a field and is detached from its parent when the fragment's view is
 * destroyed.
 */
package com.garsavex.activities.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class CustomViewDialogFragment extends AlertDialogFragment {
    private View mCustomView;

    public View getCustomView() {
        return mCustomView;
    }

    public static CustomViewDialogFragment newInstance(@NonNull Bundle bundle, View customView){
        CustomViewDialogFragment dialog = new CustomViewDialogFragment();
        dialog.setArguments(bundle);
        // Not stored in the arguments, so an instance rebuilt from its Bundle has no custom view.
        dialog.mCustomView = customView;
        return dialog;
    }

    @Override
    protected AlertDialog.Builder buildUpon(AlertDialog.Builder mainDialogBuilder) {
        mainDialogBuilder.setView(mCustomView);
        return super.buildUpon(mainDialogBuilder);
    }

    @Override
    public void onDestroyView() {
        // A view can have only one parent; detaching it lets the same view be set on the next
        // dialog this fragment builds.
        ViewParent parent = (mCustomView != null) ? mCustomView.getParent() : null;
        if (mCustomView != null && parent != null && parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(mCustomView);
        super.onDestroyView();
    }
}
