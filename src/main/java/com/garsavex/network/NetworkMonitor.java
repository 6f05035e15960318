/*
 * Updates NetworkManager's status on each broadcast it receives. It reads the old status before
 * checking again, so it can spot a change from disconnected to connected. On that change it
 * extends the user session and starts a guide sync-down in the app's language, while a loss of
 * connectivity is only logged.
 */
package com.garsavex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;

public final class NetworkMonitor extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkManager nm = NetworkManager.getInstance();
		// Must be read before isActiveNetworkConnected, which overwrites the stored status.
		NetworkManagerInterface.Status oldStatus = nm.getStatus();
		boolean connected = nm.isActiveNetworkConnected();
		if (oldStatus == NetworkManagerInterface.Status.DISCONNECTED && connected) {
			TwLog.i(getClass(), "Network connectivity acquired.");
			Language lang = LanguageManager.getInstance().getAppLanguage();
			UserAccountManager accountManager = UserAccountManager.getInstance();
			accountManager.extendSessionAsync(false, AppState.getInstance().isInForeground(), true, lang);
			// Uses the signed-in user id from the same account manager that the session extension
			// used.
			GuideManager.getInstance().syncDownAsync(accountManager.getSignedInUserId(), false, lang);
		}
		else if (oldStatus == NetworkManagerInterface.Status.CONNECTED && !connected) {
			TwLog.i(getClass(), "Network connectivity lost.");
		}
	}
}
