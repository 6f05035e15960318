/*
 * Shows the screen from which a user buys, previews or upgrades one guide, next to cards for a
 * decoy package, an unlimited package and, once the user owns unlimited, a gift unlimited package.
 * updateViews works out card visibility and prices from the guide and package data models, the
 * coupon state and the cached store prices, and queues the product IDs whose prices are unknown.
 * onInAppInformationRetrieved stores the returned prices and calls updateViews again. Clicks start
 * market billing, a coupon redemption or a free acquisition through GuideManager, and the results
 * come back as EventBus events on the main thread, which start a download or show an error. An
 * interstitial ad requested in onCreate for new guides is shown after a preview acquisition, and
 * the cover flow opens either when the download finishes or when that ad closes.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.ads.AbstractAd;
import com.garsavex.ads.Ad;
import com.garsavex.ads.AdListener;
import com.garsavex.ads.AdRequest;
import com.garsavex.ads.AdType;
import com.garsavex.ads.OnAdChangedStatusListener;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.OnGuideDeletedTask;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.Publisher;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment for showing the purchase/upgrade screen for guides.
 */
public class GuidePurchaseFragment extends PurchaseFragment implements OnAdChangedStatusListener, AdListener {
    /**
     * Bullet texts for upgrading a premium guide; decorateDescriptionText formats each one with
     * the location count text, so each string takes one format argument.
     */
    private static final int[] PREMIUM_UPGRADE_BULLET_RES_IDS = new int[]{ R.string.preview_upgrade_screen_bullet_point1,
            R.string.data_mgmt_description_2, R.string.data_mgmt_description_3 };
    /**
     * Bullet texts for upgrading a basic guide, used the same way as the premium ones when the
     * product type is anything other than PREMIUM.
     */
    private static final int[] BASIC_UPGRADE_BULLET_RES_IDS = new int[]{ R.string.data_mgmt_description_1_basic,
            R.string.data_mgmt_description_2_basic, R.string.data_mgmt_description_3_basic };
    /**
     * Preference key for the deeplink coupon that is not bound to a guide; guide-specific codes
     * are stored under the guide ID turned into a string, so this key sits beside them in the same
     * store.
     */
    private static final String KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL = "UNIVERSAL";

    private ViewGroup mUpgradeDescriptionContainer;
    private View mUpgradeDescriptionShadow;
    private Button mPurchaseButton;
    private View mPublisherBrandingBar;
    private View mSingleGuideCard;
    private TextView mSingleGuideCardGuideName;
    private TextView mSingleGuideCardPrice;
    private TextView mSingleGuideCardPricePerGuide;
    private View mDecoyPackageCard;
    private View mUnlimitedPackageCard;
    private View mGiftUnlimitedPackageCard;
    private TextView mDecoyPackageCardTitle;
    private TextView mDecoyPackageCardDescription;
    private TextView mDecoyPackageCardPricePerGuide;
    private TextView mDecoyPackageCardPrice;
    private TextView mUnlimitedPackageCardTitle;
    private TextView mUnlimitedPackageCardDescription;
    private TextView mUnlimitedPackageCardPrice;
    private TextView mUnlimitedPackageCardPricePerGuide;
    private TextView mGiftUnlimitedPackageCardTitle;
    private TextView mGiftUnlimitedPackageCardDescription;
    private TextView mGiftUnlimitedPackageCardPrice;
    private TextView mGiftUnlimitedPackageCardPricePerGuide;
    private TextView mUnlimitedPackageBestOfferHighlight;
    private Button mDeleteGuide;
    private Ad mInterstitial;
    /**
     * Set to false in onCreate and to true when refreshAfterPurchase receives message 25;
     * onAdClosed reads it to decide whether it must open the cover flow itself. It is volatile so
     * the ad callback sees the value written through the synchronized setter.
     */
    private volatile boolean mIsDownloadFinished;
    /**
     * Coupon code stored for this guide by a deeplink, read once in onCreate; cleared in
     * retrieveProductForFree after it was used, so the same code is not sent with the next
     * valid-coupon check.
     */
    private String mDeeplinkCouponCode;
    /**
     * Deeplink coupon not bound to a guide; used only when no guide-specific code exists, and
     * cleared the same way once redeemed.
     */
    private String mDeeplinkUniversalCouponCode;
    private Button mFreePreview;
    /**
     * Store price information keyed by in-app product ID, filled only by
     * onInAppInformationRetrieved. A missing entry means the price is unknown, which makes
     * updateViews queue that product ID for a query.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;
    /**
     * Server-listed guide matching the purchasable item, or the discounted clone after
     * setDiscountedPurchasableItem; null when the guide is not in the cached server list.
     */
    private TransientGuide mTransientGuide;
    /**
     * Fixed in onCreate: true when the signed-in user can already access the guide and it is
     * downloaded in the current language. It selects the title, skips the ad request, picks the
     * screen view and shows the upgrade bullets and the delete button.
     */
    private boolean mIsUpgrade;
    private boolean mEnableDeletion;
    private boolean mIsMiniapp;
    /**
     * True only from onCreate until onStop or until the pending-restore prompt was shown, so that
     * prompt appears at most once and only before the fragment is first stopped.
     */
    private boolean mIsFirstPendingRestoreCheck;
    /**
     * Divisor for the unlimited package per-guide price: the number of cached server-listed guides
     * passed through ViewHelper.getCommunicatedLocationNumber.
     */
    private int mDiscountCalculationGuideCount;
    /**
     * Set by ItemPurchasedEvent when the purchased item type is PackageDeal; onResume then
     * refreshes the views.
     */
    private boolean mShouldRefresh;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_guide_purchase_variant_b;
    }

    /**
     * getGuide() must already return the guide here, because its ID is read for the deeplink
     * coupon and the upgrade check, and mInAppPurchaseInfo must exist before any update or price
     * callback runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInAppPurchaseInfo = new HashMap<>();
        mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);
        // The guide count comes from the cache for the current language, so it reflects whatever
        // was cached when the fragment was created and is not recomputed later.
        int size = GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size();
        mDiscountCalculationGuideCount = ViewHelper.getCommunicatedLocationNumber(size);
        if (DeviceInfo.getFormFactor() == FormFactor.PHONE) {
            // phones are locked to portrait orientation
            Activity parentActivity = getActivity();
            parentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ActivityHelper.lockOrientation(parentActivity);
        }
        // Reset before any purchase completes, so an ad closed before the download ends does not
        // open the cover flow.
        setDownloadFinished(false);
        // Registered before the coupon and ad requests start so no result event is missed;
        // onDestroy unregisters it.
        EventBus.getDefault().register(this);
        mIsFirstPendingRestoreCheck = true;
        Guide guide = getGuide();
        mDeeplinkCouponCode = getDeeplinkCoupon(guide.getGuideId());
        mDeeplinkUniversalCouponCode = getDeeplinkUniversalCoupon();
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        int guideId = guide.getGuideId();
        // An accessible guide that is not downloaded in this language is treated as a new
        // acquisition, not an upgrade, so both checks are required.
        mIsUpgrade = guideList.isAccessible(guideId, UserAccountManager.getInstance().getSignedInUserId()) &&
                guideList.isDownloaded(guideId, getLanguage());
        // Upgrades only change the title; new acquisitions request an interstitial for the guide
        // download placement, and the loaded ad arrives through onAdLoaded because this fragment
        // is passed as listener.
        if (mIsUpgrade) {
            setTitle(guide.getProductType() == GuideProductType.PREMIUM
                    ? R.string.data_mgmt_download_btn_upgrade_from_preview
                    : R.string.data_mgmt_download_btn_upgrade_from_basic_free);
        } else {
            // don't show ads for upgrades
            new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_DOWNLOAD, guide, this, getActivity())
                    .execute();
        }
        // Deletion is offered only when this resource flag is set and the screen is an upgrade,
        // see updateViews.
        mEnableDeletion = getResources().getBoolean(R.bool.enable_guide_deletion);
    }

    /**
     * Each card layout reuses the same child IDs (title, description, price, price_per_guide), so
     * the children are looked up inside their own card view to bind the right TextView; every
     * clickable card routes to onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mUpgradeDescriptionContainer = (ViewGroup) findViewById(R.id.GuidePurchaseFragment_DescriptionContainer);
        mUpgradeDescriptionShadow = findViewById(R.id.GuidePurchaseFragment_DescriptionText_Shadow);
        mSingleGuideCard = findViewById(R.id.single_guide_card);
        mDecoyPackageCard = findViewById(R.id.decoy_package_card);
        mUnlimitedPackageCard = findViewById(R.id.unlimited_package_card);
        mSingleGuideCard.setOnClickListener(this);
        mSingleGuideCardGuideName = (TextView) mSingleGuideCard.findViewById(R.id.guide_name);
        mSingleGuideCardPrice = (TextView) mSingleGuideCard.findViewById(R.id.price);
        mSingleGuideCardPricePerGuide = (TextView) mSingleGuideCard.findViewById(R.id.price_per_guide);
        mDecoyPackageCard.setOnClickListener(this);
        mDecoyPackageCardTitle = (TextView) mDecoyPackageCard.findViewById(R.id.title);
        mDecoyPackageCardDescription = (TextView) mDecoyPackageCard.findViewById(R.id.description);
        mDecoyPackageCardPrice = (TextView) mDecoyPackageCard.findViewById(R.id.price);
        mDecoyPackageCardPricePerGuide = (TextView) mDecoyPackageCard.findViewById(R.id.price_per_guide);
        mUnlimitedPackageCard.setOnClickListener(this);
        mUnlimitedPackageCardTitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.title);
        mUnlimitedPackageCardDescription = (TextView) mUnlimitedPackageCard.findViewById(R.id.description);
        mUnlimitedPackageCardPrice = (TextView) mUnlimitedPackageCard.findViewById(R.id.price);
        mUnlimitedPackageCardPricePerGuide = (TextView) mUnlimitedPackageCard.findViewById(R.id.price_per_guide);
        mUnlimitedPackageBestOfferHighlight = (TextView) mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight);
        mGiftUnlimitedPackageCard = findViewById(R.id.gift_unlimited_package_card);
        mGiftUnlimitedPackageCardTitle = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.title);
        mGiftUnlimitedPackageCardDescription = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.description);
        mGiftUnlimitedPackageCardPrice = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.price);
        mGiftUnlimitedPackageCardPricePerGuide = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.price_per_guide);
        // hide "more info" button in gift unlimited package card
        ImageView moreInfoButton = (ImageView) mGiftUnlimitedPackageCard.findViewById(R.id.product_info);
        // The info button is hidden by an empty drawable and a narrow width rather than by its
        // visibility.
        moreInfoButton.setImageResource(R.drawable.empty);
        moreInfoButton.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.padding_quarter_narrow);
        // Starts hidden; updateViews shows it only when the signed-in user owns the unlimited
        // package and a gift deal exists.
        mGiftUnlimitedPackageCard.setVisibility(View.GONE);
        mGiftUnlimitedPackageCard.setOnClickListener(this);
        mFreePreview = (Button) findViewById(R.id.free_preview);
        mFreePreview.setOnClickListener(this);
        mDeleteGuide = (Button) findViewById(R.id.delete_guide);
        mDeleteGuide.setOnClickListener(this);
        mPublisherBrandingBar = findViewById(R.id.GuidePurchaseFragment_PublisherBrandingBar);
        // The branding bar is shown with the publisher logo only when the guide has a main
        // publisher, otherwise it is removed from the layout.
        Publisher mainPublisher = getGuide().getMainPublisher();
        if (mainPublisher != Publisher.NONE) {
            ImageView publisherLogo = (ImageView) mPublisherBrandingBar.findViewById(R.id.PublisherBrandLogo);
            publisherLogo.setImageResource(DecorationHelper.getPublisherDefaultLogoResId(mainPublisher));
        } else {
            mPublisherBrandingBar.setVisibility(View.GONE);
        }
        // Fills the cards before the impression is logged; updateViews may already finish the
        // activity when the guide model is missing, and the model is then null below so no
        // impression is logged.
        updateViews();
        // The impression is logged only on first creation and only when the user does not already
        // own the value version, meaning the guide is not value or is linked to another user ID.
        GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList()
                .getGuideDataModel(mTransientGuide.getGuideId());
        // log the impression only on the first creation, not on recreation
        if (null == savedInstanceState && guideDataModel != null && (!guideDataModel.isValue() ||
                guideDataModel.getLinkedUserId() != UserAccountManager.getInstance().getSignedInUserId())) {
            AnalyticsManager.getInstance().logGuideImpression(getTransientGuide(), getScreenView());
        }
        return mContentView;
    }

    /**
     * Returns a blur for the cover image, or null for no transformation. Phones always get the
     * blur; other devices get it when the configuration orientation value equals one of the four
     * portrait constants.
     */
    @Override
    protected BitmapTransformation getCoverImageTransformation() {
        // blur the cover image on phones and in portrait orientation
        int orientation = getResources().getConfiguration().orientation;
        boolean isPortrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
                orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
        boolean isPhone = DeviceInfo.getFormFactor() == FormFactor.PHONE;
        // The check is "phone or portrait", so a phone in any orientation is blurred.
        return isPhone || isPortrait ?
                new BlurTransformation(getApplicationContext()) :
                null;
    }

    /**
     * Drops every view reference so a retained fragment does not keep the old view hierarchy;
     * decorateDiscountView checks its two text views for null because it can run while these are
     * cleared.
     */
    @Override
    public void onDestroyView() {
        // avoid memory leaks
        mUpgradeDescriptionContainer = null;
        mUpgradeDescriptionShadow = null;
        mPurchaseButton = null;
        mPublisherBrandingBar = null;
        mSingleGuideCard = null;
        mSingleGuideCardGuideName = null;
        mSingleGuideCardPrice = null;
        mSingleGuideCardPricePerGuide = null;
        mUnlimitedPackageCard = null;
        mUnlimitedPackageCardTitle = null;
        mUnlimitedPackageCardDescription = null;
        mUnlimitedPackageCardPrice = null;
        mUnlimitedPackageCardPricePerGuide = null;
        mDecoyPackageCard = null;
        mDecoyPackageCardTitle = null;
        mDecoyPackageCardDescription = null;
        mDecoyPackageCardPrice = null;
        mDecoyPackageCardPricePerGuide = null;
        mGiftUnlimitedPackageCard = null;
        mGiftUnlimitedPackageCardTitle = null;
        mGiftUnlimitedPackageCardDescription = null;
        mGiftUnlimitedPackageCardPrice = null;
        mGiftUnlimitedPackageCardPricePerGuide = null;
        mDeleteGuide = null;
        mFreePreview = null;
        // The base class is called last, after this fragment has released its own references.
        super.onDestroyView();
    }

    /**
     * The screen view reported to analytics, in onStart and with the impression, follows the
     * upgrade flag fixed in onCreate.
     */
    @Override
    protected ScreenView getScreenView() {
        return mIsUpgrade ? StaticScreenView.GUIDE_UPGRADE : StaticScreenView.GUIDE_PURCHASE;
    }

    @Override
    public void onDestroy() {
        // Pairs with the register call in onCreate; after this no more result events reach the
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Refreshes the views once a package was purchased.
     */
    public void onEventMainThread(ItemPurchasedEvent event) {
        // if the fragment is not visible, the views are refreshed in onResume()
        mShouldRefresh = event.getType().equals(PackageDeal.class);
        // Each purchase event overwrites the flag, so a later purchase of another item type clears
        // a pending refresh; when the fragment is visible the refresh happens at once.
        if (mShouldRefresh && getUserVisibleHint()) {
            updateViews();
        }
    }

    /**
     * The flag is not cleared here, so every resume after a package purchase refreshes the views
     * again.
     */
    @Override public void onResume() {
        super.onResume();
        if (mShouldRefresh) {
            updateViews();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged on every start, so returning to the screen logs another screen view.
        AnalyticsManager.getInstance().logScreenView(getScreenView());
    }

    @Override
    public void onStop() {
        super.onStop();
        // After the first stop the pending-restore prompt is never offered again, because only
        // onCreate sets the flag to true.
        mIsFirstPendingRestoreCheck = false;
    }

    @Override
    protected CouponRequest onCreateHasValidRequest() {
        // Asks whether a valid coupon exists for this guide's language, guide ID and product ID,
        // with no coupon code attached.
        Guide guide = getGuide();
        return new CouponRequest(getApplicationContext(), guide.getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, guide.getGuideId(), guide.getInAppProductId(), null);
    }

    /**
     * A guide counts as free only when a coupon response for its product ID exists, its API status
     * is OK and it is not marked never-redeem; a missing response means not free.
     */
    private boolean hasValidCouponGuideForFree() {
        CouponResponse couponResponse = getValidCouponResponse(getGuide().getInAppProductId());
        return couponResponse != null && couponResponse.isApiStatusOK() && !couponResponse.isNeverRedeem();
    }

    /**
     * Rebuilds every card from current state; it runs on view creation, on resume, on each price
     * retrieval, on pending-restore handling and after acquisition and restore events, so each
     * branch sets visibility or text on every pass.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void updateViews() {
        GuideDataModel guideDataModel = getGuideDataModel();
        // Without the guide's data model nothing can be shown, so the user gets an error toast,
        // the activity is finished and no view is touched.
        if (guideDataModel == null) {
            TwLog.e(getClass(), "Guide not available in current guide list!");
            showGenericErrorToast();
            finish();
            return;
        }
        Guide guide = getGuide();
        PackageDataModel decoyPackageDataModel = getDecoyPackage();
        PackageDeal decoyPackageDeal = decoyPackageDataModel != null ? decoyPackageDataModel.getPackageDeal() : null;
        PackageDataModel unlimitedPackageDataModel = getUnlimitedPackage();
        PackageDeal unlimitedPackage = unlimitedPackageDataModel != null ?
                unlimitedPackageDataModel.getPackageDeal() : null;
        PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
        InAppPurchaseInformation guideInfo = mInAppPurchaseInfo.get(guide.getInAppProductId());
        InAppPurchaseInformation unlimitedInfo = unlimitedPackage != null ?
                mInAppPurchaseInfo.get(unlimitedPackage.getInAppProductId()) : null;
        InAppPurchaseInformation decoyInfo = decoyPackageDeal != null ?
                mInAppPurchaseInfo.get(decoyPackageDeal.getInAppProductId()) : null;
        InAppPurchaseInformation giftUnlimitedPackageInfo = giftUnlimitedPackage != null ?
                mInAppPurchaseInfo.get(giftUnlimitedPackage.getInAppProductId()) : null;
        long currentUser = UserAccountManager.getInstance().getSignedInUserId();
        // Ownership flags compare the linked user ID with the signed-in user, so a package or
        // value guide linked to another account counts as not owned here.
        boolean hasUnlimitedPackageOfUser = unlimitedPackageDataModel != null &&
                unlimitedPackageDataModel.getLinkedUserId() == currentUser;
        boolean hasGuideInValueVersionOfUser = guideDataModel.isValue() && guideDataModel.getLinkedUserId() == currentUser;
        // Owning the value version or holding a free coupon both turn the screen into a free
        // download: the preview, coupon and restore buttons and both package cards are hidden
        // below.
        boolean hasCouponForGuide = hasValidCouponGuideForFree();
        boolean hasDecoyPackageOfUser = decoyPackageDataModel != null &&
                decoyPackageDataModel.getLinkedUserId() == currentUser;
        // The upgrade description and its shadow are shown only on the upgrade screen.
        mUpgradeDescriptionContainer.setVisibility(mIsUpgrade ? View.VISIBLE : View.GONE);
        mUpgradeDescriptionShadow.setVisibility(mIsUpgrade ? View.VISIBLE : View.GONE);
        // The child count guards against adding the bullets again each time updateViews runs.
        if (mIsUpgrade && mUpgradeDescriptionContainer.getChildCount() == 0) {
            decorateDescriptionText(guide.getProductType());
        }
        // The delete button needs both the upgrade state and the deletion resource flag.
        mDeleteGuide.setVisibility(mIsUpgrade && mEnableDeletion ? View.VISIBLE : View.GONE);
        // The free preview is offered only for a new acquisition when the user has no unlimited
        // package, no value version of this guide and no free coupon.
        mFreePreview.setVisibility(!hasUnlimitedPackageOfUser && !mIsUpgrade && !hasGuideInValueVersionOfUser &&
                !hasCouponForGuide ? View.VISIBLE : View.GONE);
        View couponButton = getCouponButton();
        if (couponButton != null) {
            // The coupon and restore buttons come from the base class and may be absent, hence the
            // null checks.
            couponButton.setVisibility(!hasGuideInValueVersionOfUser && !hasCouponForGuide ? View.VISIBLE : View.GONE);
        }
        View restorePurchaseButton = getRestorePurchaseButton();
        if (restorePurchaseButton != null) {
            restorePurchaseButton.setVisibility(!hasGuideInValueVersionOfUser && !hasCouponForGuide ?
                    View.VISIBLE : View.GONE);
        }
        // Collects the product IDs whose store prices are missing; the query is sent once after
        // all cards are handled.
        List<String> productIdsToQuery = new ArrayList<>(3);
        // fill data
        mSingleGuideCardGuideName.setText(guide.getTitle());
        mDecoyPackageCardTitle.setText(getString(R.string.guide_purchase_decoy_package_title));
        if (decoyPackageDeal != null) {
            mDecoyPackageCardDescription.setText(decoyPackageDeal.getProductSubtitle());
        }
        mUnlimitedPackageCardTitle.setText(getString(R.string.guide_purchase_unlimited_package_title));
        if (unlimitedPackage != null) {
            mUnlimitedPackageCardDescription.setText(unlimitedPackage.getProductSubtitle());
        }
        if (giftUnlimitedPackage != null) {
            mGiftUnlimitedPackageCardTitle.setText(giftUnlimitedPackage.getProductTitle());
            mGiftUnlimitedPackageCardDescription.setText(giftUnlimitedPackage.getProductSubtitle());
        }
        // decorate discount views if nothing has been acquired yet
        RoundingMode bestOfferRounding = RoundingMode.FLOOR;
        // Discount decoration is tried only while the user owns nothing relevant: no unlimited, no
        // value guide, no free coupon and no decoy package.
        if (!hasUnlimitedPackageOfUser && !hasGuideInValueVersionOfUser && !hasCouponForGuide && !hasDecoyPackageOfUser) {
            decorateDiscountViews(Collections.singletonList(getOriginalPurchasableItem()));
        }
        // prices that are not known yet are queried below
        if (!hasGuideInValueVersionOfUser && !hasCouponForGuide) {
            // The guide price is queried when unknown and also whenever the original item is
            // discounted, in which case the single card price is left to decorateDiscountView
            // instead of being overwritten here.
            if (guideInfo == null || isDiscounted(getOriginalPurchasableItem().getInAppProductId())) {
                productIdsToQuery.add(guide.getInAppProductId());
            } else {
                // Known price: the total uses the total template and the per-guide line reads the
                // same price followed by " / " and the guide label, both with FLOOR rounding
                // passed to the formatter.
                String formattedPrice = PriceDecorationHelper.formatPrice(guideInfo.getUnformattedPrice(),
                        guideInfo.getCurrencyCode(), bestOfferRounding, true);
                mSingleGuideCardPrice.setText(getString(R.string.guide_purchase_price_total_template, formattedPrice));
                mSingleGuideCardPricePerGuide.setText(formattedPrice + " / " + getString(R.string.data_mgmt_download_guide));
            }
        } else {
            // For an owned value version or a free coupon the per-guide line shows the free text
            // and the total price is hidden.
            mSingleGuideCardPricePerGuide.setText(getString(R.string.data_mgmt_upgrade_button_free_price));
            mSingleGuideCardPrice.setVisibility(View.GONE);
        }
        // The decoy card is hidden when there is no decoy deal or the user owns the guide, holds a
        // free coupon, or already owns the decoy or the unlimited package.
        if (decoyPackageDeal == null || hasGuideInValueVersionOfUser || hasCouponForGuide ||
                hasDecoyPackageOfUser || hasUnlimitedPackageOfUser) {
            mDecoyPackageCard.setVisibility(View.GONE);
        } else if (decoyInfo == null && (!mIsMiniapp || decoyPackageDeal.getPrice() == 0.0 || decoyPackageDeal.getCurrency() == null)) {
            // Outside the miniapp every decoy price comes from the store, so missing info triggers
            // a query; in the miniapp the deal's own price is used unless it is 0 or has no
            // currency.
            productIdsToQuery.add(decoyPackageDeal.getInAppProductId());
        } else {
            // When decoyInfo is null this branch is reached only in the miniapp with a non-zero
            // price and a currency, so the deal's own values are used; store info takes precedence
            // whenever it exists.
            double garsavexCalculatedPrice = decoyInfo != null ? decoyInfo.getUnformattedPrice() :
                    (mIsMiniapp ? decoyPackageDeal.getPrice() : 0D);
            String garsavexCalculatedCurrencyCode = decoyInfo != null ? decoyInfo.getCurrencyCode() :
                    (mIsMiniapp ? decoyPackageDeal.getCurrency() : "EUR");
            mDecoyPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template,
                    PriceDecorationHelper.formatPrice(garsavexCalculatedPrice, garsavexCalculatedCurrencyCode,
                            bestOfferRounding, true)));
            // Per-guide price is the total divided by the deal's uses per client; for example 9.99
            // over 5 uses gives 1.998 before formatting with FLOOR rounding.
            mDecoyPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(
                    garsavexCalculatedPrice / decoyPackageDeal.getUsesPerClient(), garsavexCalculatedCurrencyCode,
                    bestOfferRounding, true) + " / " +
                    getString(R.string.data_mgmt_download_guide));
        }
        // Unlike the decoy card, owning the decoy package does not hide the unlimited card; owning
        // unlimited, the value guide or a free coupon does.
        if (unlimitedPackage == null || hasGuideInValueVersionOfUser || hasCouponForGuide ||
                hasUnlimitedPackageOfUser) {
            mUnlimitedPackageCard.setVisibility(View.GONE);
        } else if (unlimitedInfo == null && (!mIsMiniapp || unlimitedPackage.getPrice() == 0.0 || unlimitedPackage.getCurrency() == null)) {
            // Same price-source rule as for the decoy: store price required outside the miniapp,
            // the deal's own price accepted inside it.
            productIdsToQuery.add(unlimitedPackage.getInAppProductId());
        } else {
            double garsavexCalculatedPrice = unlimitedInfo != null ? unlimitedInfo.getUnformattedPrice() :
                    (mIsMiniapp ? unlimitedPackage.getPrice() : 0D);
            String garsavexCalculatedCurrencyCode = unlimitedInfo != null ? unlimitedInfo.getCurrencyCode() :
                    (mIsMiniapp ? unlimitedPackage.getCurrency() : "EUR");
            // Per-guide price divides the total by the communicated guide count; for example 29.99
            // over 300 guides gives about 0.10.
            double pricePerGuide = garsavexCalculatedPrice / mDiscountCalculationGuideCount;
            // The percentage is 100 * (1 - perGuide / total), which reduces to 100 * (1 - 1 /
            // count) and does not depend on the price; with 300 guides it is 99.67, which the int
            // cast truncates to 99, and with 1 guide it is 0.
            mUnlimitedPackageBestOfferHighlight.setText(getString(R.string.guide_purchase_best_offer_highlight_text,
                    "" + (int) (100 * (1 - (pricePerGuide / garsavexCalculatedPrice)))));
            mUnlimitedPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template,
                    PriceDecorationHelper.formatPrice(garsavexCalculatedPrice, garsavexCalculatedCurrencyCode,
                            bestOfferRounding, true)));
            mUnlimitedPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(
                    pricePerGuide, garsavexCalculatedCurrencyCode, bestOfferRounding, true) + " / " +
                    getString(R.string.data_mgmt_download_guide));
        }
        // The gift card appears only for users who own the unlimited package and only when a gift
        // deal exists.
        if (!hasUnlimitedPackageOfUser || giftUnlimitedPackage == null) {
            mGiftUnlimitedPackageCard.setVisibility(View.GONE);
        } else if (giftUnlimitedPackageInfo == null) {
            // The card is shown at once and its price is filled after the query returns, when
            // updateViews runs again.
            mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
            productIdsToQuery.add(giftUnlimitedPackage.getInAppProductId());
        } else {
            mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
            double garsavexCalculatedPrice = giftUnlimitedPackageInfo.getUnformattedPrice();
            String garsavexCalculatedCurrencyCode = giftUnlimitedPackageInfo.getCurrencyCode();
            double pricePerGuide = garsavexCalculatedPrice / mDiscountCalculationGuideCount;
            mGiftUnlimitedPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template,
                    PriceDecorationHelper.formatPrice(garsavexCalculatedPrice, garsavexCalculatedCurrencyCode,
                            bestOfferRounding, true)));
            mGiftUnlimitedPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(
                    pricePerGuide, garsavexCalculatedCurrencyCode, bestOfferRounding, true) + " / " +
                    getString(R.string.data_mgmt_download_guide));
        }
        // All missing prices are requested in one call; the answer reaches
        // onInAppInformationRetrieved, which stores them and calls updateViews again.
        updateInAppPurchaseInformation(productIdsToQuery);
        // check for a valid coupon (deeplink coupon first)
        if (!hasGuideInValueVersionOfUser && !hasCouponForGuide && !getDialogManager().isShowingDialog() &&
                !isHasValidRequestInProgress()) {
            // The guide's own deeplink code is preferred over the universal one, and both may be
            // null; no check is sent while a dialog is shown or a previous check is still running,
            // which keeps repeated updateViews calls from stacking requests.
            sendHasValidCouponRequest(guide, mDeeplinkCouponCode != null ? mDeeplinkCouponCode : mDeeplinkUniversalCouponCode, false);
        }
    }

    /**
     * Shows the original price struck through next to the discounted price on the single guide
     * card; nothing happens until both items are given and both prices are known and non-zero.
     */
    @Override
    protected void decorateDiscountView(PurchasableItem originalItem, PurchasableItem discountedItem) {
        if (originalItem == null || discountedItem == null) {
            return;
        }
        InAppPurchaseInformation originalInfo = mInAppPurchaseInfo.get(originalItem.getInAppProductId());
        InAppPurchaseInformation discountInfo = mInAppPurchaseInfo.get(discountedItem.getInAppProductId());
        // A missing store entry counts as 0, and 0 means unknown, so the card is left as it is
        // until a later price retrieval calls updateViews again.
        double originalPrice = originalInfo != null ? originalInfo.getUnformattedPrice() : 0;
        double discountPrice = discountInfo != null ?
                discountInfo.getUnformattedPrice() : 0;
        if (originalPrice != 0 && discountPrice != 0 && mSingleGuideCardPrice != null && mSingleGuideCardPricePerGuide != null) {
            // The currency comes from the user's preferred currency code with EUR as fallback, not
            // from the store info, while the amounts come from the store info.
            String currencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
            if (currencyCode == null) {
                currencyCode = "EUR";
            }
            String originalPriceString = PriceDecorationHelper.formatPrice(originalPrice, currencyCode, RoundingMode.FLOOR, true);
            String discountPriceString = PriceDecorationHelper.formatPrice(discountPrice, currencyCode, RoundingMode.FLOOR, true);
            // Span example: with an original price string of 5 characters and a discount string of
            // 4, the text is 13 long; the strikethrough spans 1 to 13-4-1=8, covering one leading
            // space, the original price and one trailing space, and the colour spans 9 to 13,
            // exactly the discounted price.
            String spannedStringExpression = "  " + originalPriceString + "  " + discountPriceString;
            int discountColor = ContextCompat.getColor(getActivity(), R.color.color_accent_secondary);
            SpannableStringBuilder spannableString = new SpannableStringBuilder(spannedStringExpression);
            // strike through the original price and highlight the discounted price
            spannableString.setSpan(new StrikethroughSpan(), 1, spannedStringExpression.length() -
                    discountPriceString.length() - 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(discountColor), spannedStringExpression.length() -
                    discountPriceString.length(), spannedStringExpression.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // EDITABLE makes the TextView keep the spans in an editable buffer.
            mSingleGuideCardPrice.setText(spannableString, TextView.BufferType.EDITABLE);
            // The per-guide line switches to the accent colour and shows only the discounted
            // price.
            mSingleGuideCardPricePerGuide.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_accent_secondary));
            mSingleGuideCardPricePerGuide.setText(discountPriceString + " / " + getString(R.string.data_mgmt_download_guide));
        }
    }

    /**
     * Store info for the product ID of the item currently returned by getGuide, or null when its
     * price has not been retrieved.
     */
    @Override
    protected InAppPurchaseInformation getInAppPurchaseInfo() {
        return mInAppPurchaseInfo.get(getGuide().getInAppProductId());
    }

    /**
     * A null or empty result only logs a warning and leaves everything unchanged. Otherwise the
     * base class gets the list before the attachment check, so it sees the prices even when this
     * fragment is already detached.
     */
    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> infoList) {
        if (infoList == null || infoList.isEmpty()) {
            TwLog.w(getClass(), "Could not retrieve in-app purchase information!");
            return;
        }
        super.onInAppInformationRetrieved(infoList);
        // Detached fragments stop here, because updateViews and the resource lookups need the
        // activity.
        if (!isAdded()) {
            TwLog.w(getClass(), "Fragment already detached from Activity!");
            return;
        }
        PackageDataModel unlimitedPackageDataModel = getUnlimitedPackage();
        PackageDataModel decoyPackageDataModel = getDecoyPackage();
        PackageDeal unlimitedPackageDeal = unlimitedPackageDataModel != null ?
                unlimitedPackageDataModel.getPackageDeal() : null;
        PackageDeal decoyPackageDeal = decoyPackageDataModel != null ? decoyPackageDataModel.getPackageDeal() : null;
        PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
        Guide guide = getGuide();
        // Each result is cached and its formatted price is copied to the first matching target in
        // order: guide, unlimited, decoy, gift; an ID matching none of them is only cached.
        for (InAppPurchaseInformation inAppInfo : infoList) {
            mInAppPurchaseInfo.put(inAppInfo.getInAppProductId(), inAppInfo);
            if (inAppInfo.getInAppProductId().equals(guide.getInAppProductId())) {
                TransientGuide transientGuide = getTransientGuide();
                transientGuide.setFormattedPrice(inAppInfo.getPrice());
            } else if (unlimitedPackageDeal != null && inAppInfo.getInAppProductId()
                    .equals(unlimitedPackageDeal.getInAppProductId())) {
                unlimitedPackageDeal.setFormattedPrice(inAppInfo.getPrice());
            } else if (decoyPackageDeal != null && inAppInfo.getInAppProductId()
                    .equals(decoyPackageDeal.getInAppProductId())) {
                decoyPackageDeal.setFormattedPrice(inAppInfo.getPrice());
            } else if (giftUnlimitedPackage != null && inAppInfo.getInAppProductId()
                    .equals(giftUnlimitedPackage.getInAppProductId())) {
                giftUnlimitedPackage.setFormattedPrice(inAppInfo.getPrice());
            }
        }
        // Redraws with the new prices; IDs now cached are no longer queried, so this normally ends
        // the query cycle.
        updateViews();
    }

    /**
     * Reacts to the message code in the arguments; a missing key reads as 0 and, like any other
     * value, leaves everything unchanged.
     */
    @Override
    public void refreshAfterPurchase(Bundle args) {
        Guide guide = getGuide();
        int message = args.getInt("GuideBillingRefreshAfterPurchase_Message");
        // Message 22 runs OnGuideDeletedTask for the guide on the shared thread pool.
        if (message == 22) {
            new OnGuideDeletedTask(guide, (AbstractFragmentActivity) getActivity()).
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (message == 25) {
            // Message 25 marks the download finished so that onAdClosed can take over when an ad
            // is still on screen.
            setDownloadFinished(true);
            // When the interstitial is showing, the cover flow and finishing the activity wait for
            // onAdClosed.
            boolean adShown = mInterstitial != null && mInterstitial.isShown();
            // the cover flow is only opened for new guides and when no ad is shown
            if (!mIsUpgrade && !adShown) {
                // Upgrades never open the cover flow; for new guides it opens here only when no ad
                // is shown.
                startActivity(ActivityHelper.createCoverflowIntent(this, guide));
            }
            if (!adShown) {
                GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
                // The advertisement message for value guides uses the coupon text when a coupon
                // code exists for the original product, otherwise the purchase text.
                if (guideList.isValue(mTransientGuide.getGuideId())) {
                    AppPrompter.showTripcloudAdvertisement(getActivity(), getString(getCouponCode(getOriginalPurchasableItem().getInAppProductId()) != null ?
                            R.string.tripcloud_advertisement_message_guide_coupon_redemption :
                            R.string.tripcloud_advertisement_message_guide_purchase));
                }
                // Finishing here means an upgrade just closes the screen after the download.
                getActivity().finish();
            }
        }
    }

    /**
     * Every click first requires an internet connection; when isInternetConnectionAvailable
     * returns false nothing else runs.
     */
    @Override
    public void onClick(View view) {
        if (isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
            // The base class handles its own buttons first; IDs it owns fall through to the
            // default case below.
            super.onClick(view);
            Guide guide = getGuide();
            switch (view.getId()) {
                case R.id.free_preview:
                    AnalyticsManager.getInstance().logPreviewClicked(guide);
                    // Acquires the preview with false as the third argument, where purchases pass
                    // true, along with the cached price and the coupon IDs of the original item;
                    // the outcome arrives as AcquireGuideSuccessfulEvent or
                    // AcquireGuideFailedEvent.
                    GuideManager.getInstance().acquireGuideAsync(getTransientGuide(), UserAccountManager.getInstance()
                            .getSignedInUser(), false, LocationManager.getInstance().getLastKnownLocation(),
                            mInAppPurchaseInfo.get(guide.getInAppProductId()), getCouponId(getOriginalPurchasableItem().getInAppProductId()),
                            getDiscountedCouponId(getOriginalPurchasableItem().getInAppProductId()));
                    break;
                case R.id.delete_guide:
                    AnalyticsManager.getInstance().logDeleteGuideClicked(guide);
                    // Only the positive button deletes; dismissing or answering no keeps the
                    // guide.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteGuide(guide);
                            }
                        }
                    };
                    getDialogManager().showQuestion(getString(R.string.guide_menu_delete),
                            getString(R.string.data_mgmt_confirm_delete_all),
                            getString(R.string.dialog_yes),
                            getActivity().getString(R.string.dialog_no))
                            .setOnClickListener(listener);
                    break;
                case R.id.single_guide_card:
                    if (mIsUpgrade) {
                        AnalyticsManager.getInstance().logUpgradeClicked(guide);
                    } else {
                        AnalyticsManager.getInstance().logPurchaseClicked(guide);
                    }
                    // A pending paid restore wins over a free coupon and asks to confirm the
                    // download; a free coupon alone starts the purchase path, and everything else
                    // goes to market billing with the current purchasable item, which may be the
                    // discounted clone.
                    boolean hasPendingRestore = isPendingPaidRestore();
                    if (hasValidCouponGuideForFree() || hasPendingRestore) {
                        if (hasPendingRestore) {
                            confirmDownloadDialog(getString(R.string.restore_purchase_fragment_download_prompt,
                                    guide.getTitle()), false);
                        } else {
                            startPurchase(guide);
                        }
                    } else {
                        startMarketBilling(getPurchasableItem());
                    }
                    break;
                case R.id.decoy_package_card:
                    PackageDataModel decoyPackageDataModel = getDecoyPackage();
                    PackageDeal decoyPackageDeal = decoyPackageDataModel != null ?
                            decoyPackageDataModel.getPackageDeal() : null;
                    if (decoyPackageDeal == null) {
                        showGenericErrorToast();
                    } else {
                        startActivity(PurchaseActivity.newPurchaseIntent(decoyPackageDeal,
                                PurchaseSource.GUIDE_PURCHASE, getActivity()));
                    }
                    break;
                case R.id.unlimited_package_card:
                    PackageDataModel unlimitedPackageDataModel = getUnlimitedPackageDataModel();
                    PackageDeal unlimitedPackage = unlimitedPackageDataModel != null ?
                            unlimitedPackageDataModel.getPackageDeal() : null;
                    if (unlimitedPackage == null) {
                        showGenericErrorToast();
                    } else {
                        // The miniapp resource flag is read again here; miniapp builds open the
                        // unlimited upsell screen instead of the purchase screen.
                        startActivity(getResources().getBoolean(R.bool.is_garsavex_miniapp) ? MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity()) :
                                PurchaseActivity.newPurchaseIntent(unlimitedPackage,
                                        PurchaseSource.GUIDE_PURCHASE, getActivity()));
                    }
                    break;
                case R.id.gift_unlimited_package_card:
                    // Opens the gift screen with whatever getGiftUnlimitedPackage returns at click
                    // time.
                    startActivity(GiftUnlimitedPackageActivity.newIntent(getGiftUnlimitedPackage(), getActivity(),
                            PurchaseSource.GUIDE_PURCHASE));
                    break;
                default:
                    // Unknown IDs return without further work.
                    return;
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    public void onSuccessfulPurchase(final String response) {
        super.onSuccessfulPurchase(response);
    }

    @Override
    public String onGetCoverImageUrl(Context context) {
        return PhotoManager.getGuideCoverImagePath(context, getGuide().getGuideId());
    }

    /**
     * The base class writes discount text into the single card's per-guide line.
     */
    @Override
    protected TextView getDiscountTextView() {
        return mSingleGuideCardPricePerGuide;
    }

    @Override
    protected Button getPurchaseButton() {
        return mPurchaseButton;
    }

    @Override
    protected String getFreePurchaseConfirmationButtonText() {
        return getString(R.string.service_download_dialog_yes);
    }

    /**
     * Synchronized writer for the volatile flag read in onAdClosed.
     */
    private synchronized void setDownloadFinished(boolean finished) {
        mIsDownloadFinished = finished;
    }

    /**
     * Only guides are accepted; any other item throws IllegalStateException before the base class
     * stores it, and the transient guide is then resolved from the stored item.
     */
    @Override
    public void setPurchasableItem(PurchasableItem item) {
        if (!(item instanceof Guide)) {
            throw new IllegalStateException("The currently set PurchasableItem is not a guide!");
        }
        super.setPurchasableItem(item);
        setTransientGuide(item);
    }

    /**
     * Handles both possibilities in case the original purchasable item is replaced by a discounted item in super class.
     */
    private void setTransientGuide(PurchasableItem item) {
        // A TransientGuide, such as a discounted clone, is used as is; a plain Guide is looked up
        // by ID in the cached server list, which can give null.
        if (!(item instanceof TransientGuide)) {
            mTransientGuide = getTransientGuide((Guide) item);
        } else {
            mTransientGuide = (TransientGuide) item;
        }
    }

    /**
     * After the base class swaps in the discounted item, the transient guide follows the clone so
     * later purchase logging uses the discounted product.
     */
    @Override
    protected void setDiscountedPurchasableItem(PurchasableItem originalItem, PurchasableItem discountedItem) {
        super.setDiscountedPurchasableItem(originalItem, discountedItem);
        setTransientGuide(discountedItem);
    }

    private void decorateDescriptionText(GuideProductType productType) {
        int numberOfLocations = getTransientGuide().getNumberOfLocations();
        // The location count is formatted by ViewHelper and gets a "+" appended, and that text is
        // passed as the argument to every bullet string.
        String locationNumberText = ViewHelper.getCommunicatedLocationNumberFormat(numberOfLocations) + "+";
        int[] upgradeDescriptionBulletResIds = productType == GuideProductType.PREMIUM
                ? PREMIUM_UPGRADE_BULLET_RES_IDS : BASIC_UPGRADE_BULLET_RES_IDS;
        String[] bulletPoints = new String[upgradeDescriptionBulletResIds.length];
        int i = 0;
        for (int bulletResId : upgradeDescriptionBulletResIds) {
            bulletPoints[i] = getString(bulletResId, locationNumberText);
            i++;
        }
        // Writes the formatted bullets into the upgrade container; updateViews calls this only
        // while the container is still empty.
        ViewHelper.populateBulletList(mUpgradeDescriptionContainer, getActivity(), false, bulletPoints);
    }

    private TransientGuide getTransientGuide() {
        return mTransientGuide;
    }

    /**
     * The cast holds because setPurchasableItem rejects any item that is not a Guide.
     */
    private Guide getGuide() {
        return (Guide) getPurchasableItem();
    }

    private GuideDataModel getGuideDataModel() {
        return GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(getGuide().getGuideId());
    }

    /**
     * Looks up the unlimited package by the coupon ID from resources; null when there is no
     * package list or no match.
     */
    private PackageDataModel getUnlimitedPackage() {
        PackageList packageList = GuideManager.getInstance().getCurrentPackageList();
        return packageList != null ? packageList.getPackageDataModel(getResources().
                        getInteger(R.integer.unlimited_package_coupon_id)) : null;
    }

    private PackageDataModel getDecoyPackage() {
        PackageList packageList = GuideManager.getInstance().getCurrentPackageList();
        return packageList != null ? packageList.getPackageDataModel(getResources()
                .getInteger(R.integer.decoy_package_coupon_id)) : null;
    }

    /**
     * Same lookup as getUnlimitedPackage but reads the package list without checking it for null;
     * used by the unlimited card click and the gift check.
     */
    private PackageDataModel getUnlimitedPackageDataModel() {
        return GuideManager.getInstance().getCurrentPackageList().
                getPackageDataModel(getResources().getInteger(R.integer.unlimited_package_coupon_id));
    }

    private PackageDeal getGiftUnlimitedPackage() {
        PackageDataModel packageDataModel = getGiftUnlimitedPackageDataModel();
        return packageDataModel != null ? packageDataModel.getPackageDeal() : null;
    }

    /**
     * Scans all packages for the first deal whose coupon ID equals the gift coupon ID from
     * resources; null when the list is missing, empty or has no match.
     */
    private PackageDataModel getGiftUnlimitedPackageDataModel() {
        PackageList packageList = GuideManager.getInstance().getCurrentPackageList();
        if (packageList == null) {
            return null;
        }
        List<PackageDataModel> packageDeals = packageList.getPackages();
        for (PackageDataModel packageDataModel : packageDeals) {
            int couponIdToLookFor = getResources().getInteger(R.integer.gift_unlimited_package_coupon_id);
            PackageDeal item = packageDataModel.getPackageDeal();
            if (item != null && item.getCouponId() == couponIdToLookFor) {
                return packageDataModel;
            }
        }
        return null;
    }

    /**
     * True when a gift deal and an unlimited deal both exist and the unlimited package is owned,
     * either by a store purchase date in the cached info or by being linked to the signed-in user.
     */
    private boolean isGiftUnlimitedPackageEnabled() {
        PackageDataModel unlimitedPackageDataModel = getUnlimitedPackageDataModel();
        PackageDeal unlimitedPackage = unlimitedPackageDataModel != null ?
                unlimitedPackageDataModel.getPackageDeal() : null;
        InAppPurchaseInformation unlimitedPackageInfo = unlimitedPackage != null ?
                mInAppPurchaseInfo.get(unlimitedPackage.getInAppProductId()) : null;
        PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
        // Because && binds tighter than ||, either a cached info with a purchase date or a
        // matching linked user ID is enough.
        return giftUnlimitedPackage != null &&
                unlimitedPackageDataModel != null && unlimitedPackageDataModel.getPackageDeal() != null &&
                (unlimitedPackageInfo != null && unlimitedPackageInfo.getPurchaseDate() != null ||
                        unlimitedPackageDataModel.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId());
    }

    /**
     * An explicit non-empty code always shows the message; without one it shows only when the gift
     * offer is not available.
     */
    @Override
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem item, int couponId, String code) {
        // show the coupon valid message if a code is given or the gift unlimited package is not available
        return (code != null && !code.isEmpty()) || !isGiftUnlimitedPackageEnabled();
    }

    /**
     * Linear search of the cached server list in the guide's language; null when the ID is not
     * there.
     */
    private TransientGuide getTransientGuide(Guide guide) {
        List<TransientGuide> guideList = GuideManager.getInstance().getCachedServerListedGuides(guide.getLanguage());
        for (TransientGuide transientGuide : guideList) {
            if (transientGuide.getGuideId() == guide.getGuideId()) {
                return transientGuide;
            }
        }
        return null;
    }

    @Override
    protected void retrieveProductForFree(String couponCode, int couponId, String productId) {
        // The code used is removed from preferences and from the field so it is not checked again;
        // the guide-specific code is compared first, and a code matching neither stays stored.
        if (couponCode != null && couponCode.equals(mDeeplinkCouponCode)) {
            setGuideDeeplinkCouponCode(getGuide().getGuideId(), null);
            mDeeplinkCouponCode = null;
        } else if (couponCode != null && couponCode.equals(mDeeplinkUniversalCouponCode)) {
            setGuideDeeplinkCouponCode(null);
            mDeeplinkUniversalCouponCode = null;
        }
        // BASIC guides are logged as BASIC_PAID, every other product type as PREMIUM.
        MobilePurchaseType productType = MobilePurchaseType.PREMIUM;
        if (getGuide().getProductType() == GuideProductType.BASIC) {
            productType = MobilePurchaseType.BASIC_PAID;
        }
        AnalyticsManager.getInstance().logFreeInAppPurchase(this, getPurchasableItem(), true,
                couponCode, couponId, productType, mIsUpgrade, 0, null);
        // Continues as a normal acquisition without restoring after download, with the price 0
        // already logged as a free purchase.
        handlePurchasedItemType(getPurchasableItem(), false);
    }

    /**
     * Redeem requests go by the guide's location ID and the current item's product ID, which may
     * be the discounted one.
     */
    @Override
    protected CouponRequest getCouponRedemptionRequest(String coupon) {
        Guide guide = (Guide) getPurchasableItem();
        return new CouponRequest(getApplicationContext(), getLanguage(),
                CouponRequest.CouponRequestType.REDEEM, guide.getLocationId(),
                getPurchasableItem().getInAppProductId(), coupon);
    }

    /**
     * Runs only for guides: it logs the acquisition, then downloads directly, restores or acquires
     * through GuideManager; the waiting dialog stays until one of the result events dismisses it.
     */
    @Override
    protected void handlePurchasedItemType(PurchasableItem purchasedItem, boolean restoreAfterDownload) {
        if (purchasedItem instanceof Guide) {
            TransientGuide guide = getTransientGuide();
            // Orientation is locked during acquisition; the failure handlers unlock it.
            ActivityHelper.lockOrientation(getActivity());

            showWaitingDialog();
            long user = UserAccountManager.getInstance().getSignedInUserId();
            GuideManager gm = GuideManager.getInstance();
            GuideList guideList = gm.getCurrentGuideList();
            InAppPurchaseInformation info = mInAppPurchaseInfo.get(getGuide().getInAppProductId());
            String couponCode = getCouponCode(getOriginalPurchasableItem().getInAppProductId());
            String discountCouponCode = getDiscountedCouponCode(getOriginalPurchasableItem().getInAppProductId());
            // A non-zero coupon ID for the original product marks a coupon redemption, which is
            // not logged here; the discount code is logged when present, else the plain coupon
            // code. The upgrade flag is set when the guide is downloaded and accessible but not
            // yet a value version.
            logGuideAcquisition(getCouponId(getOriginalPurchasableItem().getInAppProductId()) != 0, info,
                    guide.getProductType() == GuideProductType.PREMIUM,
                    guideList.isDownloaded(guide.getGuideId(), getLanguage()) && guideList.isAccessible(guide.getGuideId(), user)
                            && !guideList.isValue(guide.getGuideId()), purchasedItem,
                    !TextUtils.isEmpty(discountCouponCode) ? discountCouponCode : couponCode);
            // When the value version is already accessible to this user, no acquisition request is
            // needed.
            if (guideList.isValue(guide.getGuideId()) && guideList.isAccessible(guide.getGuideId(), user)) {
                // the value version is already accessible for this user
                downloadOrUpgrade(getPurchasableItem(), mIsCouponRedeem);
            } else if (restoreAfterDownload) {
                // Restores only this guide's purchase info; the outcome arrives as
                // RestorePurchasesSuccessfulEvent or RestorePurchasesFailedEvent.
                GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(info), true,
                        UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
            } else {
                // Acquires with true as the third argument, where the free preview passes false,
                // and with both coupon IDs of the original product.
                GuideManager.getInstance().acquireGuideAsync(guide, UserAccountManager.getInstance().
                        getSignedInUser(), true, LocationManager.getInstance().getLastKnownLocation(),
                        info, getCouponId(getOriginalPurchasableItem().getInAppProductId()), getDiscountedCouponId(getOriginalPurchasableItem().getInAppProductId()));
            }
        }
    }

    /**
     * Coupon redemptions log nothing here; otherwise info must not be null because its purchase
     * state is read.
     */
    private void logGuideAcquisition(boolean couponRedeem, InAppPurchaseInformation info, boolean premium, boolean upgrade,
                                     PurchasableItem purchasedItem, String couponCode) {
        // Newly purchased items log a premium or basic purchase; anything else counts as a
        // restored purchase.
        if (!couponRedeem) {
            if (info.isNewlyPurchased()) {
                if (premium) {
                    AnalyticsManager.getInstance().logPremiumGuidePurchase(this,
                            getTransientGuide(), upgrade, info, couponCode, null);
                } else {
                    AnalyticsManager.getInstance().logBasicGuidePurchase(this, getTransientGuide(),
                            upgrade, info, couponCode, null);
                }
            } else {
                // the purchase was restored
                AnalyticsManager.getInstance().logInAppPurchaseRestore(this, purchasedItem, Guide.class.getSimpleName());
            }
        }
    }

    @Override
    protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem purchasableItemChoice, boolean couponRedeem,
                                                             boolean upgrade) {
        // A coupon redemption uses the original product's coupon code; otherwise a non-empty
        // discount code is redeemed, and with neither nothing happens.
        if (couponRedeem) {
            redeemCoupon(getCouponCode(getOriginalPurchasableItem().getInAppProductId()));
        } else if (!StringUtils.isEmptyString(getDiscountedCouponCode(getOriginalPurchasableItem().getInAppProductId()))) {
            redeemCoupon(getDiscountedCouponCode(getOriginalPurchasableItem().getInAppProductId()));
        }
    }

    /**
     * Builds the discounted variant from the current transient guide; if the clone is null, null
     * is returned.
     */
    @Override
    protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem originalItem, String discountedCouponProductId) {
        TransientGuide discountedGuide = TransientGuide.clone(getTransientGuide());
        if (discountedGuide != null) {
            // The formatted price is cleared so the original price is not shown for the new
            // product ID, and the product ID and market code are both set to the discounted one.
            discountedGuide.setFormattedPrice(null);
            discountedGuide.setInAppProductId(discountedCouponProductId);
            discountedGuide.setMarketProductCode(discountedCouponProductId);
        }
        return discountedGuide;
    }

    /**
     * Ad requests only report through onAdLoaded here.
     */
    @Override
    public void onAdRequestFinished(AbstractAd adAbstractContainer) {
        // not needed here.
    }

    // opens the cover flow once the ad is closed after the download has finished
    @Override
    public void onAdClosed() {
        // Clearing the reference makes a later refreshAfterPurchase treat the ad as gone and open
        // the cover flow itself; if the download is still running, nothing else happens now.
        mInterstitial = null;
        // When the download had already finished, refreshAfterPurchase skipped the cover flow and
        // finish, so they run here.
        if (mIsDownloadFinished) {
            startActivity(ActivityHelper.createCoverflowIntent(this, getGuide()));
            getActivity().finish();
        }
    }

    @Override
    public void onAdFailedToLoad(String s) {
        // not needed.
    }

    @Override
    public void onAdOpened() {
        // not needed.
    }

    /**
     * Only interstitials are kept; other ad types are ignored.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        if (ad.getType() == AdType.INTERSTITIAL) {
            mInterstitial = ad;
        }
    }

    /**
     * Reports a pending restore only when the guide is accessible to the signed-in user and is a
     * value version, so the value flag passed along is true whenever one is returned.
     */
    @Override
    protected PendingRestore checkForPendingRestore() {
        Guide guide = getGuide();
        int guideId = guide.getGuideId();
        long user = UserAccountManager.getInstance().getSignedInUserId();
        GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
        // Either condition failing means there is nothing to restore.
        if (!guideList.isAccessible(guideId, user) || !guideList.isValue(guideId)) {
            return null;
        } else {
            return new PendingRestore(guide.getInAppProductId(), guideList.isValue(guideId));
        }
    }

    /**
     * Always refreshes the views, then prompts at most once while the fragment is still in its
     * first start.
     */
    @Override
    protected void handlePendingRestore(PendingRestore pendingRestoreGuide) {
        updateViews();
        // Orientation is locked before the connectivity check, and when offline the method returns
        // without clearing the flag, so a later check can still prompt.
        if (mIsFirstPendingRestoreCheck) {
            // prompt only once per start of the fragment (reset in onStop())
            ActivityHelper.lockOrientation(getActivity());
            if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
                return;
            }
            mIsFirstPendingRestoreCheck = false;
            // With the gift offer available no download prompt is shown, although the flag is
            // already cleared.
            if (!isGiftUnlimitedPackageEnabled()) {
                // A value restore names the premium or basic version by product type, otherwise
                // the preview version.
                String versionMessage = getString(pendingRestoreGuide.isValue()
                                ? getGuide().getProductType() == GuideProductType.PREMIUM ? R.string.guide_type_premium : R.string
                                .guide_type_basic
                                : R.string.guide_type_preview);
                String choiceMessage = getString(R.string.billing_choice_title, versionMessage);
                // The dialog offers download or cancel; the listener acts only on the positive
                // button.
                getDialogManager().showPromptUser(getGuide().getTitle(), getString(
                                R.string.restore_purchase_fragment_download_prompt, choiceMessage), null, getString(
                                R.string.coverflow_download), getString(R.string.dialog_cancel),
                        null).setOnClickListener(new PendingGuideRestoreDialogClickListener(pendingRestoreGuide.isValue()));
            }
        }
    }

    /**
     * Keeps the internal state of this fragment up-to-date.
     */
    public void onEventMainThread(AcquireGuideFailedEvent event) {
        // Acquisition failed: unlock orientation, close the waiting dialog, show an error and
        // redraw so the buttons match the unchanged state.
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
        updateViews();
    }

    /**
     * Keeps the internal state of this fragment up-to-date.
     */
    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        // A value acquisition downloads or upgrades directly; a preview or basic acquisition
        // starts its download and schedules the interstitial.
        dismissWaitingDialog();
        if (event.isValue()) {
            downloadOrUpgrade(getPurchasableItem(), mIsCouponRedeem);
        } else {
            // show the interstitial after a short delay
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The ad is checked again when the runnable runs, so an ad loaded during the
                    // longer 1500 ms delay is still shown; the shorter 500 ms delay is used when
                    // an ad was already loaded at posting time.
                    if (mInterstitial != null) {
                        mInterstitial.show();
                    }
                }
            }, mInterstitial != null ? 500 : 1500);
            // Premium guides download their preview version, every other type downloads the basic
            // guide.
            Guide guide = getGuide();
            if (guide.getProductType() == GuideProductType.PREMIUM) {
                downloadPreviewGuide(getGuide());
            } else {
                downloadBasicGuide(guide);
            }
        }
    }

    /**
     * Keeps the internal state of this fragment up-to-date.
     */
    public void onEventMainThread(RestorePurchasesFailedEvent event) {
        // Restore failed: same clean-up as a failed acquisition.
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();
        showGenericErrorToast();
        updateViews();
    }

    /**
     * Keeps the internal state of this fragment up-to-date.
     */
    public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
        // Only the first restored purchase in the event is inspected, and it is cast to
        // GuideRestoredPurchase.
        dismissWaitingDialog();
        updateViews();
        GuideRestoredPurchase rp = (GuideRestoredPurchase) event.getGuideRestoredPurchases().get(0);
        // purchase belongs to the signed in user: download right away, otherwise offer to sign in
        if (rp.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
            downloadOrUpgrade(getPurchasableItem(), mIsCouponRedeem);
        } else {
            // The prompt shows the linked account's email; the positive button opens the account
            // screen, and orientation is unlocked whenever the dialog is dismissed, whatever was
            // chosen.
            getDialogManager().showPromptUser(null, getString(R.string.sync_purchase_linked_to_others_message,
                    "\n\n" + rp.getLinkedUserEmail()), null,
                    getString(R.string.signed_out_account_fragment_action_sign_in),
                    getString(R.string.dialog_no_thanks), null).setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        startActivity(AccountActivity.newIntent(getActivity()));
                    }
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ActivityHelper.unlockOrientation(getActivity());
                }
            });
        }
    }

    /**
     * Stores a deeplink coupon code for the given guide.
     */
    public static void setGuideDeeplinkCouponCode(int guideId, String couponCode) {
        // Stored under the guide ID as a string; retrieveProductForFree passes null to clear a
        // used code.
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(String.valueOf(guideId), couponCode);
    }

    /**
     * Stores a deeplink coupon code that is not bound to a guide.
     */
    public static void setGuideDeeplinkCouponCode(String couponCode) {
        // Stored under the universal key so getDeeplinkUniversalCoupon can read it for any guide.
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL, couponCode);
    }

    /**
     * Read in onCreate as the fallback when no guide-specific code exists.
     */
    public static String getDeeplinkUniversalCoupon() {
        return DataController.getInstance().getUserSharedPreferences().getGuideDeeplinkCouponCode(KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL);
    }

    /**
     * Read in onCreate for the guide shown.
     */
    public static String getDeeplinkCoupon(int guideId) {
        return DataController.getInstance().getUserSharedPreferences().getGuideDeeplinkCouponCode(String.valueOf(guideId));
    }

    /**
     * Handles the pending-restore prompt: the positive button downloads the guide, any other
     * button does nothing.
     */
    private class PendingGuideRestoreDialogClickListener implements DialogInterface.OnClickListener {
        /**
         * Captured from the pending restore when the dialog is built.
         */
        private boolean mIsValue;

        PendingGuideRestoreDialogClickListener(boolean value) {
            mIsValue = value;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Guide guide = getGuide();
                // Value restores go through downloadOrUpgrade with no coupon redeem; the rest
                // download by product type, and a type other than PREMIUM or BASIC does nothing.
                if (mIsValue) {
                    downloadOrUpgrade(guide, false);
                } else {
                    switch (guide.getProductType()) {
                        case PREMIUM:
                            downloadPreviewGuide(guide);
                            break;
                        case BASIC:
                            downloadBasicGuide(guide);
                            break;
                    }
                }
            }
        }
    }
}
