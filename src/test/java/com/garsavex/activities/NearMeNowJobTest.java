/*
 * Drives the near-me-now flow end to end under Robolectric. Before each test, a local ApiServer
 * and the app start, a guide is downloaded and its start screen opened; after each test, the
 * server stops and its request log is printed. The single test sets device positions, opens the
 * facility types and then the pharmacy list, and compares the shown rows with names and distances
 * computed here from the PHARMACIES table. It then follows a pharmacy onto the map and sets a
 * range through the types screen. Last, it moves far from the guide to check the prompt, the
 * distances and the welcome page.
 */
package com.garsavex.activities;

import static com.garsavex.map.MapJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.models.Facility;
import com.garsavex.models.Guide;

import java.io.ByteArrayOutputStream;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowDialog;

import server.ApiServer;

/**
 * Near me now, opened from the guide's chapter "Near me now", with positions set on the
 * device's location service; the facilities come with the guide download from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NearMeNowJobTest {

    /** Pharmacies (type 2) in stubs/server/facilities_7035.sql. */
    private static final Object[][] PHARMACIES = {
            {"Pharmacy at the Cathedral", 46.0520, 14.5069},
            {"Tivara Pharmacy", 46.0541, 14.5010},
    };

    /**
     * Receives the server's request log, which the test searches and tearDown prints.
     */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
    private ApiServer mServer;
    private Activity mStart;
    private MainActivity mMain;
    private Guide mGuide;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the app starts, because the guide download on the next
        // lines goes through it.
        mServer = startServer(mOutput);
        mMain = startApp();
        mGuide = downloadGuide(mMain);
        // Every "Near me now" tile in the test is opened from this guide start screen.
        mStart = start(GuideStartActivity.newIntent(mGuide, mMain));
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // Printed after stop so the log holds every request the run made.
        System.out.println(mOutput.toString("UTF-8"));
    }

    @Test
    public void pharmaciesAreSortedByDistanceFromTwoPositionsOneOpensOnTheMapFarAwayFromTheGuide() throws Exception {
        // The guide download must also have fetched near-me-now data for guide 7035 with status
        // 200; (?s) lets .* span the log's many lines.
        assertTrue(mOutput.toString("UTF-8").matches("(?s).*GET /en/api/guides/nearmenow/7035\\S* -> 200 .*"));
        // At the Three Bridges, then in Tivara Park.
        double[][] positions = {{46.0510, 14.5060}, {46.0556, 14.4980}};
        Activity facilities = null;
        for (int p = 0; p < positions.length; p++) {
            // The app takes a new fix of the same accuracy once more than 6 s have passed.
            Thread.sleep(p * 6_500L);
            position(positions[p][0], positions[p][1]);
            Activity types = next(mStart, tile(mStart, "Near me now"));
            idle(1_000);
            assertNull("no dialog near the guide", ShadowDialog.getLatestDialog());
            shot(types, "near-me-now", p + "1-types");
            ListView typeList = (ListView) types.findViewById(R.id.FacilityTypeListFragment_ListView);
            // Header rows are subtracted so only the four facility type rows are counted.
            assertEquals(4, typeList.getAdapter().getCount() - typeList.getHeaderViewsCount());
            facilities = next(types, row(typeList, "Pharmacies"));
            idle(1_000);
            shot(facilities, "near-me-now", p + "2-pharmacies");
            ListView list = (ListView) facilities.findViewById(R.id.FacilityListFragment_ListView);
            // Both sides are ordered lists of "name distance" strings, so a wrong sort order fails
            // as well as a wrong distance.
            assertEquals(expected(positions[p]), shown(list));
        }
        // The nearest pharmacy from the park opens on the map, with the pharmacies around it.
        ListView list = (ListView) facilities.findViewById(R.id.FacilityListFragment_ListView);
        // click returns the intent the row fired instead of opening the map, so its extras can be
        // checked first.
        Intent mapIntent = click(facilities, row(list, "Tivara Pharmacy"));
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());
        assertEquals("Tivara Pharmacy", ((Facility) mapIntent.getSerializableExtra("facility")).getFacilityName());
        assertEquals(List.of(2), mapIntent.getSerializableExtra("facility_types"));
        // The returned intent is started by hand to get the map activity.
        Activity map = start(mapIntent);
        idle(3_000);
        find(map.getWindow().getDecorView(), "OK").performClick();
        idle(3_000);
        shot(map, "near-me-now", "30-facility-map");
        assertEquals("On", ((TextView) map.findViewById(R.id.MapFragment_NearMeNow_subtitle)).getText().toString());
        // On the vector map: the pharmacy's marker, whose tap shows its preview.
        assertEquals(List.of(1000535005), facilities(map));
        tap(map, 46.0541, 14.5010);
        assertEquals("Tivara Pharmacy", preview(map).get(0));
        back(map);

        // The map's near-me-now switch: pharmacies within 300 yd of the user, the range shown around the user.
        map = openMap(mStart, "near-me-now", "31-guide-map");
        // The user's position on the guide's map followed the move to the park.
        com.skobbler.ngx.SKCoordinate user = com.skobbler.ngx.positioner.SKPositionerManager.getInstance().getCurrentGPSPosition().getCoordinate();
        // Concatenating doubles drops the trailing zero, so 14.4980 reads as 14.498.
        assertEquals("46.0556,14.498", user.getLatitude() + "," + user.getLongitude());
        Intent typesIntent = click(map, map.findViewById(R.id.MapFragment_NearMeNow_container));
        leave(map);
        // The types screen is started with the map as its caller, so its result can be handed back
        // to the map below.
        Activity types = start(typesIntent, map);
        ListView typeList = (ListView) types.findViewById(R.id.FacilityTypeListFragment_ListView);
        row(typeList, "Pharmacies").performLongClick();
        ((SeekBar) types.findViewById(R.id.FacilityTypeListFragment_DistanceSeekBar)).setProgress(45);
        shot(types, "near-me-now", "32-pharmacies-within-300-yd");
        types.findViewById(R.id.FacilityTypeListFragment_ShowOnMap).performClick();
        // The types screen's result intent is delivered to the map by hand as the answer to
        // typesIntent.
        shadowOf(map).receiveResult(typesIntent, Activity.RESULT_OK, shadowOf(types).getResultIntent());
        back(types);
        returnTo(map);
        shot(map, "near-me-now", "33-near-me-now-on-the-map");
        assertEquals("On", ((TextView) map.findViewById(R.id.MapFragment_NearMeNow_subtitle)).getText().toString());
        assertEquals(List.of(1000535005), facilities(map));
        com.skobbler.ngx.map.SKBoundingBox range = surface(map).getRealReachBoundingBox();
        // 300 yd is 274.32 m, and 274.32 / 111320 m per degree is about 0.0024642°, so the reach
        // box's top edge should be near 46.0580642, within 1e-6.
        assertEquals(46.0556 + 274.32 / 111320, range.getTopLeftLatitude(), 1e-6);
        back(map);

        // Far from the guide (in Vienna) the app says so and measures from the guide's centre.
        Thread.sleep(6_500L);
        // The 6.5 s wait above lets this Vienna fix replace the park one.
        position(48.2082, 16.3738);
        Activity farTypes = next(mStart, tile(mStart, "Near me now"));
        idle(1_000);
        assertNotNull(ShadowDialog.getLatestDialog());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(farTypes.getString(R.string.near_me_now_prompt_far_from_guide), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        Activity farList = next(farTypes, row((ListView) farTypes.findViewById(R.id.FacilityTypeListFragment_ListView), "Pharmacies"));
        idle(1_000);
        shot(farList, "near-me-now", "40-far-pharmacies");
        // Distances from the guide's centre instead.
        assertEquals(expected(new double[] {46.0510, 14.5060}), shown((ListView) farList.findViewById(R.id.FacilityListFragment_ListView)));
        // The welcome page's distance to the guide followed to Vienna.
        shot(mMain, "near-me-now", "50-welcome-distance-vienna");
        float[] metres = new float[1];
        // The device-to-guide distance in metres, computed the same way the expected list is.
        Location.distanceBetween(48.2082, 16.3738, mGuide.getLatitude(), mGuide.getLongitude(), metres);
        System.out.println("welcome page distance: " + distance());
        // Whole miles, truncated: for example, 93,000 m is 57.79 mi and shows as "57 mi".
        assertEquals((int) (metres[0] / 1609.344) + " mi", distance());
        // The quick facts show at the bottom of the welcome page's cover, with that distance.
        View quickFacts = mMain.findViewById(R.id.WelcomeFragment_QuickFactsContainer);
        // Alpha must be exactly 1, so a view that is visible but still faded fails.
        assertTrue("quick facts hidden", quickFacts.isShown() && quickFacts.getAlpha() == 1f);
        assertTrue(mMain.findViewById(R.id.QuickFactDistance_Text).isShown());
    }

    /** The distance to the guide on the welcome page. */
    private String distance() {
        return ((TextView) mMain.findViewById(R.id.QuickFactDistance_Text)).getText().toString();
    }

    /** Names and distances in the device locale's units (en-US: yards below 1/4 mi, cut not rounded), nearest first. */
    private static List<String> expected(double[] from) {
        // Keyed by metres, so values come out nearest first; two pharmacies at the same float
        // distance would leave only one entry.
        TreeMap<Float, String> byDistance = new TreeMap<>();
        for (Object[] pharmacy : PHARMACIES) {
            float[] metres = new float[1];
            Location.distanceBetween(from[0], from[1], (Double) pharmacy[1], (Double) pharmacy[2], metres);
            double miles = metres[0] / 1609.344;
            // For example, 300 m is 0.186 mi, below 0.25, and gives (int) 328.08 = "328 yd"; 500 m
            // is 0.3107 mi and gives (int) 3.107 / 10.0 = "0.3 mi".
            String distance = miles < 0.25 ? (int) (metres[0] / 0.9144) + " yd" : (int) (miles * 10) / 10.0 + " mi";
            byDistance.put(metres[0], pharmacy[0] + " " + distance);
        }
        return new ArrayList<>(byDistance.values());
    }

    /**
     * Reads only the rows currently laid out as children, in screen order, in the same "name
     * distance" form as expected().
     */
    private static List<String> shown(ListView list) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.add(((TextView) row.findViewById(R.id.FacilityListItem_FacilityName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.FacilityListItem_Distance)).getText());
        }
        return shown;
    }

    /** The ids of the facility annotations on the map. */
    private static List<Integer> facilities(Activity map) {
        List<Integer> ids = new ArrayList<>();
        for (int id : annotations(map).keySet()) {
            // Only annotation ids from 1000500000 up to, but not including, 1001000000 are taken
            // as facility markers.
            if (id >= 1_000_500_000 && id < 1_001_000_000) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Returns a detached View whose clicks are routed to the list's item listeners. Callers that
     * call performClick or performLongClick therefore act on the matching row. Throws if no
     * visible row contains the text.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                // The adapter position is the first visible position plus the child index, which
                // is correct even if the list is scrolled.
                final int position = list.getFirstVisiblePosition() + i;
                final View row = list.getChildAt(i);
                return new View(list.getContext()) {
                    @Override
                    public boolean performClick() {
                        return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    }

                    @Override
                    public boolean performLongClick() {
                        // Calls the long-click listener directly, so the list must have one set.
                        return list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                    }
                };
            }
        }
        throw new AssertionError("no row " + text);
    }
}
