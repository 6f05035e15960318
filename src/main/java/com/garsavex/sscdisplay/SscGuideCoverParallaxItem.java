/*
 * Invisible full-width header of a fixed height placed over a guide cover. When it is enabled, a
 * tap on it triggers the adapter's primary action.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.R;

public class SscGuideCoverParallaxItem extends SscDisplayItem<SscGuideCoverParallaxItem.SscGuideCoverTapDetectorHolder> {

    private final int height;
    private boolean enabled;

    public SscGuideCoverParallaxItem(int height, boolean enabled) {
        super(null, 0);
        this.height = height;
        this.enabled = enabled;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_guide_cover_tap_detector;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscGuideCoverTapDetectorHolder(view);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public void onBindViewHolder(SscGuideCoverTapDetectorHolder holder) {
        // The height is written into the existing layout params and then reassigned, because
        // reassigning them is what requests a new layout.
        holder.itemView.getLayoutParams().height = height;
        holder.itemView.setLayoutParams(holder.itemView.getLayoutParams());
        // When disabled, no tap listener is registered during this bind.
        if (enabled){
            getSscAdapter().listenForItemPrimaryActionClick(holder.itemView, holder);
        }
    }

    @Override
    public int getSpanCount(int maxSpanCount) {
        return maxSpanCount;
    }

    protected static final class SscGuideCoverTapDetectorHolder extends RecyclerView.ViewHolder{

        public SscGuideCoverTapDetectorHolder(View itemView) {
            super(itemView);
        }
    }
}
