// Stand-in for the PkRSS library (not served): one item of an RSS feed.
package com.pkmmte.pkrss;

import android.net.Uri;

public class Article {
    private final String mTitle;
    private final String mDescription;
    private final Uri mSource;

    public Article(String title, String description, Uri source) {
        mTitle = title;
        mDescription = description;
        mSource = source;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The item's link, or null. */
    public Uri getSource() {
        return mSource;
    }

    @Override
    public String toString() {
        return "Article{title=" + mTitle + ", source=" + mSource + "}";
    }
}
