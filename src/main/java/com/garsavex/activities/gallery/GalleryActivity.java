/*
 * Hosts GalleryFragment in a full-bleed, black-themed screen and builds the intents that open it.
 * onCreate removes the fragment container's margins, sets a black primary colour and a
 * half-transparent black app bar, and clears the title so the fragment can set it for each page.
 * Every newIntent overload leads to the four-argument list version. That version passes the extras
 * to GalleryFragment.newIntent with this class as the target.
 */
package com.garsavex.activities.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ColorManager;

import java.util.ArrayList;

public class GalleryActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View container = findViewById(R.id.SingleFragmentActivity_FragmentContainer);

        // The cast assumes the container's layout params support margins; setting them all to zero
        // lets images fill the whole screen.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        params.setMargins(0, 0, 0, 0);

        setPrimaryColor(Color.BLACK);

        Toolbar appBar = ((Toolbar) findViewById(R.id.garsavex_AppBar));

        // At alpha 0.5 the bar stays half-transparent, so the image remains visible beneath it.
        appBar.setBackgroundColor(ColorManager.getWithAlpha(Color.BLACK, 0.5f));
        // Cleared here because GalleryFragment sets the real title when a page is selected.
        setTitle("");
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass()
    {
        return GalleryFragment.class;
    }

    /**
     * Overloads without an index open on the first image. Those without a title pass null, so the
     * fragment titles each page with its image name.
     */
    public static Intent newIntent(ArrayList<GalleryImage> images, String title, Context context)
    {
        return newIntent(images, title, 0, context);
    }

    public static Intent newIntent(ArrayList<GalleryImage> images, Context context)
    {
        return newIntent(images, null, 0, context);
    }

    /**
     * Single-image overloads wrap the image in a one-element list, so the fragment shows a single
     * page and no position counter.
     */
    public static Intent newIntent(GalleryImage image, String title, Context context)
    {
        ArrayList<GalleryImage> images = new ArrayList<>();
        images.add(image);
        return newIntent(images, title, 0, context);
    }

    public static Intent newIntent(GalleryImage image, Context context)
    {
        ArrayList<GalleryImage> images = new ArrayList<>();
        images.add(image);
        return newIntent(images, null, 0, context);
    }

    public static Intent newIntent(ArrayList<GalleryImage> images, String title, int selectedIndex, Context context)
    {
        return GalleryFragment.newIntent(images, title, selectedIndex, GalleryActivity.class, context);
    }

    public static Intent newIntent(ArrayList<GalleryImage> images, int selectedIndex, Context context)
    {
        return newIntent(images, null, selectedIndex, context);
    }

    public static Intent newIntent(GalleryImage image, String title, int selectedIndex, Context context)
    {
        ArrayList<GalleryImage> images = new ArrayList<>();
        images.add(image);
        return newIntent(images, title, selectedIndex, context);
    }

    public static Intent newIntent(GalleryImage image, int selectedIndex, Context context)
    {
        ArrayList<GalleryImage> images = new ArrayList<>();
        images.add(image);
        return newIntent(images, null, selectedIndex, context);
    }
}
