/*
 * Supplies a RecyclerView from a private copy of a list of items of type S, leaving holder
 * creation and binding to subclasses through the RecyclerView.Adapter contract. The listenFor*
 * methods attach primary-action, long-click, icon and popup-menu handlers to a holder's views;
 * each handler reads the holder's adapter position when the event fires, checks it against the
 * current item count and forwards it to the matching listener set here. When a holder is recycled,
 * Glide requests on its tagged ImageViews are cleared. onDestroy releases the context, inflaters,
 * the open popup and every listener.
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
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerViewAdapter <S, T extends RecyclerView.ViewHolder> 
        extends RecyclerView.Adapter<T> {

    private Context mApplicationContext;

    private LayoutInflater mLayoutInflater;

    private MenuInflater mMenuInflater;

    /**
     * Owned copy of the items; getDataSource hands out this same list, so changes made through it
     * show once the adapter is notified.
     */
    private List<S> mItems;

    /*
     * Listeners.
     */
    private OnItemPrimaryActionListener mOnItemPrimaryActionListener;

    private OnItemLongClickListener mOnItemLongClickListener;

    private OnItemIconClickListener  mOnItemIconClickListener;

    private OnItemPopupMenuListener  mOnItemPopupMenuListener;

    /*
     * For preventing leaked context menus.
     */
    private PopupMenu mCurrentMenu;

    public BaseRecyclerViewAdapter(Activity activity) {
        mApplicationContext = activity.getApplicationContext();
        mLayoutInflater     = activity.getLayoutInflater();
        mMenuInflater       = activity.getMenuInflater();

        mItems = new ArrayList<>();
    }

    protected Context getApplicationContext() {
        return mApplicationContext;
    }

    protected LayoutInflater getLayoutInflater() {
        return mLayoutInflater;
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
    public int getItemCount() {
        return mItems.size();
    }

    public S getItem(int position) {
        return mItems.get(position);
    }

    public void setDataSource(List<? extends S> items) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter
        // until setDataSource is called again; null yields an empty list. For example, passing a
        // list of 5 and then clearing it still leaves getItemCount at 5.
        mItems = items == null ? new ArrayList<S>() : new ArrayList<>(items);
    }

    public List<S> getDataSource() {
        return mItems;
    }

    @Override
    public long getItemId(int position) {
        // Ids derive from each item's hashCode, so they follow items rather than indices;
        // RecyclerView consults them only when stable ids are enabled with setHasStableIds.
        return mItems.get(position).hashCode();
    }

    public boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * After this, getString throws, the inflater getters return null, and click, long-click and
     * icon events that still arrive find no listener and are dropped.
     */
    public void onDestroy() {
        mApplicationContext = null;
        mLayoutInflater = null;
        mMenuInflater = null;

        // Closes a popup still on screen so it does not stay open after teardown.
        dismissCurrentPopupMenu();

        mOnItemPopupMenuListener = null;
        mOnItemPrimaryActionListener = null;
        mOnItemLongClickListener = null;
        mOnItemIconClickListener = null;
    }

    /**
     * Registers the primary action listener.
     */
    public final void listenForItemPrimaryActionClick(final View primaryActionSelector,
                                                      final RecyclerView.ViewHolder holder) {
        primaryActionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RecyclerView reports NO_POSITION (-1) for a holder that is not bound or is being
                // removed; the check below drops such taps, as well as positions at or past the
                // count after items were removed.
                int adapterPosition = holder.getAdapterPosition();

                if (!isEmpty() && adapterPosition >= 0 && adapterPosition < getItemCount()) {
                    notifyItemPrimaryActionClicked(adapterPosition);
                }
            }
        });
    }

    /**
     * Registers the item long-press menu listener.
     */
    public final void listenForItemLongClick(View view, final RecyclerView.ViewHolder holder) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                final int adapterPosition = holder.getAdapterPosition();

                // A false return, from the check or from the listener, reports the long press as
                // not handled.
                return !isEmpty() && adapterPosition >= 0 && adapterPosition < getItemCount() &&
                        notifyItemLongClicked(adapterPosition);
            }
        });
    }

    /**
     * Registers an item icon click listener.
     */
    public final void listenForItemIconClick(View view, final RecyclerView.ViewHolder holder) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int adapterPosition = holder.getAdapterPosition();

                // Same guard as the primary action: a position of -1 or at or past getItemCount is
                // ignored.
                if (!isEmpty() && adapterPosition >= 0 && adapterPosition < getItemCount()) {
                    notifyItemIconClickListener(adapterPosition);
                }
            }
        });
    }

    /**
     * Registers the item contextual menu click listener.
     */
    public final void listenForItemPopupMenuClick(View popupMenuButton,
                                                  final int contextMenuResId,
                                                  final RecyclerView.ViewHolder holder) {
        popupMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A fresh menu is built per tap, anchored to the tapped view; getMenuInflater must
                // still be set, which holds only until onDestroy.
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                getMenuInflater().inflate(contextMenuResId, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The position is read when a menu item is chosen, not when the menu
                        // opened, so a row that moved meanwhile reports its new position and a
                        // removed one reads -1 and is rejected.
                        final int adapterPosition = holder.getAdapterPosition();

                        return !isEmpty() && adapterPosition >= 0 &&
                                adapterPosition < getItemCount() &&
                                notifyItemPopupMenuClicked(adapterPosition, menuItem);
                    }
                });
                // Kept as the current menu so dismissCurrentPopupMenu or onDestroy can close it.
                showPopupMenu(popup);
            }
        });
    }

    public void setOnItemPrimaryActionListener(OnItemPrimaryActionListener listener) {
        this.mOnItemPrimaryActionListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.mOnItemLongClickListener = listener;
    }

    public void setOnItemIconClickListener(OnItemIconClickListener listener) {
        this.mOnItemIconClickListener = listener;
    }

    public void setOnItemPopupMenuListener(OnItemPopupMenuListener listener) {
        this.mOnItemPopupMenuListener = listener;
    }

    protected final void notifyItemPrimaryActionClicked(int position) {
        if (mOnItemPrimaryActionListener != null) {
            mOnItemPrimaryActionListener.onItemPrimaryAction(position);
        }
    }

    protected final boolean notifyItemLongClicked(int position) {
        // Returns false when no listener is set.
        return mOnItemLongClickListener != null &&
                mOnItemLongClickListener.onItemLongClick(position);
    }

    protected final void notifyItemIconClickListener(int position) {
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
        // Only the most recent menu is remembered; an earlier one still showing is no longer
        // tracked.
        mCurrentMenu = menu;
        mCurrentMenu.show();
    }

    public void dismissCurrentPopupMenu() {
        if (mCurrentMenu != null) {
            mCurrentMenu.dismiss();
            mCurrentMenu = null;
        }
    }

    @Override
    public void onViewRecycled(T holder) {
        super.onViewRecycled(holder);
        // Clears image loads in the recycled row so a pending load for its old item does not land
        // in a view that now shows another item.
        clearImageRequests(holder.itemView);
    }

    /**
     * Clears any load request made for an image contained within the view. If no image is found,
     * or the view specified is null, nothing happens.
     */
    private static void clearImageRequests(View view) {
        // Null views are skipped, which also covers null children met during recursion.
        if (view != null) {
            // If we can, recursively look for any ImageViews and kill any Glide requests for each.
            if (view instanceof ViewGroup) {
                // For nested ViewGroups, keep recursing down until we find a leaf view.
                ViewGroup parentViewGroup = (ViewGroup) view;
                final int childCount = parentViewGroup.getChildCount();

                // Depth-first over every child, so ImageViews nested at any depth are reached.
                for (int i = 0; i < childCount; ++i) {
                    // Keep recursing.
                    clearImageRequests(parentViewGroup.getChildAt(i));
                }
            } else if (view instanceof ImageView) {
                // Glide keeps a view's request in the view tag, so an ImageView with no tag is
                // skipped; when the tag is something Glide cannot use, Glide.clear throws
                // IllegalArgumentException, which is logged here so recycling carries on.
                if (view.getTag() != null) {
                    try {
                        // We found an ImageView, try to kill any Glide action for it...
                        Glide.clear(view);
                        TwLog.i(BaseRecyclerViewAdapter.class, "Cleared ImageView of Glide requests.");
                    } catch (IllegalArgumentException ignored) {
                        TwLog.w(BaseRecyclerViewAdapter.class,
                                "Tried to Glide image requests on invalid ImageView!");
                    }
                }
            }
        }
    }

    /**
     * Receives the position of a primary-action tap after the range check.
     */
    public interface OnItemPrimaryActionListener {
        void onItemPrimaryAction(int position);
    }

    public interface OnItemLongClickListener {
        /**
         * Its return value becomes the long-click result, true meaning handled.
         */
        boolean onItemLongClick(int position);
    }

    public interface OnItemIconClickListener {
        void onItemIconClick(int position);
    }

    public interface OnItemPopupMenuListener {
        /**
         * Its result is returned from the popup's item-click callback, true meaning the menu item
         * was handled.
         */
        boolean onItemPopupMenuClicked(int position, MenuItem menuItem);
    }

}
