package com.garsavex.activities.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.view.ZoomOutPageTransformer;

import java.util.ArrayList;

public class GalleryFragment extends AbstractFragment implements ViewPager.OnPageChangeListener,
                                                           GalleryRecyclerAdapter.GalleryImageCopyrightInfoTapListener {

    private ArrayList<GalleryImage> mImages;
    private String mTitle;
    private int mSelectedIndex;

    private static final String KEY_GALLERY_IMAGES = "KEY_GALLERY_IMAGES";
    private static final String KEY_GALLERY_TITLE = "KEY_GALLERY_TITLE";
    private static final String KEY_SELECTED_INDEX = "KEY_SELECTED_INDEX";

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_gallery;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mContentView = super.onCreateView(inflater, container, savedInstanceState);

        // Must run before the adapter is built, because it fills mImages and throws on invalid
        // input.
        parseArguments(savedInstanceState);

        GalleryRecyclerAdapter adapter = new GalleryRecyclerAdapter(getActivity());

        adapter.setItems(mImages);
        adapter.setCopyrightInfoTapListener(this);

        final ViewPager pager = (ViewPager) mContentView.findViewById(R.id.gallery_pager);
        pager.setPageTransformer(false, new ZoomOutPageTransformer());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(adapter);

        // Posted so the jump to the start page runs after the pager's pending layout work.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(mSelectedIndex);

                // Selecting the page that is already shown (0) does not fire onPageSelected, so it
                // is called directly to set the initial title.
                if(mSelectedIndex == 0)
                {
                    onPageSelected(0);
                }
            }
        });

        return mContentView;
    }

    private void parseArguments(Bundle savedInstanceState)
    {
        // Saved state takes precedence over arguments, so after recreation the last viewed page is
        // restored rather than the original start index.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        //noinspection unchecked
        mImages = (ArrayList<GalleryImage>) args.getSerializable(KEY_GALLERY_IMAGES);

        if(mImages == null || mImages.isEmpty())
        {
            throw new IllegalArgumentException("Must pass at least one image!");
        }

        mTitle = args.getString(KEY_GALLERY_TITLE);
        mSelectedIndex = args.getInt(KEY_SELECTED_INDEX, 0);

        // An index past the last image is rejected; for example, selected=3 with Count=3 throws.
        if(mSelectedIndex > mImages.size() - 1)
        {
            throw new IllegalArgumentException("Selected image index out of bounds! Count=" + mImages.size() + ", selected=" + mSelectedIndex + '.');
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putSerializable(KEY_GALLERY_IMAGES, mImages);
        outState.putString(KEY_GALLERY_TITLE, mTitle);
        outState.putInt(KEY_SELECTED_INDEX, mSelectedIndex);

        super.onSaveInstanceState(outState);
    }

    /**
     * Stores the extras under the same keys that parseArguments reads back.
     */
    public static Intent newIntent(ArrayList<GalleryImage> images, String title, int selectedIndex, Class<? extends Activity> activityClass, Context context)
    {
        Intent i = new Intent(context, activityClass);
        i.putExtra(KEY_GALLERY_IMAGES, images);
        i.putExtra(KEY_GALLERY_TITLE, title);
        i.putExtra(KEY_SELECTED_INDEX, selectedIndex);
        return i;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position)
    {
        mSelectedIndex = position;
        GalleryImage image = mImages.get(position);
        int count = mImages.size();

        // A non-empty title gets a locale-formatted counter unless there is only one image. For
        // example, title Photos with 3 images at position 1 gives "Photos 2/3". Otherwise the
        // image name is used, or else an empty title.
        if(mTitle != null && !mTitle.isEmpty())
        {
            setTitle(mTitle + (count == 1 ? "" : " " + String.format(getLanguage().getLocale(), "%d/%d", position + 1, count)));
        }
        else if(image.name != null && !image.name.isEmpty())
        {
            setTitle(image.name);
        }
        else
        {
            setTitle("");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onImageCopyrightInfoTapped(int position)
    {
        GalleryImage image = mImages.get(position);

        // An image without a presenter has no details to show, so the tap produces a generic error
        // toast instead.
        if(!image.hasCopyrightInfo())
        {
            showGenericErrorToast();
            return;
        }

        image.showCopyrightInfo(getDialogManager());
    }
}
