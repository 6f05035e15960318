package com.garsavex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garsavex.activities.fragments.AbstractFragment;

import java.util.List;

/**
 * A list adapter intended to display any data from any object type.
 *
 * @param <T> the object type.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {

	/**
	 * Sentinel returned by getUnfilteredCount() until setUnfilteredCount() is called; it is
	 * negative so it never matches a real list length.
	 */
	public static final int UNFILTERED_COUNT_UNAVAILABLE = -1;

	/**
	 * The original, unfiltered data source.
	 */
    private List<? extends T> mDataSource = null;

	/**
	 * The list of items displayed in the UI.
	 */
    private List<? extends T> mDisplayedDataSource = null;

	/**
	 * Inflater used by inflate(); set through setLayoutInflater().
	 */
    protected LayoutInflater mLayoutInflater = null;

	/**
	 * Context set through setContext().
	 */
    protected Context mContext = null;

	/**
	 * Owner fragment.
	 */
    protected AbstractFragment mFragment = null;

	/**
	 * The ListView to which this adapter is attached.
	 */
	private ListView mListView;

	/**
	 * Pre-filtered list count.
	 */
	private int mUnfilteredCount = UNFILTERED_COUNT_UNAVAILABLE;

	protected View inflate(int resource, ViewGroup parent) {
		// Needs setContext() and setLayoutInflater() to have run first; mFragment is dereferenced
		// without a null check.
		return mFragment.inflate(mLayoutInflater, resource, parent);
	}

    public void setLayoutInflater(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
    }

    /**
     * A null list is ignored and the previous data stays, so a list can't be cleared by passing
     * null; pass an empty list instead. Both fields then point to the same list until
     * setDisplayedDataSource() replaces the displayed one.
     */
    public void setDataSource(List<? extends T> dataSource) {
		if (dataSource != null) {
			mDataSource = dataSource;
			mDisplayedDataSource = dataSource;
		}
    }

    final public List<? extends T> getDisplayedDataSource() {
        return mDisplayedDataSource;
    }

	/**
	 * Gets the original unfiltered list of items.
	 */
    final public List<? extends T> getDataSource() {
        return mDataSource;
    }

	/**
	 * Checks to see if the origin list of items is currently empty.
	 */
    protected boolean isDataSourceEmpty() {
        // Null counts as empty, so getCount() returns 0 before any data source is set.
        return mDataSource == null ? true : mDataSource.isEmpty();
    }

    @Override
    public int getCount() {
		/*
		 * @note Count display data source size, not originating data source size. The two might be different.
		 */
		return isDataSourceEmpty() ? 0 : mDisplayedDataSource.size();
    }

    @Override
    public T getItem(int position) {
		// Reads the displayed list, not the original one, so positions match getCount().
		return mDisplayedDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position itself, so IDs are not stable when items move.
        return position;
    }

    public void setContext(Context context, AbstractFragment hostFragment) {
        mContext = context;
        mFragment = hostFragment;
    }

    /**
     * Only the displayed list changes; getDataSource() still returns the unfiltered list.
     */
    protected void setDisplayedDataSource(List<? extends T> newDisplayedDataSource) {
        mDisplayedDataSource = newDisplayedDataSource;
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
    }

	/**
	 * Set the unfiltered count, the number of items before a subset of the items of the data source
	 * was removed. For example, if the list consisted of 10 items, and a filter was applied to this
	 * list that removed 9 items, this should be set to 10.
	 */
	public void setUnfilteredCount(int unfilteredCount) {
		mUnfilteredCount = unfilteredCount;
	}

	/**
	 * Check to see if the adapter data source has trimmed a subset of its items.
	 * @return The length of the original, unfiltered list of items, or
	 *         UNFILTERED_COUNT_UNAVAILABLE if no filter has been applied.
	 */
	public int getUnfilteredCount() {
		return mUnfilteredCount;
	}

	/**
	 * Set the ListView to which this adapter is attached.
	 */
	public void setListView(ListView listView) {
		this.mListView = listView;
	}

	/**
	 * Get the ListView to which this adapter is attached.
	 */
	public ListView getListView() {
		return mListView;
	}
}
