/*
 * Shows a guide search screen with four tabs: all guides, cities, regions and countries, each a
 * SearchTabGuideGridFragment that this activity fills with lists. PrepareGuides turns the current
 * GuideList into card models off the main thread, sorts them by name and splits them by location
 * type into the mAll* lists. ApplyQuery then filters those lists for the typed query and hands the
 * results to the tab fragments. Each new task cancels the unfinished one before it, so only the
 * latest result reaches the tabs. Guide list updates from EventBus rerun the preparation, and the
 * query and selected tab survive recreation through saved state.
 */
package com.garsavex.activities.guide;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideList;
import com.garsavex.guide.GuideListUpdatedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.DeveloperOptionsTriggerHelper;
import com.garsavex.helpers.FilterHelper;
import com.garsavex.helpers.GuideCardModelNameExtractor;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.view.SlidingTabLayout;
import com.garsavex.view.ZoomOutPageTransformer;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SearchGuidesActivity extends AbstractFragmentActivity
        implements SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener {
    /**
     * Bundle keys shared by newIntent, onSaveInstanceState and parseArguments, so a launch extra
     * and a saved state are read the same way.
     */
    private static final String KEY_SEARCH_QUERY = "KEY_SEARCH_QUERY";
    private static final String KEY_CURRENT_ITEM = "KEY_CURRENT_ITEM";

    /**
     * Query from the launch intent or saved state; it stays in effect until the user types, when
     * onQueryTextChange clears it.
     */
    private String mArgumentQuery;
    private int mArgumentCurrentItem;

    private Toolbar mAppBar;
    private SlidingTabLayout mTabLayout;
    private View mNavigationContainer;
    private ViewPager mViewPager;
    private SearchView mSearchView;
    private View mLoadingIndicator;

    private List<String> mTabTitles;
    /**
     * Tab pages in the same order as mTabTitles; ApplyQuery and PrepareGuides address them by
     * index 0 to 3.
     */
    private List<SearchTabGuideGridFragment> mPageFragments;

    private PrepareGuides mPrepareGuides;
    private ApplyQuery mApplyQuery;

    /**
     * Null until the first PrepareGuides run that has a guide list finishes; onQueryTextChange
     * uses that null to ignore typing before guides are loaded.
     */
    private List<GuideCardModel> mAllGuides;
    private List<GuideCardModel> mAllCityGuides;
    private List<GuideCardModel> mAllRegionGuides;
    private List<GuideCardModel> mAllCountryGuides;

    private Comparator<GuideCardModel> mGuideNameComparator;
    private DeveloperOptionsTriggerHelper mDeveloperOptionsHelper;
    /**
     * Last trimmed query that was applied; it starts empty in onCreate, so the first non-blank
     * text counts as a change.
     */
    private String mPreviousQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_search);

        // Must run before the pager is set up, since mArgumentCurrentItem picks the initial tab
        // below.
        parseArguments(savedInstanceState);

        // Used in PrepareGuides to sort card models by name under the locale of the current
        // language.
        mGuideNameComparator = ComparatorFactory.newLocaleSensitiveStringComparator(
                new GuideCardModelNameExtractor(),
                getLanguage().getLocale(),
                true);

        mDeveloperOptionsHelper = new DeveloperOptionsTriggerHelper(this);
        mPreviousQuery = "";

        mTabTitles = new ArrayList<>();
        mTabTitles.add(getString(R.string.guides_search_all));
        mTabTitles.add(getString(R.string.guides_search_cities));
        mTabTitles.add(getString(R.string.guides_search_regions));
        mTabTitles.add(getString(R.string.guides_search_countries));

        // These start empty and are replaced as a whole, not filled, when PrepareGuides finishes.
        mAllCityGuides = new ArrayList<>();
        mAllRegionGuides = new ArrayList<>();
        mAllCountryGuides = new ArrayList<>();

        mNavigationContainer = findViewById(R.id.GuideSearchActivity_NavigationContainer);
        mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        mTabLayout = (SlidingTabLayout) findViewById(R.id.garsavex_TabStrip);
        final View appBarDropShadow =
                findViewById(R.id.GuideSearchActivity_ShadowCompat);

        mTabLayout.setCustomTabView(R.layout.tab, R.id.Tab_Title);
        mTabLayout.setSelectedIndicatorColors(ContextCompat.getColor(this,
                R.color.tab_bar_tab_selection_indicator));
        mTabLayout.setOnPageChangeListener(this);

        registerHeaderView(mNavigationContainer, true);
        registerHeaderView(appBarDropShadow, false);

        mLoadingIndicator = findViewById(R.id.GuideSearchActivity_InitialLoadingIndicator);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setPageMarginDrawable(android.R.color.transparent);
        mViewPager.setPageMargin(
                getResources().getDimensionPixelSize(R.dimen.view_pager_page_divider));

        final PagerAdapter pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        // The fragments must exist before the adapter below is asked for its pages.
        mPageFragments = getPageFragments();
        // With four pages a limit of three keeps every page alive while another one is shown.
        mViewPager.setOffscreenPageLimit(mPageFragments.size() - 1);
        mViewPager.setAdapter(pagerAdapter);
        // False restores the saved or launch tab without a scroll animation.
        mViewPager.setCurrentItem(mArgumentCurrentItem, false);
        mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());

        mTabLayout.setViewPager(mViewPager);

        setSupportActionBar(mAppBar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An empty title leaves the app bar to the search view.
            actionBar.setTitle("");
        }

        // Registers for onEventMainThread; the registration is undone first thing in onDestroy.
        EventBus.getDefault().register(this);
    }

    /**
     * Saved state takes priority over the intent extras; with neither, the query is null and the
     * first tab (0) is selected.
     */
    private void parseArguments(@Nullable Bundle savedInstanceState) {
        final Bundle arguments = savedInstanceState != null
                ? savedInstanceState
                : getIntent().getExtras();

        mArgumentQuery = arguments != null ? arguments.getString(KEY_SEARCH_QUERY) : null;
        mArgumentCurrentItem = arguments != null ? arguments.getInt(KEY_CURRENT_ITEM) : 0;
    }

    /**
     * After recreation the fragment manager already holds the old tab fragments, and the
     * FragmentPagerAdapter reuses those instead of calling getItem. They are collected here so
     * that setGuides reaches the fragments that are actually shown. New instances only top the
     * list up to four.
     */
    @NonNull
    private List<SearchTabGuideGridFragment> getPageFragments() {
        final List<SearchTabGuideGridFragment> tabFragments = new ArrayList<>(4);
        final List<Fragment> recoveredFragments = getSupportFragmentManager().getFragments();

        if (recoveredFragments != null) {
            for (final Fragment recovered : recoveredFragments) {
                if (recovered instanceof SearchTabGuideGridFragment) {
                    tabFragments.add((SearchTabGuideGridFragment) recovered);
                }
            }
        }

        while (tabFragments.size() < 4) {
            TwLog.i(getClass(), "Creating new SearchTabGuideGridFragment...");
            tabFragments.add(new SearchTabGuideGridFragment());
        }

        return tabFragments;
    }

    /**
     * Cancels an unfinished run so an older guide list cannot overwrite a newer one, because a
     * cancelled task skips its onPostExecute. The thread pool executor lets this run without
     * waiting behind other AsyncTasks on the serial default.
     */
    private void prepareGuidesAsync(final GuideList guideList) {
        if (mPrepareGuides != null
                && mPrepareGuides.getStatus() != AsyncTask.Status.FINISHED) {
            mPrepareGuides.cancel(true);
        }

        mPrepareGuides = new PrepareGuides(guideList);
        mPrepareGuides.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads from the current guide list on every start, so guides that changed while the
        // activity was stopped are picked up.
        prepareGuidesAsync(GuideManager.getInstance().getCurrentGuideList());

        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // mSearchView is null until onCreateOptionsMenu has run.
        final CharSequence query = mSearchView != null ? mSearchView.getQuery() : null;

        // An empty query is saved as null, which parseArguments reads back as no query.
        outState.putString(KEY_SEARCH_QUERY,
                !TextUtils.isEmpty(query) ? query.toString() : null);
        outState.putInt(KEY_CURRENT_ITEM, mViewPager != null ? mViewPager.getCurrentItem() : 0);

        super.onSaveInstanceState(outState);
    }

    /**
     * Each guide goes to exactly one target list by its location type, and any type other than
     * CITY or COUNTRY lands in the region list. Input order is kept, so a sorted input gives
     * sorted outputs.
     */
    private void separateGuideTypes(@NonNull final List<GuideCardModel> allGuides,
                                    @NonNull final List<GuideCardModel> targetCityGuides,
                                    @NonNull final List<GuideCardModel> targetRegionGuides,
                                    @NonNull final List<GuideCardModel> targetCountryGuides) {
        for (final GuideCardModel guide : allGuides) {
            switch (guide.getGuideDataModel().getLocationType()) {
                case CITY:
                    targetCityGuides.add(guide);
                    break;
                case COUNTRY:
                    targetCountryGuides.add(guide);
                    break;
                default:
                    targetRegionGuides.add(guide);
            }
        }
    }

    /**
     * A cancelled ApplyQuery never reaches onPostExecute, so if it had shown the loading
     * indicator, the replacement inherits that flag and hides it. Example: PrepareGuides calls
     * applyQuery("rome", true), the user types before it finishes, and applyQuery("ro", false)
     * then creates its task with showLoading true.
     */
    private void applyQuery(@NonNull final String query, final boolean showLoading) {
        boolean loadingShown = false;

        if (mApplyQuery != null
                && mApplyQuery.getStatus() != AsyncTask.Status.FINISHED) {
            loadingShown = mApplyQuery.mShowLoading;
            mApplyQuery.cancel(true);
        }

        mApplyQuery = new ApplyQuery(query, showLoading || loadingShown);
        mApplyQuery.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showLoading(final boolean show) {
        // onDestroy nulls the views, so after that this call does nothing.
        if (mViewPager == null || mLoadingIndicator == null) {
            return;
        }

        // The pager and the indicator swap visibility, so exactly one of them shows.
        mViewPager.setVisibility(show ? View.GONE : View.VISIBLE);
        mLoadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The views are dropped and both tasks cancelled, so no task result is delivered to the
        // destroyed activity.
        EventBus.getDefault().unregister(this);

        mAppBar = null;
        mTabLayout = null;
        mNavigationContainer = null;
        mViewPager = null;
        mSearchView = null;
        mLoadingIndicator = null;

        if (mApplyQuery != null
                && mApplyQuery.getStatus() != AsyncTask.Status.FINISHED) {
            mApplyQuery.cancel(true);
        }

        if (mPrepareGuides != null
                && mPrepareGuides.getStatus() != AsyncTask.Status.FINISHED) {
            mPrepareGuides.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_guide_search, menu);

        final MenuItem item = menu.findItem(R.id.action_search);
        // The search view exists only from here on, so a restored query can only be put into it
        // now.
        mSearchView = (SearchView) item.getActionView();
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setIconified(false);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_ACTION_SEARCH);
        mSearchView.setQueryHint(getString(R.string.input_hint_search_guides));

        if (!TextUtils.isEmpty(mArgumentQuery)) {
            // False sets the text without submitting it. The listener is attached below, so this
            // also does not start filtering; PrepareGuides applies mArgumentQuery instead.
            mSearchView.setQuery(mArgumentQuery, false);
            mSearchView.clearFocus();
        }

        MenuItemCompat.expandActionView(item);
        mSearchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filtering already happens as the text changes, so submitting only drops focus; returning
        // true marks the submit as handled.
        mSearchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only filter once the guides have been loaded and the trimmed query has changed.
        if (mAllGuides != null) {
            // Because of trimming, "rome" and "rome " count as the same query and do not refilter.
            final String trimmedQuery = newText.trim();

            if (!trimmedQuery.equals(mPreviousQuery)) {
                mDeveloperOptionsHelper.enableOptionsIfKeywordValid(trimmedQuery);
                applyQuery(trimmedQuery, false);
                mPreviousQuery = trimmedQuery;
                // Once the user types, the launch or saved query is dropped, so a later
                // PrepareGuides run applies mPreviousQuery instead.
                mArgumentQuery = null;
            }
        }
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Make sure headers are always visible when switching tabs.
        showHeaders(true);

        // This may be null when the page has no view yet; auto-hide then stays off for that tab.
        final View newMainScrollableView = mPageFragments.get(position).getMainScrollableView();

        // Auto-hide is detached from the previous tab's view before it is attached to the new one.
        disableNavigationAutoHide();

        if (newMainScrollableView != null) {
            enableNavigationAutoHide(newMainScrollableView);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @NonNull
    public static Intent newIntent(@NonNull final Context packageContext) {
        // An empty query adds no extra, so the activity opens with no query.
        return newIntent(packageContext, "");
    }

    @NonNull
    public static Intent newIntent(@NonNull final Context packageContext,
                                   @NonNull final String query) {
        // Checked even with @NonNull, because the annotation is not enforced at runtime.
        if (query == null) {
            throw new IllegalArgumentException("Query must not be null!");
        }

        final Intent intent = new Intent(packageContext, SearchGuidesActivity.class);

        if (!query.isEmpty()) {
            intent.putExtra(KEY_SEARCH_QUERY, query);
        }

        return intent;
    }

    /**
     * EventBus delivers this on the main thread, as the onEventMainThread name asks, so the
     * AsyncTask is started from that thread.
     */
    public void onEventMainThread(@NonNull final GuideListUpdatedEvent event) {
        prepareGuidesAsync(event.getGuideList());
    }

    /**
     * Filters the prepared lists for one query in the background and sets the four tabs from the
     * results.
     */
    private class ApplyQuery extends AsyncTask<Void, Void, Void> {
        private String mQuery;
        private List<GuideCardModel> mFilteredAllGuides;
        private List<GuideCardModel> mFilteredCityGuides;
        private List<GuideCardModel> mFilteredRegionGuides;
        private List<GuideCardModel> mFilteredCountryGuides;
        /**
         * applyQuery in the outer class reads this to carry the loading state into a replacement
         * task.
         */
        private boolean mShowLoading;

        public ApplyQuery(@NonNull final String query, final boolean showLoading) {
            mQuery = query;
            mShowLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            if (mShowLoading) {
                showLoading(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With an empty query the full lists are passed on as they are, not copied.
            if (StringUtils.isEmptyString(mQuery)) {
                mFilteredAllGuides = mAllGuides;
                mFilteredCityGuides = mAllCityGuides;
                mFilteredRegionGuides = mAllRegionGuides;
                mFilteredCountryGuides = mAllCountryGuides;
            } else {
                mFilteredCityGuides = new ArrayList<>();
                mFilteredRegionGuides = new ArrayList<>();
                mFilteredCountryGuides = new ArrayList<>();

                // Only the all-guides list is filtered, and the per-type results are split from it
                // rather than filtered separately.
                mFilteredAllGuides = FilterHelper.filterList(mAllGuides, mQuery);
                separateGuideTypes(mFilteredAllGuides,
                        mFilteredCityGuides,
                        mFilteredRegionGuides,
                        mFilteredCountryGuides);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (!isCancelled()) {
                // The indices match mTabTitles: all, cities, regions, countries.
                mPageFragments.get(0).setGuides(mFilteredAllGuides);
                mPageFragments.get(1).setGuides(mFilteredCityGuides);
                mPageFragments.get(2).setGuides(mFilteredRegionGuides);
                mPageFragments.get(3).setGuides(mFilteredCountryGuides);

                if (mShowLoading) {
                    showLoading(false);
                }

                // Drops the references to the lists once the fragments hold them.
                cleanUp();
            }
        }

        @Override
        protected void onCancelled() {
            cleanUp();
        }

        private void cleanUp() {
            mFilteredAllGuides = null;
            mFilteredCityGuides = null;
            mFilteredRegionGuides = null;
            mFilteredCountryGuides = null;
            mQuery = null;
            mShowLoading = false;
        }
    }

    /**
     * Builds sorted, type-split card models from a guide list in the background and publishes them
     * into the mAll* fields.
     */
    private class PrepareGuides extends AsyncTask<Void, Void, Void> {
        private GuideList mGuideList;
        private List<GuideCardModel> mCardModels;
        private List<GuideCardModel> mCityGuides;
        private List<GuideCardModel> mRegionGuides;
        private List<GuideCardModel> mCountryGuides;

        public PrepareGuides(@Nullable final GuideList guideList) {
            mGuideList = guideList;
        }

        @Override
        protected void onPreExecute() {
            showLoading(true);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // A null list leaves mCardModels null, so onPostExecute keeps the earlier lists.
            if (mGuideList != null) {
                final List<GuideDataModel> myGuides = mGuideList.getImmutableMyGuidesList();
                final List<GuideDataModel> otherGuides = mGuideList.getImmutableOtherGuidesList();

                final int myGuideCount = myGuides.size();
                final int otherGuidesCount = otherGuides.size();
                final int guideCount = myGuideCount + otherGuidesCount;

                // My guides come before the other guides. Collections.sort is stable, so two
                // guides with equal names keep that order after sorting.
                final List<GuideDataModel> allGuides = new ArrayList<>(guideCount);
                allGuides.addAll(myGuides);
                allGuides.addAll(otherGuides);

                final List<GuideCardModel> cardModels = new ArrayList<>(guideCount);

                for (int i = 0; i < guideCount; i++) {
                    cardModels.add(new GuideCardModel(allGuides.get(i)));
                }

                Collections.sort(cardModels, mGuideNameComparator);

                mCityGuides = new ArrayList<>();
                mRegionGuides = new ArrayList<>();
                mCountryGuides = new ArrayList<>();

                // The split happens after sorting, so each type list is sorted as well.
                separateGuideTypes(cardModels,
                        mCityGuides,
                        mRegionGuides,
                        mCountryGuides);

                mCardModels = cardModels;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            if (!isCancelled()) {
                if (mCardModels != null) {
                    mAllGuides = mCardModels;
                    mAllCityGuides = mCityGuides;
                    mAllRegionGuides = mRegionGuides;
                    mAllCountryGuides = mCountryGuides;
                }

                enableInitialAutoHideForFragmentViewPager(mViewPager);

                // A query from the launch or from saved state is used until the user types one.
                // Without either, the full lists are shown and loading is hidden here,
                // because applyQuery is not called.
                if (!TextUtils.isEmpty(mArgumentQuery)) {
                    // True because this task's onPreExecute has already shown the indicator, and
                    // ApplyQuery must hide it when it finishes.
                    applyQuery(mArgumentQuery, true);
                } else if (!TextUtils.isEmpty(mPreviousQuery)) {
                    applyQuery(mPreviousQuery, true);
                } else {
                    mPageFragments.get(0).setGuides(mAllGuides);
                    mPageFragments.get(1).setGuides(mAllCityGuides);
                    mPageFragments.get(2).setGuides(mAllRegionGuides);
                    mPageFragments.get(3).setGuides(mAllCountryGuides);
                    showLoading(false);
                }
            }
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public AbstractFragment getItem(int position) {
            // Returns the shared instances, so the pages are the same objects that receive
            // setGuides.
            return mPageFragments.get(position);
        }

        @Override
        public int getCount() {
            return mPageFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles.get(position);
        }
    }
}
