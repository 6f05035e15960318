/*
 * Turns a mixed list of grid card models into five kinds of RecyclerView cards: place cards,
 * separators, text cards, sign-in prompts and a date range card. getItemViewType picks an int type
 * from each model's runtime class, and for place models from isSeparator. onCreateViewHolder and
 * onBindViewHolder both branch on that same int, so all three must change together.
 * newSpanSizeLookup lets every card except a plain place card fill a whole grid row. Place cards
 * load their hero image from a path through Glide and fall back to a bundled drawable resource.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.activities.guide.TextCardViewHolder;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.helpers.ColorManager;

import java.text.DateFormat;
import java.util.Date;

public class PlaceListItemGridCardModelAdapter extends BaseRecyclerViewAdapter<PlaceListItemGridCardModel, RecyclerView.ViewHolder> {
	/**
	 * These type ints are shared by getItemViewType, both holder methods and the span lookup, and
	 * each one maps to exactly one layout and holder class.
	 */
	private static final int VIEW_TYPE_PLACE_LIST_ITEM_CARD = 0;
	private static final int VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD = 1;
	private static final int VIEW_TYPE_TEXT_CARD = 2;
	private static final int VIEW_TYPE_SIGN_IN_PROMPT_CARD = 3;
	private static final int VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD = 4;

	public PlaceListItemGridCardModelAdapter(Activity activity) {
		super(activity);
		// With stable ids on, RecyclerView expects getItemId to give each item an id that stays
		// the same while the data changes.
		setHasStableIds(true);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
		final RecyclerView.ViewHolder holder;

		if (viewType == VIEW_TYPE_PLACE_LIST_ITEM_CARD) {
			// Inflating against parent with attachToRoot false takes layout params from the
			// RecyclerView but leaves attaching the view to the RecyclerView itself.
			final View v = getLayoutInflater().inflate(R.layout.place_list_item_card, parent, false);
			holder = new PlaceListItemCardViewHolder(v);
		} else if (viewType == VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD) {
			final View v = getLayoutInflater().inflate(R.layout.place_list_item_separator_card, parent, false);
			holder = new PlaceListItemSeparatorCardViewHolder(v);
		} else if (viewType == VIEW_TYPE_TEXT_CARD) {
			final View v = getLayoutInflater().inflate(R.layout.text_card_rounded_corners, parent, false);
			holder = new TextCardViewHolder(v);
		} else if (viewType == VIEW_TYPE_SIGN_IN_PROMPT_CARD) {
			final View v = getLayoutInflater().inflate(R.layout.sign_in_prompt_card, parent, false);
			holder = new SignInPromptCardViewHolder(v);
		} else if (viewType == VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD) {
			final View v = getLayoutInflater().inflate(R.layout.place_list_date_range_card, parent, false);
			holder = new PlaceListDateRangeCardViewHolder(v);
		} else {
			// Only reached if getItemViewType returns a type that has no branch here.
			throw new IllegalArgumentException("Unknown view type: " + viewType);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The casts below rely on getItemViewType having picked the type from the model's class;
		// separators are still PlaceListItemCardModel instances with isSeparator set.
		int viewType = holder.getItemViewType();
		if (viewType == VIEW_TYPE_PLACE_LIST_ITEM_CARD) {
			onBindPlaceListItemCardViewHolder((PlaceListItemCardViewHolder) holder,
					(PlaceListItemCardModel) getItem(position));
		} else if (viewType == VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD) {
			onBindPlaceListItemSeparatorCardViewHolder((PlaceListItemSeparatorCardViewHolder) holder,
					(PlaceListItemCardModel) getItem(position));
		} else if (viewType == VIEW_TYPE_TEXT_CARD) {
			onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel) getItem(position));
		} else if (viewType == VIEW_TYPE_SIGN_IN_PROMPT_CARD) {
			onBindSignInPromptCardHolder((SignInPromptCardViewHolder) holder, (SignInPromptCardModel) getItem(position));
		} else if (viewType == VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD) {
			onBindPlaceListDateRangeCardHolder((PlaceListDateRangeCardViewHolder) holder,
					(PlaceListDateRangeCardModel) getItem(position));
		} else {
			throw new IllegalArgumentException("Unknown view type: " + viewType);
		}
	}

	private void onBindPlaceListDateRangeCardHolder(PlaceListDateRangeCardViewHolder holder,
			PlaceListDateRangeCardModel item) {
		// The medium date format follows the device locale and settings.
		final DateFormat df = android.text.format.DateFormat.getMediumDateFormat(getApplicationContext());

		Date startDate = item.getStartDate();
		Date endDate = item.getEndDate();

		// Worked cases: start only gives "<start heading> <date>", both dates give "<start>  -
		// <end>", and neither gives empty text.
		String startDateStr = startDate == null ? "" :
				getString(R.string.edit_trip_fragment_start_date_heading) + " " + df.format(startDate);

		String endDateStr = endDate == null ? "" :
				getString(R.string.edit_trip_fragment_end_date_heading) + " " + df.format(endDate);

		// The dash appears only when both dates are present, so a single date has no dangling
		// separator.
		String separator = (startDate != null && endDate != null) ? "  -  " : "";

		holder.text.setText(startDateStr + separator + endDateStr);
		// The whole text view acts as the tap target for the date range card.
		listenForItemPrimaryActionClick(holder.text, holder);
	}

	private void onBindPlaceListItemSeparatorCardViewHolder(PlaceListItemSeparatorCardViewHolder holder,
			PlaceListItemCardModel item) {
		// A separator card binds only its title; it gets no listeners and no image.
		holder.mTitle.setText(item.getTitle());
	}


	private void onBindTextCardHolder(final TextCardViewHolder holder, TextCardModel item) {
		holder.mText.setText(item.getText());
	}


	private void onBindSignInPromptCardHolder(final SignInPromptCardViewHolder holder, SignInPromptCardModel item) {
		holder.mText.setText(item.getText());
		// The prompt text itself is the tap target that reports the primary action.
		listenForItemPrimaryActionClick(holder.mText, holder);
	}


	/**
	 * A recycled holder keeps the last item's views, so each section below sets both its shown and
	 * hidden state. This keeps an earlier item's image, icon or text from showing through.
	 */
	public void onBindPlaceListItemCardViewHolder(final PlaceListItemCardViewHolder holder,
			final PlaceListItemCardModel item) {
		// Listeners
		listenForItemPrimaryActionClick(holder.mPrimaryActionSelector, holder);

		// A context menu res id of 0 means no popup menu listener is registered for this item.
		if (item.getContextMenuResId() != 0) {
			listenForItemPopupMenuClick(holder.mPopupMenuButton, item.getContextMenuResId(), holder);
		}

		// Content container
		holder.mContentContainer.setBackgroundColor(item.getColor());

		// Hero Image
		if (!TextUtils.isEmpty(item.getHeroImagePath())) {
			// The image is blanked before the asynchronous load, so a recycled card does not show
			// the previous item's picture while this one loads.
			holder.mHeroImageView.setImageResource(R.drawable.empty);

			// The image area gets the item colour from ColorManager.getWithAlpha with 0.75 as a
			// backdrop while the image loads.
			holder.mImageContainer.setBackgroundColor(ColorManager.getWithAlpha(item.getColor(), 0.75f));

			holder.mImageLoadingProgress.setVisibility(View.VISIBLE);
			// Glide.with the application context ties the request to the application lifecycle,
			// not to this activity's.
			Glide.with(getApplicationContext())
					.load(item.getHeroImagePath())
					.animate(R.anim.fade_in)
					.listener(new RequestListener<String, GlideDrawable>() {
						@Override
						public boolean onException(Exception e, String model,
								Target<GlideDrawable> target, boolean isFirstResource) {
							holder.mImageLoadingProgress.setVisibility(View.GONE);
							// On load failure the bundled resource image is shown instead;
							// returning true keeps Glide from replacing it with its error drawable.
							holder.mHeroImageView.setImageResource(item.getHeroImageResId());
							return true;
						}

						@Override
						public boolean onResourceReady(GlideDrawable resource, String model,
								Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
							holder.mImageLoadingProgress.setVisibility(View.GONE);
							// Returning false lets Glide put the loaded image into the view with
							// the fade_in animation.
							return false;
						}
					})
					.into(holder.mHeroImageView);
		} else {
			// Clearing cancels any load still pending for this view, so a late image from an
			// earlier item cannot replace the resource image set below.
			Glide.clear(holder.mHeroImageView);
			holder.mImageLoadingProgress.setVisibility(View.GONE);
			holder.mHeroImageView.setImageResource(item.getHeroImageResId());
		}

		// Map shape and icon
		if (item.getMapShapeResId() != R.drawable.empty) {
			holder.mMapShape.setVisibility(View.VISIBLE);
			holder.mMapShape.setImageResource(item.getMapShapeResId());
		} else {
			holder.mMapShape.setVisibility(View.GONE);
		}

		if (item.getMapIconResId() != R.drawable.empty) {
			holder.mMapIcon.setVisibility(View.VISIBLE);
			holder.mMapIcon.setImageResource(item.getMapIconResId());
			// MULTIPLY tints the icon's light pixels toward the item colour, while dark and
			// transparent pixels stay as they are.
			holder.mMapIcon.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
		} else {
			holder.mMapIcon.setVisibility(View.GONE);
		}

		// Title
		if (!TextUtils.isEmpty(item.getTitle())) {
			holder.mTitle.setVisibility(View.VISIBLE);
			holder.mTitle.setText(item.getTitle());
		} else {
			holder.mTitle.setVisibility(View.GONE);
		}

		// Subtitle
		if (!TextUtils.isEmpty(item.getSubtitle())) {
			holder.mSubtitle.setVisibility(View.VISIBLE);
			holder.mSubtitle.setText(item.getSubtitle());
		} else {
			holder.mSubtitle.setVisibility(View.GONE);
		}

		// Card overlays
		holder.mUnavailableOverlay.setVisibility(item.showAsUnavailable() ? View.VISIBLE : View.GONE);
		// Both overlays are always set, each to VISIBLE or GONE, so the flags of a recycled
		// holder's earlier item never carry over.
		holder.mLockOverlay.setVisibility(item.showAsLocked() ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemViewType(int position) {
		PlaceListItemGridCardModel item = getItem(position);
		// The type comes from the runtime class, so the order of these instanceof checks matters
		// only if one model class extends another.
		if (item instanceof PlaceListItemCardModel) {
			PlaceListItemCardModel placeListItemCardModel = (PlaceListItemCardModel) item;
			if (placeListItemCardModel.isSeparator()) {
				return VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD;
			} else {
				return VIEW_TYPE_PLACE_LIST_ITEM_CARD;
			}
		} else if (item instanceof TextCardModel) {
			return VIEW_TYPE_TEXT_CARD;
		} else if (item instanceof SignInPromptCardModel) {
			return VIEW_TYPE_SIGN_IN_PROMPT_CARD;
		} else if (item instanceof PlaceListDateRangeCardModel) {
			return VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD;
		} else {
			// Any other model subclass throws here; a new card kind needs a branch here, in both
			// holder methods and in the span lookup.
			throw new IllegalArgumentException("Unhandled view type for model class: " + item.getClass().getSimpleName());
		}
	}


	/**
	 * spanCount should equal the GridLayoutManager's span count. With 2, a separator, text, prompt
	 * or date card returns 2 and fills the row, while place cards return 1 and sit two to a row.
	 */
	public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
		final GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// A position outside the data returns 1 and never reaches getItem.
				if (position < 0 || position >= getItemCount()) {
					return 1;
				}

				int type = getItemViewType(position);
				if (type == VIEW_TYPE_PLACE_LIST_ITEM_SEPARATOR_CARD ||
						type == VIEW_TYPE_TEXT_CARD ||
						type == VIEW_TYPE_SIGN_IN_PROMPT_CARD ||
						type == VIEW_TYPE_PLACE_LIST_DATE_RANGE_CARD) {
					return spanCount;
				}

				return 1;
			}
		};
		// Span sizes depend on the current items, so cached span indices would need resetting on
		// every data change; the cache stays off instead.
		lookup.setSpanIndexCacheEnabled(false);
		return lookup;
	}

	/**
	 * Looks up each place card view once at construction so binding does no findViewById calls.
	 */
	class PlaceListItemCardViewHolder extends RecyclerView.ViewHolder {
		private View mImageContainer;
		private ImageView mHeroImageView;
		private View mImageLoadingProgress;
		private ImageView mMapShape;
		private ImageView mMapIcon;
		private View mContentContainer;
		private TextView mTitle;
		private TextView mSubtitle;
		private View mPrimaryActionSelector;
		private View mPopupMenuButton;
		private View mUnavailableOverlay;
		private View mLockOverlay;

		public PlaceListItemCardViewHolder(View itemView) {
			super(itemView);
			mImageContainer = itemView.findViewById(R.id.PlaceListItemCard_ImageContainer);
			mHeroImageView = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_HeroImage);
			mImageLoadingProgress = itemView.findViewById(R.id.PlaceListItemCard_ImageLoadingIndicator);
			mMapShape = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_MapShape);
			mMapIcon = (ImageView) itemView.findViewById(R.id.PlaceListItemCard_MapIcon);
			mContentContainer = itemView.findViewById(R.id.PlaceListItemCard_ContentContainer);
			mTitle = (TextView) itemView.findViewById(R.id.PlaceListItemCard_Title);
			mSubtitle = (TextView) itemView.findViewById(R.id.PlaceListItemCard_Subtitle);
			mPrimaryActionSelector = itemView.findViewById(R.id.PlaceListItemCard_PrimaryTapDetector);
			mPopupMenuButton = itemView.findViewById(R.id.PlaceListItemCard_PopupMenuButton);
			mLockOverlay = itemView.findViewById(R.id.PlaceListItemCard_LockOverlay);
			mUnavailableOverlay = itemView.findViewById(R.id.PlaceListItemCard_UnavailableOverlay);
		}
	}
}
