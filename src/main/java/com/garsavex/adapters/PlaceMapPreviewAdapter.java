/*
 * Drives the map's bottom preview panel, either for a place loaded from the database or for a
 * general title/description message. The public showPreview(int, int) resolves the place, its
 * preview-restriction state, its localized texts and a distance subtitle, then hands everything to
 * the private showPreview, which fades the panel in and fills the views. hidePreview fades the
 * panel out and removes it after 500 ms unless it has been shown again meanwhile.
 * showRoutingTransportTypes and hideRoutingTransportTypes swap the routing button and the
 * transport-type list with chained 300 ms circular reveals. The flags mShowing and
 * mIsShowingTransportTypes and the current location fields are shared by all of these paths.
 */
package com.garsavex.adapters;

import android.animation.Animator;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Location;
import com.garsavex.models.Texts;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.sql.SQLException;

/**
 * The map preview that shows details about the currently selected place.
 * 
 * If the routing button has been tapped, the view shows a list of the available routing
 * transportation types.
 */
public class PlaceMapPreviewAdapter {

  /**
   * Both showPreview paths keep only the first 300 characters, so a 450-character description
   * shows characters 0 to 299.
   */
  public static final int PREVIEW_DESCRIPTION_MAX_CHARS = 300;

  private View mPreview;
  private TextView mTitle;
  private TextView mDescription;
  private TextView mSubtitle;
  private View mColorBar;
  private View mSpacingFabRoute;
  private View mFabRouteContainer;
  private View mTopShadow;
  private View mRoutingTransportTypeContainer;
  private View mPreviewRestrictionOverlay;

  private Guide mGuide;
  private boolean mShowing = false;
  private Location mCurrentLocation;
  /**
   * 0 means no place is selected; hidePreview and showGeneralPreview reset it to 0, and
   * NO_PREVIEW_LOCATION_ID is a separate sentinel that showPreview ignores.
   */
  private int mCurrentLocationId = 0;
  /**
   * Read once from resources; it decides whether the route button and its spacer are ever shown
   * and whether the routing methods do anything.
   */
  private boolean mShowRoutingButton;
  private DistanceFormatter mDistanceFormatter;
  private int mDescriptionColorCallToAction;
  private int mDescriptionColorDefault;
  /**
   * Set by showRoutingTransportTypes and cleared by hideRoutingTransportTypes, hidePreview and
   * every showPreview call.
   */
  private boolean mIsShowingTransportTypes;
  private Interpolator mAnimationInterpolator;
  private int mDefaultPadding;

  public PlaceMapPreviewAdapter(Guide guide, View previewContainer) {
    mGuide = guide;
    mPreview = previewContainer;

    // Converts 16 dp to pixels for the right inset of the transport reveal centre; at a density of
    // 2.0 this gives 32 px.
    mDefaultPadding = (int) TypedValue
        .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mPreview.getResources().getDisplayMetrics());

    mAnimationInterpolator = new AccelerateDecelerateInterpolator();
    mShowRoutingButton = mPreview.getResources().getBoolean(R.bool.enable_routing);

    mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
    mDescriptionColorDefault = previewContainer.getResources().getColor(R.color.secondary_text_dark);
    mDescriptionColorCallToAction = previewContainer.getResources().getColor(R.color.color_accent);

    // Get views
    setupPreview();
  }

  /**
   * Initializes the basic preview appearance.
   */
  private void setupPreview() {
    // The panel starts hidden and only the private showPreview makes it visible.
    mPreview.setVisibility(View.GONE);

    mFabRouteContainer = mPreview.findViewById(R.id.Fab_Route_Container);
    mTopShadow = mPreview.findViewById(R.id.MapLocationPreview_TopShadow);
    mRoutingTransportTypeContainer = mPreview.findViewById(R.id.Routing_TransportTypeContainer);
    mSpacingFabRoute = mPreview.findViewById(R.id.Spacing_Fab_Route);

    // When routing is disabled the button and its spacer are gone from the start, and nothing
    // later shows them.
    mFabRouteContainer.setVisibility(mShowRoutingButton ? View.VISIBLE : View.GONE);
    mSpacingFabRoute.setVisibility(mShowRoutingButton ? View.VISIBLE : View.GONE);

    mTitle = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Title);
    mDescription = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Text);
    mSubtitle = (TextView) mPreview.findViewById(R.id.MapLocationPreview_Subtitle);
    mColorBar = mPreview.findViewById(R.id.MapLocationPreview_ColorBar);

    mPreviewRestrictionOverlay = mPreview.findViewById(R.id.PreviewRestriction_SscOverlay);
  }

  /**
   * Hides the map preview completely.
   */
  public void hidePreview() {
    // Clearing the id makes getCurrentLocationId report no selection right away, before the fade
    // ends.
    mCurrentLocationId = 0;
    mShowing = false;
    mIsShowingTransportTypes = false;
    mPreview.setAlpha(0f);

    // The delayed runnable checks mShowing so that a showPreview call within the 500 ms does not
    // have its newly shown panel set to GONE.
    mPreview.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!mShowing) {
          mPreview.setVisibility(View.GONE);
        }
      }
    }, 500);
    mPreview.animate().alpha(0f).setDuration(500).start();
  }

  /**
   * Sets the currently selected place and shows the details in the preview.
   * 
   * @param id
   *          the identifier of the place to show
   * 
   * @param color
   *          the color of the preview's color bar
   * @throws SQLException
   *          if the place could not be loaded
   */
  public void showPreview(int id, int color) throws SQLException {
    // The sentinel id returns at once, leaving the panel and all fields as they were.
    if (id == NO_PREVIEW_LOCATION_ID) {
      return;
    }

    mCurrentLocationId = id;
    // The place is looked up within the current guide and trip; an SQLException propagates to the
    // caller before any view is updated.
    mCurrentLocation = DBHelperFactory.getHelper().getLocationDao()
        .findLocation(id, mGuide.getGuideId(), mGuide.getTripId());

    // Before we show it we have to find the currently used language content
    // and check what is the accurate text (name, cat, description) and
    // teaser to show up
    String title = "";
    String description = "";
    String subTitle = "";

    boolean isGuideRestricted = false;
    boolean isPreviewRestricted = false;
    // These defaults stay in effect if restriction information is missing: guide not restricted,
    // preview not restricted, mode LOCKED.
    RestrictedPoiDisplayMode poiDisplayMode = RestrictedPoiDisplayMode.LOCKED;

    try {
      PreviewRestrictionManager previewRestrictManager = PreviewRestrictionManager.getInstance();
      poiDisplayMode = previewRestrictManager.getRestrictedPoiDisplayMode();
      isGuideRestricted = previewRestrictManager.isGuideRestricted();
      // The overlay appears only when the place can be restricted, the guide is restricted and the
      // mode is LOCKED.
      isPreviewRestricted = mCurrentLocation.isPreviewRestrictable()
          && previewRestrictManager.isGuideRestricted()
          && poiDisplayMode == RestrictedPoiDisplayMode.LOCKED;
    } catch (MissingPreviewRestrictionInformationException e) {
      TwLog.e(getClass(), "Could not load preview restrictions!", e);
      CrashLogger.getInstance().logException(e);
    }

    mPreviewRestrictionOverlay.setVisibility(isPreviewRestricted ? View.VISIBLE : View.GONE);

    Texts texts = mCurrentLocation.getTexts(mGuide.getLanguage());
    title = texts.getName();
    description = texts.getDescription();

    String teaser = texts.getTeaser();
    // In a restricted guide outside LOCKED mode the description is dropped; otherwise an empty
    // description falls back to the teaser, or stays empty if the teaser is empty as well.
    if (isGuideRestricted && poiDisplayMode != RestrictedPoiDisplayMode.LOCKED) {
      // Remove the description if the guide is restricted and not in locked display mode
      description = "";
    } else if (TextUtils.isEmpty(description)) {
      if (!TextUtils.isEmpty(teaser)) {
        description = teaser;
      } else {
        description = "";
      }
    }

    if (description.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
      description = description.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
    }

    String cat = StringUtils.capitalize(texts.getCategorySubName());

    subTitle = "";

    android.location.Location androidLocation = mCurrentLocation.getAndroidLocation();
    // A latitude or longitude of exactly 0 counts as having no position, so the subtitle stays
    // empty and is hidden.
    if (androidLocation != null && androidLocation.getLatitude() != 0
        && androidLocation.getLongitude() != 0) {
      android.location.Location userLocation = LocationManager.getInstance().getLastKnownLocation();
      if (userLocation != null) {
        // distanceTo yields meters, so the formatter is told METERS; the result is the distance
        // text followed by " | " and the capitalized category.
        subTitle = mDistanceFormatter
            .format(userLocation.distanceTo(androidLocation), DistanceUnit.METERS) + " | "
            + cat;
      } else {
        // Without a known user position only the category is shown.
        subTitle = cat;
      }
    }

    // Place previews always use the default description colour and a clickable location container.
    showPreview(title, description, subTitle, color, false, true);
  }

  /**
   * Shows a general preview.
   * 
   * @param useCallToActionText
   *    True to use the accent color for the description to show to the user that
   *    the chosen action is required
   */
  public void showGeneralPreview(String title, String description, String subtitle, int zoneColor,
      boolean useCallToActionText) {
    // Clearing the place makes getCurrentLocation return null and hides any restriction overlay
    // left over from a previous place.
    mCurrentLocation = null;
    mCurrentLocationId = 0;
    mPreviewRestrictionOverlay.setVisibility(View.GONE);

    showPreview(title, description, subtitle, zoneColor, useCallToActionText, true);
  }

  private void showPreview(String title, String description, String subTitle, int color, boolean callToAction,
      boolean isClickable) {
    // The fade-in runs only on the first show; later calls while the panel is showing just swap
    // its contents.
    if (!mShowing) {
      mPreview.setVisibility(View.VISIBLE);
      mPreview.setAlpha(0f);
      mPreview.animate().alpha(1f).setDuration(500).start();
      mShowing = true;
    }

    // Refresh views that change when transport types are shown/hidden
    mTopShadow.setAlpha(1f);
    // Every show resets the routing UI to the button state, so a new preview never opens on a
    // transport list left over from the previous one.
    mFabRouteContainer.setAlpha(1f);
    if (mShowRoutingButton) {
      mFabRouteContainer.setVisibility(View.VISIBLE);
      mSpacingFabRoute.setVisibility(View.VISIBLE);
    }
    mRoutingTransportTypeContainer.setVisibility(View.GONE);
    mIsShowingTransportTypes = false;

    mPreview.setVisibility(View.VISIBLE);
    // Both callers pass true, so the location container is always clickable after a show.
    mPreview.findViewById(R.id.MapLocationPreview_LocationContainer).setClickable(isClickable);

    mShowing = true;
    mTitle.setText(title);

    // A null description from showGeneralPreview becomes empty, which hides the description view
    // below.
    if (description == null) {
      description = "";
    } else if (description.length() > PREVIEW_DESCRIPTION_MAX_CHARS) {
      description = description.substring(0, PREVIEW_DESCRIPTION_MAX_CHARS);
    }

    // The colour is set only when the text is visible, choosing the accent colour for
    // call-to-action messages.
    if (TextUtils.isEmpty(description)) {
      mDescription.setVisibility(View.GONE);
    } else {
      mDescription.setText(description);
      mDescription.setVisibility(View.VISIBLE);
      mDescription.setTextColor(callToAction ? mDescriptionColorCallToAction : mDescriptionColorDefault);
    }

    mColorBar.setBackgroundColor(color);
    mSubtitle.setText(subTitle);
    // An empty subtitle, for example for a place without coordinates, removes the subtitle row.
    mSubtitle.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
  }

  /**
   * Animates the transition to the transport type selection.
   */
  public void showRoutingTransportTypes() {
    // With routing disabled only a warning is logged and no state changes.
    if (!mShowRoutingButton) {
      TwLog.w(getClass(), "Routing is disabled in the config!");
      return;
    }

    mIsShowingTransportTypes = true;
    final Rect fabRouteRect = new Rect();
    // The button's on-screen rectangle supplies the size used for both reveal centres and radii.
    mFabRouteContainer.getGlobalVisibleRect(fabRouteRect);

    // The button collapses around its own centre with a radius of the larger side; a 56×56 button
    // gives centre (28, 28) and radius 56, over 300 ms.
    Animator fabRouteHideAnimator = ViewHelper
        .createCircularRevealWithFadeFallback(mFabRouteContainer, false, fabRouteRect.width() / 2,
            fabRouteRect.height() / 2, Math.max(fabRouteRect.width(), fabRouteRect.height()), 300);
    fabRouteHideAnimator.start();

    mTopShadow.setAlpha(0f);

    // The 300 ms delay matches the button's hide duration, so the list reveal starts once the
    // button has disappeared.
    mFabRouteContainer.postDelayed(new Runnable() {
      @Override
      public void run() {
        // The reveal centre lies near the right edge: with a preview width of 1080, a button width
        // of 112 and a padding of 32, x = 1080 − 56 − 32 = 992, and y is the button's height.
        Animator transportTypeShowAnimator = ViewHelper.createCircularRevealWithFadeFallback(
            mRoutingTransportTypeContainer, true, mPreview.getWidth() - fabRouteRect.width() / 2 - mDefaultPadding,
            fabRouteRect.height(), mPreview.getWidth(), 300);
        transportTypeShowAnimator.start();

        mTopShadow.animate().setInterpolator(mAnimationInterpolator).alpha(1.0f).setDuration(300).start();

        // The spacer is removed only once the list reveal has started.
        mSpacingFabRoute.setVisibility(View.GONE);
      }
    }, 300);
  }

  /**
   * Animates the transition back to the button that hides the transport selection.
   */
  public void hideRoutingTransportTypes() {
    if (!mShowRoutingButton) {
      TwLog.w(getClass(), "Routing is disabled in the config!");
      return;
    }

    mIsShowingTransportTypes = false;
    final Rect fabRouteRect = new Rect();
    mFabRouteContainer.getGlobalVisibleRect(fabRouteRect);

    // This reverses the list reveal around the same centre, 300 ms long.
    Animator animator = ViewHelper.createCircularRevealWithFadeFallback(mRoutingTransportTypeContainer, false,
        mPreview.getWidth() - fabRouteRect.width() / 2 - mDefaultPadding, fabRouteRect.height(),
        mPreview.getWidth(), 300);
    animator.start();

    // The shadow is forced to full opacity before fading out, so the fade starts from a known
    // value.
    mTopShadow.setAlpha(1f);
    mTopShadow.animate().setInterpolator(mAnimationInterpolator).alpha(0.0f).setDuration(300).start();

    // After the list has collapsed, the shadow fades back in, the spacer returns and the button
    // reveals itself from its centre.
    mFabRouteContainer.postDelayed(new Runnable() {
      @Override
      public void run() {
        mTopShadow.animate().setInterpolator(mAnimationInterpolator).alpha(1.0f).setDuration(300).start();
        mSpacingFabRoute.setVisibility(View.VISIBLE);
        Animator animator = ViewHelper.createCircularRevealWithFadeFallback(mFabRouteContainer, true,
            fabRouteRect.width() / 2, fabRouteRect.height() / 2,
            Math.max(fabRouteRect.width(), fabRouteRect.height()), 300);
        animator.start();
      }
    }, 300);
  }

  /**
   * @return True if currently displayed, false otherwise
   */
  public boolean isShowing() {
    return mShowing;
  }

  public boolean isShowingTransportTypes() {
    return mIsShowingTransportTypes;
  }

  public int getCurrentLocationId() {
    return mCurrentLocationId;
  }

  public Location getCurrentLocation() {
    return mCurrentLocation;
  }

  public static final int NO_PREVIEW_LOCATION_ID = Integer.MIN_VALUE;

}
