/*
 * Base for the app's dialog fragments: it sets the dialog window width and routes cancel and
 * dismiss events to a listener. A listener set directly on the fragment takes precedence.
 * Otherwise one is looked up by fragment tag on the host activity, which must implement
 * IDialogFragmentCallbacks unless the fragment's tag is "no_callback_fragment_tag".
 */
package com.garsavex.activities.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.Window;
import android.view.WindowManager;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;

public abstract class AbstractDialogFragment extends DialogFragment implements DialogInterface {

    protected OnCancelListener onCancelListener;
    protected OnDismissListener onDismissListener;

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Width comes from getDesiredWidth, which subclasses may override; height and other
            // attributes are left as they are.
            windowParams.width = getDesiredWidth();
            window.setAttributes(windowParams);
        }
    }

    protected int getDesiredWidth() {
        return getResources().getDimensionPixelSize(R.dimen.width_dialog);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // A retained fragment outlives its view on configuration changes; clearing the dismiss
        // message keeps the view teardown from sending a dismiss back through the dialog.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        TwLog.i(this.getClass(), "Dialog onDismiss: " + this);
        IDialogFragmentCallbacks callback = getCallbacks();
        OnDismissListener listener = onDismissListener;
        // The explicit listener first, then the one the activity returns for this fragment's tag.
        if (listener == null && callback != null) {
            listener = callback.getOnDismissListener(this.getTag());
        }
        if (listener != null) {
            listener.onDismiss(dialog);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        TwLog.i(this.getClass(), "Dialog onCancel: " + this);
        IDialogFragmentCallbacks callback = getCallbacks();
        OnCancelListener listener = onCancelListener;
        if (listener == null && callback != null) {
            listener = callback.getOnCancelListener(this.getTag());
        }
        if (listener != null) {
            listener.onCancel(dialog);
        }
    }

    protected IDialogFragmentCallbacks getCallbacks() {
        IDialogFragmentCallbacks callback = null;
        if (getActivity() instanceof IDialogFragmentCallbacks) {
            callback = (IDialogFragmentCallbacks) getActivity();
        } else if (getActivity() != null && !"no_callback_fragment_tag".equals(this.getTag())) {
            throw new RuntimeException("HoldingActivity: " + getActivity() +
                    "; must implement " + IDialogFragmentCallbacks.class.getName() + " interface if you provide tag for dialog fragment");
        }
        return callback;
    }

    public AbstractDialogFragment setOnDismissListener(OnDismissListener onDismissListener) {
        // Retaining the instance keeps the listener field across configuration changes, since a
        // listener object cannot go into the arguments.
        setRetainInstance(true);
        this.onDismissListener = onDismissListener;
        return this;
    }

    public AbstractDialogFragment setOnCancelListener(OnCancelListener onCancelListener) {
        setRetainInstance(true);
        this.onCancelListener = onCancelListener;
        return this;
    }

    @Override
    public void cancel() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            getDialog().cancel();
        }
    }
}
