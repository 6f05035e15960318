/*
 * Chapter search whose subclass hook returns an empty predicate list, so filtering uses only the
 * introduction-chapter rule and the selected filter items.
 */
package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.models.ServerSideChapter;

import java.util.Collections;
import java.util.List;

public class SscSearchFavoritePlaces extends SscSearch {
    public SscSearchFavoritePlaces(Context context, List<ServerSideChapter> chapters) {
        super(context, chapters);
    }

    @Override
    protected List<Predicate<ServerSideChapter>> onCreateFilterPredicates() {
        return Collections.emptyList();
    }
}
