/*
 * Binds a mixed list of grid-card models to two kinds of RecyclerView card: package cards and text
 * cards. getItemViewType maps each model's runtime class to a view type. onCreateViewHolder uses
 * that type to inflate a layout, and onBindViewHolder uses it to cast the holder and model before
 * delegating to a per-type binder. A package card's colours, corner icon, subtitle and overlay
 * text depend on comparing its linked user id with mCurrentUserId. That field is 0 until
 * setCurrentUserId is called and is read only while binding. newSpanSizeLookup lets a
 * GridLayoutManager stretch text cards across a whole row.
 */
package com.garsavex.activities.guide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.PackageType;

public class PackageGridCardModelAdapter extends BaseRecyclerViewAdapter<PackageGridCardModel, RecyclerView.ViewHolder> {

    /**
     * The view-type ids are shared by onCreateViewHolder, onBindViewHolder and the span lookup, so
     * they must stay distinct from each other.
     */
    private static final int VIEW_TYPE_PACKAGE_CARD = 0;
    private static final int VIEW_TYPE_TEXT_CARD = 1;

    /**
     * Three palettes are resolved once in the constructor: default cards, packages linked to the
     * current user, and packages linked to another user. Each background is its foreground passed
     * to getWithAlpha with 0.75f.
     */
    private final int mDefaultPackageForegroundColor;
    private final int mDefaultPackageBackgroundColor;
    private final int mDefaultPackageTextColor;
    private final int mUserPackagePurchasedForegroundColor;
    private final int mUserPackagePurchasedBackgroundColor;
    private final int mUserPackageAvailableTextColor;
    private final int mUserPackageUnavailableTextColor;
    private final int mUserPackageUnavailableForegroundColor;
    private final int mUserPackageUnavailableBackgroundColor;
    private final String mUserPackagePurchasedSubtitle;
    private final Drawable mSyncOwnedByMe;
    private final Drawable mSyncOwnedByOthers;

    private final MenuItem mCopyrightMenuItem;

    /**
     * Holds whichever id setCurrentUserId last stored, 0 before any call. A change affects only
     * cards bound afterwards.
     */
    private long mCurrentUserId;

    public PackageGridCardModelAdapter(Activity activity) {
        super(activity);

        mDefaultPackageForegroundColor = ContextCompat.getColor(activity, R.color.package_card_foreground_color_default);
        mDefaultPackageBackgroundColor = ColorManager.getWithAlpha(mDefaultPackageForegroundColor, 0.75f);
        mDefaultPackageTextColor = ContextCompat.getColor(activity, R.color.package_card_text_color_default);

        mUserPackagePurchasedForegroundColor = ContextCompat.getColor(activity, R.color.color_accent);
        mUserPackagePurchasedBackgroundColor = ColorManager.getWithAlpha(mUserPackagePurchasedForegroundColor, 0.75f);
        mUserPackageAvailableTextColor = Color.WHITE;

        mUserPackageUnavailableTextColor = Color.WHITE;
        mUserPackageUnavailableForegroundColor = ContextCompat.getColor(activity, R.color.medium_grey);
        mUserPackageUnavailableBackgroundColor = ColorManager.getWithAlpha(mUserPackageUnavailableForegroundColor, 0.75f);

        mUserPackagePurchasedSubtitle = getString(R.string.package_deal_purchased);

        // mutate() gives this drawable its own state, so the selector colour applied next does not
        // alter other drawables loaded from the same resource.
        mSyncOwnedByMe = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_me).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByMe, mUserPackagePurchasedForegroundColor);

        mSyncOwnedByOthers = ContextCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_others).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByOthers, mUserPackageUnavailableForegroundColor);

        final Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.menu_action_copyright, menu);
        mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any id other than the two constants throws, so getItemViewType must return only these
        // values.
        switch (viewType) {
            case VIEW_TYPE_PACKAGE_CARD:
                return new PackageCardViewHolder(getLayoutInflater().inflate(R.layout.package_card, parent, false));

            case VIEW_TYPE_TEXT_CARD:
                return new TextCardViewHolder(getLayoutInflater().inflate(R.layout.text_card, parent, false));

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Re-derives the type from the model at this position, so each cast matches the holder
        // class that onCreateViewHolder built for that type.
        final int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_PACKAGE_CARD:
                onBindPackageCardHolder((PackageCardViewHolder) holder, (PackageCardModel) getItem(position));
                break;

            case VIEW_TYPE_TEXT_CARD:
                onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel) getItem(position));
                break;

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    /**
     * Picks one of three looks before touching any view, then writes every view it uses on each
     * call. Holders are recycled, so any state left unset would carry over from the previously
     * bound card.
     */
    private void onBindPackageCardHolder(final PackageCardViewHolder holder, PackageCardModel model) {

        // Wires the card's tap-detector view to the base adapter's primary-action click handling
        // for this holder.
        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);

        final PackageDataModel dataModel = model.getPackageDataModel();
        final PackageDeal deal = dataModel.getPackageDeal();

        final long linkedUserId = dataModel.getLinkedUserId();
        final boolean isDefault;
        final String titleText = dataModel.getName();
        Drawable topRightIcon = null;
        int foregroundColor = mDefaultPackageForegroundColor;
        int backgroundColor = mDefaultPackageBackgroundColor;
        int textColor = mDefaultPackageTextColor;
        String heroImageOverlayText = null;
        String subtitleText = null;
        final String imageUrl;

        // A linkedUserId of -1, or a gift package, takes the default branch even when a user is
        // linked. For example, linked id 42 with current id 42 gives the purchased palette and
        // subtitle, and linked id 42 with current id 7 gives the grey palette with the deal's
        // price.
        if (linkedUserId != -1L && (deal == null || deal.getType() != PackageType.GIFT_PACKAGE)) {
            if (linkedUserId != mCurrentUserId) {
                isDefault = false;
                topRightIcon = mSyncOwnedByOthers;
                foregroundColor = mUserPackageUnavailableForegroundColor;
                backgroundColor = mUserPackageUnavailableBackgroundColor;
                textColor = mUserPackageUnavailableTextColor;
                subtitleText = (deal != null) ? deal.getFormattedPrice() : null;

            } else {
                isDefault = false;
                // When both ids are 0, as before setCurrentUserId is called, a package linked to
                // id 0 uses the purchased palette but shows no sync icon.
                if (mCurrentUserId != 0L) {
                    topRightIcon = mSyncOwnedByMe;
                }
                foregroundColor = mUserPackagePurchasedForegroundColor;
                backgroundColor = mUserPackagePurchasedBackgroundColor;
                textColor = mUserPackageAvailableTextColor;
                subtitleText = mUserPackagePurchasedSubtitle;
            }
        } else {
            isDefault = true;
            heroImageOverlayText = (deal != null) ? deal.getDiscountText() : null;
            subtitleText = (deal != null) ? deal.getFormattedPrice() : null;
        }

        // Apply the card colors, then the title.
        holder.mContentContainer.setBackgroundColor(foregroundColor);
        // The image container gets the translucent variant, while the content container gets the
        // opaque foreground.
        holder.mImageContainer.setBackgroundColor(backgroundColor);

        holder.mTitle.setTextColor(textColor);
        holder.mTitle.setText(titleText);

        // If there is a icon image, then apply it.
        if (topRightIcon != null) {
            // The icon is both set and cleared on every bind, so a recycled holder never keeps the
            // previous card's icon.
            holder.mTopRightIcon.setImageDrawable(topRightIcon);
            holder.mTopRightIcon.setVisibility(View.VISIBLE);
        } else {
            holder.mTopRightIcon.setImageDrawable(null);
            holder.mTopRightIcon.setVisibility(View.GONE);
        }

        // A null or empty subtitle shows a progress view in its place. For example, a default card
        // whose deal is null shows the spinner instead of a price.
        if (subtitleText != null && !subtitleText.isEmpty()) {
            holder.mSubtitle.setText(subtitleText);
            holder.mSubtitle.setTextColor(textColor);
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitleProgress.setVisibility(View.GONE);
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
            holder.mSubtitleProgress.setVisibility(View.VISIBLE);
        }

        // The overlay text is set only in the default branch, so purchased and unavailable cards
        // always hide it.
        if (heroImageOverlayText != null && !heroImageOverlayText.isEmpty()) {
            holder.mHeroImageOverlayText.setText(heroImageOverlayText);
            holder.mHeroImageOverlayText.setVisibility(View.VISIBLE);
        } else {
            holder.mHeroImageOverlayText.setVisibility(View.GONE);
        }

        // Set the image.
        imageUrl = (deal != null) ? PhotoManager.getPackageCardImageUrl(getApplicationContext(), deal.getCoverMediaId()) : null;

        // The progress view is shown before each load, and each of the two listener callbacks
        // hides it again.
        holder.mHeroImageProgress.setVisibility(View.VISIBLE);

        // Glide 3 request: the result is decoded as a Bitmap, and SOURCE disk caching stores the
        // downloaded source data. Each listener returns false, so Glide still delivers the result
        // or the error to the ImageView.
        Glide
                .with(getApplicationContext())
                .load(imageUrl)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        holder.mHeroImageProgress.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Only default-look cards recolour from the image, and only when dynamic
                        // colours are enabled. An extractor result of 0 leaves the foreground
                        // colour set earlier in place.
                        if (isDefault && ColorManager.getInstance().areDynamicColorsEnabled()) {
                            final int focusColor = FocusColorExtractor.getFocusColor(resource);
                            if (focusColor != 0) {
                                holder.mContentContainer.setBackgroundColor(focusColor);
                            }
                        }

                        holder.mHeroImageProgress.setVisibility(View.INVISIBLE);
                        return false;
                    }
                })
                .animate(R.anim.fade_in)
                .into(holder.mHeroImage);

        // Listen for the copyright menu item click.
        holder.mCopyrightInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the click happens, not at bind time, because the item
                // may have moved. The range check rejects NO_POSITION (-1) and positions made
                // stale by removals.
                final int position = holder.getAdapterPosition();
                if (!isEmpty() && position >= 0 && position < getItemCount()) {
                    notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
                }
            }
        });
    }

    private void onBindTextCardHolder(TextCardViewHolder holder, TextCardModel model) {
        // Text cards bind only their text. Their full-row width comes from the span lookup.
        holder.mText.setText(model.getText());
    }

    @Override
    public int getItemViewType(int position) {

        // Any model that is neither a package model nor a text model throws here. This also makes
        // onBindViewHolder and the span lookup throw for it.
        final PackageGridCardModel model = getItem(position);
        if (model instanceof PackageCardModel) {
            return VIEW_TYPE_PACKAGE_CARD;

        } else if (model instanceof TextCardModel) {
            return VIEW_TYPE_TEXT_CARD;

        } else {
            throw new IllegalArgumentException("Unhandled view type for model class: " + model.getClass().getSimpleName());
        }
    }

    /**
     * Text cards take spanCount columns and every other card takes 1. For example, with a
     * spanCount of 3, a text card fills a row by itself.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {

        final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Positions outside the adapter's range fall back to 1 rather than calling
                // getItemViewType, which would fail on them.
                if (position >= 0 && position < getItemCount()) {
                    switch (getItemViewType(position)) {
                        case VIEW_TYPE_TEXT_CARD:
                            return spanCount;

                        case VIEW_TYPE_PACKAGE_CARD:
                        default:
                            return 1;
                    }
                }

                return 1;
            }
        };

        // Caches span indexes so GridLayoutManager does not recompute them for each row. The
        // cached values are correct only while item types keep their positions.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }

    /**
     * Only stores the id. Cards already on screen keep their look until they are bound again.
     */
    public void setCurrentUserId(long currentUserId) {
        mCurrentUserId = currentUserId;
    }

    /**
     * Finds each child view once per inflated card, so later binds reuse these references instead
     * of searching the layout.
     */
    private static final class PackageCardViewHolder extends RecyclerView.ViewHolder {

        private final View mContentContainer;
        private final View mImageContainer;
        private final ImageView mHeroImage;
        private final View mHeroImageProgress;
        private final TextView mHeroImageOverlayText;
        private final ImageView mTopRightIcon;
        private final TextView mTitle;
        private final TextView mSubtitle;
        private final View mSubtitleProgress;
        private final View mPrimaryTapDetector;
        private final View mCopyrightInfo;

        public PackageCardViewHolder(View itemView) {
            super(itemView);

            mContentContainer = itemView.findViewById(R.id.package_card_content_container);
            mImageContainer = itemView.findViewById(R.id.package_card_hero_image_container);
            mHeroImage = (ImageView) itemView.findViewById(R.id.package_card_hero_image);
            mHeroImageProgress = itemView.findViewById(R.id.package_card_hero_image_progress);
            mHeroImageOverlayText = (TextView) itemView.findViewById(R.id.package_card_hero_image_overlay_text);
            mTopRightIcon = (ImageView) itemView.findViewById(R.id.package_card_top_right_icon);
            mTitle = (TextView) itemView.findViewById(R.id.package_card_title);
            mSubtitle = (TextView) itemView.findViewById(R.id.package_card_subtitle);
            mSubtitleProgress = itemView.findViewById(R.id.package_card_subtitle_progress);
            mPrimaryTapDetector = itemView.findViewById(R.id.package_card_primary_tap_detector);
            mCopyrightInfo = itemView.findViewById(R.id.copyright_info);
        }
    }
}
