package com.garsavex.activities.guide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * ViewHolder for section header cards.
 */
public final class SectionHeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView mName;

    /**
     * @param itemView The inflated view.
     */
    public SectionHeaderViewHolder(View itemView) {
        super(itemView);
        // The item view itself is expected to be the TextView; any other layout root fails this
        // cast.
        mName = (TextView) itemView;
    }
}
