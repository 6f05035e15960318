/*
 * Shows a guide's quick facts: the publisher logo, the distance from the device to the guide, and
 * the current time in the guide's time zone. The time zone is read from the user preferences cache
 * when one is stored, so the time appears at once. It is then always checked again through a
 * GuideInfoRequest, whose private listener replaces the calendar and passes the callbacks on to an
 * optional outside listener. A receiver on the minute tick broadcast refreshes the time, and
 * location updates refresh the distance while the fragment is resumed. setGuide may run before or
 * after the view exists, and loadQuickFacts runs only once both the guide and the content view are
 * there.
 */
package com.garsavex.activities.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.DecorationHelper;
import com.garsavex.helpers.DistanceFormatter;
import com.garsavex.helpers.DistanceUnit;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.location.BestAvailableLocationListener;
import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;
import com.garsavex.models.Publisher;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.Request;
import com.garsavex.network.api.GuideInfoRequest;
import com.garsavex.network.api.GuideInfoResponse;

import java.util.Calendar;
import java.util.TimeZone;

public class QuickFactsFragment extends AbstractFragment implements BestAvailableLocationListener
{
    /**
     * Chooses which scrim drawable applyScrimOrientation sets as the content view's background.
     */
    public enum ScrimOrientation
    {
        TOP_TO_BOTTOM,
        BOTTOM_TO_TOP
    }

    /**
     * Registered on the application context in onCreateView and unregistered in onDestroyView, so
     * the registration follows the view's lifetime rather than the fragment's.
     */
    private TimeUpdateReceiver mTimeUpdateReceiver;

    private Guide mGuide;

    private DistanceFormatter mDistanceFormatter;
    private View mQuickFactTimeProgress;
    private TextView mQuickFactTimeText;
    private ImageView mQuickFactsDistanceIcon;
    private View mQuickFactDistanceProgress;
    private TextView mQuickFactDistanceText;
    private ImageView mPublisherBrandLogo;
    private ScrimOrientation mScrimOrientation;

    /**
     * Follows the device's 12/24-hour setting. Its time zone is switched to the guide's zone each
     * time a new guide calendar is built.
     */
    private java.text.DateFormat mTimeFormat;

    // guide time info
    private Calendar mGuideCalendar;

    /**
     * Set to true by loadGuideInfo and back to false by the cancel, error and finish callbacks.
     * onDestroyView reads it to decide whether a request still needs cancelling.
     */
    private volatile boolean mInfoRequestRunning;
    /**
     * The most recent request. shouldReloadGuideInfo compares its guide id with the current
     * guide's id to avoid sending the same request twice.
     */
    private GuideInfoRequest mInfoRequest;

    private ConnectionListener<GuideInfoResponse> mGuideInfoResponseConnectionListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        mDistanceFormatter = DecorationHelper.getDefaultDistanceFormatter();
        mTimeUpdateReceiver = new TimeUpdateReceiver();

        // Keeps an orientation passed to setScrimOrientation before onCreate, and falls back to
        // top-to-bottom only when none was set.
        if(mScrimOrientation == null)
        {
            mScrimOrientation = ScrimOrientation.TOP_TO_BOTTOM;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mQuickFactTimeProgress = findViewById(R.id.QuickFactTime_Progress);
        mQuickFactTimeText = (TextView) findViewById(R.id.QuickFactTime_Text);
        mQuickFactsDistanceIcon = (ImageView) findViewById(R.id.QuickFactDistance_Icon);
        mQuickFactDistanceProgress = findViewById(R.id.QuickFactDistance_Progress);
        mQuickFactDistanceText = (TextView)findViewById(R.id.QuickFactDistance_Text);

        mPublisherBrandLogo = (ImageView)findViewById(R.id.PublisherBrandLogo);

        // The guide may not have arrived yet. In that case the content stays invisible until
        // setGuide calls loadQuickFacts.
        if(mGuide != null)
        {
            loadQuickFacts();
        }
        else
        {
            mContentView.setVisibility(View.INVISIBLE);
        }

        applyScrimOrientation();

        // to be able to update the displayed time on every time tick
        getActivity().getApplicationContext().registerReceiver(mTimeUpdateReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        return mContentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LocationManager.getInstance().addListener(this);

        // Also called from setUserVisibleHint. A request is sent only when none has been made yet
        // for the current guide.
        if(shouldReloadGuideInfo())
        {
            loadGuideInfo();
        }
    }

    @Override
    public void onPause()
    {
        // Location updates are received only between onResume and onPause.
        LocationManager.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        if(isVisibleToUser && shouldReloadGuideInfo())
        {
            loadGuideInfo();
        }
    }

    @Override
    public void onDestroyView()
    {
        // A request that is still running is cancelled together with the view.
        if(mInfoRequestRunning)
        {
            getNetworkManager().cancel(mInfoRequest);
        }

        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it keeps a second unregister from crashing.
            getActivity().getApplicationContext().unregisterReceiver(mTimeUpdateReceiver);
        }
        catch(IllegalArgumentException iae)
        {
            TwLog.v(getClass(), "Time update receiver already unregistered.");
        }

        mQuickFactTimeProgress = null;
        mQuickFactTimeText = null;
        mQuickFactDistanceProgress = null;
        mQuickFactDistanceText = null;
        mPublisherBrandLogo = null;

        super.onDestroyView();
    }

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_quick_facts;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Positions come from onResume on, the guide maybe later
        if(mGuide != null)
        {
            updateDistanceDisplay(location);
        }
    }

    public void setGuide(Guide guide)
    {
        // Passing a guide with the same id as the current one is ignored, which avoids a second
        // logo, distance and time-zone load.
        if((mGuide != null && guide.getGuideId() == mGuide.getGuideId()))
        {
            TwLog.v(getClass(), "Facts already loaded for this guide.");
        }
        else
        {
            mGuide = guide;
            // With no view yet, onCreateView calls loadQuickFacts once the layout is inflated.
            if(mContentView != null)
            {
                loadQuickFacts();
            }
        }
    }

    public void setGuideInfoListener(ConnectionListener<GuideInfoResponse> infoListener)
    {
        mGuideInfoResponseConnectionListener = infoListener;
    }

    public void setScrimOrientation(ScrimOrientation scrimOrientation)
    {
        mScrimOrientation = scrimOrientation;
        if(mContentView != null)
        {
            applyScrimOrientation();
        }
    }

    private void applyScrimOrientation()
    {
        // For example, BOTTOM_TO_TOP selects bg_scrim_bottom_to_top. Any other value, including
        // the default, selects the top-to-bottom scrim.
        int scrimResId = mScrimOrientation == ScrimOrientation.TOP_TO_BOTTOM ?
                R.drawable.bg_scrim_top_to_bottom : R.drawable.bg_scrim_bottom_to_top;
        mContentView.setBackgroundResource(scrimResId);
    }

    private void loadQuickFacts()
    {
        // display the publisher logo
        mPublisherBrandLogo.setImageResource(DecorationHelper.getPublisherDefaultLogoResId(mGuide.getMainPublisher()));
        // A guide whose main publisher is Publisher.NONE gets no logo, and the view is hidden so
        // it takes no space.
        mPublisherBrandLogo.setVisibility(mGuide.getMainPublisher() == Publisher.NONE ? View.GONE : View.VISIBLE);

        mContentView.setVisibility(View.VISIBLE);

        // update distance
        updateDistanceDisplay(LocationManager.getInstance().getLastKnownLocation());

        // begin the grunt work of getting and setting time zone
        UserSharedPreferences userPrefs = new UserSharedPreferences(getApplicationContext());
        // Time zone ids are cached by the guide's location id. When one is found, the time is
        // shown right away, and the loadGuideInfo call below still checks it against the server.
        String timeZoneId = userPrefs.getGuideTimeZoneId(mGuide.getLocationId());

        if(timeZoneId != null)
        {
            // setting time zone
            mInfoRequestRunning = false;
            // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a bad cached
            // value shows GMT time instead of failing.
            mGuideCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
            mTimeFormat.setTimeZone(mGuideCalendar.getTimeZone());

            mQuickFactTimeProgress.setVisibility(View.INVISIBLE);
            mQuickFactTimeText.setVisibility(View.VISIBLE);

            // display the value
            updateTimeDisplay();
        }

        // verify the time zone information
        loadGuideInfo();
    }

    public boolean shouldReloadGuideInfo()
    {
        // For example, if the last request was for guide 5 and the current guide is 7, this
        // returns true. After a request for guide 7 it returns false until the guide changes
        // again.
        return (
                !isViewDestroyed() && mGuide != null
                && (mInfoRequest == null || mInfoRequest.getGuide().getGuideId() != mGuide.getGuideId())
                );
    }

    public void loadGuideInfo()
    {
        // Needs mGuide to be non-null. Storing the request here is what makes
        // shouldReloadGuideInfo return false for this guide from now on.
        mInfoRequest = new GuideInfoRequest(getApplicationContext(), mGuide);
        mInfoRequestRunning = true;
        getAsync(mInfoRequest, new GuideInfoListener());
    }

    private void updateDistanceDisplay(Location currLocation)
    {
        LocationManager locationManager = LocationManager.getInstance();

        // Without location permission or with location services off, the whole distance row is
        // hidden.
        if(locationManager.hasLocationPermission() && locationManager.areLocationServicesEnabled())
        {
            mQuickFactsDistanceIcon.setVisibility(View.VISIBLE);
            mQuickFactDistanceProgress.setVisibility(View.VISIBLE);

            // A coordinate of exactly 0.0 counts as no fix. The progress indicator then stays
            // visible until onLocationChanged brings a usable position.
            if(currLocation != null && currLocation.getLatitude() != 0.0 && currLocation.getLongitude() != 0.0)
            {
                float[] distance = new float[1];
                // distanceBetween writes the distance in meters into distance[0], which is then
                // formatted with the METERS unit.
                Location.distanceBetween(currLocation.getLatitude(), currLocation.getLongitude(), mGuide.getLatitude(), mGuide.getLongitude(), distance);

                mQuickFactDistanceProgress.setVisibility(View.INVISIBLE);
                mQuickFactDistanceText.setVisibility(View.VISIBLE);
                mQuickFactDistanceText.setText(mDistanceFormatter.format(distance[0], DistanceUnit.METERS));
            }
        }
        else
        {
            mQuickFactsDistanceIcon.setVisibility(View.GONE);
            mQuickFactDistanceProgress.setVisibility(View.GONE);
            mQuickFactDistanceText.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the facts time display using the guide calendar field.
     */
    private void updateTimeDisplay()
    {
        // mGuideCalendar must already be set. The text shows the calendar's instant, which is set
        // when the calendar is created or on the latest tick.
        mQuickFactTimeText.setText(mTimeFormat.format(mGuideCalendar.getTime()));
    }

    private class TimeUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ticks that arrive before any time zone is known are ignored.
            if(mGuideCalendar != null)
            {
                // ACTION_TIME_TICK is broadcast once a minute, so the calendar is moved to the
                // current instant before it is formatted again.
                mGuideCalendar.setTimeInMillis(System.currentTimeMillis());
                updateTimeDisplay();
            }
        }
    }

    private class GuideInfoListener implements ConnectionListener<GuideInfoResponse>
    {
        @Override
        public void onStart(Request<GuideInfoResponse> r)
        {
            // Each callback is passed on only when an outside listener has been set through
            // setGuideInfoListener.
            if(mGuideInfoResponseConnectionListener != null)
            {
                mGuideInfoResponseConnectionListener.onStart(r);
            }
        }

        @Override
        public void onCancel(Request<GuideInfoResponse> r)
        {
            mInfoRequestRunning = false;
            if(mGuideInfoResponseConnectionListener != null)
            {
                mGuideInfoResponseConnectionListener.onCancel(r);
            }
        }

        @Override
        public void onError(Request<GuideInfoResponse> r, Exception e)
        {
            mInfoRequestRunning = false;
            if(mGuideInfoResponseConnectionListener != null)
            {
                mGuideInfoResponseConnectionListener.onError(r, e);
            }
        }

        @Override
        public void onFinish(Request<GuideInfoResponse> r, GuideInfoResponse response)
        {
            mInfoRequestRunning = false;
            // Only a successful response with a non-empty time zone id replaces the calendar. Any
            // other response leaves the cached or previous zone in place and is not passed on
            // through onFinish.
            if(response != null && response.isApiStatusOK() && !TextUtils.isEmpty(response.getTimeZoneId()))
            {
                mGuideCalendar = Calendar.getInstance(TimeZone.getTimeZone(response.getTimeZoneId()));
                mTimeFormat.setTimeZone(mGuideCalendar.getTimeZone());

                // View changes are posted to the UI thread. They are skipped if the view was
                // destroyed in the meantime, since onDestroyView has set the views to null by
                // then.
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if(!isViewDestroyed())
                        {
                            mQuickFactTimeProgress.setVisibility(View.INVISIBLE);
                            mQuickFactTimeText.setVisibility(View.VISIBLE);

                            // display the value
                            updateTimeDisplay();
                        }
                    }
                });

                if(mGuideInfoResponseConnectionListener != null)
                {
                    mGuideInfoResponseConnectionListener.onFinish(r, response);
                }
            }
        }
    }
}
