/*
 * Lists OSM search items for one guide, showing each item's name, boundary, distance and a
 * direction arrow, and filters them from a typed query. The filter splits the query into a street
 * name and a house number with StreetParser. A street name shorter than SEARCH_STRING_MIN_LENGTH
 * falls back to the guide's recently searched map node items. Longer names are matched in the
 * database against the raw and normalized street name. Binding a row with a nonzero distance uses
 * mDistanceFormatter, which only setActivity assigns, and the guide id and user heading feed the
 * queries and the arrow bearing. publishResults swaps the data source and notifies the list.
 */
package com.garsavex.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.dao.OrderByField;
import com.garsavex.database.dao.OsmDataDao;
import com.garsavex.database.dao.OsmStreetNumberDao;
import com.garsavex.database.or.Disjunction;
import com.garsavex.database.or.SelectionArguments;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StringUtils;
import com.garsavex.location.LocationManager;
import com.garsavex.models.MapNodeItem;
import com.garsavex.models.osm.OsmDataBoundary;
import com.garsavex.models.osm.OsmSearchItem;
import com.garsavex.models.osm.OsmStreetNumber;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NodeIndexAdapter extends BaseCollectionViewAdapter<OsmSearchItem, NodeIndexAdapter.ViewHolder> implements Filterable {
	
	/**
	 * Compared with the street name after any house number has been removed, so "A 12" gives a
	 * name of length 1 and shows recent searches instead of querying.
	 */
	public static int SEARCH_STRING_MIN_LENGTH = 2;
	private Activity mActivity;
	private DistanceFormatter mDistanceFormatter;

	/**
	 * Read only while binding, so a new heading shows on rows as they are bound again.
	 */
	private double mUserHeading;
	private int mGuideId;
    
    private boolean isArrowImageViewMeasured = false;
    
    protected View.OnClickListener mOnClickListener = null;
	
	public NodeIndexAdapter(Activity context) {
		super(context);
	}
	
	public void setActivity(Activity activity) {
		mActivity = activity;
		mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
	}
    
    public void setGuideID(int guideID) {
    	mGuideId = guideID;
    }
	
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
    
	@Override
	public ViewHolder onCreateViewHolder(OsmSearchItem item, View view) {
		return new ViewHolder(view);
	}
	
	@Override
	public int getLayoutResId(OsmSearchItem item) {
		return R.layout.node_index_list_item;
	}
	
	@Override
	public void onBindViewHolder(int position, OsmSearchItem object, ViewHolder viewHolder) {
        // The item is stored as the button's tag so one shared listener can tell which row was
        // tapped; with exactly one result the button is hidden.
        viewHolder.takeoverButton.setOnClickListener(mOnClickListener);
        viewHolder.takeoverButton.setTag(object);
		viewHolder.takeoverButton.setVisibility((getCount() == 1) ? View.GONE : View.VISIBLE);

		viewHolder.streetName.setText(object.getDisplayName());

		String name = null;

		OsmDataBoundary osmDataBoundary = null;
		// A failed boundary lookup is treated like a missing boundary, which hides the boundary
		// text.
		try {
			osmDataBoundary = object.getBoundary();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (osmDataBoundary != null) {
			name = osmDataBoundary.getBoundaryName();
		}

		if (StringUtils.isEmptyString(name)) {
			viewHolder.streetBoundary.setVisibility(View.GONE);
		}
		else {
			viewHolder.streetBoundary.setVisibility(View.VISIBLE);
			viewHolder.streetBoundary.setText(name);
		}
		
        // Each arrow is measured until it has a nonzero size; after that its binds skip straight
        // to rotating.
        if (viewHolder.directionArrow.getMeasuredWidth() == 0 || viewHolder.directionArrow.getMeasuredHeight() == 0) {
            // try to measure the arrow 
        	viewHolder.directionArrow.measure(0, 0);
        }

        // The bearing is computed and applied only once the arrow has a size.
        if (viewHolder.directionArrow.getMeasuredWidth() > 0 && viewHolder.directionArrow.getMeasuredHeight() > 0) {
            // we have measurements so set flag
            isArrowImageViewMeasured = true;
            double bearing = LocationManager.getBearingToLocation(mUserHeading, object.getLatitude(), object.getLongitude());
            rotateArrow(viewHolder.directionArrow, bearing);
        }
        
        // Calculate the distance to location
        float currentDistance = LocationManager.calculateDistance(object.getLatitude(), object.getLongitude());
        // A distance of exactly 0 hides the distance text instead of showing a formatted zero.
        if (currentDistance != 0) {
        	viewHolder.distanceText.setVisibility(View.VISIBLE);
            String distanceString = mDistanceFormatter.format(currentDistance, DistanceUnit.METERS);
            viewHolder.distanceText.setText(distanceString);
        }
        else {
        	viewHolder.distanceText.setVisibility(View.GONE);
        }
	}
	
    static class ViewHolder extends BaseCollectionViewAdapter.ViewHolder {
    	TextView streetName;
    	TextView streetBoundary;
    	TextView distanceText;
    	ImageView directionArrow;
    	ImageView takeoverButton;
    	
    	public ViewHolder(View view) {
    		super(view);
    		streetName = (TextView)view.findViewById(R.id.NodeIndexListItemView__NameTextView);
    		streetBoundary = (TextView)view.findViewById(R.id.NodeIndexListItemView__BoundaryTextView);
    		distanceText = (TextView)view.findViewById(R.id.NodeIndexListItemView__DistanceTextView);
    		directionArrow = (ImageView)view.findViewById(R.id.NodeIndexListItemView__IconDistance);
    		takeoverButton = (ImageView)view.findViewById(R.id.NodeIndexListItemView__ButtonTakeOver);
    	}
    }
    
    /**
     * Loads the guide's RECENTLY_SEARCHED map node items, newest first by descending
     * mapNodeItemId, and copies them into a list of search items; a database error yields an empty
     * list.
     */
    private List<OsmSearchItem> getRecentlySearched() {

    	List<OsmSearchItem> tempData;

		List<MapNodeItem> mapNodeItemList;
		try {
			mapNodeItemList = DBHelperFactory.getHelper().getMapNodeItemDao().queryBuilder()
					.orderBy("mapNodeItemId", false)
					.where().eq("guideId", mGuideId)
					.and().eq("typeId", MapNodeItem.MapNodeItemType.RECENTLY_SEARCHED.ordinal())
					.query();

			int itemCount = mapNodeItemList.size();

			tempData = new ArrayList<>(itemCount);

			for (int i = 0; i < itemCount; i++) {
				tempData.add(mapNodeItemList.get(i));
			}

		} catch (SQLException e) {
			tempData = Collections.emptyList();
			e.printStackTrace();
		}

		return tempData;
	}
    
    /**
     *  FILTERABLE
     */

    @Override
    public Filter getFilter() {
    	Filter nodeFilter = new Filter() {
    		
    		@Override
    		protected FilterResults performFiltering(CharSequence constraint) {
    			FilterResults filterResults = new FilterResults();
    			List<OsmSearchItem> osmSearchItemList;

    			StreetParser streetParser = new StreetParser(constraint.toString());

    			// Example: "Main 12" parses to street "Main" and number "12", and since 4 ≥ 2 the
    			// database is searched.
    			if (streetParser.getStreetName().length() >= NodeIndexAdapter.SEARCH_STRING_MIN_LENGTH) {
					osmSearchItemList = doFilter(streetParser);
				}
				else {
					osmSearchItemList = getRecentlySearched();
				}

				filterResults.values = osmSearchItemList;
				// A null list counts as zero results; publishResults then replaces it with an
				// empty list.
				filterResults.count = osmSearchItemList == null ? 0 : osmSearchItemList.size();

    			return filterResults;
    		}

			// Both query paths require the guide's location id plus a LIKE match of the input
			// anywhere in either the normalized name or the raw name.
			private List<OsmSearchItem> doFilter(StreetParser streetParser) {
				List<? extends OsmSearchItem> tempData;
				OrderByField orderByFields = new OrderByField("name COLLATE UNICODE", true);
				String streetName = streetParser.getStreetName();
				SelectionArguments sa = new SelectionArguments();
				sa.add("od.locationId", mGuideId);

				sa.add(new SelectionArguments(Disjunction.OR)
						.add("od.normalizedName", "%" + normalize(streetName) + "%", SelectionArguments.Operator.LIKE)
						.add("od.name", "%" + streetName + "%", SelectionArguments.Operator.LIKE));

				try {
					// Without a house number, streets are listed first; if every result shares one
					// display name, that street's numbered entries are queried instead and replace
					// the street list when any exist. Example: two "Main Street" rows lead to a
					// listing of Main Street's house numbers.
					if (streetParser.getHouseNumber() == null) {
						List<String> bindValues = new ArrayList<>();
						String where = sa.toString(bindValues);
						OsmDataDao daoStreet = DBHelperFactory.getHelper().getOsmDataDao();
						String query = daoStreet.prepareQuery(where);
						query = daoStreet.addOrderBy(query, orderByFields);
						tempData = daoStreet.executeRawSelectQuery(query, bindValues.toArray(new String[bindValues.size()]));

						String uniqueName = null;
						for (OsmSearchItem osmSearchItem : tempData) {
							if (uniqueName == null) {
								uniqueName = osmSearchItem.getDisplayName();
							}
							else if (!uniqueName.equals(osmSearchItem.getDisplayName())) {
								uniqueName = null; // list contains streets with different names
								break;
							}
						}

						if (uniqueName != null) { // we have only streets with the same name -> search for streetNumbers of this street with number
							// Copies the existing conditions so the refined query keeps the guide
							// and name-match terms, then pins the exact name and requires a
							// number.
							SelectionArguments sa2 = new SelectionArguments(sa);
							sa2.add("od.name", uniqueName);
							sa2.add("osn.number", null, SelectionArguments.Operator.IS_NOT_NULL);

							List<OsmStreetNumber> nodeDataStreets = queryOsmSearchItemsStreet(orderByFields, sa2);

							if (!nodeDataStreets.isEmpty()) {
								tempData = nodeDataStreets;
							}
						}
					}
					else {
						// A prefix match on the number: "12" matches "12", "12a" and "120".
						sa.add("osn.number", streetParser.getHouseNumber() + "%", SelectionArguments.Operator.LIKE);
						tempData = queryOsmSearchItemsStreet(orderByFields, sa);
					}
				} catch (SQLException e) {
					tempData = Collections.emptyList();
					e.printStackTrace();
				}

				int itemCount = tempData.size();

				// The query results are copied into a new list so the wildcard-typed result can be
				// returned as a plain list of search items.
				List<OsmSearchItem> nodeData = new ArrayList<>(itemCount);

				nodeData.addAll(tempData);

				return nodeData;
			}

			// Lowercases and then transliterates the input so it can be compared with the
			// normalized name column; null stays null.
			private String normalize(String str) {
				String ret = null;

				if (str != null) {
					ret = str.toLowerCase();

					ret = DataController.getInstance().getStringTransliterator(false).transliterate(ret);
				}

				return ret;
			}

			@Override
    		protected void publishResults(CharSequence constraint, FilterResults results) {
    			setDataSource((results.values == null) ? new ArrayList<OsmSearchItem>() : (List<OsmSearchItem>)results.values);
    			notifyDataSetChanged();
    		}

    	};
    	
    	return nodeFilter;
    }

	/**
	 * Turns the selection arguments into a WHERE clause plus bind values, then runs the query
	 * ordered by the given fields on the street number DAO.
	 */
	private List<OsmStreetNumber> queryOsmSearchItemsStreet(OrderByField orderByFields, SelectionArguments sa) throws SQLException {

		List<String> bindValuesStreet = new ArrayList<>();
		String whereStreet = sa.toString(bindValuesStreet);
		OsmStreetNumberDao daoStreet = DBHelperFactory.getHelper().getOsmStreetNumberDao();
		String queryStreet = daoStreet.prepareQuery(whereStreet);
		queryStreet = daoStreet.addOrderBy(queryStreet, orderByFields);
		List<OsmStreetNumber> nodeData = daoStreet.executeRawSelectQuery(queryStreet, bindValuesStreet.toArray(new String[bindValuesStreet.size()]));

		return nodeData;
	}

	/**
	 * A helper class that splits an address from NodeIndex/SearchView into street name and housenumber
	 */
	public class StreetParser {
		String streetName;
		String houseNumber;

		/**
		 * Only the first whitespace-delimited token that starts with a digit is taken as the house
		 * number, and its first occurrence is cut from the padded text. Example: "Main Street 12a"
		 * is padded to " Main Street 12a ", which gives number "12a" and street "Main Street".
		 * Input with no such token keeps the trimmed whole string as the street and a null number.
		 */
		public StreetParser(String string) {
			// Hint: add one space at the beginning and the end for a better regex matching mechanism
			String streetName = " " + string + " ";

			Pattern pattern = Pattern.compile("\\s(\\d.*?)\\s");
			Matcher matcher = pattern.matcher(streetName);

			boolean found = matcher.find();

			if (found) {
				houseNumber = matcher.group(1).trim();
				// delete houseNumber from streetName if found
				streetName = streetName.replaceFirst(Pattern.quote(houseNumber), "");
				streetName = streetName.trim();
				this.streetName = streetName;
			}
			else {
				this.streetName = streetName.trim();
				houseNumber = null;
			}
		}

		public String getStreetName() {
			return streetName;
		}

		public String getHouseNumber() {
			return houseNumber;
		}

		@Override
		public String toString() {
			return streetName + "/" + houseNumber;
		}
	}
	
	/**
	 * ImageView.setRotation takes degrees, so the bearing is applied as a rotation in degrees.
	 */
	public static void rotateArrow(ImageView arrowView, double rotate) {
		arrowView.setRotation((float) rotate);
	}

	public void setUserHeading(double newHeading) {
		mUserHeading = newHeading;
	}
}
