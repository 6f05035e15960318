/*
 * Serializes locally changed trip data into one XML document and posts it as a text/xml request
 * body. The constructor stores five lists of unsynced records and the last sync time in seconds,
 * and adds app, device and market identifiers as query parameters. buildMethod writes a sync root,
 * then one wrapper section for each non-empty list in this order: lists, list data, items, item
 * data, list-to-item mappings. It stamps every time as whole Unix seconds. Records refer to each
 * other by ID attributes rather than by nesting, and each list field is set to null once its
 * records are in the document.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.BuildConfig;
import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListData;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemData;
import com.garsavex.models.PlaceListToPlaceListItem;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SyncTripsRequest extends APIRequest<SyncTripsResponse> {
	/**
	 * Element names: each plural name wraps one singular element per record of that type, and
	 * every wrapper sits directly under the sync root.
	 */
	public static final String ELEMENT_SYNC = "sync";
	public static final String ELEMENT_PL = "pl";
	public static final String ELEMENT_PLS = "pls";
	public static final String ELEMENT_PLI = "pli";
	public static final String ELEMENT_PLIS = "plis";
	public static final String ELEMENT_PLI_DATA = "pli_data";
	public static final String ELEMENT_PLI_DATAS = "pli_datas";
	public static final String ELEMENT_PL_DATAS = "pl_datas";
	public static final String ELEMENT_PL_DATA = "pl_data";
	public static final String ELEMENT_PL_TO_PLI = "pl_to_pli";
	public static final String ELEMENT_PL_TO_PLIS = "pl_to_plis";

	/**
	 * Attribute names, shared across record types; pl_id and pli_id carry the links between
	 * records, and modified appears on every record element.
	 */
	public static final String ATTRIBUTE_LAST_SYNCED = "last_synced";
	public static final String ATTRIBUTE_PL_ID = "pl_id";
	public static final String ATTRIBUTE_PLI_DATA_ID = "pli_data_id";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_COLOR = "color";
	public static final String ATTRIBUTE_CREATED = "created";
	public static final String ATTRIBUTE_GUIDE_ID = "guide_id";
	public static final String ATTRIBUTE_IS_DELETED = "is_deleted";
	public static final String ATTRIBUTE_LANGUAGE = "language";
	public static final String ATTRIBUTE_MODIFIED = "modified";
	public static final String ATTRIBUTE_SEQUENCE = "sequence";
	public static final String ATTRIBUTE_TYPE_ID = "type_id";
	public static final String ATTRIBUTE_USER_ID = "user_id";
	public static final String ATTRIBUTE_PL_TO_PLI_ID = "pl_to_pli_id";
	public static final String ATTRIBUTE_PLI_ID = "pli_id";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_CURRENT_TIME = "current_time";

	private List<PlaceList> mPlaceLists;
	private List<PlaceListData> mListData;
	private List<PlaceListItem> mPlaceListItems;
	private List<PlaceListToPlaceListItem> mMappings;
	private List<PlaceListItemData> mItemData;
	/**
	 * Seconds, not milliseconds; written unchanged as the last_synced attribute of the root.
	 */
	private long mLastSyncedSeconds;

	public SyncTripsRequest(final List<PlaceList> unsyncedPlaceLists, final List<PlaceListData> unsyncedPlaceListData,
	                        final List<PlaceListItem> unsyncedPlaceListItems, final List<PlaceListToPlaceListItem> unsyncedMappings,
	                        final List<PlaceListItemData> unsyncedItemData, final long lastSyncedSeconds, final Context context,
	                        final Language language) {
		super(context, language);
		this.mPlaceLists = unsyncedPlaceLists;
		this.mListData = unsyncedPlaceListData;
		this.mPlaceListItems = unsyncedPlaceListItems;
		this.mMappings = unsyncedMappings;
		this.mItemData = unsyncedItemData;
		this.mLastSyncedSeconds = lastSyncedSeconds;
		// Query parameters are recorded here in the constructor, before buildMethod calls build().
		addQueryParams("app_identifier", BuildConfig.APPLICATION_ID);
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
		// market_id is read from an integer resource through the request's context.
		addQueryParams("market_id", this.getContext().getResources().getInteger(R.integer.market_id));
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		// POST to the URL from build(), declared as text/xml because the body set at the end is
		// the serialized document.
		final HttpPost httpPost = new HttpPost(build());
		httpPost.addHeader("Content-Type", "text/xml");

		// buildMethod only declares MalformedURLException, so the checked XML setup and output
		// failures below are rethrown wrapped in RuntimeException.
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder documentBuilder;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (final ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

		final Document document = documentBuilder.newDocument();

		final Element rootElement = document.createElement(ELEMENT_SYNC);
		document.appendChild(rootElement);
		// last_synced is set up front; current_time is only added after all sections are written.
		rootElement.setAttribute(ATTRIBUTE_LAST_SYNCED, String.valueOf(mLastSyncedSeconds));

		// pls
		final int plsCount = mPlaceLists.size();
		// An empty list produces no wrapper element at all rather than an empty one, and its field
		// is then left untouched.
		if (plsCount > 0) {
			final Element plsElement = document.createElement(ELEMENT_PLS);
			rootElement.appendChild(plsElement);

			for (int i = 0; i < plsCount; i++) {
				final PlaceList placeList = mPlaceLists.get(i);
				final Element plElement = document.createElement(ELEMENT_PL);
				plsElement.appendChild(plElement);

				// attributes
				plElement.setAttribute(ATTRIBUTE_PL_ID, placeList.getPlaceListId().toString());
				plElement.setAttribute(ATTRIBUTE_NAME, placeList.getName());
				// Always eight hex digits with the alpha byte, so opaque red 0xFFFF0000 becomes
				// "#ffff0000" and 0x0000FF becomes "#000000ff".
				plElement.setAttribute(ATTRIBUTE_COLOR, String.format("#%08x", placeList.getColor()));
				// Dates become whole seconds by integer division, so a getTime() of 1234567 ms is
				// written as "1234" and the sub-second part is dropped.
				plElement.setAttribute(ATTRIBUTE_CREATED, String.valueOf(placeList.getCreatedDate().getTime() / 1000));
				plElement.setAttribute(ATTRIBUTE_GUIDE_ID, String.valueOf(placeList.getGuideId()));
				// Booleans are sent as 1 or 0, not as true or false.
				plElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(placeList.isDeleted() ? 1 : 0));
				plElement.setAttribute(ATTRIBUTE_LANGUAGE, placeList.getLanguage().getKey());
				plElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeList.getModifiedDate().getTime() / 1000));
				plElement.setAttribute(ATTRIBUTE_SEQUENCE, String.valueOf(placeList.getSequence()));
				plElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeList.getTypeId()));
				plElement.setAttribute(ATTRIBUTE_USER_ID, String.valueOf(placeList.getUserId()));
			}
			// Drops this request's reference to the list once all its records are in the DOM;
			// nothing below reads it again.
			this.mPlaceLists = null;
		}
		// pl_datas
		final int plDatasCount = mListData.size();
		if (plDatasCount > 0) {
			final Element plDatasElement = document.createElement(ELEMENT_PL_DATAS);
			rootElement.appendChild(plDatasElement);
			for (int i = 0; i < plDatasCount; i++) {
				final PlaceListData placeListData = mListData.get(i);
				final Element plDataElement = document.createElement(ELEMENT_PL_DATA);
				plDatasElement.appendChild(plDataElement);
				// List data is not nested under its list; it names the owning list through the
				// pl_id of the linked PlaceList.
				plDataElement.setAttribute(ATTRIBUTE_PL_ID, placeListData.getPlaceList().getPlaceListId().toString());
				plDataElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeListData.getTypeId()));
				plDataElement.setAttribute(ATTRIBUTE_VALUE, placeListData.getValue());
				plDataElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeListData.getModifiedDate().getTime() / 1000));
			}
			this.mListData = null;
		}
		// plis
		final int pliCount = mPlaceListItems.size();
		if (pliCount > 0) {
			final Element plisElement = document.createElement(ELEMENT_PLIS);
			rootElement.appendChild(plisElement);
			for (int i = 0; i < pliCount; i++) {
				final PlaceListItem placeListItem = mPlaceListItems.get(i);
				final Element pliElement = document.createElement(ELEMENT_PLI);
				plisElement.appendChild(pliElement);
				// Items carry only their ID, deletion flag, modification time and type; their
				// values travel separately as pli_data records.
				pliElement.setAttribute(ATTRIBUTE_PLI_ID, placeListItem.getPlaceListItemId().toString());
				pliElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(placeListItem.isDeleted() ? 1 : 0));
				pliElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeListItem.getModifiedDate().getTime() / 1000));
				pliElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeListItem.getTypeId()));
			}
			this.mPlaceListItems = null;
		}
		// pli_datas
		final int pliDatasCount = mItemData.size();
		if (pliDatasCount > 0) {
			final Element pliDatasElement = document.createElement(ELEMENT_PLI_DATAS);
			rootElement.appendChild(pliDatasElement);
			for (int i = 0; i < pliDatasCount; i++) {
				final PlaceListItemData placeListItemData = mItemData.get(i);
				final Element pliDataElement = document.createElement(ELEMENT_PLI_DATA);
				pliDatasElement.appendChild(pliDataElement);
				pliDataElement.setAttribute(ATTRIBUTE_PLI_DATA_ID, placeListItemData.getPlaceListItemDataId().toString());
				// Links each value to its item by the item's ID.
				pliDataElement.setAttribute(ATTRIBUTE_PLI_ID, placeListItemData.getPlaceListItem().getPlaceListItemId().toString());
				pliDataElement.setAttribute(ATTRIBUTE_TYPE_ID, String.valueOf(placeListItemData.getTypeId()));
				pliDataElement.setAttribute(ATTRIBUTE_VALUE, placeListItemData.getValue());
				pliDataElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeListItemData.getModifiedDate().getTime() / 1000));
			}
			this.mItemData = null;
		}
		// pl_to_plis
		final int pl2plisCount = mMappings.size();
		if (pl2plisCount > 0) {
			final Element pl2plisElement = document.createElement(ELEMENT_PL_TO_PLIS);
			rootElement.appendChild(pl2plisElement);
			for (int i = 0; i < pl2plisCount; i++) {
				final PlaceListToPlaceListItem placeListToPlaceListItem = mMappings.get(i);
				final Element pl2pliElement = document.createElement(ELEMENT_PL_TO_PLI);
				pl2plisElement.appendChild(pl2pliElement);
				// A mapping joins one list to one item by their IDs and carries its own sequence
				// and deletion flag, separate from those of the list.
				pl2pliElement.setAttribute(ATTRIBUTE_PL_TO_PLI_ID, placeListToPlaceListItem.getPlaceListToPlaceListItemId().toString());
				pl2pliElement.setAttribute(ATTRIBUTE_PL_ID, placeListToPlaceListItem.getPlaceList().getPlaceListId().toString());
				pl2pliElement.setAttribute(ATTRIBUTE_PLI_ID, placeListToPlaceListItem.getPlaceListItem().getPlaceListItemId().toString());
				pl2pliElement.setAttribute(ATTRIBUTE_IS_DELETED, String.valueOf(placeListToPlaceListItem.isDeleted() ? 1 : 0));
				pl2pliElement.setAttribute(ATTRIBUTE_SEQUENCE, String.valueOf(placeListToPlaceListItem.getSequence()));
				pl2pliElement.setAttribute(ATTRIBUTE_MODIFIED, String.valueOf(placeListToPlaceListItem.getModifiedDate().getTime() / 1000));

			}
			this.mMappings = null;
		}

		// current time
		rootElement.setAttribute(ATTRIBUTE_CURRENT_TIME, String.valueOf(System.currentTimeMillis() / 1000));

		// Convert to XML

		final DOMSource domSource = new DOMSource(document);
		final StringWriter stringWriter = new StringWriter();
		final StreamResult streamResult = new StreamResult(stringWriter);

		// A transformer made without a stylesheet copies the DOM unchanged, writing it as XML text
		// into stringWriter.
		final TransformerFactory transformerFactory = TransformerFactory.newInstance();
		final Transformer transformer;
		try {
			transformer = transformerFactory.newTransformer();
		} catch (final TransformerConfigurationException e) {
			throw new RuntimeException(e);
		}

		try {
			transformer.transform(domSource, streamResult);
		} catch (final TransformerException e) {
			throw new RuntimeException(e);
		}

		try {
			// The body is encoded as UTF-8; every Java platform must support that charset, so the
			// catch below is not expected to run.
			httpPost.setEntity(new StringEntity(stringWriter.toString(), "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		return httpPost;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_tripcloud_sync_trips;
	}

	@Override
	public SyncTripsResponse buildResponse(final HttpResponse httpResponse, final Exception cachedException) {
		return new SyncTripsResponse(this, httpResponse, cachedException);
	}
}
