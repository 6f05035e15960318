/*
 * Reserves a two-span grid card for a native express ad, with a static check that tells whether
 * two grid columns are wide enough for such a card. As in the banner item, the holder creates,
 * sizes and requests its ad once right after construction, and binding does nothing. The ad size
 * comes from the view's laid-out width and height in dp. A progress bar crossfades with the ad
 * when it loads and vanishes when loading fails.
 */
package com.garsavex.sscdisplay;

import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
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

public class SscNativeAdDoubleSpanCardItem
        extends SscDisplayItem<SscNativeAdDoubleSpanCardItem.SscNativeAdDoubleSpanCardViewHolder> {

    /**
     * Minimum card width in dp that canFit compares against the doubled span width plus the
     * padding value.
     */
    private static final int MIN_NATIVE_AD_CARD_WIDTH_DP = 280;

    public SscNativeAdDoubleSpanCardItem(ServerSideChapter parentChapter) {
        super(parentChapter, 0);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_native_ad_double_span_card_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscNativeAdDoubleSpanCardViewHolder(view);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public void onBindViewHolder(SscNativeAdDoubleSpanCardViewHolder holder) {

    }

    /**
     * Always two spans, unlike the banner item, which takes the full row.
     */
    @Override
    public int getSpanCount(int maxSpanCount) {
        return 2;
    }

    // Checks whether two spans of the grid are wide enough for the minimum native ad card width
    public static boolean canFit(RecyclerView recyclerView,
            int innerPaddingDimensionId, boolean includesEdges) {
        Resources resources = recyclerView.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int padding = resources.getDimensionPixelSize(innerPaddingDimensionId);
        // Any layout manager other than GridLayoutManager counts as one span, which makes canFit
        // return false.
        int spanCount = layoutManager instanceof GridLayoutManager
                ? ((GridLayoutManager)recyclerView.getLayoutManager()).getSpanCount()
                : 1;

        // Padding in pixels: one gap between each pair of neighbouring spans, plus both outer
        // edges when includesEdges is set.
        int innerPaddingSum = (includesEdges ? 2 : 0) * padding + (spanCount - 1) * padding;
        // Needs more than two spans. One span's width is computed with integer pixel division,
        // then divided by density and floored; that width is doubled and the padding value added.
        // E.g. 2560 px, density 2, padding 16, 4 spans, no edges: sum 48, 2512/4 = 628, /2 = 314,
        // 314*2+16 = 644 >= 280, so true. E.g. 1080 px, density 3, padding 24, 4 spans with edges:
        // sum 120, 960/4 = 240, /3 = 80, 80*2+24 = 184, so false.
        if(spanCount > 2 && Math.floor((recyclerView.getMeasuredWidth() - innerPaddingSum)
                / spanCount / metrics.density) * 2 + padding >= MIN_NATIVE_AD_CARD_WIDTH_DP)
        {
            return true;
        }
        return false;
    }

    /**
     * Ad setup runs in the constructor, so each holder loads its ad exactly once.
     */
    static final class SscNativeAdDoubleSpanCardViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar loadingIndicator;
        final NativeExpressAdView adView;

        SscNativeAdDoubleSpanCardViewHolder(final View itemView) {
            super(itemView);
            loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
            adView = new NativeExpressAdView(itemView.getContext());
            RelativeLayout.LayoutParams adViewLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(adViewLayoutParams);
            ((ViewGroup)itemView).addView(adView);
            // The ad size depends on the measured view size, which is known only after layout
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    // Density converts pixel sizes into the dp units that AdSize takes.
                    float density = adView.getResources().getDisplayMetrics().density;

                    adView.setAdUnitId(
                            AdsHelper.getAdUnit(adView.getContext().getApplicationContext(),
                                    Placement.GUIDE, AdType.NATIVE_CARD, false));
                    // Falls back to the item's height while the ad view has no positive height
                    // yet; the width has no such fallback.
                    int height = adView.getHeight();
                    if(height <= 0) {
                        height = itemView.getHeight();
                    }

                    // Both dimensions are floored in dp; e.g. 840 x 600 px at density 3 gives a
                    // 280 x 200 dp ad.
                    AdSize adSize =
                            new AdSize((int) Math.floor(adView.getWidth() / density),
                                    (int) Math.floor(height / density));
                    adView.setAdSize(adSize);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            loadingIndicator.animate()
                                    .alpha(0f)
                                    .setDuration(300)
                                    .start();

                            // The bar is removed 400 ms later, after its 300 ms fade, and only if
                            // the holder still has an adapter position.
                            loadingIndicator.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(getAdapterPosition() != RecyclerView.NO_POSITION) {
                                        loadingIndicator.setVisibility(View.GONE);
                                    }
                                }
                            }, 400);

                            adView.setAlpha(0f);
                            adView.animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .start();
                        }

                        @Override
                        public void onAdFailedToLoad(int i) {
                            super.onAdFailedToLoad(i);
                            // On failure the bar is hidden at once, and the ad view is left as it
                            // is.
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
