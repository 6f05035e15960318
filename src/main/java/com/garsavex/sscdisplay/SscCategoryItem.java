/*
 * Builds a grid card for a server-side chapter and binds it to a recycled view holder. The
 * constructor looks up the chapter's visual identity once. Only when that identity is the default
 * one does it search the fact table for an external image URL, optionally walking down through
 * first children until one has an image. onBindViewHolder then does one of three things: tints the
 * identity icon, loads the URL through Glide with a loading indicator and optional dynamic color,
 * or shows a plain colored box. It then fills in the title and subtitle. setSubtitle and
 * setApplyIconColor only change what the next bind shows.
 */
package com.garsavex.sscdisplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.FactDao;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;

public class SscCategoryItem extends SscDisplayItem<SscCategoryItem.SscCategoryItemViewHolder> {

    /**
     * Formatted card-image URL for this chapter or a first-child descendant. It stays null when
     * the identity is not the default one, when no fact exists, or when a database error ends the
     * lookup early.
     */
    private String mImageUrl;
    /**
     * Decided once in the constructor, and used only when no explicit subtitle has been set.
     */
    private boolean mShowChildCount;
    private boolean mIsDefaultVisualIdentity;
    private SscVisualIdentity mSscVisualIdentity;
    /**
     * When true, the identity icon is multiplied by the primary color. When false, any filter left
     * on a reused view is cleared.
     */
    private boolean mApplyIconColor;
    /**
     * Trimmed text from setSubtitle; when non-null it wins over the child count.
     */
    private String mSubtitle;

    public SscCategoryItem(ServerSideChapter chapter, int primaryColor) {
        this(chapter, primaryColor, true);
    }

    /**
     * All database lookups run here, on the constructing thread, so binding only reads the cached
     * fields.
     */
    public SscCategoryItem(ServerSideChapter chapter, int primaryColor, boolean applyIconColor) {
        super(chapter, primaryColor);
        mApplyIconColor = applyIconColor;

        // The check comes after super has already received the chapter, but before any chapter
        // method is called.
        if (chapter == null) {
            throw new IllegalArgumentException("Cannot create a SscCategoryItem with a null chapter!");
        }

        Context context = AppState.getInstance().getApplicationContext();
        Language language = chapter.getLanguage();

        // The count subtitle is used only for category list items that have child POIs.
        mShowChildCount = chapter.isCategoryListItem() && (chapter.hasChildPois());

        final SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
        mSscVisualIdentity = visualIdentityManager.getIdentity(chapter.getLocationId(), chapter.getIconId(), chapter.getGuideId());

        // A custom identity shows its icon instead of a photo, so the image lookup below runs only
        // for the default identity.
        mIsDefaultVisualIdentity = visualIdentityManager.isDefaultIdentity(mSscVisualIdentity);
        if (mIsDefaultVisualIdentity) {
            Fact factWithImageUrl = null;
            FactDao factDao;
            try {
                // Without the DAO nothing can be looked up, so the constructor returns and the
                // card binds as a plain colored box.
                factDao = DBHelperFactory.getHelper().getFactDao();
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not access facts to check for external image: " + chapter, e);
                return;
            }

            // A failed query here is only logged, so the first-child fallback below can still run.
            try {
                factWithImageUrl = factDao.findFact(chapter, language, FactType.EXT_IMAGE_URL);
                mImageUrl = factWithImageUrl != null ? PhotoManager.getFormattedExternalImageUrl(context, factWithImageUrl.getValue(), PhotoManager.getInstance().getStandardCardImageFormat()) : null;
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not access facts to check for external image: " + chapter, e);
            }

            // we have no image url. maybe show first child image
            if (TextUtils.isEmpty(mImageUrl) && context.getResources().getBoolean(R.bool.use_first_child_image_if_card_has_no_image)) {
                // Walks down one first child per pass: chapter, then its first child, then that
                // child's first child. Example: if neither the chapter nor its first child has an
                // image but the grandchild does, the loop stops at depth 2 with the grandchild's
                // URL. It ends with no image when a level has no child or any query fails.
                ServerSideChapter currentChild = chapter;
                int fallbackDepth = 0;

                while(true) {
                    fallbackDepth++;
                    TwLog.i(getClass(), "Attempting to retrieve image from first child at SSC depth: " + fallbackDepth);

                    try {
                        currentChild = DBHelperFactory.getHelper().getServerSideChapterDao().getFirstChild(currentChild);
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access child chapters to check for first child!", e);
                        // Returning from the constructor leaves mImageUrl null, so the card binds
                        // without a photo.
                        return;
                    }

                    if (currentChild == null) {
                        TwLog.i(getClass(), "No more descendants at depth " + fallbackDepth + ". Aborting image retrieval!");
                        return; // no more child chapters
                    }

                    try {
                        factWithImageUrl = factDao.findFact(currentChild, language, FactType.EXT_IMAGE_URL);
                        mImageUrl = factWithImageUrl != null ? PhotoManager.getFormattedExternalImageUrl(context, factWithImageUrl.getValue(), PhotoManager.getInstance().getStandardCardImageFormat()) : null;
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access facts to check for external image: " + currentChild, e);
                        return;
                    }

                    // An empty formatted URL counts as missing, so the search goes one level
                    // deeper.
                    if (!TextUtils.isEmpty(mImageUrl)) {
                        TwLog.i(getClass(), "Found image from first child at depth " + fallbackDepth + "!");
                        break;
                    }
                }
            }
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_category_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscCategoryItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscCategoryItemViewHolder holder) {
        // Re-registered on every bind because the holder may have been bound to another item
        // before.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        final Context context = holder.itemView.getContext().getApplicationContext();

        // Clearing first cancels a Glide load left from an earlier binding of this holder, so it
        // cannot replace the icon when it finishes.
        if (!mIsDefaultVisualIdentity) {
            Glide.clear(holder.heroImage);
            holder.imageLoadingIndicator.setVisibility(View.GONE);
            holder.heroImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            // An identity with both colors uses its front color as primary and its back color as
            // secondary.
            if (mSscVisualIdentity.hasFrontColor() && mSscVisualIdentity.hasBackColor()) {
                setPrimaryColor(mSscVisualIdentity.getFrontColor());
                setSecondaryColor(mSscVisualIdentity.getBackColor());
            } else if (mSscVisualIdentity.hasIcon()) {
                ServerSideChapter chapter = getChapter();
                final SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
                SscVisualIdentity sscVisualIdentityParent = visualIdentityManager.getIdentity(chapter.getCurrentViewId(),  0, chapter.getGuideId());
                // fall back to the parent view's identity
                if (visualIdentityManager.isDefaultIdentity(sscVisualIdentityParent)) {
                    sscVisualIdentityParent = visualIdentityManager.getIdentity(chapter.getParentViewId(),  0, chapter.getGuideId());
                }

                if (!visualIdentityManager.isDefaultIdentity(sscVisualIdentityParent) && sscVisualIdentityParent.hasBackColor() && sscVisualIdentityParent.hasFrontColor()) {
                    setPrimaryColor(sscVisualIdentityParent.getBackColor());
                    setSecondaryColor(sscVisualIdentityParent.getFrontColor());
                }
            }

            holder.heroImage.setImageResource(mSscVisualIdentity.getIconResId());
            if (mApplyIconColor) {
                holder.heroImage.setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
            } else {
                holder.heroImage.clearColorFilter();
            }
        }
        else if (!TextUtils.isEmpty(mImageUrl)) {
            holder.imageLoadingIndicator.setVisibility(View.VISIBLE);
            holder.heroImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            Glide.clear(holder.heroImage);
            Glide.with(context).load(mImageUrl).asBitmap().listener(new RequestListener<String, Bitmap>() {
                @Override
                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                    holder.imageLoadingIndicator.setVisibility(View.GONE);
                    return false;
                }

                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                    holder.imageLoadingIndicator.setVisibility(View.GONE);
                    // setBackground needs API 16; older devices use the deprecated setter, which
                    // does the same thing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.heroImage.setBackground(null);
                    } else {
                        holder.heroImage.setBackgroundDrawable(null);
                    }

                    if (mIsDefaultVisualIdentity && ColorManager.getInstance().areDynamicColorsEnabled(getChapter())) {
                        // A zero focus color leaves the current colors alone. Otherwise it becomes
                        // the primary color and the content background.
                        final int focusColor = FocusColorExtractor.getFocusColor(resource);
                        if (focusColor != 0) {
                            SscCategoryItem.this.setPrimaryColor(focusColor);
                            holder.contentContainer.setBackgroundColor(focusColor);
                        }
                    }

                    return false;
                }
            }).animate(R.anim.fade_in).into(holder.heroImage);
        } else {
            // No photo and no custom identity: the pending load and the drawable are dropped so a
            // recycled view shows no stale image.
            Glide.clear(holder.heroImage);
            holder.heroImage.setImageDrawable(null);
            holder.imageLoadingIndicator.setVisibility(View.GONE);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
        }

        // These run synchronously, right after a load is started, so a focus color arriving later
        // in onResourceReady replaces this content background.
        holder.contentContainer.setBackgroundColor(getPrimaryColor());
        holder.heroImage.setBackgroundColor(getSecondaryColor());

        holder.title.setText(getChapter().getTitle());

        // Priority: explicit subtitle, then child count, then hidden.
        if (mSubtitle != null) {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(mSubtitle);
        }
        else if (mShowChildCount) {
            holder.subtitle.setVisibility(View.VISIBLE);
            // Example: a count of 1 uses the singular string; 0 or 3 use the plural string with
            // the number filled in.
            final int childCount = getChapter().getPossibleChildCount();
            holder.subtitle.setText(childCount == 1 ?
                    context.getString(R.string.common_location_count_single) :
                    context.getString(R.string.common_location_count_multiple, childCount));
        }
        else {
            holder.subtitle.setVisibility(View.GONE);
        }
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
    public void setSubtitle(String subtitle) {
        // Null stays null. Whitespace-only input becomes an empty string, which still counts as
        // set and shows an empty subtitle instead of the child count.
        mSubtitle = subtitle == null ? subtitle : subtitle.trim();
    }

    public void setApplyIconColor(boolean applyIconColor) {
        mApplyIconColor = applyIconColor;
    }

    /**
     * Looks up the card's child views once per inflated layout so that each bind reuses them.
     */
    public static class SscCategoryItemViewHolder extends RecyclerView.ViewHolder {

        View primaryTapDetector;
        private View imageContainer;
        private ImageView heroImage;
        private View imageLoadingIndicator;
        View contentContainer;
        TextView title;
        TextView subtitle;

        public SscCategoryItemViewHolder(View view) {
            super(view);

            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
            imageContainer = view.findViewById(R.id.SscCategoryItem_ImageContainer);
            heroImage = (ImageView) view.findViewById(R.id.SscCategoryItem_HeroImage);
            imageLoadingIndicator = view.findViewById(R.id.SscCategoryItem_ImageLoadingIndicator);

            contentContainer = view.findViewById(R.id.SscCategoryItem_ContentContainer);
            title = (TextView) view.findViewById(R.id.SscCategoryItem_Title);
            subtitle = (TextView) view.findViewById(R.id.SscCategoryItem_Subtitle);
        }
    }
}
