/*
 * Shows a full-width booking card that lets the user pick check-in and check-out dates and then
 * opens the provider's search URL in an external activity. Price text, colours and logo are worked
 * out on the first bind and cached in fields, while the dates are read from and written back to
 * user shared preferences. Each bind resolves the date fields, tags their selectors with Date
 * objects and installs one click listener shared by the date fields and the search controls. A
 * date click records which field opened the picker, and the shared date-set listener uses that id
 * to update the pair so that check-out stays after check-in.
 */
package com.garsavex.sscdisplay;

import android.app.DatePickerDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.AccommodationBookingHelper;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.models.AccommodationBookingProvider;
import com.garsavex.models.DeviceInfo;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Defines a booking form card for searching accommodations from a booking provider.
 */
public class SscAccommodationBookingFormItem extends SscDisplayItem<SscAccommodationBookingFormItem.SscAccommodationBookingFormItemHolder> {
    /**
     * Label passed into the formatted booking URL.
     */
    private static final String BOOKING_URL_LABEL_CHAPTER = "CHAPTER";

    /**
     * Shared by the click listener, which loads a selector's Date to seed the picker, and the
     * date-set listener, which builds the chosen date; set(year, month, day) keeps the time of day
     * left by the earlier setTime.
     */
    private final Calendar mCalendar = GregorianCalendar.getInstance();

    private AccommodationBookingProvider mProvider;
    private double mFromPrice;
    private String mCurrencyCode;
    private int mGuideId;
    private String mUrl;

    private DateFormat mDateFormat;
    /**
     * View id of the date field whose click last opened a picker, or 0; the date-set listener
     * switches on it.
     */
    private int mClickedDateFieldId;
    /**
     * This field and the three below are filled on first bind; null or 0 means not yet computed,
     * so a helper result of 0 is fetched again on every bind.
     */
    private String mFromPriceFormatted;
    private int mBackgroundColor;
    private int mAccentColor;
    private int mLogoResId;

    public SscAccommodationBookingFormItem(AccommodationBookingProvider provider, double fromPrice, int guideId, String currencyCode, String url) {
        // No chapter stands behind this card, so null goes to the base class.
        super(null, 0);

        mProvider = provider;
        mFromPrice = fromPrice;
        mGuideId = guideId;
        mCurrencyCode = currencyCode;
        mUrl = url;
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_accommodation_booking_form_card;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View v) {
        return new SscAccommodationBookingFormItemHolder(v);
    }

    @Override
    public void onBindViewHolder(final SscAccommodationBookingFormItemHolder holder) {
        // The application context serves strings, formats and helpers; dialogs and activities in
        // onClick use the clicked view's own context instead.
        Context appContext = holder.itemView.getContext().getApplicationContext();

        if (mDateFormat == null) {
            mDateFormat = android.text.format.DateFormat.getMediumDateFormat(appContext);
        }
        if (mFromPriceFormatted == null) {
            mFromPriceFormatted = AccommodationBookingHelper.getFormattedPrice(mFromPrice, mCurrencyCode, appContext, true);
        }
        if (mBackgroundColor == 0) {
            mBackgroundColor = AccommodationBookingHelper.getBackgroundColor(mProvider, appContext);
        }
        if (mAccentColor == 0) {
            mAccentColor = AccommodationBookingHelper.getAccentColor(mProvider, appContext);
        }
        if (mLogoResId == 0) {
            mLogoResId = AccommodationBookingHelper.getLightLogoResId(mProvider);
        }

        // A layout with a combined title line puts the price inside it; otherwise the separate
        // teaser is shown only when a formatted price exists.
        if (holder.mTitleAndTeaser != null) {
            if (!TextUtils.isEmpty(mFromPriceFormatted)) {
                holder.mTitleAndTeaser.setText(appContext.getString(R.string.accommodation_booking_form_card_title_and_teaser, mFromPriceFormatted));
            } else {
                holder.mTitleAndTeaser.setText(R.string.accommodation_booking_form_card_title);
            }
        } else {
            if (!TextUtils.isEmpty(mFromPriceFormatted)) {
                holder.mTeaser.setText(appContext.getString(R.string.accommodation_booking_price_teaser, mFromPriceFormatted));
                holder.mTeaser.setVisibility(View.VISIBLE);
            } else {
                holder.mTeaser.setVisibility(View.GONE);
            }
        }

        // Optional views are null-checked because findViewById returns null when the inflated
        // layout lacks them.
        if (holder.mCallToActionContainer != null) {
            holder.mCallToActionContainer.setBackgroundColor(mAccentColor);
        }
        holder.mContentContainer.setBackgroundColor(mBackgroundColor);

        if (holder.mCheckInDateIcon != null) {
            holder.mCheckInDateIcon.setColorFilter(mAccentColor);
        }

        if (holder.mCheckOutDateIcon != null) {
            holder.mCheckOutDateIcon.setColorFilter(mAccentColor);
        }

        UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

        long now = System.currentTimeMillis();

        // A stored 0 means no saved check-in, so today is used.
        long preferredCheckInDate = preferences.getPreferredAccommodationBookingCheckInDate();
        if (preferredCheckInDate == 0) {
            preferredCheckInDate = now;
        }
        // Dates are compared as whole UTC days since the epoch, ignoring time of day; a stored
        // check-in before today falls back to now, and clearing the preference keeps it from being
        // reused.
        if (TimeUnit.DAYS.convert(preferredCheckInDate, TimeUnit.MILLISECONDS) < TimeUnit.DAYS.convert(now, TimeUnit.MILLISECONDS)) { // If the previous date had been selected in the past
            preferredCheckInDate = now;
            preferences.setPreferredAccommodationBookingCheckInDate(0);
        }

        long preferredCheckOutDate = preferences.getPreferredAccommodationBookingCheckOutDate();
        if (preferredCheckOutDate == 0) {
            // Default stay is one night: a check-in at day 19000 plus some hours gives a check-out
            // at the same hour on day 19001.
            preferredCheckOutDate = preferredCheckInDate + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
        }
        // A stored check-out on or before the check-in day is replaced by the following day, and
        // the stale preference is cleared.
        if (TimeUnit.DAYS.convert(preferredCheckOutDate, TimeUnit.MILLISECONDS) <= TimeUnit.DAYS.convert(preferredCheckInDate, TimeUnit.MILLISECONDS)) { // If the check-out date isn't after the check-in date
            preferredCheckOutDate = preferredCheckInDate + TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
            preferences.setPreferredAccommodationBookingCheckOutDate(0);
        }

        Date checkInDate = new Date(preferredCheckInDate);
        Date checkOutDate = new Date(preferredCheckOutDate);

        holder.mCheckInDateValue.setText(mDateFormat.format(checkInDate));
        holder.mCheckOutDateValue.setText(mDateFormat.format(checkOutDate));

        // A layout may wrap each date in a container; if present it becomes the tap target,
        // otherwise the value text itself is.
        final View checkInDateSelector;
        final View checkOutDateSelector;
        if (holder.mCheckInDateContainer != null) {
            checkInDateSelector = holder.mCheckInDateContainer;
        } else {
            checkInDateSelector = holder.mCheckInDateValue;
        }
        if (holder.mCheckOutDateContainer != null) {
            checkOutDateSelector = holder.mCheckOutDateContainer;
        } else {
            checkOutDateSelector = holder.mCheckOutDateValue;
        }

        // The tags hold the dates the picker dialogs open with
        checkInDateSelector.setTag(checkInDate);
        checkOutDateSelector.setTag(checkOutDate);

        // Without a logo resource the logo view is hidden, so no stale image from a recycled
        // holder remains.
        if (mLogoResId != 0) {
            holder.mProviderLogo.setImageResource(mLogoResId);
            holder.mProviderLogo.setVisibility(View.VISIBLE);
        } else {
            holder.mProviderLogo.setVisibility(View.GONE);
        }

        // Runs when the user confirms a picker; mClickedDateFieldId, set in onClick, tells which
        // field the new date belongs to.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                mCalendar.set(year, monthOfYear, dayOfMonth);
                Date date = mCalendar.getTime();
                long time = date.getTime();

                // Resolved the same way as at bind time, so the tags updated here are the ones
                // onClick reads next.
                final View checkInDateSelector;
                final View checkOutDateSelector;
                if (holder.mCheckInDateContainer != null) {
                    checkInDateSelector = holder.mCheckInDateContainer;
                } else {
                    checkInDateSelector = holder.mCheckInDateValue;
                }
                if (holder.mCheckOutDateContainer != null) {
                    checkOutDateSelector = holder.mCheckOutDateContainer;
                } else {
                    checkOutDateSelector = holder.mCheckOutDateValue;
                }

                // The chosen date as whole UTC days, compared with the other stored date below.
                long selectedDateDays = TimeUnit.DAYS.convert(time, TimeUnit.MILLISECONDS);

                switch (mClickedDateFieldId) {
                    case R.id.accommodation_booking_form_card_check_in_container:
                    case R.id.accommodation_booking_form_card_check_in_date_value: {
                        // Read before the new check-in is saved; a stored 0 converts to 0 days and
                        // counts as unset.
                        long checkOutDays = TimeUnit.DAYS.convert(preferences.getPreferredAccommodationBookingCheckOutDate(), TimeUnit.MILLISECONDS);

                        preferences.setPreferredAccommodationBookingCheckInDate(time);

                        holder.mCheckInDateValue.setText(mDateFormat.format(date));
                        checkInDateSelector.setTag(date);

                        // Example: picking check-in on day 100 while check-out is stored on day
                        // 100 or earlier moves check-out to day 101 and saves it.
                        if (checkOutDays == 0 || checkOutDays <= selectedDateDays) { // end date not set or invalid
                            time += TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS); // select next day by default
                            date = new Date(time);

                            holder.mCheckOutDateValue.setText(mDateFormat.format(date));
                            checkOutDateSelector.setTag(date);
                            preferences.setPreferredAccommodationBookingCheckOutDate(time);
                        }
                        break;
                    }
                    case R.id.accommodation_booking_form_card_check_out_container:
                    case R.id.accommodation_booking_form_card_check_out_date_value: {
                        // Mirror of the check-in case: the stored check-in is read before the new
                        // check-out is saved.
                        long checkInDays = TimeUnit.DAYS.convert(preferences.getPreferredAccommodationBookingCheckInDate(), TimeUnit.MILLISECONDS);

                        preferences.setPreferredAccommodationBookingCheckOutDate(time);

                        holder.mCheckOutDateValue.setText(mDateFormat.format(date));
                        checkOutDateSelector.setTag(date);

                        // Example: picking check-out on day 100 while check-in is stored on day
                        // 100 or later moves check-in back to day 99 and saves it.
                        if (checkInDays == 0 || checkInDays >= selectedDateDays) { // start date not set or invalid
                            time -= TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS); // select previous day by default
                            date = new Date(time);

                            holder.mCheckInDateValue.setText(mDateFormat.format(date));
                            checkInDateSelector.setTag(date);
                            preferences.setPreferredAccommodationBookingCheckInDate(time);
                        }
                        break;
                    }
                }
            }
        };

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                // Reset first so that a search click leaves no stale id; it is set after show()
                // because onDateSet runs only later, when the user confirms.
                mClickedDateFieldId = 0;

                switch (v.getId()) {
                    case R.id.accommodation_booking_form_card_check_in_container:
                    case R.id.accommodation_booking_form_card_check_in_date_value: {
                        // The tag, set at bind or by the date-set listener, must be a Date; it
                        // gives the picker its starting day.
                        mCalendar.setTime((Date) v.getTag());

                        DatePickerDialog dialog = new DatePickerDialog(
                                context,
                                dateSetListener,
                                mCalendar.get(Calendar.YEAR),
                                mCalendar.get(Calendar.MONTH),
                                mCalendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Truncating to whole days and back gives the start of the current UTC
                        // day, so today stays selectable.
                        dialog.getDatePicker().setMinDate(TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS), TimeUnit.DAYS));
                        dialog.show();

                        mClickedDateFieldId = v.getId();
                        break;
                    }
                    case R.id.accommodation_booking_form_card_check_out_container:
                    case R.id.accommodation_booking_form_card_check_out_date_value: {
                        mCalendar.setTime((Date) v.getTag());

                        DatePickerDialog dialog = new DatePickerDialog(
                                context,
                                dateSetListener,
                                mCalendar.get(Calendar.YEAR),
                                mCalendar.get(Calendar.MONTH),
                                mCalendar.get(Calendar.DAY_OF_MONTH)
                        );
                        // Adding one day after truncation makes tomorrow the earliest check-out;
                        // with now on day 19000 the minimum is the start of day 19001.
                        dialog.getDatePicker().setMinDate(TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS) + 1, TimeUnit.DAYS));
                        dialog.show();

                        mClickedDateFieldId = v.getId();
                        break;
                    }
                    case R.id.accommodation_booking_form_card_search_button:
                    case R.id.accommodation_booking_form_card_search_selector:
                        // Logged before the external page opens, with null as the first argument.
                        AnalyticsManager.getInstance().logHotelBookingClicked(null, DataController.getInstance().getCurrentGuide());

                        // The stored URL is formatted with the CHAPTER label and the guide id,
                        // then opened through an external URL intent.
                        context.startActivity(ActivityHelper.createExternalUrlIntent(
                                AccommodationBookingHelper.getFormattedBookingUrl(
                                        mUrl,
                                        BOOKING_URL_LABEL_CHAPTER,
                                        mGuideId,
                                        appContext
                                )
                        ));
                        break;
                }
            }
        };

        // The search button is tinted with the accent colour; both search controls share the
        // listener and are told apart by id in onClick.
        if (holder.mSearchButton != null) {
            ViewHelper.setSelectorBackgroundColor(holder.mSearchButton, mAccentColor);
            holder.mSearchButton.setOnClickListener(clickListener);
        }
        if (holder.mSearchSelector != null) {
            holder.mSearchSelector.setOnClickListener(clickListener);
        }

        // Set on every bind, replacing listeners left on a recycled holder, so each one captures
        // this bind's holder.
        checkInDateSelector.setOnClickListener(clickListener);
        checkOutDateSelector.setOnClickListener(clickListener);
    }

    @Override
    public boolean isEnabled() {
        // Returns false; taps are handled by the listeners set in onBindViewHolder.
        return false;
    }

    @Override
    public boolean isHeader() {
        // Treated as a header only on phones.
        return DeviceInfo.getFormFactor() == FormFactor.PHONE;
    }

    @Override
    public int getSpanCount(int maxSpanCount) {
        // Takes every available column.
        return maxSpanCount;
    }

    protected final static class SscAccommodationBookingFormItemHolder extends RecyclerView.ViewHolder {

        /**
         * The content container, both date values and the provider logo are used without null
         * checks on bind, so each layout for this card must contain them; the remaining views are
         * optional.
         */
        private View mContentContainer;
        private View mCallToActionContainer;

        private TextView mTeaser;
        private TextView mTitleAndTeaser;
        private View mCheckInDateContainer;
        private TextView mCheckInDateValue;
        private ImageView mCheckInDateIcon;
        private View mCheckOutDateContainer;
        private TextView mCheckOutDateValue;
        private ImageView mCheckOutDateIcon;
        private ImageView mProviderLogo;
        private View mSearchSelector;
        private View mSearchButton;

        public SscAccommodationBookingFormItemHolder(View v) {
            super(v);

            mContentContainer = v.findViewById(R.id.accommodation_booking_form_card_content_container);
            mCallToActionContainer = v.findViewById(R.id.accommodation_call_to_action_container);

            mTeaser = (TextView) v.findViewById(R.id.accommodation_booking_form_card_teaser);
            mTitleAndTeaser = (TextView) v.findViewById(R.id.accommodation_booking_form_card_title_and_teaser);
            mCheckInDateContainer = v.findViewById(R.id.accommodation_booking_form_card_check_in_container);
            mCheckInDateValue = (TextView) v.findViewById(R.id.accommodation_booking_form_card_check_in_date_value);
            mCheckInDateIcon = (ImageView) v.findViewById(R.id.accommodation_booking_form_card_check_out_date_icon);
            mCheckOutDateContainer = v.findViewById(R.id.accommodation_booking_form_card_check_out_container);
            mCheckOutDateValue = (TextView) v.findViewById(R.id.accommodation_booking_form_card_check_out_date_value);
            mCheckOutDateIcon = (ImageView) v.findViewById(R.id.accommodation_booking_form_card_check_in_date_icon);
            mProviderLogo = (ImageView) v.findViewById(R.id.accommodation_booking_form_card_provider_logo);
            mSearchSelector = v.findViewById(R.id.accommodation_booking_form_card_search_selector);
            mSearchButton = v.findViewById(R.id.accommodation_booking_form_card_search_button);
        }

    }
}
