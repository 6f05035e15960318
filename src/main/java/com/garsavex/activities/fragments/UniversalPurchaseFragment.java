/*
 * Runs the purchase screen for one guide or package deal. It shows up to three product cards
 * (single guide, decoy package, unlimited package) plus a gift unlimited package card, and drives
 * purchase, coupon redemption, restore and download from them. onCreate captures the undiscounted
 * originals and any deeplink coupon codes, and onCreateView decides which card slot holds which
 * product. updateViews then recomputes every card's visibility, label and price from
 * mInAppPurchaseInfo, the current guide and package lists, and coupon state. Store details arrive
 * in onInAppInformationRetrieved, which caches them by in-app product id and renders again. Clicks
 * start billing, free acquisition or a hand-off to the container app, and results come back as
 * EventBus events that dismiss the waiting dialog, re-render and continue with download or
 * restore.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MastercardAustriaPostDownloadDialogFragment;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.guide.SearchGuidesActivity;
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
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.AcquirePackageFailedEvent;
import com.garsavex.guide.AcquirePackageSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.OnGuideDeletedTask;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.Publisher;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.SetUpsellIntentRequest;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also receives the ad callbacks for the interstitial requested in onCreate: onAdLoaded keeps the
 * ad, and onAdClosed finishes the navigation that refreshAfterPurchase postponed while the ad was
 * showing.
 */
public class UniversalPurchaseFragment extends PurchaseFragment
  implements OnAdChangedStatusListener, AdListener {
  /**
   * Bullet strings for the guide info dialog, each formatted with the guide's communicated
   * location count plus "+" in getGuideDescription; this set applies when the guide's product type
   * is PREMIUM.
   */
  private static final int[] PREMIUM_UPGRADE_BULLET_RES_IDS = new int[] {
    R.string.preview_upgrade_screen_bullet_point1,
    R.string.data_mgmt_description_2,
    R.string.data_mgmt_description_3
  };
  /**
   * Bullet strings getGuideDescription uses for every guide product type other than PREMIUM,
   * formatted the same way as the PREMIUM set.
   */
  private static final int[] BASIC_UPGRADE_BULLET_RES_IDS = new int[] {
    R.string.data_mgmt_description_1_basic,
    R.string.data_mgmt_description_2_basic,
    R.string.data_mgmt_description_3_basic,
  };
  /**
   * Bullet strings for the unlimited package info dialog; getUnlimitedPackageDescription formats
   * each with mDiscountCalculationGuideCount followed by "+".
   */
  private static final int[] UNLIMITED_PACKAGE_BULLET_RES_IDS = new int[] {
    R.string.package_purchase_screen_new_bullet_1,
    R.string.package_purchase_screen_new_bullet_2,
    R.string.package_purchase_screen_new_bullet_3,
    R.string.package_purchase_screen_new_bullet_4
  };
  private ImageView mDecoyPackageCardProductInfo;
  private TextView mDecoyPackageCardDescription;
  private View mGiftUnlimitedPackageCard;
  private TextView mDecoyPackageCardPrice;
  private TextView mDecoyPackageCardPricePerGuide;
  private View mMastercardOverlay;
  /**
   * True from the moment showMastercardOverlay displays the overlay until
   * onMastercardOverlayClosed runs; onBackPressed reads it to decide whether back closes the
   * overlay or is left to the host.
   */
  private boolean mMastercardOverlayVisible;
  private View mDecoyPackageCard;
  private TextView mDecoyPackageCardTitle;
  /**
   * Set once in onCreate. It switches the title, the screen view sent to analytics, the delete
   * button and whether a finished download opens the cover flow.
   */
  private boolean mIsUpgrade;
  private Button mFreePreview;
  private View mSecondaryProductsHeader;
  private View mPublisherBrandingBar;
  /**
   * Written only through the synchronized setDownloadFinished and read in onAdClosed, so a
   * download that completes while the interstitial is open still leads to the cover flow once the
   * ad is closed.
   */
  private volatile boolean mIsDownloadFinished;
  private TextView mGiftUnlimitedPackageCardDescription;
  private TextView mGiftUnlimitedPackageCardPrice;
  private TextView mGiftUnlimitedPackageCardTitle;

  /**
   * Communicated location count computed in onCreate from the size of the cached server-listed
   * guide list; it is the divisor for unlimited and gift package per-guide prices and the number
   * quoted in their descriptions.
   */
  private int mDiscountCalculationGuideCount;
  /**
   * Set by every ItemPurchasedEvent: true for a PackageDeal purchase, false for anything else.
   * While true, each onResume runs updateViews again.
   */
  private boolean mShouldRefresh;
  private TextView mSingleGuideCardDescription;
  private TextView mSingleGuideCardPrice;
  private TextView mSingleGuideCardPricePerGuide;
  private ImageView mSingleGuideCardProductInfo;
  private TextView mUnlimitedPackageBestOfferHighlight;
  private TextView mUnlimitedPackageCardDescription;
  private ImageView mUnlimitedPackageCardProductInfo;
  /**
   * Guide-specific deeplink coupon, preferred over mDeeplinkUniversalCouponCode when updateViews
   * sends the has-valid check; retrieveGuideForFree clears it once it has been used.
   */
  private String mDeeplinkCouponCode;
  private TextView mUnlimitedPackageCardPrice;
  private TextView mUnlimitedPackageCardPricePerGuide;
  private TextView mUnlimitedPackageCardTitle;
  private View mUnlimitedPackageCard;
  private ImageView mGiftUnlimitedPackageCardProductInfo;
  private TextView mGiftUnlimitedPackageCardPricePerGuide;
  private Button mPurchaseButton;

  /**
   * This field and the next two hold the undiscounted package deals captured in onCreate.
   * getUnlimitedPackage and its siblings replace them with a discounted item registered for the
   * same in-app id, while coupon ids and codes are always looked up by these originals' ids.
   */
  private PackageDeal mOriginalUnlimitedPackage;
  private PackageDeal mOriginalDecoyPackage;
  private PackageDeal mOriginalGiftUnlimitedPackage;
  private String mDeeplinkUniversalCouponCode;

  /**
   * True from onCreate until the first onStop or the first pending-restore prompt, so
   * handlePendingRestore asks the user at most once per visit.
   */
  private boolean mIsFirstPendingRestoreCheck;
  private Drawable mTintedProductInfoButtonDrawable;

  private View mSingleGuideCard;
  /**
   * The guide the screen was opened for, or null when a package deal was opened. Guide coupon ids
   * and codes are keyed by its in-app id even after a discounted clone has become the purchasable
   * item.
   */
  private Guide mOriginalGuide;
  /**
   * True only when a guide was opened and the enable_guide_deletion resource is set; the delete
   * button also needs mIsUpgrade to be true.
   */
  private boolean mEnableDeletion;
  /**
   * Updated by setTransientGuide whenever a Guide becomes the purchasable or discounted item;
   * guide acquisition, download and restore act on this object rather than on mOriginalGuide.
   */
  private TransientGuide mTransientGuide;
  private Button mDeleteGuide;
  /**
   * Interstitial handed over by onAdLoaded and cleared in onAdClosed; a non-null value means an ad
   * can be shown after a preview or basic acquisition.
   */
  private Ad mInterstitial;
  /**
   * Read from a boolean resource. When true, package cards may fall back to the deal's own price
   * and currency, and package clicks leave for the container app instead of starting store
   * billing.
   */
  private boolean mIsMiniapp;

  /**
   * Store details keyed by in-app product id and filled only by onInAppInformationRetrieved. A
   * missing key means that product's price has not arrived yet, and updateViews then asks for it.
   */
  private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;

  @Override
  protected int getContentViewResourceId() {
    return R.layout.universal_purchase_fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mMastercardOverlayVisible = false;
    // mutate() gives this fragment its own drawable state, so the MULTIPLY color filter tints only
    // these info buttons and not other users of the same drawable resource.
    mTintedProductInfoButtonDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_info_outline_product_card).mutate();
    mTintedProductInfoButtonDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.garsavex_saphire_blue_semi_transparent),
      PorterDuff.Mode.MULTIPLY);
    mInAppPurchaseInfo = new HashMap<>();
    mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);
    // Based on the number of cached server-listed guides for the current language, passed through
    // getCommunicatedLocationNumber. An empty cache therefore feeds 0 into it.
    mDiscountCalculationGuideCount = ViewHelper.getCommunicatedLocationNumber(
      GuideManager.getInstance().getCachedServerListedGuides(getLanguage()).size());
    // Phones are locked to portrait here; tablets keep rotating, which is what
    // getCoverImageTransformation distinguishes later.
    if (DeviceInfo.getFormFactor() == FormFactor.PHONE) {
      Activity activity = getActivity();
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      ActivityHelper.lockOrientation(activity);
    }
    setDownloadFinished(false);

    // Registering here and unregistering in onDestroy keeps the onEventMainThread handlers
    // receiving purchase, acquire and restore results for the fragment's whole lifetime, including
    // while its view is rebuilt.
    EventBus.getDefault().register(this);
    mIsFirstPendingRestoreCheck = true;
    PurchasableItem item = getMainPurchasableItem();
    // Only a Guide opening fills mOriginalGuide, so both deeplink coupon codes below stay null
    // when a package deal was opened.
    mOriginalGuide = item instanceof Guide ? (Guide) item : null;
    // Captured before any coupon check, so these are the undiscounted deals; later lookups through
    // getUnlimitedPackage and its siblings may return discounted clones.
    mOriginalUnlimitedPackage = getUnlimitedPackage();
    mOriginalDecoyPackage = getDecoyPackage();
    mOriginalGiftUnlimitedPackage = getGiftUnlimitedPackage();
    mDeeplinkCouponCode = mOriginalGuide != null ? getDeeplinkCoupon(mOriginalGuide.getGuideId()) : null;
    mDeeplinkUniversalCouponCode = mOriginalGuide != null ? getDeeplinkUniversalCoupon() : null;

    // Example: a guide the signed-in user can access and has downloaded in the current language
    // makes mIsUpgrade true. If either check fails, the screen is treated as a first purchase.
    GuideList list = GuideManager.getInstance().getCurrentGuideList();
    // An upgrade is only possible if the guide is accessible to the user and already downloaded.
    mIsUpgrade = mOriginalGuide != null && list.isAccessible(mOriginalGuide.getGuideId(),
      UserAccountManager.getInstance().getSignedInUserId()) && list.isDownloaded(mOriginalGuide.getGuideId(),
      getLanguage());
    // Upgrades get a title that depends on whether the guide is PREMIUM. Only non-upgrade guide
    // openings request a download-placement interstitial, which
    // onEventMainThread(AcquireGuideSuccessfulEvent) may show later.
    if (mIsUpgrade) {
      setTitle(mOriginalGuide.getProductType() == GuideProductType.PREMIUM ? R.string.data_mgmt_download_btn_upgrade_from_preview :
        R.string.data_mgmt_download_btn_upgrade_from_basic_free);
    } else if (mOriginalGuide != null) {
      new AdRequest(AdType.INTERSTITIAL, Placement.GUIDE_DOWNLOAD, mOriginalGuide, this, getActivity()).execute();
    }
    mEnableDeletion = mOriginalGuide != null && getResources().getBoolean(R.bool.enable_guide_deletion);
  }

  /**
   * Shows the full-screen purchase overlay for the guide once, unless the guide is already
   * covered. The close time stored by onMastercardOverlayClosed makes the stored value non-zero,
   * which blocks any later showing for the same guide.
   */
  private void showMastercardOverlay(int guideId) {
    GuideManager guideManager = GuideManager.getInstance();
    long userId = UserAccountManager.getInstance().getSignedInUserId();
    // Skips the overlay when the guide is purchased by the signed-in user, when a valid free
    // coupon exists for the main item, or when the unlimited package is already purchased.
    if (guideManager.getCurrentGuideList().isPurchased(guideId, userId)
      || hasValidCouponGuideForFree() || guideManager.getCurrentPackageList()
      .isPurchased(getResources().getInteger(R.integer.unlimited_package_coupon_id), userId)) {
      return;
    }
    UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
    long lastShown = preferences.getMastercardPricelessCityPurchaseOverlayLastShown(guideId);
    // Only show the overlay if necessary (never shown before)
    if (lastShown != 0) {
      return;
    }
    mMastercardOverlay.setOnTouchListener(ViewHelper.newBlockingTouchListener());
    mMastercardOverlayVisible = true;
    // The overlay's main button opens the coupon entry dialog instead of store billing, after
    // logging the coupon click.
    mMastercardOverlay.findViewById(R.id.mastercard_purchase_overlay_download_guide)
      .setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsManager.getInstance().logCouponClicked(getPurchasableItem());
        enterCouponCodeDialog();
      }
    });
    String aboutUrl = getString(R.string.mastercard_priceless_cities_about);
    Language language = getLanguage();
    Locale locale = language.getLocale();
    // The about-page template takes one argument: the language key, a dash, and the locale's
    // country in lower case. For example, a language with key "en" and locale country "GB" gives
    // "en-gb".
    aboutUrl = String.format(locale, aboutUrl, language.getKey() + "-" + locale.getCountry().toLowerCase(locale));
    // Final copy so the anonymous click listener can capture the URL, since aboutUrl itself is
    // reassigned above.
    final String finalAboutUrl = aboutUrl;
    // Use dark gray as primary color while the overlay is shown
    setPrimaryColor(ColorManager.getDark(ContextCompat.getColor(getActivity(), R.color.mastercard_dark_gray)));
    mMastercardOverlay.findViewById(R.id.mastercard_purchase_overlay_find_out_more)
      .setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(ActivityHelper.createExternalUrlIntent(finalAboutUrl));
      }
    });
    // The overlay brings its own toolbar with a close icon that routes to
    // onMastercardOverlayClosed. The activity app bar is hidden meanwhile and shown again when the
    // slide-out starts.
    Toolbar toolbar = (Toolbar) mMastercardOverlay.findViewById(R.id.mastercard_purchase_overlay_fake_app_bar);
    toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onMastercardOverlayClosed(guideId);
      }
    });
    getActivity().findViewById(R.id.garsavex_AppBar).setVisibility(View.GONE);
    mMastercardOverlay.setVisibility(View.VISIBLE);
    mMastercardOverlay.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.an_slide_in_bottom));
  }

  /**
   * Stores the current time as this guide's last-shown value, which is what suppresses future
   * overlays. The primary color and app bar come back at the start of the slide-out, and the
   * overlay becomes GONE only at its end, so it stays visible while animating.
   */
  private void onMastercardOverlayClosed(int guideId) {
    mMastercardOverlayVisible = false;
    DataController.getInstance().getUserSharedPreferences().
      setMastercardPricelessCityPurchaseOverlayLastShown(guideId, System.currentTimeMillis());
    Animation outAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.an_slide_out_bottom);
    outAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        setPrimaryColor(ColorManager.getDark(ContextCompat.getColor(getActivity(), R.color.color_primary)));
        (getActivity().findViewById(R.id.garsavex_AppBar)).setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        mMastercardOverlay.setVisibility(View.GONE);
      }
    });
    mMastercardOverlay.startAnimation(outAnimation);
  }

  /**
   * Returns true only when the press was used to close the overlay. mOriginalGuide is non-null in
   * that case, because the overlay is only scheduled when a guide was opened.
   */
  @Override
  public boolean onBackPressed() {
    boolean closed = false;
    if (mMastercardOverlayVisible) {
      onMastercardOverlayClosed(mOriginalGuide.getGuideId());
      closed = true;
    }
    return closed;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    PurchasableItem item = getMainPurchasableItem();
    Guide guide = item instanceof Guide ? (Guide) item : null;
    PackageDeal deal = item instanceof PackageDeal ? (PackageDeal) item : null;
    // Packages are told apart only by comparing coupon ids with integer resources; a deal matching
    // neither id counts as neither unlimited nor decoy here.
    boolean isUnlimitedPackage = deal != null &&
      getResources().getInteger(R.integer.unlimited_package_coupon_id) == deal.getCouponId();
    boolean isDecoyPackage = deal != null &&
      getResources().getInteger(R.integer.decoy_package_coupon_id) == deal.getCouponId();

    // Slot assignment example: a guide opening puts the single guide in slot 1, decoy in 2 and
    // unlimited in 3. A decoy opening gives decoy 1, unlimited 2, single 3. An unlimited opening
    // gives unlimited 1, decoy 2, single 3.
    View card1 = findViewById(R.id.product_card_1);
    View card2 = findViewById(R.id.product_card_2);
    View card3 = findViewById(R.id.product_card_3);
    mMastercardOverlay = getActivity().findViewById(R.id.mastercard_purchase_overlay);
    mSecondaryProductsHeader = findViewById(R.id.secondary_products_header);
    mSingleGuideCard = guide != null ? card1 : card3;
    mDecoyPackageCard = isDecoyPackage ? card1 : card2;
    mUnlimitedPackageCard = isUnlimitedPackage ? card1 : (isDecoyPackage ? card2 : card3);


    /** Single Guide Card **/
    mSingleGuideCard.setId(R.id.single_guide_card);
    mSingleGuideCard.setOnClickListener(this);
    mSingleGuideCardDescription = (TextView) mSingleGuideCard.findViewById(R.id.description);
    TextView title = (TextView) mSingleGuideCard.findViewById(R.id.title);
    mSingleGuideCardPrice = (TextView) mSingleGuideCard.findViewById(R.id.price);
    mSingleGuideCardPricePerGuide = (TextView) mSingleGuideCard.findViewById(R.id.price_per_guide);
    title.setText(R.string.guide_purchase_fragment_single_guide_title);
    // Only the unlimited card keeps the best-offer highlight; the single guide and decoy cards
    // hide it here.
    mSingleGuideCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);
    mSingleGuideCardProductInfo = (ImageView) mSingleGuideCard.findViewById(R.id.product_info);
    mSingleGuideCardProductInfo.setImageDrawable(mTintedProductInfoButtonDrawable);
    mSingleGuideCardProductInfo.setOnClickListener(this);


    /** Decoy Package Card **/
    mDecoyPackageCard.setId(R.id.decoy_package_card);
    mDecoyPackageCard.setOnClickListener(this);
    mDecoyPackageCardTitle = (TextView) mDecoyPackageCard.findViewById(R.id.title);
    mDecoyPackageCardDescription = (TextView) mDecoyPackageCard.findViewById(R.id.description);
    mDecoyPackageCardPrice = (TextView) mDecoyPackageCard.findViewById(R.id.price);
    mDecoyPackageCardPricePerGuide = (TextView) mDecoyPackageCard.findViewById(R.id.price_per_guide);
    mDecoyPackageCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);
    mDecoyPackageCardProductInfo = (ImageView) mDecoyPackageCard.findViewById(R.id.product_info);
    mDecoyPackageCardProductInfo.setImageDrawable(mTintedProductInfoButtonDrawable);
    mDecoyPackageCardProductInfo.setOnClickListener(this);


    /** Unlimited Package Card **/
    mUnlimitedPackageCard.setId(R.id.unlimited_package_card);
    mUnlimitedPackageCard.setOnClickListener(this);
    mUnlimitedPackageCardTitle = (TextView) mUnlimitedPackageCard.findViewById(R.id.title);
    mUnlimitedPackageCardDescription = (TextView) mUnlimitedPackageCard.findViewById(R.id.description);
    mUnlimitedPackageCardPrice = (TextView) mUnlimitedPackageCard.findViewById(R.id.price);
    mUnlimitedPackageCardPricePerGuide = (TextView) mUnlimitedPackageCard.findViewById(R.id.price_per_guide);
    mUnlimitedPackageBestOfferHighlight = (TextView) mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight);
    mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.VISIBLE);
    mUnlimitedPackageCardProductInfo = (ImageView) mUnlimitedPackageCard.findViewById(R.id.product_info);
    mUnlimitedPackageCardProductInfo.setImageDrawable(mTintedProductInfoButtonDrawable);
    mUnlimitedPackageCardProductInfo.setOnClickListener(this);


    /** Gift Unlimited Package Card **/
    mGiftUnlimitedPackageCard = findViewById(R.id.gift_unlimited_package_card);
    mGiftUnlimitedPackageCardTitle = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.title);
    mGiftUnlimitedPackageCardDescription = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.description);
    mGiftUnlimitedPackageCardPrice = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.price);
    mGiftUnlimitedPackageCardPricePerGuide = (TextView) mGiftUnlimitedPackageCard.findViewById(R.id.price_per_guide);
    mGiftUnlimitedPackageCardProductInfo = (ImageView) mGiftUnlimitedPackageCard.findViewById(R.id.product_info);
    mGiftUnlimitedPackageCardProductInfo.setImageDrawable(mTintedProductInfoButtonDrawable);
    mGiftUnlimitedPackageCardProductInfo.setOnClickListener(this);
    // The gift card starts hidden; updateViews shows it only when the unlimited package is linked
    // to the signed-in user and a guide was opened.
    mGiftUnlimitedPackageCard.setVisibility(View.GONE);
    mGiftUnlimitedPackageCard.setOnClickListener(this);


    /** End Product Cards **/
    mFreePreview = (Button) findViewById(R.id.free_preview);
    mFreePreview.setOnClickListener(this);
    mDeleteGuide = (Button) findViewById(R.id.delete_guide);
    mDeleteGuide.setOnClickListener(this);
    mPublisherBrandingBar = findViewById(R.id.GuidePurchaseFragment_PublisherBrandingBar);
    RelativeLayout generalControlsFooter = (RelativeLayout) findViewById(R.id.general_controls_footer);
    View guideControlsFooter = findViewById(R.id.guide_controls_footer);
    // The guide footer shows for guide openings except upgrades without deletion enabled. When it
    // is hidden, the general controls are centered instead of start-aligned.
    if (generalControlsFooter != null && guideControlsFooter != null) {
      boolean show = guide != null && (!mIsUpgrade || mEnableDeletion);
      guideControlsFooter.setVisibility(show ? View.VISIBLE : View.GONE);
      generalControlsFooter.setGravity(show ? Gravity.START : Gravity.CENTER);
    }
    // Package openings and guides without a main publisher hide the branding bar; otherwise the
    // publisher's default logo is shown.
    Publisher mainPublisher = guide != null ? guide.getMainPublisher() : Publisher.NONE;
    if (mainPublisher != Publisher.NONE) {
      (((ImageView) mPublisherBrandingBar.findViewById(R.id.PublisherBrandLogo))).setImageResource(DecorationHelper.getPublisherDefaultLogoResId(mainPublisher));
    } else {
      mPublisherBrandingBar.setVisibility(View.GONE);
    }
    // Views are filled before impressions are logged and coupons are checked, so the first render
    // uses whatever prices and list state are already cached.
    updateViews();
    GuideDataModel existingGuide = guide != null ?
      GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mTransientGuide.getGuideId()) : null;
    // Impressions are logged only on first creation, with no saved state. A guide counts when its
    // list entry is not value or is linked to another user; a package counts when the signed-in
    // user has not purchased it.
    if (savedInstanceState == null && existingGuide != null && (!existingGuide.isValue() ||
      existingGuide.getLinkedUserId() != UserAccountManager.getInstance().getSignedInUserId())) {
      AnalyticsManager.getInstance().logGuideImpression(getTransientGuide(), getScreenView());
    } else if (deal != null && savedInstanceState == null && !GuideManager.getInstance().getCurrentPackageList().
      isPurchased(deal.getCouponId(), UserAccountManager.getInstance().getSignedInUserId())) {
      AnalyticsManager.getInstance().logPackageDealImpression(getPackageDeal(), getScreenView());
    }
    // When the gift path is enabled only the gift package is checked for a valid coupon. Otherwise
    // each of the unlimited and decoy originals is checked unless checkForPreAppliedCoupons
    // already handled it.
    if (isGiftUnlimitedPackageEnabled()) {
      sendHasValidCouponRequest(mOriginalGiftUnlimitedPackage, null, false);
    } else {
      if (mOriginalUnlimitedPackage != null && !checkForPreAppliedCoupons(mOriginalUnlimitedPackage)) {
        sendHasValidCouponRequest(mOriginalUnlimitedPackage, null, false);
      }

      if (mOriginalDecoyPackage != null && !checkForPreAppliedCoupons(mOriginalDecoyPackage)) {
        sendHasValidCouponRequest(mOriginalDecoyPackage, null, false);
      }
    }
    // The overlay is scheduled only for English or German guides whose location id appears in the
    // integer-array resource, and only while the server config does not blacklist the given
    // chapter. Arrays.binarySearch requires that array to be sorted in ascending order.
    if (mOriginalGuide != null && (getLanguage() == Language.en || getLanguage() == Language.de) &&
      Arrays.binarySearch(getResources().getIntArray(R.array.mastercard_priceless_cities), mOriginalGuide.getLocationId()) >= 0 &&
      !AppState.getInstance().getServerConfig().isChapterBlacklisted(1000000612)) {
      // After a 2.5 second delay the runnable re-checks isAdded and isViewDestroyed, because the
      // user may have left the screen in the meantime.
      mContentView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isAdded() || isViewDestroyed()) {
            return;
          }
          showMastercardOverlay(mOriginalGuide.getGuideId());
        }
      }, 2500);
    }
    return mContentView;
  }

  /**
   * Blurs the cover on phones, and on other form factors when the configuration orientation value
   * equals one of the listed portrait constants; otherwise it returns null.
   */
  @Override
  protected BitmapTransformation getCoverImageTransformation() {
    BitmapTransformation result = null;
    int orientation = getResources().getConfiguration().orientation;
    if (DeviceInfo.getFormFactor() == FormFactor.PHONE || orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
      orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ||
      orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ||
      orientation == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT) {
      result = new BlurTransformation(getApplicationContext());
    }
    return result;
  }

  /**
   * Drops the card and button references with the view. updateViews dereferences these fields, so
   * it needs a view created by onCreateView.
   */
  @Override
  public void onDestroyView() {
    mPurchaseButton = null;
    mPublisherBrandingBar = null;
    mSingleGuideCard = null;
    mSingleGuideCardDescription = null;
    mSingleGuideCardPrice = null;
    mSingleGuideCardPricePerGuide = null;
    mUnlimitedPackageCard = null;
    mUnlimitedPackageCardTitle = null;
    mUnlimitedPackageCardDescription = null;
    mUnlimitedPackageCardPrice = null;
    mUnlimitedPackageCardPricePerGuide = null;
    mGiftUnlimitedPackageCard = null;
    mGiftUnlimitedPackageCardTitle = null;
    mGiftUnlimitedPackageCardDescription = null;
    mGiftUnlimitedPackageCardPrice = null;
    mGiftUnlimitedPackageCardPricePerGuide = null;
    mGiftUnlimitedPackageCardProductInfo = null;
    mDecoyPackageCard = null;
    mDecoyPackageCardTitle = null;
    mDecoyPackageCardDescription = null;
    mDecoyPackageCardPrice = null;
    mDecoyPackageCardPricePerGuide = null;
    mDeleteGuide = null;
    mFreePreview = null;
    super.onDestroyView();
  }

  /**
   * Upgrade or purchase screen for guides, package purchase for deals, and null for any other
   * item; onStart logs whichever applies.
   */
  @Override
  protected ScreenView getScreenView() {
    PurchasableItem item = getMainPurchasableItem();
    return item instanceof Guide ? (mIsUpgrade ?
      StaticScreenView.GUIDE_UPGRADE :
      StaticScreenView.GUIDE_PURCHASE) :
      item instanceof PackageDeal ? StaticScreenView.PACKAGE_PURCHASE : null;
  }

  @Override
  public void onDestroy() {
    mTintedProductInfoButtonDrawable = null;
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * Only a package purchase marks the screen stale. A visible fragment renders at once, and a
   * hidden one catches up in onResume.
   */
  public void onEventMainThread(ItemPurchasedEvent event) {
    mShouldRefresh = event.getType().equals(PackageDeal.class);
    if (mShouldRefresh && getUserVisibleHint()) {
      updateViews();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mShouldRefresh) {
      updateViews();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    AnalyticsManager.getInstance().logScreenView(getScreenView());
  }

  /**
   * Leaving the screen closes the first-check window, so a later handlePendingRestore no longer
   * prompts.
   */
  @Override
  public void onStop() {
    super.onStop();
    mIsFirstPendingRestoreCheck = false;
  }

  /**
   * Builds the has-valid coupon query for the current purchasable item. Guides pass their own
   * language, guide id and in-app id; packages pass the screen language, 0 in the id slot and the
   * deal's in-app id; any other item yields null.
   */
  @Override
  protected CouponRequest onCreateHasValidRequest() {
    PurchasableItem item = getPurchasableItem();

    CouponRequest request = null;
    if (item instanceof Guide) {
      Guide guide = (Guide) item;
      request = new CouponRequest(getApplicationContext(), guide.getLanguage(),
        CouponRequest.CouponRequestType.HAS_VALID, guide.getGuideId(), guide.getInAppProductId(), null);
    } else if (item instanceof PackageDeal) {
      PackageDeal deal = (PackageDeal) item;
      request = new CouponRequest(getApplicationContext(), getLanguage(),
        CouponRequest.CouponRequestType.HAS_VALID, 0, deal.getInAppProductId(), null);
    }
    return request;
  }

  /**
   * True when the cached coupon response for the main item's in-app id has an OK API status and is
   * not marked never-redeem. A missing response counts as no free coupon. Callers use it to hide
   * the free preview, skip the overlay, label the single card free and choose the purchase path.
   */
  private boolean hasValidCouponGuideForFree() {
    CouponResponse response = getValidCouponResponse(getMainPurchasableItem().getInAppProductId());
    return response != null && response.isApiStatusOK() && !response.isNeverRedeem();
  }

  /**
   * Recomputes all cards from current state and runs many times: on creation, on price arrival,
   * and on purchase, acquire, restore and list events. It first derives, per product, whether the
   * store reports a purchase date and whether the server list links it to the signed-in user. Each
   * card then becomes hidden, labelled as owned or free, priced, or left waiting with its in-app
   * id queued for lookup.
   */
  @SuppressLint("SetTextI18n")
  @Override
  protected void updateViews() {
    // item is the main purchasable as a Guide or null. discountedItem is the current purchasable
    // Guide, which may be a discounted clone, falling back to item.
    PurchasableItem item = (getMainPurchasableItem()) instanceof Guide ?
      (Guide) getMainPurchasableItem() : null;
    GuideDataModel existingGuide = getGuideDataModel();

    PurchasableItem discountedItem = getGuide();

    PackageDeal packageDeal = getPackageDeal();
    boolean isUnlimitedPackage = packageDeal != null &&
      getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();
    boolean isDecoyPackage = packageDeal != null &&
      getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();
    if (discountedItem == null) {
      discountedItem = item;
    }
    PackageDataModel decoyPackageDataModel = getDecoyPackageDataModel();
    PackageDeal decoyPackage = getDecoyPackage();
    PackageDataModel unlimitedPackageDataModel = getUnlimitedPackageDataModel();
    PackageDeal unlimitedPackage = getUnlimitedPackage();
    PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
    long signedUserId = UserAccountManager.getInstance().getSignedInUserId();
    InAppPurchaseInformation singleGuideInAppPurchaseInfo = discountedItem != null ?
      mInAppPurchaseInfo.get((discountedItem).getInAppProductId()) : null;
    InAppPurchaseInformation decoyInAppPurchaseInfo = decoyPackage != null ?
      mInAppPurchaseInfo.get(decoyPackage.getInAppProductId()) : null;
    InAppPurchaseInformation unlimitedPackageInAppPurchaseInfo = unlimitedPackage != null ?
      mInAppPurchaseInfo.get(unlimitedPackage.getInAppProductId()) : null;
    InAppPurchaseInformation giftUnlimitedPackageInAppPurchaseInfo = giftUnlimitedPackage != null ?
      mInAppPurchaseInfo.get(giftUnlimitedPackage.getInAppProductId()) : null;
    // A guide is available only when its list entry is value and linked to the signed-in user.
    // Packages only need the link. Bought means the cached store record has a purchase date.
    boolean isBought = singleGuideInAppPurchaseInfo != null && singleGuideInAppPurchaseInfo.getPurchaseDate() != null;
    boolean isAvailable = existingGuide != null && existingGuide.isValue() &&
      existingGuide.getLinkedUserId() == signedUserId;
    boolean isValidCoupon = hasValidCouponGuideForFree();
    boolean isDecoyPackageBought = decoyInAppPurchaseInfo != null &&
      decoyInAppPurchaseInfo.getPurchaseDate() != null;
    boolean isDecoyPackageAvailable = decoyPackageDataModel != null &&
      decoyPackageDataModel.getLinkedUserId() == signedUserId;
    boolean isUnlimitedPackageBought = unlimitedPackageInAppPurchaseInfo != null &&
      unlimitedPackageInAppPurchaseInfo.getPurchaseDate() != null;
    boolean isUnlimitedPackageAvailable = unlimitedPackageDataModel != null &&
      unlimitedPackageDataModel.getLinkedUserId() == signedUserId;

    // The delete button needs a guide opening, an upgrade and deletion enabled; any missing
    // condition hides it.
    mDeleteGuide.setVisibility(item == null || !mIsUpgrade || !mEnableDeletion ? View.GONE : View.VISIBLE);
    // The free preview is offered only when nothing already grants the guide: no unlimited package
    // for the user, not an upgrade, not available, not bought and no free coupon.
    mFreePreview.setVisibility(item != null && !isUnlimitedPackageAvailable && !mIsUpgrade && !isAvailable &&
      !isBought && !isValidCoupon ? View.VISIBLE : View.GONE);
    View enterCouponButton = getCouponButton();
    if (enterCouponButton != null) {
      // The coupon button, and the restore button below with the same condition, hide once the
      // opened offer is covered. For example, a guide opening with a valid free coupon hides both,
      // and a decoy opening whose decoy is linked to the user hides both.
      enterCouponButton.setVisibility(!((discountedItem != null && (isAvailable || isBought ||
        isValidCoupon)) || (isUnlimitedPackage && (isUnlimitedPackageAvailable || isUnlimitedPackageBought)) ||
        (isDecoyPackage && (isDecoyPackageAvailable || isDecoyPackageBought))) ? View.VISIBLE : View.GONE);
    }
    View restorePurchaseButton = getRestorePurchaseButton();
    if (restorePurchaseButton != null) {
      restorePurchaseButton.setVisibility(!((discountedItem != null && (isAvailable || isBought ||
        isValidCoupon)) || (isUnlimitedPackage && (isUnlimitedPackageAvailable || isUnlimitedPackageBought)) ||
        (isDecoyPackage && (isDecoyPackageAvailable || isDecoyPackageBought))) ? View.VISIBLE : View.GONE);
    }
    // Cards whose store details are still missing add their in-app id here; the list goes to
    // updateInAppPurchaseInformation at the end.
    List<String> inAppProductIds = new ArrayList<>(3);

    mSingleGuideCardDescription.setText(item != null ? ((Guide) item).getTitle() : "");

    mDecoyPackageCardTitle.setText(getString(R.string.guide_purchase_decoy_package_title));
    if (decoyPackage != null) {
      mDecoyPackageCardDescription.setText(decoyPackage.getProductSubtitle());
    }
    mUnlimitedPackageCardTitle.setText(getString(R.string.guide_purchase_unlimited_package_title));
    if (unlimitedPackage != null) {
      mUnlimitedPackageCardDescription.setText(unlimitedPackage.getProductSubtitle());
    }
    if (giftUnlimitedPackage != null) {
      mGiftUnlimitedPackageCardTitle.setText(giftUnlimitedPackage.getProductTitle());
      mGiftUnlimitedPackageCardDescription.setText(giftUnlimitedPackage.getProductSubtitle());
    }

    // All card prices are formatted with FLOOR rounding, so displayed amounts round down rather
    // than to the nearest value.
    RoundingMode floorRounding = RoundingMode.FLOOR;
    int visibleCardCount = 3;
    // The single guide card branches: hidden for an opened package the user already owns, the
    // "purchased" label when available, the free label when bought or free by coupon, a price when
    // known, and otherwise a lookup request.
    if (discountedItem == null && ((isDecoyPackage && (isDecoyPackageAvailable || isDecoyPackageBought)) ||
      (isUnlimitedPackage && (isUnlimitedPackageAvailable || isUnlimitedPackageBought)))) {
      mSingleGuideCard.setVisibility(View.GONE);
      visibleCardCount--;
    } else if (isAvailable || isBought || isValidCoupon) {
      mSingleGuideCardPricePerGuide.setText(getString(isAvailable ? R.string.package_deal_purchased :
        R.string.data_mgmt_upgrade_button_free_price));
      mSingleGuideCardPrice.setVisibility(View.GONE);
    } else if (discountedItem == null || singleGuideInAppPurchaseInfo != null) {
      // A package opening has no guide, so a fixed 1.99 in the store currency is shown. With a
      // guide, this branch only runs once its store info is cached.
      double singleGuidePrice = discountedItem != null ?
        singleGuideInAppPurchaseInfo.getUnformattedPrice() : 1.99;
      String currencyCode = getStoreCurrencyCode();
      // If neither cached store data nor the preference supplies a currency, the price texts are
      // left as they were.
      if (currencyCode != null) {
        String singleGuidePriceText = PriceDecorationHelper.formatPrice(singleGuidePrice, currencyCode, floorRounding, true);
        mSingleGuideCardPrice.setText(getString(R.string.guide_purchase_price_total_template, singleGuidePriceText));
        mSingleGuideCardPricePerGuide.setText(singleGuidePriceText + " / " +
          getString(R.string.data_mgmt_download_guide));
      }

    } else {
      inAppProductIds.add((discountedItem).getInAppProductId());
    }


    // The decoy card hides when no decoy deal exists, or, unless a decoy was opened, when the
    // guide or the opened unlimited package is already covered for the user.
    if (decoyPackage == null || (!isDecoyPackage && ((discountedItem != null && (isAvailable || isBought || isValidCoupon)) ||
      (isUnlimitedPackage && (isUnlimitedPackageAvailable || isUnlimitedPackageBought))))) {
      mDecoyPackageCard.setVisibility(View.GONE);
      visibleCardCount--;
    } else if (isDecoyPackageAvailable || isDecoyPackageBought) {
      mDecoyPackageCardPricePerGuide.setText(getString(isDecoyPackageAvailable ? R.string.package_deal_purchased :
        R.string.data_mgmt_upgrade_button_free_price));
      mDecoyPackageCardPrice.setVisibility(View.GONE);
      // The card stays clickable only while the decoy is bought in the store but not yet linked to
      // the signed-in user.
      mDecoyPackageCard.setClickable(!isDecoyPackageAvailable);
    } else if (decoyInAppPurchaseInfo != null || (mIsMiniapp && decoyPackage.getPrice() != 0.0 &&
      decoyPackage.getCurrency() != null)) {
      double decoyPackagePrice = decoyInAppPurchaseInfo != null ?
        decoyInAppPurchaseInfo.getUnformattedPrice() : (mIsMiniapp ?
        decoyPackage.getPrice() : 0.0);
      String currencyCode = decoyInAppPurchaseInfo != null ? decoyInAppPurchaseInfo.getCurrencyCode() :
        (mIsMiniapp ? decoyPackage.getCurrency() : getStoreCurrencyCode());
      mDecoyPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template,
        (PriceDecorationHelper.formatPrice(decoyPackagePrice, currencyCode, floorRounding, true))));
      // The per-guide price divides the total by the deal's uses per client. For example, 9.99
      // over 5 uses is 1.998, shown as 1.99 after FLOOR rounding.
      mDecoyPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(decoyPackagePrice /
        decoyPackage.getUsesPerClient(), currencyCode, floorRounding, true) + " / " + getString(R.string.data_mgmt_download_guide));

    } else {
      inAppProductIds.add(decoyPackage.getInAppProductId());
    }

    // Same rules as the decoy card: hidden when there is no deal or, unless unlimited was opened,
    // when the guide or the opened decoy already covers the user.
    if (unlimitedPackage == null || (!isUnlimitedPackage && ((discountedItem != null && (isAvailable || isBought ||
      isValidCoupon)) || (isDecoyPackage && (isDecoyPackageAvailable || isDecoyPackageBought))))) {
      mUnlimitedPackageCard.setVisibility(View.GONE);
      visibleCardCount--;
    } else if (isUnlimitedPackageAvailable || isUnlimitedPackageBought) {
      mUnlimitedPackageCardPricePerGuide.setText(getString(isUnlimitedPackageAvailable ? R.string.package_deal_purchased :
        R.string.data_mgmt_upgrade_button_free_price));
      mUnlimitedPackageCardPrice.setVisibility(View.GONE);
      mUnlimitedPackageCard.findViewById(R.id.best_offer_highlight_container).setVisibility(View.GONE);
      mUnlimitedPackageCard.setClickable(!isUnlimitedPackageAvailable);
    } else if (unlimitedPackageInAppPurchaseInfo != null || (mIsMiniapp && unlimitedPackage.getPrice()
      != 0.0 && unlimitedPackage.getCurrency() != null)) {
      double unlimitedPackagePrice = unlimitedPackageInAppPurchaseInfo != null ?
        unlimitedPackageInAppPurchaseInfo.getUnformattedPrice() : (mIsMiniapp ?
        unlimitedPackage.getPrice() : 0.0);
      String currencyCode = unlimitedPackageInAppPurchaseInfo != null ?
        unlimitedPackageInAppPurchaseInfo.getCurrencyCode() :
        (mIsMiniapp ? unlimitedPackage.getCurrency() : getStoreCurrencyCode());
      // The unlimited per-guide price divides by mDiscountCalculationGuideCount instead of the
      // deal's uses per client.
      double unlimitedPackagePricePerGuide = unlimitedPackagePrice / mDiscountCalculationGuideCount;

      // The total price cancels out, so the percentage depends only on the guide count: 100 × (1 −
      // 1/count), truncated by the int cast. For example, a count of 200 gives 99.5, shown as 99.
      mUnlimitedPackageBestOfferHighlight.setText(getString(R.string.guide_purchase_best_offer_highlight_text,
        "" + ((int) (100 * (1.0 - unlimitedPackagePricePerGuide /
        unlimitedPackagePrice)))));
      mUnlimitedPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template,
        PriceDecorationHelper.formatPrice(unlimitedPackagePrice, currencyCode, floorRounding, true)));
      mUnlimitedPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(unlimitedPackagePricePerGuide,
        currencyCode, floorRounding, true) + " / " + getString(R.string.data_mgmt_download_guide));
    } else {
      inAppProductIds.add(unlimitedPackage.getInAppProductId());
    }

    // The gift card shows only when a gift deal exists, the unlimited package is linked to the
    // signed-in user, and a guide was opened; every other case hides it and lowers the count.
    if (giftUnlimitedPackage == null || !isUnlimitedPackageAvailable || mOriginalGuide == null ||
      giftUnlimitedPackage == null) {
      visibleCardCount--;
      mGiftUnlimitedPackageCard.setVisibility(View.GONE);
    } else if (giftUnlimitedPackageInAppPurchaseInfo == null) {
      mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
      inAppProductIds.add(giftUnlimitedPackage.getInAppProductId());
    } else {
      mGiftUnlimitedPackageCard.setVisibility(View.VISIBLE);
      double unlimitedPackagePrice = giftUnlimitedPackageInAppPurchaseInfo.getUnformattedPrice();
      String currencyCode = getStoreCurrencyCode();
      double unlimitedPackagePricePerGuide = unlimitedPackagePrice / mDiscountCalculationGuideCount;

      mGiftUnlimitedPackageCardPrice.setText(getString(R.string.guide_purchase_price_total_template,
        PriceDecorationHelper.formatPrice(unlimitedPackagePrice, currencyCode, floorRounding, true)));
      mGiftUnlimitedPackageCardPricePerGuide.setText(PriceDecorationHelper.formatPrice(unlimitedPackagePricePerGuide,
        currencyCode, floorRounding, true) + " / " + getString(R.string.data_mgmt_download_guide));
    }

    // When the opened offer is already covered, only the gift card can get discount decoration.
    // Otherwise the guide, decoy and unlimited originals are passed to decorateDiscountViews.
    if ((discountedItem != null && (isAvailable || isBought || isValidCoupon)) ||
      (isUnlimitedPackage && (isUnlimitedPackageAvailable || isUnlimitedPackageBought)) ||
      (isDecoyPackage && (isDecoyPackageAvailable || isDecoyPackageBought))) {
      if (giftUnlimitedPackage != null) {
        decorateDiscountView(mOriginalGiftUnlimitedPackage, getDiscountedPurchasableItem(
          mOriginalGiftUnlimitedPackage.getInAppProductId()));
      }
    } else {
      decorateDiscountViews(Arrays.asList((PurchasableItem) mOriginalGuide,
        (PurchasableItem) mOriginalDecoyPackage, (PurchasableItem) mOriginalUnlimitedPackage));
    }

    // visibleCardCount starts at 3 and drops once for each hidden card, the gift card included;
    // the secondary header hides only when the count equals zero.
    if (visibleCardCount == 0) {
      mSecondaryProductsHeader.setVisibility(View.GONE);
    }
    updateInAppPurchaseInformation(inAppProductIds);

    // Only the guide coupon is checked here; package coupons are checked in onCreateView.
    if (discountedItem != null && (!isAvailable && !isValidCoupon)) {
      // Skipped while a dialog is showing or another has-valid request is running, so repeated
      // renders do not stack coupon requests. The guide deeplink code wins over the universal one.
      if (!getDialogManager().isShowingDialog() && !isHasValidRequestInProgress()) {
        sendHasValidCouponRequest(discountedItem, mDeeplinkCouponCode != null ? mDeeplinkCouponCode : mDeeplinkUniversalCouponCode, false);
      }
    }
  }

  /**
   * Returns the currency of the first non-null cached store entry. HashMap iteration order is
   * unspecified, so which entry counts as first is not fixed. With an empty cache it falls back to
   * the preferred-currency preference, which may be null.
   */
  private String getStoreCurrencyCode() {
    for (InAppPurchaseInformation inAppInfo : mInAppPurchaseInfo.values()) {
      if (inAppInfo != null) {
        return inAppInfo.getCurrencyCode();
      }
    }
    return DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
  }

  /**
   * Shows the original price struck through next to the discounted price in the accent color, on
   * the card that matches the discounted item's kind, and sets a discounted per-guide text. It
   * returns early on null input and changes nothing unless both prices are non-zero and a card
   * matched.
   */
  @Override
  protected void decorateDiscountView(PurchasableItem original, PurchasableItem discounted) {
    if (original == null || discounted == null) {
      return;
    }
    InAppPurchaseInformation originalInAppPurchaseInformation = mInAppPurchaseInfo.get(original.getInAppProductId());
    InAppPurchaseInformation discountedInAppPurchaseInformation = mInAppPurchaseInfo.get(discounted.getInAppProductId());
    Guide discountedGuide = discounted instanceof Guide ? (Guide) discounted : null;
    PackageDeal discountedPackageDeal = discounted instanceof PackageDeal ? (PackageDeal) discounted : null;
    boolean isUnlimitedPackage = discountedPackageDeal != null &&
      getResources().getInteger(R.integer.unlimited_package_coupon_id) == discountedPackageDeal.getCouponId();
    boolean isDecoyPackage = discountedPackageDeal != null &&
      getResources().getInteger(R.integer.decoy_package_coupon_id) == discountedPackageDeal.getCouponId();
    boolean isGiftUnlimitedPackage = discountedPackageDeal != null &&
      getResources().getInteger(R.integer.gift_unlimited_package_coupon_id) == discountedPackageDeal.getCouponId();
    // Cached store prices win. Only the three known package kinds fall back to the deal's own
    // price; anything else falls back to 0, which skips decoration. A discounted package clone
    // without store info has its price set to 0.0 by getDiscountedPurchasableItemClone, so it is
    // not decorated either.
    double originalPrice = originalInAppPurchaseInformation != null ? originalInAppPurchaseInformation.getUnformattedPrice() :
      ((isUnlimitedPackage || isDecoyPackage || isGiftUnlimitedPackage) ? ((PackageDeal) original).getPrice() : 0.0);
    double discountPrice = discountedInAppPurchaseInformation != null ? discountedInAppPurchaseInformation.getUnformattedPrice() :
      ((isUnlimitedPackage || isDecoyPackage || isGiftUnlimitedPackage) ? ((PackageDeal) discounted).getPrice() : 0.0);
    // Unlike the card prices, which use getStoreCurrencyCode, this uses only the
    // preferred-currency preference, with "EUR" when it is unset.
    String storeCurrencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
    if (storeCurrencyCode == null) {
      storeCurrencyCode = "EUR";
    }

    // Possible views
    TextView pricePerGuideTextView = null;
    TextView totalPriceTextView = null;

    if (discountedGuide != null) {
      pricePerGuideTextView = mSingleGuideCardPricePerGuide;
    } else if (isUnlimitedPackage) {
      pricePerGuideTextView = mUnlimitedPackageCardPricePerGuide;
    } else if (isDecoyPackage) {
      pricePerGuideTextView = mDecoyPackageCardPricePerGuide;
    } else if (isGiftUnlimitedPackage) {
      pricePerGuideTextView = mGiftUnlimitedPackageCardPricePerGuide;
    }
    if (discountedGuide != null) {
      totalPriceTextView = mSingleGuideCardPrice;
    } else if (isUnlimitedPackage) {
      totalPriceTextView = mUnlimitedPackageCardPrice;
    } else if (isDecoyPackage) {
      totalPriceTextView = mDecoyPackageCardPrice;
    } else if (isGiftUnlimitedPackage) {
      totalPriceTextView = mGiftUnlimitedPackageCardPrice;
    }

    if (originalPrice != 0 && discountPrice != 0 && pricePerGuideTextView != null && totalPriceTextView != null) {
      String formattedOriginalPrice = PriceDecorationHelper.formatPrice(
        originalPrice, storeCurrencyCode, RoundingMode.FLOOR, true);
      String formattedDiscountPrice = PriceDecorationHelper.formatPrice(
        discountPrice, storeCurrencyCode, RoundingMode.FLOOR, true);
      // Example: original "€4" and discount "€2" give "  €4  €2", 8 characters long. The
      // strikethrough covers indices 1 to 5, " €4 ", and the color span covers 6 to 8, the "€2".
      String priceText = "  " + formattedOriginalPrice + "  " + formattedDiscountPrice;
      int color = ContextCompat.getColor(getActivity(), R.color.color_accent_secondary);
      SpannableStringBuilder text = new SpannableStringBuilder(priceText);
      text.setSpan(new StrikethroughSpan(), 1, priceText.length() - formattedDiscountPrice.length() - 1,
        Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      text.setSpan(new ForegroundColorSpan(color), priceText.length() - formattedDiscountPrice.length(),
        priceText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      totalPriceTextView.setText(text, TextView.BufferType.EDITABLE);
      pricePerGuideTextView.setTextColor(color);
      if (discountedGuide != null) {
        pricePerGuideTextView.setText(formattedDiscountPrice + " / " + getString(R.string.data_mgmt_download_guide));
      } else {
        // Package per-guide prices divide by mDiscountCalculationGuideCount for unlimited and gift
        // deals and by the deal's uses per client for the decoy.
        pricePerGuideTextView.setText(
          PriceDecorationHelper.formatPrice(discountPrice / (isUnlimitedPackage || isGiftUnlimitedPackage ?
            mDiscountCalculationGuideCount :
            discountedPackageDeal.getUsesPerClient()), storeCurrencyCode, RoundingMode.FLOOR, true) + " / " +
            getString(R.string.data_mgmt_download_guide));
      }
    }
  }

  /**
   * Looks up the cached store details of the current purchasable item, which may be a discounted
   * clone with its own in-app id; returns null until those details arrive.
   */
  @Override
  protected InAppPurchaseInformation getInAppPurchaseInfo() {
    return mInAppPurchaseInfo.get(getPurchasableItem().getInAppProductId());
  }

  /**
   * Null or empty results are only logged. After super handles them, a detached fragment stops
   * here, since the resource and view calls in updateViews need an attached fragment.
   */
  @Override
  public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInformationList) {
    if (inAppPurchaseInformationList == null || inAppPurchaseInformationList.isEmpty()) {
      TwLog.w(getClass(), "Could not retrieve in-app purchase information!");
      return;
    }
    super.onInAppInformationRetrieved(inAppPurchaseInformationList);
    if (!isAdded()) {
      TwLog.w(getClass(), "Fragment already detached from Activity!");
      return;
    }
    PackageDeal unlimitedPackage = getUnlimitedPackage();
    PackageDeal decoyPackage = getDecoyPackage();
    PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
    Guide singleGuide = getGuide();
    // Each entry is cached by in-app id, and its formatted price is copied onto the first matching
    // model: single guide, unlimited, decoy, then gift. One updateViews follows after the whole
    // list.
    for (InAppPurchaseInformation info : inAppPurchaseInformationList) {
      mInAppPurchaseInfo.put(info.getInAppProductId(), info);
      if (singleGuide != null && info.getInAppProductId().equals(singleGuide.getInAppProductId())) {
        getTransientGuide().setFormattedPrice(info.getPrice());
      } else if (unlimitedPackage != null && info.getInAppProductId().equals(unlimitedPackage.getInAppProductId())) {
        unlimitedPackage.setFormattedPrice(info.getPrice());
      } else if (decoyPackage != null && info.getInAppProductId().equals(decoyPackage.getInAppProductId())) {
        decoyPackage.setFormattedPrice(info.getPrice());
      } else if (giftUnlimitedPackage != null && info.getInAppProductId().equals(giftUnlimitedPackage.getInAppProductId())) {
        giftUnlimitedPackage.setFormattedPrice(info.getPrice());
      }
    }
    updateViews();
  }

  @Override
  public void refreshAfterPurchase(Bundle extras) {
    Guide guide = getGuide();
    if (guide != null) {
      int type = extras.getInt("GuideBillingRefreshAfterPurchase_Message");
      // 22: the free guide was deleted after a repurchase; 25: the download is complete
      if (type == 22) {
        // Runs the deletion follow-up on the shared thread-pool executor instead of the default
        // serial one.
        new OnGuideDeletedTask(guide, (AbstractFragmentActivity) getActivity()).
          executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else if (type == 25) {
        setDownloadFinished(true);
        // While the interstitial is showing, the cover flow and finish are left to onAdClosed,
        // which reads mIsDownloadFinished set just above.
        boolean interstitialShown = mInterstitial != null && mInterstitial.isShown();
        // Upgrades stay in place; only first downloads open the cover flow for the guide.
        if (!mIsUpgrade && !interstitialShown) {
          startActivity(ActivityHelper.createCoverflowIntent(this, guide));
        }
        if (!interstitialShown) {
          // The advertisement prompt appears only for value guides when the post-download dialog
          // fragment will not show. Its message depends on whether a coupon code was recorded for
          // the original guide.
          if (GuideManager.getInstance().getCurrentGuideList().isValue(mTransientGuide.getGuideId()) &&
            !MastercardAustriaPostDownloadDialogFragment.shouldShow(mTransientGuide)) {
            AppPrompter.showTripcloudAdvertisement(getActivity(), getString(getCouponCode(mOriginalGuide.getInAppProductId()) != null ?
              R.string.tripcloud_advertisement_message_guide_coupon_redemption :
              R.string.tripcloud_advertisement_message_guide_purchase));
          }
          getActivity().finish();
        }
      }
    }
  }

  /**
   * Every click first needs a connection, passing the offline message to
   * isInternetConnectionAvailable; super.onClick then runs before the card-specific handling.
   */
  @Override
  public void onClick(View v) {
    if (!isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
      return;
    }
    super.onClick(v);
    PurchasableItem item = getMainPurchasableItem() instanceof Guide ?
      (Guide) getMainPurchasableItem() : null;
    PurchasableItem discountedItem = getGuide();
    PackageDeal packageDeal = getPackageDeal();
    if (discountedItem == null) {
      discountedItem = item;
    }
    switch (v.getId()) {
      case R.id.free_preview:
        if (discountedItem != null) {
          setPurchasableItem(discountedItem);
          AnalyticsManager.getInstance().logPreviewClicked((Guide) discountedItem);
          // A free preview acquires the transient guide with false as the third argument and the
          // coupon and discounted coupon ids keyed by the original guide's in-app id.
          GuideManager.getInstance().acquireGuideAsync(getTransientGuide(), UserAccountManager.getInstance().
              getSignedInUser(), false, LocationManager.getInstance().getLastKnownLocation(),
            mInAppPurchaseInfo.get((discountedItem).getInAppProductId()), getCouponId(
              mOriginalGuide.getInAppProductId()), getDiscountedCouponId(mOriginalGuide.getInAppProductId()));
        } else {
          showGenericErrorToast();
        }
        break;
      case R.id.single_guide_card:
        // With no guide opened, the single guide card leads to guide search and closes this
        // screen.
        if (item == null) {
          startActivity(SearchGuidesActivity.newIntent(getActivity()));
          finish();
          return;
        }
        setPurchasableItem(discountedItem);
        if (mIsUpgrade) {
          AnalyticsManager.getInstance().logUpgradeClicked((Guide) discountedItem);
        } else {
          AnalyticsManager.getInstance().logPurchaseClicked(discountedItem);
        }
        // A pending paid restore asks to confirm the download. A valid free coupon goes straight
        // to startPurchase, and everything else goes to store billing.
        boolean pendingRestore = isPendingPaidRestore();
        if (hasValidCouponGuideForFree() || pendingRestore) {
          if (pendingRestore) {
            confirmDownloadDialog(getString(R.string.restore_purchase_fragment_download_prompt,
              ((Guide) discountedItem).getTitle()), false);
          } else {
            startPurchase((Guide) discountedItem);
          }
        } else {
          startMarketBilling(discountedItem);
        }
        break;
      case R.id.decoy_package_card: {
        // The opened deal is used when it is the decoy; otherwise getDecoyPackage supplies it,
        // possibly as a discounted clone.
        PackageDeal decoyPackage = packageDeal != null && packageDeal.getCouponId() ==
          getResources().getInteger(R.integer.decoy_package_coupon_id) ? packageDeal : null;
        if (decoyPackage == null) {
          decoyPackage = getDecoyPackage();
        }
        if (decoyPackage != null) {
          setPurchasableItem(decoyPackage);
          addPackageMobileSale(decoyPackage);
        } else {
          showGenericErrorToast();
        }
        break;
      }
      case R.id.unlimited_package_card: {
        // Same choice as the decoy card: the opened deal when it is the unlimited package,
        // otherwise getUnlimitedPackage.
        PackageDeal unlimitedPackage = packageDeal != null && packageDeal.getCouponId() ==
          getResources().getInteger(R.integer.unlimited_package_coupon_id) ? packageDeal : null;
        if (unlimitedPackage == null) {
          unlimitedPackage = getUnlimitedPackage();
        }
        if (unlimitedPackage != null) {
          setPurchasableItem(unlimitedPackage);
          addPackageMobileSale(unlimitedPackage);
        } else {
          showGenericErrorToast();
        }
        break;
      }
      // All four info buttons share the product_info id, so the clicked view reference picks the
      // card. The dialog opens only when both title and description are non-empty.
      case R.id.product_info:
        String title = null;
        String description = null;
        if (v == mSingleGuideCardProductInfo) {
          if (item != null) {
            title = ((Guide) item).getTitle();
          } else {
            title = getString(R.string.guide_purchase_fragment_single_guide_title);
          }
          if (item != null) {
            description = getGuideDescription(((Guide) item).getProductType());
          } else {
            // Without a guide, the generic description quotes the communicated guide count
            // followed by "+".
            description = getString(R.string.purchase_generic_guide_product_description,
              ViewHelper.getCommunicatedLocationNumberFormat(mDiscountCalculationGuideCount) + "+");
          }
        } else if (v == mDecoyPackageCardProductInfo) {
          PackageDeal decoyPackage = getDecoyPackage();
          if (decoyPackage == null) {
            showGenericErrorToast();
            return;
          }
          title = getString(R.string.guide_purchase_decoy_package_title);
          description = decoyPackage.getProductDescription();
        } else if (v == mUnlimitedPackageCardProductInfo) {
          title = getString(R.string.guide_purchase_unlimited_package_title);
          description = getUnlimitedPackageDescription();
        } else if (v == mGiftUnlimitedPackageCardProductInfo) {
          PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
          title = giftUnlimitedPackage == null ? null : giftUnlimitedPackage.getProductTitle();
          if (giftUnlimitedPackage == null) {
            showGenericErrorToast();
            return;
          }
          description = getString(R.string.gift_unlimited_package_fragment_introduction,
            mDiscountCalculationGuideCount);
        }
        if (description != null && !description.isEmpty() && title != null && !title.isEmpty()) {
          getDialogManager().showHtmlInfo(title, description);
        }
        break;
      case R.id.gift_unlimited_package_card:
        // Always passes the original gift deal, not a discounted clone, along with GUIDE_PURCHASE
        // as the purchase source.
        startActivity(GiftUnlimitedPackageActivity.newIntent(mOriginalGiftUnlimitedPackage, getActivity(),
          PurchaseSource.GUIDE_PURCHASE));
        break;
      case R.id.delete_guide:
        setPurchasableItem(discountedItem);
        AnalyticsManager.getInstance().logDeleteGuideClicked((Guide) discountedItem);
        final PurchasableItem finalGuide = discountedItem;
        // Deletion runs only on the positive button; any other answer leaves the guide in place.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
              deleteGuide((Guide) finalGuide);
            }
          }
        };
        getDialogManager().showQuestion(getString(R.string.guide_menu_delete),
          getString(R.string.data_mgmt_confirm_delete_all), getString(R.string.dialog_yes),
          getActivity().getString(R.string.dialog_no)).setOnClickListener(listener);
        break;
    }
  }

  /**
   * Outside the miniapp, a package click logs and starts store billing. In the miniapp, the
   * unlimited package opens the upsell activity. Other packages record an upsell intent on the
   * server and then hand over to the container app.
   */
  private void addPackageMobileSale(PackageDeal decoyPackage) {
    if (!mIsMiniapp) {
      AnalyticsManager.getInstance().logPurchaseClicked(decoyPackage);
      startMarketBilling(decoyPackage);
    } else {
      if (decoyPackage.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)) {
        startActivity(MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity()));
      } else {
        User user = UserAccountManager.getInstance().getSignedInUser();
        ApiManager.getInstance().setUpsellIntentAsync(this.getApplicationContext(), getLanguage(),
          getResources().getInteger(R.integer.single_guide_app_guide_id), user != null ?
            user.getIdentityProvider() : null, decoyPackage.getCouponId() ==
            getResources().getInteger(R.integer.decoy_package_coupon_id) ?
            SetUpsellIntentRequest.UpsellIntentType.DECOY_PACKAGE_UPSELL :
            SetUpsellIntentRequest.UpsellIntentType.NONE);
        final String containerAppId = getString(R.string.application_id_container_app);
        // Open the container app if installed, otherwise its store page
        Intent miniapp2containerIntent;
        // An installed container app is opened directly at its Main component; otherwise the
        // external upsell URL is opened.
        if (ActivityHelper.isAppInstalled(this.getApplicationContext(), containerAppId)) {
          miniapp2containerIntent = new Intent();
          miniapp2containerIntent.setComponent(new ComponentName(containerAppId, Main.class.getName()));
        } else {
          miniapp2containerIntent = ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_miniapp_container_upsell_decoy));
        }
        // NEW_TASK is added to whatever flags the chosen intent already has.
        miniapp2containerIntent.setFlags(miniapp2containerIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        final Intent finalIntent = miniapp2containerIntent;
        // Switch apps after a short delay
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        mContentView.postDelayed(new Runnable() {
          @Override
          public void run() {
            if (!isViewDestroyed()) {
              dismissWaitingDialog();
              ActivityHelper.lockOrientation(getActivity());
              startActivity(finalIntent);
            }
          }
        }, 500);
      }
    }
  }

  /**
   * True whenever a coupon code is supplied. Without a code, it is true only when the gift path is
   * off and neither the main item nor the discounted original is bought in the store or linked to
   * the signed-in user in the guide or package lists.
   */
  @Override
  protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem original, int couponId,
    String couponCode) {
    PurchasableItem item = getMainPurchasableItem();
    InAppPurchaseInformation inAppInfo = mInAppPurchaseInfo.get(item.getInAppProductId());
    InAppPurchaseInformation discountedInfo = mInAppPurchaseInfo.get(original.getInAppProductId());
    GuideManager guideManager = GuideManager.getInstance();
    GuideDataModel discountedGuide = original instanceof Guide ? guideManager.getCurrentGuideList().
      getGuideDataModel(((Guide) original).getGuideId()) : null;
    PackageDataModel discountedPackage = original instanceof PackageDeal ?
      guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal) original).getCouponId()) : null;
    GuideDataModel existingGuide = item instanceof Guide ? guideManager.getCurrentGuideList().
      getGuideDataModel(((Guide) item).getGuideId()) : null;
    PackageDataModel existingPackage = item instanceof PackageDeal ?
      guideManager.getCurrentPackageList().getPackageDataModel(((PackageDeal) item).getCouponId()) : null;
    long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
    return (couponCode != null && !couponCode.isEmpty()) || (!isGiftUnlimitedPackageEnabled() &&
      ((inAppInfo == null || inAppInfo.getPurchaseDate() == null) && (discountedInfo == null ||
      discountedInfo.getPurchaseDate() == null) && (existingGuide == null || existingGuide.getLinkedUserId() !=
      signedInUserId) && (existingPackage == null || existingPackage.getLinkedUserId() !=
      signedInUserId) && (discountedGuide == null || discountedGuide.getLinkedUserId() != signedInUserId) &&
      (discountedPackage == null || discountedPackage.getLinkedUserId() != signedInUserId)));
  }

  /**
   * True only for guide openings where a gift deal exists and the unlimited package from the
   * package list is either bought in the store or linked to the signed-in user.
   */
  private boolean isGiftUnlimitedPackageEnabled() {
    PackageDataModel unlimitedPackageDataModel = getUnlimitedPackageDataModel();
    PackageDeal unlimitedPackage = unlimitedPackageDataModel != null ?
      unlimitedPackageDataModel.getPackageDeal() : null;
    InAppPurchaseInformation unlimitedPackageInAppPurchaseInfo = unlimitedPackage != null ?
      mInAppPurchaseInfo.get(unlimitedPackage.getInAppProductId()) : null;
    PackageDeal giftUnlimitedPackage = getGiftUnlimitedPackage();
    return mOriginalGuide != null && giftUnlimitedPackage != null && unlimitedPackageDataModel != null &&
      unlimitedPackageDataModel.getPackageDeal() != null && ((unlimitedPackageInAppPurchaseInfo != null &&
      unlimitedPackageInAppPurchaseInfo.getPurchaseDate() != null) ||
      unlimitedPackageDataModel.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId());
  }

  @Override
  public void onSuccessfulPurchase(String marketProductCode) {
    super.onSuccessfulPurchase(marketProductCode);
  }

  /**
   * Guides use a cover image path from their guide id, packages use a URL from their cover media
   * id, and any other item gives null.
   */
  @Override
  public String onGetCoverImageUrl(Context context) {
    PurchasableItem item = getMainPurchasableItem();
    return item instanceof Guide ? PhotoManager.getGuideCoverImagePath(context, ((Guide) item).getGuideId()) :
      (item instanceof PackageDeal ? PhotoManager.getPackageCoverImageUrl(context,
      ((PackageDeal) item).getCoverMediaId()) : null);
  }

  /**
   * Picks the per-guide price view of the card for the main item: the single guide card for
   * guides, otherwise the matching package card, or null for an unrecognized package.
   */
  @Override
  protected TextView getDiscountTextView() {
    TextView textView = null;
    PurchasableItem item = getMainPurchasableItem() instanceof Guide ?
      (Guide) getMainPurchasableItem() : null;
    PackageDeal packageDeal = getMainPurchasableItem() instanceof PackageDeal ?
      (PackageDeal) getMainPurchasableItem() : null;
    boolean isUnlimitedPackage = packageDeal != null &&
      getResources().getInteger(R.integer.unlimited_package_coupon_id) == packageDeal.getCouponId();
    boolean isDecoyPackage = packageDeal != null &&
      getResources().getInteger(R.integer.decoy_package_coupon_id) == packageDeal.getCouponId();
    boolean isGiftUnlimitedPackage = packageDeal != null &&
      getResources().getInteger(R.integer.gift_unlimited_package_coupon_id) == packageDeal.getCouponId();
    if (item != null) {
      textView = mSingleGuideCardPricePerGuide;
    } else if (isUnlimitedPackage) {
      textView = mUnlimitedPackageCardPricePerGuide;
    } else if (isDecoyPackage) {
      textView = mDecoyPackageCardPricePerGuide;
    } else if (isGiftUnlimitedPackage) {
      textView = mGiftUnlimitedPackageCardPricePerGuide;
    }
    return textView;
  }

  @Override
  protected Button getPurchaseButton() {
    return mPurchaseButton;
  }

  @Override
  protected String getFreePurchaseConfirmationButtonText() {
    return getString(R.string.service_download_dialog_yes);
  }

  private synchronized void setDownloadFinished(boolean downloadFinished) {
    mIsDownloadFinished = downloadFinished;
  }

  /**
   * Guides refresh mTransientGuide before super stores the item, so the guide paths see the same
   * guide the purchase is made for.
   */
  @Override
  public void setPurchasableItem(PurchasableItem purchasableItem) {
    if (purchasableItem instanceof Guide) {
      setTransientGuide(purchasableItem);
    }
    super.setPurchasableItem(purchasableItem);
  }

  /**
   * A plain Guide is replaced by the matching entry from the cached server list, which is null
   * when the guide is not listed; non-guide items leave the field unchanged.
   */
  private void setTransientGuide(PurchasableItem purchasableItem) {
    if (purchasableItem instanceof Guide) {
      if (!(purchasableItem instanceof TransientGuide)) {
        mTransientGuide = getTransientGuide((Guide) purchasableItem);
      } else {
        mTransientGuide = (TransientGuide) purchasableItem;
      }
    }
  }

  /**
   * Keeps mTransientGuide in step with a discounted guide clone, so acquisition uses the
   * discounted in-app id.
   */
  @Override
  protected void setDiscountedPurchasableItem(PurchasableItem original, PurchasableItem purchasableItem) {
    super.setDiscountedPurchasableItem(original, purchasableItem);
    setTransientGuide(purchasableItem);
  }

  /**
   * Formats each bullet with the transient guide's communicated location count plus "+" and joins
   * them with StringUtils.toHtmlList for the info dialog.
   */
  private String getGuideDescription(GuideProductType productType) {
    String formattedCityCount = ViewHelper.getCommunicatedLocationNumberFormat(
      getTransientGuide().getNumberOfLocations());
    formattedCityCount = formattedCityCount + "+";
    int[] descriptionBulletResId = productType == GuideProductType.PREMIUM ? PREMIUM_UPGRADE_BULLET_RES_IDS :
      BASIC_UPGRADE_BULLET_RES_IDS;
    String[] text = new String[descriptionBulletResId.length];
    int index = 0;
    for (int resId : descriptionBulletResId) {
      text[index++] = getString(resId, formattedCityCount);
    }
    return StringUtils.toHtmlList(text, false);
  }

  private String getUnlimitedPackageDescription() {
    String formattedCityCount = ViewHelper.getCommunicatedLocationNumberFormat(
      mDiscountCalculationGuideCount);
    formattedCityCount = formattedCityCount + "+";
    String[] text = new String[UNLIMITED_PACKAGE_BULLET_RES_IDS.length];
    int index = 0;
    for (int resId : UNLIMITED_PACKAGE_BULLET_RES_IDS) {
      text[index++] = getString(resId, formattedCityCount);
    }
    return StringUtils.toHtmlList(text, false);
  }

  private TransientGuide getTransientGuide() {
    return mTransientGuide;
  }

  /**
   * Returns the current purchasable item when it is a Guide, which may be a discounted clone
   * rather than the opened guide.
   */
  private Guide getGuide() {
    PurchasableItem purchasableItem = getPurchasableItem();
    return purchasableItem instanceof Guide ? (Guide) getPurchasableItem() : null;
  }

  private PackageDeal getPackageDeal() {
    PurchasableItem purchasableItem = getPurchasableItem();
    return purchasableItem instanceof PackageDeal ? (PackageDeal) getPurchasableItem() : null;
  }

  private GuideDataModel getGuideDataModel() {
    Guide guide = getGuide();
    return guide != null ?
      GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId()) : null;
  }

  /**
   * Without a captured original, returns the list's unlimited deal. Otherwise it returns the
   * discounted item registered for the original's in-app id, or the original when none is
   * registered. The decoy and gift getters follow the same pattern.
   */
  private PackageDeal getUnlimitedPackage() {
    if (mOriginalUnlimitedPackage == null) {
      PackageDataModel dataModel = getUnlimitedPackageDataModel();
      return dataModel != null ? dataModel.getPackageDeal() : null;
    }
    PackageDeal discounted = (PackageDeal) getDiscountedPurchasableItem(mOriginalUnlimitedPackage.getInAppProductId());
    return discounted != null ? discounted : mOriginalUnlimitedPackage;
  }

  private PackageDeal getDecoyPackage() {
    if (mOriginalDecoyPackage == null) {
      PackageDataModel dataModel = getDecoyPackageDataModel();
      return dataModel != null ? dataModel.getPackageDeal() : null;
    }
    PackageDeal discounted = (PackageDeal) getDiscountedPurchasableItem(mOriginalDecoyPackage.getInAppProductId());
    return discounted != null ? discounted : mOriginalDecoyPackage;
  }

  private PackageDeal getGiftUnlimitedPackage() {
    if (mOriginalGiftUnlimitedPackage == null) {
      PackageDataModel dataModel = getGiftUnlimitedPackageDataModel();
      return dataModel != null ? dataModel.getPackageDeal() : null;
    }
    PackageDeal discounted = (PackageDeal) getDiscountedPurchasableItem(
      mOriginalGiftUnlimitedPackage.getInAppProductId());
    return discounted != null ? discounted : mOriginalGiftUnlimitedPackage;
  }

  private PackageDataModel getUnlimitedPackageDataModel() {
    return GuideManager.getInstance().getCurrentPackageList().
      getPackageDataModel(getResources().getInteger(R.integer.unlimited_package_coupon_id));
  }

  private PackageDataModel getDecoyPackageDataModel() {
    return GuideManager.getInstance().getCurrentPackageList().
      getPackageDataModel(getResources().getInteger(R.integer.decoy_package_coupon_id));
  }

  /**
   * Unlike the unlimited and decoy lookups, the gift deal is found by a linear scan of all
   * packages for its coupon id; the first match wins and no match gives null.
   */
  private PackageDataModel getGiftUnlimitedPackageDataModel() {
    List<PackageDataModel> packages = GuideManager.getInstance().getCurrentPackageList().getPackages();
    for (PackageDataModel dataModel : packages) {
      PackageDeal dataPackage = dataModel.getPackageDeal();
      if (dataPackage != null && dataPackage.getCouponId() ==
        getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
        return dataModel;
      }
    }
    return null;
  }

  /**
   * Matches by guide id within the cached server list for the guide's language; returns null when
   * the guide is not listed.
   */
  private TransientGuide getTransientGuide(Guide guide) {
    List<TransientGuide> serverListedGuides = GuideManager.getInstance().getCachedServerListedGuides(guide.getLanguage());
    for (TransientGuide listedGuide : serverListedGuides) {
      if (listedGuide.getGuideId() == guide.getGuideId()) {
        return listedGuide;
      }
    }
    return null;
  }

  /**
   * The free path is chosen by the current purchasable item's type; any other item type does
   * nothing.
   */
  @Override
  protected void retrieveProductForFree(String couponCode, int couponId, String inAppId) {
    PurchasableItem purchasableItem = getPurchasableItem();
    if (purchasableItem instanceof PackageDeal) {
      retrievePackageForFree(getPackageDeal(), couponCode, couponId);
    } else if (purchasableItem instanceof Guide) {
      retrieveGuideForFree(getGuide(), couponCode, couponId);
    }
  }

  private void retrieveGuideForFree(Guide guide, String couponCode, int couponId) {
    // Forget a deeplink coupon code once it has been used.
    if (couponCode != null && couponCode.equals(mDeeplinkCouponCode)) {
      setGuideDeeplinkCouponCode(guide.getGuideId(), null);
      mDeeplinkCouponCode = null;
    } else if (couponCode != null && couponCode.equals(mDeeplinkUniversalCouponCode)) {
      setGuideDeeplinkCouponCode(null);
      mDeeplinkUniversalCouponCode = null;
    }
    // BASIC guides are logged as BASIC_PAID and every other product type as PREMIUM.
    MobilePurchaseType purchaseType = MobilePurchaseType.PREMIUM;
    if (guide.getProductType() == GuideProductType.BASIC) {
      purchaseType = MobilePurchaseType.BASIC_PAID;
    }
    AnalyticsManager.getInstance().logFreeInAppPurchase(this, getPurchasableItem(),
      true, couponCode, couponId, purchaseType, mIsUpgrade, 0, null);
    handlePurchasedItemType(getPurchasableItem(), false);
  }

  /**
   * The coupon is redeemed only when mIsCouponRedeem is set. Logging uses the coupon code recorded
   * for the deal's in-app id, and the package purchase flow follows as a non-repurchase.
   */
  protected void retrievePackageForFree(PackageDeal packageDeal, String couponCode, int couponId) {
    if (mIsCouponRedeem) {
      redeemCoupon(couponCode);
    }
    AnalyticsManager.getInstance().logFreeInAppPurchase(this, packageDeal, mIsCouponRedeem,
      getCouponCode(packageDeal.getInAppProductId()), packageDeal.getCouponId(),
      MobilePurchaseType.PACKAGE, false, couponId, getPurchaseSource());
    handlePurchasedItemType(packageDeal, false);
  }

  /**
   * The main item chooses the request type. Both kinds send the in-app id of the original
   * purchasable item, and guides also send the current guide's location id where packages send 0.
   */
  @Override
  protected CouponRequest getCouponRedemptionRequest(String couponCode) {
    PurchasableItem purchasableItem = getMainPurchasableItem();
    return purchasableItem instanceof Guide ? getGuideCouponRedemptionRequest(couponCode) :
      (purchasableItem instanceof PackageDeal ? getPackageCouponRedemptionRequest(couponCode) : null);
  }

  private CouponRequest getGuideCouponRedemptionRequest(String couponCode) {
    return new CouponRequest(getApplicationContext(), getLanguage(),
      CouponRequest.CouponRequestType.REDEEM, ((Guide) getPurchasableItem()).getLocationId(),
      getOriginalPurchasableItem().getInAppProductId(), couponCode);
  }

  private CouponRequest getPackageCouponRedemptionRequest(String couponCode) {
    return new CouponRequest(getApplicationContext(), getLanguage(),
      CouponRequest.CouponRequestType.REDEEM, 0,
      getOriginalPurchasableItem().getInAppProductId(), couponCode);
  }

  /**
   * Dispatches on the purchased item's type but acts on the fragment's current transient guide or
   * package deal, not on the argument itself.
   */
  @Override
  protected void handlePurchasedItemType(PurchasableItem purchasedItem, boolean isRepurchase) {
    if (purchasedItem instanceof Guide) {
      handleGuidePurchase(getTransientGuide(), isRepurchase);
    } else if (purchasedItem instanceof PackageDeal) {
      handlePackagePurchase(getPackageDeal(), isRepurchase);
    }
  }

  /**
   * Orientation lock and the waiting dialog stay until the acquire or restore event handlers
   * release them. A repurchase restores the single cached store record instead of acquiring.
   */
  private void handlePackagePurchase(PackageDeal packageDeal, boolean isRepurchase) {
    ActivityHelper.lockOrientation(getActivity());
    showWaitingDialog();
    logPackagePurchase(packageDeal, isRepurchase);
    InAppPurchaseInformation inAppPurchaseInfo = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());
    if (!isRepurchase) {
      // The unlimited coupon id selects the unlimited original; every other deal uses the decoy
      // original. A non-zero discounted coupon id wins. For example, discounted 0 and plain 42
      // send 42 with the flag false, while no coupon at all sends 0 with the flag true.
      PackageDeal originalItem = (packageDeal.getCouponId() == getResources().getInteger(
        R.integer.unlimited_package_coupon_id)) ? mOriginalUnlimitedPackage : mOriginalDecoyPackage;
      int discountedCouponId = getDiscountedCouponId(originalItem.getInAppProductId());
      int couponId = getCouponId(originalItem.getInAppProductId());
      GuideManager.getInstance().acquirePackageAsync(packageDeal, UserAccountManager.getInstance().
          getSignedInUserId(), discountedCouponId != 0 ? discountedCouponId : couponId,
        0L, couponId == 0, inAppPurchaseInfo, LocationManager.getInstance().getLastKnownLocation());
    } else {
      GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(inAppPurchaseInfo), true,
        UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
    }
  }

  /**
   * Coupon redemptions are not logged here. The discounted coupon code wins over the plain one,
   * and a guide opening reports GUIDE_PURCHASE as the source.
   */
  private void logPackagePurchase(PurchasableItem purchasedItem, boolean isRepurchase) {
    if (!mIsCouponRedeem) {
      PackageDeal packageDeal = (PackageDeal) purchasedItem;
      boolean isUnlimitedPackage = packageDeal.getCouponId() == getResources().getInteger(
        R.integer.unlimited_package_coupon_id);
      String coupon = getCouponCode((isUnlimitedPackage ? mOriginalUnlimitedPackage :
        mOriginalDecoyPackage).getInAppProductId());
      String discountedCoupon = getDiscountedCouponCode((isUnlimitedPackage ? mOriginalUnlimitedPackage :
        mOriginalDecoyPackage).getInAppProductId());
      if (!isRepurchase) {
        AnalyticsManager.getInstance().logPackageDealPurchase(this, packageDeal,
          mInAppPurchaseInfo.get(packageDeal.getInAppProductId()), packageDeal.getCouponId(),
          !TextUtils.isEmpty(discountedCoupon) ? discountedCoupon : coupon,
          (getMainPurchasableItem() instanceof Guide ? PurchaseSource.GUIDE_PURCHASE : getPurchaseSource()));
      } else {
        AnalyticsManager.getInstance().logInAppPurchaseRestore(this, purchasedItem,
          PackageDeal.class.getSimpleName());
      }
    }
  }

  /**
   * First logs the acquisition, marking it as an upgrade when the guide is downloaded and
   * accessible but not yet value. A guide already value and accessible is downloaded or upgraded
   * directly; otherwise it is acquired anew, or restored on repurchase.
   */
  private void handleGuidePurchase(TransientGuide guide, boolean isRepurchase) {
    InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(guide.getInAppProductId());
    ActivityHelper.lockOrientation(getActivity());
    showWaitingDialog();
    long userId = UserAccountManager.getInstance().getSignedInUserId();
    GuideManager manager = GuideManager.getInstance();
    GuideList list = manager.getCurrentGuideList();
    Integer couponId = getCouponId(mOriginalGuide.getInAppProductId());
    Integer discountedCouponId = getDiscountedCouponId(mOriginalGuide.getInAppProductId());
    String coupon = getCouponCode(mOriginalGuide.getInAppProductId());
    String discountedCoupon = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());
    logGuideAcquisition(couponId != 0, inAppPurchaseInformation, guide.getProductType() == GuideProductType.PREMIUM,
      list.isDownloaded(guide.getGuideId(), getLanguage()) && list.isAccessible(guide.getGuideId(), userId)
        && !list.isValue(guide.getGuideId()), guide, !TextUtils.isEmpty(discountedCoupon) ? discountedCoupon : coupon);
    if (list.isValue(guide.getGuideId()) && list.isAccessible(guide.getGuideId(), userId)) {
      downloadOrUpgrade(getPurchasableItem(), mIsCouponRedeem);
    } else if (!isRepurchase) {
      manager.acquireGuideAsync(guide, UserAccountManager.getInstance().getSignedInUser(), true,
        LocationManager.getInstance().getLastKnownLocation(), inAppPurchaseInformation, couponId, discountedCouponId);
    } else {
      GuideManager.getInstance().restorePurchasesAsync(Collections.singletonList(inAppPurchaseInformation), true,
        UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
    }
  }

  /**
   * Coupon redemptions are skipped. A newly purchased record logs a premium or basic purchase, and
   * anything else logs a restore.
   */
  private void logGuideAcquisition(boolean isCouponRedeem, InAppPurchaseInformation inAppPurchaseInformation,
    boolean isPremium, boolean isUpgrade, PurchasableItem purchasableItem, String coupon) {
    if (!isCouponRedeem) {
      if (inAppPurchaseInformation.isNewlyPurchased()) {
        if (isPremium) {
          AnalyticsManager.getInstance().logPremiumGuidePurchase(this, getTransientGuide(),
            isUpgrade, inAppPurchaseInformation, coupon, null);
        } else {
          AnalyticsManager.getInstance().logBasicGuidePurchase(this, getTransientGuide(),
            isUpgrade, inAppPurchaseInformation, coupon, null);
        }
      } else {
        AnalyticsManager.getInstance().logInAppPurchaseRestore(this, purchasableItem,
          Guide.class.getSimpleName());
      }
    }
  }

  /**
   * Coupon codes are looked up by the original guide's in-app id, because the purchasable item may
   * by now be a discounted clone with a different id.
   */
  @Override
  protected void executeRedeemCouponAfterConfirmedDownload(PurchasableItem item, boolean
    isCouponRedeem, boolean isUpgrade) {
    if (isCouponRedeem) {
      // Redeem the coupon code that was entered for the guide.
      redeemCoupon(getCouponCode(mOriginalGuide.getInAppProductId()));
    } else {
      // Otherwise redeem a pending discount coupon, if any.
      String discountedCouponCode = getDiscountedCouponCode(mOriginalGuide.getInAppProductId());
      if (!StringUtils.isEmptyString(discountedCouponCode)) {
        redeemCoupon(discountedCouponCode);
      }
    }
  }

  /**
   * The guide clone is taken from the transient guide, not from the argument. Both kinds clear the
   * formatted price and carry the discounted in-app id as their market product code, and a package
   * clone also has its price set to 0.0. A failed clone yields null.
   */
  @Override
  protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem purchasableItem, String discountedInAppId) {
    PurchasableItem discountedItem = null;
    if (purchasableItem instanceof Guide) {
      // Make a copy as we are going to set the discounted in-app-id on it!
      TransientGuide clone = TransientGuide.clone(getTransientGuide());
      discountedItem = clone;
      if (discountedItem != null) {
        clone.setFormattedPrice(null);
        clone.setInAppProductId(discountedInAppId);
        clone.setMarketProductCode(discountedInAppId);
      }
    } else if (purchasableItem instanceof PackageDeal) {
      PackageDeal clone = PackageDeal.clone((PackageDeal) purchasableItem);
      discountedItem = clone;
      if (discountedItem != null) {
        clone.setFormattedPrice(null);
        clone.setPrice(0.0);
        clone.setInAppId(discountedInAppId);
        clone.setMarketProductCode(discountedInAppId);
      }
    }
    return discountedItem;
  }

  @Override
  public void onAdRequestFinished(AbstractAd adAbstractContainer) {

  }

  /**
   * Completes the navigation that refreshAfterPurchase skipped while the ad was on screen: cover
   * flow for the current guide, then finish.
   */
  @Override
  public void onAdClosed() {
    mInterstitial = null;
    if (mIsDownloadFinished) {
      startActivity(ActivityHelper.createCoverflowIntent(UniversalPurchaseFragment.this, getGuide()));
      getActivity().finish();
    }
  }

  @Override
  public void onAdFailedToLoad(String error) {

  }

  @Override
  public void onAdOpened() {

  }

  @Override
  public void onAdLoaded(Ad ad) {
    // Only interstitials are kept; any other ad type is ignored.
    if (ad.getType() == AdType.INTERSTITIAL) {
      mInterstitial = ad;
    }
  }

  /**
   * Only guides can have a pending restore: accessible to the signed-in user and value in the
   * current list. The value flag passed is therefore true whenever a restore is returned.
   */
  @Override
  protected PendingRestore checkForPendingRestore() {
    PendingRestore restore = null;
    PurchasableItem item = getMainPurchasableItem();
    if (item instanceof Guide) {
      int guideId = ((Guide) item).getGuideId();
      long signedInUserId = UserAccountManager.getInstance().getSignedInUserId();
      GuideList guideList = GuideManager.getInstance().getCurrentGuideList();
      if (guideList.isAccessible(guideId, signedInUserId) && guideList.isValue(guideId)) {
        restore = new PendingRestore(((Guide) item).getInAppProductId(), guideList.isValue(guideId));
      }
    }
    return restore;
  }

  /**
   * Renders first, then prompts only on the first check and only when online; being online also
   * ends the first-check window. The gift path suppresses the prompt, and a non-value restore is
   * labelled as preview.
   */
  @Override
  protected void handlePendingRestore(PendingRestore restore) {
    PurchasableItem item = getMainPurchasableItem();
    if (item instanceof Guide) {
      Guide guide = (Guide) item;
      updateViews();
      if (mIsFirstPendingRestoreCheck) {
        ActivityHelper.lockOrientation(getActivity());
        if (isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
          mIsFirstPendingRestoreCheck = false;
          if (!isGiftUnlimitedPackageEnabled()) {
            String resultGuideType = getString(!restore.isValue() ? R.string.guide_type_preview :
              (guide.getProductType() == GuideProductType.PREMIUM ? R.string.guide_type_premium :
                R.string.guide_type_basic));
            String title = getString(R.string.billing_choice_title, resultGuideType);
            getDialogManager().showPromptUser(guide.getTitle(), getString(R.string.restore_purchase_fragment_download_prompt, title),
              null, getString(R.string.coverflow_download), getString(R.string.dialog_cancel),
              null).setOnClickListener(new PendingGuideRestoreDialogClickListener(restore.isValue()));
          }
        }
      }
    }
  }

  /**
   * Undoes the lock and waiting dialog from the purchase flow, reports the failure and re-renders
   * so the cards show their previous state again.
   */
  public void onEventMainThread(AcquireGuideFailedEvent event) {
    ActivityHelper.unlockOrientation(getActivity());
    dismissWaitingDialog();
    showGenericErrorToast();
    updateViews();
  }

  /**
   * A value guide goes straight to download or upgrade. Otherwise the interstitial is scheduled
   * and a preview or basic download starts.
   */
  public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
    dismissWaitingDialog();
    Guide guide = getTransientGuide();
    if (event.isValue()) {
      downloadOrUpgrade(guide, mIsCouponRedeem);
    } else {
      // The delay is chosen when the event arrives: 500 ms if an ad is already loaded, 1500 ms
      // otherwise. The runnable checks mInterstitial again when it runs, so an ad loaded in
      // between is still shown.
      mContentView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (mInterstitial != null) {
            mInterstitial.show();
          }
        }
      }, mInterstitial != null ? 500 : 1500);

      if (guide.getProductType() == GuideProductType.PREMIUM) {
        downloadPreviewGuide(getGuide());
      } else {
        downloadBasicGuide(guide);
      }
    }
  }

  public void onEventMainThread(AcquirePackageFailedEvent event) {
    ActivityHelper.unlockOrientation(getActivity());
    dismissWaitingDialog();
    showGenericErrorToast();
  }

  /**
   * A non-empty server message is shown as info; otherwise the package advertisement prompt
   * appears.
   */
  public void onEventMainThread(AcquirePackageSuccessfulEvent event) {
    ActivityHelper.unlockOrientation(getActivity());
    dismissWaitingDialog();
    updateViews();
    String message = event.getMessage();
    if (message != null && !message.isEmpty()) {
      getDialogManager().showInfo(message);
    } else {
      AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.
        tripcloud_advertisement_message_package_purchase));
    }
  }

  public void onEventMainThread(PackageListUpdatedEvent event) {
    updateViews();
  }

  public void onEventMainThread(RestorePurchasesFailedEvent event) {
    ActivityHelper.unlockOrientation(getActivity());
    dismissWaitingDialog();
    showGenericErrorToast();
    updateViews();
  }

  /**
   * Dispatches on the current purchasable item's type. Orientation is unlocked later, depending on
   * whether the restored item belongs to the signed-in user.
   */
  public void onEventMainThread(RestorePurchasesSuccessfulEvent event) {
    dismissWaitingDialog();
    PurchasableItem purchasableItem = getPurchasableItem();
    if (purchasableItem instanceof Guide) {
      onGuideRestorePurchaseSuccessful(getTransientGuide(), event);
    } else if (purchasableItem instanceof PackageDeal) {
      onPackageRestorePurchaseSuccessful(getPackageDeal(), event);
    }
  }

  /**
   * Looks only at the first restored package. If it belongs to the signed-in user, the
   * advertisement prompt follows. If it is linked to another account, a sign-in prompt shows that
   * account's email and orientation unlocks when the prompt is dismissed. An empty result shows an
   * error.
   */
  private void onPackageRestorePurchaseSuccessful(PackageDeal packageDeal, RestorePurchasesSuccessfulEvent event) {
    updateViews();
    List<PackageRestoredPurchase> restoredItems = event.getPackageRestoredPurchases();
    PackageRestoredPurchase restoredItem = !restoredItems.isEmpty() ? restoredItems.get(0) : null;
    if (restoredItem != null) {
      if (restoredItem.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
        ActivityHelper.unlockOrientation(getActivity());
        AppPrompter.showTripcloudAdvertisement(getActivity(), getString(R.string.
          tripcloud_advertisement_message_package_purchase));
      } else {
        getDialogManager().showPromptUser(null, getString(R.string.
            sync_purchase_linked_to_others_message, "\n\n" + restoredItem.getLinkedUserEmail()),
          null, getString(R.string.signed_out_account_fragment_action_sign_in),
          getString(R.string.dialog_no_thanks), null).
          setOnClickListener(new DialogInterface.OnClickListener() {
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
    } else {
      showGenericErrorToast();
    }
  }

  /**
   * Same flow as for packages, except that a guide owned by the signed-in user goes on to download
   * or upgrade instead of the advertisement prompt.
   */
  private void onGuideRestorePurchaseSuccessful(TransientGuide guide, RestorePurchasesSuccessfulEvent event) {
    updateViews();
    List<GuideRestoredPurchase> restoredItems = event.getGuideRestoredPurchases();
    GuideRestoredPurchase restoredItem = !restoredItems.isEmpty() ? restoredItems.get(0) : null;
    if (restoredItem != null) {
      if (restoredItem.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId()) {
        downloadOrUpgrade(guide, mIsCouponRedeem);
      } else {
        getDialogManager().showPromptUser(null, getString(R.string.
            sync_purchase_linked_to_others_message, "\n\n" + restoredItem.getLinkedUserEmail()),
          null, getString(R.string.signed_out_account_fragment_action_sign_in),
          getString(R.string.dialog_no_thanks), null).
          setOnClickListener(new DialogInterface.OnClickListener() {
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
    } else {
      showGenericErrorToast();
    }
  }

  /**
   * Answers the pending-restore prompt. On the positive button, value guides go through
   * downloadOrUpgrade, and non-value guides download a preview for PREMIUM or the basic guide for
   * BASIC; other product types and other buttons do nothing.
   */
  private class PendingGuideRestoreDialogClickListener implements DialogInterface.OnClickListener {
    private boolean mIsValue;

    PendingGuideRestoreDialogClickListener(boolean isValue) {
      mIsValue = isValue;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
      if (which == DialogInterface.BUTTON_POSITIVE) {
        PurchasableItem item = getMainPurchasableItem();
        if (item instanceof Guide) {
          Guide guide = (Guide) item;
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

}
