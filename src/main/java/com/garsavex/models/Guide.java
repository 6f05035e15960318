/*
 * Represents a guide stored through ORMLite, identified by its location id (which doubles as the
 * guide id), trip id and language, and offers it as a purchasable item. Its query methods fetch
 * related rows from DAOs obtained through DBHelperFactory, filtering on that same key: top-level
 * chapters, guide locations, map boundaries, metadata and deletable locations. Some values are not
 * kept in this table: the in-app product id, the communicated location count and the main
 * publisher id. These are filled lazily from GuideManager caches or the metadata table and cached
 * in fields, with null or -1 marking an unfilled value.
 */
package com.garsavex.models;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.billing.PurchasableItem;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.GuideProductType;
import com.garsavex.database.dao.DeletableGuideLocationDao;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.database.dao.GuideLocationDao;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.database.util.GuideProductTypeEnumType;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(daoClass = GuideDao.class)
public class Guide extends Location implements PurchasableItem {

    private static final long serialVersionUID = 1166075039724431428L;

    public static final String FOREIGN_COLUMN_PARENT_VIEW_ID = "parentViewId";

    public static final String FOREIGN_COLUMN_CURRENT_VIEW_ID = "currentViewId";

    public static final String FOREIGN_COLUMN_LANGUAGE = "language";

    public static final String COLUMN_PRODUCT_TYPE = "productType";

    /**
     * Part of an ORMLite unique column combination, so the same guide can be stored once per
     * language.
     */
    @DatabaseField(uniqueCombo = true)
    private Language language;

    /**
     * Not a database column; it is either set directly or filled on demand by getInAppProductId.
     */
    private String inAppProductId;

    @DatabaseField
    private Integer partnerId;

    @DatabaseField
    private String marketProductCode;

    /**
     * Required column, written through GuideProductTypeEnumType; hashCode relies on it being set.
     */
    @DatabaseField(canBeNull = false, columnName = COLUMN_PRODUCT_TYPE, persisterClass = GuideProductTypeEnumType.class)
    private GuideProductType mProductType;

    @DatabaseField
    private String name;

    /**
     * Held only in memory; nothing in this class reads it apart from its getter.
     */
    private LocationMapEntry mPendingMapEntry;

    /** Communicated guide location count, cached from the guide metadata.
     */
    private int mLocationCountCommunicated = -1;

    /**
     * Minus one means not yet resolved; getMainPublisher fills it from the server-listed guide
     * cache.
     */
    private int mMainPublisherId = -1;

    /**
     * Builds the top-level chapter filter, turns it into raw SQL and passes that through the DAO's
     * addOrderBy on the position column with true. It then runs the result as a raw select.
     */
    public List<ServerSideChapter> getServerSideChapters() throws SQLException {
        ServerSideChapterDao dao = DBHelperFactory.getHelper().getServerSideChapterDao();
        Where<ServerSideChapter, Void> where = prepareServerSideChapterWhere(dao);

        String raw = dao.prepareQuery(where);
        raw = dao.addOrderBy(raw, "position", true);
        return dao.executeRawSelectQuery(raw);
    }

    /**
     * Builds the where clause selecting the top-level chapters of this guide.
     *
     * @param dao The already constructed dao.
     *
     * @return Where clause for the top-level chapters of this guide.
     *
     * @throws SQLException If something with the database is wrong.
     */
    private Where<ServerSideChapter, Void> prepareServerSideChapterWhere(ServerSideChapterDao dao)
        throws SQLException {
        // Top level means the chapter's current view is the guide itself and its parent view id is
        // 0; guide id, trip id and language must also match this guide.
        return dao.queryBuilder().where()
            .eq("guideId", getLocationId()).and()
            .eq("tripId", getTripId()).and()
            .eq("language", getLanguage()).and()
            .eq("currentViewId", getLocationId()).and()
            .eq("parentViewId", 0);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     *
     * @return String of the market product code, like at Google Play, Android Market.
     */
    @Override
    public String getMarketProductCode() {
        return marketProductCode;
    }

    /**
     * Sets the market product code.
     *
     * @param marketProductCode The market product code.
     */
    public void setMarketProductCode(String marketProductCode) {
        this.marketProductCode = marketProductCode;
    }

    /**
     * An empty or null column name skips ordering, so rows come back in whatever order the
     * database returns them. The where clause belongs to the same builder, so any ordering applies
     * to the query.
     */
    public List<GuideLocation> getSortedLocations(String columnName, boolean ascending) throws SQLException {
        GuideLocationDao dao = DBHelperFactory.getHelper().getGuideLocationDao();
        QueryBuilder<GuideLocation, Void> builder = dao.queryBuilder();
        if (!TextUtils.isEmpty(columnName)) {
            builder.orderBy(columnName, ascending);
        }
        return getGuideLocationWhere(builder.where()).query();
    }

    public List<GuideLocation> getLocations() throws SQLException {
        // Passing an empty column name leaves the list unsorted, and the ascending flag is then
        // ignored.
        return getSortedLocations("", false);
    }

    /**
     * Uses the same guide, trip and language filter as the other location queries, narrowed to
     * rows whose hasImage column is true.
     */
    public List<GuideLocation> getLocationsWithImages() throws SQLException {
        GuideLocationDao dao = DBHelperFactory.getHelper().getGuideLocationDao();
        Where<GuideLocation, Void> where = dao.queryBuilder().where();
        where = getGuideLocationWhere(where);
        where = where.and().eq(GuideLocation.COLUMN_HAS_IMAGE, true);

        return where.query();
    }

    /**
     * Shared filter on guide id, trip id and language; the returned clause stays open, so callers
     * can chain further conditions with and().
     */
    private Where<GuideLocation, Void> getGuideLocationWhere(Where<GuideLocation, Void> where)
        throws SQLException {
        return where.eq("guideId", getLocationId()).and()
            .eq("tripId", getTripId()).and()
            .eq("language", getLanguage());
    }

    @Override
    public String getInAppProductId() {
        // Lazily filled from the current server guide list; it stays null if that guide or its
        // transient guide is absent or is this guide itself, and then the lookup is retried next
        // call.
        if (inAppProductId == null) {
            final GuideDataModel guideDataModel = GuideManager.getInstance()
                .getCurrentGuideList().getGuideDataModel(getGuideId());
            final TransientGuide serverGuide = guideDataModel != null ? guideDataModel.getTransientGuide() : null;
            if (serverGuide != null && serverGuide != this) {
                inAppProductId = serverGuide.getInAppProductId();
            }
        }
        return inAppProductId;
    }

    public void setInAppProductId(String inAppProductId) {
        this.inAppProductId = inAppProductId;
    }

    /**
     * Filters on the guide id only; trip and language play no part in this query.
     */
    public List<MapBoundaries> getMapBoundaries() throws SQLException {
        return DBHelperFactory.getHelper().getMapBoundariesDao().queryBuilder().where()
            .eq("guideId", getLocationId())
            .query();
    }

    public void setProductType(GuideProductType productType) {
        mProductType = productType;
    }

    public GuideProductType getProductType() throws IllegalStateException {
        return mProductType;
    }

    /**
     * Guide id and location id are one value; both accessors delegate to the location id kept by
     * Location.
     */
    @Override
    public void setGuideId(int guideId) {
        setLocationId(guideId);
    }

    @Override
    public int getGuideId() {
        return getLocationId();
    }

    /**
     * Matches guide id and trip id but not language, so deletable locations of every language of
     * this guide are returned.
     */
    public List<DeletableGuideLocation> getDeletableLocations() throws SQLException {
        DeletableGuideLocationDao dao = DBHelperFactory.getHelper().getDeletableGuideLocationDao();
        Where<DeletableGuideLocation, Void> where = dao.queryBuilder().where();
        where.eq("guideId", getLocationId()).and();
        where.eq("tripId", getTripId());
        String raw = dao.prepareQuery(where);
        return dao.executeRawSelectQuery(raw);
    }

    @Override
    public String toString() {
        return "Guide{" +
            "name='" + name + '\'' +
            ", language=" + language +
            ", inAppProductId='" + inAppProductId + '\'' +
            ", partnerId=" + partnerId +
            ", mProductType=" + mProductType +
            "} " + super.toString();
    }

    /**
     * Two guides are equal only if they are the same class, pass Location.equals, and match on
     * ids, language, in-app product id, name, product type, market code and main publisher id;
     * partnerId is ignored. The raw inAppProductId and mMainPublisherId fields are compared, so a
     * value filled lazily later can change the outcome.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Guide guide = (Guide) o;

        if (getLocationId() != guide.getLocationId()) return false;
        if (getTripId() != guide.getTripId()) return false;
        if (language != guide.language) return false;
        if (inAppProductId != null ? !inAppProductId.equals(guide.inAppProductId) : guide.inAppProductId != null)
            return false;
        if (name != null ? !name.equals(guide.name) : guide.name != null) return false;
        if (mProductType != guide.mProductType) return false;
        if (marketProductCode != null ? !marketProductCode.equals(guide.marketProductCode) : guide.marketProductCode != null)
            return false;

        if (mMainPublisherId != guide.mMainPublisherId) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals with the usual multiplier of 31, so equal guides hash
        // alike.
        int result = getLocationId();
        result = 31 * result + getTripId();
        result = 31 * result + (language != null ? language.hashCode() : 0);
        result = 31 * result + (inAppProductId != null ? inAppProductId.hashCode() : 0);
        result = 31 * result + (marketProductCode != null ? marketProductCode.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + mProductType.hashCode();
        result = 31 * result + mMainPublisherId;
        return result;
    }

    /**
     * Returns the value of the first metadata row matching this guide, trip, language and the
     * given key. It returns null if there is no such row, or if the query throws, in which case
     * the error is logged.
     */
    public String getMetaDataValue(String key) {
        try {
            QueryBuilder<GuideMetaData, Void> qb = DBHelperFactory.getHelper()
                .getGuideMetaDataDao().queryBuilder();
            List<GuideMetaData> result = qb.where()
                .eq("guideId", getLocationId()).and()
                .eq("tripId", getTripId()).and()
                .eq("language", getLanguage()).and()
                .eq("key", key).query();
            if (!result.isEmpty()) {
                return result.get(0).getValue();
            }
        } catch (SQLException e) {

            TwLog.e(getClass(), "Error retrieving key: " + key + " for guide metadata ", e);
        }

        return null;
    }

    public int getCommunicatedLocationCount() {
        // Minus one marks a value not yet read; once the metadata yields a number it is cached,
        // and later calls skip the query.
        if (mLocationCountCommunicated != -1) {
            return mLocationCountCommunicated;
        }
        else {
            String countText =
                getMetaDataValue("guide_location_count_communicated");
            // With no metadata entry the field stays -1, so -1 is returned and the lookup repeats
            // on the next call. For the text "42", the method caches and returns 42.
            if (countText != null) {
                mLocationCountCommunicated = Integer.parseInt(countText);
            }
            return mLocationCountCommunicated;
        }
    }

    public LocationMapEntry getPendingMapEntry() {
        return mPendingMapEntry;
    }

    public void setPendingMapEntry(LocationMapEntry pendingMapEntry) {
        mPendingMapEntry = pendingMapEntry;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public int getContentPartnerProductId() {
        // Guides do not support this PurchasableItem operation; every call throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getDiscountText() {
        return null;
    }

    @Override
    public String getPayload() {
        // The billing payload is the guide's location id as text, for example "123" for id 123.
        return String.valueOf(getLocationId());
    }

    @Override
    public String getFormattedPrice() {
        // Not supported for guides; every call throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    /**
     * Builds an unsaved chapter that stands for the guide itself, with both its location id and
     * its guide id set to this guide's id.
     */
    public ServerSideChapter getSscEquivalent() {
        final ServerSideChapter chapter = new ServerSideChapter();
        chapter.setLocationId(getLocationId());
        chapter.setGuideId(getLocationId());
        chapter.setTripId(getTripId());
        chapter.setLanguage(language);
        chapter.setTitle(name);
        chapter.setLatitude(getLatitude());
        chapter.setLongitude(getLongitude());
        return chapter;
    }

    public String getStringKey() {
        // Joins guide id, trip id and the language key with pipes; for example, guide 12, trip 3
        // and de give "12|3|de".
        return getGuideId() + "|" + getTripId() + "|" + language;
    }

    @Override
    public String getBaseInAppId() {
        // Removes every match of the AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN constant from the stored
        // field, reading that field directly rather than through getInAppProductId.
        return AB_TESTING_PRODUCT_ID_SUFFIX_PATTERN.matcher(inAppProductId).replaceAll("");
    }

    public void setMainPublisherId(int publisherId) {
        mMainPublisherId = publisherId;
    }

    protected int getMainPublisherId() {
        return mMainPublisherId;
    }

    public Publisher getMainPublisher() {
        // While the id is unresolved, scans the cached server-listed guides for this language and
        // takes the main publisher of a guide matching guide id, trip id and language. The loop
        // does not stop early, so the last match wins; with no match, -1 is passed on.
        if (mMainPublisherId == -1) {
            List<TransientGuide> serverListedGuides = GuideManager.getInstance().getCachedServerListedGuides(language);
            for (TransientGuide tg : serverListedGuides) {
                if (tg.getGuideId() == getGuideId() && tg.getTripId() == getTripId() && tg.getLanguage() == language) {
                    mMainPublisherId = tg.getMainPublisher().getId();
                }
            }
        }
        return Publisher.fromPublisherId(mMainPublisherId);
    }

    @Override
    public String getCommonName() {
        // Looks up the cached server-listed guide by guide id and language, and falls back to an
        // empty string when none is cached.
        TransientGuide tg = GuideManager.getInstance().getCachedServerListedGuide(getGuideId(), getLanguage());
        return tg != null ? tg.getCommonName() : "";
    }
}
