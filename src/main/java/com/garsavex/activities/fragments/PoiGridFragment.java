package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.MapActivity;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DistinctChildCategory;
import com.garsavex.models.FactType;
import com.garsavex.models.ListItemType;
import com.garsavex.models.SSCFilterItemContainer;
import com.garsavex.models.SSCFilterable;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.SscSortOption;
import com.garsavex.models.Texts;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscIntroductionItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Grid of POI child chapters. It adds a map action, an optional introduction cell, a category
 * filter and POI sort options on top of the filtering grid.
 */
public class PoiGridFragment extends com.garsavex.activities.fragments.FilteringSscGridFragment
{
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Returning false for unhandled items lets other menu handlers process them.
		boolean retVal = true;

		switch(menuItem.getItemId())
		{
			case R.id.action_map:
				startActivity(makeMapIntent());
				break;

			default:
				retVal = false;
				break;
		}

		return retVal;
	}

	@Override
	protected boolean showMapAction()
	{
		boolean locationsAvailable = false;

		// The map action stays hidden while child chapters are still loading.
		if(!isChildChapterLoadingInProgress())
		{
			List<ServerSideChapter> childChapters = getChildChapters();
			for(ServerSideChapter ssc : childChapters)
			{
				// A chapter counts as located only when both coordinates are nonzero. A chapter at
				// latitude 0 or longitude 0 does not enable the map action on its own.
				if(ssc.getLatitude() != 0.0 && ssc.getLongitude() != 0.0)
				{
					locationsAvailable = true;
					break;
				}
			}
		}

		return locationsAvailable;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	/**
	 * Puts the poi list introduction chapter item at the top of the list.
	 *
	 * @param displayItems the display items
	 */
	@Override
	protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems)
	{
		try
		{
			ServerSideChapter poiListIntroductionDisplayItem = extractPoiListIntroduction(getParentChapter(), getChildChapters());
			if(poiListIntroductionDisplayItem != null)
			{
				// Index 0 puts the introduction above every other item, before the base class
				// post-processes the list.
				displayItems.add(0, new SscIntroductionItem(poiListIntroductionDisplayItem, getPrimaryColor()));
			}
		}
		catch(SQLException sqle)
		{
			// On a database error the list is shown without the introduction, and the base
			// processing still runs.
			sqle.printStackTrace();
		}

		super.onPostProcessDisplayItems(displayItems);
	}

	/**
	 * Makes the list introduction chapter if necessary.
	 * @param parentChapter parentChapter
	 * @param childChapters childChapters
	 * @return returns parent chapter teaser as text essential item or null.
	 * @throws SQLException SQLException
	 */
	private ServerSideChapter extractPoiListIntroduction(ServerSideChapter parentChapter, List<ServerSideChapter> childChapters)
			throws SQLException
	{
		ServerSideChapter returnChapter = null;

		boolean createPoiListIntroductionDisplayItem = getResources().getBoolean(R.bool.enable_poi_list_introduction_cell);

		// The introduction needs the resource flag, a parent with child POIs, and no active filter
		// or text search, so it never sits above a narrowed result.
		if(createPoiListIntroductionDisplayItem && (parentChapter != null && parentChapter.hasChildPois()) && !areFilteringOptionsSelected() && !textSearchActive() )
		{
			// A real introduction chapter among the children suppresses the generated one, so at
			// most one is shown.
			for(ServerSideChapter childChapter : childChapters)
			{
				if(childChapter.isIntroductionChapter() || childChapter.isTripIntroductionChapter())
				{
					createPoiListIntroductionDisplayItem = false;
					break;
				}
			}

			if(createPoiListIntroductionDisplayItem)
			{
				Texts texts = parentChapter.getTexts(parentChapter.getLanguage());
				// The item is created only if the parent has a teaser or a description in its own
				// language.
				if (!StringUtils.isEmptyString(texts.getTeaser()) || !StringUtils.isEmptyString(texts.getDescription()))
				{
					returnChapter = new ServerSideChapter();
					returnChapter.setGuideId(getParentChapter().getGuideId());
					returnChapter.setTripId(getParentChapter().getTripId());
					returnChapter.setLanguage(getParentChapter().getLanguage());
					returnChapter.setLocationId(getParentChapter().getLocationId());
					returnChapter.setChildViewId(1000000101);
					returnChapter.setItemType(ListItemType.EssentialsTextItem);
				}
			}
		}
		return returnChapter;
	}

	/**
	 * Gives a second look at the chapter information to extract the subcategories filtering option.
	 *
	 * @see FilteringSscGridFragment
	 *
	 * @param filterContainerItems the list of filter items
	 */
	@Override
	protected void onFilterItemContainersCreated(List<SSCFilterItemContainer> filterContainerItems)
	{
		if(!getResources().getBoolean(R.bool.disable_subcategory_filtering))
		{
			List<DistinctChildCategory> childCategories = getChildCategoriesForFiltering();

			// With a single category, filtering offers no choice, so the container needs at least
			// two distinct categories.
			if(childCategories.size() > 1)
			{
				SSCFilterItemContainer categoryFilters = new SSCFilterItemContainer(SSCFilterItemContainer.SSCFilterItemType.Category);
				categoryFilters.setName(getString(R.string.ssc_category));
				// "All" is added first, so it stays ahead of the sorted categories.
				categoryFilters.addValue(this.getDefaultFilterableValue_All());

				//Sort the categories using the same comparator as in the facets filtering
				Collections.sort(childCategories, this.getAlphabetFilterComparator());

				for(SSCFilterable childCategory : childCategories)
				{
					categoryFilters.addValue(childCategory);
				}

				// make categories the first filter container item
				filterContainerItems.add(0, categoryFilters);
			}
		}
	}

	/**
	 * Add standard sorting options for POIs.
	 *
	 * @param availableFacts the ids of the available facts
	 *
	 * @return sorting options.
	 */
	@Override
	protected List<SscSortOption> onPrepareSortOptions(Set<Integer> availableFacts)
	{
		List<SscSortOption> sortOptions = new ArrayList<SscSortOption>();

		// Forced options from resources replace the defaults entirely, including the fact-based
		// ones. valueOf throws IllegalArgumentException for a name that is not an SscSortOption
		// constant.
		String[] forcedSortOptions = getResources().getStringArray(R.array.force_sorting_options);
		if(forcedSortOptions.length > 0)
		{
			for(String option: forcedSortOptions)
			{
				sortOptions.add(SscSortOption.valueOf(option));
			}
		}
		else
		{
			sortOptions.add(SscSortOption.WantToGo);
			sortOptions.add(SscSortOption.Votes);
			sortOptions.add(SscSortOption.Distance);
			sortOptions.add(SscSortOption.Alphabet);

			// With null facts, only the four base options are offered.
			if(availableFacts != null)
			{
				// we want only one price sort option
				if(availableFacts.contains(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.getId()))
				{
					sortOptions.add(SscSortOption.AccommodationFromPriceAsc);
					sortOptions.add(SscSortOption.AccommodationFromPriceDesc);
				}
				else if(availableFacts.contains(FactType.PRICE_LEVEL.getId()))
				{
					sortOptions.add(SscSortOption.PriceLevel);
				}

				// The classification sort is independent of which price sort was chosen.
				if(availableFacts.contains(FactType.CLASSIFICATION.getId()))
				{
					sortOptions.add(SscSortOption.Classification);
				}
			}
		}

		return sortOptions;
	}

	/**
	 * Creates map intent with the location ids of all POI chapters.
	 * @return intent
	 */
	public Intent makeMapIntent()
	{
		List<ServerSideChapter> childChapters = getChildChapters();
		final int numChapters = childChapters.size();
		// numChapters is only an upper bound on capacity, since non-POI chapters are skipped.
		ArrayList<Integer> locationIds = new ArrayList<Integer>(numChapters);
		for (int i = 0; i < numChapters; ++i)
		{
			ServerSideChapter chapter = childChapters.get(i);

			// We want to only put POI chapters into the map.
			if (chapter.isPoi())
			{
				locationIds.add(chapter.getLocationId());
			}
		}
		Intent viewMap = new Intent(getApplicationContext(), MapActivity.class);
		viewMap.putExtra("server_side_chapter", getParentChapter());
		viewMap.putExtra("location_ids", locationIds);

		return viewMap;
	}

	@Override
	protected String onGetEmptyMessage()
	{
		return getString(R.string.results_empty_default_message);
	}
}
