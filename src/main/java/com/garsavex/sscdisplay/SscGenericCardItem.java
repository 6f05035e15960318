/*
 * Card without a chapter, built either from a title, subtitle, two colors and an icon resource, or
 * from an SscVisualIdentity. Binding draws the icon tinted with the front color on the back color,
 * paints the content area in the front color, and hides the subtitle when it is empty. The getters
 * report the card's own colors in place of the base fields.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;

public class SscGenericCardItem extends SscDisplayItem<SscGenericCardItem.GenericCardItemViewHolder> {

    /**
     * These fields shadow the base title and subtitle, so getTitle() on this class returns the
     * base's empty string.
     */
    private final String mTitle;
    private final String mSubtitle;
    private final int mFrontColor;
    private final int mBackColor;
    private final int mIconResId;

    public SscGenericCardItem(String title, String subtitle, int frontColor, int backColor, int iconResId) {
        // With no chapter and the base title always empty, the base equals treats any two
        // instances of this class as equal.
        super(null, 0);
        mTitle = title;
        mSubtitle = subtitle;
        mFrontColor = frontColor;
        mBackColor = backColor;
        mIconResId = iconResId;
    }

    public SscGenericCardItem(SscVisualIdentity identity, String subtitle) {
        // The identity's name becomes the card title.
        this(identity.getName(), subtitle, identity.getFrontColor(), identity.getBackColor(), identity.getIconResId());
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_generic_card;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new GenericCardItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GenericCardItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.heroImage.setImageResource(mIconResId);
        holder.heroImage.setBackgroundColor(mBackColor);
        // The color filter tints the icon with the front color over the back-color background.
        holder.heroImage.setColorFilter(mFrontColor);

        holder.contentContainer.setBackgroundColor(mFrontColor);

        holder.title.setText(mTitle);
        // TextUtils.isEmpty covers both null and an empty string, and either one hides the
        // subtitle.
        if (!TextUtils.isEmpty(mSubtitle)){
            holder.subtitle.setText(mSubtitle);
            holder.subtitle.setVisibility(View.VISIBLE);
        } else {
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

    /**
     * Returns the card's own colors, because the base fields stay 0 here.
     */
    @Override
    public int getPrimaryColor() {
        return mFrontColor;
    }

    @Override
    public int getSecondaryColor() {
        return mBackColor;
    }

    public static class GenericCardItemViewHolder extends RecyclerView.ViewHolder{
        final ImageView heroImage;
        final View contentContainer;
        final TextView title;
        final TextView subtitle;
        final View primaryTapDetector;

        public GenericCardItemViewHolder(View view) {
            super(view);
            heroImage = (ImageView) view.findViewById(R.id.ssc_generic_card_hero_image);
            contentContainer = view.findViewById(R.id.ssc_generic_card_content_container);
            title = (TextView) view.findViewById(R.id.ssc_generic_card_title);
            subtitle = (TextView) view.findViewById(R.id.ssc_generic_card_subtitle);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
