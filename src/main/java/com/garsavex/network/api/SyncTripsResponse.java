/*
 * Parses a trip-sync XML reply into five flat lists of place-list records, plus the server's
 * last-sync time. The parser walks the document once. For each recognised element the content
 * handler builds a fresh model object from the element's attributes and appends it to the matching
 * list. Data and mapping rows refer to their lists and items by id only, through stub objects that
 * hold just that UUID. The lists start empty and are filled only while parse() runs, so the
 * getters should be read after parsing.
 */
package com.garsavex.network.api;

import android.graphics.Color;

import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SyncTripsResponse extends XMLResponse {
	private final List<PlaceList> mPlaceLists = new ArrayList<PlaceList>();
	private final List<PlaceListData> mListDataList = new ArrayList<PlaceListData>();
	private final List<PlaceListItem> mPlaceListItems = new ArrayList<PlaceListItem>();
	private final List<PlaceListToPlaceListItem> mMappings = new ArrayList<PlaceListToPlaceListItem>();
	private final List<PlaceListItemData> mItemDataList = new ArrayList<PlaceListItemData>();
	/**
	 * Server time of this sync in seconds, read from the root element; it stays 0 when the
	 * attribute is missing or is not a number.
	 */
	private long mLastSyncedSeconds;

	protected SyncTripsResponse(APIRequest<SyncTripsResponse> request, HttpResponse httpResponse, Exception exception) {
		super(request, httpResponse, exception);
	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			// Scratch references to the object being built for the current element; each
			// recognised start tag replaces them, and nothing reads them after that element's case
			// finishes.
			private PlaceList mPlaceList;
			private PlaceListData mListData;
			private PlaceListItem mPlaceListItem;
			private PlaceListItemData mItemData;
			private PlaceListToPlaceListItem mMapping;

			@Override
			protected void doStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
				// The base method is an empty hook; the standard response attributes were already
				// read by startElement before this call.
				super.doStartElement(uri, localName, qName, atts);
				switch (localName) {
					case "response":
						mLastSyncedSeconds = parseLong(atts.getValue("last_synced"), 0);
						break;

					case "pl":
						mPlaceList = new PlaceList();
						// UUID.fromString throws on a missing or malformed id, which aborts the
						// whole parse; parse() then records the exception, and rows added before
						// that point stay in the lists.
						mPlaceList.setPlaceListId(UUID.fromString(atts.getValue("pl_id")));
						mPlaceList.setName(atts.getValue("name"));
						// Color.parseColor and Language.valueOf below also throw on unknown
						// values, which stops the parse in the same way.
						mPlaceList.setColor(Color.parseColor(atts.getValue("color")));
						// The attribute holds seconds and Date wants milliseconds, so
						// created="1500" becomes new Date(1500000); the multiplication runs in
						// long because parseLong returns a long.
						mPlaceList.setCreatedDate(new Date(1000 * parseLong(atts.getValue("created"), 0)));
						mPlaceList.setGuideId(parseInt(atts.getValue("guide_id"), 0));
						// Only the exact string "1" marks a record deleted; "0", "true" or a
						// missing attribute all give false.
						mPlaceList.setDeleted("1".equals(atts.getValue("is_deleted")));
						mPlaceList.setLanguage(Language.valueOf(atts.getValue("language")));
						mPlaceList.setModifiedDate(null);
						mPlaceList.setSequence(parseInt(atts.getValue("sequence"), 0));
						// Type id defaults to -1 when absent or malformed, unlike sequence, which
						// defaults to 0.
						mPlaceList.setTypeId(parseInt(atts.getValue("type_id"), -1));
						mPlaceList.setUserId(parseLong(atts.getValue("user_id"), 0L));
						mPlaceLists.add(mPlaceList);
						break;

					case "pl_data":
						mListData = new PlaceListData();
						// Stub list carrying only its UUID, so the data row can name its owning
						// list without the full list record being present in this reply.
						mPlaceList = new PlaceList();
						mPlaceList.setPlaceListId(UUID.fromString(atts.getValue("pl_id")));
						mListData.setPlaceList(mPlaceList);
						mListData.setTypeId(parseInt(atts.getValue("type_id"), -1));
						mListData.setValue(atts.getValue("value"));
						mListData.setModifiedDate(null);
						mListDataList.add(mListData);
						break;

					case "pli":
						mPlaceListItem = new PlaceListItem();
						mPlaceListItem.setPlaceListItemId(UUID.fromString(atts.getValue("pli_id")));
						mPlaceListItem.setDeleted("1".equals(atts.getValue("is_deleted")));
						mPlaceListItem.setModifiedDate(null);
						mPlaceListItem.setTypeId(parseInt(atts.getValue("type_id"), -1));
						mPlaceListItems.add(mPlaceListItem);
						break;

					case "pli_data":
						mItemData = new PlaceListItemData();
						mItemData.setPlaceListItemDataId(UUID.fromString(atts.getValue("pli_data_id")));
						// Same stub approach for the owning item of an item-data row.
						mPlaceListItem = new PlaceListItem();
						mPlaceListItem.setPlaceListItemId(UUID.fromString(atts.getValue("pli_id")));
						mItemData.setPlaceListItem(mPlaceListItem);
						mItemData.setTypeId(parseInt(atts.getValue("type_id"), -1));
						mItemData.setValue(atts.getValue("value"));
						mItemData.setModifiedDate(null);
						mItemDataList.add(mItemData);
						break;

					case "pl_to_pli":
						mMapping = new PlaceListToPlaceListItem();
						mMapping.setPlaceListToPlaceListItemId(UUID.fromString(atts.getValue("pl_to_pli_id")));
						// Both ends of the mapping are stubs holding only their ids; the mapping's
						// own id, deleted flag and sequence come from this element.
						mPlaceList = new PlaceList();
						mPlaceList.setPlaceListId(UUID.fromString(atts.getValue("pl_id")));
						mMapping.setPlaceList(mPlaceList);
						mPlaceListItem = new PlaceListItem();
						mPlaceListItem.setPlaceListItemId(UUID.fromString(atts.getValue("pli_id")));
						mMapping.setPlaceListItem(mPlaceListItem);
						mMapping.setDeleted("1".equals(atts.getValue("is_deleted")));
						mMapping.setSequence(parseInt(atts.getValue("sequence"), 0));
						mMapping.setModifiedDate(null);
						mMappings.add(mMapping);
						break;
				}
			}
		};
	}

	public List<PlaceList> getPlaceLists() {
		return mPlaceLists;
	}

	public List<PlaceListData> getListDataList() {
		return mListDataList;
	}

	public List<PlaceListItem> getPlaceListItems() {
		return mPlaceListItems;
	}

	public List<PlaceListToPlaceListItem> getMappings() {
		return mMappings;
	}

	public List<PlaceListItemData> getItemDataList() {
		return mItemDataList;
	}
	
	public long getLastSyncedSeconds() {
		return mLastSyncedSeconds;
	}
}
