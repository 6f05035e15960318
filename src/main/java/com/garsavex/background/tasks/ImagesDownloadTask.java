/*
 * Queues a standard card image fetch for each location with images, waits until every location is
 * counted as done, and then marks the guide's photos downloaded. Each queued fetch gets a callback
 * that increments a shared atomic counter, posts progress, and wakes the waiting thread once the
 * counter reaches the location count. A location for which nothing was queued is counted at once.
 * The network timeout divider is set from a resource for the bulk run and put back to 1 in
 * finally. On exception the photo download queue is cleared and success is not set.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.ImageFormat;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class ImagesDownloadTask extends AbstractGuideTask {
	
    /**
     * Guards both the callbacks' completion check and the final wait, so a completion that happens
     * between the loop's check and its wait cannot be missed.
     */
    private final Object mMonitor = new Object();

	/**
	 * Shared between this thread and the fetch callbacks; recreated on each run, so earlier counts
	 * do not carry over.
	 */
	private AtomicInteger mCounter;

	public ImagesDownloadTask(Guide guide, Context context) {
		super(guide, context);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.IMAGES_DOWNLOAD;
	}

	@Override
	protected void performTaskWork() {
		NetworkManager networkManager = NetworkManager.getInstance();
		PhotoManagerInterface photoManager = PhotoManager.getInstance();
		
		try {
			List<GuideLocation> locations = mGuide.getLocationsWithImages();
			
			// reduce the network timeout while bulk downloading
			networkManager.setTimeoutDivider(mContext.getResources().getInteger(R.integer.network_socket_timeout_bulk_download_divider));
			
			ImageFormat standardCardImageFormat = photoManager.getStandardCardImageFormat();

            // NOTE: mMonitor must be synchronized so that the mCounter >= max check is atomic
			final int max = locations.size();
			mCounter = new AtomicInteger();


			for (final GuideLocation guideLocation : locations) {
				
				final int locationId = guideLocation.getLocationId();
				
				TwLog.d(this.getClass(), "loading photo " + (mCounter.get() + 1) + " of " + max + " loc:" + locationId);
				
				Callable<Void> photoCallback = new Callable<Void>() {
	
					@Override
					public Void call() throws Exception {
						
						if(!taskKillSwitch.shouldKill()) {
							TwLog.d(this.getClass(), "callback called for photo " + (mCounter.get() + 1) + " of " + max + " loc:" + locationId);
							// incrementAndGet returns the new count, so the third completion with
							// 5 locations reports 3 of 5.
							setProgress(mCounter.incrementAndGet(), max);
							postProgress();
							
							TwLog.i(this.getClass(), "Photo download progress: " + mCounter.get() + " of " + max);
							
                            synchronized (mMonitor) {
                                // Using >= rather than == still wakes the waiter if the counter
                                // passes max.
                                if (mCounter.get() >= max) {
                                    mMonitor.notify();
                                }
                            }							
						}
						
						return null;
					}
				};
	
				boolean itemHasBeenQueue = photoManager.fetchAsyncIfModified(mContext, locationId, standardCardImageFormat, photoCallback);
	
				// nothing was queued for this location, so count it as done
				if (!itemHasBeenQueue) {
					setProgress(mCounter.incrementAndGet(), max);
				}
				postProgress();
				
				taskKillSwitch.killIfRequired();
				
			}
		
			// Wait until all image requests to complete
            synchronized (mMonitor) {
                // The while loop re-checks after each wakeup; with no locations max is 0 and the
                // thread never waits.
                while (mCounter.get() < max) {
                    mMonitor.wait();
                }
            }
			
			TwLog.i(this.getClass(), "Photo fetching complete");
			
			GuideManager guideManager = GuideManager.getInstance();
			guideManager.updatePhotosDownloaded(mGuide.getGuideId());
			
			setSuccess(true);
		} catch (Exception e) {
			// Drops any image requests still queued so they do not keep running after the failure.
			photoManager.clearDownloadQueue(mContext);
			TwLog.e(this.getClass(), "Photo fetching failed", e);
		} finally {
			// return the network timeout to normal.
			networkManager.setTimeoutDivider(1);
		}
	}

}
