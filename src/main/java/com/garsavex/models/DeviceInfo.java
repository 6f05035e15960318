/*
 * Lazily created singleton that gathers device identity and environment data: a persisted hashed
 * device id, a persisted install UUID, SIM and network operator details, country codes, the form
 * factor, and an HTML block of app and device parameters. initialize must be called with an
 * application context before any method that uses the TelephonyManager or generateUaHash, and only
 * its first call takes effect. The persistent ids are kept in UserSharedPreferences obtained from
 * DataController, so once stored, getUaHash and getInstallId return the same values across
 * launches.
 */
package com.garsavex.models;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garsavex.BuildConfig;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Gathers unique device related information.
 *
 */
public class DeviceInfo implements Serializable {

    /* Constants */
    private static final long serialVersionUID = 6591474027373601234L;
    private static final String DIGEST_ALGORITHM = "MD5";
    /**
     * True when the os.arch property contains "64", for example "aarch64" or "x86_64"; an unset or
     * empty property gives false because isEmpty short-circuits before contains is called.
     */
    public static final boolean IS_64_BIT = !TextUtils.isEmpty(System.getProperty("os.arch")) && System.getProperty("os.arch").contains("64");
    /**
     * True if the maximum usable memory is below 64MB on phones or below 96MB on tablets.
     */
    public static final boolean IS_MEMORY_CONSTRAINED = Runtime.getRuntime().maxMemory()
            < (getFormFactor() == FormFactor.TABLET ? 96 : 64) * 1024 * 1024;

    /* Private Members */
    private Context mApplicationContext;
    /**
     * Null until initialize runs; every operator and country getter dereferences it without a
     * check, so calling them earlier throws NullPointerException.
     */
    private TelephonyManager mTelephonyManager;

    /* Private Types */
    private static final class LazyHolder {
        /**
         * JVM class initialization creates this on the first getInstance call, which guarantees a
         * single instance without locking.
         */
        private static DeviceInfo INSTANCE = new DeviceInfo();
    }

    public static DeviceInfo getInstance() {
        return LazyHolder.INSTANCE;
    }

    private DeviceInfo() {
    }

    /**
     * The null check means later calls are ignored, even when they pass a different context.
     */
    public void initialize(Context applicationContext) {
        if (mApplicationContext == null) {
            mApplicationContext = applicationContext;
            mTelephonyManager = (TelephonyManager) mApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    /**
     * Returns the stored hash or, if none is stored, generates one; any non-null result is written
     * back on every call. If generation fails, the result is null, nothing is stored, and the next
     * call tries again.
     */
    public String getUaHash() {
        UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences();
        String value = usp.getUaHash();
        if (value == null) {
            value = generateUaHash();
        }
        if (value != null) {
            usp.setUaHash(value);
        }
        return value;
    }

    /**
     * @return Returns the installation id read from shared preferences and generated if it is null
     */
    public UUID getInstallId() {
        // Creates a random UUID on first use and saves its string form, writing it back on every
        // call; a stored string that UUID.fromString cannot parse throws IllegalArgumentException.
        UserSharedPreferences usp = DataController.getInstance().getUserSharedPreferences();
        String identifierStr = usp.getInstallId();
        UUID identifier;
        if (identifierStr == null) {
            identifier = UUID.randomUUID();
            identifierStr = identifier.toString();
        } else {
            identifier = UUID.fromString(identifierStr);
        }
        usp.setInstallId(identifierStr);
        return identifier;
    }

    private String generateUaHash() {
        String result = null;
        try {
            // Digests ANDROID_ID concatenated with Build.SERIAL using MD5; a null ANDROID_ID
            // becomes the text "null" in that concatenation.
            result = StringUtils.digest(Settings.Secure.getString(mApplicationContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID) + Build.SERIAL, DIGEST_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // Logs the failure and falls through, so the method returns null instead of throwing.
            TwLog.e(getClass(), "no such algorithm:" + DIGEST_ALGORITHM);
        }
        return result;
    }

    public String getNetworkOperatorId() {
        String id = mTelephonyManager.getNetworkOperator();
        // Each telephony and locale getter maps both null and empty strings to null through
        // TextUtils.isEmpty, so callers only need to test for null.
        if (TextUtils.isEmpty(id)) {
            id = null;
        }
        return id;
    }

    public String getNetworkOperatorName() {
        String name = mTelephonyManager.getNetworkOperatorName();
        if (TextUtils.isEmpty(name)) {
            name = null;
        }
        return name;
    }

    public String getNetworkCountryIso() {
        String countryIso = mTelephonyManager.getNetworkCountryIso();
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = null;
        }
        return countryIso;
    }

    public String getSimOperatorId() {
        String id = mTelephonyManager.getSimOperator();
        if (TextUtils.isEmpty(id)) {
            id = null;
        }
        return id;
    }

    public String getSimOperatorName() {
        String name = mTelephonyManager.getSimOperatorName();
        if (TextUtils.isEmpty(name)) {
            name = null;
        }
        return name;
    }

    public String getSimCountryIso() {
        String countryIso = mTelephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = null;
        }
        return countryIso;
    }

    public String getLocaleCountryIso() {
        String countryIso = Resources.getSystem().getConfiguration().locale.getCountry();
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = null;
        }
        return countryIso;
    }

    public Pair<String, String> newMostCompleteOperatorIdAndNamePair() {
        String simOperatorId = getSimOperatorId();
        String simOperatorName = getSimOperatorName();
        String simNetworkId = getNetworkOperatorId();
        String simNetworkName = getNetworkOperatorName();

        // return as much operator info as possible
        Pair<String, String> operatorIdAndNamePair = null;
        // Prefers a complete id and name from one source, the SIM before the network, then a lone
        // id, then a lone name, and never pairs an id from one source with a name from the other.
        // For example, a SIM id with no SIM name, while the network has both, yields the network
        // pair.
        if (simOperatorId != null && simOperatorName != null) {
            operatorIdAndNamePair = new Pair<String, String>(simOperatorId, simOperatorName);
        } else if (simNetworkId != null && simNetworkName != null) {
            operatorIdAndNamePair = new Pair<String, String>(simNetworkId, simNetworkName);
        } else if (simOperatorId != null) {
            operatorIdAndNamePair = new Pair<String, String>(simOperatorId, null);
        } else if (simNetworkId != null) {
            operatorIdAndNamePair = new Pair<String, String>(simNetworkId, null);
        } else if (simOperatorName != null) {
            operatorIdAndNamePair = new Pair<String, String>(null, simOperatorName);
        } else if (simNetworkName != null) {
            operatorIdAndNamePair = new Pair<String, String>(null, simNetworkName);
        } else {
            // Never returns null: with no operator data at all, the caller gets a pair of two
            // nulls.
            operatorIdAndNamePair = new Pair<String, String>(null, null);
        }
        return operatorIdAndNamePair;
    }

    /**
     * asks the TelephonyManager for:
     *  - the ISO country code of the sim card
     *  - the ISO country code of the network
     *  - locale strings of the system
     *@return a two-letter iso country code if found, null otherwise
     */
    public String getCountryIso() {
        // Falls back from SIM to network to system locale; the locale country is empty for a
        // language-only locale, and that case ends as null.
        String countryIso = mTelephonyManager.getSimCountryIso();
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = mTelephonyManager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = Resources.getSystem().getConfiguration().locale.getCountry();
        }
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = null;
        }
        return countryIso;
    }

    /**
     * Static and based on Resources.getSystem(), so it works before initialize; the
     * IS_MEMORY_CONSTRAINED static initializer relies on this.
     */
    public static FormFactor getFormFactor() {
        Configuration sysConf = Resources.getSystem().getConfiguration();
        FormFactor formFactor;
        switch (sysConf.uiMode & Configuration.UI_MODE_TYPE_MASK) {
            case Configuration.UI_MODE_TYPE_CAR:
                formFactor = FormFactor.CAR;
                break;
            case Configuration.UI_MODE_TYPE_TELEVISION:
                formFactor = FormFactor.TV;
                break;
            case Configuration.UI_MODE_TYPE_WATCH:
                formFactor = FormFactor.WATCH;
                break;
            default:
                // Any other UI mode falls back to screen size; the size values are ordered small <
                // normal < large < xlarge, so large and xlarge screens count as tablets and the
                // rest as phones.
                formFactor = (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
                             ? FormFactor.TABLET
                             : FormFactor.PHONE;
        }
        return formFactor;
    }

    public String getDeviceInfoHtml(Context context) {
        // keys and values are parallel lists that the loop pairs by index, so a new parameter must
        // be added to both at the same position; otherwise labels shift or the loop throws
        // IndexOutOfBoundsException.
        List<String> keys = new ArrayList<String>();
        keys.add(context.getString(R.string.feedback_param_platform));
        keys.add(context.getString(R.string.feedback_param_form_factor));
        keys.add(context.getString(R.string.feedback_param_user_client_id));
        keys.add(context.getString(R.string.feedback_param_os_version));
        keys.add(context.getString(R.string.feedback_param_app_version));
        keys.add(context.getString(R.string.feedback_param_app_identifier));
        keys.add(context.getString(R.string.feedback_param_device_model));
        keys.add(context.getString(R.string.feedback_param_market_id));

        List<String> values = new ArrayList<String>();
        values.add(context.getString(R.string.feedback_param_platform_android));
        values.add(getFormFactor().toLowerCase());
        values.add(getUaHash());
        values.add(Build.VERSION.RELEASE);

        String buildType;
        // A release build type contains "release", so buildType is empty there.
        if (!BuildConfig.BUILD_TYPE.toLowerCase().contains("release")) {
            buildType = " release";
        } else {
            buildType = "";
        }
        values.add(BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")" + buildType);

        values.add(BuildConfig.APPLICATION_ID);

        values.add(Build.MODEL);
        values.add(String.valueOf(context.getResources().getInteger(R.integer.market_id)));

        StringBuilder result = new StringBuilder();
        // The block opens with two line breaks, and each entry adds another one before its label.
        result.append("<br><br>");
        final int count = keys.size();
        for (int i = 0; i < count; i++) {
            result.append("<br>");
            // Underscores become spaces and the label is upper-cased with Locale.US, so the output
            // does not vary with the device locale; a label "app_version" becomes "APP VERSION".
            result.append(keys.get(i).replace("_", " ").toUpperCase(Locale.US));
            result.append("</i>");
            result.append(": ");
            result.append(values.get(i));
        }

        return result.toString();
    }
}
