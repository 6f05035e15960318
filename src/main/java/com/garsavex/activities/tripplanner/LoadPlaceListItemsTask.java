/*
 * Loads the entries of one place list off the main thread, turns each into a card model and posts
 * the result on the default EventBus as a PlaceListItemsLoadedEvent. It first reads the ordered
 * list-to-item mappings, then the chapter DAO, a fallback chapter for the guide and the preview
 * restriction flags. It then walks the mappings once, dropping separators and looking up a POI for
 * each location item. A failed mapping or DAO load, missing restriction information or
 * cancellation at any checkpoint ends the task without posting anything. A failed fallback lookup
 * only leaves the fallback null.
 */
package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.os.AsyncTask;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;

/**
 * Background task for loading and decorating {@link PlaceListItem}s for a given {@link PlaceList}.
 */
public class LoadPlaceListItemsTask extends AsyncTask<Object, Void, Void>
{
	@Override
	protected Void doInBackground( Object... params )
	{
		// we expect the PlaceList as parameter 1
		if (params == null || params.length != 3 || !(params[0] instanceof PlaceList) || !(params[1] instanceof Guide) || !(params[2] instanceof Context))
		{
			// The arguments must be exactly a PlaceList, a Guide and a Context, in that order;
			// anything else is logged and no event is posted.
			TwLog.w( getClass(), "Invalid parameters! Expected PlaceList, Guide, Context, got: " + Arrays.toString( params ) );
			return null;
		}
		
		final PlaceList placeList = (PlaceList) params[0];
		final Guide currentGuide = (Guide) params[1];
		final Context context = (Context) params[2];
		
		final List<PlaceListToPlaceListItem> items;
		try
		{
			// This list is filtered in place below and then posted, so after the loop index i of
			// it matches index i of the card models.
			items = DBHelperFactory.getHelper().getPlaceListToPlaceListItemDao().getPlaceListItemMappingsOrdered( placeList );
		}
		catch (SQLException e)
		{
			TwLog.w( getClass(), "Could not load PlaceListItems for PlaceList: " + placeList, e );
			return null;
		}
		
		if (isCancelled())
		{
			return null;
		}
		
		// build card models
		final int itemCount = items.size();
		final List<PlaceListItemCardModel> itemCardModels = new ArrayList<PlaceListItemCardModel>( itemCount );
		// Keys are place list item ids, not mapping ids, and only location items whose POI was
		// found get an entry.
		final Map<UUID, ServerSideChapter> map = new HashMap<UUID, ServerSideChapter>( itemCount );
		
		final ServerSideChapterDao serverSideChapterDao;
		try
		{
			serverSideChapterDao = DBHelperFactory.getHelper().getServerSideChapterDao();
		}
		catch (SQLException ex)
		{
			TwLog.w( getClass(), "Could not access ServerSideChapter records!", ex );
			return null;
		}
		
		if (isCancelled())
		{
			return null;
		}
		
		// prepare a fallback ServerSideChapter; its type id depends on whether the guide is a city guide
		ServerSideChapter importFallback = null;
		try
		{
			// The chapter type id passed depends only on whether the guide is a city guide; an
			// SQLException leaves the fallback null, and the event still carries that null.
			importFallback = serverSideChapterDao.findServerSideChapter( currentGuide.getGuideId(), currentGuide.getTripId(), currentGuide.getLanguage(), currentGuide.isCity() ? 1000000004 : 1000000114 );
		}
		catch (SQLException ex)
		{
			TwLog.w( getClass(), "Could not find fallback chapter!", ex );
		}
		
		// load preview restrictions
		boolean isRestrictedGuide, showRestrictedPoisAsLocked;
		try
		{
			final PreviewRestrictionManager previewManager = PreviewRestrictionManager.getInstance();
			isRestrictedGuide = previewManager.isGuideRestricted();
			// These two flags are combined per POI in the loop below.
			showRestrictedPoisAsLocked = (previewManager.getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED);
		}
		catch (MissingPreviewRestrictionInformationException e)
		{
			// thrown when the preview manager was not configured properly - that's an error in the app!
			TwLog.e( getClass(), "Failed to load preview restrictions!", e );
			CrashLogger.getInstance().logException( e );
			// Unlike the fallback lookup, this failure aborts the task, because the locked state
			// of each card cannot be decided.
			return null;
		}
		
		// A ListIterator is used so separators can be removed from the mapping list while walking
		// it.
		for (final ListIterator<PlaceListToPlaceListItem> iterator = items.listIterator(); iterator.hasNext();)
		{
			if (isCancelled())
			{
				return null;
			}
			
			final PlaceListToPlaceListItem item = iterator.next();
			PlaceListItem placeListItem = item.getPlaceListItem();
			
			boolean locationNotAvailable = false, locked = false;
			String subtitle = null;
			ServerSideChapter poi = null;
			
			switch (placeListItem.getType())
			{
				case SEPARATOR:
					
					// unsupported type - filter from list
					iterator.remove();
					// Skipping card creation here keeps the card models aligned with the remaining
					// mappings.
					continue;
					
				case GARSAVEX_LOCATION:
					
					try
					{
						poi = TripPlannerDataHelper.getPoiForItem( placeListItem, currentGuide.getGuideId(), currentGuide.getLanguage() );
					}
					catch (SQLException ex)
					{
						// A lookup error is treated like a missing POI: poi stays null and the
						// card is marked as location not available.
						TwLog.w( getClass(), "Could not find POI for PlaceListItem: " + item );
					}
					
					if (poi != null)
					{
						// found POI, do not toggle locationNotAvailable
						
						// store POI in map
						map.put( placeListItem.getPlaceListItemId(), poi );
						
						// Locked only if all three hold: for a restricted guide in LOCKED mode
						// with a restrictable POI the card is locked, and if any one is false it
						// is not.
						if (showRestrictedPoisAsLocked && isRestrictedGuide && poi.isPreviewRestrictable())
						{
							locked = true;
						}
						
						// display category name
						subtitle = poi.getCategorySubName();
					}
					else
					{
						// did not find POI
						locationNotAvailable = true;
					}
					
					break;
					
				// Pins need no POI lookup and never count as unavailable. Types other than the
				// three handled cases get a card with a null subtitle and both flags false.
				case PIN:
					
					// display pin label
					subtitle = context.getString( R.string.common_pin );
					break;
			}
			
			// The card id is the mapping id, while the POI map above is keyed by the place list
			// item id.
			UUID id = item.getPlaceListToPlaceListItemId();
			boolean placed = false;
			String title = placeListItem.getStringData( PlaceListItemDataType.NAME );
			int placeListColor = placeList.getColor();
			String imagePath = TripPlannerDecorationHelper.getHeroImagePath( placeListItem, currentGuide.getGuideId(), context );
			int imageId = TripPlannerDecorationHelper.getHeroImageResId( placeListItem );
			int mapShapeResId = TripPlannerDecorationHelper.getMapShapeResId( placeListItem );
			int mapIconResId = TripPlannerDecorationHelper.getMapIconResId( placeListItem );
			
			itemCardModels.add( new PlaceListItemCardModel( id, placed, title, subtitle, placeListColor, imagePath, imageId, mapShapeResId, mapIconResId, locationNotAvailable, locked ) );
		}
		
		if (isCancelled())
		{
			return null;
		}
		
		final PlaceListItemsLoadedEvent event = new PlaceListItemsLoadedEvent( placeList, items, map, itemCardModels, importFallback );
		// The event is posted from the background thread with the filtered mapping list, the POI
		// map, the cards and the fallback chapter.
		EventBus.getDefault().post( event );
		return null;
	}
}
