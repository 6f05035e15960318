/*
 * Shows the detail page for one place in a guide. onCreate reads the guide, the place item and a
 * color from the arguments or the saved state. onCreateView wires the toolbar, registers on
 * EventBus and starts the detail load and the trip-count task. Their results come back as
 * main-thread events that fill mData and build the sections. When a connection exists, a
 * location-details request then fills mDownloadableData (related tours, promoted tour, Yelp
 * rating, booking data), and the sections are rebuilt. All clicks go through one onClick, which
 * dispatches first by view id and then by the type of the view's tag.
 */
package com.garsavex.activities.placedetail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.LocationChapterActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.RelatedToursListActivity;
import com.garsavex.activities.ToursGridActivity;
import com.garsavex.activities.WebViewActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.tripplanner.DetermineAddedToTripCountTask;
import com.garsavex.activities.tripplanner.DeterminedAddedToTripCountEvent;
import com.garsavex.activities.tripplanner.ItemAddedToPlaceListEvent;
import com.garsavex.activities.tripplanner.ItemRemovedFromPlaceListsEvent;
import com.garsavex.activities.tripplanner.ManageTripsActivity;
import com.garsavex.ads.AdType;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.Analyzer;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseHelper;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.AccommodationBookingHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.CurrencyConverter;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.helpers.PriceDecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.Chapter;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Fact;
import com.garsavex.models.FactType;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;
import com.garsavex.models.Publisher;
import com.garsavex.models.Review;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;
import com.garsavex.models.Tour;
import com.garsavex.models.YelpRating;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.AddReviewRequest;
import com.garsavex.network.api.AddReviewResponse;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.network.api.LocationDetailsRequest;
import com.garsavex.network.api.LocationDetailsResponse;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscVisualIdentityManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

/**
 * The host activity must implement PlaceDetailListener; onAttach enforces this. Background
 * callbacks and the UI thread both read mData, mDownloadableData and mRelatedTours, so every UI
 * update first checks isViewDestroyed().
 */
public class PoiDetailFragment extends AbstractFragment {
    /**
     * Alpha values shared by updateRelatedTourButtonEnabled and updateNavigateButtonEnabled. A
     * disabled button is drawn at half opacity together with the disabled tint, but it still
     * accepts clicks.
     */
    public static final float BUTTON_ENABLED_ALPHA = 1.0f;
    public static final float BUTTON_DISABLED_ALPHA = 0.5f;
    /**
     * Passed to PermissionHelper.checkAndRequest in navigateTo so the later
     * onRequestPermissionsResult can be matched to the route request.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 1;

    private static final String KEY_PARENT_CHAPTER = "PARENT_CHAPTER";
    /**
     * The scroll position is stored as a fraction of the content height, not in pixels, so it can
     * be reapplied after the content has been rebuilt with a different height.
     */
    private static final String KEY_SCROLL_FACTOR = "SCROLL_VIEW_POSITION";
    private static final String ACCOMMODATION_BOOKING_URL_LABEL_POI = "POI";
    private static final int SHARE_VIA_TWITTER = 2;
    private static final int SHARE_VIA_EMAIL = 3;
    private static final int SHARE_VIA_SMS = 4;
    private static final String SHARING_PROVIDER_EMAIL = "E-MAIL";
    private static final String SHARING_PROVIDER_SMS = "SMS";
    /**
     * Saved so that recreating the fragment does not log the POI-open analytics event a second
     * time for the same visit.
     */
    private static final String STATE_KEY_SENT_POI_OPENED_EVENT = "SENT_POI_OPENED_EVENT ";
    /**
     * Saving the downloaded content lets a recreated fragment skip the network fetch, because
     * tourFetchNeeded only returns true while mDownloadableData is null.
     */
    private static final String STATE_KEY_DOWNLOADABLE_DATA = "DOWNLOADABLE_DATA";
    /**
     * Set by openYelpUrl and cleared by checkAndSendReturnedFromYelpEvent once the return has been
     * logged. It is saved so the return is still logged if the fragment was recreated meanwhile.
     */
    private static final String STATE_KEY_OPENED_YELP_PAGE = "OPENED_YELP_PAGE";
    /**
     * Character budget for the About text. A teaser uses part of it, and the description is
     * ellipsized to whatever remains.
     */
    private static final int DESCRIPTION_MAX_LENGTH = 300;
    /**
     * Separator between values of the same fact type in the feedback email body, for example "a,
     * b, c".
     */
    private static final String FACT_COLLATION_STRING = ", ";
    private ViewGroup mColorOverlayContainer;
    private View mPreviewRestrictionOverlay;
    private View mPreviewRestrictionUpgradeButton;
    /**
     * Holds USER_ACTION_ADD_REVIEW while the user is sent to sign in. onStart runs it once a
     * signed-in user exists, then resets it to 0, which means nothing is pending.
     */
    private int mPendingUserAction;
    public static final int USER_ACTION_VOTE = 1;
    public static final int USER_ACTION_ADD_REVIEW = 2;
    private static final String DIALOG_REQUEST_CODE_TAG = "DIALOG_REQUEST_CODE_TAG";
    /**
     * The attached activity, set in onAttach and nulled in onDetach. Title and color notifications
     * are dropped while it is null.
     */
    private PlaceDetailListener mPlaceDetailListener;
    /**
     * Its data is either an Integer location id or the UUID of a place-list item. It is also
     * handed back to the listener to say which page a title or color belongs to.
     */
    private PlaceDetailItem mDataItem;
    /**
     * Null until the first PoiDetailLoadedEvent for this location arrives, and replaced on every
     * later load. Most click handlers rely on it being set, which holds because the views that
     * trigger them only appear after a load.
     */
    private PoiDetail mData;
    private DateFormat mUserPreferredDateFormat;
    private Guide mGuide;
    /**
     * Resolved by parseArguments and checked to be between 1 and 999,999,999. Every event handler
     * compares it to filter out results for other pages.
     */
    private int mLocationId;
    private AlertDialogFragment mQuestionFragment;
    private ScrollView mScrollView;
    /**
     * Starts as the parent color from the arguments. loadCoverImage may replace it with a color
     * extracted from the cover image.
     */
    private int mPrimaryColor;
    /**
     * Text views registered while sections are built, so applyColorSet can recolor them. They are
     * rebuilt in onCreateView and cleared in onDestroyView.
     */
    private List<TextView> mColorPrimaryTextViews;
    private List<TextView> mColorPrimaryDarkTextViews;
    private View mButtonToolbar;
    private ImageView mRelatedToursIcon;
    private TextView mRelatedToursText;
    private ImageView mCoverImage;
    /**
     * Starts empty and is replaced by the tours from the location-details response. A non-empty
     * list enables the related-tours button, and its first entry can become the promoted tour.
     */
    private List<Tour> mRelatedTours;
    /**
     * Handle to the in-flight location-details request. fetchLocationDetails uses it to avoid a
     * second concurrent request, and onDestroyView cancels it.
     */
    private Future<?> mToursListFuture;
    /**
     * Null until location details have been fetched or restored from the saved state. Section
     * builders treat null as "no downloaded extras".
     */
    private DownloadableContent mDownloadableData;
    private DownloadImageAttachmentAndStartEmailTask mShareEmailTask;
    private SendReview mSendReview;
    private boolean mPoiOpenedEventSent;
    private View mCoverContainer;
    private View mCoverImageScrim;
    private View mGalleryButton;
    private View mImageCopyrightButton;
    private ImageView mNavigateIcon;
    private TextView mNavigateText;
    private TextView mTripText;
    private boolean mOpenedYelpPage;
    /**
     * True when the page was opened from a place-list item (UUID data). In that case the cover
     * image never overrides the primary color.
     */
    private boolean mOpenedInTrip;
    private UpdateGalleryButton mUpdateGalleryOptionsMenu;
    private UserSharedPreferences mUserPreferences;
    /**
     * Starts at 0 and is set by DeterminedAddedToTripCountEvent, then adjusted by add and remove
     * events, so the trip button label does not need a requery.
     */
    private int mAddedToTripCount;
    /**
     * Fraction of the content height that was scrolled. It is captured in onPause, saved with the
     * state and reapplied after data loads.
     */
    private float mScrollFactor;

    private ServerSideChapter mParentChapter;
    /**
     * When set, showOnMap preselects this list and asks the map to disable POIs that are not on
     * it.
     */
    private PlaceList mPlaceList; // Optional.
    private PermissionHelper mPermissionHelper;
    private Uri mImageAttachmentURI;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_poi_detail;
    }

    /**
     * parseArguments runs before everything else and throws on an invalid guide, location id or
     * color, so a bad fragment fails at creation rather than while drawing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPermissionHelper = new PermissionHelper();

        parseArguments(savedInstanceState);
        mAddedToTripCount = 0;
        mUserPreferences = new UserSharedPreferences(getApplicationContext());
        mColorPrimaryTextViews = new ArrayList<>();
        mColorPrimaryDarkTextViews = new ArrayList<>();
        // Uses the device's date-format setting. Review headers in the list and in the full-review
        // screen use it.
        mUserPreferredDateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        mRelatedTours = new ArrayList<>();

        // Needed so onCreateOptionsMenu is called, which adds the map action when coordinates are
        // known.
        setHasOptionsMenu(true);
    }

    /**
     * Reads from the saved state when present, otherwise from the arguments. Both bundles use the
     * same keys, which onSaveInstanceState writes, so a recreated fragment takes the saved branch.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle args;
        if (savedInstanceState != null) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }

        mGuide = (Guide) args.getSerializable("GUIDE");
        mDataItem = (PlaceDetailItem) args.getSerializable("FRAGMENT_PLACE_DETAIL_ITEM");

        // The item's data decides where the location id comes from: an Integer is the id itself, a
        // UUID names a stored place-list item.
        Serializable dataObject = mDataItem.getData();

        if (dataObject instanceof Integer) {
            mLocationId = (Integer) dataObject;
        } else if (dataObject instanceof UUID) {
            mOpenedInTrip = true;

            try {
                UUID placeListItemId = (UUID) dataObject;
                PlaceListItem placeListItem = DBHelperFactory.getHelper().getPlaceListItemDao().queryForId(placeListItemId);
                mLocationId = placeListItem.getIntData(PlaceListItemDataType.LOCATION_ID);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Any other data type cannot be mapped to a location, so the fragment refuses to
            // start.
            throw new IllegalArgumentException("Place detail item+ " + mDataItem + "is unacceptable for this fragment");
        }
        mPrimaryColor = args.getInt("PARENT_COLOR");
        mScrollFactor = args.getFloat(KEY_SCROLL_FACTOR);
        mParentChapter = (ServerSideChapter) args.getSerializable(KEY_PARENT_CHAPTER);
        mPlaceList = (PlaceList) args.getSerializable("PARENT_PLACE_LIST");

        // Validation runs only after all fields are read, so the same check covers both the
        // argument path and the saved-state path.
        validateArgsAndThrow(mGuide, mLocationId, mPrimaryColor);
        mOpenedYelpPage = args.getBoolean(STATE_KEY_OPENED_YELP_PAGE);
        mPoiOpenedEventSent = args.getBoolean(STATE_KEY_SENT_POI_OPENED_EVENT);

        // The key is absent in first-launch arguments. onSaveInstanceState always writes it, with
        // a null value if nothing was downloaded.
        if (args.containsKey(STATE_KEY_DOWNLOADABLE_DATA)) {
            mDownloadableData = (DownloadableContent) args.getSerializable(STATE_KEY_DOWNLOADABLE_DATA);
        }
    }

    /**
     * Shared by newInstance and parseArguments. The id must satisfy 0 < id < 1,000,000,000, so 1
     * and 999,999,999 pass while 0 or 1,000,000,000 throw. A color of 0 is treated as "no color
     * passed".
     */
    private static void validateArgsAndThrow(Guide guide, int locationId, int primaryColor) {
        if (guide == null) {
            throw new IllegalArgumentException("The passed guide must not be null!");
        }
        if (locationId <= 0 || locationId >= 1000000000) {
            throw new IllegalArgumentException("The passed location ID must be greater than 0 and less than " +
                    "the POI location id offset of 1000000000. You passed: "
                    + locationId);
        }
        if (primaryColor == 0) {
            throw new IllegalArgumentException("A default primary color must be passed!");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that parseArguments reads. The scroll factor saved here is the value
        // last captured in onPause.
        super.onSaveInstanceState(outState);

        outState.putSerializable("GUIDE", mGuide);
        outState.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", mDataItem);
        outState.putInt("PARENT_COLOR", mPrimaryColor);
        outState.putFloat(KEY_SCROLL_FACTOR, mScrollFactor);
        outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
        outState.putSerializable("PARENT_PLACE_LIST", mPlaceList);
        outState.putBoolean(STATE_KEY_OPENED_YELP_PAGE, mOpenedYelpPage);
        outState.putBoolean(STATE_KEY_SENT_POI_OPENED_EVENT, mPoiOpenedEventSent);
        outState.putSerializable(STATE_KEY_DOWNLOADABLE_DATA, mDownloadableData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resource booleans decide which toolbar buttons exist. Visible buttons route their clicks
        // to this fragment's onClick, which dispatches by view id.
        super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.PoiDetailFragment_ScrollView);

        mButtonToolbar = findViewById(R.id.PoiDetailFragment_ButtonToolbar);
        final View navigateButton = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonNavigate);
        mNavigateIcon = (ImageView) navigateButton.findViewById(R.id.PoiDetailFragment_IconNavigate);
        mNavigateText = (TextView) navigateButton.findViewById(R.id.PoiDetailFragment_TextNavigate);
        // Routing can be switched off per build. The button is hidden, but it still gets its click
        // listener below.
        navigateButton.setVisibility(getResources().getBoolean(R.bool.enable_routing) ? View.VISIBLE : View.GONE);
        final View tripButton = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonTrip);
        mTripText = (TextView) tripButton.findViewById(R.id.PoiDetailFragment_TextTrip);
        final View relatedToursButton = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonRelatedTours);
        mRelatedToursIcon = (ImageView) relatedToursButton.findViewById(R.id.PoiDetailFragment_ImageRelatedTours);
        mRelatedToursText = (TextView) relatedToursButton.findViewById(R.id.PoiDetailFragment_TextRelatedTours);
        final View addReviewButton = mButtonToolbar.findViewById(R.id.PoiDetailFragment_ButtonReview);

        if (getResources().getBoolean(R.bool.poi_detail_show_related_tours_button)) {
            relatedToursButton.setOnClickListener(this);
        } else {
            relatedToursButton.setVisibility(View.GONE);
        }
        navigateButton.setOnClickListener(this);
        tripButton.setOnClickListener(this);

        if (getResources().getBoolean(R.bool.poi_detail_show_add_review_button)) {
            addReviewButton.setOnClickListener(this);
        } else {
            addReviewButton.setVisibility(View.GONE);
        }

        // The shadows above and below the toolbar follow the toolbar's visibility, so no shadow is
        // left over a hidden bar.
        final boolean showButtonToolbar = getResources().getBoolean(R.bool.poi_detail_show_button_toolbar);
        mButtonToolbar.setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PoiDetailFragment_ButtonToolbar_ShadowTop)
                .setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PoiDetailFragment_ButtonToolbar_ShadowBottom)
                .setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);

        mCoverImageScrim = findViewById(R.id.PoiDetailFragment_CoverImageScrim);

        mCoverImage = (ImageView) findViewById(R.id.PoiDetailFragment_CoverImage);
        mCoverContainer = findViewById(R.id.PoiDetailFragment_CoverContainer);
        mGalleryButton = findViewById(R.id.PoiDetailFragment_ButtonGallery);

        mColorOverlayContainer = (ViewGroup) findViewById(R.id.PoiDetailFragment_ColorOverlayContainer);

        mCoverImage = (ImageView) findViewById(R.id.PoiDetailFragment_CoverImage);
        mImageCopyrightButton = findViewById(R.id.PoiDetailFragment_ButtonImageCopyright);
        mPreviewRestrictionOverlay = findViewById(R.id.PreviewRestrictionOverlay_FullScreen);
        // Hidden until restriction state and data are known.
        // updatePreviewRestrictionOverlayVisibility shows it later when needed.
        mPreviewRestrictionOverlay.setVisibility(View.GONE);
        mPreviewRestrictionUpgradeButton = findViewById(R.id.PreviewRestrictionOverlay_FullScreen_Upgrade);
        mPreviewRestrictionUpgradeButton.setOnClickListener(this);

        // A recreated view must not keep references to text views from the previous layout, so
        // fresh lists replace the old ones.
        mColorPrimaryTextViews = new ArrayList<>();
        mColorPrimaryDarkTextViews = new ArrayList<>();
        // Tints the views with the initial color before any data or cover color is available.
        applyColorSet(new ColorManager.ColorSet(getPrimaryColor()));

        // Pages that the user cannot see yet skip the cover load. setUserVisibleHint loads the
        // cover later if the image view is still empty.
        if (getUserVisibleHint()) {
            loadCoverImage();
        }

        // Trip planner management button - get initial number of how often this POI is added to trips
        updateMangeTripsButtonText();
        // Registered before the loads start, so the loaded and trip-count events that they produce
        // reach this fragment. onDestroyView unregisters it.
        EventBus.getDefault().register(this);

        loadPoiDetailAsync();

        // The thread pool lets this task run in parallel with the detail load. Its event carries
        // location, guide and user so onEventMainThread can match it.
        new DetermineAddedToTripCountTask(mLocationId, mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId()).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR
        );

        return mContentView;
    }

    /**
     * 0 shows the plain "add to trip" label. For example, a count of 2 fills the count template.
     * The method can be called from events after the view is gone, hence the early return.
     */
    private void updateMangeTripsButtonText() {
        if (isViewDestroyed()) {
            return;
        }

        if (mAddedToTripCount == 0) {
            mTripText.setText(R.string.trip_planner_add_to_trip);
        } else {
            mTripText.setText(getString(R.string.trip_planner_added_to_trip_count, mAddedToTripCount));
        }
    }

    /**
     * Every registered page receives this event, so results for another location, guide or
     * signed-in user are ignored.
     */
    public void onEventMainThread(DeterminedAddedToTripCountEvent event) {
        if (!event.isFor(
                mLocationId, mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()
        )) {
            return;
        }

        mAddedToTripCount = event.getAddedToTripCount();
        updateMangeTripsButtonText();
    }

    public void onEventMainThread(ItemRemovedFromPlaceListsEvent event) {
        if (!event.isFor(mLocationId)) {
            return;
        }

        // The count never goes below 0, even if a removal is reported for a place that was never
        // counted.
        if (mAddedToTripCount != 0) {
            mAddedToTripCount--;
            updateMangeTripsButtonText();
        }
    }

    public void onEventMainThread(ItemAddedToPlaceListEvent event) {
        if (!event.isFor(mLocationId)) {
            return;
        }

        mAddedToTripCount++;
        updateMangeTripsButtonText();
    }

    /**
     * Enabled means at least one related tour is known. A disabled button still calls
     * openRelatedTours, which then explains that no tours exist.
     */
    private void updateRelatedTourButtonEnabled() {
        if (isViewDestroyed()) {
            return;
        }

        final boolean isEnabled = isRelatedToursEnabled();
        final int color = isEnabled
                ? getResources().getColor(R.color.poi_detail_button_enabled)
                : getResources().getColor(R.color.poi_detail_button_disabled);
        final float alpha = isEnabled ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA;

        mRelatedToursIcon.setAlpha(alpha);
        mRelatedToursIcon.setColorFilter(color);
        mRelatedToursText.setTextColor(color);
    }

    /**
     * Enabled only when both coordinates are non-zero. Clicking it while disabled shows an info
     * dialog instead of navigating.
     */
    private void updateNavigateButtonEnabled() {
        if (isViewDestroyed()) {
            return;
        }

        final boolean isEnabled = hasCoordinates();
        final int color = isEnabled
                ? getResources().getColor(R.color.poi_detail_button_enabled)
                : getResources().getColor(R.color.poi_detail_button_disabled);
        final float alpha = isEnabled ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA;

        mNavigateIcon.setAlpha(alpha);
        mNavigateIcon.setColorFilter(color);
        mNavigateText.setTextColor(color);
    }

    private boolean isRelatedToursEnabled() {
        return !mRelatedTours.isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs first so a return from Yelp is logged even if the restriction check below restarts
        // the app.
        checkAndSendReturnedFromYelpEvent();

        final boolean isCurrentGuideRestricted;
        try {
            isCurrentGuideRestricted = PreviewRestrictionManager.getInstance().isGuideRestricted();
        } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "Failed to load preview restrictions!", e);
            CrashLogger.getInstance().logException(e);
            MainActivity.restartMainActivity(getActivity());
            return;
        }
        updatePreviewRestrictionOverlayVisibility(isCurrentGuideRestricted);
    }

    /**
     * Logs once per Yelp visit. If data or the rating is not ready yet, the flag stays set, and
     * the PoiDetailLoadedEvent handler tries again after loading.
     */
    private void checkAndSendReturnedFromYelpEvent() {
        if (mOpenedYelpPage && mData != null && mDownloadableData != null && mDownloadableData.getYelpRating() != null) {
            AnalyticsManager.getInstance().logReturnedFromYelp(
                    mDownloadableData.getYelpRating(), mData.getServerSideChapter(), mGuide);
            mOpenedYelpPage = false;
        }
    }

    @Override
    public void updatePreviewRestrictionOverlayVisibility(boolean isGuideRestricted) {
        if (mPreviewRestrictionOverlay == null || mData == null) {
            return;
        }

        final boolean isRestricted = mData.getServerSideChapter().isPreviewRestrictable()
                && isGuideRestricted;

        // If "real" teasers from the newer template are enabled, we do not show the big upgrade
        // button and blur the whole site.
        if (AbTestingConfig.get().isRealFreemiumGuideContent()) {
            if (PreviewRestrictionManager.getInstance()
                    .getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED) {
                final Texts texts = mData.getTexts();
                final boolean hasTeaser = texts != null
                        && !TextUtils.isEmpty(texts.getTeaser());
                final boolean hasDescription = texts != null
                        && !TextUtils.isEmpty(texts.getDescription());

                // Reload the views if the description overlay doesn't match the restriction state
                final View view = findViewById(R.id.PreviewRestrictionOverlay_PoiDetail_Description);
                // The inline overlay exists only if getAboutView built it. For example, after the
                // guide is purchased, isGuideRestricted is false but the overlay view is still
                // present, so a reload rebuilds the sections without it.
                if ((isGuideRestricted && (hasTeaser || hasDescription) && view == null) ||
                        (!isGuideRestricted && view != null)) {
                    loadPoiDetailAsync();
                }
            } else {
                // The blocking touch listener stops touches from reaching the content under the
                // visible overlay. Passing null removes it again when the overlay is hidden.
                mPreviewRestrictionOverlay.setVisibility(isRestricted ? View.VISIBLE : View.GONE);
                mPreviewRestrictionOverlay.setOnTouchListener(isRestricted
                        ? ViewHelper.newBlockingTouchListener()
                        : null);
            }
        } else {
            mPreviewRestrictionOverlay.setVisibility(isRestricted ? View.VISIBLE : View.GONE);
            mPreviewRestrictionOverlay.setOnTouchListener(isRestricted
                    ? ViewHelper.newBlockingTouchListener()
                    : null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // mLocationId is still 0 if the visibility hint arrives before onCreate has parsed the
        // arguments, so that case is treated like being hidden. Hiding resets the flag so the next
        // showing logs a new open event.
        if (!isVisibleToUser || mLocationId == 0) {
            mPoiOpenedEventSent = false;
        } else {
            // Send analytics event on first visibility
            if (mData != null && mData.getServerSideChapter() != null && !mPoiOpenedEventSent) {
                AnalyticsManager.getInstance().logPOIOpen(this, mGuide, mData.getServerSideChapter());
                mPoiOpenedEventSent = true;
            }

            final boolean isCurrentGuideRestricted;
            try {
                isCurrentGuideRestricted = PreviewRestrictionManager.getInstance().isGuideRestricted();
            } catch (MissingPreviewRestrictionInformationException e) {
                TwLog.e(getClass(), "Failed to load preview restrictions!", e);
                CrashLogger.getInstance().logException(e);
                MainActivity.restartMainActivity(getActivity());
                return;
            }
            updatePreviewRestrictionOverlayVisibility(isCurrentGuideRestricted);

            // True when data is missing or the page is restricted. Prompts run only when it is
            // false, and the trip tutorial is scheduled only when handlePoiView returns false.
            final boolean shouldShowAppPrompt = mData == null || (mData.getServerSideChapter().isPreviewRestrictable()
                    && isCurrentGuideRestricted);
            // Only show one of the prompts and when data is available. On the first view after
            // opening, no data is available at this point
            if (!shouldShowAppPrompt) {
                if (!new AppPrompter((AbstractFragmentActivity) getActivity()).handlePoiView()) {
                    scheduleAddToTripTutorial();
                }
            }

            // Completes the cover load that onCreateView skipped while the page was not visible.
            if (mCoverImage != null && mCoverImage.getDrawable() == null) {
                loadCoverImage();
            }
        }
    }

    private void scheduleAddToTripTutorial() {
        // The tutorial waits one second. The runnable checks attachment, view and visibility
        // again, because any of them may have changed during the delay.
        if (isAdded() && !isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && !isViewDestroyed() && getUserVisibleHint()) {
                        final View anchorView = findViewById(R.id.PoiDetailFragment_ButtonTrip);
                        if (anchorView != null) {
                            final Rect anchorViewBounds = new Rect();
                            anchorView.getGlobalVisibleRect(anchorViewBounds);
                            // We can't show the tutorial in case the view has no dimensions
                            if (anchorViewBounds.height() != 0 && anchorViewBounds.width() != 0
                                    && anchorViewBounds.top != 0) {
                                showTutorialOverlay(
                                        PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(mGuide),
                                        anchorView, getResources().getDimensionPixelSize(
                                        R.dimen.square_size_list_item_thumbnail_small),
                                        null
                                );
                            }
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        // Without a scroll view or with zero content height, the old factor is kept; dividing by 0
        // would produce Infinity or NaN.
        if (mScrollView == null) {
            super.onPause();
            return;
        }
        final int height = mScrollView.getChildAt(0).getHeight();
        if (height == 0) {
            super.onPause();
            return;
        }
        // For example, scrollY 600 over a content height of 2400 stores 0.25.
        mScrollFactor = ((float) mScrollView.getScrollY()) / height;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The image may be desired to stay in the GC hard ref cache, prioritize low mem usage for this here
        EventBus.getDefault().unregister(this);
        // Cancels any pending cover request so its callbacks do not touch views that are about to
        // be released.
        Glide.clear(mCoverImage);

        // Background tasks are cancelled and their fields cleared. A cancelled AsyncTask does not
        // reach onPostExecute, so no UI update follows.
        if (mSendReview != null) {
            mSendReview.cancel(true);
            mSendReview = null;
        }
        if (mUpdateGalleryOptionsMenu != null) {
            mUpdateGalleryOptionsMenu.cancel(true);
            mUpdateGalleryOptionsMenu = null;
        }
        if (mShareEmailTask != null) {
            mShareEmailTask.cancel(true);
            mShareEmailTask = null;
        }
        mShareEmailTask = null;
        if (mImageAttachmentURI != null) {
            getActivity().getContentResolver().delete(mImageAttachmentURI, null, null);
            mImageAttachmentURI = null;
        }

        // setBackground exists from API 16. Older devices use the deprecated setter. Clearing it
        // drops the blurred bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCoverContainer.setBackground(null);
        } else {
            mCoverContainer.setBackgroundDrawable(null);
        }
        // View fields are nulled. Late callbacks such as ShowBlurredImageAsCoverContainer and
        // UpdateGalleryButton check these fields for null before using them.
        mCoverContainer = null;
        mScrollView = null;
        mButtonToolbar = null;
        mCoverImage = null;
        mCoverImageScrim = null;
        mGalleryButton = null;
        mImageCopyrightButton = null;
        mPreviewRestrictionOverlay = null;
        mPreviewRestrictionUpgradeButton = null;
        mTripText = null;
        mRelatedToursIcon = null;
        mRelatedToursText = null;
        mNavigateIcon = null;
        mNavigateText = null;
        mColorPrimaryTextViews.clear();
        mColorPrimaryTextViews = null;
        mColorPrimaryDarkTextViews.clear();
        mColorPrimaryDarkTextViews = null;
        mColorOverlayContainer.removeAllViews();
        mColorOverlayContainer = null;

        if (mToursListFuture != null) {
            mToursListFuture.cancel(true);
        }
        mToursListFuture = null;

        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Before data is loaded there are no coordinates, so no map action appears.
        // updateViewsPostLoad invalidates the menu afterwards so this runs again with data.
        if (hasCoordinates()) {
            inflater.inflate(R.menu.menu_action_map, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the map action return false and are left for other handlers.
        boolean isConsumed = false;
        switch (item.getItemId()) {
            case R.id.action_map:
                showOnMap(false);
                isConsumed = true;
                break;
        }
        return isConsumed;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener. Otherwise a ClassCastException with the
            // activity name is thrown.
            mPlaceDetailListener = (PlaceDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PlaceDetailListener and interface!");
        }
    }

    @Override
    public void onDetach() {
        mPlaceDetailListener = null;
        super.onDetach();
    }

    private void loadPoiDetailAsync() {
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them.
        new LoadPoiDetailAsync(mGuide, mLocationId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Every page receives this event, so detail without a chapter or for another location id is
     * discarded before mData is touched.
     */
    public void onEventMainThread(PoiDetailLoadedEvent event) {
        final PoiDetail detail = event.poiDetail;

        if (detail.getServerSideChapter() == null) {
            return;
        }
        // The loaded POI might differ from the one currently shown by this fragment
        final int loadedPoiId = detail.getServerSideChapter().getLocationId();
        if (loadedPoiId != mLocationId) {
            return;
        }

        // The data is kept even when the view is gone, so methods that only read mData, such as
        // getTitle, still see it.
        mData = detail;

        if (!isViewDestroyed()) {
            if (mData != null) {
                updateViewsPostLoad();
                // If we got set visible before the data was available, we will send the event here
                if (getUserVisibleHint() && !mPoiOpenedEventSent) {
                    AnalyticsManager.getInstance().logPOIOpen(this, mGuide, mData.getServerSideChapter());
                    mPoiOpenedEventSent = true;
                }
            }

            checkAndSendReturnedFromYelpEvent();
            // Location details are requested only while connected and while nothing has been
            // downloaded yet.
            if (tourFetchNeeded()) {
                fetchLocationDetails();
            }
        }
    }

    /**
     * A zero latitude or longitude counts as missing. For example, latitude 52.5 with longitude
     * 0.0 gives false.
     */
    private boolean hasCoordinates() {
        final ServerSideChapter chapter = mData != null ? mData.getServerSideChapter() : null;
        return chapter != null && chapter.getLatitude() != 0d && chapter.getLongitude() != 0d;
    }

    private void loadCoverImage() {
        // Loads the locally stored cover in the standard card format as a bitmap, so colors can be
        // extracted from it before it is shown.
        final String imagePath = PhotoManager.getLocationImagePath(
                getApplicationContext(), mLocationId, PhotoManager.getInstance().getStandardCardImageFormat());

        Glide.with(getApplicationContext())
                .load(imagePath)
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        notifyColorListener(mPrimaryColor);
                        findViewById(R.id.PoiDetailFragment_CoverLoadingIndicator).setVisibility(View.INVISIBLE);
                        mCoverImage.setScaleType(ImageView.ScaleType.CENTER);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(final Bitmap resource, String model, Target<Bitmap> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
                        // Dynamic colors take the image's focus color, and an extractor result of
                        // 0 keeps the previous color. Pages opened from a trip keep the color they
                        // were given.
                        if (ColorManager.getInstance().areDynamicColorsEnabled() && !mOpenedInTrip) {
                            final int color = FocusColorExtractor.getFocusColor(resource);
                            mPrimaryColor = color != 0 ? color : mPrimaryColor;
                            applyColorSet(new ColorManager.ColorSet(mPrimaryColor));
                        }
                        notifyColorListener(mPrimaryColor);
                        findViewById(R.id.PoiDetailFragment_CoverLoadingIndicator).setVisibility(View.INVISIBLE);
                        // Show a blurred copy of the image behind it so that the area
                        // around the image is not empty
                        mCoverImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                // The listener removes itself so the check runs once, on the first
                                // draw after layout, when the measured sizes are final.
                                mCoverImage.getViewTreeObserver().removeOnPreDrawListener(this);
                                // If the image, under preservation of the aspect ratio, is
                                // not completely sized by the image view, create blurred bitmap
                                // and set it as background
                                if (mCoverContainer.getMeasuredWidth() > mCoverImage.getMeasuredWidth()
                                        || mCoverContainer.getMeasuredHeight() > mCoverImage.getMeasuredHeight()) {
                                    new ShowBlurredImageAsCoverContainer().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resource);
                                }
                                return true;
                            }
                        });
                        // Returning false lets Glide put the bitmap into the view with the fade-in
                        // animation.
                        return false;
                    }
                })
                .error(R.drawable.ic_image_white_large)
                .animate(R.anim.fade_in)
                .into(mCoverImage);
    }

    private void updateContentContainer(PoiDetail data, DownloadableContent downloadableData) {
        // Called after each load, after location details arrive and on network changes. The
        // container is cleared first, so repeated calls replace the sections instead of appending
        // to them.
        final ViewGroup contentContainer = (ViewGroup) findViewById(R.id.PoiDetailFragment_ContentContainer);
        findViewById(R.id.PoiDetailFragment_ContentLoadingIndicator).setVisibility(View.GONE);

        // We might update the contents multiple times in case we lose and re-gain internet connectivity
        contentContainer.removeAllViews();

        View sectionView;
        final PoiDetailSection[] poiDetailSections = PoiDetailSection.values();
        boolean shouldInsertEdgeShadows = false;
        // Sections are built in PoiDetailSection declaration order, and a null view skips that
        // section. Each section is followed by a downward shadow, and every section after the
        // first is preceded by an upward one. For sections A and B this gives A, down, up, B,
        // down.
        for (final PoiDetailSection poiDetailSection : poiDetailSections) {
            sectionView = getView(poiDetailSection, contentContainer, data, downloadableData);

            if (sectionView != null) {
                if (shouldInsertEdgeShadows) {
                    contentContainer.addView(getActivity().getLayoutInflater().inflate(
                            R.layout.edge_shadow_bottom_to_top, contentContainer, false
                    ));
                }

                contentContainer.addView(sectionView);
                contentContainer.addView(getActivity().getLayoutInflater().inflate(
                        R.layout.edge_shadow_top_to_bottom, contentContainer, false
                ));
                shouldInsertEdgeShadows = true;
            }
        }

        // Recolors the text views that the section builders just registered.
        applyColorSet(new ColorManager.ColorSet(mPrimaryColor));
        updateColorsOverlay(data.getOverlayColors());
    }

    private void updateColorsOverlay(List<Integer> overlayColors) {
        if (mColorOverlayContainer != null && overlayColors != null) {
            DecorationHelper.decoratePoiDetailColorOverlayLayout(mColorOverlayContainer, overlayColors);
        }
    }

    private View getView(PoiDetailSection section, ViewGroup parent, PoiDetail data, DownloadableContent downloadableData) {
        View view = null;
        switch(section) {
            case PROMOTED_TOUR:
                view = getPromotedTourView(parent, downloadableData); break;
            case HOTEL_BOOKING:
                view = getAccommodationBookingView(parent, data, downloadableData); break;
            case ABOUT:
                view = getAboutView(parent, data); break;
            case MORE:
                view = getDetailedInformationView(parent, data); break;
            case HARD_FACTS:
                view = getHardFactsView(parent, data, downloadableData); break;
            case REVIEWS:
                view = getReviewsView(parent, data); break;
            case NATIVE_AD:
                view = getAdView(parent); break;
        }

        return view;
    }

    /**
     * A native ad is shown only when the A/B variant is not "A", the guide is not purchased for
     * the signed-in user, and the current language key is in the enabled-languages array.
     */
    private View getAdView(ViewGroup parent) {
        final boolean useAdsForUser = !"A".equals(AbTestingConfig.get().getVariant("bannerVsNativeAds"));
        // Don't load ads for users that have purchased this guide or for languages without native ads
        final boolean isCurrentGuidePurchased = GuideManager.getInstance().getCurrentGuideList()
                .isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
        final List<String> languagesList = Arrays.asList(getResources().getStringArray(
                R.array.native_ads_enabled_languages
        ));
        final boolean adDisplayEnabledForCurrentLanguage = languagesList.contains(getLanguage().getKey());
        if (useAdsForUser && !isCurrentGuidePurchased && adDisplayEnabledForCurrentLanguage) {
            final ViewGroup adViewWrapper = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.ssc_native_ad_banner_item, parent, false);
            final ProgressBar loadingIndicator = (ProgressBar) adViewWrapper.findViewById(R.id.loading_indicator);

            final NativeExpressAdView adView = new NativeExpressAdView(getActivity());
            final RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(adViewParams);
            adViewWrapper.addView(adView);

            final View adViewWrapperView = (View) adViewWrapper;
            // Unit id and size are set in a posted runnable so the wrapper already has a measured
            // width. For example, 1080 px at density 3 gives an ad 360 dp wide and 80 dp high.
            adViewWrapperView.post(new Runnable() {
                public void run() {
                    adView.setAdUnitId(AdsHelper.getAdUnit(
                            adView.getContext().getApplicationContext(),
                            Placement.GUIDE, AdType.NATIVE_BANNER, false));

                    final float density = adViewWrapperView.getResources().getDisplayMetrics().density;
                    adView.setAdSize(new AdSize((int) (adViewWrapperView.getWidth() / density),
                            80));
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (!isViewDestroyed() && isAdded()) {
                                // The indicator fades out over 300 ms and is hidden after 400 ms,
                                // so the fade finishes first. The ad fades in over the same 300
                                // ms.
                                loadingIndicator.animate().alpha(0).setDuration(300).start();
                                loadingIndicator.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isViewDestroyed() && isAdded()) {
                                            loadingIndicator.setVisibility(View.GONE);
                                        }
                                    }
                                }, 400);

                                adView.setAlpha(0);
                                adView.animate().alpha(1).setDuration(300).start();
                            }
                        }
                    });
                    adView.loadAd(new AdRequest.Builder().build());
                }
            });

            return adViewWrapper;
        }
        return null;
    }

    /**
     * Returns null when nothing was downloaded or no promoted tour was chosen. The tour comes from
     * extractPromotedTour during fetchLocationDetails.
     */
    private View getPromotedTourView(ViewGroup parent, DownloadableContent data) {
        Tour promotedTour = null;
        View promotedTourView = null;

        if (data != null) {
            promotedTour = data.getPromotedTour();
        }

        if (promotedTour != null) {
            promotedTourView = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_promoted_tour, parent, false
            );

            final TextView titleView = (TextView) promotedTourView.findViewById(R.id.PoiDetailPromotedTour_Name);
            final TextView detailsView = (TextView) promotedTourView.findViewById(R.id.PoiDetailPromotedTour_Description);
            final ImageView imageView = (ImageView) promotedTourView.findViewById(R.id.PoiDetailPromotedTour_Image);

            titleView.setText(promotedTour.getTitle());
            String priceFormatted = PriceDecorationHelper.formatEuroPriceAsLocal(
                    promotedTour.getPrice(), getApplicationContext(), true
            );
            // The locally formatted euro price is preferred, with the server's preformatted price
            // as fallback. If both are null, the plain "book now" string is used and the price
            // argument goes unused.
            if (priceFormatted == null) {
                priceFormatted = promotedTour.getPriceFormatted();
            }
            detailsView.setText(
                    getString(priceFormatted != null
                            ? R.string.poi_detail_promoted_tour_desc_template
                            : R.string.common_book_now,
                            priceFormatted
                    )
            );
            mColorPrimaryTextViews.add(detailsView);

            final String image_url = promotedTour.getImageUrl();
            if (!TextUtils.isEmpty(image_url)) {
                Glide.with(this)
                        .load(image_url)
                        .animate(R.anim.fade_in)
                        .into(imageView);
            }

            promotedTourView.setOnClickListener(this);
            // The tag routes a click through onClick's default branch to showPromotedTourDetails.
            promotedTourView.setTag(PoiDetailAction.OPEN_PROMOTED_TOUR);
        }
        return promotedTourView;
    }

    /**
     * Builds the booking row, or returns null when no booking link can be found. Downloaded
     * booking data is preferred. Otherwise external-link and email facts are scanned, external
     * links first, and the first value whose URL matches a known provider is used.
     */
    public View getAccommodationBookingView(ViewGroup parent, PoiDetail data, DownloadableContent downloadableData) {
        ViewGroup accommodationBookingContainer = null;

        if (data != null && data.getServerSideChapter() != null) {
            AccommodationBookingLink accommodationBookingLink = null;
            AccommodationBookingProvider providerEnum = AccommodationBookingProvider.NONE;
            final LinkedHashMap<FactType, LinkedHashSet<Fact>> factTypeToFactsMap = data.getFactTypeToFactsMap();

            // First, use the downloadable data as there might be booking URLs that are not in the
            // facts (yet). If no url from the downloadable data is available, fall back to
            // potential facts contained in the initial location data fetch.
            if (downloadableData == null ||
                    downloadableData.getAccommodationBookingProvider() == AccommodationBookingProvider.NONE ||
                    downloadableData.getAccommodationBookingUrl() == null) {
                if (factTypeToFactsMap == null || factTypeToFactsMap.isEmpty()) {
                    return null;
                }

                final List<Fact> externalLinkAndEMailFacts = new ArrayList<>();
                final LinkedHashSet<Fact> externalLinkFacts = factTypeToFactsMap.get(FactType.EXTERNAL_LINK);
                final LinkedHashSet<Fact> eMailFacts = factTypeToFactsMap.get(FactType.EMAIL);
                if (externalLinkFacts != null) {
                    externalLinkAndEMailFacts.addAll(externalLinkFacts);
                }
                if (eMailFacts != null) {
                    externalLinkAndEMailFacts.addAll(eMailFacts);
                }

                if (externalLinkAndEMailFacts.isEmpty()) {
                    return null;
                }

                // Iterate all external link facts and check if there is one that matches a provider that
                // we can handle
                for (final Fact fact : externalLinkAndEMailFacts) {
                    providerEnum = AccommodationBookingProvider.fromUrl(fact.getValue());
                    if (providerEnum != AccommodationBookingProvider.NONE) {
                        accommodationBookingLink = new AccommodationBookingLink(fact.getValue());
                        break;
                    }
                }
            } else {
                // We found a booking-compatible provider
                providerEnum = downloadableData.getAccommodationBookingProvider();
                // The downloaded URL is decorated with the "POI" label and the guide id before it
                // is stored on the clicked view.
                accommodationBookingLink = new AccommodationBookingLink(
                        AccommodationBookingHelper.getFormattedBookingUrl(
                                downloadableData.getAccommodationBookingUrl(), ACCOMMODATION_BOOKING_URL_LABEL_POI,
                                mGuide.getGuideId(), getActivity()
                        )
                );

            }

            if (accommodationBookingLink == null) {
                return null;
            }

            String priceText = null;

            final LinkedHashSet<Fact> fromPriceEuroFacts = factTypeToFactsMap != null
                    ? factTypeToFactsMap.get(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS)
                    : null;
            // Only the first from-price fact is read. Its value is euro cents: 12950 with the
            // euro's 2 fraction digits becomes 129.50, which is then formatted in the local
            // currency display.
            if (fromPriceEuroFacts != null && !fromPriceEuroFacts.isEmpty()) {
                final long fromPriceFactEuroCents = Long.parseLong(fromPriceEuroFacts.iterator().next().getValue());
                final int euroFractionDigits = CurrencyConverter.CURRENCY_EUR.getDefaultFractionDigits();
                final double fromPriceEuro = BigDecimal.valueOf(fromPriceFactEuroCents, euroFractionDigits).doubleValue();

                final String priceEuroFormatted = PriceDecorationHelper.formatEuroPriceAsLocal(
                        fromPriceEuro, getActivity(), true
                );
                priceText = getString(R.string.accommodation_booking_price_teaser, priceEuroFormatted);
            }

            final int darkLogoResId = AccommodationBookingHelper.getDarkLogoResId(providerEnum);
            accommodationBookingContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_accommodation_booking, parent, false
            );
            final TextView callToActionView = (TextView) accommodationBookingContainer.findViewById(
                    R.id.PoiDetailHotelBooking_CallToAction);
            final TextView priceView = (TextView) accommodationBookingContainer.findViewById(
                    R.id.PoiDetailHotelBooking_Price);
            final ImageView providerLogo = (ImageView) accommodationBookingContainer.findViewById(
                    R.id.PoiDetailHotelBooking_ProviderLogo);
            final TextView providerNameView = (TextView) accommodationBookingContainer.findViewById(
                    R.id.PoiDetailHotelBooking_ProviderName);

            // R.drawable.empty signals that no logo exists for the provider, so the provider's
            // domain text is shown instead.
            if (darkLogoResId != R.drawable.empty) {
                // We have a matching logo.
                providerNameView.setVisibility(View.GONE);
                providerLogo.setVisibility(View.VISIBLE);
                providerLogo.setImageResource(darkLogoResId);
            } else {
                // No logo available, use the provider name.
                providerNameView.setVisibility(View.VISIBLE);
                providerLogo.setVisibility(View.GONE);
                providerNameView.setText(providerEnum.getDomain());
            }

            if (priceText != null) {
                priceView.setText(priceText);
                priceView.setVisibility(View.VISIBLE);
            } else {
                priceView.setVisibility(View.GONE);
            }

            callToActionView.setText(R.string.common_book_now);
            mColorPrimaryTextViews.add(callToActionView);

            accommodationBookingContainer.setOnClickListener(this);
            // Tagging with AccommodationBookingLink rather than a plain string lets onClick tell a
            // booking URL apart from the other tag types.
            accommodationBookingContainer.setTag(accommodationBookingLink);
        }

        return accommodationBookingContainer;
    }

    /**
     * Returns null when there is no teaser, no description and no publisher. Past that check
     * getTexts() is non-null, because a null Texts forces Publisher.NONE and both flags to false.
     */
    private View getAboutView(ViewGroup parent, PoiDetail data) {
        final boolean hasDescription = data.getTexts() != null
                && !TextUtils.isEmpty(data.getTexts().getDescription());
        final boolean hasTeaser = data.getTexts() != null
                && !TextUtils.isEmpty(data.getTexts().getTeaser());
        final Publisher publisher = data.getTexts() != null
                ? Publisher.fromContentSourceId(data.getTexts().getAuthorId())
                : Publisher.NONE;

        if (!hasDescription && !hasTeaser && publisher == Publisher.NONE) {
            return null;
        }

        final ViewGroup aboutContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_section, parent, false
        );
        decorateSectionHeader(aboutContainer, StringUtils.capitalize(data.getTexts().getCategorySubName()));

        if (hasDescription || hasTeaser) {
            final View view;

            final boolean showDescriptionRestriction;
            try {
                final PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
                // The inline restriction overlay is used only in the real-freemium mode, for a
                // restricted guide, when the display mode is not LOCKED.
                showDescriptionRestriction = AbTestingConfig.get().isRealFreemiumGuideContent()
                        && restrictionManager.isGuideRestricted()
                        && restrictionManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED;
            } catch (MissingPreviewRestrictionInformationException e) {
                // Missing restriction information leaves the section out and restarts the main
                // activity, as the other restriction checks in this class do.
                TwLog.e(getClass(), "Could not load preview restrictions!", e);
                CrashLogger.getInstance().logException(e);
                showGenericErrorToast();
                MainActivity.restartMainActivity(getActivity());
                return null;
            }

            // The teaser is shown in bold and separated from the description by two line breaks.
            String aboutText = hasTeaser ? "<b>" + data.getTexts().getTeaser() + "</b><br/><br/>" : "";
            final String description = data.getTexts().getDescription();
            final long descriptionLength = hasDescription ? description.length() : 0;

            // For example, a 120-character teaser leaves 180 characters for the ellipsized
            // description.
            final int maxDescriptionLength = DESCRIPTION_MAX_LENGTH
                    - (hasTeaser ? data.getTexts().getTeaser().length() : 0);
            aboutText += hasDescription
                    ? StringUtils.stripSimpleHtml(
                    StringUtils.ellipsizeText(description, maxDescriptionLength, true)
            )
                    : "";
            // The MORE suffix depends only on the full description being longer than 300
            // characters, not on the reduced budget, and is uppercased with the guide language's
            // locale.
            aboutText += descriptionLength > DESCRIPTION_MAX_LENGTH
                    ? " " + getString(R.string.common_more).toUpperCase(getLanguage().getLocale())
                    : "";

            // The restricted variant shows the same text inside the overlay layout.
            // updatePreviewRestrictionOverlayVisibility and applyColorSet later look up the
            // overlay's ids, and its button opens the purchase screen.
            if (showDescriptionRestriction) {
                final ViewGroup restrictionOverlayWrapper = (ViewGroup) getActivity()
                        .getLayoutInflater().inflate(
                        R.layout.preview_restriction_overlay_poi_detail_description,
                        aboutContainer, false
                );
                final View upgradeButton = restrictionOverlayWrapper.findViewById(
                        R.id.PreviewRestrictionOverlay_PoiDetail_Description_Button);
                final TextView fakeDescription = (TextView) restrictionOverlayWrapper.findViewById(
                        R.id.PreviewRestrictionOverlay_FakeDescription);

                fakeDescription.setText(Html.fromHtml(aboutText));
                ViewHelper.setSelectorBackgroundColor(upgradeButton, getPrimaryColor());

                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(PurchaseActivity.newPurchaseIntent(mGuide, null, getActivity()));
                    }
                });

                view = restrictionOverlayWrapper;
            } else {
                final TextView aboutDescriptionView = (TextView) getActivity()
                        .getLayoutInflater().inflate(
                                R.layout.poi_detail_flowing_text, aboutContainer, false
                        );
                aboutDescriptionView.setText(Html.fromHtml(aboutText));

                // The unrestricted text is clickable and opens the full description through the
                // OPEN_DESCRIPTION tag.
                aboutDescriptionView.setOnClickListener(this);
                aboutDescriptionView.setTag(PoiDetailAction.OPEN_DESCRIPTION);

                view = aboutDescriptionView;
            }
            aboutContainer.addView(view);
        }

        // The publisher logo comes from the content source id of the texts and is appended below
        // the text, if there is any text.
        if (publisher != Publisher.NONE) {
            final LayoutInflater inflater = getActivity().getLayoutInflater();

            final View publisherLogoContainer = inflater.inflate(
                    R.layout.poi_detail_publisher_logo, aboutContainer, false);

            if (!hasTeaser && !hasDescription) {
                // Without any text above, the logo gets extra top padding
                publisherLogoContainer.setPadding(
                        publisherLogoContainer.getPaddingLeft(),
                        getResources().getDimensionPixelSize(R.dimen.padding_regular_narrow),
                        publisherLogoContainer.getPaddingLeft(),
                        publisherLogoContainer.getPaddingBottom()
                );
            }

            final ImageView publisherLogo = (ImageView) publisherLogoContainer.findViewById(
                    R.id.PublisherBrandLogo);
            publisherLogo.setImageResource(DecorationHelper.getPublisherPoiDetailLogoResId(publisher));

            aboutContainer.addView(publisherLogoContainer);
        }

        return aboutContainer;
    }

    /**
     * Returns null without a wiki chapter. The label depends on connectivity at build time.
     * onNetworkStatusChanged rebuilds the sections, so the label follows connection changes.
     */
    private View getDetailedInformationView(ViewGroup parent, PoiDetail data) {
        final Chapter wikiChapter = data != null ? data.getWikiChapter() : null;
        ViewGroup moreContainer = null;

        if (wikiChapter != null) {
            moreContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_section, parent, false
            );
            decorateSectionHeader(
                    moreContainer,
                    StringUtils.capitalize(getString(R.string.poi_detail_section_title_wiki_link))
            );

            final ViewGroup wikiChapterItem = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_list_item, moreContainer, false
            );
            moreContainer.addView(wikiChapterItem);

            final ImageView arrowIcon = (ImageView) wikiChapterItem.findViewById(R.id.PoiDetailListItem_Icon);
            arrowIcon.setImageResource(R.drawable.ic_wikipedia);

            final TextView wikiLink = (TextView) wikiChapterItem.findViewById(R.id.PoiDetailListItem_Text);
            wikiLink.setText(isInternetConnectionAvailable(null)
                    ? R.string.poi_detail_wikipedia_fact
                    : R.string.poi_detail_wikipedia_fact_offline);
            mColorPrimaryTextViews.add(wikiLink);

            wikiChapterItem.setTag(PoiDetailAction.OPEN_WIKI_CHAPTER);
            wikiChapterItem.setOnClickListener(this);
        }

        return moreContainer;
    }

    private View getHardFactsView(ViewGroup parent, PoiDetail data, DownloadableContent downloadableContent) {
        // Returns null when there are no facts, so no Yelp row is shown without at least one fact
        // either.
        final LinkedHashMap<FactType, LinkedHashSet<Fact>> factsPerType = data.getFactTypeToFactsMap();

        if (factsPerType == null || factsPerType.isEmpty()) {
            return null;
        }

        final ViewGroup hardFactContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_section, parent, false
        );
        decorateSectionHeader(
                hardFactContainer, getString(R.string.poi_detail_section_title_hard_facts)
        );

        final Set<FactType> types = factsPerType.keySet();

        final boolean hasYelpRating = downloadableContent != null && downloadableContent.getYelpRating() != null;

        if (hasYelpRating) {
            final YelpRating rating = downloadableContent.getYelpRating();
            final View yelpRatingView = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_yelp_rating, hardFactContainer, false
            );

            final TextView tvRatingText = (TextView) yelpRatingView.findViewById(R.id.PoiDetail_YelpRating_Text);
            tvRatingText.setText(rating.getReviewText());

            final ImageView ratingStarsIv = (ImageView) yelpRatingView.findViewById(R.id.PoiDetail_YelpRating_Stars);
            // The rating times ten, rounded, becomes the image level. For example, 4.5 gives level
            // 45.
            final int ratingLevel = (int) Math.round(rating.getRating() * 10);
            ratingStarsIv.setImageLevel(ratingLevel);

            hardFactContainer.addView(yelpRatingView);

            // The row is clickable only when a URL exists, which openYelpUrl depends on.
            if (rating.getUrl() != null) {
                yelpRatingView.setClickable(true);
                yelpRatingView.setOnClickListener(this);
            }

            hardFactContainer.addView(getActivity().getLayoutInflater().inflate(
                    R.layout.list_divider, hardFactContainer, false));
        }


        boolean mastercardAccepted = false;

        // Types follow the LinkedHashMap's insertion order. Each type's name is added once, before
        // its first shown value, and a divider follows a group only if it showed at least one
        // value.
        for (final FactType type : types) {
            boolean isFirstInType = true;

            final LinkedHashSet<Fact> facts = factsPerType.get(type);

            if (facts == null || facts.isEmpty()) {
                continue;
            }

            boolean atLeastOneCollatedFactValueInGroup = false;
            for (final Fact fact : facts) {
                // An accepted mastercard is shown as a separate item below the facts
                if (type == FactType.MASTERCARD_ACCEPTED && "1".equals(fact.getValue())) {
                    mastercardAccepted = true;
                    continue;
                }

                if (!fact.isUserFacing() || fact.getValue() == null) {
                    continue;
                }

                boolean nonOpenUrlFact = false;
                // If this is an URL fact, check for booking
                if (type == FactType.EXTERNAL_LINK || type == FactType.EMAIL) {
                    final AccommodationBookingProvider provider = AccommodationBookingProvider.fromUrl(fact.getValue());
                    nonOpenUrlFact = provider != AccommodationBookingProvider.NONE;
                }

                if (nonOpenUrlFact) {
                    continue;
                }

                // If we came so far, the fact is user-facing. At least one first-level item will be added
                atLeastOneCollatedFactValueInGroup = true;

                if (isFirstInType) {
                    isFirstInType = false;
                    // Do type
                    final TextView hardFactType = (TextView) getActivity().getLayoutInflater().inflate(
                            R.layout.poi_detail_hard_fact_type, hardFactContainer, false
                    );
                    hardFactType.setText(fact.getTypeName());

                    hardFactContainer.addView(hardFactType);
                }

                final TextView hardFactValue = (TextView) getActivity().getLayoutInflater().inflate(
                        R.layout.poi_detail_hard_fact_value, hardFactContainer, false
                );
                hardFactValue.setText(DecorationHelper.getFactTextValue(getResources(), fact));

                hardFactContainer.addView(hardFactValue);

                hardFactValue.setTag(fact);

                // Linkable facts react to clicks through onFactClick. An address is clickable only
                // when coordinates exist, because it opens the map.
                if (fact.getTypeEnum().isLinkable() &&
                        (fact.getTypeEnum() != FactType.ADDRESS || hasCoordinates())) {
                    hardFactValue.setOnClickListener(this);
                }
            }

            // If one or more fact were added, add a divider after the type group
            if (atLeastOneCollatedFactValueInGroup) {
                hardFactContainer.addView(getActivity().getLayoutInflater().inflate(
                        R.layout.list_divider, hardFactContainer, false
                ));
            }
        }

        if (mastercardAccepted) {
            final View mastercardAcceptedFactView = getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_mastercard_accepted_fact, hardFactContainer, false
            );
            hardFactContainer.addView(mastercardAcceptedFactView);
            hardFactContainer.addView(getActivity().getLayoutInflater().inflate(
                    R.layout.list_divider, hardFactContainer, false
            ));
        }

        // The feedback action is appended when enabled. Otherwise the last child, normally the
        // divider after the final group, is removed so the section does not end with a rule.
        if (getResources().getBoolean(R.bool.enable_poi_detail_feedback_button)) {
            // Do the feedback button
            final TextView feedbackActionDescription = (TextView) getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_contextual_action_description, hardFactContainer, false
            );
            feedbackActionDescription.setText(R.string.poi_detail_description_feedback);

            final TextView feedbackAction = (TextView) getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_contextual_action_item, hardFactContainer, false
            );
            mColorPrimaryTextViews.add(feedbackAction);
            feedbackAction.setText(R.string.poi_detail_action_feedback);

            feedbackAction.setOnClickListener(this);
            feedbackAction.setTag(PoiDetailAction.SEND_FEEDBACK);

            hardFactContainer.addView(feedbackActionDescription);
            hardFactContainer.addView(feedbackAction);
        } else {
            // Remove the trailing divider
            hardFactContainer.removeViewAt(hardFactContainer.getChildCount() - 1);
        }

        return hardFactContainer;
    }

    /**
     * Returns null without reviews. Reviews keep the list's order, which SendReview sorts newest
     * first, with dividers only between items.
     */
    private View getReviewsView(ViewGroup parent, PoiDetail data) {
        final List<Review> reviews = data.getReviews();
        if (reviews == null || reviews.isEmpty()) {
            return null;
        }

        final ViewGroup reviewContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                R.layout.poi_detail_section, parent, false
        );
        decorateSectionHeader(reviewContainer, getString(R.string.ssc_reviews));


        // The header reads date, the localized "by" word and the author, for example "date by
        // name".
        final String by = " " + getString(R.string.poi_detai_view_by) + " ";

        final int reviewCount = reviews.size();
        for (int i = 0; i < reviewCount; i++) {
            final Review review = reviews.get(i);

            if (i > 0) {
                reviewContainer.addView(getActivity().getLayoutInflater().inflate(
                        R.layout.list_divider, reviewContainer, false
                ));
            }

            final ViewGroup reviewItemContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.poi_detail_review_item, reviewContainer, false
            );

            ((TextView) reviewItemContainer.findViewById(R.id.PoiDetailReviewItem_Header)).setText(
                    mUserPreferredDateFormat.format(review.getCreationDate()) + by
                            + review.getAuthorName());

            ((TextView) reviewItemContainer.findViewById(R.id.PoiDetailReviewItem_Review)).setText(
                    review.getReviewText());

            // The Review tag makes a click open the full review through onClick.
            reviewItemContainer.setTag(review);
            reviewItemContainer.setOnClickListener(this);

            reviewContainer.addView(reviewItemContainer);
        }

        return reviewContainer;
    }

    /**
     * Registers the header for the dark primary color applied by applyColorSet.
     */
    private void decorateSectionHeader(ViewGroup sectionContainer, String text) {
        final TextView sectionHeader =
                (TextView) sectionContainer.findViewById(R.id.PoiDetailSection_HeaderText);
        sectionHeader.setText(text);
        mColorPrimaryDarkTextViews.add(sectionHeader);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Known view ids are handled first. The remaining views are dispatched by their tag's
        // type, and a view without a tag is ignored.
        switch (view.getId()) {
            case R.id.PoiDetailFragment_ButtonImageCopyright:
                showCopyrightInfo();
                break;
            case R.id.PoiDetailFragment_ButtonGallery:
                showImageGallery();
                break;
            case R.id.PoiDetailFragment_ButtonRelatedTours:
                openRelatedTours();
                break;
            case R.id.PoiDetailFragment_ButtonTrip:
                // Before data loads, the trip button does nothing, because the trips screen needs
                // the chapter.
                if (mData != null) {
                    final Activity activity = getActivity();
                    startActivity(ManageTripsActivity.newIntent(
                            mGuide, UserAccountManager.getInstance().getSignedInUserId(),
                            mData.getServerSideChapter(), activity
                    ));

                    ActivityHelper.transitionSlideUp(activity);
                }
                break;
            case R.id.PoiDetailFragment_ButtonNavigate:
                if (!hasCoordinates()) {
                    getDialogManager().showInfo(getString(R.string.error_location_unknown));
                } else {
                    navigateTo();
                }
                break;
            case R.id.PoiDetailFragment_ButtonReview:
                showReviewInput();
                break;
            case R.id.PoiDetail_YelpRating_Container:
                openYelpUrl();
                break;
            case R.id.PreviewRestrictionOverlay_FullScreen_Upgrade:
                openUpgrade();
                break;
            default:
                Object tag = view.getTag();
                if (tag == null) {
                    return;
                }
                if (tag instanceof PoiDetailAction) {
                    onActionItemClick((PoiDetailAction) tag);
                }
                if (tag instanceof Fact) {
                    onFactClick((Fact) tag);
                }
                if (tag instanceof Review) {
                    showFullReview((Review) tag);
                }
                if (tag instanceof AccommodationBookingLink) {
                    showAccommodationBookingLink((AccommodationBookingLink) tag);
                }
                break;
        }
    }

    private void showAccommodationBookingLink(AccommodationBookingLink tag) {
        AnalyticsManager.getInstance().logHotelBookingClicked(mData.getServerSideChapter(), mGuide);
        startActivity(ActivityHelper.createExternalUrlIntent(tag.mUrl));
    }

    /**
     * Feedback opens the in-app form when online and enabled for this chapter, otherwise it drafts
     * an email.
     */
    private void onActionItemClick(PoiDetailAction actionItem) {
        switch (actionItem) {
            case OPEN_PROMOTED_TOUR:
                showPromotedTourDetails();
                break;
            case OPEN_DESCRIPTION:
                showFullDescription();
                break;
            case OPEN_WIKI_CHAPTER:
                showWikiChapter();
                break;
            case SEND_FEEDBACK:
                if (isInternetConnectionAvailable(null)
                        && PoiFeedbackFragment.isFeedbackEnabled(mData.getServerSideChapter())) {
                    final Activity activity = getActivity();
                    ActivityHelper.transitionSlideUp(activity);

                    startActivity(PoiFeedbackActivity.newIntent(mGuide, mLocationId, activity));
                } else {
                    draftFeedbackEmail();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsManager.getInstance().logScreenView(StaticScreenView.POI_DETAIL);

        // After returning from the account screen, a review requested while signed out is
        // continued. If the user did not sign in, the action stays pending.
        if (mPendingUserAction != 0 && UserAccountManager.getInstance().getSignedInUser() != null) {
            runPendingUserAction(mPendingUserAction);
            mPendingUserAction = 0;
        }
    }

    private void runPendingUserAction(int pendingUserAction) {
        switch (pendingUserAction) {
            case USER_ACTION_ADD_REVIEW:
                showReviewInput();
                break;
        }
    }

    /**
     * checkAndRequest returns true only when the permission is already held. Otherwise a request
     * starts, and onRequestPermissionsResult calls this method again after a grant.
     */
    private void navigateTo() {
        if (mPermissionHelper.checkAndRequest(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
                getString(R.string.permission_rationale_location),
                getString(R.string.error_location_unknown),
                this
        )) {
            final LocationManager manager = LocationManager.getInstance();
            final Location location = manager.getLastKnownLocation();

            // Without a known location, the dialog checks availability and retries navigateTo
            // through the runnable. With one, the map opens with routing.
            if (location == null) {
                final LocationRequiredDialog locationRequiredDialog =
                        new LocationRequiredDialog(manager, getActivity(), null);
                locationRequiredDialog.checkLocationAvailability(true,
                        false, new Runnable() {
                            @Override
                            public void run() {
                                navigateTo();
                            }
                        });
            } else {
                showOnMap(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final PermissionHelper.PermissionCheckResult permissionCheckResult
                = mPermissionHelper.onRequestPermissionsResult(requestCode, permissions,
                grantResults, this);
        // Results for other permissions are ignored here.
        if (!permissionCheckResult.isValid(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The location permission was not part of this result
            return;
        }

        final boolean isLocationPermissionGranted = permissionCheckResult
                .isGranted(android.Manifest.permission.ACCESS_FINE_LOCATION);

        // If the permission was granted, continue with the navigation
        if (isLocationPermissionGranted) {
            LocationManager.getInstance().getLastKnownLocation();

            navigateTo();
        }

        // As the log event does not allow us to distinguish between the situations in which,
        // a) no request happened or b) the permission was denied but the user continued
        // anyways, there is a manual validity guard here
        if (isLocationPermissionGranted
                || permissionCheckResult.isPermissionRationaleShown()
                || !permissionCheckResult.isDontAskAgainChecked()) {
            // The log entry records the permission, the screen "PLACE_DETAIL", the purpose "ROUTE"
            // and whether it was granted.
            AnalyticsManager.getInstance().logPermissionRequested(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    "PLACE_DETAIL",
                    "ROUTE",
                    isLocationPermissionGranted);
        }
    }

    private void showPromotedTourDetails() {
        // Reachable only from the promoted-tour row, which exists only when mDownloadableData has
        // a promoted tour.
        final Tour promotedTour = mDownloadableData.getPromotedTour();

        if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            AnalyticsManager.getInstance().logTourBookingClicked(
                    Analyzer.TourEventLabel.POIDetail, mGuide, promotedTour
            );

            final Intent intent = ActivityHelper.createTourDetailsIntent(promotedTour,
                    Analyzer.TourEventLabel.POIDetail, getActivity());

            startActivity(intent);
        }
    }

    private void openYelpUrl() {
        // The Yelp row is clickable only when the rating has a URL. The flag set below makes
        // onResume log the return.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        final YelpRating yelpRating = mDownloadableData.getYelpRating();
        intent.setData(Uri.parse(yelpRating.getUrl()));
        startActivity(intent);

        AnalyticsManager.getInstance().logYelpOpened(yelpRating, mData.getServerSideChapter(), mGuide);
        mOpenedYelpPage = true;
    }

    private void openUpgrade() {
        final Intent purchaseIntent = new Intent(getApplicationContext(), PurchaseActivity.class);
        purchaseIntent.putExtra("KEY_PURCHASABLE_ITEM", mGuide);
        startActivity(purchaseIntent);
    }

    private void showReviewInput() {
        // A signed-out user is sent to the account screen with the review-specific intro order.
        // onStart opens this input again after sign-in.
        if (UserAccountManager.getInstance().getSignedInUser() == null) {
            mPendingUserAction = USER_ACTION_ADD_REVIEW;

            startActivity(AccountActivity.newIntent(
                    getActivity(),
                    getResources().getIntArray(R.array.account_intro_slide_order_for_review)
            ));
        } else {
            final View editTextView = inflate(getLayoutInflater(), R.layout.dialog_review_text, null);
            final EditText input = (EditText) editTextView.findViewById(R.id.DialogReview__Text);
            final CustomViewDialogFragment dialogFragment = getDialogManager().showPromptUser(
                    getString(R.string.dialog_info_title),
                    getString(R.string.dialog_review_title),
                    editTextView,
                    getString(R.string.dialog_ok),
                    getString(R.string.CANCEL),
                    null
            );


            // The keyboard is hidden for any button. Only the positive button sends the typed
            // text.
            dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideSoftTouchKeyboard(input);
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final String review = input.getText().toString();

                        sendReviewAsync(review);
                    }
                }
            });
            // Forces the keyboard open when the dialog appears, so the user can type right away.
            dialogFragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void sendReviewAsync(String review) {
        // Only one send runs at a time; a newer review cancels an earlier unfinished one. The
        // field lets onDestroyView cancel it.
        if (mSendReview != null) {
            mSendReview.cancel(true);
        }
        mSendReview = new SendReview();
        mSendReview.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, review);
    }

    /**
     * Sends a review in the background. On success it saves a local copy and inserts it into the
     * shown list; mSucceeded stays false on any other path, which leads to an error toast.
     */
    private class SendReview extends AsyncTask<String, Void, Void> {
        private boolean mSucceeded;

        @Override
        protected void onPreExecute() {
            Toast.makeText(getActivity(), "Sending review...", Toast.LENGTH_LONG).show();
        }

        @Override
        protected Void doInBackground(String... params) {
            final ServerSideChapter chapter = mData != null ? mData.getServerSideChapter() : null;
            if (chapter != null) {
                final String reviewText = params != null && params.length > 0 ? params[0] : null;
                if (TextUtils.isEmpty(reviewText)) {
                    TwLog.e(getClass(), "Review text not set, can't send review to server!");
                } else {
                    final AddReviewRequest reviewRequest = new AddReviewRequest(
                            getApplicationContext(), getLanguage(), chapter.getLocationId(), reviewText
                    );

                    final AddReviewResponse reviewResponse = getNetworkManager().execute(reviewRequest);

                    // The local Review uses the signed-in user, the current time in the review
                    // format and the server-assigned review id.
                    if (reviewResponse != null && reviewResponse.isApiStatusOK()) {
                        final User user = UserAccountManager.getInstance().getSignedInUser();

                        final Review review = new Review();
                        review.setAuthorId(user.getId());
                        review.setAuthorName(user.getUsername());
                        final String creationTime = Review.CREATION_TIME_FORMAT.format(new Date());
                        review.setCreationTime(creationTime);
                        review.setLocationId(chapter.getLocationId());
                        review.setGuideId(chapter.getGuideId());
                        review.setTripId(chapter.getTripId());
                        review.setReviewText(reviewText);
                        review.setReviewId(reviewResponse.getReviewId());

                        final List<Review> reviews = mData.getReviews();

                        try {
                            final DatabaseHelper helper = DBHelperFactory.getHelper();

                            // A local insert failure returns before the in-memory list changes, so
                            // the toast reports failure even though the server accepted the
                            // review.
                            helper.getReviewDao().create(review);
                        } catch (SQLException e) {
                            TwLog.e(getClass(), "Failed inserting review into local database!", e);
                            e.printStackTrace();
                            return null;
                        }

                        reviews.add(review);
                        // Newest first: a review created today sorts before one from yesterday.
                        Collections.sort(reviews, new Comparator<Review>() {
                            @Override
                            public int compare(Review lhs, Review rhs) {
                                return rhs.getCreationDate().compareTo(lhs.getCreationDate());
                            }
                        });

                        // Success!
                        mSucceeded = true;
                    } else {
                        TwLog.e(getClass(), "Add review request failed!");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void model) {
            if (!mSucceeded) {
                showGenericErrorToast();
            } else if(!isViewDestroyed()) {
                // Rebuilds the sections so the new review appears at the top of the reviews
                // section.
                updateViewsPostLoad();
            }
        }
    }

    public void openRelatedTours() {
        // With related tours the list screen opens. Without them a dialog explains this, and it
        // offers the guided-tours grid only when a guided-tours chapter exists.
        if (this.isRelatedToursEnabled()) {
            Intent toursIntent = RelatedToursListActivity.newIntent(mGuide, mData.getServerSideChapter(), getActivity());
            ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), toursIntent);

            startActivity(toursIntent);
        } else {
            final ServerSideChapter guidedToursChapter = mData != null
                    ? mData.getGuideToursChapter()
                    : null;

            // With a guided-tours chapter, the dialog asks yes/no. Without one, it shows a single
            // OK button and a different message.
            final String okButtonLabelText = getString(guidedToursChapter != null
                    ? R.string.dialog_yes
                    : R.string.dialog_ok);
            final String cancelButtonLabelText = guidedToursChapter != null
                    ? getString(R.string.dialog_no)
                    : null;

            final String informationText = getString(guidedToursChapter != null
                    ? R.string.poi_detail_tour_button_no_tours_found
                    : R.string.poi_detail_tour_button_no_tours_no_guided_tours_found,
                    mGuide.getName());

            final AlertDialogFragment dialogFragment = getDialogManager().showQuestion(
                    null,
                    informationText,
                    okButtonLabelText,
                    cancelButtonLabelText
            );
            dialogFragment.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (guidedToursChapter != null && which == DialogInterface.BUTTON_POSITIVE) {
                        final Intent sscIntent = ToursGridActivity.newIntent(
                                mGuide
                                , guidedToursChapter
                                , getActivity()
                        );
                        // The grid is tinted with the front color of the visual identity looked up
                        // for this fixed id and the guide.
                        final int make_sure_color = SscVisualIdentityManager.getInstance()
                                .getIdentity(
                                        1000000607
                                        , -1
                                        , mGuide.getGuideId()
                                )
                                .getFrontColor();
                        ActivityHelper.addPrimaryColorToIntent(
                                make_sure_color
                                , sscIntent
                        );

                        startActivity(sscIntent);
                    }
                }
            });
        }
    }

    private void onFactClick(Fact fact) {
        final String factValue = fact.getValue();
        // An email value that matches the email pattern opens a mail composer. Any other value
        // under EMAIL has no break, so it falls through to the URL case and is opened as a link.
        switch (fact.getTypeEnum()) {
            case EMAIL:
                final Pattern emailRegexPattern = Patterns.EMAIL_ADDRESS;
                if(emailRegexPattern.matcher(factValue).matches()) {
                    startActivity(ActivityHelper.createEmailIntent(getActivity(), factValue, "", ""));
                    break;
                }
            case EXTERNAL_LINK:
            case LOCATION_URL:
                startActivity(ActivityHelper.createExternalUrlIntent(factValue));
                break;
            case TELEPHONE:
                startActivity(ActivityHelper.createDialerIntent(factValue));
                break;
            case ADDRESS:
                showOnMap(false);
                break;
        }
    }

    /**
     * Drafts a feedback email listing the POI's facts. It stops when data, chapter or facts are
     * missing.
     */
    private void draftFeedbackEmail() {
        if (mData == null || mData.getServerSideChapter() == null || mData.getFactTypeToFactsMap() == null) {
            TwLog.e(getClass(), "Data unavailable, could not construct feedback email!");
            return;
        }

        final ServerSideChapter currentLocation = mData.getServerSideChapter();

        // The subject is the feedback subject, the title, and the location id with the language in
        // parentheses.
        final String emailBodyStart = getString(R.string.poi_detail_feedback_subject) + " " + currentLocation.getTitle()
                + " (" + currentLocation.getLocationId() + " " + getLanguage() + ")";

        final StringBuilder mailBody = new StringBuilder(getString(R.string.poi_detail_feedback_message_start));
        mailBody.append("<br><br><b>");
        mailBody.append(currentLocation.getTitle());
        mailBody.append("</b><br>");

        // First level: Type, second level: Set of facts for the given type
        final LinkedHashMap<FactType, LinkedHashSet<Fact>> factTypeToFactsMap = mData.getFactTypeToFactsMap();
        final Set<FactType> factTypes = mData.getFactTypeToFactsMap().keySet();

        final Locale locale = getLanguage().getLocale();

        for (final FactType factType : factTypes) {
            final Set<Fact> facts = factTypeToFactsMap.get(factType);

            if (facts == null || facts.isEmpty()) {
                continue;
            }

            // The separator goes after every value except the last one of a type. With 3 facts,
            // maxVisitIndex is 2, giving "A, B, C".
            final int totalFactCount = facts.size();
            final int maxVisitIndex = totalFactCount - 1;
            int currentVisitIndex = 0;

            // Fact category
            mailBody.append("<br>");

            // Fact values
            boolean isFirstInTypeGroup = true;
            for (final Fact fact : facts) {
                if (isFirstInTypeGroup) {
                    isFirstInTypeGroup = false;

                    mailBody.append(fact.getTypeName().toUpperCase(locale));
                    mailBody.append(": ");
                }

                mailBody.append(fact.getValue());
                if (currentVisitIndex < maxVisitIndex) {
                    mailBody.append(FACT_COLLATION_STRING);
                }
                currentVisitIndex++;
            }
        }

        // Device information is appended to the HTML body before the email intent is created.
        mailBody.append(DeviceInfo.getInstance().getDeviceInfoHtml(getApplicationContext()));

        final String feedbackEmail[] = {getString(R.string.feedback_email_address)};
        ActivityHelper.sendEmail(getActivity(), feedbackEmail, emailBodyStart, mailBody.toString(), null);
    }

    /**
     * Callers have data loaded: the menu item and address click both need coordinates, and
     * navigateTo checks them first. The route flag asks the map to route to this POI on open.
     */
    private void showOnMap(boolean route) {
        final Intent intent = new Intent(getApplicationContext(), MapActivity.class);

        // We are passing the currently selected location ID for this tab. If the tab was created,
        // for example by means of a trip, we will preselect the current POI instead of the initial
        // one, this is important for correctly displaying the centered POI
        ArrayList<Integer> locationIds = new ArrayList<>(1);
        locationIds.add(mLocationId);
        intent.putIntegerArrayListExtra("location_ids", locationIds);
        intent.putExtra("server_side_chapter", mData.getServerSideChapter());
        intent.putExtra("parent_chapter", mParentChapter);
        intent.putExtra("preselected_place_list", mPlaceList);
        // When opened from a place list, the map limits itself to that list's POIs.
        intent.putExtra("disable_non_trip_pois", mPlaceList != null);
        intent.putExtra("OPENED_FROM_DETAIL", true);
        intent.putExtra("preselected_location_id", mLocationId);
        intent.putExtra("route_to_selected_on_open", route);

        startActivity(intent);
    }

    private void showImageGallery() {
        final ServerSideChapter chapter = mData != null ? mData.getServerSideChapter() : null;
        if (chapter != null) {
            ViewHelper.showLocationMediaGallery(getActivity(), chapter);
        }
    }

    private void showCopyrightInfo() {
        if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            final ServerSideChapter chapter = mData.getServerSideChapter();

            if (chapter == null) {
                showGenericErrorToast();
                TwLog.w(getClass(), "POI with ID " + mLocationId + " has a null data model, can't show image copyright info!");
                return;
            }

            getNetworkManager().executeAsync(new GetImageInfoRequest(mLocationId, getApplicationContext()),
                    new ConnectionListener<GetImageInfoResponse>() {
                @Override
                public void onStart(Request<GetImageInfoResponse> request) {}

                @Override
                public void onCancel(Request<GetImageInfoResponse> request) {}

                // Callbacks may arrive after the fragment is detached, so each one checks
                // isAdded(). UI work is moved to the UI thread.
                @Override
                public void onError(Request<GetImageInfoResponse> request, Exception exception) {
                    if(isAdded()) {
                        showGenericErrorToastOnUiThread();
                    }
                }

                @Override
                public void onFinish(Request<GetImageInfoResponse> request, final GetImageInfoResponse response) {
                    if(!isAdded()) {
                        return;
                    }
                    if(!response.isApiStatusOK()) {
                        showGenericErrorToastOnUiThread();
                        return;
                    }
                    final String author = response.getAuthor();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(TextUtils.isEmpty(author)) {
                                showGenericErrorToast();
                                TwLog.w(getClass(), "POI " + chapter.getTitle() + " has a null or empty author name, can't show image copyright info!");
                            } else {
                                getDialogManager().showInfo(
                                        getString(R.string.common_copyright),
                                        response.getAuthor());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Author and text are HTML-escaped because the web view renders the content as HTML. The
     * header is the date, "by" and the author, in bold.
     */
    public void showFullReview(Review review) {
        final Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);

        final String lineBreak = getString(R.string.common_linebreak_html);
        final String header = getString(
                R.string.html_bold,
                (mUserPreferredDateFormat.format(review.getCreationDate()) + " " +
                        getString(R.string.poi_detai_view_by) + " "
                        + htmlEncodeNullable(review.getAuthorName()))
        );

        intent.putExtra("webview_title", mData.getServerSideChapter().getTitle());
        intent.putExtra("webview_content", header + lineBreak + lineBreak
                + htmlEncodeNullable(review.getReviewText()));
        intent.putExtra("KEY_USE_EXTERNAL_BROWSER", false);
        ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);
        startActivity(intent);
    }

    private static String htmlEncodeNullable(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    /**
     * Uses the teaser-and-description template when both exist, otherwise whichever one is
     * present. Reached only from the About text, so getTexts() is non-null.
     */
    private void showFullDescription() {
        final Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);

        intent.putExtra("webview_title", mData.getServerSideChapter().getTitle());
        final String content = !TextUtils.isEmpty(mData.getTexts().getDescription())
                && !TextUtils.isEmpty(mData.getTexts().getTeaser())
                ? String.format(getString(R.string.poi_detail_description_html),
                mData.getTexts().getTeaser(), mData.getTexts().getDescription())
                : !TextUtils.isEmpty(mData.getTexts().getDescription())
                ? mData.getTexts().getDescription()
                : mData.getTexts().getTeaser();
        intent.putExtra("webview_content", content);
        intent.putExtra("KEY_USE_EXTERNAL_BROWSER", true);
        ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);

        startActivity(intent);
    }

    private void showWikiChapter() {
        final Intent intent;
        // Online, the chapter URL opens externally. Offline, the stored chapter is shown locally
        // and flagged as Base64-deflated content.
        if (isInternetConnectionAvailable(null)) {
            intent = ActivityHelper.createExternalUrlIntent(mData.getWikiChapter().getUrl());
        } else {
            intent = new Intent(getApplicationContext(), LocationChapterActivity.class);
            intent.putExtra("LocationChapterActivity_Chapter", mData.getWikiChapter());
            intent.putExtra("LocationChapterActivity_B64_Deflate", true);
            ActivityHelper.addPrimaryColorToIntent(getPrimaryColor(), intent);
        }
        startActivity(intent);
    }

    private void fetchLocationDetails() {
        // A new request starts only when none exists or the previous one is cancelled or done.
        // Errors are ignored, so mDownloadableData stays null and the next load event tries again.
        if (mToursListFuture == null || mToursListFuture.isCancelled() || mToursListFuture.isDone()) {
            final LocationDetailsRequest request = new LocationDetailsRequest(
                    getApplicationContext(),
                    getLanguage(),
                    mLocationId,
                    null,
                    null
            );

            mToursListFuture = getNetworkManager().executeAsyncWithFuture(request,
                    new ConnectionListener<LocationDetailsResponse>() {
                @Override
                public void onStart(Request<LocationDetailsResponse> request) {}

                @Override
                public void onCancel(Request<LocationDetailsResponse> request) {}

                @Override
                public void onError(Request<LocationDetailsResponse> request, Exception exception) {}

                @Override
                public void onFinish(Request<LocationDetailsResponse> request, LocationDetailsResponse response) {
                    final LocationDetails details = response.getLocationDetails();
                    final DownloadableContent content = new DownloadableContent();

                    TwLog.d(getClass(), "Related Tours fetched: " + response.getTourList());

                    // Related tours must be stored before extractPromotedTour runs, because the
                    // promoted tour is the first related tour.
                    updateRelatedTours(response.getLanguage(), response.getTourList());
                    content.mPromotedTour = extractPromotedTour();
                    content.mYelpRating = response.getYelpRating();
                    content.mAccommodationBookingCurrencyCode = details.getAccommodationBookingCurrencyCode();
                    content.mAccommodationBookingFromPrice = details.getAccommodationBookingFromPrice();
                    content.mAccommodationBookingProvider = details.getAccommodationBookingProvider();
                    content.mAccommodationBookingUrl = details.getAccommodationBookingUrl();

                    // Writes the booking from-price into mData's facts and the database, so
                    // getAccommodationBookingView can show a price.
                    updateAccommodationFromPriceFact(details, mData);

                    mDownloadableData = content;

                    // The yelp rating is only present when we load this data from the server, so
                    // this is the only time we can log the Yelp rating shown. But be aware of the
                    // potential race condition in which the user closes the POI detail before
                    // the server request returns
                    if (content.mYelpRating != null) {
                        AnalyticsManager.getInstance().logYelpShown(content.mYelpRating, mData.getServerSideChapter(), mGuide);
                    }
                    // View work is posted to the UI thread and skipped if the view is gone or data
                    // is missing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewDestroyed() && mData != null) {
                                updateContentContainer(mData, mDownloadableData);
                                updateRelatedTourButtonEnabled();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Stores the from-price only when the provider is known, the price is non-zero, the currency
     * is EUR and the POI already has facts. For example, 129.5 becomes the cents string "12950";
     * the cast drops any fraction of a cent.
     */
    private void updateAccommodationFromPriceFact(LocationDetails data, PoiDetail poi) {
        if (poi != null) {
            final ServerSideChapter chapter = poi.getServerSideChapter();

            if (chapter != null) {
                if (data.getAccommodationBookingProvider() == AccommodationBookingProvider.NONE) {
                    return;
                }

                final double from = data.getAccommodationBookingFromPrice();
                if (from == 0.0d) {
                    return;
                }

                final String currencyCode = data.getAccommodationBookingCurrencyCode();
                // Only store the value if the response is in Euro
                if (currencyCode == null || currencyCode.isEmpty()
                        || !CurrencyConverter.CURRENCY_EUR.getCurrencyCode().equals(currencyCode)) {
                    return;
                }

                final LinkedHashMap<FactType, LinkedHashSet<Fact>> typeToFactsMap = poi.getFactTypeToFactsMap();
                if (typeToFactsMap == null || typeToFactsMap.isEmpty()) {
                    return;
                }

                final String fromValue = String.valueOf((long)(from * 100));
                final Language language = chapter.getLanguage();

                final Fact fact = new Fact();
                fact.setLocationId(chapter.getLocationId());
                fact.setGuideId(chapter.getGuideId());
                fact.setTripId(chapter.getTripId());
                fact.setLanguage(language);
                fact.setSeqOrder(-1);
                fact.setType("");
                fact.setTypeId(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.getId());
                fact.setValue(fromValue);

                LinkedHashSet<Fact> factsForType = typeToFactsMap.get(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS);
                try {
                    // With no set for the type, a new set is added and a row is inserted. A
                    // non-empty set is cleared and the stored value updated. An existing empty set
                    // only gets the in-memory fact.
                    if (factsForType == null) {
                        factsForType = new LinkedHashSet<>();
                        typeToFactsMap.put(FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS, factsForType);

                        final DatabaseHelper helper = DBHelperFactory.getHelper();
                        helper.getFactDao().create(fact);
                    } else {
                        if (!factsForType.isEmpty()) {
                            factsForType.clear();
                            final DatabaseHelper helper = DBHelperFactory.getHelper();
                            helper.getFactDao().updateFactValue(chapter, language, fromValue,
                                    FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS);
                        }
                    }

                    factsForType.add(fact);
                    TwLog.i(getClass(), "Successfully updated the local accommodation from-price based on " +
                            "the get_location_details response!");
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Could not update local fact value for accommodation from-price!", e);
                }
            }
        }
    }

    private void updateRelatedTours(final Language language, final List<Tour> tourList) {

        try {
            // The field is replaced before the database write, so the button state does not depend
            // on the write succeeding.
            mRelatedTours = new ArrayList<>(tourList);

            final DatabaseHelper helper = DBHelperFactory.getHelper();
            final Dao<Tour, Void> dao = helper.getTourDao();

            // The old tours for this location and language are deleted and the new ones inserted
            // together, so tours missing from the response disappear.
            helper.doInTransactionIfSupported(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    final DeleteBuilder<Tour, Void> deleteBuilder = dao.deleteBuilder();
                    deleteBuilder.where().eq("location_id", mLocationId)
                            .and().eq("language", language);
                    deleteBuilder.delete();

                    for (final Tour tour : tourList) {
                        dao.create(tour);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void loadRelatedTours() {
        try {
            final DatabaseHelper helper = DBHelperFactory.getHelper();
            mRelatedTours = helper.getTourDao().getRelatedTours(mLocationId, getLanguage());
        } catch (SQLException e) {
            e.printStackTrace();
            mRelatedTours = new ArrayList<>();
        }
    }

    /**
     * Combined with the saved mDownloadableData, this fetches location details at most once per
     * page after a success.
     */
    private boolean tourFetchNeeded() {
        return (getNetworkManager().isActiveNetworkConnected() && mDownloadableData == null);
    }

    private AlertDialogFragment showQuestion(String msg, String positiveBtn, String negativeBtn, int dialogRequestTag) {
        mQuestionFragment = getDialogManager().showQuestion(
                getString(R.string.dialog_info_title),
                msg,
                positiveBtn,
                negativeBtn);

        final Bundle args = mQuestionFragment.getArguments();
        args.putInt(DIALOG_REQUEST_CODE_TAG, dialogRequestTag);
        mQuestionFragment.setArguments(args);
        mQuestionFragment.setOnClickListener(this);

        return mQuestionFragment;
    }

    private void notifyTitleListener(String title) {
        if (mPlaceDetailListener != null) {
            mPlaceDetailListener.onTitleLoaded(mDataItem, title);
        }
    }

    private void notifyColorListener(int color) {
        if (mPlaceDetailListener != null) {
            mPlaceDetailListener.onColorLoaded(mDataItem, color);
        }
    }

    /**
     * Buttons and headers take the set's colors. The toolbar and scrim keep their color when a
     * single header color is forced. Highlight text uses the accent color when dynamic colors are
     * off.
     */
    @Override
    public void applyColorSet(ColorManager.ColorSet colorSet) {
        if (isViewDestroyed()) {
            return;
        }

        ViewHelper.setSelectorBackgroundColor(mPreviewRestrictionUpgradeButton,
                colorSet.getPrimary());
        final View descriptionPreviewUpgradeButton = findViewById(
                R.id.PreviewRestrictionOverlay_PoiDetail_Description_Button);
        if (descriptionPreviewUpgradeButton != null) {
            ViewHelper.setSelectorBackgroundColor(descriptionPreviewUpgradeButton,
                    colorSet.getPrimary());
        }

        if (!getResources().getBoolean(R.bool.force_single_color_primary_headers)) {
            mButtonToolbar.setBackgroundColor(colorSet.getPrimary());
            mCoverImageScrim.setBackgroundColor(colorSet.getPrimary());
        }

        for (final TextView darkTextView : mColorPrimaryDarkTextViews) {
            darkTextView.setTextColor(colorSet.getPrimaryDark());
        }

        final int primaryColorTintForTextViews =
                getResources().getBoolean(R.bool.enable_dynamic_colors)
                        ? colorSet.getPrimary()
                        : ContextCompat.getColor(getActivity(),
                                R.color.color_accent);
        for (final TextView lightTextView : mColorPrimaryTextViews) {
            lightTextView.setTextColor(primaryColorTintForTextViews);
        }
    }

    /**
     * Validates before building the bundle, so bad input fails in the caller. Only the location id
     * is set on a new chapter, wrapped with PlaceDetailItem.newItem. Scroll factor and place list
     * keep their defaults (0 and null).
     */
    public static PoiDetailFragment newInstance(Guide guide, ServerSideChapter parentChapter, int locationId, int primaryColor) {
        validateArgsAndThrow(guide, locationId, primaryColor);

        final Bundle arguments = new Bundle();

        ServerSideChapter poi = new ServerSideChapter();
        poi.setLocationId(locationId);

        arguments.putSerializable("GUIDE", guide);
        arguments.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", PlaceDetailItem.newItem(poi));
        arguments.putInt("PARENT_COLOR", primaryColor);
        arguments.putSerializable(KEY_PARENT_CHAPTER, parentChapter);

        final PoiDetailFragment fragment = new PoiDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Blurs the cover bitmap off the main thread and sets it as the container's background. The
     * container may be gone by then, hence the null check.
     */
    private class ShowBlurredImageAsCoverContainer extends AsyncTask<Bitmap, Void, Void> {
        private Bitmap mBlurredImage;

        @Override
        protected Void doInBackground(Bitmap... params) {
            mBlurredImage = ViewHelper.getBlurredImage(params[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mCoverContainer != null && mBlurredImage != null) {
                mCoverContainer.setBackgroundDrawable(new BitmapDrawable(mBlurredImage));
            }

            mBlurredImage = null;
        }
    }

    private void updateViewsPostLoad() {
        if (isViewDestroyed()) {
            return;
        }

        updateRelatedTourButtonEnabled();
        updateNavigateButtonEnabled();
        getActivity().supportInvalidateOptionsMenu();

        final boolean isCurrentGuideRestricted;
        try {
            isCurrentGuideRestricted = PreviewRestrictionManager.getInstance().isGuideRestricted();
        } catch (MissingPreviewRestrictionInformationException e) {
            TwLog.e(getClass(), "Failed to load preview restrictions!", e);
            CrashLogger.getInstance().logException(e);
            MainActivity.restartMainActivity(getActivity());
            return;
        }
        updatePreviewRestrictionOverlayVisibility(isCurrentGuideRestricted);

        if (mUpdateGalleryOptionsMenu != null) {
            mUpdateGalleryOptionsMenu.cancel(true);
        }

        if (mData.getServerSideChapter().getHasImage()) {
            mImageCopyrightButton.setVisibility(View.VISIBLE);
            mImageCopyrightButton.setOnClickListener(PoiDetailFragment.this);
        }

        // The gallery image count is only looked up on phones.
        if (DeviceInfo.getFormFactor() == FormFactor.PHONE) {
            mUpdateGalleryOptionsMenu = new UpdateGalleryButton();
            mUpdateGalleryOptionsMenu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        notifyTitleListener(mData.getServerSideChapter().getTitle());

        updateContentContainer(mData, mDownloadableData);

        // If we are visible and the content is not restricted, schedule the add-to-trip
        // tutorial for the newly loaded data
        if (getUserVisibleHint() && mData != null && (!mData.getServerSideChapter()
                .isPreviewRestrictable() || !isCurrentGuideRestricted)) {
            scheduleAddToTripTutorial();
        }

        // Restores the saved scroll after the next layout. For example, factor 0.25 with a new
        // content height of 3000 scrolls to 750.
        if (mScrollFactor != 0) {
            mScrollView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            mScrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                            mScrollView.scrollTo(0,
                                    (int) (mScrollView.getChildAt(0).getHeight() * mScrollFactor));
                            return true;
                        }
                    });
        }
    }

    /**
     * Counts the gallery images in the background and shows the gallery button only if the count
     * is positive and the views still exist.
     */
    private class UpdateGalleryButton extends AsyncTask<Void, Void, Void> {
        private boolean mHasGalleryImages;

        @Override
        protected Void doInBackground(Void... params) {
            if (mData != null && mData.getServerSideChapter() != null) {
                try {
                    mHasGalleryImages = mData.getServerSideChapter().getLocationImagesCount() > 0L;
                } catch (SQLException e) {
                    TwLog.e(getClass(), "Could not get location image count!");
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mHasGalleryImages && mGalleryButton != null && mCoverImageScrim != null) {
                mGalleryButton.setVisibility(View.VISIBLE);
                mGalleryButton.setOnClickListener(PoiDetailFragment.this);
            }
        }
    }

    private Uri getImageAttachmentURI(String currentPOIImageLink) {
        if (currentPOIImageLink == null)
            return null;
        if (!currentPOIImageLink.contains("://")) {
            currentPOIImageLink = "http://" + currentPOIImageLink;
        }

        Bitmap POIImage = null;
        try {
            InputStream in = new URL(currentPOIImageLink).openStream();
            POIImage = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            TwLog.d(getClass(), "Error fetching email image attachment: " + e);
            e.printStackTrace();
        }
        final String path = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), POIImage, "", null);
        return (path == null) ? null : Uri.parse(path);
    }

    private class DownloadImageAttachmentAndStartEmailTask extends AsyncTask<String, Void, Uri> {
        private String subject;
        private String message;
        DownloadImageAttachmentAndStartEmailTask(String subject, String message) {
            this.subject = subject;
            this.message = message;
        }
        @Override
        protected Uri doInBackground(String... imageLink) {
            mImageAttachmentURI = getImageAttachmentURI(imageLink[0]);
            return mImageAttachmentURI;
        }
        @Override
        protected void onProgressUpdate(final Void... progress) {
        }
        @Override
        protected void onPostExecute(Uri imageAttachmentURI) {
            ActivityHelper.sendEmail(getActivity(), null, subject, message, imageAttachmentURI);
        }
    }

    /**
     * Returns the first related tour only when the user allows tour recommendations and at least
     * one tour is known; otherwise returns null.
     */
    private Tour extractPromotedTour() {
        return mUserPreferences.areTourRecommendationsEnabled()
                && mRelatedTours != null
                && !mRelatedTours.isEmpty() ? mRelatedTours.get(0) : null;
    }

    @Override
    public View getMainScrollableView() {
        return mScrollView;
    }

    public int getLocationId() {
        return mLocationId;
    }

    /**
     * Shows a loading text until data arrives.
     */
    @Override
    public String getTitle(Resources resources) {
        return mData != null ? mData.getServerSideChapter().getTitle() : resources.getString(R.string.common_loading_data);
    }

    @Override
    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status prevStatus, NetworkManagerInterface.Status newStatus) {
        super.onNetworkStatusChanged(prevStatus, newStatus);
        // Nothing to rebuild before the data is loaded or after the views are gone
        if (mData != null && !isViewDestroyed()) {
            // Rebuilds the sections so the connection-dependent labels match the new status.
            updateContentContainer(mData, mDownloadableData);
        }
    }

    /**
     * A dedicated tag type, so onClick can tell a booking URL apart from the other tags.
     */
    private static class AccommodationBookingLink {
        private String mUrl;

        public AccommodationBookingLink(String url) {
            mUrl = url;
        }
    }

    /**
     * Data from the location-details response. It is serializable so it survives in the saved
     * state, and the provider defaults to NONE so the booking section falls back to facts.
     */
    private static class DownloadableContent implements Serializable {
        private static final long serialVersionUID = 2305351893174897002L;

        private Tour mPromotedTour;
        private YelpRating mYelpRating;
        private AccommodationBookingProvider mAccommodationBookingProvider = AccommodationBookingProvider.NONE;
        private String mAccommodationBookingUrl;
        private double mAccommodationBookingFromPrice;
        private String mAccommodationBookingCurrencyCode;

        public Tour getPromotedTour() {
            return mPromotedTour;
        }

        public YelpRating getYelpRating() {
            return mYelpRating;
        }

        public AccommodationBookingProvider getAccommodationBookingProvider() {
            return mAccommodationBookingProvider;
        }

        public String getAccommodationBookingUrl() {
            return mAccommodationBookingUrl;
        }

        public double getAccommodationBookingFromPrice() {
            return mAccommodationBookingFromPrice;
        }

        public String getAccommodationBookingCurrencyCode() {
            return mAccommodationBookingCurrencyCode;
        }
    }

    /**
     * The declaration order is the order in which updateContentContainer stacks the sections.
     */
    private enum PoiDetailSection {
        PROMOTED_TOUR,
        HOTEL_BOOKING,
        ABOUT,
        NATIVE_AD,
        MORE,
        HARD_FACTS,
        REVIEWS
    }

    /**
     * Tags for clickable rows. onActionItemClick maps each one to its screen or action.
     */
    private enum PoiDetailAction {
        OPEN_PROMOTED_TOUR,
        OPEN_DESCRIPTION,
        OPEN_WIKI_CHAPTER,
        SEND_FEEDBACK
    }
}
