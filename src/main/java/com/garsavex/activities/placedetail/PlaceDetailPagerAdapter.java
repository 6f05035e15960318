/*
 * Supplies the pager pages for a list of place detail items, building each page fragment by
 * reflection from the item's page class and handing it the guide, the item, the parent color and,
 * when present, the parent chapter and place list as arguments. Alongside the framework's own
 * fragment handling it keeps one weak reference per position, so callers can reach a live page
 * through getFragment. getItem and instantiateItem fill a slot and destroyItem clears it. The page
 * count and the reference list both come from the item list given at construction.
 */
package com.garsavex.activities.placedetail;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaceDetailPagerAdapter extends FragmentStatePagerAdapter {
    private List<PlaceDetailItem> mItems;
    /**
     * One slot per page position. A slot is null for a page that was never created or was
     * destroyed. A weak reference can also yield null once its fragment is collected.
     */
    private List<WeakReference<AbstractFragment>> mFragmentReferences;
    private Guide mGuide;
    private int mParentColor;
    private ServerSideChapter mParentChapter;
    private PlaceList mParentPlaceList;

    public PlaceDetailPagerAdapter(FragmentManager fm, List<PlaceDetailItem> items, Guide guide, ServerSideChapter parentChapter, PlaceList parentPlaceList, int color) {
        super(fm);
        this.mItems = items;
        this.mGuide = guide;
        this.mParentColor = color;
        this.mParentChapter = parentChapter;
        this.mParentPlaceList = parentPlaceList;
        // The list is pre-sized with a null slot for every item because set() and get() index into
        // it directly. Its length stays at this item count.
        this.mFragmentReferences = new ArrayList<>(Collections.nCopies(this.mItems.size(), (WeakReference<AbstractFragment>) null));
    }

    @Override
    public AbstractFragment getItem(int position) {
        // A fragment still referenced for this position is reused rather than built again.
        AbstractFragment result = getFragment(position);

        if (result == null) {
            PlaceDetailItem item = mItems.get(position);
            try {
                // The page class needs an accessible no-argument constructor. Any failure is
                // logged and rethrown as IllegalArgumentException, so the pager cannot continue
                // with a missing page.
                result = (AbstractFragment) item.getPageClass().newInstance();
            }
            catch (Exception e) {
                TwLog.e(getClass(), "can't instantiate fragment from class: " + item.getPageClass());
                throw new IllegalArgumentException(e);
            }

            // The receiving fragments read these keys. Renaming one here breaks the fragments that
            // look it up.
            Bundle args = new Bundle();
            args.putSerializable("GUIDE", mGuide);
            args.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", item);
            args.putInt("PARENT_COLOR", mParentColor);
            // The chapter and the place list are added only when non-null, so a fragment sees the
            // key as absent rather than holding a null value.
            if (mParentChapter != null) {
                args.putSerializable("PARENT_CHAPTER", mParentChapter);
            }
            if (mParentPlaceList != null) {
                args.putSerializable("PARENT_PLACE_LIST", mParentPlaceList);
            }
            result.setArguments(args);

            setFragment(position, result);
        }

        return result;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back a fragment restored from saved state without calling
        // getItem, so the reference is recorded here as well.
        AbstractFragment createdFragment = (AbstractFragment)super.instantiateItem(container, position);
        setFragment(position, createdFragment);
        return createdFragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The slot is cleared first, so getFragment returns null for a page whose fragment is
        // being removed.
        mFragmentReferences.set(position, null);
        super.destroyItem(container, position, object);
    }

    private void setFragment(int position, AbstractFragment fragment) {
        mFragmentReferences.set(position, new WeakReference<>(fragment));
    }

    public AbstractFragment getFragment(int position) {
        AbstractFragment result = null;
        WeakReference<? extends AbstractFragment> ref = mFragmentReferences.get(position);
        if (ref != null) {
            result = ref.get();
        }
        return result;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page gets an empty title.
        return "";
    }
}
