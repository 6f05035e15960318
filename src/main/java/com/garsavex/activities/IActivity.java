/*
 * Declares the activity operations other code calls through this interface: starting activities,
 * finding views, launched-from tracking, string lookup, language, dialog manager, UI-thread
 * posting and network status changes.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManagerInterface;

public interface IActivity {
    /**
     * Intent extra key named for recording which activity launched another.
     */
    String KEY_ACTIVITY_LAUNCHED_FROM = "LAUNCHED_FROM";

    void startActivity(Intent intent);
    void startActivityForResult(Intent intent, int requestCode);

    <T extends View> T findViewById(int id);

    void appendLaunchedFromExtra(Intent intent);
    String getLaunchedFromActivityName();
    boolean isLaunchedFrom(Class<? extends Activity> clazz);

    Activity getActivity();
    Context getApplicationContext();

    void onNetworkStatusChanged(NetworkManagerInterface.Status prevStatus, NetworkManagerInterface.Status currentStatus);

    String getString(int resId);

    String getString(int resId, Object... formatArgs);

    Language getLanguage();

    IDialogManager getDialogManager();

    void runOnUiThread(Runnable runnable);
}
