/*
 * Accepts or rejects a chapter against one filter container chosen by the user. apply reads the
 * container's filter type and dispatches to a category check or a hard-fact check. Both checks
 * treat a selected entry with id 0 as "no restriction" and accept every chapter.
 */
package com.garsavex.helpers.filtering;

import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.ServerSideChapter;

import java.sql.SQLException;

public class SscPredicate implements Predicate<ServerSideChapter> {

    private final SSCFilterItemContainer mFilterItemContainer;

    public SscPredicate(SSCFilterItemContainer filterItemContainer) {
        mFilterItemContainer = filterItemContainer;
    }

    @Override
    public boolean apply(ServerSideChapter candidate) {
        boolean isMatch = false;

        switch (mFilterItemContainer.getFilterItemType()) {
            case Category:
                isMatch = filterByCategory(candidate);
                break;
            case Hardfact:
                isMatch = filterByHardFact(candidate);
                break;
            case Unknown:
                // An Unknown filter type throws instead of returning false, so an unconfigured
                // container fails loudly rather than hiding all chapters.
                throw new UnsupportedOperationException("Unsupported filter type option: " + SSCFilterItemContainer.SSCFilterItemType.Unknown);
        }

        return isMatch;
    }

    private boolean filterByCategory(ServerSideChapter candidate) {
        final SSCFilterable selectedEntry = mFilterItemContainer.getSelectedValue();

        // Example: a selected id of 0 accepts all chapters, while a selected id of 5 accepts only
        // chapters whose category sub id is 5.
        return selectedEntry.getId() == 0 || candidate.getCategorySubId() == selectedEntry.getId();
    }

    private boolean filterByHardFact(ServerSideChapter candidate) {
        boolean isMatch = true;

        final SSCFilterable selectedEntry = mFilterItemContainer.getSelectedValue();

        if (selectedEntry.getId() != 0) {
            try {
                // The container's own id and the selected entry's value are both passed to the
                // chapter's fact lookup.
                isMatch = candidate.containsFact(mFilterItemContainer.getId(), selectedEntry.getValue(null));
            } catch (SQLException e) {
                // On a database error the stack trace is printed and isMatch stays true, so the
                // chapter is kept.
                e.printStackTrace();
            }
        }

        return isMatch;
    }
}
