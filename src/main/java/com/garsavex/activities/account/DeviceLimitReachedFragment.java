package com.garsavex.activities.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.DeactivateDeviceFailedEvent;
import com.garsavex.account.DeactivateDeviceSuccessfulEvent;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.SignInFailedEvent;
import com.garsavex.account.SignInSuccessfulEvent;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.UserDeviceSyncDatePropertyExtractor;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

/**
 * Fragment containing a description and a dynamic list of devices. Upon clicking to a list item a dialog shows asking the user
 * whether they want to deactivate that device or not.
 */
public class DeviceLimitReachedFragment extends AbstractFragment {

    /**
     * The id of the user who wants to sign in.
     */
    static final String KEY_USER_ID = "USER_ID";

    /**
     * The verification code.
     */
    static final String KEY_VERIFICATION_CODE = "VERIFICATION_CODE";

    /**
     * The identity provider of the user who wants to sign in.
     */
    static final String KEY_USER_IDENTITY_PROVIDER = "USER_IDENTITY_PROVIDER";

    /**
     * The email of the user who wants to sign in.
     */
    static final String KEY_USER_EMAIL = "USER_EMAIL";

    /**
     * The devices associated to the user.
     */
    static final String KEY_DEVICES = "USER_DEVICES";

    /**
     * The active device limit associated to the user's account.
     */
    static final String KEY_ACTIVE_DEVICE_LIMIT = "ACTIVE_DEVICE_LIMIT";

    /**
     * The user id.
     */
    private long mUserId;

    /**
     * Verification code
     */
    private String mCode;

    /**
     * The identity provider of the user.
     */
    private IdentityProvider mProvider;

    /**
     * The email of the user.
     */
    private String mEmail;

    /**
     * The devices of the user.
     */
    private ArrayList<UserDevice> mDevices;

    /**
     * The active device limit of the user's account.
     */
    private int mActiveDeviceLimit;

    /**
     * A comparator which compares {@link com.garsavex.account.UserDevice}s by their sync date.
     */
    private Comparator<UserDevice> mDeviceComparator;

    /**
     * Fragment lifecycle callback function, which parses the extra parameters from the saved state or the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArguments(savedInstanceState);
    }


    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_device_limit_reached;
    }

    /**
     * Inflates the View, sets up the app bar and its title, the description and the device list, and registers
     * to events.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates the layout from getContentViewResourceId into mContentView; the
        // findViewById calls below depend on that.
        super.onCreateView(inflater, container, savedInstanceState);

        // Initialize Action Bar
        final Toolbar appBar = (Toolbar) findViewById(R.id.device_limit_reached_fragment_fake_app_bar);
        final AbstractFragmentActivity activity = (AbstractFragmentActivity) getActivity();
        activity.setSupportActionBar(appBar);
        ActionBar ab = activity.getSupportActionBar();

        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_close_black_24dp);
        }

        activity.setTitle(R.string.device_limit_reached_activity_title);


        // Initialize description
        final TextView description = (TextView) findViewById(R.id.device_limit_reached_fragment_description);
        // The limit fills the format argument of the description string, for example a limit of 3
        // shows 3 in the text.
        description.setText(getString(R.string.device_limit_reached_fragment_description, mActiveDeviceLimit));

        // Initialize list
        final ViewGroup deviceListContainer = (ViewGroup) findViewById(R.id.device_limit_reached_fragment_device_list_container);
        showDevices(mDevices, deviceListContainer);

        // Register to events
        EventBus.getDefault().register(this);

        return mContentView;
    }

    /**
     * Populates the container with one list item per device, showing its icon, title and, if present, subtitle.
     */
    private void showDevices(final List<UserDevice> devices, final ViewGroup container) {
        int count = devices.size();
        UserDevice userDevice;
        UserDeviceListItemModel itemModel;

        for (int i = 0; i < count; i++) {
            userDevice = devices.get(i);

            itemModel = UserAccountDecorationHelper.newUserDeviceListItemModel(userDevice, getActivity());

            // Initialize the list item.
            final View listItem = getActivity().getLayoutInflater()
                    .inflate(R.layout.user_device_list_item, container, false);

            // The device is stored as the view tag so that onClick can recover which device was
            // tapped.
            listItem.setTag(userDevice);
            listItem.setOnClickListener(this);

            ((ImageView) listItem.findViewById(R.id.user_device_list_item_icon)).setImageResource(itemModel.getIconResId());
            ((TextView) listItem.findViewById(R.id.user_device_list_item_title)).setText(itemModel.getTitle());

            // Hide the subtitle if there is none
            if (TextUtils.isEmpty(itemModel.getSubtitle())) {
                listItem.findViewById(R.id.user_device_list_item_subtitle).setVisibility(View.GONE);
            } else {
                ((TextView) listItem.findViewById(R.id.user_device_list_item_subtitle)).setText(itemModel.getSubtitle());
            }

            // Add item to the list
            container.addView(listItem);
        }
    }

    /**
     * Tries to get the extra parameters from the saved state or the arguments and throws a runtime exception in
     * case of issues.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle args;

        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }

        // Extract user's ID
        mUserId = args.getLong(KEY_USER_ID);
        // getLong returns 0 for a missing key, so this check also rejects an absent user id.
        if (mUserId <= 0) {
            throw new IllegalArgumentException("User ID must be passed and greater than 0! Received: " + mUserId);
        }


        // Extract verification code
        mCode = args.getString(KEY_VERIFICATION_CODE);
        // TextUtils.isEmpty rejects both null and "", so a missing code fails here.
        if (TextUtils.isEmpty(mCode)) {
            throw new IllegalArgumentException("Verification code must not be null or empty! Received: " + mCode);
        }

        // Extract user's email
        mEmail = args.getString(KEY_USER_EMAIL);

        // Extract user's provider
        mProvider = (IdentityProvider) args.getSerializable(KEY_USER_IDENTITY_PROVIDER);
        if (mProvider == null) {
            throw new IllegalArgumentException("IdentityProvider must not be null!");
        }

        // Extract the devices
        mDevices = (ArrayList<UserDevice>) args.getSerializable(KEY_DEVICES);
        if (mDevices == null || mDevices.isEmpty()) {
            throw new IllegalArgumentException("Devices list must not be null or empty! Received: " + mDevices);
        }

        // Extract active device limit
        mActiveDeviceLimit = args.getInt(KEY_ACTIVE_DEVICE_LIMIT, 0);
        if (mActiveDeviceLimit <= 0) {
            throw new IllegalArgumentException("Active device limit must be greater than 0! Received: " + mActiveDeviceLimit);
        }

        // Filter down device list
        if (savedInstanceState == null)
            formatDeviceList(mDevices);
    }

    /**
     * Formats the list of devices by only keeping devices which are active and are not the current device.
     * The resulting list is then sorted by the sync dates of the devices.
     *
     * @param devices the original list of devices
     */
    @SuppressWarnings("unchecked")
    private void formatDeviceList(ArrayList<UserDevice> devices) {
        // Reuses the comparator if one already exists. The false flag is passed through to
        // ComparatorFactory unchanged.
        mDeviceComparator = mDeviceComparator == null
                ? ComparatorFactory.newDateComparator(new UserDeviceSyncDatePropertyExtractor(), false)
                : mDeviceComparator;

        // Remove inactive devices and the current device
        ListIterator<UserDevice> listIterator = devices.listIterator();
        UserDevice current;
        while (listIterator.hasNext()) {
            current = listIterator.next();

            // Only devices that are active and not the current one stay in the list. The list is
            // changed in place, so mDevices itself shrinks.
            if (current.isActive() && !current.isCurrent()) {
                continue;
            }

            // Removes through the iterator so the list is not modified in a way that would throw
            // ConcurrentModificationException.
            listIterator.remove();
        }

        // Sort
        Collections.sort(devices, mDeviceComparator);
    }

    /**
     * Stores the current state of the Fragment before it's destruction i.e. the intent extra parameters.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_USER_ID, mUserId);
        outState.putString(KEY_VERIFICATION_CODE, mCode);
        outState.putSerializable(KEY_USER_IDENTITY_PROVIDER, mProvider);
        outState.putString(KEY_USER_EMAIL, mEmail);
        // Stores the already filtered and sorted list, which is why parseArguments skips
        // formatting on restore.
        outState.putSerializable(KEY_DEVICES, mDevices);
        outState.putInt(KEY_ACTIVE_DEVICE_LIMIT, mActiveDeviceLimit);
    }

    @Override
    public void onDestroyView() {
        // Unregister as event bus subscriber
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
    }

    /**
     * Triggered upon tapping on a list item; a dialog asks whether the user is sure of deactivating the tapped
     * device.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_device_list_item_root_view:
                // A null tag is ignored, so a list item view without a device does nothing when
                // tapped.
                UserDevice device = (UserDevice) view.getTag();

                if (device != null) {
                    showDeactivationConfirmation(device);
                }

                break;
        }
    }

    /**
     * Displays a confirmation dialog asking the user to confirm the deactivation of a device.
     */
    private void showDeactivationConfirmation(final UserDevice device) {
        // The orientation stays locked through the dialog and the network call. Every exit path
        // unlocks it: cancelling the dialog, a failed deactivation, or the sign-in result.
        ActivityHelper.lockOrientation(getActivity());

        // Construct dialog and set click listener
        getDialogManager().showPromptUser(getString(R.string.common_are_you_sure), getString(R.string.device_limit_reached_fragment_deactivate_confirmation_message, device.getModel()), null, getString(R.string.dialog_yes), getString(R.string.dialog_cancel), null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        showWaitingDialog();
                        // The result arrives as a DeactivateDevice success or failure event on the
                        // main thread.
                        UserAccountManager.getInstance().deactivateDeviceAsync(mUserId, mCode, device,
                                getLanguage());
                        break;
                    default:
                        // Unlock sensor
                        ActivityHelper.unlockOrientation(getActivity());
                }
            }
        });
    }

    /**
     * Displays a generic error to the user and resets the options for the screen sensor.
     */
    public void onEventMainThread(DeactivateDeviceFailedEvent event) {
        // Unlock orientation sensor
        ActivityHelper.unlockOrientation(getActivity());

        dismissWaitingDialog();
        showGenericErrorToast();

        // Go back to the account screen
        startActivity(AccountActivity.newIntent(getActivity()));
        // On failure the user is sent back to the account screen, and this screen closes.
        finish();
    }

    /**
     * After a successful deactivation a sign-in is retried. The waiting dialog and the orientation
     * lock stay in place until the sign-in result event arrives.
     */
    public void onEventMainThread(DeactivateDeviceSuccessfulEvent event) {
        // Re-try to log-in
        UserAccountManager.getInstance().signInAsync(mProvider, mEmail, LocationManager.getInstance().getLastKnownLocation(), DeviceInfo.getInstance().getCountryIso(), true, getLanguage());
    }

    public void onEventMainThread(SignInFailedEvent event) {
        // The analytics call logs a failed attempt together with the server error code.
        AnalyticsManager.getInstance().logSignInAttempted(mProvider, false, true, event.getErrorCode());

        // Unlock orientation sensor
        ActivityHelper.unlockOrientation(getActivity());

        dismissWaitingDialog();
        showGenericErrorToast();

        // Go back to the account screen
        startActivity(AccountActivity.newIntent(getActivity()));
        finish();
    }

    public void onEventMainThread(SignInSuccessfulEvent event) {
        // A successful attempt is logged with error code 0.
        AnalyticsManager.getInstance().logSignInAttempted(mProvider, true, true, 0);

        // Unlock orientation sensor
        ActivityHelper.unlockOrientation(getActivity());

        dismissWaitingDialog();

        startActivity(AccountActivity.newIntent(getActivity()));
        finish();
    }
}
