/*
 * Parses the sign-in reply. The response element gives the user id and code, the devices element
 * gives the active-device limit, and each list element becomes one UserDevice through
 * GetUserDevicesResponse's static parsers. The getters return what parsing stored.
 */
package com.garsavex.network.api;

import com.garsavex.account.UserDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * After the request is completed, the {@link SignInResponse} is constructed by building it from the
 * parsed response.
 */
public class SignInResponse extends XMLResponse {

    private long mUserId;
    /**
     * Starts empty so getDevices is non-null even with no list elements; devices keep their
     * document order.
     */
    private List<UserDevice> mDevices = new ArrayList<UserDevice>();
    private int mActiveDeviceLimit;
    private String mCode;

    protected SignInResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception parsingError) {
        super(request, response, parsingError);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                switch (localName) {
                    case "response":
                        // 0 when user_id is missing or unparsable, given 0 as the parseLong
                        // fallback.
                        mUserId = parseLong(attributes.getValue("user_id"), 0);
                        mCode = attributes.getValue("code");
                        break;
                    case "devices":
                        mActiveDeviceLimit = GetUserDevicesResponse.parseActiveDeviceLimit(attributes);
                        break;
                    case "list":
                        // One device is appended per list element, regardless of its position
                        // under devices.
                        mDevices.add(GetUserDevicesResponse.parseDevice(attributes));
                        break;
                }
            }
        };
    }

    public long getUserId() {
        return mUserId;
    }

    public List<UserDevice> getDevices() {
        return mDevices;
    }

    public int getActiveDeviceLimit() {
        return mActiveDeviceLimit;
    }

    public String getCode() {
        return mCode;
    }
}
