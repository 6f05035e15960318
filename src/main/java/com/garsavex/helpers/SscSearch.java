/*
 * Filters, sorts and text-searches a fixed list of server-side chapters, caching the filtered and
 * sorted result between calls. The setters only raise dirty flags when a value actually differs.
 * doSearch then re-filters from the original list only when filters changed, which also forces
 * re-sorting. It re-sorts only when the sort option changed, and applies the query to a fresh copy
 * on every call while the query is non-empty. Subclasses add predicates through
 * onCreateFilterPredicates. Once filter items are set, a sort option must also be set before
 * doSearch, because changed filters force sorting, and sorting reads mSortItem.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.helpers.filtering.SscPredicate;
import com.garsavex.helpers.filtering.SscSearchPredicate;
import com.garsavex.models.FactType;
import com.garsavex.models.Language;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscSortOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SscSearch {
    protected Context mContext;
    /**
     * Never modified here: filtering always starts from a copy of this list.
     */
    protected List<ServerSideChapter> mOriginalChapters;
    private boolean mFilterOptionsChanged;
    private boolean mSortOptionsChanged;
    private boolean mSearchQueryChanged;
    /**
     * Result of the last filtering and sorting, before any query. It is reused as the base when
     * filters are unchanged.
     */
    protected List<ServerSideChapter> mLastFilteredChapters;
    protected SscSortOption mSortItem;
    protected List<SSCFilterItemContainer> mFilterItems;
    protected String mSearchQuery;
    protected Language mLanguage;

    /**
     * No flag is set here, so a doSearch before any setter returns an unsorted copy of the given
     * chapters.
     */
    public SscSearch(Context context, List<ServerSideChapter> chapters) {
        this.mContext = context;
        this.mOriginalChapters = chapters;
        this.mLastFilteredChapters = mOriginalChapters;
        mSearchQuery = "";
    }

    public void setSortItem(@NonNull SscSortOption newItem) {
        // Enum values compare by identity, so selecting the current option again sets no flag and
        // causes no re-sort.
        if ((mSortItem == null) || (mSortItem != newItem)) {
            mSortItem = newItem;
            mSortOptionsChanged = true;
        }
    }

    public void setFilterItems(@NonNull List<SSCFilterItemContainer> newFilterItems) {
        // List.equals compares the containers element by element in order. Only on a difference
        // are copies stored, made with the copy constructor rather than the caller's own objects.
        if ((mFilterItems == null) || (!mFilterItems.equals(newFilterItems))) {
            mFilterItems = new ArrayList<>();
            for (SSCFilterItemContainer item : newFilterItems) {
                mFilterItems.add(new SSCFilterItemContainer(item));
            }
            mFilterOptionsChanged = true;
        }
    }

    public void setSearchQuery(String searchQuery) {
        // Null counts as an empty query, so null and "" never register as a change between each
        // other.
        if (searchQuery == null) {
            searchQuery = "";
        }

        if (!mSearchQuery.equals(searchQuery)) {
            mSearchQuery = searchQuery;
            mSearchQueryChanged = true;
        }
    }

    /**
     * The language is stored without a flag, so changing only the language does not re-sort until
     * the sort option or filters change. It is read only by distance sorting.
     */
    public void setFilterParameters(Language language, SscSortOption selectedSortingOption, List<SSCFilterItemContainer> filterItems) {
        mLanguage = language;
        setSortItem(selectedSortingOption);
        setFilterItems(filterItems);
    }

    public boolean requiresLocation() {
        return getSelectedSortOption() == SscSortOption.Distance;
    }

    private SscSortOption getSelectedSortOption() {
        return mSortItem;
    }

    public List<ServerSideChapter> doSearch() {
        TwLog.d(getClass(), "performing search, mFilterOptionsChanged: " + mFilterOptionsChanged
                + "\nmSortOptionsChanged:" + mSortOptionsChanged
                + "\nmSearchQueryChanged:" + mSearchQueryChanged);

        List<ServerSideChapter> chapters;

        // The cached list is discarded, so sorting and the query step must run again on the newly
        // filtered list.
        if (mFilterOptionsChanged) {
            chapters = new ArrayList<>(mOriginalChapters);
            mSortOptionsChanged = true; //run everything
            mSearchQueryChanged = true;

            performFiltering(chapters);

            mLastFilteredChapters = chapters;
            mFilterOptionsChanged = false;
        } else {
            // A copy is taken so that query removals below never shrink the cached list.
            chapters = new ArrayList<>(mLastFilteredChapters);
        }

        if (mSortOptionsChanged) {
            performSorting(chapters);

            // The cache is stored before query filtering, so it always holds every chapter that
            // passed the filters.
            mLastFilteredChapters = new ArrayList<>(chapters);
            mSortOptionsChanged = false;
        }

        // Query removals are never cached, so a non-empty query is reapplied on every call. If the
        // query just became empty, only the flag is cleared: for example, changing "ab" to ""
        // returns the full filtered and sorted list.
        if (mSearchQueryChanged || !TextUtils.isEmpty(mSearchQuery)) {
            if (!TextUtils.isEmpty(mSearchQuery)) {
                filterChapters(chapters, new SscSearchPredicate(mSearchQuery));
            }

            mSearchQueryChanged = false;
        }

        return chapters;
    }

    /**
     * Distance sorting is handed to ModelHelper with the stored language. Alphabet uses a
     * locale-sensitive title comparator, and the integer options build an extractor that is turned
     * into a comparator.
     */
    private void performSorting(List<ServerSideChapter> filteredChapters) {
        Comparator<ServerSideChapter> comparator = null;
        IntegerPropertyExtractor<ServerSideChapter> intExtractor = null;
        boolean ascending = mSortItem.ascending();

        if (mSortItem == SscSortOption.Distance) {
            ModelHelper.sortServerSideChapters(filteredChapters, mLanguage, SscSortOption.Distance);
        } else {
            if (mSortItem == SscSortOption.Alphabet) {
                ObjectPropertyExtractor<ServerSideChapter, String> extractor
                        = new ObjectPropertyExtractor<ServerSideChapter, String>() {
                    @Override
                    public String extract(ServerSideChapter chapter) {
                        return chapter.getTitle();
                    }
                };

                comparator = ComparatorFactory.newLocaleSensitiveStringComparator(extractor,
                        LanguageManager.getInstance().getAppLanguage().getLocale(), mSortItem.ascending());

            } else if (mSortItem == SscSortOption.Votes) {
                intExtractor = new IntegerPropertyExtractor<ServerSideChapter>() {
                    @Override
                    public int extract(ServerSideChapter object) {
                        return object.getVotes();
                    }
                };

            } else if (mSortItem == SscSortOption.WantToGo) {
                intExtractor = new IntegerPropertyExtractor<ServerSideChapter>() {
                    @Override
                    public int extract(ServerSideChapter object) {
                        return object.getAddedToTripCount();
                    }
                };

            } else if (mSortItem.isFactSorting()) {
                final FactType type = mSortItem.getFactType();

                intExtractor = new IntegerPropertyExtractor<ServerSideChapter>() {
                    // Values are cached by location id, so each fact string is parsed only once
                    // per sort even though the comparator asks many times. Chapters sharing a
                    // location id share one value.
                    private Map<Integer, Integer> mExtractedValues = new HashMap<>();

                    @Override
                    public int extract(ServerSideChapter chapter) {
                        Integer extractedValue = mExtractedValues.get(chapter.getLocationId());

                        if (extractedValue != null) {
                            return extractedValue;
                        }

                        String factValue = chapter.getFactValue(type);

                        // An empty or non-numeric fact, for example "n/a", falls back to the
                        // extreme value for the current direction.
                        if (TextUtils.isEmpty(factValue)) {
                            extractedValue = defaultValue();
                        } else {
                            try {
                                extractedValue = Integer.valueOf(factValue);
                            } catch (NumberFormatException e) {
                                extractedValue = defaultValue();
                                TwLog.e(SscSearch.class, "fact value is not a number: " + factValue);
                            }
                        }

                        mExtractedValues.put(chapter.getLocationId(), extractedValue);
                        return extractedValue;
                    }

                    // chapters without a usable value end up last
                    private int defaultValue() {
                        return mSortItem.ascending() ? Integer.MAX_VALUE : Integer.MIN_VALUE;
                    }
                };
            }

            // An option that matched no branch sorts by position, always ascending, regardless of
            // the option's own direction.
            if (comparator == null) {
                if (intExtractor == null) {
                    ascending = true;
                    intExtractor = new IntegerPropertyExtractor<ServerSideChapter>() {
                        @Override
                        public int extract(ServerSideChapter chapter) {
                            return chapter.getPosition();
                        }
                    };
                }

                comparator = ComparatorFactory.newIntegerComparator(intExtractor, ascending);
            }

            Collections.sort(filteredChapters, comparator);
        }
    }

    /**
     * Builds an AND of all predicates: the optional introduction-chapter rule, the subclass
     * predicates, then one SscPredicate per selected filter item.
     */
    private void performFiltering(List<ServerSideChapter> chapters) {
        //build list with all filter predicates
        List<Predicate<ServerSideChapter>> filters = new ArrayList<>();
        if (mContext.getResources().getBoolean(R.bool.suppress_trip_introduction_chapter_in_poi_list)) {
            filters.add(getSuppressIntroductionChapterPredicate());
        }

        List<Predicate<ServerSideChapter>> optionalFilterPredicates = onCreateFilterPredicates();
        if (optionalFilterPredicates != null) {
            filters.addAll(optionalFilterPredicates);
        }

        for (SSCFilterItemContainer filterItem : mFilterItems) {
            SscPredicate predicate = new SscPredicate(filterItem);
            filters.add(predicate);
        }

        filterChapters(chapters, filters);
    }

    /**
     * Returning null adds no predicates. Subclasses override this to add their own.
     */
    protected List<Predicate<ServerSideChapter>> onCreateFilterPredicates() {
        return null;
    }

    @SafeVarargs
    private final void filterChapters(List<ServerSideChapter> chapters, Predicate<ServerSideChapter>... filters) {
        filterChapters(chapters, Arrays.asList(filters));
    }

    private void filterChapters(List<ServerSideChapter> chapters, List<Predicate<ServerSideChapter>> filters) {
        // a chapter is removed as soon as any filter rejects it
        final Iterator<ServerSideChapter> iter = chapters.iterator();
        while (iter.hasNext()) {
            ServerSideChapter chapter = iter.next();
            boolean remove = false;

            for (Predicate<ServerSideChapter> filter : filters) {
                if (!filter.apply(chapter)) {
                    remove = true;
                    break;
                }
            }

            if (remove) {
                iter.remove();
            }
        }
    }

    private Predicate<ServerSideChapter> getSuppressIntroductionChapterPredicate() {
        return new Predicate<ServerSideChapter>() {
            @Override
            public boolean apply(ServerSideChapter candidate) {
                // the introduction chapter's location id is the trip id offset by 1300000000
                return candidate.getLocationId() != candidate.getTripId() + 1300000000;
            }
        };
    }
}
