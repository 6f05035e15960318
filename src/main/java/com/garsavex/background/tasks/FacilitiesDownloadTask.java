/*
 * Downloads the facilities database for the guide's language and id through NetworkManager and
 * installs it with GuideDao. Progress is reported through the task's own handler. Not-modified and
 * not-found responses count as success without installing, while a null or failed response leaves
 * success false.
 */
package com.garsavex.background.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.garsavex.Garsavex;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.GetNearMeNowRequest;
import com.garsavex.network.api.GetNearMeNowResponse;

import org.apache.http.HttpStatus;

public class FacilitiesDownloadTask extends AbstractGuideTask {


    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the task; the service builds tasks in onStartCommand.
     */
    private final Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // download progress fills the first half, installation the second
            switch (msg.what) {
                // Message arg1 is divided by 4, so an arg1 of 200 gives 50 and the import case
                // covers 50 to 100.
                case Garsavex.MESSAGE_FACILITIES_DB_DOWNLOAD_PROGRESS:
                    updateFacilitiesProgress(msg.arg1/4);
                    break;
                case Garsavex.MESSAGE_FACILITIES_DB_IMPORT_PROGRESS:
                    updateFacilitiesProgress(50 + msg.arg1/4);
                    break;
                default:
                    break;
            }
        }
    };

    public FacilitiesDownloadTask(Guide guide, Context context) {
        super(guide, context);
    }

    /**
     * Sets progress directly rather than as a count over a maximum, so callers must pass a value
     * from 0 to 100.
     */
    private void updateFacilitiesProgress(int progress) {
        TwLog.d(getClass(), "updateFacilitiesProgress: " + progress);
        setProgress(progress);
        postProgress();
    }


    /**
     * Overridden so that GuideDao receives this handler, whose message codes map to the download
     * and import halves.
     */
    @Override
    public Handler getProgressHandler() {
        return mProgressHandler;
    }

    @Override
    protected void performTaskWork() {

        GetNearMeNowRequest request =	new GetNearMeNowRequest(mContext, mGuide.getLanguage(), mGuide.getGuideId());

        // Times only the network call; the install step is not included.
        long start = System.currentTimeMillis();
        GetNearMeNowResponse facilitiesDbResponse = NetworkManager.getInstance().execute(request);
        TwLog.d("DOWNLOAD_TIMES", "Received facilities db response in " + (System.currentTimeMillis() - start) + "ms");

        try {
            if (facilitiesDbResponse != null && !facilitiesDbResponse.requestFailed()) {
                if (facilitiesDbResponse.getHttpResponse().getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    TwLog.v(getClass(),  "facilities db was not modified");
                }
                //dont download db if it is not available
                else if (facilitiesDbResponse.getHttpResponse().getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                    TwLog.v(getClass(), "facilities db not available");
                }
                else {
                    GuideDao guideDao = DBHelperFactory.getHelper().getGuideDao();
                    guideDao.addFacilitiesDb(mContext, mGuide, facilitiesDbResponse.getStream(), facilitiesDbResponse.getContentLength(), getProgressHandler());
                }
                // Reached only after the install call returns without throwing, so an exception
                // while adding the database leaves success false.
                setSuccess(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            TwLog.e(getClass(), "adding Guide failed", e);
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.FACILITIES_DOWNLOAD_INSTALL;
    }
}
