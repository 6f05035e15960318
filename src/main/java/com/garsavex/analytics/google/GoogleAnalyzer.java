/*
 * Sends app analytics to Google Analytics through one Tracker built in initialize, which must run
 * first because every hit-sending method uses mTracker. User actions become event hits through
 * trackEvent, which maps a category, action, label, value and an interaction flag onto an
 * EventBuilder. Store listings and purchases become enhanced-ecommerce screen-view hits: a
 * newProduct overload builds a Product from a guide or package deal, then logImpression or
 * logPurchase attaches it under a screen name, and logPurchase also sets the currency on the
 * tracker. Many interface callbacks have empty bodies and send nothing.
 */
package com.garsavex.analytics.google;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SocialNetworkShareDialogFragment;
import com.garsavex.activities.nearmenow.NearMeNowLaunchedFrom;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationType;
import com.garsavex.models.MobilePurchaseType;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Tour;
import com.garsavex.models.TransientGuide;
import com.garsavex.models.YelpRating;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.notification.crm.CrmNotificationType;

import java.util.Locale;
import java.util.UUID;

/**
 * Google Analytics Tracker.
 */
public final class GoogleAnalyzer implements Analyzer {

    /**
     * This key is used to set the currency code of all transactions in the current session.
     */
    private static final String KEY_CURRENCY = "&cu";

    /**
     * The interval, in seconds, between dispatches to Google Analytics in testing builds.
     */
    private static final int TESTING_DISPATCH_INTERVAL_SECONDS = 10;
    /**
     * The single tracker shared by every sending method; it is null until initialize runs. Values
     * put on it with setScreenName and set(KEY_CURRENCY) persist, so later hits keep them until
     * another call overwrites them.
     */
    private Tracker mTracker;
    /**
     * Stored by initialize and later read by logPurchase to look up the billing method for the
     * transaction affiliation.
     */
    private Context mApplicationContext;

    @Override
    public void initialize(final Context applicationContext) {
        // Assigned before anything else because the resource and string lookups below read through
        // this field.
        mApplicationContext = applicationContext.getApplicationContext();

        // Fixed to true, so both branches below take the production path: the dispatch interval
        // comes from a resource and the property id is the production one.
        final boolean isReleaseVersion = true;

        // Use the application context to make sure no activity leaks happen.
        final GoogleAnalytics analytics = GoogleAnalytics.getInstance(mApplicationContext);

        // Seconds between batched sends of queued hits; the testing branch would use
        // TESTING_DISPATCH_INTERVAL_SECONDS, that is 10 seconds.
        final int dispatchInterval;
        if (isReleaseVersion) {
            dispatchInterval = mApplicationContext.getResources().getInteger(R.integer.google_analytics_dispatch_interval);
        } else {
            dispatchInterval = TESTING_DISPATCH_INTERVAL_SECONDS;
        }
        // Hits are queued locally and sent once per interval instead of one at a time.
        analytics.setLocalDispatchPeriod(dispatchInterval);

        // With dry run off, hits really reach the property instead of being dropped by the
        // library.
        boolean dryRun = false; // Disable dry run.
        analytics.setDryRun(dryRun);
        // In testing mode use the Tracker for testing to prevent contamination of actual analytics data.
        final String propertyId;
        if (isReleaseVersion) {
            propertyId = mApplicationContext.getString(R.string.google_analytics_production_property_id);
        } else {
            propertyId = mApplicationContext.getString(R.string.google_analytics_testing_property_id);
        }
        // One tracker per property id; it is stored in mTracker only after it is fully created.
        final Tracker tracker = analytics.newTracker(propertyId);
        mTracker = tracker;

        // Adds the advertising identifier to every hit this tracker sends.
        tracker.enableAdvertisingIdCollection(true);
    }

    @Override
    public void setClientId(final String clientId) {
        // Replaces the client id that groups this tracker's hits; it must follow initialize or
        // mTracker is null.
        mTracker.setClientId(clientId);
    }

    /**
     * Single path for all event hits. A null value becomes 0. increasesBounceRate is inverted into
     * the non-interaction flag: true sends setNonInteraction(false), so the event counts as user
     * interaction and the session is not a bounce; false marks it non-interaction. Category and
     * action must be non-null because toString is called on them.
     */
    private void trackEvent(final EventCategory category
            , final EventAction action
            , final String label
            , final Long value
            , final boolean increasesBounceRate) {
        final HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category.toString())
                .setAction(action.toString())
                .setLabel(label)
                .setNonInteraction(!increasesBounceRate)
                .setValue(value == null ? 0 : value);

        mTracker.send(eventBuilder.build());
    }

    /**
     * Builds the ecommerce Product for a guide. The price is set only when purchase information
     * exists, so impression products carry no price. Callers pass either a guide or a package
     * deal, and the two overloads differ in which fields they fill.
     */
    private static Product newProduct(final TransientGuide transientGuide
            , final InAppPurchaseInformation inAppPurchaseInformation
            , final String couponCode) {
        final Product product = new Product();
        product.setName(transientGuide.getCommonName());
        if (inAppPurchaseInformation != null) {
            product.setPrice(inAppPurchaseInformation.getUnformattedPrice());
        }
        // Use the product's variant to record the guide's product type.
        product.setVariant(transientGuide.getProductType().toString());
        // The coupon is lower-cased with the guide's own locale, so "SUMMER" is recorded as
        // "summer"; a locale with special case rules, such as Turkish, can change letters
        // differently from an English lower-casing.
        if (couponCode != null) {
            final Locale guideLocale = transientGuide.getLanguage().getLocale();
            final String usedCouponCode = couponCode.toLowerCase(guideLocale);
            product.setCouponCode(usedCouponCode);
        }
        // Category and quantity are fixed for guides: each product is one unit of the GUIDE
        // category.
        product.setCategory(EventCategory.GUIDE.toString());
        product.setQuantity(1);
        return product;
    }

    /**
     * Package-deal variant of newProduct: no product variant is set, and the coupon code is kept
     * exactly as given, with no lower-casing.
     */
    private static Product newProduct(final PackageDeal packageDeal
            , final InAppPurchaseInformation inAppPurchaseInformation
            , final String couponCode) {
        final Product product = new Product();
        product.setName(packageDeal.getCommonName());
        if (inAppPurchaseInformation != null) {
            product.setPrice(inAppPurchaseInformation.getUnformattedPrice());
        }
        if (couponCode != null) {
            product.setCouponCode(couponCode);
        }
        // Every package-deal product is one unit in the PACKAGE_DEAL category.
        product.setCategory(EventCategory.PACKAGE_DEAL.toString());
        product.setQuantity(1);
        return product;
    }

    /**
     * Sends one purchase transaction. The steps are: choose a transaction id, set revenue and
     * affiliation, set the currency on the tracker, set the transaction screen name, then send a
     * screen-view hit carrying the product and the action. inAppPurchaseInformation may be null
     * for free purchases; each field then falls back as shown.
     */
    private void logPurchase(final Product product
            , final InAppPurchaseInformation inAppPurchaseInformation
            , final String productActionList) {
        final ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE);
        final String orderId;
        if (inAppPurchaseInformation != null) {
            orderId = inAppPurchaseInformation.getOrderId();
        } else {
            orderId = null;
        }
        // Without an order id, create a random id as the transaction id - in order to allow identification of the transaction.
        final String transactionId;
        // isEmpty treats null and "" alike. Each call draws a fresh UUID, so the same order logged
        // twice without an order id shows up as two separate transactions.
        if (TextUtils.isEmpty(orderId)) {
            transactionId = UUID.randomUUID().toString();
        } else {
            transactionId = orderId;
        }
        // A store order id is reused as the transaction id, so repeated logging of that order
        // shares one id.
        productAction.setTransactionId(transactionId);
        // Provide an unformatted price.
        productAction.setTransactionRevenue(inAppPurchaseInformation != null ? inAppPurchaseInformation.getUnformattedPrice() : 0.0);
        // 'Affiliation' of this transaction in Google Analytics is the billing method used to purchase the item.
        productAction.setTransactionAffiliation(BillingFactory.getBillingMethod(mApplicationContext).toString());
        // The purchase source name, when present, is recorded as the product action list.
        if (productActionList != null) {
            productAction.setProductActionList(productActionList);
        }

        // Currency is chosen in order: the purchase's currency code, else the user's preferred
        // currency from shared preferences, else EUR when that value is null or empty. For
        // example, a free purchase from a user with no preferred currency is recorded in EUR.
        final String usedCurrencyCode;
        if (inAppPurchaseInformation != null) {
            usedCurrencyCode = inAppPurchaseInformation.getCurrencyCode();
        } else {
            usedCurrencyCode = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        }

        final String currencyCode;
        if (TextUtils.isEmpty(usedCurrencyCode)) {
            currencyCode = "EUR"; // Worst case: assume EUR.
        } else {
            currencyCode = usedCurrencyCode;
        }
        // The currency is set on the tracker, not on the hit, so it stays on every later hit until
        // it is set again.
        mTracker.set(KEY_CURRENCY, currencyCode);

        // Purchases always appear under the transaction screen, and that screen name remains on
        // the tracker for later hits.
        final String screenName = StaticScreenView.TRANSACTION.getScreenName();
        mTracker.setScreenName(screenName);

        // One screen-view hit carries both the product and the purchase action.
        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .addProduct(product)
                .setProductAction(productAction)
                .build());
    }

    /**
     * Records that a product was shown on a screen. It sets the screen name on the tracker, then
     * sends a screen-view hit with the product as an impression and a null impression list name.
     */
    private void logImpression(final Product product, final ScreenView screenView) {
        final String screenName = screenView.getScreenName();
        mTracker.setScreenName(screenName);

        mTracker.send(new HitBuilders.ScreenViewBuilder()
                .addImpression(product, null)
                .build());
    }

    /**
     * This callback and the other empty overrides below send no hit to Google Analytics.
     */
    @Override
    public void onAppOpen(final Context context) {
    }

    @Override
    public void onAppClose(final Context context) {
    }

    @Override
    public void onViewChange(final Context context
            , final String previousView
            , final Guide activeGuide
            , final ServerSideChapter activePoi) {
    }

    @Override
    public void logGuideOpen(final AbstractFragment fragment, final Guide guide) {
    }

    @Override
    public void logPOIOpen(final AbstractFragment fragment, final Guide guide, final ServerSideChapter poi) {
    }

    /**
     * The product has no price or coupon here, only name, product-type variant, category and
     * quantity.
     */
    @Override
    public void logGuideImpression(final TransientGuide guide, final ScreenView screenView) {
        final Product product = newProduct(guide, null, null);
        logImpression(product, screenView);
    }

    @Override
    public void logPackageDealImpression(final PackageDeal packageDeal, final ScreenView screenView) {
        // Same as the guide impression but built as a package-deal product, with no variant.
        final Product product = newProduct(packageDeal, null, null);
        logImpression(product, screenView);
    }

    @Override
    public void logPackageDealPurchase(final AbstractFragment fragment
            , final PackageDeal packageDeal
            , final InAppPurchaseInformation inAppPurchaseInformation
            , final int guideManagerProductId
            , final String discountCoupon
            , final PurchaseSource purchaseSource) {
        // The purchase information and coupon pass through unchanged, so price, coupon and
        // currency come from this purchase.
        final Product product = newProduct(packageDeal, inAppPurchaseInformation, discountCoupon);
        final String productActionListString;
        // The purchase source's name becomes the product action list; with no source, no list is
        // set.
        if (purchaseSource != null) {
            productActionListString = purchaseSource.getName();
        } else {
            productActionListString = null;
        }
        logPurchase(product, inAppPurchaseInformation, productActionListString);
    }

    @Override
    public void logPremiumGuidePurchase(final AbstractFragment fragment
            , final TransientGuide guide
            , final boolean isUpgrade
            , final InAppPurchaseInformation inAppPurchaseInformation
            , final String couponCodeUsed
            , final PurchaseSource purchaseSource) {
        // Premium guide purchases follow the same path as basic ones; the guide's product type,
        // set as the variant, tells them apart in the report.
        final Product product = newProduct(guide, inAppPurchaseInformation, couponCodeUsed);
        final String productActionList;
        if (purchaseSource != null) {
            productActionList = purchaseSource.getName();
        } else {
            productActionList = null;
        }
        logPurchase(product, inAppPurchaseInformation, productActionList);
    }

    @Override
    public void logBasicGuidePurchase(final AbstractFragment fragment
            , final TransientGuide guide
            , final boolean isUpgrade
            , final InAppPurchaseInformation inAppPurchaseInformation
            , final String couponCodeUsed
            , final PurchaseSource purchaseSource) {
        // Built the same way as a premium purchase: price from the purchase information, coupon
        // lower-cased in the guide's locale.
        final Product product = newProduct(guide, inAppPurchaseInformation, couponCodeUsed);
        final String productActionList;
        if (purchaseSource != null) {
            productActionList = purchaseSource.getName();
        } else {
            productActionList = null;
        }
        logPurchase(product, inAppPurchaseInformation, productActionList);
    }

    @Override
    public void logInAppPurchaseRestore(final AbstractFragment fragment
            , final PurchasableItem item
            , final String productId) {
    }

    @Override
    public void logFreeInAppPurchase(final AbstractFragment fragment
            , final PurchasableItem purchasableItem
            , final boolean isGift
            , final String couponCode
            , final int purchasableProductId
            , final MobilePurchaseType purchasedProductType
            , final boolean isUpgrade
            , final int guideManagerCouponId
            , final PurchaseSource purchaseSource) {
        // The item's runtime type picks the newProduct overload. Any other type, or a null item,
        // leaves product null.
        final Product product;
        if (purchasableItem instanceof PackageDeal) {
            final PackageDeal packageDeal = (PackageDeal) purchasableItem;
            product = newProduct(packageDeal, null, couponCode);
        } else if (purchasableItem instanceof TransientGuide) {
            final TransientGuide transientGuide = (TransientGuide) purchasableItem;
            product = newProduct(transientGuide, null, couponCode);
        } else {
            product = null;
        }

        // With no product, nothing is sent; an IllegalArgumentException naming the item's simple
        // class name, or "null" for a null item, goes to the crash logger instead of being thrown.
        if (product == null) {
            final CrashLogger crashLogger = CrashLogger.getInstance();
            final Class<? extends PurchasableItem> purchasableClass;
            if (purchasableItem != null) {
                purchasableClass = purchasableItem.getClass();
            } else {
                purchasableClass = null;
            }
            crashLogger.logException(
                    new IllegalArgumentException("Unhandled purchasable item type: "
                            + (purchasableClass != null ? purchasableClass.getSimpleName() : null)));
        } else {
            final String productActionListString;
            if (purchaseSource != null) {
                productActionListString = purchaseSource.getName();
            } else {
                productActionListString = null;
            }
            // With null purchase information, logPurchase records a random transaction id, 0.0
            // revenue and the preferred or EUR currency.
            logPurchase(product, null, productActionListString);
        }
    }

    @Override
    public void logLocationShare(final Context context
            , final Guide guide
            , final String socialNetwork
            , final ServerSideChapter poi
            , final SocialNetworkShareDialogFragment.SharingStatus sharingStatus) {
    }

    @Override
    public void logBOGOShare(final Context context
            , final Guide guide
            , final String socialNetwork
            , final SocialNetworkShareDialogFragment.SharingStatus sharingStatus) {
    }

    @Override
    public void logCouponRedeem(final Context context
            , final PurchasableItem purchasableItem
            , final String couponCode) {
    }

    @Override
    public void logNotificationsToggle(final AbstractFragment fragment, final boolean isEnabled) {
        // NOP - Push Notifications is not part of our Google Analytics integration.
    }

    @Override
    public void logTourRecommendationsToggle(final AbstractFragment fragment
            , final boolean isEnabled) {
        // NOP - Tour Recommendations is not part of our Google Analytics integration.
    }

    @Override
    public void logNetworkStatusChange(final Context context
            , final NetworkManagerInterface.Status newNetworkStatus) {
        // NOP - Network Status is not part of our Google Analytics integration.
    }

    @Override
    public void logCrmReminderShown(final Context applicationContext
            , final CrmNotificationType notificationType
            , final int guideManagerProductId) {
    }

    @Override
    public void logCrmReminderClicked(final Context applicationContext
            , final CrmNotificationType notificationType
            , final int guideManagerProductId) {
    }

    @Override
    public void logCrmReminderConverted(final Context applicationContext
            , final CrmNotificationType notificationType
            , final PurchasableItem purchasableItem
            , final int guideManagerProductId) {
    }

    @Override
    public void logCrmReminderOptOut(final Context applicationContext
            , final CrmNotificationType notificationType
            , final int guideManagerGuideId) {
    }

    @Override
    public void onActivityResume(final Activity activity) {
    }

    @Override
    public void onActivityPause(final Activity activity) {
    }

    @Override
    public void onActivityStop(final Activity activity) {
    }

    @Override
    public void onActivityStart(final Activity activity) {
    }

    @Override
    public void logYelpOpened(YelpRating yelpRating, ServerSideChapter poi, Guide guide) {
    }

    @Override
    public void logReturnedFromYelp(YelpRating yelpRating, ServerSideChapter poi, Guide guide) {
    }

    @Override
    public void logYelpShown(YelpRating yelpRating, ServerSideChapter poi, Guide guide) {
    }

    @Override
    public void logNearMeNowOpened(Context context, NearMeNowLaunchedFrom from) {}

    @Override
    public void logNearMeNowApplied(Context context, NearMeNowLaunchedFrom from) {}

    @Override
    public void logScreenView(final ScreenView screenView) {
        // The screen name stays on the tracker, so event hits sent after this one are also
        // attributed to this screen.
        final String screenViewCode = screenView.getScreenName();
        mTracker.setScreenName(screenViewCode);
        // An empty screen-view hit is enough: the screen name comes from the tracker state set
        // just above.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    // region Call to Actions
    @Override
    public void logCouponClicked(PurchasableItem purchasableItem) {
        // Any item that is not a Guide is reported under PACKAGE_DEAL, whatever its type. The item
        // must be non-null: a null item fails the instanceof test and then throws when its product
        // id is read.
        final EventCategory eventCategory;
        if (purchasableItem instanceof Guide) {
            eventCategory = EventCategory.GUIDE;
        } else {
            eventCategory = EventCategory.PACKAGE_DEAL;
        }
        // The in-app product id becomes the event label, and the value is always 0.
        final String ipid = purchasableItem.getInAppProductId();
        final Long value = 0L;
        trackEvent(eventCategory, EventAction.COUPON_CLICKED, ipid, value, true);
    }

    @Override
    public void logRestorePurchaseClicked(PurchasableItem purchasableItem) {
        // Same category choice as logCouponClicked; only the action differs.
        final EventCategory eventCategory;
        if (purchasableItem instanceof Guide) {
            eventCategory = EventCategory.GUIDE;
        } else {
            eventCategory = EventCategory.PACKAGE_DEAL;
        }
        final String ipid = purchasableItem.getInAppProductId();
        final Long value = 0L;
        trackEvent(eventCategory
                , EventAction.RESTORE_PURCHASE_CLICKED
                , ipid
                , value
                , true);
    }

    @Override
    public void logPurchaseClicked(PurchasableItem purchasableItem) {
        // Same category choice and product-id label as the other click events, with the
        // purchase-clicked action.
        final EventCategory eventCategory;
        if (purchasableItem instanceof Guide) {
            eventCategory = EventCategory.GUIDE;
        } else {
            eventCategory = EventCategory.PACKAGE_DEAL;
        }
        final String ipid = purchasableItem.getInAppProductId();
        final Long value = 0L;
        trackEvent(eventCategory
                , EventAction.PURCHASE_CLICKED
                , ipid
                , value
                , true);
    }

    @Override
    public void logUpgradeClicked(Guide guide) {
        // Guide-only click events always use the GUIDE category and the guide's in-app product id
        // as the label.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final String ipid = guide.getInAppProductId();
        final Long value = 0L;
        trackEvent(eventCategory, EventAction.UPGRADE_CLICKED, ipid, value, true);
    }

    @Override
    public void logPreviewClicked(Guide guide) {
        // Same shape as logUpgradeClicked, with the preview action.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final String ipid = guide.getInAppProductId();
        final Long value = 0L;
        trackEvent(eventCategory
                , EventAction.PREVIEW_CLICKED
                , ipid
                , value
                , true);
    }

    @Override
    public void logDeleteGuideClicked(Guide guide) {
        // Same shape as logUpgradeClicked, with the delete action.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final String ipid = guide.getInAppProductId();
        final Long value = 0L;
        trackEvent(eventCategory
                , EventAction.DELETE_GUIDE_CLICKED
                , ipid
                , value
                , true);
    }
    // endregion

    // region Setting
    @Override
    public void logPermissionRequested(final String permission
            , final String requestedFromViewName
            , final String analyticsDescription
            , final boolean wasGranted) {
        // Only granted permissions can produce a hit; a denied request sends nothing.
        if (wasGranted) {
            final EventCategory eventCategory = EventCategory.SETTINGS;
            final EventAction eventAction = EventAction.PERMISSION_GRANTED;
            final String eventLabel;
            final boolean increasesBounceRate = false;
            final long value = 0L;

            // Switching on a String throws NullPointerException for a null permission. Only the
            // fine and coarse location permissions send an event, both with the label "user
            // location"; any other permission sends nothing.
            switch (permission) {
                case Manifest.permission.ACCESS_FINE_LOCATION: // fall-through
                case Manifest.permission.ACCESS_COARSE_LOCATION:
                    eventLabel = "user location";
                    // increasesBounceRate is false, so !increasesBounceRate passes true and the
                    // event is counted as user interaction.
                    trackEvent(eventCategory, eventAction, eventLabel, value, !increasesBounceRate);
                    break;
                default:
                    break;
            }
        }
        // TODO: complete other permission scenarios.
    }
    // endregion

    // region User Introduction
    @Override
    public void logIntroductionClosed(int lastIndex) {
    }
    // endregion

    // region Discount
    @Override
    public void logEventDiscountClicked(PurchasableItem purchasableItem
            , String eventName) {
        // Category is GUIDE for a Guide and PACKAGE_DEAL for anything else, null included; the
        // event name is sent as the label.
        final EventCategory eventCategory = purchasableItem instanceof Guide ?
                EventCategory.GUIDE : EventCategory.PACKAGE_DEAL;
        final EventAction eventAction = EventAction.EVENT_DISCOUNT_CLICKED;
        final String label = eventName;
        final Long value = 0L;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, label, value, increasesBounceRate);
    }
    // endregion

    // region Chapter
    @Override
    public void logChapterClicked(String clickFrom, int chapterId, int guideId) {
    }
    // endregion

    // region Book Now
    @Override
    public void logTourBookingClicked(final TourEventLabel eventLabel
            , final Guide guide
            , final Tour tour) {
        // Label is the common name of the cached server-listed guide, so the booked tour does not
        // appear in the hit.
        final EventCategory eventCategory = EventCategory.TOURS;
        final EventAction eventAction = EventAction.CLICKED_OUT;
        final GuideManager guideManager = GuideManager.getInstance();
        // The lookup uses the guide's id and language; a cache miss leaves the label null, and the
        // event is still sent.
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final String label = guideName; // TODO: detailed label somehow?
        final long value = 0L;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, label, value, increasesBounceRate);
    }

    @Override
    public void logTravelDealBookingClicked(final Guide guide
            , final ServerSideChapter travelDeal) {
        // Same guide-name lookup as tour booking, under the TRAVEL_DEALS category.
        final EventCategory eventCategory = EventCategory.TRAVEL_DEALS;
        final EventAction eventAction = EventAction.CLICKED_OUT;
        final GuideManager guideManager = GuideManager.getInstance();
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final String label = guideName; // Detailed label is TBD.
        final Long value = 0L;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, label, value, increasesBounceRate);
    }

    @Override
    public void logFlightBookingClicked(final Guide guide) {
        // Same guide-name lookup as tour booking, under the FLIGHTS category.
        final EventCategory eventCategory = EventCategory.FLIGHTS;
        final EventAction eventAction = EventAction.CLICKED_OUT;
        final GuideManager guideManager = GuideManager.getInstance();
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final String label = guideName; // Detailed label is TBD.
        final Long value = 0L;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, label, value, increasesBounceRate);
    }

    @Override
    public void logHotelBookingClicked(final ServerSideChapter poi, final Guide guide) {
        // Same guide-name lookup as tour booking, under the HOTELS category.
        final EventCategory eventCategory = EventCategory.HOTELS;
        final EventAction eventAction = EventAction.CLICKED_OUT;
        final GuideManager guideManager = GuideManager.getInstance();
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final String label = guideName; // Detailed label is TBD.
        final Long value = 0L;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, label, value, increasesBounceRate);
    }
    // endregion

    @Override
    public void logAbTestVariantAssigned(final String abTestLabel, final String abTestVariantLabel) {
        // The label joins test and variant with one space, for example "checkout" and "B" give
        // "checkout B"; a null part is written as "null".
        trackEvent(EventCategory.CUSTOM_AB_TEST_TRACKING
                , EventAction.VARIANT_ASSIGNED
                , abTestLabel + " " + abTestVariantLabel
                , 0L
                , false); //< Non-interaction event.
    }

    @Override
    public void logNavigationToPoiStarted(final LocationType locationType) {
        // The location type's constant name becomes the label, formatted by enumToLabelString.
        final String label = enumToLabelString(locationType);
        trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, label, 0L, true);
    }

    @Override
    public void logNavigationToPinStarted() {
        // Pins always use the fixed PIN label, unlike POIs, whose label comes from their location
        // type.
        final String label = EventLabel.PIN.toString();
        trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, label, 0L, true);
    }

    @Override
    public void logNavigationToFacilityStarted() {
        // Facilities always use the fixed FACILITY label.
        final String label = EventLabel.FACILITY.toString();
        trackEvent(EventCategory.MAP, EventAction.NAVIGATION_STARTED, label, 0L, true);
    }

    @Override
    public void logTripCreated(final TransientGuide guide) {
        // A null guide still sends the event, just with a null label.
        final String label;
        if (guide != null) {
            label = guide.getCommonName();
        } else {
            label = null;
        }
        trackEvent(EventCategory.TRIP_PLANNER
                , EventAction.TRIP_CREATED
                , label
                , 0L
                , true);
    }

    @Override
    public void logPinCreated(final boolean addedViaSearch) {
        final EventCategory eventCategory = EventCategory.MAP;
        final EventAction eventAction = EventAction.PIN_CREATED;
        // The label tells how the pin was made: from an address search, or otherwise from a long
        // tap.
        final EventLabel pinCreationMethod;
        if (addedViaSearch) {
            pinCreationMethod = EventLabel.ADDRESS_SEARCH;
        } else {
            pinCreationMethod = EventLabel.LONG_TAP;
        }
        final String eventLabel = pinCreationMethod.toString();
        final Long value = 0L;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, eventLabel, value, increasesBounceRate);
    }

    @Override
    public void logAddedToTrip(final LocationType locationType) {
        // Label comes from the location type, the same way as logNavigationToPoiStarted.
        final String label = enumToLabelString(locationType);
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, label, 0L, true);
    }

    @Override
    public void logAddedToTrip(final PlaceListItem pin) {
        // This overload's label depends only on the overload chosen, not on the pin's fields.
        final String label = EventLabel.PIN.toString();
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, label, 0L, true);
    }

    @Override
    public void logAddedToTrip(final Facility facility) {
        // Facilities get the fixed FACILITY label, matching logNavigationToFacilityStarted.
        final String label = EventLabel.FACILITY.toString();
        trackEvent(EventCategory.TRIP_PLANNER, EventAction.ADDED_TO_TRIP, label, 0L, true);
    }

    @Override
    public void logSignInAttempted(final IdentityProvider externalIdentityProvider
            , final boolean isSuccess
            , final boolean isInteractive
            , final int errorCode) {
        // Only sign-ins that succeed and are interactive send an event; failed or silent attempts
        // send nothing. The provider must be non-null on this path because its name becomes the
        // label.
        if (isSuccess && isInteractive) {
            final EventCategory eventCategory = EventCategory.USER;
            final EventAction eventAction = EventAction.SIGNED_IN;
            final String label = externalIdentityProvider.getUniqueProviderName(); //< Label.
            final long value = 0L;
            final boolean increasesBounceRate = true;
            trackEvent(eventCategory, eventAction, label, value, increasesBounceRate);
        }
    }

    @Override
    public void logSignUpAttempted(final IdentityProvider externalIdentityProvider
            , final boolean isSuccess
            , final int errorCode) {
        // Only successful sign-ups send an event, labelled with the provider's unique name.
        if (isSuccess) {
            final EventCategory eventCategory = EventCategory.USER;
            final EventAction eventAction = EventAction.SIGNED_UP;
            final String eventName = externalIdentityProvider.getUniqueProviderName();
            final long value = 0;
            final boolean increasesBounceRate = true;
            trackEvent(eventCategory, eventAction, eventName, value, increasesBounceRate);
        }
    }

    @Override
    public void logSignedOut(boolean loggedOutUserInitiated
            , IdentityProvider externalIdentityProvider) {
        // Only sign-outs the user started send an event; the provider must then be non-null.
        if (loggedOutUserInitiated) {
            final EventCategory eventCategory = EventCategory.USER;
            final EventAction eventAction = EventAction.SIGNED_OUT;
            final String eventName = externalIdentityProvider.getUniqueProviderName();
            final long value = 0;
            final boolean increasesBounceRate = true;
            trackEvent(eventCategory, eventAction, eventName, value, increasesBounceRate);
        }
    }

    @Override
    public void logUpdateGuideClicked(Guide guide) {
        // Guide events below look up the cached server-listed guide to label the hit with its
        // common name; a cache miss sends a null label.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final EventAction eventAction = EventAction.GUIDE_UPDATE_CLICKED;
        final GuideManager guideManager = GuideManager.getInstance();
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    @Override
    public void logDownloadFullGuideClicked(Guide guide) {
        // Same cached-name label as logUpdateGuideClicked, with the full-download action.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final EventAction eventAction = EventAction.FULL_DOWNLOAD_CLICKED;
        final GuideManager guideManager = GuideManager.getInstance();
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    @Override
    public void logDownloadPhotosClicked(Guide guide) {
        // Same cached-name label, with the photo-download action.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final EventAction eventAction = EventAction.PHOTO_DOWNLOAD_CLICKED;
        final GuideManager guideManager = GuideManager.getInstance();
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    @Override
    public void logDownloadMapClicked(Guide guide) {
        // Same cached-name label, with the map-download action.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final EventAction eventAction = EventAction.MAP_DOWNLOAD_CLICKED;
        final GuideManager guideManager = GuideManager.getInstance();
        final TransientGuide transientGuide = guideManager.getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
        final String guideName;
        if (transientGuide != null) {
            guideName = transientGuide.getCommonName();
        } else {
            guideName = null;
        }
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    @Override
    public void logGarsavexRecommendsChapterClicked(ServerSideChapter serverSideChapter) {
        // The chapter's title is the label; a null chapter sends a null label.
        final EventCategory eventCategory = EventCategory.GUIDE;
        final EventAction eventAction = EventAction.GARSAVEX_RECOMMENDS_CHAPTER_CLICKED;
        final String guideName;
        if (serverSideChapter != null) {
            guideName = serverSideChapter.getTitle();
        } else {
            guideName = null;
        }
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    @Override
    public void logPartnerCampaignCouponRedeemed(String couponCode) {
        // The coupon code is sent exactly as given, without the lower-casing applied to guide
        // product coupons.
        final EventCategory eventCategory = EventCategory.PARTNER_CAMPAIGN;
        final EventAction eventAction = EventAction.COUPON_REDEEMED;
        final String guideName = couponCode;
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    @Override
    public void logGiftAPackagePersonalizeClicked() {
        // No label is sent; the action alone identifies the event.
        final EventCategory eventCategory = EventCategory.PACKAGE_DEAL;
        final EventAction eventAction = EventAction.GIFT_A_PACKAGE_PERSONALIZE_CLICKED;
        final String guideName = null;
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    @Override
    public void logGiftAPackageLostVoucherClicked() {
        // Like the personalize click, this event carries no label.
        final EventCategory eventCategory = EventCategory.PACKAGE_DEAL;
        final EventAction eventAction = EventAction.GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED;
        final String guideName = null;
        final long value = 0;
        final boolean increasesBounceRate = true;
        trackEvent(eventCategory, eventAction, guideName, value, increasesBounceRate);
    }

    /**
     * Turns a constant name into a label by replacing each underscore with a space and
     * lower-casing it. For example, a constant named A_B becomes "A B" and then "a b". Locale.US
     * keeps the result the same on any device locale. A null enum throws NullPointerException.
     */
    private static String enumToLabelString(final Enum anEnum) {
        // Assumes that underscore is only used to concatenate words within enums.
        final String labelString = anEnum.name().replace("_", " ");
        final String formattedLabelString = labelString.toLowerCase(Locale.US);
        return formattedLabelString;
    }
}
