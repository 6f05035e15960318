/*
 * Base for the cards shown by the SSC grid adapter. Each item wraps an optional chapter plus a
 * title, subtitle and two colors, and subclasses supply the layout id, create the view holder and
 * bind it. The adapter is attached later through setSscAdapter, and subclasses read it while
 * binding to register taps, so binding must come after that call. Restriction combines a
 * guide-level flag set from outside with the chapter's own restrictable flag. Equality and hashing
 * use the chapter, and use the title only when there is no chapter.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.models.ServerSideChapter;

public abstract class SscDisplayItem <T extends RecyclerView.ViewHolder> {
    private ServerSideChapter mChapter;
    private String mTitle;
    private String mSubtitle;
    private boolean mIsGuideRestricted;
    private SscGridAdapter mSscAdapter;
    private int mPrimaryColor;
    private int mSecondaryColor;

    public SscDisplayItem(ServerSideChapter chapter, int primaryColor){
        mChapter = chapter;
        mPrimaryColor = primaryColor;

        // The title falls back to an empty string, so after construction it is non-null until a
        // subclass passes null to setTitle.
        mTitle = (mChapter != null && mChapter.getTitle() != null) ? mChapter.getTitle() : "";
    }

    public ServerSideChapter getChapter() {
        return mChapter;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getSecondaryColor() {
        // The secondary color is derived lazily and cached: 0 means unset, so it becomes the
        // primary color at 75% alpha. If the primary is also 0, the result stays 0 and is
        // recomputed on the next call. An explicit secondary color of 0 is therefore treated as
        // unset.
        mSecondaryColor = (mSecondaryColor != 0) ?
                mSecondaryColor : (mPrimaryColor != 0) ? ColorManager.getWithAlpha(mPrimaryColor, 0.75f):
                                    0;
        return mSecondaryColor;
    }

    public void setPrimaryColor(int color){
        mPrimaryColor = color;
    }

    public void setSecondaryColor(int color){
        mSecondaryColor = color;
    }

    public boolean isRestricted(){
        // This needs all three: a chapter, the guide flag, and a chapter that allows its preview
        // to be restricted.
        return mChapter != null && mIsGuideRestricted && mChapter.isPreviewRestrictable();
    }

    public void setGuideRestricted(boolean isGuideRestricted){
        mIsGuideRestricted = isGuideRestricted;
    }

    protected boolean isGuideRestricted(){
        return mIsGuideRestricted;
    }

    public boolean isFilterable(){
        return false;
    }

    public String getTitle(){
        return mTitle;
    }

    public String getSubtitle(){
        return mSubtitle;
    }

    protected void setTitle(String title){
        mTitle = title;
    }

    protected void setSubtitle(String subtitle){
        mSubtitle = subtitle;
    }

    public abstract int getItemLayoutId ();
    public abstract RecyclerView.ViewHolder onCreateViewHolder (View view);
    public abstract void onBindViewHolder (T holder);

    public void setSscAdapter (SscGridAdapter sscAdapter){
        mSscAdapter = sscAdapter;
    }

    protected SscGridAdapter getSscAdapter (){
        return mSscAdapter;
    }

    public abstract boolean isEnabled ();
    public abstract boolean isHeader ();

    /**
     * The default is one column; full-width items override this to return maxSpanCount.
     */
    public int getSpanCount (int maxSpanCount){
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SscDisplayItem<?> item = (SscDisplayItem<?>) o;

        // When a chapter is present, only the chapters are compared and titles are ignored.
        if (mChapter != null) {
            return mChapter.equals(item.mChapter);
        }
        // Without a chapter, the other item must also lack one and the titles must match, where
        // two null titles count as equal.
        return item.mChapter == null && !(mTitle != null ? !mTitle.equals(item.mTitle) : item.mTitle != null);
    }

    @Override
    public int hashCode() {
        int result = mChapter != null ? mChapter.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        return result;
    }
}
