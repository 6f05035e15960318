/*
 * Shows a grid of display items, each of which creates and binds its own view holder and reports
 * its own span count. View types are numbers assigned per concrete item class in mClassTypeMap,
 * refreshed whenever setDataSource runs or the adapter reports a full data change.
 * onCreateViewHolder maps a type back to the first item of that class and lets it build the
 * holder. The data observer registered in the constructor is removed in onDestroy.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garsavex.sscdisplay.SscDisplayItem;

import java.util.HashMap;
import java.util.List;

/**
 * Adapter that holds different SSC elements.
 *
 */
public class SscGridAdapter extends BaseRecyclerViewAdapter<SscDisplayItem, RecyclerView.ViewHolder> {

  /**
   * Kept as a field so onDestroy can unregister the same instance.
   */
  private RecyclerView.AdapterDataObserver mAdapterDataObserver;

  /**
   * Maps each concrete item class to its view type; entries are only added, never removed.
   */
  private HashMap<Class<? extends SscDisplayItem>, Integer> mClassTypeMap;
  private int mPrimaryColor;
  private boolean mIsGuideRestricted;

  /**
   * Creates a new grid adapter.
   * 
   * @param activity
   *    the activity that displays this view
   */
  public SscGridAdapter(Activity activity) {
    super(activity);

    // Stable ids let RecyclerView keep item identity across full data changes.
    setHasStableIds(true);

    // A full data-set change may bring new item classes, so types are recomputed before views are
    // created for them.
    mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        updateTypes();
      }
    };

    registerAdapterDataObserver(mAdapterDataObserver);

    mClassTypeMap = new HashMap<Class<? extends SscDisplayItem>, Integer>();
  }

  @Override
  public void onDestroy() {
    unregisterAdapterDataObserver(mAdapterDataObserver);

    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.support.v7.widget.RecyclerView.Adapter#onCreateViewHolder(android
   * .view.ViewGroup, int)
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The holder is built by the first item in the data source whose class has this type, using
    // that item's layout.
    SscDisplayItem item = getItemOfType(viewType);

    return item != null
        ? item.onCreateViewHolder(getLayoutInflater().inflate(item.getItemLayoutId(), parent, false)) : null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * android.support.v7.widget.RecyclerView.Adapter#onBindViewHolder(android
   * .support.v7.widget.RecyclerView.ViewHolder, int)
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    SscDisplayItem item = getItem(position);

    // Each item receives the adapter before binding, giving it access to the primary colour and
    // restriction flag.
    item.setSscAdapter(this);
    item.onBindViewHolder(holder);
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.support.v7.widget.RecyclerView.Adapter#getItemViewType(int)
   */
  @Override
  public int getItemViewType(int position) {
    SscDisplayItem item = getItem(position);
    // Every item's class must already be mapped by updateTypes, since the stored Integer is
    // unboxed here.
    return mClassTypeMap.get(item.getClass());
  }

  public void setGuideRestricted(boolean restricted) {
    mIsGuideRestricted = restricted;
  }

  public void setPrimaryColor(int primaryColor) {
    mPrimaryColor = primaryColor;
  }

  public int getPrimaryColor() {
    return mPrimaryColor;
  }
  
  public boolean isGuideRestricted() {
    return mIsGuideRestricted;
  }

  @Override
  public void setDataSource(List<? extends SscDisplayItem> dataSource) {
    super.setDataSource(dataSource);

    updateTypes();
  }

  /**
   * Assigns a view type to every item class in the data source that has none yet.
   */
  private void updateTypes() {
    List<? extends SscDisplayItem> dataSource = getDataSource();

    // With an empty map counting starts at -1, so the first new class gets 0; with n entries
    // counting resumes from n, so the next new class gets n + 1.
    int typeCounter = mClassTypeMap.size();
    if (typeCounter <= 0) {
      typeCounter = -1;
    }

    for (SscDisplayItem item : dataSource) {
      Class<? extends SscDisplayItem> itemClass = item.getClass();
      Integer type = mClassTypeMap.get(itemClass);

      if (type == null) {
        typeCounter++;

        mClassTypeMap.put(itemClass, typeCounter);
      }
    }
  }

  private SscDisplayItem getItemOfType(int type) {
    SscDisplayItem resultItem = null;

    for (SscDisplayItem item : getDataSource()) {
      // This relies on every item's class already having a type.
      int itemType = mClassTypeMap.get(item.getClass());

      if (itemType == type) {
        resultItem = item;
        break;
      }
    }

    return resultItem;
  }

  public GridLayoutManager.SpanSizeLookup newSpanSizeLookup(final int spanCount) {
    GridLayoutManager.SpanSizeLookup lookup = new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // Positions outside the current item range get a span of 1; otherwise the item decides
        // from the total span count.
        return position >= 0 && position < getItemCount() ? getItem(position).getSpanCount(spanCount) : 1;
      }
    };

    // Span index caching is enabled, so span sizes are assumed not to change while positions stay
    // the same.
    lookup.setSpanIndexCacheEnabled(true);
    return lookup;
  }

}
