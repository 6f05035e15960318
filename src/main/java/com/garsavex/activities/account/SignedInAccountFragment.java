/*
 * Shows the signed-in user's picture, name, e-mail and devices from the account manager's cached
 * user, then redraws when refresh events arrive. onCreateView fills the views and registers for
 * events, and onStart asks for fresh user data and devices when a network is connected.
 * onDestroyView unregisters before dropping the view references, so the event handlers only run
 * while the views exist.
 */
package com.garsavex.activities.account;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.RefreshDeviceListSuccessfulEvent;
import com.garsavex.account.RefreshUserDataSuccessfulEvent;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;

import de.greenrobot.event.EventBus;

/**
 * Account screen of a signed-in user: picture, name, e-mail and devices, with a way to edit the
 * account. The user data and device list are refreshed from the server on every start.
 */
public class SignedInAccountFragment extends AbstractFragment {

    private ImageView mPicture;
    private TextView mName;
    private TextView mEmail;
    private TextView mDevicesHeader;
    /**
     * Created per view and released in onDestroyView along with the views.
     */
    private UserDeviceListItemModelAdapter mDeviceAdapter;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_account_signed_in;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mPicture = (ImageView) findViewById(R.id.signed_in_account_fragment_picture);
        mName = (TextView) findViewById(R.id.signed_in_account_fragment_name);
        mEmail = (TextView) findViewById(R.id.signed_in_account_fragment_email);
        mDevicesHeader = (TextView) findViewById(R.id.signed_in_account_fragment_devices_header);
        findViewById(R.id.signed_in_account_fragment_edit).setOnClickListener(this);

        mDeviceAdapter = new UserDeviceListItemModelAdapter(getActivity());
        RecyclerView devices = (RecyclerView) findViewById(R.id.signed_in_account_fragment_devices);
        devices.setLayoutManager(new LinearLayoutManager(getActivity()));
        devices.setNestedScrollingEnabled(false);
        devices.setAdapter(mDeviceAdapter);

        // Fills the screen at once from the cached user; the refresh requested in onStart may
        // replace it later.
        showUser(UserAccountManager.getInstance().getSignedInUser());

        // Paired with the unregister in onDestroyView, so events keep arriving for as long as the
        // view exists.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When offline, no refresh is requested and the cached values stay on screen.
        if (getNetworkManager().isActiveNetworkConnected()) {
            UserAccountManager manager = UserAccountManager.getInstance();
            manager.refreshUserDataAsync(getLanguage());
            manager.refreshDeviceListAsync(getLanguage());
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views are nulled, so no late event can reach showUser with null
        // views.
        EventBus.getDefault().unregister(this);
        mPicture = null;
        mName = null;
        mEmail = null;
        mDevicesHeader = null;
        mDeviceAdapter = null;
        super.onDestroyView();
    }

    private void showUser(User user) {
        // The activity swaps this fragment out once the user is signed out.
        if (user == null) {
            return;
        }
        UserAccountDecorationHelper.loadUserProfilePicture(user, mPicture);
        // Falls back to the username when the full name is null or empty; a full name of "" with
        // username "traveler7" shows "traveler7".
        String name = TextUtils.isEmpty(user.getFullName()) ? user.getUsername() : user.getFullName();
        mName.setText(name);
        mEmail.setText(user.getEmail());

        mDeviceAdapter.setDataSource(UserAccountDecorationHelper.newUserDeviceListItemModels(
                user.getImmutableDeviceList(), getActivity()));
        mDeviceAdapter.notifyDataSetChanged();
        // The devices header is hidden when the adapter reports no devices.
        mDevicesHeader.setVisibility(mDeviceAdapter.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.signed_in_account_fragment_edit) {
            startActivity(EditAccountActivity.newIntent(getActivity()));
        }
    }

    /**
     * Both refresh events carry the whole user, so each one redraws every field, not just the part
     * that was refreshed.
     */
    public void onEventMainThread(RefreshUserDataSuccessfulEvent event) {
        showUser(event.getUser());
    }

    public void onEventMainThread(RefreshDeviceListSuccessfulEvent event) {
        showUser(event.getUser());
    }
}
