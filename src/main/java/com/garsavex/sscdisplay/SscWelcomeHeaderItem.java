/*
 * A full-width header row for a RecyclerView list that shows a title, an action button and,
 * depending on whether items follow, either a text line or a bottom shadow. The holder looks up
 * its four views once, and onBindViewHolder fills them from the three fields on each bind.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garsavex.R;

public class SscWelcomeHeaderItem extends SscDisplayItem<SscWelcomeHeaderItem.SscWelcomeHeaderViewHolder> {

    /**
     * Caches the four view lookups from the welcome_guide_header layout so that binding a recycled
     * holder does not search the view tree again.
     */
    protected static final class SscWelcomeHeaderViewHolder extends RecyclerView.ViewHolder{

        final TextView title;
        final TextView text;
        final Button actionButton;
        final View bottomShadow;

        public SscWelcomeHeaderViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.WelcomeHeader_Title);
            text = (TextView) itemView.findViewById(R.id.WelcomeHeader_Text);
            actionButton = (Button) itemView.findViewById(R.id.WelcomeHeader_ActionButton);
            bottomShadow = itemView.findViewById(R.id.WelcomeHeader_Shadow_Bottom);
        }
    }

    private String title;
    private String action;
    /**
     * Decides which one of text and bottomShadow is visible; the other is always GONE.
     */
    private boolean hasItems;

    public SscWelcomeHeaderItem(String title, String action, boolean hasItems) {
        super(null, 0);
        this.title = title;
        this.action = action;
        this.hasItems = hasItems;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.welcome_guide_header;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscWelcomeHeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscWelcomeHeaderViewHolder holder) {
        // Registers the action button with the adapter on every bind, because a recycled holder
        // may have served another item before.
        getSscAdapter().listenForItemPrimaryActionClick(holder.actionButton, holder);
        holder.title.setText(title);
        holder.actionButton.setText(action);
        // The two visibilities mirror each other: with hasItems true the text shows and the shadow
        // is GONE, and with hasItems false it is the reverse.
        holder.text.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        holder.bottomShadow.setVisibility(!hasItems ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int maxSpanCount) {
        // Returning the maximum makes the header take every span of its row, for example 3 of 3.
        return maxSpanCount;
    }
}
