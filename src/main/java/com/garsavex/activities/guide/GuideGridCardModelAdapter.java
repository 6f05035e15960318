/*
 * Binds a mixed list of grid card models to three kinds of RecyclerView rows: guide cards,
 * full-width section headers and full-width package notifications. getItemViewType maps each
 * model's class to a view type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder dispatches to a bind method for that type. Colors and badge drawables are
 * resolved once in the constructor. Each guide's look is then chosen by comparing its linked user
 * ID with mCurrentUserId, which callers supply through setCurrentUserId. newSpanSizeLookup gives
 * the GridLayoutManager span sizes keyed on the same view types.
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.database.GuideProductType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.api.ImageFormat;

/**
 * An adapter for the guide grid. Displays guide cards, section headers and package notifications.
 */
public class GuideGridCardModelAdapter extends BaseRecyclerViewAdapter<GuideGridCardModel, RecyclerView.ViewHolder> {

    /**
     * View type codes shared by getItemViewType, onCreateViewHolder, onBindViewHolder and the span
     * lookup. Each code corresponds to one model class and one layout.
     */
    private static final int VIEW_TYPE_GUIDE_CARD = 0;
    private static final int VIEW_TYPE_SECTION_HEADER = 1;
    private static final int VIEW_TYPE_PACKAGE_NOTIFICATION = 2;

    /**
     * The color to use for the card foreground when we don't have or don't use dynamic colors.
     */
    private final int mDefaultGuideForegroundColor;

    /**
     * The color to use for the card background when we don't have or don't use dynamic colors.
     */
    private final int mDefaultGuideBackgroundColor;

    /**
     * The color to use for the card text when we don't have or don't use dynamic colors.
     */
    private final int mDefaultGuideTextColor;

    /**
     * The foreground color to use for cards representing a downloaded guide.
     */
    private final int mUserGuideDownloadedForegroundColor;

    /**
     * The background color to use for cards representing a downloaded guide.
     */
    private final int mUserGuideDownloadedBackgroundColor;

    /**
     * The text color to use for cards representing an available guide.
     */
    private final int mUserGuideAvailableTextColor;

    /**
     * The text color to use for cards representing an unavailable guide.
     */
    private final int mUserGuideUnavailableTextColor;

    /**
     * The foreground color to use for cards representing an available (but not downloaded) guide.
     */
    private final int mUserGuideAvailableForegroundColor;

    /**
     * The background color to use for cards representing an available (but not downloaded) guide.
     */
    private final int mUserGuideAvailableBackgroundColor;

    /**
     * The foreground color to use for cards representing an unavailable guide.
     */
    private final int mUserGuideUnavailableForegroundColor;

    /**
     * The background color to use for cards representing an unavailable guide.
     */
    private final int mUserGuideUnavailableBackgroundColor;

    /**
     * The background color to use for a package notification that is displayed to the current user.
     */
    private final int mUserPackageNotificationBackgroundColor;

    /**
     * The text color to use for a package notification that is displayed to the current user.
     */
    private final int mUserPackageNotificationTextColor;

    /**
     * The background color to use for a package notification that is displayed to a user other than the current one.
     */
    private final int mOtherPackageNotificationBackgroundColor;

    /**
     * The text color to use for a package notification that is displayed to a user other than the current one.
     */
    private final int mOtherPackageNotificationTextColor;

    private final MenuItem mCopyrightMenuItem;

    /**
     * Image format used to build each guide's hero image path. It is read from PhotoManager once
     * per adapter.
     */
    private final ImageFormat mGuideHeroImageFormat = PhotoManager.getInstance().getStandardCardImageFormat();

    /**
     * Badge drawables. The two sync badges are tinted in the constructor; the update icon is used
     * as loaded.
     */
    private final Drawable mSyncOwnedByMe;
    private final Drawable mSyncOwnedByOthers;
    private final Drawable mUpdatePending;

    /**
     * User ID compared with each card's linked user ID. It stays 0 until setCurrentUserId is
     * called.
     */
    private long mCurrentUserId;

    /**
     * Resolves every palette color and badge once. Each background color is derived from its
     * foreground through ColorManager.getWithAlpha with 0.75.
     */
    public GuideGridCardModelAdapter(Activity activityContext) {
        super(activityContext);

        mDefaultGuideForegroundColor = ContextCompat.getColor(activityContext, R.color.guide_card_foreground_color_default);
        mDefaultGuideBackgroundColor = ColorManager.getWithAlpha(mDefaultGuideForegroundColor, 0.75f);
        mDefaultGuideTextColor = ContextCompat.getColor(activityContext, R.color.guide_card_text_color_default);

        mUserGuideDownloadedForegroundColor = ContextCompat.getColor(activityContext, R.color.color_accent);
        mUserGuideDownloadedBackgroundColor = ColorManager.getWithAlpha(mUserGuideDownloadedForegroundColor, 0.75f);
        mUserGuideAvailableTextColor = Color.WHITE;
        mUserGuideUnavailableTextColor = Color.WHITE;

        // The available foreground comes from ColorManager.mix of the accent color and medium
        // grey.
        mUserGuideAvailableForegroundColor = ColorManager.mix(mUserGuideDownloadedForegroundColor, ContextCompat.getColor(activityContext, R.color.medium_grey));
        mUserGuideAvailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideAvailableForegroundColor, 0.75f);

        mUserGuideUnavailableForegroundColor = ContextCompat.getColor(activityContext, R.color.medium_grey);
        mUserGuideUnavailableBackgroundColor = ColorManager.getWithAlpha(mUserGuideUnavailableForegroundColor, 0.75f);

        // Colors for the package notification cards:
        mUserPackageNotificationBackgroundColor = ContextCompat.getColor(activityContext, R.color.lightest_grey);
        mUserPackageNotificationTextColor = Color.BLACK;
        mOtherPackageNotificationBackgroundColor = ContextCompat.getColor(activityContext, R.color.medium_grey);
        mOtherPackageNotificationTextColor = ContextCompat.getColor(activityContext, R.color.darker_grey);

        // mutate() gives each badge its own drawable state, so tinting it with
        // setSelectorBackgroundColor does not alter other drawables loaded from the same resource.
        mSyncOwnedByMe = ContextCompat.getDrawable(activityContext, R.drawable.ic_sync_owned_by_me).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByMe, mUserGuideDownloadedForegroundColor);
        mSyncOwnedByOthers = ContextCompat.getDrawable(activityContext, R.drawable.ic_sync_owned_by_others).mutate();
        ViewHelper.setSelectorBackgroundColor(mSyncOwnedByOthers, mUserGuideUnavailableForegroundColor);
        mUpdatePending = ContextCompat.getDrawable(activityContext, R.drawable.ic_update_pending);

        // Declares item IDs stable so RecyclerView can match rows across data changes. The IDs
        // come from getItemId, which this class does not override.
        setHasStableIds(true);

        Menu menu = new MenuBuilder(activityContext);
        activityContext.getMenuInflater().inflate(R.menu.menu_action_copyright, menu);
        mCopyrightMenuItem = menu.findItem(R.id.action_copyright);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case VIEW_TYPE_GUIDE_CARD:
                viewHolder = new GuideCardViewHolder(getLayoutInflater().inflate(R.layout.guide_card, parent, false));
                break;

            case VIEW_TYPE_SECTION_HEADER:
                viewHolder = new SectionHeaderViewHolder(getLayoutInflater().inflate(R.layout.section_header, parent, false));
                break;

            case VIEW_TYPE_PACKAGE_NOTIFICATION:
                viewHolder = new PackageNotificationViewHolder(getLayoutInflater().inflate(R.layout.package_notification, parent, false));
                break;

            default:
                // Only the three codes returned by getItemViewType reach this switch.
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }

        return viewHolder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Uses the view type the holder was created with, so each holder cast below matches the
        // class inflated in onCreateViewHolder. The model at the position is cast to the matching
        // model class.
        int viewType = holder.getItemViewType();
        switch (viewType) {
            case VIEW_TYPE_GUIDE_CARD:
                onBindGuideHolder((GuideCardViewHolder) holder, (GuideCardModel) getItem(position));
                break;

            case VIEW_TYPE_SECTION_HEADER:
                onBindSectionHeaderHolder((SectionHeaderViewHolder) holder, (SectionHeaderCardModel) getItem(position));
                break;

            case VIEW_TYPE_PACKAGE_NOTIFICATION:
                onBindPackageNotificationHolder((PackageNotificationViewHolder) holder, (PackageNotificationCardModel) getItem(position));
                break;

            default:
                throw new IllegalArgumentException("Unknown view type: " + viewType);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Picks the view type from the model's runtime class. Any other GuideGridCardModel
        // implementation throws, so a new card kind needs a case here, in both switches above and
        // in the span lookup.
        GuideGridCardModel item = getItem(position);
        int viewType;
        if (item instanceof GuideCardModel) {
            viewType = VIEW_TYPE_GUIDE_CARD;
        } else if (item instanceof SectionHeaderCardModel) {
            viewType = VIEW_TYPE_SECTION_HEADER;
        } else if (item instanceof PackageNotificationCardModel) {
            viewType = VIEW_TYPE_PACKAGE_NOTIFICATION;
        } else {
            throw new IllegalArgumentException("Unhandled view type for model class: " + item.getClass().getSimpleName());
        }

        return viewType;
    }

    /**
     * Works out the title, colors, icons and overlay texts into locals, starting from the default
     * palette, and only then writes every view. The hero image then loads asynchronously and may
     * recolor the content container after this method returns.
     */
    public void onBindGuideHolder(final GuideCardViewHolder holder, GuideCardModel cardModel) {
        // Connects the card's tap area to the base adapter's primary action callback for this
        // holder.
        super.listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);

        final GuideDataModel guideModel = cardModel.getGuideDataModel();
        final long linkedUserId = guideModel.getLinkedUserId();
        final TransientGuide transientGuide = guideModel.getTransientGuide();
        final GuideProductType productType = guideModel.getProductType();
        boolean isDefault = false;

        int foregroundColor = mDefaultGuideForegroundColor;
        int backgroundColor = mDefaultGuideBackgroundColor;
        int textColor = mDefaultGuideTextColor;

        Drawable topRightIcon = null;
        Drawable topLeftIcon = null;
        String heroImageOverlayText = null;
        String messageOverlayText = null;
        String subtitleText = null;
        String titleText = guideModel.getName();

        // A linked user ID of -1 marks a default guide. Such a guide keeps the default palette and
        // is the only kind that can take a color extracted from its hero image. Example: with
        // mCurrentUserId 42, linked ID 7 takes the next branch, while linked IDs 0 and 42 fall
        // through to the state checks.
        if (linkedUserId == -1L) {
            isDefault = true;
        } else if (linkedUserId != mCurrentUserId && linkedUserId != 0L) {
            // The guide is linked to a different non-zero user, so it gets the unavailable
            // palette, the owned-by-others badge and no overlay message, whatever its state.
            topRightIcon = mSyncOwnedByOthers;
            foregroundColor = mUserGuideUnavailableForegroundColor;
            backgroundColor = mUserGuideUnavailableBackgroundColor;
            textColor = mUserGuideUnavailableTextColor;
        } else if (guideModel.isDeleted()) {
            // For own or unlinked guides, deletion is checked before download and availability.
            // The owned-by-me badge appears only when the linked ID is non-zero.
            foregroundColor = mUserGuideAvailableForegroundColor;
            backgroundColor = mUserGuideAvailableBackgroundColor;
            textColor = mUserGuideAvailableTextColor;
            messageOverlayText = getString(R.string.service_delete_done);

            if (linkedUserId != 0L) {
                topRightIcon = mSyncOwnedByMe;
            }
        } else if (guideModel.isDownloaded()) {
            // Downloaded guides use the accent palette. Unlike the other own-guide branches, the
            // badge here also requires isValue().
            foregroundColor = mUserGuideDownloadedForegroundColor;
            backgroundColor = mUserGuideDownloadedBackgroundColor;
            textColor = mUserGuideAvailableTextColor;

            if (linkedUserId != 0L && guideModel.isValue()) {
                topRightIcon = mSyncOwnedByMe;
            }
        } else if (guideModel.getTransientGuide() != null) {
            // Transient data exists but nothing is downloaded, so the card uses the available
            // palette and says it is not downloaded.
            foregroundColor = mUserGuideAvailableForegroundColor;
            backgroundColor = mUserGuideAvailableBackgroundColor;
            textColor = mUserGuideAvailableTextColor;
            messageOverlayText = StringUtils.capitalize(getString(R.string.common_not_downloaded));

            if (linkedUserId != 0L) {
                topRightIcon = mSyncOwnedByMe;
            }
        } else {
            // The guide is neither downloaded nor transient, so the card shows the
            // unavailable-in-language message.
            foregroundColor = mUserGuideUnavailableForegroundColor;
            backgroundColor = mUserGuideUnavailableBackgroundColor;
            textColor = mUserGuideUnavailableTextColor;
            messageOverlayText = getString(R.string.sync_unavailable_in_language_message);

            if (linkedUserId != 0L) {
                topRightIcon = mSyncOwnedByMe;
            }
        }

        // Applies only when transient guide data exists. Non-value guides show its discount text
        // on the hero image. Value guides show the update icon only when they are downloaded, a
        // major update exists, and comparing the last downloaded guide with that update returns
        // -1.
        if (transientGuide != null) {
            if (!guideModel.isValue()) {
                // Display preview mode discount to non-value users:
                heroImageOverlayText = transientGuide.getDiscountText();
            } else if (guideModel.isDownloaded() && transientGuide.hasMajorUpdate()
                    && guideModel.getLastDownloadedGuide().compareTo(transientGuide.getMajorUpdate()) == -1) {
                // There is a pending update that needs to be downloaded:
                topLeftIcon = mUpdatePending;
            }
        }

        // A subtitle is shown only when the product type is known. Non-value guides always read as
        // preview, whatever their type; otherwise PREMIUM reads as premium and every other type as
        // basic. Example: a non-value PREMIUM guide gets the preview label.
        if (productType != null) {
            String productTypeString = null;
            if (!guideModel.isValue()) {
                productTypeString = getString(R.string.guide_type_preview);
            } else {
                switch (productType) {
                    case PREMIUM:
                        productTypeString = getString(R.string.guide_type_premium);
                        break;

                    default:
                        productTypeString = getString(R.string.guide_type_basic);
                        break;
                }
            }

            // The chosen label is formatted into the billing choice title string.
            subtitleText = getString(R.string.billing_choice_title, productTypeString);
        }

        // Every view is written on each bind, and unused ones are hidden or cleared, because
        // holders are reused for other guides.
        holder.mContentContainer.setBackgroundColor(foregroundColor);
        holder.mImageContainer.setBackgroundColor(backgroundColor);

        holder.mTitle.setTextColor(textColor);
        holder.mTitle.setText(titleText);

        if (topRightIcon != null) {
            holder.mTopRightIcon.setVisibility(View.VISIBLE);
            holder.mTopRightIcon.setImageDrawable(topRightIcon);
        } else {
            // Clearing the drawable as well as hiding the view drops the previous guide's icon
            // from the reused view.
            holder.mTopRightIcon.setImageDrawable(null);
            holder.mTopRightIcon.setVisibility(View.GONE);
        }

        if (topLeftIcon != null) {
            holder.mTopLeftIcon.setVisibility(View.VISIBLE);
            holder.mTopLeftIcon.setImageDrawable(topLeftIcon);
        } else {
            holder.mTopLeftIcon.setImageDrawable(null);
            holder.mTopLeftIcon.setVisibility(View.GONE);
        }

        if (messageOverlayText != null) {
            holder.mMessageOverlayText.setVisibility(View.VISIBLE);
            holder.mMessageOverlayText.setText(messageOverlayText);
        } else {
            holder.mMessageOverlayText.setVisibility(View.GONE);
        }

        // An empty discount text hides the overlay just as null does.
        if (heroImageOverlayText != null && !heroImageOverlayText.isEmpty()) {
            holder.mHeroImageOverlayText.setVisibility(View.VISIBLE);
            holder.mHeroImageOverlayText.setText(heroImageOverlayText);
        } else {
            holder.mHeroImageOverlayText.setVisibility(View.GONE);
        }

        if (subtitleText != null) {
            holder.mSubtitle.setVisibility(View.VISIBLE);
            // The subtitle takes the same text color as the title.
            holder.mSubtitle.setTextColor(textColor);
            holder.mSubtitle.setText(subtitleText);
        } else {
            holder.mSubtitle.setVisibility(View.GONE);
        }

        // A final copy is needed because the anonymous Glide listener can only read effectively
        // final locals, and isDefault is reassigned above.
        final boolean finalIsDefault = isDefault;
        // The loading indicator stays visible until the request fails or succeeds; both callbacks
        // hide it.
        holder.mImageLoadingIndicator.setVisibility(View.VISIBLE);
        // Loads the guide's hero image, located by guide ID and the standard card format, as a
        // bitmap and fades it in when ready.
        Glide.with(getApplicationContext())
                .load(PhotoManager.getLocationImagePath(getApplicationContext(), guideModel.getGuideId(), mGuideHeroImageFormat))
                .asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                holder.mImageLoadingIndicator.setVisibility(View.INVISIBLE);

                // Returning false leaves the rest of the failure handling to Glide, such as
                // applying any error placeholder to the target.
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // Only default guides, and only when dynamic colors are enabled, replace the
                // content color with one taken from the loaded image. That color overrides the one
                // set during bind.
                if (finalIsDefault && ColorManager.getInstance().areDynamicColorsEnabled()) {
                    int dynamicColor = FocusColorExtractor.getFocusColor(resource);
                    // 0 means no focus color could be extracted
                    if (dynamicColor != 0) {
                        holder.mContentContainer.setBackgroundColor(dynamicColor);
                    }
                }
                holder.mImageLoadingIndicator.setVisibility(View.INVISIBLE);
                // Once the image has loaded, the translucent image container background is
                // replaced with the empty drawable.
                holder.mImageContainer.setBackgroundResource(R.drawable.empty);
                return false;
            }
        }).animate(R.anim.fade_in).into(holder.mHeroImage);

        holder.mCopyrightInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the row may have moved since it was
                // bound. getAdapterPosition returns -1 when the holder has no valid position,
                // which the bounds check rejects along with an emptied list.
                int position = holder.getAdapterPosition();
                if (!isEmpty() && position >= 0 && position < getItemCount()) {
                    notifyItemPopupMenuClicked(position, mCopyrightMenuItem);
                }
            }
        });
    }

    /**
     * A section header shows only its model's name.
     */
    public void onBindSectionHeaderHolder(SectionHeaderViewHolder holder, SectionHeaderCardModel cardModel) {
        holder.mName.setText(cardModel.getName());
    }

    /**
     * Shows the package notification text in one of two styles. The row is clickable only when it
     * is linked to another user.
     */
    public void onBindPackageNotificationHolder(PackageNotificationViewHolder holder, PackageNotificationCardModel cardModel) {
        PackageDataModel packageModel = cardModel.getPackageDataModel();
        holder.mMessage.setText(packageModel.getNotification());

        long linkedUserId = packageModel.getLinkedUserId();
        // Linked IDs -1, 0 and the current user's ID share the user style and are not clickable.
        // Example: with mCurrentUserId 42, linked ID 42 is inert, while linked ID 7 gets the grey
        // style and a click listener.
        if (linkedUserId == -1L || linkedUserId == 0L || mCurrentUserId == linkedUserId) {
            // Package notifications for these cases are always displayed with the same style.
            holder.mMessage.setBackgroundColor(mUserPackageNotificationBackgroundColor);
            holder.mMessage.setTextColor(mUserPackageNotificationTextColor);

            // Both calls are needed because a reused holder may still carry the listener from an
            // earlier bind for another user's package.
            holder.mPrimaryTapDetector.setOnClickListener(null);
            holder.mPrimaryTapDetector.setClickable(false);
        } else {
            holder.mMessage.setBackgroundColor(mOtherPackageNotificationBackgroundColor);
            holder.mMessage.setTextColor(mOtherPackageNotificationTextColor);
            super.listenForItemPrimaryActionClick(holder.mPrimaryTapDetector, holder);
        }
    }

    /**
     * Only stores the ID. Cards already on screen keep their styling until they are bound again.
     */
    public void setCurrentUserId(long currentUserId) {
        mCurrentUserId = currentUserId;
    }

    /**
     * Builds a span lookup in which section headers and package notifications take numCards spans
     * and guide cards take one. numCards is used as the full-row width.
     */
    public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int numCards) {
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanSize = 1;
                // Positions outside the adapter's range fall back to a span of 1 without calling
                // getItemViewType.
                if (position >= 0 && position < getItemCount()) {
                    int viewType = getItemViewType(position);
                    switch (viewType) {
                        case VIEW_TYPE_SECTION_HEADER:
                        case VIEW_TYPE_PACKAGE_NOTIFICATION:
                            spanSize = numCards;
                            break;

                        case VIEW_TYPE_GUIDE_CARD:
                            spanSize = 1;
                            break;
                    }
                }
                return spanSize;
            }
        };
        // Turns on GridLayoutManager's span-index cache, so span indices are reused rather than
        // recomputed for each position.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        return spanSizeLookup;
    }

    /**
     * Holds the guide card's views. They are looked up once when the card is inflated, so binds
     * avoid repeated findViewById calls.
     */
    private static final class GuideCardViewHolder extends RecyclerView.ViewHolder {

        public final View mImageContainer;
        public final ImageView mHeroImage;
        public final ImageView mTopRightIcon;
        public final ImageView mTopLeftIcon;
        public final TextView mHeroImageOverlayText;
        public final View mImageLoadingIndicator;

        public final View mContentContainer;
        public final TextView mTitle;
        public final TextView mSubtitle;

        private final TextView mMessageOverlayText;

        private final View mPrimaryTapDetector;

        private final View mCopyrightInfo;

        public GuideCardViewHolder(View view) {
            super(view);

            mImageContainer = view.findViewById(R.id.GuideGridItem_ImageContainer);
            mHeroImage = (ImageView) view.findViewById(R.id.GuideGridItem_HeroImage);
            mTopRightIcon = (ImageView) view.findViewById(R.id.GuideGridItem_TopRightIcon);
            mTopLeftIcon = (ImageView) view.findViewById(R.id.GuideGridItem_TopLeftIcon);
            mHeroImageOverlayText = (TextView) view.findViewById(R.id.GuideGridItem_HeroImageOverlayTextRight);
            mImageLoadingIndicator = view.findViewById(R.id.GuideGridItem_ImageLoadingIndicator);

            mContentContainer = view.findViewById(R.id.GuideGridItem_ContentContainer);
            mTitle = (TextView) view.findViewById(R.id.GuideGridItem_Title);
            mSubtitle = (TextView) view.findViewById(R.id.GuideGridItem_Subtitle);

            mMessageOverlayText = (TextView) view.findViewById(R.id.GuideGridItem_MessageOverlay);
            mCopyrightInfo = view.findViewById(R.id.copyright_info);

            mPrimaryTapDetector = view.findViewById(R.id.GuideGridItem_PrimaryTapDetector);
        }
    }

    /**
     * Holds the notification text and the tap area. The tap area is enabled only for packages
     * linked to another user.
     */
    private static final class PackageNotificationViewHolder extends RecyclerView.ViewHolder {
        private TextView mMessage;
        private View mPrimaryTapDetector;

        public PackageNotificationViewHolder(View view) {
            super(view);

            mMessage = (TextView) view.findViewById(R.id.package_notification_message);
            mPrimaryTapDetector = view.findViewById(R.id.package_notification_primary_tap_detector);
        }
    }
}
