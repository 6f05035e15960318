/*
 * Caches the date range card's text view, found once when the holder is created, so binding a row
 * needs no view lookup.
 */
package com.garsavex.activities.tripplanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

class PlaceListDateRangeCardViewHolder extends RecyclerView.ViewHolder
{
    final TextView text;

    PlaceListDateRangeCardViewHolder(View view)
    {
        super(view);

        text = (TextView) view.findViewById(R.id.place_list_date_range_card_text);
    }
}
