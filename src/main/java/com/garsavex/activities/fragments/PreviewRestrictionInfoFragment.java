/*
 * Shows the upgrade screen for a guide under a free-preview restriction. It is a swipeable pager
 * with a blue intro slide, followed by three coloured selling-point slides when the guide is
 * restricted or upgrades are forced, plus a close button and one positive button. showSlides picks
 * the content from the restriction mode that PreviewRestrictionManager reports, and uses
 * position-in-POI-list mode while a download runs or when no mode is known. The positive button's
 * behaviour lives in an Action tag that onClick reads, and its label, colours and spinner are
 * updated from several places: page changes, the countdown timer, setDownloadInProgress and the
 * coupon-then-price lookup. The purchase path first asks the server whether a valid coupon exists;
 * on any other outcome it fetches the store price and re-requests empty price lists a bounded
 * number of times.
 */
package com.garsavex.activities.fragments;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.PurchaseActivity;
import com.garsavex.adapters.SlidePagerAdapter;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.CrashLogger;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.TransientGuide;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.CouponRequest;
import com.garsavex.network.api.CouponResponse;
import com.garsavex.preview.MissingPreviewRestrictionInformationException;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.PreviewRestrictionMode;
import com.garsavex.preview.RestrictionByHoursSinceGuideDownloadHandler;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the page-change listener of the circle indicator, so each selected slide can
 * recolour the positive button.
 */
public class PreviewRestrictionInfoFragment extends AbstractGuideBillingFragment implements ViewPager.OnPageChangeListener {

    /**
     * Argument keys read in onCreate and, for the pager position, in showSlides; a missing boolean
     * reads as false and a missing position as 0.
     */
    public static final String KEY_FORCE_SHOW_UPGRADE_OPTIONS = "KEY_FORCE_SHOW_UPGRADE_OPTIONS";
    public static final String KEY_OPENED_FROM_CRM_REMINDER = "KEY_OPENED_FROM_CRM_REMINDER";
    public static final String KEY_GUIDE = "KEY_GUIDE";
    public static final String KEY_IS_DOWNLOAD_IN_PROGRESS = "KEY_IS_DOWNLOAD_IN_PROGRESS";
    
    public static final String KEY_SLIDE_PAGER_CURRENT_ITEM = "KEY_SLIDE_PAGER_CURRENT_ITEM";
    /**
     * With a limit of 3, an empty price list is re-requested while the counter is 0 to 3, so up to
     * four retries follow the first fetch. The fifth empty reply sees a count of 4, which exceeds
     * the limit, so the spinner is hidden and the label is left unchanged.
     */
    private static final int PRICE_FETCH_RETRY_LIMIT = 3;

    /**
     * Stored as a view tag on the close and positive buttons, and onClick switches on it; NONE
     * keeps the positive button inert while a download is in progress.
     */
    private enum Action {
        CLOSE,
        ENTER_COUPON,
        PURCHASE,
        NONE
    }

    /**
     * Each slide carries its set as its view tag, and onPageSelected reads that tag. The
     * background colour becomes the button text colour, the button drawable becomes the button
     * background, and the foreground colour fills the slide's inner circle.
     */
    public enum SlideColorSet {
        BLUE(R.color.garsavex_oxford_blue, R.color.garsavex_true_blue, R.drawable.bg_highlight_garsavex_saphire_blue),
        RED(R.color.garsavex_brick_red, R.color.garsavex_fire_engine_red, R.drawable.bg_highlight_garsavex_brick_red),
        PURPLE(R.color.garsavex_royal_purple, R.color.garsavex_electric_purple, R.drawable.bg_highlight_garsavex_royal_purple),
        GREEN(R.color.garsavex_hunter_green, R.color.garsavex_grass_green, R.drawable.bg_highlight_garsavex_sunflower_yellow);

        private int mBackgroundResId;
        private int mForegroundResId;
        private int mButtonBackgroundResId;

        private SlideColorSet(final int backgroundResId, final int foregroundResId, final int buttonBackgroundResId) {
            mBackgroundResId = backgroundResId;
            mForegroundResId = foregroundResId;
            mButtonBackgroundResId = buttonBackgroundResId;
        }

        public int getBackgroundResId() {
            return mBackgroundResId;
        }

        public int getForegroundResId() {
            return mForegroundResId;
        }

        public int getButtonBackgroundResId() {
            return mButtonBackgroundResId;
        }
    }

    /**
     * Pending coupon check started by checkHasValid; it is cancelled and dropped in onDestroyView.
     */
    Future<CouponResponse> mAsyncTaskFuture;

    /*Data*/
    boolean mForceShowUpgradeOptions;
    boolean mOpenedFromReminder;
    /**
     * Read from a boolean resource; when false, no coupon check or price fetch is started and the
     * button spinner stays hidden.
     */
    boolean mInAppPurchasesEnabled;
    boolean mDownloadInProgress;
    private Guide mGuide;
    /**
     * Kept after showSlides so the countdown's onFinish can append these slides to the pager once
     * the preview expires.
     */
    private List<View> mStandardSlides;
    /**
     * Counts price re-requests over the fragment's life; it is reset only in onCreate, so retries
     * from later fetches share the same budget.
     */
    private int mPriceFetchRetryCount;

    /*GUI*/
    private ViewPager mSlidePager;
    private SlidePagerAdapter mSlidePagerAdapter;
    private CirclePageIndicator mSlidePageIndicator;
    /**
     * Always the first slide added to the adapter, so position 0 and getSlide(0) refer to it.
     */
    private View mIntroSlide;
    /**
     * Created only in hours-since-download mode while the preview is still running.
     */
    private CountDownTimer mCountDownTimer;

    private View mClose;
    private View mPositive;
    private View mSwipeIndicator;

    /*Cached*/
    private Typeface mRobotoRegular;
    private Typeface mRobotoThin;

    /**
     * Arguments are optional here, but onCreateView throws when no guide was supplied. Both
     * typefaces are loaded once from asset paths held in string resources and reused for every
     * slide inflated later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mForceShowUpgradeOptions = arguments.getBoolean(KEY_FORCE_SHOW_UPGRADE_OPTIONS);
            mOpenedFromReminder = arguments.getBoolean(KEY_OPENED_FROM_CRM_REMINDER);
            mGuide = (Guide) arguments.getSerializable(KEY_GUIDE);
            mDownloadInProgress = arguments.getBoolean(KEY_IS_DOWNLOAD_IN_PROGRESS);
        }

        mPriceFetchRetryCount = 0;
        AssetManager assets = getResources().getAssets();
        mRobotoRegular = Typeface.createFromAsset(assets, getString(R.string.typeface_roboto_regular));
        mRobotoThin = Typeface.createFromAsset(assets, getString(R.string.typeface_roboto_thin));

        mInAppPurchasesEnabled = getResources().getBoolean(R.bool.in_app_purchases_supported);
    }

    /**
     * The lookups read the inherited mContentView after the base call. showSlides must run only
     * after mPositive, mClose and mSwipeIndicator are found, because it styles and tags them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (mGuide == null) {
            throw new IllegalArgumentException("No guide currently set!");
        }
        mItemToPurchase = mGuide;

        mSlidePager = (ViewPager) mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SlidePager);
        mSlidePagerAdapter = new SlidePagerAdapter();
        mSlidePageIndicator = (CirclePageIndicator) mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SlideIndicator);
        mClose = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Close);
        mPositive = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase);
        mSwipeIndicator = mContentView.findViewById(R.id.PreviewRestrictionInfoFragment_SwipePromptContainer);

        // The close button's tag is fixed here; the positive button's tag is set later by
        // showSlides according to the restriction state.
        mClose.setOnClickListener(this);
        mClose.setTag(Action.CLOSE);
        mPositive.setOnClickListener(this);

        final TextView positiveText = (TextView) mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Text);
        positiveText.setTypeface(mRobotoRegular);
        
        showSlides();

        ((TextView) mSwipeIndicator).setTypeface(mRobotoThin);

        return mContentView;
    }

    public ViewPager getSlidePager() {
        return mSlidePager;
    }

    /**
     * Builds slides 1 to 3 in that order, giving red, purple and green, each from a freshly
     * inflated view.
     */
    private List<View> getStandardSlides() {
        List<View> result = new ArrayList<>();

        for (int i = 1; i <= 3; i++) {
            result.add(decorateStandardSlide(i, inflateSlideView(), mGuide));
        }
        return result;
    }

    /**
     * Fills a slide built from the slide layout with the colours and texts for numbers 1 to 3; any
     * other number returns the view untouched. Strings and colours come from the slide's own
     * context, so no fragment instance is needed.
     */
    public static View decorateStandardSlide(int slideNumber, View slide, Guide guide) {
        Context context = slide.getContext();
        switch (slideNumber) {
            case 1:
                slide.setTag(SlideColorSet.RED);
                setBackgroundColor(slide, SlideColorSet.RED);
                setInnerCircleColor(slide, SlideColorSet.RED.getForegroundResId());
                setTitle(slide, context.getString(R.string.preview_restriction_info_title_full_access));

                // The location count prefers the cached server-listed guide when GuideManager has
                // one for this id and language; otherwise it uses the count stored on the guide
                // itself.
                final TransientGuide transientGuide = GuideManager.getInstance().getCachedServerListedGuide(guide.getGuideId(), guide.getLanguage());
                setEmphasis(slide, context.getString(R.string.preview_restriction_info_emphasis_location_count,
                        ViewHelper.getCommunicatedLocationNumberFormat((transientGuide != null) ? transientGuide.getCommunicatedNumberOfLocations() : guide.getCommunicatedLocationCount())));
                setMessage(slide, context.getString(R.string.preview_restriction_info_message_travel_tips));
                break;
            case 2:
                slide.setTag(SlideColorSet.PURPLE);
                setBackgroundColor(slide, SlideColorSet.PURPLE);
                setInnerCircleColor(slide, SlideColorSet.PURPLE.getForegroundResId());
                setTitle(slide, context.getString(R.string.preview_restriction_info_title_with));
                setEmphasis(slide, context.getString(R.string.preview_restriction_info_emphasis_hundred_percent));
                setMessage(slide, context.getString(R.string.preview_restriction_info_message_travel_offline_access));
                break;
            case 3:
                slide.setTag(SlideColorSet.GREEN);
                setBackgroundColor(slide, SlideColorSet.GREEN);
                setInnerCircleColor(slide, SlideColorSet.GREEN.getForegroundResId());
                setTitle(slide, context.getString(R.string.preview_restriction_info_title_completely));
                setEmphasis(slide, context.getString(R.string.preview_restriction_info_emphasis_free_of_ads));
                //Shrink the emphasis text by a fifth
                TextView emphasis = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Emphasis);
                // getTextSize is in pixels, so the size is set back with COMPLEX_UNIT_PX; for
                // example, 40 px becomes 40 - 8 = 32 px.
                final float textSize = emphasis.getTextSize();
                emphasis.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - textSize/5.f);
                setMessage(slide, context.getString(R.string.preview_restriction_info_message_full_focus));
                break;
        }
        return slide;
    }

    /**
     * Rebuilds the whole pager: clears the adapter, builds fresh standard and intro slides, then
     * decides from the restriction state what the intro slide and positive button say. Only then
     * are the adapter and indicator attached; standard slides follow the intro slide only if
     * showStandardSlides stays true.
     */
    private void showSlides() {
        //Remove existing slides from pager
        mSlidePagerAdapter.removeAllSlides();

        //Inflate standard slides
        mStandardSlides = getStandardSlides();

        //Set default button styles
        setPositiveButtonTextColor(SlideColorSet.BLUE.getBackgroundResId());
        // The intro slide is blue, so the button starts blue until a page change recolours it.
        setButtonBackgrounds(SlideColorSet.BLUE.getButtonBackgroundResId());

        //Inflate intro slide & set field values
        mIntroSlide = inflateSlideView();

        final TextView title = (TextView) mIntroSlide.findViewById(R.id.PreviewRestrictionSlide_Title);
        // Only the intro title switches to the regular typeface; every other slide text keeps the
        // thin one from inflateSlideView.
        title.setTypeface(mRobotoRegular);

        mIntroSlide.setTag(SlideColorSet.BLUE);
        setBackgroundColor(mIntroSlide, SlideColorSet.BLUE);
        setInnerCircleColor(mIntroSlide, SlideColorSet.BLUE.getForegroundResId());

        //Get restriction manager instance
        PreviewRestrictionManager restrictionManager = getRestrictionManager();

        //Check if the guide has been restricted, and whether or not the slides need to be shown
        boolean showStandardSlides = true;

        // A running download forces the position-in-POI-list layout regardless of the manager's
        // mode, and a null mode is treated the same way.
        PreviewRestrictionMode mode = mDownloadInProgress ? PreviewRestrictionMode.BY_POSITION_IN_POI_LIST : restrictionManager.getRestrictionMode();
        if (mode == null) {
            mode = PreviewRestrictionMode.BY_POSITION_IN_POI_LIST;
        }

        switch (mode) {
            case BY_HOURS_SINCE_GUIDE_DOWNLOAD:
                Bundle restrictionMetaData = restrictionManager.getMetaDataBundle();
                boolean isRestricted;
                // If the restriction data cannot be read, the error is logged and reported and the
                // main activity restarted. The early return leaves the pager without an adapter.
                try {
                    isRestricted = restrictionManager.isGuideRestricted();
                } catch (MissingPreviewRestrictionInformationException ex) {
                    TwLog.e(getClass(), "Failed to load preview restrictions!", ex);
                    CrashLogger.getInstance().logException(ex);
                    MainActivity.restartMainActivity(getActivity());
                    return;
                }
                // Standard slides are left out only for an unexpired preview without forced
                // upgrade options, and then the button just closes the screen.
                showStandardSlides = mForceShowUpgradeOptions || isRestricted;
                if (!showStandardSlides) {
                    long timeout = RestrictionByHoursSinceGuideDownloadHandler.getRestrictionTimeout(restrictionMetaData);
                    TimeUnit timeUnit = RestrictionByHoursSinceGuideDownloadHandler.getRestrictionTimeUnit();

                    // The configured timeout is converted to seconds for the duration text; for
                    // example, a timeout of 48 in HOURS gives 172800 seconds.
                    final long timeoutInSecond = TimeUnit.SECONDS.convert(timeout, timeUnit);
                    setButtonAction(mPositive, Action.CLOSE);
                    setPositiveButtonText(getString(R.string.preview_restriction_info_button_explore));
                    showPositiveButtonProgress(false);
                    setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_time_to_explore, mGuide.getName(), DecorationHelper.getDurationText(getResources(), timeoutInSecond, false, true)));
                } else {
                    setButtonAction(mPositive, Action.PURCHASE);
                    setPositiveButtonText(getString(R.string.coverflow_upgrade));
                    setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_travel_the_world));
                    // The spinner is shown exactly when the coupon check starts; the callbacks of
                    // that check or of the price fetch that follows hide it.
                    if (mInAppPurchasesEnabled) checkHasValid();
                    showPositiveButtonProgress(mInAppPurchasesEnabled);
                }

                showEmphasis(mIntroSlide, true);
                // Title and emphasis follow the real restriction state even when upgrade options
                // are forced, so a forced screen can still show a running countdown.
                if (isRestricted) {
                    setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_preview_expired));
                    setEmphasis(mIntroSlide, "00:00:00"); //NON-NLS
                } else {
                    setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
                    final long remainingTime = RestrictionByHoursSinceGuideDownloadHandler.getRemainingTime(restrictionMetaData);
                    // Ticks once per second, and each tick rewrites the intro slide's emphasis
                    // with the remaining time.
                    mCountDownTimer = new RestrictionCountdownTimer(remainingTime, 1000);
                    mCountDownTimer.start();
                }
                break;
            // In this mode the emphasis line is hidden and the standard slides are always
            // appended, because showStandardSlides keeps its initial true.
            case BY_POSITION_IN_POI_LIST:
                setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
                setMessage(mIntroSlide,  getString(R.string.preview_restriction_info_by_position_in_poi_list_slide_1));
                showEmphasis(mIntroSlide, false);

                // During a download the screen cannot be left: close is hidden, and the positive
                // button shows a spinner and does nothing until setDownloadInProgress(false) is
                // called.
                if (mDownloadInProgress) {
                    mClose.setVisibility(View.GONE);
                    setPositiveButtonText(getString(R.string.common_loading_data));
                    showPositiveButtonProgress(true);
                    setButtonAction(mPositive, Action.NONE);
                } else {
                    boolean isGuideRestricted;
                    try {
                        isGuideRestricted = restrictionManager.isGuideRestricted();
                    } catch (MissingPreviewRestrictionInformationException ex) {
                        TwLog.e(getClass(), "Failed to load preview restrictions!", ex);
                        CrashLogger.getInstance().logException(ex);
                        MainActivity.restartMainActivity(getActivity());
                        return;
                    }
                    // Forced upgrade options make the positive button a purchase button even when
                    // the guide itself is not restricted.
                    isRestricted = mForceShowUpgradeOptions || isGuideRestricted;
                    mClose.setVisibility(View.VISIBLE);

                    if (isRestricted) {
                        setButtonAction(mPositive, Action.PURCHASE);
                        setPositiveButtonText(getString(R.string.coverflow_upgrade));
                        if (mInAppPurchasesEnabled) checkHasValid();
                        showPositiveButtonProgress(mInAppPurchasesEnabled);
                    } else {
                        setButtonAction(mPositive, Action.CLOSE);
                        setPositiveButtonText(getString(R.string.dialog_ok));
                        showPositiveButtonProgress(false);
                    }
                }
                break;
            default:
                break;
        }

        //Add intro slide to the pager
        mSlidePagerAdapter.addSlide(mIntroSlide);
        if (showStandardSlides) {
            for (View slide : mStandardSlides) {
                mSlidePagerAdapter.addSlide(slide);
            }
        }

        //Set pager adapter
        mSlidePager.setAdapter(mSlidePagerAdapter);

        //Set pager indicator
        mSlidePageIndicator.setViewPager(mSlidePager);
        mSlidePageIndicator.setOnPageChangeListener(this);

        // Restores the pager position passed in the arguments; 0 is skipped because the pager
        // already starts on the first slide.
        final int currentItem = (getArguments() != null) ? getArguments().getInt(KEY_SLIDE_PAGER_CURRENT_ITEM) : 0;
        if (currentItem != 0) {
            mSlidePageIndicator.setCurrentItem(currentItem);
        }

        // A lone intro slide, as in the unexpired hours mode, needs neither the page indicator nor
        // the swipe prompt.
        if (mSlidePagerAdapter.getCount() > 1) {
            showPageIndicator(true);
        } else {
            showPageIndicator(false);
        }
        mSlidePagerAdapter.notifyDataSetChanged();
    }

    private PreviewRestrictionManager getRestrictionManager() {
        return PreviewRestrictionManager.getInstance();
    }

    private View inflateSlideView() {
        // All three text views get the thin typeface, and callers override it where needed.
        View result = getActivity().getLayoutInflater().inflate(R.layout.preview_restriction_info_slide, null);

        TextView title = (TextView) result.findViewById(R.id.PreviewRestrictionSlide_Title);
        title.setTypeface(mRobotoThin);

        TextView emphasis = (TextView) result.findViewById(R.id.PreviewRestrictionSlide_Emphasis);
        emphasis.setTypeface(mRobotoThin);

        TextView message = (TextView) result.findViewById(R.id.PreviewRestrictionSlide_Message);
        message.setTypeface(mRobotoThin);

        return result;
    }

    private void showButton(View button, boolean visible) {
        button.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * onClick reads this tag, so changing the label without changing the tag keeps the old
     * behaviour.
     */
    private void setButtonAction(View button, Action action) {
        button.setTag(action);
    }

    private static void setBackgroundColor(View slide, SlideColorSet colorSet) {
        slide.setBackgroundColor(ContextCompat.getColor(slide.getContext(), colorSet.getBackgroundResId()));
    }

    private static void setTitle(View slide, String titleText) {
        final TextView titleView = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Title);
        titleView.setText(titleText);
    }

    private static void setEmphasis(View slide, String emphasisText) {
        final TextView emphasisView = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Emphasis);
        emphasisView.setText(emphasisText);
    }

    private static void showEmphasis(View slide, boolean visible) {
        slide.findViewById(R.id.PreviewRestrictionSlide_Emphasis).setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    private static void setMessage(View slide, String messageText) {
        TextView messageView = (TextView) slide.findViewById(R.id.PreviewRestrictionSlide_Message);
        messageView.setText(messageText);
    }

    private void showSwipePrompt(boolean visible) {
        mSwipeIndicator.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    private void showPageIndicator(boolean visible) {
        mSlidePageIndicator.setVisibility((visible) ? View.VISIBLE : View.GONE);
        showSwipePrompt(visible);
    }

    private void setButtonBackgrounds(int backgroundResId) {
        mPositive.setBackgroundResource(backgroundResId);
    }

    private void setPositiveButtonText(final String text) {
        final TextView positiveText = (TextView) mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Text);
        positiveText.setText(text);
    }

    private void setPositiveButtonTextColor(int colorResourceId) {
        final TextView positiveText = (TextView) mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Text);
        positiveText.setTextColor(ContextCompat.getColor(getActivity(), colorResourceId));
    }

    private void showPositiveButtonProgress(boolean show) {
        final View progress = mPositive.findViewById(R.id.PreviewRestrictionInfoFragment_Button_Purchase_Progress);
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private static void setInnerCircleColor(View slide, int colorResId) {
        View innerCircle = slide.findViewById(R.id.PreviewRestrictionSlide_InnerCircle);
        // mutate() gives this view its own drawable state, so recolouring one slide's circle does
        // not recolour other views drawn from the same resource.
        GradientDrawable background = (GradientDrawable) innerCircle.getBackground().mutate();
        background.setColor(ContextCompat.getColor(slide.getContext(), colorResId));
    }

    /**
     * The base class handles the click first, and then the view's Action tag decides what happens.
     * PURCHASE opens the purchase screen for this guide and closes this one at once.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Action action = (Action) v.getTag();
        switch (action) {
            case PURCHASE:
                getActivity().startActivity(PurchaseActivity.newPurchaseIntent(mGuide, null, getActivity()));
                close();
                break;
            case CLOSE:
                close();
                break;
            case NONE:
                // No-op
                break;
        }
    }

    /**
     * Inside a ContainerDialogFragment only that dialog is dismissed; otherwise the hosting
     * activity finishes.
     */
    private void close() {
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof ContainerDialogFragment) {
            ((ContainerDialogFragment)parent).dismiss();
        } else {
            getActivity().finish();
        }
    }

    /**
     * Only a message value of 6 reacts, opening the coverflow screen for this guide and closing
     * this one; any other value leaves the screen as it is.
     */
    @Override
    public void refreshAfterPurchase(final Bundle args) {
        if (args.getInt("GuideBillingRefreshAfterPurchase_Message") == 6) {
            startActivity(ActivityHelper.createCoverflowIntent(this, mGuide));
            close();
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.preview_restriction_info_fragment;
    }

    /**
     * Every price request, retries included, is followed by dismissing the waiting dialog.
     */
    @Override
    public void updateInAppPurchaseInformation(List<String> productInformationRequests) {
        super.updateInAppPurchaseInformation(productInformationRequests);

        dismissWaitingDialog();
    }

    /**
     * Ignored once the view is destroyed (mPositive is null) or when in-app purchases are off. A
     * non-empty list puts the first product's price on the button. An empty list is re-requested
     * until the retry counter exceeds the limit, after which only the spinner is hidden.
     */
    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppPurchaseInformation) {
        super.onInAppInformationRetrieved(inAppPurchaseInformation);
        if (mPositive != null && mInAppPurchasesEnabled) {
            if (inAppPurchaseInformation != null && (!inAppPurchaseInformation.isEmpty() || mPriceFetchRetryCount > PRICE_FETCH_RETRY_LIMIT)) {
                showPositiveButtonProgress(false);
                if (!inAppPurchaseInformation.isEmpty()) {
                    setPositiveButtonText(getString(R.string.preview_restriction_info_button_upgrade_price,
                            inAppPurchaseInformation.get(0).getPrice()));
                }
            } else {
                mPriceFetchRetryCount++;
                final List<String> request = new ArrayList<>();
                request.add(mGuide.getInAppProductId());
                updateInAppPurchaseInformation(request);
            }
        }
    }

    /**
     * The coupon request and the countdown are stopped before the views they update are nulled.
     * The view references are then dropped so the destroyed view hierarchy is not held by the
     * fragment.
     */
    @Override
    public void onDestroyView() {
        if (mAsyncTaskFuture != null) {
            mAsyncTaskFuture.cancel(true);
            mAsyncTaskFuture = null;
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        mSlidePager = null;
        mSlidePageIndicator = null;
        mSlidePagerAdapter.cleanUp();
        mSlidePagerAdapter = null;
        mStandardSlides.clear();
        mStandardSlides = null;
        mPositive = null;
        mClose = null;
        mSwipeIndicator = null;
        mIntroSlide = null;

        super.onDestroyView();
    }

    /**
     * The typefaces survive view recreation and are released only with the fragment.
     */
    @Override
    public void onDestroy() {
        mRobotoRegular = null;
        mRobotoThin = null;

        super.onDestroy();
    }

    /**
     * Must be called once the view exists, because it writes to mIntroSlide, mClose and mPositive.
     * It repeats the position-in-POI-list setup. When the download ends, the button offers a
     * purchase only if upgrade options were forced, without asking the restriction manager again.
     */
    public void setDownloadInProgress(final boolean downloadInProgress) {
        mDownloadInProgress = downloadInProgress;

        setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_free_preview));
        setMessage(mIntroSlide,  getString(R.string.preview_restriction_info_by_position_in_poi_list_slide_1));
        showEmphasis(mIntroSlide, false);

        if (mDownloadInProgress) {
            mClose.setVisibility(View.GONE);
            setPositiveButtonText(getString(R.string.common_loading_data));
            showPositiveButtonProgress(true);
            setButtonAction(mPositive, Action.NONE);
        } else {
            mClose.setVisibility(View.VISIBLE);
            if (mForceShowUpgradeOptions) {
                setButtonAction(mPositive, Action.PURCHASE);
                setPositiveButtonText(getString(R.string.coverflow_upgrade));
                if (mInAppPurchasesEnabled) checkHasValid();
                showPositiveButtonProgress(mInAppPurchasesEnabled);
            } else {
                setButtonAction(mPositive, Action.CLOSE);
                setPositiveButtonText(getString(R.string.dialog_ok));
                showPositiveButtonProgress(false);
            }
        }
    }

    /*Asynchronous stuff: start*/

    private void checkHasValid() {
        // Asks the server whether a valid coupon exists for the guide's location and in-app
        // product. The listener then either labels the button as free or falls back to the store
        // price.
        CouponRequest request = new CouponRequest(getActivity(), getLanguage(), CouponRequest.CouponRequestType.HAS_VALID,
                mGuide.getLocationId(), mGuide.getInAppProductId(), null);
        mAsyncTaskFuture = getAsyncWithFuture(request, new PreviewRestrictionInfoFragment.CouponRequestListener());
    }

    /**
     * Every outcome except an OK response ends in fetchGuidePrice. Each callback posts its work to
     * the UI thread because it changes views.
     */
    private class CouponRequestListener implements ConnectionListener<CouponResponse> {
        @Override
        public void onStart(final Request<CouponResponse> request) {
            // Do nothing
        }

        @Override
        public void onCancel(final Request<CouponResponse> request) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchGuidePrice();
                }
            });
        }

        @Override
        public void onError(final Request<CouponResponse> request, final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fetchGuidePrice();
                }
            });
        }

        @Override
        public void onFinish(final Request<CouponResponse> request, final CouponResponse response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A missing response, or one whose API status is not OK, is treated like an
                    // error.
                    if (response != null && response.isApiStatusOK()) {
                        // A valid coupon exists, so the upgrade is shown as free
                        setPositiveButtonText(getString(R.string.coverflow_upgrade) + " (" + getString(R.string.data_mgmt_upgrade_button_free_price) + ")");
                        showPositiveButtonProgress(false);
                    } else {
                        // Fall back to fetching the guide price
                        if (isAdded()) {
                            fetchGuidePrice();
                        }
                    }
                }
            });
        }
    }

    /**
     * Requests information for the guide's single in-app product id; the answer arrives in
     * onInAppInformationRetrieved.
     */
    private void fetchGuidePrice() {
        final List<String> request = new ArrayList<>();
        request.add(mGuide.getInAppProductId());
        updateInAppPurchaseInformation(request);
    }

    /*Asynchronous stuff: end*/

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        //No-op
    }

    /**
     * Every slide gets a SlideColorSet tag in showSlides or decorateStandardSlide, and this cast
     * relies on it. For example, selecting position 1 (the red slide) turns the button text brick
     * red and its background to the brick-red highlight.
     */
    @Override
    public void onPageSelected(final int position) {
        final View slide = mSlidePagerAdapter.getSlide(position);
        //Change color of purchase button text to slide color
        SlideColorSet colorSet = (SlideColorSet) slide.getTag();
        setPositiveButtonTextColor(colorSet.getBackgroundResId());

        //Only display swipe prompt on first slide & only if there are multiple slides
        showSwipePrompt((position == 0 && (mSlidePagerAdapter.getCount() > 1)));

        //Set button background to highlight color depending on slide
        setButtonBackgrounds(colorSet.getButtonBackgroundResId());
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        //No-op
    }

    /**
     * Drives the countdown on the intro slide, and when time runs out switches the screen to the
     * expired state that showSlides would have built.
     */
    private class RestrictionCountdownTimer extends CountDownTimer {

        public RestrictionCountdownTimer(final long millisInFuture, final long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // Slide 0 is the intro slide, so this updates the same view as mIntroSlide.
            setEmphasis(mSlidePagerAdapter.getSlide(0), StringUtils.getTimeString(millisUntilFinished));
        }

        /**
         * The button text goes back to blue to match the intro slide, which until now was the only
         * slide. The standard slides are appended only if the pager still holds just that one
         * slide, so they are never added twice.
         */
        @Override
        public void onFinish() {
            setTitle(mIntroSlide, getString(R.string.preview_restriction_info_title_preview_expired));
            setEmphasis(mIntroSlide, "00:00:00"); //NON-NLS
            setButtonAction(mPositive, Action.PURCHASE);
            setPositiveButtonText(getString(R.string.coverflow_upgrade));
            setPositiveButtonTextColor(SlideColorSet.BLUE.getBackgroundResId());
            setMessage(mIntroSlide, getString(R.string.preview_restriction_info_message_travel_the_world));
            if (mInAppPurchasesEnabled) checkHasValid();
            showPositiveButtonProgress(mInAppPurchasesEnabled);

            //Check if standard slides were already added & add if necessary
            if (mSlidePagerAdapter.getCount() == 1) {
                for (View slide : mStandardSlides) {
                    mSlidePagerAdapter.addSlide(slide);
                }
            }
            mSlidePagerAdapter.notifyDataSetChanged();

            //Now display the page indicator and swipe prompt, as there are more slides now
            showPageIndicator(true);
        }
    }
}
