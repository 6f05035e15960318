/*
 * Renders a server-side chapter as a category card whose colours and icon come from a visual
 * identity looked up once, at construction, by the chapter's location, icon and guide ids. Binding
 * registers the card's tap area with the owning adapter, paints the content and image containers
 * with the identity's front and back colours, and then sets the icon and the chapter's title. The
 * same two colours are reported as the item's colours in crossed order: back is primary and front
 * is secondary.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

public class MastercardAustriaItem extends SscDisplayItem<MastercardAustriaItem.MastercardAustriaItemViewHolder> {

    /**
     * Resolved once in the constructor and reused by every bind and colour query.
     */
    private final SscVisualIdentity mIdentity;

    public MastercardAustriaItem(ServerSideChapter chapter) {
        // Hands the chapter to the base class so that getChapter() can supply the title at bind
        // time.
        super(chapter, 0);

        mIdentity = SscVisualIdentityManager.getInstance().getIdentity(
                chapter.getLocationId(),
                chapter.getIconId(),
                chapter.getGuideId());
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_category_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View v) {
        return new MastercardAustriaItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MastercardAustriaItemViewHolder holder) {
        // Registered on each bind, since a recycled holder may have been bound to another item
        // before.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        holder.contentContainer.setBackgroundColor(mIdentity.getFrontColor());
        holder.imageContainer.setBackgroundColor(mIdentity.getBackColor());
        holder.heroImage.setImageResource(mIdentity.getIconResId());
        holder.title.setText(getChapter().getTitle());
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return false;
    }

    @Override
    public int getPrimaryColor() {
        return mIdentity.getBackColor();
    }

    @Override
    public int getSecondaryColor() {
        return mIdentity.getFrontColor();
    }

    protected static class MastercardAustriaItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View primaryTapDetector;
        final View contentContainer;
        final View imageContainer;
        final ImageView heroImage;

        public MastercardAustriaItemViewHolder(View v) {
            super(v);

            contentContainer = v.findViewById(R.id.SscCategoryItem_ContentContainer);
            title = (TextView) v.findViewById(R.id.SscCategoryItem_Title);
            primaryTapDetector = v.findViewById(R.id.primary_tap_detector);
            heroImage = (ImageView) v.findViewById(R.id.SscCategoryItem_HeroImage);
            // CENTER_INSIDE shrinks the icon to fit if needed but never enlarges it.
            heroImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageContainer = v.findViewById(R.id.SscCategoryItem_ImageContainer);
            // The shared category layout carries a loading indicator; it is hidden because the
            // icon is a local resource set directly, with nothing to load.
            v.findViewById(R.id.SscCategoryItem_ImageLoadingIndicator).setVisibility(View.GONE);
        }
    }

}
