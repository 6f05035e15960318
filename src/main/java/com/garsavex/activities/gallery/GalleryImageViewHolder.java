package com.garsavex.activities.gallery;

import android.view.View;

import com.garsavex.R;
import com.garsavex.adapters.ViewRecyclerPagerAdapter;
import com.garsavex.view.TouchZoomImageView;

final class GalleryImageViewHolder extends ViewRecyclerPagerAdapter.ViewHolder {

    public final TouchZoomImageView image;
    public final View loadingIndicator;
    public final View copyrightContainer;

    public GalleryImageViewHolder(View view)
    {
        super(view);

        // Looked up once per inflated page, so binding does not repeat the findViewById calls.
        image = (TouchZoomImageView) view.findViewById(R.id.gallery_image);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        copyrightContainer = view.findViewById(R.id.copyright_info_container);
    }
}
