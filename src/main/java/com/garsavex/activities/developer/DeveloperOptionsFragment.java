/*
 * Lists every DeveloperOption and, when a row is tapped, does one of three things: toggles a flag
 * right away, starts another screen, or sends a DeveloperOptionsRequest to the API. It can also
 * build a dialog whose buttons are handled by an inner listener picked per option in
 * getOnClickListener. The dialog content views (server spinners, the push template spinner, the
 * currency and partner ID edit texts) are inflated once per view creation. They are reused by
 * every dialog build, so each builder presets their values before the dialog is shown. Changes to
 * the server, partner IDs or image caches set mRequiresRestart. Back or home navigation then
 * refreshes the server config and relaunches MainActivity in a fresh task. EventBus events for
 * cleared caches and refreshed server info arrive between onCreate and onDestroy, and a static
 * helper posts the last visited SSC ID for the signed-in user.
 */
package com.garsavex.activities.developer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.ClearImageCacheTask;
import com.garsavex.image.ImageCacheClearedEvent;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.ServerConfig;
import com.garsavex.network.api.DeveloperOptionsRequest;
import com.garsavex.network.api.DeveloperOptionsResponse;
import com.garsavex.notification.push.PushNotificationHandler;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;

import de.greenrobot.event.EventBus;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

/**
 * Presents miscellaneous developer options to users in app to help with testing.  This is mostly provided for
 * convenience purposes; these features do not really have to be in app, but they are nice to have.
 * <p/>
 * <b>Ensure these options are hidden by default before submitting production versions of the app!</b>
 */
public class DeveloperOptionsFragment extends AbstractFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        BillingListener {

    /**
     * Set in onCreateView and nulled in onDestroyView, so it is only valid while the view exists.
     */
    private ListView mDeveloperOptionsListView;
    /**
     * Shown over the list when developer options are off. The setting is read from
     * UserSharedPreferences in onCreateView and forced visible again when the general switch is
     * clicked.
     */
    private TextView mDeveloperOptionsDisabledMessage;
    /**
     * Created in onCreate and kept across view recreation. Its data source is the full
     * DeveloperOption enum, so a list position maps directly to an enum constant.
     */
    private DeveloperOptionListAdapter mAdapter;
    /**
     * Protocol spinner inside the API server dialog. Its positions match
     * mApiRequestServerProtocols because both use the same list.
     */
    private Spinner mApiRequestServerProtocolSpinner;
    /**
     * Host spinner inside the API server dialog. Once its listener is attached, a new host choice
     * resets the protocol spinner in onItemSelected.
     */
    private Spinner mApiRequestServerHostSpinner;
    /**
     * Lists the readable push template labels. It is rebuilt by updatePushNotificationTemplates,
     * which keeps the current selection when the same label still exists.
     */
    private Spinner mPushNotificationTypeSpinner;
    /**
     * Edit text inside the preferred currency dialog. It is preset with the stored code each time
     * that dialog is built.
     */
    private EditText mPreferredCurrencyEditText;
    /**
     * Edit text inside the partner ID dialog, shared by both partner ID options. Its text is
     * overwritten with the relevant current ID before each show.
     */
    private EditText mApiPartnerIdEditText;
    /**
     * Fixed to "http" and "https". Selections are found with indexOf, so any other URL protocol
     * yields -1.
     */
    private List<String> mApiRequestServerProtocols;
    /**
     * Read from the api_request_server_hosts array resource. The current server authority is
     * looked up in it with indexOf.
     */
    private List<String> mApiRequestServerHosts;
    /**
     * Holds the one in-flight developer options request. A new request is refused until this is
     * null or done, and onDestroyView cancels it.
     */
    private Future<?> mDeveloperOptionsRequestFuture;
    /**
     * Obtained from BillingFactory in onCreate and initialised in onCreateView with this fragment
     * as its listener. Consume results therefore arrive in onPurchasesConsumeResult.
     */
    private BillingProvider mBillingProvider;
    /**
     * Set after changes that need a relaunch (server URL, partner ID, cleared image caches). It is
     * read in onBackPressed and cleared again in restartMainActivity.
     */
    private boolean mRequiresRestart;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.developer_options_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The billing provider is fetched here, but init is deferred to onCreateView, where an
        // activity view exists.
        mBillingProvider = BillingFactory.getInstance();
        mAdapter = new DeveloperOptionListAdapter(getActivity());
        mAdapter.setDataSource(Arrays.asList(DeveloperOption.values()));
        mApiRequestServerProtocols = Arrays.asList("http", "https");
        // The order of this resource array decides the host spinner positions.
        mApiRequestServerHosts = Arrays.asList(getResources().getStringArray(R.array.api_request_server_hosts));

        // Registered for the whole fragment lifetime rather than the view lifetime. Events can
        // therefore arrive while no view exists, which is why the server info handler null-checks
        // the spinner.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass runs first. The lookups below and the returned mContentView come after
        // it.
        super.onCreateView(inflater, container, savedInstanceState);
        // Passing this fragment as the BillingListener routes every billing callback to the
        // methods at the end of the class.
        mBillingProvider.init(getActivity(), this);

        mDeveloperOptionsListView = (ListView) findViewById(R.id.DeveloperOptionsFragment_ListView);
        mDeveloperOptionsDisabledMessage = (TextView) findViewById(R.id.DeveloperOptionsFragment_DisabledMessage);
        mDeveloperOptionsDisabledMessage.setText("Developer options are currently disabled.\nIf you are a garsavex developer, you will know how to enabled them :)");
        mDeveloperOptionsDisabledMessage.setOnTouchListener(ViewHelper.newBlockingTouchListener());

        final View developerOptionsGeneralSwitch = findViewById(R.id.DeveloperOptionsFragment_GeneralSwitch);
        // A click on the header goes to onClick, which turns developer options off.
        developerOptionsGeneralSwitch.setOnClickListener(this);
        // Will only be displayed if the developer options are enabled, so the button should be shown in "on" state.
        ((CompoundButton) developerOptionsGeneralSwitch.findViewById(R.id.SettingSwitchHeader_Toggle)).setChecked(true);
        ((TextView) developerOptionsGeneralSwitch.findViewById(R.id.SettingSwitchHeader_Text)).setText("On");

        mDeveloperOptionsListView.setAdapter(mAdapter);
        mDeveloperOptionsListView.setOnItemClickListener(this);

        // Hidden (GONE) when the stored preference says options are enabled, visible otherwise.
        mDeveloperOptionsDisabledMessage.setVisibility(DataController.getInstance().getUserSharedPreferences().areDeveloperOptionsEnabled() ? View.GONE : View.VISIBLE);

        // Must run on every view creation, because onDestroyView nulls every dialog widget field.
        createDialogViews();

        // Server info is refreshed only on a fresh start, not when the fragment is rebuilt from
        // saved state.
        if (savedInstanceState == null) {
            ApiServerInfo.refresh();
        }

        // mContentView is the view produced by the superclass call at the top of this method.
        return mContentView;
    }

    @SuppressLint("InflateParams")
    private void createDialogViews() {
        //noinspection ConstantConditions
        final View apiRequestServerDialogView = getLayoutInflater().inflate(R.layout.dialog_double_spinner_horizontal, null, false);
        // The views are inflated without a parent. Each builder later passes a widget's
        // getParent() as the dialog content, so a widget's direct parent is what appears in the
        // dialog.
        mApiRequestServerProtocolSpinner = (Spinner) apiRequestServerDialogView.findViewById(R.id.Dialog_Spinner1);
        mApiRequestServerHostSpinner = (Spinner) apiRequestServerDialogView.findViewById(R.id.Dialog_Spinner2);
        // Backed by mApiRequestServerProtocols itself, so spinner position i is protocol list
        // index i.
        final ArrayAdapter<String> protocolAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.simple_spinner_item_light, mApiRequestServerProtocols);
        mApiRequestServerProtocolSpinner.setAdapter(protocolAdapter);
        final ArrayAdapter<String> hostAdapter = new ArrayAdapter<>(
                getActivity(), R.layout.simple_spinner_item_light, mApiRequestServerHosts);
        mApiRequestServerHostSpinner.setAdapter(hostAdapter);

        //noinspection ConstantConditions
        final View sendPushNotificationDialogView = getLayoutInflater().inflate(R.layout.dialog_single_spinner, null, false);
        mPushNotificationTypeSpinner = (Spinner) sendPushNotificationDialogView.findViewById(R.id.Dialog_Spinner1);
        // Labels come from server templates when available, otherwise from the local
        // PushNotificationType enum.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.simple_spinner_item_light, getPushNotificationTemplates());
        mPushNotificationTypeSpinner.setAdapter(adapter);

        //noinspection ConstantConditions
        final View preferredCurrencyDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null, false);
        mPreferredCurrencyEditText = (EditText) preferredCurrencyDialogView.findViewById(R.id.Dialog_EditText);

        //noinspection ConstantConditions
        final View apiPartnerIdDialogView = getLayoutInflater().inflate(R.layout.dialog_edit_text, null, false);
        mApiPartnerIdEditText = (EditText) apiPartnerIdDialogView.findViewById(R.id.Dialog_EditText);
        // The number keyboard narrows what can be typed, but ApiPartnerIdOnClickListener still
        // checks the text with Integer.valueOf.
        mApiPartnerIdEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * For a server template, underscores become spaces before StringUtils.toTitleClase is applied;
     * for example, "new_guide" first becomes "new guide".
     * SendPushNotificationDialogOnClickListener reverses this by lowercasing the label and turning
     * spaces back into underscores.
     */
    private List<String> getPushNotificationTemplates() {
        final List<String> readableTemplates = new ArrayList<>();
        final List<String> pushNotificationTemplates = ApiServerInfo.getInstance().getPushNotificationTemplates();
        if (!pushNotificationTemplates.isEmpty()) {
            for (String template : pushNotificationTemplates) {
                readableTemplates.add(StringUtils.toTitleClase(template.replace("_", " ")));
            }
        } else {
            // If the push notification templates have not been retrieved (yet) then use the locally defined ones.
            final PushNotificationHandler.PushNotificationType[] pushNotificationTypes = PushNotificationHandler.PushNotificationType.values();
            for (PushNotificationHandler.PushNotificationType type : pushNotificationTypes) {
                // Fallback labels are the enum constants' toString values, used as they are.
                readableTemplates.add(type.toString());
            }
        }
        return readableTemplates;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate, so events stop before the fragment is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (mDeveloperOptionsRequestFuture != null) {
            // cancel(true) allows interrupting a request that is already running.
            mDeveloperOptionsRequestFuture.cancel(true);
        }
        // Only view-bound state is dropped here. The adapter, lists, billing provider and restart
        // flag survive until the next onCreateView.
        mDeveloperOptionsRequestFuture = null;
        mDeveloperOptionsListView = null;
        mDeveloperOptionsDisabledMessage = null;
        mPushNotificationTypeSpinner = null;
        mApiRequestServerProtocolSpinner = null;
        mApiRequestServerHostSpinner = null;
        mApiPartnerIdEditText = null;
        mPreferredCurrencyEditText = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows on return, for example after AbTestVariantSelectionActivity, which
        // onOptionClick leaves without refreshing.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Home behaves like back. If onBackPressed did not restart the app because no
                // restart was pending, the screen simply finishes.
                if (!onBackPressed()) {
                    finish();
                }
                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        return processed;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.DeveloperOptionsFragment_GeneralSwitch:
                // The stored flag is cleared first, so the background state-changed task and the
                // relaunched MainActivity both see options as disabled.
                DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(false);
                new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mDeveloperOptionsDisabledMessage.setVisibility(View.VISIBLE);
                restartMainActivity(); // Developer options were disabled - try using default server info.
                break;

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the DeveloperOption values in declaration order.
        onOptionClick(mAdapter.getItem(position));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the host spinner is handled; its listener is attached in
        // buildApiRequestServerDialog. If ApiManager reports https support for the chosen host,
        // the protocol spinner moves to index 1 ("https"), otherwise to index 0 ("http").
        if (parent == mApiRequestServerHostSpinner) {
            final boolean supportsSsl = ApiManager.getInstance().supportsHttps(mApiRequestServerHosts.get(position));
            mApiRequestServerProtocolSpinner.setSelection(mApiRequestServerProtocols.indexOf(supportsSsl ? "https" : "http"));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    /**
     * Each case either acts immediately or assigns a dialog. After the switch, a dialog is shown
     * with the listeners returned for this option and the rows are redrawn. AB_TESTING and
     * UNLINK_MOBILE_SALES without a signed-in user return early and skip both steps.
     */
    private void onOptionClick(DeveloperOption option) {
        AlertDialogFragment dialog = null;
        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        switch (option) {
            case LOGGING:
                TwLog.setLoggingEnabled(!TwLog.isLoggingEnabled());
                break;

            case API_REQUEST_SERVER:
                dialog = buildApiRequestServerDialog();
                break;

            case SERVER_INFO:
                // The info dialog combines the current request URL with the startup time, branch
                // name and latest commits from ApiServerInfo, with commits joined by blank lines.
                final ApiServerInfo info = ApiServerInfo.getInstance();
                dialog = getDialogManager().buildInfo(null, "URL: " + ApiManager.getInstance().getApiRequestServerUrl()
                        + "\n\nStartup time: " + info.getStartupTime()
                        + "\n\nBranch: " + info.getBranchName()
                        + "\n\nLatest commits:\n\n" + StringUtils.join(info.getLastCommits(), "\n\n"));
                break;

            case SHOW_NETWORK_SETTINGS_OVERLAY:
                // The preference is flipped first, so the activity redraws the overlay from the
                // new value. The cast requires the host activity to be an
                // AbstractFragmentActivity.
                preferences.setNetworkSettingsOverlay(!preferences.showNetworkSettingsOverlay());
                ((AbstractFragmentActivity) getActivity()).updateNetworkSettingsOverlay();
                break;

            case AB_TESTING:
                startActivity(new Intent(getActivity(), AbTestVariantSelectionActivity.class));
                return;

            case API_PARTNER_ID:
            case API_UP_SELL_PARTNER_ID:
                dialog = buildApiPartnerIdDialog(option);
                break;

            case SEND_PUSH_NOTIFICATION:
                dialog = buildSendPushNotificationDialog();
                break;

            case SEND_UA_HASH_VIA_EMAIL:
                // Recipient is the signed-in user's email, or null when nobody is signed in.
                final User user = UserAccountManager.getInstance().getSignedInUser();
                final String recipient = user != null ? user.getEmail() : null;
                // Defaults to the Build manufacturer and model. It is replaced by the model of the
                // user's device marked current, and if several are marked current the last one
                // wins.
                String deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
                // With no signed-in user the list is empty, so the loop below keeps the
                // Build-based model.
                final List<UserDevice> devices = user != null ? user.getImmutableDeviceList() : Collections.<UserDevice>emptyList();
                for (UserDevice device : devices) {
                    if (device.isCurrent()) {
                        deviceModel = device.getModel();
                    }
                }
                final Activity activity = getActivity();
                activity.startActivity(ActivityHelper.createEmailIntent(activity, recipient,
                        "ua_hash of " + deviceModel + " Android " + Build.VERSION.RELEASE,
                        DeviceInfo.getInstance().getUaHash()));
                break;

            case RESET_DEVICE:
                // The Runnable runs only when the response reports API status OK. On error or a
                // failed status, local data is left untouched.
                executeDeveloperOptionsRequest(createDeveloperOptionsRequest(DeveloperOptionsRequest.Action.RESET_DEVICE),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Clear all guide and user data after a successful response.
                                GuideManager.getInstance().clearData(0, getLanguage());
                                UserAccountManager.getInstance().clearData();
                            }
                        }
                );
                break;

            case RESET_STORE_IAPS:
                // The purchases are consumed only after the positive button. The waiting dialog
                // shown here is dismissed in onPurchasesConsumeResult.
                getDialogManager().showPromptUser("Are you sure?",
                        "WARNING: This should only be used together with a testing Google account which has only ever " +
                                "bought test purchases, never really billed, in the garsavex app. Otherwise you might " +
                                "lose all your real store purchases in garsavex.",
                        null, "Yes", "Cancel", null)
                        .setOnClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                                    showWaitingDialog();
                                    mBillingProvider.consumePurchases(null);
                                }
                            }
                        });
                break;

            case UNLINK_MOBILE_SALES:
                // A signed-in user ID of 0L is treated as nobody signed in, so no request is sent.
                if (UserAccountManager.getInstance().getSignedInUserId() == 0L) {
                    Toast.makeText(getActivity(), "No user currently signed in!", Toast.LENGTH_SHORT).show();
                    return;
                }

                executeDeveloperOptionsRequest(createDeveloperOptionsRequest(DeveloperOptionsRequest.Action.UNLINK_MOBILE_SALES),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Clear all user data after a successful response.
                                UserAccountManager.getInstance().clearData();
                            }
                        }
                );
                break;

            case TEST_ADS:
                preferences.setShowTestAds(!preferences.shouldShowTestAds());
                break;

            case AD_REQUEST_TOAST:
                preferences.setShowAdRequestToast(!preferences.shouldShowAdRequestToast());
                break;

            case CLEAR_IMAGE_CACHES:
                // The progress dialog is built here but shown after the switch. The task started
                // next clears the caches, and the resulting ImageCacheClearedEvent dismisses the
                // dialog and flags a restart.
                dialog = buildClearImageCachesDialog();
                new ClearImageCacheTask(getApplicationContext(), true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case RESET_TUTORIALS:
                // Resets the display counts kept by the default tracker from
                // TutorialOverlayProviderFactory.
                TutorialOverlayProviderFactory.newDefaultDisplayCountTracker().resetAllDisplayCounts();
                Toast.makeText(getActivity(), "All tutorials reset.", Toast.LENGTH_SHORT).show();
                break;

            case PREFERRED_CURRENCY:
                dialog = buildPreferredCurrencyDialog();
                break;

            case API_NETWORK_DEBUGGING:
                final ApiManager apiManager = ApiManager.getInstance();
                // Reads the current state from ApiManager and writes back the opposite.
                apiManager.setApiNetworkDebuggingEnabled(!apiManager.isApiNetworkDebuggingEnabled());
                break;

            case GUIDE_NAVIGATION_SYNC:
                // The new value is stored before any dialog. Even if the user declines to log in,
                // sync stays switched on.
                final boolean enable = !preferences.shouldSyncGuideNavigation();
                preferences.setSyncGuideNavigation(enable);
                // The log-in prompt appears only when sync is being switched on and no user is
                // signed in.
                if (enable && UserAccountManager.getInstance().getSignedInUser() == null) {
                    dialog = buildGuideNavigationSyncDialog();
                }
                break;

            case SHOW_SSC_ID_ON_TAP:
                preferences.setShowChapterIdOnTap(!preferences.shouldShowChapterIdOnTap());
                break;

            default:
                // Do nothing.
        }

        // Options without their own handlers get null listeners from the getters below.
        // setRetainInstance(false) keeps the dialog from being kept across configuration changes.
        if (dialog != null) {
            //noinspection ConstantConditions
            getDialogManager().show(dialog)
                    .setOnClickListener(getOnClickListener(option))
                    .setOnCancelListener(getOnCancelListener(option))
                    .setOnDismissListener(getOnDismissListener(option))
                    .setRetainInstance(false);
        }

        // Redraws rows so toggled options show their new state.
        mAdapter.notifyDataSetChanged();
    }

    private AlertDialogFragment buildClearImageCachesDialog() {
        //noinspection ConstantConditions
        return getDialogManager().buildProgress("Please wait", "Clearing image caches...", -1, null);
    }

    private AlertDialogFragment buildApiRequestServerDialog() {
        // The dialog is preset from the live request URL, so it always opens on the server
        // currently in use.
        final URL currentApiRequestServer = ApiManager.getInstance().getApiRequestServerUrl();
        // A protocol missing from the fixed list gives index -1 here.
        mApiRequestServerProtocolSpinner.setSelection(mApiRequestServerProtocols.indexOf(currentApiRequestServer.getProtocol()), false);
        // The listener is attached in a posted Runnable rather than directly. It is therefore not
        // yet in place while the two preset selections in this method are applied.
        mApiRequestServerHostSpinner.post(
                new Runnable() {
                    @Override
                    public void run() {
                        mApiRequestServerHostSpinner.setOnItemSelectedListener(
                                DeveloperOptionsFragment.this);
                    }
                }
        );
        // The authority includes any port, so it must match a host resource entry exactly for
        // indexOf to find it.
        mApiRequestServerHostSpinner.setSelection(mApiRequestServerHosts.indexOf(currentApiRequestServer.getAuthority()), false);
        //noinspection ConstantConditions
        return getDialogManager().buildPromptUser(DeveloperOption.API_REQUEST_SERVER.toString(), null,
                (View) mApiRequestServerProtocolSpinner.getParent(), "Apply", "Cancel", null);
    }

    private AlertDialogFragment buildSendPushNotificationDialog() {
        // Each time the dialog opens, it starts at the first template.
        mPushNotificationTypeSpinner.setSelection(0, false);
        //noinspection ConstantConditions
        return getDialogManager().buildPromptUser(DeveloperOption.SEND_PUSH_NOTIFICATION.toString(), null,
                (View) mPushNotificationTypeSpinner.getParent(), "Send", "Cancel", null);
    }

    private AlertDialogFragment buildPreferredCurrencyDialog() {
        // Preset with the stored preferred currency code.
        mPreferredCurrencyEditText.setText(DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode());
        //noinspection ConstantConditions
        return getDialogManager().buildPromptUser(DeveloperOption.PREFERRED_CURRENCY.toString(),
                "Enter the ISO 4217 code of the currency you wish the app to use when performing internal price conversions:",
                (View) mPreferredCurrencyEditText.getParent(), "Apply", getString(R.string.CANCEL), "Use store currency");
    }

    private AlertDialogFragment buildApiPartnerIdDialog(DeveloperOption option) {
        // Only the two partner ID options are accepted, since one shared edit text and one
        // listener class serve both.
        if (option != DeveloperOption.API_PARTNER_ID && option != DeveloperOption.API_UP_SELL_PARTNER_ID) {
            throw new IllegalArgumentException("Must be " + DeveloperOption.API_PARTNER_ID + " or " + DeveloperOption.API_UP_SELL_PARTNER_ID);
        }

        final String message;
        if (option == DeveloperOption.API_PARTNER_ID) {
            message = "CAUTION: The partner ID is a required parameter for most API requests, and changing it can drastically change the content/behavior of the app!";
        } else {
            message = "The up-sell partner ID is an optional parameter which can be set to add up-sell" +
                    "functionality towards guides with that partner ID.";
        }

        // Initialize the new value with the current value.
        final String partnerId = option == DeveloperOption.API_PARTNER_ID ? ApiManager.getInstance().getApiPartnerId() : ApiManager.getInstance().getApiUpSellPartnerId();
        // Overwrites whatever the shared edit text held from the previous partner ID dialog.
        mApiPartnerIdEditText.setText(partnerId);

        //noinspection ConstantConditions
        return getDialogManager().buildPromptUser(option.toString(), message,
                (View) mApiPartnerIdEditText.getParent(), "Apply", "Cancel", "Use default");
    }

    private AlertDialogFragment buildGuideNavigationSyncDialog() {
        //noinspection ConstantConditions
        return getDialogManager().buildPromptUser(DeveloperOption.GUIDE_NAVIGATION_SYNC.toString(),
                "For the guide navigation sync to work correctly, you should be logged in. Would you like to log in now?",
                null, "Yes", "No", null);
    }

    /**
     * Returns a {@link DeveloperOptionsRequest} with the specified parameters.
     */
    private DeveloperOptionsRequest createDeveloperOptionsRequest(DeveloperOptionsRequest.Action action) {
        // Built with the current activity and the fragment's language. Callers add action-specific
        // fields, such as the push template, before executing.
        return new DeveloperOptionsRequest(getActivity(), getLanguage(), action);
    }

    /**
     * Receives {@link ImageCacheClearedEvent EventBus events} whenever the image caches have been cleared.
     *
     * @param event Is ignored.
     */
    public void onEventMainThread(@SuppressWarnings("UnusedParameters") ImageCacheClearedEvent event) {
        // Dismisses the progress dialog opened for CLEAR_IMAGE_CACHES. The restart flag makes the
        // next back or home press relaunch MainActivity.
        Toast.makeText(getActivity(), "Image caches cleared!", Toast.LENGTH_SHORT).show();
        getDialogManager().dismissDialog();
        mRequiresRestart = true;
    }

    /**
     * Receives {@link ApiServerInfo.ApiServerInfoRefreshedEvent EventBus events}
     * whenever the server info has been refreshed.
     *
     * @param event Is ignored.
     */
    public void onEventMainThread(@SuppressWarnings("UnusedParameters") ApiServerInfo.ApiServerInfoRefreshedEvent event) {
        // The adapter is swapped only when the spinner exists and is not on screen. While its
        // dialog is open, the dismiss listener for SEND_PUSH_NOTIFICATION rebuilds it instead.
        if (mPushNotificationTypeSpinner != null && !mPushNotificationTypeSpinner.isShown()) {
            updatePushNotificationTemplates();
        }
    }

    private void updatePushNotificationTemplates() {
        // Read before the adapter is replaced, so the old selection can be found again by its
        // label.
        final String selected = (String) mPushNotificationTypeSpinner.getSelectedItem();
        final List<String> templates = getPushNotificationTemplates();
        mPushNotificationTypeSpinner.setAdapter(new ArrayAdapter<>(
                getActivity(), R.layout.simple_spinner_item_light, templates));
        // If the old label is gone from the new list, no selection is set and the spinner keeps
        // its default position.
        final int indexOfSelected = templates.indexOf(selected);
        if (indexOfSelected != -1) {
            mPushNotificationTypeSpinner.setSelection(indexOfSelected, false);
        }
    }

    /**
     * Executes the specified {@link DeveloperOptionsRequest} asynchronously.
     */
    private void executeDeveloperOptionsRequest(DeveloperOptionsRequest request) {
        // Same as the two-argument form, with no extra action on success.
        executeDeveloperOptionsRequest(request, null);
    }

    /**
     * Executes the specified {@link DeveloperOptionsRequest} asynchronously.
     */
    private void executeDeveloperOptionsRequest(DeveloperOptionsRequest request, final Runnable successRunnable) {
        // At most one request runs at a time. A second tap while one is pending only shows a
        // toast.
        if (mDeveloperOptionsRequestFuture == null || mDeveloperOptionsRequestFuture.isDone()) {
            mDeveloperOptionsRequestFuture = getAsyncWithFuture(request, new ConnectionListener<DeveloperOptionsResponse>() {
                @Override
                public void onStart(Request<DeveloperOptionsResponse> request) {
                    // Do nothing.
                }

                @Override
                public void onCancel(Request<DeveloperOptionsResponse> request) {
                    // Do nothing.
                }

                @Override
                public void onError(Request<DeveloperOptionsResponse> request, Exception exception) {
                    TwLog.e(getClass(), "Developer options request failed with an exception!", exception);
                    showRequestResultMessage(false);
                }

                @Override
                public void onFinish(Request<DeveloperOptionsResponse> request, DeveloperOptionsResponse response) {
                    // Success needs a non-null response whose API status is OK. A null response
                    // counts as a failure and is logged separately.
                    final boolean isSuccess = response != null && response.isApiStatusOK();
                    if (!isSuccess) {
                        TwLog.e(getClass(), "Developer options request failed"
                                + (response != null ? " with error: " + response.getMessage() :
                                ", no response received!"));
                    } else if (successRunnable != null) {
                        // Runs inside onFinish, before the result message is posted to the UI
                        // thread.
                        successRunnable.run();
                    }
                    showRequestResultMessage(isSuccess);
                }

                private void showRequestResultMessage(final boolean isSuccess) {
                    // Posting through runOnUiThread puts the adapter refresh and the toast on the
                    // UI thread whatever thread the callback came from.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), "Developer Options Request " +
                                    (isSuccess ? "succeeded" : "failed") + "!", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        } else {
            Toast.makeText(getActivity(), "Another request is already in progress, please wait!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void restartMainActivity() {
        // Cleared first, so a later back press does not start a second relaunch.
        mRequiresRestart = false;
        ServerConfig.refresh();
        ApiServerInfo.refresh();

        final Intent restartIntent = new Intent(getActivity(), MainActivity.class);
        // NEW_TASK with CLEAR_TASK starts MainActivity at the root of a new task after the
        // existing task's activities are cleared.
        restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        getActivity().startActivity(restartIntent);
    }

    /**
     * Triggers a sync of the specified chapter ID with the server, if certain requirements are met.
     *
     * @param context An {@link android.content.Context}.
     * @param sscId   The ID of the currently visited chapter.
     */
    public static void syncGuideNavigation(Context context, int sscId) {
        // Each failed precondition logs a warning and returns without sending anything. They are
        // checked in this order: context, SSC ID, signed-in user, user ID, active network.
        if (context == null) {
            TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - null context!");
            return;
        }

        if (sscId <= 0) {
            TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - invalid SSC ID: " + sscId);
            return;
        }

        final User user = UserAccountManager.getInstance().getSignedInUser();
        if (user == null) {
            TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - user not logged in!");
            return;
        }

        final long userId = user.getId();
        if (userId <= 0) {
            TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - invalid user ID: " + userId);
            return;
        }

        final NetworkManager manager = NetworkManager.getInstance();
        if (!manager.isActiveNetworkConnected()) {
            TwLog.w(DeveloperOptionsFragment.class, "Could not sync guide navigation - no active Internet connection available!");
            return;
        }

        // Uses the application context and the app-wide language rather than a fragment, so it can
        // be called from outside this screen.
        final DeveloperOptionsRequest request = new DeveloperOptionsRequest(context.getApplicationContext(),
                LanguageManager.getInstance().getAppLanguage(),
                DeveloperOptionsRequest.Action.SET_LAST_VISITED_SSC_ID);
        request.setSscId(sscId);
        request.setUserId(userId);
        // No listener is passed, so the result of the sync is not observed.
        manager.executeAsync(request, null);
    }

    /**
     * Options without a dialog handler, such as SERVER_INFO or CLEAR_IMAGE_CACHES, get null here.
     */
    private DialogInterface.OnClickListener getOnClickListener(DeveloperOption option) {
        DialogInterface.OnClickListener listener = null;

        switch (option) {
            case API_REQUEST_SERVER:
                listener = new ApiRequestServerDialogOnClickListener();
                break;

            case API_PARTNER_ID:
            case API_UP_SELL_PARTNER_ID:
                listener = new ApiPartnerIdOnClickListener(option);
                break;

            case SEND_PUSH_NOTIFICATION:
                listener = new SendPushNotificationDialogOnClickListener();
                break;

            case PREFERRED_CURRENCY:
                listener = new PreferredCurrencyOnClickListener();
                break;

            case GUIDE_NAVIGATION_SYNC:
                listener = new GuideNavigationSyncOnClickListener();
                break;

            default:
                // Do nothing.
        }

        return listener;
    }

    /**
     * Returns null for every option, since the switch has only a default branch.
     */
    private DialogInterface.OnCancelListener getOnCancelListener(DeveloperOption option) {
        DialogInterface.OnCancelListener listener = null;

        switch (option) {
            default:
                // Do nothing.
        }

        return listener;
    }

    /**
     * Only SEND_PUSH_NOTIFICATION gets a dismiss listener. It rebuilds the templates after the
     * dialog closes, applying any server info refresh that was skipped while the spinner was
     * shown.
     */
    private DialogInterface.OnDismissListener getOnDismissListener(DeveloperOption option) {
        DialogInterface.OnDismissListener listener = null;

        switch (option) {
            case SEND_PUSH_NOTIFICATION:
                listener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        updatePushNotificationTemplates();
                    }
                };
                break;

            default:
                // Do nothing.
        }

        return listener;
    }

    /**
     * Of the BillingListener callbacks, only onPurchasesConsumeResult acts on this screen; the
     * others are empty.
     */
    @Override
    public void onBillingNotSupported() {
        // Do nothing.
    }

    @Override
    public void onItemAlreadyPurchased() {
        // Do nothing.
    }

    @Override
    public void onPurchaseError() {
        // Do nothing.
    }

    @Override
    public void onSuccessfulPurchase(String sku, String orderId, String token) {
        // Do nothing.
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInformation) {
        // Do nothing.
    }

    @Override
    public void onPurchasesConsumeResult(List<String> successSkus, boolean isSuccess) {
        // Ignored when the fragment is no longer added, since the waiting and info dialogs need an
        // attached fragment.
        if (!isAdded()) {
            return;
        }

        dismissWaitingDialog();
        final StringBuilder messageSb = new StringBuilder();
        // Three outcomes: a failure message, the consumed SKUs one per line, or a notice that
        // nothing was found.
        if (!isSuccess) {
            messageSb.append("Error while attempting to reset store purchases!");
        } else if (!successSkus.isEmpty()) {
            messageSb.append("Successfully reset these store purchases:\n\n").append(StringUtils.join(successSkus, '\n'));
        } else {
            messageSb.append("No purchases found to reset!");
        }

        getDialogManager().showInfo(messageSb.toString());
    }

    @Override
    public void onInvalidInAppPurchaseId() {
        // Do nothing.
    }

    @Override
    public void onSuccessfulPurchase(String sku) {
        // Do nothing.
    }

    @Override
    public void onPurchaseCancelled() {
        // Do nothing.
    }

    @Override
    public void onPurchaseError(String sku) {
        // Do nothing.
    }

    @Override
    public boolean onBackPressed() {
        boolean processed;
        // Returns true only when it relaunched MainActivity. onOptionsItemSelected relies on this
        // to skip finish().
        if (mRequiresRestart) {
            restartMainActivity();
            processed = true;
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * Acts on the positive button only. Nothing happens when the chosen protocol and authority
     * equal the current URL's; for example, reselecting the current https host changes nothing.
     */
    private class ApiRequestServerDialogOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                final URL currentApiRequestServerUrl = ApiManager.getInstance().getApiRequestServerUrl();
                final String protocol = (String) mApiRequestServerProtocolSpinner.getSelectedItem();
                final String host = (String) mApiRequestServerHostSpinner.getSelectedItem();

                if (!currentApiRequestServerUrl.getProtocol().equals(protocol) || !currentApiRequestServerUrl.getAuthority().equals(host)) {
                    // Before the URL changes, local trip planner sync state, guide data and user
                    // data are all reset.
                    TripPlannerDataHelper.markAllTripPlannerRowsAsUnsynced(getActivity());
                    TripPlannerDataHelper.resetAllTripsLastSyncedSeconds();
                    GuideManager.getInstance().clearData(0, getLanguage());
                    UserAccountManager.getInstance().clearData();

                    try {
                        // Attempt to update the server URL.
                        ApiManager.getInstance().setApiRequestServerUrl(new URL(protocol + "://" + host));
                        // Server info is refreshed for the new URL, and the restart flag makes
                        // leaving the screen relaunch MainActivity.
                        ApiServerInfo.refresh();
                        mRequiresRestart = true;
                        mAdapter.notifyDataSetChanged();
                        ((AbstractFragmentActivity) getActivity()).updateNetworkSettingsOverlay();
                    } catch (MalformedURLException e) {
                        // A URL that cannot be built from the selected pair is rethrown unchecked
                        // rather than ignored.
                        throw new IllegalStateException("Invalid protocol/host combination! "
                                + "Protocol = " + protocol + ", host = " + host + ". Could not create valid URL!");
                    }
                }
            }
        }
    }

    /**
     * Serves both partner ID options; mOption decides which ApiManager getter and setter are used.
     */
    private class ApiPartnerIdOnClickListener implements DialogInterface.OnClickListener {
        /**
         * The option this listener edits, fixed at construction.
         */
        DeveloperOption mOption;

        ApiPartnerIdOnClickListener(DeveloperOption option) {
            this.mOption = option;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Cancel does nothing. The neutral button takes ApiManager's default ID, and the
            // positive button takes the trimmed text.
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                final ApiManager manager = ApiManager.getInstance();
                final String oldId = mOption == DeveloperOption.API_PARTNER_ID ? manager.getApiPartnerId()
                        : manager.getApiUpSellPartnerId();

                final String newId;
                // Determine the new partner ID according to which button was pressed.
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    newId = mOption == DeveloperOption.API_PARTNER_ID ? manager.getDefaultApiPartnerId()
                            : manager.getDefaultApiUpSellPartnerId();
                } else {
                    // Only extract the ID from the text view if the "Use default" button was not pressed.
                    newId = mApiPartnerIdEditText.getText().toString().trim();
                    // Check if the info entered by the user is valid.
                    if (!newId.isEmpty()) {
                        // For example, "12a" and "3000000000" (above Integer.MAX_VALUE) both throw
                        // NumberFormatException and are rejected with a toast. Empty text skips
                        // this check.
                        try {
                            // Only checks that the ID is an integer; the parsed value is not used.
                            //noinspection ResultOfMethodCallIgnored
                            Integer.valueOf(newId);
                        } catch (NumberFormatException e) {
                            Toast.makeText(getActivity(),
                                    mOption.toString() + " must be an integer!",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Only update if the ID was actually changed.
                if (!oldId.equals(newId)) {
                    if (mOption == DeveloperOption.API_PARTNER_ID) {
                        // An empty value is refused for the main partner ID but accepted for the
                        // up-sell ID.
                        if (newId.isEmpty()) {
                            Toast.makeText(getActivity(), mOption.toString() + " must not be empty!",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Attempt to update the partner ID.
                        manager.setApiPartnerId(newId);
                    } else {
                        manager.setApiUpSellPartnerId(newId);
                    }
                    // Any saved change requires a relaunch and redraws both the rows and the
                    // network overlay.
                    mRequiresRestart = true;
                    mAdapter.notifyDataSetChanged();
                    ((AbstractFragmentActivity) getActivity()).updateNetworkSettingsOverlay();
                }
            }
        }
    }

    /**
     * Sends the selected template on the positive button. The label is turned back into a key; for
     * example, "New Guide" becomes "new guide" and then "new_guide", lowercased with Locale.US.
     */
    private class SendPushNotificationDialogOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                //noinspection ConstantConditions
                final DeveloperOptionsRequest request = createDeveloperOptionsRequest(
                        DeveloperOptionsRequest.Action.SEND_PUSH_NOTIFICATION);
                request.setPushNotificationTemplate(((String) mPushNotificationTypeSpinner.getSelectedItem())
                        .toLowerCase(Locale.US).replace(" ", "_"));
                executeDeveloperOptionsRequest(request);
            }
        }
    }

    /**
     * Cancel does nothing. Both other buttons start from the user's billing currency code, which
     * is the value kept whenever no valid entry replaces it.
     */
    private class PreferredCurrencyOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
                String newPreferredCurrencyCode = preferences.getUserBillingCurrencyCode();

                final StringBuilder toastText = new StringBuilder();

                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // The null written here is overwritten below by the billing currency code, so
                    // "Use store currency" stores that code.
                    preferences.setPreferredCurrencyCode(null);
                } else {
                    // Uppercased with Locale.US, so "eur" is looked up as "EUR".
                    final String currencyCode = mPreferredCurrencyEditText.getText().toString().toUpperCase(Locale.US);
                    try {
                        // Currency.getInstance throws IllegalArgumentException for codes that are
                        // not ISO 4217, such as "EU". The toast then notes the fallback to the
                        // billing code.
                        final Currency newCurrency = Currency.getInstance(currencyCode);
                        newPreferredCurrencyCode = newCurrency.getCurrencyCode();
                    } catch (IllegalArgumentException | NullPointerException e) {
                        toastText.append("Invalid currency code: ").append(currencyCode)
                                .append("! Reverting to default.\n");
                    }
                }

                // Stores either the validated code or the billing currency code.
                preferences.setPreferredCurrencyCode(newPreferredCurrencyCode);
                toastText.append("Preferred currency set to ").append(newPreferredCurrencyCode).append('.');
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class GuideNavigationSyncOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Any button other than the negative one opens sign-in. Sync was already switched on
            // before this dialog appeared.
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                startActivity(SignInActivity.newIntent(getActivity()));
            }
        }
    }
}
