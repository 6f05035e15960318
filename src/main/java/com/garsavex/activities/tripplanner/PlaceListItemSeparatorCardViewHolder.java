/*
 * Holds the title view of a separator card, looked up once so each bind only sets its text.
 */
package com.garsavex.activities.tripplanner;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;

public final class PlaceListItemSeparatorCardViewHolder extends RecyclerView.ViewHolder {
	public final TextView mTitle;

	public PlaceListItemSeparatorCardViewHolder(View itemView) {
		super(itemView);
		mTitle = (TextView) itemView.findViewById(R.id.place_list_item_separator_title);
	}
}
