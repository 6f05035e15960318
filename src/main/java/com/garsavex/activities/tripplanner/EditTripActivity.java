package com.garsavex.activities.tripplanner;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;

/**
 * Hosts EditTripFragment; the static factories only forward to the fragment so it owns the intent
 * format.
 */
public class EditTripActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return EditTripFragment.class;
    }

    /**
     * Returning false leaves menu items to other handlers, such as the hosted fragment.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // options menu items are not handled by this activity
        return false;
    }

    /**
     * Creates a new {@link Intent} that starts this activity for an existing {@link PlaceList}.
     *
     * @param placeList
     *            The existing {@link PlaceList} to use.
     * @param fallbackName
     *            A fallback name for the {@link PlaceList}.
     * @param context
     *            Context used to create the {@link Intent}.
     * @return A newly-created {@link Intent} for the arguments provided.
     */
    public static Intent newIntent(final PlaceList placeList,
                                   final String fallbackName, final Context context) {
        // This activity's class is passed so the fragment builds an intent that reopens this
        // activity rather than another host.
        return EditTripFragment.newIntent(placeList, fallbackName, EditTripActivity.class, context);
    }

    /**
     * Creates a new {@link Intent} that starts this activity for a new {@link PlaceList}.
     *
     * @param placeListName
     *            The name to use for the new {@link PlaceList}.
     * @param color
     *            The color to use for the new {@link PlaceList}.
     * @param guide
     *            The {@link Guide} of the new {@link PlaceList}.
     * @param userId
     *            The ID of the user of the new {@link PlaceList}.
     * @param context
     *            Context used to create the {@link Intent}.
     * @return A newly-created {@link Intent} for the arguments provided.
     */
    public static Intent newIntent(final String placeListName, final int color,
                                   final Guide guide, final long userId, final Context context) {
        // Same forwarding for a new list; the list is described by name, color, guide and user
        // instead of an existing PlaceList.
        return EditTripFragment.newIntent(placeListName, color, guide, userId, EditTripActivity.class, context);
    }
}
