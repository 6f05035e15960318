/*
 * Shows a swipeable set of upsell slides and a button that leads to the container app. Pages come
 * from a given order of slide numbers or from the configured slide count. Each page is resolved to
 * resources by MiniappContainerUpsellPage and inflated into a slide view with a parallax
 * transformer. Page changes recolor the screen and the button, and the current page, order and
 * message override are saved across recreation. On first creation the fragment stores the show
 * time that MiniappContainerUpsellActivity.shouldShowUpsellOnGuideOpen checks. The button sends an
 * upsell intent, then after a short wait opens the container app or an external tutorial URL.
 */
package com.garsavex.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.network.api.SetUpsellIntentRequest;
import com.garsavex.view.ParallaxPageTransformer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with introduction pages aimed at selling the container app to miniapp users.
 */
public class MiniappContainerUpsellFragment extends AbstractFragment
        implements ViewPager.OnPageChangeListener {

    /**
     * These extra keys are written by the activity's newIntent overloads and also reused as
     * saved-state keys, so both paths read the same way.
     */
    static final String KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER = "miniapp_container_upsell_PAGE_ORDER";
    static final String KEY_FIRST_SLIDE_MESSAGE_OVERRIDE = "FIRST_SLIDE_MESSAGE_OVERRIDE";

    private static final String KEY_CURRENT_PAGE = "CURRENT_PAGE";

    private int mCurrentPage;
    private int[] mPageOrder;
    private String mFirstSlideMessageOverride;
    private List<MiniappContainerUpsellPage> mPages;
    private Button mGetContainerButton;
    private View mSwipeHint;
    /**
     * Every page color is blended with this grey before it is used as a background or primary
     * color.
     */
    private int mPastelMixColor;

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_miniapp_container_upsell;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must run before createPageDefinitions, because it fills mPageOrder and mCurrentPage from
        // saved state or arguments.
        parseArguments(savedInstanceState);
        mPages = createPageDefinitions(mPageOrder);
        mPastelMixColor = ContextCompat.getColor(getActivity(), R.color.darker_grey);
        mSwipeHint = findViewById(R.id.miniapp_container_upsell_fragment_page_swipe_hint);
        mGetContainerButton = (Button)
                findViewById(R.id.miniapp_container_upsell_fragment_button_get_container);

        ViewPager slidePager = (ViewPager)
                findViewById(R.id.miniapp_container_upsell_fragment_view_pager);

        CirclePageIndicator indicator = (CirclePageIndicator)
                findViewById(R.id.miniapp_container_upsell_fragment_page_indicator);

        SlidePagerAdapter adapter = new SlidePagerAdapter();

        mGetContainerButton.setOnClickListener(this);

        // The views are built with the pager as parent for layout params but are not attached to
        // it; the adapter owns them.
        adapter.setSlideViews(newSlideViews(slidePager, mPages));

        ParallaxPageTransformer transformer = new ParallaxPageTransformer();

        // The background uses its own factor pair, so it moves apart from the foreground views
        // during a swipe.
        transformer.addViewToParallax(
                new ParallaxPageTransformer.ParallaxTransformInformation(
                        R.id.miniapp_container_upsell_slide_page_background,
                        2.0f,
                        2.0f));

        // Title, icon and message share one factor pair, so the three move together as a group.
        transformer.addViewToParallax(
                new ParallaxPageTransformer.ParallaxTransformInformation(
                        R.id.miniapp_container_upsell_slide_page_title,
                        -101.1986f,
                        -101.1986f));

        transformer.addViewToParallax(
                new ParallaxPageTransformer.ParallaxTransformInformation(
                        R.id.miniapp_container_upsell_slide_page_icon,
                        -101.1986f,
                        -101.1986f));

        transformer.addViewToParallax(
                new ParallaxPageTransformer.ParallaxTransformInformation(
                        R.id.miniapp_container_upsell_slide_page_message,
                        -101.1986f,
                        -101.1986f));

        slidePager.setAdapter(adapter);
        slidePager.setPageTransformer(true, transformer);
        slidePager.addOnPageChangeListener(this);
        slidePager.addOnPageChangeListener(indicator);
        // The restored page is selected before listeners report anything, so the hint and colors
        // are applied by the direct onPageSelected call below.
        slidePager.setCurrentItem(mCurrentPage);

        indicator.setViewPager(slidePager);

        // With a single page, the indicator dots would add nothing, so they are hidden.
        if (mPages.size() == 1) {
            indicator.setVisibility(View.GONE);
        }

        onPageSelected(mCurrentPage);

        // The show time is recorded only on a fresh creation, not when the view is rebuilt after
        // rotation, so recreation does not restart the holdoff.
        if (savedInstanceState == null) {
            DataController data = DataController.getInstance();
            UserSharedPreferences prefs = data.getUserSharedPreferences();
            prefs.setLastShownMiniappContainerUpsell(System.currentTimeMillis());
        }

        return mContentView;
    }

    /**
     * Slide numbers are 1-based suffixes for resource names. Order {3, 1} gives slide 3 then slide
     * 1; with no order and a count of 3, it gives slides 1, 2 and 3. A slide number with missing
     * resources makes MiniappContainerUpsellPage.newInstance throw.
     */
    private List<MiniappContainerUpsellPage> createPageDefinitions(int[] order) {
        int slideCount = getResources().getInteger(R.integer.miniapp_container_upsell_slide_count);

        // The configured count is checked even when an explicit order is given, so a build with
        // zero slides always fails here.
        if (slideCount == 0) {
            throw new IllegalStateException("Signed out account screen opened, "
                    + "but no account intro slides configured!");
        }

        List<MiniappContainerUpsellPage> pages = new ArrayList<>();

        if (order != null && order.length != 0) {
            for (int page : order) {
                pages.add(MiniappContainerUpsellPage.newInstance(page, getActivity()));
            }
        } else {
            for (int i = 1;
                    i <= slideCount;
                    ++i) {
                pages.add(MiniappContainerUpsellPage.newInstance(i, getActivity()));
            }
        }

        return pages;
    }

    @Override
    public void onDestroyView() {
        // Releases the view references when the view is gone; the delayed click task checks
        // isViewDestroyed before it uses the view.
        mGetContainerButton = null;
        mSwipeHint = null;
        super.onDestroyView();
    }

    private void parseArguments(Bundle savedInstanceState) {
        // Saved state replaces the arguments completely, which is why onSaveInstanceState writes
        // all three keys again.
        Bundle args = savedInstanceState != null
                ? savedInstanceState : getArguments();

        mCurrentPage = args.getInt(KEY_CURRENT_PAGE, 0);
        mPageOrder = args.getIntArray(KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER);
        mFirstSlideMessageOverride = args.getString(KEY_FIRST_SLIDE_MESSAGE_OVERRIDE);
    }

    private List<View> newSlideViews(ViewGroup container, List<MiniappContainerUpsellPage> pages) {
        List<View> views = new ArrayList<>();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        int pageCount = pages.size();

        for (int i = 0;
                i < pageCount;
                ++i) {
            MiniappContainerUpsellPage page = pages.get(i);
            View v = inflater.inflate(R.layout.miniapp_container_upsell_slide_page,
                    container, false);

            // The slide background uses the mixed color, while the button later gets the unmixed
            // page color.
            v.setBackgroundColor(
                    ColorManager.mix(
                            ContextCompat.getColor(getActivity(), page.getColorResId()),
                            mPastelMixColor));
            ((TextView) v.findViewById(R.id.miniapp_container_upsell_slide_page_title))
                    .setText(page.getTitleResId());
            ((ImageView) v.findViewById(R.id.miniapp_container_upsell_slide_page_icon))
                    .setImageResource(page.getIconResId());

            // The override applies only to the view at index 0, which is the first slide in
            // whatever order was given, not necessarily slide number 1.
            if (mFirstSlideMessageOverride != null && i == 0) {
                ((TextView) v.findViewById(R.id.miniapp_container_upsell_slide_page_message))
                        .setText(mFirstSlideMessageOverride);
            } else {
                ((TextView) v.findViewById(R.id.miniapp_container_upsell_slide_page_message))
                        .setText(page.getMessageResId());
            }

            views.add(v);
        }

        return views;
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
        case R.id.miniapp_container_upsell_fragment_button_get_container:
            User user = UserAccountManager.getInstance().getSignedInUser();
            // The upsell intent is sent asynchronously before navigation. When no user is signed
            // in, a null identity provider is passed.
            ApiManager.getInstance()
                    .setUpsellIntentAsync(getApplicationContext(),
                            getLanguage(),
                            getResources().getInteger(R.integer.single_guide_app_guide_id),
                            user != null ?
                                    user.getIdentityProvider() : null,
                            SetUpsellIntentRequest.UpsellIntentType.SIGN_IN);

            String containerAppId = getString(R.string.application_id_container_app);
            final Intent targetIntent;

            // When the container app is installed, its Main component is launched directly by
            // package and class name; otherwise the tutorial URL is opened.
            if (ActivityHelper.isAppInstalled(getApplicationContext(),
                    containerAppId)) {
                targetIntent = new Intent();
                targetIntent.setComponent(
                        new ComponentName(containerAppId, Main.class.getName()));
            } else {
                targetIntent = ActivityHelper.createExternalUrlIntent(
                        getString(R.string.adeven_miniapp_container_upsell_container_tutorial));
            }

            // The new-task flag is added on top of any flags the URL intent already carries, since
            // the target runs outside this app's task.
            targetIntent.setFlags(targetIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);

            // The orientation is locked while the waiting dialog shows, so a rotation during the
            // 500 ms delay cannot recreate the screen under it.
            ActivityHelper.lockOrientation(getActivity());
            showWaitingDialog();
            mContentView.postDelayed(new Runnable() {
                @Override public void run() {
                    // If the view was destroyed during the delay, the task does nothing, so it
                    // never touches a dead dialog or activity.
                    if (isViewDestroyed()) {
                        return;
                    }

                    dismissWaitingDialog();
                    ActivityHelper.unlockOrientation(getActivity());
                    startActivity(targetIntent);
                }
            }, 500L);

            break;
        }
    }

    @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Deliberately empty, not interested in this event type
    }

    @Override public void onPageSelected(int position) {
        mCurrentPage = position;
        // The swipe hint shows only on the first page and only when there is another page to swipe
        // to.
        mSwipeHint.setVisibility(mCurrentPage == 0 && mPages.size() > 1
                ? View.VISIBLE : View.GONE);
        int color = ContextCompat.getColor(getActivity(), mPages.get(position).getColorResId());
        // The screen's primary color uses the grey-mixed page color, which matches the slide
        // background, while the button uses the raw color.
        setPrimaryColor(ColorManager.mix(color, mPastelMixColor));
        ViewHelper.setSelectorBackgroundColor(mGetContainerButton, color);
    }

    @Override public void onPageScrollStateChanged(int state) {
        // Deliberately empty, not interested in this event type.
    }

    /**
     * The order and override are stored with the page, because parseArguments reads only this
     * bundle when it is present.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(KEY_CURRENT_PAGE, mCurrentPage);
        bundle.putIntArray(KEY_MINIAPP_CONTAINER_UPSELL_PAGE_ORDER, mPageOrder);
        bundle.putString(KEY_FIRST_SLIDE_MESSAGE_OVERRIDE, mFirstSlideMessageOverride);
    }
}
