package com.garsavex.activities.guide;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.MiniappContainerUnlimitedUpsellActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.activities.fragments.EventBasedDiscountBannerFragment;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.Pair;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.PackageDeal;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.HasValidCompletedEvent;
import com.garsavex.network.api.HasValidEventBusListener;
import com.garsavex.notification.crm.EventBasedDiscountEndedEvent;
import com.garsavex.notification.crm.EventBasedDiscountStartedEvent;
import com.garsavex.view.GridSpacingItemDecoration;

import de.greenrobot.event.EventBus;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class PackageGridFragment extends AbstractGuideBillingFragment
        implements BaseRecyclerViewAdapter.OnItemPrimaryActionListener,
        EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener,
        BaseRecyclerViewAdapter.OnItemPopupMenuListener {

    private RecyclerView mRecyclerView;
    private PackageGridCardModelAdapter mAdapter;
    /**
     * Store details keyed by in-app product id, filled by onInAppInformationRetrieved and read on
     * every rebuild; outside the miniapp a product missing here is left unpriced and queued for
     * lookup.
     */
    private Map<String, InAppPurchaseInformation> mInAppPurchaseInfo;

    private View mLoadingIndicator;
    private View mEmptyMessage;
    /**
     * Read once in onCreate; in the miniapp deals fall back to their own price, and the unlimited
     * package coupon opens the upsell screen instead of the purchase screen.
     */
    private boolean mIsMiniapp;

    /**
     * Maps a base in-app product id to the discount product id named by a HAS_VALID reply; an
     * ended-discount event removes the entry.
     */
    private Map<String, String> mDiscountedProductIds;
    /**
     * Product id and pre-applied coupon code pairs already sent as HAS_VALID requests; created in
     * onCreate, so it outlives view recreation and each pair is sent at most once per fragment
     * instance.
     */
    private Set<Pair<String, String>> mSentHasValidRequests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Concurrent collections let callbacks read and write these without extra locking.
        mInAppPurchaseInfo = new ConcurrentHashMap<String, InAppPurchaseInformation>();
        mDiscountedProductIds = new ConcurrentHashMap<String, String>();
        mSentHasValidRequests = new CopyOnWriteArraySet<Pair<String, String>>();
        mIsMiniapp = getResources().getBoolean(R.bool.is_garsavex_miniapp);
        // Create an empty adapter that we will populate later when we have the package deals
        mAdapter = new PackageGridCardModelAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setOnItemPopupMenuListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRecyclerView = (RecyclerView) findViewById(R.id.PackageGridFragment_RecyclerView);
        mRecyclerView.setHasFixedSize(true);
        int numColumns = getResources().getInteger(R.integer.full_width_grid_column_count);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numColumns);
        // The adapter decides how many of the numColumns each card spans.
        layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(numColumns));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(
                numColumns,
                getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
                false));
        mLoadingIndicator = findViewById(R.id.BaseGridFragment_LoadingIndicator);
        mEmptyMessage = findViewById(R.id.PackageDealsGridFragment_EmptyMessage);
        // Shows the loading indicator only while the adapter is empty; an adapter kept from an
        // earlier view already has cards, so the list is shown at once.
        setUpViewsPreLoading();
        if (!mAdapter.isEmpty()) {
            setUpViewsPostLoading();
        }

        initializeEventBasedDiscountBannerFragment();

        // Paired with the unregister in onDestroyView, so the onEventMainThread handlers run only
        // while this view exists.
        EventBus.getDefault().register(this);
        return mContentView;
    }

    /**
     * Attaches the discount banner as a child fragment, looking it up by tag first so a recreated
     * view never gets a second banner.
     */
    private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment() {
        EventBasedDiscountBannerFragment eventBasedDiscountBannerFragment =
                (EventBasedDiscountBannerFragment) getChildFragmentManager().findFragmentByTag(
                        EventBasedDiscountBannerFragment.class.getSimpleName());
        if (eventBasedDiscountBannerFragment == null) {
            eventBasedDiscountBannerFragment = new EventBasedDiscountBannerFragment();
            eventBasedDiscountBannerFragment.setEventBasedDiscountBannerListener(this);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.PackageDealsGridFragment_EventBasedDiscountBannerContainer,
                    eventBasedDiscountBannerFragment, EventBasedDiscountBannerFragment.class.getSimpleName());
            ft.commit();
            // Runs the add immediately so the banner is attached before this method returns.
            getChildFragmentManager().executePendingTransactions();
        } else {
            // An existing banner, such as one the child fragment manager restored, is pointed back
            // at this fragment as its listener.
            eventBasedDiscountBannerFragment.setEventBasedDiscountBannerListener(this);
        }
        return eventBasedDiscountBannerFragment;
    }

    public void onEventMainThread(EventBasedDiscountStartedEvent eventBasedDiscountStartedEvent) {
        // Only product and coupon pairs not yet sent lead to new HAS_VALID requests during this
        // rebuild.
        updatePackageList(GuideManager.getInstance().getCurrentPackageList());
    }

    public void onEventMainThread(EventBasedDiscountEndedEvent eventBasedDiscountEndedEvent) {
        // A null product id removes nothing, but the grid is still rebuilt.
        if (eventBasedDiscountEndedEvent.productId != null) {
            mDiscountedProductIds.remove(eventBasedDiscountEndedEvent.productId);
        }
        updatePackageList(GuideManager.getInstance().getCurrentPackageList());
    }

    public void onEventMainThread(PackageListUpdatedEvent event) {
        updatePackageList(event.getPackageList());
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePackageList(GuideManager.getInstance().getCurrentPackageList());

        // Asks the server for packages when no card exists yet or the first card has no package
        // data model.
        if (mAdapter.isEmpty() || mAdapter.getItem(0).getPackageDataModel() == null) {
            GuideManager.getInstance().refreshServerListedPackagesAsync(UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
        }
    }

    /**
     * Rebuilds all cards from a package list. For each package deal it swaps in a discount copy
     * when one is mapped, then prices it from store info or, in the miniapp, from the deal itself.
     * It collects unpriced product ids and unsent HAS_VALID pairs. The grid is shown before the
     * store lookup and the HAS_VALID requests are sent.
     */
    private void updatePackageList(PackageList packageList) {
        // A preferred currency is needed to price the package deals
        String preferredCurrency = DataController.getInstance().getUserSharedPreferences().getPreferredCurrencyCode();
        List<PackageDataModel> packageDataModels = packageList.getPackages();
        // Without a currency no cards are built; the list is rebuilt when store results arrive in
        // onInAppInformationRetrieved.
        if (preferredCurrency == null) {
            if (!packageDataModels.isEmpty() && packageDataModels.get(0).getPackageDeal() != null) {
                // Query the store for the first product only
                updateInAppPurchaseInformation(Collections.singletonList(packageDataModels.get(0).getPackageDeal().getInAppProductId()));
            }
        } else {
            // Start building the list of cards that will go in here: text on top, then all the packages
            List<PackageGridCardModel> cardModels = new ArrayList<PackageGridCardModel>();
            List<String> missingPriceSkus = new ArrayList<String>();
            Set<Pair<String, String>> hasValidRequestsToSdend = new HashSet<Pair<String, String>>();
            // The intro card is always first, so a priced rebuild never leaves the adapter empty,
            // even when there are no packages.
            cardModels.add(new TextCardModel(getString(R.string.package_deal_list_intro)));
            for (PackageDataModel packageDataModel : packageDataModels) {
                PackageDeal packageDeal = packageDataModel.getPackageDeal();
                // Packages without a deal get no card.
                if (packageDeal != null) {
                    // Check if there's a discounted product on top of this one
                    String discountedProductId = mDiscountedProductIds.get(packageDeal.getInAppProductId());
                    // Example: if product A maps to discount product B, the card shows a copy of
                    // A's deal with in-app id and market code B, and B's store info is used to
                    // price it.
                    if (discountedProductId != null) {
                        // Clone the package deal so we don't mess around with the cached one
                        PackageDeal discountedPackageDeal = PackageDeal.clone(packageDeal);
                        if (discountedPackageDeal != null) {
                            discountedPackageDeal.setInAppId(discountedProductId);
                            discountedPackageDeal.setMarketProductCode(discountedProductId);
                            // With price and formatted price cleared, the copy is priced only from
                            // store info for the discount product, or else stays unpriced.
                            discountedPackageDeal.setPrice(0);
                            discountedPackageDeal.setFormattedPrice(null);
                            // Replace the PackageDeal in the package dataModel
                            packageDeal = discountedPackageDeal;
                            // Same fields as before but with the cloned deal, so the card is built
                            // around the discount product.
                            packageDataModel = new PackageDataModel(packageDataModel.getCouponId(), packageDataModel.getLanguage(), packageDataModel.getName(),
                                    packageDataModel.getLinkedUserId(), packageDataModel.getLinkedUserEmails(), packageDataModel.getNotification(), packageDataModel.getUsesLeft(),
                                    packageDeal, packageDeal.isPromotedPackageDeal());
                        }
                    }
                    // Looked up with the possibly replaced product id, so a discounted deal uses
                    // the discount product's code.
                    String preAppliedCouponCode = DataController.getInstance().getUserSharedPreferences().getPreAppliedCouponCode(packageDeal.getInAppProductId());
                    InAppPurchaseInformation inAppPurchaseInformation = mInAppPurchaseInfo.get(packageDeal.getInAppProductId());
                    double price;
                    if (inAppPurchaseInformation != null) {
                        // If we have info from the store, go with that
                        price = inAppPurchaseInformation.getUnformattedPrice();
                    } else if (mIsMiniapp) {
                        // If this is the miniapp, always set the price from the package deal
                        price = packageDeal.getPrice();
                    } else {
                        // We don't have this in the store so don't price it
                        price = 0d;
                    }
                    // Example: a store price of 4.99 is written to the deal and formatted in the
                    // preferred currency with FLOOR rounding. A zero price queues the product for
                    // a store lookup outside the miniapp, and in the miniapp it leaves the deal as
                    // it is.
                    if (price != 0d) {
                        // Price this thing appropriately
                        packageDeal.setPrice(price);
                        String formattedPrice = PriceDecorationHelper
                                .formatPrice(price, preferredCurrency, RoundingMode.FLOOR, true);
                        packageDeal.setFormattedPrice(formattedPrice);
                    } else if (!mIsMiniapp) {
                        missingPriceSkus.add(packageDeal.getInAppProductId());
                    }
                    // Keyed by product id and pre-applied code, so a change of coupon code for the
                    // same product yields a new request.
                    Pair<String, String> pair = new Pair<String, String>(packageDeal.getInAppProductId(), preAppliedCouponCode);
                    // Checked again in sendHasValidRequest, which records the pair before sending.
                    if (!mSentHasValidRequests.contains(pair)) {
                        hasValidRequestsToSdend.add(pair);
                    }
                    cardModels.add(new PackageCardModel(packageDataModel));
                }
            }
            mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());
            // Cards are replaced wholesale and the whole grid is redrawn on every rebuild.
            mAdapter.setDataSource(cardModels);
            mAdapter.notifyDataSetChanged();
            setUpViewsPostLoading();

            // Results come back through onInAppInformationRetrieved, which rebuilds again so the
            // products found get priced.
            if (!missingPriceSkus.isEmpty()) {
                updateInAppPurchaseInformation(missingPriceSkus);
            }
            for (Pair<String, String> pair : hasValidRequestsToSdend) {
                sendHasValidRequest(pair);
            }
        }
    }

    /**
     * Records the pair before the async call, so a second call with an equal pair sends nothing.
     */
    private void sendHasValidRequest(Pair<String, String> productIdCouponCodePair) {
        if (!mSentHasValidRequests.contains(productIdCouponCodePair)) {
            mSentHasValidRequests.add(productIdCouponCodePair);
            CouponRequest couponRequest = new CouponRequest(getApplicationContext(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID, 0, productIdCouponCodePair.getFirst(), productIdCouponCodePair.getSecond());
            // The reply reaches this fragment as a HasValidCompletedEvent.
            getAsync(couponRequest, new HasValidEventBusListener());
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);

        // Views are dropped, so setUpViewsPostLoading and the banner runnables skip view work from
        // now on.
        mRecyclerView = null;
        mLoadingIndicator = null;
        mEmptyMessage = null;
        super.onDestroyView();
    }

    @Override
    public void onItemPrimaryAction(int position) {
        PackageDataModel packageDataModel = mAdapter.getItem(position).getPackageDataModel();
        if (packageDataModel != null) {
            // Uses the model with the same coupon id from the current package list; if that list
            // no longer has it, the tap does nothing.
            packageDataModel = GuideManager.getInstance().getCurrentPackageList().getPackageDataModel(packageDataModel.getCouponId());
        }
        PackageDeal packageDeal = packageDataModel != null ? packageDataModel.getPackageDeal() : null;
        if (packageDataModel != null && packageDeal != null) {
            switch (packageDeal.getType()) {
                case STANDARD:
                    long offerLinkedUserId = packageDataModel.getLinkedUserId();
                    long currentUserId = UserAccountManager.getInstance().getSignedInUserId();
                    // -1 marks an offer linked to no user.
                    if (offerLinkedUserId != -1 && currentUserId != offerLinkedUserId) {
                        // If this is an offer that is linked to a specific user, prompt the current user to sign in to their account instead
                        ActivityHelper.lockOrientation(getActivity());
                        final PackageDeal linkedDeal = packageDeal;
                        // The linked account emails are listed one per line below the message.
                        getDialogManager()
                                .showPromptUser(packageDataModel.getName(),
                                        getString(R.string.sync_purchase_linked_to_others_message,
                                                "\n\n" + StringUtils.join(packageDataModel.getLinkedUserEmails(), '\n')),
                                        null, getString(R.string.signed_out_account_fragment_action_sign_in), getString(R.string.dialog_no_thanks), null)
                                .setOnClickListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            startActivity(AccountActivity.newIntent(getActivity()));
                                        } else {
                                            startActivity(mIsMiniapp && linkedDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)
                                                    ? MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity())
                                                    : PurchaseActivity.newPurchaseIntent(linkedDeal, PurchaseSource.SPECIAL_OFFERS, getActivity()));
                                        }
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        ActivityHelper.unlockOrientation(getActivity());
                                    }
                                });
                    } else {
                        // In the miniapp, the unlimited package coupon id opens the upsell screen;
                        // every other deal opens the purchase screen.
                        startActivity(mIsMiniapp && packageDeal.getCouponId() == getResources().getInteger(R.integer.unlimited_package_coupon_id)
                                ? MiniappContainerUnlimitedUpsellActivity.newIntent(getActivity())
                                : PurchaseActivity.newPurchaseIntent(packageDeal, PurchaseSource.SPECIAL_OFFERS, getActivity()));
                    }
                    break;
                case GIFT_PACKAGE:
                    // Only the gift unlimited package is handled; any other gift coupon shows an
                    // error toast. Deal types other than these two cases do nothing.
                    if (packageDeal.getCouponId() == getResources().getInteger(R.integer.gift_unlimited_package_coupon_id)) {
                        startActivity(GiftUnlimitedPackageActivity.newIntent(packageDeal, getActivity(), PurchaseSource.SPECIAL_OFFERS));
                    } else {
                        showGenericErrorToast();
                    }
                    break;
            }
        }
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> purchaseInformationList) {
        super.onInAppInformationRetrieved(purchaseInformationList);
        if (purchaseInformationList != null && !purchaseInformationList.isEmpty()) {
            for (InAppPurchaseInformation inAppPurchaseInformation : purchaseInformationList) {
                mInAppPurchaseInfo.put(inAppPurchaseInformation.getInAppProductId(), inAppPurchaseInformation);
            }
            if (!isViewDestroyed()) {
                updatePackageList(GuideManager.getInstance().getCurrentPackageList());
            }
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.package_grid_fragment;
    }

    private void setUpViewsPreLoading() {
        // Only an empty adapter switches to the loading state, so a retained adapter with cards
        // keeps its list visible.
        if (mAdapter == null || mAdapter.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyMessage.setVisibility(View.GONE);
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    private void setUpViewsPostLoading() {
        // Does nothing while any view is null, as after onDestroyView.
        if (mRecyclerView != null && mLoadingIndicator != null && mEmptyMessage != null && mAdapter != null) {
            // The adapter is attached on first load only; until then the list stays hidden behind
            // the loading indicator.
            if (mRecyclerView.getAdapter() != mAdapter) {
                mRecyclerView.setAdapter(mAdapter);
            }
            mRecyclerView.setVisibility(View.VISIBLE);
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void refreshAfterPurchase(Bundle oldMarketBundle) {
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.tab_title_special_offers);
    }

    @Override
    public View getMainScrollableView() {
        // Null after onDestroyView.
        return mRecyclerView;
    }

    @Override
    public boolean onItemPopupMenuClicked(int position, MenuItem item) {
        boolean handledClick = false;
        switch (item.getItemId()) {
            case R.id.action_copyright:
                PackageGridCardModel packageGridCardModel = mAdapter.getItem(position);
                if (packageGridCardModel instanceof PackageCardModel == false) {
                    showGenericErrorToast();
                    TwLog.w(getClass(), "Clicked card at position " + position + " is not a package, can't show image copyright info!");
                } else {
                    PackageCardModel packageCardModel = (PackageCardModel) packageGridCardModel;
                    PackageDataModel packageDataModel = packageCardModel.getPackageDataModel();
                    PackageDeal packageDeal = packageDataModel != null ? packageDataModel.getPackageDeal() : null;
                    if (packageDeal == null) {
                        showGenericErrorToast();
                        TwLog.w(getClass(), "Package card at position " + position + " has a null package deal, can't show image copyright info!");
                    } else {
                        String coverMediaAuthor = packageDeal.getCoverMediaAuthor();
                        if (TextUtils.isEmpty(coverMediaAuthor)) {
                            showGenericErrorToast();
                            TwLog.w(getClass(), "Package at position " + position + " has a null or empty author name, can't show image copyright info!");
                        } else {
                            getDialogManager().showInfo(getString(R.string.common_copyright), packageDeal.getCoverMediaAuthor());
                            handledClick = true;
                        }
                    }
                }
                break;
        }
        return handledClick;
    }

    public void onEventMainThread(HasValidCompletedEvent hasValidCompletedEvent) {
        // A reply without a discount product leaves the map and grid untouched. With one, the next
        // rebuild shows the discount copy and sends a HAS_VALID request for the discount product's
        // own pair.
        if (hasValidCompletedEvent.discountProductId != null) {
            mDiscountedProductIds.put(hasValidCompletedEvent.productId, hasValidCompletedEvent.discountProductId);
            updatePackageList(GuideManager.getInstance().getCurrentPackageList());
        }
    }

    @Override
    public void onDiscountBannerShown(final View bannerView) {
        if (!isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null && bannerView != null) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(),
                                mRecyclerView.getPaddingRight(), bannerView.getMeasuredHeight());
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onDiscountBannerHidden(final View bannerView) {
        if (!isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mRecyclerView.getPaddingTop(),
                                mRecyclerView.getPaddingRight(), 0);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus) {
        super.onNetworkStatusChanged(oldStatus, newStatus);
        if (newStatus == NetworkManagerInterface.Status.CONNECTED) {
            // The && binds tighter than ||, so it refreshes when the adapter is empty, or when it
            // holds at most one card and that first card has no package data model.
            if (!isViewDestroyed() && mAdapter != null && (mAdapter.isEmpty() || mAdapter.getItemCount() <= 1 && mAdapter.getItem(0).getPackageDataModel() == null)) {
                GuideManager.getInstance().refreshServerListedPackagesAsync(UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
            }
        }
    }
}
