/*
 * Represents an introduction chapter whose location is looked up through the current view id
 * rather than taken from the row itself, and which acts as its own single child.
 */
package com.garsavex.models;

import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.ServerSideIntroductionChapterDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(daoClass = ServerSideIntroductionChapterDao.class)
public class ServerSideIntroductionChapter extends ServerSideChapter {

    private static final long serialVersionUID = -2129152361768083305L;

    @Override
    public Location getLocation() {
        // Returns null when the lookup throws a SQLException, after printing the stack trace.
        try { // Look up the location of the current view instead of returning "this" like the super implementation
            return DBHelperFactory.getHelper().getLocationDao().findLocation(getCurrentViewId(), getGuideId(), getTripId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<? extends ServerSideChapter> getChildChapters() throws SQLException {
        List<ServerSideIntroductionChapter> children = new ArrayList<ServerSideIntroductionChapter>();
        children.add(this);
        return children;
    }
}
