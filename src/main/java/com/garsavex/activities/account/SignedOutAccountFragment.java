/*
 * Shows a swipeable set of intro slides with sign-in and register buttons for a user who is not
 * signed in. onCreateView reads the current page, an optional page order and an optional
 * first-slide message, taking them from the saved state if there is one and from the fragment
 * arguments otherwise. It turns them into AccountIntroPage definitions and inflates one slide view
 * per page into a pager with a parallax transformer and a circle indicator. Each page selection
 * records the position, toggles the swipe hint and recolours the screen from that page's color.
 * onSaveInstanceState writes back the same three keys, so a recreated view reopens on the same
 * slide.
 */
package com.garsavex.activities.account;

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

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.view.ParallaxPageTransformer;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SignedOutAccountFragment extends AbstractFragment implements ViewPager.OnPageChangeListener
{
    /**
     * Keys visible to this package; onSaveInstanceState writes them back too, so parseArguments
     * reads saved state and arguments with the same keys.
     */
    static final String KEY_FIRST_SLIDE_MESSAGE_OVERRIDE = "FIRST_SLIDE_MESSAGE_OVERRIDE";
    static final String KEY_ACCOUNT_INTRO_PAGE_ORDER = "ACCOUNT_INTRO_PAGE_ORDER";
    /**
     * Private, so through this constant only onSaveInstanceState writes it; on a fresh start
     * parseArguments defaults it to 0.
     */
    private static final String KEY_CURRENT_PAGE = "CURRENT_PAGE";

    /**
     * Index into mPages, updated by onPageSelected and saved for restoration.
     */
    private int mCurrentPage;
    /**
     * Values handed to AccountIntroPage.newInstance in the given order; null or empty means the
     * default order 1 to the configured count.
     */
    private int[] mPageOrder;
    private String mFirstSlideMessageOverride;
    private List<AccountIntroPage> mPages;
    private Button mSignInButton;
    private View mSwipeHint;
    /**
     * Grey that every page color is mixed with for slide backgrounds and the primary color; the
     * sign-in button gets the unmixed page color.
     */
    private int mPastelMixColor;

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_account_signed_out;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Must run before createPageDefinitions, which needs mPageOrder, and before newSlideViews,
        // which reads mFirstSlideMessageOverride.
        parseArguments(savedInstanceState);

        mPages = createPageDefinitions(mPageOrder);

        // Loaded before newSlideViews and onPageSelected, both of which mix it into page colors.
        mPastelMixColor = ContextCompat.getColor(getActivity(), R.color.darker_grey);

        mSwipeHint = findViewById(R.id.signed_out_account_fragment_page_swipe_hint);
        mSignInButton = (Button) findViewById(R.id.signed_out_account_fragment_button_sign_in);
        Button registerAccountButton = (Button) findViewById(R.id.signed_out_account_fragment_button_register_account);
        ViewPager viewPager = (ViewPager) findViewById(R.id.signed_out_account_fragment_view_pager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.signed_out_account_fragment_page_indicator);

        SlidePagerAdapter adapter = new SlidePagerAdapter();

        mSignInButton.setOnClickListener(this);
        registerAccountButton.setOnClickListener(this);

        // The pager is only used as parent for layout parameters; the slides are not attached
        // here, and the adapter owns them.
        adapter.setSlideViews(newSlideViews(viewPager, mPages));

        ParallaxPageTransformer transformer = new ParallaxPageTransformer();
        // The background uses its own factor, while the title, icon and message share one factor
        // so they shift as a unit against the background.
        transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.account_intro_slide_page_background, 2.0f, 2.0f));
        transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.account_intro_slide_page_title, -101.1986f, -101.1986f));
        transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.account_intro_slide_page_icon, -101.1986f, -101.1986f));

        transformer.addViewToParallax(new ParallaxPageTransformer.ParallaxTransformInformation(R.id.account_intro_slide_page_message, -101.1986f, -101.1986f));

        viewPager.setAdapter(adapter);
        // The true argument asks the pager to draw its pages in reverse order.
        viewPager.setPageTransformer(true, transformer);
        viewPager.addOnPageChangeListener(this);
        // The indicator listens too, so its dots follow swipes.
        viewPager.addOnPageChangeListener(pageIndicator);
        // Restores the page from saved state, or 0 on a fresh start.
        viewPager.setCurrentItem(mCurrentPage);

        pageIndicator.setViewPager(viewPager);

        // A single slide has nothing to page through, so its indicator is hidden.
        if (mPages.size() == 1)
        {
            pageIndicator.setVisibility(View.GONE);
        }

        // Called directly because the pager dispatches no selection when it already sits on the
        // requested page (such as page 0), so the hint and colors would otherwise stay unset.
        onPageSelected(mCurrentPage);

        return mContentView;
    }

    /**
     * Without an order it adds pages 1 through the configured count (count 3 gives 1, 2, 3). With
     * one it follows the order as given, so {2, 1} yields page 2 then page 1, and a repeated value
     * repeats a slide. A count of zero throws even when an order is supplied.
     */
    private List<AccountIntroPage> createPageDefinitions(int[] pageOrder)
    {
        int slideCount = getResources().getInteger(R.integer.account_intro_slide_count);

        if (slideCount == 0)
        {
            throw new IllegalStateException("Signed out account screen opened, but no account intro slides configured!");
        }

        List<AccountIntroPage> pages = new ArrayList<>();

        if (pageOrder == null || pageOrder.length == 0)
        {
            for (int page = 1; page <= slideCount; page++)
            {
                pages.add(AccountIntroPage.newInstance(page, getActivity()));
            }
        }
        else
        {
            for (int page : pageOrder)
            {
                pages.add(AccountIntroPage.newInstance(page, getActivity()));
            }
        }

        return pages;
    }

    @Override
    public void onDestroyView()
    {
        // Drops view references when the view goes away; onCreateView assigns them again.
        mSignInButton = null;
        mSwipeHint = null;
        super.onDestroyView();
    }

    private void parseArguments(Bundle savedInstanceState)
    {
        Bundle arguments;

        // Saved state replaces the arguments entirely, so a restored fragment never rereads its
        // arguments.
        if (savedInstanceState != null)
        {
            arguments = savedInstanceState;
        }
        else
        {
            arguments = getArguments();
        }

        mCurrentPage = arguments.getInt(KEY_CURRENT_PAGE, 0);
        mPageOrder = arguments.getIntArray(KEY_ACCOUNT_INTRO_PAGE_ORDER);
        mFirstSlideMessageOverride = arguments.getString(KEY_FIRST_SLIDE_MESSAGE_OVERRIDE);
    }

    /**
     * Slide i shows pages.get(i), so a reordered list reorders the slides. The override message
     * replaces the message only on index 0, the first page after reordering.
     */
    private List<View> newSlideViews(ViewGroup parentView, List<AccountIntroPage> pages)
    {
        List<View> slideViews = new ArrayList<>();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        int pageCount = pages.size();
        AccountIntroPage page;
        View slideView;

        for (int i = 0; i < pageCount; i++)
        {
            page = pages.get(i);
            slideView = inflater.inflate(R.layout.account_intro_slide_page, parentView, false);

            // The same mix onPageSelected uses for the primary color, so the bar color matches the
            // visible slide.
            slideView.setBackgroundColor(ColorManager.mix(ContextCompat.getColor(getActivity(), page.getColorResId()), mPastelMixColor));
            ((TextView) slideView.findViewById(R.id.account_intro_slide_page_title)).setText(page.getTitleResId());
            ((ImageView) slideView.findViewById(R.id.account_intro_slide_page_icon)).setImageResource(page.getIconResId());

            if (mFirstSlideMessageOverride != null && i == 0)
            {
                ((TextView) slideView.findViewById(R.id.account_intro_slide_page_message)).setText(mFirstSlideMessageOverride);
            }
            else
            {
                ((TextView) slideView.findViewById(R.id.account_intro_slide_page_message)).setText(page.getMessageResId());
            }

            slideViews.add(slideView);
        }

        return slideViews;
    }

    @Override
    public void onClick(View v)
    {
        // Only the two buttons registered in onCreateView are routed; any other id does nothing.
        switch (v.getId())
        {
            case R.id.signed_out_account_fragment_button_register_account: startActivity(new Intent(getActivity(), SignUpActivity.class)); break;
            case R.id.signed_out_account_fragment_button_sign_in: startActivity(SignInActivity.newIntent(getActivity())); break;
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        mCurrentPage = position;
        // The hint shows only on the first page of a multi-page set: with 3 pages, position 0
        // shows it and position 1 hides it, and a single page never shows it.
        mSwipeHint.setVisibility((mCurrentPage == 0 && mPages.size() > 1) ? View.VISIBLE : View.GONE);
        int pageColor = ContextCompat.getColor(getActivity(), mPages.get(position).getColorResId());

        setPrimaryColor(ColorManager.mix(pageColor, mPastelMixColor));
        // The button gets the raw page color, not the grey mix.
        ViewHelper.setSelectorBackgroundColor(mSignInButton, pageColor);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // A null page order is stored as null, so restoration falls back to the default order
        // again.
        outState.putInt(KEY_CURRENT_PAGE, mCurrentPage);
        outState.putIntArray(KEY_ACCOUNT_INTRO_PAGE_ORDER, mPageOrder);
        outState.putString(KEY_FIRST_SLIDE_MESSAGE_OVERRIDE, mFirstSlideMessageOverride);
    }
}
