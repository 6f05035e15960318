/*
 * A full-width header row in an SSC list that hosts one FilterItemContainerView for sorting, when
 * any sort values exist, followed by one per filter container. The child views are inflated only
 * on the first bind, each wired with the shared decorator and with this object as its change
 * listener. Later binds only push the stored sort option into the sort view. When any child
 * changes its selection, all filter containers and the current sort option go to the outer
 * listener, whose answer decides whether the child keeps the change.
 */
package com.garsavex.view.filtering;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SscSortOption;
import com.garsavex.sscdisplay.SscDisplayItem;

import java.util.List;

/**
 * Filter item for SSC content. Contains filters options and sorting.
 */

public class SscFiltersItem extends SscDisplayItem<SscFiltersItem.SscFiltersViewHolder> implements
        FilterItemContainerView.OnFilterItemChangedListener {

    /**
     * Returning false rejects the change, and the child view that changed then reverts.
     */
    public interface OnOptionsChangedListener {
        boolean onFilterOptionsChanged(List<SSCFilterItemContainer> filterOptions,
                                       SscSortOption sortOption);
    }


    /**
     * Marks the sort view so that later binds can find it among the filter views.
     */
    private static final String TAG_SORT_ITEM = "TAG_SORT_ITEM";
    private SscSortItemContainer mSortItem;
    private SscSortOption mSelectedSortOption;
    private List<SSCFilterItemContainer> mFilterItems;
    /**
     * Keeps a rebind from adding the child views a second time.
     */
    private boolean mItemsCreated;
    private IFilterItemDecorator mFilterItemDecorator;
    private OnOptionsChangedListener mListener;

    public SscFiltersItem(SscSortItemContainer sortItem, SscSortOption selectedSortOption, List<SSCFilterItemContainer> filterItems,
                          IFilterItemDecorator filterItemDecorator, OnOptionsChangedListener listener) {
        super(null, -1);
        mSortItem = sortItem;
        mSelectedSortOption = selectedSortOption;
        mFilterItems = filterItems;
        mFilterItemDecorator = filterItemDecorator;
        mListener = listener;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_filters_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscFiltersViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscFiltersViewHolder holder) {

        FilterItemContainerView view;

        if (!mItemsCreated) { //create views
            mItemsCreated = true;
            LayoutInflater inflater = LayoutInflater.from(holder.itemView.getContext());
            // An empty sort container would throw from getSelectedValue, so the sort row is only
            // built when it has values.
            if (!mSortItem.getValues().isEmpty()) {
                view = createAndAddFilterContainer(inflater, holder);
                view.setTag(TAG_SORT_ITEM);
                // The decorator is set after create, which installs the default, and before
                // setFilterItems, so the first display already uses it.
                view.setItemDecorator(mFilterItemDecorator);
                view.setFilterItems(mSortItem);
            }

            for (IFilterItemsContainer container : mFilterItems) {
                view = createAndAddFilterContainer(inflater, holder);
                view.setItemDecorator(mFilterItemDecorator);
                view.setFilterItems(container);
            }
        }
        //select values
        if ((view = (FilterItemContainerView)holder.itemsContainer.findViewWithTag(TAG_SORT_ITEM)) != null&& mSelectedSortOption != null ) {
            view.setSelectedItem(mSelectedSortOption);
        }
    }

    public List<SSCFilterItemContainer> getFilterItems() {
        return mFilterItems;
    }

    public SscSortItemContainer getSortItem() {
        return mSortItem;
    }

    @Override
    public boolean onFilterItemChanged(IFilterItemsContainer itemsContainer) {
        TwLog.d(getClass(), "onFilterItemChanged, container: " + itemsContainer);

        // With no outer listener every change is accepted. An empty sort container sends
        // SscSortOption.Invalid instead of calling getSelectedSortOption, which would throw.
        return mListener == null || mListener.onFilterOptionsChanged(mFilterItems,
                mSortItem.getValues().isEmpty() ? SscSortOption.Invalid : mSortItem.getSelectedSortOption());
    }

    /**
     * Each child reports to this item. The child is added to the holder's LinearLayout in call
     * order, so the sort row comes first.
     */
    private FilterItemContainerView createAndAddFilterContainer(LayoutInflater inflater, SscFiltersViewHolder holder) {
        FilterItemContainerView containerView = FilterItemContainerView.create(inflater, holder.itemsContainer);
        containerView.setOnFilterItemChangedListener(this);
        holder.itemsContainer.addView(containerView);
        return containerView;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public int getSpanCount(int maxSpanCount) {
        return maxSpanCount; //whole width for search filters
    }

    static final class SscFiltersViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout itemsContainer;

        SscFiltersViewHolder(View itemView) {
            super(itemView);
            itemsContainer = (LinearLayout) itemView.findViewById(R.id.items_container);
        }

    }

    /**
     * Takes effect at the next bind, through the tag lookup in onBindViewHolder.
     */
    public void setSelectedSortOption(SscSortOption selectedSortOption) {
        mSelectedSortOption = selectedSortOption;
    }
}
