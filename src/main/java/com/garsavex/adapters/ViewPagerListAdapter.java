package com.garsavex.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PagerAdapter} that shows one page per item of a list; subclasses build the page view
 * for an item in {@link #getView(int, Object, ViewPager)}.
 */
public abstract class ViewPagerListAdapter<T> extends PagerAdapter {

    /**
     * Own copy of the items, so changes to the caller's list after setData do not reach the pager.
     */
    private final List<T> mItems = new ArrayList<>();

    public abstract View getView(int position, T item, ViewPager parent);

    /**
     * A null list empties the adapter. With notify false the count has already changed, so the
     * pager must be notified before it next reads the adapter.
     */
    public void setData(List<T> items, boolean notify) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page view itself is the key object, which is why isViewFromObject compares identity
        // and destroyItem casts it back to View.
        View view = getView(position, mItems.get(position), (ViewPager) container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt on every data change, so no page keeps a stale item.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
