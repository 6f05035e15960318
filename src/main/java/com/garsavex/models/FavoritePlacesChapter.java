/*
 * Marks a chapter type stored through FavoritePlacesChapterDao, with all state inherited from
 * ServerSideChapter and a fixed chapter id.
 */
package com.garsavex.models;

import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.FavoritePlacesChapterDao;

@DatabaseTable(daoClass = FavoritePlacesChapterDao.class)
public class FavoritePlacesChapter extends ServerSideChapter {
    private static final long serialVersionUID = 5539374679317862382L;

    public static final int CHAPTER_ID = 1000000103;
}
