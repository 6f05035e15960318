// Stand-in for the Branch deep-linking SDK (its service can't be reached here): a session opens
// with no Branch link parameters and no error, answered on the main thread, so the caller goes on
// with the intent that opened the app.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class Branch {
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    /**
     * Gives a new object on every call and ignores the key, unlike the Branch SDK's shared
     * instance.
     */
    public static Branch getInstance(Context context, String branchKey) {
        return new Branch();
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitFinished(new JSONObject(), null);
            }
        });
        return true;
    }
}
