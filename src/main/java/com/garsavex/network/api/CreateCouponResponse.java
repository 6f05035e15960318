/*
 * Parses the XML reply of a coupon-creation call into a CreateCouponModel and an integer error
 * code. XMLResponse asks newContentHandler for a SAX handler. That handler acts only on the start
 * of the response element: it fills a fresh model from that element's attributes and reads
 * err_code. Callers read the result through getModel and getErrorCode after parsing. If no
 * response element arrives, the model stays null and the error code keeps its initial -1 unless
 * setErrorCode changed it.
 */
package com.garsavex.network.api;

import com.garsavex.models.CreateCouponModel;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CreateCouponResponse extends XMLResponse {
    /**
     * Attribute names that the handler below looks up on the response element.
     */
    public static final String ATTR_COUPON = "coupon";
    public static final String ATTR_INFO_TEXT = "info_text";
    public static final String ATTR_DIALOG_TITLE_TEXT = "dialog_title_text";
    public static final String ATTR_APP_LINK = "app_link";
    public static final String ATTR_FACEBOOK_TEXT = "facebook_text";
    public static final String ATTR_FACEBOOK_TITLE = "facebook_title";
    public static final String ATTR_FACEBOOK_CAPTION = "facebook_caption";
    public static final String ATTR_FACEBOOK_DESCRIPTION = "facebook_description";
    public static final String ATTR_ERROR_CODE = "err_code";
    public static final String ATTR_ERROR_STR = "err_str";

    /**
     * Created only when a response element starts, so it stays null if the reply has none; a
     * second response element would replace it with a new model.
     */
    private CreateCouponModel mModel;

    /**
     * -1 stands for no error code parsed or set; the handler passes -1 again as the default when
     * it reads err_code.
     */
    private int mErrorCode = -1;

    protected CreateCouponResponse(final APIRequest<? extends APIResponse> request, final HttpResponse httpResponse,
                                   final Exception exception) {
        super(request, httpResponse, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(final String uri, final String localName, final String qName,
                                          final Attributes atts) throws SAXException {
                // Every value comes from the attributes of this one element; child elements and
                // text content are not looked at.
                if ("response".equals(localName)) {
                        mModel = new CreateCouponModel();
                        String value = atts.getValue(ATTR_APP_LINK);
                        // A missing (null) attribute and an empty one are both skipped, so the
                        // matching setter is never called and the model keeps whatever
                        // CreateCouponModel holds for that field by default.
                        if (value != null && value.length() > 0) {
                            mModel.setAppLink(value);
                        }
                        value = atts.getValue(ATTR_COUPON);
                        if (value != null && value.length() > 0) {
                            mModel.setCoupon(value);
                        }
                        value = atts.getValue(ATTR_INFO_TEXT);
                        if (value != null && value.length() > 0) {
                            mModel.setInfoText(value);
                        }
                        value = atts.getValue(ATTR_DIALOG_TITLE_TEXT);
                        if (value != null && value.length() > 0) {
                            mModel.setDialogTitleText(value);
                        }
                        value = atts.getValue(ATTR_FACEBOOK_TEXT);
                        if (value != null && value.length() > 0) {
                            mModel.setFacebookText(value);
                        }
                        value = atts.getValue(ATTR_FACEBOOK_TITLE);
                        if (value != null && value.length() > 0) {
                           mModel.setFacebookTitle(value);
                        }
                        value = atts.getValue(ATTR_FACEBOOK_CAPTION);
                        if (value != null && value.length() > 0) {
                            mModel.setFacebookCaption(value);
                        }
                        value = atts.getValue(ATTR_FACEBOOK_DESCRIPTION);
                        if (value != null && value.length() > 0) {
                            mModel.setFacebookDescription(value);
                        }
                        // -1 is handed over as the fallback, the same value the field starts with.
                        mErrorCode = parseInt(atts.getValue(ATTR_ERROR_CODE), -1);
                }
            }
        };
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Lets callers overwrite the parsed code; a later parse of a response element would overwrite
     * it again.
     */
    public void setErrorCode(final int errorCode) {
        mErrorCode = errorCode;
    }

    public CreateCouponModel getModel() {
        return mModel;
    }
}
