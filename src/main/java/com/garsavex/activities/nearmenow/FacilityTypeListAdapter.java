/*
 * Binds facility type items into collection rows, each showing the type's name, an icon, a
 * highlight when selected and an optional group header. An item that is selected shows a check
 * mark icon in place of its own icon. Icon taps all go to this adapter's single click handler,
 * which reads the row position from the icon's tag and passes it to the listener given at
 * construction. When an item is flagged for a selection change, its icon shrinks horizontally,
 * swaps image, then grows back.
 */
package com.garsavex.activities.nearmenow;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.adapters.BaseCollectionViewAdapter;
import com.garsavex.helpers.ColorManager;

class FacilityTypeListAdapter extends BaseCollectionViewAdapter<FacilityTypeListItem, FacilityTypeListAdapter.FacilityTypeListItemViewHolder> implements View.OnClickListener {

    /**
     * Serves as the length of each animation half and as the delay before the image swap, so the
     * swap lands as the shrink ends: shrink runs 0 to 150 ms, swap at 150 ms, grow runs 150 to 300
     * ms.
     */
    private static final int SELECTION_CHANGE_ANIMATION_DURATION = 150;
    private OnIconClickListener mOnIconClickListener;
    private Interpolator mInterpolator;
    private int mSelectedColor;
    private int mHeaderTextColor;

    FacilityTypeListAdapter(Activity activity, OnIconClickListener onIconClickListener) {
        super(activity);
        mOnIconClickListener = onIconClickListener;
        mInterpolator = new AccelerateDecelerateInterpolator();
        mSelectedColor = ContextCompat.getColor(activity, R.color.lightest_grey);
        // Header color is computed once here from the primary color by ColorManager.getDark rather
        // than on every bind.
        mHeaderTextColor = ColorManager.getDark(ContextCompat.getColor(activity, R.color.color_primary));
    }

    @Override
    public FacilityTypeListItemViewHolder onCreateViewHolder(FacilityTypeListItem item, View view) {
        return new FacilityTypeListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(int position, FacilityTypeListItem item , final FacilityTypeListItemViewHolder holder) {
        holder.mTypeName.setText(item.getTypeName());

        boolean isSelected = item.isSelected();
        // Color 0 is fully transparent, which clears a highlight left on a recycled row.
        holder.getItemRootView().setBackgroundColor(isSelected ? mSelectedColor : 0);

        final int iconResId;
        if (isSelected) {
            iconResId = R.drawable.ic_check_circle_accent;
        } else {
            iconResId = item.getIconResId();
        }

        // The position stored here is what onClick forwards; rebinding a recycled view overwrites
        // it.
        holder.mTypeIcon.setTag(position);
        holder.mTypeIcon.setOnClickListener(this);

        if (item.shouldAnimateSelectionChange()) {
            // The flag is cleared before animating so a later rebind of the same item sets the
            // image directly instead of replaying the flip.
            item.setAnimateSelectionChange(false);
            holder.mTypeIcon.animate()
                    .setInterpolator(mInterpolator)
                    .scaleX(0)
                    .setDuration(SELECTION_CHANGE_ANIMATION_DURATION)
                    .start();
            // The icon is swapped while scaled to zero, so the change is hidden mid-flip.
            holder.mTypeIcon.postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.mTypeIcon.setImageResource(iconResId);
                    holder.mTypeIcon.animate()
                            .setInterpolator(mInterpolator)
                            .scaleX(1)
                            .setDuration(SELECTION_CHANGE_ANIMATION_DURATION)
                            .start();
                }
            }, SELECTION_CHANGE_ANIMATION_DURATION);
        } else {
            holder.mTypeIcon.setImageResource(iconResId);
        }

        // Visibility is set in both branches because a recycled row may still show a previous
        // item's header.
        if (item.getTypeGroupName() == null) {
            holder.mTypeGroupName.setVisibility(View.GONE);
        } else {
            holder.mTypeGroupName.setText(item.getTypeGroupName());
            holder.mTypeGroupName.setTextColor(mHeaderTextColor);
            holder.mTypeGroupName.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps are dropped when no listener was given or the tag is not an Integer position.
        if (mOnIconClickListener != null && view.getTag() instanceof Integer) {
            mOnIconClickListener.onIconClick((Integer) view.getTag());
        }
    }

    @Override
    public int getLayoutResId(FacilityTypeListItem item) {
        return R.layout.facility_type_list_item;
    }

    interface OnIconClickListener {
        public void onIconClick(int position);
    }

    static final class FacilityTypeListItemViewHolder extends BaseCollectionViewAdapter.ViewHolder {
        private ImageView mTypeIcon;
        private TextView mTypeName;
        private TextView mTypeGroupName;

        FacilityTypeListItemViewHolder(View view) {
            super(view);
            mTypeIcon = (ImageView) view.findViewById(R.id.FacilityTypeListItem_TypeIcon);
            mTypeName = (TextView) view.findViewById(R.id.FacilityTypeListItem_TypeName);
            mTypeGroupName = (TextView) view.findViewById(R.id.FacilityTypeListItem_TypeGroupName);
        }
    }
}
