/*
 * Builds the Intents this app uses to open web views, external URLs, the store, email, SMS, the
 * dialer and app settings, and holds a few Activity utilities for orientation locking, slide
 * transitions and resource reads. Every member is static and works only on its arguments and on
 * app-wide singletons such as DeviceInfo, ApiManager, AppState and UserAccountManager. Most
 * builders only return an Intent, and the caller starts it, while sendEmail and sendSMS start
 * their Intent themselves. Several builders end in createExternalUrlIntent, which normalises the
 * URL. The help and feedback paths choose email or a web help center from the server config.
 */
package com.garsavex.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;

import com.garsavex.AppState;
import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.EssentialsWebViewActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.IActivity;
import com.garsavex.activities.PurchaseWebViewActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Tour;
import com.garsavex.network.ServerConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ActivityHelper {
    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private ActivityHelper() {
    }
    
    
    public static Intent createCoverflowIntent(IActivity activity, Guide selectedGuide) {
        int selectedGuideId = selectedGuide.getLocationId();
        TwLog.d(ActivityHelper.class, "DDEBUG: coverflow - selected guide to open: " +
                selectedGuideId);
        
        Intent targetIntent = GuideStartActivity.newIntent(selectedGuide, activity.getActivity());
        // setFlags replaces every flag, so the flags that GuideStartActivity.newIntent already set
        // are ORed in to keep them alongside CLEAR_TOP.
        int newFlags = targetIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        targetIntent.setFlags(newFlags);
        return targetIntent;
    }
    
    
    public static Intent createPlayStoreIntent(Context context) {
        // Opens this app's own store page by passing its application id as the package name.
        return createPlayStoreIntent(context, BuildConfig.APPLICATION_ID);
    }
    
    
    public static Intent createPlayStoreIntent(Context context,final String package_name) {
        return createExternalUrlIntent(context.getResources().getString(R.string.app_store_app_link) + package_name);
    }
    
    
    /**
     * Starts a store Intent and turns any failure from startActivity, such as no app being able to
     * handle it, into an info dialog instead of a crash.
     */
    public static void executePlayStoreIntent(final Intent intent, final FragmentActivity activity) {
        try {
            activity.startActivity(intent);
        } catch (final Exception e) {
            DialogManager.newInstance(activity.getSupportFragmentManager(), activity).showInfo(activity.getResources().getString(R.string.common_error), activity.getResources().getString(R.string.common_dialog_cannot_open_play_store_text));
        }
    }
    
    
    public static Intent createWebViewUrlIntent(Context context,String htmlFilePath,String title) {
        Intent intent = new Intent(context,WebViewActivity.class);
        // The extra keys "webview_url" and "webview_title" are shared with the other web-view
        // builders in this class, so a rename must be made in all of them.
        intent.putExtra("webview_url",htmlFilePath);
        intent.putExtra("webview_title",title);
        return intent;
    }
    
    
    public static Intent createPurchaseWebViewUrlIntent(Context context,String htmlFilePath,String title, PurchasableItem itemToPurchase) {
        Intent intent = new Intent(context,PurchaseWebViewActivity.class);
        intent.putExtra("webview_url",htmlFilePath);
        intent.putExtra("webview_title",title);
        // Passes the item to buy with the page, so the purchase screen receives both the URL and
        // the product.
        intent.putExtra("purchasable_item_key", itemToPurchase);
        return intent;
    }
    
    
    public static Intent createAboutUsIntent(Context context) {
        // The result may be null, and this method checks for that before reading the hash.
        DeviceInfo info = DeviceInfo.getInstance();
        
        URL server = ApiManager.getInstance().getApiRequestServerUrl();
        // The suffix resource is a format string that gets the app language key, and the page is
        // always requested over plain http from the API server's authority, which is the host plus
        // any port.
        String aboutUsUrlSuffix = String.format(context.getResources().getString(R.string.network_aboutus_url_suffix), LanguageManager.getInstance().getAppLanguage().getKey());
        String aboutUsUrl = "http://" + server.getAuthority() + aboutUsUrlSuffix;
        TwLog.d(ActivityHelper.class, "about us page url " + aboutUsUrl);
        
        Intent intent = createWebViewUrlIntent(context, aboutUsUrl, context.getResources().getString(R.string.about_dialog_title));
        // A release build type contains "release", so " release" is not appended there. The DEVEL
        // marker is shown only when the about-us URL contains "devel".
        String versionNumber = String.format(context.getResources().getString(R.string.about_dialog_text), BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")" + (!BuildConfig.BUILD_TYPE.toLowerCase().contains("release") ? " release" : "") + "\n" + BillingFactory.getBillingMethod(context).toString(), (aboutUsUrl.contains("devel") ? "DEVEL" : "") + "<br/>" + context.getString(R.string.constant_label_id) + ": " + (info != null ? info.getUaHash() : null));
        // The needle and replacement extras form a pair: the web view is given the placeholder
        // text to find and the version and device text to put in its place.
        intent.putExtra("webview_replace_string_needle",context.getResources().getString(R.string.aboutus_version_number_placeholder));
        intent.putExtra("webview_replace_string_replacement",versionNumber);
        return intent;
    }
    
    
    public static Intent createWebViewResoruceHtmlIntent(Context context,int resourceHtml,String title) {
        Intent intent = new Intent(context,WebViewActivity.class);
        // Passes a resource id instead of a URL, so the page content comes from a bundled HTML
        // resource.
        intent.putExtra("webview_resource_html",resourceHtml);
        intent.putExtra("webview_title",title);
        return intent;
    }
    
    
    public static Intent createWebViewContentIntent(Context context,String content,String title) {
        Intent intent = new Intent(context,WebViewActivity.class);
        intent.putExtra("webview_content",content);
        intent.putExtra("webview_title",title);
        return intent;
    }
    
    
    public static Intent createEssentialsContentIntent(Context context, String content,String title, int cutOffLength) {
        Intent intent = new Intent(context, EssentialsWebViewActivity.class);
        intent.putExtra("webview_content",content);
        intent.putExtra("webview_title",title);
        // The cutoff length goes with the content to EssentialsWebViewActivity as an int extra.
        intent.putExtra("cutoff_length", cutOffLength);
        return intent;
    }
    
    
    public static Intent createEmailIntent(Context context,String recipient, String subject,String body) {
        // Builds a text/html send Intent. The recipient is optional, and the HTML body is
        // converted with Html.fromHtml before it is attached.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        if (recipient != null)
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{recipient});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
        
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        // The loop has no break, so when several activities pass the ".gm" or "gmail" test, the
        // last one in the query result is chosen.
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        // If a match is found, the Intent is pinned to that activity. Otherwise it stays implicit
        // and the system chooses the handler.
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        return emailIntent;
    }
    
    
    public static Intent getHelpIntent(final Context context) {
        Intent helpIntent;
        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        // A missing server config falls through to the web help center, so email help is used only
        // when a config exists and asks for it.
        if (serverConfig != null && serverConfig.shouldOpenHelpAsEmail())
            helpIntent = getHelpViaEmailIntent(context);
        else
            helpIntent = getHelpViaZendeskIntent(context);
        return helpIntent;
    }
    
    
    public static Intent getHelpViaEmailIntent(final Context context) {
        final CharSequence clientId = DeviceInfo.getInstance().getUaHash();
        String appVersion = BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        if (!BuildConfig.BUILD_TYPE.toLowerCase().contains("release")) {
            appVersion += " release";
        }
        // The body is HTML with <br> line breaks because createEmailIntent passes it through
        // Html.fromHtml. It lists app, device and market details for support.
        final StringBuilder emailBody = new StringBuilder();
        emailBody.append("------PLEASE DON'T DELETE THIS:------<br>");
        emailBody.append("Application ID: ");
        emailBody.append(BuildConfig.APPLICATION_ID);
        emailBody.append("<br>Application version: ");
        emailBody.append(appVersion);
        emailBody.append("<br>Client ID: ");
        emailBody.append(clientId);
        emailBody.append("<br>Platform: ");
        emailBody.append(Platform.ANDROID.toString());
        emailBody.append("<br>Device model: ");
        emailBody.append(Build.MODEL);
        emailBody.append("<br>OS Version: ");
        emailBody.append(Build.VERSION.RELEASE);
        emailBody.append("<br>Market: ");
        emailBody.append(BillingFactory.getBillingMethod(context).toString());
        final User user = UserAccountManager.getInstance().getSignedInUser();
        // The user id and email lines are added only when a user is signed in.
        if (user != null) {
            emailBody.append("<br>User ID: ");
            emailBody.append(user.getId());
            emailBody.append("<br>User email: ");
            emailBody.append(user.getEmail());
        }
        emailBody.append("<br>-------------------------------------------------------------<br><br>");
        final String recipent = context.getString(R.string.feedback_email_address);
        // The subject puts the app name, the platform enum name lowercased with Locale.US and
        // passed to StringUtils.capitalize, the version name and the localised help word together.
        final String subject = context.getString(R.string.app_name) + " " + StringUtils.capitalize(Platform.ANDROID.name().toLowerCase(Locale.US)) + " v" + BuildConfig.VERSION_NAME + " " + context.getString(R.string.common_help);
        return createEmailIntent(context, recipent, subject, emailBody.toString());
    }
    
    
    public static Intent getHelpViaZendeskIntent(final Context context) {
        return createExternalUrlIntent(context.getString(R.string.zendesk_helpcenter_url));
    }
    
    
    public static Intent getSendFeedbackIntent(final Context context) {
        // The null check comes first because every branch below reads resources from the context.
        if (context == null) {
            throw new IllegalArgumentException("Activity must not be null!");
        }
        
        Intent sendFeedbackIntent;
        final ServerConfig serverConfig = AppState.getInstance().getServerConfig();
        // && binds tighter than ||, so email is used when the server config exists and asks for
        // email, or when the send_app_feedback_to_feedback_email flag is true, even with no
        // config.
        if (serverConfig != null && serverConfig.shouldOpenHelpAsEmail() || context.getResources().getBoolean(R.bool.send_app_feedback_to_feedback_email)) {
            sendFeedbackIntent = getSendFeedbackViaEmailIntent(context);
        } else {
            sendFeedbackIntent = getSendFeedbackViaZenDeskIntent(context);
        }
        return sendFeedbackIntent;
    }
    
    
    public static Intent getSendFeedbackViaEmailIntent(final Context context) {
        final CharSequence clientId = DeviceInfo.getInstance().getUaHash();
        final String e_mail_address = context.getResources().getString(R.string.feedback_email_address);
        // An empty address resource is a configuration error, so it fails at once instead of
        // building an email with no recipient.
        if (e_mail_address.isEmpty()) {
            throw new IllegalStateException("Feedback e-mail address must not be empty!");
        }
        String appVersion = BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        if (!BuildConfig.BUILD_TYPE.toLowerCase().contains("release")) {
            appVersion += " release";
        }
        final StringBuilder emailBody = new StringBuilder();
        emailBody.append("------PLEASE DON'T DELETE THIS:------<br>");
        emailBody.append("Application ID: ");
        emailBody.append(BuildConfig.APPLICATION_ID);
        emailBody.append("<br>Application version: ");
        emailBody.append(appVersion);
        emailBody.append("<br>Client ID: ");
        emailBody.append(clientId);
        emailBody.append("<br>Platform: ");
        emailBody.append(Platform.ANDROID.toString());
        emailBody.append("<br>Form factor: ");
        // This is the same diagnostic block as the help email, with one extra form-factor line.
        emailBody.append(DeviceInfo.getFormFactor().toTitleCase());
        emailBody.append("<br>Device model: ");
        emailBody.append(Build.MODEL);
        emailBody.append("<br>OS Version: ");
        emailBody.append(Build.VERSION.RELEASE);
        emailBody.append("<br>Market: ");
        emailBody.append(BillingFactory.getBillingMethod(context).toString());
        final User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null) {
            emailBody.append("<br>User ID: ");
            emailBody.append(user.getId());
            emailBody.append("<br>User email: ");
            emailBody.append(user.getEmail());
        }
        emailBody.append("<br>-------------------------------------------------------------<br><br>");
        // The subject is a format resource that takes the version name as its argument.
        final String subject = context.getString(R.string.common_feedback_subject, BuildConfig.VERSION_NAME);
        return createEmailIntent(context, e_mail_address, subject, emailBody.toString());
    }
    
    public static Intent getSendFeedbackViaZenDeskIntent(final Context context) {
        final String clientId = DeviceInfo.getInstance().getUaHash();
        final String NEW_REQUEST_URL = context.getResources().getString(R.string.zendesk_new_request_url);
        // Each query value is added through Uri.Builder, which encodes it, so model names or
        // version strings with spaces or symbols are safe to append.
        final Uri.Builder b = Uri.parse(NEW_REQUEST_URL).buildUpon();
        b.appendQueryParameter(context.getString(R.string.feedback_param_platform),
                context.getResources().getString(R.string.feedback_param_platform_android));
        b.appendQueryParameter(
                context.getString(R.string.feedback_param_form_factor),
                DeviceInfo.getFormFactor().toLowerCase());
        b.appendQueryParameter(
                context.getString(R.string.feedback_param_user_client_id),
                clientId);
        b.appendQueryParameter(context.getString(R.string.feedback_param_os_version),
                Build.VERSION.RELEASE);
        String appVersion = BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
        if (!BuildConfig.BUILD_TYPE.toLowerCase().contains("release")) {
            appVersion += " release";
        }
        b.appendQueryParameter(context.getString(R.string.feedback_param_app_version),
                appVersion);
        b.appendQueryParameter(
                context.getString(R.string.feedback_param_app_identifier),
                BuildConfig.APPLICATION_ID);
        b.appendQueryParameter(
                context.getString(R.string.feedback_param_device_model),
                Build.MODEL);
        // The market id is an integer resource turned into a string by concatenation.
        b.appendQueryParameter(context.getString(R.string.feedback_param_market_id),
                context.getResources().getInteger(R.integer.market_id) + "");
        // The request time in epoch milliseconds is sent as a string.
        b.appendQueryParameter(context.getString(R.string.feedback_param_timestamp),
                System.currentTimeMillis() + "");
        final User user = UserAccountManager.getInstance().getSignedInUser();
        if (user != null) {
            // These two parameter names are literals, unlike the resource-defined names above.
            // String.valueOf turns a null email into the text "null".
            b.appendQueryParameter("user_id",
                    String.valueOf(user.getId()));
            b.appendQueryParameter("email", String.valueOf(user.getEmail()));
        }
        final String urlToSend = b.build().toString();
        return createExternalUrlIntent(urlToSend);
    }
    
    
    public static Intent createExternalUrlIntent(String url) {
        // we remove carriage return and new line
        url = url.trim().replace("\r", "").replace("\n", "");
        // if url doesn't have protocol part, then add "http://"
        url = (url.contains("://") ? "" : "http://") + url;
        Intent extUrlIntent = new Intent(Intent.ACTION_VIEW);
        extUrlIntent.setData(Uri.parse(url));
        
        return extUrlIntent;
    }
    
    
    public static Intent createDialerIntent(String number) {
        Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
        // number sample: "tel:01298765544333"
        dialerIntent.setData(Uri.parse("tel:" + number));
        
        return dialerIntent;
    }
    
    
    public static Intent createAppSettingsScreenIntent(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null!");
        }
        final Intent appSettingsIntent = new Intent();
        appSettingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI picks this app's own details page in system settings.
        appSettingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK lets a non-Activity context start this Intent. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and the recents
        // list.
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return appSettingsIntent;
    }
    
    
    @SuppressLint("DefaultLocale")
    public static void sendEmail(final Activity activity,final String[] emailAddresses,final String subject,final String text,final Uri imageAttachmentURI) {
        // Works like createEmailIntent, but each extra is optional, an attachment stream can be
        // added, and the Intent is started here. startActivity is not wrapped, so when no handler
        // exists its exception goes to the caller.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        if (emailAddresses != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddresses);
        }
        if (subject != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(text));
        }
        if (imageAttachmentURI != null) {
            emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageAttachmentURI);
        }
        
        final PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        // The same last-match-wins selection as in createEmailIntent.
        for (final ResolveInfo info : matches)
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        if (best != null)
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        
        activity.startActivity(emailIntent);
    }
    
    
    public static void sendSMS(final Activity activity,final String text) {
        Intent smsSendIntent;
        
        // If the version of Android is KitKat, a MMS/SMS default application has to be chosen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat and later, the user's default SMS app is looked up so the share can go
            // straight to it.
            final String defaultSMSApplicationPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
            //Can be null in case that there is no default messaging app found
            smsSendIntent = new Intent(Intent.ACTION_SEND);
            smsSendIntent.setType("text/plain");
            smsSendIntent.putExtra(Intent.EXTRA_TEXT, text);
            // With no default SMS app, the package stays unset and any text/plain share target may
            // handle the message.
            if (defaultSMSApplicationPackageName != null) {
                smsSendIntent.setPackage(defaultSMSApplicationPackageName);
            }
        } else {
            // If the version is before Kitkat it has a list of application and the person can choose one of them
            smsSendIntent = new Intent(Intent.ACTION_VIEW);
            // Before KitKat, the empty "sms:" URI opens a messaging app, and "sms_body" fills in
            // the text.
            smsSendIntent.setData(Uri.parse("sms:"));
            smsSendIntent.putExtra("sms_body", text);
        }
        
        activity.startActivity(smsSendIntent);
    }
    
    
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean isAppInstalled = true;
        try {
            // Only the thrown NameNotFoundException marks the package as missing. The returned
            // info is not used.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            isAppInstalled = false;
        }
        return isAppInstalled;
    }
    
    
    /**
     * Creates an explicit intent from an implicit intent
     *
     * @param context
     *            - The context the intent will be created from
     * @param implicitIntent
     *            - The implicit intent to convert from
     * @return An explicit Intent if exactly one ComponentName is found, otherwise null
     */
    public static Intent createExplicitFromImplicitIntent(final Context context, final Intent implicitIntent) {
        final PackageManager pm = context.getPackageManager();
        // Resolves services, not activities. The result is null unless exactly one service
        // matches, so zero or several matches give the same null.
        final List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        Intent explicitIntent = null;
        if (resolveInfo != null && resolveInfo.size() == 1) {
            final ResolveInfo serviceInfo = resolveInfo.get(0);
            final String packageName = serviceInfo.serviceInfo.packageName;
            final String className = serviceInfo.serviceInfo.name;
            final ComponentName component = new ComponentName(packageName, className);
            
            // The copy constructor keeps the action, data and extras of the implicit Intent, and
            // setting the component then makes it explicit.
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        } else {
            explicitIntent = null;
        }
        return explicitIntent;
    }
    
    
    public static void addPrimaryColorToIntent(final int primaryColor,final Intent intent) {
        // -1 means no color, and a null Intent is ignored. Because -1 is also the int value of
        // opaque white (0xFFFFFFFF), that color is never stored.
        if (primaryColor != -1 && intent != null) {
            intent.putExtra("KEY_PRIMARY_COLOR",primaryColor);
        }
    }
    
    
    public static boolean isIntentFromHistory(final Intent intent) {
        // The system sets LAUNCHED_FROM_HISTORY when the task is brought back from recents. A null
        // Intent counts as not from history.
        return intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }
    
    
    public static float getFloatResource(final int resourceId,final Context context) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows resource references to the final value. getFloat reads the raw
        // data as float bits, so the resource must be a float.
        context.getResources().getValue(resourceId, value, true);
        return value.getFloat();
    }
    
    
    public static Intent createTourDetailsIntent(final Tour tour,final Analyzer.TourEventLabel launchedFrom,final Context context) {
        // The source label is the enum constant name followed by a postfix resource. With constant
        // HOME, postfix "_src" and variant "b", it becomes "HOME_src_guide_access_model_ab_b".
        String tourLaunchedFromString = launchedFrom.name() + context
                .getString(R.string.tour_booking_source_postfix);
        final String guideAccessModelAb = AbTestingConfig.get().getVariant("guideAccessModel");
        // The A/B suffix is added only when the variant string is not empty.
        if (!guideAccessModelAb.isEmpty()) {
            tourLaunchedFromString += "_guide_access_model_ab_" + guideAccessModelAb;
        }
        // The label replaces a placeholder inside the tour's URL, and the result is opened as an
        // external URL.
        final String url = StringUtils.replaceTourLaunchedFromPlaceholder(
                tour.getUrl(), tourLaunchedFromString);
        return createExternalUrlIntent(url);
    }
    
    
    public static void lockOrientation(final Activity activity) {
        int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Rotation alone cannot give the orientation, because rotation is measured from the
        // device's natural orientation. Each case therefore also compares width and height.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int height, width;
        // Display.getSize exists only from API 13, so older devices use the deprecated getHeight
        // and getWidth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = display.getHeight();
            width = display.getWidth();
        } else {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
            width = size.x;
        }
        switch (rotation) {
            // At ROTATION_90 a portrait-natural phone is wider than tall, which gives LANDSCAPE. A
            // landscape-natural tablet is taller than wide, which gives REVERSE_PORTRAIT.
            case Surface.ROTATION_90:
                if (width > height) {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Surface.ROTATION_180:
                if (height > width) {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                } else {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
            case Surface.ROTATION_270:
                if (width > height) {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                break;
            // ROTATION_0 uses this default branch, where the screen's current shape decides
            // between PORTRAIT and LANDSCAPE.
            default:
                if (height > width) {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
        }
        
        // Pinning the orientation that was just worked out keeps the screen from rotating until
        // unlockOrientation is called.
        activity.setRequestedOrientation(currentOrientation);
    }
    
    
    public static void unlockOrientation(final Activity activity) {
        // USER hands orientation back to the user's rotation setting and the sensor, which undoes
        // lockOrientation.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }


    public static void transitionSlideUp(Activity activity) {
        // overridePendingTransition applies only when it is called right after startActivity or
        // finish. This is the opening slide-in from the bottom.
        activity.overridePendingTransition(R.anim.an_slide_in_bottom, R.anim.an_fade_out_partial);
    }


    public static void transitionSlideDown(Activity activity) {
        // The matching closing animation, which slides the screen back out to the bottom.
        activity.overridePendingTransition(R.anim.an_fade_in_partial, R.anim.an_slide_out_bottom);
    }


    public static Intent newEmailClientChooserIntent(final Activity activity) {
        // The mailto SENDTO Intent is used only to query which apps handle email, and it is never
        // launched.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "abc@gmail.com", null));
        Intent openInChooser = null;

        PackageManager pm = activity.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(emailIntent, 0);
        int resolveInfoSize = resolveInfo.size();
        // With no handler, the method returns null, and the caller must handle that.
        if (resolveInfoSize == 0) {
            // if no email client installed on device
        } else {
            ResolveInfo first = resolveInfo.get(0);
            // The chooser opens each app's launcher entry, not a compose screen. If the first app
            // has no launcher entry, the result is null even when other handlers exist.
            Intent intentChooser = pm.getLaunchIntentForPackage(first.activityInfo.packageName);
            if (null == intentChooser) {
                // there is no app installed on the device which can handle such tasks
            } else {
                openInChooser = Intent.createChooser(intentChooser, activity.getString(R.string.common_account_email));

                // The first handler is the chooser's main target. Handlers from index 1 onward are
                // added as labelled extra choices with their own label and icon.
                if (resolveInfoSize > 1) {
                    List<LabeledIntent> intentList = new ArrayList<>();

                    for (int i = 1; i < resolveInfoSize; i++) {
                        ResolveInfo resolveInfoItem = resolveInfo.get(i);
                        String packageName = resolveInfoItem.activityInfo.packageName;
                        // getLaunchIntentForPackage may return null for an app with no launcher
                        // entry, and such an app is left out of the chooser.
                        Intent intent = pm.getLaunchIntentForPackage(packageName);
                        if (intent == null) {
                            continue;
                        }
                        intentList.add(new LabeledIntent(intent, packageName, resolveInfoItem.loadLabel(pm), resolveInfoItem.icon));
                    }
                    LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                    // EXTRA_INITIAL_INTENTS puts these extra entries in front of the chooser's own
                    // resolved targets.
                    openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                }
            }
        }
        return openInChooser;
    }
}
