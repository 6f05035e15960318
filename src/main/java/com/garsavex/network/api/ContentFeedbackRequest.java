/*
 * Turns a list of place feedback items into a content_feedback XML document and posts it to the
 * content feedback API method, with the user's email as a query parameter. buildMethod first scans
 * the items for a closed status, then walks them again and maps each item type either to an
 * attribute on the root element or to a child element. A place reported as closed suppresses
 * title, fact and coordinate corrections. The DOM is serialized with a default Transformer, sent
 * as a UTF-8 text/xml body, and the reply goes to ContentFeedbackResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.activities.placedetail.ClosedStatusItem;
import com.garsavex.activities.placedetail.CoordinatesItem;
import com.garsavex.activities.placedetail.FactItem;
import com.garsavex.activities.placedetail.PoiFeedbackItem;
import com.garsavex.activities.placedetail.PoiFeedbackItemType;
import com.garsavex.models.Language;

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

public class ContentFeedbackRequest extends APIRequest<ContentFeedbackResponse> {

	private static final String ELEMENT_CONTENT_FEEDBACK = "content_feedback";
	private static final String ELEMENT_FACTS = "facts";
	private static final String ELEMENT_FACT = "fact";
	private static final String ELEMENT_TITLE = "title";
	private static final String ATTRIBUTE_LOCATION_ID = "location_id";
	private static final String ATTRIBUTE_GUIDE_ID = "guide_id";
	private static final String ATTRIBUTE_LANGUAGE = "language";
	private static final String ATTRIBUTE_COVER_PHOTO_INCORRECT = "cover_photo_incorrect";
	private static final String ATTRIBUTE_LATITUDE = "latitude";
	private static final String ATTRIBUTE_LONGITUDE = "longitude";
	private static final String ATTRIBUTE_CLOSED = "closed";
	private static final String ATTRIBUTE_COMMENT = "comment";
	private static final String ATTRIBUTE_CONTENT_SOURCE_ID = "content_source_id";
	private static final String ATTRIBUTE_ORIGINAL_VALUE = "original_value";
	private static final String ATTRIBUTE_CORRECTED_VALUE = "corrected_value";
	private static final String ATTRIBUTE_TYPE_ID = "type_id";

	/**
	 * The location and guide ids become root attributes. The item list is kept by reference and
	 * read only when buildMethod runs.
	 */
	private final int mLocationId;
	private final int mGuideId;
	private final List<PoiFeedbackItem> mItems;

	public ContentFeedbackRequest(int locationId, int guideId, String userEmail,
			List<PoiFeedbackItem> items, Context context, Language language) {
		super(context, language);

		mLocationId = locationId;
		mGuideId = guideId;
		mItems = items;

		// The email travels in the URL query, not in the XML body.
		addQueryParams("user_email", userEmail);
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		HttpPost r = new HttpPost(build());
		r.addHeader("Content-Type", "text/xml");

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db;
		// Parser configuration failures, and the later transform and encoding failures, are
		// rethrown unchecked because buildMethod only declares MalformedURLException.
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

		// closed stays false when no CLOSED_STATUS item exists, and in that case every qualifying
		// change is reported.
		boolean closed = false;
		Element fs = null;

		// the first closed status item decides whether the place is reported as closed
		for (final PoiFeedbackItem item : mItems) {
			// This runs as its own pass before any element is built, so a closed item late in the
			// list still suppresses title and fact items that come earlier. For example, with a
			// changed TITLE followed by a closed CLOSED_STATUS item, the title is skipped.
			if (item.itemType == PoiFeedbackItemType.CLOSED_STATUS) {
				closed = ((ClosedStatusItem) item).isClosed();
				break;
			}
		}

		// The root element carries the location id, the language key and the guide id. Everything
		// else is added to it as an attribute or placed under it.
		Document doc = db.newDocument();
		Element cft = doc.createElement(ELEMENT_CONTENT_FEEDBACK);
		cft.setAttribute(ATTRIBUTE_LOCATION_ID, String.valueOf(mLocationId));
		cft.setAttribute(ATTRIBUTE_LANGUAGE, getLanguage().getKey());
		cft.setAttribute(ATTRIBUTE_GUIDE_ID, String.valueOf(mGuideId));
		doc.appendChild(cft);

		// setAttribute replaces an existing value, so when two items map to the same root
		// attribute, the later item wins.
		for (final PoiFeedbackItem item : mItems) {
			Element el = null;

			switch (item.itemType) {
				case TITLE:
					// Titles are sent only as real corrections: not for a closed place, not when
					// unchanged, and not when cleared to empty.
					if (!closed && item.isChanged() && !item.isChangedToEmpty()) {
						el = doc.createElement(ELEMENT_TITLE);
						cft.appendChild(el);
					}
					break;
				case PHOTOS:
					// For a closed place the original value is reported instead of the edited one.
					cft.setAttribute(ATTRIBUTE_COVER_PHOTO_INCORRECT,
							closed ? item.originalValue : item.getValue());
					break;
				case CLOSED_STATUS:
					// The attribute takes the item's string value, while the first pass read
					// isClosed().
					cft.setAttribute(ATTRIBUTE_CLOSED, item.getValue());
					break;
				case FACT:
					if (!closed && item.isChanged() && !item.isChangedToEmpty()) {
						// The facts container is created lazily with the first reported fact, so
						// no empty facts element is sent when no fact qualifies.
						if (fs == null) {
							fs = doc.createElement(ELEMENT_FACTS);
							cft.appendChild(fs);
						}
						el = doc.createElement(ELEMENT_FACT);
						fs.appendChild(el);
						// type_id is taken from the FactItem's fact type and identifies which fact
						// the correction belongs to.
						el.setAttribute(ATTRIBUTE_TYPE_ID,
								String.valueOf(((FactItem) item).factType.getId()));
					}
					break;
				case COORDINATES:
					CoordinatesItem ci = (CoordinatesItem) item;
					// If the coordinates are unchanged or the place is closed, latitude and
					// longitude are still written, but as empty strings rather than omitted.
					cft.setAttribute(ATTRIBUTE_LATITUDE, item.isChanged() && !closed ?
							String.valueOf(ci.getLatitude()) : "");
					cft.setAttribute(ATTRIBUTE_LONGITUDE, item.isChanged() && !closed ?
							String.valueOf(ci.getLongitude()) : "");
					break;
				case ADDITIONAL_NOTES:
					// The free-text note goes into the comment attribute whatever the closed flag
					// says.
					cft.setAttribute(ATTRIBUTE_COMMENT, item.getValue());
					break;
				default:
					break;
			}

			// Only TITLE and FACT set el, so only those child elements carry the source id and
			// both the original and corrected values.
			if (el != null) {
				el.setAttribute(ATTRIBUTE_CONTENT_SOURCE_ID, String.valueOf(item.contentSourceId));
				el.setAttribute(ATTRIBUTE_ORIGINAL_VALUE, item.originalValue);
				el.setAttribute(ATTRIBUTE_CORRECTED_VALUE, item.getValue());
			}
		}

		// Serializes the whole DOM into a string with a Transformer created without a stylesheet,
		// which copies the tree as it is.
		DOMSource domSource = new DOMSource(doc);
		StringWriter stringWriter = new StringWriter();
		StreamResult stringResult = new StreamResult(stringWriter);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		try {
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new RuntimeException(e);
		}
		try {
			transformer.transform(domSource, stringResult);
		} catch (TransformerException e) {
			throw new RuntimeException(e);
		}
		try {
			// The serialized string is sent as UTF-8 bytes.
			r.setEntity(new StringEntity(stringWriter.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		return r;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_content_feedback;
	}

	@Override
	public ContentFeedbackResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new ContentFeedbackResponse(this, httpResponse, exception);
	}

}
