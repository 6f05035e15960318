/*
 * Shows a screen after a background sign-in fails and lets the user continue or give up. The
 * argument response code picks the flow. For invalid credentials nothing else is read. For too
 * many linked devices, parseArguments needs a positive user id, a non-empty verification code, an
 * identity provider, a non-empty device list and a positive device limit, and it finishes at the
 * first one that fails. The positive button opens either the account screen or the device-limit
 * screen with the parsed values, and the negative button only finishes. onBackPressed returns true
 * for every press.
 */
package com.garsavex.activities.account;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.api.ApiResponseCode;

import java.util.ArrayList;

public class SilentSignInFailedFragment extends AbstractFragment
{
    /**
     * These keys must match the ones SilentSignInFailedActivity.newIntent writes.
     */
    static final String KEY_API_RESPONSE_CODE = "API_RESPONSE_CODE";
    static final String KEY_USER_ID = "USER_ID";
    static final String KEY_VERIFICATION_CODE = "VERIFICATION_CODE";
    static final String KEY_USER_IDENTITY_PROVIDER = "USER_IDENTITY_PROVIDER";
    static final String KEY_USER_EMAIL = "USER_EMAIL";
    static final String KEY_DEVICES = "USER_DEVICES";
    static final String KEY_ACTIVE_DEVICE_LIMIT = "ACTIVE_DEVICE_LIMIT";

    private int mApiResponseCode;
    private long mUserId;
    private String mCode;
    private String mEmail;
    private IdentityProvider mProvider;
    private ArrayList<UserDevice> mDevices;
    private int mActiveDeviceLimit;

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_silent_sign_in_failed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Parsed in onCreate, before any view exists, so the button handlers can rely on the
        // fields.
        parseArguments();

        int baseColor = ContextCompat.getColor(getActivity(), R.color.garsavex_true_blue);
        int greyColor = ContextCompat.getColor(getActivity(), R.color.darker_grey);

        // The mixed color is stored as the primary color, and onCreateView later reads it back for
        // the message background.
        setPrimaryColor(ColorManager.mix(baseColor, greyColor));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        findViewById(R.id.silent_sign_in_failed_fragment_button_positive).setOnClickListener(this);
        findViewById(R.id.silent_sign_in_failed_fragment_button_negative).setOnClickListener(this);
        // getPrimaryColor returns the mix set in onCreate, which always runs before onCreateView.
        findViewById(R.id.silent_sign_in_failed_fragment_message_container).setBackgroundColor(getPrimaryColor());

        return mContentView;
    }

    private void parseArguments()
    {
        Bundle arguments = getArguments();
        mApiResponseCode = arguments.getInt(KEY_API_RESPONSE_CODE, 0);

        switch (mApiResponseCode)
        {
            // Needs no extra fields, because the positive action only opens the account screen.
            case ApiResponseCode.INVALID_CREDENTIALS:
            {
                //Activity was already started, just wait for the user to choose. positive -> AccountActivity, negative -> finish()
                break;
            }
            case ApiResponseCode.TOO_MANY_LINKED_DEVICES:
            {
                mUserId = arguments.getLong(KEY_USER_ID);
                // The checks run in order, and each failure logs, finishes and breaks, so the
                // fields after it stay at their defaults.
                if (mUserId <= 0)
                {
                    TwLog.e(getClass(), "User ID must be passed and greater than 0! Received: " + mUserId);
                    finish();
                    break;
                }

                mCode = arguments.getString(KEY_VERIFICATION_CODE);
                if (TextUtils.isEmpty(mCode))
                {
                    TwLog.e(getClass(), "Verification code must not be null or empty! Received: " + mCode);
                    finish();
                    break;
                }

                // The email is not checked and may be null; it is only passed through to the
                // device-limit screen.
                mEmail = arguments.getString(KEY_USER_EMAIL);
                mProvider = (IdentityProvider) arguments.getSerializable(KEY_USER_IDENTITY_PROVIDER);
                if (mProvider == null)
                {
                    TwLog.e(getClass(), "IdentityProvider must not be null!");
                    finish();
                    break;
                }

                // The cast depends on the activity having stored the devices as an ArrayList.
                mDevices = (ArrayList<UserDevice>) arguments.getSerializable(KEY_DEVICES);
                if (mDevices == null || mDevices.isEmpty())
                {
                    TwLog.e(getClass(), "Devices list must not be null or empty! Received: " + mDevices);
                    finish();
                    break;
                }

                mActiveDeviceLimit = arguments.getInt(KEY_ACTIVE_DEVICE_LIMIT, 0);
                // No break is needed here, because the break below follows directly.
                if (mActiveDeviceLimit <= 0)
                {
                    TwLog.e(getClass(), "Active device limit must be greater than 0! Received: " + mActiveDeviceLimit);
                    finish();
                }

                break;
            }
            default:
            {
                // Any other code, including 0 when the argument is missing and no constant equals
                // it, logs and finishes.
                TwLog.e(getClass(), "Received unexpected ApiResponseCode: " + mApiResponseCode);
                finish();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Any view other than the positive button counts as negative; only the two buttons are
        // registered.
        if (v.getId() == R.id.silent_sign_in_failed_fragment_button_positive)
        {
            onPositiveButtonClicked();
        }
        else
        {
            onNegativeButtonClicked();
        }
    }

    private void onPositiveButtonClicked()
    {
        // Other codes do nothing here; parseArguments has already finished the screen for them.
        switch (mApiResponseCode)
        {
            case ApiResponseCode.INVALID_CREDENTIALS:
            {
                startActivity(AccountActivity.newIntent(getActivity()));
                finish();
                break;
            }
            case ApiResponseCode.TOO_MANY_LINKED_DEVICES:
            {
                startActivity(DeviceLimitReachedActivity.newIntent(mUserId, mCode, mProvider, mEmail, mDevices, mActiveDeviceLimit, getActivity()));
                finish();
                break;
            }
        }
    }

    private void onNegativeButtonClicked()
    {
        switch (mApiResponseCode)
        {
            case ApiResponseCode.INVALID_CREDENTIALS:
            case ApiResponseCode.TOO_MANY_LINKED_DEVICES:
            {
                finish();
                break;
            }
        }
    }

    @Override
    public boolean onBackPressed()
    {
        return true;
    }
}
