/*
 * Hosts SilentSignInFailedFragment in a plain container, with no navigation drawer or drawer
 * toggle. onCreate adds the fragment only when none with its tag exists, so after recreation the
 * restored fragment is reused; the intent extras become the fragment's arguments. The two
 * newIntent factories fill the keys the fragment parses. The short form carries only the response
 * code, and the long form adds the user id, verification code, identity provider, email, devices
 * and device limit.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

public class SilentSignInFailedActivity extends AbstractFragmentActivity
{
    @Override
    protected boolean shouldShowNavigationDrawer()
    {
        return false;
    }

    /**
     * true to show or false to hide the drawer toggle button
     * 드로우 토글버튼을 보여줄지 숨길지
     */
    @Override
    protected boolean shouldShowDrawerToggle()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_fragment_container_layout);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The class's simple name serves as the tag, so the lookup finds a fragment the system
        // restored after recreation.
        String tag = SilentSignInFailedFragment.class.getSimpleName();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);

        if (fragment == null)
        {
            try
            {
                // Reflection uses the public no-argument constructor; if that fails, the exception
                // is logged and the container stays empty.
                fragment = SilentSignInFailedFragment.class.newInstance();
                fragment.setArguments(getIntent().getExtras());
                fragmentManager.beginTransaction().add(R.id.FragmentActivity_FragmentContainer, fragment, tag).commit();
                // Runs the add immediately rather than on a later pass of the main thread.
                fragmentManager.executePendingTransactions();
            }
            catch (InstantiationException e)
            {
                TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
                e.printStackTrace();
            }
        }
    }

    /**
     * The response code alone is enough for the invalid-credentials flow, which needs no other
     * extras.
     */
    public static Intent newIntent(int apiResponseCode, Context context)
    {
        Intent intent = new Intent(context, SilentSignInFailedActivity.class);
        intent.putExtra(SilentSignInFailedFragment.KEY_API_RESPONSE_CODE, apiResponseCode);

        return intent;
    }

    public static Intent newIntent(int apiResponseCode, long userId, String verificationCode, IdentityProvider identityProvider, String userEmail, List<UserDevice> devices, int activeDeviceLimit, Context context)
    {
        Intent intent = newIntent(apiResponseCode, context);
        intent.putExtra(SilentSignInFailedFragment.KEY_USER_ID, userId);
        intent.putExtra(SilentSignInFailedFragment.KEY_VERIFICATION_CODE, verificationCode);
        intent.putExtra(SilentSignInFailedFragment.KEY_USER_IDENTITY_PROVIDER, identityProvider);
        intent.putExtra(SilentSignInFailedFragment.KEY_USER_EMAIL, userEmail);
        // Copied into an ArrayList so the extra is stored as the Serializable ArrayList type that
        // the fragment casts it back to.
        intent.putExtra(SilentSignInFailedFragment.KEY_DEVICES, new ArrayList<>(devices));
        intent.putExtra(SilentSignInFailedFragment.KEY_ACTIVE_DEVICE_LIMIT, activeDeviceLimit);

        return intent;
    }
}
