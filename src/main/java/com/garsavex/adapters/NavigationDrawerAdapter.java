/*
 * Shows navigation items in one shared list-item layout through the base collection adapter,
 * setting each row's title and icon from the item's resource ids. A row shows its separator when
 * the position after it appears in the divider index list.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationItem;

import java.util.Collections;
import java.util.List;

public class NavigationDrawerAdapter extends BaseCollectionViewAdapter<NavigationItem, NavigationDrawerAdapter.NavigationItemViewHolder> {

    /**
     * Starts as an empty list so that contains() in onBindViewHolder works before any indices are
     * set.
     */
    private List<Integer> mSectionDividerIndices = Collections.emptyList();

    public NavigationDrawerAdapter(Activity context) {
        super(context);
    }

    @Override
    public NavigationItemViewHolder onCreateViewHolder(NavigationItem item, View view) {
        return new NavigationItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(int position, NavigationItem item, NavigationItemViewHolder holder) {
        // The separator belongs to the row before each divider index: with indices [3], the row at
        // position 2 shows its separator and every other row hides it.
        holder.separator.setVisibility(mSectionDividerIndices.contains(position + 1) ? View.VISIBLE : View.GONE);
        holder.title.setText(item.getTitleResId());
        holder.icon.setImageResource(item.getIconResId());
    }

    @Override
    public int getLayoutResId(NavigationItem item) {
        return R.layout.nav_drawer_list_item;
    }

    public static class NavigationItemViewHolder extends ViewHolder {
        private ImageView icon;
        private TextView title;
        private View separator;

        public NavigationItemViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(android.R.id.icon);
            this.title = (TextView) view.findViewById(android.R.id.text1);
            this.separator = view.findViewById(R.id.NavigationDrawer_separator);
        }
    }

    /**
     * A null argument is ignored, so the previous list, or the initial empty one, stays in use.
     */
    public void setSectionDividerIndices(List<Integer> sectionDividerIndices) {
        if (sectionDividerIndices != null) {
            mSectionDividerIndices = sectionDividerIndices;
        }
    }
}
