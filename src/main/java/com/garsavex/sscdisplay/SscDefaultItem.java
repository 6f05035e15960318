package com.garsavex.sscdisplay;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.R;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.database.dao.FactDao;
import com.garsavex.database.dao.LocationMediaDao;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.LocationMedia;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;

public class SscDefaultItem extends SscDisplayItem<SscDefaultItem.SscDefaultItemViewHolder> {

    private String mImageUrl;
    /**
     * Author of the trip's first image media. It stays null for non-trips, for media without a URL
     * or author, and whenever the URL came from facts.
     */
    private String mCopyrightInfo;
    /**
     * Built on the first bind that shows the badge, then reused by later binds. It belongs to a
     * standalone MenuBuilder, not to a menu on screen.
     */
    private MenuItem mCopyrightMenuItem;

    public SscDefaultItem(ServerSideChapter chapter, int primaryColor) {
        super(chapter, primaryColor);

        Context context = AppState.getInstance().getApplicationContext();
        FactDao factDao;
        LocationMediaDao locationMediaDao;
        try {
            DatabaseHelper helper = DBHelperFactory.getHelper();
            locationMediaDao = helper.getLocationMediaDao();
            factDao = helper.getFactDao();
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not access facts to check for image: " + chapter, e);
            return;
        }

        if (chapter.isTrip()) {
            try {
                LocationMedia media = locationMediaDao.getFirstImageMedia(chapter);
                String mediaUrl = (media != null) ? media.getMediaUrl() : null;
                if (!TextUtils.isEmpty(mediaUrl)) {
                    mImageUrl = PhotoManager.getFormattedExternalImageUrl(context, mediaUrl, PhotoManager.getInstance().getStandardCardImageFormat());
                    String author = media.getMediaAuthor();
                    if (!TextUtils.isEmpty(author)) {
                        mCopyrightInfo = author;
                    }
                }
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not access location media to check for external image: " + chapter, e);
            }
        }

        // The fact lookup runs only while mImageUrl is still null: for non-trips, or for trips
        // whose media step found nothing or failed.
        if (mImageUrl == null) {
            Fact factWithImageUrl = null;
            Language language = chapter.getLanguage();

            try {
                factWithImageUrl = factDao.findFact(chapter, language, FactType.EXT_IMAGE_URL);
                mImageUrl = factWithImageUrl != null ? PhotoManager.getFormattedExternalImageUrl(context, factWithImageUrl.getValue(), PhotoManager.getInstance().getStandardCardImageFormat()) : null;
            } catch (SQLException e) {
                TwLog.w(getClass(), "Could not access facts to check for external image: " + chapter, e);
            }

            // we have no image url. maybe show first child image
            if (TextUtils.isEmpty(mImageUrl) && context.getResources().getBoolean(R.bool.use_first_child_image_if_card_has_no_image)) {
                // Same first-child walk as the trip-less path. Example: the chapter and its first
                // child have no image, the grandchild does, so it stops at depth 2. It ends when a
                // level has no child or any query fails.
                ServerSideChapter currentChild = chapter;
                int fallbackDepth = 0;

                while(true) {
                    fallbackDepth++;
                    TwLog.i(getClass(), "Attempting to retrieve image from first child at SSC depth: " + fallbackDepth);

                    try {
                        currentChild = DBHelperFactory.getHelper().getServerSideChapterDao().getFirstChild(currentChild);
                    } catch (SQLException e) {
                        TwLog.w(getClass(), "Could not access child chapters to check for first child!", e);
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
        return R.layout.ssc_default_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscDefaultItemViewHolder(view);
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
    public void onBindViewHolder(final SscDefaultItemViewHolder holder) {
        final Context context = holder.itemView.getContext().getApplicationContext();
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        // The identity is looked up on every bind here, not cached by the constructor.
        final ServerSideChapter chapter = getChapter();
        final SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
        final SscVisualIdentity sscVisualIdentity = visualIdentityManager.getIdentity(chapter.getLocationId(), chapter.getIconId(), chapter.getGuideId());
        final boolean isDefaultVisualIdentity = visualIdentityManager.isDefaultIdentity(sscVisualIdentity);

        // Cancels any load still pending for the previous item and drops its bitmap.
        Glide.clear(holder.heroImage);
        final ColorManager colorManager = ColorManager.getInstance();
        // Three cases. With parent-chapter colors off, primary becomes the default SSC foreground
        // color and no identity icon is set. Otherwise the identity is applied for a custom
        // identity, or for a default one while the primary color is still 0.
        if(!colorManager.useSscParentChapterColor()) {
            setPrimaryColor(colorManager.getSscForegroundDefaultColor());
        } else if (!isDefaultVisualIdentity || getPrimaryColor() == 0){
            // Front color becomes primary and back color becomes secondary.
            if (sscVisualIdentity.hasFrontColor() && sscVisualIdentity.hasBackColor()) {
                setPrimaryColor(sscVisualIdentity.getFrontColor());
                setSecondaryColor(sscVisualIdentity.getBackColor());
            } else if (sscVisualIdentity.hasIcon()) {
                // An icon without its own colors borrows from the current view's identity, then
                // from the parent view's, with the back color as primary. If neither qualifies,
                // the existing colors stay.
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

            holder.heroImage.setImageResource(sscVisualIdentity.getIconResId());
            // Only identities with an icon get the scale type and the multiply tint with the
            // primary color.
            if (sscVisualIdentity.hasIcon()) {
                holder.heroImage.setScaleType(sscVisualIdentity.hasIcon() ? ImageView.ScaleType.CENTER_INSIDE : ImageView.ScaleType.CENTER_CROP);
                holder.heroImage.setColorFilter(getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
            }
        }

        // Set synchronously; a focus color found later in onResourceReady replaces the content
        // background.
        holder.imageContainer.setBackgroundColor(getSecondaryColor());
        holder.contentContainer.setBackgroundColor(getPrimaryColor());

        // Example: a custom identity with an icon keeps its icon even when mImageUrl is set. A
        // default identity, or one without an icon, loads the URL when it is non-empty.
        if ((isDefaultVisualIdentity || !sscVisualIdentity.hasIcon()) && !TextUtils.isEmpty(mImageUrl)) {
            // Hidden again by whichever listener callback fires. Returning false lets Glide still
            // set the bitmap and play the fade-in.
            holder.imageLoadingIndicator.setVisibility(View.VISIBLE);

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
                    // setBackground needs API 16; older devices use the deprecated setter.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.imageContainer.setBackground(null);
                    } else {
                        holder.imageContainer.setBackgroundDrawable(null);
                    }

                    // Uses the identity captured at bind time. A zero focus color leaves the
                    // colors unchanged.
                    if (isDefaultVisualIdentity && colorManager.areDynamicColorsEnabled(getChapter())) {
                        final int focusColor = FocusColorExtractor.getFocusColor(resource);
                        if (focusColor != 0) {
                            SscDefaultItem.this.setPrimaryColor(focusColor);
                            holder.contentContainer.setBackgroundColor(focusColor);
                        }
                    }

                    return false;
                }
            }).animate(R.anim.fade_in).into(holder.heroImage);
        } else {
            // Nothing to load, so the indicator is hidden and the hero background takes the
            // secondary color.
            holder.imageLoadingIndicator.setVisibility(View.GONE);
            holder.heroImage.setBackgroundColor(getSecondaryColor());
        }

        holder.title.setText(chapter.getTitle());
        // The badge appears only when the trip media had an author.
        if (mCopyrightInfo != null) {
            if (mCopyrightMenuItem == null) {
                Context c = holder.itemView.getContext();
                Menu menu = new MenuBuilder(c);
                new MenuInflater(c).inflate(R.menu.menu_action_copyright, menu);
                mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
            }

            holder.copyrightInfo.setVisibility(View.VISIBLE);
            // A new listener is set on each bind, and it reads the holder's position when the
            // click happens, not when it is bound.
            holder.copyrightInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the holder is
                    // detached or pending removal, so the guard drops clicks at negative or
                    // out-of-range positions.
                    int position = holder.getAdapterPosition();
                    SscGridAdapter sscGridAdapter = getSscAdapter();
                    if (sscGridAdapter.isEmpty() || position < 0 || position >= sscGridAdapter.getItemCount()) {
                        return;
                    }

                    sscGridAdapter.notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
                }
            });
        }
        else {
            holder.copyrightInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Null when the card has no media author.
     */
    public String getCopyrightInfo() {
        return mCopyrightInfo;
    }

    /**
     * Looks up the card's child views once per inflated layout; the fields are final and reused on
     * every bind.
     */
    public static class SscDefaultItemViewHolder extends RecyclerView.ViewHolder {

        final View imageContainer;
        final ImageView heroImage;
        final View imageLoadingIndicator;
        final View contentContainer;
        final TextView title;
        final View copyrightInfo;
        final View primaryTapDetector;

        public SscDefaultItemViewHolder(View view) {
            super(view);

            imageContainer = view.findViewById(R.id.SscDefaultItem_ImageContainer);
            heroImage = (ImageView) view.findViewById(R.id.SscDefaultItem_HeroImage);
            imageLoadingIndicator = view.findViewById(R.id.SscDefaultItem_ImageLoadingIndicator);
            contentContainer = view.findViewById(R.id.SscDefaultItem_ContentContainer);
            title = (TextView) view.findViewById(R.id.SscDefaultItem_Title);
            copyrightInfo = view.findViewById(R.id.copyright_info);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
