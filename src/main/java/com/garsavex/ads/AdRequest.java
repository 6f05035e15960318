/*
 * Runs one ad request through a provider chain built when the request is created. It walks the
 * chain in server priority order, and each failure moves on to the next provider. Only a success
 * or the last failure goes to the caller's listener. The iterator is never rewound, so once every
 * provider has been tried, a later execute() reports failure at once.
 */
package com.garsavex.ads;

import android.app.Activity;

import com.garsavex.AppState;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class AdRequest implements AdListener {

    private AdListener mListener;
    private Placement mPlacement;
    private ListIterator<AdProvider> mProviderIterator;
    private Guide mGuide;
    private AdType mAdType;
    private Activity mActivity;
    private volatile boolean mExecuting;

    public AdRequest(AdType adType, Placement placement, Guide guide, AdListener listener, Activity activity) {
        mAdType = adType;
        mPlacement = placement;
        mListener = listener;
        mGuide = guide;
        mActivity = activity;
        loadProviders(guide);
    }

    public void execute() {
        // mExecuting blocks a second start. It is cleared only by onAdLoaded() or by the final
        // failure.
        if (mExecuting) {
            TwLog.w(getClass(), "Already executing...");
        } else {
            setExecuting(true);
            if (mProviderIterator.hasNext()) {
                executeInternal(mProviderIterator.next());
            } else {
                onAdFailedToLoad("No AdProviders available to serve this request!");
            }
        }
    }

    private void executeInternal(AdProvider nextProvider) {
        // Only INTERSTITIAL is passed to a provider, and other types make no provider call.
        switch (mAdType) {
            case INTERSTITIAL:
                nextProvider.loadInterstitialAd(mActivity, mGuide, mPlacement, this);
                break;
        }
    }

    private void loadProviders(Guide guide) {
        AppState appState = AppState.getInstance();
        ServerConfig serverConfig = appState.getServerConfig();
        GuideDataModel dataModel = guide == null ? null : GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId());
        // The guide counts as paid only if its data model exists, is linked to a user (id not -1)
        // and isValue() is true. Any other case uses the free list.
        boolean isFree = dataModel == null || dataModel.getLinkedUserId() == -1L || !dataModel.isValue();
        boolean isConfigOk = serverConfig != null && serverConfig.isStatusOK();
        List<AdNetwork> adNetworksPriority = !isConfigOk ? null : isFree
                ? serverConfig.getAdNetworkPrioritiesFree()
                : serverConfig.getAdNetworkPrioritiesPaid();
        // A missing config, or NONE anywhere in the priority list, leaves the chain empty, so
        // execute() fails straight away.
        List<AdProvider> providers = adNetworksPriority == null || adNetworksPriority.contains(AdNetwork.NONE)
                ? Collections.<AdProvider>emptyList() : createAdProviders(adNetworksPriority);
        mProviderIterator = providers.listIterator();
    }

    private static List<AdProvider> createAdProviders(List<AdNetwork> adNetworksPriority) {
        List<AdProvider> providers = new ArrayList<>();
        for (AdNetwork network : adNetworksPriority) {
            providers.add(network.newProviderInstance());
        }
        return providers;
    }

    private synchronized void setExecuting(boolean executing) {
        this.mExecuting = executing;
    }

    ///////////////////////////////////////////////////////////////////////////
    // AdListener implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onAdLoaded(Ad interstitialAd) {
        setExecuting(false);
        mListener.onAdLoaded(interstitialAd);
    }

    @Override
    public void onAdFailedToLoad(String reason) {
        //fall back to the next provider, if there is one
        if (mProviderIterator.hasNext()) {
            executeInternal(mProviderIterator.next());
        } else {
            setExecuting(false);
            mListener.onAdFailedToLoad(reason);
        }
    }

    @Override
    public void onAdOpened() {
        // Open and close events are passed on unchanged, whatever the executing state.
        mListener.onAdOpened();
    }

    @Override
    public void onAdClosed() {
        mListener.onAdClosed();
    }
}
