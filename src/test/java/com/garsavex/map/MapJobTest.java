package com.garsavex.map;

import static com.garsavex.AppStartTest.waitForStartedActivity;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.*;
import android.location.Location;
import android.os.*;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.garsavex.*;
import com.garsavex.activities.*;
import com.garsavex.activities.placedetail.PlaceDetailActivity;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.guide.GuideManager;
import com.garsavex.map.provider.*;
import com.garsavex.map.provider.util.osmdroid.GuideOverlay;
import com.garsavex.models.*;
import com.garsavex.services.download.*;
import com.garsavex.helpers.StorageManager;
import com.skobbler.ngx.*;
import com.skobbler.ngx.map.*;
import com.skobbler.ngx.positioner.SKPositionerManager;
import com.skobbler.ngx.routing.SKRouteManager;

import java.io.*;
import java.util.*;

import org.junit.*;
import org.osmdroid.views.MapView;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowSensor;

import server.ApiServer;

/** The guide's maps on the vector map provider and a picked point, against the server's stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapJobTest {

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
    public void theGuideAWalkAPlaceAndAStreetOnTheVectorMapWithRoutesPositionAndCompass() throws Exception {
        MainActivity main = startApp();
        Guide guide = downloadGuide(main);
        assertLogged("GET /en/api/guides/node_index/7035\\?.* -> 200 ");
        position(46.0510, 14.5060);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        Activity start = start(GuideStartActivity.newIntent(guide, main));

        // 1, 2: the first map, the guide's: map resources unpacked from the assets, the SDK up, the
        // guide's 26 places handed to the map, the device's position reported to it.
        Activity map = openMap(start, "map", "01-guide-map");
        assertTrue(new File(StorageManager.getInstance().getFilesDir(), "SKMaps/MapResources/daystyle/daystyle.json").isFile());
        assertTrue(SKMaps.getInstance().isSKMapsInitialized());
        assertEquals(26, annotations(map).size());
        SKCoordinate user = SKPositionerManager.getInstance().getCurrentGPSPosition().getCoordinate();
        assertEquals("46.051,14.506", user.getLatitude() + "," + user.getLongitude());
        back(map);

        // 3: the walk's map: its track as a line and its way points, with its five places.
        Activity walks = next(start, tile(start, "Walks"));
        Activity walk = next(walks, tile(walks, "Old Town Walk"));
        map = openMap(walk, "map", "02-walk-map");
        SKPolyline track = surface(map).getPolylines().get(0);
        assertEquals(6, track.getNodes().size());
        assertEquals("46.0489,14.5085", track.getNodes().get(5).getLatitude() + "," + track.getNodes().get(5).getLongitude());
        assertEquals("[1000000000, 1000000001, 703501, 703502, 703503, 703506, 703507]", annotations(map).keySet().toString());
        // The way points lie under the places they mark, so the SDK reports the way point itself.
        ((SKMapSurfaceListener) MapProviderFactory.getMapProvider(map)).onAnnotationSelected(annotations(map).get(1000000000));
        idle(1_000);
        assertEquals("[Start, 35 yd, The Three Bridges]", preview(map).subList(0, 3).toString());

        // 2, 6: the castle tapped: its preview; its route from the user's position, walking, then cycling.
        tap(map, 46.0489, 14.5085);
        shot(map, "map", "03-castle-tapped");
        assertEquals("[Lindmark Castle, 331 yd | Castles]", preview(map).subList(0, 2).toString());
        map.findViewById(R.id.Fab_Route).performClick();
        idle(2_000);
        shot(map, "map", "04-route-walking");
        assertEquals(2, SKRouteManager.getInstance().getCoordinatesForRoute(1).size());
        assertEquals("3 min", routeLabel(map));
        map.findViewById(R.id.Routing_TransportTypeCycling).performClick();
        idle(2_000);
        assertEquals("1 min", routeLabel(map));
        // 2, 6: the castle's preview opens its place, whose route button shows the route on a map of its own.
        Intent place = click(map, map.findViewById(R.id.MapLocationPreview_LocationContainer));
        assertEquals(PlaceDetailActivity.class.getName(), place.getComponent().getClassName());
        leave(map);
        Activity castle = start(place);
        shot(castle, "map", "05-castle");
        // A point picked on the place's own osmdroid map (the stand-in's tiles) comes back to the caller.
        castle.startActivityForResult(PickCoordinatesActivity.newIntent(46.0489, 14.5085, "Lindmark Castle", castle), 7);
        Activity picker = start(shadowOf(castle).getNextStartedActivityForResult().intent);
        org.osmdroid.views.MapView pickMap = (org.osmdroid.views.MapView) ((ViewGroup) picker.findViewById(R.id.pick_coordinates_fragment_map_container)).getChildAt(0);
        pickMap.getController().setCenter(new org.osmdroid.util.GeoPoint(46.0500, 14.5070));
        idle(1_000);
        shot(picker, "map", "05-pick");
        picker.findViewById(R.id.pick_coordinates_fragment_done).performClick();
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(46.0500, picked.getDoubleExtra(PickCoordinatesFragment.KEY_LATITUDE, 0), 1e-5);
        assertEquals(14.5070, picked.getDoubleExtra(PickCoordinatesFragment.KEY_LONGITUDE, 0), 1e-5);
        assertEquals("Lindmark Castle", picked.getStringExtra(PickCoordinatesFragment.KEY_LOCATION_NAME));
        assertLogged("GET /en/api/maps/tile_server");
        assertLogged("GET /tiles/1[5-8]/\\d+/\\d+\\.png -> 200 ");
        back(picker);
        Activity castleMap = next(castle, castle.findViewById(R.id.PoiDetailFragment_ButtonNavigate));
        idle(3_000);
        shot(castleMap, "map", "06-castle-route");
        assertEquals("1 min", routeLabel(castleMap));
        back(castleMap);
        back(castle);
        returnTo(map);
        assertEquals("the walk again on the map made anew", 7, annotations(map).size());

        // 7: the user's position: the locate-me button centres the map there, a second tap follows
        // the user with the compass, which turns with the device's heading, as does the map.
        map.findViewById(R.id.Fab_LocateMe).performClick();
        idle(2_000);
        assertEquals(View.GONE, map.findViewById(R.id.MapFragment_Compass).getVisibility());
        assertEquals(46.0510, surface(map).getMapCenter().getLatitude(), 1e-6);
        map.findViewById(R.id.Fab_LocateMe).performClick();
        idle(1_000);
        assertEquals(View.VISIBLE, map.findViewById(R.id.MapFragment_Compass).getVisibility());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {20, 0, -40}).build());
        idle(1_000);
        shot(map, "map", "07-following");
        // The white compass the code sets while following lies on the button's own blue circle, not on the light map.
        assertEquals(map.getColor(R.color.color_primary), ((android.graphics.drawable.GradientDrawable) map.findViewById(R.id.Fab_LocateMe).getBackground()).getColor().getDefaultColor());
        assertEquals(-map.findViewById(R.id.MapFragment_Compass).getRotation(), surface(map).getHeading(), 1e-3);
        assertNotEquals(0, surface(map).getHeading(), 1);

        // 8: the street index searched on the map: the street's pin and preview.
        map.findViewById(R.id.action_search).performClick();
        idle(500);
        searchView(map.getWindow().getDecorView()).setQuery("mestni", false);
        idle(3_000);
        AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.MapActivity__NodeIndexSearch);
        assertEquals("only the app bar turns blue", map.findViewById(R.id.garsavex_AppBar).getHeight(), map.findViewById(R.id.MapFragment_AppBarBackground).getHeight());
        assertTrue("the suggestions' field lies on screen", search.getGlobalVisibleRect(new android.graphics.Rect()));
        assertEquals("Mestni trg 1", search.getAdapter().getItem(0).toString());
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0));
        idle(1_000);
        shot(map, "map", "08-street");
        assertEquals("46.0502,14.5058", location(annotations(map).get(1001500002)));
        assertEquals("Mestni trg 1", preview(map).get(0));

        // 5, 6: a long press drops a pin, saved from its preview, whose route button shows the route.
        touch(map, 46.0525, 14.5080, 1_500);
        assertEquals("46.0525,14.5080", location(annotations(map).get(1001500001)));
        Intent pinPage = click(map, map.findViewById(R.id.MapLocationPreview_LocationContainer));
        leave(map);
        Activity pin = start(pinPage);
        Activity pinMap = next(pin, pin.findViewById(R.id.PinDetailFragment_ButtonNavigate));
        idle(3_000);
        shot(pinMap, "map", "09-pin-route");
        assertEquals("less than a minute", routeLabel(pinMap));
    }

    @Test
    public void theOsmdroidMapLoadsThePlacesInViewWhenDraggedAndZoomsToAFoundStreet() throws Exception {
        MainActivity main = startApp();
        Guide guide = downloadGuide(main);
        // The osmdroid map provider, as chosen earlier and kept in the user's preferences.
        MapProviderFactory.setConfiguredMapProviderName(main, MapProviderFactory.MapProviderName.OSMDROID);
        // Robolectric's native graphics aborts the JVM when it first decodes a file on osmdroid's tile
        // thread ("JniConstants: Class not found: java/nio/FloatBuffer"): a first file decoded here.
        File png = new File(main.getCacheDir(), "first.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(BitmapFactory.decodeFile(png.getPath()));
        Activity map = openMap(start(GuideStartActivity.newIntent(guide, main)), "map", "10-osmdroid-map");
        MapView view = (MapView) ((ViewGroup) map.findViewById(R.id.MapActivity_MapWidgetContainer)).getChildAt(0);
        GuideOverlay places = null;
        for (Object overlay : view.getOverlays()) {
            if (overlay instanceof GuideOverlay) {
                places = (GuideOverlay) overlay;
            }
        }
        assertEquals(26, places.getCount());

        // A finger drags the map a little: the places of the area it now shows are loaded anew.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            idle(20);
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - 15 * i, y - 15 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - 150, y - 150, 0));
        idle(1_000);
        AppStartTest.settle();
        shot(map, "map", "11-osmdroid-dragged");
        assertEquals(46.0475, view.getMapCenter().getLatitudeE6() / 1E6, 1e-3);
        assertEquals("places in the dragged map's view", 26, places.getCount());

        // The street index searched on the map: the map zooms in to the street and shows its preview.
        map.findViewById(R.id.action_search).performClick();
        idle(500);
        searchView(map.getWindow().getDecorView()).setQuery("mestni", false);
        idle(3_000);
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0));
        idle(1_000);
        assertEquals(18, view.getZoomLevel());
        assertEquals("Mestni trg 1", preview(map).get(0));
        back(map);
    }

    private static android.support.v7.widget.SearchView searchView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.support.v7.widget.SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof android.support.v7.widget.SearchView ? (android.support.v7.widget.SearchView) view : null;
    }

    private static String location(SKAnnotation annotation) {
        return String.format(Locale.ROOT, "%.4f,%.4f", annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());
    }

    /** The annotations on the map by id, in the order the map keeps them. */
    public static Map<Integer, SKAnnotation> annotations(Activity map) {
        Map<Integer, SKAnnotation> annotations = new LinkedHashMap<>();
        for (SKAnnotation annotation : surface(map).getAnnotations()) {
            annotations.put(annotation.getUniqueID(), annotation);
        }
        return annotations;
    }

    public static SKMapSurfaceView surface(Activity map) {
        return ((SKMapViewHolder) map.findViewById(R.id.MapActivity_ZentatecMapView)).getMapSurfaceView();
    }

    /** A finger on the map at a place, lifted after holdMillis. */
    public static void touch(Activity map, double latitude, double longitude, long holdMillis) throws Exception {
        SKScreenPoint point = surface(map).coordinateToPoint(new SKCoordinate(longitude, latitude));
        long down = SystemClock.uptimeMillis();
        surface(map).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point.getX(), point.getY(), 0));
        idle(holdMillis);
        surface(map).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, point.getX(), point.getY(), 0));
        idle(1_000);
    }

    public static void tap(Activity map, double latitude, double longitude) throws Exception {
        touch(map, latitude, longitude, 0);
    }

    /** The texts of the map's place preview. */
    public static List<String> preview(Activity map) {
        return JobTests.texts(map.findViewById(R.id.MapActivity__Preview));
    }

    /** The text of the route-time label on the map, or null. */
    public static String routeLabel(Activity map) {
        for (SKAnnotation annotation : surface(map).getAnnotations()) {
            if (annotation.getUniqueID() >= 2_000_000_000) {
                return ((TextView) annotation.getAnnotationView().getView().findViewById(R.id.RouteTimeLabel)).getText().toString();
            }
        }
        return null;
    }

    private void assertLogged(String line) throws Exception {
        assertTrue(line + " not in the server log", java.util.regex.Pattern.compile(line).matcher(mOutput.toString("UTF-8")).find());
    }

    /** The map action of a guide screen, its map loaded and the drop-pin hint passed. */
    public static Activity openMap(Activity from, String job, String shot) throws Exception {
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
        shot(map, job, shot);
        return map;
    }

    /** The chapter tile of the guide's screen with this title, scrolled into view. */
    public static View tile(Activity activity, String title) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.SscGridFragment_RecyclerView);
        JobTests.gridItems(activity);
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
        de.greenrobot.event.EventBus.getDefault().removeStickyEvent(com.garsavex.background.events.GuideTaskEvent.TaskFinishEvent.class);
        binder.startDownloadAndImport(listed, Mode.download);
        Guide guide = null;
        // The app's own start already stored the guide and its facilities: wait until this download has ended (6) and its
        // street index and facilities step, a second later, has posted its TaskFinishEvent, so that no screen opens while they still run.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && (guide == null || !com.garsavex.activities.nearmenow.FacilityTypeListActivity.supportsNearMeNow(guide)
                || !codes.contains(6) || de.greenrobot.event.EventBus.getDefault().getStickyEvent(com.garsavex.background.events.GuideTaskEvent.TaskFinishEvent.class) == null); ) {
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
        return start(intent, null);
    }

    /** Builds the activity that an intent names, started for a result of caller when not null. */
    public static Activity start(Intent intent, Activity caller) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        if (caller != null) {
            shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        }
        controller.setup();
        CONTROLLERS.put(controller.get(), controller);
        idle(1_000);
        AppStartTest.settle();
        return controller.get();
    }

    /** Another screen opens over this one. */
    public static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
    }

    /** The user comes back to this screen. */
    public static void returnTo(Activity activity) throws Exception {
        CONTROLLERS.get(activity).restart().resume();
        idle(3_000);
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
