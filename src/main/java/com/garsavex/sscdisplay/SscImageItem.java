/*
 * Grid card for gallery chapters that shows a remote image, a title and a lock overlay. The
 * constructor resolves a media id from the chapter, or from its first child for gallery parents.
 * Binding builds the image URL once, picks colors from the visual identity or from ColorManager,
 * and then either loads the image with Glide or shows a flat color. Binding writes the item's
 * primary and secondary colors, so later color reads reflect the last bind.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.helpers.ColorManager;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.ImageRequest;

import java.net.MalformedURLException;
import java.sql.SQLException;

public class SscImageItem extends SscDisplayItem<SscImageItem.SscImageItemViewHolder> {

    private String mMediaUrl;
    private int mMediaId;

    public SscImageItem(ServerSideChapter chapter, int primaryColor) {
        super(chapter, primaryColor);

        // Other item types throw, so the factory only routes gallery types here.
        if (chapter.getItemType() != ListItemType.GalleryItem && chapter.getItemType() != ListItemType.GalleryParentItem){
            throw new IllegalArgumentException("You must pass a GalleryItem or GalleryParentItem in the constructor!");
        }

        mMediaId = 0;
        try {
            // A gallery parent uses its first child's location id as the media source.
            mMediaId = chapter.getItemType() == ListItemType.GalleryParentItem ?
                    ((ServerSideChapter) chapter.getChildChapters().get(0)).getLocationId() :
                    chapter.getLocationId();
            // A fixed offset is subtracted; a result of zero or below means no URL is built during
            // binding.
            mMediaId -= 1600000000;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_image_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscImageItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscImageItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.restrictionOverlay.setVisibility(isRestricted() ? View.VISIBLE : View.GONE);

        // The application context is used for both the URL request and Glide.
        Context context = holder.itemView.getContext().getApplicationContext();
        try {
            // The URL is built once, on the first bind with a positive id, and cached. A
            // MalformedURLException leaves it null, so the next bind tries again.
            mMediaUrl = mMediaUrl == null && mMediaId > 0 ? new ImageRequest(context, mMediaId, PhotoManager.getInstance().getStandardCardImageFormat()).build() : mMediaUrl;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        ServerSideChapter chapter = getChapter();
        SscVisualIdentityManager sscVisualIdentityManager = SscVisualIdentityManager.getInstance();
        // The identity is looked up with -1 as the icon id, keyed only by location and guide.
        SscVisualIdentity identity = sscVisualIdentityManager.getIdentity(chapter.getLocationId(), -1, chapter.getGuideId());
        boolean usingDefaultIdentity = sscVisualIdentityManager.isDefaultIdentity(identity);
        ColorManager colorManager = ColorManager.getInstance();

        // A recycled holder may still carry another item's pending request or drawable, so both
        // are cleared first.
        Glide.clear(holder.heroImage);
        holder.heroImage.setImageDrawable(null);

        // When the parent chapter's color is used, a preset non-zero primary is kept for default
        // identities; otherwise the identity's colors and icon replace it. Without that setting,
        // only the primary is reset to the default foreground color.
        if (colorManager.useSscParentChapterColor()){
            if (usingDefaultIdentity && getPrimaryColor() != 0){
                //use the pre set color e.g. the parent chapters color.
            } else {
                setPrimaryColor(identity.getFrontColor());
                setSecondaryColor(identity.getBackColor());
                holder.heroImage.setImageResource(identity.getIconResId());
                // Icons are centered without cropping, while identities without an icon crop their
                // resource.
                holder.heroImage.setScaleType(identity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
            }
        } else {
            setPrimaryColor(colorManager.getSscForegroundDefaultColor());
        }



        // The content bar uses the primary color at 80% alpha.
        holder.contentContainer.setBackgroundColor(ColorManager.getWithAlpha(getPrimaryColor(), 0.8f));

        holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
        // The secondary color here is either the identity's back color or the base value derived
        // from the primary.
        holder.imageLoadingIndicator.setBackgroundColor(getSecondaryColor());

        // The remote image loads only when a URL exists and either the identity is the default or
        // it has no icon, so an identity icon is never covered.
        if ((usingDefaultIdentity || !identity.hasIcon()) && !TextUtils.isEmpty(mMediaUrl)){
            Glide.clear(holder.heroImage);

            Glide.with(context)
                    .load(mMediaUrl)
                    .listener(new RequestListener<String, GlideDrawable>(){
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                            holder.heroImage.setBackgroundColor(getSecondaryColor());
                            // Returning false lets Glide continue its normal handling after the
                            // listener runs.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .animate(R.anim.fade_in)
                    .into(holder.heroImage);
        } else {
            holder.imageLoadingIndicator.setVisibility(View.INVISIBLE);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
        }

        holder.title.setText(chapter.getTitle());
    }

    @Override
    public boolean isRestricted() {
        // Only chapters with this one location id are restricted, and only while the guide is
        // restricted.
        return isGuideRestricted() && (getChapter().getLocationId() == 1000000112);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    public static class SscImageItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView heroImage;
        private View imageLoadingIndicator;
        private View contentContainer;
        private TextView title;
        private View restrictionOverlay;
        /**
         * The adapter registers the primary tap listener on this view.
         */
        final View primaryTapDetector;


        public SscImageItemViewHolder(View view) {
            super(view);
            heroImage = (ImageView) view.findViewById(R.id.SscImageItem_HeroImage);
            imageLoadingIndicator = view.findViewById(R.id.SscImageItem_ImageLoadingIndicator);
            contentContainer = view.findViewById(R.id.SscImageItem_ContentContainer);
            title = (TextView) view.findViewById(R.id.SscImageItem_Title);
            restrictionOverlay = view.findViewById(R.id.PreviewRestriction_SscOverlay);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
