/*
 * Shows a chapter as a dark-grey row with a title and an icon. The icon is chosen by the shared
 * visual-identity registry from the chapter's location, icon and guide ids. The identity is
 * fetched once in the constructor. The background colour is resolved from resources on the first
 * bind and then reused, and getPrimaryColor returns 0 until that bind.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

class SscMastercardPricelessCityCategoryItem
        extends SscDisplayItem<SscMastercardPricelessCityCategoryItem
        .SscMastercardPricelessCityCategoryItemViewHolder>
{
    /**
     * Stays 0 (Color.TRANSPARENT) until the first bind loads the dark grey.
     */
    private int mBackColor;
    private SscVisualIdentity mIdentity;

    SscMastercardPricelessCityCategoryItem(final ServerSideChapter chapter)
    {
        super(chapter, 0);

        // Looked up once per item; onBindViewHolder reads its icon resource on every bind.
        mIdentity = SscVisualIdentityManager.getInstance().getIdentity(chapter.getLocationId(),
            chapter.getIconId(), chapter.getGuideId());
    }

    @Override
    public int getItemLayoutId()
    {
        return R.layout.ssc_mastercard_priceless_city_category_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view)
    {
        return new SscMastercardPricelessCityCategoryItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscMastercardPricelessCityCategoryItemViewHolder holder)
    {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        // Resolved lazily because the colour resource needs a Context, which the bound view
        // provides.
        if(mBackColor == Color.TRANSPARENT)
        {
            Context context = holder.itemView.getContext();
            mBackColor = ContextCompat.getColor(context, R.color.mastercard_dark_gray);
        }

        holder.itemView.setBackgroundColor(mBackColor);
        holder.icon.setImageResource(mIdentity.getIconResId());
        // The title is read from the chapter on each bind rather than cached in a field.
        holder.title.setText(getChapter().getTitle());
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }

    @Override
    public boolean isHeader()
    {
        return false;
    }

    @Override
    public int getPrimaryColor()
    {
        return mBackColor;
    }

    static final class SscMastercardPricelessCityCategoryItemViewHolder
            extends RecyclerView.ViewHolder
    {
        final TextView title;
        final ImageView icon;

        final View primaryTapDetector;

        SscMastercardPricelessCityCategoryItemViewHolder(final View itemView)
        {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
