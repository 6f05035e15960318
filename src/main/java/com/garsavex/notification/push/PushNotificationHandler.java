/*
 * Fetches the details of one push notification from the server and acts on the type the response
 * reports. handle() sends the request asynchronously, and on a successful response handleResponse
 * maps the numeric type to PushNotificationType. Depending on the type, it routes the URL through
 * the deep-link router, opens a purchase or upsell screen for a cached package deal, or opens the
 * URL in a web view. handleIntent serves two branches: it is the first attempt for package deals
 * and the only action for the remaining type. The activity, language and notification ID are fixed
 * at construction and used both for the request and for starting screens.
 */
package com.garsavex.notification.push;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.deeplink.UriPathIntentRouter;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Platform;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetPushNotificationDetailsRequest;
import com.garsavex.network.api.GetPushNotificationDetailsResponse;

import java.net.URISyntaxException;
import java.util.Locale;

public class PushNotificationHandler {

  /**
   * Each constant carries the numeric type ID that the details response sends, and handleResponse
   * switches on the constant.
   */
  public enum PushNotificationType {
    OPEN_WEB_PAGE(1),
    PACKAGE_DEAL(2),
    TEXT_ONLY(3);

    private int mId;

    private PushNotificationType(int id) {
      mId = id;
    }

    public int getId() {
      return mId;
    }

    /** @return the {@link PushNotificationType} with the target type ID; null if not found */
    public static PushNotificationType valueOf(int typeId) {
      for (PushNotificationType type : PushNotificationType.values()) {
        if (type.getId() == typeId) {
          return type;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      // Lowercases the name and turns underscores into spaces, so TEXT_ONLY becomes "text only"
      // before StringUtils.capitalize is applied; Locale.US keeps the lowercasing independent of
      // the device locale.
      return StringUtils.capitalize(name().toLowerCase(Locale.US).replace("_", " "));
    }
  }

  /**
   * Set once by the constructor; this activity starts every screen the handler opens.
   */
  private Activity mActivity;
  private int mPushNotificationId;
  private Language mLanguage;

  public PushNotificationHandler(Activity activity, Language language, int pushNotificationId) {
    mActivity = activity;
    mLanguage = language;
    mPushNotificationId = pushNotificationId;
  }

  private void handleResponse(GetPushNotificationDetailsResponse response) {
    PushNotificationType type = PushNotificationType.valueOf(response.getTypeId());
    if (type == null) {
      TwLog.w(getClass(), "Unknown push notification type: " + response.getTypeId());
      return;
    }

    // Only three types exist, so the default branch is reached by TEXT_ONLY alone.
    switch (type) {
      case PACKAGE_DEAL: {
        // try handling the response's URL intent first
        if (handleIntent(response.getUrl())) {
          break;
        }

        // see whether the current Activity supports the handling of push notifications
        if (!(mActivity instanceof AbstractFragmentActivity)
            || !mActivity.getResources().getBoolean(R.bool.enable_package_deals)) {
          TwLog.v(getClass(), "Activity does not support handling of push notifications!");
          break;
        }

        // retrieve the target package ID from the query parameters
        String productId =
            StringUtils.getUrlParameterByName(response.getUrl(), "product_id");

        if (TextUtils.isEmpty(productId)) {
          TwLog.v(getClass(), "Empty product ID provided with the notification URL!");
        }

        // get the deal from the cached list
        GuideManager guideManager = GuideManager.getInstance();
        // Looks the deal up by the value of the URL's product_id parameter, in the handler's
        // language.
        PackageDeal deal = guideManager.getCachedServerListedPackage(productId, mLanguage);
        if (deal == null) {
          // we don't have the deal cached - refresh and then re-try
          guideManager.refreshServerListedPackages(
              UserAccountManager.getInstance().getSignedInUserId(), mLanguage);
          // Second lookup after the refresh call; if it still returns null, the check below logs
          // and stops.
          deal = guideManager.getCachedServerListedPackage(productId, mLanguage);
        }

        if (deal == null) {
          TwLog.e(getClass(), "Could not find deal with ID: " + productId);
          break;
        }

        Resources resources = mActivity.getResources();
        Intent intent;
        // In the miniapp build, a deal whose coupon ID equals the configured unlimited-package
        // coupon ID opens the upsell screen. Every other deal opens the purchase screen, tagged
        // with the SALES_PUSH source.
        if (resources.getBoolean(R.bool.is_garsavex_miniapp)
            && deal.getCouponId() == resources.getInteger(R.integer.unlimited_package_coupon_id)) {
          intent = MiniappContainerUnlimitedUpsellActivity.newIntent(mActivity);
        } else {
          intent =
              PurchaseActivity.newPurchaseIntent(deal, PurchaseSource.SALES_PUSH, mActivity);
        }
        mActivity.startActivity(intent);
        break;
      }
      case OPEN_WEB_PAGE: {
        String url = response.getUrl();
        // A null or empty URL opens nothing.
        if (url != null && url.length() > 0) {
          Uri uri = Uri.parse(url);
          // Adds platform=android to whatever query the URL already has, so a URL ending in ?a=1
          // becomes ?a=1&platform=android.
          url = uri.buildUpon().appendQueryParameter
              ("platform", Platform.ANDROID.name().toLowerCase(Locale.US)).toString();
          Intent intent = ActivityHelper.createWebViewUrlIntent(mActivity, url, null);
          mActivity.startActivity(intent);
        }
        break;
      }
      default:
        // The boolean result is not used, so a URL that cannot be routed simply does nothing.
        handleIntent(response.getUrl());
        break;
    }
  }

  /** @return true if there was a valid intent corresponding to the URL and a route was made; false otherwise. */
  private boolean handleIntent(String url) {
    // Returning false here lets the PACKAGE_DEAL branch fall back to its product lookup.
    if (url == null) {
      return false;
    }
    Intent intent;
    try {
      UriPathIntentRouter router = new UriPathIntentRouter();
      // With flags 0, an intent: URI is parsed with its encoded action and extras, and any other
      // URI becomes a view intent for that URI.
      Intent baseIntent = Intent.parseUri(url, 0);
      // Component and selector are cleared so the target comes from the router's path matching,
      // not from anything the URI names explicitly.
      baseIntent.setComponent(null);
      baseIntent.setSelector(null);
      // Masks off the four URI-permission grant flags, so the started activity receives no read,
      // write, persistable or prefix grant carried in the URI.
      baseIntent.setFlags(baseIntent.getFlags()
          & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
              | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
              | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
              | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
      // A null route means no path matched, and the method reports false without starting
      // anything.
      intent = router.routeIntent(baseIntent, mActivity.getApplicationContext());
      if (intent == null) {
        return false;
      }
    } catch (URISyntaxException e) {
      TwLog.e(getClass(), "Could not determine push notification intent!");
      return false;
    }
    mActivity.startActivity(intent);
    return true;
  }

  /** Attempts to handle this {@link PushNotificationHandler}. This includes starting {@link Activity}s for certain types of notifications. */
  public void handle() {
    NetworkManager networkManager = NetworkManager.getInstance();
    GetPushNotificationDetailsRequest request = new GetPushNotificationDetailsRequest(mActivity, mLanguage, mPushNotificationId);
    // Only onFinish acts; the start, cancel and error callbacks are empty, so a failed or
    // cancelled request leaves no visible result.
    networkManager.executeAsync(request, new ConnectionListener<GetPushNotificationDetailsResponse>() {
      @Override
      public void onStart(Request<GetPushNotificationDetailsResponse> request) {
      }

      @Override
      public void onCancel(Request<GetPushNotificationDetailsResponse> request) {
      }

      @Override
      public void onError(Request<GetPushNotificationDetailsResponse> request, Exception ex) {
      }

      @Override
      public void onFinish(Request<GetPushNotificationDetailsResponse> request, GetPushNotificationDetailsResponse response) {
        // A null response or a non-OK API status is dropped without dispatch.
        if (response != null && response.isApiStatusOK()) {
          TwLog.i(getClass(), "Response: " + response);
          handleResponse(response);
        }
      }
    });
  }

}
