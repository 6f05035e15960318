/*
 * Drives the purchase and download of guides for fragments that extend it. startPurchase checks
 * connectivity, whether this app version supports the guide, and whether the guide is already
 * accessible. It then either asks the user to confirm a download or hands off to a coupon check
 * that subclasses implement; market billing goes through a BillingProvider whose results come back
 * through the BillingListener callbacks below. Confirmed downloads are queued by
 * postDownloadRequest, which binds DownloadService lazily through bindAddGuideService and releases
 * the binding in onPause. mItemToPurchase is the state shared by the whole flow and must hold a
 * Guide wherever it is cast.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.DownloadProgressHandler;
import com.garsavex.activities.MainActivity;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.CreateCouponRequest;
import com.garsavex.network.api.CreateCouponResponse;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.services.ServiceBindHelper;
import com.garsavex.services.download.DownloadService;
import com.garsavex.services.download.DownloadServiceConnection;
import com.garsavex.services.download.Mode;

import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

/**
 * Subclasses must implement refreshAfterPurchase and override
 * executeRedeemCouponAfterConfirmedDownload, because downloadOrUpgrade calls it and the base
 * version throws; getValidCouponCode and sendHasValidCouponRequest do nothing here and are meant
 * to be overridden.
 */
public abstract class AbstractGuideBillingFragment extends AbstractFragment implements BillingListener {

    //--------------------------------------
    // Constants
    //--------------------------------------
    protected final static boolean DEBUG = false;

    public static final String KEY_BOGO_COUPON_CREATE_MODEL = "KEY_BOGO_COUPON_CREATE_MODEL";

    public static final String Key_GuideBillingRefreshAfterPurchase_Message = "GuideBillingRefreshAfterPurchase_Message";


    public static final String KEY_GUIDE_BILLING_REFRESH_AFTER_PURCHASE_CREATED_COUPON_MODEL = "GuideBillingRefreshAfterPurchase_CreatedCouponModel";

    //--------------------------------------
    // Members
    //--------------------------------------

    protected volatile PurchasableItem mItemToPurchase = null;
    /**
     * Read once in onCreate from a boolean resource.
     */
    protected boolean mPackageDealsEnabled;
    /**
     * Set by confirmDownloadDialog and read by downloadOrUpgradeBasicGuide, which resets it to
     * false once the download has been queued.
     */
    protected boolean mIsCouponRedeem = false;
    /**
     * Created in onCreate and recreated on demand by startMarketBilling,
     * updateInAppPurchaseInformation and retrievePurchasedItems; destroyed in onDestroy.
     */
    private BillingProvider mBillingProvider;

    /**
     * Helper for managing the service binding of the Guide downloading.
     */
    private ServiceBindHelper<DownloadService, DownloadService.LocalBinder> mAddGuideServiceBinder     = null;
    /**
     * Defines the callback for service binding during the add guide process; passed to bindService()
     */
    private DownloadServiceConnection                                       mAddGuideServiceConnection = null;

    //--------------------------------------
    // Lifecycle
    //--------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageDealsEnabled = getResources().getBoolean(R.bool.enable_package_deals);
        mBillingProvider = BillingFactory.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bind to the guide adding service
        if (mAddGuideServiceBinder != null) {
            mAddGuideServiceBinder.doBindService();
            mAddGuideServiceConnection = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbind from the guide adding service
        if (mAddGuideServiceBinder != null) {
            // Clearing both fields makes the next bindAddGuideService call build a fresh
            // connection and binder instead of reusing one that is already unbound.
            mAddGuideServiceBinder.doUnbindService();
            mAddGuideServiceConnection = null;
            mAddGuideServiceBinder = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingProvider != null) {
            // Releases the provider's resources together with the fragment.
            mBillingProvider.destroy();
        }
    }

    /**
     * Checks if the currently installed app version is compatible with the guide to be
     * downloaded. If not, show an info dialog and return false, otherwise return true.
     *
     * @return true is guide is compatible to current app version
     */
    private boolean checkGuideVersion() {
        DataController dc = DataController.getInstance();
        UserSharedPreferences usp = dc.getUserSharedPreferences();
        // A stored version of 0 skips the check and counts as compatible; for example, stored 5
        // with a supported maximum of 4 shows the outdated dialog and returns false.
        if (usp.getGuideVersion() != 0 && usp.getGuideVersion() > getResources().getInteger(R.integer.max_guide_version_supported)) {

            getDialogManager().showQuestion(getResources().getString(R.string.dialog_app_outdated_title),
                    getResources().getString(R.string.dialog_app_outdated_text),
                    getResources().getString(R.string.dialog_app_outdated_upgrade_now),
                    getResources().getString(R.string.dialog_app_outdated_upgrade_later)).setOnClickListener(

                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Only the positive button ("upgrade now") opens the store; the
                                // other button just closes the dialog.
                                Intent playStoreIntent = ActivityHelper.createPlayStoreIntent(getApplicationContext());
                                getActivity().startActivity(playStoreIntent);
                            }
                        }
                    });

            // The dialog does not block, so false returns at once and startPurchase stops; the
            // user's choice only decides whether the store opens.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Initiates the purchase of a guide. It checks if the guide has already been purchased and otherwise
     * initiates the purchase.
     *
     * @param guideToPurchase
     */
    public void startPurchase(final Guide guideToPurchase) {

        // Orientation stays locked so the activity is not recreated in the middle of the
        // asynchronous purchase steps.
        ActivityHelper.lockOrientation(getActivity()); // lock device display orientation for this purchase process (landscape/portrait)

        // Stored before any check, because the confirm dialog, its listener and the billing
        // callbacks all read the item from this field.
        mItemToPurchase = guideToPurchase;

        NetworkManager networkManager = getNetworkManager();

        if (networkManager.getStatus() != NetworkManagerInterface.Status.CONNECTED) {
            showOfflineAlert();
        } else if (checkGuideVersion()) {
            GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
            // A guide that is in the current list and accessible to the signed-in user is not
            // bought again; the user is offered only the download, without coupon redemption.
            if (guideList.isValue(guideToPurchase.getGuideId()) && guideList.isAccessible(guideToPurchase.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
                confirmDownloadDialog(getString(R.string.billing_already_bought), false);
            } else {
                showWaitingDialog();
                // The base implementation of this request is empty, so a subclass must move the
                // flow on, for example to startMarketBilling or confirmDownloadDialog, both of
                // which dismiss the waiting dialog shown just above.
                sendHasValidCouponRequest(guideToPurchase, getValidCouponCode(mItemToPurchase.getInAppProductId()), true);
            }
        }
    }

    /**
     * The base version has no coupon and returns null; subclasses may return a code for the given
     * in-app product id.
     */
    protected String getValidCouponCode(final String productId) {
        return null;
    }

    protected void sendHasValidCouponRequest(PurchasableItem item, String code, boolean userInteraction) {
    }


    /**
     * Called by every error callback once its dialog is shown, so no waiting dialog is left
     * behind.
     */
    public void cleanup() {
        dismissWaitingDialog();
    }

    protected void startMarketBilling(PurchasableItem itemToPurchase) {
        ActivityHelper.lockOrientation(getActivity());

        // Recreates the provider on demand if none is present.
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }

        // init registers this fragment as the listener before startBilling, so the outcome arrives
        // through the callbacks below and through handleOnActivityResult.
        mBillingProvider.init(getActivity(), this);
        mBillingProvider.startBilling(itemToPurchase);
        // Dismissing through runOnUiThread lets this method be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dismissWaitingDialog();

            }
        });

    }

    protected void startMarketBilling() {
        ActivityHelper.lockOrientation(getActivity());
        // Buys whatever item the earlier steps stored in mItemToPurchase.
        startMarketBilling(mItemToPurchase);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TwLog.d(getClass(), "DDEBUG onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
        if (requestCode == 10) {
            // Request code 10 with result code 2 carries a PurchasableItem under
            // "purchasable_item_key"; it replaces mItemToPurchase and billing starts for it, while
            // other result codes for request 10 are ignored.
            if (resultCode == 2) {
                mItemToPurchase = (PurchasableItem) data.getExtras().get("purchasable_item_key");
                startMarketBilling();
            }
        } else if (mBillingProvider != null) {
            // The billing provider handles its own results first; only results it does not consume
            // reach the superclass.
            if (!mBillingProvider.handleOnActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Shows a blocking purchase or download confirmation dialog with a message to the user.
     *
     * @param message      the message to show; a default text is used if empty
     * @param redeemCoupon
     */
    protected void confirmDownloadDialog(final String message, final boolean redeemCoupon) {
        ActivityHelper.lockOrientation(getActivity());

        mIsCouponRedeem = true;

        runOnUiThread(new Runnable() { // show dialog on UI thread
            @Override
            public void run() {
                dismissWaitingDialog();
                String messageText = message;
                // The title embeds the guide name, so mItemToPurchase must be a Guide at this
                // point.
                String title = getString(R.string.billing_choice_title, ((Guide) mItemToPurchase).getName());
                // A null or empty message falls back to the default download question.
                if (message == null || message.length() == 0) {
                    messageText = getString(R.string.service_download_dialog);
                }
                // The positive button is handled by ConfirmDownloadListener, which starts the
                // download for mItemToPurchase.
                getDialogManager()
                        .showQuestion(title, messageText, getString(R.string.service_download_dialog_yes),
                                getString(R.string.service_download_dialog_no)).setOnClickListener(new ConfirmDownloadListener(redeemCoupon));
            }
        });

    }

    protected boolean executeConfirmedPremiumBasicGuideDownload() throws SQLException, NoSuchAlgorithmException {
        // Premium and paid guides reach downloadOrUpgradeBasicGuide through this method, which
        // subclasses may override.
        return downloadOrUpgradeBasicGuide();
    }

    protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem item, boolean isCouponRedeem, boolean isUpgrade) {
        // Throws unless a subclass overrides it, and every downloadOrUpgrade call reaches it.
        throw new RuntimeException("Implement in a suclass!");
    }

    //------------------------------------------------------------------------------------------------------------
    //----- | User Interface Events |
    //------------------------------------------------------------------------------------------------------------

    @Override
    public void onInvalidInAppPurchaseId() {

        runOnUiThread(new Runnable() { // show dialog on UI thread
            @Override
            public void run() {
                // The error text comes from a resource id supplied by the provider, so the message
                // can differ between billing backends.
                getDialogManager().showError(getString(R.string.billing_error),
                        getString(mBillingProvider.getResourceBillingNotSupported()));
                cleanup();
            }
        });
    }

    @Override
    public void onPurchaseError() {
        // A null errorInfo means only the provider's generic failure text is shown.
        onPurchaseError(null);
    }

    @Override
    public void onPurchaseError(final String errorInfo) {
        runOnUiThread(new Runnable() { // show dialog on UI thread
            @Override
            public void run() {
                String messageText = getString(mBillingProvider.getResourceBillingFailed());
                if (errorInfo != null) {
                    // Extra detail goes on a new line, for example the failure text followed by
                    // "\n" and the errorInfo text.
                    messageText += '\n' + errorInfo;
                }
                getDialogManager().showError(getString(R.string.billing_error), messageText);
                cleanup();
            }
        });

    }

    @Override
    public void onPurchaseCancelled() {
        runOnUiThread(new Runnable() { // show dialog on UI thread
            @Override
            public void run() {
                getDialogManager().showError(getString(R.string.billing_error), getString(R.string.billing_cancelled));
                cleanup();
            }
        });

    }

    @Override
    public void onBillingNotSupported() {
        // The callback may come after the fragment is detached or its view is gone, and then no
        // dialog can be shown.
        if (isViewDestroyed() || !isAdded())
            return;
        TwLog.w(getClass(), "---> could not connect for billing check!");
        dismissWaitingDialog();
        // Avoids stacking this error over a dialog that is already open; the waiting dialog is
        // dismissed again inside the runnable because that code runs later on the UI thread.
        if (!getDialogManager().isShowingDialog()) {

            runOnUiThread(new Runnable() { // show dialog on UI thread
                @Override
                public void run() {
                    dismissWaitingDialog();
                    getDialogManager().showError(getString(R.string.billing_error), getString(R.string.billing_cannot_connect_message));

                }
            });
        }
    }

    //------------------------------------------------------------------------------------------------------------
    //----- | download and upgrade methods |
    //------------------------------------------------------------------------------------------------------------

    /**
     * @throws SQLException
     * @throws NoSuchAlgorithmException
     */
    protected boolean downloadOrUpgradeBasicGuide() throws NoSuchAlgorithmException, SQLException {
        ActivityHelper.lockOrientation(getActivity());
        // Uses the stored item and coupon flag, then clears the flag so a later download is not
        // treated as a coupon redemption.
        boolean result = downloadOrUpgrade(mItemToPurchase, mIsCouponRedeem);
        mIsCouponRedeem = false;
        return result;
    }

    protected boolean downloadOrUpgrade(final PurchasableItem purchasableItem, boolean isCouponRedeem) {
        ActivityHelper.lockOrientation(getActivity());
        // Only the waiting dialog is posted to the UI thread; the queuing, coupon hook and
        // broadcast below run on the calling thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showWaitingDialog();
            }
        });

        // A guide missing from the current list counts as an upgrade; one already listed is
        // downloaded as a new premium guide.
        boolean isUpgrade = !GuideManager.getInstance().getCurrentGuideList().isValue(((Guide) purchasableItem).getGuideId());
        if (!isUpgrade) {
            downloadPremiumGuide((Guide) purchasableItem);
        } else if (((Guide) purchasableItem).getProductType() == GuideProductType.PREMIUM) { // upgrade was selected
            upgradeToPremiumGuide((Guide) purchasableItem);
        } else {
            upgradeToBasicPaidGuide((Guide) purchasableItem);
        }

        // Runs after the request has been posted and before the broadcast, and gets the upgrade
        // flag so subclasses can tell the two cases apart.
        executeRedeemCouponAfterConfirmedDownload(purchasableItem, isCouponRedeem, isUpgrade);

        // broadcast intent about purchase/download
        Intent paidDownloadIntent = new Intent();
        paidDownloadIntent.setAction("com.garsavex.intent.ACTION_PAID_DOWNLOAD");

        Bundle downloadExtras = new Bundle();
        // The "guideId" extra holds the guide's location id, not its guide id.
        downloadExtras.putInt("guideId", ((Guide) purchasableItem).getLocationId());
        downloadExtras.putInt("tripId", ((Guide) purchasableItem).getTripId());
        downloadExtras.putSerializable("language", ((Guide) purchasableItem).getLanguage());
        paidDownloadIntent.putExtras(downloadExtras);
        getApplicationContext().sendBroadcast(paidDownloadIntent);


        // Callers learn whether the request was treated as an upgrade.
        return isUpgrade;
    }

    public void downloadPreviewGuide(Guide guide) {
        ActivityHelper.lockOrientation(getActivity());
        // Preview, basic and premium downloads all queue the same Mode.download request.
        postDownloadRequest(guide, Mode.download);
    }

    public void downloadBasicGuide(Guide guide) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guide, Mode.download);
    }

    private void downloadPremiumGuide(Guide guide) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guide, Mode.download);
    }

    private void upgradeToPremiumGuide(Guide guide) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guide, Mode.upgrade);
    }

    private void upgradeToBasicPaidGuide(Guide guide) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guide, Mode.upgrade);
    }

    public void downloadMap(Guide guide) {
        ActivityHelper.lockOrientation(getActivity());
        // Maps are queued with openGuideAfterUpdate false, so the guide is not opened when they
        // finish.
        postDownloadRequest(guide, Mode.download_map, false);
    }

    public void deleteGuide(Guide guide) {
        ActivityHelper.lockOrientation(getActivity());
        postDownloadRequest(guide, Mode.delete_guide, false);
        // Reminders are cancelled for the guide once its delete request has been posted.
        CrmNotificationManager.cancelPreviewPurchaseReminders(getApplicationContext(), guide, true);

    }

    public void cancelRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Makes sure a connection exists before cancelling; if one is already bound, the
                // flag passed here is not stored.
                bindAddGuideService(true);
                // Try to cancel the download.
                mAddGuideServiceConnection.cancelRequest();
            }
        });
    }

    //------------------------------------------------------------------------------------------------------------
    //----- | DownloadService methods |
    //------------------------------------------------------------------------------------------------------------

    /**
     * Adds the requested download to the download queue.
     *
     * @param guide the download job
     */
    private void postDownloadRequest(final Guide guide, final Mode mode) {
        // Plain requests do not open the guide when they finish.
        this.postDownloadRequest(guide, mode, false);
    }

    /**
     * Adds the requested download to the download queue.
     *
     * @param guide             the download job
     * @param openGuideAfterUpdate
     */
    private void postDownloadRequest(final Guide guide, final Mode mode, final boolean openGuideAfterUpdate) {

        // Binding and queuing both run on the UI thread; bindAddGuideService creates the
        // connection first, so addGuide has a connection to call on.
        runOnUiThread(new Runnable() { // bind and post on UI thread
            @Override
            public void run() {
                bindAddGuideService(openGuideAfterUpdate);
                mAddGuideServiceConnection.addGuide(guide, mode);
            }
        });

    }

    /**
     * Requests a purchase-type coupon for the location of mItemToPurchase; nothing is sent when no
     * item is stored.
     */
    private void createCouponForGuide(final DownloadProgressHandler progressHandler) {
        if (mItemToPurchase != null) {
            CreateCouponRequest request = new CreateCouponRequest(getApplicationContext(), getLanguage(), ((Guide) mItemToPurchase).getLocationId(), CreateCouponRequest.AcquisitionType.PURCHASE);
            getAsync(request, new ConnectionListener<CreateCouponResponse>() {

                @Override
                public void onStart(Request<CreateCouponResponse> request) {

                }

                @Override
                public void onCancel(Request<CreateCouponResponse> request) {
                }

                @Override
                public void onError(Request<CreateCouponResponse> request, Exception exception) {
                }

                @Override
                public void onFinish(Request<CreateCouponResponse> request, CreateCouponResponse response) {
                    // Only an OK API status is passed on; start, cancel and error events are
                    // ignored.
                    if (response.isApiStatusOK()) {
                        Message couponCreateMessage = new Message();
                        couponCreateMessage.obj = response.getModel();
                        couponCreateMessage.what = 34;
                        // Calls handleMessage directly with what = 34 instead of posting the
                        // message, so the handler runs on the thread that delivers onFinish.
                        progressHandler.handleMessage(couponCreateMessage);
                    }
                }
            });
        }

    }

    /**
     * bindService implementation
     *
     * @param openGuideAfterUpdate
     */
    private void bindAddGuideService(boolean openGuideAfterUpdate) {
        // Rebuilds both fields if either is missing; when both exist they are reused and
        // openGuideAfterUpdate is not written to preferences.
        if (mAddGuideServiceBinder == null || mAddGuideServiceConnection == null) {

            // binding code
            DownloadProgressHandler progressHandler = new DownloadProgressHandler(this);

            DataController dc = DataController.getInstance();
            UserSharedPreferences usp = dc.getUserSharedPreferences();
            // The open-after-download choice is saved in user preferences, and the
            // download-finished flag is cleared before the new binding starts.
            usp.setOpenGuideAfterDownload(openGuideAfterUpdate);
            usp.setGuideDownloadFinished(false);

            // The connection reports progress through a DownloadProgressHandler that refers back
            // to this fragment.
            mAddGuideServiceConnection = new DownloadServiceConnection(progressHandler);
            mAddGuideServiceBinder = new ServiceBindHelper<DownloadService, DownloadService.LocalBinder>(DownloadService.class,
                    getActivity(), mAddGuideServiceConnection);
            mAddGuideServiceBinder.doBindService();
        }
    }

    /**
     * Refreshes the fragment data when the file adding event has finished.
     */
    public abstract void refreshAfterPurchase(final Bundle extras);

    /**
     * Does nothing by default; subclasses override it to react to a failed download.
     */
    public void refreshAfterFail(final Bundle extras) {

    }

    /**
     * @param SKUList
     */
    public void updateInAppPurchaseInformation(List<String> SKUList) {
        // Falls back to the item currently being purchased.
        updateInAppPurchaseInformation(SKUList, mItemToPurchase);
    }

    /**
     * @param SKUList
     * @param itemToPurchase
     */
    public void updateInAppPurchaseInformation(List<String> SKUList, PurchasableItem itemToPurchase) {
        // A null list, or an empty list with no item, returns an empty result at once; an empty
        // list with a non-null item still goes to the provider.
        if (SKUList == null || (SKUList.isEmpty() && itemToPurchase == null)) {
            TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
            // callback in this case, as it would not be triggered otherwise
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            return;
        }

        // The factory may still return null, which the check below handles.
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }

        // delegate to billing provider
        if (mBillingProvider != null) {
            // Registers this fragment as listener so the details arrive in
            // onInAppInformationRetrieved.
            mBillingProvider.init(getActivity(), this);

            TwLog.i(getClass(), "Requesting IAP info for SKUs:\n" + StringUtils.join(SKUList, '\n'));
            mBillingProvider.retrieveInAppPurchaseDetails(SKUList);
        } else {
            // callback in this case, as it would not be triggered otherwise
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            TwLog.e(getClass(), "mBillingProvider is null - skipping update of inapp purchase info");
        }
    }

    public void retrievePurchasedItems() {
        if (mBillingProvider == null) {
            mBillingProvider = BillingFactory.getInstance();
        }

        // delegate to billing provider
        if (mBillingProvider != null) {
            mBillingProvider.init(getActivity(), this);
            // Results come back through the listener callbacks registered by init.
            mBillingProvider.retrievePurchasedItems();
        } else {
            // callback in this case, as it would not be triggered otherwise
            onInAppInformationRetrieved(new ArrayList<InAppPurchaseInformation>());
            TwLog.e(getClass(), "mBillingProvider is null - skipping update of inapp purchase info");
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfoList) {

        if (inAppInfoList != null) {
            TwLog.i(getClass(), "Received IAP info:\n" + StringUtils.join(inAppInfoList, '\n'));
        }

        // Nothing more is done for a detached fragment or a null or empty list.
        if (!isAdded() || inAppInfoList == null || inAppInfoList.isEmpty()) {
            return;
        }

        final UserSharedPreferences prefs = DataController.getInstance().getUserSharedPreferences();

        // The new code is compared with the preferred currency, but a change is stored as the
        // user's billing currency.
        final String knownCurrency = prefs.getPreferredCurrencyCode();

        // the first valid currency code decides; invalid codes are skipped
        for (InAppPurchaseInformation iapInfo : inAppInfoList) {
            String currencyCode = iapInfo.getCurrencyCode();

            // Empty codes are skipped; Currency.getInstance throws IllegalArgumentException for
            // codes that are not ISO 4217, and the loop then moves on to the next entry.
            if (!TextUtils.isEmpty(currencyCode)) {
                try {
                    Currency currency = Currency.getInstance(currencyCode);
                    currencyCode = currency.getCurrencyCode();

                    // For example, an invalid code followed by "EUR" logs a warning and then uses
                    // "EUR"; if the known currency is also "EUR", the method returns without
                    // changing anything.
                    if (!currencyCode.equals(knownCurrency)) {
                        prefs.setUserBillingCurrencyCode(currencyCode);
                        refreshPackageDealsWithPriceIfNeeded(); // only if packages are not up-to-date yet
                    }
                    // Returns after the first valid code whether or not it changed, so later
                    // entries are never read.
                    return;
                } catch (IllegalArgumentException e) {
                    TwLog.w(getClass(), "currency code for purchase is not ISO 4217 compliant: " + currencyCode);
                }
            }
        }
    }

    /**
     * Refreshes the cached package deals if none of them has a price yet.
     */
    private void refreshPackageDealsWithPriceIfNeeded() {

        Resources res = getResources();
        // Without in-app purchase support nothing is refreshed.
        if (!res.getBoolean(R.bool.in_app_purchases_supported)) {
            return; // no IAPs in this version
        }

        String[] startScreenPages = res.getStringArray(R.array.start_screen_pages);
        boolean guideListHasPackages = false;
        // Package deals matter only when the SPECIAL_OFFERS page is among the configured start
        // screen pages.
        for (String startScreenPage : startScreenPages) {
            if (MainActivity.StartScreenPage.SPECIAL_OFFERS.name().equals(startScreenPage)) {
                guideListHasPackages = true;
                break;
            }
        }

        if (!guideListHasPackages) {
            return; // not displaying packages
        }

        Language language = getLanguage();
        GuideManager gm = GuideManager.getInstance();
        List<PackageDeal> packageList = gm.getCachedServerListedPackages(language);
        boolean needsRefresh = true;
        // The refresh is needed only if no cached deal has a currency; an empty cache also leads
        // to a refresh.
        for (PackageDeal pd : packageList) {
            if (!TextUtils.isEmpty(pd.getCurrency())) {
                needsRefresh = false;
            }
        }

        if (needsRefresh) { // no package has a price yet
            // The refresh runs asynchronously for the signed-in user in the current language.
            gm.refreshServerListedPackagesAsync(UserAccountManager.getInstance().getSignedInUserId(), language);
        }
    }

    /**
     * The BillingListener callbacks from here to the end of the class do nothing by default.
     */
    @Override
    public void onSuccessfulPurchase(String sku) {
    }

    @Override
    public void onSuccessfulPurchase(String marketProductCode, String orderId, String purchaseToken) {
    }

    @Override
    public void onItemAlreadyPurchased() {

    }

    @Override
    public void onPurchasesConsumeResult(List<String> purchaseTokens, boolean isSuccess) {
    }

    //--------------------------------------
    // Inner Classes
    //--------------------------------------

    private class ConfirmDownloadListener implements DialogInterface.OnClickListener {

        private boolean mRedeemCoupon = false;

        public ConfirmDownloadListener(boolean isCouponRedeem) {
            mRedeemCoupon = isCouponRedeem;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // download
                    try {
                        // BASIC guides are queued directly with downloadBasicGuide; every other
                        // type goes through the overridable premium path, which also runs the
                        // coupon hook and the broadcast.
                        if (((Guide) mItemToPurchase).getProductType() == GuideProductType.BASIC) {
                            downloadBasicGuide((Guide) mItemToPurchase);
                        } else {
                            executeConfirmedPremiumBasicGuideDownload();
                        }

                    } catch (Exception e) {
                        // Any exception from queuing is logged and swallowed, so the dialog just
                        // closes; the negative button does nothing.
                        TwLog.e(getClass(), "guide purchase failed", e);
                    }
                    break;
                default:
                    break;
            }

        }
    }

}
