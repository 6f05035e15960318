/*
 * Builds a tour card for the chapter grid. The constructor reads price, image URL and discount
 * text from the chapter once, and each bind copies them into the card views. Card colors come
 * either from ColorManager defaults or from the visual identity that SscVisualIdentityManager
 * picks for the chapter's location and guide. When the default identity applies and dynamic colors
 * are enabled, a color taken from the loaded hero image replaces the primary color. That color is
 * stored on the item, so later binds keep it.
 */
package com.garsavex.sscdisplay;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscTourContainer;

public class SscTourItem extends SscDisplayItem<SscTourItem.SscTourViewHolder> {
	/**
	 * Raw euro price. When it is null, mPriceText holds the chapter's preformatted price instead.
	 */
	private Double mPriceValue;
	/**
	 * Display price, set either in the constructor or on the first bind. Once non-null it is never
	 * reformatted, so later binds reuse the first result.
	 */
	private String mPriceText;
	private String mImageUrl;
	private String mDiscountText;
	
	public SscTourItem(SscTourContainer chapter, int frontColor) {
		super(chapter, frontColor);
		
		SscTourContainer tourContainer = (SscTourContainer) getChapter();
		mPriceValue = tourContainer.getRawEuroPrice();
		if( mPriceValue == null ) {
			//without a raw euro value, fall back to the preformatted price text
			mPriceText = tourContainer.getFormattedEuroPrice();
		}
		
		final String externalImageUrl = chapter.getExternalImageUrl();
		// A null, empty or whitespace-only URL leaves mImageUrl null, which makes the bind skip
		// image loading and paint the secondary color instead.
		if( externalImageUrl!= null && !externalImageUrl.trim().isEmpty() ) {
			mImageUrl = PhotoManager.getFormattedExternalImageUrl(
					AppState.getInstance().getApplicationContext(),
					chapter.getExternalImageUrl(),
					PhotoManager.getInstance().getStandardCardImageFormat());
		}

		// A null discount hides the discount container, while an empty string still shows it.
		mDiscountText = chapter.getDiscountText();
	}
	
	@Override
	public int getItemLayoutId() {
		return R.layout.tour_grid_item;
	}
	
	@Override
	public SscTourViewHolder onCreateViewHolder(View v) {
		return new SscTourViewHolder(v);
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
	public boolean isFilterable() {
		return true;
	}
	
	@SuppressLint("SetTextI18n")
	@Override
	public void onBindViewHolder(final SscTourViewHolder holder) {
		getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
		holder.copyrightInfo.setVisibility(View.GONE);
		Context appContext = holder.itemView.getContext().getApplicationContext();
		final ServerSideChapter chapter = getChapter();
		final SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
		// NO_ICON_ID never matches the icon map, because only rows with an icon id go there. The
		// lookup therefore falls through to the location's chapter identity and then to the
		// default.
		final SscVisualIdentity visualIdentity = visualIdentityManager.getIdentity(
				chapter.getLocationId(),
				SscVisualIdentity.NO_ICON_ID,
				chapter.getGuideId());
		
		// Identity is compared by reference against the manager's default instance, not with
		// equals.
		final boolean isDefaultIdentity = visualIdentityManager.isDefaultIdentity(visualIdentity);
		final ColorManager colorManager = ColorManager.getInstance();
		// Cancels any load still pending for a recycled view so a previous card's image cannot
		// arrive on this one.
		Glide.clear(holder.heroImage);
		holder.heroImage.setImageDrawable(null);
		// There are three cases: single tour colors, general default colors, or the identity's
		// colors. The identity colors are applied only when the identity is not the default, or
		// when no primary color has been set yet.
		if( !colorManager.useSscParentChapterColor() ) {
			if( colorManager.forceSingleColorTourCards() ) {
				holder.title.setTextColor(colorManager.getSscTourTextDefaultColor());
				setPrimaryColor(colorManager.getSscTourForegroundDefaultColor());
			} else {
				holder.title.setTextColor(colorManager.getSscTextDefaultColor());
				setPrimaryColor(colorManager.getSscForegroundDefaultColor());
			}
		} else if( !isDefaultIdentity || getPrimaryColor() == 0 ) {
			//skipped for the default identity once a dynamically extracted color is set
			setPrimaryColor( visualIdentity.getFrontColor());
			// Only this branch changes the secondary color. In the ColorManager branches the item
			// keeps its earlier secondary color.
			setSecondaryColor( visualIdentity.getBackColor() );
			holder.heroImage.setImageResource(visualIdentity.getIconResId());
			// Icons are shown whole with CENTER_INSIDE, while the empty placeholder fills the view
			// with CENTER_CROP.
			holder.heroImage.setScaleType(visualIdentity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
		}
		holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
		{	//fade to mSecondaryColor while loading image
			holder.imageContainer.setBackgroundColor(getSecondaryColor());
			holder.contentContainer.setBackgroundColor(getPrimaryColor());
		}
		
		// A remote image replaces the identity's artwork only for the default identity or an
		// identity with no icon, and only when a URL exists. Otherwise the loading indicator is
		// hidden straight away.
		if( (isDefaultIdentity || !visualIdentity.hasIcon()) && !TextUtils.isEmpty(mImageUrl)) {
			Glide.clear(holder.heroImage);
			Glide.with(appContext)
			.load(mImageUrl)
			.asBitmap()
			.listener(new RequestListener<String, Bitmap>() {
				@Override
				public boolean onException(Exception e, String model,
						Target<Bitmap> target, boolean isFirstResource) {
					holder.imageLoadingIndicator.setVisibility(View.GONE);
					// Returning false lets Glide go on with its own error handling.
					return false;
				}
	
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public boolean onResourceReady(Bitmap resource, String model,
						Target<Bitmap> target, boolean isFromMemoryCache,
						boolean isFirstResource) {
					holder.imageLoadingIndicator.setVisibility(View.GONE);
					if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// Drops the secondary-color background once the bitmap is ready, so only
						// the image shows.
						holder.imageContainer.setBackground(null);
					} else {
						//noinspection deprecation
						holder.imageContainer.setBackgroundDrawable(null);
					}
					
					if( isDefaultIdentity && colorManager.areDynamicColorsEnabled(getChapter()) ) {
						int extractedColor = FocusColorExtractor.getFocusColor(resource);
						// A zero result is treated as no color, and the identity color stays.
						if( extractedColor != 0 ) {
							// Storing the color keeps getPrimaryColor() non-zero, so later binds
							// of this default-identity card skip the identity branch and keep the
							// extracted color.
							setPrimaryColor(extractedColor);
							holder.contentContainer.setBackgroundColor(extractedColor);
						}
					}
					return false; //false = Let glide handle the rest (not this listener)
				}
			})
			.animate(R.anim.fade_in)
			.into(holder.heroImage);
		} else {
			holder.imageLoadingIndicator.setVisibility(View.GONE);
			// Without a photo the hero image itself takes the secondary color.
			holder.heroImage.setBackgroundColor( getSecondaryColor() );
		}
		
		holder.title.setText(chapter.getTitle());
		
		if( mPriceText == null && mPriceValue != null ) {
			//format the euro price according to the user's locale
			mPriceText = PriceDecorationHelper.formatEuroPriceAsLocal(mPriceValue, holder.itemView.getContext(), false);
		}  
		
		// A null or empty price hides the price view entirely.
		if( !TextUtils.isEmpty(mPriceText) ) {
			holder.price.setVisibility(View.VISIBLE);
			holder.price.setText(mPriceText);
		} else {
			holder.price.setVisibility(View.GONE);
		}
		
		if( mDiscountText != null ) {
			holder.discount.setText(mDiscountText);
			holder.discountContainer.setVisibility(View.VISIBLE);
		} else {
			holder.discountContainer.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Adds the price, discount and tap views. The other views used while binding come from the
	 * parent holder.
	 */
	public static class SscTourViewHolder extends SscDefaultItem.SscDefaultItemViewHolder {
		final TextView price;
		final TextView discount;
		final View discountContainer;
		final View primaryTapDetector;
		
		public SscTourViewHolder(View view) {
			super(view);
			price = (TextView) view.findViewById(R.id.TourGridItem_priceText);
			discount = (TextView) view.findViewById(R.id.TourGridItem_DiscountText);
			discountContainer = view.findViewById(R.id.discount_container);
			primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
		}
	}
}
