/*
 * Builds a correction form for one place from its stored chapter and sends the edits to the
 * server. On a fresh start, a background task looks up the chapter by guide, trip, language and
 * location id and turns it into a list of feedback items. After recreation, the items and title
 * come back from saved state instead, so nothing is reloaded and unsent edits survive. Each form
 * row writes user input straight into its item, and the coordinates row is refreshed from the
 * picker screen's result. Sending requires at least one changed item and a connection, then posts
 * the items and closes on success.
 */
package com.garsavex.activities.placedetail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.PickCoordinatesActivity;
import com.garsavex.activities.PickCoordinatesFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Fact;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.ContentFeedbackRequest;
import com.garsavex.network.api.ContentFeedbackResponse;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Form for reporting corrections to a place: closed status, name, facts, location, cover photo
 * and a note. Only changed values are reported, through {@link ContentFeedbackRequest}.
 */
public class PoiFeedbackFragment extends AbstractFragment {

    /**
     * The two argument keys match the extras written by newIntent and are read back from
     * getArguments in onCreate. The STATE keys are used only for saved instance state.
     */
    private static final String KEY_GUIDE = "KEY_GUIDE";
    private static final String KEY_LOCATION_ID = "LOCATION_ID";
    private static final String STATE_ITEMS = "STATE_ITEMS";
    private static final String STATE_TITLE = "STATE_TITLE";
    /**
     * Checked in onActivityResult, so only results from the coordinate picker started in showItems
     * are applied.
     */
    private static final int REQUEST_PICK_COORDINATES = 1;

    private Guide mGuide;
    private int mLocationId;
    private String mTitle;
    private String mNameLabel;
    private String mNotesLabel;
    /**
     * Stays null until the background load finishes or saved state restores it. send and
     * onActivityResult both do nothing while it is null.
     */
    private ArrayList<PoiFeedbackItem> mItems;
    /**
     * Kept so onDestroyView can cancel a load that is still running. onPostExecute clears it once
     * the load is done.
     */
    private LoadItemsTask mLoadItemsTask;
    /**
     * Set only while the form view exists. updateCoordinatesText skips a null label, so a late
     * picker result still updates the item but not the text.
     */
    private TextView mCoordinatesText;

    /**
     * The guide goes into the intent as a Serializable extra, next to the int location id.
     */
    public static Intent newIntent(Guide guide, int locationId, Class<? extends Activity> activityClass, Context context) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(KEY_GUIDE, guide);
        intent.putExtra(KEY_LOCATION_ID, locationId);
        return intent;
    }

    /**
     * Feedback can be given about places only.
     */
    public static boolean isFeedbackEnabled(ServerSideChapter chapter) {
        // A null chapter gives false instead of throwing.
        return chapter != null && chapter.isPoi();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGuide = (Guide) getArguments().getSerializable(KEY_GUIDE);
        // getInt returns 0 when the extra is missing.
        mLocationId = getArguments().getInt(KEY_LOCATION_ID);
        // Read here, since the items are built on a background thread.
        mNameLabel = getString(R.string.poi_feedback_name);
        mNotesLabel = getString(R.string.poi_feedback_notes);
        // Restoring here lets onCreateView show the items at once instead of starting another
        // load.
        if (savedInstanceState != null) {
            mItems = (ArrayList<PoiFeedbackItem>) savedInstanceState.getSerializable(STATE_ITEMS);
            mTitle = savedInstanceState.getString(STATE_TITLE);
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_poi_feedback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setTitle(R.string.poi_feedback_title);
        // The send button goes through this fragment's onClick, which dispatches on the view id.
        findViewById(R.id.poi_feedback_fragment_send).setOnClickListener(this);

        if (mItems != null) {
            showItems();
        } else {
            mLoadItemsTask = new LoadItemsTask();
            // Uses the thread pool executor, so the load does not queue behind other AsyncTasks on
            // the default serial executor.
            mLoadItemsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return mContentView;
    }

    @Override
    public void onDestroyView() {
        if (mLoadItemsTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a load finishing
            // after the view is gone never touches the form.
            mLoadItemsTask.cancel(true);
            mLoadItemsTask = null;
        }
        // Dropped with the view, so a picker result arriving later does not write into a detached
        // TextView.
        mCoordinatesText = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mItems may still be null if the load had not finished. onCreate then restores null, and
        // the next onCreateView starts a fresh load.
        outState.putSerializable(STATE_ITEMS, mItems);
        outState.putString(STATE_TITLE, mTitle);
    }

    /**
     * Called from LoadItemsTask on a background thread. The form shows rows in this list's order:
     * closed checkbox, name, facts, coordinates, photo checkbox, notes. The fact query can throw
     * SQLException, which the task logs.
     */
    private ArrayList<PoiFeedbackItem> newItems(ServerSideChapter chapter) throws SQLException {
        ArrayList<PoiFeedbackItem> items = new ArrayList<>();
        items.add(new ClosedStatusItem());
        items.add(new PoiFeedbackItem(PoiFeedbackItemType.TITLE, mNameLabel, 0, chapter.getTitle(), 0));
        for (Fact fact : chapter.getFacts(chapter.getLanguage())) {
            // A fact gets a row only if it is user facing and its type is not marked hidden. A
            // user-facing fact whose type hides it gets no input.
            if (fact.isUserFacing() && !fact.getTypeEnum().hide()) {
                items.add(new FactItem(fact.getTypeEnum(), fact.getTypeName(), 0, fact.getValue(), fact.getAuthorId()));
            }
        }
        items.add(new CoordinatesItem(chapter.getLatitude(), chapter.getLongitude()));
        items.add(new PhotosItem());
        items.add(new PoiFeedbackItem(PoiFeedbackItemType.ADDITIONAL_NOTES, mNotesLabel, 0, "", 0));
        return items;
    }

    /**
     * Builds one form row per item; every row writes its changes straight into its item.
     */
    private void showItems() {
        // The form is cleared first, so calling this again never leaves duplicate rows.
        findViewById(R.id.poi_feedback_fragment_loading).setVisibility(View.GONE);
        ViewGroup form = (ViewGroup) findViewById(R.id.poi_feedback_fragment_form);
        form.removeAllViews();

        for (final PoiFeedbackItem item : mItems) {
            // The two checkbox types get checkboxes and coordinates get a label plus a picker
            // button. Every other type, such as the name, the facts and the notes, falls to the
            // default branch and gets an edit text.
            switch (item.itemType) {
                case CLOSED_STATUS:
                    form.addView(newCheckBox(R.string.poi_feedback_closed, ((ClosedStatusItem) item).isClosed(),
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    ((ClosedStatusItem) item).setClosed(isChecked);
                                }
                            }));
                    break;
                case PHOTOS:
                    form.addView(newCheckBox(R.string.poi_feedback_cover_photo_incorrect, ((PhotosItem) item).isCoverPhotoIncorrect(),
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    ((PhotosItem) item).setCoverPhotoIncorrect(isChecked);
                                }
                            }));
                    break;
                case COORDINATES:
                    // Only the latest coordinates label is kept. newItems adds a single
                    // CoordinatesItem, so there is one.
                    mCoordinatesText = new TextView(getActivity());
                    updateCoordinatesText((CoordinatesItem) item);
                    form.addView(mCoordinatesText);
                    Button pick = new Button(getActivity());
                    pick.setText(R.string.poi_feedback_pick_coordinates);
                    pick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CoordinatesItem coordinates = (CoordinatesItem) item;
                            // Opens the picker at the item's current position and shows the place
                            // title. The result comes back to onActivityResult under
                            // REQUEST_PICK_COORDINATES.
                            startActivityForResult(PickCoordinatesActivity.newIntent(coordinates.getLatitude(),
                                    coordinates.getLongitude(), mTitle, getActivity()), REQUEST_PICK_COORDINATES);
                        }
                    });
                    form.addView(pick);
                    break;
                default:
                    form.addView(newEditText(item));
                    break;
            }
        }
    }

    /**
     * The checked state is set before the listener is attached, so drawing the initial value does
     * not write back into the item.
     */
    private CheckBox newCheckBox(int textResId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setText(textResId);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
        return checkBox;
    }

    private EditText newEditText(final PoiFeedbackItem item) {
        EditText editText = new EditText(getActivity());
        editText.setHint(item.name);
        // The text is set before the watcher is added, so filling in the initial value does not
        // call setValue on the item.
        editText.setText(item.getValue());
        if (item.itemType == PoiFeedbackItemType.ADDITIONAL_NOTES) {
            // The notes field is multi-line with room for at least three lines. Every other field
            // keeps the default single-line input.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(3);
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is written on every edit, so the item always matches its
                // field. That is what gets saved to state and sent.
                item.setValue(s.toString());
            }
        });
        return editText;
    }

    private void updateCoordinatesText(CoordinatesItem item) {
        if (mCoordinatesText != null) {
            mCoordinatesText.setText(getString(R.string.poi_feedback_coordinates, item.getValue()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores cancelled picks, other request codes, empty results and results that arrive
        // before the items exist.
        if (requestCode == REQUEST_PICK_COORDINATES && resultCode == Activity.RESULT_OK && data != null && mItems != null) {
            for (PoiFeedbackItem item : mItems) {
                if (item instanceof CoordinatesItem) {
                    CoordinatesItem coordinates = (CoordinatesItem) item;
                    // A missing extra keeps the current value. For example, a result carrying only
                    // the latitude changes only the latitude.
                    coordinates.setLatitude(data.getDoubleExtra(PickCoordinatesFragment.KEY_LATITUDE, coordinates.getLatitude()));
                    coordinates.setLongitude(data.getDoubleExtra(PickCoordinatesFragment.KEY_LONGITUDE, coordinates.getLongitude()));
                    updateCoordinatesText(coordinates);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.poi_feedback_fragment_send) {
            send();
        }
    }

    private void send() {
        if (mItems == null) {
            return;
        }
        boolean changed = false;
        for (PoiFeedbackItem item : mItems) {
            // With |= every item's isChanged is evaluated, and one changed item is enough to go
            // on.
            changed |= item.isChanged();
        }
        if (!changed) {
            Toast.makeText(getActivity(), R.string.poi_feedback_no_changes, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stops here when offline, passing the text that is shown for that case.
        if (!isInternetConnectionAvailable(getString(R.string.dialog_need_to_go_online))) {
            return;
        }

        User user = UserAccountManager.getInstance().getSignedInUser();
        // The email is null for a signed-out user. The request gets a new list holding the same
        // item objects.
        ContentFeedbackRequest request = new ContentFeedbackRequest(mLocationId, mGuide.getGuideId(),
                user != null ? user.getEmail() : null, new ArrayList<>(mItems), getApplicationContext(), getLanguage());
        showWaitingDialog();
        // All three outcomes end in onSent, so the waiting dialog shown above is dismissed however
        // the request ends.
        getAsync(request, new ConnectionListener<ContentFeedbackResponse>() {
            @Override
            public void onStart(Request<ContentFeedbackResponse> request) {
            }

            @Override
            public void onCancel(Request<ContentFeedbackResponse> request) {
                onSent(false);
            }

            @Override
            public void onError(Request<ContentFeedbackResponse> request, Exception e) {
                onSent(false);
            }

            @Override
            public void onFinish(Request<ContentFeedbackResponse> request, ContentFeedbackResponse response) {
                // Success needs both a response and an OK API status. A null response counts as
                // failure.
                onSent(response != null && response.isApiStatusOK());
            }
        });
    }

    private void onSent(final boolean success) {
        // UI work is posted to the UI thread because it touches the dialog, toasts and finish.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the fragment is no longer attached, the outcome is dropped.
                if (!isAdded()) {
                    return;
                }
                dismissWaitingDialog();
                if (success) {
                    Toast.makeText(getActivity(), R.string.poi_feedback_sent, Toast.LENGTH_LONG).show();
                    // Closes only on success. On failure the screen stays open with the edits
                    // kept, so the user can retry.
                    finish();
                } else {
                    showGenericErrorToast();
                }
            }
        });
    }

    /**
     * Closes with the slide-down transition that matches the slide-up used to open this screen.
     */
    @Override
    public void finish() {
        // The activity is captured before super.finish so the transition is applied to that same
        // activity.
        Activity activity = getActivity();
        super.finish();
        if (activity != null) {
            ActivityHelper.transitionSlideDown(activity);
        }
    }

    /**
     * Returns null when the chapter is not found or the database fails. onPostExecute treats null
     * as a failure.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, ArrayList<PoiFeedbackItem>> {
        @Override
        protected ArrayList<PoiFeedbackItem> doInBackground(Void... params) {
            try {
                ServerSideChapter chapter = DBHelperFactory.getHelper().getServerSideChapterDao()
                        .findServerSideChapter(mGuide.getGuideId(), mGuide.getTripId(), mGuide.getLanguage(), mLocationId);
                if (chapter != null) {
                    // Stored for the picker screen's title and for saved state.
                    mTitle = chapter.getTitle();
                    return newItems(chapter);
                }
            } catch (SQLException e) {
                // After logging, control falls through to return null.
                TwLog.e(getClass(), "Could not load place " + mLocationId, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<PoiFeedbackItem> items) {
            // Cleared first, so onDestroyView no longer tries to cancel a finished task.
            mLoadItemsTask = null;
            // With the view gone, the items are dropped. mItems stays null, so the next
            // onCreateView loads again.
            if (!isAdded() || isViewDestroyed()) {
                return;
            }
            // A missing place or database error closes the screen after a generic error toast.
            if (items == null) {
                showGenericErrorToast();
                finish();
                return;
            }
            mItems = items;
            showItems();
        }
    }
}
