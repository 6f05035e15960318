/*
 * Adds no fields or methods to Location; it only binds that mapping to its own table and to
 * DeletableGuideLocationDao.
 */
package com.garsavex.models;

import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.dao.DeletableGuideLocationDao;

@DatabaseTable(daoClass = DeletableGuideLocationDao.class)
public class DeletableGuideLocation extends Location {
    private static final long serialVersionUID = 3518728377688343911L;
}
