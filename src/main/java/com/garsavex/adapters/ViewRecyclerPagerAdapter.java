package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ViewPager Adapter with view recycling.
 */
public abstract class ViewRecyclerPagerAdapter<S, T extends ViewRecyclerPagerAdapter.ViewHolder> extends PagerAdapter {

    /**
     * The ViewHolder class enables the reuse of views in another callback so it can be reused in another
     * instance.
     */
    public static class ViewHolder {
        private final View mRootView;
        /**
         * Written before each bind; destroyItem matches holders by this value, so it must stay
         * unique among active holders.
         */
        private int mAdapterPosition;

        public ViewHolder(View itemView) {
            mRootView = itemView;
        }

        /**
         * Convenience method that return the ViewHolder's root view.
         * @return The ViewHolder's root view.
         */
        public final View getRootView() {
            return mRootView;
        }

        /**
         * Get the position within the adapter
         * @return the adapter position
         */
        public final int getAdapterPosition() {
            return mAdapterPosition;
        }

        /**
         * Sets the adapter position this ViewHolder is currently bound to.
         */
        void setAdapterPosition(int adapterPosition) {
            mAdapterPosition = adapterPosition;
        }

        /**
         * Convenience method that find the View by the given Id
         * under the rootView.
         *
         * @param id The Id of the view to find
         * @return the view result of findViewById on the root view
         */
        public final View findViewById(int id) {
            return mRootView.findViewById(id);
        }
    }

    private LayoutInflater mLayoutInflater;
    private Context mApplicationContext;
    private List<S> mItems;
    /**
     * Soft references let the system reclaim idle holders under memory pressure; a cleared
     * reference simply leads to a new holder being created.
     */
    private List<SoftReference<T>> mRecycledHolders;
    /**
     * Holders currently attached to the pager; searched linearly by position in destroyItem.
     */
    private List<T> mActiveHolders;

    /**
     * The application context is kept rather than the Activity, while the inflater still comes
     * from the Activity so inflated views keep its theme.
     */
    public ViewRecyclerPagerAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mLayoutInflater = activity.getLayoutInflater();
        mItems = new ArrayList<S>();
        mRecycledHolders = new ArrayList<SoftReference<T>>();
        mActiveHolders = new ArrayList<T>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the holder's root view itself as the page key, so identity
        // comparison is enough.
        return object == view;
    }

    /**
     * Process the order given by the system to display an
     * item in the specified position.
     *
     * @param container The view that will receive the item.
     * @param position The adapter position of the item to be display
     * @return the view that is been displayed.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        //get a recycled holder or prepare a new one
        T holder = null;
        SoftReference<T> recycledHolderReference = null;
        if (!mRecycledHolders.isEmpty()) {
            // Always takes the oldest recycled reference, even if the system has already cleared
            // it; in that case a new holder is created below.
            recycledHolderReference = mRecycledHolders.remove(0);
        }
        if (recycledHolderReference != null) {
            holder = recycledHolderReference.get();
        }
        if (holder == null) {
            Log.d(getClass().getSimpleName(), "Instantiating a new view.");
            holder = onCreateViewHolder(container);
        } else {
            Log.d(getClass().getSimpleName(), "Reusing recycled view.");
        }
        //mark the holder as active
        mActiveHolders.add(holder);
        //mark the new position for this holder
        holder.setAdapterPosition(position);
        //get the view from this holder and made a bind so the parent
        //derived class can handle this view
        View viewToDisplay = holder.getRootView();
            // The view is attached before binding, so onBindViewHolder runs on a view that already
            // has a parent.
            container.addView(viewToDisplay);
        onBindViewHolder(holder, position);

        return viewToDisplay;
    }

    /**
     * The system hints this adapter that a given view on a given adapterPosition should be destroyed.
     *
     * @param container The view that holds the item
     * @param position The adapter position of the item to be destroyed
     * @param object The object that is been used to displays the item
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Iterator<T> iterator = mActiveHolders.iterator();
        while (iterator.hasNext()){
            T holder = iterator.next();
            // Only the first holder with this position is recycled; if no holder matches, nothing
            // is removed.
            if (holder.getAdapterPosition() == position) {
                //Remove the view from the container immediately, and move the ViewHolder to the recycle group
                //so the same ViewHolder can be reused as soon as possible.
                container.removeView(holder.getRootView());
                iterator.remove();
                // The holder is queued for reuse before onViewRecycled runs, so that callback must
                // only reset state and must not keep the holder.
                mRecycledHolders.add(new SoftReference<>(holder));
                onViewRecycled(holder);
                break;
            }
        }
    }

    /**
     * This callback is triggered when the given holder is recycled and is ready to be reused.
     *
     * @param holder The recycled holder
     */
    @SuppressWarnings("UnusedParameters")
    public void onViewRecycled(T holder) {}

    /**
     * This methods allow the subclass to bind the data to the holder views,
     * turning them to be useful and currently updated according to the position's data.
     *
     * @param holder The ViewHolder that contains the view to be updated.
     * @param position The position of the ViewHolder within the Adapter.
     */
    public abstract void onBindViewHolder(T holder, int position);

    /**
     * Use this methods to create or initialize the view that will be held by the ViewHolder.
     *
     * @param container The ViewGroup that will contain the view to be hosted by the ViewHolder
     * @return The ViewHolder fully initialized an ready to be recycled
     */
    public abstract T onCreateViewHolder(ViewGroup container);

    public final List<S> getItems() {
        return mItems;
    }

    /**
     * Convenience method that override the actual list of items with a completely new list.
     *
     * @param items The new list of items to replace the old one
     */
    public final void setItems(List<S> items) {
        // The given list is stored as is, without copying; later changes to it are seen by the
        // adapter, and a null list makes getCount throw.
        this.mItems = items;
    }

    /**
     * Returns the item containing the specified adapter position.
     *
     * @param adapterPosition The adapter position of the item to be fetch, this value must
     *                        be between 0 or the items count minus 1
     * @return the item found in the specified position or throws an exception otherwise
     */
    public S getItem(int adapterPosition) {
        return mItems.get(adapterPosition);
    }

    /**
     * Adds a new item to the list of items
     *
     * @param item The item to be added
     */
    public void addItem(S item) {
        mItems.add(item);
    }

    protected final Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Return a LayoutInflater associated with this adapter
     *
     * @return the layout inflater
     */
    protected final LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
    }

}
