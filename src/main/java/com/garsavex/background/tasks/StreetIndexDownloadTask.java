/*
 * Downloads a guide's street node index database and installs it through the guide DAO, but only
 * when the enable_node_index resource flag is on. When the flag is off, addGuideNodeIndexDb
 * returns true without any network call. The handler maps download percent to 0-25 and install
 * percent to 50-75. A not-modified or not-found response counts as success without touching the
 * database.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.Garsavex;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.api.GuideNodeIndexDbDownloadRequest;
import com.garsavex.network.api.GuideNodeIndexDbDownloadResponse;

import org.apache.http.HttpStatus;

public class StreetIndexDownloadTask extends AbstractGuideTask {

	private Guide mCurrentGuide;	
	private NetworkManagerInterface mNetworkManager;
	/**
	 * Read once in the constructor, so a change to the resource does not affect a task that is
	 * already built.
	 */
	private final boolean mGuideNodeIndexEnabled;

	private final Handler mProgressHandler = new Handler() {

        @Override
        public void handleMessage(Message progressMessage) {
            
            int progress;           
            
            switch (progressMessage.what) {
	            // node index download progress
	            case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_DOWNLOAD_PROGRESS: {	            	
	                // Download percent is quartered, so 60 becomes 15 and 100 becomes 25.
	                progress = progressMessage.arg1 / 4;
	                updateNodeIndexProgress(progress);
	            	break;
	            }
	            
	            // node index install progress
	            case Garsavex.MESSAGE_GUIDE_NODE_INDEX_DB_IMPORT_PROGRESS: {
	            	// Install percent is quartered and shifted by 50, so 60 becomes 65 and 100
	            	// becomes 75.
	            	progress = (progressMessage.arg1 / 4) + 50;
	                updateNodeIndexProgress(progress);
	            	break;
	            }
            
            }
        }
    };

	public StreetIndexDownloadTask(Guide guide, Context context) {
		super(guide, context);
		mCurrentGuide = guide;
		mNetworkManager = NetworkManager.getInstance();
		mGuideNodeIndexEnabled = mContext.getResources().getBoolean(R.bool.enable_node_index);
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.STREET_INDEX_DOWNLOAD_INSTALL;
	}

	@Override
	protected void performTaskWork()  {
		addGuideNodeIndexDb(mCurrentGuide);
	}

	@Override
	public Handler getProgressHandler() {
		return mProgressHandler;
	}

	public void updateNodeIndexProgress(int newProgress) {
		TwLog.d(this.getClass(), "updateNodeIndexProgress: " + newProgress);
		setProgress(newProgress);
		postProgress();
	}
	
    private boolean addGuideNodeIndexDb(Guide guide) {
        
    	// Defaults to true so that a disabled index counts as done.
    	boolean status = true;
    	
        if (mGuideNodeIndexEnabled) {
        	// When enabled, the result starts as false, so a null or failed response or an
        	// exception returns false.
        	status = false;
        	
	        GuideNodeIndexDbDownloadRequest request = new GuideNodeIndexDbDownloadRequest(mContext, guide);
	        
	        long start = System.currentTimeMillis();
	        GuideNodeIndexDbDownloadResponse response = mNetworkManager.execute(request);
	        long duration = System.currentTimeMillis() - start;
	        
	        TwLog.d( "DOWNLOAD_TIMES", "Received street index DB response in " + duration + "ms" );
	       
	        
	        try {
	            if (response != null && !response.requestFailed()) {
	            	
	                // If node index was not modified or is not available, we'll say that it's all fine and move on.
	                if(response.getHttpResponse().getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
	                	TwLog.v(this.getClass(), "node index db was not modified");
	                } else if (response.getHttpResponse().getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
	                	TwLog.v(this.getClass(), "node index db not available");
	                } else {
	                    GuideDao dao = DBHelperFactory.getHelper().getGuideDao();
	                    // The handler passed here receives the install progress messages handled
	                    // above.
	                    dao.addGuideNodeIndexDb(mContext, guide, response.getStream(), response.getContentLength(), getProgressHandler());
	                }
	               
	                
	            	// Reached for not-modified, not-found and a finished install alike.
	            	status = true;
	            }
	        } catch (Exception e) {
	        	// An exception from the status check or the DAO install skips the assignment
	        	// above, leaving false.
	        	e.printStackTrace();
	        	TwLog.e(this.getClass(), "adding Guide failed", e);
	        }
        }

        return status;
    }

}
