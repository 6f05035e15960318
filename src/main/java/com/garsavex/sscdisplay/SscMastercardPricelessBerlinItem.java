/*
 * Shows a title on a two-grey row with a grey-tinted icon. The title comes from the chapter's
 * localized description or, failing that, from the chapter title. Both colours are resolved from
 * resources on the first bind and kept in fields. getPrimaryColor reports the back colour, which
 * stays 0 until that first bind.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.sql.SQLException;

class SscMastercardPricelessBerlinItem extends
        SscDisplayItem<SscMastercardPricelessBerlinItem.SscMastercardPricelessBerlinItemViewHolder>
{
    private String mTitle;
    /**
     * Both colours stay 0 (Color.TRANSPARENT) until the first bind; that value marks them as not
     * yet loaded.
     */
    private int mFrontColor;
    private int mBackColor;

    SscMastercardPricelessBerlinItem(final ServerSideChapter chapter)
    {
        // Passes 0 as the primary colour; getPrimaryColor is overridden to return the resolved
        // back colour instead.
        super(chapter, 0);

        try
        {
            final Texts texts = chapter.getTexts(chapter.getLanguage());
            mTitle = texts.getDescription();

        } catch (final SQLException e)
        {
            // On a database error mTitle stays null, and the check below supplies the chapter
            // title.
            TwLog.e(getClass(),
                    "Could not access the LocationLanguage table to retrieve the description text!");
        }

        // A null, empty or whitespace-only description falls back to the chapter title; e.g. "  "
        // yields chapter.getTitle().
        mTitle = mTitle != null && !mTitle.trim().isEmpty()
                ? mTitle
                : chapter.getTitle();
    }

    @Override public int getItemLayoutId()
    {
        return R.layout.ssc_mastercard_priceless_berlin_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final View view)
    {
        return new SscMastercardPricelessBerlinItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SscMastercardPricelessBerlinItemViewHolder holder)
    {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        // The lookup is lazy because it needs a Context, which the bound view supplies; both
        // colours are set together, so one check covers both.
        if(mFrontColor == Color.TRANSPARENT)
        {
            final Context context = holder.itemView.getContext();
            mFrontColor = ContextCompat.getColor(context, R.color.mastercard_medium_gray);
            mBackColor = ContextCompat.getColor(context, R.color.mastercard_dark_gray);
        }

        holder.itemView.setBackgroundColor(mBackColor);
        // MULTIPLY scales each icon pixel by the medium grey, which tints the icon and keeps its
        // transparency.
        holder.icon.setColorFilter(mFrontColor, PorterDuff.Mode.MULTIPLY);
        holder.title.setText(mTitle);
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

    static final class SscMastercardPricelessBerlinItemViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final ImageView icon;

        final View primaryTapDetector;

        SscMastercardPricelessBerlinItemViewHolder(final View itemView)
        {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.title);
            icon = (ImageView) itemView.findViewById(R.id.priceless_city_icon);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
