package com.garsavex.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter for multi-page views.
 *
 */
public class SlidePagerAdapter extends PagerAdapter {

  /**
   * Views representing the pages. 
   */
  private List<View> mSlideViews = new ArrayList<View>();
  
  private ViewGroup mContainer;

  /**
   * {@inheritDoc}
   */
  @Override
  public int getCount() {
    return mSlideViews.size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Pages are the Views themselves, so the key returned by instantiateItem is the View.
    return view.equals(object);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The container is kept so that removeAllSlides can detach pages without a container argument.
    mContainer = container;
    View view = mSlideViews.get(position);
    container.addView(view);
    return view;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    // The key returned by instantiateItem is the View itself, so it is removed directly.
    container.removeView((View) object);
  }

  /** {@inheritDoc} */
  @Override
  public int getItemPosition(Object object) {
    int index = mSlideViews.indexOf(object);
    if (index == -1) {
      // POSITION_NONE makes the pager destroy pages that are no longer in the list when
      // notifyDataSetChanged is called.
      return POSITION_NONE;
    } else {
      return index;
    }
  }
  
  /**
   * Frees the held {@link View}s and the container.
   */
  public void cleanUp() {
    mSlideViews.clear();
    // After this call any other method throws a NullPointerException until setSlideViews installs
    // a new list.
    mSlideViews = null;
    mContainer = null;
  }

  /**
   * Adds a new page.
   *
   * @param slideView
   *    the {@link View} for the new page
   */
  public void addSlide(View slideView) {
    mSlideViews.add(slideView);
  }

  /**
   * Adds a new page at the specified position.
   *
   * @param position
   *    the index of the new page
   * @param slideView
   *    the {@link View} for the new page
   */
  public void addSlide(int position, View slideView) {
    mSlideViews.add(position, slideView);
  }

  /**
   * Replaces all pages with the given slides.
   *
   * @param slideViews
   *    the {@link View}s for the pages. The order of the {@link View}s
   *    passed to this method represents the order of the pages
   */
  public void setSlideViews(Collection<View> slideViews) {
    // The collection is copied, so later changes to the caller's collection do not affect the
    // pages.
    mSlideViews = new ArrayList<View>(slideViews);
  }

  /**
   * Removes the page at the specified position.
   *
   * @param position
   *    the index of the page to remove
   */
  public void removeSlide(int position) {
    mSlideViews.remove(position);
  }

  /**
   * Removes the specified page.
   *
   * @param slideView
   *    the {@link View} representing the page to remove
   */
  public void removeSlide(View slideView) {
    mSlideViews.remove(slideView);
  }

  /**
   * Returns the slide at a certain position.
   *
   * @param position
   *    the index of the page to retrieve
   *
   * @return the corresponding view of the page's content
   */
  public View getSlide(int position) {
    return mSlideViews.get(position);
  }

  /**
   * Remove all slides from this pager adapter.
   */
  public void removeAllSlides() {
    for (View slideView : mSlideViews) {
      // If no page was ever instantiated, mContainer is still null and there is nothing to detach.
      if (mContainer != null) {
        mContainer.removeView(slideView);
      }
    }
    mSlideViews.clear();
  }
  
}
