/*
 * Full-width header card that shows an essentials chapter's title and a shortened, HTML-stripped
 * description. The text is prepared once in the constructor. Binding only registers the tap,
 * toggles the lock overlay and sets the two text views.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.sql.SQLException;

public class SscEssentialsTextItem extends SscDisplayItem<SscEssentialsTextItem.SscEssentialsTextItemViewHolder> {
    private static final int CHARACTER_DISPLAY_LIMIT = 400;

    private String mText;

    public SscEssentialsTextItem(ServerSideChapter chapter) {
        // A primary color of 0 keeps the derived secondary color at 0 as well.
        super(chapter, 0);

        try {
            // With exactly one possible child that is actually loaded, the child's texts are
            // shown; the parent's language is used either way.
            Texts texts = (chapter.getPossibleChildCount() == 1 && !chapter.getChildChapters().isEmpty()) ?
                    ((ServerSideChapter) chapter.getChildChapters().get(0)).getTexts(chapter.getLanguage()) :
                    chapter.getTexts(chapter.getLanguage());

            mText = texts.getDescription();
            // Newlines become " - " in both title and text before simple HTML is stripped.
            setTitle( StringUtils.stripSimpleHtml(getTitle().replace("\n", " - ")) );
            mText = mText == null ? "" : mText.replace("\n", " - ");
            // Ellipsizing runs before the HTML is stripped, so markup counts toward the
            // 400-character limit. For example, a 450-character text is cut down to that limit.
            mText = mText.length() > CHARACTER_DISPLAY_LIMIT ?
                    StringUtils.ellipsizeText(mText, CHARACTER_DISPLAY_LIMIT, true) :
                    mText;
            mText = StringUtils.stripSimpleHtml(mText);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_essentials_text_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscEssentialsTextItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SscEssentialsTextItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        // The overlay appears only when the item is restricted and the restricted display mode is
        // LOCKED.
        holder.restrictionOverlay.setVisibility(isRestricted() && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED ? View.VISIBLE : View.GONE);

        holder.title.setText(getTitle());
        holder.text.setText(mText);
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
    public boolean isRestricted() {
        // Unlike the base class, this ignores the chapter's restrictable flag: it is restricted
        // whenever the guide is restricted and isInMyGuide is false.
        return !getChapter().isInMyGuide() && isGuideRestricted();
    }

    @Override
    public int getSpanCount(int maxSpanCount) {
        return maxSpanCount;
    }

    public static class SscEssentialsTextItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView text;
        private View restrictionOverlay;
        /**
         * The adapter registers the primary tap listener on this view.
         */
        final View primaryTapDetector;


        public SscEssentialsTextItemViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.SscEssentialsTextItem_Title);
            text = (TextView) view.findViewById(R.id.SscEssentialsTextItem_Text);
            restrictionOverlay = view.findViewById(R.id.PreviewRestriction_SscOverlay);
            primaryTapDetector = view.findViewById(R.id.primary_tap_detector);
        }
    }
}
