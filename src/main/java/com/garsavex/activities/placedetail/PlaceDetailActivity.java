/*
 * Shows a swipeable pager of place detail pages for one guide. The pages come from a list of
 * PlaceDetailItem entries that the intent factory hands over through a static field. The guide,
 * the parent chapter or place list, the start index and the colour travel as extras. onCreate
 * parses these first, then builds the toolbar, the pager adapter and the ad presenters.
 * onPageSelected keeps the header title, toolbar colour, edit menu item, banner ads and
 * restriction dialog in step with the current page. Fragments report titles and colours back
 * through the listener callbacks, which only take effect for the current page, and event bus
 * events refresh the restriction overlays.
 */
package com.garsavex.activities.placedetail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.developer.DeveloperOptionsFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.ads.ScrollViewFragmentPagerAdPresenter;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the pager's page change listener and as the title edit field's editor action
 * listener; fragments call back through PlaceDetailListener.
 */
public class PlaceDetailActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener, PlaceDetailListener,
        TextView.OnEditorActionListener {

    public static final String KEY_GUIDE = "GUIDE";
    public static final String KEY_PARENT_PLACE_LIST = "PARENT_PLACE_LIST";
    public static final String KEY_PARENT_CHAPTER = "PARENT_CHAPTER";
    public static final String KEY_PRIMARY_COLOR = "PARENT_COLOR";
    public static final String KEY_FRAGMENT_PLACE_DETAIL_ITEM = "FRAGMENT_PLACE_DETAIL_ITEM";
    private static final String TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN = "ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN";
    /**
     * Holds the launching activity's simple class name; it is only read back to enrich the error
     * message when guide restrictions fail to load.
     */
    private static final String KEY_CALLER = "CALLER";
    private static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";
    /**
     * Banner rotation interval passed to the banner presenter: 15000 ms is 15 seconds.
     */
    private static final int POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS = 15000;
    /**
     * Pages in display order, shared with the adapter; clearItems sets it to null, so readers
     * check for null first.
     */
    private ArrayList<PlaceDetailItem> mItems;
    private PlaceDetailPagerAdapter mAdapter;
    private Guide mGuide;
    private PlaceList mParentPlaceList;
    private ServerSideChapter mParentChapter;
    /**
     * True when the native ad variant applies; then no banner presenter is created, so every use
     * of mAdPresenter is guarded by this flag.
     */
    private boolean mNativeAdsEnabled;
    private ScrollViewFragmentPagerAdPresenter mAdPresenter;
    private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;
    /**
     * Page index read from the extras, then updated by onPageSelected; it picks both the current
     * item and the current fragment.
     */
    private int mSelectedIndex;
    private ViewPager mViewPager;
    /**
     * Both developer flags are read once in onCreate and are not refreshed while the activity
     * lives.
     */
    private boolean mSyncGuideNavigation;
    private boolean mShowChapterIdOnTap;
    private String mCaller;

    // Items are handed over through this static field instead of the intent extras.
    private static ArrayList<PlaceDetailItem> sItems = null;
    private Toolbar mAppBar;
    private TextView mTitleView;
    private EditText mTitleEditView;
    /**
     * Null until onCreateOptionsMenu runs, so setupEditActionItem does nothing before the menu
     * exists.
     */
    private MenuItem mTitleEditMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_poi_detail);

        // Native ads need both conditions, e.g. variant "B" with a language missing from the
        // enabled list still uses banners.
        mNativeAdsEnabled = "B".equals(AbTestingConfig.get().getVariant("bannerVsNativeAds"))
                && Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(getLanguage().getKey());

        final UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();
        mShowChapterIdOnTap = preferences.shouldShowChapterIdOnTap();
        mSyncGuideNavigation = preferences.shouldSyncGuideNavigation();

        // Must run before any view setup because it fills mItems, mGuide and mSelectedIndex, and
        // it throws on missing or conflicting extras.
        parseExtras(savedInstanceState);

        // The static handover is emptied once read, so a second instance built from the same
        // intent finds no items and finishes here.
        if (mItems == null || mItems.isEmpty()) {
            TwLog.e(getClass(), "You must pass a list of PlaceDetail items to this activity!");
            finish();
            return;
        }

        // The colour was stored by parseExtras before the toolbar existed, so it is applied to the
        // toolbar here.
        final int parentColor = getPrimaryColor();

        mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        mAppBar.setBackgroundColor(parentColor);
        setSupportActionBar(mAppBar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View navigationContainer = findViewById(R.id.PoiDetailActivity_NavigationContainer);

        mTitleView = (TextView) findViewById(R.id.PoiDetailActivity_Title);
        // Placeholder text until the current fragment reports its title through onTitleLoaded.
        mTitleView.setText(getString(R.string.common_loading_data));

        mAdapter = new PlaceDetailPagerAdapter(getSupportFragmentManager(), mItems, mGuide, mParentChapter, mParentPlaceList, parentColor);

        mViewPager = (ViewPager) findViewById(R.id.PoiDetailActivity_FragmentPager);
        mViewPager.setPageMarginDrawable(android.R.color.transparent);
        mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_divider));

        mViewPager.setOnPageChangeListener(this);
        mViewPager.setAdapter(mAdapter);
        // The start page is set after the adapter so that the index refers to the adapter's pages.
        mViewPager.setCurrentItem(mSelectedIndex);

        registerHeaderView(navigationContainer, true);
        enableInitialAutoHideForFragmentViewPager(mViewPager);

        if (!mNativeAdsEnabled) {
            mAdPresenter = new ScrollViewFragmentPagerAdPresenter(this, mGuide, mParentChapter,
                    (ViewGroup) findViewById(R.id.TwBannerAdContainer), mViewPager, true, POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS);
        }

        mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_detail_activity, menu);
        mTitleEditMenuItem = menu.findItem(R.id.action_edit);
        // The menu can be created after the pages, so the edit item's visibility is checked
        // against the current fragment right away.
        setupEditActionItem();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up navigation drops the handed-over items, then falls through to default so the
            // superclass still handles the home action.
            case android.R.id.home:
                clearItems();
            default:
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.action_edit:
                showTitleEditUi();
                result = true;
                break;
        }
        return result;
    }

    @SuppressLint("InflateParams")
    private void showTitleEditUi() {
        // The edit field is inflated once and reused for later dialogs, keeping its parent layout
        // as the dialog content.
        if (mTitleEditView == null) {
            mTitleEditView = (EditText) getLayoutInflater().inflate(R.layout.dialog_place_detail_title_edit, null, false).findViewById(
                    R.id.DialogTitleEdit_EditText);
        }

        mTitleEditView.setText(mTitleView.getText());
        mTitleEditView.setOnEditorActionListener(this);
        // Posted rather than run inline, so the select-all happens after this method has shown the
        // dialog.
        mTitleEditView.post(new Runnable() {
            @Override
            public void run() {
                mTitleEditView.setSelection(0, mTitleEditView.getText().length());
            }
        });

        final String title = getString(R.string.common_add_name);
        final String positiveButton = getString(R.string.action_save);
        final String negativeButton = getString(R.string.dialog_cancel);
        final CustomViewDialogFragment dialog = getDialogManager().showPromptUser(title, null, (ViewGroup) mTitleEditView.getParent(), positiveButton,
                negativeButton, null);

        dialog.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button saves; cancel leaves the title unchanged.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    saveChanges();
                }
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A Done action or a qualifying key event closes the dialog and saves; returning false
        // leaves the event unconsumed.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_UP || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            getDialogManager().dismissDialog();
            saveChanges();
        }
        return false;
    }

    private void saveChanges() {
        hideSoftTouchKeyboard(mTitleEditView);
        // Input is trimmed and blank input is ignored, e.g. "   " becomes "" and the old title
        // stays.
        final String newTitle = mTitleEditView.getText().toString().trim();
        if (!TextUtils.isEmpty(newTitle)) {
            applyTitleEdit(newTitle);
        }
    }

    private void applyTitleEdit(String newTitle) {
        if (mTitleView != null) {
            // The header is refreshed through the same path fragments use; the current item always
            // passes isCurrentPage.
            onTitleLoaded(mItems.get(mSelectedIndex), newTitle);

            final AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
            // For fragments without PlaceDetailTitleEditListener the header shows the new title,
            // but the edit is only logged, not stored.
            try {
                ((PlaceDetailTitleEditListener) fragment).onTitleEditCompleted(newTitle);
            } catch (ClassCastException e) {
                TwLog.e(PlaceDetailActivity.class,
                        "Fragment doesn't implement PlaceDetailTitleEditListener interface, so can't save edited title!",
                        e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        // The banner presenter exists only when native ads are off.
        if (!mNativeAdsEnabled) {
            mAdPresenter.onStart();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (!mNativeAdsEnabled) {
            mAdPresenter.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops view and presenter references so that nothing held here outlives the destroyed
        // activity.
        mInterstitialAdPresenter = null;
        mAdPresenter = null;

        mAppBar = null;
        mTitleView = null;
        mViewPager = null;
        mTitleEditView = null;
        super.onDestroy();
    }

    private void parseExtras(Bundle savedInstanceState) {
        Bundle extras;
        // After recreation the saved state replaces the intent extras; onSaveInstanceState writes
        // the same keys, so one parse path serves both.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
        } else {
            extras = getIntent().getExtras();
        }

        // Items never travel in the bundle; they are taken from the static handover slot.
        restoreItems();
        mCaller = extras.getString(KEY_CALLER);

        mGuide = (Guide) extras.getSerializable(KEY_GUIDE);
        mParentChapter = (ServerSideChapter) extras.getSerializable(KEY_PARENT_CHAPTER);
        mParentPlaceList = (PlaceList) extras.getSerializable(KEY_PARENT_PLACE_LIST);
        // Runs before the toolbar exists, so the overridden setPrimaryColor only stores the colour
        // here.
        setPrimaryColor(extras.getInt(KEY_PRIMARY_COLOR, 0));
        mSelectedIndex = extras.getInt(KEY_SELECTED_INDEX, 0);

        if (mGuide == null) {
            throw new IllegalArgumentException("You must pass a guide as an intent extra to this activity!");
        }

        // Make the passed guide the current one and load its restrictions if that hasn't happened yet.
        final PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        // The guide is made current and its restrictions are loaded when none are loaded yet or
        // they belong to another guide; otherwise the existing state is kept.
        if (!manager.areGuideRestrictionsLoaded() || !manager.isCurrentGuide(mGuide)) {
            DataController.getInstance().setCurrentGuide(mGuide);
            loadGuideRestrictionsOrThrow();
        }

        // Exactly one parent is allowed: neither or both is rejected.
        if (mParentChapter == null && mParentPlaceList == null) {
            throw new IllegalArgumentException("You must pass the parent chapter or place list as an intent extra to this activity!");
        }
        if (mParentChapter != null && mParentPlaceList != null) {
            throw new IllegalArgumentException(
                    "You must pass the parent chapter or place list (NOT THE BOTH OF THEM) as an intent extra to this activity!");
        }
    }

    /**
     * Any loading failure becomes a RuntimeException whose message lists caller, language, guide
     * and chapter, with "N/A" for absent values, and which wraps the original cause.
     */
    private void loadGuideRestrictionsOrThrow() {
        try {
            PreviewRestrictionManager.getInstance().loadGuideRestrictions(mGuide);
        } catch (Exception e) {
            final StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Failed loading guide restrictions!");
            errorMessage.append("\nPOI Detail called from: ").append(TextUtils.isEmpty(mCaller) ? "N/A" : mCaller);
            errorMessage.append("\nLanguage: ").append(getLanguage());
            errorMessage.append("\nGuide: ");
            if (mGuide == null) {
                errorMessage.append(mParentChapter != null ? mParentChapter.getGuideId() : "N/A");
            } else {
                errorMessage.append(mGuide.getName()).append("|").append(mGuide.getGuideId()).append("|").append(mGuide.getLanguage());
            }
            errorMessage.append("\nParent chapter: ");
            if (mParentChapter == null) {
                errorMessage.append("N/A");
            } else {
                errorMessage.append(mParentChapter.getTitle()).append("|").append(mParentChapter.getLocationId()).append("|").append(mParentChapter.getLanguage());
            }
            errorMessage.append("\n");

            throw new RuntimeException(errorMessage.toString(), e);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list goes back into the static slot so that restoreItems in the recreated instance
        // picks it up.
        saveItems();

        outState.putString(KEY_CALLER, mCaller);
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
        outState.putSerializable(KEY_PARENT_PLACE_LIST, mParentPlaceList);
        outState.putInt(KEY_SELECTED_INDEX, mSelectedIndex);
        outState.putInt(KEY_PRIMARY_COLOR, getPrimaryColor());
    }

    @Override
    public void setPrimaryColor(int primaryColor) {
        super.setPrimaryColor(primaryColor);

        // The toolbar is null before onCreate assigns it and after onDestroy clears it.
        if (mAppBar != null) {
            mAppBar.setBackgroundColor(primaryColor);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        showHeaders(true);

        // The index is updated before the fragment check, so later callbacks track the new page
        // even if its fragment is not created yet.
        mSelectedIndex = position;
        final AbstractFragment fragment = mAdapter.getFragment(position);
        if (fragment != null && mItems != null && !mItems.isEmpty()) {

            final PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();

            // The restriction dialog can only appear for a real freemium guide that is current,
            // not purchased by the signed-in user, not in LOCKED mode, and not on a recreation,
            // and only when the interstitial presenter reports it shows an ad.
            if (mInterstitialAdPresenter != null && mInterstitialAdPresenter.showAd() && AbTestingConfig.get().isRealFreemiumGuideContent()
                    && !isRecreatedAfterConfigChange() && restrictionManager.areGuideRestrictionsLoaded() && restrictionManager.isCurrentGuide(mGuide)
                    && !GuideManager.getInstance().getCurrentGuideList().isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())
                    && restrictionManager.getRestrictedPoiDisplayMode() != RestrictedPoiDisplayMode.LOCKED) {

                // Worked example with trigger 5: count 15 gives 15 / 5 = 3 and 15 % 5 = 0, and 3 %
                // 3 = 0, so the dialog shows; count 10 gives 2, so it does not. For a positive
                // trigger, it fires when the count is a multiple of three times the trigger.
                final long actionCountTreshold = GuideInternalInterstitialAdPresenter.getActionCount() / GuideInternalInterstitialAdPresenter.getActionCountTrigger();

                if (GuideInternalInterstitialAdPresenter.getActionCount() % GuideInternalInterstitialAdPresenter.getActionCountTrigger() == 0 && actionCountTreshold % 3 == 0) {
                    fragment.showPreviewRestrictionInfoDialog(mGuide, true, false, false, 3);
                }
            }

            setupEditActionItem();

            final PlaceDetailItem item = mItems.get(mSelectedIndex);
            final Serializable id = item.getData();
            if (mShowChapterIdOnTap) {
                Toast.makeText(getActivity(), "Opened place with ID: " + id, Toast.LENGTH_LONG).show();
            }
            // The Integer cast relies on PoiDetailFragment items carrying Integer location ids, as
            // PlaceDetailItem's factories build them.
            if (mSyncGuideNavigation && item.getPageClass().equals(PoiDetailFragment.class)) {
                DeveloperOptionsFragment.syncGuideNavigation(getActivity(), (Integer) id);
            }

            final String title = fragment.getTitle(getResources());
            onTitleLoaded(item, title);
            final int itemPrimaryColor = fragment.getPrimaryColor();
            setPrimaryColor(itemPrimaryColor);
            // Banner placement and header auto-hide both need the page's scroll view; pages that
            // return none skip them.
            final ScrollView detailFragmentScrollView = ((ScrollView) fragment.getMainScrollableView());
            if (detailFragmentScrollView != null) {
                if (!mNativeAdsEnabled) {
                    mAdPresenter.onPageSelected(detailFragmentScrollView);
                }

                if (fragment.shouldAutoHideNavigationBar()) {
                    enableNavigationAutoHide(detailFragmentScrollView);
                } else {
                    showHeaders(true);
                }

                hideSoftTouchKeyboard(null);
            }
        }
    }

    private void setupEditActionItem() {
        if (mTitleEditMenuItem != null && mAdapter != null) {
            boolean canEdit = false;
            final AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
            try {
                // A fragment that does not implement the interface leaves canEdit false, which
                // hides the edit item.
                canEdit = ((PlaceDetailTitleEditListener) fragment).canEditTitle();
            } catch (ClassCastException e) {
                TwLog.w(PlaceDetailActivity.class,
                        "Fragment " + fragment + " doesn't implement PlaceDetailTitleEditListener interface, hiding title edit UI");
            }

            mTitleEditMenuItem.setVisible(canEdit);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onColorLoaded(PlaceDetailItem item, int color) {
        // Colours reported by neighbouring pages that load in the background are ignored.
        if (isCurrentPage(item)) {
            setPrimaryColor(color);
        }
    }

    @Override
    public void onTitleLoaded(PlaceDetailItem item, String title) {
        // Only the current page's title reaches the header and the activity title.
        if (isCurrentPage(item)) {
            setupEditActionItem();
            mTitleView.setText(title);
            setTitle(title);
        }
    }

    private boolean isCurrentPage(PlaceDetailItem item) {
        // indexOf compares with PlaceDetailItem.equals (data and page class); if the list holds
        // duplicates only the first match counts, so a later duplicate page never passes.
        return mItems != null && mSelectedIndex == mItems.indexOf(item);
    }

    public static Intent newPlaceDetailIntent(Activity activity, Guide guide, ServerSideChapter parentChapter, PlaceList parentList, List<PlaceDetailItem> items,
            int selectedIndex) {
        // Chapter-based pages pass colour 0, the same default a missing extra yields.
        return getIntent(activity, guide, parentList, parentChapter, items, selectedIndex, 0);
    }

    public static Intent newPlaceDetailIntent(Activity activity, Guide guide, PlaceList parentList, List<PlaceDetailItem> items, int selectedIndex, int primaryColor) {
        return getIntent(activity, guide, parentList, null, items, selectedIndex, primaryColor);
    }

    private static Intent getIntent(Activity activity, Guide guide, PlaceList parentList, ServerSideChapter parentChapter, List<PlaceDetailItem> items, int selectedIndex,
            int primaryColor) {
        Intent intent = new Intent(activity, PlaceDetailActivity.class);
        // Stored only for the failure message in loadGuideRestrictionsOrThrow.
        intent.putExtra(KEY_CALLER, activity.getClass().getSimpleName());
        intent.putExtra(KEY_GUIDE, guide);
        if (parentList != null) {
            intent.putExtra(KEY_PARENT_PLACE_LIST, parentList);
        }
        if (parentChapter != null) {
            intent.putExtra(KEY_PARENT_CHAPTER, parentChapter);
        }
        // Each call replaces the previous list; the copy keeps later changes to the caller's list
        // out of the pager.
        sItems = new ArrayList<PlaceDetailItem>(items);
        intent.putExtra(KEY_SELECTED_INDEX, selectedIndex);
        intent.putExtra(KEY_PRIMARY_COLOR, primaryColor);
        return intent;
    }

    /**
     * Built tutorial is dismissed by a tap anywhere, may show at most twice in total, and carries
     * a display condition tied to this guide's id.
     */
    public static Tutorial newAddToTripOnPlaceDetailOpenTutorial(Guide guide) {
        return TutorialBuilder.with(TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN)
                .setMessageResId(R.string.tutorial_message_add_to_trip).setDismissButtonLabelResId(R.string.dialog_ok)
                .setDismissOnTapAnywhere(true).setTotalMaxDisplayCount(2)
                .addDisplayCondition(new GuideIdTutorialDisplayCondition(guide.getGuideId(), 1)).build();
    }

    /**
     * Worked example: index 0 of 5 items visits i = -1, 0, 1; -1 is skipped, so pages 0 and 1
     * update; index 4 updates pages 3 and 4.
     */
    private void updatePageRestrictionOverlay(boolean showOverlay) {
        if (mItems != null && !mItems.isEmpty()) {
            // update the current page and its immediate neighbours
            final int start = mSelectedIndex - 1;
            final int end = mSelectedIndex + 1;
            int count = mItems.size();

            for (int i = start; i <= end; i++) {
                if (i < count && i >= 0) {
                    final AbstractFragment fragment = mAdapter.getFragment(i);
                    if (fragment != null) {
                        fragment.updatePreviewRestrictionOverlayVisibility(showOverlay);
                    }
                }
            }

            final AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
            // The dialog needs the current fragment to be attached; it is shown only when the
            // overlay is being turned on.
            if (showOverlay && fragment != null && fragment.isAdded()) {
                fragment.showPreviewRestrictionInfoDialog(mGuide, true, false);
            }
        }
    }

    /**
     * A purchase removes the overlay from the current page and its neighbours.
     */
    public void onEventMainThread(ItemPurchasedEvent event) {
        updatePageRestrictionOverlay(false);
    }

    public void onEventMainThread(GuideRestrictedEvent event) {
        // Restriction events for other guides are ignored.
        if (event.getGuideId() == mGuide.getGuideId()) {
            updatePageRestrictionOverlay(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Items are cleared only when back really closes the activity, not when the superclass
        // consumed the press.
        if (isFinishing()) {
            clearItems();
        }
    }

    /**
     * Takes the list and empties the slot, so each handed-over list is read by one instance only.
     */
    private void restoreItems() {
        mItems = sItems;
        sItems = null;
    }

    private void saveItems() {
        sItems = mItems;
    }

    private void clearItems() {
        sItems = null;
        mItems = null;
    }
}
