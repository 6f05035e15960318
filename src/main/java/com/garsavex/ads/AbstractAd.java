/*
 * Holds a priority-ordered list of ad providers for one guide, chosen from the server config by
 * whether the signed-in user bought the guide. Subclasses load through getAdProvider(). When a
 * provider fails, the index moves on and loadAd() runs again, until the list runs out. Then the
 * status listener hears that loading failed and onAdFailureFinalize() runs. The listener must be
 * set before any provider reports back.
 */
package com.garsavex.ads;

import android.view.View;

import com.garsavex.AppState;
import com.garsavex.account.UserAccountManager;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Guide;
import com.garsavex.network.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractAd implements OnAdProvidedListener {

    private volatile boolean mIsLoaded;
    private volatile OnAdChangedStatusListener mChangeStatusListener;
    private volatile int mCurrentAdNetworkIndex = 0;
    private volatile List<AdProvider> mProviders;
    private Guide mGuide;

    public AbstractAd(Guide guide) {
        mGuide = guide;
        loadProviders(guide);
    }

    /**
     * Gives null when the index is past the end, for example index 0 on an empty list.
     */
    protected AdProvider getAdProvider() {
        return mCurrentAdNetworkIndex < mProviders.size() ? mProviders.get(mCurrentAdNetworkIndex) : null;
    }

    private void loadProviders(Guide guide) {
        AppState appState = AppState.getInstance();
        ServerConfig serverConfig = appState.getServerConfig();
        // With no guide, or a guide that was not bought, the free-tier priority list is used.
        boolean isFree = true;
        if (guide != null) {
            if (GuideManager.getInstance().getCurrentGuideList()
                    .isPurchased(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
                isFree = false;
            }
        }
        boolean isConfigOk = serverConfig != null && serverConfig.isStatusOK();
        List<AdNetwork> adNetworksPriority = !isConfigOk ? null : isFree
                ? serverConfig.getAdNetworkPrioritiesFree()
                : serverConfig.getAdNetworkPrioritiesPaid();
        // A missing config, or NONE anywhere in the list, turns off every provider. For example,
        // [DFP, NONE] gives an empty list.
        List<AdProvider> providers = adNetworksPriority == null || adNetworksPriority.contains(AdNetwork.NONE)
                ? Collections.<AdProvider>emptyList() : createAdProviders(adNetworksPriority);
        mProviders = providers;
        // The index is reset so that a reload starts again from the highest-priority network.
        mCurrentAdNetworkIndex = 0;
    }

    public synchronized void reloadProviders() {
        loadProviders(mGuide);
    }

    protected List<AdProvider> getProviders() {
        // Callers get a copy, so changing it does not touch the list that the failover index
        // walks.
        return new ArrayList<AdProvider>(mProviders);
    }

    private static List<AdProvider> createAdProviders(List<AdNetwork> adNetworksPriority) {
        List<AdProvider> providers = new ArrayList<AdProvider>();
        for (AdNetwork network : adNetworksPriority) {
            providers.add(network.newProviderInstance());
        }
        return providers;
    }

    @Override
    public synchronized void onAdProvidedSuccessfully(View adView) {
        // A null view counts as a failure, so the next provider is tried.
        if (adView == null) {
            onAdProviderFailed();
        } else {
            mIsLoaded = true;
            mChangeStatusListener.onAdRequestFinished(this);
        }
    }

    @Override
    public synchronized void onAdProviderFailed() {
        // Example with two providers: if index 0 fails, the index becomes 1 and loadAd() runs. If
        // index 1 fails, 1 + 1 < 2 is false, so the ad is reported as not loaded.
        if (mCurrentAdNetworkIndex + 1 < mProviders.size()) {
            mCurrentAdNetworkIndex++;
            loadAd();
        } else {
            mIsLoaded = false;
            mChangeStatusListener.onAdRequestFinished(this);
            onAdFailureFinalize();
        }
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    protected synchronized void setChangeStatusListener(OnAdChangedStatusListener adapter) {
        mChangeStatusListener = adapter;
    }

    protected abstract void loadAd();

    protected abstract void onAdFailureFinalize();

    protected final Guide getGuide() {
        return mGuide;
    }
}
