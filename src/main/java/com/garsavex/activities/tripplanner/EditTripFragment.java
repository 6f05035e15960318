/*
 * Edits the name, color and start/end dates of an existing trip list, or gathers the same values
 * for a new one, then saves on a background task and closes. onCreate takes the color and dates
 * from saved state first, then from the passed PlaceList, and otherwise uses the color argument.
 * The name field is filled from the list only on a fresh start. onCreateView adds one round swatch
 * per trip color, each tagged with its color, and updateColors redraws all of them, ringing the
 * chosen one. Date picks keep the start from falling after the end. save checks the name, converts
 * dates to seconds and starts an update or create task, then finishes without waiting for it.
 */
package com.garsavex.activities.tripplanner;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.PlaceListDataType;
import com.garsavex.models.PlaceListType;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * Edits the name, color and dates of a trip, or creates a new trip when no {@link PlaceList} is
 * passed. An empty name falls back to the passed fallback name.
 */
public class EditTripFragment extends AbstractFragment {

    /**
     * These keys serve both newIntent forms. KEY_COLOR also names the color in saved instance
     * state.
     */
    private static final String KEY_PLACE_LIST = "PLACE_LIST";
    private static final String KEY_FALLBACK_NAME = "FALLBACK_NAME";
    private static final String KEY_COLOR = "COLOR";
    private static final String KEY_GUIDE = "KEY_GUIDE";
    private static final String KEY_USER_ID = "USER_ID";
    private static final String STATE_START_DATE = "STATE_START_DATE";
    private static final String STATE_END_DATE = "STATE_END_DATE";

    private PlaceList mPlaceList;
    private String mFallbackName;
    private Guide mGuide;
    private long mUserId;
    private int mColor;
    private Date mStartDate;
    private Date mEndDate;

    private EditText mNameInput;
    private LinearLayout mColorContainer;
    private Button mStartDateButton;
    private Button mEndDateButton;

    /**
     * Edit form: only the list and the fallback name are passed. The color comes from the list,
     * and save uses neither the guide nor the user id in this case.
     */
    public static Intent newIntent(PlaceList placeList, String fallbackName,
                                   Class<? extends Activity> activityClass, Context context) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(KEY_PLACE_LIST, placeList);
        intent.putExtra(KEY_FALLBACK_NAME, fallbackName);
        return intent;
    }

    /**
     * Create form: no PlaceList is passed, so onCreate takes the color from KEY_COLOR and save
     * creates a list for this guide and user id.
     */
    public static Intent newIntent(String placeListName, int color, Guide guide, long userId,
                                   Class<? extends Activity> activityClass, Context context) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(KEY_FALLBACK_NAME, placeListName);
        intent.putExtra(KEY_COLOR, color);
        intent.putExtra(KEY_GUIDE, guide);
        intent.putExtra(KEY_USER_ID, userId);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        mPlaceList = (PlaceList) arguments.getSerializable(KEY_PLACE_LIST);
        mFallbackName = arguments.getString(KEY_FALLBACK_NAME);
        mGuide = (Guide) arguments.getSerializable(KEY_GUIDE);
        // getLong returns 0 when the extra is missing, as with the edit form.
        mUserId = arguments.getLong(KEY_USER_ID);

        // Saved state wins over the list values, so a color or date picked before recreation is
        // kept.
        if (savedInstanceState != null) {
            mColor = savedInstanceState.getInt(KEY_COLOR);
            mStartDate = (Date) savedInstanceState.getSerializable(STATE_START_DATE);
            mEndDate = (Date) savedInstanceState.getSerializable(STATE_END_DATE);
        } else if (mPlaceList != null) {
            mColor = mPlaceList.getColor();
            mStartDate = mPlaceList.getDateData(PlaceListDataType.TRIP_START_DATE);
            mEndDate = mPlaceList.getDateData(PlaceListDataType.TRIP_END_DATE);
        } else {
            // With no color passed, the default is the first color TRIP_COLORS yields.
            mColor = arguments.getInt(KEY_COLOR, TripPlannerDecorationHelper.TRIP_COLORS.iterator().next());
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_edit_trip;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setTitle(mPlaceList != null ? R.string.edit_trip_title : R.string.edit_trip_new_title);

        mNameInput = (EditText) findViewById(R.id.edit_trip_fragment_name);
        mNameInput.setHint(mFallbackName);
        // After recreation the typed text is left as the restored view holds it and is not reset
        // to the stored name.
        if (savedInstanceState == null && mPlaceList != null) {
            mNameInput.setText(mPlaceList.getName());
        }

        mColorContainer = (LinearLayout) findViewById(R.id.edit_trip_fragment_colors);
        // Converts 40dp to pixels. For example, at density 2.0 the swatch is 80 px and the margin
        // is 80 / 5 = 16 px on each side.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int margin = size / 5;
        for (final int color : TripPlannerDecorationHelper.TRIP_COLORS) {
            View swatch = new View(getActivity());
            // The tag records which color a swatch stands for. updateColors casts each child's tag
            // to Integer, so every child of the container needs one.
            swatch.setTag(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click only changes mColor, and updateColors then redraws every swatch so
                    // the ring moves.
                    mColor = color;
                    updateColors();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            mColorContainer.addView(swatch, params);
        }
        // Draws once after all swatches exist, which rings the starting color.
        updateColors();

        mStartDateButton = (Button) findViewById(R.id.edit_trip_fragment_start_date);
        mEndDateButton = (Button) findViewById(R.id.edit_trip_fragment_end_date);
        mStartDateButton.setOnClickListener(this);
        mEndDateButton.setOnClickListener(this);
        findViewById(R.id.edit_trip_fragment_save).setOnClickListener(this);
        // Shows restored or stored dates, or "-" for a date that is not set.
        updateDates();

        return mContentView;
    }

    @Override
    public void onDestroyView() {
        // updateColors and updateDates use these views, which is why the date callback checks
        // mStartDateButton for null before updating.
        mNameInput = null;
        mColorContainer = null;
        mStartDateButton = null;
        mEndDateButton = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key onCreate reads from savedInstanceState, so after recreation
        // the argument color is no longer used.
        outState.putInt(KEY_COLOR, mColor);
        outState.putSerializable(STATE_START_DATE, mStartDate);
        outState.putSerializable(STATE_END_DATE, mEndDate);
    }

    private void updateColors() {
        // A 3dp ring width. Each swatch gets its own new GradientDrawable so it can have its own
        // color and stroke.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        for (int i = 0; i < mColorContainer.getChildCount(); i++) {
            View swatch = mColorContainer.getChildAt(i);
            int color = (Integer) swatch.getTag();
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(color);
            // The chosen color is ringed.
            if (color == mColor) {
                circle.setStroke(strokeWidth, Color.DKGRAY);
            }
            swatch.setBackgroundDrawable(circle);
        }
    }

    private void updateDates() {
        // The medium date format follows the device locale settings.
        java.text.DateFormat format = DateFormat.getMediumDateFormat(getActivity());
        mStartDateButton.setText(getString(R.string.edit_trip_fragment_start_date_heading) + " "
                + (mStartDate != null ? format.format(mStartDate) : "-"));
        mEndDateButton.setText(getString(R.string.edit_trip_fragment_end_date_heading) + " "
                + (mEndDate != null ? format.format(mEndDate) : "-"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_trip_fragment_start_date:
                pickDate(true);
                break;
            case R.id.edit_trip_fragment_end_date:
                pickDate(false);
                break;
            case R.id.edit_trip_fragment_save:
                save();
                break;
        }
    }

    private void pickDate(final boolean start) {
        Date current = start ? mStartDate : mEndDate;
        // With no date set yet, the picker opens at today.
        Calendar calendar = Calendar.getInstance();
        if (current != null) {
            calendar.setTime(current);
        }
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                Calendar picked = Calendar.getInstance();
                // clear zeroes the time fields, so every picked date falls at local midnight.
                // Without it, the current time would be kept and two picks of the same day would
                // compare as different.
                picked.clear();
                picked.set(year, month, dayOfMonth);
                if (start) {
                    mStartDate = picked.getTime();
                    // The end is moved along so the trip never ends before it starts.
                    if (mEndDate != null && mEndDate.before(mStartDate)) {
                        mEndDate = mStartDate;
                    }
                } else {
                    mEndDate = picked.getTime();
                    // Mirrors the start case. For example, with the start on the 10th, picking the
                    // 8th as the end sets both dates to the 8th.
                    if (mStartDate != null && mStartDate.after(mEndDate)) {
                        mStartDate = mEndDate;
                    }
                }
                // The dialog can report a pick after the view is destroyed, when the buttons are
                // null.
                if (mStartDateButton != null) {
                    updateDates();
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void save() {
        // Trimmed, so a name of only spaces counts as empty.
        String name = mNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            name = mFallbackName;
        } else if (name.equalsIgnoreCase(getString(R.string.trip_planner_my_pins_name))
                && (mPlaceList == null || !mPlaceList.isMyPinsList())) {
            Toast.makeText(getActivity(), R.string.trip_planner_invalid_name_my_pins, Toast.LENGTH_LONG).show();
            return;
        }
        // If the fallback name is also empty or null, nothing is saved and the screen stays open.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        hideSoftTouchKeyboard(mNameInput);
        if (mPlaceList != null) {
            Map<PlaceListDataType, String> updatedTypes = new EnumMap<>(PlaceListDataType.class);
            if (mStartDate != null) {
                // Dates are stored as whole seconds since the epoch. For example, 1500 ms becomes
                // "1". A date that is not set is not put in the map.
                updatedTypes.put(PlaceListDataType.TRIP_START_DATE, String.valueOf(mStartDate.getTime() / 1000));
            }
            if (mEndDate != null) {
                updatedTypes.put(PlaceListDataType.TRIP_END_DATE, String.valueOf(mEndDate.getTime() / 1000));
            }
            // The name and color are set on the passed list object before the update task runs.
            mPlaceList.setName(name);
            mPlaceList.setColor(mColor);
            new UpdatePlaceListTask(mPlaceList, updatedTypes).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Start and end dates go to the task as Date objects and may be null.
            new CreatePlaceListTask(PlaceListType.STANDARD_LIST, name, mColor, mGuide.getGuideId(), mUserId,
                    getLanguage(), mStartDate, mEndDate).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Closes right after starting the task, without waiting for its outcome.
        finish();
    }

    /**
     * Closes with the slide-down transition that matches the slide-up used to open this screen.
     */
    @Override
    public void finish() {
        // The activity is captured before super.finish so the slide-down is applied to the
        // activity being closed.
        Activity activity = getActivity();
        super.finish();
        if (activity != null) {
            ActivityHelper.transitionSlideDown(activity);
        }
    }
}
