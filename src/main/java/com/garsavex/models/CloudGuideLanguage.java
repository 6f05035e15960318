/*
 * ORMLite-mapped row of the GuideLanguage table that holds one language variant of a guide: its
 * display name, product type and the time its content was last downloaded. The pair (guideId,
 * language) is one combined unique constraint, so a guide has at most one row per language. The
 * same pair is also the identity used by equals and hashCode. Every column is NOT NULL, so each
 * reference field must be set before an insert.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.CloudGuideLanguageDao;
import com.garsavex.database.util.DateLongSecondsType;
import com.garsavex.database.util.GuideProductTypeEnumType;

import java.util.Date;

@DatabaseTable(tableName = CloudGuideLanguage.TABLE_NAME, daoClass = CloudGuideLanguageDao.class)
public class CloudGuideLanguage {

    /**
     * Public so query code can name the table with the same string the annotation uses.
     */
    public static final String TABLE_NAME = "GuideLanguage";

    public static final String COLUMN_GUIDE_ID = "guideId";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PRODUCT_TYPE = "productType";
    public static final String COLUMN_LAST_DOWNLOADED_GUIDE = "lastDownloadedGuide";

    @DatabaseField(canBeNull = false, columnName = COLUMN_GUIDE_ID, uniqueCombo = true)
    private int mGuideId;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LANGUAGE, uniqueCombo = true)
    private Language mLanguage;

    @DatabaseField(canBeNull = false, columnName = COLUMN_NAME)
    private String mName;

    @DatabaseField(canBeNull = false, columnName = COLUMN_PRODUCT_TYPE, persisterClass = GuideProductTypeEnumType.class)
    private GuideProductType mProductType;

    @DatabaseField(canBeNull = false, columnName = COLUMN_LAST_DOWNLOADED_GUIDE, persisterClass = DateLongSecondsType.class)
    private Date mLastDownloadedGuide;

    public int getGuideId() {
        return mGuideId;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public String getName() {
        return mName;
    }

    public GuideProductType getProductType() {
        return mProductType;
    }

    public Date getLastDownloadedGuide() {
        return mLastDownloadedGuide;
    }

    public void setGuideId(int guideId) {
        mGuideId = guideId;
    }

    public void setLanguage(Language language) {
        mLanguage = language;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setProductType(GuideProductType productType) {
        mProductType = productType;
    }

    public void setLastDownloadedGuide(Date lastDownloadedGuide) {
        mLastDownloadedGuide = lastDownloadedGuide;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CloudGuideLanguage that = (CloudGuideLanguage) o;

        if (mGuideId != that.mGuideId) return false;
        // Compared with != rather than equals, so two languages match only when they are the same
        // instance.
        if (mLanguage != that.mLanguage) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mGuideId;
        // Calls mLanguage.hashCode() directly, so hashing an object whose language is still null
        // throws NullPointerException; this matches the NOT NULL rule on the column.
        result = 31 * result + mLanguage.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "CloudGuideLanguage{" +
                "mGuideId=" + mGuideId +
                ", mLanguage=" + mLanguage +
                ", mName='" + mName + '\'' +
                ", mProductType=" + mProductType +
                ", mLastDownloadedGuide=" + mLastDownloadedGuide +
                '}';
    }
}
