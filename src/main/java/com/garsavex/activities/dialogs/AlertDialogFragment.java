/*
 * Builds an AlertDialog from an arguments Bundle holding a title, a message and up to three button
 * labels, each given as a String or as a string resource id. Text set through setTitle or
 * setMessage before the dialog is created takes precedence over the arguments. A button click
 * closes the dialog, cancelling for the negative button and dismissing otherwise. The click then
 * goes to the fragment's own listener or, by tag, to the host's callbacks. Subclasses add content
 * by overriding buildUpon.
 */
package com.garsavex.activities.dialogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.R;

import java.util.Arrays;
import java.util.List;

public class AlertDialogFragment extends AbstractDialogFragment implements DialogInterface.OnClickListener {
    public static final String ARG_MSG = "message";
    public static final String ARG_TITLE = "title";
    public static final String ARG_POSITIVE_BUTTON_TITLE = "positive_button";
    public static final String ARG_NEGATIVE_BUTTON_TITLE = "negative_button";
    public static final String ARG_NEUTRAL_BUTTON_TITLE = "neutral_button";
    public static final String ARG_ICON_RESID = "icon_resid";
    /**
     * Kept only in memory; setOnClickListener retains the instance so the listener survives
     * configuration changes.
     */
    private OnClickListener onClickListener;
    protected TextView tvMessage;
    protected String messageText;
    protected TextView tvTitle;
    protected String titleText;

    /**
     * Stored so that a mode set before the dialog exists is applied in onCreateDialog.
     */
    private int mWindowSoftInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED;

    public AlertDialogFragment setOnClickListener(OnClickListener onClickListener) {
        setRetainInstance(true);
        this.onClickListener = onClickListener;
        return this;
    }

    /**
     * Updates the shown text, parsed as HTML, when the view exists, and always keeps the raw
     * string for dialog creation and getMessageText.
     */
    public void setMessage(String message) {
        if (tvMessage != null) {
            tvMessage.setText(Html.fromHtml(message));
        }
        messageText = message;
    }

    public void setTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(Html.fromHtml(title));
        }
        this.titleText = title;
    }

    /**
     * Checks in order the text view, then the stored string, then the ARG_MSG argument; an empty
     * stored string falls through to the argument.
     */
    public String getMessageText() {
        if (tvMessage != null) {
            return tvMessage.getText().toString();
        } else if (!TextUtils.isEmpty(messageText)) {
            return messageText;
        } else {
            return getStringFromBundle(getArguments(), ARG_MSG);
        }
    }

    public static AlertDialogFragment newInstance(@NonNull final Bundle args) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();

        // A button is added only when its label resolves to text, so with all three labels null
        // the dialog has no buttons; this fragment handles every button click.
        String positiveButtonText = getStringFromBundle(args, ARG_POSITIVE_BUTTON_TITLE);
        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, this);
        }
        String negativeButtonText = getStringFromBundle(args, ARG_NEGATIVE_BUTTON_TITLE);
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, this);
        }

        String neutralButtonText = getStringFromBundle(args, ARG_NEUTRAL_BUTTON_TITLE);
        if (neutralButtonText != null) {
            builder.setNeutralButton(neutralButtonText, this);
        }

        // Stored title first, argument second, so a title passed to setTitle before creation
        // overrides ARG_TITLE.
        if (titleText == null)
            titleText = getStringFromBundle(args, ARG_TITLE);
        if (titleText != null) {
            builder.setTitle(titleText);
        }

        if (messageText == null)
            messageText = getStringFromBundle(args, ARG_MSG);
        if (messageText != null) {
            builder.setMessage(messageText);
        }

        // The creation of an instance of a dialog must be done here (after setting all specific stuff).
        AlertDialog dialog = buildUpon(builder).show();

        // Called after show because AlertDialog creates its buttons when shown, and getButton
        // returns null before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            applyLollipopAlertDialogButtonFix(dialog);

        dialog.getWindow().setSoftInputMode(mWindowSoftInputMode);

        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyLollipopAlertDialogButtonFix(AlertDialog dialog) {
        int buttonWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_button_width);
        int buttonTextSize = getActivity().getResources().getDimensionPixelSize(R.dimen.dialog_button_text_size);

        List<Button> buttons = Arrays.asList(dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL));

        for (Button button : buttons) {
            if (button != null) {
                // getDimensionPixelSize returns pixels, hence the pixel unit; buttons that were
                // never added are null and skipped.
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);

                ViewGroup.LayoutParams buttonLayoutParams = button.getLayoutParams();
                buttonLayoutParams.width = buttonWidth;
                button.setLayoutParams(buttonLayoutParams);

                button.setTextColor(getActivity().getResources().getColor(R.color.color_accent));
            }
        }
    }

    /**
     * Hook for subclasses to change the builder before show; the default returns it unchanged.
     */
    protected AlertDialog.Builder buildUpon(AlertDialog.Builder mainDialogBuilder) {
        return mainDialogBuilder;
    }

    /**
     * A String is returned as it is, and an Integer is taken as a string resource id, so
     * android.R.string.ok stored with putInt comes back as its localized text. An id of 0 or
     * below, a missing key or any other type gives null. args must not be null.
     */
    protected String getStringFromBundle(Bundle args, String argName) {
        Object obj = args.get(argName);
        if (obj instanceof String)
            return (String) obj;
        else if (obj instanceof Integer) {
            Integer resource = (Integer) obj;
            if (resource > 0)
                return getString(resource);
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tvMessage = null;
        tvTitle = null;
    }

    public void setWindowSoftInputMode(int mode) {
        mWindowSoftInputMode = mode;
        if (getDialog() != null)
            getDialog().getWindow().setSoftInputMode(mode);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The negative button cancels, so cancel listeners are notified as well as the click
        // listener; the other buttons only dismiss.
        if (which == DialogInterface.BUTTON_NEGATIVE)
            this.cancel();
        else
            this.dismiss();

        OnClickListener listener = this.onClickListener;

        // Host callbacks are asked only when no listener was set here; getCallbacks throws if the
        // host lacks the interface and the tag is not "no_callback_fragment_tag".
        if (getCallbacks() != null && listener == null) {
            listener = getCallbacks().getOnClickListener(this.getTag());
        }
        if (listener != null) {
            listener.onClick(this, which);
        }
    }
}
