// Stand-in for the Branch SDK's install-referrer receiver (see Branch): the referrer is not sent
// anywhere.
package io.branch.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallListener extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
