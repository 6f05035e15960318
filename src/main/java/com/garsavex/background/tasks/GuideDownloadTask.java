/*
 * Downloads a guide database and installs it through the guide DAO, reporting progress on a 0-100
 * scale where download fills 0-50 and install fills 50-100. performTaskWork calls addGuide, which
 * resets progress and starts a cover fetch with no callback. It then runs the download request
 * and, if the response did not fail, hands its stream, the progress handler, a gallery prefetcher
 * and the kill switch to the DAO. For download, update and upgrade modes it then loads preview
 * restrictions and schedules purchase reminders for an unpurchased, unrestricted guide. The
 * outcome is stored with setSuccess, and any exception leaves it false.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.Garsavex;
import com.garsavex.account.UserAccountManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.GuideDownloadRequest;
import com.garsavex.network.api.GuideDownloadResponse;
import com.garsavex.network.api.ImageFormat;
import com.garsavex.notification.crm.CrmNotificationManager;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.services.download.GalleryImagePrefetcher;
import com.garsavex.services.download.Mode;

public class GuideDownloadTask extends AbstractGuideTask {

	/**
	 * Set once by the constructor; it goes to the request and the DAO and decides whether the
	 * preview reminder step runs.
	 */
	private Mode mCurrentMode;
	private Guide mCurrentGuide;	
	private NetworkManagerInterface mNetworkManager;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the task, so
	 * progress messages are handled on that thread; any other message type is ignored.
	 */
	private final Handler mProgressHandler = new Handler() {

        @Override
        public void handleMessage(Message progressMessage) {
            
            int progress;           
            
            switch (progressMessage.what) {
	            // download progress fills the first half
	            case Garsavex.MESSAGE_GUIDE_DOWNLOAD_PROGRESS: {	            	
	                // It carries download percent 0-100, halved into 0-50; for example 60
	                // becomes 30.
	                progress = progressMessage.arg1 / 2;
	                // Integer division truncates, so 99 gives 49 and the download half never
	                // reports 50 itself.
	                updateGuideProgress(progress);
	            	break;
	            }
	            
	            // install progress fills the second half
	            case Garsavex.MESSAGE_GUIDE_IMPORT_PROGRESS: {
	            	// It carries install percent, shifted into 50-100; for example 60
	            	// becomes 80.
	            	progress = (progressMessage.arg1 / 2) + 50;
	                updateGuideProgress(progress);
	            	break;
	            }
            
            }
        }
    };

	public GuideDownloadTask(Guide guide, Context context, Mode mode) {
		super(guide, context);
		mCurrentGuide = guide;
		mCurrentMode = mode;
		mNetworkManager = NetworkManager.getInstance();
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.GUIDE_DOWNLOAD_INSTALL;
	}

	@Override
	protected void performTaskWork()  {
		addGuide(mCurrentGuide, mCurrentMode);
	}

	@Override
	public Handler getProgressHandler() {
		return mProgressHandler;
	}

	/**
	 * The handler and addGuide both report progress through this method, which stores the value
	 * and then posts it.
	 */
	public void updateGuideProgress(int newProgress) {
		TwLog.d(this.getClass(), "updateGuideProgress: " + newProgress);
		setProgress(newProgress);
		postProgress();
	}
	
    private boolean addGuide(Guide guide, Mode mode) {
        
    	boolean status = false;
    	
    	// Progress is reset to 0 before any network work so the first posted value starts this
    	// run.
    	updateGuideProgress(0);
    	
    	PhotoManagerInterface photoManager = PhotoManager.getInstance();
    	ImageFormat coverFormat = photoManager.getCoverFormat();
    	
    	// The cover fetch gets a null callback and its result is not checked, so a cover failure
    	// never changes the returned status.
    	photoManager.fetchCoverAsyncIfModified(mContext.getApplicationContext(), guide.getLocationId(), coverFormat, null);
    	
    	GuideDownloadRequest request = new GuideDownloadRequest(mContext.getApplicationContext(), guide, mode, UserAccountManager.getInstance().getSignedInUser());
        
    	// The elapsed time covers only the network call and is used just for the log line.
    	long start = System.currentTimeMillis();
        GuideDownloadResponse response = mNetworkManager.execute(request);
        long duration = System.currentTimeMillis() - start;
        
        TwLog.d( "DOWNLOAD_TIMES", "Received guide DB response in " + duration + "ms" );
        
        try {
            // A null or failed response skips the install entirely, so status stays false.
            if (response != null && !response.requestFailed()) {
                GuideDao dao = DBHelperFactory.getHelper().getGuideDao();
                
                // The DAO receives the progress handler, so its progress can reach the second half
                // of the scale, and it receives the kill switch, so a cancel can reach the
                // install.
                dao.addGuide(mContext,
                		guide,
                        mode,
                        response.getStream(),
                        response.getContentLength(),
                        getProgressHandler(),
                        new GalleryImagePrefetcher(mContext.getApplicationContext()),
                        taskKillSwitch);

                // Other modes install the guide but skip restriction loading and reminders.
                if (mCurrentMode == Mode.download || mCurrentMode == Mode.update || mCurrentMode == Mode.upgrade) {
                    PreviewRestrictionManager previewRestrictionManager = PreviewRestrictionManager.getInstance();
                    previewRestrictionManager.loadGuideRestrictions(mCurrentGuide);
                    
                    boolean isPurchased = GuideManager.getInstance().getCurrentGuideList()
                            .isPurchased(guide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
                    boolean isRestricted = previewRestrictionManager.isGuideRestricted();
    	            // Reminders are scheduled only when the signed-in user has not bought the
    	            // guide and the guide is not restricted.
    	            if (!isPurchased && !isRestricted) {
    	                CrmNotificationManager.schedulePreviewPurchaseReminders(mContext, guide);
    	            }
                }
                
            	// Reached only after the install and the reminder step finish without throwing.
            	status = true;
            }
            
        } catch (Exception e) {
        	e.printStackTrace();
        	TwLog.e(this.getClass(), "adding Guide failed", e);
        }
        
        // setSuccess runs on every path, so a failed download is recorded as failure.
        setSuccess(status);
        
        return status;
    }

}
