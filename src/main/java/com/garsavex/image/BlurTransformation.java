package com.garsavex.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.helpers.ViewHelper;

public class BlurTransformation extends BitmapTransformation {

    private final int mBlurRadius;

    /**
     * Uses a blur radius of 4 when none is given.
     */
    public BlurTransformation(final Context context) {
        // Call other constructor with the default blur radius
        this(context, 4);
    }

    public BlurTransformation(final Context context, final int blurRadius) {
        super(context);

        mBlurRadius = blurRadius;
    }

    @Override
    protected Bitmap transform(final BitmapPool pool, final Bitmap toTransform, final int outWidth, final int outHeight) {
        // The output size is ignored; only the blur radius affects the result.
        return ViewHelper.getBlurredImage(toTransform, mBlurRadius);
    }

    @Override
    public String getId() {
        // Return some id that uniquely identifies your transformation.
        // Using only the class name here means you should only ever have one transformation of this type.
        return getClass().getName();
    }
}
