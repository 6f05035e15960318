/*
 * Builds a full-width header row for a chapter list. The constructor picks a title and body text
 * from the chapter's localized texts and cleans both once, and onBindViewHolder puts them into the
 * row's views. After each bind, a one-shot layout listener measures the title. If the title's
 * first line is ellipsized, the title is given two lines and the body text is hidden, so the title
 * stays readable. The chapter's child, parent and guide ids decide which texts are used, how many
 * body lines are allowed and whether the top shadow shows.
 */
package com.garsavex.sscdisplay;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.sql.SQLException;

public class SscIntroductionItem extends SscDisplayItem<SscIntroductionItem.SscIntroductionItemViewHolder> {

    /**
     * Line caps for the body text: two when the row introduces the guide itself, four otherwise.
     */
    private static final int TEXT_MAX_LINES_GUIDE_INTRODUCTION = 2;
    private static final int TEXT_MAX_LINES_DEFAULT = 4;

    private String mText;
    /**
     * True only when the child, parent and guide ids are all equal, which gives the guide's own
     * introduction the tighter line cap.
     */
    private boolean mIsGuideIntroduction;

    public SscIntroductionItem(ServerSideChapter chapter, int primaryColor) {
        super(chapter, primaryColor);

        String title = null, description;
        try {
            mIsGuideIntroduction = chapter.getChildViewId() == chapter.getParentViewId()
                    && chapter.getChildViewId() == chapter.getGuideId();
            Texts texts = chapter.getTexts(chapter.getLanguage());

            // A title is taken only when the chapter is its own parent; otherwise title stays null
            // and onBindViewHolder later substitutes the generic titlebar string.
            if(chapter.getChildViewId() == chapter.getParentViewId()) {
                title = texts.getTeaser();
            }

            description = texts.getDescription();
            mText = description;
            // With an empty description, a guide-level chapter shows its teaser as body text; e.g.
            // description "" and teaser "Old town" gives mText "Old town".
            if(TextUtils.isEmpty(mText) && chapter.getChildViewId() == chapter.getGuideId()) {
                mText = texts.getTeaser();
            }

            setTitle(title != null ? StringUtils.stripSimpleHtml(title.replace("\n", " - ")) : null);
            // After this point mText is non-null; if getTexts throws, mText stays null, which
            // onBindViewHolder treats as empty.
            mText = mText == null ? "" : mText;
            // Newlines become " - " before simple HTML is stripped, so "Walk\nTour" shows on one
            // line as "Walk - Tour".
            mText = StringUtils.stripSimpleHtml(mText.replace("\n", " - "));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_introduction_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View view) {
        return new SscIntroductionItem.SscIntroductionItemViewHolder(view);
    }

    @Override public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int maxSpanCount) {
        return maxSpanCount;
    }

    @Override
    public void onBindViewHolder(final SscIntroductionItemViewHolder holder) {
        // Wires the primary tap area to the adapter's primary action for this holder; this is done
        // on every bind because RecyclerView reuses holders for different items.
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);

        Context context = holder.itemView.getContext();
        context = context.getApplicationContext();

        // An empty title is replaced by the generic titlebar string and saved with setTitle, so
        // later binds and other callers of getTitle see the same text.
        String title = getTitle();
        if(TextUtils.isEmpty(title)) {
            title = context.getString(R.string.guide_introduction_titlebar_text);
            setTitle(title);
        }

        holder.title.setText(title);

        // mText is empty when no description or teaser was found, and null when the constructor
        // hit an SQLException; either way the body view is removed from the layout.
        if(TextUtils.isEmpty(mText))
        {
            holder.text.setVisibility(View.GONE);
        }
        else
        {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setMaxLines(mIsGuideIntroduction ? TEXT_MAX_LINES_GUIDE_INTRODUCTION : TEXT_MAX_LINES_DEFAULT);
            holder.text.setText(mText);
        }

        // The chapter colour fills the header unless the resource flag forces one colour for all
        // primary headers.
        if(!context.getResources().getBoolean(R.bool.force_single_color_primary_headers)) {
            holder.contentContainer.setBackgroundColor(getPrimaryColor());
        }
        // The shadow shows only for rows whose parent is the guide itself.
        holder.topShadow.setVisibility(getChapter().getParentViewId() == getChapter().getGuideId() ? View.VISIBLE : View.GONE);

        // Added on each bind and removed on its first callback, so it runs once per bind, after
        // the title has a layout that getEllipsisCount can read.
        holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                AbsListView parent = getParentAbsListView(holder.itemView);
                // An ellipsized title gets two lines and the text is hidden instead
                if(holder.title.getLayout().getEllipsisCount(0) > 0)
                {
                    // This branch also detaches the listener once the title has been adjusted.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older
                        // devices need the deprecated removeGlobalOnLayoutListener.
                        holder.itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else
                    {
                        holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Turning off single-line mode and setting both lines and max lines to 2 lets
                    // the title wrap instead of cutting off after one line, and the body text
                    // gives up its space.
                    holder.title.setSingleLine(false);
                    holder.title.setLines(2);
                    holder.title.setMaxLines(2);
                    holder.text.setVisibility(View.GONE);
                    // The parent lookup stops only at an AbsListView, so a row that sits only
                    // inside a RecyclerView finds none and skips this refresh.
                    if (parent != null) {
                        parent.invalidateViews();
                    }
                }
                else
                {
                    // When there is no ellipsis, the views stay unchanged, but the listener is
                    // still detached and any list found is still redrawn.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    {
                        holder.itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else
                    {
                        holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    if (parent != null) {
                        parent.invalidateViews();
                    }
                }

            }
        });
    }

    /**
     * Walks up the view parents and returns the nearest AbsListView, or null once a parent is
     * missing or is not a View, which is the top of the hierarchy.
     */
    private static AbsListView getParentAbsListView(View v) {
        View currentView = v;
        while (true) {
            ViewParent p = currentView.getParent();
            if (p != null && p instanceof View) {
                if (p instanceof AbsListView) {
                    return (AbsListView) p;
                }
                currentView = (View) p;
            } else {
                return null;
            }
        }
    }

    /**
     * Looks up the row's views once per inflated layout so that each bind reuses them.
     */
    public static class SscIntroductionItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title, text;
        private View contentContainer, topShadow;
        final View primaryTapDetector;

        public SscIntroductionItemViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.SscIntroductionItem_Title);
            text = (TextView) itemView.findViewById(R.id.SscIntroductionItem_Text);
            contentContainer = itemView.findViewById(R.id.SscIntroductionItem_ContentContainer);
            topShadow = itemView.findViewById(R.id.SscIntroductionItem_TopShadow);
            primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }
}
