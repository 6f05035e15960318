/*
 * Parses an XML device listing. Each list element becomes a UserDevice appended to mDevices in
 * document order, and the devices element supplies the active device limit, which is 0 when
 * absent. The list is created in the constructor, so getDevices returns an empty list rather than
 * null when no list elements arrive; it also returns the live list, not a copy. Both static
 * parsers are public and work on any SAX Attributes.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;
import com.garsavex.helpers.Platform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GetUserDevicesResponse extends XMLResponse {

	public static final String ELEMENT_DEVICE_LIST = "devices";
	public static final String ELEMENT_DEVICE = "list";
	private List<UserDevice> mDevices;
	private int mActiveDeviceLimit;


	protected GetUserDevicesResponse(GetUserDevicesRequest request,
			HttpResponse httpResponse, Exception e) {
		super(request, httpResponse, e);
		mDevices = new ArrayList<UserDevice>();

	}

	@Override
	protected SAXContentHandler newContentHandler() {
		return new SAXContentHandler() {
			@Override
			protected void doStartElement(String uri, String localName,
					String name, Attributes atts) throws SAXException {
				if (ELEMENT_DEVICE.equals(localName)) {
					mDevices.add(GetUserDevicesResponse.parseDevice(atts));
				}
				if(ELEMENT_DEVICE_LIST.equals(localName)){
					mActiveDeviceLimit = parseActiveDeviceLimit(atts);
				}

			}
		};
	}

	/**
	 * last_logged_in and last_synced are seconds since the epoch, turned into Dates by multiplying
	 * by 1000; 0 or a missing value maps to null. active and is_current_device are true only when
	 * they parse to exactly 1.
	 */
	public static UserDevice parseDevice(Attributes atts) {
		long lastLoggedin = parseLong(
				atts.getValue("last_logged_in"), 0);
		long lastSynced = parseLong(
				atts.getValue("last_synced"), 0);

		Platform platform = Platform.fromId(parseInt(
				atts.getValue("platform_id"), -1));
		// Fall back to the partner id when the platform id is unknown
		if (platform == Platform.NONE)
			platform = Platform.fromPartnerId(parseInt(
					atts.getValue("partner_id"), -1));

		return new UserDevice(
				atts.getValue("mobile_device_id"), platform,
				atts.getValue("device_model"),
				lastLoggedin != 0 ? new Date(lastLoggedin * 1000) : null,
				lastSynced != 0 ? new Date(lastSynced * 1000) : null,
				parseInt(atts.getValue("active"), 0) == 1,
				parseInt(atts.getValue("is_current_device"), 0) == 1);
	}

	public static int parseActiveDeviceLimit(Attributes atts){
		int deviceLimit = parseInt(
				atts.getValue("device_limit"), 0);
		return deviceLimit;
	}


	public List<UserDevice> getDevices() {
		return mDevices;
	}

	public int getActiveDeviceLimit() {
		return mActiveDeviceLimit;
	}

}
