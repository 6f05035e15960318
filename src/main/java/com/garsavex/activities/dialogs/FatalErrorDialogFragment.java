/*
 * Alert dialog that closes its host activity when dismissed, so the screen cannot be used after a
 * fatal error.
 */
package com.garsavex.activities.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

public class FatalErrorDialogFragment extends AlertDialogFragment {

    public static FatalErrorDialogFragment newInstance(final Bundle arguments) {

        final FatalErrorDialogFragment dialog =new FatalErrorDialogFragment();
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        // There is no null check on getActivity(), so dismissal must happen while the fragment is
        // attached.
        getActivity().finish();
    }
}
