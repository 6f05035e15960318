/*
 * Models one chapter row of a guide as stored in the local database through ORMLite, reusing the
 * Location fields it inherits. Four view ids (ancestor, parent, current, child) place the chapter
 * in a navigation tree, and the integer constants split the id space into ranges that the
 * is-methods test against the location id, child view id or current view id. Children, distinct
 * child categories, the item type and the parsed path are fetched or derived on first use and then
 * cached in instance fields. Every database lookup goes through the helper from DBHelperFactory
 * and its per-type DAOs, so these methods need that helper to be set up first.
 */
package com.garsavex.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.HoldsResultSetRowNumber;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(daoClass = ServerSideChapterDao.class)
public class ServerSideChapter extends Location implements HoldsResultSetRowNumber {

    private static final long serialVersionUID = -5974331003630499398L;

    /**
     * Column names for building queries against this table; they match the field names of the
     * persisted fields below, except the item type column, which is named after listItemTypeId.
     */
    public static final String COLUMN_POSSIBLE_CHILD_COUNT = "possibleChildCount";
    public static final String COLUMN_LANGUAGE = "language";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_ANCESTOR_VIEW_ID = "ancestorViewId";
    public static final String COLUMN_PARENT_VIEW_ID = "parentViewId";
    public static final String COLUMN_CHILD_VIEW_ID = "childViewId";
    public static final String COLUMN_CURRENT_VIEW_ID = "currentViewId";
    public static final String COLUMN_ITEM_TYPE_ID = "listItemTypeId";

    /**
     * Equals 1,200,000,000. Trip and trip guru id ranges start here, and all these values stay
     * below the int maximum of 2,147,483,647.
     */
    public static final int TW_TRIP_GURU_ID_OFFSET = 1200 * 1000 * 1000;

    public static final int TW_TRIP_GURU_ID_OFFSET_SIZE = 100 * 1000 * 1000;

    /**
     * 1000*1000*1000 plus a small number is the same value as SSC_LOCATION_OFFSET plus that
     * number, so these core chapter ids lie above the POI range and isPoi returns false for them.
     */
    public static final int CORE_CHAPTER_REGIONS = 1000 * 1000 * 1000 + 2;

    public static final int CORE_CHAPTER_ATTRACTIONS = 1000 * 1000 * 1000 + 4;

    public static final int CORE_CHAPTER_GASTRONOMY = 1000 * 1000 * 1000 + 8;

    public static final int CORE_CHAPTER_ACCOMMODATIONS = 1000 * 1000 * 1000 + 7;

    /**
     * Equals 1,200,000,001, which falls inside the range that isTripGuruGuideChapter tests, just
     * above TW_TRIP_GURU_ID_OFFSET.
     */
    public static final int CORE_CHAPTER_HIGHLIGHTS = TW_TRIP_GURU_ID_OFFSET + 1;

    /**
     * The essentials range runs from 1,100,000,000 to ESSENTIAL_LOCATION_ID_SPACE_END, and
     * isInEssentials tests both ends inclusively.
     */
    public static final int ESSENTIAL_LOCATION_ID_SPACE_BEGIN = 1100 * 1000 * 1000;

    public static final int TRIP_LOCATION_ID_SPACE_BEGIN = TW_TRIP_GURU_ID_OFFSET;

    /**
     * Ids below 1,000,000,000 count as POIs in both isPoi methods and in getPoiLocationIds, and
     * the offsets below are built on this value.
     */
    public static final int SSC_LOCATION_OFFSET = 1000 * 1000 * 1000;

    /**
     * Equals 1,200,000,000, the same value as TRIP_LOCATION_ID_SPACE_BEGIN, so a location id of
     * exactly 1,200,000,000 passes the inclusive essentials test in isInEssentials.
     */
    public static final int ESSENTIAL_LOCATION_ID_SPACE_END = SSC_LOCATION_OFFSET + 200 * 1000 * 1000;

    public static final int TRIP_LOCATION_ID_SPACE_END = SSC_LOCATION_OFFSET + 500 * 1000 * 1000;

    public static final int TRIP_INTRODUCTION_OFFSET_SIZE = 100 * 1000 * 1000;

    /**
     * isTripIntroductionChapter accepts child view ids strictly above 1,300,000,000 and below
     * 1,400,000,000, the range this offset and TRIP_INTRODUCTION_OFFSET_SIZE define.
     */
    public static final int TRIP_INTRODUCTION_OFFSET = SSC_LOCATION_OFFSET + 300 * 1000 * 1000;

    public static final int TRIP_ID_OFFSET = SSC_LOCATION_OFFSET + 400 * 1000 * 1000;

    /**
     * Equals 1,500,000,000. isInMyGuide compares the parent view id with this plus the guide id,
     * and isTrip uses it as the exclusive upper bound.
     */
    public static final int MY_GUIDE_ID_OFFSET = SSC_LOCATION_OFFSET + 500 * 1000 * 1000;

    public static final int MEDIA_LOCATION_ID_SPACE_BEGIN = SSC_LOCATION_OFFSET + 600 * 1000 * 1000;

    /**
     * From here on the named chapter ids are SSC_LOCATION_OFFSET plus a small number. The isX
     * methods compare them with the location id, and the isInX methods compare them with the
     * current view id.
     */
    public static final int CORE_CHAPTER_CITIES = SSC_LOCATION_OFFSET + 1;

    @Deprecated
    public static final int CORE_CHAPTER_REGIONS_OLD = SSC_LOCATION_OFFSET + 115;

    public static final int CORE_CHAPTER_INTRODUCTION = SSC_LOCATION_OFFSET + 101;

    @Deprecated
    public static final int CORE_CHAPTER_TOP_THINGS_TO_DO = SSC_LOCATION_OFFSET + 102;

    public static final int CORE_CHAPTER_GARSAVEX_RECOMMENDS = SSC_LOCATION_OFFSET + 106;

    public static final int CORE_CHAPTER_MUST_KNOW = SSC_LOCATION_OFFSET + 113;

    @Deprecated
    public static final int CORE_CHAPTER_COUNTRY_AND_REGION_HIGHLIGHTS = SSC_LOCATION_OFFSET + 114;

    @Deprecated
    public static final int CORE_CHAPTER_COUNTRY_ESSENTIALS = SSC_LOCATION_OFFSET + 104;

    public static final int CORE_CHAPTER_TOP_DESTINATIONS = SSC_LOCATION_OFFSET + 116;

    public static final int CORE_CHAPTER_SUBWAY_MAP = SSC_LOCATION_OFFSET + 112;

    public static final int CORE_CHAPTER_NEIGHBORHOODS = SSC_LOCATION_OFFSET + 15;

    public static final int CORE_CHAPTER_TOURS = SSC_LOCATION_OFFSET + 120;

    public static final int CORE_CHAPTER_WALKS = SSC_LOCATION_OFFSET + 119;

    public static final int CORE_CHAPTER_SPA_AND_WELLNESS = SSC_LOCATION_OFFSET + 121;

    public static final int CORE_CHAPTER_EVENTS_AND_FESTIVALS = SSC_LOCATION_OFFSET + 123;

    public static final int CORE_CHAPTER_TOURS_AND_ACTIVITIES = SSC_LOCATION_OFFSET + 122;

    public static final int CORE_CHAPTER_SPORTS_AND_LEISURE = SSC_LOCATION_OFFSET + 125;

    public static final int CORE_CHAPTER_COUNTRY_INFO = SSC_LOCATION_OFFSET + 124;

    public static final int CORE_CHAPTER_NEAR_ME_NOW = SSC_LOCATION_OFFSET + 127;

    public static final int CORE_CHAPTER_NIGHTLIFE = SSC_LOCATION_OFFSET + 11;

    public static final int CORE_CHAPTER_SHOPPING = SSC_LOCATION_OFFSET + 9;

    public static final int CORE_CHAPTER_GUIDED_TOURS = SSC_LOCATION_OFFSET + 607;

    public static final int CORE_CHAPTER_TRAVEL_DEALS = SSC_LOCATION_OFFSET + 609;

    public static final int CORE_CHAPTER_FLIGHTS = SSC_LOCATION_OFFSET + 610;

    public static final int CORE_CHAPTER_MASTERCARD_PRICELESS_CITY = SSC_LOCATION_OFFSET + 612;

    @Deprecated
    public static final int CORE_CHAPTER_AUSTRIAN_AIRLINES = SSC_LOCATION_OFFSET + 611;

    public static final int CORE_CHAPTER_MASTERCARD_AUSTRIA = SSC_LOCATION_OFFSET + 613;

    /**
     * The four view ids link rows into a tree. The child view id identifies the chapter shown, the
     * current view id identifies the chapter it is listed in, and the parent and ancestor ids
     * point further up.
     */
    @DatabaseField
    private int ancestorViewId = 0;

    /**
     * The four uniqueCombo fields (parentViewId, language, currentViewId, childViewId) must be
     * unique together across rows, so one language of a chapter appears once at a given place in
     * the tree.
     */
    @DatabaseField(uniqueCombo = true)
    private int parentViewId = 0;

    @DatabaseField(uniqueCombo = true)
    private Language language;

    @DatabaseField
    private String categorySubName;

    @DatabaseField
    private String title;

    @DatabaseField
    private int id;

    @DatabaseField
    private int possibleChildCount;

    /**
     * Not persisted, so it is null after a row is loaded until getItemType derives it from
     * listItemTypeId.
     */
    private ListItemType itemType;

    @DatabaseField
    private int listItemTypeId;

    @DatabaseField
    private int contentSourceId;

    @DatabaseField(uniqueCombo = true)
    private int currentViewId;

    @DatabaseField(uniqueCombo = true)
    private int childViewId;

    @DatabaseField
    private int position;

    /**
     * Persisted row index that getSibling uses as this chapter's index in its parent's child list.
     */
    @DatabaseField
    private int resultSetRowNumber;

    @DatabaseField(columnName = "path")
    private String mPath;

    /**
     * Cache of the parsed path, filled on the first call to getPathSegments and never reset, since
     * no setter for mPath is shown.
     */
    private List<Integer> mPathSegments;

    @DatabaseField(columnName = "commonName")
    private String mCommonName;

    @DatabaseField(columnName = "iconId")
    private int mIconId;

    /**
     * Lazy cache of the children. Null means not yet loaded, while an empty list means loaded with
     * no children.
     */
    private List<ServerSideChapter> childChapters;

    private List<DistinctChildCategory> distinctChildCategories;

    public ServerSideChapter() {
    }

    /**
     * Copies the language, category sub name and name (as title) from the guide location.
     * super(loc) receives loc even when it is null, and only these three copies are skipped in
     * that case.
     */
    public ServerSideChapter(GuideLocation loc) {
        super(loc);
        if (loc != null) {
            this.language = loc.getLanguage();
            this.categorySubName = loc.getCategorySubName();
            this.title = loc.getName();
        }
    }

    /**
     * Copies the chapter fields one by one. childChapters and distinctChildCategories are
     * assignments, so the copy shares the same list objects until either side calls a setter.
     */
    public ServerSideChapter(ServerSideChapter ssc) {
        super(ssc);
        if (ssc != null) {
            this.id = ssc.id;
            this.title = ssc.title;
            this.possibleChildCount = ssc.possibleChildCount;
            this.itemType = ssc.itemType;
            this.listItemTypeId = ssc.listItemTypeId;
            this.contentSourceId = ssc.contentSourceId;
            this.ancestorViewId = ssc.ancestorViewId;
            this.parentViewId = ssc.parentViewId;
            this.currentViewId = ssc.currentViewId;
            this.childViewId = ssc.childViewId;
            this.mIconId = ssc.mIconId;
            this.language = ssc.language;
            this.position = ssc.position;
            this.categorySubName = ssc.categorySubName;
            this.resultSetRowNumber = ssc.resultSetRowNumber;
            this.childChapters = ssc.childChapters;
            this.distinctChildCategories = ssc.distinctChildCategories;
        }
    }

    /**
     * Looks up the guide that this chapter belongs to by its guide id, trip id and language.
     */
    public Guide getGuide() throws SQLException {
        return DBHelperFactory.getHelper().getGuideDao().getGuide(getGuideId(), getTripId(), getLanguage());
    }

    public boolean isIntroductionChapter() {
        return this.getChildViewId() == CORE_CHAPTER_INTRODUCTION;
    }

    public boolean isTripIntroductionChapter() {
        // Example: a child view id of 1,300,000,005 gives a difference of 5, which is below
        // 100,000,000, so it counts. 1,300,000,000 itself fails the strict greater-than test.
        return this.getChildViewId() > TRIP_INTRODUCTION_OFFSET && this.getChildViewId() - TRIP_INTRODUCTION_OFFSET < TRIP_INTRODUCTION_OFFSET_SIZE;
    }

    public boolean isInEssentials() {
        int locationType = this.getLocationId();
        int categoryId = getCategoryId();
        // True when the location id lies in the inclusive range from 1,100,000,000 to
        // 1,200,000,000, or when the category id matches either of the two listed values.
        return (locationType >= ESSENTIAL_LOCATION_ID_SPACE_BEGIN && locationType <= ESSENTIAL_LOCATION_ID_SPACE_END) || categoryId == CORE_CHAPTER_COUNTRY_ESSENTIALS || categoryId == 104;
    }

    @Deprecated
    public boolean isMyGuideChapter() {
        // Either view id must be above 1,500,000,000. That range also takes in ids from
        // MEDIA_LOCATION_ID_SPACE_BEGIN upward.
        return this.getCurrentViewId() > MY_GUIDE_ID_OFFSET || this.getChildViewId() > MY_GUIDE_ID_OFFSET;
    }

    public boolean isTripGuruGuideChapter() {
        // Matches child view ids strictly between 1,200,000,000 and 1,300,000,000. Example:
        // CORE_CHAPTER_HIGHLIGHTS, 1,200,000,001, matches.
        return this.childViewId > TW_TRIP_GURU_ID_OFFSET && this.childViewId - TW_TRIP_GURU_ID_OFFSET < TW_TRIP_GURU_ID_OFFSET_SIZE;
    }

    public boolean isTrip() {
        // Matches child view ids strictly between 1,200,000,000 and 1,500,000,000, which covers
        // both the trip guru range and the trip introduction range.
        return this.childViewId > TW_TRIP_GURU_ID_OFFSET && this.childViewId < MY_GUIDE_ID_OFFSET;
    }

    public boolean isPoi() {
        return isPoi(getLocationId());
    }

    public static boolean isPoi(int locationId) {
        // Positive ids below 1,000,000,000. Zero, negative values and every offset-based chapter
        // id return false.
        return locationId > 0 && locationId < SSC_LOCATION_OFFSET;
    }

    public boolean isAccommodation() {
        return LocationType.ACCOMMODATION_TYPES.contains(getLocationType());
    }

    public boolean isEssentialsText() {
        return this.getItemType() == ListItemType.EssentialsTextItem;
    }

    public boolean isEssentialsQuestion() {
        return this.getItemType() == ListItemType.EssentialsQuestionsItem;
    }

    /**
     * Compares the location id, so it is true for the recommends chapter itself.
     * isInGarsavexRecommends compares the current view id, so it is true for rows listed inside
     * that chapter.
     */
    public boolean isGarsavexRecommends() {
        return this.getLocationId() == CORE_CHAPTER_GARSAVEX_RECOMMENDS;
    }

    public boolean isInGarsavexRecommends() {
        return this.currentViewId == CORE_CHAPTER_GARSAVEX_RECOMMENDS;
    }

    public boolean isCategoryListItem() {
        return this.getItemType() == ListItemType.CategoryListItem;
    }

    public boolean isGalleryParent() {
        return this.getItemType() == ListItemType.GalleryParentItem;
    }

    public boolean isSinglePoiDetail() {
        return this.getItemType() == ListItemType.POIDetailItem;
    }

    public boolean isGalleryImage() {
        return this.getItemType() == ListItemType.GalleryItem;
    }

    public boolean isStub() {
        return this.getItemType() == ListItemType.STUB;
    }

    public boolean isWebViewItem() {
        return this.getItemType() == ListItemType.WebViewItem;
    }

    public boolean isTopLevelChapter() {
        // A chapter whose current view id equals the guide id is listed directly under the guide,
        // so it sits at the top of the tree.
        return getCurrentViewId() == getGuideId();
    }

    public boolean isGuideLocation() {
        return this.getLocationId() == this.getGuideId();
    }

    public boolean isInMyGuide() {
        // Example: with guide id 42, the parent view id must equal 1,500,000,042.
        return this.parentViewId == MY_GUIDE_ID_OFFSET + getGuideId();
    }

    public boolean isNearMeNow() {
        return this.getLocationId() == CORE_CHAPTER_NEAR_ME_NOW;
    }

    // Travel Deals:
    public boolean isTravelDealsChapter() {
        return this.getLocationId() == CORE_CHAPTER_TRAVEL_DEALS;
    }

    public boolean isInTravelDeals() {
        return this.getCurrentViewId() == CORE_CHAPTER_TRAVEL_DEALS;
    }

    public boolean isFlights() {
        return this.getLocationId() == CORE_CHAPTER_FLIGHTS;
    }

    public boolean isMasterCardPricelessCityChapter() {
        return this.getLocationId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
    }

    public boolean isInMasterCardPricelessCityChapter() {
        return this.getCurrentViewId() == CORE_CHAPTER_MASTERCARD_PRICELESS_CITY;
    }

    public boolean isAustrianAirlinesChapter() {
        return this.getLocationId() == CORE_CHAPTER_AUSTRIAN_AIRLINES;
    }

    public boolean isMasterCardAustriaChapter() {
        return this.getLocationId() == CORE_CHAPTER_MASTERCARD_AUSTRIA;
    }

    /**
     * Returns this object because the chapter is itself a Location. ServerSideIntroductionChapter
     * overrides this to look up a different location.
     */
    public Location getLocation() {
        return this;
    }

    public void setChildChapters(List<ServerSideChapter> childChapters) {
        this.childChapters = childChapters;
    }

    /**
     * The first call queries the DAO and caches the result, even an empty one. Each call returns a
     * new ArrayList, so callers can change the returned list without altering the cache.
     */
    public List<ServerSideChapter> childChapters() throws SQLException {
        if (childChapters == null) {
            childChapters = DBHelperFactory.getHelper().getServerSideChapterDao().getChildChapters(this);
        }
        return new ArrayList<>(childChapters);
    }

    public List<ServerSideChapter> parentChapter() throws SQLException {
        return DBHelperFactory.getHelper().getServerSideChapterDao().getParentChapters(this);
    }

    /**
     * Decides from possibleChildCount, querying children only when it is exactly 1. Example: a
     * count of 3 returns true without a query, 0 returns false, and 1 loads the children and
     * returns true only if at least one came back.
     */
    public boolean hasChildren() throws SQLException {
        // This chapter id always counts as having children
        if (this.childViewId == 1000000103) {
            return true;
        }
        if (this.possibleChildCount == 1) {
            // Goes through getChildChapters so that a subclass override is used;
            // ServerSideIntroductionChapter returns a one-element list here.
            return this.getChildChapters().size() > 0;
        } else {
            return this.possibleChildCount > 0;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public int getPossibleChildCount() {
        return possibleChildCount;
    }

    public void setPossibleChildCount(int possibleChildCount) {
        this.possibleChildCount = possibleChildCount;
    }

    /**
     * Derives the enum from the stored id on first use and keeps it. After that, only setItemType
     * and setListItemTypeId keep the two fields in step.
     */
    public ListItemType getItemType() {
        if (itemType == null) {
            itemType = ListItemType.get(listItemTypeId);
        }
        return itemType;
    }

    /**
     * Sets both the enum and its id so that the persisted id matches. A null argument throws a
     * NullPointerException at getId.
     */
    public void setItemType(ListItemType itemType) {
        this.itemType = itemType;
        this.listItemTypeId = itemType.getId();
    }

    public int getListItemTypeId() {
        return listItemTypeId;
    }

    public void setListItemTypeId(int listItemTypeId) {
        this.listItemTypeId = listItemTypeId;
        itemType = ListItemType.get(listItemTypeId);
    }

    public int getContentSourceId() {
        return contentSourceId;
    }

    public void setContentSourceId(int contentSourceId) {
        this.contentSourceId = contentSourceId;
    }

    public int getAncestorViewId() {
        return ancestorViewId;
    }

    public void setAncestorViewId(int ancestorViewId) {
        this.ancestorViewId = ancestorViewId;
    }

    public int getParentViewId() {
        return parentViewId;
    }

    public void setParentViewId(int parentViewId) {
        this.parentViewId = parentViewId;
    }

    public int getCurrentViewId() {
        return currentViewId;
    }

    public void setCurrentViewId(int currentViewId) {
        this.currentViewId = currentViewId;
    }

    public int getChildViewId() {
        return childViewId;
    }

    public void setChildViewId(int childViewId) {
        this.childViewId = childViewId;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * The return type is widened to a wildcard list so that subclasses can return lists of their
     * own type.
     */
    public List<? extends ServerSideChapter> getChildChapters() throws SQLException {
        return childChapters();
    }

    /**
     * Looks first at the cached children, if any are loaded, and returns true on the first POI.
     * Otherwise it asks the DAO, and a SQLException is printed and reported as false.
     */
    public boolean hasChildPois() {
        if (childChapters != null && !childChapters.isEmpty()) {
            for (ServerSideChapter child : childChapters) {
                if (child.isPoi()) {
                    return true;
                }
            }
        }

        try {
            return DBHelperFactory.getHelper().getServerSideChapterDao().hasChildPois(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public ServerSideChapter getParentChapter() throws SQLException {
        return DBHelperFactory.getHelper().getServerSideChapterDao().getFirstParentChapter(this);
    }

    public boolean isGuidedToursChapter() {
        return this.getLocationId() == CORE_CHAPTER_GUIDED_TOURS;
    }

    public boolean isAccommodationsChapter() {
        return this.getLocationId() == CORE_CHAPTER_ACCOMMODATIONS;
    }

    public boolean isInGuidedToursChapter() {
        return this.getCurrentViewId() == CORE_CHAPTER_GUIDED_TOURS;
    }

    /**
     * Adds item type id, content source id, child view id and language to the inherited
     * comparison. Title, position and the other view ids are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        ServerSideChapter that = (ServerSideChapter) o;

        if (this.listItemTypeId != that.listItemTypeId) return false;
        if (this.contentSourceId != that.contentSourceId) return false;
        if (this.childViewId != that.childViewId) return false;
        return this.language == that.language;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + listItemTypeId;
        result = 31 * result + contentSourceId;
        result = 31 * result + childViewId;
        result = 31 * result + (language != null ? language.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ServerSideChapter{" +
                "title='" + title + '\'' +
                ", language=" + language +
                ", position=" + position +
                ", ancestorViewId=" + ancestorViewId +
                ", parentViewId=" + parentViewId +
                ", currentViewId=" + currentViewId +
                ", childViewId=" + childViewId +
                ", contentSourceId=" + contentSourceId +
                ", listItemTypeId=" + listItemTypeId +
                ", possibleChildCount=" + possibleChildCount +
                ", categorySubName='" + categorySubName + '\'' +
                "} " + super.toString();
    }

    public String getCategorySubName() {
        return categorySubName;
    }

    public void setCategorySubName(String categorySubName) {
        this.categorySubName = categorySubName;
    }

    public List<DistinctChildCategory> getDistinctChildCategories() throws SQLException {
        if (distinctChildCategories == null) {
            distinctChildCategories = DBHelperFactory.getHelper().getDistinctChildCategoryDao().getDistinctChaptersForSSC(this);
        }
        return distinctChildCategories;
    }

    public void setDistinctChildCategories(List<DistinctChildCategory> distinctChildCategories) {
        this.distinctChildCategories = distinctChildCategories;
    }

    public ServerSideIntroductionChapter getIntroductionChapter() throws SQLException {
        return DBHelperFactory.getHelper().getServerSideIntroductionChapterDao().getIntorductionChapterForSSC(this);
    }

    /**
     * Scans this chapter's facts in its own language and returns the value of the first external
     * image URL fact. When there is no such fact, or any exception occurs, it returns null, and
     * the exception is logged with the title.
     */
    public String getExternalImageUrl() {
        try {
            List<Fact> hardFacts = this.getFacts(language);
            for (Fact hardFact : hardFacts) {
                if (hardFact.getTypeEnum() == FactType.EXT_IMAGE_URL) {
                    return hardFact.getValue();
                }
            }
        } catch (Exception e) {
            TwLog.e(getClass(), "Fetching hardfacts failed for " + title, e);
        }
        return null;
    }

    /**
     * Uses resultSetRowNumber as this chapter's index in the parent's child list and steps one
     * back or forward. Example: row 0 with isPrevious gives -1 and returns null. The last row
     * stepping forward reaches the list size and also returns null, as does a chapter without a
     * parent.
     */
    protected ServerSideChapter getSibling(boolean isPrevious) throws SQLException {
        ServerSideChapter sibling = null;
        ServerSideChapter parentChapter = this.getParentChapter();
        if (parentChapter != null) {
            int silblingPosition = this.resultSetRowNumber;
            if (isPrevious) {
                --silblingPosition;
            } else {
                ++silblingPosition;
            }
            if (silblingPosition >= 0) {
                List<? extends ServerSideChapter> silblings = parentChapter.getChildChapters();
                if (silblingPosition < silblings.size()) {
                    sibling = silblings.get(silblingPosition);
                }
            }
        }
        return sibling;
    }

    public ServerSideChapter nextSibling() throws SQLException {
        return getSibling(false);
    }

    public ServerSideChapter prevSibling() throws SQLException {
        return getSibling(true);
    }

    @Override
    public void setResultSetRowNumber(int resultSetRowNumber) {
        this.resultSetRowNumber = resultSetRowNumber;
    }

    public int getResultSetRowNumber() {
        return this.resultSetRowNumber;
    }

    @Override
    public boolean isPremiumPartner() {
        return false;
    }

    /**
     * Collects the location ids of the parent's children, in the order that getChildChapters
     * returns them.
     */
    public ArrayList<Integer> getParentChapterLocationIds() throws SQLException {
        ServerSideChapter parent = this.getParentChapter();
        return getChildChaptersLocationIds(parent);
    }

    public ArrayList<Integer> getLocationIds() throws SQLException {
        return getChildChaptersLocationIds(this);
    }

    private ArrayList<Integer> getChildChaptersLocationIds(ServerSideChapter ssc) throws SQLException {
        ArrayList<Integer> locationIds = new ArrayList<>();
        for (ServerSideChapter chapter : ssc.getChildChapters()) {
            locationIds.add(chapter.getLocationId());
        }
        return locationIds;
    }

    /**
     * Filters the list of {@code locations} and returns only the ids of locations that are POIs (point
     * of interests).
     */
    public static List<Integer> getPoiLocationIds(List<? extends Location> locations) {
        List<Integer> ids = new ArrayList<Integer>(locations.size());
        for (Location location : locations) {
            int locationId = location.getLocationId();
            if (locationId > 0 && locationId < SSC_LOCATION_OFFSET) {
                ids.add(locationId);
            }
        }
        return ids;
    }

    public static List<ServerSideChapter> getPoiChapters(List<ServerSideChapter> chapters) {
        List<ServerSideChapter> poiChapters = new ArrayList<ServerSideChapter>();
        for (ServerSideChapter chapter : chapters) {
            if (chapter.isPoi()) {
                poiChapters.add(chapter);
            }
        }
        return poiChapters;
    }

    /**
     * Builds a Fact with this chapter's guide, location and trip ids and language, plus the given
     * type and value, and asks the DAO whether a matching row exists.
     */
    public boolean containsFact(int typeId, String value) throws SQLException {
        Fact fact = new Fact();
        fact.setGuideId(getGuideId());
        fact.setLocationId(getLocationId());
        fact.setTripId(getTripId());

        fact.setTypeId(typeId);
        fact.setValue(value);
        fact.setLanguage(this.language);

        return DBHelperFactory.getHelper().getFactDao().isFactExist(fact);
    }

    /**
     * Returns an empty string both when no fact of that type exists for this chapter's language
     * and when the lookup throws a SQLException, so callers cannot tell the two cases apart.
     */
    public String getFactValue(FactType factType) {
        try {
            final Fact byPosition = DBHelperFactory.getHelper().getFactDao().findFact(this, getLanguage(), factType);
            if (byPosition != null) {
                return byPosition.getValue();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return "";
    }

    public int getIconId() {
        return mIconId;
    }

    public String getCommonName() {
        return mCommonName;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Parses the path once and caches the result, even an empty one. Empty segments are skipped,
     * so "/12/34" gives [12, 34]. One segment that is not a number, as in "/12/x/34", empties the
     * whole list. A null or empty path gives an empty list.
     */
    public List<Integer> getPathSegments() {
        if (mPathSegments == null) {
            // Split path string into segments and parse each segment
            ArrayList<Integer> pathSegments = new ArrayList<Integer>();
            boolean parseError = false;
            if (mPath != null && !mPath.isEmpty()) {
                String[] split = StringUtils.split(mPath, '/');
                for (String seg : split) {
                    if (!seg.isEmpty()) {
                        try {
                            pathSegments.add(Integer.parseInt(seg));
                        }
                        catch (NumberFormatException ex) {
                            TwLog.i(getClass(), "Could not parse CategoryLocationMapping path segment: " + seg);
                            parseError = true;
                            break;
                        }
                    }
                }
                if (parseError) {
                    pathSegments.clear();
                }
            }
            mPathSegments = pathSegments;
        }
        return mPathSegments;
    }
}
