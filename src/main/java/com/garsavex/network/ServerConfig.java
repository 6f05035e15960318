/*
 * Holds one snapshot of the settings returned by the server-config API, and can persist that
 * snapshot as a serialized file and refresh it. refresh() sends a ServerConfigRequest through
 * NetworkManager asynchronously. The nested listener turns the response into a ServerConfig and,
 * only when both the HTTP and API status are OK, installs it in AppState and pushes parts of it to
 * A/B testing, user preferences, exchange rates and CRM reminder scheduling. onError and both
 * branches of onFinish post a sticky ServerConfigRefreshedEvent, carrying the new config on
 * success or the config AppState already holds on failure. The getters for the notification maps
 * and the chapter blacklist return empty collections in place of null fields.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.ads.AdNetwork;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.helpers.ExchangeRatesManager;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.api.ServerConfigRequest;
import com.garsavex.network.api.ServerConfigResponse;
import com.garsavex.notification.crm.CrmNotificationManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ServerConfig implements Serializable {

	public static final String SERVER_CONFIG_FILE_NAME = "server.cfg";

	/**
	 * Fixed so that files written by serialize() stay readable while the class remains compatible;
	 * changing it makes Java serialization reject files that were already written.
	 */
	private static final long serialVersionUID = -6262028705523010875L;

	/**
	 * True only when the response had HTTP 200 and an OK API status; onFinish uses it to decide
	 * whether to adopt this config.
	 */
	private boolean mIsStatusOk;

	private int mGuideVersion = 0;

	private List<String> mZentatecAvailableVersions;

	private List<AdNetwork> mAdNetworkPrioritiesFree;

	private List<AdNetwork> mAdNetworkPrioritiesPaid;

	private String mExchangeRatesFromEURcsv;

	private String mBlogUrl;
	
	private boolean mEnhancedRatingEnabled;

	private Map<String, Integer> mCrmNotificationInts;

	private Map<String, String> mCrmNotificationStrings;

	private long mSessionCheckHoldoffSeconds;
	private long mGetMobileSalesHoldoffSeconds;
	
	private boolean mFlightBookingEnabled;
	
	private Set<Integer> mFlightBookingLocationBlacklist;
	
	private boolean mOpenHelpAsEmail;

	private Map<String, String> mAbTestEntries;
	
	private Set<Integer> mChapterIdBlackList;
	
	/**
	 * Copies each value out of the response whatever the status; collections are stored as the
	 * references the response returns, so they may be null.
	 */
	public ServerConfig(ServerConfigResponse response) {
		mIsStatusOk = response.isHttpStatusOk() && response.isApiStatusOK();
		mGuideVersion = response.getGuideVersion();
		mZentatecAvailableVersions = response.getSkobblerAvailableVersions();
		mAdNetworkPrioritiesFree = response.getAdNetworkFree();
		mAdNetworkPrioritiesPaid = response.getAdNetworkPaid();
		mExchangeRatesFromEURcsv = response.getExchangeRatesFromEURcsv();
		mBlogUrl = response.getBlogUrl();
		mCrmNotificationInts = response.getCrmNotificationInts();
		mCrmNotificationStrings = response.getCrmNotificationStrings();
		mEnhancedRatingEnabled=response.isEnhancedRatingEnabled();
		mSessionCheckHoldoffSeconds = response.getSessionCheckHoldoffSeconds();
		mGetMobileSalesHoldoffSeconds = response.getGetMobileSalesHoldoffSeconds();
		mFlightBookingEnabled = response.isFlightBookingEnabled();
		mFlightBookingLocationBlacklist = response.getFlightBookingLocationBlacklist();
		mOpenHelpAsEmail = response.shouldOpenHelpAsEmail();
		mAbTestEntries = response.getAbTestEntries();
		mChapterIdBlackList = response.getChapterIdBlacklist();
	}

	public int getGuideVersion() {
		return mGuideVersion;
	}

	public List<String> getSkobblerAvailableVersions() {
		return mZentatecAvailableVersions;
	}

	public List<AdNetwork> getAdNetworkPrioritiesFree() {
		return mAdNetworkPrioritiesFree;
	}

	public List<AdNetwork> getAdNetworkPrioritiesPaid() {
		return mAdNetworkPrioritiesPaid;
	}

	public Map<String, Integer> getCrmNotificationInts() {
		// A null map means the response had none, and callers get an unmodifiable empty map
		// instead.
		return mCrmNotificationInts != null ? mCrmNotificationInts : Collections.<String, Integer>emptyMap();
	}

	public Map<String, String> getCrmNotificationStrings() {
		return mCrmNotificationStrings != null ? mCrmNotificationStrings : Collections.<String, String>emptyMap();
	}

	public boolean isEnhancedRatingEnabled() {
		return mEnhancedRatingEnabled;
	}

	public String getExchangeRatesFromEURcsv() {
		return mExchangeRatesFromEURcsv;
	}

	public String getBlogUrl() {
		return mBlogUrl;
	}

	public long getSessionCheckHoldoffSeconds() {
		return mSessionCheckHoldoffSeconds;
	}

	public long getGetMobileSalesHoldoffSeconds() {
		return mGetMobileSalesHoldoffSeconds;
	}

	/**
	 * Reads server.cfg from StorageManager's internal files directory and casts the result; what
	 * happens when the file is missing or unreadable depends on FileHelper.loadObject.
	 */
	public static ServerConfig getSerialized() {
		return (ServerConfig) FileHelper.loadObject(new File(StorageManager.getInstance().getInternalFilesDir(), SERVER_CONFIG_FILE_NAME));
	}

	/**
	 * Writes this whole object to server.cfg in the given context's files directory.
	 */
	public void serialize(Context context) {
		FileHelper.writeObject(this, new File(context.getFilesDir(), SERVER_CONFIG_FILE_NAME));
	}

	public boolean isStatusOK() {
		return mIsStatusOk;
	}

	public boolean isFlightBookingEnabled() {
		return this.mFlightBookingEnabled;
	}
	
	/**
	 * A null blacklist counts every location as blacklisted, so flight booking is blocked
	 * everywhere until the server sends a list; a list of {12} blocks location 12 only.
	 */
	public boolean isFlightBookingBlacklisted(int locationId) {
		return this.mFlightBookingLocationBlacklist == null || this.mFlightBookingLocationBlacklist.contains(locationId);
	}
	
	public boolean shouldOpenHelpAsEmail() {
		return this.mOpenHelpAsEmail;
	}

	public Map<String, String> getAbTestEntries() {
		// Unlike the other collection getters, this one returns a fresh mutable HashMap when no
		// entries were received, so callers can add to it without changing this config.
		return mAbTestEntries == null ? new HashMap<String, String>() : mAbTestEntries;
	}
	
	public Set<Integer> getChapterIdBlackList() {
		return (this.mChapterIdBlackList != null) ? this.mChapterIdBlackList : Collections.<Integer>emptySet();
	}
	
	/**
	 * Goes through the null-safe getter, so a config without a blacklist blocks no chapter, the
	 * opposite default from isFlightBookingBlacklisted.
	 */
	public boolean isChapterBlacklisted(int chapterId) {
		return getChapterIdBlackList().contains(chapterId);
	}

	/**
	 * Only starts the request; the result arrives later through ServerConfigListener and the
	 * sticky event, not as a return value.
	 */
	public static void refresh() {
		ServerConfigRequest scr = new ServerConfigRequest(AppState.getInstance().getApplicationContext(), LanguageManager.getInstance().getAppLanguage());
		
		NetworkManager.getInstance().executeAsync(scr, new ServerConfigListener());
	}

	/**
	 * Posted as a sticky event, so a subscriber that registers after the refresh still receives
	 * the latest one; on failure the response it carries is null.
	 */
	public static final class ServerConfigRefreshedEvent {
		private final ServerConfig mServerConfig;

		private final ServerConfigResponse mServerConfigResponse;

		private final boolean mIsSuccess;

		public ServerConfigRefreshedEvent(ServerConfig serverConfig, ServerConfigResponse serverConfigResponse, boolean success) {
			mServerConfig = serverConfig;
			mServerConfigResponse = serverConfigResponse;
			mIsSuccess = success;
		}

		public ServerConfig getServerConfig() {
			return mServerConfig;
		}

		public ServerConfigResponse getServerConfigResponse() {
			return mServerConfigResponse;
		}

		public boolean isSuccess() {
			return mIsSuccess;
		}
	}

	private static final class ServerConfigListener implements ConnectionListener<ServerConfigResponse> {

		/**
		 * Posts no event, so subscribers waiting on a refresh receive nothing when the request is
		 * cancelled.
		 */
		@Override
		public void onCancel(Request<ServerConfigResponse> request) {

		}

		@Override
		public void onError(Request<ServerConfigResponse> request, Exception exception) {

			// Reports failure while handing subscribers the config AppState already holds, so they
			// can keep using it.
			EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(AppState.getInstance().getServerConfig(), null, false));
		}

		@Override
		public void onFinish(Request<ServerConfigResponse> request, ServerConfigResponse response) {

			// Built first so isStatusOK can be checked; a failed HTTP or API status keeps the current
			// config.
			ServerConfig config = new ServerConfig(response);

			if (!config.isStatusOK()) {
				EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(AppState.getInstance().getServerConfig(), null, false));
				return;
			}

			AppState appState = AppState.getInstance();

			// From here on the new config is the app-wide one; the later steps copy parts of it
			// into other components.
			appState.setServerConfig(config);

			AbTestingConfig.get().setEntries(config.getAbTestEntries());

			UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences();

			// The guide version is written to user preferences on every successful refresh.
			usp.setGuideVersion(config.getGuideVersion());

			// process exchange rates if any
			if (config.getExchangeRatesFromEURcsv() != null) {

				// A malformed rates string is only printed, and the refresh continues and still
				// reports success.
				try {
					ExchangeRatesManager.getInstance().parseAndStoreEuroExchangeRates(config.getExchangeRatesFromEURcsv());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Scheduling runs only after the new config has been installed in AppState.
			CrmNotificationManager.scheduleNoGuideReminders(appState.getApplicationContext());

			CrmNotificationManager.scheduleEventBasedDiscount(appState.getApplicationContext());

			TwLog.i(getClass(), "Server configuration processed.");
			// Success is posted last, so an exception thrown by any earlier step in this method
			// stops the event from being posted.
			EventBus.getDefault().postSticky(new ServerConfigRefreshedEvent(config, response, true));
		}

		@Override
		public void onStart(Request<ServerConfigResponse> request) {

		}
	}

}
