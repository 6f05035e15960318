/*
 * Reserves a full-width list row for a native express banner ad. The ad view is created, sized and
 * requested once per view holder, right after the holder is built. Binding does nothing, so a
 * reused holder keeps the ad it has already loaded. A progress bar shows until the ad arrives,
 * then fades out while the ad fades in; if loading fails, the bar simply disappears.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.R;
import com.garsavex.ads.AdType;
import com.garsavex.ads.Placement;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.models.ServerSideChapter;

public class SscNativeAdBannerItem extends SscDisplayItem<SscNativeAdBannerItem.SscNativeAdBannerViewHolder> {

    public SscNativeAdBannerItem(ServerSideChapter parentChapter) {
        super(parentChapter, 0);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_native_ad_banner_item;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscNativeAdBannerViewHolder(view);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    /**
     * Left empty because the holder loads its ad by itself when it is created, and this item
     * carries no data to bind.
     */
    @Override
    public void onBindViewHolder(SscNativeAdBannerViewHolder holder) {

    }

    /**
     * Takes every span offered, so the banner fills the whole grid row.
     */
    @Override
    public int getSpanCount(int maxSpanCount) {
        return maxSpanCount;
    }

    static final class SscNativeAdBannerViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar loadingIndicator;
        final NativeExpressAdView adView;

        SscNativeAdBannerViewHolder(final View itemView) {
            super(itemView);
            loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
            // The ad view is created in code and appended to the inflated root, which the cast
            // below requires to be a ViewGroup; MATCH_PARENT RelativeLayout params make it fill
            // that root.
            adView = new NativeExpressAdView(itemView.getContext());
            RelativeLayout.LayoutParams adViewLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(adViewLayoutParams);
            ((ViewGroup)itemView).addView(adView);
            // The ad size depends on the item width, which is known only after layout
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // The ad unit is chosen for the guide placement and the native banner type;
                    // the ads SDK needs both the unit and the size set before loadAd.
                    adView.setAdUnitId(
                            AdsHelper.getAdUnit(adView.getContext().getApplicationContext(),
                                    Placement.GUIDE, AdType.NATIVE_BANNER, false));
                    // Converts the width from pixels to dp and uses a fixed 80 dp height; e.g.
                    // 1080 px at density 2.625 gives 411.43, which the cast truncates to 411 dp.
                    AdSize adSize = new AdSize((int)(itemView.getWidth() /
                            itemView.getResources().getDisplayMetrics().density),
                            80);
                    adView.setAdSize(adSize);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Fades the bar out over 300 ms, then after 400 ms, past the end of
                            // the fade, removes it from the layout, but only while the holder
                            // still has an adapter position.
                            loadingIndicator.animate()
                                    .alpha(0f)
                                    .setDuration(300)
                                    .start();

                            loadingIndicator.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(getAdapterPosition() != RecyclerView.NO_POSITION) {
                                        loadingIndicator.setVisibility(View.GONE);
                                    }
                                }
                            }, 400);

                            // The ad starts invisible and fades in over the same 300 ms while the
                            // bar fades out.
                            adView.setAlpha(0f);
                            adView.animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .start();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // On failure the bar is hidden at once with no fade, and the ad view
                            // is left as it is.
                            loadingIndicator.setVisibility(View.GONE);
                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            });
        }
    }
}
