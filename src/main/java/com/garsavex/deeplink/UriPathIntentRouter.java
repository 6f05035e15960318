package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.fragments.PurchaseFragment;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.TransientGuide;

import de.greenrobot.event.EventBus;

import java.util.Map;

/**
 * Routes intents to Activities based on their URI data path.
 * <p/>
 * A URI whose last path segment is {@value #OPEN_GUIDE} opens the guide start or guide purchase screen for the
 * supplied location_id parameter. A URI whose first path segment is {@value #SPECIAL_OFFERS} opens the purchase
 * screen for the package named by its last path segment.
 */
public class UriPathIntentRouter implements IntentRouter {
    private static final String OPEN_GUIDE = "open_guide";
    private static final String SPECIAL_OFFERS = "special_offers";

    public UriPathIntentRouter() {
        // Empty.
    }

    @Override
    public Intent routeIntent(Intent intent, Context context) {
        // Runs on a background thread; the manager refreshes below may do network work.
        Context appContext = context.getApplicationContext();

        Uri uri = intent.getData();
        if (uri == null) {
            return null;
        }

        String uriString = uri.toString();

        Language mAppLanguage = LanguageManager.getInstance().getAppLanguage();
        final GuideManager manager = GuideManager.getInstance();

        TwLog.i(this.getClass(), "Attempting to route intent with URI: " + uriString);

        // Extract parameters from the query string.
        Map<String, String> params = StringUtils.queryToParameters(uri.getQuery());

        Intent targetIntent = null;

        // OK, now check for possible redirection.
        if (OPEN_GUIDE.equals(uri.getLastPathSegment())) {
            String couponId = params.get("coupon");
            // -1 stands for a missing or unparsable location_id.
            int myGuideId = StringUtils.parseInt(params.get("location_id"), -1);

            // A coupon alone is allowed, but without a guide id it still ends on the guides page
            // below.
            if (myGuideId == -1 && couponId == null) {
                // We must have received a guide ID or a coupon parameter.
                TwLog.e(this.getClass(), "Got open_guide deeplink with no guide and no coupon!");
                return null;
            }

            // We have a coupon, let's enter it on the purchase screen.
            if (couponId != null) {
                // The coupon is stored statically before the guide lookup, so it stays set even if
                // no guide is found.
                PurchaseFragment.setGuideDeeplinkCouponCode(couponId);
            }

            GuideDataModel guideDataModel = (myGuideId == -1) ? null : manager.getCurrentGuideList()
                    .getGuideDataModel(myGuideId);

            // Only one refresh attempt is made; a second miss falls through to the guides page.
            if (guideDataModel == null && myGuideId != -1) {
                // Try updating the guide list.
                manager.refreshServerListedGuides(UserAccountManager.getInstance().getSignedInUserId(), mAppLanguage);
                guideDataModel = manager.getCurrentGuideList().getGuideDataModel(myGuideId);
            }

            TransientGuide target = (guideDataModel != null) ? guideDataModel.getTransientGuide() : null;

            if (guideDataModel == null || target == null) {
                TwLog.w(this.getClass(), "Could not find guide with ID: " + myGuideId);
                // On failure the start screen is switched to the guides tab and null is returned,
                // so the next deeplinker is tried.
                EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(MainActivity
                        .StartScreenPage.GUIDES));
                return null;
            }

            // Open the guide or open the guide purchase screen.
            if (guideDataModel.isDownloaded()) {
                targetIntent = GuideStartActivity.newIntent(target, appContext);
            } else {
                targetIntent = PurchaseActivity.newPurchaseIntent(target, null, appContext);
            }
        } else if (!uri.getPathSegments().isEmpty() && SPECIAL_OFFERS.equals(uri.getPathSegments().get(0))) {
            String packageName = uri.getLastPathSegment();

            PackageDeal packageDeal = manager.getCachedServerListedPackage(packageName, mAppLanguage);
            // A blank package name skips the refresh, since no package could match it.
            if (packageDeal == null && packageName != null && !packageName.trim().isEmpty()) {
                // Try updating the package list.
                manager.refreshServerListedPackages(UserAccountManager.getInstance().getSignedInUserId(),
                        mAppLanguage);
                packageDeal = manager.getCachedServerListedPackage(packageName, mAppLanguage);
            }

            if (packageDeal == null) {
                TwLog.w(this.getClass(), "Could not find package with product ID: " + packageName);
                EventBus.getDefault().post(new MainActivity.StartScreenPageSelectedEvent(MainActivity
                        .StartScreenPage.SPECIAL_OFFERS));
                return null;
            }

            // There's some specific logic needed for Gift Unlimited packages.
            int couponId = packageDeal.getCouponId();
            // Coupon ids from resources pick special screens; the miniapp check applies only to
            // the unlimited package.
            if (couponId == appContext.getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
                targetIntent = GiftUnlimitedPackageActivity.newIntent(packageDeal, appContext, PurchaseSource
                        .SALES_PUSH);
            } else if (couponId == appContext.getResources().getInteger(R.integer.unlimited_package_coupon_id) &&
                    appContext.getResources().getBoolean(R.bool.is_garsavex_miniapp)) {
                targetIntent = MiniappContainerUnlimitedUpsellActivity.newIntent(appContext);
            } else {
                targetIntent = PurchaseActivity.newPurchaseIntent(packageDeal, PurchaseSource.SALES_PUSH, appContext);
            }

        }

        if (targetIntent != null) {
            // getComponent() is assumed non-null for the intents built above.
            TwLog.i(getClass(), "Found Intent for URI: " + uriString + ", " + targetIntent.getComponent()
                    .getShortClassName());
        } else {
            TwLog.w(this.getClass(), "Could not find Intent for URI: " + uriString);
        }

        return targetIntent;
    }
}
