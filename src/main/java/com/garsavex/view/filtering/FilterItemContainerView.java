/*
 * Shows one filter category as a tappable row, with a title taken from the items container and the
 * selected value rendered through a decorator. A tap builds a popup menu with one entry per value,
 * each carrying its item in an Intent extra. Picking an entry selects it and asks the listener
 * whether the change is allowed, restoring the previous selection if the listener refuses.
 * setFilterItems must come before setSelectedItem or an opened menu, because both read the
 * container. The decorator defaults to DefaultFilterItemDecorator and is replaced only by a
 * non-null one.
 */
package com.garsavex.view.filtering;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.SSCFilterable;

/**
 * Represents single container for filter items on screen
 */
public class FilterItemContainerView extends LinearLayout implements View.OnClickListener {

    /**
     * Key under which each popup entry's Intent carries its SSCFilterable, so the click handler
     * can recover the item.
     */
    public static final String EXTRA_SELECTED_ITEM = "selected_item";

    /**
     * Returning false vetoes the new selection, and the view then puts the previous value back.
     */
    interface OnFilterItemChangedListener {
        boolean onFilterItemChanged(IFilterItemsContainer itemsContainer);
    }

    private IFilterItemsContainer mItemsContainer;
    private TextView mTitle;
    private TextView mValue;
    private OnFilterItemChangedListener mListener;
    private IFilterItemDecorator mItemDecorator;

    public FilterItemContainerView(Context context) {
        super(context);
        init();
    }

    public FilterItemContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterItemContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * init runs again after inflation because the constructors ran before the child TextViews were
     * added, so their lookups found nothing. This second init also resets the decorator to the
     * default, so setItemDecorator has to be called after create.
     */
    public static FilterItemContainerView create(LayoutInflater inflater, ViewGroup root) {
        FilterItemContainerView containerView =
                (FilterItemContainerView) inflater.inflate(R.layout.ssc_filterable_item_container, root, false);
        containerView.init();
        return containerView;
    }

    /**
     * A null argument is ignored, so the view always keeps some decorator for onItemSelected and
     * the menu.
     */
    public void setItemDecorator(IFilterItemDecorator itemDecorator) {
        if (itemDecorator != null) {
            mItemDecorator = itemDecorator;
        }
    }

    public void setOnFilterItemChangedListener(OnFilterItemChangedListener listener) {
        mListener = listener;
    }

    /**
     * Stores the container and then re-applies its own current selection, which fills both the
     * title and value labels.
     */
    public void setFilterItems(IFilterItemsContainer itemsContainer) {
        mItemsContainer = itemsContainer;
        setSelectedItem(mItemsContainer.getSelectedValue());
    }

    public void setSelectedItem(SSCFilterable selectedItem) {
        mItemsContainer.setSelected(selectedItem);
        onItemSelected();
    }

    /**
     * Reads the selection back from the container rather than using the argument, so a container
     * that substitutes a default shows that default.
     */
    private void onItemSelected() {
        SSCFilterable selectedValue = mItemsContainer.getSelectedValue();
        mTitle.setText(mItemsContainer.getName(getContext()));
        mValue.setText(mItemDecorator.getDisplayValue(selectedValue, getContext()));
    }

    private void init() {
        mTitle = (TextView) findViewById(R.id.FilterCategory_name);
        mValue = (TextView) findViewById(R.id.FilterCategory_selected_text);
        mItemDecorator = new DefaultFilterItemDecorator();
        setOnClickListener(this);
    }
    
    @Override
    public void onClick(View view) {
        // Without a container there is nothing to offer, so the click is only logged.
        if (mItemsContainer == null) {
            TwLog.e(getClass(), "No filtering items was set for container: " + this);
        } else {
            PopupMenu menu = new PopupMenu(getContext(), view);
            for (SSCFilterable item : mItemsContainer.getValues()) {
                // Every entry uses id 0, so the item travels in its own Intent rather than being
                // looked up by id.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECTED_ITEM, item);
                menu
                        .getMenu()
                        .add(0, 0, 0, mItemDecorator.getDisplayValue(item, getContext()))
                        .setIntent(intent);
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean result = false;
                    SSCFilterable newSelection =
                            (SSCFilterable) item.getIntent().getSerializableExtra(EXTRA_SELECTED_ITEM);
                    SSCFilterable oldSelection = mItemsContainer.getSelectedValue();
                    // Compares references, so picking the current object again changes nothing and
                    // returns false.
                    if (newSelection != null && newSelection != oldSelection) {
                        // The new value is applied before the listener is asked, so the listener
                        // sees it in the container. On a veto the old value is set back.
                        setSelectedItem(newSelection);
                        if (mListener != null && !mListener.onFilterItemChanged(mItemsContainer)) { //can't change item
                            setSelectedItem(oldSelection);
                        }
                        // Reports the click as handled whenever a different item was picked, even
                        // if the listener rejected it.
                        result = true;
                    }

                    return result;
                }
            });
            menu.show();
        }
    }

}
