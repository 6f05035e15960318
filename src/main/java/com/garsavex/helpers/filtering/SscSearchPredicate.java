/*
 * Keeps chapters whose title contains the keyword, ignoring case by lowercasing both sides.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.ServerSideChapter;

public class SscSearchPredicate implements Predicate<ServerSideChapter> {
    final String mKeyword;

    public SscSearchPredicate(String keyword) {
        mKeyword = keyword;
    }

    @Override
    public boolean apply(ServerSideChapter candidate) {
        final String title = candidate.getTitle();
        // An empty keyword matches every title.
        return title.toLowerCase().contains(mKeyword.toLowerCase());
    }
}
