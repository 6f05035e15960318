package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pkmmte.pkrss.Article;
import com.pkmmte.pkrss.Callback;
import com.pkmmte.pkrss.PkRSS;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GiftUnlimitedPackageActivity;
import com.garsavex.activities.GuideStartActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.activities.guide.AllGuidesGridFragment;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.activities.placedetail.PlaceDetailItem;
import com.garsavex.activities.purchase.PurchasePresenter;
import com.garsavex.activities.welcome.WelcomeGuideSelectedEvent;
import com.garsavex.activities.welcome.WelcomeGuideSelectionHelper;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.adapters.ViewPagerListAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.PurchaseSource;
import com.garsavex.analytics.google.AbTestingConfig;
import com.garsavex.guide.AcquireGuideFailedEvent;
import com.garsavex.guide.AcquireGuideSuccessfulEvent;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.PackageDataModel;
import com.garsavex.guide.PackageList;
import com.garsavex.guide.PackageListUpdatedEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Guide;
import com.garsavex.models.PackageDeal;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.Request;
import com.garsavex.network.api.GetImageInfoRequest;
import com.garsavex.network.api.GetImageInfoResponse;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.singleguideapp.SingleGuideAppGuideUpdatedEvent;
import com.garsavex.singleguideapp.SingleGuideAppUtils;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscGuideCoverParallaxItem;
import com.garsavex.sscdisplay.SscPoiItem;
import com.garsavex.sscdisplay.SscWelcomeHeaderItem;
import com.garsavex.view.GridSpacingItemDecoration;
import com.garsavex.view.RecyclerViewScrollDetector;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Scroll callbacks feed the parallax effect, the transparency query lets the activity ask whether
 * its navigation bar may be transparent, and the banner and adapter item callbacks route card taps
 * and banner padding back here.
 */
public class WelcomeFragment extends AbstractFragment implements RecyclerViewScrollDetector.RecyclerViewScrollListener,
                                                                 MainActivity.StartScreenNavigationTransparencyUser,
                                                                 EventBasedDiscountBannerFragment.EventBasedDiscountBannerListener,
                                                                 BaseRecyclerViewAdapter.OnItemPopupMenuListener,
                                                                 BaseRecyclerViewAdapter.OnItemPrimaryActionListener {

    /**
     * Fraction of the parallax height the header must stay below for the navigation to stay
     * transparent; with a parallax height of 1000 px the threshold is 400 px.
     */
    private static final float                               COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY                   = 0.4f;

    /**
     * Top destination chapters from the latest guide info response, in display order;
     * onItemPrimaryAction builds the place detail pager from this list and finds the tapped card's
     * position in it.
     */
    private List<ServerSideChapter>                          mTopLocationsChapters;

    private WelcomeGuideSelectionHelper                      mWelcomeGuideSelectionHelper;

    /**
     * Purchase flags copied from the current guide's data model by updatePurchaseState; they keep
     * their previous values (false at first) until a data model is found, and
     * startDownloadIfNeeded and the action button label read them.
     */
    private boolean                                          mIsAcquired;

    private boolean                                          mIsDownloaded;
    private boolean                                          mIsValue;
    private boolean                                          mIsAccessible;

    private PurchasePresenter                                mPurchasePresenter;

    private View                                             mWelcomeHeader;
    /**
     * Pixel height of the cover area; 0 selects the non-parallax layout, and onDestroyView resets
     * it to 0 until the next onCreateView recomputes it.
     */
    private int                                              mParallaxHeight;
    /**
     * Header top position, in pixels, above which navigation transparency is switched off; always
     * mParallaxHeight times COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY.
     */
    private float                                            mCoverVisibilityForTransparencyThreshold;
    private ImageView                                        mGuideCover;
    private View                                             mCoverScrim;
    private Button                                           mActionButton;
    private TextView                                         mWelcomeTitle;
    private TextView                                         mWelcomeText;
    private View                                             mWelcomeShadowBottom;
    private View                                             mGridViewContainer;
    private RecyclerView                                     mRecyclerView;

    private SscGridAdapter                                   mAdapter;

    private View                                             mMainLoadingIndicator;
    private View                                             mSecondaryLoadingIndicator;
    private View                                             mCoverTapDetector;
    /**
     * Reusable rects filled by getGlobalVisibleRect during scrolling; they are allocated only in
     * parallax mode and stay null otherwise, which requiresNavigationTransparency relies on.
     */
    private Rect                                             mParallaxTopViewRect;
    private Rect                                             mContentViewRect;
    /**
     * In parallax mode mParallaxTopViewRect holds the welcome header position recorded by the last
     * onScroll call.
     */
    private Rect                                             mHeaderRect;
    private View                                             mQuickFactsContainer;
    private QuickFactsFragment                               mQuickFactsFragment;
    private Rect                                             mQuickFactsRect;
    private int                                              mShadowHeight;
    private View                                             mCopyrightInfo;
    private Rect                                             mCopyrightRect;
    private String                                           mCoverAuthor;

    private ViewPager                                        mNewsContainer;
    /**
     * Delay in milliseconds between automatic news page switches, read from a resource; a value of
     * 0 or less stops the rotation loop.
     */
    private int                                              mNewsSwitchInterval;
    private NewsPagerAdapter                                 mNewsAdapter;

    /**
     * Rotates the news pager one page at a time and reposts itself, so once started it keeps
     * looping until removeCallbacks is called in updateRssNews or onDestroyView.
     */
    private Runnable                                         mNewsSwitchRunnable                                           = new Runnable() {

                                                                                                                                @Override
                                                                                                                                public void run() {
                                                                                                                                    if (mNewsContainer != null && mNewsSwitchInterval > 0) {
                                                                                                                                        int childIndex = mNewsContainer.getCurrentItem();

                                                                                                                                        // Wraps to the first page after the last one: with 3
                                                                                                                                        // articles, index 2 goes back to 0, and index 0 or 1
                                                                                                                                        // simply advances.
                                                                                                                                        if (childIndex >= mNewsContainer.getAdapter().getCount() - 1) {
                                                                                                                                            childIndex = 0;
                                                                                                                                        } else {
                                                                                                                                            childIndex++;
                                                                                                                                        }

                                                                                                                                        mNewsContainer.setCurrentItem(childIndex, true);
                                                                                                                                        mNewsContainer.postDelayed(mNewsSwitchRunnable,
                                                                                                                                                                   mNewsSwitchInterval);
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            };
    private View                                             mGiftUnlimitedPackageBanner;

    /**
     * Adapters are created here and again in onCreateView, because onDestroyView nulls them while
     * the fragment instance may live on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new SscGridAdapter(getActivity());
        mAdapter.setOnItemPopupMenuListener(this);

        mNewsAdapter = new NewsPagerAdapter();

        // The helper is restored from the saved bundle, which onSaveInstanceState fills through
        // the same helper, so a recreated fragment keeps the guide it had already selected.
        mWelcomeGuideSelectionHelper = WelcomeGuideSelectionHelper.getInstanceForState(getApplicationContext(),
                                                                                       getLanguage(),
                                                                                       savedInstanceState);
        mNewsSwitchInterval = getResources().getInteger(R.integer.welcome_screen_rss_banner_switch_interval);

        // Preload the interstitial
        //
        mPurchasePresenter = new PurchasePresenter((AbstractFragmentActivity)getActivity());
        mPurchasePresenter.loadInterstitial();
    }

    /**
     * Parallax dimensions are computed on attach as well as in onCreateView, because
     * requiresNavigationTransparency may be queried before the view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mShadowHeight = getResources().getDimensionPixelSize(R.dimen.view_edge_drop_shadow);

        determineParallaxDimensions(context);
    }

    /**
     * The parallax height is the content area height times a float resource. For example, a 1600
     * px content area with a multiplier of 0.5 gives 800 px, and a threshold of 800 × 0.4 = 320
     * px.
     */
    private void determineParallaxDimensions(Context context) {
        final int displayHeight = ViewHelper.getContentAreaHeight(context.getResources());

        mParallaxHeight = (int)(displayHeight * ActivityHelper.getFloatResource(R.dimen.full_screen_parallax_content_area_multiplier,
                                                                                context));

        mCoverVisibilityForTransparencyThreshold = mParallaxHeight * COVER_VISIBILITY_FOR_NAVIGATION_TRANSPARENCY;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mWelcomeGuideSelectionHelper.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered once for each view lifetime; onDestroyView unregisters it, so the event
        // handlers below only run while views exist.
        EventBus.getDefault().register(this);

        if (mAdapter == null) {
            mAdapter = new SscGridAdapter(getActivity());
            mAdapter.setOnItemPopupMenuListener(this);
        }
        if (mNewsAdapter == null) {
            mNewsAdapter = new NewsPagerAdapter();
        }

        // Recomputed here because onDestroyView zeroes the parallax values while the fragment
        // instance may be reused.
        determineParallaxDimensions(getActivity());

        mQuickFactsContainer = findViewById(R.id.WelcomeFragment_QuickFactsContainer);
        mQuickFactsFragment = initializeQuickFactsFragment();

        initializeEventBasedDiscountBannerFragment();

        mGiftUnlimitedPackageBanner = findViewById(R.id.gift_unlimited_package_banner);

        // The banner starts INVISIBLE and, after the first layout, is moved down by its own
        // measured height before it becomes visible. Translation 0 then means shown and a positive
        // translation means hidden, which updateGiftUnlimitedPackageBanner depends on.
        if (mGiftUnlimitedPackageBanner != null) {
            mGiftUnlimitedPackageBanner.setVisibility(View.INVISIBLE);
            mGiftUnlimitedPackageBanner.findViewById(R.id.gift_unlimited_package_banner_selector).setOnClickListener(this);
            mGiftUnlimitedPackageBanner.post(new Runnable() {

                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mGiftUnlimitedPackageBanner.setTranslationY(mGiftUnlimitedPackageBanner.getMeasuredHeight());
                        mGiftUnlimitedPackageBanner.setVisibility(View.VISIBLE);
                    }
                }

            });
        }

        mMainLoadingIndicator = findViewById(R.id.WelcomeFragment_MainLoadingIndicator);
        mSecondaryLoadingIndicator = findViewById(R.id.WelcomeFragment_SecondaryLoadingIndicator);

        mGuideCover = (ImageView)findViewById(R.id.WelcomeFragment_GuideCover);
        mCoverScrim = findViewById(R.id.WelcomeFragment_CoverScrim);

        mRecyclerView = (RecyclerView)findViewById(R.id.WelcomeFragment_GridView);

        mRecyclerView.setHasFixedSize(true);

        // The adapter's span size lookup lets some items, such as the cover and header, span
        // several columns of the grid.
        final int spanCount = getResources().getInteger(R.integer.guide_start_grid_column_count);
        final RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);

        ((GridLayoutManager)layoutManager).setSpanSizeLookup(mAdapter.newSpanSizeLookup(spanCount));

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(spanCount,
                                                                      getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
                                                                      false));

        mGridViewContainer = findViewById(R.id.WelcomeFragment_GridViewContainer);
        mCopyrightInfo = findViewById(R.id.copyright_info);

        mCopyrightInfo.setOnClickListener(this);

        updateImageCopyrightInfo(null);

        mCoverTapDetector = findViewById(R.id.WelcomeFragment_CoverTapDetector);

        // Returns null in parallax mode, so mWelcomeHeader and the header widgets are only usable
        // when mParallaxHeight is 0; it therefore has to run after determineParallaxDimensions.
        mWelcomeHeader = initializeWelcomeHeader();

        mAdapter.setOnItemPrimaryActionListener(this);

        // First render is invisible for animating later
        //
        mRecyclerView.setAlpha(0f);
        mQuickFactsContainer.setAlpha(0f);
        mRecyclerView.setAdapter(mAdapter);

        // A guide may already be known from restored state. If not, while online, selection waits
        // for a GuidesLoadedEvent or StartWelcomeGuideSelectionEvent; while offline it starts
        // immediately.
        if (mWelcomeGuideSelectionHelper.getCurrentGuide() != null) {
            // Everything is ok for immediate rendering
            //
            showWelcomeGuide();
        } else {
            if (!isInternetConnectionAvailable(null)) {
                // Offline, start the selection process right away
                //
                mWelcomeGuideSelectionHelper.startSelectionProcess();
            }
        }

        mNewsContainer = (ViewPager)findViewById(R.id.WelcomeFragment_NewsContainer);
        mNewsContainer.setAdapter(mNewsAdapter);

        // Must run last, because it needs mParallaxHeight and the cover, scrim and grid views
        // found above.
        prepareParallaxDependentViews();

        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The interstitial is requested again on every start, not only at creation.
        mPurchasePresenter.loadInterstitial();
    }

    /**
     * In non-parallax mode the header is a fixed layout view whose widgets are cached for
     * showWelcomeGuide and updatePurchaseState; in parallax mode the header is an adapter item
     * instead.
     */
    private View initializeWelcomeHeader() {
        View welcomeHeader;
        if (mParallaxHeight != 0) {
            welcomeHeader = null;
        } else {
            welcomeHeader = findViewById(R.id.WelcomeHeader);

            mActionButton = (Button)welcomeHeader.findViewById(R.id.WelcomeHeader_ActionButton);
            mWelcomeTitle = (TextView)welcomeHeader.findViewById(R.id.WelcomeHeader_Title);
            mWelcomeText = (TextView)welcomeHeader.findViewById(R.id.WelcomeHeader_Text);
            mWelcomeShadowBottom = welcomeHeader.findViewById(R.id.WelcomeHeader_Shadow_Bottom);

            //
            // Show only the title and action button for now, will be updated when the all data is ready
            //
            mWelcomeText.setVisibility(View.GONE);

            //
            // Initially, the welcome header is invisible so that we can show it after the first render
            //
            welcomeHeader.setAlpha(0f);
        }
        return welcomeHeader;
    }

    /**
     * A child fragment restored by tag is reused so that recreation does not add a second one;
     * executePendingTransactions attaches a new one at once, which fetchGuideInfo's isAdded check
     * needs. The listener is set on both new and reused instances.
     */
    private QuickFactsFragment initializeQuickFactsFragment() {
        QuickFactsFragment quickFactsFragment = (QuickFactsFragment)getChildFragmentManager().findFragmentByTag(QuickFactsFragment.class.getSimpleName());

        if (quickFactsFragment == null) {
            quickFactsFragment = new QuickFactsFragment();

            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.add(R.id.WelcomeFragment_QuickFactsContainer,
                            quickFactsFragment,
                            QuickFactsFragment.class.getSimpleName());

            transaction.commit();
            getChildFragmentManager().executePendingTransactions();
        }

        quickFactsFragment.setScrimOrientation(QuickFactsFragment.ScrimOrientation.BOTTOM_TO_TOP);
        quickFactsFragment.setGuideInfoListener(new GuideInfoCollectionListener());

        return quickFactsFragment;
    }

    /**
     * Same reuse-by-tag pattern as the quick facts fragment; the listener is set in both branches
     * so a restored banner fragment reports to this instance.
     */
    private EventBasedDiscountBannerFragment initializeEventBasedDiscountBannerFragment() {
        EventBasedDiscountBannerFragment discountBannerFragment = (EventBasedDiscountBannerFragment)getChildFragmentManager().findFragmentByTag(EventBasedDiscountBannerFragment.class.getSimpleName());

        if (discountBannerFragment == null) {
            discountBannerFragment = new EventBasedDiscountBannerFragment();

            discountBannerFragment.setEventBasedDiscountBannerListener(this);

            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            transaction.add(R.id.WelcomeFragment_EventBasedDiscountBannerContainer,
                            discountBannerFragment,
                            EventBasedDiscountBannerFragment.class.getSimpleName());

            transaction.commit();
            getChildFragmentManager().executePendingTransactions();
        } else {
            discountBannerFragment.setEventBasedDiscountBannerListener(this);
        }

        return discountBannerFragment;
    }

    /**
     * Without parallax, the grid's top padding is set after layout to the activity's header height
     * so the first row is not covered. With parallax, the scrim is pushed below the cover and
     * shadow, for example 800 + 8 = 808 px, and scaled four times from its top edge.
     */
    private void prepareParallaxDependentViews() {
        if (mParallaxHeight == 0) {
            //
            // No parallax
            //
            mGridViewContainer.setVisibility(getResources().getBoolean(R.bool.enable_welcome_guide_highlights) ? View.VISIBLE : View.GONE);
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                                                 getActivityHeaderViewsHeight(),
                                                 mRecyclerView.getPaddingRight(),
                                                 mRecyclerView.getPaddingBottom());
                    }
                }
            });
        } else {
            final int shadowHeight = getResources().getDimensionPixelSize(R.dimen.view_edge_drop_shadow);

            mParallaxTopViewRect = new Rect();
            mContentViewRect = new Rect();
            mHeaderRect = new Rect();
            mQuickFactsRect = new Rect();
            mCopyrightRect = new Rect();

            ((ViewGroup.MarginLayoutParams)mCoverScrim.getLayoutParams()).setMargins(0, mParallaxHeight + shadowHeight, 0, 0);

            ViewHelper.positionImageForParallaxAfterLayout(mGuideCover, mParallaxHeight + shadowHeight);

            mCoverScrim.setBackgroundColor(ColorManager.GUIDE_COVER_SCRIM_COLOR);
            mCoverScrim.setAlpha(0f);
            mCoverScrim.setPivotY(0f);
            mCoverScrim.setScaleY(4f);
        }
    }

    /**
     * Returns true only in parallax mode, and then when no header position is known, the threshold
     * is 0, the header is not visible, or the header top is lower than the threshold. For example,
     * with a threshold of 320, a header top of 500 gives true and 200 gives false.
     */
    @Override
    public boolean requiresNavigationTransparency(Context context) {
        if (!isAdded()) {
            // This method may be invoked before the fragment has been attached to a context
            //
            determineParallaxDimensions(context);
        }

        if (mWelcomeHeader != null && mParallaxTopViewRect != null) {
            mWelcomeHeader.getGlobalVisibleRect(mParallaxTopViewRect);
        }

        return (mParallaxHeight != 0
                && (mParallaxTopViewRect == null
               || mCoverVisibilityForTransparencyThreshold == 0
               || mParallaxTopViewRect.height() == 0
               || mParallaxTopViewRect.top > mCoverVisibilityForTransparencyThreshold));
    }

    @Override
    public void onDestroyView() {
        // Stops any selection still running, so a WelcomeGuideSelectedEvent cannot arrive for
        // views that are about to be nulled.
        mWelcomeGuideSelectionHelper.cancelSelectionProcess();

        EventBus bus = EventBus.getDefault();
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }

        mAdapter = null;
        mNewsAdapter = null;
        // Stops the news rotation loop before the pager reference is dropped.
        mNewsContainer.removeCallbacks(mNewsSwitchRunnable);
        mNewsContainer = null;
        mMainLoadingIndicator = null;
        mRecyclerView = null;
        mGridViewContainer = null;
        if (mGuideCover != null) {
            // Clears the pending Glide request for the cover so it does not load into a detached
            // view.
            Glide.clear(mGuideCover);
            mGuideCover = null;
        }
        mCoverTapDetector = null;
        mCoverScrim = null;
        mWelcomeHeader = null;
        mQuickFactsContainer = null;
        mActionButton = null;
        mWelcomeTitle = null;
        mWelcomeText = null;
        mWelcomeShadowBottom = null;
        // Resetting these makes the parallax checks treat a destroyed view as having no parallax
        // until the view is created again.
        mParallaxHeight = 0;
        mCoverVisibilityForTransparencyThreshold = 0;
        mParallaxTopViewRect = null;
        mContentViewRect = null;
        mHeaderRect = null;
        mQuickFactsRect = null;
        mCopyrightRect = null;
        mGiftUnlimitedPackageBanner = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes purchase flags and RSS news on each resume, and reloads guide info only while
        // the grid adapter is still empty.
        updatePurchaseState();

        if (getResources().getBoolean(R.bool.welcome_screen_rss_banner_enabled)) {
            updateRssNews();
        }

        if (shouldReloadGuideInfo()) {
            fetchGuideInfo();
        }
    }

    /**
     * Visibility is forwarded to the selection helper and the quick facts fragment only once the
     * fragment is added. Becoming visible also refreshes the gift banner, purchase state and guide
     * info, because a start screen page may be resumed without being shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isAdded()) {
            if (mWelcomeGuideSelectionHelper != null) {
                mWelcomeGuideSelectionHelper.setUserVisibleHint(isVisibleToUser);
            }

            if (mQuickFactsFragment != null) {
                mQuickFactsFragment.setUserVisibleHint(isVisibleToUser);
            }

            if (isVisibleToUser) {
                updateGiftUnlimitedPackageBanner();
                updatePurchaseState();

                if (shouldReloadGuideInfo()) {
                    fetchGuideInfo();
                }
            }
        }
    }

    /**
     * Loads the configured feed asynchronously. The loaded list is filtered in place, dropping
     * articles with neither title nor description, and view changes are posted to the UI thread;
     * an empty result or a failure hides the pager.
     */
    private void updateRssNews() {
        TwLog.i(getClass(), "RSS updateRssNews");

        final String url = getString(R.string.welcome_screen_rss_banner_url);

        PkRSS.with(getApplicationContext()).load(url).callback(new Callback() {

            @Override
            public void OnPreLoad() {
                TwLog.i(getClass(), "RSS OnPreLoad");
            }

            @Override
            public void OnLoaded(final List<Article> articles) {
                TwLog.i(getClass(), "RSS OnLoaded: " + articles);

                //noinspection StatementWithEmptyBody
                if (mNewsContainer == null || isViewDestroyed()) {
                } else {
                    for (final Iterator<Article> articleIterator = articles.iterator(); articleIterator.hasNext();) {
                        final Article article = articleIterator.next();

                        if (TextUtils.isEmpty(article.getDescription()) && TextUtils.isEmpty(article.getTitle())) {
                            // Skip empty articles
                            //
                            articleIterator.remove();
                        }
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mNewsContainer.setVisibility(articles.isEmpty() ? View.GONE : View.VISIBLE);
                            mNewsAdapter.setData(articles, true);

                            mNewsContainer.removeCallbacks(mNewsSwitchRunnable);
                            // Rotation only runs with two or more articles; a single article stays
                            // static, and any earlier loop was removed just above.
                            if (articles.size() > 1) {
                                mNewsContainer.postDelayed(mNewsSwitchRunnable, mNewsSwitchInterval);
                            }
                        }

                    });
                }
            }

            @Override
            public void OnLoadFailed() {
                TwLog.i(getClass(), "RSS OnLoadFailed");

                if (!isViewDestroyed()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mNewsContainer.setVisibility(View.GONE);
                        }

                    });
                }
            }

        }).async();
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_welcome;
    }

    /**
     * No scrollable view is reported in parallax mode, where onScroll passes scroll deltas to the
     * activity itself.
     */
    @Override
    public View getMainScrollableView() {
        return mParallaxHeight != 0 ? null : mRecyclerView;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.fragment_title_welcome);
    }

    /**
     * Does nothing unless the current guide has a data model. The action label is "open" when the
     * real freemium procedure is active or the guide is accessible, otherwise the download label.
     */
    private void updatePurchaseState() {
        final Guide guide = mWelcomeGuideSelectionHelper.getCurrentGuide();
        final GuideDataModel guideDataModel = guide != null ? GuideManager.getInstance()
                                                                          .getCurrentGuideList()
                                                                          .getGuideDataModel(guide.getGuideId())
                                                           : null;

        if (guideDataModel != null) {
            long userId = UserAccountManager.getInstance().getSignedInUserId();
            mIsAccessible = guideDataModel.isAccessible(userId);
            mIsAcquired = guideDataModel.isAcquired(userId);
            mIsDownloaded = guideDataModel.isDownloaded();
            mIsValue = guideDataModel.isValue();

            if (!isViewDestroyed()) {
                final String actionButtonText = getString(AbTestingConfig.get().isRealFreemiumDownloadProcedure() || mIsAccessible
                                                          ? R.string.action_open
                                                          : R.string.service_download_dialog_yes);

                if (mParallaxHeight == 0) {
                    mActionButton.setText(actionButtonText);
                } else {
                    // Expects the cover at index 0 and the header at index 1, as placed by
                    // showWelcomeGuide and showWelcomeGuideTopDestinations. The size is checked
                    // after removal: cover, header and 4 POIs leave 5 items, so the flag is true;
                    // cover and header alone leave 1, so it is false.
                    final List<SscDisplayItem> data = mAdapter.getDataSource();

                    data.remove(1);
                    data.add(1, new SscWelcomeHeaderItem(mWelcomeGuideSelectionHelper.getCurrentGuide().getTitle(),
                                                         actionButtonText,
                                                         data.size() > 2));

                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The cover tap area and the action button share the same path, and the guide only opens when
     * startDownloadIfNeeded reports nothing else to do; the gift banner reads a cached package
     * deal by its configured coupon id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.WelcomeFragment_CoverTapDetector:
            case R.id.WelcomeHeader_ActionButton:
                final Guide guide = mWelcomeGuideSelectionHelper.getCurrentGuide();

                if (!startDownloadIfNeeded(guide)) {
                    openGuide(guide);
                }
                break;
            case R.id.copyright_info:
                getDialogManager().showInfo(getString(R.string.common_copyright), mCoverAuthor);
                break;
            case R.id.gift_unlimited_package_banner_selector:
                PackageDeal packageDeal = GuideManager.getInstance()
                                                      .getCachedServerListedPackage(getResources().getInteger(R.integer.gift_unlimited_package_coupon_id),
                                                                                    getLanguage());

                if (packageDeal == null) {
                    showGenericErrorToast();
                } else {
                    startActivity(GiftUnlimitedPackageActivity.newIntent(packageDeal,
                                                                         getActivity(),
                                                                         PurchaseSource.SALES_PUSH));
                }
                break;
        }
    }

    /**
     * Returns false only when the guide is both accessible and downloaded, so the caller opens it;
     * every other path handles the tap here and returns true. For example, accessible but not
     * downloaded, acquired and valued, with real freemium on, gives (!acquired || !value) = false,
     * so the purchase screen opens.
     */
    private boolean startDownloadIfNeeded(Guide guide) {
        boolean result = true;

        if (SingleGuideAppUtils.isSingleGuideApp(getApplicationContext()) && SingleGuideAppUtils.isUpdateInProgress()) {
            SingleGuideAppUtils.showUpdateWaitingDialog(getDialogManager(), getApplicationContext());
        } else if (mIsAccessible && mIsDownloaded) {
            result = false;
        } else {
            if (isInternetConnectionAvailable(getString(R.string.offline_add_guide_unavailable))) {
                // Under the real freemium procedure, a guide that is not downloaded and not fully
                // owned goes to purchase if a coupon deep link or a valid coupon exists; otherwise
                // a freemium preview is acquired.
                if (!mIsDownloaded && (!mIsAcquired || !mIsValue) && AbTestingConfig.get().isRealFreemiumDownloadProcedure()) {
                    final String couponInDeepLink = PurchaseFragment.getDeeplinkCoupon(guide.getGuideId());
                    final String universalCouponInDeepLink = PurchaseFragment.getDeeplinkUniversalCoupon();
                    if (!TextUtils.isEmpty(couponInDeepLink) || !TextUtils.isEmpty(universalCouponInDeepLink)) {
                        // A coupon deeplink exists
                        //
                        startActivity(PurchaseActivity.newPurchaseIntent(guide, null, getActivity()));
                    } else {
                        mPurchasePresenter.checkHasValid(guide, new PurchasePresenter.HasValidListener() {
                            @Override
                            public void onHasValid(int couponId, String productId, boolean hasNeverRedeemCouponsOfThisType, String couponCode) {
                                startActivity(PurchaseActivity.newPurchaseIntent(guide, null, getActivity()));
                            }

                            @Override
                            public void onDoesntHaveValid(String error) {
                                AnalyticsManager.getInstance().logPreviewClicked(guide);

                                final GuideDataModel dataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guide.getGuideId());
                                mPurchasePresenter.acquireRealFreemiumPreview(dataModel);
                            }
                        });
                    }
                } else {
                    // Just open the purchase screen
                    //
                    startActivity(PurchaseActivity.newPurchaseIntent(guide, null, getActivity()));
                }
            }
        }
        return result;
    }

    private void openGuide(Guide guide) {
        startActivity(GuideStartActivity.newIntent(guide, getActivity()));
    }

    /**
     * Resets the screen for the current guide: it clears old items and author, loads the cover,
     * and fades in the secondary loader when highlights are enabled. In parallax mode it adds a
     * cover item of parallax height minus the grid divider (800 − 4 = 796 px) and a header without
     * destinations. It ends by refreshing purchase state, which replaces the header at index 1,
     * and by requesting guide info.
     */
    private void showWelcomeGuide() {
        updateImageCopyrightInfo(null);

        Guide welcomeGuide = mWelcomeGuideSelectionHelper.getCurrentGuide();

        String coverUrl = PhotoManager.getGuideCoverImagePath(getApplicationContext(), welcomeGuide.getGuideId());
        Glide.with(getApplicationContext()).load(coverUrl).animate(R.anim.fade_in).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(mGuideCover);

        mAdapter.getDataSource().clear();
        mAdapter.notifyDataSetChanged();

        mMainLoadingIndicator.setVisibility(View.GONE);

        if (mSecondaryLoadingIndicator != null && getResources().getBoolean(R.bool.enable_welcome_guide_highlights)) {
            mSecondaryLoadingIndicator.setAlpha(0f);
            mSecondaryLoadingIndicator.setVisibility(View.VISIBLE);
            mSecondaryLoadingIndicator.animate().alpha(1f).setDuration(200).start();
        }

        final String welcomeTitle = welcomeGuide.getName();
        final String actionButtonText = getString(AbTestingConfig.get().isRealFreemiumDownloadProcedure() || mIsAccessible
                                                  ? R.string.action_open
                                                  : R.string.service_download_dialog_yes);

        if (mParallaxHeight == 0) {
            mCoverTapDetector.setOnClickListener(this);
            mWelcomeTitle.setText(welcomeTitle);
            mActionButton.setText(actionButtonText);
            mActionButton.setOnClickListener(this);
            mWelcomeHeader.animate().alpha(1f).setDuration(500).start();
            mWelcomeShadowBottom.setVisibility(View.GONE);
            mCoverTapDetector.setVisibility(View.VISIBLE);
        } else {
            mAdapter.getDataSource().add(new SscGuideCoverParallaxItem(mParallaxHeight
                                                                       - getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
                                                                       true));
            mAdapter.getDataSource().add(new SscWelcomeHeaderItem(welcomeTitle, actionButtonText, false));

            mAdapter.notifyDataSetChanged();

            invalidateHeaderView();

            mRecyclerView.setAlpha(0f);
            mRecyclerView.animate().alpha(1f).setDuration(500).start();
        }

        updatePurchaseState();
        fetchGuideInfo();
    }

    /**
     * A null list counts as empty. POI items replace the adapter data, and in parallax mode the
     * cover and header are inserted at 0 and 1, so POIs start at index 2. The header flag is true
     * only when destinations exist, and the scroll detector is installed here, so onScroll only
     * runs after guide info has arrived.
     */
    private void showWelcomeGuideTopDestinations(List<ServerSideChapter> topDestinations) {
        if (topDestinations == null) {
            topDestinations = Collections.emptyList();
        }

        final boolean noTopDestinations = topDestinations.isEmpty();
        mTopLocationsChapters = topDestinations;

        final int topDestinationCount = mTopLocationsChapters.size();
        final int primaryColor = getPrimaryColor();

        final List<SscDisplayItem> data = new ArrayList<SscDisplayItem>(topDestinationCount);

        for (int i = 0; i < topDestinationCount; i++) {
            data.add(new SscPoiItem(topDestinations.get(i), primaryColor, true));
        }

        mAdapter.setDataSource(data);
        mAdapter.notifyDataSetChanged();

        mRecyclerView.setAlpha(0f);
        mRecyclerView.animate().alpha(1f).setDuration(500).start();

        if (mSecondaryLoadingIndicator != null) {
            mSecondaryLoadingIndicator.setVisibility(View.GONE);
        }

        if (mParallaxHeight == 0) {
            mWelcomeText.setVisibility(noTopDestinations ? View.GONE : View.VISIBLE);

            invalidateHeaderView();
        } else {
            mAdapter.getDataSource().add(0, new SscGuideCoverParallaxItem(mParallaxHeight
                                                                          - getResources().getDimensionPixelSize(R.dimen.grid_view_item_divider),
                                                                          true));
            mAdapter.getDataSource().add(1, new SscWelcomeHeaderItem(mWelcomeGuideSelectionHelper.getCurrentGuide().getTitle(),
                                                                     getString(AbTestingConfig.get()
                                                                                              .isRealFreemiumDownloadProcedure()
                                                                               || mIsAccessible
                                                                                  ? R.string.action_open
                                                                                  : R.string.service_download_dialog_yes),
                                                                     !noTopDestinations));
            mAdapter.notifyDataSetChanged();

            mCoverScrim.setAlpha(1f);

            mRecyclerView.setOnScrollListener(new RecyclerViewScrollDetector(this));
        }
    }

    /**
     * The header view only exists in non-parallax mode, so only the grid is invalidated in
     * parallax mode.
     */
    private void invalidateHeaderView() {
        if (mRecyclerView != null) {
            if (mWelcomeHeader != null) {
                mWelcomeHeader.invalidate();
            }
            mRecyclerView.invalidate();
        }
    }

    /**
     * Passes the current guide to the quick facts fragment and loads only when that fragment asks
     * for it; responses reach the GuideInfoCollectionListener given to it in
     * initializeQuickFactsFragment.
     */
    private void fetchGuideInfo() {
        if (!isViewDestroyed() && isAdded() && mQuickFactsFragment != null && mQuickFactsFragment.isAdded()) {
            mQuickFactsFragment.setGuide(mWelcomeGuideSelectionHelper.getCurrentGuide());
            if (mQuickFactsFragment.shouldReloadGuideInfo()) {
                mQuickFactsFragment.loadGuideInfo();
            }
        }
    }

    /**
     * The guide is only shown when the helper accepts the selection event.
     */
    public synchronized void onEventMainThread(WelcomeGuideSelectedEvent event) {
        if (mWelcomeGuideSelectionHelper.onWelcomeGuideSelected(event)) {
            showWelcomeGuide();
        }
    }

    /**
     * Either a finished guide list or an explicit request starts selection; the result comes back
     * as a WelcomeGuideSelectedEvent.
     */
    public void onEventMainThread(AllGuidesGridFragment.GuidesLoadedEvent event) {
        mWelcomeGuideSelectionHelper.startSelectionProcess();
    }

    public void onEventMainThread(StartWelcomeGuideSelectionEvent event) {
        mWelcomeGuideSelectionHelper.startSelectionProcess();
    }

    public void onEventMainThread(PackageListUpdatedEvent event) {
        updateGiftUnlimitedPackageBanner();
    }

    /**
     * The banner shows only when the gift package has a deal and the own unlimited package is
     * linked to the signed-in user. Nothing happens if the translation already matches: 0 for
     * shown, positive for hidden. Otherwise it slides over 300 ms, for example to 0 or to 120 px
     * for a 120 px banner, and after 400 ms the grid padding is adjusted.
     */
    private void updateGiftUnlimitedPackageBanner() {
        if (mGiftUnlimitedPackageBanner != null) {
            final PackageList packageList = GuideManager.getInstance().getCurrentPackageList();
            final PackageDataModel dataModel = packageList.getPackageDataModel(getResources().getInteger(R.integer.gift_unlimited_package_coupon_id));
            final PackageDataModel ownPackageDataModel = packageList.getPackageDataModel(getResources().getInteger(R.integer.unlimited_package_coupon_id));
            final PackageDeal packageDeal = dataModel != null ? dataModel.getPackageDeal() : null;
            final boolean show = dataModel != null && packageDeal != null && ownPackageDataModel != null && ownPackageDataModel.getLinkedUserId() == UserAccountManager.getInstance().getSignedInUserId();

            if ((show && mGiftUnlimitedPackageBanner.getTranslationY() == 0) || (!show && mGiftUnlimitedPackageBanner.getTranslationY() > 0)) {
                // Banner state already matching the requested one
                //
                return;
            }

            mGiftUnlimitedPackageBanner.post(new Runnable() {

                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        mGiftUnlimitedPackageBanner.animate()
                                                   .translationY((show ? 0 : 1) * mGiftUnlimitedPackageBanner.getHeight())
                                                   .setDuration(300)
                                                   .setInterpolator(new AccelerateDecelerateInterpolator())
                                                   .start();
                    }
                }

            });
            mGiftUnlimitedPackageBanner.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        if (show) {
                            TwLog.i(getClass(), "Showing gift package banner");
                            onDiscountBannerShown(mGiftUnlimitedPackageBanner);
                        } else {
                            TwLog.i(getClass(), "Hiding gift package banner");
                            onDiscountBannerHidden(mGiftUnlimitedPackageBanner);
                        }
                    }
                }
            }, 400);
        }
    }

    /**
     * Refreshes purchase state for the updated guide; if this page is visible and a waiting dialog
     * was open and has been dismissed, the guide the user was waiting for is opened.
     */
    public synchronized void onEventMainThread(SingleGuideAppGuideUpdatedEvent event) {
        updatePurchaseState();

        if (getUserVisibleHint() && SingleGuideAppUtils.dismissUpdateWaitingDialog(getActivity())) {
            // The user was waiting for the update, open the guide now
            //
            openGuide(event.getGuide());
        }
    }

    // Acquire guide events

    public void onEventMainThread(AcquireGuideFailedEvent event) {
        if (isVisibleToUser()) {
            ActivityHelper.unlockOrientation(getActivity());
            dismissWaitingDialog();

            showGenericErrorToast();
        }
    }

    public void onEventMainThread(AcquireGuideSuccessfulEvent event) {
        if (isVisibleToUser()) {
            TwLog.i("REALFREEMIUM", "Starting download from welcome fragment");

            getActivity();
            // The guide is looked up by id and current language in the cached server list before
            // the freemium download starts.
            final Guide guide = GuideManager.getInstance().getCachedServerListedGuide(event.getGuideId(), getLanguage());

            dismissWaitingDialog();

            mPurchasePresenter.startRealFreemiumDownload(guide);
        }
    }

    @Override
    public void onScroll(RecyclerView scrollView, float totalDy, float totalY) {
        mContentView.getGlobalVisibleRect(mContentViewRect);

        final int lastScrollOffset = mParallaxTopViewRect.top;

        final View welcomeHeader = findViewById(R.id.WelcomeHeader);
        if (welcomeHeader != null) {
            welcomeHeader.getGlobalVisibleRect(mParallaxTopViewRect);

            // Work is skipped only when the header was at its resting position (content top plus
            // parallax height) and has not moved; with a content top of 100 and a height of 800, a
            // previous and current top of 900 are skipped.
            if (mParallaxTopViewRect.top >= mContentViewRect.top && (lastScrollOffset != mContentViewRect.top + mParallaxHeight || lastScrollOffset != mParallaxTopViewRect.top)) {
                // Cover visibility from 0 to 1. With a height of 800, totalY = −200 gives 600 /
                // 800 = 0.75; −1000 is clamped to −800 and gives 0; any positive totalY is capped
                // at 1.
                float progress = (mParallaxHeight + Math.max(totalY, -mParallaxHeight)) / mParallaxHeight;

                if (progress > 1) {
                    progress = 1;
                }

                welcomeHeader.getGlobalVisibleRect(mHeaderRect);
                mQuickFactsContainer.getGlobalVisibleRect(mQuickFactsRect);
                mCopyrightInfo.getGlobalVisibleRect(mCopyrightRect);

                // The cover moves at half the scroll speed, which creates the parallax effect.
                mGuideCover.setTranslationY(totalY / 2f);

                // Keeps the quick facts bottom on the cover's bottom edge as it moves; with a
                // height of 800, a shadow of 8, a box of 200 and totalY = −100, this gives 800 + 8
                // − 200 − 50 = 558.
                mQuickFactsContainer.setTranslationY(mParallaxHeight + mShadowHeight - mQuickFactsRect.height() + (totalY / 2f));
                mQuickFactsContainer.setVisibility(mHeaderRect.top <= mQuickFactsRect.top ? View.INVISIBLE : View.VISIBLE);
                if (mCoverAuthor != null) {
                    mCopyrightInfo.setVisibility(mHeaderRect.top > mCopyrightRect.bottom ? View.VISIBLE : View.INVISIBLE);
                }

                mGuideCover.setAlpha(progress);

                mCoverScrim.setTranslationY(totalY);
                mCoverScrim.setAlpha(progress);

                ((AbstractFragmentActivity)getActivity()).onMainScrollableViewScrolled(totalDy);
            }
        }
    }

    /**
     * Posted so the container height is measured. With parallax it sits on the cover's bottom edge
     * (height − box height + shadow); without parallax it is offset by the shadow height only. It
     * then fades in.
     */
    private void updateQuickFacts() {
        mQuickFactsContainer.post(new Runnable() {
            @Override
            public void run() {
                if (!isViewDestroyed()) {
                    mQuickFactsContainer.setTranslationY(mParallaxHeight != 0
                                                     ? mParallaxHeight - mQuickFactsContainer.getHeight() + mShadowHeight
                                                     : mShadowHeight);
                    mQuickFactsContainer.animate().alpha(1f).setDuration(500).start();

                    invalidateHeaderView();
                }
            }
        });
    }

    /**
     * True only when a guide is known and the adapter exists and has no items.
     */
    private boolean shouldReloadGuideInfo() {
        return mWelcomeGuideSelectionHelper.getCurrentGuide() != null && mAdapter != null && mAdapter.isEmpty();
    }

    @Override
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status status) {
        // A reconnect retries the guide info load, but only while nothing has been shown yet.
        if (status == NetworkManagerInterface.Status.CONNECTED && shouldReloadGuideInfo()) {
            fetchGuideInfo();
        }
    }

    @Override
    public boolean onItemPopupMenuClicked(int itemPosition, MenuItem menuItem) {
        boolean consumed = false;
        final SscDisplayItem clickedCardItem = mAdapter.getItem(itemPosition);

        switch (menuItem.getItemId()) {
            case R.id.action_copyright:
                final ServerSideChapter chapter = clickedCardItem.getChapter();

                if (chapter != null && chapter.isPoi()) {
                    showCopyrightInfo(chapter.getLocationId());
                    consumed = true;
                } else {
                    TwLog.w(getClass(), "Clicked card at position " + itemPosition + " is not a POI, can't show image copyright info!");
                }
                break;
        }

        return consumed;
    }

    /**
     * Fetches the image author for the location on demand. The callbacks check isAdded because
     * they may arrive after the fragment has left its activity, and UI work is posted to the UI
     * thread. A missing or empty author gives an error toast instead of an empty dialog.
     */
    private void showCopyrightInfo(final int locationId) {
        if (isInternetConnectionAvailable(getString(R.string.common_network_error))) {
            getNetworkManager().executeAsync(new GetImageInfoRequest(locationId, getApplicationContext()),
                                             new ConnectionListener<GetImageInfoResponse>() {

                                                 @Override
                                                 public void onStart(Request<GetImageInfoResponse> request) {
                                                 }

                                                 @Override
                                                 public void onCancel(Request<GetImageInfoResponse> request) {
                                                 }

                                                 @Override
                                                 public void onError(Request<GetImageInfoResponse> request, Exception ex) {
                                                     if (isAdded()) {
                                                         showGenericErrorToastOnUiThread();
                                                     }
                                                 }

                                                 @Override
                                                 public void onFinish(Request<GetImageInfoResponse> request, final GetImageInfoResponse response) {
                                                     if (isAdded()) {
                                                         if (!response.isApiStatusOK()) {
                                                             showGenericErrorToastOnUiThread();
                                                         } else {
                                                             final String author = response.getAuthor();

                                                             runOnUiThread(new Runnable() {

                                                                 @Override
                                                                 public void run() {
                                                                     if (TextUtils.isEmpty(author)) {
                                                                         showGenericErrorToast();
                                                                         TwLog.w(getClass(),
                                                                                 "Location with ID "
                                                                                         + locationId
                                                                                         + " has a null or empty author name, can't show image copyright info!");
                                                                     } else {
                                                                         getDialogManager().showInfo(getString(R.string.common_copyright),
                                                                                                     response.getAuthor());
                                                                     }
                                                                 }

                                                             });
                                                         }
                                                     }
                                                 }
                                             });
        }
    }

    /**
     * The header and cover items act like the cover tap. Any other card opens place detail, but
     * only after startDownloadIfNeeded finds the guide accessible and downloaded.
     */
    @Override
    public void onItemPrimaryAction(int itemPosition) {
        final Guide guide = mWelcomeGuideSelectionHelper.getCurrentGuide();
        final SscDisplayItem clickedCardItem = mAdapter.getItem(itemPosition);

        if (clickedCardItem instanceof SscWelcomeHeaderItem || clickedCardItem instanceof SscGuideCoverParallaxItem) {
            if (!startDownloadIfNeeded(guide)) {
                openGuide(guide);
            }
        } else {
            if (!startDownloadIfNeeded(guide)) {
                // Fake parent chapter built from the guide for the place detail screen
                //
                final ServerSideChapter parentChapter = new ServerSideChapter();

                parentChapter.setGuideId(guide.getGuideId());
                parentChapter.setLocationId(guide.getLocationId());
                parentChapter.setTripId(guide.getTripId());
                parentChapter.setLanguage(guide.getLanguage());
                parentChapter.setTitle(guide.getTitle());

                // The pager gets every top destination in list order and starts at the tapped one
                // (the cover and header come first in the adapter in parallax mode).
                final List<PlaceDetailItem> pagerItems = new ArrayList<PlaceDetailItem>(mTopLocationsChapters.size());

                for (ServerSideChapter chapter : mTopLocationsChapters) {
                    pagerItems.add(PlaceDetailItem.newItem(chapter));
                }

                final Intent detailIntent = PlaceDetailActivity.newPlaceDetailIntent(getActivity(),
                                                                                     guide,
                                                                                     parentChapter,
                                                                                     null,
                                                                                     pagerItems,
                                                                                     mTopLocationsChapters.indexOf(clickedCardItem.getChapter()));
                startActivity(detailIntent);
            }
        }
    }

    private void updateImageCopyrightInfo(String coverAuthor) {
        if (TextUtils.isEmpty(coverAuthor)) {
            mCoverAuthor = null;
            mCopyrightInfo.setVisibility(View.GONE);
        } else {
            mCoverAuthor = coverAuthor;
            mCopyrightInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After 500 ms the grid's bottom padding is set to the banner's measured height, so the last
     * items can scroll above the banner; onDiscountBannerHidden sets it back to 0.
     */
    @Override
    public void onDiscountBannerShown(final View banner) {
        if (!isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null && banner != null) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                                                 mRecyclerView.getPaddingTop(),
                                                 mRecyclerView.getPaddingRight(),
                                                 banner.getMeasuredHeight());
                    }
                }

            }, 500);
        }
    }

    @Override
    public void onDiscountBannerHidden(final View banner) {
        if (!isViewDestroyed()) {
            mContentView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isViewDestroyed() && mRecyclerView != null) {
                        mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(),
                                                 mRecyclerView.getPaddingTop(),
                                                 mRecyclerView.getPaddingRight(),
                                                 0);
                    }
                }

            }, 500);
        }
    }

    /**
     * Payload-free signal; posting it on the default EventBus starts guide selection through the
     * handler above.
     */
    public static final class StartWelcomeGuideSelectionEvent {

        public StartWelcomeGuideSelectionEvent() {
        }

    }

    /**
     * One page per article: title on the first line and description on the second. Tapping, if
     * enabled by resource, shows a dialog or opens the article source in a browser, and does
     * nothing when there is no source.
     */
    private class NewsPagerAdapter extends ViewPagerListAdapter<Article> {

        @Override
        public View getView(int position, final Article article, ViewPager parent) {
            final Context context = parent.getContext();
            final View result = getActivity().getLayoutInflater().inflate(R.layout.rss_news_item_welcome_screen,
                                                                          parent,
                                                                          false);
            final TextView firstLine = (TextView)result.findViewById(R.id.rss_news_item_first_line);
            final TextView secondLine = (TextView)result.findViewById(R.id.rss_news_item_second_line);

            firstLine.setText(article.getTitle());
            secondLine.setText(article.getDescription());

            if (context.getResources().getBoolean(R.bool.welcome_screen_rss_banner_clickable)) {
                result.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!getResources().getBoolean(R.bool.open_rss_item_in_browser)) {
                            getDialogManager().showInfo(article.getTitle(), article.getDescription());
                        } else {
                            if (article.getSource() != null) {
                                final Intent intent = new Intent(Intent.ACTION_VIEW);

                                intent.setData(article.getSource());

                                startActivity(intent);
                            }
                        }
                    }
                });
            }

            return result;
        }

    }

    /**
     * Both outcomes post to the UI thread. An error still fades in the quick facts. A finished
     * call with an OK status also sets the cover author and, if highlights are enabled, shows top
     * destinations; any other status is ignored.
     */
    private class GuideInfoCollectionListener implements ConnectionListener<GuideInfoResponse> {

        @Override
        public void onStart(Request<GuideInfoResponse> request) {
        }

        @Override
        public void onCancel(Request<GuideInfoResponse> request) {
        }

        @Override
        public void onError(Request<GuideInfoResponse> request, Exception ex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed()) {
                        updateQuickFacts();
                    }
                }
            });
        }

        @Override
        public void onFinish(Request<GuideInfoResponse> request, final GuideInfoResponse response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewDestroyed() && response != null && response.isApiStatusOK()) {
                        updateImageCopyrightInfo(response.getCoverMediaAuthor());
                        updateQuickFacts();

                        if (getResources().getBoolean(R.bool.enable_welcome_guide_highlights)) {
                            showWelcomeGuideTopDestinations(response.getTopLocations());
                        }
                    }
                }
            });
        }
    }

}
