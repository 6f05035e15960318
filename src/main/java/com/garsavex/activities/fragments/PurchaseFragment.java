/*
 * Base screen for buying a guide or a package deal: it checks coupon codes with the backend, keeps
 * discounted clones of items, and hands purchase, free-retrieval and restore results to abstract
 * hooks that subclasses implement. onCreate reads the item and any pre-applied coupon codes;
 * onResume and the coupon dialog send "has valid" requests. Each request's Future is tracked until
 * CouponRequestListener handles the response. The listener fills concurrent maps keyed by in-app
 * product id, which the getters, decorateDiscountView and updateViews later read. Between onStart
 * and onStop a background task looks for a pending restore and passes any it finds to
 * handlePendingRestore.
 */
package com.garsavex.activities.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.ScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.notification.crm.EventBasedDiscountHandler;
import com.garsavex.notification.crm.NoGuideReminderHandler;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PurchaseFragment extends AbstractGuideBillingFragment {

    /**
     * A failed "has valid" request with a code is retried while the incremented counter stays at
     * or below this value. With 1, the first failure schedules one retry and the second failure
     * shows the network error.
     */
    private static final int HAS_VALID_MAX_RETRY_COUNT = 1;

    /**
     * All coupon and discount maps below are keyed by the in-app product id of the item the coupon
     * was checked for. They are concurrent because network callbacks and the UI thread both read
     * and write them.
     */
    private ConcurrentHashMap<String, CouponResponse> mValidCouponResponses;
    private ConcurrentHashMap<String, String> mCouponCodes;
    private ConcurrentHashMap<String, String> mDiscountCouponCodes;
    /**
     * Outstanding "has valid" requests and their Futures. Listener callbacks remove an entry when
     * its request ends, and onDestroyView cancels and clears the rest, so
     * isHasValidRequestInProgress reads this map's emptiness.
     */
    private ConcurrentHashMap<Request<CouponResponse>, Future<?>> mHasValidFutures;
    /**
     * Counts "has valid" errors for retry decisions; onResume replaces it with a fresh counter at
     * zero.
     */
    private AtomicInteger mHasValidRetryCount = new AtomicInteger();
    private ConcurrentHashMap<String, Integer> mCouponIds;
    private ConcurrentHashMap<String, Integer> mDiscountCouponIds;
    /**
     * Discounted clones made by getDiscountedPurchasableItemClone, keyed by the original item's
     * product id.
     */
    private ConcurrentHashMap<String, PurchasableItem> mDiscountedPurchasableItems;
    /**
     * Product id mapped to a pair of the pre-applied coupon code and the item it applies to. It is
     * filled from saved state or arguments and from user preferences.
     */
    private ConcurrentHashMap<String, Pair<String, PurchasableItem>> mPreAppliedCouponCodes;
    private PendingRestore mPendingRestore;
    private CheckForPendingRestore mCheckForPendingRestore;
    private ImageView mCoverImage;
    private PurchasableItem mMainPurchasableItem;
    private PurchaseSource mPurchaseSource;
    private View mFooter;
    private static final String KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL = "UNIVERSAL";

    /**
     * Returns the discounted clone when a discount was applied to the original item, otherwise the
     * original item. The lookup calls getOriginalPurchasableItem().getInAppProductId(), so it
     * fails if no item has been set yet.
     */
    protected PurchasableItem getPurchasableItem() {
        final String id = getOriginalPurchasableItem().getInAppProductId();
        final PurchasableItem discountedItem = mDiscountedPurchasableItems.get(id);
        return discountedItem == null ? mItemToPurchase : discountedItem;
    }

    protected PurchasableItem getMainPurchasableItem() {
        return mMainPurchasableItem;
    }

    protected PurchaseSource getPurchaseSource() {
        return mPurchaseSource;
    }

    protected PurchasableItem getDiscountedPurchasableItem() {
        return getDiscountedPurchasableItem(getOriginalPurchasableItem().getInAppProductId());
    }

    protected PurchasableItem getDiscountedPurchasableItem(String purchasableItemInAppId) {
        return mDiscountedPurchasableItems.get(purchasableItemInAppId);
    }

    protected PurchasableItem getOriginalPurchasableItem() {
        return mItemToPurchase;
    }

    /**
     * Stores the clone under the original item's product id, so getPurchasableItem returns the
     * clone from then on.
     */
    protected synchronized void setDiscountedPurchasableItem(PurchasableItem purchasableItem, PurchasableItem discountedItem) {
        mDiscountedPurchasableItems.put(purchasableItem.getInAppProductId(), discountedItem);
    }

    protected abstract ScreenView getScreenView();

    protected abstract String onGetCoverImageUrl(Context context);

    protected abstract PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem purchasableItem, String productId);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The maps must exist before parseArguments runs, because it calls getPurchasableItem,
        // which reads mDiscountedPurchasableItems.
        super.onCreate(savedInstanceState);

        mHasValidFutures = new ConcurrentHashMap<>();
        mValidCouponResponses = new ConcurrentHashMap<>();
        mCouponCodes = new ConcurrentHashMap<>();
        mDiscountCouponCodes = new ConcurrentHashMap<>();
        mCouponIds = new ConcurrentHashMap<>();
        mDiscountCouponIds = new ConcurrentHashMap<>();
        mDiscountedPurchasableItems = new ConcurrentHashMap<>();
        mPreAppliedCouponCodes = new ConcurrentHashMap<>();

        // parseArguments replaces mPreAppliedCouponCodes, so pre-applied codes from preferences
        // can only be added after it, in checkForPreAppliedCoupons.
        parseArguments(savedInstanceState);

        final PurchasableItem item = getMainPurchasableItem();

        if (item == null)
            throw new IllegalArgumentException("You must set the purchasable item for which the download screen is being opened!");

        checkForPreAppliedCoupons(item);
    }

    @SuppressWarnings("unchecked")
    private void parseArguments(Bundle savedInstanceState) {
        // Saved state takes priority over fragment arguments. Both are read with the same keys
        // that onSaveInstanceState writes.
        final Bundle arguments;

        if (savedInstanceState != null)
            arguments = savedInstanceState;
        else
            arguments = getArguments();

        // After recreation this is the value saved from getPurchasableItem(). If a discount was
        // active, the discounted clone becomes the original item here.
        setPurchasableItem((PurchasableItem) arguments.getSerializable("KEY_PURCHASABLE_ITEM"));

        mMainPurchasableItem = (PurchasableItem) arguments.getSerializable("KEY_MAIN_PURCHASABLE_ITEM");
        // Without an explicit main item, the main item falls back to the item to purchase.
        mMainPurchasableItem = mMainPurchasableItem == null ? getPurchasableItem() : mMainPurchasableItem;

        final HashMap<String, Pair<String, PurchasableItem>> couponCodes = (HashMap<String, Pair<String, PurchasableItem>>) arguments.getSerializable("KEY_PRE_APPLIED_COUPON_CODE");
        mPreAppliedCouponCodes = couponCodes != null ? new ConcurrentHashMap<>(couponCodes) : new ConcurrentHashMap<String, Pair<String, PurchasableItem>>();
        mPurchaseSource = (PurchaseSource) arguments.getSerializable("KEY_PURCHASE_SOURCE");
    }

    /**
     * Looks up a coupon code stored in user preferences for the item's product id. If one exists,
     * it records the code with the item and asks for fresh in-app information for that product,
     * and onInAppInformationRetrieved then sends the coupon check. Returns true only when a stored
     * code was found; a null item returns false.
     */
    protected boolean checkForPreAppliedCoupons(PurchasableItem item) {
        boolean wasPreApplied = false;

        if (item != null) {
            final String preAppliedCouponCode = DataController.getInstance().getUserSharedPreferences()
                    .getPreAppliedCouponCode(item.getInAppProductId());

            if (preAppliedCouponCode != null) {
                mPreAppliedCouponCodes.put(item.getInAppProductId(), new Pair<>(preAppliedCouponCode, item));
                updateInAppPurchaseInformation(new ArrayList<>(Collections.singletonList(item.getInAppProductId())));
                wasPreApplied = true;
            }
        }

        return wasPreApplied;
    }

    @Override
    public void onDestroy() {
        mPendingRestore = null;
        super.onDestroy();
    }

    /**
     * State is written only when an item is set, so a fragment without an item saves none of these
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mItemToPurchase != null) {
            outState.putSerializable("KEY_PURCHASABLE_ITEM", getPurchasableItem());
            outState.putSerializable("KEY_MAIN_PURCHASABLE_ITEM", getMainPurchasableItem());
            // Copied into a plain HashMap so the value put into the bundle is a Serializable
            // snapshot of the concurrent map.
            outState.putSerializable("KEY_PRE_APPLIED_COUPON_CODE", new HashMap<>(mPreAppliedCouponCodes));
            outState.putSerializable("KEY_PURCHASE_SOURCE", mPurchaseSource);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The footer is optional; every later use of mFooter checks for null, and onDestroyView
        // resets it.
        mFooter = findViewById(R.id.PurchaseFragment_Footer);

        if (mFooter != null) {
            mFooter.findViewById(R.id.PurchaseFragment_Button_EnterCoupon).setOnClickListener(this);
            mFooter.findViewById(R.id.PurchaseFragment_Button_RestorePurchase).setOnClickListener(this);
        }

        // The cover view is looked up in the hosting activity's layout, not in this fragment's
        // content view.
        mCoverImage = (ImageView) getActivity().findViewById(R.id.PurchaseFragment_Cover);
        // getCoverImageUrl turns a null URL into "", so the isEmpty check below skips loading when
        // a subclass has no cover.
        final String coverUrl = getCoverImageUrl(getActivity());

        if (mCoverImage != null && !TextUtils.isEmpty(coverUrl))
            loadCoverImage(coverUrl);

        return mContentView;
    }

    /**
     * Loads the cover as a bitmap through Glide, with a disk cache strategy chosen per URL by
     * PhotoManager and a fade-in animation. An optional subclass transformation is applied first.
     */
    private void loadCoverImage(String coverUrl) {
        BitmapTypeRequest<String> request = Glide.with(getApplicationContext())
                .load(coverUrl)
                .asBitmap();

        BitmapTransformation transformation = getCoverImageTransformation();
        // Both callbacks return false, which leaves Glide's default handling in place: the bitmap
        // is set on the target, or the error is handled normally.
        RequestListener<String, Bitmap> listener = new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return false;
            }
        };

        DiskCacheStrategy diskCacheStrategy = PhotoManager.getDiskCacheStrategy(coverUrl);

        BitmapRequestBuilder<String, Bitmap> requestBuilder;
        if (transformation != null)
            requestBuilder = request.transform(transformation).diskCacheStrategy(diskCacheStrategy);
        else
            requestBuilder = request.diskCacheStrategy(diskCacheStrategy);

        requestBuilder
                .listener(listener)
                .animate(R.anim.fade_in)
                .into(mCoverImage);
    }

    /**
     * Override if any transformation is needed
     */
    protected BitmapTransformation getCoverImageTransformation() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Both footer actions need a connection. When offline the check receives the "add guide
        // unavailable" message and neither action runs.
        if (isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
            switch (v.getId()) {
                case R.id.PurchaseFragment_Button_EnterCoupon:
                    AnalyticsManager.getInstance().logCouponClicked(getPurchasableItem());
                    enterCouponCodeDialog();
                    break;
                case R.id.PurchaseFragment_Button_RestorePurchase:
                    AnalyticsManager.getInstance().logRestorePurchaseClicked(getPurchasableItem());
                    startActivity(RestorePurchasesActivity.newIntent(true, getApplicationContext()));
                    break;
            }
        }
    }

    /**
     * Shows or hides the {@link PurchaseFragment#mFooter}; hidden means {@link View#INVISIBLE}.
     *
     * @param show {@code true} to show the footer, {@code false} otherwise.
     */
    protected void showFooter(boolean show) {
        // Hidden means INVISIBLE, so the footer keeps its layout space. The coupon and restore
        // buttons use GONE instead.
        if (mFooter != null)
            mFooter.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The automatic check runs only when online. Its listener gets the request's own code, the
        // original item and no user interaction, so its result dialogs follow the non-interaction
        // rules.
        if (isInternetConnectionAvailable(null)) {
            // A new counter per resume means every resume allows the full number of retries again.
            mHasValidRetryCount = new AtomicInteger();
            final CouponRequest hasValidRequest = createHasValidRequest();
            if (hasValidRequest != null)
                addHasValidFuture(hasValidRequest, getAsyncWithFuture(hasValidRequest, new CouponRequestListener(hasValidRequest.getCode(), getOriginalPurchasableItem(), false)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        checkForPendingRestoreAsync();
    }

    @Override
    public void onStop() {
        // Cancels the pending-restore check if it is still queued or running, so its result is not
        // handled after the fragment stops.
        if (mCheckForPendingRestore != null && mCheckForPendingRestore.getStatus() != AsyncTask.Status.FINISHED)
            mCheckForPendingRestore.cancel(true);

        super.onStop();
    }

    /**
     * This method will dispatch the pending restore check on a new thread.
     *
     * @see #checkForPendingRestore()
     */
    protected void checkForPendingRestoreAsync() {
        // Cancels any earlier check before starting a new one, so at most one check is kept in
        // mCheckForPendingRestore. The thread pool executor lets the check run alongside other
        // AsyncTasks instead of waiting behind them in the serial queue.
        if (mCheckForPendingRestore != null && mCheckForPendingRestore.getStatus() != AsyncTask.Status.FINISHED)
            mCheckForPendingRestore.cancel(true);

        mCheckForPendingRestore = new CheckForPendingRestore();
        mCheckForPendingRestore.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Wraps the subclass hook and enforces that any request it returns is of type HAS_VALID. Null
     * is allowed and means no automatic check.
     */
    private CouponRequest createHasValidRequest() {
        final CouponRequest hasValidRequest = onCreateHasValidRequest();

        if (hasValidRequest != null && hasValidRequest.getType() != CouponRequest.CouponRequestType.HAS_VALID)
            throw new IllegalStateException("onCreateHasValidRequest must return a request of type CouponRequestType.HAS_VALID");

        return hasValidRequest;
    }

    protected abstract CouponRequest onCreateHasValidRequest();

    protected abstract void retrieveProductForFree(String couponCode, int couponId, String productId);

    protected abstract void updateViews();

    protected abstract InAppPurchaseInformation getInAppPurchaseInfo();

    /**
     * Handles the pending restore found by {@link #checkForPendingRestore()}.
     *
     * @param pendingRestore The pending restore to handle.
     */
    protected abstract void handlePendingRestore(PendingRestore pendingRestore);

    /**
     * @param isAlreadyPurchased {@code true} if the purchased has been sent because of an already purchase, {@code false} if it was a local buy
     */
    protected abstract void handlePurchasedItemType(PurchasableItem purchasableItem, boolean isAlreadyPurchased);

    /**
     * Searches for a pending restore.
     *
     * @see #handlePendingRestore(PendingRestore)
     */
    protected abstract PendingRestore checkForPendingRestore();

    public synchronized void setPurchasableItem(PurchasableItem item) {
        mItemToPurchase = item;
    }

    public synchronized CouponResponse getValidCouponResponse(String purchasableItemInAppId) {
        return mValidCouponResponses.get(purchasableItemInAppId);
    }

    /**
     * Throws while no item is set, because subclasses build the URL from it. A null URL from the
     * subclass becomes an empty string.
     */
    public String getCoverImageUrl(Context context) {
        if (getPurchasableItem() == null)
            throw new IllegalStateException("Cannot load cover image, the PurchasableItem has not yet been set!");

        final String url = onGetCoverImageUrl(context);
        return url != null ? url : "";
    }

    @Override
    public void refreshAfterPurchase(Bundle bundle) {
    }

    /**
     * An empty or null price means it is still loading: the indicator shows and the button is
     * blanked. Otherwise the price replaces the indicator. Nothing happens once the view is
     * destroyed.
     */
    protected void decoratePriceButton(String price, Button button, View loadingIndicator) {
        if (!isViewDestroyed()) {
            if (TextUtils.isEmpty(price)) {
                loadingIndicator.setVisibility(View.VISIBLE);
                button.setText("");
            } else {
                loadingIndicator.setVisibility(View.INVISIBLE);
                button.setText(price);
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    protected void decorateDiscountText(TextView discountTextView) {
        // The text view is filled only while it is empty, so text already set, such as the
        // struck-through price from decorateDiscountView, is not overwritten.
        if (!isViewDestroyed() && TextUtils.isEmpty(discountTextView.getText())) {
            if (!TextUtils.isEmpty(getPurchasableItem().getDiscountText())) {
                discountTextView.setText(getPurchasableItem().getDiscountText());
                discountTextView.setVisibility(View.VISIBLE);
            } else
                discountTextView.setVisibility(View.INVISIBLE);
        }
    }

    protected abstract Button getPurchaseButton();

    protected abstract TextView getDiscountTextView();

    protected final View getCouponButton() {
        return mFooter != null ? mFooter.findViewById(R.id.PurchaseFragment_Button_EnterCoupon) : null;
    }

    protected final View getRestorePurchaseButton() {
        return mFooter != null ? mFooter.findViewById(R.id.PurchaseFragment_Button_RestorePurchase) : null;
    }

    /**
     * Uses GONE, so a hidden coupon button takes no layout space.
     */
    protected void showCouponButton(boolean show) {
        View couponButton = getCouponButton();

        if (couponButton != null)
            couponButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void showRestorePurchaseButton(boolean show) {
        final View restorePurchaseButton = getRestorePurchaseButton();

        if (restorePurchaseButton != null)
            restorePurchaseButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Coupon id 0 is the "no discount" value, because getDiscountedCouponId returns 0 when no id
     * is stored. A stored id of 0 therefore also reads as not discounted.
     */
    protected boolean isDiscounted(String purchasableItemInAppId) {
        return getDiscountedCouponId(purchasableItemInAppId) != 0;
    }

    /**
     * Describes a restore that is waiting for a product: its in-app id and whether it is paid
     * (mIsValue true) or free.
     */
    protected static class PendingRestore {
        private String mInAppId;
        private boolean mIsValue;

        /**
         * @param isPaidRestore {@code true} for a paid restore, {@code false} for a free restore
         */
        public PendingRestore(InAppPurchaseInformation iapInfo, boolean isPaidRestore) {
            this(iapInfo.getInAppProductId(), isPaidRestore);
        }

        /**
         * @param isPaidRestore {@code true} for a paid restore, {@code false} for a free restore
         */
        public PendingRestore(PurchasableItem purchasableItem, boolean isPaidRestore) {
            this(purchasableItem.getInAppProductId(), isPaidRestore);
        }

        /**
         * @param isPaidRestore {@code true} for a paid restore, {@code false} for a free restore
         */
        public PendingRestore(String inAppId, boolean isPaidRestore) {
            // Every constructor goes through here, so a PendingRestore always has a non-empty
            // in-app id.
            if (TextUtils.isEmpty(inAppId))
                throw new IllegalArgumentException("In app id must not be empty or null!");

            mInAppId = inAppId;
            mIsValue = isPaidRestore;
        }

        /**
         * @return {@code true} for a paid restore, {@code false} for a free restore
         */
        public boolean isValue() {
            return mIsValue;
        }

        protected void setValue(boolean isPaidRestore) {
            mIsValue = isPaidRestore;
        }

        protected void setInAppId(String inAppId) {
            mInAppId = inAppId;
        }

        public String getInAppId() {
            return mInAppId;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if (o instanceof PendingRestore) {
                final PendingRestore pr = (PendingRestore) o;
                // Two restores are equal only when both the paid flag and the in-app id match.
                isEqual = pr.isValue() == mIsValue && pr.getInAppId().equals(mInAppId);
            }

            return isEqual;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Pending %s product restore for %s", mIsValue ? "paid" : "free", mInAppId);
        }
    }

    /**
     * Chooses the concrete screen by item type. Guides go to the up-sell screen in single-guide
     * apps or when an up-sell partner id is set, otherwise to the universal screen. Package deals
     * always go to the universal screen, and any other type throws.
     */
    public static PurchaseFragment newInstance(PurchasableItem item, Context context) {
        PurchaseFragment fragment;

        if (item instanceof Guide) {
            final Guide guide = (Guide) item;

            // Single guide apps use the up-sell screen, except a mini app showing its own guide
            final boolean shouldOpenSubscriptionFragment = SingleGuideAppUtils.isSingleGuideApp(context)
                    && (!context.getResources().getBoolean(R.bool.is_garsavex_miniapp)
                    || SingleGuideAppUtils.getSingleGuideId(context) != guide.getLocationId());

            final boolean shouldUpsellFullVersion = !ApiManager.getInstance().getApiUpSellPartnerId().isEmpty();

            fragment = shouldOpenSubscriptionFragment || shouldUpsellFullVersion
                    ? new SingleGuideAppContainerUpSellFragment()
                    : new UniversalPurchaseFragment();

        } else if (item instanceof PackageDeal) {
            fragment = new UniversalPurchaseFragment();
        } else {
            throw new IllegalArgumentException("Unknown purchasable ite m: " + item + "\nCould not instantiate PurchaseFragment for this item!");
        }

        fragment.setPurchasableItem(item);

        return fragment;
    }

    protected final void enterCouponCodeDialog() {
        // The orientation is locked while the prompt is open.
        ActivityHelper.lockOrientation(getActivity());

        final View layout = inflate(getLayoutInflater(), R.layout.dialog_edit_text, null);
        final EditText input = (EditText) layout.findViewById(R.id.Dialog_EditText);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        input.setContentDescription("dialog_edit_text");

        final CustomViewDialogFragment dialogFragment = getDialogManager().showPromptUser(getString(R.string.billing_coupon_dialog), null, layout,
                getString(R.string.dialog_ok), getString(R.string.CANCEL), null);

        // Any button hides the keyboard, but only OK sends the check. The code is checked against
        // the main item and marked as user interaction, so failures and results show dialogs. The
        // waiting dialog shown here is dismissed in CouponRequestListener's callbacks.
        dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideSoftTouchKeyboard(input);

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showWaitingDialog();
                    sendHasValidCouponRequest(getMainPurchasableItem(), input.getText().toString(), true);
                }
            }
        });

        // Asks the window to keep the soft keyboard visible while the prompt is open.
        dialogFragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Pre-Apllied coupon response dialogs are only shown if this method returns {@code true}.
     *
     * @param purchasableItem The purchasable item the coupon has been applied to.
     * @param couponId        The id of the pre-applied coupon.
     * @param couponCode      The coupon code.
     * @return
     * <ul>
     * <li>
     * {@code true} if the response message shall be shown when the the coupon
     * request follows a API request which has been sent after resuming the
     * fragment.
     * </li>
     * <li>
     * {@code false} if the response message shall be suppressed.
     * </li>
     * </ul>
     */
    protected boolean shouldShowNonInteractionCouponValidMessage(PurchasableItem purchasableItem, int couponId, String couponCode) {
        return true;
    }

    @Override
    protected String getValidCouponCode(String itemInAppProductId) {
        // Returns the code of the stored valid response for the product, or null when there is
        // none or its code is empty.
        final CouponResponse response = mValidCouponResponses.get(itemInAppProductId);
        return response != null && !TextUtils.isEmpty(response.getCode()) ? response.getCode() : null;
    }

    /**
     * With no backend message, redemption starts at once without a prompt. With a message, the
     * user is asked first, but only when no other dialog is showing and either the user started
     * the check or the subclass allows non-interaction messages. Otherwise nothing happens. Each
     * path sets mIsCouponRedeem before calling the abstract three-argument retrieveProductForFree.
     */
    private void retrieveProductForFree(final PurchasableItem purchasableItem, final String userMessage, final String couponCode, final int couponId, final boolean hasUserInteraction) {
        if (!StringUtils.isEmptyString(userMessage)) {
            if (!getDialogManager().isShowingDialog() && (hasUserInteraction || shouldShowNonInteractionCouponValidMessage(purchasableItem, couponId, couponCode))) {
                final AlertDialogFragment f = getDialogManager().showQuestion(getString(R.string.dialog_info_title), userMessage,
                        getFreePurchaseConfirmationButtonText(), getString(R.string.service_download_dialog_no));

                f.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            mIsCouponRedeem = true;
                            retrieveProductForFree(couponCode, couponId, purchasableItem.getInAppProductId());
                        }
                    }
                });
            }
        } else {
            mIsCouponRedeem = true;
            retrieveProductForFree(couponCode, couponId, purchasableItem.getInAppProductId());
        }
    }

    /**
     * Returns the text of the button inside the dialog which confirms the free retrieval.
     */
    protected abstract String getFreePurchaseConfirmationButtonText();

    @Override
    protected void sendHasValidCouponRequest(PurchasableItem purchasableItem, String couponCode, boolean hasUserInteraction) {
        // Guides are filtered by location id and package deals by product id. For any other type
        // the request is sent with 0 and null.
        String productId = null;
        int locationIdFilter = 0;

        if (purchasableItem instanceof Guide)
            locationIdFilter = ((Guide) purchasableItem).getLocationId();
        else if (purchasableItem instanceof PackageDeal)
            productId = purchasableItem.getInAppProductId();

        final CouponRequest hasCouponRequest = new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, locationIdFilter, productId,
                couponCode);

        // The listener keeps the code, item and interaction flag, so the response is applied to
        // this item even if the screen's item has changed meanwhile.
        addHasValidFuture(hasCouponRequest, getAsyncWithFuture(hasCouponRequest, new CouponRequestListener(couponCode, purchasableItem, hasUserInteraction)));
    }

    /**
     * Keyed by the request object, so the listener can remove exactly its own entry when the
     * request ends.
     */
    private synchronized void addHasValidFuture(CouponRequest request, Future<?> hasValidFuture) {
        mHasValidFutures.put(request, hasValidFuture);
    }

    abstract CouponRequest getCouponRedemptionRequest(String couponCode);

    /**
     * The catch covers only building and dispatching the request. A failed or cancelled redemption
     * is ignored by the empty callbacks.
     */
    protected void redeemCoupon(final String couponCode) {
        try {
            final CouponRequest redemptionRequest = getCouponRedemptionRequest(couponCode);

            getAsync(redemptionRequest, new ConnectionListener<CouponResponse>() {
                @Override
                public void onStart(Request<CouponResponse> request) {
                }

                @Override
                public void onCancel(Request<CouponResponse> request) {
                }

                @Override
                public void onError(Request<CouponResponse> request, Exception e) {
                }

                @Override
                public void onFinish(Request<CouponResponse> request, CouponResponse response) {
                    // A successful redemption logs analytics (partner campaign first, if the
                    // response names one) and starts a sync of the signed-in user's guides in the
                    // response's language.
                    if (response != null && response.isApiStatusOK()) {
                        String campaignParameter = response.getCampaignParameters();
                        if (campaignParameter != null && !campaignParameter.isEmpty()) {
                            AnalyticsManager.getInstance().logPartnerCampaignCouponRedeemed(campaignParameter);
                        }

                        AnalyticsManager.getInstance().logCouponRedeem(response.getContext(), getPurchasableItem(), couponCode);
                        GuideManager.getInstance().syncDownAsync(UserAccountManager.getInstance().getSignedInUserId(), true, response.getLanguage());
                    }
                }
            });
        } catch (Exception e) {
            TwLog.e(getClass(), "coupon redemption failed", e);
        }
    }

    /**
     * Records the discount coupon id, and the code when one was given, under the original item's
     * product id. It then builds the clone for the discount product and stores it, so
     * getPurchasableItem returns the clone. The views refresh on the UI thread only while the view
     * still exists.
     */
    private void applyDiscount(final PurchasableItem purchasableItem, final String couponCode, final String discountProductId, final int discountCouponId) {
        mDiscountCouponIds.put(purchasableItem.getInAppProductId(), discountCouponId);

        if (couponCode != null)
            mDiscountCouponCodes.put(purchasableItem.getInAppProductId(), couponCode);

        final PurchasableItem discountedPurchasableItem = getDiscountedPurchasableItemClone(purchasableItem, discountProductId);
        setDiscountedPurchasableItem(purchasableItem, discountedPurchasableItem);

        if (!isViewDestroyed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateViews();
                    decorateDiscountViews(Collections.singletonList(purchasableItem));
                }
            });
        }
    }

    @SuppressLint("SetTextI18n")
    protected final void decorateDiscountViews(List<PurchasableItem> originalPurchasableItems) {
        for (final PurchasableItem item : originalPurchasableItems) {
            if (item != null)
                decorateDiscountView(item, getDiscountedPurchasableItem(item.getInAppProductId()));
        }
    }

    /**
     * Does nothing unless the purchase button, discount text and coupon button all exist.
     * Otherwise it hides the coupon button and gives the purchase button the accent background
     * when a discount id is stored.
     */
    protected void decorateDiscountView(PurchasableItem purchasableItem, PurchasableItem discountedItem) {
        final Button purchaseButton = getPurchaseButton();
        final TextView discountTextView = getDiscountTextView();
        final View couponButton = getCouponButton();

        if (couponButton == null || discountTextView == null || purchaseButton == null)
            return;

        couponButton.setVisibility(View.INVISIBLE);

        final int drawableResource = isDiscounted(purchasableItem.getInAppProductId())
                ? R.drawable.selector_button_raised_dark_accent_secondary
                : R.drawable.selector_button_raised_dark;

        purchaseButton.setBackgroundResource(drawableResource);

        String origPrice = purchasableItem.getFormattedPrice();
        String newPrice = discountedItem != null ? discountedItem.getFormattedPrice() : "";

        // The original price is shown struck through only when both prices are known and differ.
        // Example: original 4.99 and discounted 2.99 show "  4.99  " crossed out; equal prices or
        // a missing clone leave the text view as it is.
        if (!TextUtils.isEmpty(origPrice) && !TextUtils.isEmpty(newPrice) && !origPrice.equals(newPrice)) {
            discountTextView.setBackgroundResource(R.drawable.bg_toast_white);
            discountTextView.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
            discountTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_accent_secondary));
            discountTextView.setText("  " + origPrice + "  ");
            discountTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInfoList) {
        super.onInAppInformationRetrieved(inAppInfoList);

        // For each product whose information arrived, a pre-applied code is checked without user
        // interaction. It is skipped when a valid or discount coupon code is already stored for
        // that product, so the code is not checked again after it has been applied.
        if (inAppInfoList != null && !inAppInfoList.isEmpty()) {
            for (final InAppPurchaseInformation iap : inAppInfoList) {
                final String inAppProductId = iap.getInAppProductId();
                final Pair<String, PurchasableItem> couponPurchasableItemPair = mPreAppliedCouponCodes.get(inAppProductId);
                final String couponCode = (couponPurchasableItemPair != null) ? couponPurchasableItemPair.getFirst() : null;

                if (couponCode != null && getCouponCode(inAppProductId) == null && getDiscountedCouponCode(inAppProductId) == null)
                    sendHasValidCouponRequest(couponPurchasableItemPair.getSecond(), couponCode, false);
            }
        }
    }

    protected final boolean isHasValidRequestInProgress() {
        return !mHasValidFutures.isEmpty();
    }

    /**
     * 0 stands for "no coupon id stored".
     */
    protected final int getCouponId(String inAppProductId) {
        Integer id = mCouponIds.get(inAppProductId);
        return id != null ? id : 0;
    }

    protected final int getDiscountedCouponId(String inAppProductId) {
        Integer discountedCouponId = mDiscountCouponIds.get(inAppProductId);
        return discountedCouponId != null ? discountedCouponId : 0;
    }

    protected final String getCouponCode(String inAppProductId) {
        return mCouponCodes.get(inAppProductId);
    }

    protected final String getDiscountedCouponCode(String inAppProductId) {
        return mDiscountCouponCodes.get(inAppProductId);
    }

    @SuppressWarnings("WeakerAccess")
    protected final boolean isPreAppliedCouponCode(String couponCode) {
        final Collection<Pair<String, PurchasableItem>> preAppliedCouponCodes = mPreAppliedCouponCodes
                .values();
        for (final Pair<String, PurchasableItem> couponPurchasableItemPair : preAppliedCouponCodes) {
            if (couponPurchasableItemPair.getFirst().equals(couponCode))
                return true;
        }

        return false;
    }

    @Override
    public void onItemAlreadyPurchased() {
        final PurchasableItem item = getPurchasableItem();
        final String inAppProductId = item != null ? item.getInAppProductId() : null;

        // Without a product id the screen only cleans up and logs. Otherwise the pending restore
        // is cleared before the subclass handles the item as already purchased.
        if (TextUtils.isEmpty(inAppProductId)) {
            cleanup();
            TwLog.e(getClass(), "not guide selected (already bought) for upgrading");
        } else {
            // STEP 1: clear possible pending restores
            clearPendingRestore();

            // STEP 2: act upon buyable item's type
            handlePurchasedItemType(item, true);
        }
    }

    @Override
    public void onSuccessfulPurchase(String productId, String orderId, String purchaseToken) {
        // The purchased item is read before anything else so the discount and reminder handlers
        // receive the same item that the subclass handles in step 3.
        final PurchasableItem item = getPurchasableItem();

        new EventBasedDiscountHandler().onItemPurchased(item, getApplicationContext());
        new NoGuideReminderHandler().onItemPurchased(item, getApplicationContext());

        // STEP 1: clear possible pending restores
        clearPendingRestore();

        // STEP 2: update iap-information
        InAppPurchaseInformation inAppPurchaseInformation = getInAppPurchaseInfo();

        // A fresh information object with only the product id is built when the subclass supplies
        // none, so the order id, token and new-purchase flag can always be set.
        if (inAppPurchaseInformation == null)
            inAppPurchaseInformation = new InAppPurchaseInformation(getPurchasableItem().getInAppProductId(), null, null, null);

        inAppPurchaseInformation.setOrderId(orderId);
        inAppPurchaseInformation.setPurchaseToken(purchaseToken);
        inAppPurchaseInformation.setIsNewlyPurchased(true);

        // STEP 3: start special handling for purchasable item's type
        handlePurchasedItemType(getPurchasableItem(), false);
    }

    @Override
    public void onSuccessfulPurchase(String productId) {
        // Purchases without order details go through the full flow with a null order id and token.
        onSuccessfulPurchase(productId, null, null);
    }

    protected void setPendingRestore(PendingRestore pendingRestore) {
        mPendingRestore = pendingRestore;
    }

    protected void clearPendingRestore() {
        mPendingRestore = null;
    }

    public boolean isPendingPaidRestore() {
        // True only when a restore is stored and it is a paid one.
        return mPendingRestore != null && mPendingRestore.isValue();
    }

    @Override
    public void onDestroyView() {
        mFooter = null;

        // Cancels each outstanding "has valid" Future, interrupting it if running, and removes the
        // entry. Iterating a ConcurrentHashMap allows removal while listener callbacks remove
        // entries at the same time.
        final Iterator<Map.Entry<Request<CouponResponse>, Future<?>>> iterator = mHasValidFutures.entrySet().iterator();

        while (iterator.hasNext()) {
            final Map.Entry<Request<CouponResponse>, Future<?>> entry = iterator.next();
            entry.getValue().cancel(true);

            iterator.remove();
        }

        super.onDestroyView();
    }

    /**
     * Looks only at the original item's product id, so codes pre-applied to other products do not
     * count.
     */
    protected boolean hasPreAppliedCouponCode() {
        Pair<String, PurchasableItem> couponCodePurchasableItemPair = mPreAppliedCouponCodes.get(getOriginalPurchasableItem().getInAppProductId());
        return couponCodePurchasableItemPair != null && couponCodePurchasableItemPair.getFirst() != null;
    }

    /**
     * Per-guide deep-link codes are stored under the guide id as a string. A numeric id never
     * equals the "UNIVERSAL" key, so per-guide and universal codes cannot overwrite each other.
     */
    public static void setGuideDeeplinkCouponCode(int guideId, String coupon) {
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(String.valueOf(guideId), coupon);
    }

    public static void setGuideDeeplinkCouponCode(String coupon) {
        DataController.getInstance().getUserSharedPreferences().setGuideDeeplinkCouponCode(KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL, coupon);
    }

    public static String getDeeplinkUniversalCoupon() {
        return DataController.getInstance().getUserSharedPreferences().getGuideDeeplinkCouponCode(KEY_GUIDE_DEEPLINK_COUPON_CODE_UNIVERSAL);
    }

    public static String getDeeplinkCoupon(int guideId) {
        return DataController.getInstance().getUserSharedPreferences().getGuideDeeplinkCouponCode(String.valueOf(guideId));
    }

    /**
     * Runs the subclass's pending-restore search on a pool thread. On the main thread it stores
     * any result and hands it to handlePendingRestore; a null result is only logged.
     */
    private class CheckForPendingRestore extends AsyncTask<Void, Void, PendingRestore> {
        @Override
        protected PendingRestore doInBackground(Void... params) {
            return checkForPendingRestore();
        }

        @Override
        protected void onPostExecute(PendingRestore pendingRestore) {
            if (pendingRestore == null) {
                if (!isCancelled())
                    TwLog.v(getClass(), "No restore pending!");
            } else {
                setPendingRestore(pendingRestore);
                handlePendingRestore(pendingRestore);
            }
        }
    }

    /**
     * Handles the result of one "has valid" request for a given code, item and interaction flag.
     * Each callback first removes its request from mHasValidFutures. The same listener is reused
     * for retries.
     */
    private class CouponRequestListener implements ConnectionListener<CouponResponse> {
        private String mCode;
        private PurchasableItem mItem;
        private boolean mUserInteraction;

        public CouponRequestListener(String couponCode, PurchasableItem purchasableItem, boolean hasUserInteraction) {
            mCode = couponCode;
            mItem = purchasableItem;
            mUserInteraction = hasUserInteraction;
        }

        @Override
        public void onStart(Request<CouponResponse> request) {
        }

        @Override
        public void onCancel(Request<CouponResponse> request) {
            mHasValidFutures.remove(request);
            dismissWaitingDialog();
        }

        @Override
        public void onError(Request<CouponResponse> request, Exception e) {
            mHasValidFutures.remove(request);

            // A null code means the automatic check from onResume without a code, so an error only
            // closes the waiting dialog and no retry is made.
            if (mCode == null)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissWaitingDialog();
                    }
                });
            else if (mHasValidRetryCount.incrementAndGet() > HAS_VALID_MAX_RETRY_COUNT) {
                getDialogManager().showError(getString(R.string.common_network_error)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity() != null)
                            getActivity().finish();
                    }
                });
            } else {
                // The handler is bound to the main looper, so the thread running onError needs no
                // looper of its own.
                final Handler h = new Handler(Looper.getMainLooper());
                // The retry runs 2000 ms later and builds a new request through
                // createHasValidRequest, not from the failed request, but reports to this same
                // listener. If the subclass returns no request, the waiting dialog is closed
                // instead.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final CouponRequest request = createHasValidRequest();
                        if (request != null)
                            addHasValidFuture(request, getAsyncWithFuture(request, CouponRequestListener.this));
                        else
                            dismissWaitingDialog();
                    }
                }, 2000);
            }
        }

        @Override
        public void onFinish(Request<CouponResponse> request, final CouponResponse response) {
            mHasValidFutures.remove(request);
            dismissWaitingDialog();

            // The backend message is trimmed; a blank message counts as none.
            final String userMessage = response != null && response.getUserMessage() != null ? response.getUserMessage().trim() : null;
            final boolean hasUserMessage = userMessage != null && !userMessage.isEmpty();

            final Pair<String, PurchasableItem> couponCodePurchasableItemPair = mPreAppliedCouponCodes.get(mItem.getInAppProductId());
            final String preAppliedCouponCode = couponCodePurchasableItemPair != null ? couponCodePurchasableItemPair.getFirst() : null;

            // Three outcomes: a failed or missing response, a coupon that is never redeemed but
            // may carry a discount product, and a redeemable coupon that is stored as valid.
            if (response == null || !response.isApiStatusOK()) {
                final boolean isPreAppliedCoupon = mCode != null && mCode.equals(preAppliedCouponCode);
                // Example: the user types "ABC" while "XYZ" is pre-applied for this product. The
                // code is not pre-applied, so with user interaction the invalid dialog shows,
                // preferring the backend message. A failing pre-applied code shows nothing.
                final boolean isNotPreAppliedCoupon = mCode != null && !isPreAppliedCoupon;

                // Dialog saying: coupon invalid

                if (isNotPreAppliedCoupon && mUserInteraction)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String invalidMessage = getString(R.string.billing_coupon_invalid);
                            getDialogManager().showInfo(hasUserMessage ? userMessage : invalidMessage);
                        }
                    });

            } else if (response.isNeverRedeem()) {

                // Remark: At this point we get whether a discount is possible.
                if (!StringUtils.isEmptyString(response.getDiscountProductId())) {
                    // Dialog saying: a discount to your product is applied

                    /* it may be blocked if there is a blocking message window etc. */
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The message is shown 1000 ms later and only if the fragment is still
                            // attached, its view exists, no other dialog is open, a message
                            // exists, and the check was interactive or the subclass allows it.
                            if (isAdded() && !isViewDestroyed() && !getDialogManager().isShowingDialog() && hasUserMessage && (mUserInteraction || shouldShowNonInteractionCouponValidMessage(mItem, response.getCouponId(), response.getCode()))) {
                                getDialogManager().showInfo(userMessage);
                            }
                        }
                    }, 1000);

                    // The discount is applied at once, before the delayed message is shown.
                    applyDiscount(mItem, mCode, response.getDiscountProductId(), response.getCouponId());
                }
            } else {
                // The valid response, its coupon id and, when present, the code are stored under
                // the checked item's product id. getValidCouponCode and getCouponId read them back
                // later.
                mValidCouponResponses.put(mItem.getInAppProductId(), response);
                mCouponIds.put(mItem.getInAppProductId(), response.getCouponId());

                if (mCode != null)
                    mCouponCodes.put(mItem.getInAppProductId(), mCode);

                // When the checked item is not the original one, the views are only refreshed and
                // no free retrieval is offered.
                if (!mItem.getInAppProductId().equals(getOriginalPurchasableItem().getInAppProductId())) // pre-applied coupon
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews();
                        }
                    });
                else if (mUserInteraction || !TextUtils.isEmpty(userMessage)) {
                    try {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateViews();

                                // we have to show any message send by the backend
                                retrieveProductForFree(mItem, userMessage, mCode, response.getCouponId(), mUserInteraction);
                            }
                        });
                    } catch (Exception e) {
                        // This catches only exceptions thrown while posting the runnable, not
                        // those thrown later when it runs on the UI thread.
                        TwLog.e(getClass(), "cannot start download", e);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateViews();
                        }
                    });
                }
            }
        }
    }
}
