/*
 * Single-fragment screen that hosts FlightBookingFragment. The newIntent method packs the two
 * values that fragment requires.
 */
package com.garsavex.activities.flights;

import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.models.ServerSideChapter;

public class FlightBookingActivity extends SingleFragmentActivity {

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {

        return FlightBookingFragment.class;
    }
    /**
     * Both values go in under the keys FlightBookingFragment.parseArguments reads, and that method
     * throws if either one is missing.
     */
    public static Intent newIntent(final ServerSideChapter flights, final FlightBookingInfo flightBookingInfo, final Context context) {

        final Intent intent = new Intent(context, FlightBookingActivity.class);
        intent.putExtra(FlightBookingFragment.KEY_FLIGHTS_CHAPTER, flights);
        intent.putExtra(FlightBookingFragment.KEY_FLIGHT_BOOKING_INFO, flightBookingInfo);
        return intent;
    }
}
