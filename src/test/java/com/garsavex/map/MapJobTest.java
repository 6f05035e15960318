package com.garsavex.map;

import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.location.Location;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.TextView;

import com.garsavex.*;
import com.garsavex.activities.*;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.map.provider.*;
import com.garsavex.models.*;
import com.garsavex.services.download.*;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;

import server.ApiServer;

/** Issue 14: the guide on the map and a picked point, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = MapJobTest.GpsStatusLocationManager.class)
public class MapJobTest {

    /**
     * The app listens to GpsStatus (LocationManager.listenForLocationIfPermitted), which SDK 35
     * refuses: the test's device takes the listener as the SDKs before 31 did.
     */
    @Implements(android.location.LocationManager.class)
    public static class GpsStatusLocationManager extends org.robolectric.shadows.ShadowLocationManager {
        @Implementation
        protected boolean addGpsStatusListener(android.location.GpsStatus.Listener listener) {
            return true;
        }
    }

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = startServer(mOutput);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void theGuideOnTheMapFromAWalkAndAPlaceAndAPickedPointComesBack() throws Exception {
        MainActivity main = startApp();
        Guide guide = downloadGuide(main);
        position(46.0510, 14.5060);
        Activity start = start(GuideStartActivity.newIntent(guide, main));
        shot(start, "job14", "01-guide");

        // The walk's places as pins on tiles from the stand-in's tile server, the user at the
        // Three Bridges with the compass.
        Activity walks = next(start, tile(start, "Walks"));
        Activity walk = next(walks, tile(walks, "Old Town Walk"));
        Activity map = openMap(walk, "02-walk-map");
        MapProvider provider = MapProviderFactory.getMapProvider(map);
        assertTrue(provider.areMarkersVisible());
        // Zoomed to the places of the walk (46.0489..46.0515 N, 14.5058..14.5085 E).
        assertEquals(46.0502, provider.getMapCenterLocation().getLatitude(), 0.0005);
        assertEquals(14.50715, provider.getMapCenterLocation().getLongitude(), 0.0005);
        assertTrue("zoom " + provider.getCurrentZoomLevel(), provider.getCurrentZoomLevel() >= 15);
        assertEquals(View.VISIBLE, map.findViewById(R.id.MapFragment_Compass).getVisibility());
        String log = mOutput.toString("UTF-8");
        assertTrue(log.contains("GET /en/api/maps/tile_server"));
        assertTrue("no tiles at zoom 15+:\n" + log, log.matches("(?s).*GET /tiles/1[5-8]/\\d+/\\d+\\.png -> 200 .*"));

        // A pin opens its place: the castle's pin shows its preview, the preview the place.
        org.osmdroid.views.MapView mapView = (org.osmdroid.views.MapView) ((ViewGroup) map.findViewById(R.id.MapActivity_MapWidgetContainer)).getChildAt(0);
        android.graphics.Point pin = mapView.getProjection().toMapPixels(new org.osmdroid.util.GeoPoint(46.0489, 14.5085), null);
        android.graphics.Point centre = mapView.getProjection().toMapPixels(mapView.getMapCenter(), null);
        float x = mapView.getWidth() / 2f + pin.x - centre.x, y = mapView.getHeight() / 2f + pin.y - centre.y - 10;
        long now = android.os.SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        idle(1_500);
        shot(map, "job14", "03-pin-tapped");
        assertEquals("Lindmark Castle", ((TextView) map.findViewById(R.id.MapLocationPreview_Title)).getText().toString());
        Intent place = click(map, map.findViewById(R.id.MapLocationPreview_LocationContainer));
        assertEquals(PlaceDetailActivity.class.getName(), place.getComponent().getClassName());
        back(map);
        Activity castle = start(place);
        shot(castle, "job14", "04-castle");

        // A point picked on the map comes back to the caller.
        castle.startActivityForResult(PickCoordinatesActivity.newIntent(46.0489, 14.5085, "Lindmark Castle", castle), 7);
        Activity picker = start(shadowOf(castle).getNextStartedActivityForResult().intent);
        org.osmdroid.views.MapView pickMap = (org.osmdroid.views.MapView) ((ViewGroup) picker.findViewById(R.id.pick_coordinates_fragment_map_container)).getChildAt(0);
        pickMap.getController().setCenter(new org.osmdroid.util.GeoPoint(46.0500, 14.5070));
        idle(1_000);
        shot(picker, "job14", "05-pick");
        picker.findViewById(R.id.pick_coordinates_fragment_done).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(46.0500, picked.getDoubleExtra(PickCoordinatesFragment.KEY_LATITUDE, 0), 1e-5);
        assertEquals(14.5070, picked.getDoubleExtra(PickCoordinatesFragment.KEY_LONGITUDE, 0), 1e-5);
        assertEquals("Lindmark Castle", picked.getStringExtra(PickCoordinatesFragment.KEY_LOCATION_NAME));
    }

    /** The map action of a guide screen, its map loaded and the drop-pin hint passed. */
    private static Activity openMap(Activity from, String shot) throws Exception {
        while (shadowOf(from).getNextStartedActivity() != null) {
            // drop what was started earlier
        }
        assertTrue(shadowOf(from).clickMenuItem(R.id.action_map));
        Activity map = start(waitForStartedActivity(from, 5_000));
        idle(2_000);
        View ok = find(map.getWindow().getDecorView(), "OK");
        if (ok != null) {
            ok.performClick();
        }
        idle(6_000);
        shot(map, "job14", shot);
        return map;
    }

    /** The chapter tile of the guide's screen with this title, scrolled into view. */
    public static View tile(Activity activity, String title) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView);
        for (int waited = 0; waited < 10_000 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); waited += 200) {
            idle(200);
        }
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            idle(200);
            View found = find(list, title);
            if (found != null) {
                while (found.getParent() != list) {
                    found = (View) found.getParent();
                }
                return found.findViewById(R.id.primary_tap_detector);
            }
        }
        throw new AssertionError("no tile " + title);
    }

    public static View find(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks a view and builds the activity that the click opens. */
    public static Activity next(Activity from, View view) throws Exception {
        return start(click(from, view));
    }

    /** Clicks a view and returns what the click started. */
    public static Intent click(Activity from, View view) throws Exception {
        while (shadowOf(from).getNextStartedActivity() != null) {
            // drop what was started earlier
        }
        assertTrue(view.performClick());
        Intent intent = waitForStartedActivity(from, 10_000);
        assertNotNull("nothing started", intent);
        return intent;
    }

    // ---- shared with NearMeNowJobTest: the app against the stand-in, the guide on the device

    public static ApiServer startServer(ByteArrayOutputStream out) throws Exception {
        ApiServer server = JobTests.serve(new PrintStream(out, true, "UTF-8"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return server;
    }

    /** Main as the launcher starts it (the introduction passed at an earlier start), then MainActivity. */
    public static MainActivity startApp() throws Exception {
        DataController.getInstance().getUserSharedPreferences().setAppIntroductionShown(true);
        Activity splash = Robolectric.buildActivity(Main.class).setup().get();
        Intent next = waitForStartedActivity(splash, 30_000);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return (MainActivity) start(next);
    }

    /** The listed guide's preview taken and downloaded through the DownloadService, with its facilities. */
    public static Guide downloadGuide(Activity main) throws Exception {
        GuideManager.getInstance().refreshServerListedGuides(0, Language.en);
        TransientGuide listed = GuideManager.getInstance().getCachedServerListedGuide(7035, Language.en);
        assertNotNull("7035 not listed", listed);
        assertNotNull(GuideManager.getInstance().acquireGuide(listed, null, false, null, null, 0, 0));
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service.onBind(new Intent());
        final List<Integer> codes = new ArrayList<>();
        binder.setProgressReceiver(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        });
        binder.startDownloadAndImport(listed, Mode.download);
        Guide guide = null;
        for (long waited = 0; waited < 30_000 && (guide == null || !com.garsavex.activities.nearmenow.FacilityTypeListActivity.supportsNearMeNow(guide)); waited += 200) {
            idle(200);
            guide = DBHelperFactory.getHelper().getGuideDao().getGuide(7035, 0, Language.en);
            assertFalse("download failed " + codes, codes.contains(7) || codes.contains(8));
        }
        assertTrue("guide or facilities missing " + codes, guide != null && com.garsavex.activities.nearmenow.FacilityTypeListActivity.supportsNearMeNow(guide));
        return guide;
    }

    /** The device's position, as its GPS reports it. */
    public static void position(double latitude, double longitude) {
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // As a device's fix: Robolectric hands a fix to the app's listeners only when its elapsed
        // time is past the update interval since the last one.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle(1_000);
        return controller.get();
    }

    /** The user leaves the screen with Back. */
    public static void back(Activity activity) {
        CONTROLLERS.remove(activity).pause().stop().destroy();
    }

    public static void idle(long millis) throws InterruptedException {
        AppStartTest.idle(millis);
    }

    public static void shot(Activity activity, String job, String name) throws Exception {
        JobTests.draw(activity.getWindow().getDecorView().getRootView(), new File("target/screenshots-" + job), name);
    }
}
