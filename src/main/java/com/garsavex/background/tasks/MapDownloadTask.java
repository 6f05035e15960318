/*
 * Downloads and then installs a guide's offline map through the map provider, and succeeds only if
 * both steps return true. Because of the && operator, a failed download skips the install. A
 * handler converts provider messages into task progress. A file-count message sets the number of
 * map files, and every other message carries current progress in arg1 and maximum in arg2. cancel
 * also stops the provider's install once performMapOperation has obtained the provider.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.Garsavex;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.map.provider.MapProvider;
import com.garsavex.map.provider.MapProviderFactory;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;

public class MapDownloadTask extends AbstractMapTask {
    
    /**
     * Assigned only in performMapOperation, so it is null until the task runs.
     */
    private MapProvider mMapProvider;
    
    private final Handler mProgressHandler = new Handler() {
        
        // Starts at 1 so the division below is safe until the map files count message supplies the
        // real count.
        private int mMapFilesCount = 1;
        // Counts from 1 and is used as the multiplier for the current file's share of the
        // progress.
        private int mCurrentFile = 1;
        // Holds the message type of the last file that reached completion.
        private int mLastFileType = 0;
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // number of map files to download
            case Garsavex.MESSAGE_MAP_FILES_COUNT:
                // If that message sent a count of 0, the division at the progress line would throw.
                mMapFilesCount = msg.arg1;
                break;
                
            default:
                // Max progress must never be 0
                if (msg.arg2 == 0) {
                    TransientGuide guide = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(),
                            LanguageManager.getInstance().getAppLanguage());
                    // Falls back to the numeric guide id when the cached server list has no entry
                    // in the app language.
                    String guideName = guide != null ? guide.getCommonName() : Integer.toString(getGuideId());
                    
                    CrashLogger.getInstance().logException(new IllegalArgumentException("Map file download max progress is 0! Guide: "
                            + guideName + ", map file count: " + mMapFilesCount + ", current file: " + mCurrentFile));
                    return;
                }
                
                // Dividing before multiplying truncates: with 2 files, file 1 at 60 of 100 reports
                // 30, file 2 at 60 reports 60, and an arg1 of 1 reports 0.
                setProgress((((msg.arg1 / mMapFilesCount) * mCurrentFile)), msg.arg2);
                postProgress();
                
                // The file counter advances only when a message reaches its maximum and its type
                // differs from the last completed file's type, so repeated completion messages of
                // one type count once.
                if (msg.arg1 == msg.arg2  && mLastFileType != msg.what) {
                    mCurrentFile++;
                    mLastFileType = msg.what;
                }
                break;
            }
        }
    };
    


    public MapDownloadTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    protected Handler getProgressHandler() {
        return mProgressHandler;
    }

    @Override
    void performMapOperation() {
        mMapProvider = MapProviderFactory.getMapProvider(mContext);
        mMapProvider.cancelMapInstall(); // reset the install state before starting
        
        // The install runs only after a download that returned true.
        setSuccess(mMapProvider.downloadOfflineMap(mGuide, getProgressHandler()) && mMapProvider.installOfflineMap(mGuide));
    }

    @Override
    public void cancel() {
        super.cancel();
        
        TwLog.d(getClass(), "Map task cancel, map provider: " + mMapProvider);
        // A cancel before the task runs finds no provider and only cancels the base task.
        if (mMapProvider != null) {
            mMapProvider.cancelMapInstall();
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.MAP_DOWNLOAD_INSTALL;
    }
}
