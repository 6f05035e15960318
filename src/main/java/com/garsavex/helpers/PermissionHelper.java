package com.garsavex.helpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

import java.util.Arrays;
import java.util.LinkedHashSet;

/**
 * A helper class designed to ease the handling of M permissions. It is not reusable. Each
 * permission being requested requires its own instance of PermissionHelper in order to function
 * correctly!
 */
public class PermissionHelper {


    /**
     * Checks if the given permission is granted. If it is not, the {@link #rationale} will be shown
     * if needed and then a request will be made. If the permission is granted already this
     * method will return true.
     *
     * @param permission The permission to check for.
     * @param requestCode The request code used later to determine which permission was being
     * checked.
     * @param rationale The rationale to the permission, used only when the permission has not been
     * granted yet.
     * @param errorMessage An error message to be shown towards the end of the permission check.
     * @param fragment The fragment from which the check is being requested.
     * @return TRUE if the permission has already been granted, FALSE if it has not.
     * @note After calling this method you must not call a check method for a different
     * permission with this same {@link PermissionHelper} instance before the result has been
     * handled, otherwise {@link #onRequestPermissionsResult(int, String[], int[],
     * AbstractFragment)} will return a {@link PermissionCheckResult} with wrong results.
     */
    public boolean checkAndRequest(final String permission, final int requestCode,
            final String rationale, final String errorMessage, final AbstractFragment fragment) {
        // Stores the request state before asking, so the result handler can later match the
        // request code and permission.
        boolean result = true;
        this.rationale = rationale;
        this.errorMessage = errorMessage;
        this.checkingPermission = permission;
        this.requestCode = requestCode;
        rationaleShown = false;
        final String[] permissions = {permission};
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
            result = false;
            // With no rationale needed the system dialog is shown at once; otherwise the rationale
            // is shown first and the request waits until that dialog is dismissed.
            if (!fragment.shouldShowRequestPermissionRationale(permission)) {
                fragment.requestPermissions(permissions, requestCode);
            }
            else {
                rationaleShown = true;
                //noinspection ConstantConditions
                fragment.getDialogManager().showInfo(rationale)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                // The fragment may be detached by the time the rationale is
                                // dismissed, and requesting permissions then would fail.
                                if (fragment.isAdded()) {
                                    fragment
                                            .requestPermissions(permissions, requestCode);
                                }
                            }
                        });
            }
        }
        return result;
    }


    /**
     * Checks if the given permission is granted. If it is not, the {@link #rationale} will be shown
     * if needed and then a request will be made. If the permission is granted already this
     * method will return true.
     *
     * @param requestCode The request code used later to determine which permission was being
     * checked
     * for.
     * @param permission The permission to check for.
     * @param rationale The rationale to the permission, used only when the permission has not been
     * granted yet.
     * @param errorMessage An error message to be shown towards the end of the permission check.
     * @param activity The activity from which the check is being requested.
     * @return TRUE if the permission has already been granted, FALSE if it has not.
     * @note After calling this method you must not call a check method for a different
     * permission with this same {@link PermissionHelper} instance before the result has been
     * handled, otherwise {@link #onRequestPermissionsResult(int, String[], int[],
     * AbstractFragmentActivity)} will return a {@link PermissionCheckResult} with wrong results.
     */
    public boolean checkAndRequest(final int requestCode, final String permission,
            final String rationale, final String errorMessage,
            final AbstractFragmentActivity activity) {
        // Activity variant of the fragment overload above; the state it stores is shared, so only
        // one check may be pending per instance.
        boolean result = true;
        this.rationale = rationale;
        this.errorMessage = errorMessage;
        this.checkingPermission = permission;
        this.requestCode = requestCode;
        rationaleShown = false;
        final String[] permissions = {permission};
        if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            result = false;
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
            else {
                rationaleShown = true;
                //noinspection ConstantConditions
                activity.getDialogManager().showInfo(rationale)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(final DialogInterface dialog) {
                                // Skips the request if the activity was destroyed while the
                                // rationale was on screen.
                                if (!activity.getSupportFragmentManager().isDestroyed()) {
                                    ActivityCompat
                                            .requestPermissions(activity, permissions, requestCode);
                                }
                            }
                        });
            }
        }
        return result;
    }

    /**
     * Call this within {@link AbstractFragment#onRequestPermissionsResult(int, String[], int[])}.
     * This will return
     * the result, if you call this method before that for a different fragment, you <i>will</i>
     * receive wrong results.
     *
     * @param requestCode The request code.
     * @param permissions Permissions.
     * @param grantResults Grant results.
     * @param fragment The fragment from which the result is being processed.
     * @return Permission check result {@link PermissionCheckResult}. It is invalid to call to
     * {@link PermissionCheckResult#isValid(String)} and expect a return value of TRUE when no
     * permission has been requested previously with {@link
     * #checkAndRequest(String, int, String,
     * String, AbstractFragment)}. In this case the return value
     * of {@link PermissionCheckResult#isValid(String)} will always be FALSE.
     */
    public PermissionCheckResult onRequestPermissionsResult(final int requestCode, final
    String[] permissions, final int[] grantResults, final AbstractFragment fragment) {
        // A result is real only when the request code matches and the permission being checked is
        // among the returned ones; otherwise a NullPermissionCheckResult is returned and the
        // stored state is kept.
        PermissionCheckResult result;
        if (this.requestCode == requestCode) {
            boolean isValid = false;
            for (final String permission : permissions) {
                if (permission.equals(checkingPermission)) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                result = new NullPermissionCheckResult();
            }
            else {
                // Rationale was wanted before the request but is no longer wanted afterwards,
                // which is read as "don't ask again".
                final boolean dontAskAgainChecked;
                if (rationaleShown && !fragment.shouldShowRequestPermissionRationale
                        (checkingPermission)) {
                    dontAskAgainChecked = true;
                }
                else {
                    dontAskAgainChecked = false;
                }
                final boolean shouldShowPromptForPermissionSettings;
                // Since dontAskAgainChecked requires rationaleShown, this condition can never be
                // true, so the settings prompt is never shown from this branch and the error toast
                // is used instead.
                if (!rationaleShown && dontAskAgainChecked) {
                    shouldShowPromptForPermissionSettings = true;
                }
                else {
                    shouldShowPromptForPermissionSettings = false;
                }
                result = new DefaultPermissionCheckResult(this.requestCode, rationaleShown,
                        shouldShowPromptForPermissionSettings, permissions,
                        dontAskAgainChecked,
                        grantResults);
                if (shouldShowPromptForPermissionSettings) {
                    //noinspection ConstantConditions
                    fragment.getDialogManager().showPromptUser(null,
                            rationale + "\n\n" + fragment.getString(R.string.permission_not_granted_instructions),
                            null,
                            fragment.getString(R.string.nav_drawer_settings), fragment
                                    .getString(R.string.dialog_cancel), null)
                            .setOnClickListener(new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        // open the app settings screen
                                        final Intent intentValue = ActivityHelper
                                                .createAppSettingsScreenIntent(
                                                        fragment.getActivity());
                                        fragment.startActivity(intentValue);
                                    }
                                }
                            });
                }
                else {
                    // The toast is shown when the settings prompt is not and the permission was
                    // not granted.
                    if (errorMessage != null && !result.isGranted(checkingPermission)) {
                        Toast.makeText(fragment.getActivity(), errorMessage, Toast.LENGTH_LONG)
                                .show();
                    }
                }

                // clear
                checkingPermission = null;
                rationaleShown = false;
                errorMessage = null;
                rationale = null;
                this.requestCode = -1;
            }
        }
        else {
            // return a null permission check result
            result = new NullPermissionCheckResult();
        }
        return result;
    }


    /**
     * Activity counterpart of the fragment handler above, with the same matching, flags and reset
     * rules.
     */
    public PermissionCheckResult onRequestPermissionsResult(final int requestCode, final
    String[] permissions, final int[] grantResults, final AbstractFragmentActivity activity) {
        PermissionCheckResult result;
        if (this.requestCode == requestCode) {
            boolean isValid = false;
            for (final String permission : permissions) {
                if (permission.equals(checkingPermission)) {
                    isValid = true;
                    break;
                }
            }
            if (!isValid) {
                result = new NullPermissionCheckResult();
            }
            else {
                final boolean dontAskAgainChecked;
                if (rationaleShown && !ActivityCompat.shouldShowRequestPermissionRationale
                        (activity, checkingPermission)) {
                    dontAskAgainChecked = true;
                }
                else {
                    dontAskAgainChecked = false;
                }
                final boolean shouldShowPromptForPermissionSettings;
                if (!rationaleShown && dontAskAgainChecked) {
                    shouldShowPromptForPermissionSettings = true;
                }
                else {
                    shouldShowPromptForPermissionSettings = false;
                }
                result = new DefaultPermissionCheckResult(this.requestCode, rationaleShown,
                        shouldShowPromptForPermissionSettings, permissions,
                        dontAskAgainChecked, grantResults);
                if (shouldShowPromptForPermissionSettings) {
                    //noinspection ConstantConditions
                    activity.getDialogManager().showPromptUser(null,
                            rationale + "\n\n" + activity.getString(R.string.permission_not_granted_instructions),
                            null,
                            activity.getString(R.string.nav_drawer_settings), activity
                                    .getString(R.string.dialog_cancel), null)
                            .setOnClickListener(new DialogInterface
                                    .OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog,
                                        final int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        // open the app settings screen
                                        final Intent intentValue = ActivityHelper
                                                .createAppSettingsScreenIntent(
                                                        activity);
                                        activity.startActivity(intentValue);
                                    }
                                }
                            });
                }
                else {
                    if (errorMessage != null && !result.isGranted(checkingPermission)) {
                        Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG)
                                .show();
                    }
                }

                // clear
                checkingPermission = null;
                rationaleShown = false;
                errorMessage = null;
                rationale = null;
                this.requestCode = -1;
            }
        }
        else {
            // return a null permission check result
            result = new NullPermissionCheckResult();
        }
        return result;
    }

    /**
     * The rationale of the permission which has just been requested.
     */
    private String rationale;

    /**
     * The error message to be shown if the permission has not been granted.
     */
    private String errorMessage;

    /**
     * The permission which is being currently checked for.
     */
    private String checkingPermission;

    /**
     * A flag indicating whether a permission rationale was shown.
     */
    private boolean rationaleShown;

    /**
     * The request code for which the {@link #checkAndRequest(String, int, String, String,
     * AbstractFragment)} was used.
     */
    private int requestCode;

    /**
     * A default implementation of permission helper result for previously requested permission.
     */
    private final static class DefaultPermissionCheckResult implements PermissionCheckResult {

        public DefaultPermissionCheckResult(final int requestCode,
                final boolean permissionRationaleShown,
                final boolean permissionSettingsPromptShown, final String[] requestedPermissions,
                final boolean dontAskAgainChecked, int[] results) {
            super();

            this.requestCode = requestCode;
            this.permissionRationaleShown = permissionRationaleShown;
            this.permissionSettingsPromptShown = permissionSettingsPromptShown;
            this.dontAskAgainChecked = dontAskAgainChecked;
            // The permissions are kept in request order so a permission's position matches its
            // index in results; a duplicate would collapse and shift the later indexes.
            this.requestedPermissions = new LinkedHashSet<>(Arrays.asList
                    (requestedPermissions));
            this.results = results;
        }

        @Override
        public boolean isValid(final String permission) {
            return requestedPermissions.contains(permission);
        }

        @Override
        public boolean isGranted(final String permission) {
            // Looks up the permission's position in the ordered set and reads the grant result at
            // that index; an unknown permission counts as not granted.
            int index = -1;
            int i = 0;
            for (String requestedPermission : requestedPermissions) {
                if (requestedPermission.equals(permission)) {
                    index = i;
                    break;
                }

                i++;
            }

            boolean result = false;
            if (index != -1) {
                result = results[index] == PackageManager.PERMISSION_GRANTED;
            }

            return result;
        }

        @Override
        public int getRequestCode() {
            return requestCode;
        }

        @Override
        public boolean isPermissionRationaleShown() {
            return permissionRationaleShown;
        }

        @Override
        public boolean isPermissionSettingsPromptShown() {
            return permissionSettingsPromptShown;
        }

        @Override
        public boolean isDontAskAgainChecked() {
            return dontAskAgainChecked;
        }

        /**
         * The request code provided when requesting the permission(s).
         */
        private int requestCode;

        /**
         * The collection of requested permissions as an ordered set.
         */
        private LinkedHashSet<String> requestedPermissions;

        /**
         * The results for each permission, as reported by
         * {@link AbstractFragment#onRequestPermissionsResult(int,
         * String[], int[])}.
         * This is a one-to-one mapping, i.e. each permission when asked as index 7 has its result
         * at index 7 in this array of results, mapping can be seen on the complimentary ordered
         * set of requested permissions at index 7 as well.
         */
        private int[] results;

        /**
         * A flag indicating whether a permission rationale was shown before the permission
         * request.
         */
        private boolean permissionRationaleShown;

        /**
         * A flag indicating whether the helper tried to show a dialog asking the user to go into
         * settings and enable the permission that he/she did not allow.
         */
        private boolean permissionSettingsPromptShown;

        /**
         * The last dontAskAgainChecked status.
         */
        private boolean dontAskAgainChecked;

    }

    /**
     * A permission result for which {@link #isValid(String)} always returns false.
     */
    private static final class NullPermissionCheckResult implements PermissionCheckResult {

        @Override
        public boolean isValid(String permission) {
            return false;
        }

        @Override
        public boolean isGranted(String permission) {
            return false;
        }

        @Override
        public int getRequestCode() {
            return -1;
        }

        @Override
        public boolean isPermissionRationaleShown() {
            return false;
        }

        @Override
        public boolean isPermissionSettingsPromptShown() {
            return false;
        }

        @Override
        public boolean isDontAskAgainChecked() {
            return false;
        }

    }

    /**
     * An interface to a permission check result given by the {@link #onRequestPermissionsResult}
     * method of {@link PermissionHelper}.
     */
    public static interface PermissionCheckResult {

        /**
         * Returns TRUE if the permission has been requested before via the {@link
         * #checkAndRequest(String, int, String, String, AbstractFragment)} method,
         * FALSE otherwise.
         *
         * @param permission The string identifier of the permission.
         * @return TRUE if it has been requested previously, FALSE otherwise.
         */
        boolean isValid(final String permission);

        /**
         * Returns a flag indicating whether the permission whose result was checked is now
         * granted.
         *
         * @param permission The string identifier of the permission.
         * @return TRUE if access to this permission is now authorized, FALSE otherwise.
         */
        boolean isGranted(final String permission);

        /**
         * Returns the request code for which the check was performed.
         *
         * @return The request code for which the permission was checked.
         */
        int getRequestCode();

        /**
         * Returns a flag indicating whether a rationale when requesting the permission check was
         * shown.
         *
         * @return A flag indicating whether a rationale was shown before the permission request.
         */
        boolean isPermissionRationaleShown();

        /**
         * Returns a flag that indicates whether the helper tried to show a dialog asking the user
         * to go into
         * settings and enable the permission that he/she did not allow.
         *
         * @return A flag that indicates whether the helper tried to show a dialog asking the user
         * to go into
         * settings and enable the permission that he/she did not allow.
         */
        boolean isPermissionSettingsPromptShown();

        /**
         * Returns a flag indicating whether the user checked the box that makes all further
         * requests to the same permission fail without further prompts to him/her. This is
         * detected when {@link AbstractFragment#shouldShowRequestPermissionRationale(String)}
         * returned TRUE when requesting the permission and returns FALSE when handling the
         * result.
         *
         * @return A flag indicating whether the user checked the `Do not ask again` checkbox.
         */
        boolean isDontAskAgainChecked();

    }

}
