/*
 * Shows and edits one saved pin inside a guide: a cover area tinted with the guide's color, a
 * toolbar with trip and route buttons, and a stack of sections for icon choice, an optional native
 * ad, address and notes. Arguments or saved state supply the guide, the detail item and the color,
 * and the pin itself is then read from the database by its UUID; parsing fails fast if any
 * required value is missing. Edits change the in-memory PlaceListItem first, rebuild or update the
 * views, and then persist the changed fields on a background executor. Event bus messages keep the
 * "added to trip" count current while the fragment exists, and view references are dropped in
 * onDestroyView and rebuilt in onCreateView.
 */
package com.garsavex.activities.placedetail;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.tripplanner.DetermineAddedToTripCountTask;
import com.garsavex.activities.tripplanner.DeterminedAddedToTripCountEvent;
import com.garsavex.activities.tripplanner.ItemAddedToPlaceListEvent;
import com.garsavex.activities.tripplanner.ItemRemovedFromPlaceListsEvent;
import com.garsavex.activities.tripplanner.ManageTripsActivity;
import com.garsavex.activities.tripplanner.UpdatePlaceListItemDataTask;
import com.garsavex.ads.AdType;
import com.garsavex.ads.Placement;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AdsHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.PermissionHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.location.LocationRequiredDialog;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceItemPinType;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListItem;
import com.garsavex.models.PlaceListItemDataType;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Hosts must implement PlaceDetailListener (enforced in onAttach); this fragment in turn receives
 * title edits through PlaceDetailTitleEditListener and writes them to the NAME field.
 */
public class PinDetailFragment extends AbstractFragment implements PlaceDetailTitleEditListener {

    /**
     * Request code passed to PermissionHelper when asking for fine location before routing, so the
     * answer can be matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE = 1;

    private static final String KEY_SCROLL_FACTOR = "SCROLL_VIEW_POSITION";
    private static final String KEY_GUIDE = "GUIDE";

    /**
     * Alpha for the navigate icon when the pin has both coordinates; the disabled value below
     * halves its opacity when they are missing.
     */
    public static final float BUTTON_ENABLED_ALPHA = 1f;
    public static final float BUTTON_DISABLED_ALPHA = 0.5f;

    private PlaceList mPlaceList;
    private PlaceListItem mPlaceListItem;
    private PlaceDetailItem<UUID> mPlaceDataDetailItem;

    private View mCoverContainer;
    private View mButtonToolbar;

    private View mCoverImageScrim;
    private ScrollView mScrollView;
    private ImageView mCoverImage;
    private ImageView mCustomPinCoverImage;
    private ImageView mNavigateIcon;
    private TextView mNavigateText;
    private TextView mTripText;

    /**
     * Set while an address or notes edit dialog is open, so onDestroyView knows to dismiss it;
     * cleared when the dialog is dismissed.
     */
    private PlaceListItemDataType mPendingDataTypeEdit;
    private EditText mDataEditText;

    private PlaceDetailListener mPlaceDetailListener;

    /**
     * Scroll position as a fraction of content height (scrollY divided by height), so it can be
     * restored even if the content height changes; 0 means no restore.
     */
    private float mScrollFactor;
    private int mPrimaryColor;
    private Guide mGuide;

    /**
     * Text views that applyColorSet recolors; headers go into the dark list through
     * decorateSectionHeader. Both lists are nulled in onDestroyView and recreated in onCreateView.
     */
    private List<TextView> mColorPrimaryTextViews;
    private List<TextView> mColorPrimaryDarkTextViews;

    /**
     * Number of trips this pin is in, filled by the async count task and adjusted by add/remove
     * events; 0 selects the "add to trip" label.
     */
    private int mAddedToTripCount;
    private PermissionHelper mPermissionHelper;
    /**
     * Section order here is the order updateContentContainer stacks them in, because it walks
     * values() from first to last.
     */
    private enum PinDetailSection {ICON, NATIVE_BANNER, ADDRESS, NOTES}
    private ViewGroup mColorOverlayContainer;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_pin_detail;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPermissionHelper = new PermissionHelper();

        mAddedToTripCount = 0;
        parseArguments(savedInstanceState);
        mColorPrimaryTextViews = new ArrayList<>();
        mColorPrimaryDarkTextViews = new ArrayList<>();

        setHasOptionsMenu(true);

        // Registering before starting the task ensures the DeterminedAddedToTripCountEvent it
        // posts cannot arrive before this fragment listens for it.
        EventBus.getDefault().register(this);
        new DetermineAddedToTripCountTask(
                mPlaceDataDetailItem.getData(),
                mGuide.getGuideId(),
                UserAccountManager.getInstance().getSignedInUserId()
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().logScreenView(StaticScreenView.PIN_DETAIL);
    }

    /**
     * Saved state wins over the original arguments, so a recreated fragment keeps its current
     * scroll factor and the same keys work for both sources.
     */
    private void parseArguments(Bundle savedInstanceState) {
        Bundle arguments;
        if (savedInstanceState != null) {
            arguments = savedInstanceState;
        } else {
            arguments = getArguments();
        }

        mGuide = (Guide) arguments.getSerializable(KEY_GUIDE);
        mPlaceDataDetailItem = (PlaceDetailItem<UUID>) arguments.getSerializable("FRAGMENT_PLACE_DETAIL_ITEM");
        mPlaceList = (PlaceList) arguments.getSerializable("PARENT_PLACE_LIST");

        // The detail item only carries the pin's UUID; the full PlaceListItem is read from the DAO
        // here. A failed query is only printed and leaves the item null, so the validation below
        // then throws.
        if(mPlaceDataDetailItem != null) {
            try {
                mPlaceListItem = DBHelperFactory.getHelper().getPlaceListItemDao().queryForId(mPlaceDataDetailItem.getData());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // getInt returns 0 when the key is absent, and 0 is rejected by validation, so a color
        // must always be supplied.
        mPrimaryColor = arguments.getInt("PARENT_COLOR");

        mScrollFactor = arguments.getFloat(KEY_SCROLL_FACTOR);
        validateArgsAndThrow(mGuide, mPlaceListItem, mPrimaryColor); // throws on failed validation
    }

    /**
     * Shared by newInstance and parseArguments so bad input fails both when the fragment is built
     * and when it is recreated from a bundle.
     */
    private static void validateArgsAndThrow(Guide guide, PlaceListItem placeListItem, int primaryColor) {
        if(guide == null) throw new IllegalArgumentException("The passed guide must not be null!");
        if(placeListItem == null) throw new IllegalArgumentException("The passed placeListItem must not be null");
        if(primaryColor == 0) throw new IllegalArgumentException("A default primary color must be passed!");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", mPlaceDataDetailItem);
        outState.putSerializable("PARENT_PLACE_LIST", mPlaceList);
        outState.putInt("PARENT_COLOR", mPrimaryColor);
        outState.putFloat(KEY_SCROLL_FACTOR, mScrollFactor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mScrollView = (ScrollView) findViewById(R.id.PinDetailFragment_ScrollView);

        mButtonToolbar = findViewById(R.id.PinDetailFragment_ButtonToolbar);
        mCustomPinCoverImage = (ImageView) findViewById(R.id.PinDetailFragment_CustomPinCoverImage);

        View button = mButtonToolbar.findViewById(R.id.PinDetailFragment_ButtonNavigate);
        mNavigateIcon = (ImageView) button.findViewById(R.id.PinDetailFragment_IconNavigate);
        mNavigateText = (TextView) button.findViewById(R.id.PinDetailFragment_TextNavigate);
        boolean routingEnabled = getResources().getBoolean(R.bool.enable_routing);
        // Routing can be switched off per build by a boolean resource; the navigate button is then
        // hidden but still gets its click listener below.
        button.setVisibility(routingEnabled ? View.VISIBLE : View.GONE);

        button = mButtonToolbar.findViewById(R.id.PinDetailFragment_ButtonTrip);
        mTripText = (TextView) button.findViewById(R.id.PinDetailFragment_TextTrip);
        // Shows the label for the current count, which is 0 until the async count event arrives
        // and updates it.
        updateMangeTripsButtonText(); // set default text
        button.setOnClickListener(this);

        button = mButtonToolbar.findViewById(R.id.PinDetailFragment_ButtonNavigate);
        button.setOnClickListener(this);

        boolean showButtonToolbar = getResources().getBoolean(R.bool.poi_detail_show_button_toolbar);
        mButtonToolbar.setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PinDetailFragment_ButtonToolbar_ShadowTop).setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);
        findViewById(R.id.PinDetailFragment_ButtonToolbar_ShadowBottom).setVisibility(showButtonToolbar ? View.VISIBLE : View.GONE);

        mCoverImageScrim = findViewById(R.id.PinDetailFragment_CoverImageScrim);
        mCoverContainer = findViewById(R.id.PinDetailFragment_CoverContainer);
        mColorOverlayContainer = (ViewGroup) findViewById(R.id.PinDetailFragment_ColorOverlayContainer);
        mCoverImage = (ImageView) findViewById(R.id.PinDetailFragment_CoverImage);
        mCoverImage.setOnClickListener(this);
        // Recreated because onDestroyView nulls both lists; without this a second onCreateView
        // after a view teardown would fail in applyColorSet and decorateSectionHeader.
        mColorPrimaryTextViews = new ArrayList<>();
        mColorPrimaryDarkTextViews = new ArrayList<>();
        applyColorSet(new ColorManager.ColorSet(getPrimaryColor()));

        // Only a visible page loads its cover now; a page created off screen loads it later from
        // setUserVisibleHint.
        if(getUserVisibleHint()) loadCoverImage();

        updateViewsPostLoad();
        return mContentView;
    }

    /**
     * The count can change while only the fragment, not its view, exists; the early return skips
     * the label update then, and onCreateView sets it from the stored count.
     */
    private void updateMangeTripsButtonText() {
        if(isViewDestroyed()) return;

        if (mAddedToTripCount == 0) {
            mTripText.setText(R.string.trip_planner_add_to_trip);
        } else {
            mTripText.setText(getString(R.string.trip_planner_added_to_trip_count, mAddedToTripCount));
        }
    }

    /**
     * Events from other fragments' count tasks share the bus, so the pin, guide and signed-in user
     * must all match before the count is taken.
     */
    public void onEventMainThread(DeterminedAddedToTripCountEvent event) {
        if (event.isFor(mPlaceDataDetailItem.getData(), mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
            mAddedToTripCount = event.getAddedToTripCount();
            updateMangeTripsButtonText();
        }
    }

    /**
     * Decrements once per matching removal but never below 0, so a removal event arriving before
     * the initial count is known cannot yield a negative label.
     */
    public void onEventMainThread(ItemRemovedFromPlaceListsEvent event) {
        if (event.isFor(mPlaceDataDetailItem.getData())) {
            if(mAddedToTripCount == 0) return;
            mAddedToTripCount--;
            updateMangeTripsButtonText();
        }
    }

    public void onEventMainThread(ItemAddedToPlaceListEvent event) {
        if (event.isFor(mPlaceDataDetailItem.getData())) {
            mAddedToTripCount++;
            updateMangeTripsButtonText();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if(
            mCoverImage != null &&
                mCoverImage.getDrawable() == null
        ) {
            loadCoverImage();
        }

        if(isVisibleToUser) scheduleAddToTripTutorial();
    }

    /**
     * The tutorial anchors on the trip button, so it needs a live view and an attached fragment
     * for resources and the overlay.
     */
    private void scheduleAddToTripTutorial() {
        // Don't call showTutorialOverlay if fragment is detached or view is destroyed
        if(
            !isAdded() ||
            isViewDestroyed()
        ) return;

        // Waits one second so layout can settle; by then the fragment may have been detached or
        // its view destroyed, hence the repeated check inside the runnable.
        mContentView.postDelayed(new Runnable() { @Override public void run() {
            if(
                    !isAdded() ||
                    isViewDestroyed()
            ) return;

            View viewForTutorial = findViewById(R.id.PinDetailFragment_ButtonTrip);
            if(viewForTutorial != null) {
                Rect globalVisibleRect = new Rect();
                viewForTutorial.getGlobalVisibleRect(globalVisibleRect);

                // A zero size or a top of 0 means the button has not been laid out yet or is off
                // screen; the tutorial is then skipped rather than placed at a wrong spot.
                if(
                        globalVisibleRect.height() == 0 ||
                        globalVisibleRect.width() == 0 ||
                        globalVisibleRect.top == 0
                ) {
                    // View not yet correctly laid out
                    return;
                }

                showTutorialOverlay(
                        PlaceDetailActivity.newAddToTripOnPlaceDetailOpenTutorial(mGuide),
                        viewForTutorial,
                        getResources().getDimensionPixelSize(R.dimen.square_size_list_item_thumbnail_small),
                        null
                );
            }
        }}, 1000);
    }

    /**
     * The cover always shows the fallback snapshot drawable; the pin icon is drawn on top from the
     * stored pin type, defaulting to id 0 when none is set.
     */
    private void loadCoverImage() {
        Glide.with(this)
                .load(R.drawable.bg_map_snapshot_fallback)
                .into(mCoverImage);

        Integer selectedIndex = mPlaceListItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
        if(selectedIndex == null) selectedIndex = 0;
        mCustomPinCoverImage.setImageResource(PlaceItemPinType.getById(selectedIndex).getDrawableResId());
    }

    @Override
    public void onPause() {
        if(mScrollView == null) {
            super.onPause();
            return;
        }

        int contentHeight = mScrollView.getChildAt(0).getHeight();
        if(contentHeight == 0) {
            super.onPause();
            return;
        }
        mScrollFactor = (float) mScrollView.getScrollY() / contentHeight;

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // An open edit dialog holds mDataEditText from this view, so it is dismissed and both
        // references dropped before the views go away.
        if(mPendingDataTypeEdit != null) {
            mPendingDataTypeEdit = null;
            mDataEditText = null;
            getDialogManager().dismissDialog();
        }

        // Cancels any Glide load into the cover so it cannot complete into a view that is being
        // released.
        Glide.clear(mCoverImage);

        // setBackground exists from API 16; older versions need the deprecated call to clear the
        // same background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mCoverContainer.setBackground(null);
        } else { //noinspection deprecation
            mCoverContainer.setBackgroundDrawable(null); // Legacy fallback
        }

        mCoverContainer = null;
        mCustomPinCoverImage = null;

        mScrollView = null;
        mButtonToolbar = null;
        mCoverImage = null;
        mCoverImageScrim = null;

        mTripText = null;
        mNavigateIcon = null;
        mNavigateText = null;

        mColorPrimaryTextViews.clear();
        mColorPrimaryTextViews = null;

        mColorPrimaryDarkTextViews.clear();
        mColorPrimaryDarkTextViews = null;

        // Removing the overlay's children lets the container release them before the reference is
        // dropped.
        mColorOverlayContainer.removeAllViews();
        mColorOverlayContainer = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate, not with the view lifecycle, so count events
        // are still received while the view is destroyed and only the stored count changes.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if(hasCoordinates()) {
            inflater.inflate(R.menu.menu_action_map, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_map:
                showOnMap(false);
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mPlaceDetailListener = (PlaceDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PlaceDetailListener interface!");
        }
    }

    @Override
    public void onDetach() {
        mPlaceDetailListener = null;
        super.onDetach();
    }

    /**
     * Both latitude and longitude must be stored; a value of 0 counts as present since only null
     * is tested.
     */
    private boolean hasCoordinates() {
        Double longitude = mPlaceListItem.getDoubleData(PlaceListItemDataType.LONGITUDE);
        Double latitude = mPlaceListItem.getDoubleData(PlaceListItemDataType.LATITUDE);

        return longitude != null && latitude != null;
    }

    /**
     * Rebuilds all sections from scratch, so it can be called again after an edit. Each present
     * section is followed by a top-to-bottom shadow and every section after the first is preceded
     * by a bottom-to-top one; with only ICON and NOTES present the order is ICON, shadow, shadow,
     * NOTES, shadow.
     */
    private void updateContentContainer() {
        ViewGroup container = (ViewGroup) findViewById(R.id.PinDetailFragment_ContentContainer);
        findViewById(R.id.PinDetailFragment_ContentLoadingIndicator).setVisibility(View.GONE);
        container.removeAllViews();

        boolean viewsAdded = false;
        for(PinDetailSection element : PinDetailSection.values()) {
            View view = getView(element, container);

            if(view != null) {
                if(viewsAdded) {
                    container.addView(getActivity().getLayoutInflater().inflate(R.layout.edge_shadow_bottom_to_top, container, false));
                }

                container.addView(view);

                container.addView(getActivity().getLayoutInflater().inflate(R.layout.edge_shadow_top_to_bottom, container, false));
                viewsAdded = true;
            }
        }

        // The section builders register new header text views, so colors are applied again to
        // reach them.
        applyColorSet(new ColorManager.ColorSet(mPrimaryColor));
    }

    /**
     * Returns null for a section that has nothing to show, which updateContentContainer skips
     * without adding shadows.
     */
    private View getView(PinDetailSection element, ViewGroup parent) {
        View view;

        switch (element) {
            case ICON:
                view = getIconView(parent);
                break;

            case NOTES:
                view = getNotesView(parent);
                break;

            case ADDRESS:
                view = getAddressView(parent);
                break;

            case NATIVE_BANNER:
                view = getAdView(parent);
                break;

            default:
                view = null;
                break;
        }

        return view;
    }

    private View getAddressView(ViewGroup parent) {
        View view;
        PlaceListItemDataType dataType = PlaceListItemDataType.ADDRESS;

        // A null address hides the whole section; when shown, the text view is tagged with its
        // data type so onClick routes taps to the edit dialog.
        String data = mPlaceListItem.getStringData(dataType);
        if(data == null) {
            view = null;
        } else {
            view = getActivity().getLayoutInflater().inflate(R.layout.poi_detail_section, parent, false);
            decorateSectionHeader(((ViewGroup) view), getString(R.string.common_address));

            TextView textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.poi_detail_flowing_text, parent, false);
            textView.setHint(getString(R.string.pin_detail_hint_address));
            textView.setText(data);
            textView.setTag(dataType);
            textView.setOnClickListener(this);

            ((ViewGroup) view).addView(textView);
        }

        return view;
    }

    /**
     * Persists only the listed fields of the in-memory item on the thread pool; callers change the
     * item first and then call this without waiting.
     */
    private void updatePlaceListItemDataAsync(final PlaceListItemDataType... types) {
       new UpdatePlaceListItemDataTask(
               mPlaceListItem,
               Arrays.asList(types)
       ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private View getNotesView(ViewGroup parent) {
        View view;
        PlaceListItemDataType dataType = PlaceListItemDataType.NOTES;

        // Same layout and tap handling as the address section, but for notes; a null value omits
        // the section.
        String data = mPlaceListItem.getStringData(dataType);
        if(data == null) {
            view = null;
        } else {
            view = getActivity().getLayoutInflater().inflate(R.layout.poi_detail_section, parent, false);
            decorateSectionHeader(((ViewGroup) view), getString(R.string.pin_detail_title_notes));

            TextView textView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.poi_detail_flowing_text, parent, false);
            textView.setHint(getString(R.string.pin_detail_notes_section_hint));
            textView.setText(data);
            textView.setTag(dataType);
            textView.setOnClickListener(this);

            ((ViewGroup) view).addView(textView);
        }

        return view;
    }

    private View getIconView(ViewGroup parent) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.poi_detail_section, parent, false);
        decorateSectionHeader(view, getString(R.string.pin_detail_title_icon));

        // Inflating with attachToRoot true adds the icon container into the section and returns
        // the section, so findViewById is needed to reach the inner container.
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.pin_detail_icons_container, view, true).findViewById(R.id.PinDetailFragment_CustomIconContainer);

        Integer selectedId = mPlaceListItem.getIntData(PlaceListItemDataType.PIN_TYPE_ID);
        if(selectedId == null) selectedId = 0; // if unset, use default icon

        final List<View> iconsList = new ArrayList<>();
        // One view per pin type; the one whose id matches the stored value, or 0 when none is
        // stored, starts out selected.
        for(PlaceItemPinType placeItemPinType : PlaceItemPinType.values()) {
            final ImageView iconImageView = (ImageView) inflater.inflate(R.layout.pin_detail_custom_icon_item, container, false);
            iconsList.add(iconImageView);

            if(placeItemPinType.getId() == selectedId) iconImageView.setSelected(true);
            iconImageView.setColorFilter(mPrimaryColor);
            iconImageView.setImageResource(placeItemPinType.getDrawableResId());
            iconImageView.setTag(placeItemPinType);
            iconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlaceItemPinType selectedPinType = (PlaceItemPinType) v.getTag();
                    mPlaceListItem.setDataValue(String.valueOf(selectedPinType.getId()), PlaceListItemDataType.PIN_TYPE_ID);

                    for(View icon : iconsList) icon.setSelected(false);
                    v.setSelected(true);
                    mCustomPinCoverImage.setImageResource(selectedPinType.getDrawableResId());

                    updatePlaceListItemDataAsync(PlaceListItemDataType.PIN_TYPE_ID);
                }
            });

            container.addView(iconImageView);
        }

        return view;
    }

    private View getAdView(ViewGroup parent) {
        // No native ad for variant "A", purchased guides or languages without native ads
        if(
                "A".equals(AbTestingConfig.get().getVariant("bannerVsNativeAds")) ||
                GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId()) ||
                !Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey())
        ) {
            return null;
        }

        View adItemView = getActivity().getLayoutInflater().inflate(
                R.layout.ssc_native_ad_banner_item, parent, false
        );

        final ProgressBar loadingIndicator = ((ProgressBar) adItemView.findViewById(R.id.loading_indicator));

        final NativeExpressAdView adView = new NativeExpressAdView(getActivity());

        RelativeLayout.LayoutParams adParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        adView.setLayoutParams(adParams);
        ((ViewGroup) adItemView).addView(adView);

        // Posted so the width is read after the inflated item has been added to the container and
        // laid out; a freshly inflated view still reports width 0.
        adItemView.post(new Runnable() {
            @Override
            public void run() {
                adView.setAdUnitId(AdsHelper.getAdUnit(
                        adView.getContext().getApplicationContext(),
                        Placement.GUIDE,
                        AdType.NATIVE_BANNER,
                        false
                ));
                // AdSize takes density-independent pixels, so the pixel width is divided by
                // density; 1080 px at density 3.0 gives 360 dp, with a fixed height of 80 dp.
                adView.setAdSize(new AdSize(
                        (int) (adItemView.getWidth() / adItemView.getResources().getDisplayMetrics().density),
                        80
                ));

                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Ads can finish loading after the user has left, so the animation is
                        // skipped when the view or fragment is gone.
                        if(isViewDestroyed() || !isAdded()) return;

                        loadingIndicator.animate().alpha(0).setDuration(300).start();
                        // The indicator fades over 300 ms and is hidden after 400 ms, once the
                        // fade has finished, while the ad fades in from fully transparent.
                        loadingIndicator.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(isViewDestroyed() || !isAdded()) return;

                                loadingIndicator.setVisibility(View.GONE);
                            }
                        }, 400);
                        adView.setAlpha(0);
                        adView.animate().alpha(1).setDuration(300).start();
                    }
                });

                AdRequest adRequest = new AdRequest.Builder().build();

                adView.loadAd(adRequest);
            }
        });
        
        return adItemView;
    }

    /**
     * Adding the header to the dark list is what lets applyColorSet tint it; each call grows that
     * list.
     */
    private void decorateSectionHeader(ViewGroup parent, String title) {
        TextView textView = (TextView) parent.findViewById(R.id.PoiDetailSection_HeaderText);
        textView.setText(title);
        mColorPrimaryDarkTextViews.add(textView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {}

    @Override
    public void onClick(View v) {
        super.onClick(v);

        Object tag = v.getTag();
        if(
                tag != null &&
                tag instanceof PlaceListItemDataType
        ) {
            handleDataTypeFieldTap((PlaceListItemDataType) tag);
        } else {
            switch (v.getId()) {
                case R.id.PinDetailFragment_CoverImage:
                    showOnMap(false);
                    break;

                case R.id.PinDetailFragment_ButtonTrip:
                    // The activity is captured once so the slide-up transition applies to the same
                    // activity that started the trips screen.
                    Activity activity = getActivity();
                    startActivity(
                            ManageTripsActivity.newIntent(
                                    mGuide,
                                    UserAccountManager.getInstance().getSignedInUserId(),
                                    mPlaceListItem,
                                    activity
                            )
                    );
                    ActivityHelper.transitionSlideUp(activity);
                    break;

                case R.id.PinDetailFragment_ButtonNavigate:
                    // The navigate button stays clickable without coordinates; it then only shows
                    // an info message.
                    if(hasCoordinates()) {
                        navigateTo();
                    } else {
                        getDialogManager().showInfo(getString(R.string.error_location_unknown));
                    }
                    break;
            }
        }
    }

    /**
     * Recording the type first lets onDestroyView dismiss this dialog if the view goes away while
     * it is open.
     */
    private void handleDataTypeFieldTap(final PlaceListItemDataType dataType) {
        mPendingDataTypeEdit = dataType;

        String dialogTitle = null;
        // Only address and notes have titles; other types open the dialog with a null title.
        switch (dataType) {
            case ADDRESS:
                dialogTitle = getString(R.string.pin_detail_hint_address);
                break;

            case NOTES:
                dialogTitle = getString(R.string.pin_detail_notes_section_hint);
                break;
        }

        // The edit text is inflated once and reused across taps, with multi-line input of up to
        // 100 lines.
        if(mDataEditText == null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null, false);
            mDataEditText = (EditText) view.findViewById(R.id.Dialog_EditText);
            mDataEditText.setSingleLine(false);
            mDataEditText.setMaxLines(100);
        }

        mDataEditText.setText(mPlaceListItem.getStringData(dataType));

        // Posted so the whole text is selected after the dialog has taken the view, letting the
        // user retype it at once.
        mDataEditText.post(new Runnable() {
            @Override
            public void run() {
                mDataEditText.setSelection(0, mDataEditText.getText().length());
            }
        });

        AlertDialogFragment fragment = getDialogManager().showPromptUser(
                dialogTitle,
                null,
                ((View) mDataEditText.getParent()),
                getString(R.string.action_save),
                getString(R.string.dialog_cancel),
                null
        );

        fragment.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the save button changes data: the trimmed text goes into the item, the
                // sections are rebuilt from it at once, and only that field is written in the
                // background.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    mPlaceListItem.setDataValue(mDataEditText.getText().toString().trim(), dataType);
                    updateContentContainer();

                    updatePlaceListItemDataAsync(dataType); // do this asynchronously
                }
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mPendingDataTypeEdit = null;
            }
        });
        fragment.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * A call without permission requests it and returns; onRequestPermissionsResult calls this
     * again once it is granted.
     */
    private void navigateTo() {
        boolean permissionGranted = mPermissionHelper.checkAndRequest(
                Manifest.permission.ACCESS_FINE_LOCATION,
                PERMISSION_REQUEST_CODE_LOCATION_FOR_ROUTE,
                getString(R.string.permission_rationale_location),
                getString(R.string.error_location_unknown),
                this
        );
        if(!permissionGranted) return;

        LocationManager locationManager = LocationManager.getInstance();
        Location location = locationManager.getLastKnownLocation();
        // With no last known location the dialog checks availability and calls this method again
        // from its runnable, so the permission and location checks repeat until a location exists.
        if(location == null) {
            final LocationRequiredDialog requiredDialog = new LocationRequiredDialog(locationManager, getActivity(), null);
            requiredDialog.checkLocationAvailability(true, false, new Runnable() {
                @Override
                public void run() {
                    navigateTo();
                }
            });
        } else {
            showOnMap(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The helper turns the raw arrays into a result; isValid filters out results that do not
        // concern fine location.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionHelper.PermissionCheckResult permissionCheckResult = mPermissionHelper.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults,
                this
        );

        if(permissionCheckResult.isValid(Manifest.permission.ACCESS_FINE_LOCATION)) {
            boolean granted = permissionCheckResult.isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
            if(granted) {
                // Force update of location coordinates
                LocationManager.getInstance().getLastKnownLocation();

                navigateTo();
            }

            // Only log successful permission request or if permission was denied "normally"
            if(
                    granted ||
                            permissionCheckResult.isPermissionRationaleShown() ||
                            !permissionCheckResult.isDontAskAgainChecked()
                    ) {
                AnalyticsManager.getInstance().logPermissionRequested(Manifest.permission.ACCESS_FINE_LOCATION, "PLACE_DETAIL", "ROUTE", granted);
            }
        }
    }

    /**
     * Only changes the look of the navigate control, tinted and half transparent without
     * coordinates; the click handler checks coordinates itself.
     */
    private void updateNavigateButtonEnabled() {
        if(isViewDestroyed()) return;

        boolean buttonEnabled = hasCoordinates();

        int color;
        if(buttonEnabled) {
            color = getResources().getColor(R.color.poi_detail_button_enabled);
        } else {
            color = getResources().getColor(R.color.poi_detail_button_disabled);
        }

        float alpha = buttonEnabled ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA;
        mNavigateIcon.setAlpha(alpha);
        mNavigateIcon.setColorFilter(color);

        mNavigateText.setTextColor(color);
    }

    private void showOnMap(boolean doNavigate) {
        // The map opens with this pin preselected and only its parent list enabled; doNavigate
        // asks it to route to the pin on open. The list is wrapped in an ArrayList because it is
        // passed as a Serializable extra.
        Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.putExtra("OPENED_FROM_DETAIL", true);
        intent.putExtra("enabled_place_lists", new ArrayList<>(Collections.singletonList(mPlaceList)));
        intent.putExtra("preselected_place_list_item", mPlaceListItem);
        intent.putExtra("route_to_selected_on_open", doNavigate);
        intent.putExtra("disable_non_trip_pois", true);
        intent.putExtra("current_guide", mGuide);

        startActivity(intent);
    }

    private void notifyTitleListener(String title) {
        // The listener is null while detached, so title updates are dropped then.
        if(mPlaceDetailListener != null) {
            mPlaceDetailListener.onTitleLoaded(mPlaceDataDetailItem, title);
        }
    }

    @Override
    public void applyColorSet(ColorManager.ColorSet colorSet) {
        if(isViewDestroyed()) return;

        mCustomPinCoverImage.setColorFilter(getPrimaryColor());
        mButtonToolbar.setBackgroundColor(colorSet.getPrimary());
        mCoverImageScrim.setBackgroundColor(colorSet.getPrimary());

        for(TextView textView : mColorPrimaryDarkTextViews) textView.setTextColor(colorSet.getPrimaryDark());
        for(TextView textView : mColorPrimaryTextViews) textView.setTextColor(colorSet.getPrimary());
    }

    public static PinDetailFragment newInstance(Guide guide, PlaceListItem placeListItem, int defaultPrimaryColor) {
        // Validation here means a missing guide or item, or a color of 0, fails when the caller
        // builds the fragment instead of later in onCreate.
        validateArgsAndThrow(guide, placeListItem, defaultPrimaryColor);

        Bundle args = new Bundle();
        args.putSerializable(KEY_GUIDE, guide);
        args.putSerializable("FRAGMENT_PLACE_DETAIL_ITEM", placeListItem);
        args.putInt("PARENT_COLOR", defaultPrimaryColor);

        PinDetailFragment poiDetailFragment = new PinDetailFragment();
        poiDetailFragment.setArguments(args);

        return poiDetailFragment;
    }

    /**
     * Order matters: the navigate button and menu depend on coordinates, the host gets the current
     * name, and the sections are rebuilt before the scroll position is restored against their
     * height.
     */
    private void updateViewsPostLoad() {
        if(isViewDestroyed()) return;

        updateNavigateButtonEnabled();

        getActivity().supportInvalidateOptionsMenu();

        notifyTitleListener(mPlaceListItem.getStringData(PlaceListItemDataType.NAME));

        updateContentContainer();

        if(getUserVisibleHint()) scheduleAddToTripTutorial();

        // Restore the previous relative scroll position once the content is laid out
        if(mScrollFactor != 0) {
            // The listener removes itself so the scroll is restored once, on the first draw after
            // the sections are added, using the new content height; a factor of 0.25 on a 3000 px
            // height scrolls to 750.
            mScrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    mScrollView.getViewTreeObserver().removeOnPreDrawListener(this);

                    mScrollView.scrollTo(0, (int) (mScrollView.getChildAt(0).getHeight()*mScrollFactor));

                    return true;
                }
            });
        }
    }

    @Override
    public boolean shouldAutoHideNavigationBar() {
        return false;
    }

    @Override
    public View getMainScrollableView() {
        return mScrollView;
    }

    @Override
    public String getTitle(Resources res) {
        // Hosts may ask for a title before parseArguments has loaded the item, so a loading text
        // is returned while it is null.
        return mPlaceListItem != null ? mPlaceListItem.getStringData(PlaceListItemDataType.NAME) : res.getString(R.string.common_loading_data);
    }

    @Override
    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    @Override
    public void onTitleEditCompleted(String newTitle) {
        mPlaceListItem.setDataValue(newTitle, PlaceListItemDataType.NAME);
        updatePlaceListItemDataAsync(PlaceListItemDataType.NAME);
    }

    @Override
    public boolean canEditTitle() {
        return true;
    }
}
