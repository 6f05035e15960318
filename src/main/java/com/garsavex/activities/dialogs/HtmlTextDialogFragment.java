/*
 * Alert dialog that shows its message as formatted HTML instead of plain text. Its buildUpon step
 * inflates a layout with a TextView, fills it from the parsed message, and installs that view in
 * place of the builder's message. The inflated view is kept in a field so onDestroyView can detach
 * it from its parent.
 */
package com.garsavex.activities.dialogs;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.ListTagHandler;

public class HtmlTextDialogFragment extends AlertDialogFragment {

    /**
     * View which replaces the standard text message view.
     */
    private View mCustomView;


    public static HtmlTextDialogFragment newInstance(final Bundle arguments) {

        final HtmlTextDialogFragment dialog = new HtmlTextDialogFragment();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    protected AlertDialog.Builder buildUpon(final AlertDialog.Builder builder) {

        // The view is inflated without a parent so it can be handed to the builder as the dialog's
        // content view.
        mCustomView = LayoutInflater.from(builder.getContext())
                .inflate(R.layout.dialog_text, null, false);
        @SuppressWarnings("deprecation")
        final TextView textView = (TextView)mCustomView.findViewById(R.id.dialog_text);
        // A null image getter means image tags load no drawable, and ListTagHandler receives the
        // tags that Html.fromHtml does not handle itself.
        textView.setText(Html.fromHtml(getMessageText(), null, new ListTagHandler()));
        // Clearing the message keeps the raw text from appearing next to the formatted view.
        builder.setMessage(null);
        builder.setView(mCustomView);
        return super.buildUpon(builder);
    }

    @Override
    public void onDestroyView() {

        // mCustomView stays referenced after the dialog's views are torn down, so it is removed
        // from its old parent here.
        final ViewParent viewParent = mCustomView != null ? mCustomView.getParent() : null;
        if (mCustomView != null && viewParent != null && viewParent instanceof ViewGroup) {
            ((ViewGroup) viewParent).removeView(mCustomView);
        }

        super.onDestroyView();
    }
}
