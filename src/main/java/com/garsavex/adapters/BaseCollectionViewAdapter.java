/*
 * Drives an AdapterView list from items of type S, creating one view holder per inflated row and
 * keeping it in the row's tag so that recycled rows skip inflation. getView asks the subclass for
 * a layout per item, builds a holder once, records the row's current position on it, then hands
 * item and holder to onBindViewHolder. The listenFor* helpers attach click, long-click and
 * popup-menu handlers that turn a tapped view back into a position, check it against the current
 * count and forward it to listeners typed by BaseRecyclerViewAdapter's interfaces. The last popup
 * shown is kept so it can be dismissed later.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Base list adapter that binds items of type S through view holders of type T.
 */
abstract public class BaseCollectionViewAdapter <S, T extends BaseCollectionViewAdapter.ViewHolder> 
        extends BaseAdapter {

    /**
     * Application context taken once in the constructor and used for string lookups; onDestroy
     * sets it to null, after which getString throws NullPointerException.
     */
    private Context mApplicationContext;

    private LayoutInflater mInflater;

    private MenuInflater mMenuInflater;

    /**
     * Backing list for getCount, getItem and getItemId; setDataSource stores the caller's list
     * itself and never null, so edits made through getDataSet show on the next
     * notifyDataSetChanged.
     */
    private List<S> mItems;

    /*
     * Listeners.
     */
    private BaseRecyclerViewAdapter.OnItemLongClickListener mOnItemLongClickListener;

    private BaseRecyclerViewAdapter.OnItemIconClickListener  mOnItemIconClickListener;

    private BaseRecyclerViewAdapter.OnItemPopupMenuListener  mOnItemPopupMenuListener;

    /*
     * For preventing leaked context menus.
     */
    private PopupMenu mCurrentMenu;

    public BaseCollectionViewAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mInflater           = activity.getLayoutInflater();
        mMenuInflater       = activity.getMenuInflater();

        mItems = new ArrayList<>();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // The item is fetched first so its layout id can be chosen if a new row must be inflated.
        S item = getItem(position);
        T viewHolder = null;

        /*
         * If the view has already been created, reuse it. Otherwise, create
         * a new one.
         */
        if (view != null) {
            // A recycled row carries the holder set by an earlier call in its tag; a row whose tag
            // is null falls through to inflation below.
            viewHolder = (T) view.getTag();
        }

        if (viewHolder == null) {
            // Inflating with attachToRoot false applies the parent's layout params while leaving
            // the row for the AdapterView to attach.
            view = getInflater().inflate(getLayoutResId(item), parent, false);
            viewHolder = onCreateViewHolder(item, view);

            /*
             * Optimization: Store references to the views that may get updated in a ViewHolder for reuse.
             */
            view.setTag(viewHolder);
        }

        // Set on every call because a reused holder still holds the position of the row it showed
        // before; for example a row moved from position 3 to 12 must report 12 when positionOf
        // reads it on a click.
        viewHolder.setAdapterPosition(position);

        /*
         * Update the contents.
         */
        onBindViewHolder(position, item, viewHolder);

        return view;
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    protected MenuInflater getMenuInflater() {
        return mMenuInflater;
    }

    protected String getString(int id) {
        return mApplicationContext.getString(id);
    }

    protected String getString(int id, Object... formatArgs) {
        return mApplicationContext.getString(id, formatArgs);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public S getItem(int i) {
        return mItems.get(i);
    }

    public void setDataSource(List<S> items) {
        // Null becomes a fresh empty list, so getCount, getItem and isEmpty never dereference
        // null.
        mItems = items == null ? new ArrayList<S>() : items;
    }

    /**
     * Method for passing data to be displayed, useful for adding/removing items to/from the list.
     */
    public List<S> getDataSet() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so an item keeps the same id when it moves to
        // another index, as hasStableIds below declares.
        return mItems.get(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Drops the context and layout inflater; getString and getInflater cannot be used after this.
     */
    public void onDestroy() {
        mApplicationContext = null;
        mInflater = null;
    }

    /**
     * Registers the item long-press menu listener.
     */
    protected final void listenForItemLongClick(View view, final RecyclerView.ViewHolder holder) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The position comes from this adapter's own ViewHolder tagged on the row, or
                // from the RecyclerView holder passed in when none is found. The range check
                // drops clicks whose position is -1 or out of date.
                final int pos = positionOf(v, holder);
                // A false return, from a failed check or from the listener, reports the long press
                // as not handled.
                return !isEmpty() && pos >= 0 && pos < getCount()
                        && notifyItemLongClicked(pos);
            }
        });
    }

    /**
     * Registers an item icon click listener.
     */
    protected final void listenForItemIconClick(View view, final RecyclerView.ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = positionOf(v, holder);
                // Same lookup and range check as the long-click handler; a tap whose position is
                // out of range is dropped silently.
                if (!isEmpty() && pos >= 0 && pos < getCount()) {
                    notifyItemIconClickListener(pos);
                }
            }
        });
    }

    private static int positionOf(View v, RecyclerView.ViewHolder holder) {
        // Walks from the clicked view up through its parents until one is tagged with this
        // adapter's ViewHolder; the loop ends once getParent returns null or something that is not
        // a View.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            Object tag = ((View) p).getTag();
            if (tag instanceof ViewHolder) {
                return ((ViewHolder) tag).getAdapterPosition();
            }
        }
        return holder.getAdapterPosition();
    }

    /**
     * Registers the item contextual menu click listener.
     */
    protected final void listenForItemPopupMenuClick(View popupMenuButton,
                                                     final int contextMenuResId,
                                                     final RecyclerView.ViewHolder holder) {
        popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new menu is built on every tap, anchored to the tapped button and filled from
                // the given menu resource.
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                getMenuInflater().inflate(contextMenuResId, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Unlike the other handlers, the position here is read from the
                        // RecyclerView holder when a menu item is chosen, not from the row tag.
                        final int pos = holder.getAdapterPosition();
                        return !isEmpty() && pos >= 0 && pos < getCount()
                                && notifyItemPopupMenuClicked(pos, menuItem);
                    }
                });
                showPopupMenu(popup);
            }
        });
    }

    public void setOnItemLongClickListener(BaseRecyclerViewAdapter.OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    public void setOnItemIconClickListener(BaseRecyclerViewAdapter.OnItemIconClickListener listener) {
        this.mOnItemIconClickListener = listener;
    }

    public void setOnItemPopupMenuListener(BaseRecyclerViewAdapter.OnItemPopupMenuListener listener) {
        this.mOnItemPopupMenuListener = listener;
    }

    public final boolean notifyItemLongClicked(int position) {
        // Returns false when no listener is set, so the long press counts as not handled.
        return mOnItemLongClickListener != null &&
                mOnItemLongClickListener.onItemLongClick(position);
    }

    public final void notifyItemIconClickListener(int position) {
        if (mOnItemIconClickListener != null) {
            mOnItemIconClickListener.onItemIconClick(position);
        }
    }

    public final boolean notifyItemPopupMenuClicked(int position, MenuItem menuItem) {
        return mOnItemPopupMenuListener != null &&
                mOnItemPopupMenuListener.onItemPopupMenuClicked(position, menuItem);
    }

    /**
     * Shows the menu and remembers it so it can be dismissed later.
     */
    protected void showPopupMenu(PopupMenu menu) {
        // Only the most recently shown menu is remembered, so dismissCurrentPopupMenu affects that
        // one alone.
        mCurrentMenu = menu;
        mCurrentMenu.show();
    }

    public void dismissCurrentPopupMenu() {
        if (mCurrentMenu != null) {
            mCurrentMenu.dismiss();
            // Cleared so a second call does nothing.
            mCurrentMenu = null;
        }
    }

    /**
     * Consulted only when getView inflates a new row, with the item for that position.
     */
    public abstract int getLayoutResId(S item);

    /**
     * Called once per inflated row; the holder returned is stored in the row's tag and reused for
     * later positions.
     */
    public abstract T onCreateViewHolder(S item, View view);

    /**
     * Called on every getView after the holder's position is set; each view changed for one item
     * must be set for every item, since the holder may still show an earlier item's values.
     */
    public abstract void onBindViewHolder(int position, S item, T holder);

    /**
     * Holds a row's root view and the position last bound to it; the position stays 0 until
     * getView sets it.
     */
    abstract public static class ViewHolder {

        private View mItemRootView;

        private int mAdapterPosition;

        public ViewHolder(View rootView) {
            mItemRootView = rootView;
        }

        public View getItemRootView() {
            return mItemRootView;
        }

        public int getAdapterPosition() {
            return mAdapterPosition;
        }

        public void setAdapterPosition(int adapterPosition) {
            mAdapterPosition = adapterPosition;
        }
    }

}
