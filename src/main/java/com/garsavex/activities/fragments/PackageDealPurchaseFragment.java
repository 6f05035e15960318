/*
 * Shows a single package deal for purchase and drives its buy, coupon, free-acquire and restore
 * flows on top of PurchaseFragment. onCreateView binds the views, draws them through updateViews
 * and registers on the EventBus, and onDestroyView unregisters before the views go away.
 * updateViews shows either the owned state or the price button, and asks for store details, which
 * come back through onInAppInformationRetrieved and are cached in mPackageDealInAppPurchaseInfo. A
 * completed purchase reaches handlePurchasedItemType, which locks orientation, shows a waiting
 * dialog and starts an async restore or acquire in GuideManager. The matching onEventMainThread
 * handlers then unlock orientation, dismiss the dialog and refresh the screen.
 */
package com.garsavex.activities.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.AcquirePackageFailedEvent;
import com.garsavex.guide.AcquirePackageSuccessfulEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.SetUpsellIntentRequest;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageDealPurchaseFragment extends PurchaseFragment {

    /**
     * Read once from resources in onCreateView; in the miniapp build, purchase goes through the
     * container app, and the restore and coupon buttons are never shown.
     */
    private boolean mIsMiniapp;
    private TextView mDiscountText;
    private TextView mDescriptionText;
    private Button mPurchaseButton;
    private View mPurchaseProgress;
    private TextView mPurchaseTitle;
    private TextView mPurchaseSubtitle;
    private View mPurchaseCheckMark;

    /**
     * Store details for the deal's product, null until onInAppInformationRetrieved gets a
     * non-empty list; a non-null purchase date on it makes updateViews treat the deal as free.
     */
    private InAppPurchaseInformation mPackageDealInAppPurchaseInfo;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_package_deal_purchase;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);

        // Gives the control strip the header background color at 80% alpha.
        findViewById(R.id.PackageDealPurchaseFragment_ControlContainer).setBackgroundColor(
                ColorManager.getWithAlpha(ContextCompat.getColor(getActivity(), R.color.primary_header_background_color),
                        0.8F));

        mDiscountText = (TextView) findViewById(R.id.PackageDealPurchaseFragment_DiscountText);
        mDescriptionText = (TextView) findViewById(R.id.PackageDealPurchaseFragment_DescriptionText);
        mPurchaseButton = (Button) findViewById(R.id.PackageDealPurchaseFragment_Button_Purchase);
        mPurchaseProgress = findViewById(R.id.PackageDealPurchaseFragment_Progress_Purchase);
        mPurchaseTitle = (TextView) findViewById(R.id.PackageDealPurchaseFragment_PurchaseTitle);
        mPurchaseSubtitle = (TextView) findViewById(R.id.PackageDealPurchaseFragment_PurchaseSubtitle);
        mPurchaseCheckMark = findViewById(R.id.PackageDealPurchaseFragment_PurchaseCheckMark);
        mPurchaseButton.setOnClickListener(this);

        // Views are drawn before event registration, so an event arriving during setup never meets
        // unbound fields.
        updateViews();
        EventBus.getDefault().register(this);

        // The impression is logged only on a fresh creation, not after a restore from saved state
        // such as rotation, and only while the signed-in user does not yet own the deal.
        if (savedInstanceState == null && !GuideManager.getInstance()
                .getCurrentPackageList()
                .isPurchased(getPackageDeal().getCouponId(),
                             UserAccountManager.getInstance()
                                     .getSignedInUserId())) {
            AnalyticsManager.getInstance()
                    .logPackageDealImpression(getPackageDeal(),
                                              getScreenView());
        }

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops event handlers from calling updateViews on views that are
        // being released.
        EventBus.getDefault().unregister(this);
        mDiscountText = null;
        mDescriptionText = null;
        mPurchaseTitle = null;
        mPurchaseSubtitle = null;
        mPurchaseProgress = null;
        mPurchaseButton = null;
        super.onDestroyView();
    }

    @Override
    protected ScreenView getScreenView() {
        return StaticScreenView.PACKAGE_PURCHASE;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.getInstance()
                .logScreenView(StaticScreenView.PACKAGE_PURCHASE);
    }

    @Override
    protected void updateViews() {
        // Callbacks and events can arrive after the view is gone, so nothing is touched then.
        if (!isViewDestroyed()) {
            boolean isPackageAvailableForFree = mPackageDealInAppPurchaseInfo != null &&
                    mPackageDealInAppPurchaseInfo.getPurchaseDate() != null;

            PackageDeal deal = getPackageDeal();
            mDescriptionText.setText(deal.getProductDescription());
            mPurchaseTitle.setText(deal.getTitle());
            mPurchaseSubtitle.setText(deal.getProductSubtitle());

            // Owned deal: the footer, discount text, button and spinner are hidden and only the
            // check mark is shown.
            if (GuideManager.getInstance()
                    .getCurrentPackageList()
                    .isPurchased(deal.getCouponId(), UserAccountManager.getInstance()
                            .getSignedInUserId())) {
                showFooter(false);
                mDiscountText.setVisibility(View.INVISIBLE);
                mPurchaseButton.setVisibility(View.INVISIBLE);
                mPurchaseProgress.setVisibility(View.INVISIBLE);
                mPurchaseCheckMark.setVisibility(View.VISIBLE);
            } else {
                decorateDiscountText(mDiscountText);
                // The button reads as free when the store reports a purchase date, otherwise it
                // shows the price from getFormattedPackagePrice.
                decoratePriceButton(isPackageAvailableForFree ? getString(R.string.data_mgmt_upgrade_button_free_price)
                                            : getFormattedPackagePrice(deal),
                                    mPurchaseButton,
                                    mPurchaseProgress);

                showRestorePurchaseButton(!mIsMiniapp && !isPackageAvailableForFree);

                // A discounted coupon id of 0 means no discount coupon applies to the original
                // product.
                int discountedCouponId = getDiscountedCouponId(getOriginalPurchasableItem().getInAppProductId());

                // The coupon button needs a non-miniapp, non-free deal and either no discount
                // coupon or a pre-applied code; with discount id 0 it shows, with id 42 and no
                // pre-applied code it stays hidden.
                showCouponButton(!mIsMiniapp &&
                        !isPackageAvailableForFree &&
                        (discountedCouponId == 0 || hasPreAppliedCouponCode()));

                // Store details are requested when none are cached yet or when a discount coupon
                // applies; only the deal's own product id is asked for, and the answer comes back
                // through onInAppInformationRetrieved.
                if (mPackageDealInAppPurchaseInfo == null || discountedCouponId != 0) {
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add(deal.getInAppProductId());
                    updateInAppPurchaseInformation(skuList, getPurchasableItem());
                }
            }
        }
    }

    /**
     * Outside the miniapp, the store's localized price wins once it is known, falling back to the
     * deal's own formatted price. In the miniapp the raw price is formatted with its currency and
     * FLOOR rounding, and a null or empty currency gives an empty string.
     */
    private String getFormattedPackagePrice(PackageDeal deal) {
        String price;
        if (!mIsMiniapp) {
            price = mPackageDealInAppPurchaseInfo != null ? mPackageDealInAppPurchaseInfo.getPrice() : deal.getFormattedPrice();
        } else {
            String currency = deal.getCurrency();
            if (currency != null && !currency.isEmpty()) {
                price = PriceDecorationHelper.formatPrice(deal.getPrice(), currency, RoundingMode.FLOOR, true);
            } else {
                price = "";
            }
        }
        return price;
    }

    @Override
    protected Button getPurchaseButton() {
        return mPurchaseButton;
    }

    @Override
    protected TextView getDiscountTextView() {
        return mDiscountText;
    }

    /**
     * Null or empty results only log a warning and leave the cached info and the views as they
     * were.
     */
    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfoList) {
        if (inAppInfoList != null && !inAppInfoList.isEmpty()) {
            super.onInAppInformationRetrieved(inAppInfoList);
            // One product id is requested, so the first entry is taken as the deal's; its price
            // also overwrites the deal's formatted price, which the non-miniapp fallback uses.
            mPackageDealInAppPurchaseInfo = inAppInfoList.get(0);
            getPackageDeal().setFormattedPrice(mPackageDealInAppPurchaseInfo.getPrice());
            updateViews();
        } else {
            TwLog.w(getClass(), "Could not retrieve in-app purchase information!");
        }
    }

    @Override
    public void onClick(final View v) {
        // Without a connection an offline message is shown and the click goes no further, not even
        // to the superclass.
        if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
            return;
        }
        super.onClick(v);

        switch (v.getId()) {
            case R.id.PackageDealPurchaseFragment_Button_Purchase:
                // Regular builds hand the current purchasable item, which may be a discounted
                // clone, to store billing after logging the click.
                if (!mIsMiniapp) {
                    PurchasableItem item = getPurchasableItem();
                    AnalyticsManager.getInstance().logPurchaseClicked(item);
                    startMarketBilling(item);
                } else {

                    User user = UserAccountManager.getInstance().getSignedInUser();
                    // Tells the backend about the upsell: the intent type is DECOY_PACKAGE_UPSELL
                    // only when the deal's coupon id equals the configured decoy id, otherwise
                    // NONE, and the identity provider is null with no signed-in user.
                    ApiManager.getInstance()
                            .setUpsellIntentAsync(getApplicationContext(),
                                    getLanguage(),
                                    getResources().getInteger(R.integer.single_guide_app_guide_id),
                                    user != null ? user.getIdentityProvider() : null,
                                    getPackageDeal().getCouponId() ==
                                            getResources().getInteger(R.integer.decoy_package_coupon_id) ?
                                     SetUpsellIntentRequest.UpsellIntentType.DECOY_PACKAGE_UPSELL : SetUpsellIntentRequest.UpsellIntentType.NONE);


                    // open the container app if installed, otherwise the external upsell link
                    Intent targetIntent;
                    String containerAppId = getString(R.string.application_id_container_app);
                    if (ActivityHelper.isAppInstalled(getApplicationContext(), containerAppId)) {
                        targetIntent = new Intent();
                        // The container app's Main activity is addressed by package name and class
                        // name, so the launch goes straight to it.
                        targetIntent.setComponent(new ComponentName(containerAppId, Main.class.getName()));
                    } else {
                        targetIntent = ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_miniapp_container_upsell_decoy));
                    }

                    // NEW_TASK is OR-ed in so any flags the URL intent already carries are kept.
                    targetIntent.setFlags(targetIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

                    final Intent finalIntent = targetIntent;
                    // Orientation is locked and a waiting dialog shown for 500 ms before the
                    // launch; the delayed task checks the view first, so nothing starts after the
                    // screen is torn down.
                    ActivityHelper.lockOrientation(getActivity());
                    showWaitingDialog();
                    mContentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewDestroyed()) {
                                dismissWaitingDialog();
                                ActivityHelper.unlockOrientation(getActivity());
                                startActivity(finalIntent);
                            }
                        }
                    }, 500);
                }
        }
    }

    @Override
    protected CouponRequest onCreateHasValidRequest() {
        // Asks whether a valid coupon exists for the current item's product id, with 0 and no code
        // in the remaining slots.
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, 0, getPackageDeal().getInAppProductId(), null);
    }

    @Override
    public String onGetCoverImageUrl(Context context) {
        return PhotoManager.getPackageCoverImageUrl(context, getPackageDeal().getCoverMediaId());
    }

    private PackageDeal getPackageDeal() {
        // Throws ClassCastException if the purchasable item is not a PackageDeal.
        return (PackageDeal) getPurchasableItem();
    }

    @Override
    protected void retrieveProductForFree(String couponCode, int couponCodeId, String productId) {
        if (mIsCouponRedeem) {
            redeemCoupon(couponCode);
        }

        PackageDeal item = getPackageDeal();
        AnalyticsManager.getInstance().logFreeInAppPurchase(this,
                item,
                mIsCouponRedeem,
                couponCode,
                item.getCouponId(),
                MobilePurchaseType.PACKAGE,
                false,
                couponCodeId,
                getPurchaseSource());

        handlePurchasedItemType(getPackageDeal(), false);
    }

    @Override
    protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem item, String discountedInAppId) {
        PackageDeal discountedPackageDeal = PackageDeal.clone((PackageDeal) item);
        if (discountedPackageDeal != null) {
            discountedPackageDeal.setFormattedPrice(null);
            discountedPackageDeal.setPrice(0.0);
            discountedPackageDeal.setInAppId(discountedInAppId);
            discountedPackageDeal.setMarketProductCode(discountedInAppId);
        }
        return discountedPackageDeal;
    }

    @Override
    protected CouponRequest getCouponRedemptionRequest(String couponCode) {
        // Redemption uses the original item's product id, not that of getPurchasableItem, which
        // may be the discounted clone.
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM,
                0, getOriginalPurchasableItem().getInAppProductId(), couponCode);
    }

    @Override
    protected PendingRestore checkForPendingRestore() {
        // Package deals report no pending restore here.
        return null;
    }

    @Override
    protected void handlePendingRestore(PendingRestore pendingRestore) {
    }

    @Override
    protected void handlePurchasedItemType(PurchasableItem item, boolean alreadyOwned) {
        // Items of any other type are ignored, so no dialog or lock is left behind for them.
        if (item instanceof PackageDeal) {
            // The lock and waiting dialog are released by the restore or acquire event handlers
            // below.
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();

            logPackagePurchase(item, alreadyOwned);

            if (alreadyOwned) {
                // Already owned: the cached store details are restored as a one-item list for the
                // signed-in user.
                GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(mPackageDealInAppPurchaseInfo),
                                                                 true,
                                                                 UserAccountManager.getInstance().getSignedInUserId(),
                                                                 getLanguage());
            } else {

                Integer discountCouponId = getDiscountedCouponId(getOriginalPurchasableItem().getInAppProductId());
                Integer couponId = getCouponId(getOriginalPurchasableItem().getInAppProductId());
                // The discount coupon id is sent when non-zero, otherwise the regular one, and the
                // flag says whether a regular coupon exists: discount 0 and coupon 7 send 7 and
                // true, discount 5 and coupon 0 send 5 and false.
                GuideManager.getInstance().acquirePackageAsync((PackageDeal)item,
                        UserAccountManager.getInstance().getSignedInUserId(),
                        discountCouponId != 0 ? discountCouponId : couponId,
                        0L,
                        couponId != 0,
                        mPackageDealInAppPurchaseInfo,
                        LocationManager.getInstance().getLastKnownLocation());
            }
        }
    }

    private void logPackagePurchase(PurchasableItem item, boolean alreadyOwned) {
        // Coupon redemptions are not logged here, since retrieveProductForFree already logs them
        // as free purchases.
        if (!mIsCouponRedeem) {
            String couponCode = getCouponCode(getOriginalPurchasableItem().getInAppProductId());
            String discountedCouponCode = getDiscountedCouponCode(getOriginalPurchasableItem().getInAppProductId());

            if (!alreadyOwned)
                AnalyticsManager.getInstance().logPackageDealPurchase(this,
                        (PackageDeal) item,
                        mPackageDealInAppPurchaseInfo,
                        ((PackageDeal) item).getCouponId(),
                        !TextUtils.isEmpty(discountedCouponCode) ? discountedCouponCode : couponCode,
                        getPurchaseSource());
            else
                AnalyticsManager.getInstance().logInAppPurchaseRestore(this, item, PackageDeal.class.getSimpleName());
        }
    }

    @Override
    protected InAppPurchaseInformation getInAppPurchaseInfo() {
        return mPackageDealInAppPurchaseInfo;
    }

    @Override
    protected String getFreePurchaseConfirmationButtonText() {
        return getString(R.string.dialog_ok);
    }

    public void onEventMainThread(ItemPurchasedEvent event) {
        // Refreshes only for a package purchase of this exact product id; purchases of other items
        // are ignored.
        if (event.getType() == PackageDeal.class &&
                getPurchasableItem().getInAppProductId().equals(event.getInAppProductId()))
            updateViews();
    }

    public void onEventMainThread(RestorePurchasesFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
        updateViews();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
        dismissWaitingDialog();
        updateViews();

        // Only the first restored purchase is examined, matching the single-item list sent by
        // handlePurchasedItemType.
        PackageRestoredPurchase restoredPurchase = event.getPackageRestoredPurchases().get(0);
        // A purchase linked to the signed-in user unlocks at once and shows the advertisement.
        if (restoredPurchase.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
            ActivityHelper.unlockOrientation(getActivity());
            AppPrompter.showTripcloudAdvertisement(getActivity(),
                    getString(R.string.tripcloud_advertisement_message_package_purchase));
        } else {
            // A purchase linked to another account shows that account's email and offers sign-in;
            // here orientation is unlocked only when the dialog is dismissed.
            getDialogManager()
                    .showPromptUser(null,
                            getString(R.string.sync_purchase_linked_to_others_message,
                                    "\n\n" + restoredPurchase.getLinkedUserEmail()),
                            null,
                            getString(R.string.signed_out_account_fragment_action_sign_in),
                            getString(R.string.dialog_no_thanks),
                            null)
                    .setOnClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startActivity(AccountActivity.newIntent(getActivity()));
                            }
                        }
                    })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityHelper.unlockOrientation(getActivity());
                        }
                    });
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AcquirePackageFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AcquirePackageSuccessfulEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        updateViews();

        String message = event.getMessage();
        // A non-empty server message is shown as info in place of the advertisement.
        if (message != null && !message.isEmpty()) {
            getDialogManager().showInfo(message);
        } else {
            AppPrompter.showTripcloudAdvertisement(getActivity(),
                    getString(R.string.tripcloud_advertisement_message_package_purchase));
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(PackageListUpdatedEvent event) {
        updateViews();
    }
}
