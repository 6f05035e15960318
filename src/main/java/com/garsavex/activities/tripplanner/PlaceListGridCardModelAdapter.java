/*
 * Binds a mixed list of grid card models to RecyclerView cards of three kinds: place list cards,
 * text cards and sign-in prompt cards. getItemViewType maps each model's runtime class to a view
 * type constant, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts both
 * the holder and the item back to dispatch to a per-kind bind method. The lookup from
 * newSpanSizeLookup makes a place list card one grid column wide and a text or sign-in card as
 * wide as the whole row. The two sync-state icons are built once in the constructor and shared by
 * every bound place list card.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
import com.garsavex.helpers.ViewHelper;

public class PlaceListGridCardModelAdapter extends BaseRecyclerViewAdapter<PlaceListGridCardModel, RecyclerView.ViewHolder> {

    private final Drawable mUnsynced;
    private final Drawable mSynced;

    public PlaceListGridCardModelAdapter(Activity activity) {
        super(activity);
        // Stable ids let RecyclerView match items across data changes by id rather than by
        // position, which only works if each item keeps one fixed, distinct id.
        setHasStableIds(true);

        // mutate() gives this drawable its own state, so tinting it here does not change other
        // drawables loaded from the same resource.
        mSynced = ActivityCompat.getDrawable(activity, R.drawable.ic_sync_owned_by_me).mutate();
        ViewHelper.setSelectorBackgroundColor(mSynced, ContextCompat.getColor(activity, R.color.color_accent));

        mUnsynced = ActivityCompat.getDrawable(activity, R.drawable.ic_sync_unsynced).mutate();
        ViewHelper.setSelectorBackgroundColor(mUnsynced, ContextCompat.getColor(activity, R.color.color_accent));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The viewType comes from getItemViewType below, so each constant handled here must match
        // a model class there; any other value throws.
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_CARD:
                holder = new PlaceListCardViewHolder(
                        getLayoutInflater().inflate(R.layout.place_list_card, parent, false)
                );
                break;
            case VIEW_TYPE_TEXT_CARD:
                holder = new TextCardViewHolder(
                        getLayoutInflater().inflate(R.layout.text_card_rounded_corners, parent, false)
                );
                break;
            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                holder = new SignInPromptCardViewHolder(
                        getLayoutInflater().inflate(R.layout.sign_in_prompt_card, parent, false)
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The holder's own type is used rather than recomputing it from the position, so the casts
        // below always match the layout this holder was inflated with.
        final int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_PLACE_LIST_CARD:
                onBindPlaceListCardHolder((PlaceListCardViewHolder) holder, (PlaceListCardModel) getItem(position));
                break;
            case VIEW_TYPE_TEXT_CARD:
                onBindTextCardHolder((TextCardViewHolder) holder, (TextCardModel) getItem(position));
                break;
            case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                onBindSignInPromptCardHolder((SignInPromptCardViewHolder) holder, (SignInPromptCardModel) getItem(position));
                break;
            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    private void onBindPlaceListCardHolder(final PlaceListCardViewHolder holder, final PlaceListCardModel item) {
        // Holders are recycled, so the click listener and every visibility below are set on every
        // bind; a branch that skipped one would leave the previous item's state showing.
        listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);

        // A context menu resource id of 0 means the card has no menu, and GONE frees the button's
        // space.
        if (item.getContextMenuResId() != 0) {
            holder.mPopupMenuButton.setVisibility(View.VISIBLE);
            listenForItemPopupMenuClick(holder.mPopupMenuButton, item.getContextMenuResId(), holder);
        } else {
            holder.mPopupMenuButton.setVisibility(View.GONE);
        }

        holder.mContentContainer.setBackgroundColor(item.getColor());

        // A non-empty path means a remote image: the empty drawable clears any image left from a
        // recycled item, and the container shows the item color at 75% alpha with a spinner until
        // the load ends.
        if (!TextUtils.isEmpty(item.getHeroImagePath())) {
            holder.mHeroImageView.setImageResource(R.drawable.empty);
            holder.mImageContainer.setBackgroundColor(ColorManager.getWithAlpha(item.getColor(), 0.75f));
            holder.mImageLoadingProgress.setVisibility(View.VISIBLE);
            // Loading with the application context ties the request to the app's lifetime rather
            // than to the activity's.
            Glide.with(getApplicationContext()).load(item.getHeroImagePath())
                    .animate(R.anim.fade_in)
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            // On failure the bundled resource image replaces the remote one;
                            // returning true stops Glide's usual failure handling from replacing it.
                            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
                            return true;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            // Returning false lets Glide put the loaded image into the view
                            // itself, with the fade-in animation.
                            holder.mImageLoadingProgress.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(holder.mHeroImageView);
        } else {
            // Clearing cancels any load still pending from an earlier bind of this view, so a late
            // result cannot overwrite the bundled image set below.
            Glide.clear(holder.mHeroImageView);
            holder.mImageLoadingProgress.setVisibility(View.GONE);
            holder.mHeroImageView.setImageResource(item.getHeroImageResId());
        }

        // Here the no-image case is marked with R.drawable.empty, not with 0 as for the menu.
        if (item.getMapShapeResId() != R.drawable.empty) {
            holder.mMapShape.setVisibility(View.VISIBLE);
            holder.mMapShape.setImageResource(item.getMapShapeResId());
        } else {
            holder.mMapShape.setVisibility(View.GONE);
        }

        if (item.getMapIconResId() != R.drawable.empty) {
            holder.mMapIcon.setVisibility(View.VISIBLE);
            holder.mMapIcon.setImageResource(item.getMapIconResId());
            // MULTIPLY tints the icon with the card color; the filter is set again on each bind,
            // so a recycled icon never keeps an old color.
            holder.mMapIcon.setColorFilter(item.getColor(), PorterDuff.Mode.MULTIPLY);
        } else {
            holder.mMapIcon.setVisibility(View.GONE);
        }

        // NEVER_SYNCED hides the icon, UNSYNCED shows the unsynced drawable, and any other state
        // shows the synced one.
        final PlaceListSyncState syncState = item.getPlaceListSyncState();
        if (syncState == PlaceListSyncState.NEVER_SYNCED) {
            holder.mTopRightIcon.setVisibility(View.GONE);
        } else {
            holder.mTopRightIcon.setImageDrawable((syncState == PlaceListSyncState.UNSYNCED) ? mUnsynced : mSynced);
            holder.mTopRightIcon.setVisibility(View.VISIBLE);
        }

        // A null or empty title or subtitle hides its view, so the remaining text moves up.
        if (!TextUtils.isEmpty(item.getTitle())) {
            holder.mTitle.setVisibility(View.VISIBLE);
            holder.mTitle.setText(item.getTitle());
        } else {
            holder.mTitle.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(item.getSubtitle())) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            holder.mSubtitle.setText(item.getSubtitle());
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }
    }

    private void onBindTextCardHolder(final TextCardViewHolder holder, final TextCardModel model) {
        holder.mText.setText(model.getText());
    }

    private void onBindSignInPromptCardHolder(SignInPromptCardViewHolder holder, final SignInPromptCardModel item) {
        holder.mText.setText(item.getText());
        // On a sign-in prompt the text view itself is the tap target for the primary action.
        listenForItemPrimaryActionClick(holder.mText, holder);
    }

    @Override
    public int getItemViewType(int position) {
        // The model's class picks the type; a model that is none of the three classes throws, so
        // new card models need a branch here and in both switches above.
        final PlaceListGridCardModel model = getItem(position);
        final int viewType;
        if (model instanceof PlaceListCardModel) {
            viewType = VIEW_TYPE_PLACE_LIST_CARD;
        } else if (model instanceof TextCardModel) {
            viewType = VIEW_TYPE_TEXT_CARD;
        } else if (model instanceof SignInPromptCardModel) {
            viewType = VIEW_TYPE_SIGN_IN_PROMPT_CARD;
        } else {
            throw new IllegalArgumentException("Unhandled view type for model class: " + model.getClass().getSimpleName());
        }
        return viewType;
    }

    /**
     * totalSpanSize should equal the GridLayoutManager's span count. With a span count of 2, two
     * place list cards share a row, and a text card returns 2 and takes a full row.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int totalSpanSize) {
        final GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A position outside the adapter's range gets one span without calling getItem.
                if (position < 0 || position >= getItemCount()) {
                    return 1;
                } else {
                    switch (getItemViewType(position)) {
                        case VIEW_TYPE_PLACE_LIST_CARD:
                            return 1;
                        case VIEW_TYPE_TEXT_CARD:
                        case VIEW_TYPE_SIGN_IN_PROMPT_CARD:
                            return totalSpanSize;
                        default:
                            return 1;
                    }
                }
            }
        };
        // The span index cache is off, so span positions are recomputed after the list changes;
        // cached indices could be stale, since sizes depend on item types.
        lookup.setSpanIndexCacheEnabled(false);
        return lookup;
    }

    /**
     * Looks up each card view once when the holder is created, so binds only set values.
     */
    protected static class PlaceListCardViewHolder extends RecyclerView.ViewHolder {
        private View mPrimaryTapDetector;
        private View mPopupMenuButton;
        private View mContentContainer;
        private View mImageContainer;
        private ImageView mHeroImageView;
        private View mImageLoadingProgress;
        private ImageView mMapShape;
        private ImageView mMapIcon;
        private TextView mTitle;
        private TextView mSubtitle;
        private ImageView mTopRightIcon;

        public PlaceListCardViewHolder(View itemView) {
            super(itemView);
            mImageContainer = itemView.findViewById(R.id.PlaceListCard_ImageContainer);
            mHeroImageView = (ImageView) itemView.findViewById(R.id.PlaceListCard_HeroImage);
            mImageLoadingProgress = itemView.findViewById(R.id.PlaceListCard_ImageLoadingIndicator);
            mMapShape = (ImageView) itemView.findViewById(R.id.PlaceListCard_MapShape);
            mMapIcon = (ImageView) itemView.findViewById(R.id.PlaceListCard_MapIcon);
            mTopRightIcon = (ImageView) itemView.findViewById(R.id.PlaceListCard_TopRightIcon);
            mContentContainer = itemView.findViewById(R.id.PlaceListCard_ContentContainer);
            mTitle = (TextView) itemView.findViewById(R.id.PlaceListCard_Title);
            mSubtitle = (TextView) itemView.findViewById(R.id.PlaceListCard_Subtitle);
            mPrimaryTapDetector = itemView.findViewById(R.id.PlaceListCard_PrimaryTapDetector);
            mPopupMenuButton = itemView.findViewById(R.id.PlaceListCard_PopupMenuButton);
        }
    }

    /**
     * These values must stay distinct; they are shared by onCreateViewHolder, onBindViewHolder and
     * the span lookup.
     */
    private static final int VIEW_TYPE_PLACE_LIST_CARD = 0;
    private static final int VIEW_TYPE_TEXT_CARD = 1;
    private static final int VIEW_TYPE_SIGN_IN_PROMPT_CARD = 2;

}
