/*
 * Serializable holder of eight strings: an app link, a coupon code, info and dialog title texts,
 * and Facebook text, title, caption and description. Every field starts as null, and each accessor
 * only reads or writes its field, so callers must handle null for anything not set. Being
 * Serializable lets an instance be put into an Android Bundle or Intent extra.
 */
package com.garsavex.models;

import java.io.Serializable;

public class CreateCouponModel implements Serializable {

    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after compatible class
     * changes; changing it makes Java deserialization reject older data with
     * InvalidClassException.
     */
    private static final long serialVersionUID = -5289994953483742250L;

    private String mAppLink = null;
    private String mCoupon = null;
    private String mInfoText = null;
    private String mDialogTitleText = null;
    private String mFacebookText = null;
    private String mFacebookTitle = null;
    private String mFacebookCaption = null;
    private String mFacebookDescription = null;

    public void setAppLink(String mAppLink) {
        this.mAppLink = mAppLink;
    }

    public void setCoupon(String mCoupon) {
        this.mCoupon = mCoupon;
    }

    public void setInfoText(String mInfoText) {
        this.mInfoText = mInfoText;
    }

    public void setFacebookText(String mFacebookText) {
        this.mFacebookText = mFacebookText;
    }

    public String getAppLink() {
        return mAppLink;
    }

    public String getInfoText() {
        return mInfoText;
    }

    public String getFacebookText() {
        return mFacebookText;
    }

    public String getCoupon() {
        return mCoupon;
    }

    public String getFacebookTitle() {
        return mFacebookTitle;
    }

    public void setFacebookTitle(String facebookTitle) {
        this.mFacebookTitle = facebookTitle;
    }

    public String getFacebookCaption() {
        return mFacebookCaption;
    }

    public void setFacebookCaption(String facebookCaption) {
        this.mFacebookCaption = facebookCaption;
    }

    public String getFacebookDescription() {
        return mFacebookDescription;
    }

    public void setFacebookDescription(String facebookDescription) {
        mFacebookDescription = facebookDescription;
    }

    public String getDialogTitleText() {
        return mDialogTitleText;
    }

    public void setDialogTitleText(String mDialogTitleText) {
        this.mDialogTitleText = mDialogTitleText;
    }
}
