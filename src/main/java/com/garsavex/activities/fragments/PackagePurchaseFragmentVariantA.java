/*
 * Shows a purchase screen for one package deal and carries out its purchase: it fills a package
 * card with a title, a total price and a per-guide price, then starts store billing on a click, or
 * in the mini-app build hands off to a container app or an external link after a short delay.
 * Store price data arrives through onInAppInformationRetrieved, is cached in mInAppPurchaseInfo by
 * in-app product id, and feeds updateViews. That method decides whether the card shows an owned
 * state or computed prices, or requests prices it still lacks. Purchases, coupon redemptions and
 * restores go through handlePurchasedItemType into GuideManager, whose success and failure events
 * arrive on the main thread via EventBus. Those events unlock orientation, dismiss the waiting
 * dialog and refresh the card, and the EventBus registration lasts from onCreateView to
 * onDestroyView.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.DataController;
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
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.SetUpsellIntentRequest;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A purchase screen fragment for a package deal
 */
public class PackagePurchaseFragmentVariantA extends PurchaseFragment {
    /**
     * Card views are found in onCreateView and set to null in onDestroyView, so code that touches
     * them after the view is gone must check first, as updateViews does through isViewDestroyed.
     */
    private TextView mPackageCardTitle;
    private TextView mPackageCardDescription;
    private TextView mPackageCardPrice;
    private TextView mPackageCardPricePerGuide;
    private View mPackageCard;
    /**
     * Store price information by in-app product id; created in onCreate and filled in this class
     * only by onInAppInformationRetrieved. A missing entry means the store has not answered for
     * that product yet, and updateViews then queues the product for a lookup.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;
    private TextView mPackageBestOfferHighlight;
    private View mPackageBestOfferHighlightContainer;
    /**
     * True when the deal's coupon id equals the unlimited-package id from resources; it picks the
     * card title, the bullet text and the divisor for the per-guide price.
     */
    private boolean mIsUnlimited;
    /**
     * Read from a boolean resource; in the mini-app build, prices may come from the deal itself,
     * and a card click leaves for another app instead of starting billing.
     */
    private boolean mIsMiniapp;
    /**
     * Divisor for the unlimited package's per-guide price, also shown in the bullet with a
     * trailing plus; taken from the number of cached server-listed guides for the current
     * language.
     */
    private int mDiscountCalculationGuideCount;

    public PackagePurchaseFragmentVariantA() {
        super();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_package_purchase_new_a;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView, so fetched prices survive view recreation
        // while this fragment instance lives.
        mInAppPurchaseInfo = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);
        // Computed before the views are bound, because the bullet text below and every later
        // updateViews call depend on it.
        mDiscountCalculationGuideCount = ViewHelper.getCommunicatedLocationNumber(GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size());

        // Phones are forced to portrait and locked; other form factors keep their current
        // orientation handling.
        if (DeviceInfo.getFormFactor() == FormFactor.PHONE) {
            Activity activity = getActivity();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ActivityHelper.lockOrientation(activity);
        }

        mPackageCard = findViewById(R.id.package_card);
        mPackageCard.setOnClickListener(this);
        mPackageCardTitle = (TextView) mPackageCard.findViewById(R.id.title);
        mPackageCardDescription = (TextView) mPackageCard.findViewById(R.id.description);
        mPackageCardPrice = (TextView) mPackageCard.findViewById(R.id.price);
        mPackageCardPricePerGuide = (TextView) mPackageCard.findViewById(R.id.price_per_guide);

        mPackageBestOfferHighlightContainer = findViewById(R.id.best_offer_highlight_container);
        mPackageBestOfferHighlight = (TextView) mPackageBestOfferHighlightContainer.findViewById(R.id.best_offer_highlight);

        // For any coupon other than the unlimited one, the bullet list and best-offer highlight
        // are hidden, and updateViews never shows the highlight again, because it makes it visible
        // only for the unlimited deal.
        mIsUnlimited = getPackageDeal().getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id);
        if (!mIsUnlimited){
            findViewById(R.id.bullet_container).setVisibility(View.GONE);
            mPackageBestOfferHighlightContainer.setVisibility(View.GONE);
        }else{
            TextView bullet = (TextView) findViewById(R.id.guide_count_bullet);
            // With a guide count of 25 the format argument is the text 25+.
            bullet.setText(getString(R.string.package_purchase_screen_new_bullet_2, mDiscountCalculationGuideCount + "+"));
        }

        // The first render uses only cached data, and registration follows, so later purchase and
        // package list events can refresh the card.
        updateViews();
        EventBus.getDefault().register(this);
        // The impression is logged only on a fresh creation, not when restoring from saved state,
        // and only while the signed-in user has not bought this package, so recreations and owners
        // are not counted.
        if (savedInstanceState == null && !GuideManager.getInstance().getCurrentPackageList().isPurchased(getPackageDeal().getCouponId(), UserAccountManager.getInstance().getSignedInUserId())) {
            AnalyticsManager.getInstance().logPackageDealImpression(getPackageDeal(), getScreenView());
        }

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view fields are cleared stops event handlers, most of which
        // call updateViews, from running against null views.
        EventBus.getDefault().unregister(this);
        mPackageCard = null;
        mPackageCardTitle = null;
        mPackageCardDescription = null;
        mPackageCardPrice = null;
        mPackageCardPricePerGuide = null;

        mPackageBestOfferHighlightContainer = null;
        mPackageBestOfferHighlight = null;
        super.onDestroyView();
    }

    @Override
    protected ScreenView getScreenView() {
        return StaticScreenView.PACKAGE_PURCHASE;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, unlike the package impression, which is logged once per fresh
        // creation.
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.PACKAGE_PURCHASE);
    }

    @Override
    protected void updateViews() {
        // Skip when the view is gone or the activity is being destroyed
        if (isViewDestroyed() || !isAdded() || getActivity().getSupportFragmentManager().isDestroyed()) {
            return;
        }

        // Package state comes from GuideManager's current package list by coupon id; a missing
        // model or deal shows an error toast and closes the screen.
        PackageDataModel packageDataModel = GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(getPackageDeal().getCouponId());

        PackageDeal packageDeal = getPackageDeal();
        if (packageDataModel == null || packageDeal == null) {
            showGenericErrorToast();
            finish();
            return;
        }

        // Null here means store prices for this product have not been fetched yet.
        InAppPurchaseInformation inAppInfo = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());

        long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
        // Owned in two ways: the package model is linked to the signed-in user id, or the store
        // reports a purchase date for the product.
        boolean linkedToSignedInUser = packageDataModel.getLinkedUserId() == signedInUserId;
        boolean isPurchased = inAppInfo != null && inAppInfo.getPurchaseDate() != null;

        // Coupon and restore buttons are hidden in both owned states, since neither action
        // applies; either button may be absent from the layout, hence the null checks.
        View couponButton = getCouponButton();
        if (couponButton != null) {
            couponButton.setVisibility(linkedToSignedInUser || isPurchased ? View.GONE : View.VISIBLE);
        }

        View restorePurchaseButton = getRestorePurchaseButton();
        if (restorePurchaseButton != null) {
            restorePurchaseButton.setVisibility(linkedToSignedInUser || isPurchased ? View.GONE : View.VISIBLE);
        }

        mPackageCardTitle.setText(getString(mIsUnlimited ? R.string.guide_purchase_unlimited_package_title: R.string.guide_purchase_decoy_package_title));
        mPackageCardDescription.setText(packageDeal.getProductSubtitle());

        // Collects product ids still lacking store prices; it stays empty unless the last branch
        // below runs, and it is passed to updateInAppPurchaseInformation at the end.
        List<String> productIds = new ArrayList<>();
        RoundingMode roundingMode = RoundingMode.FLOOR;

        if (mIsUnlimited){
            mPackageBestOfferHighlightContainer.setVisibility(View.VISIBLE);
        }

        // Linked to this user shows the purchased label and makes the card unclickable; a store
        // purchase without a link shows the free-price label and keeps the card clickable. Both
        // hide the total and the best-offer highlight.
        if (linkedToSignedInUser || isPurchased) {
            mPackageCardPricePerGuide.setText(getString(linkedToSignedInUser ? R.string.package_deal_purchased : R.string.data_mgmt_upgrade_button_free_price));
            mPackageCardPrice.setVisibility(View.GONE);
            mPackageCard.setClickable(!linkedToSignedInUser);

            mPackageBestOfferHighlightContainer.setVisibility(View.GONE);
        } else if (inAppInfo != null || (mIsMiniapp && packageDeal.getPrice() != 0 && packageDeal.getCurrency() != null)) {
            double inAppPriceAmount = 0;
            String currencyCode;

            if (inAppInfo != null) {
                inAppPriceAmount = inAppInfo.getUnformattedPrice();
            } else {
                if (mIsMiniapp){
                    inAppPriceAmount = packageDeal.getPrice();
                }
            }
            // Outside the mini-app build this branch requires inAppInfo, so getStoreCurrencyCode
            // always finds the same store entry here and returns its currency.
            currencyCode = mIsMiniapp ? packageDeal.getCurrency() : getStoreCurrencyCode();

            // Example: a total of 20.00 over 5 uses per client gives 4.00 per guide; for the
            // unlimited deal with a guide count of 40, 20.00 gives 0.50.
            double pricePerGuide = inAppPriceAmount / (mIsUnlimited ? mDiscountCalculationGuideCount : packageDeal.getUsesPerClient());
            // For the unlimited package, pricePerGuide divided by the total is always
            // 1 / mDiscountCalculationGuideCount, so
            // the percentage depends only on the guide count. With 10 guides it is (int)(100 * (1
            // - 0.1)) = 90. The cast truncates toward zero.
            mPackageBestOfferHighlight.setText(getString(R.string.guide_purchase_best_offer_highlight_text, (int) (100 * (1 - (pricePerGuide / inAppPriceAmount))) + ""));
            mPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template, PriceDecorationHelper.formatPrice(Double.valueOf(inAppPriceAmount), currencyCode, roundingMode, true)));
            // decorateDiscountView may overwrite this text, and the total above, in the same views
            // with discounted prices.
            mPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(Double.valueOf(pricePerGuide), currencyCode, roundingMode, true) + " / " + getString(R.string.data_mgmt_download_guide));
        } else {
            // Neither store nor deal prices are available, so the product id is queued for a store
            // lookup; the price views keep their current text until onInAppInformationRetrieved
            // calls updateViews again.
            productIds.add(packageDeal.getInAppProductId());
        }

        if (!linkedToSignedInUser && !isPurchased) {
            // Runs after the plain prices are written, so a discount, if one applies, replaces
            // them with struck-through and accented text.
            decorateDiscountViews(Collections.singletonList(getOriginalPurchasableItem()));
        }

        // Called on every render, including with an empty list when no price is missing.
        updateInAppPurchaseInformation(productIds);
    }

    /**
     * Falls back to the user's preferred currency from shared preferences while the store has not
     * answered for this product.
     */
    private String getStoreCurrencyCode(){
        String currencyCode;
        InAppPurchaseInformation inAppInfo = mInAppPurchaseInfo.get(getPackageDeal().getInAppProductId());
        if (inAppInfo != null) {
            currencyCode = inAppInfo.getCurrencyCode();
        } else {
            currencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        }
        return currencyCode;
    }

    @Override
    protected Button getPurchaseButton() {
        // This layout has no separate purchase button; a click on the package card starts the
        // purchase instead.
        return null;
    }

    @Override
    protected TextView getDiscountTextView() {
        // The per-guide text view is the one the parent class treats as the discount view.
        return mPackageCardPricePerGuide;
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void decorateDiscountView(PurchasableItem currentPurchasableItem, PurchasableItem newPurchasableItem) {
        // Both items are needed to compare the old and new prices; if either is missing, nothing
        // changes.
        if (currentPurchasableItem == null || newPurchasableItem == null) {
            return;
        }

        InAppPurchaseInformation initialInfo = mInAppPurchaseInfo.get(currentPurchasableItem.getInAppProductId());
        InAppPurchaseInformation discountedInfo = mInAppPurchaseInfo.get(newPurchasableItem.getInAppProductId());

        PackageDeal packageDeal = (PackageDeal) newPurchasableItem;

        boolean isUnlimited = (packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id));
        // Each price prefers the store answer for its own product id and falls back to the price
        // on the deal. getDiscountedPurchasableItemClone sets a clone's price to 0, so a
        // discounted item without store data stops at the zero check below.
        double initialPrice = initialInfo != null ? initialInfo.getUnformattedPrice() : ((PackageDeal) currentPurchasableItem).getPrice();
        double priceAfterDiscount = discountedInfo != null ? discountedInfo.getUnformattedPrice() : ((PackageDeal) newPurchasableItem).getPrice();
        if (priceAfterDiscount != 0 && initialPrice != 0) {
            if (mPackageCardPrice != null && mPackageCardPricePerGuide != null) {
                // The currency comes from user preferences, falling back to EUR when none is set,
                // not from the store answer used by updateViews.
                String currencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
                if (currencyCode == null){
                    currencyCode = "EUR";
                }
                String initialPriceText = PriceDecorationHelper.formatPrice(initialPrice, currencyCode, RoundingMode.FLOOR, true);
                String priceAfterDiscountText = PriceDecorationHelper.formatPrice(priceAfterDiscount, currencyCode, RoundingMode.FLOOR, true);
                // The text is two spaces, the original price, two spaces, then the discounted
                // price. With 9.99 and 4.99 the length is 12: the strikethrough covers indexes 1
                // to 7, the original price with one space on each side, and the colour covers 8 to
                // 12, the discounted price.
                String priceText = "  " + initialPriceText + "  " + priceAfterDiscountText;
                int secondaryAccentColor = ContextCompat.getColor(getActivity(), R.color.color_accent_secondary);

                Spannable priceTextSpannable = new SpannableStringBuilder(priceText);
                ((SpannableStringBuilder) priceTextSpannable).setSpan(new StrikethroughSpan(), 1, priceText.length() - priceAfterDiscountText.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ((SpannableStringBuilder) priceTextSpannable).setSpan(new ForegroundColorSpan(secondaryAccentColor), priceText.length() - priceAfterDiscountText.length(), priceText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                mPackageCardPrice.setText(priceTextSpannable, TextView.BufferType.EDITABLE);

                mPackageCardPricePerGuide.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_accent_secondary));
                // The discounted per-guide price uses the same divisor rule as updateViews, so
                // 10.00 over 5 uses gives 2.00, and the line takes the secondary accent colour.
                mPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(Double.valueOf(priceAfterDiscount / (isUnlimited? mDiscountCalculationGuideCount : getPackageDeal().getUsesPerClient())), currencyCode, RoundingMode.FLOOR, true) + " / " + getString(R.string.data_mgmt_download_guide));
            }
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> result) {
        // An empty or failed answer is only logged, and the views keep their state.
        if (result == null || result.isEmpty()) {
            TwLog.w(this.getClass(), "Could not retrieve in-app purchase information!");
        } else {
            PackageDeal packageDeal = getPackageDeal();

            for (InAppPurchaseInformation inAppInfo : result) {
                // Every returned entry is cached, including entries for other products, so
                // decorateDiscountView can find a discounted item's price; only the entry for this
                // deal also updates the deal's own price fields.
                mInAppPurchaseInfo.put(inAppInfo.getInAppProductId(), inAppInfo);
                if (packageDeal.getInAppProductId().equals(inAppInfo.getInAppProductId())) {
                    packageDeal.setFormattedPrice(inAppInfo.getPrice());
                    packageDeal.setPrice(inAppInfo.getUnformattedPrice());
                }
            }
            // When the answer included this deal's product, the next render takes the
            // computed-price branch of updateViews.
            updateViews();
        }
    }

    @Override
    public void onClick(View v) {
        // Without a connection the click is dropped before the parent handler sees it.
        if(!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))){
            return;
        }
        super.onClick(v);
        switch (v.getId()) {
            case R.id.package_card:
                // Outside the mini-app build, a card click logs the click and starts store billing
                // for the current purchasable item.
                if (!mIsMiniapp) {
                    PurchasableItem packageDeal = getPurchasableItem();
                    AnalyticsManager.getInstance().logPurchaseClicked(packageDeal);
                    startMarketBilling(packageDeal);
                } else {
                    User user = UserAccountManager.getInstance().getSignedInUser();
                    // Records the upsell intent with the server: the decoy package coupon id maps
                    // to the decoy upsell type, and any other deal maps to NONE.
                    ApiManager.getInstance().setUpsellIntentAsync(getApplicationContext(), getLanguage(), getResources().getInteger(R.integer.single_guide_app_guide_id), user!=null ? user.getIdentityProvider()  : null , (getPackageDeal().getCouponId() == getResources().getInteger(R.integer.decoy_package_coupon_id) ? SetUpsellIntentRequest.UpsellIntentType.DECOY_PACKAGE_UPSELL : SetUpsellIntentRequest.UpsellIntentType.NONE));
                    String containerAppId = getString(R.string.application_id_container_app);
                    final Intent targetIntent;
                    // If the container app is installed, its Main activity is opened by explicit
                    // component; otherwise an external URL intent built from a string resource is
                    // used.
                    boolean isContainerApp = ActivityHelper.isAppInstalled(getApplicationContext(), containerAppId);
                    if (isContainerApp) {
                        targetIntent = new Intent();
                        String activityClassName = Main.class.getName();
                        ComponentName compName = new ComponentName(containerAppId, activityClassName);
                        targetIntent.setComponent(compName);
                    } else {
                        targetIntent = ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_miniapp_container_upsell_decoy));
                    }

                    // NEW_TASK is added to the existing flags, so the target starts in its own
                    // task.
                    targetIntent.setFlags(targetIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

                    ActivityHelper.lockOrientation(getActivity());
                    showWaitingDialog();

                    // The launch waits 500 ms behind a waiting dialog, and the view check skips it
                    // if the view was destroyed in the meantime.
                    mContentView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewDestroyed()) {
                                dismissWaitingDialog();
                                ActivityHelper.lockOrientation(getActivity());
                                startActivity(targetIntent);
                            }
                        }
                    }, 500);
                }
                break;
        }
    }

    @Override
    protected CouponRequest onCreateHasValidRequest() {
        // Asks whether a valid coupon exists for this deal's in-app product id; no coupon code is
        // passed.
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, 0, getPackageDeal().getInAppProductId(), null);
    }

    @Override
    public String onGetCoverImageUrl(Context context) {
        return PhotoManager.getPackageCoverImageUrl(context, getPackageDeal().getCoverMediaId());
    }

    @Override
    protected BitmapTransformation getCoverImageTransformation() {
        Resources resources = getResources();
        // Phones always get a blurred cover; other form factors get it when the configuration
        // check passes, and otherwise null, meaning no transformation.
        return (DeviceInfo.getFormFactor() == FormFactor.PHONE ||
                resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ||
                resources.getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                resources.getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
                resources.getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) ? new BlurTransformation(getApplicationContext()) : null;
    }

    private PackageDeal getPackageDeal() {
        // The purchasable item held by the parent is expected to be a PackageDeal; the cast fails
        // for any other type.
        return (PackageDeal) getPurchasableItem();
    }

    @Override
    protected void retrieveProductForFree(String couponCode, int couponStatusCode, String websiteUrl) {
        // A coupon being redeemed is sent first; then the free purchase is logged and the package
        // is acquired through handlePurchasedItemType with create set to false.
        if (mIsCouponRedeem) {
            redeemCoupon(couponCode);
        }
        PackageDeal product = getPackageDeal();
        AnalyticsManager.getInstance().logFreeInAppPurchase(this, product, mIsCouponRedeem, couponCode, product.getCouponId(), MobilePurchaseType.PACKAGE, false, couponStatusCode, getPurchaseSource());

        handlePurchasedItemType(getPackageDeal(), false);
    }

    @Override
    protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem purchasableItem, String inAppProductId) {
        // The clone stands for the discounted product: its price data is cleared, so prices must
        // come from the store, and both ids point to the given in-app product id. A null clone is
        // returned unchanged.
        PackageDeal packageDealClone = PackageDeal.clone((PackageDeal) purchasableItem);
        if (packageDealClone != null) {
            packageDealClone.setFormattedPrice(null);
            packageDealClone.setPrice(0);

            packageDealClone.setInAppId(inAppProductId);
            packageDealClone.setMarketProductCode(inAppProductId);
        }
        return packageDealClone;
    }

    @Override
    protected CouponRequest getCouponRedemptionRequest(String couponCode) {
        // Redemption always targets the original item's product id, not a discounted clone's id.
        return new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.REDEEM, 0, getOriginalPurchasableItem().getInAppProductId(), couponCode);
    }

    @Override
    protected PendingRestore checkForPendingRestore() {
        // Not needed
        return null;
    }

    @Override
    protected void handlePendingRestore(PendingRestore pendingRestore) {
        // Not needed
    }

    @Override
    protected void handlePurchasedItemType(PurchasableItem purchasable, boolean create) {
        // Only package deals are handled; orientation is locked and a waiting dialog shown until a
        // GuideManager outcome event unlocks and dismisses them.
        if (purchasable instanceof PackageDeal) {
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            logPackagePurchase(purchasable, create);
            // When create is true, the store purchase is restored with the cached store entry.
            // Otherwise the package is acquired directly: with a discounted coupon id of 12 and a
            // plain id of 7 it passes 12 and false; with both at 0 it passes 0 and true.
            if (create) {
                GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(mInAppPurchaseInfo.get(getPackageDeal().getInAppProductId())), true, UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
            } else {
                Integer originalCampaignId = getDiscountedCouponId(getOriginalPurchasableItem().getInAppProductId());
                Integer campaignId = getCouponId(getOriginalPurchasableItem().getInAppProductId());
                GuideManager.getInstance().acquirePackageAsync((PackageDeal) purchasable, UserAccountManager.getInstance().getSignedInUserId(),
                        originalCampaignId != 0 ? originalCampaignId : campaignId, 0, campaignId == 0, mInAppPurchaseInfo.get(getPackageDeal().getInAppProductId()), LocationManager.getInstance().getLastKnownLocation());
            }
        }
    }

    private void logPackagePurchase(PurchasableItem purchasable, boolean create) {
        // Nothing is logged for coupon redemptions, which retrieveProductForFree already logs as
        // free purchases. A new purchase prefers the discounted campaign code when it is not
        // empty, and a create call is logged as a restore.
        if (!mIsCouponRedeem) {
            String originalCampaignCode = getCouponCode(getOriginalPurchasableItem().getInAppProductId());
            String campaignCode = getDiscountedCouponCode(getOriginalPurchasableItem().getInAppProductId());
            if (!create) {
                AnalyticsManager.getInstance().logPackageDealPurchase(this, (PackageDeal) purchasable, mInAppPurchaseInfo.get(getPackageDeal().getInAppProductId()), ((PackageDeal) purchasable).getCouponId(), !TextUtils.isEmpty(campaignCode) ? campaignCode : originalCampaignCode, getPurchaseSource());
            } else {
                AnalyticsManager.getInstance().logInAppPurchaseRestore(this, purchasable, PackageDeal.class.getSimpleName());
            }
        }
    }

    @Override
    protected InAppPurchaseInformation getInAppPurchaseInfo() {
        return mInAppPurchaseInfo.get(getPackageDeal().getInAppProductId());
    }

    @Override
    protected String getFreePurchaseConfirmationButtonText() {
        return getString(R.string.dialog_ok);
    }

    @Override
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem purchasableObject, int couponId, String couponCode) {
        // True whenever a non-empty coupon code is given; otherwise true only when the store
        // reports no purchase date and the package is not linked to the signed-in user.
        InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(purchasableObject.getInAppProductId());
        GuideManager guideManager = GuideManager.getInstance();
        PackageDataModel packageDataModel = null;
        if (purchasableObject instanceof PackageDeal) {
            packageDataModel = guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal)purchasableObject).getCouponId());
        }
        long userId = UserAccountManager.getInstance().getSignedInUserId();
        return couponCode != null && !couponCode.isEmpty() || ((inAppPurchaseInformation == null || inAppPurchaseInformation.getPurchaseDate() == null) && (packageDataModel == null || packageDataModel.getLinkedUserId() != userId));
    }

    // region Events

    public void onEventMainThread(ItemPurchasedEvent event) {
        // Refreshes only for a package purchase of this screen's product id.
        if (event.getType() == PackageDeal.class && getPurchasableItem().getInAppProductId().equals(event.getInAppProductId())) {
            updateViews();
        }
    }

    public void onEventMainThread(RestorePurchasesFailedEvent event) {
        // Each outcome event undoes the orientation lock and waiting dialog set up in
        // handlePurchasedItemType.
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
        updateViews();
    }

    public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
        // Orientation stays locked here until the linked-user branch unlocks it or the prompt is
        // dismissed.
        dismissWaitingDialog();
        updateViews();
        // Only the first restored purchase is checked. If it is linked to the signed-in user, an
        // advertisement prompt follows; otherwise the user is told the purchase belongs to another
        // account, shown with that account's email, and is offered sign-in.
        PackageRestoredPurchase packageRestoredPurchase = event.getPackageRestoredPurchases().get(0);
        if (packageRestoredPurchase.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
            ActivityHelper.unlockOrientation(getActivity());
            AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
        } else {
            getDialogManager().showPromptUser(null,
                    getString(R.string.sync_purchase_linked_to_others_message, "\n\n" + packageRestoredPurchase.getLinkedUserEmail()), null,
                    getString(R.string.signed_out_account_fragment_action_sign_in),
                    getString(R.string.dialog_no_thanks), null
            ).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivity(AccountActivity.newIntent(getActivity()));
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Unlocking on dismiss covers every way the prompt can close, not only the two
                    // buttons.
                    ActivityHelper.unlockOrientation(getActivity());
                }
            });
        }
    }

    public void onEventMainThread(AcquirePackageFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
    }

    public void onEventMainThread(AcquirePackageSuccessfulEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        updateViews();
        String message = event.getMessage();
        // A server message, when present, is shown instead of the advertisement prompt.
        if (message != null && !message.isEmpty()) {
            getDialogManager().showInfo(message);
        } else {
            AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.tripcloud_advertisement_message_package_purchase));
        }
    }


    public void onEventMainThread(PackageListUpdatedEvent event) {
        // Package list changes can alter the link between a package and a user, so the card is
        // drawn again.
        updateViews();
    }

    // endregion
}
