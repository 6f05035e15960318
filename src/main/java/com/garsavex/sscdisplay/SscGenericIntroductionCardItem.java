/*
 * Full-width header card with a title, a text and one background color, and no chapter. Both color
 * getters return that background, and binding paints the container with it before setting the two
 * texts.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

public class SscGenericIntroductionCardItem extends SscDisplayItem<SscGenericIntroductionCardItem.GenericIntroductionCardItemViewHolder> {

    /**
     * These fields shadow the base title and subtitle, so the base getters do not return them.
     */
    private final String mTitle;
    private final String mSubtitle;
    private final int mBackColor;

    public SscGenericIntroductionCardItem(String title, String subtitle, int backColor) {
        super(null, 0);
        mTitle = title;
        mSubtitle = subtitle;
        mBackColor = backColor;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_generic_introduction_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new GenericIntroductionCardItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(GenericIntroductionCardItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.contentContainer.setBackgroundColor(mBackColor);

        holder.title.setText(mTitle);
        // The subtitle goes into the text view with no empty check; a null value shows empty text.
        holder.text.setText(mSubtitle);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getPrimaryColor() {
        return mBackColor;
    }

    /**
     * Primary and secondary colors are the same, so derived styling uses one color.
     */
    @Override
    public int getSecondaryColor() {
        return mBackColor;
    }

    /**
     * Spans the full row width as a header.
     */
    @Override
    public int getSpanCount(int maxSpanCount) {
        return maxSpanCount;
    }

    public static class GenericIntroductionCardItemViewHolder extends RecyclerView.ViewHolder{
        final View contentContainer;
        final TextView title;
        final TextView text;
        final View primaryTapDetector;

        public GenericIntroductionCardItemViewHolder(View view) {
            super(view);
            contentContainer = view.findViewById(R.id.ssc_generic_introduction_card_content_container);
            title = (TextView) view.findViewById(R.id.ssc_generic_introduction_card_title);
            text = (TextView) view.findViewById(R.id.ssc_generic_introduction_card_text);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
