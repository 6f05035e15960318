/*
 * Runs the flow for buying a package as a gift: it reads the deal from the arguments or saved
 * state, shows a blurred cover, fills in the gifter email and asks the server whether a coupon
 * applies. Purchase first creates a voucher on the server, then either redeems a free coupon or
 * starts billing on the discounted or base deal, and finally hands the deal to GuideManager.
 * Network listeners are static nested classes that post result events on EventBus, and the
 * onEventMainThread handlers react to them while the view is registered. Orientation is locked
 * while async steps run and unlocked when their results arrive. The map of in-app price
 * information is shared by the billing callbacks, updateView and the purchase steps.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.account.CheckEmailActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.gallery.GalleryActivity;
import com.garsavex.activities.gallery.GalleryImage;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.AcquirePackageFailedEvent;
import com.garsavex.guide.AcquirePackageSuccessfulEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.ApiResponseCode;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.network.api.CreateVoucherRequest;
import com.garsavex.network.api.CreateVoucherResponse;
import com.garsavex.network.api.HasValidCompletedEvent;
import com.garsavex.network.api.HasValidEventBusListener;
import com.garsavex.network.api.SendVoucherRequest;
import com.garsavex.network.api.SendVoucherResponse;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GiftUnlimitedPackageFragment extends AbstractFragment implements BillingListener, TextWatcher, View.OnFocusChangeListener {

    /**
     * Key for the serialized PackageDeal being gifted; parseArguments throws if it is missing.
     */
    public static final String KEY_GIFT_PACKAGE = "KEY_GIFT_PACKAGE";
    /**
     * Key for an optional discounted variant of the deal; the value may be null, and a coupon
     * check can replace it at runtime.
     */
    public static final String KEY_GIFT_PACKAGE_DISCOUNTED = "KEY_GIFT_PACKAGE_DISCOUNTED";
    /**
     * Key for the purchase source, which is only forwarded to the analytics purchase log.
     */
    public static final String KEY_PURCHASE_SOURCE = "KEY_PURCHASE_SOURCE";
    /**
     * Only onSaveInstanceState writes this key, so only a restored state carries a gifter email.
     */
    private static final String KEY_GIFTER_EMAIL = "KEY_GIFTER_EMAIL";

    /**
     * Delay before each retry of consuming the base product after a failed or incomplete consume
     * result.
     */
    private static final int CONSUME_RETRY_DELAY = 1000; // ms
    /**
     * With getAndIncrement, the returned counts 0 to 4 schedule a retry, so at most five retries
     * happen; the count of 5 logs an exception instead.
     */
    private static final int MAX_CONSUME_RETRIES = 5;

    /**
     * Never reset, so the five-retry budget is shared by every consume attempt during the
     * fragment's life.
     */
    private final AtomicInteger mConsumeRetryCount = new AtomicInteger(0);
    private PackageDeal mDeal;
    private PackageDeal mDiscountedDeal;
    private PurchaseSource mPurchaseSource;
    /**
     * Filled from a successful non-preview create-voucher result and passed to
     * acquirePackageAsync; it is 0 until then.
     */
    private long mVoucherId;
    /**
     * Inflated from a separate dialog layout without attaching it, and reused as the body of the
     * recovery dialog each time that dialog opens.
     */
    private EditText mRecoveryEmailInput;
    private EditText mGifterEmailInput;
    /**
     * Kept in step with the gifter input by onTextChanged; it prefills the recovery dialog.
     */
    private String mGifterEmail;
    /**
     * Keyed by in-app product id; onInAppInformationRetrieved fills it, and updateView, purchase
     * and onSuccessfulPurchase read it.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInformation;
    private BillingProvider mBillingProvider;
    private Button mPurchaseButton;
    private TextView mPurchaseButtonText;
    /**
     * Created in onCreate, so retries run on the looper of the thread that created the fragment.
     */
    private Handler mConsumeRetryHandler;
    private ScrollView mScrollView;
    /**
     * Set by the coupon check: when neverRedeem is false the gift is free through coupon
     * redemption, and when it is true the coupon only supplies a discounted billing product. It is
     * null until a matching answer arrives.
     */
    private HasValidCompletedEvent mValidCoupon;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_gift_unlimited_package;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before parseArguments so that billing callbacks arriving after init always find
        // a map.
        mInAppPurchaseInformation = new HashMap<>();
        // Must come before setTitle and billing init, because both paths depend on mDeal; it
        // throws when there is no deal.
        parseArguments(savedInstanceState);
        setTitle(mDeal.getProductTitle());
        mConsumeRetryHandler = new Handler();
        mBillingProvider = BillingFactory.getInstance();
        // Registers this fragment as the BillingListener, so every billing callback below is
        // driven by this provider.
        mBillingProvider.init(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);
        // The content view is cast directly, so the layout root must be a ScrollView;
        // smoothScrollToGifterEmailInput relies on it.
        mScrollView = (ScrollView) mContentView;

        ((TextView) findViewById(R.id.gift_unlimited_package_fragment_introduction_text))
                .setText(getString(R.string.gift_unlimited_package_fragment_introduction));

        mPurchaseButton = (Button) findViewById(R.id.gift_unlimited_package_fragment_action_purchase);
        mPurchaseButtonText = (TextView) findViewById(R.id.gift_unlimited_package_fragment_action_purchase_text);
        mGifterEmailInput = (EditText) findViewById(R.id.gift_unlimited_package_fragment_input_gifter_email);
        // attachToRoot is false, so the EditText stays outside the fragment hierarchy; its
        // detached parent is later passed to the dialog as the container.
        mRecoveryEmailInput = (EditText) inflater.inflate(R.layout.dialog_edit_text, container, false).findViewById(R.id.Dialog_EditText);

        final User user = UserAccountManager.getInstance().getSignedInUser();

        // Prefill order: a non-blank restored email wins, then the signed-in user's email;
        // otherwise the field stays empty.
        if (mGifterEmail != null && !mGifterEmail.trim().isEmpty()) {
            mGifterEmailInput.setText(mGifterEmail);

        } else if (user != null) {
            mGifterEmailInput.setText(user.getEmail());
        }

        // Synced by hand because the text watcher is attached only afterwards, so the setText
        // calls above never reach onTextChanged.
        mGifterEmail = mGifterEmailInput.getText().toString();

        mGifterEmailInput.addTextChangedListener(this);
        mPurchaseButton.setOnClickListener(this);
        // Shows a "..." placeholder price until updateView can format a real one.
        mPurchaseButtonText.setText(
                getString(R.string.common_purchase_purchase_for, "..."));

        mGifterEmailInput.setOnFocusChangeListener(this);

        findViewById(R.id.gift_unlimited_package_fragment_action_preview).setOnClickListener(this);
        findViewById(R.id.gift_unlimited_package_fragment_action_personalize).setOnClickListener(this);
        findViewById(R.id.gift_unlimited_package_fragment_action_recover).setOnClickListener(this);

        loadCoverImage();
        // updateView may request price details for missing product ids; the answers come back
        // through onInAppInformationRetrieved.
        updateView();
        // Paired with the unregister in onDestroyView, so the onEventMainThread handlers get
        // events only while the view exists.
        EventBus.getDefault().register(this);

        // Sends a HAS_VALID coupon check for the base product with no coupon code; its results
        // arrive as HasValidCompletedEvent.
        getAsync(new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID,
                0, mDeal.getInAppProductId(), null), new HasValidEventBusListener());
        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.GIFT_A_PACKAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing provider gets the first chance at the result; only results it does not
        // handle, or any result when no provider exists, go to super.
        if (mBillingProvider == null || !mBillingProvider.handleOnActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loadCoverImage() {
        // Loads the cover as a bitmap, blurs it, caches it with the strategy PhotoManager picks
        // for this URL, and fades it into the cover view.
        final String imageUrl = PhotoManager.getPackageCoverImageUrl(getActivity(), mDeal.getCoverMediaId());
        BitmapTypeRequest<String> bitmapTypeRequest = Glide
                .with(getApplicationContext())
                .load(imageUrl)
                .asBitmap();

        BitmapTransformation transformation = new BlurTransformation(getApplicationContext(), 20);

        RequestListener<String, Bitmap> requestListener = new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                // Returning false leaves failure handling to Glide's default behaviour.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // The view's placeholder background is removed 2000 ms after the bitmap is ready;
                // returning false still lets Glide set the image and run the fade-in.
                ViewHelper.removeViewBackgroundWithDelay(findViewById(R.id.cover_image), 2000);
                return false;
            }
        };

        final DiskCacheStrategy diskCacheStrategy = PhotoManager.getDiskCacheStrategy(imageUrl);

        bitmapTypeRequest.transform(transformation)
                .diskCacheStrategy(diskCacheStrategy)
                .listener(requestListener)
                .animate(R.anim.fade_in)
                .into((ImageView) findViewById(R.id.cover_image));
    }

    /**
     * A saved state takes priority over the fragment arguments, because onSaveInstanceState writes
     * the same keys. It throws IllegalArgumentException when neither bundle exists or the deal is
     * absent; the discounted deal, the source and the email may be null.
     */
    private void parseArguments(final Bundle savedInstanceState) {
        Bundle args;

        if (savedInstanceState != null) {
            args = savedInstanceState;

        } else {
            args = getArguments();
        }

        if (args != null) {
            mDeal = (PackageDeal) args.getSerializable(KEY_GIFT_PACKAGE);

            if (mDeal == null) {
                throw new IllegalArgumentException("Gift package deal must not be null!");
            }

            mDiscountedDeal = (PackageDeal) args.getSerializable(KEY_GIFT_PACKAGE_DISCOUNTED);
            mPurchaseSource = (PurchaseSource) args.getSerializable(KEY_PURCHASE_SOURCE);
            mGifterEmail = args.getString(KEY_GIFTER_EMAIL);

        } else {
            throw new IllegalArgumentException("Arguments are null!");
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable(KEY_GIFT_PACKAGE, mDeal);
        outState.putSerializable(KEY_GIFT_PACKAGE_DISCOUNTED, mDiscountedDeal);
        outState.putSerializable(KEY_PURCHASE_SOURCE, mPurchaseSource);
        // Saves the live input text rather than mGifterEmail; parseArguments reads it back into
        // mGifterEmail on restore.
        outState.putString(KEY_GIFTER_EMAIL, mGifterEmailInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Unregistering here means events that arrive after the view is gone are not delivered to
        // the handlers below.
        EventBus.getDefault().unregister(this);
        mGifterEmailInput.setOnFocusChangeListener(null);
        mGifterEmailInput.removeTextChangedListener(this);
        mPurchaseButton = null;
        mPurchaseButtonText = null;
        mRecoveryEmailInput = null;
        mGifterEmailInput = null;
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Clearing focus before any action keeps the focus listener from starting a scroll while a
        // dialog or request begins.
        hideKeyboardAndClearFocus();

        switch (view.getId()) {
            case R.id.gift_unlimited_package_fragment_action_personalize:
                AnalyticsManager.getInstance().logGiftAPackagePersonalizeClicked();
                // Personalizing is not implemented; only the click is logged and an info message
                // is shown.
                getDialogManager().showInfo(getString(R.string.common_feature_not_ready));
                break;

            case R.id.gift_unlimited_package_fragment_action_preview:
                // Preview does not validate or trim the email; the server's answer alone decides
                // between the error dialog and the gallery.
                final String email = mGifterEmailInput.getText().toString();
                createVoucherAsync(email, true);
                break;

            case R.id.gift_unlimited_package_fragment_action_purchase:
                // Purchase requires the trimmed email to match Patterns.EMAIL_ADDRESS; on a
                // mismatch no request is sent.
                final String gifterEmail = mGifterEmailInput.getText().toString().trim();

                if (!Patterns.EMAIL_ADDRESS.matcher(gifterEmail).matches()) {
                    getDialogManager().showError(getString(R.string.common_email_address_invalid));

                } else {
                    createVoucherAsync(gifterEmail, false);
                }

                break;

            case R.id.gift_unlimited_package_fragment_action_recover:
                showVoucherRecoveryDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Locks orientation and shows a waiting dialog; the CreateVoucherCompletedEvent handler
     * unlocks at once and dismisses the dialog 500 ms later.
     */
    private void createVoucherAsync(final String email, final boolean preview) {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        CreateVoucherRequest createVoucherRequest = new CreateVoucherRequest(getApplicationContext(), getLanguage());
        createVoucherRequest.setGifterEmail(email);
        createVoucherRequest.setPreview(preview);
        getAsync(createVoucherRequest, new CreateVoucherListener());
    }

    /**
     * Runs after a voucher has been created. With a redeemable coupon, billing is skipped: the
     * coupon is redeemed and the package is acquired with the stored price information, which may
     * be null. Otherwise billing starts on the discounted deal if one exists, else on the base
     * deal, and its outcome returns through onSuccessfulPurchase or one of the error callbacks.
     */
    private void purchase() {
        if (mValidCoupon != null && !mValidCoupon.neverRedeem) {
            redeemCouponAsync(mValidCoupon);
            acquirePackageAsync(mDeal, mInAppPurchaseInformation.get(mDeal.getInAppProductId()));

        } else {
            ActivityHelper.lockOrientation(getActivity());

            if (mBillingProvider == null) {
                mBillingProvider = BillingFactory.getInstance();
            }

            mBillingProvider.startBilling(mDiscountedDeal != null ? mDiscountedDeal : mDeal);
        }
    }

    /**
     * Sends a REDEEM request with the coupon code from the coupon check; the listener only logs
     * and syncs on success and ignores failures.
     */
    private void redeemCouponAsync(final HasValidCompletedEvent hasValid) {
        getAsync(new CouponRequest(getApplicationContext(),
                getLanguage(), CouponRequest.CouponRequestType.REDEEM, 0, mDeal.getInAppProductId(), hasValid.couponCode),
                new RedeemCouponListener(mDeal));
    }

    private void hideKeyboardAndClearFocus() {
        // Moves focus to the main container after hiding the keyboard, so neither email field
        // keeps focus.
        hideSoftTouchKeyboard(null);
        mGifterEmailInput.clearFocus();
        mRecoveryEmailInput.clearFocus();
        findViewById(R.id.gift_unlimited_package_fragment_main_container).requestFocus();
    }

    private void smoothScrollToGifterEmailInput() {
        if (!isViewDestroyed()) {
            mScrollView.removeCallbacks(null);
            // The view state is checked again inside the delayed task, because the view can be
            // destroyed during the 1000 ms wait.
            mScrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mScrollView.smoothScrollTo(0, findViewById(R.id.gift_unlimited_package_fragment_input_gifter_email).getTop());
                    }
                }
            }, 1000);
        }
    }

    /**
     * Opens a prompt around the detached recovery input, prefilled with the current gifter email.
     * Cancel or negative unlocks orientation. Positive with a valid trimmed email starts recovery;
     * with an invalid one it shows an error.
     */
    private void showVoucherRecoveryDialog() {
        ActivityHelper.lockOrientation(getActivity());
        mRecoveryEmailInput.setText(mGifterEmail);

        final AlertDialogFragment fragment = getDialogManager()
                .showPromptUser(null, // title
                        getString(R.string.gift_unlimited_package_fragment_recover_voucher_explanation), // msg
                        (ViewGroup) mRecoveryEmailInput.getParent(), // container
                        getString(R.string.dialog_ok), // positive
                        getString(R.string.dialog_cancel), // negative
                        null); // neutral

        fragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                hideSoftTouchKeyboard(mRecoveryEmailInput);

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (Patterns.EMAIL_ADDRESS.matcher(mRecoveryEmailInput.getText().toString().trim()).matches()) {
                        recoverVoucherAsync();

                    } else {
                        getDialogManager().showError(getString(R.string.common_email_address_invalid));
                    }

                } else {
                    ActivityHelper.unlockOrientation(getActivity());
                }
            }

        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });

        // to show keyboard
        mRecoveryEmailInput.setSelection(0, mRecoveryEmailInput.getText().length());
        // Asks the dialog window to keep the soft keyboard visible, so the selected prefilled text
        // can be overwritten at once.
        fragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Sends the recovery input text untrimmed, even though the dialog validated the trimmed form;
     * the SendVoucherCompletedEvent handler releases the lock and the waiting dialog.
     */
    private void recoverVoucherAsync() {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        getAsync(new SendVoucherRequest(getApplicationContext(), getLanguage(),
                mRecoveryEmailInput.getText().toString()), new SendVoucherListener());
    }

    @Override
    public void onItemAlreadyPurchased() {
        showGenericErrorToast();
        mBillingProvider.consumePurchases(Collections.singletonList(mDeal.getInAppProductId()));
    }

    @Override
    public void onSuccessfulPurchase(final String productId, final String orderId, final String purchaseToken) {
        PackageDeal acquiredPackage = null;

        if (mDeal.getInAppProductId().equals(productId)) {
            acquiredPackage = mDeal;

        } else if (mDiscountedDeal != null && mDiscountedDeal.getInAppProductId().equals(productId)) {
            acquiredPackage = mDiscountedDeal;
        }

        if (acquiredPackage == null) {
            ActivityHelper.unlockOrientation(getActivity());
            onPurchaseError();

        } else {
            final InAppPurchaseInformation purchase = mInAppPurchaseInformation.get(acquiredPackage.getInAppProductId());

            if (purchase != null) {
                purchase.setOrderId(orderId);
                purchase.setPurchaseToken(purchaseToken);
            }

            acquirePackageAsync(acquiredPackage, purchase);
        }
    }

    /**
     * Always consumes the base deal's product id, whichever deal was bought. It passes coupon id 0
     * when there is no coupon, the voucher id from the create-voucher step, and a flag that is
     * true on the paid path (no coupon, or a coupon that is never redeemed). The outcome arrives
     * as AcquirePackageSuccessfulEvent or AcquirePackageFailedEvent.
     */
    private void acquirePackageAsync(final PackageDeal deal, final InAppPurchaseInformation purchase) {
        ActivityHelper.lockOrientation(getActivity());
        showWaitingDialog();
        mBillingProvider.consumePurchases(Collections.singletonList(mDeal.getInAppProductId()));

        AnalyticsManager.getInstance().logPackageDealPurchase(this, deal, purchase, deal.getCouponId(), null, mPurchaseSource);

        GuideManager.getInstance().acquirePackageAsync(deal, UserAccountManager.getInstance().getSignedInUserId(),
                mValidCoupon != null ? mValidCoupon.couponId : 0, mVoucherId,
                mValidCoupon == null || mValidCoupon.neverRedeem, purchase, LocationManager.getInstance().getLastKnownLocation());
    }

    @Override
    public void onSuccessfulPurchase(String sku) {
        onSuccessfulPurchase(sku, null, null);
    }

    @Override
    public void onInAppInformationRetrieved(final List<InAppPurchaseInformation> purchases) {
        for (InAppPurchaseInformation purchase : purchases) {

            mInAppPurchaseInformation.put(purchase.getInAppProductId(), purchase);

            if (!isViewDestroyed()) {
                updateView();
            }

            if (purchase.getPurchaseDate() != null) {
                ActivityHelper.lockOrientation(getActivity());
                mBillingProvider.consumePurchases(Collections.singletonList(purchase.getInAppProductId()));
            }
        }
    }

    /**
     * Shows a free label when the coupon is redeemable. Otherwise it reads cached prices, treating
     * 0 as unknown, and formats known ones with FLOOR rounding in the preferred currency or "EUR".
     * Without a coupon it shows the base price or "..."; with a discount coupon and both prices it
     * shows the original struck through next to the discounted one; with a discount coupon and a
     * missing price it leaves the text unchanged.
     */
    private void updateView() {
        if (mValidCoupon != null && !mValidCoupon.neverRedeem) {
            mPurchaseButtonText.setText(
                    getString(R.string.data_mgmt_upgrade_button_free_price).toUpperCase(getLanguage().getLocale()));

        } else {
            // Collects the product ids whose prices are still missing, so one batch request can
            // cover both deals.
            final List<String> inAppIds = new ArrayList<>();
            final InAppPurchaseInformation purchase = mInAppPurchaseInformation.get(mDeal.getInAppProductId());
            double price = 0;

            final InAppPurchaseInformation discountPurchase = mDiscountedDeal == null
                    ? null : mInAppPurchaseInformation.get(mDiscountedDeal.getInAppProductId());
            double discountedPrice = 0;

            if (purchase == null) {
                inAppIds.add(mDeal.getInAppProductId());

            }

            if (discountPurchase == null && mDiscountedDeal != null) {
                inAppIds.add(mDiscountedDeal.getInAppProductId());
            }

            if (purchase != null) {
                price = purchase.getUnformattedPrice();
            }

            if (discountPurchase != null) {
                discountedPrice = discountPurchase.getUnformattedPrice();
            }

            final String localeCurrencyCodeIso = DataController.getInstance()
                    .getUserSharedPreferences().getPreferredCurrencyCode();

            final String currencyCode = localeCurrencyCodeIso == null ? "EUR" : localeCurrencyCodeIso;
            final String originalPrice = (price != 0) ? PriceDecorationHelper.formatPrice(price,
                    currencyCode, RoundingMode.FLOOR, true) : null;

            final String discountPrice = (discountedPrice != 0) ? PriceDecorationHelper.formatPrice(discountedPrice,
                    currencyCode, RoundingMode.FLOOR, true) : null;

            if (mValidCoupon == null) {
                mPurchaseButtonText.setText(getString(R.string.common_purchase_purchase_for, originalPrice != null
                        ? originalPrice : "...").toUpperCase(getLanguage().getLocale()));

            } else if (originalPrice != null && discountPrice != null) {
                // For example, if the template yields "BUY  4.99  2.99", originalPrice starts at
                // index 5 with length 4, so both spans cover indexes 4 to 10 (end exclusive): the
                // price plus one space on each side.
                final String mPriceTextTemplate = getString(R.string.common_purchase_purchase_for, "  " + originalPrice + "  " + discountPrice)
                        .toUpperCase(getLanguage().getLocale());

                final int originionPriceStartIndex = mPriceTextTemplate.indexOf(originalPrice);
                final SpannableStringBuilder spannablePriceText = new SpannableStringBuilder(mPriceTextTemplate);

                // strike through the original price, including one space on each side
                spannablePriceText.setSpan(new StrikethroughSpan(), originionPriceStartIndex - 1,
                        originalPrice.length() + originionPriceStartIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                // Dims the struck-through original price by taking the accent colour at value 0.5.
                spannablePriceText.setSpan(new ForegroundColorSpan(ColorManager.getWithValue(
                                ContextCompat.getColor(getActivity(), R.color.color_accent), 0.5f)), originionPriceStartIndex - 1,
                        originalPrice.length() + originionPriceStartIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                mPurchaseButtonText.setText(spannablePriceText, TextView.BufferType.EDITABLE);
            }

            // Only missing ids are requested, and the answer calls updateView again through
            // onInAppInformationRetrieved.
            if (!inAppIds.isEmpty()) {
                mBillingProvider.retrieveInAppPurchaseDetails(inAppIds);
            }
        }
    }

    @Override
    public void onPurchasesConsumeResult(List<String> inAppPurchaseIds, final boolean success) {
        // Retries only while the view exists, and only when consuming failed or the consumed ids
        // lack the base product; a successful consume of other ids still counts as incomplete.
        if (!isViewDestroyed() && (!success || !inAppPurchaseIds.contains(mDeal.getInAppProductId()))) {
            final int retryCount = mConsumeRetryCount.getAndIncrement();

            if (retryCount < MAX_CONSUME_RETRIES) {
                mConsumeRetryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBillingProvider.consumePurchases(Collections.singletonList(mDeal.getInAppProductId()));
                    }
                }, CONSUME_RETRY_DELAY);

            } else {
                // give up and log an exception
                CrashLogger.getInstance().logException(
                        new IllegalStateException("Attempting to buy the gift package while it's not consumed!"));
            }
        }
    }

    @Override
    public void onInvalidInAppPurchaseId() {
        ActivityHelper.unlockOrientation(getActivity());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogManager().showError(getString(R.string.billing_error),
                        getString(mBillingProvider.getResourceBillingNotSupported()));
            }
        });
    }

    @Override
    public void onPurchaseError() {
        // Delegates with no order id, so the error message has no second line.
        onPurchaseError(null);
    }

    @Override
    public void onPurchaseError(final String orderId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String errorMsg = getString(mBillingProvider.getResourceBillingFailed());

                if (orderId != null) {
                    errorMsg += "\n" + orderId;
                }

                getDialogManager().showError(getString(R.string.billing_error), errorMsg);
            }
        });
    }

    @Override
    public void onPurchaseCancelled() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogManager().showError(getString(R.string.billing_error),
                        getString(R.string.billing_cancelled));
            }
        });
    }

    @Override
    public void onBillingNotSupported() {
        // Does nothing once the view is gone or the fragment is detached. The waiting dialog is
        // dismissed right away and again inside the UI-thread task before the connection error is
        // shown.
        if (!isViewDestroyed() && isAdded()) {
            TwLog.w(getClass(), "---> could not connect for billing check!");
            dismissWaitingDialog();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissWaitingDialog();

                    getDialogManager().showError(
                            getString(R.string.billing_error),
                            getString(R.string.billing_cannot_connect_message));
                }
            });
        }
    }

    /**
     * Handles all three create-voucher outcomes: failure shows the server message or a general
     * error, preview opens the gallery with the preview image titled with the product name, and
     * anything else stores the voucher id and continues with purchase().
     */
    public void onEventMainThread(final CreateVoucherCompletedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());

        // Dismisses the waiting dialog 500 ms later, and only if the view still exists when the
        // delay ends.
        mContentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    dismissWaitingDialog();
                }
            }
        }, 500);

        if (!event.success) {
            getDialogManager().showError(event.userMessage != null ? event.userMessage : getString(R.string.common_general_error));

        } else if (event.preview) {
            startActivity(GalleryActivity.newIntent(new GalleryImage(event.previewImageUrl, mDeal.getProductTitle()), getActivity()));
            AnalyticsManager.getInstance().logScreenView(StaticScreenView.GIFT_A_PACKAGE_VOUCHER_PREVIEW);

        } else {
            mVoucherId = event.voucherId;
            purchase();
        }
    }

    /**
     * Runs on the main thread after a recovery request finishes; success opens the check-email
     * screen for the recovery address and closes this screen.
     */
    public void onEventMainThread(final SendVoucherCompletedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();

        if (!event.success) {
            // An invalid email shows the server message directly, without the contact-support
            // prompt.
            if (event.responseCode == ApiResponseCode.INVALID_EMAIL) {
                getDialogManager().showError(event.userMessage);

            } else {
                showErrorForSupport(event.userMessage != null ? event.userMessage : getString(R.string.common_general_error));
            }

        } else {
            startActivity(CheckEmailActivity.newIntent(CheckEmailActivity.Action.VOUCHER,
                    mRecoveryEmailInput.getText().toString(), getActivity()));
            finish();
        }
    }

    /**
     * Failed checks are ignored. A redeemable coupon is stored and makes the button show the free
     * label. A non-redeemable coupon with a discount product id is stored, the deal is cloned with
     * that id as both in-app id and market code, and its price is requested; the button refreshes
     * once that price arrives. A non-redeemable coupon without a discount product id is ignored,
     * so mValidCoupon stays null.
     */
    public void onEventMainThread(final HasValidCompletedEvent event) {
        if (event.success) {
            if (!event.neverRedeem) {
                mValidCoupon = event;
                updateView();

            } else if (!TextUtils.isEmpty(event.discountProductId)) {
                mValidCoupon = event;
                mDiscountedDeal = PackageDeal.clone(mDeal);

                // If cloning returns null, only mValidCoupon is set and no discounted price is
                // requested.
                if (mDiscountedDeal != null) {
                    mDiscountedDeal.setInAppId(event.discountProductId);
                    mDiscountedDeal.setMarketProductCode(event.discountProductId);
                    mBillingProvider.retrieveInAppPurchaseDetails(Collections.singletonList(event.discountProductId));

                    if (!TextUtils.isEmpty(event.userMessage)) {
                        getDialogManager().showInfo(event.userMessage);
                    }
                }
            }
        }
    }

    /**
     * Orientation stays locked while the prompt is open and is unlocked on any dismissal; only the
     * positive button opens the help screen.
     */
    private void showErrorForSupport(final String msg) {
        ActivityHelper.lockOrientation(getActivity());
        getDialogManager().showPromptUser(getString(R.string.common_error),
                msg, null, getString(R.string.common_contact_support),
                getString(R.string.dialog_cancel), null).setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(ActivityHelper.getHelpIntent(getActivity()));
                }
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ActivityHelper.unlockOrientation(getActivity());
            }
        });
    }

    /**
     * A missing error message falls back to the general error text, shown with the contact-support
     * prompt.
     */
    public void onEventMainThread(final AcquirePackageFailedEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();

        String msg = event.getErrorMessage();

        if (msg == null) {
            msg = getString(R.string.common_general_error);
        }

        showErrorForSupport(msg);
    }

    /**
     * Shows the check-email screen for the current gifter input text, then closes this screen.
     */
    public void onEventMainThread(final AcquirePackageSuccessfulEvent event) {
        ActivityHelper.unlockOrientation(getActivity());
        dismissWaitingDialog();

        startActivity(CheckEmailActivity.newIntent(CheckEmailActivity.Action.VOUCHER,
                mGifterEmailInput.getText().toString(), getActivity()));
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // NOP
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Keeps mGifterEmail in step with every edit; the recovery dialog reads it as its prefill.
        mGifterEmail = charSequence.toString();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // NOP
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Gaining focus scrolls the gifter input into view after the delay in
        // smoothScrollToGifterEmailInput.
        if (b) {
            smoothScrollToGifterEmailInput();
        }
    }

    // create voucher -------------------------------------------------------------------------------------------------------------

    private static final class CreateVoucherCompletedEvent {
        /**
         * -1 when the request failed with an exception instead of a server response.
         */
        final int responseCode;
        final String userMessage;
        /**
         * True only when both the HTTP status and the API status are OK.
         */
        final boolean success;
        /**
         * 0 on the error path; the handler copies it into mVoucherId only for successful
         * non-preview results.
         */
        final long voucherId;
        final String previewImageUrl;
        /**
         * Taken from the response rather than the request, and false on the error path, so a
         * failed preview shows an error instead of the gallery.
         */
        final boolean preview;

        CreateVoucherCompletedEvent(final int responseCode, final String userMessage,
                                    final boolean success, final long voucherId,
                                    final String previewImageUrl,
                                    final boolean preview) {
            this.responseCode = responseCode;
            this.userMessage = userMessage;
            this.success = success;
            this.voucherId = voucherId;
            this.previewImageUrl = previewImageUrl;
            this.preview = preview;
        }
    }

    /**
     * Holds no reference to the fragment; it keeps only the redeemed item for the analytics log.
     */
    private final static class RedeemCouponListener implements ConnectionListener<CouponResponse> {
        private final PurchasableItem item;

        private RedeemCouponListener(final PurchasableItem item) {
            this.item = item;
        }

        @Override
        public void onStart(final Request<CouponResponse> request) {
            // NOP
        }

        @Override
        public void onCancel(Request<CouponResponse> request) {
            // NOP
        }

        @Override
        public void onError(Request<CouponResponse> request, Exception e) {
            // NOP
        }

        @Override
        public void onFinish(Request<CouponResponse> request, final CouponResponse response) {
            // Acts only when both statuses are OK: it logs non-empty partner campaign parameters
            // and the redemption, then starts a sync-down for the signed-in user.
            if (response.isHttpStatusOk() && response.isApiStatusOK()) {
                final String campaignParameters = response.getCampaignParameters();

                if (campaignParameters != null && !campaignParameters.isEmpty()) {
                    AnalyticsManager.getInstance().logPartnerCampaignCouponRedeemed(campaignParameters);
                }

                AnalyticsManager.getInstance().logCouponRedeem(response.getContext(), item, response.getCode());
                GuideManager.getInstance().syncDownAsync(UserAccountManager.getInstance().getSignedInUserId(),
                        true, response.getLanguage());
            }
        }
    }

    /**
     * Turns every finished or failed create-voucher request into a CreateVoucherCompletedEvent;
     * start and cancel post nothing, so a cancelled request leaves the waiting dialog and
     * orientation lock in place.
     */
    private static final class CreateVoucherListener implements ConnectionListener<CreateVoucherResponse> {

        @Override
        public void onStart(final Request<CreateVoucherResponse> request) {
            // NOP
        }

        @Override
        public void onCancel(Request<CreateVoucherResponse> request) {
            // NOP
        }

        @Override
        public void onError(Request<CreateVoucherResponse> request, Exception e) {
            // An exception becomes a failed, non-preview event with no message, which the handler
            // shows as the general error.
            EventBus.getDefault().post(new CreateVoucherCompletedEvent(-1, null, false, 0, null, false));
        }

        @Override
        public void onFinish(Request<CreateVoucherResponse> request, final CreateVoucherResponse response) {
            // Success requires both HTTP and API status OK; the voucher id, preview URL and
            // preview flag are copied as returned.
            EventBus.getDefault().post(new CreateVoucherCompletedEvent(response.getApiResponseCode(), response.getUserMessage(),
                    response.isHttpStatusOk() && response.isApiStatusOK(), response.getVoucherId(),
                    response.getPreviewUrl(), response.isPreview()));
        }
    }

    // recover voucher -------------------------------------------------------------------------------------------------------------

    private static final class SendVoucherCompletedEvent {
        /**
         * -1 when the request failed with an exception; compared with
         * ApiResponseCode.INVALID_EMAIL to pick the plain error dialog.
         */
        final int responseCode;
        final String userMessage;
        /**
         * True only when both the API and HTTP statuses are OK.
         */
        final boolean success;

        SendVoucherCompletedEvent(final int responseCode, final String userMessage, final boolean success) {
            this.responseCode = responseCode;
            this.userMessage = userMessage;
            this.success = success;
        }
    }

    /**
     * Converts recovery request results into SendVoucherCompletedEvent; start and cancel post
     * nothing.
     */
    private static final class SendVoucherListener implements ConnectionListener<SendVoucherResponse> {

        @Override
        public void onStart(final Request<SendVoucherResponse> request) {
            // NOP
        }

        @Override
        public void onCancel(Request<SendVoucherResponse> request) {
            // NOP
        }

        @Override
        public void onError(Request<SendVoucherResponse> request, Exception e) {
            // An exception becomes a failed event with no message, which leads to the general
            // error with the contact-support prompt.
            EventBus.getDefault().post(new SendVoucherCompletedEvent(-1, null, false));
        }

        @Override
        public void onFinish(Request<SendVoucherResponse> request, final SendVoucherResponse response) {
            // The server's user message is forwarded so the handler can show it as it stands for
            // an invalid email.
            EventBus.getDefault().post(new SendVoucherCompletedEvent(response.getApiResponseCode(), response.getUserMessage(),
                    response.isApiStatusOK() && response.isHttpStatusOk()));
        }
    }
}
