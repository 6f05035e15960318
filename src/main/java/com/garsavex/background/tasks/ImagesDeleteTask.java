/*
 * Deletes the guide's cover file and the standard card photo of each location that has images. It
 * posts progress and checks the kill switch after each photo. After the loop it marks the guide's
 * photos as deleted in GuideManager and sets success. Any exception is logged, and success is then
 * not set.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.StorageHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.network.api.ImageFormat;

import java.io.File;
import java.util.List;

public class ImagesDeleteTask extends AbstractGuideTask {
	
	public ImagesDeleteTask(Guide guide, Context context) {
		super(guide, context);
	}
	
	@Override
	public TaskType getTaskType() {
		return TaskType.IMAGES_DELETE;
	}

	@Override
	protected void performTaskWork() {
		try {
			List<GuideLocation> locations = mGuide.getLocationsWithImages();
			PhotoManagerInterface photoManager = PhotoManager.getInstance();
			ImageFormat standardCardImageFormat = photoManager.getStandardCardImageFormat();

			File cover = StorageHelper.preparePhotoPath(mContext, mGuide.getGuideId(), photoManager.getCoverFormat());
			// The result of delete is ignored, so a missing cover does not fail the task.
			cover.delete();
			
			int max = locations.size();
			int i = 0;
			for (GuideLocation guideLocation : locations) {
				int locationId = guideLocation.getLocationId();
				TwLog.d(this.getClass(), "deleting photo " + (i + 1) + " of " + max + " loc:" + locationId);
	
				File file = StorageHelper.preparePhotoPath(mContext, locationId, standardCardImageFormat);
				file.delete();
	
				// Progress is set before i is incremented, so with 4 locations the reported values
				// are 0, 1, 2 and 3 of 4.
				setProgress(i, max);
				i++;
				
				postProgress();
				// The kill switch is checked after each photo is deleted, never in the middle of a
				// deletion.
				taskKillSwitch.killIfRequired();
			}
			
			GuideManager guideManager = GuideManager.getInstance();
			// Reached only if every deletion step completed without an exception.
			guideManager.updatePhotosDeleted(mGuide.getGuideId());
		
			setSuccess(true);
		} catch (Exception e) {
			TwLog.e(this.getClass(), "Photo deletion failed", e);
		}
	}
}
