/*
 * Parses an XML list of the maps available for one guide, building a LocationMapEntry for each
 * "list" element, and when the document ends stores a guide-to-location mapping row for every
 * parsed entry. The guide id is read from the request in the constructor so the content handler
 * can use it at endDocument. Results are handed out once through getEntries.
 */
package com.garsavex.network.api;

import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.LocationMapEntry;
import com.garsavex.models.LocationMapGuideMapping;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AvailableMapsResponse extends XMLResponse {

	private static final String ELEMENT_MAP_ENTRY = "list";
	private static final String ATTRIBUTE_LOCATION_ID = "location_id";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_MAP_FILE_SIZE = "map_file_size";
	private static final String ATTRIBUTE_MAP_LAST_GENERATED = "map_last_generated";
	private static final String ATTRIBUTE_MIN_LONGITUDE = "long_min";
	private static final String ATTRIBUTE_MAX_LONGITUDE = "long_max";
	private static final String ATTRIBUTE_MIN_LATITUDE = "lat_min";
	private static final String ATTRIBUTE_MAX_LATITUDE = "lat_max";

	private final int mGuideId;
	private List<LocationMapEntry> mEntries = new ArrayList<>();

	protected AvailableMapsResponse(AvailableMapsRequest request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
		mGuideId = request.getGuideId();
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {

			@Override
			protected void doStartElement(String uri, String localName, String name,
					Attributes atts) throws SAXException {
				if (ELEMENT_MAP_ENTRY.equals(localName)) {

					LocationMapEntry map = new LocationMapEntry();
					map.setLocationId(parseInt(atts.getValue(ATTRIBUTE_LOCATION_ID), 0));
					map.setName(atts.getValue(ATTRIBUTE_NAME));
					// The byte size is the attribute value times 1024, so a value of 250 becomes
					// 256000.
					map.setFileSize(parseInt(atts.getValue(ATTRIBUTE_MAP_FILE_SIZE), 0) * 1024); // kilobytes
					map.setMaxLongitude(parseDouble(atts.getValue(ATTRIBUTE_MAX_LONGITUDE), 0.0));
					map.setMinLongitude(parseDouble(atts.getValue(ATTRIBUTE_MIN_LONGITUDE), 0.0));
					map.setMaxLatitude(parseDouble(atts.getValue(ATTRIBUTE_MAX_LATITUDE), 0.0));
					map.setMinLatitude(parseDouble(atts.getValue(ATTRIBUTE_MIN_LATITUDE), 0.0));
					// The long literal keeps the multiplication in long arithmetic, so a value of
					// 1700000000 seconds becomes 1700000000000 milliseconds without int overflow.
					map.setLastGenerated(parseLong(atts.getValue(ATTRIBUTE_MAP_LAST_GENERATED), 0L) * 1000L); // milliseconds

					mEntries.add(map);
				}
			}

			@Override
			public void endDocument() throws SAXException {
				// An empty response skips the database entirely.
				if (!mEntries.isEmpty()) {
					DatabaseHelper helper = DBHelperFactory.getHelper();
					try {
						// The mapping rows are written inside one transaction when the helper
						// supports it; any exception is caught here, so parsing still finishes and
						// the parsed entries stay available.
						helper.doInTransactionIfSupported(new Callable<Object>() {
							@Override
							public Object call() throws Exception {
								for (LocationMapEntry entry : mEntries) {
									LocationMapGuideMapping mapping = new LocationMapGuideMapping();
									mapping.setGuideId(mGuideId);
									mapping.setLocationId(entry.getLocationId());

									helper.getLocationMapGuideMappingDao().create(mapping);
								}
								return null;
							}
						});
					} catch (SQLException e) {
						TwLog.w(getClass(), "Failed to connect to database!");
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Runs whether or not the mapping rows were stored.
				super.endDocument();
			}
		};
	}

	/**
	 * Hands over the list and clears the field, so a second call returns null.
	 */
	public List<LocationMapEntry> getEntries() {
		List<LocationMapEntry> entries = mEntries;
		mEntries = null;
		return entries;
	}

}
