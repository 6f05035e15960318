/*
 * Deletes a guide's data in a fixed order. Downloaded maps and images go first through embedded
 * delete tasks, then the node index database, then the guide itself through GuideDao. An exception
 * from any of the three steps stops the remaining ones and marks the task unsuccessful.
 */
package com.garsavex.background.tasks;

import android.content.Context;

import com.garsavex.Garsavex;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import java.sql.SQLException;
import java.util.List;

public class GuideDeleteTask extends AbstractGuideTask {

    public GuideDeleteTask(Guide guide, Context context) {
        super(guide, context);
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.GUIDE_DELETE;
    }

    @Override
    protected void performTaskWork() {

        boolean success = true;
        try {
            deleteGuideContents();
            deleteGuideNodeIndexDb();
            deleteGuide();
        } catch (Exception e) {
            e.printStackTrace();
            TwLog.e(getClass(), "Guide deletion failed", e);
            success = false;
        }
        setSuccess(success);
    }

    private void deleteGuideContents() {
        // The model comes from the current guide list; when it is null, image deletion is skipped.
        GuideDataModel model = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(mGuide.getGuideId());

        List<LocationMapEntry> mapEntries = null;
        try {
            mapEntries = DBHelperFactory.getHelper().
                    getLocationMapEntryDao().getDownloaded(mGuide.getGuideId());
        } catch (SQLException e) {
            // A failed map query is only logged, which leaves mapEntries null, so map deletion is
            // skipped and the remaining steps still run.
            TwLog.e(getClass(), "Could not check for downloaded maps!", e);
        }
        if (mapEntries != null && !mapEntries.isEmpty()) {
            for (LocationMapEntry locationMapEntry : mapEntries) {
                // Each MapDeleteTask is built after the guide's pending map entry is set to the
                // entry being deleted; the entry is cleared after the loop.
                mGuide.setPendingMapEntry(locationMapEntry);
                MapDeleteTask mapDeleteTask = new MapDeleteTask(mGuide, mContext) {
                    @Override
                    protected void postProgress() {
                        // dont post because this is embedded
                    }
                };
                // performTaskWork is called directly instead of run, so no start or finish events
                // fire and the outer task's state is not reset.
                mapDeleteTask.performTaskWork();
            }
            mGuide.setPendingMapEntry(null);
        }

        if (model != null && model.getLastDownloadedPhotos( )!= null) {
            ImagesDeleteTask imagesDeleteTask = new ImagesDeleteTask(mGuide, mContext) {
                @Override
                protected void postProgress() {
                    // dont post because this is embedded
                }
            };
            imagesDeleteTask.performTaskWork();
        }
    }

    private void deleteGuideNodeIndexDb() throws Exception {
        GuideDao guideDao = DBHelperFactory.getHelper().getGuideDao();
        // The base main-thread progress handler is passed; it reads only arg1 and arg2 and posts
        // progress for this task.
        guideDao.removeGuideNodeIndexDb(mContext, mGuide,
                getProgressHandler(), Garsavex.MESSAGE_DELETION_PROGRESS, mGuide);
    }

    private void deleteGuide() throws SQLException {
        GuideDao guideDao = DBHelperFactory.getHelper().getGuideDao();
        guideDao.removeGuide(mContext, mGuide,
                getProgressHandler(), Garsavex.MESSAGE_DELETION_PROGRESS, mGuide);

    }
}
