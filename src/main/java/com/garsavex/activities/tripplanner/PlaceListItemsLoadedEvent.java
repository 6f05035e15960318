/*
 * Bundles the results of loading one place list's items: the list, its item link rows, an
 * id-to-chapter map, the ready card models and a fallback chapter. Values are kept as passed, with
 * no copies. The only exception is newPlaceListItemCardModels, which returns a new ArrayList on
 * each call so a receiver can change it without touching the event.
 */
package com.garsavex.activities.tripplanner;

import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListToPlaceListItem;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlaceListItemsLoadedEvent {
	private PlaceList mPlaceList;

	private List<PlaceListToPlaceListItem> mPlaceListItems;
	private Map<UUID, ServerSideChapter> mItemIdToPoiMap;
	private List<? extends PlaceListItemGridCardModel> mPlaceListCardModels;
	private ServerSideChapter mFallbackChapter;

	public PlaceListItemsLoadedEvent(PlaceList placeList, List<PlaceListToPlaceListItem> placeListItems,
			Map<UUID, ServerSideChapter> itemIdToPoiMap, List<? extends PlaceListItemGridCardModel> cardModels,
			ServerSideChapter fallbackChapter) {
		mPlaceList = placeList;
		mPlaceListItems = placeListItems;
		mItemIdToPoiMap = itemIdToPoiMap;
		mPlaceListCardModels = cardModels;
		mFallbackChapter = fallbackChapter;
	}

	public List<PlaceListToPlaceListItem> getPlaceListItems() {
		return mPlaceListItems;
	}

	public List<PlaceListItemGridCardModel> newPlaceListItemCardModels() {
		return new ArrayList<>(mPlaceListCardModels);
	}

	public Map<UUID, ServerSideChapter> getItemIdToPoiMap() {
		return mItemIdToPoiMap;
	}

	public ServerSideChapter getFallbackChapter() {
		return mFallbackChapter;
	}

	/**
	 * Subscribers use this to skip events for other lists. It compares with equals, so an event
	 * built with a null place list throws NullPointerException here.
	 */
	public boolean isFor(PlaceList placeList) {
		return mPlaceList.equals(placeList);
	}
}
