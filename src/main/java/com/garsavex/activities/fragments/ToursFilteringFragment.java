/*
 * Adapts the chapter grid for tours. Price, price-level and duration-sort facts are left out of
 * filtering, and tours whose expiration date has passed are dropped before the base class
 * post-processes the results. Filter groups are reshaped before being handed on: the category
 * group gets a localized name and alphabetical values, and the price group gains a free option
 * when one is missing and is sorted numerically. The groups are then ordered by
 * FilterOptionsOrder, with unlisted fact types last. Sort options are offered only when a
 * fact-type set is given.
 */
package com.garsavex.activities.fragments;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.FactDao;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.HardFactValue;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscSortOption;
import com.garsavex.view.filtering.IFilterItemDecorator;
import com.garsavex.view.filtering.ToursFilterItemDecorator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ToursFilteringFragment extends FilteringSscGridFragment {

    /**
     * Price-filter value that stands for a free tour. It is added to the price group only when no
     * existing value parses to it.
     */
    private static final int TOUR_PRICE_LEVEL_FREE = 0;

    @Override
    protected boolean shouldFilterByFactType(int factTypeId) {
        // These three fact types produce no filter groups; every other type defers to the base
        // class.
        if (factTypeId == FactType.TOUR_PRICE_SORT_EUROCENTS.getId()
                || factTypeId == FactType.PRICE_LEVEL.getId()
                || factTypeId == FactType.TOUR_DURATION_SORT.getId()) {
            return false;
        }
        return super.shouldFilterByFactType(factTypeId);
    }

    @Override
    protected void onPostProcessChildChapters(ServerSideChapter parentChapter, List<ServerSideChapter> results) {
        try {
            // make sure we don't display tours that have already expired
            FactDao factDao = DBHelperFactory.getHelper().getFactDao();
            // The current time in whole seconds, compared with the expiration value parsed as a
            // long, so a tour expiring at the current second is already removed.
            long today = System.currentTimeMillis() / 1000;
            for (Iterator<ServerSideChapter> iterator = results.iterator(); iterator.hasNext(); ) {
                ServerSideChapter chapter = iterator.next();
                // One fact lookup per tour; a tour without an expiration fact is kept.
                Fact dateFact = factDao.findFact(chapter, getLanguage(), FactType.EXPIRATION_DATE);
                if (dateFact != null) {
                    try {
                        if (Long.parseLong(dateFact.getValue()) <= today) {
                            iterator.remove();
                        }
                    } catch (NumberFormatException e) {
                        // not a valid value of expiration date, keep the tour on the list
                    }
                }
            }
        } catch (SQLException e) {
            // An SQL error ends the expiry pass: tours already removed stay removed and the rest
            // are kept.
            e.printStackTrace();
        }

        // Called after removal so the base class sees only unexpired tours.
        super.onPostProcessChildChapters(parentChapter, results);

    }

    @Override
    protected void onPostProcessFilterItemContainers(List<SSCFilterItemContainer> containersList) {
        for (SSCFilterItemContainer container : containersList) {
            if (container.getId() == FactType.TYPE_NAME.getId()) {
                container.setName(getResources().getString(com.garsavex.R.string.ssc_category));
                container.sortValues(getAlphabetFilterComparator());
            } else if (container.getId() == FactType.TOUR_PRICE_FILTER.getId()) {
                injectFreePriceLevelFilterOption(container);
                container.sortValues(getNumericFilterComparator());
            }
        }

        // Groups are ordered by enum ordinal: Category 0, PriceLevel 1, TourDuration 2, Unknown 3.
        // Any fact id not listed maps to Unknown and sorts last. Collections.sort is stable, so
        // groups with equal order keep their relative positions.
        Collections.sort(containersList, new Comparator<SSCFilterItemContainer>() {
            @Override
            public int compare(SSCFilterItemContainer lhs, SSCFilterItemContainer rhs) {
                FilterOptionsOrder l = FilterOptionsOrder.getByFactId(lhs.getId());
                FilterOptionsOrder r = FilterOptionsOrder.getByFactId(rhs.getId());
                return l.ordinal() - r.ordinal();
            }

        });

        super.onPostProcessFilterItemContainers(containersList);
    }

    private void injectFreePriceLevelFilterOption(SSCFilterItemContainer container) {
        Context context = getApplicationContext();
        // Returns early if any value parses to 0, skipping values that are not integers. Otherwise
        // a value "0" with the price-filter fact type is appended; for example, values 1, 2 and 3
        // gain a fourth option 0, and the numeric sort that follows places it.
        for (SSCFilterable item : container.getValues()) {
            try {
                int priceLevel = Integer.parseInt(item.getValue(context));
                if (priceLevel == TOUR_PRICE_LEVEL_FREE) {
                    return;
                }
            } catch (NumberFormatException ignore) {
            }
        }

        HardFactValue freeItemValue = new HardFactValue();
        freeItemValue.setValue(String.valueOf(TOUR_PRICE_LEVEL_FREE));
        freeItemValue.setFactTypeId(FactType.TOUR_PRICE_FILTER.getId());
        container.addValue(freeItemValue);
    }

    @Override
    protected boolean showBestSellerTours() {
        return false;
    }

    @Override
    protected IFilterItemDecorator getFilterValueDecorator() {
        return new ToursFilterItemDecorator();
    }

    @Override
    protected List<SscSortOption> onPrepareSortOptions(Set<Integer> mFactTypeIdToFilter) {
        List<SscSortOption> options;
        // A null set yields no sort options. Any non-null set, even an empty one, yields all six
        // tour options in this order.
        if (mFactTypeIdToFilter == null) {
            options = Collections.emptyList();
        } else {
            options = new ArrayList<>();
            options.add(SscSortOption.TourPopularityDesc);
            options.add(SscSortOption.TourRatingDesc);
            options.add(SscSortOption.TourDurationAsc);
            options.add(SscSortOption.TourDurationDesc);
            options.add(SscSortOption.TourPriceAsc);
            options.add(SscSortOption.TourPriceDesc);
        }
        return (options);
    }

    /**
     * Declaration order is the display order of the filter groups. Unknown is the fallback for
     * unlisted ids, so its position decides where they appear.
     */
    private enum FilterOptionsOrder {
        Category(FactType.TYPE_NAME.getId()),
        PriceLevel(FactType.TOUR_PRICE_FILTER.getId()),
        TourDuration(FactType.TOUR_DURATION_FILTERING.getId()),
        Unknown(FactType.UNKNOWN.getId());

        private final int mFactId;

        FilterOptionsOrder(int factId) {
            mFactId = factId;
        }

        /**
         * Linear search in declaration order, where the first match wins; an id with no match
         * returns Unknown.
         */
        static FilterOptionsOrder getByFactId(int factId) {
            for (FilterOptionsOrder o : FilterOptionsOrder.values()) {
                if (o.mFactId == factId) {
                    return o;
                }
            }

            return Unknown;
        }
    }
}
