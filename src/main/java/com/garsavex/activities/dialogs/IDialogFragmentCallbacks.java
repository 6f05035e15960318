package com.garsavex.activities.dialogs;

import android.content.DialogInterface;

/**
 * Supplies dialog listeners by tag, letting the host recreate callbacks after the dialog is
 * restored.
 */
public interface IDialogFragmentCallbacks {

    /**
     * Callback connected to the dialog Dismiss handler.
     *
     * @param  callbackTag  Tag associated with the callback.
     */
    DialogInterface.OnDismissListener getOnDismissListener(String callbackTag);

    /**
     * Callback connected to the dialog Click handler.
     *
     * @param  callbackTag  Tag associated with the callback.
     */
    DialogInterface.OnClickListener getOnClickListener(String callbackTag);

    /**
     * Callback connected to the dialog Cancel handler.
     *
     * @param  callbackTag  Tag associated with the callback.
     */
    DialogInterface.OnCancelListener getOnCancelListener(String callbackTag);
}
