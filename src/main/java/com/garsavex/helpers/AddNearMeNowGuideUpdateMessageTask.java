/*
 * Runs on an AsyncTask thread and overwrites one stored text description with a localised
 * missing-data message for a near-me-now chapter. execute must get the chapter first and a Context
 * second. Wrong types, a chapter that is not near-me-now, or missing arguments are logged and
 * skipped. The update changes only the Texts row of the chapter's first child, and only when that
 * child is an essentials text.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.os.AsyncTask;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class AddNearMeNowGuideUpdateMessageTask extends AsyncTask<Object, Void, Void> {

    @Override
    protected Void doInBackground(Object... params) {
        if (null == params || params.length < 2) {
            TwLog.w(getClass(), "Invalid params: " + Arrays.toString(params));
            return null;
        }
        ServerSideChapter chapter = null;
        if (params[0] instanceof ServerSideChapter) {
            chapter = (ServerSideChapter) params[0];
        }
        Context context = null;
        if (params[1] instanceof Context) {
            // Only the application context is kept, so the background work does not hold on to an
            // Activity.
            context = ((Context) params[1]).getApplicationContext();
        }
        if (null == chapter || !chapter.isNearMeNow() || null == context) {
            TwLog.w(getClass(), "Invalid params: " + Arrays.toString(params));
            return null;
        }
        try {
            // SelectArg binds the message as a query argument, so its text is never inlined into
            // the SQL.
            SelectArg messageAsArg =
                    new SelectArg(context.getString(R.string.near_me_now_missing_data_chapter_text));
            final List<? extends ServerSideChapter> children = chapter.getChildChapters();
            // With no children, or a first child that is not an essentials text, nothing is
            // written.
            if (!children.isEmpty() && children.get(0).isEssentialsText()) {
                UpdateBuilder<Texts, ?> ub = DBHelperFactory.getHelper().getTextsDao().updateBuilder();
                // The row is matched on guide, trip and language from the parent chapter and on
                // the first child's location id.
                ub.updateColumnValue("description", messageAsArg).where().
                        eq("guideId", chapter.getGuideId()).and().
                        eq("tripId", chapter.getTripId()).and().
                        eq("language", chapter.getLanguage()).and().
                        eq("locationId", children.get(0).getLocationId());
                ub.update();
            }
        } catch (SQLException e) {
            // A database failure is only logged, and the task still completes normally.
            TwLog.w(getClass(), "Could not update texts!", e);
        }
        return null;
    }
}
