/*
 * Shows a dialog that previews a Facebook share, either for a coupon model or for a point of
 * interest in a guide. One of the two setup overloads has to run before the dialog is created. It
 * fills the texts, the image location id, the link and an analytics logger whose event kind
 * depends on the overload. onCreateDialog copies those fields into an inflated layout, starts an
 * asynchronous image load when an image URL is present, and wires the share and cancel buttons.
 * The waiting-dialog helpers toggle mIsWaintingDialogActivated, which blocks the cancel button
 * while it is set.
 */
package com.garsavex.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.CreateCouponModel;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.ImageFormat;

import java.sql.SQLException;

public class SocialNetworkShareDialogFragment extends DialogFragment {

    /**
     * Longer POI descriptions are cut to 297 characters plus "...", giving exactly 300.
     */
    private static final int FACEBOOK_SHARE_MESSAGE_MAX_CHARACTERS = 300;

    private String mTitleText;
    private String mDescriptionMessageText;
    private String mDescriptionCaptionText;
    private String mDescriptionTitleText;
    private String mShareText;

    /**
     * Set by setup; each implementation logs the FACEBOOK provider with one SharingStatus, as a
     * coupon share or as a location share depending on the overload.
     */
    private SocialNetworhShareFlurryLogger mFlurryLogger;

    /**
     * Comes from the coupon model's app link or from checkPOIWebsiteSource.
     */
    private String mSharingLink;

    /**
     * Only tested for emptiness in onCreateDialog; the image itself is loaded by
     * mSharingImageLocationId. A POI without an image sets it to null.
     */
    private String mSharingImageUrl;
    private int mSharingImageLocationId;

    /**
     * Supplied by setup or setContext and used for string lookups and image loading.
     */
    private Context mContext;

    private View mDialogView;
    private LayoutInflater mLayoutInflater;
    private ImageView mImageView;

    private ProgressDialog mWaitingDialog;
    /**
     * While true, the cancel button does nothing.
     */
    private boolean mIsWaintingDialogActivated;

    private SharingProvider mSharingProvider = SharingProvider.UNKNOWN;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        mLayoutInflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the AlertDialog hosts the view through setView.
        mDialogView = mLayoutInflater.inflate(R.layout.dialog_social_network_share_layout, null);

        TextView title = (TextView) mDialogView.findViewById(R.id.SocialShare_Title);
        title.setText(mTitleText);

        EditText shareText = (EditText) mDialogView.findViewById(R.id.SocialShare_FacebookShareText);
        shareText.setText(mShareText);

        TextView facebookDescriptionTitle = (TextView) mDialogView
                .findViewById(R.id.SocialShare_FacebookDescriptionTitle);
        facebookDescriptionTitle.setText(mDescriptionTitleText);

        TextView facebookDescriptionCaption = (TextView) mDialogView
                .findViewById(R.id.SocialShare_FacebookDescriptionCaption);
        facebookDescriptionCaption.setText(mDescriptionCaptionText);

        TextView facebookDescriptionMessage = (TextView) mDialogView
                .findViewById(R.id.SocialShare_FacebookDescriptionText);
        facebookDescriptionMessage.setText(mDescriptionMessageText);

        // The image is loaded asynchronously in F640 format by location id; any exception is
        // printed and the dialog is still built without it.
        if (!StringUtils.isEmptyString(mSharingImageUrl)) {
            mImageView = (ImageView) mDialogView.findViewById(R.id.SocialShare_FacebookImage);
            try {
                PhotoManager.getInstance().decorateAsync(mContext, mImageView,
                        mSharingImageLocationId, ImageFormat.F640, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Button facebookButton = (Button) mDialogView.findViewById(R.id.SocialShare_FacebookShareButton);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                facebookShare();
            }
        });

        Button cancelButton = (Button) mDialogView.findViewById(R.id.SocialShare_CancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses and then logs a CANCELLED share event, but only when no waiting dialog
                // is active.
                if (!mIsWaintingDialogActivated) {
                    dismiss();
                    mFlurryLogger.flurryLogCancelled();
                }
            }
        });

        AlertDialog dialog = builder.create();
        // Zero spacing on all four sides lets the custom layout fill the dialog.
        dialog.setView(mDialogView, 0, 0, 0, 0);

        return dialog;
    }

    /**
     * Only records the provider. No share request is sent from here, so cancel is unblocked again.
     */
    private void facebookShare() {
        mIsWaintingDialogActivated = true;
        // fb sharing
        mSharingProvider = SharingProvider.FACEBOOK;
        dismissWaitingDialog();
    }

    /**
     * Coupon share: every text and the link come from the model, and the image always comes from
     * the guide's location.
     */
    public void setup(Context context, CreateCouponModel model, final Guide guide) {
        mFlurryLogger = new SocialNetworhShareFlurryLogger() {
            @Override
            public void flurryLogSuccessful() {
                AnalyticsManager.getInstance().logBOGOShare(mContext, guide, SharingProvider.FACEBOOK.toString(),
                        SharingStatus.SUCCESSFUL);
            }

            @Override
            public void flurryLogCancelled() {
                AnalyticsManager.getInstance().logBOGOShare(mContext, guide, SharingProvider.FACEBOOK.toString(),
                        SharingStatus.CANCELLED);
            }

            @Override
            public void flurryLogDidntAuthorized() {
                AnalyticsManager.getInstance().logBOGOShare(mContext, guide, SharingProvider.FACEBOOK.toString(),
                        SharingStatus.DID_NOT_AUTHORIZE);
            }
        };
        // Must be assigned before getImageUrl below, which reads mContext.
        mContext = context;
        mTitleText = model.getDialogTitleText();
        mShareText = model.getFacebookText();
        mDescriptionTitleText = model.getFacebookTitle();
        mDescriptionCaptionText = model.getFacebookCaption();
        mDescriptionMessageText = model.getFacebookDescription();
        mSharingLink = model.getAppLink();
        mSharingImageUrl = getImageUrl(guide.getLocationId());
        mSharingImageLocationId = guide.getLocationId();
        TwLog.d(getClass(), "getting image url for facebook share: " + mSharingImageUrl);
    }

    public void setup(final Context context, final ServerSideChapter poi,
                      final Guide guide, Language language) {
        mFlurryLogger = new SocialNetworhShareFlurryLogger() {
            @Override
            public void flurryLogSuccessful() {
                AnalyticsManager.getInstance().logLocationShare(context, guide, SharingProvider.FACEBOOK.toString(),
                        poi, SharingStatus.SUCCESSFUL);
            }

            @Override
            public void flurryLogDidntAuthorized() {
                AnalyticsManager.getInstance().logLocationShare(context, guide, SharingProvider.FACEBOOK.toString(),
                        poi, SharingStatus.DID_NOT_AUTHORIZE);
            }

            @Override
            public void flurryLogCancelled() {
                AnalyticsManager.getInstance().logLocationShare(context, guide, SharingProvider.FACEBOOK.toString(),
                        poi, SharingStatus.CANCELLED);
            }
        };
        mContext = context;
        // mContext is assigned just above because this line reads it.
        mTitleText = mContext.getString(R.string.sharing_poi_fb_dialog_title);

        // If getTexts throws, fields assigned before the failure keep their new values and the
        // rest keep whatever they held before.
        try {
            mShareText = String.format(mContext.getString(R.string.sharing_poi_fb_text),
                    poi.getTexts(language).getName());
            mDescriptionTitleText = String.format(mContext.getString(R.string.sharing_poi_fb_preview_title),
                    poi.getTexts(language).getName(), guide.getName());
            mDescriptionCaptionText = mContext.getString(R.string.sharing_poi_fb_preview_caption);
            mDescriptionMessageText = poi.getTexts(language).getDescription();

            // Example: a 350-character description becomes its first 297 characters plus "...",
            // 300 in total; null or shorter descriptions stay unchanged.
            if (mDescriptionMessageText!= null && mDescriptionMessageText.length() > FACEBOOK_SHARE_MESSAGE_MAX_CHARACTERS) {
                mDescriptionMessageText = mDescriptionMessageText.substring(0, FACEBOOK_SHARE_MESSAGE_MAX_CHARACTERS - 3) + "...";
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Without a POI image, no image URL is set and onCreateDialog skips the image load.
        if (poi.getHasImage()) {
            mSharingImageUrl = getImageUrl(poi.getLocationId());
            mSharingImageLocationId = poi.getLocationId();
        } else {
            mSharingImageUrl = null;
        }
        TwLog.d(getClass(), "sharing image for fb: " + mSharingImageUrl);
        mSharingLink = checkPOIWebsiteSource(poi.getLocationId(), language, context);
    }

    public static String checkPOIWebsiteSource(int poiId, Language language,
                                               Context context) {
        String readyURL = "";

        if (!StringUtils
                .isEmptyString(context.getString(R.string.poi_website_alt_source))) {
            readyURL = ApiManager.getInstance().getApiRequestServerUrl()
                    .toString()
                    + "/"
                    + language.getKey()
                    + "/guide/show/"
                    + poiId;
        }

        if (!readyURL.contains("://")) {
            readyURL = "http://" + readyURL;
        }

        return readyURL;
    }

    /**
     * Joins the API server's host (no scheme), the location image path resource, "/", the location
     * id and the F640 URL part.
     */
    private String getImageUrl(int locationId) {
        return ApiManager.getInstance().getApiRequestServerUrl().getHost()
                + mContext.getString(R.string.network_api_location_img) + "/"
                + locationId + ImageFormat.F640.getUrlPart();
    }

    private enum SharingProvider {
        UNKNOWN, FACEBOOK
    }

    public enum SharingStatus {
        CANCELLED, DID_NOT_AUTHORIZE, SUCCESSFUL
    }

    private interface SocialNetworhShareFlurryLogger {
        void flurryLogSuccessful();

        void flurryLogDidntAuthorized();

        void flurryLogCancelled();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Sets the blocking flag and shows a non-cancelable progress dialog over the activity.
     */
    private void showWaitingDialog() {
        mIsWaintingDialogActivated = true;

        mWaitingDialog = ProgressDialog.show(getActivity(),
                getString(R.string.dialog_wait_title),
                getString(R.string.dialog_wait_text), true);

        mWaitingDialog.setCancelable(false);
        mWaitingDialog.show();
    }

    /**
     * Clears the flag even when no waiting dialog exists, and dismisses and drops the dialog only
     * if one is held.
     */
    private void dismissWaitingDialog() {
        mIsWaintingDialogActivated = false;

        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
            mWaitingDialog = null;
        }
    }
}
