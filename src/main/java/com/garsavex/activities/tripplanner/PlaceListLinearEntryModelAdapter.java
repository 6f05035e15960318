/*
 * Binds each PlaceListLinearEntryModel to a single-layout row with a title and a round icon. The
 * icon shows a filled circle with a check when the row is selected and an empty ring otherwise,
 * tinted with the model's colour. The row area reports long clicks and primary clicks, and the
 * icon area reports icon clicks, through the base adapter's listen methods.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseRecyclerViewAdapter;

public class PlaceListLinearEntryModelAdapter
		extends BaseRecyclerViewAdapter<PlaceListLinearEntryModel, PlaceListLinearEntryModelAdapter.PlaceListLinearEntryModelViewHolder> {

	public PlaceListLinearEntryModelAdapter(Activity activity) {
		super(activity);
	}

	@Override
	public PlaceListLinearEntryModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final int viewResId = R.layout.place_list_linear_entry;
		return new PlaceListLinearEntryModelViewHolder(getLayoutInflater().inflate(viewResId, parent, false));
	}

	@Override
	public void onBindViewHolder(PlaceListLinearEntryModelViewHolder holder, int position) {
		final PlaceListLinearEntryModel model = getItem(position);

		// Listeners
		listenForItemLongClick(holder.mPrimaryActionSelector, holder);
		listenForItemPrimaryActionClick(holder.mPrimaryActionSelector, holder);
		listenForItemIconClick(holder.mIconSelector, holder);

		// Text
		holder.mTitle.setText(model.getTitle());

		// Icon
		holder.mIcon.setBackgroundResource(model.isSelected() ?
				R.drawable.bg_circle_tintable : R.drawable.bg_ring_tintable);
		// mutate gives this view its own drawable state, so the colour filter does not tint other
		// views loaded from the same background resource.
		holder.mIcon.getBackground().mutate().setColorFilter(model.getColor(), PorterDuff.Mode.MULTIPLY);
		// Setting empty when unselected clears a check mark left from the item a recycled holder
		// showed before.
		holder.mIcon.setImageResource(model.isSelected() ? R.drawable.ic_check_white_48dp : R.drawable.empty);
	}


	protected static class PlaceListLinearEntryModelViewHolder extends RecyclerView.ViewHolder {
		private View mPrimaryActionSelector;
		private View mIconSelector;
		private ImageView mIcon;
		private TextView mTitle;

		public PlaceListLinearEntryModelViewHolder(View itemView) {
			super(itemView);

			mPrimaryActionSelector = itemView.findViewById(R.id.PlaceListLinearEntry_PrimaryActionSelector);
			mIconSelector = itemView.findViewById(R.id.PlaceListLinearEntry_Icon_Selector);
			mIcon = (ImageView) itemView.findViewById(R.id.PlaceListLinearEntry_Icon);
			mTitle = (TextView) itemView.findViewById(R.id.PlaceListLinearEntry_Title);
		}
	}
}
