/*
 * Holds the text view of an inflated text card, looked up once by its id so that binding need not
 * search the view tree again.
 */
package com.garsavex.activities.guide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

/**
 * ViewHolder for text cards.
 */
public final class TextCardViewHolder extends RecyclerView.ViewHolder {
    public final TextView mText;

    /**
     * @param itemView The inflated view.
     */
    public TextCardViewHolder(View itemView) {
        super(itemView);
        mText = (TextView) itemView.findViewById(R.id.text_card_text);
    }
}
