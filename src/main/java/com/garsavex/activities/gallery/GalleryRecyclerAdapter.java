package com.garsavex.activities.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.garsavex.R;
import com.garsavex.adapters.ViewRecyclerPagerAdapter;
import com.garsavex.helpers.TwLog;

import java.util.Map;
import java.util.WeakHashMap;

final class GalleryRecyclerAdapter extends ViewRecyclerPagerAdapter<GalleryImage, GalleryImageViewHolder> {

    private GalleryImageCopyrightInfoTapListener mCopyrightInfoTapListener;

    /**
     * Weak keys let an entry disappear once its holder is no longer referenced anywhere else.
     */
    private final Map<GalleryImageViewHolder, SimpleTarget<Bitmap>> mTargets = new WeakHashMap<>();

    GalleryRecyclerAdapter(Activity activity)
    {
        super(activity);
    }

    @Override
    public GalleryImageViewHolder onCreateViewHolder(ViewGroup parent)
    {
        final GalleryImageViewHolder holder = new GalleryImageViewHolder(getLayoutInflater().inflate(R.layout.gallery_image, parent, false));

        // Attached once per holder. The position is read at tap time because the holder may since
        // have been rebound to another image.
        holder.copyrightContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                int count = getCount();

                // Ignores taps from unbound or stale holders and taps made before any listener is
                // set.
                if(count == 0 || position < 0 || position >= count || mCopyrightInfoTapListener == null)
                {
                    return;
                }

                mCopyrightInfoTapListener.onImageCopyrightInfoTapped(position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(final GalleryImageViewHolder holder, final int position)
    {
        final GalleryImage image = getItem(position);

        holder.copyrightContainer.setVisibility(image.hasCopyrightInfo() ? View.VISIBLE : View.GONE);

        // Kept invisible until the load finishes, then faded in over 400 ms.
        holder.image.setAlpha(0f);

        SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                TwLog.i(GalleryRecyclerAdapter.class, "Gallery image " + (position + 1) + " loading completed: " + image.path);

                // View updates are posted to the image view so they run on its UI thread.
                holder.image.post(new Runnable() {
                    @Override
                    public void run() {

                        // The loaded bitmap uses matrix scaling, unlike the error drawable below,
                        // which is shown centre-inside.
                        holder.image.setScaleType(ImageView.ScaleType.MATRIX);
                        holder.image.setImageBitmap(resource);
                        holder.image.init();
                        holder.image.centerZoomOut();
                        holder.image.invalidate();
                        holder.image.animate().alpha(1f).setDuration(400).start();

                        holder.loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onLoadFailed(Exception e, final Drawable errorDrawable) {
                TwLog.e(GalleryRecyclerAdapter.class, "Gallery image " + (position + 1) + " loading failed: " + image.path, e);

                holder.image.post(new Runnable() {
                    @Override
                    public void run() {

                        holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        holder.image.setImageDrawable(errorDrawable);
                        holder.image.animate().alpha(1f).setDuration(400).start();
                        holder.loadingIndicator.setVisibility(View.GONE);
                    }
                });
            }
        };

        // Replacing and clearing the holder's previous target stops an earlier load from landing
        // in a holder that is now bound to a different image.
        SimpleTarget<Bitmap> previousTarget = mTargets.put(holder, target);
        if(previousTarget != null)
        {
            Glide.clear(previousTarget);
        }

        // Using the application context ties the request to the app rather than to the activity.
        Glide.with(getApplicationContext())
             .load(image.path)
             .asBitmap()
             .error(R.drawable.ic_image_white_large)
             .into(target);

    }

    @Override
    public void onViewRecycled(GalleryImageViewHolder holder)
    {
        super.onViewRecycled(holder);

        // cancel any pending load for the recycled image view
        Glide.clear(holder.image);
    }

    void setCopyrightInfoTapListener(GalleryImageCopyrightInfoTapListener copyrightInfoTapListener)
    {
        mCopyrightInfoTapListener = copyrightInfoTapListener;
    }

    interface GalleryImageCopyrightInfoTapListener {

        void onImageCopyrightInfoTapped(int position);
    }
}
