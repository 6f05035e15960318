/*
 * Holds SQL query texts as string constants for the location, guide, chapter, map and facility
 * tables; the class has no methods or instance state. Several texts carry marker tokens
 * ($WHERE_CLAUSE$, ^1, ^2, ^3) that are not valid SQL, so each must be replaced before the text is
 * run. Others end right after their last join or derived table, with no space or newline after it
 * in some cases, so appended text must bring its own leading space. One text uses three positional
 * ? parameters.
 */
package com.garsavex.database.or.annotations;

public final class DatabaseView {

	
	/**
	 * Reads osmdata rows; the $WHERE_CLAUSE$ token sits between FROM and GROUP BY, and grouping on
	 * every selected column merges rows that are identical in all of them.
	 */
	public static final String sql_osm_data =
			"SELECT \n"+
					"    od.osmDataId osmDataId,\n"+
					"    od.locationId as locationId,\n"+
					"    od.typeId as typeId,\n"+
					"    od.name as name,\n"+
					"    od.normalizedName as normalizedName,\n"+
					"    od.latitude as latitude,\n"+
					"    od.longitude as longitude \n"+
					"FROM osmdata od \n"+
					"$WHERE_CLAUSE$ \n"+
					"GROUP BY\n"+
					"    od.osmDataId,\n"+
					"    od.locationId,\n"+
					"    od.typeId,\n"+
					"    od.name,\n"+
					"    od.normalizedName,\n"+
					"    od.latitude,\n"+
					"    od.longitude\n"+
					"";


	/**
	 * The inner query LEFT JOINs boundaries on both boundaryId and locationId, so a mapping
	 * without a boundary yields a null name. It applies $WHERE_CLAUSE$ and sorts by osmDataId and
	 * then adminLevel descending. The outer query then joins the names per osmDataId and
	 * locationId with ", ".
	 */
	public static final String sql_osm_data_boundary =
			"SELECT\n"+
					"    osmDataId,\n"+
					"    locationId,\n"+
					"    group_concat( boundaryName, ', ') as boundaryName\n"+
					"FROM (\n"+
					"    SELECT\n"+
					"      odbm.osmDataId as osmDataId,\n"+
					"      odbm.locationId as locationId,\n"+
					"      ob.name as boundaryName\n"+
					"    FROM OsmDataBoundaryMapping odbm\n"+
					"    LEFT JOIN OsmBoundary ob ON odbm.boundaryId = ob.boundaryId AND odbm.locationId = ob.locationId\n"+
					"    $WHERE_CLAUSE$ \n"+
					"    ORDER BY\n"+
					"      odbm.osmDataId,\n"+
					"      ob.adminLevel DESC\n"+
					"    )\n"+
					"GROUP BY\n"+
					"  osmDataId,\n"+
					"  locationId";
	
	/**
	 * Like sql_osm_data, but the INNER JOIN drops osmdata rows without a street number and takes
	 * latitude and longitude from osmstreetnumber. The result has one row per distinct number and
	 * position.
	 */
	public static final String sql_osm_street_number =
			"SELECT \n"+ 
					"    od.osmDataId osmDataId,\n"+
					"    od.locationId as locationId,\n"+
					"    od.typeId as typeId,\n"+
					"    od.name as name,\n"+
					"    od.normalizedName as normalizedName,\n"+
					"    osn.number as number,\n"+
					"    osn.latitude as latitude,\n"+
					"    osn.longitude as longitude \n"+			
					"FROM osmdata od \n"+
					"INNER JOIN osmstreetnumber osn ON od.osmDataId = osn.osmDataId AND od.locationId = osn.locationId \n"+
					"$WHERE_CLAUSE$ \n"+ 
					"GROUP BY\n"+
					"    od.osmDataId,\n"+
					"    od.locationId,\n"+
					"    od.typeId,\n"+
					"    od.name,\n"+
					"    od.normalizedName,\n"+
					"    osn.number,\n"+
					"    osn.latitude,\n"+
					"    osn.longitude\n"+
					""
					;

	
	/**
	 * LEFT JOINs keep every guidelanguage row. The name is the guidemetadata value under key
	 * guide_name in that language, or else the locationlanguage name. The text has no filter
	 * marker and ends with a newline.
	 */
	public static final String sql_guide_list = "SELECT DISTINCT \n"+
			"l.locationId as locationId, gl.guideId as guideId, gl.productType as productType, gmd.tripId as tripId, l.parentId as parentId, l.categoryId as categoryId, l.votes as votes,  \n"+
			"l.added_to_trip_count as added_to_trip_count, l.hasImage as hasImage,  l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,  \n"+
			"l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,  l.categorySubId as categorySubId, l.elevation as elevation,\n"+
			"coalesce(gmd.value,ll.name) as name, \n"+
			"ll.language as language FROM guidelanguage gl"+
			"\nLEFT JOIN location l ON l.locationId = gl.guideId AND l.guideId = gl.guideId "+
			"\nLEFT JOIN locationlanguage ll ON ll.locationId = gl.guideId and ll.language=gl.language"+
			"\nLEFT JOIN guidemetadata gmd ON gmd.guideId = gl.guideId AND gmd.language = ll.language and  gmd.key='guide_name'"+
			"\n";
	
	/**
	 * Inner joins keep only mapping rows with a matching location, a locationlanguage row in the
	 * mapping's language, and a poilistitem. poilistitem is matched on locationId alone. The text
	 * ends directly after that join condition.
	 */
	public static final String sql_poi_list_chapter = "SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n"+
			"           ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n"+
			"           clm.childViewId as childViewId,\n"+
			"           clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n"+
			"           l.locationId as locationId, l.parentId as parentId,\n"+
			"           l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage,\n"+
			"           l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n"+
			"           l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n"+
			"           l.categorySubId as categorySubId, l.elevation as elevation,\n"+
			"           l.added_to_trip_count as added_to_trip_count,\n"+
			"           l.isPreviewRestrictable as isPreviewRestrictable,\n"+
			"           pli.sequence,\n"+
			"           pli.poilistid\n"+
			"    FROM categoryLocationMapping clm\n"+
			"    JOIN location l ON clm.childViewId = l.locationId AND"+
			"                        clm.guideId = l.guideId AND"+
			"                        clm.tripId = l.tripId \n"+
			"    JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND"+
			"                                 clm.guideId = ll.guideId AND"+
			"                                 clm.tripId = ll.tripId AND"+
			"                                 ll.language = clm.language\n"+
			"    JOIN poilistitem pli on pli.locationId = l.locationId"+
			"";

	/**
	 * Uses the same three-table joins as sql_poi_list_chapter, without DISTINCT or list items. It
	 * exposes the mapping's count as possibleChildCount and seqOrder as position.
	 */
	public static final String sql_server_side_chapter = "SELECT ll.name as title, ll.categorySubName as categorySubName,\n" +
			"               ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
			"               clm.ancestorViewId as ancestorViewId, clm.parentViewId as parentViewId,\n" +
			"               clm.currentViewId as currentViewId, clm.childViewId as childViewId,\n" +
			"               clm.guideId as guideId, clm.language as language,\n" +
			"               clm.count as possibleChildCount, clm.seqOrder as position,\n" +
			"               clm.iconId as iconId,\n" +
			"               clm.commonName as commonName,\n" +
			"               clm.path as path,\n" +
			"               l.locationId as locationId, l.parentId as parentId,\n" +
			"               l.categoryId as categoryId, l.votes as votes,\n" +
			"               l.added_to_trip_count as added_to_trip_count,\n" +
			"               l.hasImage as hasImage,\n" +
			"               l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
			"               l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
			"               l.categorySubId as categorySubId, l.elevation as elevation,\n" +
			"               l.isPreviewRestrictable as isPreviewRestrictable,\n" +
			"               clm.tripId as tripId\n" +
			"        FROM categoryLocationMapping clm\n" +
			"        JOIN location l ON clm.childViewId = l.locationId AND" +
			"                            clm.guideId = l.guideId AND" +
			"                            clm.tripId = l.tripId \n" +
			"        JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND" +
			"                                     clm.guideId = ll.guideId AND" +
			"                                     clm.tripId = ll.tripId AND" +
			"                                     ll.language = clm.language";


	/**
	 * The subquery LEFT JOINs locationfacts so that $WHERE_CLAUSE$ and the ^2 token can refer to
	 * fact values. The outer DISTINCT leaves factValue out, so several matching facts of one
	 * location collapse to one row. The outer join on locationfacts adds no selected columns; only
	 * the trailing ^1 token can use it.
	 */
	public static final String sql_server_side_chapter_filter = " SELECT DISTINCT\n" +
			"              subquery.title,\n" +
			"              subquery.categorySubName,\n" +
			"              subquery.contentSourceId,\n" +
			"              subquery.listItemTypeId,\n" +
			"              subquery.ancestorViewId,\n" +
			"              subquery.parentViewId,\n" +
			"              subquery.currentViewId,\n" +
			"              subquery.childViewId,\n" +
			"              subquery.guideId,\n" +
			"              subquery.tripId,\n" +
			"              subquery.language,\n" +
			"              subquery.locationId,\n" +
			"              subquery.parentId,\n" +
			"              subquery.categoryId,\n" +
			"              subquery.votes,\n" +
			"              subquery.added_to_trip_count,\n" +
			"              subquery.hasImage,\n" +
			"              subquery.latitude,\n" +
			"              subquery.longitude,\n" +
			"              subquery.mediaSourceType,\n" +
			"              subquery.mediaSourceAuthor,\n" +
			"              subquery.ltpLevel,\n" +
			"              subquery.categorySubId,\n" +
			"              subquery.elevation,\n" +
			"              subquery.possibleChildCount,\n" +
			"              subquery.iconId,\n" +
			"              subquery.path,\n" +
			"              subquery.commonName,\n" +
			"              subquery.position,\n" +
			"              subquery.isPreviewRestrictable\n" +
			"          FROM (\n" +
			"          SELECT DISTINCT ll.name as title, ll.categorySubName as categorySubName,\n" +
			"                 ll.authorid as contentSourceId, clm.listTypeId as listItemTypeId,\n" +
			"                 clm.ancestorViewId as ancestorViewId,\n" +
			"                 clm.parentViewId as parentViewId,\n" +
			"                 clm.currentViewId as currentViewId,\n" +
			"                 clm.childViewId as childViewId,\n" +
			"                 clm.guideId as guideId, clm.tripId as tripId, clm.language as language,\n" +
			"                 clm.count as possibleChildCount, clm.seqOrder as position,\n" +
			"                 clm.iconId as iconId,\n" +
			"                 clm.path as path,\n" +
			"                 clm.commonName as commonName,\n" +
			"                 l.locationId as locationId, l.parentId as parentId,\n" +
			"                 l.guideId as guideId, l.tripId as tripId,\n" +
			"                 l.categoryId as categoryId, l.votes as votes,\n" +
			"                 l.added_to_trip_count as added_to_trip_count,\n" +
			"                 l.hasImage as hasImage,\n" +
			"                 l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType,\n" +
			"                 l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel,\n" +
			"                 l.categorySubId as categorySubId, l.elevation as elevation,\n" +
			"                  l.isPreviewRestrictable as isPreviewRestrictable,\n" +
			"                  lf.value as factValue" +
			"          FROM categoryLocationMapping clm\n" +
			"          JOIN location l ON clm.childViewId = l.locationId AND clm.guideId = l.guideId AND clm.tripId = l.tripId \n" +
			"          JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND clm.guideId = ll.guideId AND clm.tripId = ll.tripId AND ll.language = clm.language\n" +
			"          LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND lf.guideId = l.guideId AND lf.tripId = l.tripId \n" +
			"          $WHERE_CLAUSE$\n" +
			"          ^2\n" +
			"          ) as subquery\n" +
			"      LEFT JOIN locationfacts lf ON lf.locationid=subquery.locationid AND lf.guideId=subquery.guideId AND lf.tripId=subquery.tripId ^1";
	
	/**
	 * Each row needs city, region and country names in the same language, because region and
	 * country are joined on the city row's language. Inner joins drop hierarchy rows lacking any
	 * of the three.
	 */
	public static final String sql_flat_location_hierarchy = "SELECT flh.locationId as locationId, flh.cityId as cityId,\n" +
			"           flh.regionId as regionId, flh.countryId as countryId,\n" +
			"           city.language as language,\n" +
			"           city.name as cityName,\n" +
			"           region.name as regionName,\n" +
			"           country.name as countryName\n" +
			"         FROM FlatLocationHierarchy flh\n" +
			"         JOIN LocationLanguage city ON flh.cityId = city.locationId\n" +
			"         JOIN LocationLanguage region ON flh.regionId = region.locationId\n" +
			"                                     AND region.language = city.language\n" +
			"         JOIN LocationLanguage country ON flh.countryId = country.locationId\n" +
			"                                     AND country.language = city.language";


	/**
	 * The derived table counts GuideLocationMapping rows per locationId, guideId and tripId and
	 * keeps groups counted once. It then joins back to the mapping and Location, so a location
	 * mapped twice for the same guide and trip, with count 2, is not returned.
	 */
	public static final String sql_deleteable_guide_locations = "SELECT location.locationId, location.guideId, location.tripId " +
			"FROM (" +
			"  SELECT count(*) as count, locationId, guideId, tripId " +
			"FROM GuideLocationMapping" +
			"  GROUP BY locationId, guideId, tripId" +
			"  HAVING count = 1" +
			"  ) deleteables" +
			"  JOIN GuideLocationMapping gm ON gm.locationId = deleteables.locationId AND" +
			"                                 gm.guideId = deleteables.guideId AND " +
			"                                 gm.tripId = deleteables.tripId" +
			"  JOIN Location ON Location.locationId = gm.locationId AND" +
			"                  Location.guideId = gm.guideId AND " +
			"                  Location.tripId = gm.tripId";

	/**
	 * ^1 fills the IN list of location ids, while ^3 and ^2 become constant ancestorViewId and
	 * parentViewId values. position is 0 minus votes, so ascending order puts 12 votes (-12)
	 * before 3 votes (-3). locationlanguage is joined without a language condition, giving one row
	 * per stored language.
	 */
	public static final String sql_favorite_places_chapter = "SELECT ll.name as title, ll.description as text, "+ 
			" ll.categorySubName as categorySubName, "+
			" ll.authorid as contentSourceId, "+
			" 1 as listItemTypeId, ^3 as ancestorViewId, ^2 as parentViewId, "+
			" 1000000103 as currentViewId, glm.locationId as childViewId, "+
			" glm.guideId as guideId, glm.tripId as tripId, ll.language as language, "+
			" 0 as possibleChildCount, 0 - l.votes as position, "+
			" l.locationId as locationId, "+
			" l.guideId as guideId, "+
			" l.tripId as tripId, "+
			" l.parentId as parentId, "+
			" l.isPreviewRestrictable as isPreviewRestrictable, l.categoryId as categoryId, l.votes as votes, l.hasImage as hasImage, "+
			" l.latitude as latitude, l.longitude as longitude, l.mediaSourceType as mediaSourceType, "+
			" l.mediaSourceAuthor as mediaSourceAuthor, l.ltpLevel as ltpLevel, "+ 
			" l.categorySubId as categorySubId, l.elevation as elevation "+
			" FROM guidelocationmapping glm "+
	        " JOIN location l ON glm.locationId = l.locationId AND "+ 
			"                    glm.guideId = l.guideId AND "+
			"                    glm.tripId = l.tripId "+
			" JOIN locationlanguage ll ON glm.locationId = ll.locationId AND "+ 
			"                            glm.guideId = ll.guideId AND "+
			"                            glm.tripId = ll.tripId "+
			" WHERE glm.locationId in ( ^1 ) "+
			"";

	/**
	 * LEFT JOIN facts match on language too, and a location without facts yields one row with null
	 * name, id and value. $WHERE_CLAUSE$ follows the derived table, so it can filter on the inner
	 * aliases such as guideId or language. The outer DISTINCT reduces rows to fact name, type id
	 * and value ordered by id.
	 */
	public static final String sql_server_side_chapter_hardfacts_values = "SELECT DISTINCT factName as name, factTypeId as id, factValue as value FROM (" +
			"  SELECT ll.categorySubName as categorySubName," +
			"  l.categorySubId as categorySubId," +
			"  clm.parentViewId as parentViewId," +
			"  clm.currentViewId as currentViewId," +
			"  clm.childViewId as childViewId," +
			"  clm.guideId as guideId," +
			"  clm.tripId as tripId," +
			"  clm.language as language," +
			"  lf.typeId as factTypeId," +
			"  lf.type as factName," +
			"  lf.value as factValue," +
			"  l.locationId as locationId" +
			"  FROM categoryLocationMapping clm" +
			"  JOIN location l ON clm.childViewId = l.locationId AND" +
			"                    clm.guideId = l.guideId AND" +
			"                    clm.tripId = l.tripId" +
			"  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND" +
			"                              clm.guideId = ll.guideId AND" +
			"                              clm.tripId = ll.tripId AND" +
			"                              ll.language = clm.language" +
			"  LEFT JOIN locationfacts lf ON lf.locationid=l.locationid AND" +
			"                                lf.guideId = l.guideId AND" +
			"                                lf.tripId = l.tripId AND" +
			"                                ll.language = lf.language" +
			" ) $WHERE_CLAUSE$" +
			"  ORDER BY id ";

	/**
	 * Returns distinct pairs of non-null categorySubName and categorySubId. The text ends with the
	 * derived table's closing parenthesis and a space, with no marker, so a filter or ordering is
	 * appended after it.
	 */
	public static final String sql_server_side_chapter_child_categories = "SELECT distinct categorySubName as value, categorySubId as id FROM (" +
			"  SELECT ll.categorySubName as categorySubName," +
			"  l.categorySubId as categorySubId," +
			"  clm.parentViewId as parentViewId," +
			"  clm.currentViewId as currentViewId," +
			"  clm.childViewId as childViewId," +
			"  clm.guideId as guideId," +
			"  clm.tripId as tripId," +
			"  clm.language as language," +
			"  l.locationId as locationId" +
			"  FROM categoryLocationMapping clm" +
			"  JOIN location l ON clm.childViewId = l.locationId AND" +
			"                    clm.guideId = l.guideId AND" +
			"                     clm.tripId = l.tripId" +
			"  JOIN locationlanguage ll ON clm.childViewId = ll.locationId AND" +
			"                              clm.guideId = ll.guideId AND" +
			"                              clm.tripId = ll.tripId AND" +
			"                              ll.language = clm.language" +
			"  WHERE ll.categorySubName IS NOT NULL" +
			" ) ";

	/**
	 * Binds three positional parameters in order: language, guideId and tripId. Because the WHERE
	 * clause tests fg.language and f.guideId, rows without a matching group or facility are
	 * excluded despite the LEFT JOINs. The text ends with a semicolon.
	 */
	public static final String sql_facility_type_not_empty = "SELECT ft.facilityTypeName as facilityTypeName, \n" +
			"ft.facilityTypeId as facilityTypeId, \n" +
			"ft.language as language, \n" +
			"ft.facilityGroupId, \n" +
			"ft.id \n" +
			"FROM FacilityType ft\n" +
			"LEFT JOIN FacilityGroup fg on ft.facilityGroupId = fg.facilityGroupId AND fg.language = ft.language\n" +
			"LEFT JOIN Facility f on f.facilityTypeId = ft.facilityTypeId\n" +
			"WHERE fg.language = ? AND f.guideId = ? AND tripId = ?\n" +
			"GROUP BY fg.facilityGroupName, ft.facilityTypeName, ft.facilityTypeId\n" +
			"HAVING count(1) > 0\n" +
			"ORDER BY fg.seqOrder,ft.seqOrder;";

}
