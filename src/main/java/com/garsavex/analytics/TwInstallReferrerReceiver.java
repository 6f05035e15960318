package com.garsavex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.garsavex.helpers.TwLog;

import io.branch.referral.InstallListener;

/**
 * Referrer broadcast intent receiver. We have 3rd party libraries requesting
 * broadcast receivers explicitly. In case we can't use explicit receiver
 * declarations, we'll at least forward the broadcast intent to the required
 * components.
 */
public class TwInstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        TwLog.i(getClass(), "INSTALL_REFERRER broadcast received: " + intent);

        // New instances are made on every broadcast; each library receiver is called by hand
        // because only one receiver can be declared for this broadcast.
        final BroadcastReceiver[] receivers = new BroadcastReceiver[]{
                new AdjustReferrerReceiver(),
                new CampaignTrackingReceiver(),
                new InstallListener()
        };

        // All receivers get the same context and intent in this order; an exception from one stops
        // forwarding to the rest.
        for (final BroadcastReceiver receiver : receivers) {
            TwLog.i(getClass(), "Forwarding INSTALL_REFERRER broadcast to: "
                    + receiver.getClass().getName());

            receiver.onReceive(context, intent);
        }
    }
}
