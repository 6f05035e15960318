/*
 * Shows a Google native express ad as a grid card that takes a single span of its parent grid. The
 * view holder creates the ad view in code and adds it to the inflated item layout. It defers
 * sizing and loading to a posted runnable, so the pixel size of the laid-out view can be converted
 * to dp for the AdSize. A loading indicator fades out when the ad arrives and is hidden if loading
 * fails. The static canFit check lets callers decide, before inserting this item, whether one
 * column of a given RecyclerView is at least 280 dp wide.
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

public class SscNativeAdSingleSpanCardItem extends SscDisplayItem<SscNativeAdSingleSpanCardItem.SscNativeAdSingleSpanCardViewHolder> {

	// minimum width in dp a single column must have to fit a native ad card
	private static final int MIN_NATIVE_AD_CARD_WIDTH_DP = 280;

	public SscNativeAdSingleSpanCardItem(ServerSideChapter parentChapter) {
		// The ad card carries no chapter colour, so 0 is passed as the primary colour.
		super(parentChapter, 0);
	}

	@Override
	public int getItemLayoutId() {
		return R.layout.ssc_native_ad_single_span_card_item;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(View view) {
		return new SscNativeAdSingleSpanCardViewHolder(view);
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
	public int getSpanCount(int parentSpanCount) {
		// Always one span whatever the parent span count; canFit is what decides whether that one
		// column is wide enough.
		return 1;
	}

	@Override
	public void onBindViewHolder(SscNativeAdSingleSpanCardViewHolder holder) {
		// nothing here; we set the ad at creation time
	}

	/**
	 * Subtracts the gaps between columns, plus one gap on each side when edge padding is used,
	 * from the measured width, then divides by the span count and converts to whole dp. For
	 * example, 1080 px wide, 2 spans, 24 px spacing and edge padding gives 24 + 48 = 72 px, (1080
	 * - 72) / 2 = 504 px, and 168 dp at density 3, so the result is false. Layout managers that
	 * are not grids count as one span, and an unmeasured view (width 0) gives a non-positive
	 * column and therefore false.
	 */
	public static boolean canFit(RecyclerView recyclerView, int horizontalItemSpacingResId, boolean hasHorizontalEdgePadding) {
		Resources res = recyclerView.getResources();
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

		int horizontalItemSpacingPx = res.getDimensionPixelSize(horizontalItemSpacingResId);
		int spanCount = (layoutManager instanceof GridLayoutManager) ? ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount() : 1;
		int horizontalTotalSpacingPx = (spanCount - 1)  * horizontalItemSpacingPx + (hasHorizontalEdgePadding ? 2 : 0) * horizontalItemSpacingPx;
		int singleColumnWidthPx = (recyclerView.getMeasuredWidth() - horizontalTotalSpacingPx) / spanCount;
		double singleColumnWidthDp = Math.floor(singleColumnWidthPx / displayMetrics.density);
		return singleColumnWidthDp >= MIN_NATIVE_AD_CARD_WIDTH_DP;
	}

	// ------------------------------------------
	// --- Inner Classes ------------------------
	// ------------------------------------------

	final static class SscNativeAdSingleSpanCardViewHolder extends RecyclerView.ViewHolder {
		final ProgressBar loadingIndicator;
		final NativeExpressAdView adView;

		SscNativeAdSingleSpanCardViewHolder(View itemView) {
			super(itemView);

			loadingIndicator = (ProgressBar) itemView.findViewById(R.id.loading_indicator);
			// The ad view is built in code with MATCH_PARENT params so it fills the card, and it
			// sits above the loading indicator because it is added last.
			adView = new NativeExpressAdView(itemView.getContext());
			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			adView.setLayoutParams(adParams);

			ViewGroup viewGroup = (ViewGroup) itemView;
			viewGroup.addView(adView);
			// Posting waits until the item has been laid out, so getWidth and getHeight return
			// real pixel sizes; the ad size and unit id must be set before loadAd is called.
			itemView.post(new Runnable() {
				@Override
				public void run() {
					Resources res = adView.getResources();
					float scale = res.getDisplayMetrics().density;
					adView.setAdUnitId(AdsHelper.getAdUnit(adView.getContext().getApplicationContext(), Placement.GUIDE, AdType.NATIVE_CARD, false));
					// Falls back to the item's height when the ad view has no height of its own
					// yet.
					int itemHeight = adView.getHeight();
					if(itemHeight <= 0)
						itemHeight = itemView.getHeight();
					double adWidth = adView.getWidth() / scale;
					double adHeight = itemHeight / scale;
					// AdSize takes dp, so both pixel sizes are divided by density and floored; 900
					// x 750 px at density 3 becomes 300 x 250 dp.
					AdSize adSize = new AdSize((int)Math.floor(adWidth), (int)Math.floor(adHeight));
					adView.setAdSize(adSize);

					adView.setAdListener(new AdListener(){
						@Override
						public void onAdLoaded() {
							// Fades the indicator over 300 ms and only sets it to GONE after 400
							// ms, so the fade finishes first.
							loadingIndicator.animate().alpha(0f).setDuration(300).start();
							loadingIndicator.postDelayed(new Runnable() {
								@Override
								public void run() {
									if(getAdapterPosition() != RecyclerView.NO_POSITION)                                // the view holder may have been recycled in the meantime
										loadingIndicator.setVisibility(View.GONE);
								}
							}, 400);

							adView.setAlpha(0);
							adView.animate().alpha(1f).setDuration(300).start();                                        // fade the ad in
						}

						@Override
						public void onAdFailedToLoad(int errorCode) {
							loadingIndicator.setVisibility(View.GONE);
						}
					});
					adView.loadAd(new AdRequest.Builder().build());
				}
			});
		}
	}
}
