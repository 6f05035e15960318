/*
 * Shows an upgrade promotion card for a guide, with no chapter. Each instance takes the next
 * number from a process-wide counter when it is created. That number selects which of three
 * standard slides decorates the card, so cards created in a row cycle through the slides.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.PreviewRestrictionInfoFragment;
import com.garsavex.models.Guide;

import java.util.concurrent.atomic.AtomicInteger;

public class SscUpgradeItem extends SscDisplayItem<SscUpgradeItem.SscUpgradeItemViewHolder> {
	/**
	 * Atomic, so items created on different threads still get distinct ordinals.
	 */
	private static final AtomicInteger CURRENT_ITEM = new AtomicInteger(0);
	
	private final int mOrdinal = CURRENT_ITEM.incrementAndGet();
	private final Guide mGuide;
	
	public SscUpgradeItem(Guide guide) {
		super(null, 0);
		mGuide = guide;
	}
	
	@Override
	public int getItemLayoutId() {
		return R.layout.ssc_upgrade_grid_item;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(View view) {
		return new SscUpgradeItemViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(SscUpgradeItemViewHolder holder) {
		getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
		View itemView = holder.itemView;
		// Maps the ordinal to slide 1, 2 or 3. For example, ordinals 1, 2 and 3 give slides 2, 3
		// and 1, and ordinal 4 gives slide 2 again.
		PreviewRestrictionInfoFragment.decorateStandardSlide(mOrdinal % 3 + 1, itemView, mGuide);
		// The title is always the upgrade button text, whatever slide was chosen.
		holder.title.setText(itemView.getContext().getString(R.string.data_mgmt_download_btn_upgrade));
		itemView.setTag(holder);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public boolean isHeader() {
		return false;
	}
	
	public static class SscUpgradeItemViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View primaryTapDetector;
		
		public SscUpgradeItemViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.PreviewRestrictionSlide_Title);
			primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
		}
	}
}
