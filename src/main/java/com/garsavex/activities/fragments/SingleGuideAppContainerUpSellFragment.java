/*
 * Shows an upsell screen that sends the user to a separate container app instead of selling the
 * guide in place. Most purchase hooks inherited from PurchaseFragment return null or do nothing.
 * onCreateView binds the views and starts PrepareGuideData on a background thread. That task
 * decides whether the guide is this app's own single guide and finds the matching TransientGuide,
 * then calls updateViews to fill titles and texts. A click on the download button records an
 * upsell intent through ApiManager, builds an intent to launch the container app, the Play Store
 * or an external link, shows a waiting dialog, and starts the intent 500 ms later if the view
 * still exists.
 */
package com.garsavex.activities.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Publisher;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.singleguideapp.SingleGuideAppUtils;

import java.util.Iterator;
import java.util.List;

public class SingleGuideAppContainerUpSellFragment extends PurchaseFragment {

    /**
     * Each resource is formatted with the guide title in decorateDescription; the array order is
     * the order of the bullets on screen.
     */
    private static final int[] MINI_APP_DESCRIPTION_BULLET_RES_IDS = new int[]{
            R.string.data_mgmt_download_container_app_description_1,
            R.string.data_mgmt_download_container_app_description_2
    };

    private View mPublisherBrandingBar;

    private TextView mDownloadTitle;
    private TextView mDownloadSubtitle;
    private Button mDownloadButton;

    /**
     * Written by PrepareGuideData on a worker thread through the synchronized setters and read on
     * the UI thread in updateViews and onClick; volatile makes the worker's writes visible there.
     */
    private volatile boolean mIsMiniAppGuide;
    private volatile TransientGuide mTransientGuide;

    /**
     * Started in onCreateView and cancelled in onDestroyView, so its lifetime matches the
     * fragment's view.
     */
    private PrepareGuideData mCheckIfIsMiniAppGuideTask;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.mini_app_guide_purchase_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        mDownloadButton = (Button) findViewById(
                R.id.MiniAppGuidePurchaseFragment_Button_Download);
        mDownloadTitle = (TextView) findViewById(
                R.id.MiniAppGuidePurchaseFragment_DownloadTitle);
        mDownloadSubtitle = (TextView) findViewById(
                R.id.MiniAppGuidePurchaseFragment_DownloadSubtitle);

        // The fragment is its own listener; onClick dispatches on the view id.
        mDownloadButton.setOnClickListener(this);

        mPublisherBrandingBar = findViewById(R.id.GuidePurchaseFragment_PublisherBrandingBar);
        ImageView publisherLogo = (ImageView) mPublisherBrandingBar.findViewById(
                R.id.PublisherBrandLogo);
        // Only the logo image is chosen here; whether the bar is shown is decided in updateViews.
        publisherLogo.setImageResource(
                DecorationHelper.getPublisherDefaultLogoResId(getGuide().getMainPublisher()));

        mCheckIfIsMiniAppGuideTask = new PrepareGuideData();
        // THREAD_POOL_EXECUTOR runs the lookup in parallel instead of queuing it behind other
        // AsyncTasks on the default serial executor.
        mCheckIfIsMiniAppGuideTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling makes onPostExecute skip updateViews, so the views nulled just below are not
        // touched by a late result.
        mCheckIfIsMiniAppGuideTask.cancel(true);

        mDownloadButton = null;
        mDownloadTitle = null;
        mDownloadSubtitle = null;
        mPublisherBrandingBar = null;
        super.onDestroyView();
    }

    @Override
    protected ScreenView getScreenView() {
        return StaticScreenView.GUIDE_PURCHASE;
    }

    @Override
    protected void updateViews() {
        decorateDescription();

        // The branding bar appears only when the guide has a real main publisher.
        mPublisherBrandingBar.setVisibility(getGuide().getMainPublisher() != Publisher.NONE ?
                View.VISIBLE : View.GONE);

        // True only when the guide id equals the id this app ships as its single guide, which
        // PrepareGuideData checks.
        if (mIsMiniAppGuide) {
            // For the mini-app's own guide, the title depends on whether the
            // product is premium or basic.
            setTitle(mTransientGuide.getProductType() == GuideProductType.PREMIUM ?
                    R.string.data_mgmt_download_btn_upgrade_from_preview :
                    R.string.data_mgmt_download_btn_upgrade_from_basic_free);
            mDownloadTitle.setText(R.string.data_mgmt_download_btn_upgrade);
        } else {
            // For a premium guide the title is billing_choice_title formatted with the
            // guide_type_premium text; every other product type uses guide_type_basic.
            mDownloadTitle.setText(getString(R.string.billing_choice_title,
                    getString(mTransientGuide.getProductType() == GuideProductType.PREMIUM ?
                            R.string.guide_type_premium : R.string.guide_type_basic)));
        }

        // A premium subtitle embeds the location count, for example 120 locations formatted into
        // purchase_guide_buy_subtitle; any other type gets the fixed basic-free text.
        mDownloadSubtitle.setText(mTransientGuide.getProductType() == GuideProductType.PREMIUM ?
                getString(R.string.purchase_guide_buy_subtitle,
                        mTransientGuide.getNumberOfLocations()) :
                getString(R.string.billing_upgrade_text_basic_free));

        // The app's own guide is offered as an upgrade; any other guide as a download.
        mDownloadButton.setText(mIsMiniAppGuide ? R.string.coverflow_upgrade :
                R.string.coverflow_download);
    }

    /**
     * Builds one string per resource id in MINI_APP_DESCRIPTION_BULLET_RES_IDS, with the index i
     * keeping both arrays aligned, and hands them to ViewHelper to render as a bullet list.
     */
    private void decorateDescription() {

        String[] descriptionBulletPoints = new String[MINI_APP_DESCRIPTION_BULLET_RES_IDS.length];
        int i = 0;

        for (int bulletResId : MINI_APP_DESCRIPTION_BULLET_RES_IDS) {
            descriptionBulletPoints[i] = getString(bulletResId, mTransientGuide.getTitle());
            i++;
        }

        ViewGroup bulletsContainer = (ViewGroup) findViewById(
                R.id.MiniAppGuidePurchaseFragment_Description_BulletContainer);

        ViewHelper.populateBulletList(bulletsContainer, getActivity(), true,
                descriptionBulletPoints);
    }

    @Override
    protected String getFreePurchaseConfirmationButtonText() {
        // No free-purchase confirmation exists on this screen, so there is no button text.
        return null;
    }

    @Override
    protected Button getPurchaseButton() {
        return mDownloadButton;
    }

    @Override
    protected TextView getDiscountTextView() {
        // No discount is shown here, so there is no discount text view.
        return null;
    }

    @Override
    protected void retrieveProductForFree(String couponCode, int couponId, String sku) {
        // Nothing to do
    }

    @Override
    protected void handlePurchasedItemType(PurchasableItem item, boolean wasAlreadyOwned) {
        // Nothing to do, we don't do purchases
    }

    @Override
    protected InAppPurchaseInformation getInAppPurchaseInfo() {

        // We don't do purchases, so we don't need a InAppPuchaseInformation

        return null;
    }

    @Override
    protected PendingRestore checkForPendingRestore() {
        // We don't do purchases, so we don't need to check pending restores
        return null;
    }

    @Override
    protected void handlePendingRestore(PendingRestore pendingRestore) {
        /* No restore needed here */
    }

    /**
     * Handles only the download button; clicks from any other id fall through the switch without
     * effect.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.MiniAppGuidePurchaseFragment_Button_Download:

                // When nobody is signed in, user is null and the upsell intent is sent with a null
                // identity provider.
                User user = UserAccountManager.getInstance().getSignedInUser();

                // First set upsell intent
                ApiManager.getInstance().setUpsellIntentAsync(getApplicationContext(),
                        getLanguage(), mTransientGuide.getLocationId(),
                        user != null ? user.getIdentityProvider() : null,
                        SetUpsellIntentRequest.UpsellIntentType.GUIDE_UPSELL);

                // Then open the container app (or the store to download it
                // if not installed)

                String appPackage = getString(R.string.application_id_container_app);

                Intent intent;

                // Three cases: container installed, so launch it directly; not installed and this
                // build is not a mini-app (boolean resource), so open the Play Store; otherwise
                // open an external upsell link picked by mIsMiniAppGuide.
                if (ActivityHelper.isAppInstalled(getApplicationContext(), appPackage)) {

                    intent = new Intent();
                    // Targets an activity named like this app's Main class inside the container
                    // package.
                    intent.setComponent(new ComponentName(appPackage, Main.class.getName()));

                } else if (!getResources().getBoolean(
                        R.bool.is_garsavex_miniapp)) {
                    intent = ActivityHelper.createPlayStoreIntent(getActivity(),
                            appPackage);
                } else {
                    // If we are a mini-app and the container is
                    // not installed, open the upsell link
                    intent = ActivityHelper
                            .createExternalUrlIntent(getString(mIsMiniAppGuide ?
                                    R.string.adeven_container_app_upsell_link_guide_upgrade :
                                    R.string.adeven_container_app_upsell_link_all_guides));
                }

                // OR keeps any flags the chosen intent already has; NEW_TASK is added on top.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

                // The delayed Runnable below captures this copy of the intent.
                final Intent finalIntent = intent;

                // Put the activity in a waiting dialog
                ActivityHelper.lockOrientation(getActivity());
                // The waiting dialog covers the 500 ms delay before the activity starts.
                showWaitingDialog();

                // then start the upgrade screen or Play Store
                mContentView.postDelayed(new Runnable() {

                    // Runs on the UI thread through the content view's handler once the delay has
                    // passed.
                    @Override
                    public void run() {

                        // Skip if the view is already destroyed to
                        // avoid start activity exceptions

                        if (!isViewDestroyed()) {
                            dismissWaitingDialog();
                            ActivityHelper.lockOrientation(getActivity());
                            startActivity(finalIntent);
                        }
                    }
                }, 500L);
        }
    }

    @Override
    protected CouponRequest onCreateHasValidRequest() {
        return null;
    }

    @Override
    public String onGetCoverImageUrl(Context context) {

        // The cover image path is resolved from the guide id alone.
        return PhotoManager.getGuideCoverImagePath(context, getGuide().getGuideId());
    }

    @Override
    protected CouponRequest getCouponRedemptionRequest(String couponCode) {

        return null;
    }

    @Override
    protected PurchasableItem getDiscountedPurchasableItemClone(PurchasableItem original,
                                                                String discountProductId) {

        // Mini apps don't support discounted guides
        return null;
    }

    /**
     * Called from the worker thread in PrepareGuideData.
     */
    private synchronized void setIsMiniAppGuide(boolean isMiniAppGuide) {
        mIsMiniAppGuide = isMiniAppGuide;
    }

    private synchronized void setTransientGuide(TransientGuide transientGuide) {

        mTransientGuide = transientGuide;
    }

    /**
     * The base class's item is cast to Guide; any other PurchasableItem type would throw
     * ClassCastException.
     */
    private Guide getGuide() {

        return (Guide) getPurchasableItem();
    }

    /**
     * Worker thread: computes mIsMiniAppGuide and mTransientGuide. UI thread: onPostExecute
     * refreshes the views.
     */
    private class PrepareGuideData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            final Guide guide = getGuide();

            setIsMiniAppGuide(SingleGuideAppUtils.getSingleGuideId(getActivity()) ==
                    guide.getGuideId());

            // A TransientGuide is used as is; otherwise the cached server list for the current
            // language is searched linearly by guide id, the first match wins, and when nothing
            // matches mTransientGuide keeps its previous value.
            if (!(guide instanceof TransientGuide)) {

                // We need to retrieve the TransientGuide that represents this Guide to show
                // it in the user view.

                List<TransientGuide> allGuides =
                        GuideManager.getInstance().getCachedServerListedGuides(getLanguage());

                for (TransientGuide tGuide : allGuides) {

                    if (tGuide.getGuideId() == guide.getGuideId()) {

                        setTransientGuide(tGuide);

                        break;
                    }
                }
            } else {

                setTransientGuide((TransientGuide) guide);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void voidResult) {

            // Views are filled only when the task was not cancelled, which onDestroyView does.
            if (!isCancelled()) {

                updateViews();
            }
        }
    }
}
