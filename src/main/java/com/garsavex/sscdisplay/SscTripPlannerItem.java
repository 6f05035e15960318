/*
 * Shows a fixed trip-planner card that has no server chapter: it passes a null chapter and front
 * color 0 to the parent. Its title, suitcase icon and two colors come from app resources. The
 * colors are resolved on the first bind and reported through the getPrimaryColor and
 * getSecondaryColor overrides, so both read 0 until the card has been bound once.
 */
package com.garsavex.sscdisplay;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

public class SscTripPlannerItem extends SscDisplayItem<SscTripPlannerItem.SscTripPlannerItemViewHolder> {
	/**
	 * Resource ids, not color values. They are resolved through Resources when the card is bound.
	 */
	public static final int FRONT_COLOR = R.color.trip_planner_card_front;
	public static final int BACK_COLOR = R.color.trip_planner_card_back;
	private int mFrontColor;
	private int mBackColor;
	
	public SscTripPlannerItem() {
		//TODO XXX create fake container with title and colors
		this(null, 0);
	}
	
	private SscTripPlannerItem(ServerSideChapter chapter, int frontColor) {
		super(chapter, frontColor);
	}
	
	@Override
	public int getItemLayoutId() {
		return R.layout.ssc_trip_planner_item;
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(View view) {
		return new SscTripPlannerItemViewHolder(view);
	}
	
	@Override
	public void onBindViewHolder(SscTripPlannerItemViewHolder holder) {
		getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
		final Resources resources = holder.itemView.getResources();
		// Zero marks the colors as not yet loaded. If the front resource itself resolved to 0, the
		// lookup would simply repeat on each bind.
		if( mFrontColor == 0 ) {
			//resolve the card colors lazily on first bind
			mFrontColor = resources.getColor(FRONT_COLOR);
			mBackColor = resources.getColor(BACK_COLOR);
		}
		
		holder.heroImage.setImageResource(R.drawable.ic_tw_suitcase_white);
		holder.heroImage.setBackgroundColor(mBackColor);
		// The color filter tints the white suitcase with the front color over the back-color
		// background.
		holder.heroImage.setColorFilter(mFrontColor);
		holder.contentContainer.setBackgroundColor(mFrontColor);
		String myPlanTitle = resources.getString(R.string.trip_planner_title);
		holder.title.setText(myPlanTitle);
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public boolean isHeader() {
		return false;
	}
	
	@Override
	public int getPrimaryColor() {
		// Returns the resolved colors instead of the parent's value, which is 0 for this card.
		return mFrontColor;
	}
	
	@Override
	public int getSecondaryColor() {
		return mBackColor;
	}
	
	/**
	 * A plain holder rather than the default item holder, with ids of its own for the image,
	 * content, title and tap views.
	 */
	public static class SscTripPlannerItemViewHolder extends RecyclerView.ViewHolder {
		final ImageView heroImage;
		final View contentContainer;
		final TextView title;
		final View primaryTapDetector;
		
		public SscTripPlannerItemViewHolder(View itemView) {
			super(itemView);
			heroImage = (ImageView) itemView.findViewById(R.id.SscTripPlannerItem_HeroImage);
			contentContainer = itemView.findViewById(R.id.SscTripPlannerItem_ContentContainer);
			title = (TextView) itemView.findViewById(R.id.SscTripPlannerItem_Title);
			primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
		}
	}
}
