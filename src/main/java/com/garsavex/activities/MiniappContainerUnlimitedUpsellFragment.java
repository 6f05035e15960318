/*
 * An upsell screen whose single button reports an upsell intent to the API, then sends the user to
 * the container app: opened directly when installed, otherwise through an external URL. The
 * background and primary color come from mixing two color resources, and the page title joins two
 * strings. The launch waits half a second behind a waiting dialog with orientation locked, and
 * happens only if the view still exists.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.network.api.SetUpsellIntentRequest;

public class MiniappContainerUnlimitedUpsellFragment extends AbstractFragment {

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_miniapp_container_unlimited_upsell;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        // The fragment itself is the click listener; onClick dispatches on the view id.
        mContentView.findViewById(R.id.miniapp_container_unlimited_upsell_fragment_button_get_container)
                .setOnClickListener(this);

        // mix the first slide color with dark grey
        final int color = ColorManager.mix(
                ContextCompat.getColor(getActivity(), R.color.miniapp_container_unlimited_upsell_slide_1),
                ContextCompat.getColor(getActivity(), R.color.darker_grey));

        mContentView.findViewById(R.id.miniapp_container_unlimited_upsell_fragment_content)
                .setBackgroundColor(color);

        ((TextView) mContentView.findViewById(R.id.miniapp_container_unlimited_upsell_slide_page_title))
                .setText(getString(R.string.miniapp_container_unlimited_upsell_screen_title)
                        + ":\n"
                        + getString(R.string.miniapp_container_unlimited_upsell_title_slide_1));

        // Reuses the mixed color as the primary color.
        setPrimaryColor(color);
        return mContentView;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {

            case R.id.miniapp_container_unlimited_upsell_fragment_button_get_container:
                final User user = UserAccountManager.getInstance().getSignedInUser();
                // Reports the upsell intent before navigating; the guide id comes from an integer
                // resource, and the identity provider is null when nobody is signed in.
                ApiManager.getInstance().setUpsellIntentAsync(
                        getApplicationContext(),
                        getLanguage(),
                        getResources().getInteger(R.integer.single_guide_app_guide_id),
                        user != null ? user.getIdentityProvider() : null,
                        SetUpsellIntentRequest.UpsellIntentType.UNLIMITED_UPSELL);

                final String containerAppId = getString(R.string.application_id_container_app);
                Intent intent;

                // Installed: an explicit component targets the Main class inside the container
                // app's package. Not installed: an intent for a URL from a string resource is used
                // instead.
                if (ActivityHelper.isAppInstalled(getApplicationContext(), containerAppId)) {
                    intent = new Intent();
                    intent.setComponent(new ComponentName(containerAppId, Main.class.getName()));
                }
                else {
                    intent = ActivityHelper.createExternalUrlIntent(
                            getString(R.string.adeven_miniapp_container_upsell_unlimited));
                }

                // NEW_TASK is OR-ed in, keeping any flags the URL intent already carries.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                // A final copy so the anonymous Runnable can capture it.
                final Intent finalIntent = intent;

                // Locking orientation keeps a rotation from recreating the activity during the
                // delay; the runnable unlocks it.
                ActivityHelper.lockOrientation(getActivity());
                showWaitingDialog();

                mContentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 500 ms, nothing runs if the view was destroyed meanwhile, because
                        // the dialog, activity and views may already be gone.
                        if (!isViewDestroyed()) {
                            dismissWaitingDialog();
                            ActivityHelper.unlockOrientation(getActivity());
                            startActivity(finalIntent);
                        }
                    }
                }, 500);

                break;
        }
    }
}
