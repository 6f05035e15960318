/*
 * Shows FacilityListItem values in rows built from one layout, each with a holder that keeps four
 * text views. getLayoutResId and onCreateViewHolder set up a row, and onBindViewHolder fills it
 * from an item. The formatter passed to the constructor renders both the distance and the range
 * header in meters. Where an item's value is zero or its description is empty, the matching view
 * is hidden instead of showing a blank or zero value.
 */
package com.garsavex.activities.nearmenow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;

public class FacilityListAdapter extends BaseCollectionViewAdapter<FacilityListItem, FacilityListAdapter.FacilityListItemViewHolder> {
    private DistanceFormatter mDistanceFormatter;

    public FacilityListAdapter(Activity context, DistanceFormatter distanceFormatter) {
        super(context);
        mDistanceFormatter = distanceFormatter;
    }

    @Override
    public FacilityListItemViewHolder onCreateViewHolder(FacilityListItem item, View view) {
        return new FacilityListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(int position, FacilityListItem item, FacilityListItemViewHolder holder) {
        holder.mFacilityName.setText(item.getFacilityName());
        // Format distance string and hide it if no distance has been calculated
        if (item.getDistance() == 0) {
            holder.mDistance.setVisibility(View.GONE);
        } else {
            holder.mDistance.setText(mDistanceFormatter.format(item.getDistance(), DistanceUnit.METERS));
            holder.mDistance.setVisibility(View.VISIBLE);
        }

        // A zero threshold means this item has no header. Otherwise the common_further_than string
        // is built around the formatted threshold, so a threshold of 500 gives a header made from
        // 500 meters.
        if (item.getRangeThreshold() == 0) {
            holder.mRangeThresholdHeader.setVisibility(View.GONE);
        } else {
            holder.mRangeThresholdHeader.setVisibility(View.VISIBLE);
            holder.mRangeThresholdHeader.setText(getString(R.string.common_further_than, mDistanceFormatter.format(item.getRangeThreshold(), DistanceUnit.METERS)));
        }

        // TextUtils.isEmpty counts both a null and an empty description as missing, so either one
        // hides the description view.
        if (TextUtils.isEmpty(item.getFacilityDescription())) {
            holder.mFacilityDescription.setVisibility(View.GONE);
        } else {
            holder.mFacilityDescription.setVisibility(View.VISIBLE);
            holder.mFacilityDescription.setText(item.getFacilityDescription());
        }
    }

    @Override
    public int getLayoutResId(FacilityListItem item) {
        return R.layout.facility_list_item;
    }

    /**
     * Finds the four text views once, when the holder is built, so binding only sets text and
     * visibility on stored references.
     */
    static final class FacilityListItemViewHolder extends ViewHolder {
        private TextView mFacilityName;
        private TextView mFacilityDescription;
        private TextView mDistance;
        private TextView mRangeThresholdHeader;

        public FacilityListItemViewHolder(View view) {
            super(view);
            mFacilityName = (TextView) view.findViewById(R.id.FacilityListItem_FacilityName);
            mFacilityDescription = (TextView) view.findViewById(R.id.FacilityListItem_FacilityDescription);
            mDistance = (TextView) view.findViewById(R.id.FacilityListItem_Distance);
            mRangeThresholdHeader = (TextView) view.findViewById(R.id.FacilityListItem_RangeThresholdHeader);
        }
    }
}
