package com.garsavex.sscdisplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.PoiOverlayColorExtractor;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.LocationImageOverlayIcon;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class SscPoiItem extends SscDisplayItem<SscPoiItem.SscPoiItemViewHolder> {

	private final boolean mShowCopyrightInfo;
	/**
	 * Null only while the constructor runs; it is replaced by an empty list at the end, so binding
	 * can call isEmpty safely.
	 */
	private List<Integer> mOverlayIconResIds;
	/**
	 * Stays null when no classification fact exists, and binding then hides the bottom right text.
	 */
	private String mStarRating;
	/**
	 * Formatted price, or null when no price fact exists, in which case binding hides the top
	 * right text.
	 */
	private String mTopRightText;
	private MenuItem mCopyrightMenuItem;

	public SscPoiItem(ServerSideChapter parentChapter, int primaryColor, boolean showCopyrightInfo) {
		super(parentChapter, primaryColor);
		mShowCopyrightInfo = showCopyrightInfo;

		ServerSideChapter ssc = parentChapter;
		if(ssc.isPoi() == false)
			throw new IllegalArgumentException("You must pass a POI chapter in the constructor");


		Context context = AppState.getInstance().getApplicationContext();

		// Replaces the given primary colour with the variant returned by
		// ColorManager.variateHsvColorValue before anything else reads it.
		setPrimaryColor(ColorManager.variateHsvColorValue(getPrimaryColor()));

		// Classification and price facts are requested only for accommodation; other POIs query
		// just the overlay icon facts.
		boolean isClassificationFactNeeded = ssc.isAccommodation();

		List<Integer> factTypeIds = new ArrayList<>();
		factTypeIds.add(FactType.LOCATION_IMAGE_OVERLAY_ICON.getId());
		if(isClassificationFactNeeded) {
			factTypeIds.add(FactType.CLASSIFICATION.getId());
			factTypeIds.add(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.getId());
		}

		List<Fact> overlays;
		try {
			overlays = DBHelperFactory.getHelper().getFactDao().findFacts(ssc, ssc.getLanguage(), factTypeIds);
		}
		catch(SQLException ex) {
			TwLog.w(getClass(), "Could not access LocationFacts for POI: " + ssc);
			overlays = Collections.emptyList();
		}

		for(Fact fact : overlays) {
			switch(fact.getTypeEnum()) {

				case LOCATION_IMAGE_OVERLAY_ICON: {
					if(mOverlayIconResIds == null)
						mOverlayIconResIds = new ArrayList<>();

					// Strips everything up to and including the first ';', so "x;name;more"
					// becomes "name;more"; a value without ';' is left unchanged.
					String overlayIconName = LOCATION_IMAGE_OVERLAY_ICON_FACT_SEQ_ORDER_PATTERN.matcher(fact.getValue()).replaceFirst("");
					LocationImageOverlayIcon overlayIcon = LocationImageOverlayIcon.fromIconName(overlayIconName);
					// Icon names that resolve to NONE add nothing.
					if(overlayIcon != LocationImageOverlayIcon.NONE)
						mOverlayIconResIds.add(overlayIcon.getIconResId());

					break;
				}

				case CLASSIFICATION:
					mStarRating = DecorationHelper.getStarRating(context.getResources(), fact.getValue());
					break;

				case ACCOMMODATION_FROM_PRICE_EUROCENTS:
					// parseLong is not guarded, so a value that is not numeric throws
					// NumberFormatException out of the constructor.
					long priceEurocents = Long.parseLong(fact.getValue());
					int digits = CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits();
					// valueOf(unscaled, scale) shifts the decimal point by the currency's fraction
					// digits; with two digits, 12950 cents becomes 129.50 euros.
					double priceEuros = BigDecimal.valueOf(priceEurocents, digits).doubleValue();

					mTopRightText = PriceDecorationHelper.formatEuroPriceAsLocal(priceEuros, context, false);
					break;
			}
		}
		mOverlayIconResIds = (mOverlayIconResIds == null) ? Collections.<Integer>emptyList() : mOverlayIconResIds;
	}

	public SscPoiItem(ServerSideChapter ssc, int primaryColor) {
		this(ssc, primaryColor, false);
	}

	private static final Pattern LOCATION_IMAGE_OVERLAY_ICON_FACT_SEQ_ORDER_PATTERN = Pattern.compile(".+?;");      // '.+?;' = match non-greedy any chars before first ';'

	@Override
	public int getItemLayoutId() {
		return R.layout.ssc_poi_grid_item;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(View view) {
		return new SscPoiItemViewHolder(view);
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

	@Override
	public void onBindViewHolder(final SscPoiItemViewHolder holder) {
		// The application context is used for the image path and for Glide, so the request follows
		// the application lifecycle and not the activity's.
		final Context context = holder.itemView.getContext().getApplicationContext();

		// listen to clicks
		getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

		ServerSideChapter ssc = getChapter();

		// determine the appropriate visual identity
		SscVisualIdentityManager sscVisualIdentityMgr = SscVisualIdentityManager.getInstance();
		SscVisualIdentity sscVisualIdentity = sscVisualIdentityMgr.getIdentity(ssc.getLocationId(), -1, ssc.getGuideId());
		ColorManager colorMgr = ColorManager.getInstance();

		// set the primary and secondary colour of the chapter (if appropriate, and not yet set)
		if(colorMgr.useSscParentChapterColor() == false) { // is SSC color disabled?
			setPrimaryColor(colorMgr.getSscForegroundDefaultColor());
		}
		else if(sscVisualIdentityMgr.isDefaultIdentity(sscVisualIdentity) == false || getPrimaryColor() == 0) { // set proper colors for SSC without default identity (colour 0 indicates nothing was set)
			setPrimaryColor(sscVisualIdentity.getFrontColor());
			setSecondaryColor(sscVisualIdentity.getBackColor());

			holder.heroImage.setImageResource(sscVisualIdentity.getIconResId());
			holder.heroImage.setScaleType(sscVisualIdentity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
		}

		// is this a restricted POI?
		holder.previewRestrictionOverlay.setVisibility((isRestricted() && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) ? View.VISIBLE : View.GONE);

		// show subtitle to begin with (could be hidden by previous recycled item!)
		holder.subtitle.setVisibility(View.VISIBLE);

		// reset the hero image to begin with
		holder.heroImage.setBackgroundResource(0);
		holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
		// The container shows the secondary colour while the image loads; onResourceReady removes
		// this background once an image arrives.
		holder.imageContainer.setBackgroundColor(getSecondaryColor());

		// try to load thumbnail
		String imagePath = PhotoManager.getLocationImagePath(context, ssc.getLocationId(), PhotoManager.getInstance().getStandardCardImageFormat());
		// Cancels any request still pending from an earlier bind of this recycled holder, so an
		// old image cannot land in the new item.
		Glide.clear(holder.heroImage);
		final String finalImagePath = imagePath;
		Glide.with(context)
				.load(imagePath)
				.listener(new RequestListener<String, GlideDrawable>() {
					@Override
					public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
						holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
						// Returning false lets Glide go on with its default handling of the
						// failure.
						return false;
					}

					@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
					@Override
					public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
						holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);

						// API adaption: "setBackground" is only available from API 16 on
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							holder.imageContainer.setBackground(null);
						}
						else {
							holder.imageContainer.setBackgroundDrawable(null);
						}

						// Returning false lets Glide set the image and run the fade_in animation
						// itself.
						return false;
					}
				})
				.diskCacheStrategy(PhotoManager.getDiskCacheStrategy(finalImagePath))
				.animate(R.anim.fade_in)
				.into(holder.heroImage);

		// set background colour
		holder.contentContainer.setBackgroundColor(getPrimaryColor());

		// set title and subtitle
		holder.title.setText(ssc.getTitle());
		holder.subtitle.setText(ssc.getCategorySubName());

		// fill star rating view if available
		if(mStarRating != null) {
			holder.bottomRightText.setVisibility(View.VISIBLE);
			holder.bottomRightText.setText(mStarRating);
		}
		else
			holder.bottomRightText.setVisibility(View.GONE);

		// fill top right text view if available
		if(mTopRightText != null) {
			holder.topRightText.setText(mTopRightText);
			holder.topRightText.setVisibility(View.VISIBLE);
		}
		else
			holder.topRightText.setVisibility(View.GONE);

		// fill icon overlays if available
		if(mOverlayIconResIds.isEmpty() == false) {
			// The container may still hold icons from a previously bound item, so it is emptied
			// before the icons are added again.
			holder.imageOverlayIconsContainer.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
			for(int resId : mOverlayIconResIds) {
				// Inflated with the container as parent, so its layout params apply, but not
				// attached, because addView attaches it just below.
				ImageView iconView = (ImageView) inflater.inflate(R.layout.poi_grid_item_image_overlay_icon, holder.imageOverlayIconsContainer, false);
				iconView.setImageResource(resId);
				holder.imageOverlayIconsContainer.addView(iconView);
			}
			holder.imageOverlayIconsContainer.setVisibility(View.VISIBLE);
		}
		else
			holder.imageOverlayIconsContainer.setVisibility(View.GONE);

		// extract and set the color overlay of the POI itemView depending on its available images' colors
		List<Integer> poiListColorOverlay = PoiOverlayColorExtractor.extract(ssc, context);
		DecorationHelper.decoratePoiListColorOverlayLayout(holder.colorOverlayContainer, poiListColorOverlay);

		// set the copyright info the user can tap to reveal the listing's copyright text
		if(mShowCopyrightInfo) {
			if(mCopyrightMenuItem == null) {
				Context vhContext = holder.itemView.getContext();
				Menu menu = new MenuBuilder(vhContext);
				MenuInflater menuInflater = new MenuInflater(vhContext);
				menuInflater.inflate(R.menu.menu_action_copyright, menu);
				mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
			}
			holder.copyrightInfo.setVisibility(View.VISIBLE);
			holder.copyrightInfo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time and checked against the adapter's range,
					// because the holder may have moved or lost its position (NO_POSITION is -1)
					// since it was bound.
					int position = holder.getAdapterPosition();
					SscGridAdapter adapter = getSscAdapter();
					if(adapter.isEmpty() == false && position >= 0 && position < adapter.getItemCount())
						adapter.notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
				}
			});
		}
		else
			holder.copyrightInfo.setVisibility(View.GONE);
	}

	// ------------------------------------------
	// --- Inner classes ------------------------
	// ------------------------------------------


	public static class SscPoiItemViewHolder extends RecyclerView.ViewHolder {

		/**
		 * Passed to the adapter on every bind as the view that receives the item's primary click.
		 */
		final View primaryTapDetector;

		private View imageContainer;
		private ImageView heroImage;
		private View imageLoadingIndicator;
		private View contentContainer;
		private TextView title;
		private TextView subtitle;
		private TextView bottomRightText;
		private TextView topRightText;
		private View previewRestrictionOverlay;
		private ViewGroup colorOverlayContainer;
		private android.widget.LinearLayout imageOverlayIconsContainer;
		final View copyrightInfo;

		/**
		 * Looks up each child view once per holder, so that later binds reuse the references.
		 */
		public SscPoiItemViewHolder(View itemView) {
			super(itemView);

			imageContainer = itemView.findViewById(R.id.GuideGridItem_ImageContainer);
			heroImage = (ImageView) itemView.findViewById(R.id.GuideGridItem_HeroImage);
			imageLoadingIndicator = itemView.findViewById(R.id.GuideGridItem_ImageLoadingIndicator);
			contentContainer = itemView.findViewById(R.id.GuideGridItem_ContentContainer);
			title = (TextView) itemView.findViewById(R.id.GuideGridItem_Title);
			subtitle = (TextView) itemView.findViewById(R.id.GuideGridItem_Subtitle);
			bottomRightText = (TextView) itemView.findViewById(R.id.GuideGridItem_BottomRightText);
			topRightText = (TextView) itemView.findViewById(R.id.poi_grid_item_top_right_text);
			previewRestrictionOverlay = itemView.findViewById(R.id.PreviewRestriction_SscOverlay);
			colorOverlayContainer = (ViewGroup) itemView.findViewById(R.id.GuideGridItem_ColorOverlayContainer);
			imageOverlayIconsContainer = (android.widget.LinearLayout) itemView.findViewById(R.id.poi_grid_item_image_overlay_icons_container);
			copyrightInfo = itemView.findViewById(R.id.copyright_info);

			primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
		}
	}
}
