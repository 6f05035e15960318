package com.garsavex.services.download;

import android.content.Context;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.ListItemType;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

/**
 * Queues asynchronous fetches of every gallery image of a guide; failures are logged, never
 * thrown.
 */
public class GalleryImagePrefetcher {
	
	private final Context mContext;

	public GalleryImagePrefetcher(Context aContext) {
		super();
		mContext = aContext;
	}

	public void fetch(Guide guide) {
		prefetchGalleryImages(guide);		
	}
	
	/**
	 * Prefetch all photos from the gallery for the given guide.
	 * This method triggers asynchronous fetching of all images.
	 * @param guide the guide whose gallery images are fetched
	 */
	protected void prefetchGalleryImages(Guide guide) {
		try {
			List<ServerSideChapter> items = DBHelperFactory.getHelper().getServerSideChapterDao().getChaptersByItemType(guide, ListItemType.GalleryItem);
			PhotoManagerInterface photoManager = PhotoManager.getInstance();
			int placeholderMediaId;
			for (ServerSideChapter chapter : items) {
				// The media id is the chapter's location id minus 1600000000, e.g. location
				// 1600000042 gives media id 42.
				placeholderMediaId = chapter.getLocationId() - 1600000000;
				photoManager.fetchMediaAsync(mContext, placeholderMediaId, null);
			}
		} catch (Exception ex) {
			TwLog.e(getClass(), "Image prefetch failed", ex);
		}
	}

}
